package progress.message.zclient;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import progress.message.client.EAlreadyInTransaction;
import progress.message.client.EEmptyEnvelope;
import progress.message.client.EEnvelopeIsNotRequest;
import progress.message.client.EGeneralException;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.EInterrupted;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.EMessageTypeMismatch;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENoSubscribersFound;
import progress.message.client.ENotConnected;
import progress.message.client.ENotInTransaction;
import progress.message.client.EParameterIsNull;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ESubjectNotSet;
import progress.message.client.ETimeout;
import progress.message.client.ETransactionAlreadyPrepared;
import progress.message.client.ETransactionFailure;
import progress.message.client.ETransactionRollbackByBroker;
import progress.message.client.EUnknownTransaction;
import progress.message.client.EUnusableConnection;
import progress.message.resources.prMessageFormat;

/**
 * Class <code>Session</code> provides a mechanism for creating, publishing and
 * consuming messages. Messages are published to a <code>Subject</code>,
 * whose name selects where the messages are delivered.
 *
 * When a client subscribes to a subject it creates a
 * <code>Subscription</code> object.
 *
 * @see Connection
 * @see Envelope
 * @see Message
 */

public class Session
{
   // Transaction state
   private static final short IDLE_STATE = 0;
   private static final short BEGIN_PENDING_STATE = 1;
   private static final short IN_TRANSACTION_STATE = 2;
   private static final short PREPARE_PENDING_STATE = 3;
   private static final short PREPARED_STATE = 4;

   protected Connection connection;
   private short transactionState;
   private int transactionId;
   private Vector solicitations;
   private FastVector transactionEnvelopes;

   /** The constant <code>ASYNC</code> is the value for an asynchronous method call.*/
   public static final int ASYNC = 0;

   /** The constant <code>SYNC</code> is the value for a synchronous method call.*/
   public static final int SYNC = -1;

   /**
    * Constructs a session for a connection.
    * 
    * @param conn
    *           Underlying <code>Connection</code> object.
    * 
    * @exception EGeneralException
    * @exception EParameterIsNull
    * @exception EUnusableConnection
    */
   public Session(Connection conn)
      throws EGeneralException, EParameterIsNull, EUnusableConnection
   {
      if (conn == null)
         throw new EParameterIsNull("parent");

      if (conn.isClosed())
         throw new EUnusableConnection();

      connection = conn;

      // initialize transaction related memeber variables
      transactionState = IDLE_STATE;
      solicitations = new Vector();
      transactionEnvelopes = new FastVector();

      // The session is registered with the connection only after all fields are set, so the
      // connection never sees a half-built session.
      conn.addSession(this);
   }

   /**
    * Acknowledges an envelope, a guaranteed or transactional message, using
    * this <code>Session</code>. Depending on transaction scope, the message may
    * not be commited until the rest of the transaction in the same scope is
    * commited.
    * <p>
    * 
    * @param envelope
    *           The <code>Enevelope</code> which is being acknowledged.
    * @exception ENetworkFailure
    * @exception ESecurityPolicyViolation
    * @exception ETransactionFailure
    * @exception EGeneralException
    */
   public void acknowledge (Envelope envelope)
      throws ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure, EGeneralException
   {
      this.acknowledge (envelope, false);
   }

   /**
    * Acknowledges an envelope, a guaranteed or transactional message, using
    * this <code>Session</code>. Depending on transaction scope, the message may
    * not be commited until the rest of the transaction in the same scope is
    * commited.
    * <p>
    * 
    * @param envelope
    *           The <code>Enevelope</code> which is being acknowledged.
    * @param sync <code>true</code> - waits for broker's acknowledgement.
    * @exception ENetworkFailure
    * @exception ESecurityPolicyViolation
    * @exception ETransactionFailure
    * @exception EGeneralException
    */
   public void acknowledge (Envelope envelope, boolean sync)
      throws ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure, EGeneralException
   {      
      acknowledge (envelope, sync, Session.SYNC);
   }

   /**
    * Acknowledges an envelope, a guaranteed or transactional message, using
    * this <code>Session</code>. Depending on transaction scope, the message may
    * not be commited until the rest of the transaction in the same scope is
    * commited.
    * <p>
    * 
    * @param envelope
    *           The <code>Enevelope</code> which is being acknowledged.
    * @param sync <code>true</code> - waits for broker's acknowledgement.
    * @param timeout - time to wait for a reply from broker. 
    * 
    * @exception ENetworkFailure
    * @exception ESecurityPolicyViolation
    * @exception ETransactionFailure
    * @exception EGeneralException
    */
   public void acknowledge (Envelope envelope, boolean sync, long timeout)
      throws ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure, EGeneralException
   {
      // An envelope already acknowledged is skipped, so repeated calls are harmless.
      if (envelope.isGuarAcked ())
         return;

      // Envelopes without a guarantee are acknowledged locally, before any connection check and
      // outside any transaction.
      if (!envelope.hasGuarantee ())
      {
         envelope.acknowledgeGuarantee (connection, sync, false);
         return;
      }

      if (!connection.isConnected())
         throw new ENotConnected();

      long tracking;

      switch (transactionState)
      {
         case IDLE_STATE:
            envelope.acknowledgeGuarantee (this.connection, sync, false);
            break;

         case BEGIN_PENDING_STATE:
            // A pending begin is resolved here by asking the broker for a transaction id; there is
            // deliberately no break, so execution continues into IN_TRANSACTION_STATE and the
            // envelope joins the new transaction.
            startTransaction ();

         case IN_TRANSACTION_STATE:
            tracking = envelope.getGuarTracking ();

            synchronized (transactionEnvelopes)
            {
               // The envelope is only recorded here; its local guarantee acknowledgement is
               // applied by endWork after the commit succeeds, and rollbackWork discards the list
               // without acknowledging.
               transactionEnvelopes.addElement (envelope);
            }

            // The boolean passed as true together with transactionId places this acknowledgement
            // inside the broker transaction rather than applying it at once.
            connection.acknowledgeInTransaction(tracking, true, transactionId, timeout);
            break;

         case PREPARE_PENDING_STATE:
         case PREPARED_STATE:
            throw new ETransactionAlreadyPrepared ("");
      }
   }

   /**
    * Acknowledges an envelope, a guaranteed or transactional message, using
    * this <code>Session</code>. 
    * Depending on transaction scope, the message may
    * not be commited until the rest of the transaction in the same scope is
    * commited.
    * <p>
    * 
    * @param envelope
    *           The <code>Enevelope</code> which is being acknowledged.
    * @param timeout - time to wait for a reply from broker. 
    * 
    * @exception ENetworkFailure
    * @exception ESecurityPolicyViolation
    * @exception ETransactionFailure
    * @exception EGeneralException
    */
   public void acknowledgeQmsg (Envelope envelope, long timeout)
      throws ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure, EGeneralException
   {
      // Unlike acknowledge, envelopes without a guarantee get no local acknowledgement here.
      if (!envelope.hasGuarantee () || envelope.isGuarAcked ())
         return;

      if (!connection.isConnected())
         throw new ENotConnected();

      switch (transactionState)
      {
         case IDLE_STATE:
            connection.acknowledgeQmsg(envelope.getGuarTracking(), false, 0, timeout);
            break;

         case BEGIN_PENDING_STATE:
            // No break on purpose: once startTransaction has set the id and state, the envelope is
            // handled exactly as in IN_TRANSACTION_STATE.
            startTransaction ();

         case IN_TRANSACTION_STATE:
            long tracking = envelope.getGuarTracking ();

            synchronized (transactionEnvelopes)
            {
               transactionEnvelopes.addElement (envelope);
            }

            connection.acknowledgeQmsg(tracking, true, transactionId, timeout);
            break;

         case PREPARE_PENDING_STATE:
         case PREPARED_STATE:
            throw new ETransactionAlreadyPrepared ("");
      }
   }

   /**
    * Starts work and begins a transaction.
    * A transaction is finished by calling {@link #endWork} or
    * {@link #rollbackWork}.
    * 
    * @exception EAlreadyInTransaction 
    * @exception EUnusableConnection 
    * @exception ETransactionFailure
    */
   public void beginWork ()
      throws EUnusableConnection, EAlreadyInTransaction, ETransactionFailure, EGeneralException
   {
      if (connection.isClosed())
         throw new EUnusableConnection();

      // Any state other than IDLE_STATE, including a pending begin, counts as already in a
      // transaction.
      if (transactionState != IDLE_STATE)
         throw new EAlreadyInTransaction();

      startTransaction ();
   }

