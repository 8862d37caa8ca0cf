/*
 * Checks the naming tree that holds streams. Before each test a new ContextManager is installed
 * and a "streams" subcontext is created under a new initial context. The tests then bind names in
 * it and look them up. The first test shows that a bound stream comes back from lookup, and that
 * the collection itself can be found by name from another initial context. The second test shows
 * which binds are refused: a name already taken, and an object that is not a stream.
 */
package com.zenvotro.sonicmq;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GND_Collection;
import com.zenvotro.gxo.GXO_IllegalObjectException;
import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.naming.NamingException;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;

/**
 * X4: the naming tree as SonicMQTest builds and uses it.
 */
public class NamingTreeTest {

    private GND_Collection m_streams;

    @Before
    public void setUp() throws Exception {
        ContextManager.setContextManager(new ContextManager());
        m_streams = (GND_Collection) ((Context) new GND_InitialContext()).createSubcontext("streams");
    }

    @Test
    public void streamIsFoundOnceBound() throws Exception {
        // A dynamic proxy whose handler answers null to every call; the test only compares
        // identity, so no real stream is needed.
        GMS_Stream stream = (GMS_Stream) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {GMS_Stream.class}, (proxy, method, args) -> null);
        // Looking up a name that is not bound gives null instead of throwing.
        assertNull(m_streams.lookupXO("test"));
        m_streams.bindXO("test", stream);
        assertSame(stream, m_streams.lookupXO("test"));
        // assertSame shows that the lookup returns the very collection created in setUp, not a
        // copy.
        assertSame(m_streams, new GND_InitialContext().lookupXO("streams"));
    }

    @Test
    public void takenNamesAndOtherObjectsAreRefused() throws Exception {
        GND_Collection child = m_streams.createChildCollection("child");
        try {
            // The name is taken by a child collection, so the bind fails with NamingException even
            // when the object is that same child.
            m_streams.bindXO("child", child);
            fail();
        } catch (NamingException e) {
        }
        try {
            m_streams.createChildCollection("child");
            fail();
        } catch (NamingException e) {
        }
        try {
            // A String is not a stream, so it is refused with GXO_IllegalObjectException; the last
            // assertion checks that nothing was bound under "text".
            m_streams.bindXO("text", "not a stream");
            fail();
        } catch (GXO_IllegalObjectException e) {
        }
        assertSame(child, m_streams.lookupXO("child"));
        assertNull(m_streams.lookupXO("text"));
    }
}
