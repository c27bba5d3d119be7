/*
 * Checks that DebugLog writes entries at debug level only while its static enabled flag is true.
 */
package com.teldefen.basiclibrary.log;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {

    @Test
    public void logsAtDebugLevelOnlyWhileEnabled() {
        DebugLog.getInstance().log("DebugLogTest", "shown");
        DebugLog.enabled = false;
        try {
            DebugLog.getInstance().log("DebugLogTest", "hidden");
        } finally {
            DebugLog.enabled = true;
        }
        // Only the message sent while enabled was recorded.
        assertEquals(1, ShadowLog.getLogsForTag("DebugLogTest").size());
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("DebugLogTest").get(0);
        assertEquals(Log.DEBUG, item.type);
        assertEquals("shown", item.msg);
    }
}
