/*
 * Tests calls to the ":far" process with shadows that make each binder read from a Parcel act as
 * remote, so arguments, results and callbacks all pass through Parcels. Each test starts the
 * host's providers and gets a Service for FarService there. Sync calls, one-way async results and
 * failures are checked, and the shared-memory path for large values is checked by counting the
 * shadow's dup calls.
 */
package com.example.host;

import com.example.host.CrossProcess.ShadowRemoteBinderParcel;
import com.example.host.CrossProcess.ShadowSharedFileDescriptor;
import com.example.host.HostApp.FarService;
import com.example.host.HostApp.Service;
import com.iqiyi.cable.Cable;
import com.iqiyi.cable.CableInitializer;
import com.iqiyi.cable.IPCLargeData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

/** The ":far" process is reached through Parcels and binder proxies, as from another process. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRemoteBinderParcel.class, ShadowSharedFileDescriptor.class})
public class CableCrossProcessTest {

    private Service mFar;

    @Before
    public void startHost() {
        HostApp.start();
        mFar = Cable.of(Service.class, FarService.class, HostApp.FAR);
    }

    @Test
    public void syncCallCrossesInParcels() {
        assertEquals("hi h;hi h;", mFar.greet("h", 2));
        byte[] data = {1, 2, 3};
        byte[] back = mFar.echo(data);
        assertArrayEquals(data, back);
        // A different array shows the bytes were copied through Parcels, not handed back as the
        // same object.
        assertNotSame(data, back);
        // fail throws in the serving process, and the caller gets the int default 0.
        assertEquals(0, mFar.fail());
    }

    @Test
    public void asyncResultComesBackOneWay() throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        mFar.greetLater("i", HostApp.into(result));
        assertEquals("hi i;", HostApp.await(result));
    }

    @Test
    public void asyncFailureReachesTheCallerAsTheDefault() throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        mFar.failLater(HostApp.into(result));
        // failLater throws where it is served, yet the callback still gets the String default ""
        // instead of staying unset.
        assertEquals("", HostApp.await(result));
    }

    @Test
    public void valuesFromTheThresholdOnGoAsSharedMemory() {
        Cable.init(RuntimeEnvironment.getApplication(), new CableInitializer() {
            @Override
            public int largeThreshold() {
                return 1024;
            }
        });
        byte[] small = new byte[100];
        byte[] large = new byte[4096];
        Arrays.fill(large, (byte) 7);

        // Read first so that dups from earlier tests do not count.
        int dups = ShadowSharedFileDescriptor.sDups;
        assertArrayEquals(small, mFar.echo(small));
        // 100 bytes is below the 1024 threshold, so no descriptor was dup'd.
        assertEquals(dups, ShadowSharedFileDescriptor.sDups);
        assertArrayEquals(large, mFar.echo(large));
        // 4096 bytes is above the threshold; the count rises by 2, one for the argument and one
        // for the echoed result.
        assertEquals(dups + 2, ShadowSharedFileDescriptor.sDups);
    }

    @Test
    public void largeDataAlwaysGoesAsSharedMemory() {
        int dups = ShadowSharedFileDescriptor.sDups;
        assertEquals("j!", mFar.echoLarge(IPCLargeData.create("j")).getData());
        // "j" is tiny, yet IPCLargeData still takes two dups, one for the argument and one for the
        // result.
        assertEquals(dups + 2, ShadowSharedFileDescriptor.sDups);
    }
}
