package com.zenvotro.sonicmq;

import com.zenvotro.concepts.User;
import com.zenvotro.concepts.UserID;

import java.util.Hashtable;

/**
 * Implementation of the user interface
 */
public class UserImpl implements User
{
    private UserID m_id;
    private String m_firstName;
    private String m_lastName;

    private Hashtable m_properties;

    public UserImpl(String firstName , String lastName , UserID id) {
 
        m_firstName  = firstName;
        m_lastName   = lastName;
        m_id         = id;

        // Hashtable rejects null values, so a null first name, last name or id throws
        // NullPointerException here.
        m_properties = new Hashtable();
        m_properties.put(FIRST_NAME , m_firstName);
        m_properties.put(LAST_NAME , m_lastName);
        m_properties.put(USER_ID , m_id);
    }

    /**
     * Set the value of the specified property.
     *
     * @param name the name of the property
     * @param value the new value of the property
     */
    public void 	setProperty(String name, String value){
        // This stores only into the map. Putting FIRST_NAME, LAST_NAME or USER_ID leaves the
        // getter fields unchanged. A null name or value throws NullPointerException.
        m_properties.put(name , value);
    }

    /**
     * Get the value of the specified property.
     *
     * @param name the name of the property
     */
    public Object 	getProperty(String name){
        return m_properties.get(name);
    }

    /**
     * Return the user's first name
     */
    public String getFirstName(){
        return m_firstName;
    }

    /**
     * Return the user's last name
     */
    public String 	getLastName(){
        return m_lastName;
    }

    /**
     * Get the user's id
     * @return User's id
     */
    public UserID 	getUserID(){
        return m_id;
    }

    public String toString(){
    // append the role property to the output
	String role = (String)getProperty("role");
	
        // An unset role prints as "role=null".
        return m_lastName+", "+m_firstName+":"+m_id+",role="+role;
    }

    public boolean equals(Object o){
        if(o instanceof UserImpl) {
            // Equality depends only on the user ID. m_id is never null, because the constructor
            // would have thrown.
            return ((UserImpl)o).getUserID().equals(m_id);
        }
        return false;
    }
}
