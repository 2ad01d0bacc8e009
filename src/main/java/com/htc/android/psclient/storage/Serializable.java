package com.htc.android.psclient.storage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Interface which enables persistent serialization and 
 *  deserialization support
 */
public interface Serializable
{
  /** Method to serialize an object.<br>
   *  It should be implemented by the implementing class
   */
  public void serialize(DataOutputStream aOs) throws IOException;
  
  /** Method to deserialize an object<br>
   *  It should be implemented by the implementing class
   */
  public void deserialize(DataInputStream aIs) throws IOException;
  
}; // End Serializable