   /**
    * Creates an envelope object, which can be used for message sending.
    * <p>
    * 
    * @param message
    *           A message object, which has to be in a sending envelope.
    */
   protected Envelope createEnvelope (IMessage message)
   {
      Subject subject = connection.getSubjectTree ().getSubjectNode (message.getSubject ());
      Label pubLabel = subject.getPublishLabel ();
      return new Envelope (message, pubLabel);
   }

   /**
    * Forms a subscribe message.
    * <p>
    * 
    * @param exp_new
    *           A subscription expression.
    * @param delivery_opts
    *           A delivery parameters for the subscription.
    */
   protected Message createSubscribeMessage (String exp_new, Label delivery_opts)
      throws EInvalidSubjectSyntax
   {
      Message request = new Message (SessionConfig.getAdminPrefix(connection.getEffectiveUid(), connection.getApplicationId()) + ".subscribe");

      // The expression comes first, then the serialized delivery label; a null delivery_opts
      // causes a NullPointerException, not EInvalidSubjectSyntax.
      try
      {
         request.writeUTF (exp_new);
         delivery_opts.serialize (request);
      }
      catch (IOException e)
      {
         throw new EInvalidSubjectSyntax (prMessageFormat.format (prAccessor.getString ("STR138"), new Object[] {e.toString()}));
      }

      return request;
   }

   /**
    * Forms an "unsubscribe" message.
    * 
    * @param exp_open
    *           A subscription expression which should be cancelled.
    */
   protected Message createUnsubscribeMessage (String exp_open)
      throws EInvalidSubjectSyntax
   {
      Message request = new Message (SessionConfig.getAdminPrefix(connection.getEffectiveUid(), connection.getApplicationId()) + ".unsubscribe");
      try
      {
         // A leading int of 0 comes before the expression in the unsubscribe request.
         request.writeInt (0); // always zero
         request.writeUTF (exp_open);
      }
      catch (IOException e)
      {
         throw new EInvalidSubjectSyntax (prMessageFormat.format (prAccessor.getString ("STR138"), new Object[] {e.toString()}));
      }

      return request;
   }

   /**
    * Finishes the current work and closes a transaction.
    * 
    * This method has the same meaning as <code> endWork(false) </code>.
    * 
    * @see #endWork(boolean) endWork(boolean)
    * @exception ENotInTransaction
    * @exception EUnusableConnection
    * @exception EUnknownTransaction
    * @exception ETransactionRollbackByBroker
    * @exception ETransactionFailure
    * @exception ENetworkFailure
    * @exception ESecurityPolicyViolation
    * @exception EGeneralException
    */
   public void endWork ()
      throws ENotInTransaction, EUnusableConnection, EUnknownTransaction,
		 ETransactionRollbackByBroker, ETransactionFailure, ENetworkFailure,
		 ESecurityPolicyViolation, EGeneralException
   {
      endWork (false);
   }

   /**
    * Finishes the current work and closes a transaction.
    * <p>
    * 
    * @param doNew
    *           If it is <code>true</code> then a new transaction will be
    *           started. If it is <code>false</code> then a transaction will
    *           finish.
    * 
    * @exception ENotInTransaction
    * @exception EUnusableConnection
    * @exception EUnknownTransaction
    * @exception ETransactionRollbackByBroker
    * @exception ETransactionFailure
    * @exception ENetworkFailure
    * @exception ESecurityPolicyViolation
    * @exception EGeneralException
    */
   public synchronized void endWork (boolean doNew)
      throws ENotInTransaction, EUnusableConnection, EUnknownTransaction,
		 ETransactionRollbackByBroker, ETransactionFailure, ENetworkFailure,
		 ESecurityPolicyViolation, EGeneralException
   {
      Message request;
      Message reply;
      int type;
      int newtran = 0;
      int transaction = 0;
      String open_failed = prAccessor.getString("STR135");
      String rb_bybroker = prAccessor.getString("STR136");

      if (connection.isClosed())
         throw new EUnusableConnection ();

      switch (transactionState)
      {
         case IDLE_STATE:
            throw new ENotInTransaction (prAccessor.getString("STR132"));

         // No broker transaction exists yet in these states, so commit only returns to IDLE_STATE
         // without any network call.
         case BEGIN_PENDING_STATE:
         case PREPARE_PENDING_STATE:
            transactionState = IDLE_STATE;
            break;

         case IN_TRANSACTION_STATE:
         case PREPARED_STATE:
            try
            {
               request = new Message (connection.getAdminPrefix() + ".commitTransaction");

               request.writeInt (transactionId);
               if (doNew)
                  request.writeBoolean (true);
               else
                  request.writeBoolean (false);
               
               reply = request(request);

               type = reply.readShort ();
               switch (type)
               {
                  // On success with doNew the broker's reply carries the id of the new
                  // transaction. It is applied only after the envelope and solicitation cleanup
                  // below.
                  case SessionConfig.TXN_SUCCESS:
                     transactionState = IDLE_STATE;
                     if (doNew)
                     {
                        transaction = reply.readInt ();
                        newtran = 1;
                     }
                     break;

                  // Reply code 3 leaves transactionState unchanged, so the caller can still retry
                  // or roll back.
                  case SessionConfig.TXN_SEQ_ERR:
                     throw new ETransactionFailure (125, rb_bybroker);

                  // Code 2 for a prepared transaction means the broker no longer knows it, which
                  // gives EUnknownTransaction. In any other state it falls through to the
                  // broker-rollback handling of code 4.
                  case SessionConfig.TXN_NOT_FOUND:
                     if (transactionState == PREPARED_STATE)
                     {
                        transactionState = IDLE_STATE;
                        throw new EUnknownTransaction ("");
                     }
                     // falls through

                  case SessionConfig.TXN_ABORT:
                     transactionState = IDLE_STATE;
                     throw new ETransactionRollbackByBroker ("");
                     
                  // Code 6 leaves the state unchanged and reports an access violation on the
                  // transaction.
                  case SessionConfig.TXN_ACC_VIOL:
                     throw new ETransactionFailure(158, SessionConfig.ERRMSG_TXN_ACC_VIOL);

                  default:
                     throw new ETransactionFailure (124, open_failed);
               }
            }
            catch (ENoSubscribersFound exc)
            {
               throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
            }
            catch (EGeneralException e)
            {
               throw e;
            }
            catch (IOException e)
            {
               throw new ETransactionFailure (124, open_failed);
            }
      }

      // This is reached only after a successful commit or a pending-state reset. Any exception
      // above skips it, so the envelopes and solicitations are kept for a rollback.
      solicitations.removeAllElements ();

      synchronized (transactionEnvelopes)
      {
         for (int i = 0; i < transactionEnvelopes.m_count; i++)
            ((Envelope) transactionEnvelopes.m_data[i]).acknowledgeGuarantee (connection, false, true);
         // Setting m_count to 0 empties the FastVector without reallocating it; the old references
         // stay in m_data until they are overwritten.
         transactionEnvelopes.m_count = 0;
      }

      // The new transaction is installed only after cleanup, so the envelopes of the old
      // transaction are never counted in the new one.
      if (newtran != 0)
      {
         transactionId = transaction;
         transactionState = IN_TRANSACTION_STATE;
      }
   }

   /**
    * Returns the connection object of this session.
    */
   public Connection getConnection()
   {
      return connection;
   }

   /**
    * Gets the information about guaranteed messages allowance.
    * <p>
    * 
    * @param subject
    *           A destination.
    * @return <code>true</code> if guaranteed messages allowed or
    *         <code>false</code> if guaranteed messages denied.
    */
   public boolean isGuaranteedAllowed (String subject)
   {
      return checkOperationAllowed ("GUARANTEE", subject);
   }

   /**
    * Gets information of transaction scope.
    * <p>
    * 
    * @return <code>true</code> if the session is in transaction scope or
    *         <code>false</code> if not.
    */
   public boolean isInWorkScope ()
   {
      // Pending states count as in scope even before the broker has assigned a transaction id.
      return (transactionState != IDLE_STATE);
   }

