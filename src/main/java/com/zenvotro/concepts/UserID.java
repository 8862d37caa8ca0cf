package com.zenvotro.concepts;

import java.io.Serializable;

/** UserID is an Identity of a User. The AccessManager basedAuthentication and 
  * Authorization strategy uses AccessControlList's that qualify by UserID 
  **/
public interface UserID extends Serializable 
{
  /** 
    *  A convenience method to cheaply pass the ID without the
    *  equality test
    */
  public String getID();

  /** 
    * Make it easier to use this in collections 
    */
  public boolean equals(UserID userID); 

  /** return the ID if it has one after performing the conversion to String (trim)it*. **/
  public String toString(); 
}
