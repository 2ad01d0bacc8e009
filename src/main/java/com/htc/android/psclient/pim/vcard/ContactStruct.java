/*
 * Collects one contact's fields for vCard output. Scalar fields are set directly. Every phone,
 * email, address or IM goes through addContactmethod into one ordered list. The other add helpers
 * only wrap that method with a fixed kind. Nothing is checked or copied.
 */
package com.htc.android.psclient.pim.vcard;

import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The fields of one contact as VCardComposer writes them. Values are taken as they are given;
 * Contact passes most of them QP-encoded.
 */
public class ContactStruct {
	/**
	 * "Last;First".
	 */
	public String name;
	public String company;
	public String title;
	public String notes;
	public String last_update_time;
	public String birthday;
	public String anniversary;
	/**
	 * Comma-separated category names.
	 */
	public String category;
	public byte[] photoBytes;
	/**
	 * Phones, emails, postal addresses and IMs, in the order they were added.
	 */
	public ArrayList<ContactMethod> contactmethodList = new ArrayList<ContactMethod>();

	/**
	 * kind is a data MIME type (Phone, Email, StructuredPostal or Im CONTENT_ITEM_TYPE). type is a
	 * Phone.TYPE_* number for phones, a Contact.mailType number for emails, the ADR type name for
	 * addresses, or an X-CUSTOM-n key whose custom type name is in label.
	 */
	public static class ContactMethod {
		public String kind;
		public String data;
		public String type;
		public String label;
	}

	/**
	 * Appends to the list and never replaces an entry, so duplicates stay.
	 */
	public void addContactmethod(String kind, String data, String type, String label) {
		ContactMethod method = new ContactMethod();
		method.kind = kind;
		method.data = data;
		method.type = type;
		method.label = label;
		contactmethodList.add(method);
	}

	/**
	 * data maps X-CUSTOM-n keys to values, typeNames the same keys to the custom type names.
	 */
	public void addContactmethodCustom(String kind, HashMap<String, String> data, HashMap<String, String> typeNames) {
		// Entries follow the HashMap's key order, which is unspecified. A key missing from
		// typeNames gets a null label.
		for (String key : data.keySet()) {
			addContactmethod(kind, data.get(key), key, typeNames.get(key));
		}
	}

	/**
	 * One entry per number, all of the given type.
	 */
	public void addPhone(ArrayList<String> numbers, String type, String label) {
		// An empty list adds nothing; every number shares one type and label.
		for (String number : numbers) {
			addContactmethod(Phone.CONTENT_ITEM_TYPE, number, type, label);
		}
	}

	public void addPhoneCustom(HashMap<String, String> numbers, HashMap<String, String> typeNames) {
		addContactmethodCustom(Phone.CONTENT_ITEM_TYPE, numbers, typeNames);
	}

	public void addIMList(String type, String data) {
		// IM entries always get an empty label, never null.
		addContactmethod(Im.CONTENT_ITEM_TYPE, data, type, "");
	}
}