   /**
    * Gets the information about permission for current user to perform an operation on a
    * subject.
    * <p>
    * 
    * @param permission
    *           Permission which has to be checked.
    * @param subject
    *           Subject on which the permission has to be applied.
    * @return <code>Boolean</code> value. <code>true</code> if permision
    *         is allowed on specified subject and <code>false</code> if not.
    */
   private boolean checkOperationAllowed (String permission, String subject)
   {
      boolean rc = false;

      // Any failure, including a closed or disconnected connection, a null or empty subject, or an
      // exception in the request, gives false, which means denied.
      if (!connection.isClosed()
            && connection.isConnected()
            && subject != null
            && subject.compareTo ("") != 0)
      {
         try
         {
            Message reply, request = new Message (connection.getAdminPrefix() + "." + "isOperationAllowed");
            request.writeUTF (permission);
            request.writeUTF (subject);
            reply = request(request);
            rc = reply.readBoolean ();
         }
         catch (Exception e)
         {
         }
      }

      return rc;
   }

   /**
    * Gets the information about permission to publish on a subject for the current user.
    * <p>
    * 
    * @param subject
    *           Subject for which current user authorization has to be cheked.
    * @return <code>true</code> if current user has the permission to publish
    *         on the subject or <code>false</code> if the permission denied.
    */
   public boolean isPublishAllowed (String subject)
   {
      return checkOperationAllowed ("PUBLISH", subject);
   }

   /**
    * Gets the information about permission to subscribe on a subject for the
    * current user.
    * <p>
    * 
    * @param subject Subject for which current user authorization has to be
    *            cheked.
    * @return <code>true</code> if current user has the permission to
    *         subscribe on the subject or <code>false</code> if the
    *         permission denied.
    */
   public boolean isSubscribeAllowed (String subject)
   {
      return checkOperationAllowed ("SUBSCRIBE", subject);
   }

   /**
    * Prepare work for commit phase of a two phase commit.
    * 
    * @param globalTransactionId
    *           A client-supplied id.
    * @return <code>true</code> if the MQ Broker was able to prepare the transaction 
    *         successfully.
    */
   public boolean prepareWork (String globalTransactionId)
      throws ENotInTransaction, ETransactionAlreadyPrepared, ETransactionRollbackByBroker,
		 EUnusableConnection, ETransactionFailure, ENetworkFailure,
		 ESecurityPolicyViolation, EGeneralException
   {
      Message request;
      Message reply;
      int type;
      String open_failed = prAccessor.getString ("STR133");
      String rb_bybroker = prAccessor.getString ("STR134");

      if (connection.isClosed())
         throw new EUnusableConnection ();

      switch (transactionState)
      {
         case IDLE_STATE:
            throw new ENotInTransaction (prAccessor.getString ("STR132"));

         // A begin that never reached the broker moves to PREPARE_PENDING_STATE, so later
         // transactional work is refused, and commit or rollback only resets the state.
         case BEGIN_PENDING_STATE:
            transactionState = PREPARE_PENDING_STATE;
            break;

         case IN_TRANSACTION_STATE:
            try
            {
               request = new Message (connection.getAdminPrefix() + ".prepareTransaction");
               request.writeInt (transactionId);
               // The global id is written after the broker transaction id; a null
               // globalTransactionId reaches writeUTF unchanged.
               request.writeUTF (globalTransactionId);
               reply = request(request);

               type = reply.readShort ();
               switch (type)
               {
                  case SessionConfig.TXN_SUCCESS:
                     transactionState = PREPARED_STATE;
                     break;

                  case SessionConfig.TXN_SEQ_ERR:
                     throw new ETransactionFailure (125, rb_bybroker);

                  case SessionConfig.TXN_NOT_FOUND:
                  case SessionConfig.TXN_ABORT:
                     transactionState = IDLE_STATE;
                     throw new ETransactionRollbackByBroker ("");
                     
                  case SessionConfig.TXN_ACC_VIOL:
                	  throw new ETransactionFailure(158, SessionConfig.ERRMSG_TXN_ACC_VIOL);

                  default:
                     throw new ETransactionFailure (124, open_failed);
               }
            }
            catch (ENoSubscribersFound exc1)
            {
               throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
            }
            catch (EGeneralException e)
            {
               throw e;
            }
            catch (IOException e)
            {
               throw new ETransactionFailure (124, open_failed);
            }
            break;

         case PREPARE_PENDING_STATE:
         case PREPARED_STATE:
            throw new ETransactionAlreadyPrepared ("");
      }

      // Every path that reaches this line has either prepared or moved to PREPARE_PENDING_STATE;
      // every failure throws, so false is never returned.
      return true;
   }

   /**
    * Publishes a message to its subjects, used and delivered via this 
    * <code>Session</code>.
    * 
    * @param envelope
    *           The envelope is used for message publishing.
    * 
    * @exception EEmptyEnvelope
    * @exception ENetworkFailure
    * @exception EParameterIsNull
    * @exception ESecurityPolicyViolation 
    * @exception ESubjectNotSet
    * @exception ETransactionFailure
    * @exception EGeneralException
    */
   public void publish (Envelope envelope)
      throws EParameterIsNull, EEmptyEnvelope, ESubjectNotSet, ENetworkFailure, 
   	  ESecurityPolicyViolation, ETransactionFailure, EGeneralException
   {
      if (envelope == null)
         throw new EParameterIsNull("envelope");

      if (!connection.isConnected())
         throw new ENotConnected();

      IMessage message = envelope.getMessage ();

      if (message == null)
         throw new EEmptyEnvelope ();

      if (!message.isSubjectSet ())
         throw new ESubjectNotSet ();

      publish (envelope, SYNC, false);
   }

   /**
    * Publishes a message to its subjects, used and delivered via this 
    * <code>Session</code>.
    * 
    * @param envelope
    *           The envelope is used for message publishing.
    * @param timeout
    *           Timeout of the method.
    * @param wantPublication
    *           If it's <code>true</code> then a publication handle created.
    *           This type of object is used to trace the status of the publication.
    *           If it's <code>false</code> then no publication handle created.
    * @return
    *           <code>Publication</code> object or <code>null</code> if
    *           <code>wantPublication</code> is <code>false</code>.         
    * 
    * @exception EEmptyEnvelope
    * @exception ENetworkFailure
    * @exception EParameterIsNull
    * @exception ESecurityPolicyViolation 
    * @exception ESubjectNotSet
    * @exception ETimeout
    * @exception ETransactionFailure
    * @exception EGeneralException
    */
   public Publication publish (
      Envelope envelope, 
      int timeout, boolean wantPublication)
         throws EParameterIsNull, EEmptyEnvelope, ESubjectNotSet, ETimeout, 
         ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure, EGeneralException
   {
      if (envelope == null)
         throw new EParameterIsNull("envelope");

      if (!connection.isConnected())
         throw new ENotConnected();

      IMessage message = envelope.getMessage ();

      if (message == null)
         throw new EEmptyEnvelope ();

      if (!message.isSubjectSet ())
         throw new ESubjectNotSet ();

      envelope.setTimestamp (System.currentTimeMillis());

      // The timestamp is set on the caller's envelope before cloning, so both the caller and the
      // copy carry it. Only the clone is reset and published.
      envelope = (Envelope) envelope.clone ();

      envelope.reset ();

      return publishInternal (envelope, timeout, wantPublication, false);

   }

   /**
    * Publishes a message to its subjects, used and delivered via this 
    * <code>Session</code>.
    * 
    * @param message
    *           The message is placed into a {@link Envelope} object which is publised via
    *           this <code>Session</code></i>.
    * 
    * @exception EParameterIsNull
    * @exception ESubjectNotSet
    * @exception ENetworkFailure
    * @exception ESecurityPolicyViolation 
    * @exception ETransactionFailure
    * @exception EGeneralException
    */
   public void publish (IMessage message)
      throws EParameterIsNull, ESubjectNotSet, ENetworkFailure, ESecurityPolicyViolation, 
	  ETransactionFailure, EGeneralException
   {
      if (message == null)
         throw new EParameterIsNull (SessionConfig.PARAM_IS_NULL);

      if (!connection.isConnected()) 
         throw new ENotConnected();

      if (!message.isSubjectSet ())
         throw new ESubjectNotSet ();

      publish (message, SYNC, false);
   }

