/*
 * Checks that Robolectric runs BasicNetworkApplication as the test application, and that its
 * static getAppContext and getInstance both return that same object.
 */
package com.teldefen.basiclibrary.network_control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.teldefen.basiclibrary.ResourceIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BasicNetworkApplicationTest {

    @Test
    public void hostCreatesItAndItKeepsTheAppContext() {
        assertSame(BasicNetworkApplication.class, RuntimeEnvironment.getApplication().getClass());
        assertSame(RuntimeEnvironment.getApplication(), BasicNetworkApplication.getAppContext());
        assertSame(RuntimeEnvironment.getApplication(), BasicNetworkApplication.getInstance());
        // Resources read through that context resolve basiclibrary_baidu to "baidu".
        assertEquals("baidu", BasicNetworkApplication.getAppContext().getResources()
                .getString(ResourceIds.StringIds.basiclibrary_baidu));
    }
}
