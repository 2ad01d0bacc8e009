/*
 * Models one SyncML Status element: the command and message it answers, optional source and target
 * references, optional item LocURIs, a numeric status code and an optional data message. parse
 * builds one from a MultiStr slice of server XML through XmlUtil tag lookups and yields null when
 * an XmlException occurs, while toString writes the fields back out as Status markup. isSucceed
 * treats every code from 200 to 299 as success.
 */
package com.htc.android.psclient.syncml.protocol;

import android.util.Log;

import com.htc.android.psclient.util.MultiStr;
import com.htc.android.psclient.util.XmlException;
import com.htc.android.psclient.util.XmlUtil;

import java.util.Vector;

/**
 * SyncStatus class
 * 
 */
public class SyncStatus {

    /**
     * isSucceed accepts any code from 200 to 299, not only this value.
     */
    public final static int STATUS_SUCCESS = 200;

    public final static int STATUS_REFRESH_REQUIRED = 508;
    public final static int STATUS_PROCESSING_ERROR = 506;
    public final static int STATUS_AUTHENTICATION_ACCEPTED = 212;
    public final static int STATUS_SERVER_BUSY = 503;
    public final static int STATUS_GENERIC_ERROR = 500;
    public final static int STATUS_INVALID_CREDENTIALS = 401;
    
    /**
     * Status code 403: forbidden
     */
    public final static int STATUS_FORBIDDEN = 403;
    
    /**
     * Status code 404: not found
     */
    public final static int STATUS_NOT_FOUND = 404;

    private String mCmdId;
    private String mMsgRef;
    private String mCmdRef;
    private String mCmd;
    private String mSrcRef;
    private String mTgtRef;
    /**
     * Item LocURIs the status refers to; parse leaves it null rather than an empty array when no
     * Item has a LocURI.
     */
    private   String[] mItems;
    
    /**
     *  cmd status
     */
    private int mStatus;
    
    /**
     *  cmd status message
     */
    private MultiStr mStatusDataMsg;
    
    /**
     * construct SyncStatus object, this is default constructor
     */
    public SyncStatus() {
        // Defaults are empty id and reference strings, no source or target reference, and status
        // 200, so parse starts from a success code that the Data value then overwrites.
        this("", "", "", "", null, null, SyncStatus.STATUS_SUCCESS);
    }

    /**
     * construct SyncStatus object
     * @param cmdId CmdID
     * @param MsgRef MsgRef
     * @param cmdref CmdRef
     * @param cmd Cmd
     * @param src SourceRef
     * @param tgt TargetRef
     * @param status Data
     */
    public SyncStatus(String cmdId, String MsgRef, String cmdref, String cmd, String src,
            String tgt, int status) {
        setCommandId(cmdId);
        setMessageRef(MsgRef);
        setCommandRef(cmdref);
        setCommand(cmd);
        setSourceRef(src);
        setTargetRef(tgt);
        // This form carries references only; items are left null so toString writes no Item
        // elements.
        mItems = null;
        mStatus = status;
    }
    
    /**
     * construct SyncStatus object
     * @param cmdId CmdID
     * @param MsgRef MsgRef
     * @param cmdref CmdRef
     * @param cmd Cmd
     * @param items LocURI
     * @param status Data
     */
    public SyncStatus(String cmdId, String MsgRef, String cmdref, String cmd, String[] items,
            int status) {
        setCommandId(cmdId);
        setMessageRef(MsgRef);
        setCommandRef(cmdref);
        setCommand(cmd);
        // The item form clears both references, so getReference returns null for it.
        mSrcRef = null;
        mTgtRef = null;
        mItems = items;
        mStatus = status;
    }

    
    public String getCommandId() {
        return mCmdId;
    }

    public void setCommandId(String cmdId) {
        // The conditional stores null for null and the same reference otherwise, so this acts as a
        // plain assignment; the other setters except setSourceRef behave alike.
        this.mCmdId = (cmdId != null) ? cmdId : null;
    }

    public String getMessageRef() {
        return mMsgRef;
    }

    public void setMessageRef(String msgRef) {
        this.mMsgRef = (msgRef != null) ? msgRef : null;
    }

    public String getCommandRef() {
        return mCmdRef;
    }

