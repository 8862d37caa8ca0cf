/*
 * Rebuilds JMS destinations and connection factories from JNDI Reference objects when they are
 * looked up. getObjectInstance compares the reference's class name with the names of Topic, Queue,
 * TopicConnectionFactory and QueueConnectionFactory. Those Class objects are loaded once through
 * loadClass and cached in static fields shared by every call. A destination is built from the
 * single "name" entry, while a connection factory gets a Hashtable of the string entries found in
 * the reference, with clientID added only for versions after 2000. Any other object is returned
 * unchanged if it is Serializable and of one of those four exact classes, rejected with
 * ClassCastException if it is Serializable otherwise, and answered with null if it is not
 * Serializable.
 */
package progress.message.jclient;

import java.io.Serializable;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * JNDI object factory for the jclient administered objects.
 **/
public class AdministeredObjectFactory implements ObjectFactory
  {
    /**
     * Type of the RefAddr holding the stored factory's version string; getObjectInstance compares
     * its content with VERSION_2000 to decide whether clientID is read.
     */
    static final String VERSION_ID_KEY 	       = "versionID";
    static final String VERSION_3_0            = "3.0";
    static final String VERSION_2000           = "2000";
    static final String VERSION_2000_1         = "2000.1";
    static final String VERSION_2000_5         = "2000.5";
    
    /**
     * Each of these constants serves twice: as the RefAddr type looked up in the Reference, and as
     * the key under which the value is stored in the parameter table passed to the factory
     * constructor.
     */
    public static final String BROKER_URL   = "brokerURL";
    public static final String USERNAME     = "defaultUserName";
    public static final String PASSWORD     = "defaultPassword";
    public static final String CONNECT_ID   = "connectID";
    public static final String CLIENT_ID    = "clientID";
    
    public static final String BROKER_LIST          = "brokerList";
    public static final String RANDOMIZE_BROKERS    = "randomizeBrokers";
    public static final String BROKER_RANDOM_FACTORS = "brokerRandomFactors";
    public static final String LOAD_BALANCING       = "loadBalancing";
    
    public static final String CLIENT_DATA     = "clientData";
    
    // initial capacity of the connection parameter table
    private static final int    INITIAL_MAP_SIZE = 10;
    
    /**
     * Create the administered object in question
     * and set up its state according to the refInfo
     * which is just a list of RefAddrs
     * indexed by RefAddr Type
     **/
     static Class topicClass;
     /**
      * Like topicClass, these start null and are assigned through loadClass the first time a
      * comparison needs them; later calls reuse the cached Class and only call getName().
      */
     static Class queueClass;
     static Class topicConnectionFactoryClass;
     static Class queueConnectionFactoryClass;

    public Object getObjectInstance(Object refObj, 
				    Name name, 
				    Context context, 
				    Hashtable refInfo) throws Exception
      {
        // First, try to handle the case when we have a 
        // Reference passed in
        if (refObj instanceof Reference)
          {
	    Reference ref = (Reference)refObj;
	    
	    // We have something, which we expect to be one of:
	    // Topic, Queue, TopicConnectionFactory, or
	    // QueueConnectionFactory.  Classes determine type
	    
            String objectType = ref.getClassName();
	    
            // Each operand loads and caches its Class on first evaluation. Because ||
            // short-circuits, queueClass can still be null after a Topic match, and the later
            // ternaries load it when they reach it.
            if (objectType.equals
	        (((AdministeredObjectFactory.topicClass != null)
	          ? AdministeredObjectFactory.topicClass
		  : (AdministeredObjectFactory.topicClass = loadClass("progress.message.jclient.Topic"))).getName())
		    || objectType.equals
		      (((AdministeredObjectFactory.queueClass != null)
			? AdministeredObjectFactory.queueClass
			: (AdministeredObjectFactory.queueClass = loadClass("progress.message.jclient.Queue"))).getName()))
              {
		// ref.get returns null when the reference has no "name" entry, so a destination reference
		// has to carry one; its content is cast to String and handed to the Topic or Queue
		// constructor.
		String destName = (String) ref.get("name").getContent();
		
		if (objectType.equals
		    (((AdministeredObjectFactory.topicClass != null)
		    ? AdministeredObjectFactory.topicClass
		    : (AdministeredObjectFactory.topicClass
		       = loadClass("progress.message.jclient.Topic"))).getName()))
		  {
		     return new Topic(destName);
		  }
		else
		  {
		    return new Queue(destName);
		  }
		
              }// if topic/queue
	    else if (objectType.equals
		  (((AdministeredObjectFactory.topicConnectionFactoryClass != null)
	            ? AdministeredObjectFactory.topicConnectionFactoryClass
	            : (AdministeredObjectFactory.topicConnectionFactoryClass
		    = loadClass("progress.message.jclient.TopicConnectionFactory"))).getName())
		    || objectType.equals(((AdministeredObjectFactory.queueConnectionFactoryClass != null)
		       ? AdministeredObjectFactory.queueConnectionFactoryClass
			: (AdministeredObjectFactory.queueConnectionFactoryClass
			   = loadClass("progress.message.jclient.QueueConnectionFactory"))).getName()))
	    {
		
		// A missing versionID leaves "2000", which is not greater than VERSION_2000, so such
		// references never contribute clientID.
		String version = VERSION_2000;
		
		// The versionID entry may be missing; default to 2000.
		
		if (ref.get(VERSION_ID_KEY) != null)
		  {
		    version = (String  ) ref.get(VERSION_ID_KEY).getContent();
		  }
		
		// Holds the connection parameters.
		//
		Hashtable params = new Hashtable(INITIAL_MAP_SIZE);
		
		// Required
		//
		{
		    // These four entries are dereferenced without checking the RefAddr, unlike the later
		    // ones, so the reference must contain brokerURL, connectID, defaultUserName and
		    // defaultPassword. A null content only leaves the key out, which the check is needed
		    // for because Hashtable rejects null values.
		    String brokerURL = (String) ref.get(BROKER_URL).getContent();
		    if (brokerURL != null)
		      {
		        params.put(BROKER_URL, brokerURL);
		      }
		}

		// optional		
		{
		    String connectID = (String) ref.get(CONNECT_ID).getContent();
		    if (connectID != null)
		      {
		        params.put(CONNECT_ID, connectID);
		      }
		}
		
		// Optional
		//
		{
		    String userName = (String) ref.get(USERNAME).getContent();
		    if (userName != null)
		      {
			params.put(USERNAME, userName);
		      }
		}

		// Optional
		//
		{
		    String password = (String) ref.get(PASSWORD).getContent();
		    if (password != null)
		      {
			params.put(PASSWORD, password);
		      }
		}

		// Optional; these entries may be absent from the reference.
		//
		RefAddr addr = null;
		// For these entries the RefAddr itself is checked first, so a reference built without
		// brokerList, randomizeBrokers, brokerRandomFactors, loadBalancing or clientData still
		// loads.
		if ((addr = ref.get(BROKER_LIST)) != null)
		  {
		    String brokerList = (String) addr.getContent();
		    if (brokerList != null)
		      {
			params.put(BROKER_LIST, brokerList);
		      }
		  }
		    
		if ((addr = ref.get(RANDOMIZE_BROKERS)) != null)
		  {
		    String randomizeBrokers 
		            = (String) addr.getContent();
		    if (randomizeBrokers != null)
		      {
		        params.put(RANDOMIZE_BROKERS, randomizeBrokers);
		      }	   
		  }
		  
		if ((addr = ref.get(BROKER_RANDOM_FACTORS)) != null)
		  {
		    String brokerRandomFactors 
		            = (String) addr.getContent();
		    if (brokerRandomFactors != null)
		      {
		        params.put(BROKER_RANDOM_FACTORS, brokerRandomFactors);
		      }	 
		  }
		  
		if ((addr = ref.get(LOAD_BALANCING)) != null)
		  {
		    String loadBalancing = (String) addr.getContent();
		    if (loadBalancing != null)
		      {
			params.put(LOAD_BALANCING, loadBalancing);
		      }
		  }

		if ((addr = ref.get(CLIENT_DATA)) != null)
		  {
		    String clientData = (String) addr.getContent();
		    if (clientData != null)
		      {
		        params.put(CLIENT_DATA, clientData);
		      }
		   }

 	        // This is ok for all versions >2000
		if (version.compareTo(VERSION_2000) > 0)
		  {
		    // String.compareTo orders lexically, not numerically. "2000.1" and "2000.5" compare
		    // greater than "2000" because "2000" is their prefix, and "3.0" is greater because '3'
		    // follows '2', so all three read clientID, while "2000" gives 0 and skips it. Here the
		    // RefAddr is dereferenced without a check, so these versions need a clientID entry.
		    String clientID = (String) ref.get(CLIENT_ID).getContent();
		    if (clientID != null)
		      {
			params.put(CLIENT_ID, clientID);
		      }
		  }

		//create the factory
		//
                if (objectType.equals
		    (((AdministeredObjectFactory.topicConnectionFactoryClass != null)
	                ? AdministeredObjectFactory.topicConnectionFactoryClass
			: (AdministeredObjectFactory.topicConnectionFactoryClass = 
		           loadClass("progress.message.jclient.TopicConnectionFactory"))).getName()))
                  {
                    return new TopicConnectionFactory(params);
                  }
                
		if (objectType.equals
		    (((AdministeredObjectFactory.queueConnectionFactoryClass != null)
		    ? AdministeredObjectFactory.queueConnectionFactoryClass
		    : (AdministeredObjectFactory.queueConnectionFactoryClass =
		    loadClass("progress.message.jclient.QueueConnectionFactory"))).getName()))
		  {
		      return new QueueConnectionFactory(params);
		  }
            }
          }
	  
	// if getting here, either wasn't a reference,
	// or we didn't know what to do with it.
	// Lets just make sure we can at least cast it
	
	if (refObj instanceof java.io.Serializable)
	  {
	    // Reached for non-Reference objects and also for a Reference whose class name matched none
	    // of the four types. A Reference is itself Serializable, so that case ends in
	    // ClassCastException carrying "javax.naming.Reference". getName gives the exact runtime
	    // class, so subclasses of the four types are rejected too.
	    String objectType = refObj.getClass().getName();

            if (!objectType.equals
		(((AdministeredObjectFactory.topicClass != null)
		    ? AdministeredObjectFactory.topicClass
		    : (AdministeredObjectFactory.topicClass = loadClass("progress.message.jclient.Topic"))).getName())
		      && !objectType.equals
		        (((AdministeredObjectFactory.queueClass != null)
			  ? AdministeredObjectFactory.queueClass
			  : (AdministeredObjectFactory.queueClass = loadClass("progress.message.jclient.Queue"))).getName())
			&& !objectType.equals
			  (((AdministeredObjectFactory.topicConnectionFactoryClass != null)
	                    ? AdministeredObjectFactory.topicConnectionFactoryClass
	                    : (AdministeredObjectFactory.topicConnectionFactoryClass
			        = loadClass("progress.message.jclient.TopicConnectionFactory"))).getName())
			  && !objectType.equals(((AdministeredObjectFactory.queueConnectionFactoryClass != null)
		            ? AdministeredObjectFactory.queueConnectionFactoryClass
		            : (AdministeredObjectFactory.queueConnectionFactoryClass
			      = loadClass("progress.message.jclient.QueueConnectionFactory"))).getName()))
	      {
		throw new ClassCastException(objectType);
	      }
	    
	    // can cast properly, so return the reference
	    
	    return refObj;
	  
	  }// if serializable
	
	else    
	  {
            // It wasn't a reference and it wasn't serializable, 
	    // so return null.
	
	    return null;
	  }	
	
      }// getObjectInstance
     
     /* Loads a class by name, reporting a missing class as an error */
      static Class loadClass( String className )
        { 
          try
	   { 
	     return Class.forName( className );
	   }
	  catch (ClassNotFoundException cnfe)
	    {
	      // NoClassDefFoundError is an Error, not an Exception, so a missing class escapes callers
	      // that only catch Exception around getObjectInstance; the ClassNotFoundException
	      // message, which names the class, is carried over.
	      throw new NoClassDefFoundError(cnfe.getMessage());
	    }
         } 
      
  }
