package progress.message.zclient;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * connection information
 */
public final class ConnectData
    {
  
  /**
   * Left empty for getConnectData, which fills the fields from a stream.
   */
  protected ConnectData() { }

  /**
   * create a new ConnectData
   * @param brokerName the broker to connect to
   * @param collectiveName the name of the collective to join
   * @param socketId socket ID on the client of the connection
   */
  public ConnectData(ClientSecurityContext securityContext,
                     String brokerName,
                     String collectiveName,
		     long socketId)
    {
    this.securityContext = securityContext;
    this.brokerName = brokerName;
    this.collectiveName = collectiveName;
    this.socketId = socketId;
    }

  /**
   *  get the broker name
   * @return the brokerName
   */
  public String getBrokerName() {return brokerName;}

  /**
   *  get the collective name
   * @return the collectiveName
   */
  public String getCollectiveName() {return collectiveName;}

  public static ConnectData getConnectData(
      DataInput inputStream, short clientProtocol)
        throws IOException
    {
      ConnectData cd = new ConnectData();
      cd.readFromStream(inputStream, clientProtocol);
      return cd;
    }

  /**
   *  returns the Security Context Object
   * @return ClientSecurityContext 
   */
  public ClientSecurityContext getSecurityContext()
     {
      return securityContext;
     }

  /**
   * @return the socket Id at the client
   */
  public long getSocketId() { return socketId; }

  /**
   * Order must match writeToStream: broker, collective, socket id, then the full security context.
   */
  public void readFromStream(DataInput inputStream,
                             short clientProtocol)
      throws IOException
    {
    brokerName = inputStream.readUTF();
    collectiveName = inputStream.readUTF();
    socketId = inputStream.readLong();
    securityContext = ClientSecurityContext.getClientSecurityContext(
            inputStream,
            clientProtocol);

    }

    /**
     * securityContext must be non-null and meet the preconditions of its own writeToStream.
     */
    public void writeToStream(DataOutput outputStream,
                              short clientProtocol)
            throws IOException
        {
        outputStream.writeUTF(brokerName);
        outputStream.writeUTF(collectiveName);
        outputStream.writeLong(socketId);
        securityContext.writeToStream(outputStream, clientProtocol);
        }

    private String brokerName;
    private ClientSecurityContext securityContext;
    private String collectiveName;
    private long socketId;
    }
