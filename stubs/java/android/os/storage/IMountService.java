/*
 * Any non-null binder yields one shared flag holder, where a generated AIDL Stub wraps the binder.
 */
package android.os.storage;

import android.os.IBinder;
import android.os.RemoteException;

/**
 * Stand-in for the phone firmware's mount service interface, which SDK 35 lacks. The host's
 * "mount" binder is not this interface, so Stub hands out one in-process mount service that
 * keeps whether the storage is shared with the PC as USB mass storage.
 */
public interface IMountService {
	void setUsbMassStorageEnabled(boolean enable) throws RemoteException;

	boolean isUsbMassStorageEnabled() throws RemoteException;

	public static class Stub implements IMountService {
		private static final Stub sMountService = new Stub();
		private boolean mUsbMassStorageEnabled = false;

		public static IMountService asInterface(IBinder obj) {
			return (obj == null) ? null : sMountService;
		}

		public synchronized void setUsbMassStorageEnabled(boolean enable) {
			mUsbMassStorageEnabled = enable;
		}

		public synchronized boolean isUsbMassStorageEnabled() {
			return mUsbMassStorageEnabled;
		}
	}
}