   /**
    * Publishes a message to its subjects, used and delivered via this  
    * <code>Session</code>.
    * 
    * @param message
    *           The message is placed into a {@link Envelope} object which is publised via
    *           this <code>Session</code></i>.
    * @param timeout
    *           Timeout of the method.
    * @param wantPublication
    *           If it's <code>true</code> then a publication handle created.
    *           This type of object is used to trace the status of the publication.
    *           If it's <code>false</code> then no publication handle created.
    * @return
    *           <code>Publication</code> object or <code>null</code> if
    *           <code>wantPublication</code> is <code>false</code>.         
    * 
    * @exception EParameterIsNull
    * @exception ESubjectNotSet
    * @exception ETimeout
    * @exception ENetworkFailure
    * @exception ESecurityPolicyViolation 
    * @exception ETransactionFailure
    * @exception EGeneralException
    */
   public Publication publish (
      IMessage message, 
      int timeout, boolean wantPublication)
         throws EParameterIsNull, ESubjectNotSet, ETimeout, ENetworkFailure, 
	  ESecurityPolicyViolation, ETransactionFailure, EGeneralException
   {

      if (message == null)
         throw new EParameterIsNull ("message");

      if (!connection.isConnected())
         throw new ENotConnected();

      if (!message.isSubjectSet ())
         throw new ESubjectNotSet ();

      Subject subject = connection.getSubjectTree ().getSubjectNode (message.getSubject ());
      Label pubLabel = subject.getPublishLabel ();
      Envelope envelope = new Envelope (message, pubLabel);
      envelope.reset ();

      return publishInternal (envelope, timeout, wantPublication, false);

   }

   /**
    * Publishes an envelope to its subjects.
    * <p>
    * 
    * @param envelope
    *           The <code>Enevelope</code> which is being published.
    * @param timeout 
    *           Timeout of the method in seconds.<br>
    * @exception EInterrupted
    * @exception ETimeout
    * @exception ENoSubscribersFound
    * @exception ENetworkFailure
    * @exception ESecurityPolicyViolation
    * @exception ETransactionFailure
    * @exception EGeneralException
    */
   public Publication publishInternal (
      Envelope envelope, 
      int timeout, boolean waitForCompletion, boolean receiveReplies)
         throws EInterrupted, ETimeout, ENoSubscribersFound, ENetworkFailure, 
         ESecurityPolicyViolation, ETransactionFailure, EGeneralException
   {
      long tracking;
      Publication pub;

      // a timed publication is wrapped into a timedPublish admin message
      try
      {
         Date publishTime;
         
         // A publish time turns the envelope into an admin timedPublish message. It carries the
         // time in milliseconds followed by the whole serialized original envelope. The envelope
         // is then reset so it is sent as the new message.
         if ((publishTime = envelope.getLabel().getPublishTime()) != null) {
            Message result = new Message(connection.getAdminPrefix() + ".timedPublish");
            result.writeLong(publishTime.getTime());
            envelope.serialize(result);
            envelope.setMessage(result);
            envelope.reset ();  
         }
      }
      catch (IOException e)
      {
         throw new ENetworkFailure(151, e.toString());
      }

      // Only ordinary publishes take part in transactions. A pending begin is resolved here, and
      // in IDLE_STATE the envelope is sent untagged.
      if (!receiveReplies) // internal publish() method call
      {
         switch (transactionState)
         {
            case BEGIN_PENDING_STATE:
               startTransaction ();
               envelope.setTxn (transactionId);
               break;

            case IN_TRANSACTION_STATE:
               envelope.setTxn (transactionId);
               break;

            case PREPARE_PENDING_STATE:
            case PREPARED_STATE:
               throw new ETransactionAlreadyPrepared ("");
         }
      }

      // Fire-and-forget path: when the call is asynchronous and no handle is wanted, no tracking
      // is allocated and the method returns null.
      if (timeout == ASYNC && !waitForCompletion)
      {
         connection.send(envelope);
         return null;
      }

      // A tracking number and a registered Publication are needed for every path except
      // fire-and-forget, because the broker's confirmation is matched back by this tracking.
      tracking = connection.nextTracking();

      envelope.setGuarTracking (tracking);
      pub = new Publication (connection, envelope);

      // Registration happens before send, so a confirmation cannot arrive before its Publication
      // exists. Every send failure below unregisters it again, so a failed send leaves no entry
      // behind.
      connection.registerPublication(tracking, pub);

      switch (timeout)
      {
         case SYNC:
            try
            {
               connection.send(envelope);
            }
            catch (EGeneralException e)
            {
               connection.unregisterPublication(tracking);
               throw e;
            }

            pub.join ();
            break;

         case ASYNC:
            try
            {
               connection.send(envelope);
            }
            catch (EGeneralException e)
            {
               connection.unregisterPublication(tracking);
               throw e;
            }

            break;

         default:
            // timeout is in seconds. start is an absolute deadline, so the join below gets only
            // what is left after sendWithTimeout returns. For example, timeout 3 with a 500 ms
            // send leaves 2500 ms.
            long timer = timeout * 1000L;
            long start = System.currentTimeMillis () + timer;
            try
            {
               connection.sendWithTimeout(envelope, timer);
            }
            catch (EGeneralException e)
            {
               connection.unregisterPublication(tracking);
               throw e;
            }

            pub.joinMillis (start - System.currentTimeMillis ());
            break;
      }

      // Status -3 is turned into EIntegrityCompromised. This check runs even for an ASYNC publish
      // whose handle was requested.
      if (pub.getStatus () == Job.ERROR_INTEGRITY_FAILED)
         throw new EIntegrityCompromised ();

      // A Publication handle is returned only when the caller asked for one; a SYNC publish
      // without that request has still been joined above.
      return waitForCompletion?pub:null;
   }

   /**
    * Sends a reply synchronously to a request envelope.
    * <p>
    * 
    * @param reply
    *           An envelope which bears a reply message to be sent to a
    *           requestor.
    * @param request
    *           A received envelope for which a reply is being sent.
    * @exception EEmptyEnvelope
    * @exception EEnvelopeIsNotRequest
    * @exception ENetworkFailure
    * @exception ESecurityPolicyViolation
    * @exception ETransactionFailure
    * @exception EGeneralException
    */
   public void reply (
      Envelope reply, 
      Envelope request)
         throws EEmptyEnvelope, EEnvelopeIsNotRequest, ENetworkFailure, ESecurityPolicyViolation, 
         ETransactionFailure, EGeneralException
   {
      if (!connection.isConnected())
         throw new ENotConnected();

      if (reply.getMessage () == null)
         throw new EEmptyEnvelope ();

      reply.setTimestamp (System.currentTimeMillis());

      // The reply is cloned, and its label cloned as well, so setReply on the copy never changes
      // the caller's envelope or label.
      Envelope copy = (Envelope) reply.clone ();

      // the copy gets its own clone of the original label
      if (reply.getLabel() != null)
         copy.setLabel((Label) reply.getLabel().clone());

      publishReply (copy, request, SYNC, false);
   }

   /**
    * Sends a reply asynchronously to an envelope.
    * <p>
    * 
    * @param reply
    *           An envelope which bears a reply message to be sent to a
    *           requestor.
    * @param request
    *           A received envelope for which a reply is being sent.
    * @param wantPublication
    *           If it's <code>true</code> then a publication handle created.
    *           This type of object is used to trace the status of the publication.
    *           If it's <code>false</code> then no publication handle created.           
    * @exception EEmptyEnvelope 
    * @exception EEnvelopeIsNotRequest 
    * @exception ENetworkFailure
    * @exception ESecurityPolicyViolation
    * @exception ETransactionFailure
    * @exception EGeneralException
    * @return
    *           <code>Publication</code> object or <code>null</code> if
    *           <code>wantPublication</code> is <code>false</code>.         
    */
   public Publication reply (
      Envelope reply, 
      Envelope request, boolean wantPublication)
         throws EEmptyEnvelope, EEnvelopeIsNotRequest, ENetworkFailure, ESecurityPolicyViolation, 
         ETransactionFailure, EGeneralException
   {
      if (!connection.isConnected())
         throw new ENotConnected();

      if (!request.isRequest ())
         throw new EEnvelopeIsNotRequest ();

      reply.setTimestamp (System.currentTimeMillis());
      Envelope copy = (Envelope) reply.clone();
      if (reply.getLabel() != null)
         copy.setLabel((Label) reply.getLabel().clone());

      return publishReply (copy, request, ASYNC, wantPublication);
   }

