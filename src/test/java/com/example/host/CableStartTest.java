/*
 * Checks that Cable is unusable until the host's providers are created, and that creating them
 * initializes Cable with the application and a plain CableInitializer.
 */
package com.example.host;

import com.iqiyi.cable.Cable;
import com.iqiyi.cable.CableInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class CableStartTest {

    @Test
    public void providerFromManifestStartsCable() {
        IllegalStateException notInit = assertThrows(IllegalStateException.class, Cable::getAppContext);
        assertEquals("Cable not init", notInit.getMessage());

        // Querying each provider, as the system does at process start, is what initializes Cable
        // here.
        HostApp.start();

        assertSame(RuntimeEnvironment.getApplication(), Cable.getAppContext());
        assertSame(CableInitializer.class, CableInitializer.getInitializer().getClass());
    }
}
