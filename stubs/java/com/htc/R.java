package com.htc;

/**
 * Stand-in for the resource ids of the vendor UI library that the phone's firmware carried. The
 * values are this app's ids of the same views in the connection-type popup layouts
 * (res/values/public.xml pins them): title, title_shadow and the Done button (R.id.done).
 */
public final class R {
	public static final class id {
		public static final int dialogButtonPositive = 0x7f0a0010;
		public static final int title = 0x7f0a0015;
		public static final int title_shadow = 0x7f0a0016;
	}
}
