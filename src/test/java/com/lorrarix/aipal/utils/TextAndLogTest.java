/*
 * Two checks on the text helpers. StringUtil.autoWrapText is checked for how it breaks lines
 * against a Paint-measured width. LogUtil.f is checked for writing fatal lines under the "AIPAL"
 * tag.
 */
package com.lorrarix.aipal.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TextAndLogTest {

    @Test
    public void aFirstWordWiderThanTheLineStaysOnALineOfItsOwn() {
        Paint paint = new Paint();
        String text = "Unbreakablewordhere and Privacy";
        // The width is only 5 px more than "and Privacy", so those two words fit on one line and
        // the long first word cannot share it. The expected result keeps that word whole on a line
        // of its own.
        float width = paint.measureText("and Privacy") + 5;
        String wrapped = StringUtil.autoWrapText(RuntimeEnvironment.getApplication(), text, paint, (int) width, "Privacy");
        assertEquals("Unbreakablewordhere\nand Privacy", wrapped);
    }

    @Test
    public void fatalLinesAreLogged() {
        LogUtil.f("Engine", "stopped");
        // The captured message must be the first argument in brackets, a space, then the text:
        // "[Engine] stopped".
        assertTrue(ShadowLog.getLogsForTag("AIPAL").stream().anyMatch(line -> line.msg.equals("[Engine] stopped")));
    }
}
