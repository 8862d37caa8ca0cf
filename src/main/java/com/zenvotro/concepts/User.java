package com.zenvotro.concepts;

import java.io.Serializable;

/** The interface that needs to be passed around the eXO 3-tier site.
  * It includes the specific properties of FIRST_NAME, LAST_NAME, USER_ID, 
  * which are common across users with all authentication strategies.
  * For our custom naming context, FIRST_NAME ==== LDAP_GIVEN_NAME, etc. 
  */
public interface User extends Serializable 
{
  /**
   * Property keys passed to getProperty and setProperty; the string values are what callers must
   * match.
   */
  public static final String FIRST_NAME  ="first name";
  public static final String LAST_NAME   ="last name";
  public static final String USER_ID     ="user id";

  /** get the first name **/
  public String getFirstName();

  /** get the last name **/
  public String getLastName();

  /** get the U.I. Based implementation equality: 
	* this test be overriden if the U.I. instance is protected by the inheritance hierarchy,
	* which can be achieved by forcing classes that implement this interface to inherit
	* from a base class til the above methods.
    */
  public boolean equals(java.lang.Object obj);

  /** check to see who this user is. **/
  public UserID getUserID();

  /**
    * check for non-standard properties. Only implement those that are really needed
    * on the public interface -- misc stuff should be done though Java Info Bus-like
    * mechanism. 
	* @return null for non-existent property OR a non-serializable java.lang.Object 
	* that can be described by a mime type of x-eXO/user-<property-name>
    */ 
  public Object getProperty(String prop);

  /**
   * Only string values can be set, while getProperty may return any object or null.
   */
  public void setProperty(String prop, String val);
}
