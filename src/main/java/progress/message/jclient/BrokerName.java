package progress.message.jclient;

import javax.jms.JMSException;

import progress.message.zclient.SessionConfig;

/** 
 * The BrokerName class will hold the information about a broker
 * name.  It will parse the broker url and remember the name information
 **/

public final class BrokerName 
{
  public static final String TCP = "tcp";
  public static final String HTTP = "http";
  public static final String SSL = "ssl";
  public static final String SSL_IAIK = "ssl.iaik";
  
  private String  brokerURL;
  private String  brokerHostName  = "localhost";
  private String  brokerProtocol  = TCP; 
  private int     brokerPort; 
 

   public BrokerName(String brokerURL) throws JMSException
   {
      parseURL(brokerURL);
   }
   
   public BrokerName(String host,
                     int    port,
		     String protocol) throws JMSException
   {
      // Builds a URL from the parts and then parses it, so both constructors end up in the same
      // state. With host "h", port 0 and protocol "tcp", the URL is "h" and the port becomes
      // SessionConfig.PORT.
      parseURL(buildURL(host, port, protocol));
   }

   private String buildURL (String host, int port, String protocol)
   {
      String URL = "";
      if (protocol != null && ! protocol.equals(""))
      {
         // tcp is the default when parsing, so no scheme prefix is written for it.
         if (protocol.equalsIgnoreCase(TCP)) 
	 {
	    URL = URL; 
	 }
	 else
	 {
	    URL = protocol + "://";
	 }
      }
      if (host != null && ! host.equals(""))
      {
         URL += host;
      }
      else
      {
         URL += "localhost";
      }
      // A port of zero or less is left out, which makes parsing fall back to SessionConfig.PORT.
      if (port > 0)
      {
         URL += ":" + String.valueOf(port);
      }

      return URL;
   }

   public String getBrokerHostName()
   {
      return this.brokerHostName;
   }
   public int getBrokerPort()
   {
      return this.brokerPort;
   }
   public String getBrokerProtocol()
   {
      return this.brokerProtocol;
   }
   public String getBrokerURL()
   {
      return this.brokerURL;
   }

   private void parseURL(String brokerURL) throws JMSException
   {
      if (brokerURL == null || brokerURL.equals(""))
      {
         return;
      }

      String info = null;
      // The default port is set before the string is looked at, so a URL with no port keeps it.
      brokerPort = SessionConfig.PORT;
      this.brokerURL = brokerURL;

      if ( brokerURL.length() >= 6  &&
           brokerURL.substring( 0, 6 ).equalsIgnoreCase( "tcp://" ))
      {
	  brokerProtocol = TCP;
	  info = brokerURL.substring( 6 );
      }
      else if( brokerURL.length() >= 7 &&
        brokerURL.substring( 0, 7 ).equalsIgnoreCase( "http://" ))
      {
	  brokerProtocol = HTTP;
	  info = brokerURL.substring( 7 );
      }
      else if( brokerURL.length() >= 6 &&
        brokerURL.substring( 0, 6 ).equalsIgnoreCase( "ssl://" ))
      {
	  brokerProtocol = SSL;
	  info = brokerURL.substring( 6 );
      }
      else if( brokerURL.length() >= 11 &&
        brokerURL.substring( 0, 11 ).equalsIgnoreCase( "ssl.iaik://" ))
      {
	  // ssl.iaik URLs are stored with the plain SSL protocol value, not SSL_IAIK.
	  brokerProtocol = SSL;
	  info = brokerURL.substring( 11 );
      }
      else
      {
	  // this will parse host names, which may either be
	  // IP addresses or host names.  This will handle
	  // either type, hostname:port and hostname
	  // localhost will be taken as the default host, if no host is given.
	  info = brokerURL;
      }
      
      // Check for server info by searching for matching commas
      
      int comma = info.indexOf( ',' );

      // If this is a server break up the string
      
      if( comma > 0 )
      {
	  String servers = info.substring( comma + 1 );
	  info = info.substring( 0, comma );
      }

      // A colon at index 0 means an empty host, which is rejected below. A missing colon keeps the
      // whole text as the host name.
      int posn = info.indexOf( ':' );
      if( posn > 0 )
	{
	    String port;
	    brokerURL = info.substring( 0, posn );
	    port = info.substring( posn + 1 );
	    
	    try
	      {
	        // A non-numeric port such as "a:x" is reported as a bad host format that includes the
	        // text that was parsed.
	        brokerPort = Integer.parseInt( port );
	      }
	    catch (NumberFormatException nfe)
	      {
		throw new JMSException(
		  SessionConfig.BAD_HOST_FORMAT +
		   ": " + info );
	      }
	}
      else
      {
	if (posn == 0)
	{
	  // char ':' is not allowed as first char in hostname
	  throw new JMSException(
		  SessionConfig.BAD_HOST_FORMAT +
		   ": " + info );
	}
	else
	{
          brokerURL = info;
       }
      }
      
      // Mark that we have appropriate place info

      brokerHostName = brokerURL;
   }
}
