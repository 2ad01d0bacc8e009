/*
 * Collects the element names and alert codes shared by the SyncML command and status classes as
 * static constants; the private constructor keeps it from being instantiated, so every use is a
 * static reference.
 */
package com.htc.android.psclient.syncml.protocol;

/**
 * SyncML protocol definitions
 * 
 */
public class SyncMLDefs {
    
    /*
     * prevent instantiation
     */
    private SyncMLDefs() {
    }
    
    // Query purpose
    public static final String PS_TAG_SYNCML= "SyncML";
    
    /**
     * Read by SyncStatus.parse and written by SyncStatus.toString, as are CmdID, MsgRef, Cmd,
     * SourceRef, TargetRef and Data.
     */
    public static final String PS_TAG_CMDREF= "CmdRef";

    // Header
    public static final String PS_TAG_SYNCHDR = "SyncHdr";
    public static final String PS_TAG_MSGID = "MsgID";
    public static final String PS_TAG_TARGET = "Target";
    public static final String PS_TAG_TARGET_PARENT = "TargetParent";
    public static final String PS_TAG_SOURCE_PARENT = "SourceParent";
    
    // Body
    public static final String PS_TAG_SYNCBODY = "SyncBody";
    /**
     * SyncStatus.parse looks this up inside each Item, but SyncStatus.toString writes the Item,
     * Source and LocURI tags as literal text, so renaming this constant changes parsing only.
     */
    public static final String PS_TAG_LOC_URI = "LocURI";
    public static final String PS_TAG_TARGETREF = "TargetRef";
    public static final String PS_TAG_SOURCEREF = "SourceRef";

    // Status elements
    public static final String PS_TAG_MSGREF = "MsgRef";
    public static final String PS_TAG_CMDID = "CmdID";
    
    // Common tags
    public static final String PS_TAG_ITEM = "Item";
    
    
    // Commands
    public static final String PS_TAG_SYNC = "Sync";
    public static final String PS_TAG_DELETE = "Delete";
    public static final String PS_TAG_ADD = "Add";
    public static final String PS_TAG_REPLACE = "Replace";
    public static final String PS_TAG_ALERT = "Alert";
    
    // Data
    public static final String PS_TAG_DATA = "Data";
    
    // Meta
    public static final String PS_TAG_FORMAT = "Format";
    /**
     * SyncMLCmd.toString uses this name for its MIME type element.
     */
    public static final String PS_TAG_TYPE= "Type";
    
    // Cmd
    public static final String PS_TAG_CMD = "Cmd";
    public static final String PS_TAG_STATUS = "Status";

    
    // Alert codes
    public static final int PS_ALERT_CODE_NONE = 0;
    public static final int PS_ALERT_CODE_FAST = 200;
    public static final int PS_ALERT_CODE_SLOW = 201;
    public static final int PS_ALERT_CODE_ONE_WAY_FROM_CLIENT = 202;
    public static final int PS_ALERT_CODE_ONE_WAY_FROM_SERVER = 204;
    
    public static final int PS_ALERT_CODE_REFRESH_FROM_CLIENT = 203;
    public static final int PS_ALERT_CODE_REFRESH_FROM_SERVER = 205;
    
    public static final int PS_ALERT_CODE_TWO_WAY_BY_SERVER = 206;
    public static final int PS_ALERT_CODE_ONE_WAY_FROM_CLIENT_BY_SERVER = 207;
    public static final int PS_ALERT_CODE_REFRESH_FROM_CLIENT_BY_SERVER= 208;
    public static final int PS_ALERT_CODE_ONE_WAY_FROM_SERVER_BY_SERVER = 209;
    public static final int PS_ALERT_CODE_REFRESH_FROM_SERVER_BY_SERVER = 210;
}
