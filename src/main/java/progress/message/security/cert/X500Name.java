package progress.message.security.cert;

import java.util.StringTokenizer;

/**
 * Holds the seven supported distinguished-name parts. Each part keeps only its last value.
 */
public class X500Name {

  private String country;
  private String state;
  private String locality;
  private String organization;
  private String orgUnit;
  private String commonName;
  private String email;
 
  public static final int CN = 1;
  public static final int OU = 2;
  public static final int O  = 3;
  public static final int L  = 4;
  public static final int S  = 5;
  public static final int C  = 6;
  public static final int E  = 7;

  /*
   * The separator used to separate the common names
   */
  private static String separator = ",";

  /**
   * Creates an X500Name instance from the strings provided.
   *
   * @param dName the string containing the distinguished name information, in
   *        the format CN=name, L=city, C=country, OU=unit, O=org, S=state.
   *
   * @exception ECertificateException if an error occured during the
   *            instantiation of the X500Name.
   */
  public X500Name(String dName) throws ECertificateException {
    try {
      // Splits on every comma, so a quoted or escaped comma inside a value breaks the value apart.
      StringTokenizer st = new StringTokenizer(dName,",");
      String name;
      String nameType;
      int index;
      
      while (st.hasMoreElements() == true) {	
	name = st.nextToken();
	
	// Tokens without "=" and unknown attribute types are ignored without error.
	if((index = name.indexOf("=")) != -1) {
	  nameType = name.substring(0,index);
	  nameType = nameType.trim();
	  name = name.substring(index+1);
	  name = name.trim();
	  
	  // prepare the X500Name object
	  if(nameType.equalsIgnoreCase("CN")) {
	    setRDN(CN,name);
	  } else if(nameType.equalsIgnoreCase("OU")) {
	    setRDN(OU,name);
	  } else if(nameType.equalsIgnoreCase("O")) {
	    setRDN(O,name);
	  } else if(nameType.equalsIgnoreCase("L")) {
	    setRDN(L,name);
	  } else if(nameType.equalsIgnoreCase("S")) {
	    setRDN(S,name);
	  } else if(nameType.equalsIgnoreCase("C")) {
            setRDN(C,name);
          } else if(nameType.equalsIgnoreCase("E")) {
	    setRDN(E,name);
	  }
	}
      }
    }
    
    catch (Exception e) {      
      // The message key is looked up twice. The result of the first lookup is used as the key for
      // the second.
      String str = prAccessor.getString(prAccessor.getString("STR141"));      
      // Any failure, including a null dName, is wrapped with its message appended to the localized
      // prefix.
      ECertificateException ex = new ECertificateException(str+e.getMessage());
      ex.fillInStackTrace();
      throw(ex);      
    }
  } // end of constructor
 
  /**
   * Gets one of the parts of the Distinguished Name.
   *
   * @param rdn the part of dName to retrieve
   *
   * @return the rdn of the Distinguished name
   *
   * @exception ECertificateException is thrown if invalid X500Name element
   *            identifier passed
   */
  public String getRDN(int rdn) throws ECertificateException {
    
    String returnName = null;
    
    switch(rdn) {
      case CN :
	returnName = commonName;
	break;
      case OU :
	returnName = orgUnit;
	break;
      case O  :
	returnName = organization;
	break;
      case L  :
	returnName = locality;
	break;
      case S  :
	returnName = state;
	break;
      case C  :
	returnName = country;
	break;
      case E  :
	returnName = email;
	break;
      default :
	String strErrorMsg = prAccessor.getString(prAccessor.getString("STR142"));
	throw new ECertificateException(strErrorMsg);
    }
    
    return returnName;
  }
  
  /**
   * Sets the distinguished name
   *
   * @param rdn the dName element to be set
   *
   * @param sName the value of rdn to set for dName
   *
   * @exception ECertificateException is thrown if invalid X500Name element
   *            identifier passed
   */
  public void setRDN(int rdn,String sName) throws ECertificateException {

    switch(rdn) {
      case CN :
	this.commonName = sName;
	break;
      case OU :
	this.orgUnit = sName;
	break;
      case O  :
	this.organization = sName;
	break;
      case L  :
	this.locality = sName;
	break;
      case S  :
	this.state = sName;
	break;
      case C  :
	this.country = sName;
	break;
      case E  : 
	this.email = sName;
	break;
      default :
	String strErrorMsg = prAccessor.getString(prAccessor.getString("STR142"));
	throw new ECertificateException(strErrorMsg);
    }
  }
  
  /**
   * Retrieves the DName as a string in the format mentioned on the
   * constructor.
   *
   * @return the whole dName as a string
   */
  public String toString() { 
    // Returns null when no part is set. The output order is fixed and does not depend on the input
    // order.
    String sDName = null;
 
    if(commonName != null) {
      // append a separator if necessary
      sDName = (sDName != null) ? sDName + separator : "";

      sDName = sDName + "CN="+commonName;
    }

    if(email != null) {
      // append a separator if necessary
      sDName = (sDName != null) ? sDName + separator : "";

      sDName = sDName + "E="+email;
    }
 
    if(organization != null) {
      // append a separator if necessary
      sDName = (sDName != null) ? sDName + separator : "";

      sDName = sDName + "O="+organization;
    }
    
    if(orgUnit != null) {
      // append a separator if necessary
      sDName = (sDName != null) ? sDName + separator : "";

      sDName = sDName + "OU="+orgUnit;
    }
 
    if(locality != null) {
      // append a separator if necessary
      sDName = (sDName != null) ? sDName + separator : "";

      sDName = sDName + "L="+locality;
    }

    if(state != null) {
      // append a separator if necessary
      sDName = (sDName != null) ? sDName + separator : "";

      sDName = sDName + "S="+state;
    }

    if(country != null) {
      // append a separator if necessary
      sDName = (sDName != null) ? sDName + separator : "";

      sDName = sDName + "C="+country;
    }
    
    return sDName;
  }
  
}