   /**
    * Sends a reply synchronously to an envelope.
    * <p>
    * 
    * @param response
    *           A reply message to be sent to a requestor.
    * @param request
    *           A received envelope for which a reply is being sent.
    * @exception EParameterIsNull
    * @exception EEnvelopeIsNotRequest
    * @exception ENetworkFailure
    * @exception ESecurityPolicyViolation
    * @exception ETransactionFailure
    * @exception EGeneralException
    */
   public void reply (
      IMessage response, 
      Envelope request)
         throws EParameterIsNull, EEnvelopeIsNotRequest, ENetworkFailure, ESecurityPolicyViolation, 
         ETransactionFailure, EGeneralException
   {
      if (!connection.isConnected())
         throw new ENotConnected();

      if (!request.isRequest ())
         throw new EEnvelopeIsNotRequest ();

      if (response == null)
         throw new EParameterIsNull ("reply.responseMessage");

      // The reply reuses a clone of the request's label, so it is delivered with the request's
      // label settings.
      publishReply (
         new Envelope (response, (Label) request.getLabel().clone ()), 
         request, SYNC, false);
   }

   /**
    * Sends a reply asynchronously to an envelope.
    * <p>
    * 
    * @param response 
    *           A reply message to be sent to a requestor.
    * @param request
    *           A received envelope for which a reply is being sent.
    * @param wantPublication
    *           If it's <code>true</code> then a publication handle created.
    *           This type of object is used to trace the status of the publication.
    *           If it's <code>false</code> then no publication handle created.
    * @exception EEnvelopeIsNotRequest
    * @exception ENetworkFailure
    * @exception ESecurityPolicyViolation
    * @exception ETransactionFailure
    * @exception EGeneralException
    * @return
    *           <code>Publication</code> object or <code>null</code> if
    *           <code>wantPublication</code> is <code>false</code>.         
    */
   public Publication reply (
      IMessage response, 
      Envelope request, boolean wantPublication)
         throws EEnvelopeIsNotRequest, ENetworkFailure, ESecurityPolicyViolation, 
         ETransactionFailure, EGeneralException
   {
      if (!connection.isConnected())
         throw new ENotConnected();

      return publishReply (
         new Envelope (response, (Label) request.getLabel().clone ()), 
         request, ASYNC, wantPublication);
   }

   /**
    * Publishes a reply to a request envelope.
    * <p>
    * 
    * @param reply
    *           An envelope with reply message which has to be published.
    * @param request
    *           A request envelope for which a reply is being published.
    * @param timeout
    *           Timeout of the method in seconds.
    * @param wantPublication
    *           If it's <code>true</code> then a publication handle created.
    *           This type of object is used to trace the status of the publication.
    *           If it's <code>false</code> then no publication handle created.    
    * @exception EEnvelopeIsNotRequest
    * @exception ETimeout
    * @exception EInterrupted
    * @exception ENetworkFailure
    * @exception ESecurityPolicyViolation
    * @exception ETransactionFailure
    * @exception EGeneralException
    * @return
    *           <code>Publication</code> object or <code>null</code> if
    *           <code>wantPublication</code> is <code>false</code>.  
    */
   private Publication publishReply (
      Envelope reply, 
      Envelope request, 
      int timeout, boolean wantPublication)
         throws EEnvelopeIsNotRequest, ETimeout, EInterrupted, ENetworkFailure, ESecurityPolicyViolation, 
         ETransactionFailure, EGeneralException
   {
      reply.reset ();
      // reset runs before setReply, so the reply addressing is not cleared by reset.
      reply.setReply (request);

      return publishInternal (reply, timeout, wantPublication, false);
   }

   /**
    * Synchronously sends a request.
    * <p>
    * 
    * @param request
    *           A request envelope, containing a message to be sent.
    * @exception EEmptyEnvelope
    * @exception ESubjectNotSet
    * @exception ENoSubscribersFound 
    * @exception ENetworkFailure
    * @exception ESecurityPolicyViolation
    * @exception EMessageTypeMismatch
    * @exception EGeneralException
    * @return A reply message.
    */
   public Message request(
      Envelope request)
         throws EEmptyEnvelope, ESubjectNotSet, ENoSubscribersFound, ENetworkFailure, ESecurityPolicyViolation, 
         EMessageTypeMismatch, EGeneralException
   {
      if (!connection.isConnected())
         throw new ENotConnected();

      IMessage msg = request.getMessage ();

      if (msg == null)
         throw new EEmptyEnvelope ();

      if (!msg.isSubjectSet ())
         throw new ESubjectNotSet ();

      return request (request, SYNC);
   }

   /**
    * Synchronously sends a request.
    * <p>
    * 
    * @param request
    *           A request envelope, containing a message to be sent.
    * @param timeout 
    *           Timeout in seconds to wait for the reply.<br>
    *           If it is {@link #SYNC} or {@link #ASYNC}, this method waits
    *           until a reply is received or an error occurs.
    * @exception EEmptyEnvelope
    * @exception ESubjectNotSet
    * @exception ENoSubscribersFound 
    * @exception ETimeout
    * @exception ENetworkFailure
    * @exception ESecurityPolicyViolation
    * @exception EMessageTypeMismatch
    * @exception EGeneralException
    * @return A reply message.
    */
   public Message request(
      Envelope request, 
      int timeout)
         throws EEmptyEnvelope, ESubjectNotSet, ENoSubscribersFound, ETimeout, ENetworkFailure, ESecurityPolicyViolation, 
         EMessageTypeMismatch, EGeneralException
   {
      if (!connection.isConnected())
         throw new ENotConnected();

      IMessage msg = request.getMessage ();

      if (msg == null)
         throw new EEmptyEnvelope ();

      if (!msg.isSubjectSet ())
         throw new ESubjectNotSet ();

      if (SessionConfig.DEBUG)
      {
         System.out.println ("request: " + request.toString ());
      }

      request.setTimestamp (System.currentTimeMillis ());

      request = (Envelope) request.clone ();

      return (Message) sendRequest (request, timeout);
   }

   /**
    * Synchronously sends a request
    * <p>
    * 
    * @param request 
    *           Message to be sent.
    * @exception ESubjectNotSet
    * @exception ENoSubscribersFound
    * @exception EMessageTypeMismatch
    * @exception ENetworkFailure
    * @exception ESecurityPolicyViolation
    * @exception EGeneralException
    * @return A reply message.
    */
   public Message request(
      IMessage request)
         throws ESubjectNotSet, ENoSubscribersFound, ENetworkFailure, ESecurityPolicyViolation, EMessageTypeMismatch, 
         EGeneralException
   {
      if (!connection.isConnected())
         throw new ENotConnected();

      if (!request.isSubjectSet ())
         throw new ESubjectNotSet ();

      return request (request, SYNC);
   }

   /**
    * Synchronously sends a request, waits only for the specified amount of
    * time.
    * <p>
    * 
    * @param request
    *           Message to be sent.
    * @param timeout 
    *           Timeout in seconds to wait for the reply.<br>
    *           If it is {@link #SYNC} or {@link #ASYNC}, this method waits
    *           until a reply is received or an error occurs.
    * @exception ESubjectNotSet
    * @exception ENoSubscribersFound
    * @exception ETimeout
    * @exception ENetworkFailure
    * @exception ESecurityPolicyViolation
    * @exception EMessageTypeMismatch
    * @exception EGeneralException
    * @return A reply message.
    */
   public Message request(
      IMessage request, 
      int timeout)
         throws ESubjectNotSet, ENoSubscribersFound, ETimeout, ENetworkFailure, ESecurityPolicyViolation, EMessageTypeMismatch, 
         EGeneralException
   {
      if (!connection.isConnected())
         throw new ENotConnected();

      if (!request.isSubjectSet ())
         throw new ESubjectNotSet ();

      Subject subject = connection.getSubjectTree ().getSubjectNode (request.getSubject ());
      Label pubLabel = subject.getPublishLabel ();

      return (Message) sendRequest (new Envelope (request, pubLabel), timeout);
   }

