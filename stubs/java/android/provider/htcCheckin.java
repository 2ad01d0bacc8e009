/*
 * Declares only the messages table URI, under the htccheckin authority.
 */
package android.provider;

import android.net.Uri;

/**
 * Stand-in for the phone firmware's update-check provider contract, which SDK 35 lacks. Its
 * message table holds the offered firmware update (link, version, feature, size); on the host the
 * providers stand-in serves it.
 */
public final class htcCheckin {
	public static final class Message {
		public static final Uri CONTENT_URI = Uri.parse("content://htccheckin/messages");
	}
}
