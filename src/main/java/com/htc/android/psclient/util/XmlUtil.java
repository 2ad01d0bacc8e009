/*
 * Finds SyncML elements by name in a MultiStr through three layers. find locates text while
 * jumping over CDATA sections, findOpenTag keeps only matches where the tag name ends, and
 * getValueRange turns an opening tag into the bounds of its content and the end of the element.
 * The public lookups build on these, and unescapeChXml resolves entities in a value after it has
 * been taken out.
 */
package com.htc.android.psclient.util;

import java.util.Vector;

/**
 * Minimal tag lookup over SyncML text held in a MultiStr. Values come back as views of the same
 * text, without copying. A tag may carry attributes (<Type xmlns="syncml:metinf">) or be empty
 * (<Final/>, whose value is empty). Text inside CDATA sections is never taken for markup.
 */
public class XmlUtil {

	private static final String CDATA_START = "<![CDATA[";
	private static final String CDATA_END = "]]>";

	private XmlUtil() {
	}

	/**
	 * Returns the index of the first opening tag (its '<'), or -1 when the tag is absent.
	 */
	public static int getTagIdx(MultiStr xml, String tag) {
		return findOpenTag(xml, tag, 0);
	}

	/**
	 * Returns the content of the first element named tag.
	 */
	public static MultiStr getTagValue(MultiStr xml, String tag) throws XmlException {
		int start = findOpenTag(xml, tag, 0);
		if (start == -1) {
			throw new XmlException("Tag <" + tag + "> not found");
		}
		int[] range = getValueRange(xml, tag, start);
		return xml.substring(range[0], range[1]);
	}

	/**
	 * Returns the contents of every element named tag, in order; empty when there is none.
	 */
	public static Vector getTagValues(MultiStr xml, String tag) throws XmlException {
		Vector ret = new Vector();
		addTagValues(ret, xml, tag);
		return ret;
	}

	/**
	 * Same as above across each MultiStr of xmls, in order.
	 */
	public static Vector getTagValues(Vector xmls, String tag) throws XmlException {
		Vector ret = new Vector();
		int size = xmls.size();
		for (int i = 0; i < size; i++) {
			addTagValues(ret, (MultiStr) xmls.elementAt(i), tag);
		}
		return ret;
	}

	/**
	 * Resolves the XML entities (&lt; &gt; &amp; &quot; &apos; and &#..; references) and
	 * unwraps CDATA sections, whose text is kept as it is.
	 */
	public static String unescapeChXml(String s) {
		StringBuffer ret = new StringBuffer(s.length());
		int len = s.length();
		int i = 0;
		while (i < len) {
			char c = s.charAt(i);
			// An unterminated CDATA section runs to the end of s; i then passes len and the loop
			// stops.
			if (c == '<' && s.startsWith(CDATA_START, i)) {
				int end = s.indexOf(CDATA_END, i);
				if (end == -1) {
					end = len;
				}
				ret.append(s, i + CDATA_START.length(), end);
				i = end + CDATA_END.length();
				continue;
			}
			// An '&' with no later ';', or with a name that resolveEntity does not know, is copied
			// as a plain character.
			int semi = (c == '&') ? s.indexOf(';', i) : -1;
			String ch = (semi == -1) ? null : resolveEntity(s.substring(i + 1, semi));
			if (ch != null) {
				ret.append(ch);
				i = semi + 1;
			} else {
				ret.append(c);
				i++;
			}
		}
		return ret.toString();
	}

	private static String resolveEntity(String name) {
		if (name.equals("lt")) return "<";
		if (name.equals("gt")) return ">";
		if (name.equals("amp")) return "&";
		if (name.equals("quot")) return "\"";
		if (name.equals("apos")) return "'";
		// One catch covers both a bad number, because NumberFormatException extends
		// IllegalArgumentException, and an invalid code point rejected by Character.toChars.
		try {
			// For example, #x41 parses as 65 in base 16 and #65 as 65 in base 10, and both give
			// "A".
			if (name.startsWith("#x") || name.startsWith("#X")) {
				return new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
			}
			if (name.startsWith("#")) {
				return new String(Character.toChars(Integer.parseInt(name.substring(1))));
			}
		} catch (IllegalArgumentException e) {
			// not a character reference: the text stays as it is
		}
		return null;
	}

	private static void addTagValues(Vector out, MultiStr xml, String tag) throws XmlException {
		int pos = findOpenTag(xml, tag, 0);
		while (pos != -1) {
			int[] range = getValueRange(xml, tag, pos);
			out.addElement(xml.substring(range[0], range[1]));
			// The next search starts after the whole element, so a tag of the same name nested
			// inside it is not returned on its own.
			pos = findOpenTag(xml, tag, range[2]);
		}
	}

	/**
	 * For the element opening at start: {value start, value end, index after the element}.
	 */
	private static int[] getValueRange(MultiStr xml, String tag, int start) throws XmlException {
		int gt = xml.indexOf(">", start);
		if (gt == -1) {
			throw new XmlException("Unterminated tag <" + tag + ">");
		}
		// A '/' just before '>' marks an empty element such as <Final/>, whose value is the empty
		// range at gt + 1.
		if (xml.getChar(gt - 1) == '/') {
			return new int[] { gt + 1, gt + 1, gt + 1 };
		}
		String close = "</" + tag + ">";
		// The value ends at the first close tag found after the '>' that lies outside CDATA.
		int end = find(xml, close, gt + 1);
		if (end == -1) {
			throw new XmlException("Missing " + close);
		}
		return new int[] { gt + 1, end, end + close.length() };
	}

	/**
	 * First "<tag" from index from that is followed by '>', '/' or white space, so <Target> is
	 * not found in <TargetRef>.
	 */
	private static int findOpenTag(MultiStr xml, String tag, int from) {
		String open = "<" + tag;
		int pos = find(xml, open, from);
		while (pos != -1) {
			int next = pos + open.length();
			// A match at the very end of the text has no character after it and is passed over.
			if (next < xml.length()) {
				char c = xml.getChar(next);
				if (c == '>' || c == '/' || Character.isWhitespace(c)) {
					return pos;
				}
			}
			pos = find(xml, open, next);
		}
		return -1;
	}

	/**
	 * xml.indexOf(s, from), skipping matches inside CDATA sections.
	 */
	private static int find(MultiStr xml, String s, int from) {
		int pos = xml.indexOf(s, from);
		int cdata = xml.indexOf(CDATA_START, from);
		// When a CDATA section opens before the match, the search restarts after that section's
		// end; in <![CDATA[<Data>]]><Data> the match at 9 is skipped and 18 is returned.
		while (pos != -1 && cdata != -1 && cdata < pos) {
			int end = xml.indexOf(CDATA_END, cdata + CDATA_START.length());
			if (end == -1) {
				// An unterminated CDATA section hides everything after it.
				return -1;
			}
			from = end + CDATA_END.length();
			pos = xml.indexOf(s, from);
			cdata = xml.indexOf(CDATA_START, from);
		}
		return pos;
	}
}
