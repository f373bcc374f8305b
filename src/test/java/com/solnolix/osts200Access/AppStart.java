/*
 * Drives one launch of the app from SplashActivity for 20 simulated seconds and prints each
 * activity that appears together with the texts it shows. At the end it renders the last screen to
 * a PNG under target. A local CloudServer on a free port receives the app's cloud calls. Native
 * graphics mode makes the drawn bitmap hold real pixels.
 */
package com.solnolix.osts200Access;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;

import com.solnolix.cloudstub.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start of a program under Robolectric (mvn test -Pstart-access / -Pstart-main): from the launcher,
 * each activity that comes up is printed with the texts it shows; the last screen is written as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Port 0 lets the server pick any free port. The URL is written to the default preferences
        // before TestHost.setUp and the launch.
        CloudServer cloud = new CloudServer(0);
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit()
                .putString("cloud_server", "http://127.0.0.1:" + cloud.getPort()).commit();
        TestHost.setUp();
        Activity current = TestHost.launch(SplashActivity.class);
        print(current);
        // Each step runs one second and then drains every activity started in it, so chained
        // starts are all printed and current ends as the newest one.
        for (int second = 0; second < 20; second++) {
            TestHost.run(1000);
            Activity next;
            while ((next = TestHost.next()) != null) {
                current = next;
                print(current);
            }
        }
        View screen = current.getWindow().getDecorView();
        // Width and height are raised to at least 1 because Android's createBitmap rejects a zero
        // size, which a decor view that was never laid out would have.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target", current.getPackageName() + "-last-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("last screen: " + png.getAbsolutePath());
        cloud.stop();
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + TestHost.texts(activity));
    }
}
