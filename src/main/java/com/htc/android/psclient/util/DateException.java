/*
 * Checked exception that carries only a message string and adds no fields.
 */
package com.htc.android.psclient.util;

public class DateException extends Exception {

    public DateException (String msg) {
        super (msg);
    }  
}
