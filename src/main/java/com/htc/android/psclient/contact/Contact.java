/*
 * Holds one address-book entry in flat fields and converts it between vCard text, rows read from
 * the Android contacts provider, and ContentValues rows for writing back. Text enters through the
 * String constructor, which cuts out the card, runs VCardParser into a VDataBuilder and applies
 * each node's properties in setContactsValue. The cursor constructor reads the raw contact id from
 * the people row, then queries the Data table once per MIME type and fills the same fields.
 * getContent composes vCard text from the fields, getHash takes a CRC32 of that text, and the CV
 * builders tag their rows with the stored id, so an id must be set first.
 */
package com.htc.android.psclient.contact;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.htc.android.psclient.common.PSCommon;
import com.htc.android.psclient.pim.PropertyNode;
import com.htc.android.psclient.pim.VDataBuilder;
import com.htc.android.psclient.pim.VNode;
import com.htc.android.psclient.pim.vcard.ContactStruct;
import com.htc.android.psclient.pim.vcard.VCardComposer;
import com.htc.android.psclient.pim.vcard.VCardException;
import com.htc.android.psclient.pim.vcard.VCardParser;
import com.htc.android.psclient.util.HashItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.CRC32;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.net.QuotedPrintableCodec;

/**
 * Fulfils HashItem through getId, getContent and getHash, so a contact is identified by its
 * numeric id and compared by a checksum of its composed vCard text.
 */
public class Contact implements HashItem{

	/**
	 * Separator placed between the five postal parts in setAddressFields; getAddrArray splits on
	 * the same character, so the two must stay in step.
	 */
	private String semicolon = ";";
	public String name;
	public String lastName;
	public String firstName;
	/**
	 * Phone lists keep arrival order and never hold the same string twice, on both the vCard and
	 * the cursor path; getContent and the phone CV builders emit them in that order.
	 */
	public ArrayList<String> homePhone = new ArrayList<String>();
	public ArrayList<String> mobilePhone = new ArrayList<String>();	
	public ArrayList<String> workPhone = new ArrayList<String>();
	public ArrayList<String> otherPhone = new ArrayList<String>();
	public ArrayList<String> homeFax = new ArrayList<String>();
	public ArrayList<String> workFax = new ArrayList<String>();
	public ArrayList<String> pagerNumber = new ArrayList<String>();
	/**
	 * Entries here and in phoneCustomType share the same X-CUSTOM- key, which is how getContent
	 * pairs each custom number with its label.
	 */
	private HashMap<String, String> customPhone = new HashMap<String, String>(); //comment: mapping X-CUSTOM-number
	private HashMap<String, String> phoneCustomType = new HashMap<String, String>(); //comment: mapping Custom-Type Name
	/**
	 * Addresses in arrival order; only the first mailType.length of them reach the composed vCard.
	 */
	public ArrayList<String> email = new ArrayList<String>();
	/**
	 * Keyed like the custom phone maps: the X-CUSTOM- token links an address here to its label in
	 * customEmailType.
	 */
	private HashMap<String, String> customEmail = new HashMap<String, String>(); //comment: mapping X-CUSTOM-number
	private HashMap<String, String> customEmailType = new HashMap<String, String>(); //comment: mapping Custom-Type Name
	/**
	 * Each postal address is one string of five semicolon-separated parts,
	 * street;city;region;postcode;country, built by setAddressFields or taken from an ADR value;
	 * getAddrArray splits it back by that index order.
	 */
	public String homeAddress;
	public String workAddress;
	public String otherAddress;
	/**
	 * Custom addresses and their labels share X-CUSTOM- keys and are handed to the composer as a
	 * pair of maps.
	 */
	private HashMap<String, String> customAddress = new HashMap<String, String>(); //comment: mapping X-CUSTOM-number
	private HashMap<String, String> customAddressType = new HashMap<String, String>(); //comment: mapping Custom-Type Name
	public String IM;
	public String company;
	public String title;
	public String notes;
	
	/**
	 * Raw image bytes, from a Base64 PHOTO value or a provider blob; null means no photo and
	 * suppresses both the vCard photo and getPhotoCV.
	 */
	private byte[] photo = null;
	private String photoType;
	
	public String Birthday;
	public String Anniversary;
	
	/**
	 * Compact timestamp such as 20090812T121314Z, read from the sync4 column; copied to the
	 * composed vCard whenever it is not null.
	 */
	public String last_update_time;
	
	/**
	 * After parsing, holds the slice of the input from the first BEGIN:VCARD to the end of the
	 * last END:VCARD; each getHash call replaces it with freshly composed text.
	 */
	private String vCard; //vcard Contact free data
	/**
	 * Raw contact id kept as a string; set by setPeopleFields or setId and written into the
	 * RAW_CONTACT_ID column of builder rows. getId parses it, so it must hold digits before that
	 * call.
	 */
	private String _id;
	
	/**
	 * Selector values compared with equals in transferDateFormat; each names the output format of
	 * the conversion.
	 */
	private String RFC2445 = "RFC2445";
	private String RFC3339 = "RFC3339";
	
	private static final String VBEGIN = "BEGIN:VCARD";
	private static final String VEND = "END:VCARD";
	
	/**
	 * Category names: QP-encoded group titles on the cursor path, or the comma-separated parts of
	 * X-CATEGORIES on the vCard path; getContent joins them back with commas.
	 */
	public ArrayList<String> categories = new ArrayList<String>();
	
	/**
	 * Type codes given to emails in getContent by list position; the array length of three caps
	 * how many emails are written.
	 */
	public final String[] mailType = {String.valueOf(1001),String.valueOf(1002),String.valueOf(1003)}; //custom email type
	
	/**
	 * Parallel lists: index i in the key list and index i in the value list form one
	 * protocol-to-name pair, so both must always be appended together, as each constructor does.
	 */
	private final ArrayList<Integer> IMNameMapKey = new ArrayList<Integer>();
	private final ArrayList<String> IMNameMapValue = new ArrayList<String>();
	private static String TAG = "PCSC Contact";

	private ArrayList<ContactStruct.ContactMethod> AddressList; 
	
	/**
	 * Builds an empty contact with only the protocol table filled; callers then assign the public
	 * fields directly.
	 */
	public Contact(){
		IMNameMapKey.add(CommonDataKinds.Im.PROTOCOL_AIM);
		IMNameMapValue.add("AIM");
		
		IMNameMapKey.add(CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK);
		IMNameMapValue.add("GTALK");
		
		IMNameMapKey.add(CommonDataKinds.Im.PROTOCOL_ICQ);
		IMNameMapValue.add("ICQ");
		
		IMNameMapKey.add(CommonDataKinds.Im.PROTOCOL_JABBER);
		IMNameMapValue.add("JABBER");
		
		IMNameMapKey.add(CommonDataKinds.Im.PROTOCOL_MSN);
		IMNameMapValue.add("MSN");
		
		IMNameMapKey.add(CommonDataKinds.Im.PROTOCOL_QQ);
		IMNameMapValue.add("QQ");
		
		IMNameMapKey.add(CommonDataKinds.Im.PROTOCOL_SKYPE);
		IMNameMapValue.add("SKYPE");
		
		IMNameMapKey.add(CommonDataKinds.Im.PROTOCOL_YAHOO);
		IMNameMapValue.add("YAHOO");
	}
	
