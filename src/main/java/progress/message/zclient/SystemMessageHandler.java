package progress.message.zclient;

import java.io.UTFDataFormatException;

import progress.message.client.EGeneralException;
import progress.message.util.StringUtil;

class SystemMessageHandler extends MessageHandler implements IMessageHandler
{
  InternalMessageHandler systemHandler;
  
  /**
   * Registers itself as its own handler, asks for guaranteed delivery and turns internal filtering
   * off so that system subjects get through. Messages on the matching subject are passed on to an
   * InternalMessageHandler.
   */
  SystemMessageHandler() throws EGeneralException 
  {
    super(null);

    super.replaceHandler(this);
    super.setGuaranteed(true);
    super.filterInternal(false);

    systemHandler = new InternalMessageHandler();
  }
  
  // for systemhandler.
  // !!! always return true
  boolean isSubjectOk(Envelope envelope)
  {
    return true;
  }
  
  /**
   * Reads the big-endian int at bytes 10 to 13 of the destination match vector and uses it to
   * choose a handler. Any unknown value is ignored, and any other address format returns without
   * doing anything.
   */
  public void handleMessage(Session session, Envelope envelope)
  {
    byte[] matchVectorBytes;

    switch(envelope.getDestAddrFmt()) 
      {
      case Mgram.AF_STRING: // string format: convert the subject to a match vector
        try{ matchVectorBytes = MgramBuffer.IntToByte(SubjectUtil.computeMatchVector(StringUtil.UTFToString(envelope.getDestAddr(), 0))); 
        }catch(UTFDataFormatException e){ 
          if (SessionConfig.DEBUG) 
            e.printStackTrace();
          return; 
        }
        break;

      case Mgram.AF_VAR: // binary format: the address already is a match vector
        matchVectorBytes = envelope.getDestAddr();
        break;

      default:
        return;
      }

    int opCode;
    try{
      // A vector shorter than 14 bytes throws IndexOutOfBoundsException, which is caught below, so
      // the message is dropped without an error.
      int pos = 10;
      opCode = ((matchVectorBytes[pos++] & 0xff) << 24) |
                    ((matchVectorBytes[pos++] & 0xff) << 16) |
                    ((matchVectorBytes[pos++] & 0xff) << 8) |
                    (matchVectorBytes[pos++] & 0xff);
    }catch(IndexOutOfBoundsException e){ 
      if (SessionConfig.DEBUG) 
        e.printStackTrace();
      return;
    }

    switch(opCode) 
      {
      case SessionConfig.REPLY_SCODE:
        systemHandler.handleMessage(session, envelope);
        break;

      case SessionConfig.QOPCACHE_SCODE:
        session.getConnection().getQopCache().handleMessage(session, envelope);
        break;

      // Copies the bytes from offset 30 onward into a new vector behind a 2-byte big-endian count
      // of 4-byte entries. For a 70-byte input, mbLen is 42, 40 bytes are copied and the count is
      // 10. The loop then removes leading dot-separated levels from the subject, offset minus
      // count plus one of them, so that the subject matches the shorter vector before it is
      // redispatched in binary format 3. A vector shorter than 30 bytes is dropped, like a
      // short one above.
      case SessionConfig.SWIZZLE_SCODE:
        // Strip the leading subject levels and redispatch with the remaining match vector.
        try{ int offset = SubjectUtil.convertVarFmtToMatchVector(envelope.getDestAddr(), 0).length;	
			  
             int mbLen = matchVectorBytes.length-28;
             byte[] dest = new byte[mbLen];
                
             System.arraycopy(matchVectorBytes, 30, dest, 2, mbLen-2);
             int length = (mbLen-2)>>> 2;

             dest[0] = (byte) (length >>> 8); 
             dest[1] = (byte)  length;      
                 
             String subject = envelope.getMessage().getSubject();
             int previous = 0;
             int current = -1;

             for(int i=0; i <= offset-length; i++)
               {
                 previous = current + 1;
                 current = subject.indexOf('.', previous);
                 // If there are fewer dots than the levels to remove, the subject keeps the part
                 // after the last dot found.
                 if (current == -1){
                   current = subject.length();
                   break;
                 }
               }
             subject = subject.substring(previous, subject.length());
             envelope.getMessage().setSubject(subject);
             session.getConnection().getOwner().redispatch(envelope, dest, Mgram.AF_VAR);
                 
            }catch(IndexOutOfBoundsException | NegativeArraySizeException e){ 
              if (SessionConfig.DEBUG) 
                e.printStackTrace();
             }
        break;

      default:
        break;
      }
  }
          
  /**
   * Always reports not ready.
   */
  boolean isReady()
  {
    return false;
  }
}