   /**
    * 
    * Synchronously sends a request as administrator, waits only for the
    * specified amount of time.
    * 
    * @param request
    *           Message to be sent.
    * @param timeout
    *           Timeout in seconds to wait for the reply.<br>
    *           If it is {@link #SYNC} or {@link #ASYNC}, this method waits
    *           until a reply is received or an error occurs.
    * @exception ESubjectNotSet
    * @exception ENoSubscribersFound
    * @exception ETimeout
    * @exception ENetworkFailure
    * @exception ESecurityPolicyViolation
    * @exception EMessageTypeMismatch
    * @exception EGeneralException
    * @return A reply message.
    */
   public Message requestAdmin (
      IMessage request, 
      int timeout)
         throws ESubjectNotSet, ENoSubscribersFound, ETimeout, ENetworkFailure, ESecurityPolicyViolation, 
         EMessageTypeMismatch, EGeneralException
   {
      if (!connection.isConnected())
         throw new ENotConnected();

      if (!request.isSubjectSet ())
         throw new ESubjectNotSet ();

      Subject subject = connection.getSubjectTree ().getSubjectNode (request.getSubject ());
      Label pubLabel = (Label) subject.getPublishLabel ().clone ();
      Envelope env;

      env = new Envelope (request, pubLabel);

      // The admin request is sent at priority 12 on a cloned label, so the subject's shared
      // publish label is not changed.
      env.getLabel ().setPriority (Mgram.MAX_PRIORITY);

      return (Message) sendRequest (env, timeout);
   }

   /**
    * Synchronously sends a request.
    * <p>
    * 
    * @param request
    *           Envelope to be sent.
    * @exception EEmptyEnvelope
    * @exception ESubjectNotSet
    * @exception ENoSubscribersFound
    * @exception ENetworkFailure
    * @exception ESecurityPolicyViolation
    * @exception EGeneralException
    * @return A reply envelope.
    */
   public Envelope requestEnvelope (
      Envelope request)
         throws EEmptyEnvelope, ESubjectNotSet, ENoSubscribersFound, ENetworkFailure, ESecurityPolicyViolation, 
         EGeneralException
   {
      if (!connection.isConnected())
         throw new ENotConnected();

      IMessage msg = request.getMessage ();

      if (msg == null)
         throw new EEmptyEnvelope ();

      if (!msg.isSubjectSet ())
         throw new ESubjectNotSet ();

      return requestEnvelope (request, SYNC);
   }

   /**
    * Synchronously sends a request.
    * <p>
    * 
    * @param toSend
    *           Envelope to be sent.
    * @param timeout 
    *           Timeout in seconds to wait for the reply.<br>
    *           If it is {@link #SYNC} or {@link #ASYNC}, this method waits
    *           until a reply is received or an error occurs.
    * @exception EEmptyEnvelope
    * @exception ESubjectNotSet
    * @exception ENoSubscribersFound
    * @exception ETimeout
    * @exception ENetworkFailure
    * @exception ESecurityPolicyViolation
    * @exception EGeneralException
    * @return A reply envelope.
    */
   public Envelope requestEnvelope (
      Envelope toSend, 
      int timeout)
         throws EEmptyEnvelope, ESubjectNotSet, ENoSubscribersFound, ETimeout, ENetworkFailure, ESecurityPolicyViolation, 
         EGeneralException
   {
      if (!connection.isConnected())
         throw new ENotConnected();

      IMessage msg = toSend.getMessage ();

      if (msg == null)
         throw new EEmptyEnvelope ();

      if (!msg.isSubjectSet ())
         throw new ESubjectNotSet ();

      if (SessionConfig.DEBUG)
      {
         System.out.println ("request: " + toSend.toString ());
      }

      toSend.setTimestamp (System.currentTimeMillis ());
      Envelope resp = (Envelope) toSend.clone ();
      // The reply message is wrapped in a fresh Envelope; the reply's own label is not kept.
      resp = new Envelope (sendRequest (resp, timeout));
      return resp;
   }

   /**
    * Synchronously sends a request.
    * <p>
    * 
    * @param request
    *           Message to be sent.
    * @exception ESubjectNotSet
    * @exception ENoSubscribersFound
    * @exception ENetworkFailure
    * @exception ESecurityPolicyViolation
    * @exception EGeneralException
    * @return A reply envelope.
    */
   public Envelope requestEnvelope (
      IMessage request)
         throws ESubjectNotSet, ENoSubscribersFound, ENetworkFailure, ESecurityPolicyViolation, 
         EGeneralException
   {
      if (!connection.isConnected())
         throw new ENotConnected();

      if (!request.isSubjectSet ())
         throw new ESubjectNotSet ();

      return requestEnvelope (request, SYNC);
   }

   /**
    * Synchronously sends a request, waits only for the specified amount of
    * time.
    * <p>
    * 
    * @param message
    *           Message to be sent.
    * @param timeout 
    *           Timeout in seconds to wait for the reply.<br>
    *           If it is {@link #SYNC} or {@link #ASYNC}, this method waits
    *           until a reply is received or an error occurs.
    * @exception ESubjectNotSet 
    * @exception ENoSubscribersFound
    * @exception ETimeout
    * @exception ENetworkFailure
    * @exception ESecurityPolicyViolation
    * @exception EGeneralException
    * @return A reply envelope.
    */
   public Envelope requestEnvelope (
      IMessage message, 
      int timeout)
         throws ESubjectNotSet, ENoSubscribersFound, ETimeout, ENetworkFailure, ESecurityPolicyViolation, 
         EGeneralException
   {
      if (!connection.isConnected())
         throw new ENotConnected();

      if (!message.isSubjectSet ())
         throw new ESubjectNotSet ();

      Subject subject = connection.getSubjectTree ().getSubjectNode (message.getSubject ());
      Label pubLabel = subject.getPublishLabel ();

      Envelope request = new Envelope (message, pubLabel);
      request = new Envelope (sendRequest (request, timeout));
      return request;
   }

   /**
    * Publishes a request and waits for its reply.
    * 
    * @param request
    *           A request envelope, containing a message to be sent.
    * @param timeout
    *           Timeout in seconds to wait for the reply.<br>
    *           If it is {@link #SYNC} or {@link #ASYNC}, this method waits
    *           until a reply is received or an error occurs.
    * @exception EInterrupted
    * @exception ETimeout
    * @exception ENoSubscribersFound
    * @exception ENetworkFailure
    * @exception ESecurityPolicyViolation
    * @exception EGeneralException
    * @return The reply message.
    */
   private IMessage sendRequest(
      Envelope request, 
      int timeout)
         throws ETimeout, EInterrupted, ENoSubscribersFound, ENetworkFailure, ESecurityPolicyViolation, 
         EGeneralException
   {
      EnvelopeJob requestJob;
      boolean doTimed;
      long start;
      long timer;

      request.reset ();

      requestJob = new EnvelopeJob();

      // The request is registered before it is published, so a reply that arrives quickly can
      // already be matched to requestJob through reqTrk.
      long reqTrk = connection.registerRequest(requestJob);

      request.setRequest ((int) reqTrk, connection.getClientAddr(), connection.getClientAddrSubject());

      // The reply priority is written onto the envelope's label. For envelopes created from a
      // message, that label is the subject's publish label itself and not a copy.
      request.getLabel().setReplyPriority (Mgram.HIGH_PRIORITY);

      // The non-short-circuit & evaluates both comparisons, but the result is the same as &&: only
      // a positive seconds value counts as timed. SYNC (-1) and ASYNC (0) both wait with no limit.
      doTimed = timeout != SYNC & timeout != ASYNC;

      if (doTimed)
         start = System.currentTimeMillis ();
      else
         start = 0L;

      // receiveReplies is true, so publishInternal skips the transaction switch. Requests,
      // including the admin transaction requests sent by this class, are never tagged with a
      // transaction id and never start a pending transaction.
      publishInternal(request, timeout, false, true);

      if (doTimed)
      {
         // The remaining wait is the whole budget minus the time the publish itself took. For
         // example, with timeout 5 and a publish taking 1200 ms, timer is 5000 - 1200 = 3800 ms.
         // If nothing is left, ETimeout is thrown before any wait.
         timer = timeout * 1000L - (System.currentTimeMillis () - start);
         if (timer <= 0L)
            throw new ETimeout (SessionConfig.REQ_TIMEOUT);

         requestJob.joinMillis (timer);
      }
      else
         requestJob.join ();

      return requestJob.getEnvelope().getMessage();
   }