    public void setCommandRef(String cmdRef) {
        this.mCmdRef = (cmdRef != null) ? cmdRef : null;
    }

    public String getCommand() {
        return mCmd;
    }

    public void setCommand(String cmd) {
        this.mCmd = (cmd != null) ? cmd : null;
    }

    public String getSourceRef() {
        return mSrcRef;
    }

    public void setSourceRef(String srcRef) {
        // Unlike the other setters, this stores a new String copy of a non-null value.
        this.mSrcRef = (srcRef != null) ? new String(srcRef) : null;
    }

    public String getTargetRef() {
        return mTgtRef;
    }

    public void setTargetRef(String tgtRef) {
        this.mTgtRef = (tgtRef != null) ? tgtRef : null;
    }

    /**
     * This method is used for getting ref object
     * Target ref --> source ref
     * @return the ref is either TargetRef or SourceRef
     */
    public String getReference() {
        // Target wins: with target "./contacts" and source "1234" this returns "./contacts"; it
        // falls back to the source only when no target is set, and is null when neither is.
        return (mTgtRef != null) ? mTgtRef : mSrcRef;
    }
    
    /**
     * get item keys
     * @return ItemKeys[]
     */
    public String[] getItemKeys() {
        // Returns the stored array itself, so changes by the caller show through in this object
        // and in toString.
        return mItems;
    }

    /**
     * This method is used for setting keys used in some commands.
     * 
     * @param items ItemKeys[]
     */
    public void setItemKeys(String[] items) {
        this.mItems = items;
    }

    public int getCmdStatus() {
        return mStatus;
    }

    public void setCmdStatus(int status) {
        this.mStatus = status;
    }

    public String toString() {
        StringBuffer ret = new StringBuffer();
        // Elements go out in the fixed order CmdID, MsgRef, CmdRef, Cmd, optional SourceRef,
        // optional TargetRef, Items, then Data; the status data message is not written.
        ret.append("<" + SyncMLDefs.PS_TAG_STATUS + ">");
        ret.append("<" + SyncMLDefs.PS_TAG_CMDID + ">").append(mCmdId).append(
                "</" + SyncMLDefs.PS_TAG_CMDID + ">\n");
        ret.append("<" + SyncMLDefs.PS_TAG_MSGREF + ">").append(mMsgRef).append(
                "</" + SyncMLDefs.PS_TAG_MSGREF + ">\n");
        ret.append("<" + SyncMLDefs.PS_TAG_CMDREF + ">").append(mCmdRef).append(
                "</" + SyncMLDefs.PS_TAG_CMDREF + ">\n");
        ret.append("<" + SyncMLDefs.PS_TAG_CMD + ">").append(mCmd)
                .append("</" + SyncMLDefs.PS_TAG_CMD + ">\n");
        
        if(mSrcRef != null) {
            ret.append("<" + SyncMLDefs.PS_TAG_SOURCEREF + ">").append(mSrcRef).append(
                    "</" + SyncMLDefs.PS_TAG_SOURCEREF + ">\n");
        }
        
        if(mTgtRef != null) {
            ret.append("<" + SyncMLDefs.PS_TAG_TARGETREF + ">").append(mTgtRef).append(
                    "</" + SyncMLDefs.PS_TAG_TARGETREF + ">\n");
        }
        
        if(mItems != null) {
            // Each key becomes its own Item with a Source LocURI and no line break between Items;
            // for keys {"5","9"} the output is two consecutive Item elements.
            int l = mItems.length;
            for(int i = 0 ; i < l; i ++) {
                ret.append("<Item><Source><LocURI>").append(mItems[i]).append(
                "</LocURI></Source></Item>");
            }
        }
        
        // Data carries the numeric code, for example <Data>200</Data> on a default object.
        ret.append("<" + SyncMLDefs.PS_TAG_DATA + ">").append(mStatus).append(
                "</" + SyncMLDefs.PS_TAG_DATA + ">\n");
        ret.append("</" + SyncMLDefs.PS_TAG_STATUS + ">\n");
        return ret.toString();
    }

