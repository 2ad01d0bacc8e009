/*
 * Plain holder; the list starts empty and grows per card.
 */
package com.htc.android.psclient.pim;

import java.util.ArrayList;

/**
 * Collects the cards a parser reads, one VNode per card.
 */
public class VDataBuilder {
	public ArrayList<VNode> vNodeList = new ArrayList<VNode>();
}
