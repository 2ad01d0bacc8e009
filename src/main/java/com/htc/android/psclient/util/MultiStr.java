package com.htc.android.psclient.util;

import java.util.Vector;

/**
 * A view of the range [head, tail) of a shared string. Substrings and divide reuse the content,
 * and only toString copies it out. Indexes passed to the methods are relative to head.
 */
public class MultiStr {

    private final String content;
    private int head;   
    private int tail;
        
    /**
     * Construct a multiString using the all <code>String</code> <code>s</code>
     *
     * @param s The input String
     */
    public MultiStr(String s) {
        this.content = s;                
        this.head = 0;
        // A null s throws NullPointerException here.
        this.tail = s.length();         
    }
       
    /**
     * Construct a multiString using a <code>String</code>, <code>start</code>
     *  and <code>end</code> 
     */
    public MultiStr(String s, int start, int end) throws IndexOutOfBoundsException {
        // start and end are absolute indexes into s. checkIndexes rejects start < 0, end >
        // s.length() and start > end.
        this.content = s;                
        this.head = start;
        this.tail = end;
        checkIndexes();
    }
 
    /**
     * Construct a multiString using the <code>MultiStr</code>, <code>start</code>
     * and <code> end</code>
     */
    public MultiStr(MultiStr cs, int start, int end) {
        // start and end are relative to cs, so cs over [5,20) with (2,4) gives [7,9). No bounds
        // check is done here.
        this.content = cs.content;      
        this.head = cs.head + start;
        this.tail = cs.head + end;    
    }
    
    /**
     * Construct a multiString using an existed one.
     */
    public MultiStr(MultiStr cs) {
        this.content = cs.content;      
        this.head = cs.head;
        this.tail = cs.tail;
    }    
            
    /**
     * Return the <code>char</code> at the specified index of this multiString  
     * 
     * @param index The specified index 
     *
     * @return The <code>char</code> at the specified index of this multiString
     */
    public char getChar(int index) throws IndexOutOfBoundsException {
        if ((index < 0) || ((head + index) > tail)) { // tail is EXCLUSIVE
            throw new IndexOutOfBoundsException("charAt(" + index + ")");
        }
        return content.charAt(head + index);
    }
    
    /**
     * Divide this multiString into elements with the specified delimiters.
     * 
     * @param sep The specified delimiter(s)
     * 
     * @return the <code>MultiString[]</code> after divide with the specified delimiter(s)
     */
    public MultiStr[] divide(String sep) {
            
        // Every char that appears in sep ends one piece, so n separators give n+1 pieces. For
        // example, "a,,b" with "," gives "a", "", "b".
        Vector tokenIndex = new Vector(10);
        int len = length(),i;
        for(i=0; i < len; i++) {
                if(sep.indexOf(getChar(i)) != -1)
                    tokenIndex.addElement(new Integer(i)); // record the index of token
        }
        
        int size = tokenIndex.size();
        MultiStr[] elements = new MultiStr[size+1];
        
        if(size == 0) { //there is no token
             // The result holds this same object, not a copy.
             elements[0] = this;
        } else {
              int newStart = 0;
              int end = ((Integer)tokenIndex.elementAt(0)).intValue();
              elements[0] = substring(newStart,end);
              for(i=1; i < size; i++) {
                   newStart = ((Integer)tokenIndex.elementAt(i-1)).intValue()+1;
                   end = ((Integer)tokenIndex.elementAt(i)).intValue();
                   elements[i] = substring(newStart,end);
               }
                 
              newStart = ((Integer)tokenIndex.elementAt(i-1)).intValue()+1;
              // A trailing separator yields a final empty piece, which is backed by a new string.
              elements[i] = (newStart < length())? substring(newStart) : new MultiStr("");
        }
        
        return elements;
    }
    
    /**
     * Determine whether this multiString is equal to specified String <code>s</code>
     * 
     * @param s The specified String
     *
     * @return if this multiString is equal to specified String, <code>true</code>, 
     *         else <code>false</code>.
     */
    public boolean equals(String s) {
        return this.equals(s, false);
    } 
        
        /**
     * Determine whether this multiString is equal to specified String <code>s</code>
     * ignoring the difference of case.
     *
     * @param s The specified String
     * 
     * @return if this multiString is equal to specified String, <code>true</code>, 
     *         else <code>false</code>.
     */
    public boolean equalsIgnoreCase(String s) {
        return this.equals(s, true);
    }
    
    /**
     * Determines whether this multiString is equal to the specified String
     *
     * @param ignoreCase ignore case difference or not.
     * 
     * @return if this multiString is equal to specified String, <code>true</code>, 
     *         else <code>false</code>.
     */
    private boolean equals(String s, boolean ignoreCase) {
        // A null s throws NullPointerException. The length check comes first so that regionMatches
        // compares exactly the viewed range.
        int len = s.length();
        if(len != length()) {
            return false;
        } else {
            return content.regionMatches(ignoreCase, head, s, 0, len);  
        }
    } 

    /**
     * Determines whether this multiString is empty.
     * 
     * @return if this multiString is empty, <code>true</code>, else <code>false</code>.
     */
    public boolean isEmpty() {
        return (head >= tail);
    }
    
    /**
     * Determines the first occurrence of the specified String in the string of multiString.
     * 
     * @param s The specified <code>String</code>
     * 
     * @return if the specified String exists, return an <code>int:</code> index, else return <code>-1</code>.
     */
    public int indexOf(String s) {
        // The search runs from head to the end of the backing string. A match counts only if it
        // ends by tail, and the result is relative to head.
        int ret = content.indexOf(s, head);
        return ((ret != -1) && (ret + s.length() <= tail))? ret - head: -1;
    } 
        
    /**
     * Return the index within this content of the first occurrence of the specified
     *  substring, starting at the specified index. 
     *  
     * @param s The specified substring.
     * @param newStartPoint The start index.
     * 
     * @return if the specified substring exists, return an <code>int:</code> index,
     * else return <code>-1</code>.
     */
    public int indexOf(String s, int newStartPoint) {
        // newStartPoint is relative to head.
        int ret = content.indexOf(s, head + newStartPoint);
        return ((ret != -1) && (ret + s.length() <= tail))? ret - head: -1;
    }
        
    public int indexOf(MultiStr s) {
        int ret = content.indexOf(s.toString(), head);
        return ((ret != -1) && (ret + s.length() <= tail)) ? ret - head : -1;
    }        
    
    /**
     * Get the substring of this string    
     * @param newStart The start location
     * @param newEnd The end location
     * 
     * @return the specified substring
     */
    public MultiStr substring(int newStart, int newEnd) {
        // The offsets are relative to this view. checkIndexes tests them against the backing
        // string, not against tail.
        return new MultiStr(content, head + newStart, head + newEnd);
    }
        
    public MultiStr substring(int newStart) {
        return new MultiStr(content, head + newStart, tail);
    }
    
    /**
     * Return the length of multiString.
     * 
     * @return the length of multiString.
     */
    public int length() {
        return tail - head;
    }
    
    /**
     * Return a String object that represents this multiString.
     * 
     * @return a String object that represents this multiString.
     */
    public String toString() {        
        // Copies out only the viewed range.
        return content.substring(head,tail);        
    }
    
    private void checkIndexes() throws IndexOutOfBoundsException {
        int l = content.length();
        if ((head < 0) || (tail > l) || (head > tail)) {
           throw new IndexOutOfBoundsException("MultiString(" + head + "," + tail + ")");
        }
    }
}
