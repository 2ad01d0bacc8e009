/*
 * Plain holder with public fields and no checks; whatever fills it must supply normalized names
 * and values.
 */
package com.htc.android.psclient.pim;

import java.util.ArrayList;

/**
 * One property line of a vCard: its upper-case name, its decoded value and its TYPE parameters.
 */
public class PropertyNode {
	public String propName;
	public String propValue;
	/**
	 * Upper-case TYPE values, from both the "TEL;HOME;CELL" and the "TYPE=HOME,CELL" forms.
	 */
	public ArrayList<String> paraMap_TYPE = new ArrayList<String>();
}
