/*
 * Turns USB mass storage on or off through the system mount service, which is looked up by name on
 * every call. When the service is absent or the call fails, it shows a long toast with a fixed
 * resource id. Both static methods use the context stored by the constructor, so an instance must
 * be created before either is called.
 */
package com.htc.android.psclient;

import android.content.Context;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.storage.IMountService;
import android.widget.Toast;

public class MountStorage{
    private static Context context;
    
    MountStorage(Context context) {
        MountStorage.context = context;
    }
    
    public static void mountAsUsbStorage() {
        IMountService mountService = IMountService.Stub
                .asInterface(ServiceManager.getService("mount"));
        if (mountService == null)
            Toast.makeText(context, 17040173, Toast.LENGTH_LONG)
                    .show();
        else
            try {
                // A RemoteException from this binder call is caught and shown as the same toast as
                // a missing service.
                mountService.setUsbMassStorageEnabled(true);
            } catch (RemoteException e) {
                Toast.makeText(context, 17040173, Toast.LENGTH_LONG)
                        .show();
            }
    }

    public static void unmountAsUsbStorage() {
        IMountService mountService = IMountService.Stub
                .asInterface(ServiceManager.getService("mount"));
        if (mountService == null)
            Toast.makeText(context, 17040173, Toast.LENGTH_LONG)
                    .show();
        else
            try {
                mountService.setUsbMassStorageEnabled(false);
            } catch (RemoteException e) {
                Toast.makeText(context, 17040173, Toast.LENGTH_LONG)
                        .show();
            }
    }

    public static boolean getPlayNotificationSounds() {
        return false;
    }
    
}
