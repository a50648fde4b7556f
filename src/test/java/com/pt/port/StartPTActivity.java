/*
 * The start: opens the app's launcher activity under Robolectric as a user's tap on its icon
 * would, prints what the screen shows and saves it to target/pt-screen.png. Run by the README's
 * start command; not one of the tests.
 */
package com.pt.port;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp")
public class StartPTActivity {
    @Test
    public void start() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.pt.port");
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
        PTActivityTest.settle();
        Screen screen = new Screen(activity.getWindow().getDecorView());
        System.out.println("Started " + main.getName() + ", screen " + screen.bitmap.getWidth()
                + "x" + screen.bitmap.getHeight() + ":");
        for (String text : screen.texts.keySet()) {
            System.out.println("  " + text);
        }
        try (OutputStream out = new FileOutputStream("target/pt-screen.png")) {
            screen.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/pt-screen.png");
    }
}
