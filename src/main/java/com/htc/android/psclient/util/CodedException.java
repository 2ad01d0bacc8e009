/*
 * Runtime exception that pairs a code, fixed at construction, with its message; getCode reads it
 * back, and BaseSyncSrc uses 500 for an interrupted wait.
 */
package com.htc.android.psclient.util;

/**
 * Unchecked exception carrying a SyncML status code (500, 506, ...) with its message, so it can
 * leave methods that declare no throws clause.
 */
public class CodedException extends RuntimeException {

	private int code;

	public CodedException(int code, String msg) {
		super(msg);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