   /**
    * Rolls back the current work and finishes a transaction.
    * This method has the same meaning as <code>rollbackWork(false)</code>.
    * <p>
    * 
    * @see #rollbackWork(boolean)
    * 
    * @exception ENotInTransaction There is no transaction in progress now.
    * @exception EUnusableConnection Connection was closed before.
    * @exception EUnknownTransaction Session could not find a given transaction.
    * @exception ETransactionFailure A misterious transaction failure occured.
    * @exception ENetworkFailure
    * @exception ESecurityPolicyViolation 
    * @exception EGeneralException
   */
   public void rollbackWork ()
         throws ENotInTransaction, EUnusableConnection, EUnknownTransaction, ETransactionFailure, ENetworkFailure, ESecurityPolicyViolation, 
         EGeneralException
   {
      rollbackWork(false);
   }

   /**
    * Rolls back the current work.
    * 
    * @param doNew If it is <code>true</code>, then a
    * new transaction will start. If it is <code>false</code>,
    * then a transaction will finish.
    * 
    * @exception ENotInTransaction There is no transaction in progress now.
    * @exception EUnusableConnection Connection was closed before.
    * @exception EUnknownTransaction Session could not find a given transaction.
    * @exception ETransactionFailure A misterious transaction failure occured.
    * @exception ENetworkFailure
    * @exception ESecurityPolicyViolation 
    * @exception EGeneralException
    */
   public synchronized void rollbackWork (
      boolean doNew)
         throws ENotInTransaction, EUnusableConnection, EUnknownTransaction, ETransactionFailure, ENetworkFailure, ESecurityPolicyViolation, 
         EGeneralException
   {
      Message request;
      Message reply;
      int type;
      int newtran = 0;
      int transaction = 0;
      String open_failed = prAccessor.getString ("STR131");

      if (connection.isClosed())
         throw new EUnusableConnection ();

      switch (transactionState)
      {
         case IDLE_STATE:
            throw new ENotInTransaction (prAccessor.getString ("STR132"));

         case BEGIN_PENDING_STATE:
         case PREPARE_PENDING_STATE:
            transactionState = IDLE_STATE;
            break;

         case IN_TRANSACTION_STATE:
         case PREPARED_STATE:
            try
            {
               request = new Message (connection.getAdminPrefix() + ".abortTransaction");
               request.writeInt (transactionId);

               if (doNew)
                  request.writeBoolean (true);
               else
                  request.writeBoolean (false);

               reply = request (request);

               type = reply.readShort ();
               switch (type)
               {
                  case SessionConfig.TXN_SUCCESS:
                     break;

                  case SessionConfig.TXN_SEQ_ERR:
                     throw new ETransactionFailure (125, prAccessor.getString ("STR132"));

                  // In an unprepared transaction, code 2 counts as a successful abort; in a
                  // prepared one it gives EUnknownTransaction.
                  case SessionConfig.TXN_NOT_FOUND:
                     if (transactionState != PREPARED_STATE)
                        break;

                     transactionState = IDLE_STATE;
                     throw new EUnknownTransaction ("");
                  case SessionConfig.TXN_ACC_VIOL:
                	  throw new ETransactionFailure(158, SessionConfig.ERRMSG_TXN_ACC_VIOL);
                     
                  default:
                     throw new ETransactionFailure (124, open_failed);
               }
               transactionState = IDLE_STATE;

               if (doNew)
               {
                  // The id read here is the id of the new transaction started by the broker.
                  transaction = reply.readInt ();
                  newtran = 1;
               }
            }
            catch (ENoSubscribersFound exc)
            {
               throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
            }
            catch (EGeneralException e)
            {
               throw e;
            }
            catch (IOException e)
            {
               throw new ETransactionFailure (124, open_failed);
            }
      }

      // Only solicitations made inside the transaction were recorded in solicitations, so only
      // those are cancelled.
      for (int i = 0; i < solicitations.size (); i++)
         ((Solicitation) solicitations.elementAt (i)).cancel ();

      solicitations.removeAllElements ();

      synchronized (transactionEnvelopes)
      {
         // The recorded envelopes are dropped without their local guarantee acknowledgement, so
         // those messages remain unacknowledged.
         transactionEnvelopes.m_count = 0;
      }

      if (newtran != 0)
      {
         transactionId = transaction;
         transactionState = IN_TRANSACTION_STATE;
      }
   }

   /**
    * Sets a solicitation for a request envelope.
    * <p>
    * 
    * @param request 
    *           Envelope with the message to be sent.
    * @param msgHandler
    *           Message handler.
    * @exception EEmptyEnvelope 
    * @exception ESubjectNotSet
    * @exception ENoSubscribersFound
    * @exception ENetworkFailure
    * @exception ESecurityPolicyViolation
    * @exception ETransactionFailure
    * @exception EGeneralException
    * @return Solicitation object.
    */
   public Solicitation solicit (
      Envelope request, 
      MessageHandler msgHandler)
         throws EEmptyEnvelope, ESubjectNotSet, ENoSubscribersFound, ENetworkFailure, ESecurityPolicyViolation, 
         ETransactionFailure, EGeneralException
   {
      if (!connection.isConnected())
         throw new ENotConnected();

      IMessage message = request.getMessage ();

      if (message == null)
         throw new EEmptyEnvelope ();

      if (!message.isSubjectSet ())
         throw new ESubjectNotSet ();

      request.setTimestamp (System.currentTimeMillis ());
      request = (Envelope) request.clone ();
      request.reset ();

      return solicitInternal (request, msgHandler, SYNC);
   }

   /**
    * Sets a solicitation for a message as a subject.
    * <p>
    * 
    * @param message 
    *           Message content based on which a notification has to be sent.
    * @param msgHandler
    *           Message handler.
    * @return Solicitation object.
    * @exception ESubjectNotSet
    * @exception ENoSubscribersFound
    * @exception ENetworkFailure
    * @exception ESecurityPolicyViolation
    * @exception ETransactionFailure
    * @exception EGeneralException
    */
   public Solicitation solicit (
      IMessage message, 
      MessageHandler msgHandler)
         throws ESubjectNotSet, ENoSubscribersFound, ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure, 
         EGeneralException
   {
      if (!connection.isConnected())
         throw new ENotConnected();

      if (!message.isSubjectSet ())
         throw new ESubjectNotSet ();

      return solicitInternal (createEnvelope (message), msgHandler, SYNC);
   }

   /**
    * Sets a solicitation.
    * <p>
    * 
    * @param request
    *           Envelope with the message to be sent.
    * @param msgHandler
    *           Message handler.
    * @param timeout
    *           Timeout of the publication.
    * @exception ESubjectNotSet 
    * @exception ENoSubscribersFound
    * @exception ENetworkFailure
    * @exception ESecurityPolicyViolation
    * @exception ETransactionFailure
    * @exception EGeneralException
    * @return Solicitation object.
    */
   protected Solicitation solicitInternal (
      Envelope request, 
      MessageHandler msgHandler, int timeout)
         throws EEmptyEnvelope, ESubjectNotSet, ENoSubscribersFound, ENetworkFailure, ESecurityPolicyViolation, 
         ETransactionFailure, EGeneralException
   {
      if (!connection.isConnected())
         throw new ENotConnected();

      IMessage message = request.getMessage ();

      if (message == null)
         throw new EEmptyEnvelope ();

      if (!message.isSubjectSet ())
         throw new ESubjectNotSet ();

      switch (transactionState)
      {
         case BEGIN_PENDING_STATE:
            startTransaction ();
            break;

         case PREPARE_PENDING_STATE:
         case PREPARED_STATE:
            throw new ETransactionAlreadyPrepared ("");
      }

      // The handler is added before the solicitation is created and published, so a reply cannot
      // arrive with no handler present.
      connection.addMessageHandler (msgHandler);

      Solicitation solicitation = connection.createSolicitation(request, msgHandler);

      // The solicitation's tracking is the request id the replies will carry back.
      request.setRequest (solicitation.getTracking(), connection.getClientAddr(), connection.getClientAddrSubject());

      // A solicitation is recorded only when a transaction is active, so that rollbackWork can
      // cancel it.
      if (transactionState == IN_TRANSACTION_STATE)
         solicitations.addElement (solicitation);

      try
      {
         publishInternal(request, timeout, false, false);
      }
      catch (EGeneralException e)
      {
         // A failed publish cancels the solicitation so no handler waits for replies that will
         // never come. A solicitation already added to solicitations stays in that list.
         solicitation.cancel ();
         throw e;
      }

      return solicitation;
   }

