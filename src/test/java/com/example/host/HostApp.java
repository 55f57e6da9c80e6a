package com.example.host;

import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.iqiyi.cable.ICallback;
import com.iqiyi.cable.IPCLargeData;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The test host app (src/test/AndroidManifest.xml): an interface to one of its services, the
 * service's implementation, and the start of its process.
 */
public final class HostApp {

    static final String MAIN = "com.example.host";
    static final String REMOTE = MAIN + ":remote";
    static final String FAR = MAIN + ":far";
    static final String NOWHERE = MAIN + ":nowhere";

    private static final String[] AUTHORITIES = {
            MAIN + ".cable", MAIN + ".cable.remote", MAIN + ".cable.far"};

    private HostApp() {
    }

    public interface Service {

        String greet(String name, int times);

        int fail();

        void greetLater(String name, ICallback<String> callback);

        void failLater(ICallback<String> callback);

        byte[] echo(byte[] data);

        IPCLargeData<String> echoLarge(IPCLargeData<String> data);
    }

    public static class ServiceImpl implements Service {

        @Override
        public String greet(String name, int times) {
            StringBuilder greeting = new StringBuilder();
            for (int i = 0; i < times; i++) {
                greeting.append("hi ").append(name).append(';');
            }
            return greeting.toString();
        }

        @Override
        public int fail() {
            throw new IllegalStateException("fails");
        }

        @Override
        public void greetLater(String name, ICallback<String> callback) {
            callback.callback(greet(name, 1));
        }

        @Override
        public void failLater(ICallback<String> callback) {
            throw new IllegalStateException("fails later");
        }

        @Override
        public byte[] echo(byte[] data) {
            return data;
        }

        @Override
        public IPCLargeData<String> echoLarge(IPCLargeData<String> data) {
            return IPCLargeData.create(data.getData() + "!");
        }
    }

    /** Lives in the process that {@link CrossProcess.FarProvider} serves. */
    public static class FarService extends ServiceImpl {
    }

    /** Named in a process that no provider serves. */
    public static class NowhereService extends ServiceImpl {
    }

    /**
     * As the system starts a host process, it creates the providers that the manifest declares
     * before any of the app's own code runs.
     */
    static void start() {
        for (String authority : AUTHORITIES) {
            Uri uri = Uri.parse("content://" + authority + "/bridge");
            Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                    .query(uri, null, null, null, null);
            assertNotNull(authority, cursor);
            cursor.close();
        }
    }

    static ICallback<String> into(final AtomicReference<String> result) {
        return new ICallback<String>() {
            @Override
            public void callback(String value) {
                result.set(value);
            }
        };
    }

    /** Runs the main looper until a callback has set the value. */
    static <T> T await(AtomicReference<T> value) throws InterruptedException {
        for (int i = 0; i < 500 && value.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return value.get();
    }
}
