/*
 * Holds one SyncML command's name, command id and optional MIME type, and renders them as a short
 * XML-like text block whose type element name comes from SyncMLDefs.PS_TAG_TYPE.
 */
package com.htc.android.psclient.syncml.protocol;

public class SyncMLCmd {

    private String cmdName;
    private String cmdId;
    private String  mimeType;

    public SyncMLCmd(String name, String cmdId) {
        // The two-argument form leaves the MIME type null until setMimeType supplies one.
        this(name, cmdId, null);
    }

    public SyncMLCmd(String name, String cmdId, String type) { 
        this.cmdName = name; /* command name */
        this.cmdId = cmdId;  /* command id */
        this.mimeType = type;  /* type */
    }   
     
    public String getName() {
        return cmdName;
    }

    public String getCmdId() {
        return cmdId;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String type) {
        mimeType = type; /* type */
    }

    /**
     * StringBuffer appends a null field as the text null, so a command without a type prints
     * <Type>null</Type>.
     */
    public String toString() {
        StringBuffer ret = new StringBuffer();
        ret.append("<Command>").append(cmdName)
           .append("</Command>\n");
        ret.append("<CmdId>").append(cmdId)
           .append("</CmdId>\n");
        ret.append("<").append(SyncMLDefs.PS_TAG_TYPE).append(">").append(mimeType)
           .append("</").append(SyncMLDefs.PS_TAG_TYPE).append(">\n\n");
        return ret.toString();
    }
}