	/**
	 * Reads one contact from the provider: the current row of peopleCur must expose _id, sync4 and
	 * starred columns, and cr is used to query each data kind for that id.
	 */
	public Contact(Cursor peopleCur, ContentResolver cr){
		IMNameMapKey.add(CommonDataKinds.Im.PROTOCOL_AIM);
		IMNameMapValue.add("AIM");
		
		IMNameMapKey.add(CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK);
		IMNameMapValue.add("GTALK");
		
		IMNameMapKey.add(CommonDataKinds.Im.PROTOCOL_ICQ);
		IMNameMapValue.add("ICQ");
		
		IMNameMapKey.add(CommonDataKinds.Im.PROTOCOL_JABBER);
		IMNameMapValue.add("JABBER");
		
		IMNameMapKey.add(CommonDataKinds.Im.PROTOCOL_MSN);
		IMNameMapValue.add("MSN");
		
		IMNameMapKey.add(CommonDataKinds.Im.PROTOCOL_QQ);
		IMNameMapValue.add("QQ");
		
		IMNameMapKey.add(CommonDataKinds.Im.PROTOCOL_SKYPE);
		IMNameMapValue.add("SKYPE");
		
		IMNameMapKey.add(CommonDataKinds.Im.PROTOCOL_YAHOO);
		IMNameMapValue.add("YAHOO");

		// Runs after the protocol table is filled, so the contact is complete when the constructor
		// returns.
		init(peopleCur, cr);
	}
	private String getIMNameById(int id){
		if (IMNameMapKey.indexOf(id) == -1) {
			return "UnKnown";		
		} else {
			return IMNameMapValue.get(IMNameMapKey.indexOf(id));
		}
	}
	private int getIMIdByName(String name){
		int id = 1;
		for (int i=0; i<IMNameMapValue.size(); i++){
			String mapName = IMNameMapValue.get(i);
			if (name.equalsIgnoreCase(mapName)){
				id = IMNameMapKey.get(i);
				break;
			}
		}
		return id;
	}
	/**
	 * Needed before any CV builder when the contact came from vCard text, since parsing never sets
	 * the id.
	 */
	public void setId(String newId){
		_id = newId;
	}
	/**
	 * A null or non-numeric id makes Integer.parseInt throw NumberFormatException.
	 */
	@Override
	public int getId(){
		return Integer.parseInt(_id);
	}
	/**
	 * Text missing either the BEGIN or the END marker yields an empty contact rather than an
	 * error; parser failures surface as VCardException.
	 */
	public Contact(String vCard) throws VCardException{
		IMNameMapKey.add(CommonDataKinds.Im.PROTOCOL_AIM);
		IMNameMapValue.add("AIM");
		
		IMNameMapKey.add(CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK);
		IMNameMapValue.add("GTALK");
		
		IMNameMapKey.add(CommonDataKinds.Im.PROTOCOL_ICQ);
		IMNameMapValue.add("ICQ");
		
		IMNameMapKey.add(CommonDataKinds.Im.PROTOCOL_JABBER);
		IMNameMapValue.add("JABBER");
		
		IMNameMapKey.add(CommonDataKinds.Im.PROTOCOL_MSN);
		IMNameMapValue.add("MSN");
		
		IMNameMapKey.add(CommonDataKinds.Im.PROTOCOL_QQ);
		IMNameMapValue.add("QQ");
		
		IMNameMapKey.add(CommonDataKinds.Im.PROTOCOL_SKYPE);
		IMNameMapValue.add("SKYPE");
		
		IMNameMapKey.add(CommonDataKinds.Im.PROTOCOL_YAHOO);
		IMNameMapValue.add("YAHOO");

		try {
			init(vCard);
		} catch (VCardException e) {
			throw e;
		}
	}
	/**
	 * Only text from the first BEGIN:VCARD through the end of the last END:VCARD is parsed; for
	 * "xx BEGIN:VCARD ... END:VCARD yy" the xx and yy are dropped.
	 */
	private void init(String vCardRawData) throws VCardException { 
		int nBegin = vCardRawData.indexOf(VBEGIN);
		int nEnd = vCardRawData.lastIndexOf(VEND);
		
		// Without both markers the method returns early and leaves every field at its default.
		if (-1 == nBegin || -1 == nEnd) return;
		
		// Adding VEND.length() keeps the closing marker inside the slice, because substring's end
		// index is exclusive.
		vCard = vCardRawData.substring(nBegin,nEnd+VEND.length());
		VCardParser parser = new VCardParser();
    	VDataBuilder builder = new VDataBuilder();
		try{
			parser.parse(vCard, builder);
		} catch (VCardException e){
			throw e;
		} catch (IOException e) {
			// I/O failures are rethrown as VCardException with code 1, so callers handle a single
			// exception type.
			throw new VCardException(1, e.getMessage());
		}
    	
    	// Every node is applied in turn to the same fields, so with several cards in the text
    	// single-valued fields end with the last card's value while lists keep accumulating.
    	for (VNode vnode : builder.vNodeList) {
    		setContactsValue(vnode);
    	}
	}
	/**
	 * Maps each property of one node onto the fields; names match case-insensitively, and most
	 * branches skip empty values so a blank property cannot clear an earlier one.
	 */
	private void setContactsValue(VNode vnode){
		
		for (PropertyNode prop : vnode.propList) {

			// TITLE and ORG turn escaped semicolons (\;) into plain ones and trim surrounding
			// space.
			if (prop.propName.equalsIgnoreCase("TITLE") && !TextUtils.isEmpty(prop.propValue) ){
				title = prop.propValue.replaceAll("\\\\;", ";").trim();
			} 
			else if (prop.propName.equalsIgnoreCase("ORG") && !TextUtils.isEmpty(prop.propValue)) {
				company = prop.propValue.replaceAll("\\\\;", ";").trim();
			}
			else if (prop.propName.equalsIgnoreCase("NOTE") && !TextUtils.isEmpty(prop.propValue)) {
				// NOTE goes through extractString, which undoes the vCard escapes for line breaks,
				// tabs and punctuation.
				notes = extractString(prop.propValue);
			}
			else if (prop.propName.equalsIgnoreCase("FN") && prop.propValue != null) {
				// FN is ignored; the display name is built from N
			}else if (prop.propName.equalsIgnoreCase("N") && !TextUtils.isEmpty(prop.propValue) ) {
				// Splits on semicolons not preceded by a backslash, plus a leading semicolon, and
				// the -1 limit keeps empty trailing parts. Example: "Doe;John;;;" gives
				// ["Doe","John","","",""], so lastName is Doe, firstName John, and name "John
				// Doe"; ";John" gives ["","John"] and name "John".
				String[] names = prop.propValue.split("((?<=[^\\\\]);)|^;", -1);
				if (names.length >= 2) {
					firstName = names[1];
					lastName = names[0];
					if ( !TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName) ){
						name = firstName + " " + lastName;
					} else if ( !TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName) ){
						name = firstName;
					} else if ( TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName) ){
						name = lastName;
					} else {
						name = "";
					}
				} else if (names.length == 1) {
					// A value with no unescaped semicolon, such as "Doe", is taken as the family
					// name alone.
					firstName = "";
					lastName = names[0];				
					name = lastName;
				} else if (names.length == 0) {
					firstName = "";
					lastName = "";
					name = "";
				}
			} 
			else if (prop.propName.equalsIgnoreCase("TEL") && !TextUtils.isEmpty(prop.propValue) ){
				//comment:
				//	get number from VCARD: prop.propValue => String
				//	get type from VCARD: prop.paraMap_TYPE => ArrarList<String>
				boolean bIsCustom = false; 
				// Any X-CUSTOM- type makes the number custom: it is stored under that key unless
				// the same number already sits under some custom key, and it never enters the
				// standard lists even when other types are present.
				for (String typeName : prop.paraMap_TYPE)
				{
					if (typeName.startsWith("X-CUSTOM-"))
					{
						if(!customPhone.containsValue(prop.propValue))
							customPhone.put(typeName, prop.propValue);
						bIsCustom = true;
					}				
				}
				if (!bIsCustom){			
					// Types are checked in a fixed precedence: FAX, then HOME, WORK, PAGER, CELL,
					// X-OTHER. Example: TYPE=HOME;CELL lands only in homePhone, and a number
					// carrying none of these types is dropped.
					if (prop.paraMap_TYPE.contains("FAX")) {
						// A fax tagged both HOME and WORK is added to both fax lists.
						if (prop.paraMap_TYPE.contains("HOME") && !homeFax.contains(prop.propValue) && !TextUtils.isEmpty(prop.propValue)  ) {
							homeFax.add(prop.propValue);
						}
						if (prop.paraMap_TYPE.contains("WORK") && !workFax.contains(prop.propValue) && !TextUtils.isEmpty(prop.propValue) ) {
							workFax.add(prop.propValue);
						}
					}
					else if (prop.paraMap_TYPE.contains("HOME")) {
						if (!homePhone.contains(prop.propValue) && !TextUtils.isEmpty(prop.propValue) ) {
							homePhone.add(prop.propValue);
						}
					}	
					else if (prop.paraMap_TYPE.contains("WORK")) {
						if (!workPhone.contains(prop.propValue) && !TextUtils.isEmpty(prop.propValue) ) {
							workPhone.add(prop.propValue);
						}
					}
					else if (prop.paraMap_TYPE.contains("PAGER")) {
						if (!pagerNumber.contains(prop.propValue) && !TextUtils.isEmpty(prop.propValue) ) {
							pagerNumber.add(prop.propValue);
						}
					}
					else if (prop.paraMap_TYPE.contains("CELL")) {
						if (!mobilePhone.contains(prop.propValue) && !TextUtils.isEmpty(prop.propValue) ) {
							mobilePhone.add(prop.propValue);
						}
					}
					else if (prop.paraMap_TYPE.contains("X-OTHER")) {
						if (!otherPhone.contains(prop.propValue) && !TextUtils.isEmpty(prop.propValue) ) {
							otherPhone.add(prop.propValue);
						}
					}
				}			
				
			}
			else if (prop.propName.equalsIgnoreCase("X-TEL-CUSTOM-TYPE") && !TextUtils.isEmpty(prop.propValue) ){
				// Each label is stored under the same X-CUSTOM- token as its number in
				// customPhone, which lets getContent pair them.
				for (String str : prop.paraMap_TYPE){
					if (str.startsWith("X-CUSTOM-"))
					{
						phoneCustomType.put(str, prop.propValue);
					}
				}
			}
			
			else if (prop.propName.equalsIgnoreCase("EMAIL") && prop.propValue != null) {
				boolean bIsCustom = false;
				for (String typeName : prop.paraMap_TYPE)
				{
					if (typeName.startsWith("X-CUSTOM-"))
					{
						// Same duplicate rule as custom phones: an address already stored under
						// any custom key is not stored again under a new one.
						if(!customEmail.containsValue(prop.propValue))
							customEmail.put(typeName, prop.propValue);
						bIsCustom = true;
					}
				}
				if (!bIsCustom){
					// The value is added once, whatever its types. Semicolons inside it are turned
					// into spaces before the empty check.
					String value = prop.propValue.replaceAll(";", " ").trim();
					if (!TextUtils.isEmpty(value))
						email.add(value);
				}
			}
			
			else if (prop.propName.equalsIgnoreCase("X-EMAIL-CUSTOM-TYPE") && prop.propValue != null){
				// Custom email labels are keyed by their X-CUSTOM- token, matching the keys in
				// customEmail.
				for (String str : prop.paraMap_TYPE){
					if (str.startsWith("X-CUSTOM-"))
					{
						customEmailType.put(str, prop.propValue);
					}
				}
			}
			
			else if (prop.propName.equalsIgnoreCase("ADR") && prop.propValue != null) {
				int addressType;
				boolean bIsCustom = false;
				for (String typeName : prop.paraMap_TYPE)
				{
					if (typeName.startsWith("X-CUSTOM-"))
					{
						// Same duplicate rule as custom phones and emails: an address already
						// stored under any custom key is skipped.
						if(!customAddress.containsValue(prop.propValue))
							customAddress.put(typeName, prop.propValue);
						bIsCustom = true;
					}
				}
				if (!bIsCustom){
					// An address with no HOME, WORK or X-OTHER type counts as other; a later
					// address of the same type replaces the earlier one.
					addressType = getAddressTypeByName(prop.paraMap_TYPE);
					String value = prop.propValue.trim();
					if (!TextUtils.isEmpty(value)) {		
						if (StructuredPostal.TYPE_HOME == addressType) {
							homeAddress = value;
						} else if (StructuredPostal.TYPE_WORK == addressType) {
							workAddress = value;
						} else if (StructuredPostal.TYPE_OTHER == addressType) {
							otherAddress = value;
						}
					}
				}
			}
			
			else if (prop.propName.equalsIgnoreCase("X-ADR-CUSTOM-TYPE") && !TextUtils.isEmpty(prop.propValue) ){
				for (String str : prop.paraMap_TYPE){
					if (str.startsWith("X-CUSTOM-"))
					{
						// Address labels keyed by X-CUSTOM- token, matching the keys in
						// customAddress.
						customAddressType.put(str, prop.propValue);
					}
				}
			}
			
			else if (prop.propName.equalsIgnoreCase("PHOTO") && prop.propValue != null) {
				// An empty PHOTO value clears any earlier photo; otherwise the value is
				// Base64-decoded into bytes.
				if (prop.propValue.length() == 0) {
					photo = null;
				} else {
					photo = Base64.decodeBase64(prop.propValue.getBytes());
				}
				// Only the first TYPE parameter is kept as the photo type.
				if (prop.paraMap_TYPE.size() > 0)
					photoType = prop.paraMap_TYPE.get(0);				
			}
			else if (prop.propName.equalsIgnoreCase("X-IM") && !TextUtils.isEmpty(prop.propValue)) {
				IM = prop.propValue.trim();
			}
			else if (prop.propName.equalsIgnoreCase("BDAY") && !TextUtils.isEmpty(prop.propValue)) {
				// The vCard date, expected in the compact RFC 2445 form, is stored converted to
				// RFC 3339 text by transferDateFormat.
				Birthday = transferDateFormat(prop.propValue,RFC3339);
			}
			else if (prop.propName.equalsIgnoreCase("X-ANNIVERSARY") && !TextUtils.isEmpty(prop.propValue)) {
				Anniversary = transferDateFormat(prop.propValue,RFC3339);
			}
			else if (prop.propName.equalsIgnoreCase("X-CATEGORIES") && !TextUtils.isEmpty(prop.propValue) ) {
				// Each X-CATEGORIES property replaces the list instead of adding to it; "A, B"
				// becomes ["A","B"] after trimming.
				categories.clear();
				String[] cate = prop.propValue.split(",", -1);
				for ( int i = 0; i < cate.length; i++){
					categories.add(cate[i].trim());
				}
			}
		}
	}
	/**
	 * Builds a ContactStruct from the fields and composes vCard text; it returns null when the
	 * composer throws VCardException.
	 */
	@Override
	public String getContent() {
		
	    ContactStruct contactStruct = new ContactStruct();		
		// The N value is written as last;first, the same order in which setContactsValue reads it
		// back.
		contactStruct.name  = lastName + ";" + firstName;
		// Each non-empty phone list goes out with its provider type code; empty lists are skipped.
		if (homePhone.size() > 0)
			contactStruct.addPhone(homePhone, String.valueOf(Phone.TYPE_HOME), "");
		if (workPhone.size() > 0)
			contactStruct.addPhone(workPhone, String.valueOf(Phone.TYPE_WORK), "");
		if (mobilePhone.size() > 0)
			contactStruct.addPhone(mobilePhone, String.valueOf(Phone.TYPE_MOBILE), "");
		if (otherPhone.size() > 0)
			contactStruct.addPhone(otherPhone, String.valueOf(Phone.TYPE_OTHER), "");
		if (pagerNumber.size() > 0)
			contactStruct.addPhone(pagerNumber, String.valueOf(Phone.TYPE_PAGER), "");
		if (homeFax.size() > 0)
			contactStruct.addPhone(homeFax, String.valueOf(Phone.TYPE_FAX_HOME), "");
		if (workFax.size() > 0)
			contactStruct.addPhone(workFax, String.valueOf(Phone.TYPE_FAX_WORK), "");
		// Custom numbers and their labels are passed as the two maps keyed by the shared X-CUSTOM-
		// tokens.
		if (customPhone.size() > 0)
			contactStruct.addPhoneCustom(customPhone, phoneCustomType);
		
		// Emails get type codes by position from mailType; with five emails only the first three
		// are written, tagged 1001, 1002 and 1003.
		for (int i=0; i<email.size() && i<mailType.length; i++){
			if ( !TextUtils.isEmpty(email.get(i)) ) 
				contactStruct.addContactmethod(Email.CONTENT_ITEM_TYPE, email.get(i), mailType[i], "");
		}
		
		// Addresses carry the type names from getAddrTypeName: HOME, WORK or X-OTHER.
		if ( !TextUtils.isEmpty(homeAddress) ) 
			contactStruct.addContactmethod(StructuredPostal.CONTENT_ITEM_TYPE, homeAddress, getAddrTypeName(StructuredPostal.TYPE_HOME), ""); 
		if ( !TextUtils.isEmpty(workAddress) ) 
			contactStruct.addContactmethod(StructuredPostal.CONTENT_ITEM_TYPE, workAddress, getAddrTypeName(StructuredPostal.TYPE_WORK), ""); 
		if ( !TextUtils.isEmpty(otherAddress) ) 
			contactStruct.addContactmethod(StructuredPostal.CONTENT_ITEM_TYPE, otherAddress, getAddrTypeName(StructuredPostal.TYPE_OTHER), ""); 
		if (customAddress.size() > 0)
			contactStruct.addContactmethodCustom(StructuredPostal.CONTENT_ITEM_TYPE, customAddress, customAddressType); 

		if ( !TextUtils.isEmpty(IM) )
			contactStruct.addIMList("",IM);
		
		if (photo != null)
			contactStruct.photoBytes = photo;
		
		if ( !TextUtils.isEmpty(company)  )
			contactStruct.company =  company;
		if ( !TextUtils.isEmpty(title)  )
			contactStruct.title =  title;
		if ( !TextUtils.isEmpty(notes)  )
			contactStruct.notes =  notes;
		
		if (last_update_time != null) {
			contactStruct.last_update_time = last_update_time;
		}
		if ( !TextUtils.isEmpty(Birthday) )
			contactStruct.birthday = Birthday;
		if ( !TextUtils.isEmpty(Anniversary) )
			contactStruct.anniversary = Anniversary;
		
		// Categories are joined with commas, so ["A","B"] becomes "A,B".
		if (categories.size() > 0){ //comment: merge category
			try{
				StringBuilder strbuf = new StringBuilder(categories.get(0));
				for (int i=1; i<categories.size(); i++){
					strbuf.append("," + categories.get(i));
				}
				contactStruct.category = strbuf.toString();
			}
			catch(Exception ex){
				Log.e(TAG, "Generate categories fail: "+ ex); 
			}
		}
		
		// Stays null when composition fails, and the null is what the method returns.
		String vcardText = null;
		try {
			vcardText = new VCardComposer().createVCard(contactStruct, 1);
		} catch (VCardException e) {
			
		}
		return vcardText;
	}
	/**
	 * Reads the id and update time first, because every later query filters on that id. Each data
	 * kind then has its own query, and a failure in one kind is swallowed, logged only when
	 * PSCommon.debug is set, so the other kinds still load.
	 */
	private void init(Cursor peopleCur, ContentResolver cr){
		try{
			setPeopleFields(peopleCur); 
		}catch (Exception e){
			if(PSCommon.debug){
				Log.e(TAG, "Error msg when fetch people = "+e);
			}
		}
		
		String personID = _id; //comment: get person's _id
		
		// Only the first structured-name row is read.
		Cursor curName = cr.query(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID+"=? AND "+Data.MIMETYPE+"=?",new String[]{personID,CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE},null);
		try {
			if (curName.moveToFirst()) {
				setNameFields(curName);
			}
		}catch (Exception e){
			if(PSCommon.debug){
				Log.e(TAG, "Error msg when fetch name = "+e);
			}
		} finally {
			if(curName != null && !curName.isClosed()){
				curName.close();
			}
		}
		
		// Only the first note row is read.
		Cursor curNotes = cr.query(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID+"=? AND "+Data.MIMETYPE+"=?",new String[]{personID,CommonDataKinds.Note.CONTENT_ITEM_TYPE},null);
		try{
			if (curNotes.moveToFirst()) {
				setNotesFields(curNotes);
			}
		} catch (Exception e){
			if(PSCommon.debug){
				Log.e(TAG, "Error msg when fetch notes = "+e);
			}
		} finally{
			if(curNotes != null && !curNotes.isClosed()){
				curNotes.close();
			}
		}
		
		// Event rows may set both Birthday and Anniversary; setEventsDateFields walks the rows
		// itself.
		Cursor eventsDate = cr.query(Data.CONTENT_URI,null, Data.RAW_CONTACT_ID+"=? AND "+Data.MIMETYPE+"=?",new String[]{personID,CommonDataKinds.Event.CONTENT_ITEM_TYPE},null);
		try{
			if (eventsDate.moveToFirst()) {
				do{ 
					setEventsDateFields(eventsDate);
				}while(eventsDate.moveToNext());
			}			
		} catch(Exception e){
			if(PSCommon.debug){
				Log.e(TAG, "Error msg when fetch birthday and anniversary = "+e);
			}
		} finally {
			if(eventsDate != null && !eventsDate.isClosed()){
				eventsDate.close();
			}
		}
		
		String[] groupProjection= new String[] {GroupMembership.GROUP_ROW_ID};
		String[] ensurePeopleRowID = new String[] {personID, CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE};
		// Only the group row id is projected, since setCategoriesFields needs just that to look up
		// each group title.
		Cursor cCategory = cr.query(Data.CONTENT_URI,groupProjection, Data.RAW_CONTACT_ID+"=? AND "+Data.MIMETYPE+"=?" ,ensurePeopleRowID,null);
		try {
			// The starred flag comes from the people row, not from the membership query.
			setCategoriesFields(cCategory, peopleCur.getInt(peopleCur.getColumnIndexOrThrow("starred")) > 0, cr);
		} catch (Exception e){
			if(PSCommon.debug){
				Log.e(TAG, "Error msg when fetch category = "+e);
			}
		} finally {
			if(cCategory != null && !cCategory.isClosed()){
				cCategory.close();
			}
		}
		
		// setPhoneFields walks the remaining rows on its own, so the outer loop runs its body
		// once.
		Cursor phones = cr.query(Data.CONTENT_URI,
				null, Data.RAW_CONTACT_ID+"=? AND "+Data.MIMETYPE+"=?", new String[]{personID,Phone.CONTENT_ITEM_TYPE}, null);		
		try {
			if (phones.moveToFirst()) {
				do {
					setPhoneFields(phones);
				} while (phones.moveToNext());
			}
		} catch (Exception e){
			if(PSCommon.debug){
				Log.e(TAG, "Error msg when fetch phone = "+e);
			}
		} finally {
			if(phones != null && !phones.isClosed()){
				phones.close();
			}
		}
		
		Cursor addresses = cr.query(Data.CONTENT_URI,
				null, Data.RAW_CONTACT_ID+"=? AND "+Data.MIMETYPE+"=?", new String[]{personID,StructuredPostal.CONTENT_ITEM_TYPE},null);
		try {
			if (addresses.moveToFirst()) {
				do{
				setAddressFields(addresses);
				}while(addresses.moveToNext());
			}
		} catch (Exception e){
			if(PSCommon.debug){
				Log.e(TAG, "Error msg when fetch postal address = "+e);
			}
		} finally {
			if(addresses != null && !addresses.isClosed()){
				addresses.close();
			}
		}
		
		// setEmailFields walks the remaining rows itself, appending every address.
		Cursor emails = cr.query(Data.CONTENT_URI,
				null, Data.RAW_CONTACT_ID+"=? AND "+Data.MIMETYPE+"=?", new String[]{personID,Email.CONTENT_ITEM_TYPE}, null);
		try {
			if (emails.moveToFirst()) {
				do{
					setEmailFields(emails);
				}while (emails.moveToNext());
			}
		} catch (Exception e){
			if(PSCommon.debug){
				Log.e(TAG, "Error msg when fetch email address = "+e);
			}
		} finally {
			if(emails != null && !emails.isClosed()){
				emails.close();
			}
		}
		
		// setPhotoField reads one row per call, so with several photo rows the last one wins.
		Cursor cphoto = cr.query(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID+"=? AND "+Data.MIMETYPE+"=?", new String[]{personID,CommonDataKinds.Photo.CONTENT_ITEM_TYPE}, null);
		try{
			if (cphoto.moveToFirst()) {
				do{
					setPhotoField(cphoto);
				}while(cphoto.moveToNext());
			}
		} catch(Exception ex){
			if(PSCommon.debug){
				Log.e(TAG, "Error msg when fetch photo = "+ex);
			}
		} finally {
			if(cphoto != null && !cphoto.isClosed()){
				cphoto.close();
			}
		}
		
		// setIMFields reads one row per call, so the last IM row decides the value.
		Cursor instantmsg = cr.query(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID+"=? AND "+Data.MIMETYPE+"=?", 
		new String[]{personID,CommonDataKinds.Im.CONTENT_ITEM_TYPE}, null); //comment: Get IM
		try {
			if (instantmsg.moveToFirst()) {
				do{
					setIMFields(instantmsg);
				}while(instantmsg.moveToNext());
			}
		} catch (Exception e){
			if(PSCommon.debug){
				Log.e(TAG, "Error msg when fetch IM = "+e);
			}
		} finally {
			if(instantmsg != null && !instantmsg.isClosed()){
				instantmsg.close();
			}
		}
		
		// setOrganizationField walks every row, so company and title come from the last one.
		Cursor organization = cr.query(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID+"=? AND "+Data.MIMETYPE+"=?", 
		new String[]{personID,CommonDataKinds.Organization.CONTENT_ITEM_TYPE}, null); //comment: Get organization
		try {
			if (organization.moveToFirst()) {
				do{
					setOrganizationField(organization);
				}while(organization.moveToNext());
			}
		} catch (Exception e){
			if(PSCommon.debug){
				Log.e(TAG, "Error msg when fetch organization = "+e);
			}
		} finally {
			if(organization != null && !organization.isClosed()){
				organization.close();
			}
		}
	}

	/**
	 * Rebuilds categories: one entry per membership row whose group has a title, looked up by id
	 * under Groups.CONTENT_URI and QP-encoded. A starred contact gets a fixed favourite label
	 * appended last, also when it has no memberships.
	 */
	private void setCategoriesFields(Cursor cur, boolean bStarred, ContentResolver cr) {

		categories.clear();
		
		if (cur == null || !cur.moveToFirst()){
			if (bStarred){
					String qpString = qpEncoded("HTC Favorite");
					if (qpString != null){
						categories.add(qpString);
					}				
			}
			return;
		}
		do
        {
            String group_id = cur.getString(cur.getColumnIndexOrThrow(GroupMembership.GROUP_ROW_ID));
            // The group id is appended as a path segment to read that one group's title.
            Uri uriGroup = Uri.withAppendedPath(Groups.CONTENT_URI,group_id);
            Cursor curGroups = cr.query(uriGroup,
					new String[]{Groups.TITLE}, null, null, null);
            if (curGroups.moveToFirst() )
            {
            	String category = curGroups.getString(curGroups.getColumnIndexOrThrow(Groups.TITLE));
            	String qpString = qpEncoded(category);
				if (qpString != null){
					categories.add(qpString);
				}				
            }
            
            // Each group cursor is closed before the next membership row is read.
            curGroups.close();
        }while( cur.moveToNext() );
		
        if (bStarred){
				String qpString = qpEncoded("HTC Favorite");
				if (qpString != null){
					categories.add(qpString);
				}				
        }
	}
	/**
	 * Consumes the cursor from its current row to the end, so the caller's loop finishes after one
	 * call. Dates are kept in compact form: the RFC 3339 start date is parsed by parse3339 and
	 * formatted as %Y%m%dT%H%M%SZ.
	 */
	private void setEventsDateFields(Cursor cur) {
		do{
			int selectedCol = cur.getColumnIndexOrThrow(CommonDataKinds.Event.START_DATE);
			int selectedColType = cur.getColumnIndexOrThrow(CommonDataKinds.Event.TYPE);
			int dateType = cur.getInt(selectedColType);
			String startTime = transferDateFormat(cur.getString(selectedCol), RFC2445);
		
			if (dateType == CommonDataKinds.Event.TYPE_ANNIVERSARY) 
				Anniversary = startTime;
			else if (dateType == CommonDataKinds.Event.TYPE_BIRTHDAY) 
				Birthday = startTime;
		}while( cur.moveToNext() );
	}
	/**
	 * Reads the id and the sync4 timestamp from the current people row.
	 */
	private void setPeopleFields(Cursor cur) {
		
		int selectedCol = cur.getColumnIndexOrThrow("_id");
		_id = String.valueOf(cur.getInt(selectedCol));
	
		selectedCol = cur.getColumnIndexOrThrow("sync4");
		last_update_time = cur.getString(selectedCol);
    	if ( !TextUtils.isEmpty(last_update_time) ) {
    		// Only values containing neither T nor Z are rewritten; an already compact value
    		// passes through unchanged.
    		if (last_update_time.indexOf("T") < 0 && last_update_time.indexOf("Z") < 0) { //comment: convert old lastupdate.
    			//Change Time Format, e.g. 2009-08-12 12:13:14 to 20090812T121314Z
				last_update_time = last_update_time.replace("-", "").replace(" ", "T").replace(":", "") + "Z";
			}
		}
	}
	/**
	 * Names are stored QP-encoded; a missing or empty value becomes "".
	 */
	private void setNameFields(Cursor cur) {
		int selectedCol;
		
		selectedCol = cur.getColumnIndexOrThrow(CommonDataKinds.StructuredName.GIVEN_NAME); //data2
		firstName = qpEncoded(cur.getString(selectedCol));
		if(TextUtils.isEmpty(firstName)) firstName = "";
		
		selectedCol = cur.getColumnIndexOrThrow(CommonDataKinds.StructuredName.FAMILY_NAME); //data3
		lastName = qpEncoded(cur.getString(selectedCol));
		if(TextUtils.isEmpty(lastName)) lastName = "";
		
	}
	/**
	 * Notes are stored QP-encoded; a missing or empty value becomes "".
	 */
	private void setNotesFields(Cursor cur) {
		int selectedCol;
		
		selectedCol = cur.getColumnIndexOrThrow(CommonDataKinds.Note.NOTE); //data1
		notes = qpEncoded(cur.getString(selectedCol));
		if(TextUtils.isEmpty(notes)) notes = "";
		
	}
	/**
	 * Walks all remaining rows. Numbers are QP-encoded before the duplicate check, so the check
	 * compares encoded forms, and rows of any type other than the seven handled are ignored.
	 */
	private void setPhoneFields(Cursor cur) {
		do
        {
            int selectedColumn = cur.getColumnIndexOrThrow(CommonDataKinds.Phone.NUMBER); //data1
            int selectedColumnType = cur.getColumnIndexOrThrow(CommonDataKinds.Phone.TYPE);
            int phoneType = cur.getInt(selectedColumnType);
            String phonenum = qpEncoded(cur.getString(selectedColumn));
    
            if (phoneType == CommonDataKinds.Phone.TYPE_HOME)
            {
            		if(!homePhone.contains(phonenum)){
            			homePhone.add(phonenum);            			
                    }            	
            }
            else if (phoneType == CommonDataKinds.Phone.TYPE_WORK)
            {
            		if(!workPhone.contains(phonenum)){
            			workPhone.add(phonenum);	
            		}           	
            }	
            else if (phoneType == CommonDataKinds.Phone.TYPE_MOBILE)
            {
	            	if(!mobilePhone.contains(phonenum)){
	            		mobilePhone.add(phonenum);
	            	}              	
            } 
            else if (phoneType == CommonDataKinds.Phone.TYPE_OTHER)
            {
	            	if(!otherPhone.contains(phonenum)){
	            		otherPhone.add(phonenum);
	            	}              	
            }
            else if (phoneType == CommonDataKinds.Phone.TYPE_FAX_HOME)
            {
	            	if(!homeFax.contains(phonenum)){
	            		homeFax.add(phonenum);
	            	}              	
            }
            else if (phoneType == CommonDataKinds.Phone.TYPE_FAX_WORK)
            {
	            	if(!workFax.contains(phonenum)){
	            		workFax.add(phonenum);
	            	}              	
            }
            else if (phoneType == CommonDataKinds.Phone.TYPE_PAGER)
            {
	            	if(!pagerNumber.contains(phonenum)){
	            		pagerNumber.add(phonenum);
	            	}              	
            }
                              	 
        }while (cur.moveToNext());
	}
	
	/**
	 * Every row adds its QP-encoded address; unlike the phone path there is no duplicate check
	 * here.
	 */
	private void setEmailFields(Cursor cur) {
		
		do
        {   
            int selectedColumn = cur.getColumnIndexOrThrow(CommonDataKinds.Email.DATA); //data1
            String value = qpEncoded(cur.getString(selectedColumn));
			email.add(value);   
        }while(cur.moveToNext());
	}
	
	/**
	 * Joins the five QP-encoded parts as street;city;region;postcode;country, for example "1 Main
	 * St;Springfield;IL;62701;US". A later row of the same type overwrites an earlier one, and
	 * types other than home, work and other are ignored.
	 */
	private void setAddressFields(Cursor cur) {
		do
        {
			int colStreet = cur.getColumnIndexOrThrow(StructuredPostal.STREET); //data4
			int colCity = cur.getColumnIndexOrThrow(StructuredPostal.CITY); //data7
			int colState = cur.getColumnIndexOrThrow(StructuredPostal.REGION); //data8
			int colZip = cur.getColumnIndexOrThrow(StructuredPostal.POSTCODE); //data9
			int colCountry = cur.getColumnIndexOrThrow(StructuredPostal.COUNTRY); //data10
			
			String street = qpEncoded(cur.getString(colStreet));
			String city = qpEncoded(cur.getString(colCity));
			String state = qpEncoded(cur.getString(colState));
			String zip = qpEncoded(cur.getString(colZip));
			String country = qpEncoded(cur.getString(colCountry));
			
			String value = street + semicolon + city + semicolon + state + semicolon + zip + semicolon + country; 
			
			int selectedColumnType = cur.getColumnIndexOrThrow(StructuredPostal.TYPE); //data2
			int addressType = cur.getInt(selectedColumnType);
			if (addressType == CommonDataKinds.StructuredPostal.TYPE_HOME)
			{
				homeAddress = value; 
			}
			else if ( addressType == CommonDataKinds.StructuredPostal.TYPE_WORK)
			{
				workAddress = value; 
			}
			else if (addressType == CommonDataKinds.StructuredPostal.TYPE_OTHER)
			{
				otherAddress = value;
			}			
        }while(cur.moveToNext());
	}
	
	private void setIMFields(Cursor cur){         
        int selectedColumn = cur.getColumnIndexOrThrow(CommonDataKinds.Im.DATA); //data1
		// Each call overwrites IM, so the value from the last row read is kept.
		IM = qpEncoded(cur.getString(selectedColumn));
	}
	
	private void setPhotoField(Cursor cur) {
		int photoColumn = cur.getColumnIndexOrThrow(CommonDataKinds.Photo.PHOTO); //data15
		// Stores the blob as is; each call replaces the previous photo.
		photo = cur.getBlob(photoColumn);
	}
	
	/**
	 * Walks every remaining row; company and title end with the last row's QP-encoded values.
	 */
	private void setOrganizationField(Cursor cur) {
			do
	        {
				int selectedColumnData1 = cur.getColumnIndexOrThrow(CommonDataKinds.Organization.COMPANY); //data1
				int selectedColumnData2 = cur.getColumnIndexOrThrow(CommonDataKinds.Organization.TITLE); //data4
				company = qpEncoded(cur.getString(selectedColumnData1));
				title = qpEncoded(cur.getString(selectedColumnData2));			
	        } while(cur.moveToNext());
		}
	
	private String getOrgTypeName(int type, String label) {
		String sType = "";
		switch(type)
		{
			case 0:
				sType = "X-" + label;
				break;
			case 1:
				sType = "HOME";
				break;
			case 2:
				sType = "WORK";
				break;
			default:
				sType = "X-OTHER";
				break;
		}
		return sType;	
	}
	/**
	 * Row for the raw contact itself: a fixed account name and type plus the display name.
	 */
	public ContentValues getRawContactCV(){
		
		ContentValues cv = new ContentValues();
    	cv.put(RawContacts.ACCOUNT_NAME, "pcsc");
    	cv.put(RawContacts.ACCOUNT_TYPE, "com.htc.android.pcsc");
    	cv.put("display_name", name);
        
    	return cv;
	}
	
	/**
	 * Returns null when name, first and last names are all empty, so callers must skip a null row.
	 */
	public ContentValues getNameCV(){
		
		ContentValues cv = null;
		if (TextUtils.isEmpty(name) && TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)){}
		else{
			cv = new ContentValues();
			cv.put(CommonDataKinds.StructuredName.RAW_CONTACT_ID, _id);
			cv.put(CommonDataKinds.StructuredName.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);        
        
			cv.put(CommonDataKinds.StructuredName.DISPLAY_NAME, name); //comment: data1
			cv.put(CommonDataKinds.StructuredName.GIVEN_NAME, firstName); //comment: data2
			cv.put(CommonDataKinds.StructuredName.FAMILY_NAME, lastName); //comment: data3
		}
       return cv;
	}
	
	/**
	 * Returns null when notes are empty; otherwise a single note row for this id.
	 */
	public ContentValues getNotesCV(){
		ContentValues cv = null;
		if (!TextUtils.isEmpty(notes)){
			cv = new ContentValues();
			cv.put(CommonDataKinds.Note.RAW_CONTACT_ID, _id);
			cv.put(CommonDataKinds.Note.MIMETYPE, CommonDataKinds.Note.CONTENT_ITEM_TYPE);
			cv.put(CommonDataKinds.Note.NOTE, notes);	//comment: data1
	}
       return cv;
	}
	
	/**
	 * Returns null without a photo; otherwise one row carrying the raw bytes.
	 */
	public ContentValues getPhotoCV(){
		ContentValues cv = null;
		if (photo != null)
		{
			cv = new ContentValues();
			cv.put(CommonDataKinds.Photo.RAW_CONTACT_ID, _id);
			cv.put(CommonDataKinds.Photo.MIMETYPE, CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
			cv.put(CommonDataKinds.Photo.PHOTO, photo);	//comment: data15	
		}
       return cv;
	}
	
	/**
	 * Turns each category name into a group id through findCategory; names with no match are
	 * skipped, so the result can be an empty list, while having no categories at all gives null.
	 */
	public ArrayList<ContentValues> getCategoryCV(ArrayList<CategoryItem> refCategories){
		
		if (categories == null)
		{
			return null;
		} 
		else if (categories.size() == 0)
		{
			return null;
		}
		else
		{
			ArrayList<ContentValues> list = new ArrayList<ContentValues>();
	    	for (String cate : categories) {
	    		CategoryItem item = CategoryItem.findCategory(refCategories, cate);
   				if(item != null)
   				{
		    		ContentValues cv = new ContentValues();
		        	cv.put(GroupMembership.RAW_CONTACT_ID, _id);
		        	cv.put(GroupMembership.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
		        	cv.put(GroupMembership.GROUP_ROW_ID, item.id);
		        	list.add(cv);
   				}
	    	}	       
			return list;
		}
	}
	
	/**
	 * Returns null when Birthday is empty; otherwise one event row of birthday type with the
	 * stored date text.
	 */
	public ContentValues getBirthdayCV(){
		ContentValues cv = null;
		if(!TextUtils.isEmpty(Birthday)){
			cv = new ContentValues();
			cv.put(CommonDataKinds.Event.RAW_CONTACT_ID, _id);
			cv.put(CommonDataKinds.Event.MIMETYPE, CommonDataKinds.Event.CONTENT_ITEM_TYPE);
			cv.put(CommonDataKinds.Event.START_DATE, Birthday); //comment: data1
			cv.put(CommonDataKinds.Event.TYPE, CommonDataKinds.Event.TYPE_BIRTHDAY); //comment: data2
		}
		return cv;
	}
	
	/**
	 * Returns null when Anniversary is empty; otherwise one event row of anniversary type.
	 */
	public ContentValues getAnniversaryCV(){
		ContentValues cv = null;
		if(!TextUtils.isEmpty(Anniversary)){
			cv = new ContentValues();
			cv.put(CommonDataKinds.Event.RAW_CONTACT_ID, _id);
			cv.put(CommonDataKinds.Event.MIMETYPE, CommonDataKinds.Event.CONTENT_ITEM_TYPE);
			cv.put(CommonDataKinds.Event.START_DATE, Anniversary); //comment: data1
			cv.put(CommonDataKinds.Event.TYPE, CommonDataKinds.Event.TYPE_ANNIVERSARY); //comment: data2
		}
		return cv;
	}
	/**
	 * Returns null when both company and title are empty; otherwise one row with the work
	 * organization type.
	 */
	public ContentValues getOrganizationCV(){
		ContentValues cv = null;
		if (!TextUtils.isEmpty(company) || !TextUtils.isEmpty(title)){
			cv = new ContentValues();
			cv.put(Data.MIMETYPE,CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
			cv.put(CommonDataKinds.Organization.COMPANY, company);				//comment: data1
			cv.put(CommonDataKinds.Organization.TITLE, title); //comment: data4   
			cv.put(CommonDataKinds.Organization.TYPE, CommonDataKinds.Organization.TYPE_WORK); //comment: data2
		}
		return cv;
	}
	
	/**
	 * Builds one row from only the first number in lstPhone with the caller's type; a null or
	 * empty list gives null.
	 */
	public ContentValues getFirstPhoneCV(ArrayList<String> lstPhone, int type) {
		ContentValues cv = null;
		if (lstPhone != null && lstPhone.size() > 0) {
			cv = new ContentValues();
			cv.put(CommonDataKinds.Phone.RAW_CONTACT_ID, _id);
			cv.put(CommonDataKinds.Phone.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			cv.put(CommonDataKinds.Phone.TYPE, type); //comment: data2
			cv.put(CommonDataKinds.Phone.NUMBER, lstPhone.get(0)); //comment: data1
		}
		return cv;
	}

	/**
	 * One row per home number in list order; null rather than an empty list when there are none.
	 */
	public ArrayList<ContentValues> getHomePhoneCV() {
		
		if (homePhone.size() == 0)
		{
			return null;
		}
		else
		{
			ArrayList<ContentValues> list = new ArrayList<ContentValues>();
	    	for (int i = 0; i < homePhone.size(); i++) {
	    		ContentValues cv = new ContentValues();		
				cv.put(CommonDataKinds.Phone.RAW_CONTACT_ID, _id);
				cv.put(CommonDataKinds.Phone.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				cv.put(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_HOME); //comment: data2
				cv.put(CommonDataKinds.Phone.NUMBER, homePhone.get(i)); //comment: data1
				list.add(cv);
	    	}	       
			return list;
		}
	}
	
	/**
	 * Same row shape as the home list, with the work phone type.
	 */
	public ArrayList<ContentValues> getWorkPhoneCV() {
		
		if (workPhone.size() == 0)
		{
			return null;
		}
		else
		{
			ArrayList<ContentValues> list = new ArrayList<ContentValues>();
	    	for (int i = 0; i < workPhone.size(); i++) {
	    		ContentValues cv = new ContentValues();		
				cv.put(CommonDataKinds.Phone.RAW_CONTACT_ID, _id);
				cv.put(CommonDataKinds.Phone.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				cv.put(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_WORK); //comment: data2
				cv.put(CommonDataKinds.Phone.NUMBER, workPhone.get(i)); //comment: data1
				list.add(cv);
	    	}	       
			return list;
		}
	}
	/**
	 * Same row shape, one row per mobile number with the mobile type.
	 */
	public ArrayList<ContentValues> getMobilePhoneCV() {
		
		if (mobilePhone.size() == 0)
		{
			return null;
		}
		else
		{
			ArrayList<ContentValues> list = new ArrayList<ContentValues>();
	    	for (int i = 0; i < mobilePhone.size(); i++) {
	    		ContentValues cv = new ContentValues();		
				cv.put(CommonDataKinds.Phone.RAW_CONTACT_ID, _id);
				cv.put(CommonDataKinds.Phone.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				cv.put(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_MOBILE); //comment: data2
				cv.put(CommonDataKinds.Phone.NUMBER, mobilePhone.get(i)); //comment: data1
				list.add(cv);
	    	}	       
			return list;
		}
	}
	/**
	 * Same row shape, one row per number with the other phone type.
	 */
	public ArrayList<ContentValues> getOtherPhoneCV() {
		
		if (otherPhone.size() == 0)
		{
			return null;
		}
		else
		{
			ArrayList<ContentValues> list = new ArrayList<ContentValues>();
	    	for (int i = 0; i < otherPhone.size(); i++) {
	    		ContentValues cv = new ContentValues();		
				cv.put(CommonDataKinds.Phone.RAW_CONTACT_ID, _id);
				cv.put(CommonDataKinds.Phone.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				cv.put(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_OTHER); //comment: data2
				cv.put(CommonDataKinds.Phone.NUMBER, otherPhone.get(i)); //comment: data1
				list.add(cv);
	    	}	       
			return list;
		}
	}
	
	/**
	 * Same row shape, one row per home fax number.
	 */
	public ArrayList<ContentValues> getHomeFaxCV() {		
		if (homeFax.size() == 0)
		{
			return null;
		}
		else
		{
			ArrayList<ContentValues> list = new ArrayList<ContentValues>();
	    	for (int i = 0; i < homeFax.size(); i++) {
	    		ContentValues cv = new ContentValues();		
				cv.put(CommonDataKinds.Phone.RAW_CONTACT_ID, _id);
				cv.put(CommonDataKinds.Phone.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				cv.put(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_FAX_HOME); //comment: data2
				cv.put(CommonDataKinds.Phone.NUMBER, homeFax.get(i)); //comment: data1
				list.add(cv);
	    	}	       
			return list;
		}
	}
	
	/**
	 * Same row shape, one row per work fax number.
	 */
	public ArrayList<ContentValues> getWorkFaxCV() {
		
		if (workFax.size() == 0)
		{
			return null;
		}
		else
		{
			ArrayList<ContentValues> list = new ArrayList<ContentValues>();
	    	for (int i = 0; i < workFax.size(); i++) {
	    		ContentValues cv = new ContentValues();		
				cv.put(CommonDataKinds.Phone.RAW_CONTACT_ID, _id);
				cv.put(CommonDataKinds.Phone.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				cv.put(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_FAX_WORK); //comment: data2
				cv.put(CommonDataKinds.Phone.NUMBER, workFax.get(i)); //comment: data1
				list.add(cv);
	    	}	       
			return list;
		}
	}
	
	/**
	 * Same row shape, one row per pager number.
	 */
	public ArrayList<ContentValues> getPagerCV() {
		
		if (pagerNumber.size() == 0)
		{
			return null;
		}
		else
		{	
			ArrayList<ContentValues> list = new ArrayList<ContentValues>();
	    	for (int i = 0; i < pagerNumber.size(); i++) {
	    		ContentValues cv = new ContentValues();		
				cv.put(CommonDataKinds.Phone.RAW_CONTACT_ID, _id);
				cv.put(CommonDataKinds.Phone.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				cv.put(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_PAGER); //comment: data2
				cv.put(CommonDataKinds.Phone.NUMBER, pagerNumber.get(i)); //comment: data1
				list.add(cv);
	    	}	       
			return list;
		}
	}
	/**
	 * One row per address with no type column; null when the list is empty.
	 */
	public ArrayList<ContentValues> getEmailCV() {
		
		if (email == null) {
			return null;
		} else if (email.size() > 0) {
			ArrayList<ContentValues> list = new ArrayList<ContentValues>();
	    	for (int i = 0; i < email.size(); i++) {
	    		ContentValues cv = new ContentValues();
	        
				cv.put(CommonDataKinds.Email.RAW_CONTACT_ID, _id);
				cv.put(CommonDataKinds.Email.MIMETYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE);
				cv.put(CommonDataKinds.Email.DATA, email.get(i)); //comment: data1
				list.add(cv);
	    	}       
			return list;
		} else {
			return null;
		}
	
	}
	/**
	 * True for null or empty text, or when the first five parts are all empty, so ";;;;" counts as
	 * empty. Non-empty input must split into at least five parts.
	 */
	public boolean isPostalAddressEmpty(String postalAddress) {
		boolean result;
		if (TextUtils.isEmpty(postalAddress)) {
			result = true;
		} else {
			String[] address = getAddrArray(postalAddress);
			result = TextUtils.isEmpty(address[0]) &&
				TextUtils.isEmpty(address[1]) &&
				TextUtils.isEmpty(address[2]) &&
				TextUtils.isEmpty(address[3]) &&
				TextUtils.isEmpty(address[4]);
		}
		return result;
	}
	/**
	 * Splits homeAddress with getAddrArray and maps indexes 0 to 4 onto street, city, region,
	 * postcode and country; returns null when the address counts as empty.
	 */
	public ContentValues getHomeAddressCV() {
		ContentValues cv = null;
		if (isPostalAddressEmpty(homeAddress) == false) {
			cv = new ContentValues();
			cv.put(CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, _id);
			cv.put(CommonDataKinds.StructuredPostal.MIMETYPE, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
			cv.put(CommonDataKinds.StructuredPostal.TYPE, CommonDataKinds.StructuredPostal.TYPE_HOME); //comment: data2
			String[] address = getAddrArray(homeAddress);
			cv.put(CommonDataKinds.StructuredPostal.STREET, address[0]); //comment: data4
			cv.put(CommonDataKinds.StructuredPostal.CITY, address[1]); //comment: data7
			cv.put(CommonDataKinds.StructuredPostal.REGION, address[2]); //comment: data8
			cv.put(CommonDataKinds.StructuredPostal.POSTCODE, address[3]); //comment: data9
			cv.put(CommonDataKinds.StructuredPostal.COUNTRY, address[4]); //comment: data10
		}
		return cv;
	}
	
	/**
	 * Same layout as the home address row, with the work type.
	 */
	public ContentValues getWorkAddressCV() {
		ContentValues cv = null;
		if (isPostalAddressEmpty(workAddress) == false) {
			cv = new ContentValues();
			cv.put(CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, _id);
			cv.put(CommonDataKinds.StructuredPostal.MIMETYPE, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
			cv.put(CommonDataKinds.StructuredPostal.TYPE, CommonDataKinds.StructuredPostal.TYPE_WORK); //comment: data2
			String[] address = getAddrArray(workAddress);
			cv.put(CommonDataKinds.StructuredPostal.STREET, address[0]); //comment: data4
			cv.put(CommonDataKinds.StructuredPostal.CITY, address[1]); //comment: data7
			cv.put(CommonDataKinds.StructuredPostal.REGION, address[2]); //comment: data8
			cv.put(CommonDataKinds.StructuredPostal.POSTCODE, address[3]); //comment: data9
			cv.put(CommonDataKinds.StructuredPostal.COUNTRY, address[4]); //comment: data10
		}
		return cv;
	}
	/**
	 * Same layout as the home address row, with the other type.
	 */
	public ContentValues getOtherAddressCV() {
		ContentValues cv = null;
		if (isPostalAddressEmpty(otherAddress) == false) {
			cv = new ContentValues();
			cv.put(CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, _id);
			cv.put(CommonDataKinds.StructuredPostal.MIMETYPE, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
			cv.put(CommonDataKinds.StructuredPostal.TYPE, CommonDataKinds.StructuredPostal.TYPE_OTHER); //comment: data2
			String[] address = getAddrArray(otherAddress);
			cv.put(CommonDataKinds.StructuredPostal.STREET, address[0]); //comment: data4
			cv.put(CommonDataKinds.StructuredPostal.CITY, address[1]); //comment: data7
			cv.put(CommonDataKinds.StructuredPostal.REGION, address[2]); //comment: data8
			cv.put(CommonDataKinds.StructuredPostal.POSTCODE, address[3]); //comment: data9
			cv.put(CommonDataKinds.StructuredPostal.COUNTRY, address[4]); //comment: data10
		}
		return cv;
	}
	
	/**
	 * Returns null when IM is empty; otherwise one row with the other IM type and the stored
	 * value.
	 */
	public ContentValues getInstantMessageCV(){
		ContentValues cv = null;
		if (!TextUtils.isEmpty(IM)){
			cv = new ContentValues();		
        	cv.put(CommonDataKinds.Im.RAW_CONTACT_ID, _id);
        	cv.put(CommonDataKinds.Im.MIMETYPE, CommonDataKinds.Im.CONTENT_ITEM_TYPE);
        	cv.put(CommonDataKinds.Im.TYPE, CommonDataKinds.Im.TYPE_OTHER); //comment: data2
        	cv.put(CommonDataKinds.Im.DATA, IM); //comment: data1
		}
        return cv;
	}
	
	
	public String getName(){
		return name;
	}
	public byte[] getPhotoRaw() {
		return photo;
	}
	/**
	 * Recomposes the vCard through getContent, keeps the text in vCard and returns its CRC32; when
	 * composition gives null no bytes are fed, so the result is 0. The bytes come from the
	 * platform default charset.
	 */
	@Override
	public long getHash() {
		vCard = getContent();
		CRC32 crc = new CRC32();
		if (vCard != null)
			crc.update(vCard.getBytes());
		return crc.getValue();		
	}
	
	private int getEmailTypeByName(String typeName) {
		int type = 4;
		if (typeName.equalsIgnoreCase("X-SYNCMLREF1")) {
			type = 1;
		} else if (typeName.equalsIgnoreCase("X-SYNCMLREF2")) {
			type = 2;
		} else if (typeName.equalsIgnoreCase("X-SYNCMLREF3")) {
			type = 3;
		} 
		return type;
	}
	
	private String listToString(List<String> list){
		StringBuilder typeListB = new StringBuilder("");
		for (String item : list) {
			typeListB.append(item).append(";");
		}
		String typeList = typeListB.toString();
		if (typeList.endsWith(";")) {
			typeList = typeList.substring(0, typeList.length() - 1);
		}
		return typeList;		
	}
	/**
	 * HOME takes precedence over WORK; anything else, including X-OTHER or no type, maps to the
	 * other type.
	 */
	private int getAddressTypeByName(ArrayList<String> typelist) {
		int type;
		if (typelist.contains("HOME")) {
			type = StructuredPostal.TYPE_HOME;
		} else if (typelist.contains("WORK")) {
			type = StructuredPostal.TYPE_WORK;
		} else if (typelist.contains("X-OTHER")) {
			type = StructuredPostal.TYPE_OTHER;
		} else {
			type = StructuredPostal.TYPE_OTHER;
		}
		return type;
	}
	
	/**
	 * Maps the three address types to vCard type names; any other value gives "".
	 */
	private String getAddrTypeName(int type) {
		String sType = "";
		switch(type)
		{
		case StructuredPostal.TYPE_HOME:
			sType = "HOME";
			break;
		case StructuredPostal.TYPE_WORK:
			sType = "WORK";
			break;
		case StructuredPostal.TYPE_OTHER:
			sType = "X-OTHER";
			break;
		}
		return sType;	
	}

	
	/**
	 * Splits on unescaped semicolons like the N parser, then turns each \; into a plain semicolon;
	 * "a\;b;c" becomes ["a;b","c"].
	 */
	public String[] getAddrArray(String value) {
		String[] array = value.split("((?<=[^\\\\]);)|^;", -1);
		for (int i = 0; i < array.length; i++) {
			array[i] = array[i].replaceAll("\\\\;", ";");
		}
		return array;
	}
	
	/**
	 * Joins the first five address parts with spaces; the value must split into at least five
	 * parts or the array index fails.
	 */
	String getAddrdata(String value) {
		String[] array = value.split("((?<=[^\\\\]);)|^;", -1);
		for (int i = 0; i < array.length; i++) {
			array[i] = array[i].replaceAll("\\\\;", ";");
		}
		String address = array[0] + " " + array[1] + " " +
						 array[2] + " " + array[3] + " " +
						 array[4];
		return address;
	}
	String getAddrAux_data(String value) {
		String[] array = value.split("((?<=[^\\\\]);)|^;", -1);
		for (int i = 0; i < array.length; i++) {
			array[i] = array[i].replaceAll("\\\\;", ";");
		}
		StringBuffer aux_data = new StringBuffer();
		aux_data.append("text://postal/?street=").append(array[0]).append("&city=")
								.append(array[1]).append("&state=").append(array[2])
								.append("&zip=").append(array[3]).append("&country=")
								.append(array[4]);
		return aux_data.toString();
	}
	/**
	 * Replacements run in a set order: escaped CRLF, real CRLF and an escaped backslash followed
	 * by n become newlines, \t becomes four spaces, then \\ collapses to one backslash and \; \,
	 * \" lose their backslash.
	 */
	private String extractString(String propValue) {
        if (propValue != null) {
            propValue = propValue.replace("\\r\\n", "\n")
                                 .replace("\r\n", "\n")
                                 .replace("\\\\n", "\n")
                                 .replace("\\t", "    ")
                                 .replace("\\\\", "\\")
                                 .replace("\\;", ";")
                                 .replace("\\,", ",")
                                 .replace("\\\"", "\"");
        }
        return propValue;
    }
	
	/**
	 * Encodes with commons-codec quoted-printable; if encoding throws it logs and returns null.
	 * Static, so it needs no instance.
	 */
	public static String qpEncoded(String str){
		String result = null;
		QuotedPrintableCodec qpcodec = new QuotedPrintableCodec();
		try{
			result = qpcodec.encode(str);
		}catch(EncoderException e){
			Log.e(TAG, "QP encoded fail: "+ e); 
		}
		return result;
	} 
	
	// RFC2445 target: parse an RFC 3339 date and format it as %Y%m%dT%H%M%SZ
	// RFC3339 target: parse an RFC 2445 date and format it as RFC 3339
	public String transferDateFormat (String date, String transferTo) {

		// Any selector other than the two constants leaves this null, which is then returned;
		// parse errors from Time are not caught here.
		String newDate = null;
	 	Time time = new Time();
	  	if (transferTo.equals(RFC2445)) {
	  				time.parse3339(date);
	  				// When the parsed hour is 12 or later the day of month is advanced by one
	  				// before formatting.
	  				if (time.hour >= 12)
	  					time.monthDay++;
	  				newDate = time.format("%Y%m%dT%H%M%SZ");
       } 
	   	else if (transferTo.equals(RFC3339)) {
	    	 		time.parse(date);
	  				if (time.hour >= 12)
	  					time.monthDay++;
	  				newDate = time.format3339(true);
	   	}
	   return newDate;
	}

	
	
	/**
	 * An id and name pair for a contact group; backRefId starts at -1.
	 */
	static class CategoryItem {
		int id;
		String name;
		int backRefId = -1;
		/**
		 * Another item matches when both id and name are equal; a String matches when it equals
		 * the name.
		 */
		@Override
		public boolean equals(Object other) {
	    	boolean result;
	    	if (this == other) {
	    		result = true;
	    	} else if (other instanceof CategoryItem) {
	    		if (other == null || name == null) {
	    			result = (other == name);
	    		} else {
	    			CategoryItem that = (CategoryItem)other;
	    			result = (this.id == that.id) && this.name.equals(that.name);
	    		}
	    	} else if (other instanceof String) {
	    		String otherString = (String)other;
	    		if (this.name == null && otherString == null) {
	    			result = true;
	    		} else {
			    	result = this.name.equals(other);
	    		}
	    	} else {
	    		result = false;
	    	}
	    	return result;
	    }
		
		/**
		 * Returns the first item whose non-null name equals category exactly, case-sensitive; null
		 * when nothing matches.
		 */
		static CategoryItem findCategory(ArrayList<CategoryItem> list, String category) {
			CategoryItem result = null;
			for (CategoryItem item : list) {
				if (item.name != null &&
					item.name.equals(category)
					) {
					result = item;
					break;
				}
			}
			return result;
		}
	    
	}
}
