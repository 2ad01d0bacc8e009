/*
 * Adds to the base checkbox preference a title height that setTextViewHeight stores and onBindView
 * applies on every bind.
 */
package com.htc.android.psclient.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.htc.preference.HtcCheckBoxPreference;

/**
 * Checkbox preference whose title line can be given a fixed height (RestoreUsbSettings' "ask me"
 * box, R.dimen.ask_me_text_high).
 */
public class PCSCCheckBoxPreference extends HtcCheckBoxPreference {
	private int mTextViewHeight = 0;

	public PCSCCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Height in pixels of the title text; 0 keeps the layout's own height. */
	public void setTextViewHeight(int height) {
		mTextViewHeight = height;
		// notifyChanged makes the preference rebind its view, so the new height takes effect at
		// once.
		notifyChanged();
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// A zero or negative height is never applied.
		if (mTextViewHeight > 0) {
			((TextView) view.findViewById(android.R.id.title)).setHeight(mTextViewHeight);
		}
	}
}
