/*
 * Checked exception with an optional message; SyncStatus.parse catches it and returns null.
 */
package com.htc.android.psclient.util;

public class XmlException extends Exception {

    public XmlException () {
        super ();
    }

    public XmlException (String msg) {
        super (msg);
    }
}
