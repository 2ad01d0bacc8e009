/*
 * The checked state lives only in mChecked: unlike android.preference.CheckBoxPreference it is
 * never persisted, and dependents are never told of a change.
 */
package com.htc.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Checkable;

/**
 * Stand-in for the vendor UI library's checkbox preference that the phone's firmware carried: an
 * HtcPreference with a check box in its widget frame, which a click toggles before the click
 * listener runs (as android.preference.CheckBoxPreference does).
 */
public class HtcCheckBoxPreference extends HtcPreference {
	private boolean mChecked;

	public HtcCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isChecked() {
		return mChecked;
	}

	public void setChecked(boolean checked) {
		if (mChecked != checked) {
			mChecked = checked;
			notifyChanged();
		}
	}

	@Override
	protected void onClick() {
		boolean newValue = !mChecked;
		if (callChangeListener(newValue)) {
			setChecked(newValue);
		}
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		View view = super.onCreateView(parent);
		ViewGroup widgetFrame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
		CheckBox checkBox = new CheckBox(getContext());
		checkBox.setId(android.R.id.checkbox);
		checkBox.setFocusable(false);
		checkBox.setClickable(false);
		widgetFrame.addView(checkBox);
		widgetFrame.setVisibility(View.VISIBLE);
		return view;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		((Checkable) view.findViewById(android.R.id.checkbox)).setChecked(mChecked);
	}
}
