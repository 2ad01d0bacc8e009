package com.htc.android.psclient.util;

/**
 * The hash item for Sync
 */
public interface HashItem {

    /**
     * Return the id of this object.
     * 
     * @return the id of this object
     */
    public int getId();

    /**
     * Return the content of this object.
     * 
     * @return the content of this object
     */
    public String getContent();

    /**
     * Return the hash value of this object.
     * 
     * @return the hash value of this object
     */
    public long getHash();

}
