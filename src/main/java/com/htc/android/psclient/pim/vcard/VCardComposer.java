/*
 * Serializes a ContactStruct into vCard 2.1 text in a fixed order: the name, then one property per
 * contact method chosen by its kind, then the plain text fields, then an optional base64 photo,
 * every line ending in CRLF. Every property goes through appendProperty, which drops empty values
 * and adds the quoted-printable marker where the value shows that encoding. A custom type carries
 * its label in a matching X-...-CUSTOM-TYPE property written right after the main one.
 */
package com.htc.android.psclient.pim.vcard;

import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.text.TextUtils;

import org.apache.commons.codec.binary.Base64;

/**
 * Writes a ContactStruct as a vCard 2.1 with the types Contact reads back.
 */
public class VCardComposer {
	private static final String CRLF = "\r\n";

	/**
	 * TEL types indexed by Phone.TYPE_* (1 home to 7 other).
	 */
	private static final String[] PHONE_TYPES = {"", "HOME", "CELL", "WORK", "WORK;FAX", "HOME;FAX", "PAGER", "X-OTHER"};

	/**
	 * Writes vCard 2.1 (version 1, the only one Contact asks for). Empty fields are left out.
	 */
	public String createVCard(ContactStruct struct, int version) throws VCardException {
		StringBuilder sb = new StringBuilder();
		sb.append("BEGIN:VCARD").append(CRLF).append("VERSION:2.1").append(CRLF);
		appendProperty(sb, "N", struct.name);

		for (ContactStruct.ContactMethod method : struct.contactmethodList) {
			boolean custom = method.type != null && method.type.startsWith("X-CUSTOM-");
			if (Phone.CONTENT_ITEM_TYPE.equals(method.kind)) {
				// A non-custom phone type must be a decimal index into PHONE_TYPES, so "2" gives
				// TEL;CELL; a custom type such as X-CUSTOM-1 is written as given.
				appendProperty(sb, "TEL;" + (custom ? method.type : PHONE_TYPES[Integer.parseInt(method.type)]), method.data);
				if (custom)
					appendProperty(sb, "X-TEL-CUSTOM-TYPE;" + method.type, method.label);
			} else if (Email.CONTENT_ITEM_TYPE.equals(method.kind)) {
				// mail type 1001..1003 stands for X-SYNCMLREF1..3
				appendProperty(sb, "EMAIL;INTERNET;" + (custom ? method.type : "X-SYNCMLREF" + (Integer.parseInt(method.type) - 1000)), method.data);
				if (custom)
					appendProperty(sb, "X-EMAIL-CUSTOM-TYPE;" + method.type, method.label);
			} else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(method.kind)) {
				// data is street;city;region;postcode;country; the empty post office box and
				// extended address make it a standard seven-part ADR
				if (!TextUtils.isEmpty(method.data))
					appendProperty(sb, "ADR;" + method.type, ";;" + method.data);
				// The custom label is written even when the address itself was empty and left out.
				if (custom)
					appendProperty(sb, "X-ADR-CUSTOM-TYPE;" + method.type, method.label);
			} else if (Im.CONTENT_ITEM_TYPE.equals(method.kind)) {
				appendProperty(sb, TextUtils.isEmpty(method.type) ? "X-IM" : "X-IM;" + method.type, method.data);
			}
		}

		// These fields always come after the contact methods in this order, and each is skipped
		// when null or empty.
		appendProperty(sb, "ORG", struct.company);
		appendProperty(sb, "TITLE", struct.title);
		appendProperty(sb, "NOTE", struct.notes);
		appendProperty(sb, "BDAY", struct.birthday);
		appendProperty(sb, "X-ANNIVERSARY", struct.anniversary);
		appendProperty(sb, "REV", struct.last_update_time);
		appendProperty(sb, "X-CATEGORIES", struct.category);

		// The image format is judged from the first byte only: 0x89 opens a PNG signature, 'G'
		// opens a GIF one, and anything else, an empty array included, is labelled JPEG.
		if (struct.photoBytes != null) {
			byte[] photo = struct.photoBytes;
			String type = "JPEG";
			if (photo.length > 0 && photo[0] == (byte) 0x89)
				type = "PNG";
			else if (photo.length > 0 && photo[0] == 'G')
				type = "GIF";
			sb.append("PHOTO;ENCODING=BASE64;TYPE=").append(type).append(':').append(CRLF);
			// vCard 2.1 style: indented lines of base64, closed by an empty line
			String data = new String(Base64.encodeBase64(photo));
			// The base64 text is cut into pieces of at most 72 characters, each indented by one
			// space; 200 characters give lines of 72, 72 and 56.
			for (int i = 0; i < data.length(); i += 72) {
				sb.append(' ').append(data, i, Math.min(data.length(), i + 72)).append(CRLF);
			}
			sb.append(CRLF);
		}
		sb.append("END:VCARD").append(CRLF);
		return sb.toString();
	}

	/**
	 * An empty value is left out. Contact hands over most values QP-encoded; since encoding turns
	 * every '=' into "=3D", a value holding '=' is one the encoding changed, and only such a value
	 * is marked QUOTED-PRINTABLE (plain ASCII reads the same either way).
	 */
	private void appendProperty(StringBuilder sb, String name, String value) {
		if (TextUtils.isEmpty(value))
			return;
		sb.append(name);
		if (value.indexOf('=') >= 0)
			sb.append(";ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8");
		sb.append(':').append(value).append(CRLF);
	}
}
