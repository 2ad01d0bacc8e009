/*
 * Holds the settings of one sync source as public fields set by the constructor; each subclass
 * reads and writes the sync anchors through the abstract methods.
 */
package com.htc.android.psclient.syncml.core;

/**
 * Configuration of one sync source: its name (the local URI the server targets), the server's
 * URI for it, MIME type, encoding ("none" or formats such as "b64", joined by ';') and sync mode.
 * The next and last sync anchors live where the subclass keeps them.
 */
public abstract class SrcConfig {
	public String name;
	public String uri;
	public String type;
	public String encoding;
	/**
	 * The default mode, copied by BaseSyncSrc's constructor; startSync may run a different one.
	 */
	public int syncMode;

	public SrcConfig(String name, String uri, String type, String encoding, int syncMode) {
		this.name = name;
		this.uri = uri;
		this.type = type;
		this.encoding = encoding;
		this.syncMode = syncMode;
	}

	public abstract long getLastSyncTime();

	public abstract void setLastSyncTime(long time);

	public abstract long getNextSyncTime();

	public abstract void setNextSyncTime(long time);
}
