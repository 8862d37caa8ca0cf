package com.zenvotro.sonicmq;

import com.zenvotro.gxo.GMS_MessageSelector;

import javax.jms.TopicSession;

/**
 * Shared static state for the package; the values start as null and are set elsewhere.
 */
public class SonicMQContext {

    /**
     * Null until assigned.
     */
    protected static String s_userID = null;

    /**
     * The default selector for stream publishers and subscribers.
     */
    protected static GMS_MessageSelector s_defaultSelector=null;

    /**
     * This holds the Session that is used to publish replies to synchronous
     * requests.
     */
    protected static TopicSession s_requestReplySession=null;

}
