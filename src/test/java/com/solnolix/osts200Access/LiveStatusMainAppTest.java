/*
 * Drives the connected mat through the MatJobs helpers and checks what reaches the status screen
 * and the cloud. The first test feeds a status frame and then a temperature frame, checking each
 * upload and the temperature label after each. The second opens the breath-scope screen from the
 * status tab and checks the trace request sent to the mat. It then runs the main looper one task
 * at a time to catch each sample the page is told to draw.
 */
package com.solnolix.osts200Access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.solnolix.osts200Access.status.RealtimeSensingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Live status from the mat: the status tab, the cloud, and the breath-scope trace (main app). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ContextShadow.class)
public class LiveStatusMainAppTest extends MatJobs {

    @Test
    public void statusAndTemperatureShowOnStatusTabAndGoUpToCloud() throws Exception {
        connect();
        TextView temperature = main.findViewById(R.id.text_temperature);
        CharSequence shown = temperature.getText();
        // A status frame; the cloud is expected to keep it as lower-case hex without spaces.
        mat.send("01 00 1C B4 FF");
        await(() -> TestHost.texts(main).contains("28"), 5000);
        TestHost.run(300);

        // The cloud's answer to the status upload shows the status but not the cloud's temperature.
        assertTrue(texts(main), TestHost.texts(main).contains("28"));
        assertEquals("01001cb4ff", cloud("status"));
        // The label must still hold the text read before the frame, so a status answer from the
        // cloud leaves the temperature alone.
        assertEquals(shown, temperature.getText());
        assertNull(cloud("temperature"));

        // 0x24 is 36, shown as "Room 36°C" and uploaded as "36.0".
        mat.send("04 24 FF");
        await(() -> "36.0".equals(cloud("temperature")), 5000);
        TestHost.run(300);
        assertEquals("Room 36°C", temperature.getText().toString());
        assertEquals("36.0", cloud("temperature"));
    }

    @Test
    public void breathScopeAsksForTheTraceAndDrawsEachSample() throws Exception {
        connect();
        TestHost.run(300);
        main.findViewById(R.id.btnStatusDetail).dispatchTouchEvent(
                MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        RealtimeSensingActivity scope = next(RealtimeSensingActivity.class);
        assertTrue(sent("5201FF", 0));

        // Read low byte first, the three two-byte samples are 0x012C = 300, 0x01F4 = 500 and
        // 0x0258 = 600, the values asserted below.
        mat.send("02 06 2C01 F401 5802 FF");
        WebView page = scope.findViewById(R.id.webPage);
        List<String> drawn = new ArrayList<>();
        // Tasks run one at a time rather than idling the looper, because getLastLoadedUrl keeps
        // only the newest URL and a full idle could skip samples; the loop stops after three
        // samples or 3 seconds.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end && drawn.size() < 3; ) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            } else {
                Thread.sleep(10);
            }
            String url = shadowOf(page).getLastLoadedUrl();
            // The same last URL is read on many passes, so a sample is added only when it differs
            // from the one before.
            if (url != null && url.startsWith("javascript:addBsData") && (drawn.isEmpty() || !drawn.get(drawn.size() - 1).equals(url))) {
                drawn.add(url);
            }
        }
        assertEquals(List.of("javascript:addBsData(300)", "javascript:addBsData(500)", "javascript:addBsData(600)"), drawn);

    }
}
