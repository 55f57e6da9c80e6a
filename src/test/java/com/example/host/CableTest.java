/*
 * Tests Cable in one JVM without the cross-process shadows. It covers calls in the caller's own
 * process, the thread that async callbacks run on, default values on failure, the classes Cable.of
 * rejects and provider URIs. Each test first creates the host's providers through HostApp.start.
 */
package com.example.host;

import android.net.Uri;
import android.os.Looper;

import com.example.host.HostApp.NowhereService;
import com.example.host.HostApp.Service;
import com.example.host.HostApp.ServiceImpl;
import com.iqiyi.cable.Cable;
import com.iqiyi.cable.CableInitializer;
import com.iqiyi.cable.CableProvider;
import com.iqiyi.cable.ICallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CableTest {

    @Before
    public void startHost() {
        HostApp.start();
    }

    @Test
    public void ownProcessGetsTheImplementation() {
        Service service = Cable.of(Service.class, ServiceImpl.class, HostApp.MAIN);
        // In its own process Cable.of gives an instance of the implementation class itself, not a
        // proxy.
        assertSame(ServiceImpl.class, service.getClass());
        assertEquals("hi a;", service.greet("a", 1));
    }

    @Test
    public void asyncResultReachesCallbackOnMainThread() throws Exception {
        final AtomicReference<Thread> thread = new AtomicReference<>();
        final AtomicReference<String> result = new AtomicReference<>();
        Cable.of(Service.class, ServiceImpl.class, HostApp.REMOTE)
                .greetLater("b", new ICallback<String>() {
                    @Override
                    public void callback(String greeting) {
                        thread.set(Thread.currentThread());
                        result.set(greeting);
                    }
                });
        // greetLater has returned but the callback has not run, because it is posted to the main
        // thread and runs only when await idles the main looper.
        assertNull(result.get());
        assertEquals("hi b;", HostApp.await(result));
        assertSame(Looper.getMainLooper().getThread(), thread.get());
    }

    @Test
    public void asyncResultStaysOnWorkerUnlessUiThreadAsked() throws Exception {
        // With callbackRunOnUIThread false, the callback runs on the thread that delivers the
        // result.
        Cable.init(RuntimeEnvironment.getApplication(), new CableInitializer() {
            @Override
            public boolean callbackRunOnUIThread() {
                return false;
            }
        });
        final AtomicReference<Thread> thread = new AtomicReference<>();
        final CountDownLatch called = new CountDownLatch(1);
        Cable.of(Service.class, ServiceImpl.class, HostApp.REMOTE)
                .greetLater("c", new ICallback<String>() {
                    @Override
                    public void callback(String greeting) {
                        thread.set(Thread.currentThread());
                        called.countDown();
                    }
                });
        // A latch is enough here, since the callback does not need the main looper to run.
        assertTrue(called.await(5, TimeUnit.SECONDS));
        assertNotSame(Looper.getMainLooper().getThread(), thread.get());
    }

    @Test
    public void failuresGiveDefaultValues() throws Exception {
        // No provider serves NOWHERE, so its calls reach no binder: greet gives "" and the
        // greetLater callback gets "".
        Service nowhere = Cable.of(Service.class, NowhereService.class, HostApp.NOWHERE);
        Service remote = Cable.of(Service.class, ServiceImpl.class, HostApp.REMOTE);
        assertEquals("", nowhere.greet("d", 1));
        // The remote fail throws, and the caller gets the int default 0.
        assertEquals(0, remote.fail());

        AtomicReference<String> fromNowhere = new AtomicReference<>();
        AtomicReference<String> fromFailure = new AtomicReference<>();
        nowhere.greetLater("d", HostApp.into(fromNowhere));
        remote.failLater(HostApp.into(fromFailure));
        assertEquals("", HostApp.await(fromNowhere));
        assertEquals("", HostApp.await(fromFailure));
    }

    @Test
    public void initializerDefaultValueIsObeyed() {
        Cable.init(RuntimeEnvironment.getApplication(), new CableInitializer() {
            @Override
            public Object getDefaultValue(Class<?> returnType) {
                // Only int changes, to -1; every other type keeps the base default.
                return returnType == int.class ? -1 : super.getDefaultValue(returnType);
            }
        });
        assertEquals(-1, Cable.of(Service.class, ServiceImpl.class, HostApp.REMOTE).fail());
    }

    @Test
    public void ofRejectsClassesThatCannotServe() {
        // The rejected pairs are a class passed as the interface, an interface as the
        // implementation, a package-private class and a non-static inner class.
        assertThrows(IllegalArgumentException.class,
                () -> Cable.of(ServiceImpl.class, ServiceImpl.class, HostApp.MAIN));
        assertThrows(IllegalArgumentException.class,
                () -> Cable.of(Service.class, SubService.class, HostApp.MAIN));
        assertThrows(IllegalArgumentException.class,
                () -> Cable.of(Service.class, HiddenService.class, HostApp.MAIN));
        assertThrows(IllegalArgumentException.class,
                () -> Cable.of(Service.class, InnerService.class, HostApp.MAIN));
    }

    @Test
    public void uriNamesTheProcessAlias() {
        // The main process maps to package + ".cable"; ":remote" gives ".cable.remote"; another
        // name such as "com.example.other" gives ".cable." plus the name with its dots turned into
        // underscores.
        assertEquals(Uri.parse("content://com.example.host.cable/bridge"),
                CableProvider.getUri(HostApp.MAIN));
        assertEquals(Uri.parse("content://com.example.host.cable.remote/bridge"),
                CableProvider.getUri(HostApp.REMOTE));
        assertEquals(Uri.parse("content://com.example.host.cable.com_example_other/bridge"),
                CableProvider.getUri("com.example.other"));
    }

    public interface SubService extends Service {
    }

    static class HiddenService extends ServiceImpl {
    }

    /**
     * Non-static, so each instance needs an enclosing CableTest.
     */
    public class InnerService extends ServiceImpl {
    }
}
