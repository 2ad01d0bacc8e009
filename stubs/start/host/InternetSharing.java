/*
 * Acknowledges every intent it gets, whatever its action or extras.
 */
package host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the phone's internet-sharing app: it shares no network here, and answers the
 * request to stop sharing (com.htc.android.stopIS) with the acknowledgement
 * (com.htc.android.ackISOFF) as that app does. Registered by the start.
 */
public class InternetSharing extends BroadcastReceiver {
	public static final String STOP = "com.htc.android.stopIS";

	@Override
	public void onReceive(Context context, Intent intent) {
		context.sendBroadcast(new Intent("com.htc.android.ackISOFF"));
	}
}
