/*
 * Parses vCard text in two stages: parse splits the text into physical lines and joins
 * continuations (quoted-printable soft breaks, folded lines, unindented base64) into logical
 * lines, and addLine turns each logical line into a PropertyNode of the current VNode. The field
 * mNode carries the open card from one addLine call to the next, so BEGIN and END lines must pair
 * up. Parameters choose how a value is decoded, and ADR values are cut to the five parts Contact
 * expects.
 */
package com.htc.android.psclient.pim.vcard;

import com.htc.android.psclient.pim.PropertyNode;
import com.htc.android.psclient.pim.VDataBuilder;
import com.htc.android.psclient.pim.VNode;

import java.io.IOException;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.QuotedPrintableCodec;

/**
 * Reads vCard 2.1 and 3.0 text. Escapes such as "\;" and "\n" are left in the values; Contact
 * undoes them itself. Error codes: 2 malformed card, 3 broken quoted-printable value.
 */
public class VCardParser {

	/**
	 * The card being read; null outside BEGIN:VCARD..END:VCARD.
	 */
	private VNode mNode;

	/**
	 * Adds one VNode to builder.vNodeList for every card in vcardText. A line outside a card, a
	 * line without ':' or a card without END:VCARD throws. An unknown CHARSET throws IOException.
	 */
	public void parse(String vcardText, VDataBuilder builder) throws VCardException, IOException {
		// Reset so that a card left open by an earlier call that threw does not carry over into
		// this one.
		mNode = null;
		StringBuilder line = null;
		for (String raw : vcardText.split("\r\n|\r|\n")) {
			// headerHas needs a ':' past index 0, so the line is non-empty before charAt;
			// NOTE;ENCODING=QUOTED-PRINTABLE:ab= followed by cd becomes
			// NOTE;ENCODING=QUOTED-PRINTABLE:abcd.
			if (line != null && headerHas(line, "QUOTED-PRINTABLE") && line.charAt(line.length() - 1) == '=') {
				// soft line break: the value goes on in the next line
				line.setLength(line.length() - 1);
				line.append(raw);
			} else if (line != null && (raw.startsWith(" ") || raw.startsWith("\t"))) {
				// folded line
				line.append(raw.substring(1));
			} else if (line != null && headerHas(line, "BASE64") && raw.length() > 0 && raw.indexOf(':') < 0) {
				// vCard 2.1 base64 data may go on in lines that are not indented
				line.append(raw);
			} else {
				// Any other line ends the previous logical line; an empty line here ends base64
				// data and is later skipped by addLine as blank.
				if (line != null)
					addLine(line.toString(), builder);
				line = new StringBuilder(raw);
			}
		}
		if (line != null)
			addLine(line.toString(), builder);
		if (mNode != null)
			throw new VCardException(2, "END:VCARD missing");
	}

	private boolean headerHas(StringBuilder line, String word) {
		int colon = line.indexOf(":");
		return colon > 0 && line.substring(0, colon).toUpperCase().contains(word);
	}

	private void addLine(String line, VDataBuilder builder) throws VCardException, IOException {
		if (line.trim().length() == 0)
			return;
		int colon = line.indexOf(':');
		if (colon < 0)
			throw new VCardException(2, "No ':' in line: " + line);
		String[] params = line.substring(0, colon).split(";");
		String name = params[0].trim().toUpperCase();
		// a group prefix such as "item1." is dropped
		name = name.substring(name.lastIndexOf('.') + 1);
		String value = line.substring(colon + 1);

		if (name.equals("BEGIN") && value.trim().equalsIgnoreCase("VCARD")) {
			if (mNode != null)
				throw new VCardException(2, "BEGIN:VCARD inside a card");
			mNode = new VNode();
			return;
		}
		if (mNode == null)
			throw new VCardException(2, "Line outside BEGIN:VCARD..END:VCARD: " + line);
		if (name.equals("END") && value.trim().equalsIgnoreCase("VCARD")) {
			builder.vNodeList.add(mNode);
			mNode = null;
			return;
		}

		PropertyNode prop = new PropertyNode();
		prop.propName = name;
		String encoding = "";
		String charset = "UTF-8";
		for (int i = 1; i < params.length; i++) {
			String param = params[i].trim();
			int eq = param.indexOf('=');
			// a parameter without '=' is a vCard 2.1 type, or a bare encoding name
			String key = (eq < 0) ? "TYPE" : param.substring(0, eq).trim().toUpperCase();
			// With eq at -1, substring(eq + 1) is the whole parameter, so a bare WORK becomes type
			// WORK and a bare QUOTED-PRINTABLE sets the encoding.
			String val = param.substring(eq + 1).trim();
			if (key.equals("ENCODING") || val.equalsIgnoreCase("QUOTED-PRINTABLE") || val.equalsIgnoreCase("BASE64")) {
				encoding = val.toUpperCase();
			} else if (key.equals("CHARSET")) {
				charset = val;
			} else if (key.equals("TYPE")) {
				// Quotes are stripped and lists are split, so TYPE="work,voice" adds WORK and
				// VOICE; parameters with other keys are ignored.
				for (String type : val.replace("\"", "").split(",")) {
					if (type.trim().length() > 0)
						prop.paraMap_TYPE.add(type.trim().toUpperCase());
				}
			}
		}

		// Encoding names were uppercased above, so the vCard 3.0 form ENCODING=b arrives as B and
		// is handled like BASE64.
		if (encoding.equals("QUOTED-PRINTABLE")) {
			try {
				value = new String(QuotedPrintableCodec.decodeQuotedPrintable(value.getBytes(charset)), charset);
			} catch (DecoderException e) {
				throw new VCardException(3, "Broken quoted-printable value in " + name);
			}
		} else if (encoding.equals("BASE64") || encoding.equals("B")) {
			// the base64 text is kept; only the folding white space goes
			value = value.replaceAll("\\s", "");
		}

		if (name.equals("ADR")) {
			// Contact reads an address as street;city;region;postcode;country, so the post office
			// box and extended address that start a standard seven-part ADR are dropped.
			String[] parts = value.split("((?<=[^\\\\]);)|^;", -1);
			// The split skips escaped \; separators and keeps empty parts, so
			// ;;Street;City;Region;Code;Country gives seven parts, the first two empty, and the
			// value becomes Street;City;Region;Code;Country. With fewer than seven parts the value
			// is kept whole.
			if (parts.length >= 7)
				value = value.substring(parts[0].length() + parts[1].length() + 2);
		}
		prop.propValue = value;
		mNode.propList.add(prop);
	}
}
