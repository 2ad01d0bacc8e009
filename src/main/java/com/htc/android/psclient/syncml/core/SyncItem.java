/*
 * Value object for one item in transit, holding five core fields set by a constructor and two
 * links back to the server side. Only the command constructor, the copy constructor and
 * setMessageRef fill those links.
 */
package com.htc.android.psclient.syncml.core;

import com.htc.android.psclient.syncml.protocol.SyncMLCmd;
import com.htc.android.psclient.util.MultiStr;

/**
 * One item exchanged with the server: its key (local id or server GUID), MIME type, state
 * ('N' new, 'U' updated, 'D' deleted), optional parent key and raw content. Items received from
 * the server also keep the command that carried them and the server message they came in.
 */
public class SyncItem {

	private String key;
	private String type;
	private char state;
	private String parent;
	private byte[] content;
	private SyncMLCmd command;
	private MultiStr messageRef;

	/**
	 * A new item with only its key; the state is 'N', so it goes out with its data.
	 */
	public SyncItem(String key) {
		// The cast picks the constructor that takes a String type; a bare null would match both
		// five-argument constructors.
		this(key, (String) null, 'N', null, null);
	}

	public SyncItem(String key, String type, char state, String parent, byte[] content) {
		this.key = key;
		this.type = type;
		this.state = state;
		this.parent = parent;
		this.content = content;
	}

	/**
	 * An item received from the server; the type is the command's MIME type.
	 */
	public SyncItem(String key, SyncMLCmd cmd, char state, String parent, byte[] content) {
		// cmd must not be null, because its MIME type is read before anything else.
		this(key, cmd.getMimeType(), state, parent, content);
		this.command = cmd;
	}

	/**
	 * A copy of item; the content array is shared.
	 */
	public SyncItem(SyncItem item) {
		// The command and the message reference are carried over too, as shared references.
		this(item.key, item.type, item.state, item.parent, item.content);
		this.command = item.command;
		this.messageRef = item.messageRef;
	}

	public String getItemKey() {
		return key;
	}

	public void setItemType(String type) {
		this.type = type;
	}

	public char getItemState() {
		return state;
	}

	public String getItemParent() {
		return parent;
	}

	public byte[] getItemContent() {
		return content;
	}

	/**
	 * Replaces the content reference; the array passed in is kept, not copied.
	 */
	public void setItemContent(byte[] content) {
		this.content = content;
	}

	public SyncMLCmd getCommand() {
		return command;
	}

	public MultiStr getMessageRef() {
		return messageRef;
	}

	public void setMessageRef(MultiStr msgRef) {
		this.messageRef = msgRef;
	}
}