   /**
    * Private function: Start a transaction.
    * <p>
    * 
    * @exception ENetworkFailure
    * @exception ESecurityPolicyViolation
    * @exception ETransactionFailure
    * @exception EGeneralException
    */
   private void startTransaction()
      throws ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure, EGeneralException
   {
      try
      {
         // The beginTransaction reply starts with the new transaction id. The state changes only
         // after that id has been read, so a failure leaves the previous state in place.
         transactionId = request(new Message(connection.getAdminPrefix() + ".beginTransaction")).readInt();
         transactionState = IN_TRANSACTION_STATE;
      }
      catch (ENoSubscribersFound exc)
      {
         throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
      }
      catch (EGeneralException e)
      {
         throw e;
      }
      catch (IOException e)
      {
         throw new ETransactionFailure(126, SessionConfig.INVALID_BEG_TXN_REPLY);
      }
   }

   /**
    * Enqueues a subscription request and returns immediately.
    * <p>
    * 
    * @param exp_new
    *           A subscription expression.
    * @exception EInvalidSubjectSyntax 
    * @exception ENetworkFailure
    * @exception ESecurityPolicyViolation
    * @exception EGeneralException
    * 
    * @return A subscription object.
    */
   public Subscription submitSubscription (String exp_new)
      throws EInvalidSubjectSyntax, ENetworkFailure, ESecurityPolicyViolation, EGeneralException
   {
      if (exp_new == null || exp_new.equals(""))
         throw new EInvalidSubjectSyntax (prAccessor.getString("STR128"));

      if (!connection.isConnected())
         throw new ENotConnected();

      Subject subject = connection.getSubjectTree ().getSubjectNode (exp_new);

      return subscribeInternal(exp_new, subject.getDeliveryLabel ());
   }

   /**
    * Enqueues a subscription request and returns immediately.
    * <p>
    * 
    * @param exp_new 
    *           A subscription expression.
    * @param delivery_opts
    *           A {@link progress.message.zclient.Label}object constructed with desired delivery
    *           parameters.
    * @exception EInvalidSubjectSyntax 
    * @exception ENetworkFailure
    * @exception ESecurityPolicyViolation
    * @exception EGeneralException
    * @return A subscription object.
    */
   public Subscription submitSubscription (String exp_new, Label delivery_opts)
      throws EInvalidSubjectSyntax, ENetworkFailure, ESecurityPolicyViolation, EGeneralException
   {
      if (exp_new == null || exp_new.equals(""))
         throw new EInvalidSubjectSyntax (prAccessor.getString("STR128"));

      if (!connection.isConnected())
         throw new ENotConnected();

      return subscribeInternal(exp_new, delivery_opts);
   }

   /**
    * Enqueues a subscription request and returns immediately.
    * <p>
    * 
    * @param exp_new
    *           A subscription expression.
    * @param delivery_opts
    *           A {@link progress.message.zclient.Label}object constructed with desired delivery
    *           parameters.
    * @param expirationTime
    *           A date object which provides an expiration time for the
    *           subscription.
    * @exception EInvalidSubjectSyntax 
    * @exception ENetworkFailure
    * @exception ESecurityPolicyViolation
    * @exception EGeneralException
    * @return A subscription object.
    */
   public Subscription submitSubscription (String exp_new, Label delivery_opts, Date expirationTime)
      throws EInvalidSubjectSyntax, ENetworkFailure, ESecurityPolicyViolation, EGeneralException
   {
      if (exp_new == null || exp_new.equals(""))
         throw new EInvalidSubjectSyntax (prAccessor.getString("STR130"));

      if (!connection.isConnected())
         throw new ENotConnected();

      // delivery_opts is changed in place, so the caller's Label keeps this expiration afterwards.
      // The label must not be null.
      delivery_opts.setExpiration(expirationTime);

      return submitSubscription(exp_new, delivery_opts);
   }

   /**
    * Subscribes to a Subject given by a <code>Subject</code> expression.
    * <p>
    * 
    * @param subjectExpression 
    *           A subscription expression, which identifies Subjects to subscribe to.
    * @exception EInvalidSubjectSyntax 
    * @exception ENetworkFailure
    * @exception ESecurityPolicyViolation
    * @exception EGeneralException
    * @return A <code>Subscription</code> object.
    */
   public Subscription subscribe (String subjectExpression)
      throws EInvalidSubjectSyntax, ENetworkFailure, ESecurityPolicyViolation, EGeneralException
   {
      if (subjectExpression == null || subjectExpression.equals(""))
         throw new EInvalidSubjectSyntax (prAccessor.getString("STR128"));

      if (!connection.isConnected())
         throw new ENotConnected();

      Subject subject = connection.getSubjectTree ().getSubjectNode (subjectExpression);

      return subscribeInternal(subjectExpression, 
         subject.getDeliveryLabel());
   }
   
   /**
    * Subscribes to a Subject given by a <code>Subject expression</code>
    * using the specified <code>Label</code> object.
    * <p>
    * 
    * @param subjectExpression
    *           A subscription expression, which identifies Subjects to subscribe to.
    * @param label
    *           Label object specifies delivery rules.
    * @exception ENetworkFailure
    * @exception ESecurityPolicyViolation
    * @exception EGeneralException
    * @return A <code>Subscription</code> object.
    */
   Subscription subscribeInternal(String subjectExpression, Label label)
      throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException
   {
      Subscription subscription;

      // Creating the subscription and setting its label and status happen under the connection's
      // subscription lock, so unsubscribe never sees half-built subscriptions.
      synchronized (connection.getSubscriptionLock())
      {
         subscription = connection.createSubscription(subjectExpression);

         try
         {
            subscription.setDeliveryLabel(label);
            subscription.setStatus (Job.RUNNING);

            return subscription;
         }
         catch (EGeneralException e)
         {
            // The subscription is removed only when it reached status 3 before the failure; it is
            // first set back to status 0.
            if (subscription.getStatus () == Job.UNINITIALIZED)
            {
               subscription.setStatus (Job.SUCCESS);

               connection.removeSubscription(subjectExpression);
            }
            throw e;
         }
      }
   }

   /**
    * Unsubscribes to a Subject.
    * <p>
    * 
    * @param exp_open 
    *           An existing subscription expression.
    * @exception EParameterIsNull
    * @exception ENetworkFailure
    * @exception ESecurityPolicyViolation
    * @exception EGeneralException
    */
   public void unsubscribe (String exp_open)
      throws EParameterIsNull, ENetworkFailure, ESecurityPolicyViolation, EGeneralException
   {
      if (exp_open == null)
         throw new EParameterIsNull("subjectExp");

      if (!connection.isConnected())
         throw new ENotConnected();

      synchronized (connection.getSubscriptionLock())
      {
         // get Subscriptions container
         Subscription sub[] = connection.getSubscriptions(exp_open);

         // Every subscription matching the expression is cancelled while the lock is held.
         for (int i = 0; i < sub.length; i++)
            sub[i].unsubscribe (true);
      }
   }

   /**
    * Unsubscribes to a Subject.
    * <p>
    * 
    * @param subjectExpression
    *           An existing subscription expression.
    * @param wait
    *           Not used by this implementation.
    * @exception EParameterIsNull
    * @exception ENetworkFailure
    * @exception ESecurityPolicyViolation
    * @exception EGeneralException
    */
   public void unsubscribe (String subjectExpression, boolean wait)
      throws EParameterIsNull, ENetworkFailure, ESecurityPolicyViolation, EGeneralException
   {
      unsubscribe (subjectExpression);
   }
}
