/*
 * Plain holder with no logic; an empty list means no properties.
 */
package com.htc.android.psclient.pim;

import java.util.ArrayList;

/**
 * One BEGIN:VCARD..END:VCARD block; its properties in the order they appear.
 */
public class VNode {
	public ArrayList<PropertyNode> propList = new ArrayList<PropertyNode>();
}
