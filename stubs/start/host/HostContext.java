/*
 * Each bind adds one entry to bound and wasBound consumes one equal entry, so binds pair off with
 * the started intents; reset empties the list.
 */
package host;

import android.content.Intent;
import android.content.ServiceConnection;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's service calls as the phone's platform makes them: an implicit service intent passes
 * while the app targets an SDK below 21 (the platform then starts nothing when no app serves it),
 * and a bound intent, which Robolectric lists among the started services, is noted so that the
 * start does not start that service a second time. Registered in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContext extends ShadowContextImpl {
	static final List<Intent.FilterComparison> bound = new ArrayList<>();

	@Implementation
	@Override
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
			super.validateServiceIntent(service);
		}
	}

	@Implementation
	@Override
	protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
		synchronized (bound) {
			bound.add(new Intent.FilterComparison(service));
		}
		return super.bindService(service, conn, flags);
	}

	/** True once for each time the intent was bound. */
	static boolean wasBound(Intent intent) {
		synchronized (bound) {
			return bound.remove(new Intent.FilterComparison(intent));
		}
	}

	@Resetter
	public static void reset() {
		synchronized (bound) {
			bound.clear();
		}
		ShadowContextImpl.reset();
	}
}
