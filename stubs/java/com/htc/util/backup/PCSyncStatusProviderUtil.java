/*
 * Declares only the status table URI.
 */
package com.htc.util.backup;

import android.net.Uri;

/**
 * Stand-in for the phone firmware's backup-status provider helper, which SDK 35 lacks. Its table
 * holds the "status" of a backup/restore in progress (1) or not (0); on the host the providers
 * stand-in serves it.
 */
public class PCSyncStatusProviderUtil {
	public static final Uri CONTENT_URI = Uri.parse("content://com.htc.util.backup.pcsyncstatus/status");
}
