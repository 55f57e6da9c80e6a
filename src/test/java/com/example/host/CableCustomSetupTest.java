/*
 * Checks that Cable sends its log lines and async work through a custom initializer, and that a
 * service proxy is cached together with its binder. RecordingInitializer writes each log line to
 * LOG as "level/tag: msg". It records each task name in POOL before starting a thread for it.
 */
package com.example.host;

import com.example.host.HostApp.Service;
import com.example.host.HostApp.ServiceImpl;
import com.iqiyi.cable.Cable;
import com.iqiyi.cable.CableInitializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Cable takes its log and pool once, so this class runs in a JVM of its own (pom.xml). */
@RunWith(RobolectricTestRunner.class)
public class CableCustomSetupTest {

    /**
     * Synchronized lists, because threads started by the pool add to them while the test thread
     * reads them.
     */
    private static final List<String> LOG = Collections.synchronizedList(new ArrayList<String>());
    private static final List<String> POOL = Collections.synchronizedList(new ArrayList<String>());

    private static class RecordingInitializer extends CableInitializer {

        @Override
        public ILog initLog() {
            return new ILog() {
                @Override
                public void d(String tag, String msg) {
                    LOG.add("D/" + tag + ": " + msg);
                }

                @Override
                public void w(String tag, String msg) {
                    LOG.add("W/" + tag + ": " + msg);
                }

                @Override
                public void e(String tag, String msg) {
                    LOG.add("E/" + tag + ": " + msg);
                }
            };
        }

        @Override
        public IThreadPool initThreadPool() {
            return new IThreadPool() {
                @Override
                public void execute(Runnable runnable, String name) {
                    POOL.add(name);
                    // Each task gets a new thread under the name Cable passes, which is the name
                    // POOL records.
                    new Thread(runnable, name).start();
                }
            };
        }

        @Override
        public boolean isDebug() {
            // Debug on, so LogUtils.d writes the "D/" lines the tests look for.
            return true;
        }
    }

    @Before
    public void startHost() {
        HostApp.start();
        // start leaves a plain CableInitializer in place (see CableStartTest), so init replaces it
        // before any call is made.
        Cable.init(RuntimeEnvironment.getApplication(), new RecordingInitializer());
    }

    @Test
    public void callsLogAndRunThroughTheInitializer() throws Exception {
        assertTrue(Cable.isDebug());
        AtomicReference<String> result = new AtomicReference<>();
        Cable.of(Service.class, ServiceImpl.class, HostApp.REMOTE)
                .greetLater("e", HostApp.into(result));
        assertEquals("hi e;", HostApp.await(result));
        // The async call ran through the pool under the name "Cable_invokeAsync".
        assertTrue(POOL.contains("Cable_invokeAsync"));
        // The debug line names the implementation class and the method.
        assertTrue(LOG.contains("D/Handler: invokeAsync " + ServiceImpl.class.getName() + ".greetLater"));
    }

    @Test
    public void syncCallsReachTheOtherProcessThroughOneBridge() {
        Service service = Cable.of(Service.class, ServiceImpl.class, HostApp.REMOTE);
        assertTrue(Proxy.isProxyClass(service.getClass()));
        assertEquals("hi f;hi f;", service.greet("f", 2));

        // Cleared so that only the second call's lines are checked.
        LOG.clear();
        // The same arguments give back the same proxy instance.
        assertSame(service, Cable.of(Service.class, ServiceImpl.class, HostApp.REMOTE));
        assertEquals("hi g;", service.greet("g", 1));
        // The second call takes its binder from the cache and does not query the provider again.
        assertFalse(LOG.contains("D/Handler: getBinderFromProvider"));
        assertTrue(LOG.contains("D/Handler: getBinderFromCache"));
    }
}