    public static SyncStatus parse(MultiStr xmlCmd) {
        SyncStatus ret = null;
        try {
            // LocURIs are gathered here first and copied into a String array at the end, since
            // their count is unknown until every Item is seen.
            Vector  items = new Vector();
            ret = new SyncStatus();
            
            ret.setCommandId(XmlUtil.getTagValue(xmlCmd, SyncMLDefs.PS_TAG_CMDID).toString());
            ret.setMessageRef(XmlUtil.getTagValue(xmlCmd, SyncMLDefs.PS_TAG_MSGREF).toString());
            ret.setCommandRef(XmlUtil.getTagValue(xmlCmd, SyncMLDefs.PS_TAG_CMDREF).toString());
            ret.setCommand(XmlUtil.getTagValue(xmlCmd, SyncMLDefs.PS_TAG_CMD).toString());
            // getTagIdx returning -1 means the tag is absent; the optional references are read
            // only when present, so a missing one keeps the default null.
            if(XmlUtil.getTagIdx(xmlCmd,SyncMLDefs.PS_TAG_TARGETREF) != -1) {
                String tag = XmlUtil.getTagValue(xmlCmd, SyncMLDefs.PS_TAG_TARGETREF).toString();
                ret.setTargetRef(tag);
            }
            
            if(XmlUtil.getTagIdx(xmlCmd,SyncMLDefs.PS_TAG_SOURCEREF) != -1) {
                String tag = XmlUtil.getTagValue(xmlCmd, SyncMLDefs.PS_TAG_SOURCEREF).toString();
                ret.setSourceRef(tag);
            }
            
            // Each Item adds its LocURI to the key list; an Item with a Data element sets the
            // status message, so when several Items carry Data the last one read wins.
            if(XmlUtil.getTagIdx(xmlCmd, SyncMLDefs.PS_TAG_ITEM) != -1) {
                Vector tags = XmlUtil.getTagValues(xmlCmd, SyncMLDefs.PS_TAG_ITEM);
                String  tag;
                MultiStr t;
                int tagsSize = tags.size();
                for(int i = 0; i< tagsSize; i ++) {
                    t = (MultiStr) tags.elementAt(i);
                    if(XmlUtil.getTagIdx(t, SyncMLDefs.PS_TAG_LOC_URI) != -1) {
                        tag = XmlUtil.getTagValue(t, SyncMLDefs.PS_TAG_LOC_URI).toString();
                        items.addElement(tag);
                    }
                    if(XmlUtil.getTagIdx(t, SyncMLDefs.PS_TAG_DATA) != -1){
                        ret.setStatusDataMsg( XmlUtil.getTagValue(t, SyncMLDefs.PS_TAG_DATA) );
                    }
                }
            }
            String status = XmlUtil.getTagValue(xmlCmd, SyncMLDefs.PS_TAG_DATA).toString();
            // Only XmlException is caught below, so a Data value that is not a decimal integer
            // makes Integer.parseInt throw NumberFormatException out of this method.
            ret.setCmdStatus(Integer.parseInt(status));
            
            int size = items.size();
            // With no LocURI found the keys stay null from the default constructor.
            if(size > 0 ) {
                String[]  itemarray = new String[size];
                for(int i = 0; i< size; i ++) {
                    itemarray[i] = (String)items.elementAt(i);
                }
                ret.setItemKeys(itemarray);
            }
        } catch (XmlException e) {
            e.printStackTrace();
            Log.e(null, "[status.parse] Error parsing server status " + xmlCmd);
            // Any XmlException is logged and turned into a null result, so callers must check for
            // null before use.
            ret = null;
        }
        
        return ret;
    }

    /**
     *  Is the sync command success?
     */
    public boolean isSucceed(){
        // Covers 200 through 299, so 212 counts as success while 401, 500 and 508 do not.
        return (200 <= mStatus && mStatus < 300);
    }
    
    /**
     *  Is the sync command success?
     */
    public static boolean isSucceed(int status){
         return (200 <= status && status < 300);
    }
    
    /**
     *  Sets the data message of the status command.
     */
    public void setStatusDataMsg(MultiStr statusDataMsg){
        mStatusDataMsg = statusDataMsg;
    }
    
    /**
     *  Returns the data message of the status command, or an empty string if none.
     */
    public String getStatusDataMsg(){
        return (mStatusDataMsg == null) ? "" : mStatusDataMsg.toString();
    }
}
