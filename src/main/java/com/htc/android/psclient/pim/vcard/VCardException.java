/*
 * Checked exception that keeps an int code, fixed at construction, beside its message for callers
 * to read through getCode.
 */
package com.htc.android.psclient.pim.vcard;

/**
 * A vCard that cannot be read or written; code tells the kind of failure.
 */
public class VCardException extends Exception {
	private int mCode;

	public VCardException(int code, String message) {
		super(message);
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}
}
