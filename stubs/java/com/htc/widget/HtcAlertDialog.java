/*
 * Builder only forwards its Context constructor.
 */
package com.htc.widget;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Stand-in for the vendor UI library's alert dialog that the phone's firmware carried: its
 * Builder is a plain android.app.AlertDialog.Builder.
 */
public class HtcAlertDialog {
	public static class Builder extends AlertDialog.Builder {
		public Builder(Context context) {
			super(context);
		}
	}
}
