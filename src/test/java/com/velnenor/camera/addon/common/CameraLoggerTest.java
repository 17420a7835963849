/*
 * Checks the add-on logging helpers under Robolectric by reading back what they wrote to the log
 * through ShadowLog, under the tag both loggers share.
 */
package com.velnenor.camera.addon.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class CameraLoggerTest {

    /**
     * Returns the newest message under the shared tag; with nothing logged, get(-1) throws, so
     * call it only after a log call.
     */
    private static String lastMessage() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Camera Add-on Framework");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void errorUsesTheSharedTag() {
        CameraLogger.e("failed");
        assertEquals("failed", lastMessage());
    }

    @Test
    public void debugIsHeadedByClassNameAndOptionalTime() throws InterruptedException {
        CameraLogger2 log = CameraLogger2.create(CameraLoggerTest.class);
        log.d("plain");
        assertEquals("CameraLoggerTest :plain", lastMessage());

        // The 20 ms sleep runs between enabling time and logging, so the parenthesized second
        // number in the header, which may be padded with spaces, must reach at least 20.
        log.setWithTime(true);
        Thread.sleep(20);
        log.d("timed");
        Matcher header = Pattern.compile("(\\d+)\\( *(\\d+)\\) CameraLoggerTest :timed").matcher(lastMessage());
        assertTrue(header.matches());
        assertTrue(Long.parseLong(header.group(2)) >= 20);
    }
}
