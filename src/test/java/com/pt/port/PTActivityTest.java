/*
 * Robolectric tests that drive PTActivity the way a user would, through D-pad keys, taps, picker
 * results and restarts, and check what its PTErrorOverlayView draws by rendering it into a Screen.
 * The static helpers launch, settle, view and key are shared with PTErrorOverlayViewTest. pick
 * chains them to reach onActivityResult with a chosen result. Tests that start a worker thread
 * poll with await, which pumps the main looper so the worker's runOnUiThread posts can run. An
 * @After hook clears RestartActivity's static flags between tests.
 */
package com.pt.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PTActivityTest {
    /**
     * Checked against a status text's paint colour after masking with 0xffffff, so the alpha byte
     * is ignored.
     */
    private static final int STATUS_ERROR_RGB = 0xdc5a52;

    @After
    public void resetRestartState() {
        // Static fields survive across tests, so both flags are cleared after every test and no
        // test sees flags left set by an earlier restart.
        ReflectionHelpers.setStaticField(RestartActivity.class, "sDue", false);
        ReflectionHelpers.setStaticField(RestartActivity.class, "sTrying", false);
    }

    static PTActivity launch() {
        // setup() takes the activity through create, start and resume, so the overlay exists and
        // has focus before settle runs the looper.
        PTActivity activity = Robolectric.buildActivity(PTActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Lets the fade-in and the 280 ms confirm delay pass. */
    static void settle() {
        // 300 ms is just above the 280 ms confirm delay, so a click made before the call has been
        // acted on by the time it returns.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    static PTErrorOverlayView view(Activity activity) {
        // This relies on onCreate calling requestFocus on the overlay, so the focused view is the
        // overlay itself and the cast holds.
        return (PTErrorOverlayView) activity.getWindow().getDecorView().findFocus();
    }

    static void key(Activity activity, int keyCode) {
        // A key press is sent as a down followed by an up through the activity, so both the
        // overlay's key handling and the activity's Back handling see it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** Runs the main looper until a worker thread's result has arrived on it. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        boolean ok = done.getAsBoolean();
        // 250 rounds of 20 ms give the worker about 5 seconds; each round idles the main looper so
        // results posted from the worker thread are delivered.
        for (int i = 0; i < 250 && !ok; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            ok = done.getAsBoolean();
        }
        assertTrue(ok);
    }

    /** Launches, chooses "Import driver" by D-pad and hands the picker's result back. */
    private static PTActivity pick(int resultCode, Intent data) {
        PTActivity activity = launch();
        // No arrow key has been pressed, so Enter acts on the first button, "Import driver", which
        // is index 0 in onButtonClicked.
        key(activity, KeyEvent.KEYCODE_ENTER);
        settle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).getNextStartedActivity(); // the picker again, so the next is the restart
        // This delivers the result to onActivityResult as if the document picker had returned it.
        shadowOf(activity).receiveResult(picker, resultCode, data);
        return activity;
    }

    private static Intent content(String uri, InputStream stream) {
        // After this, the content resolver's openInputStream for this Uri returns the given
        // stream, which is the source PTActivity.copy reads.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(Uri.parse(uri), stream);
        return new Intent().setData(Uri.parse(uri));
    }

    @Test
    public void launchShowsFocusedErrorScreenWithTwoButtons() {
        Screen screen = new Screen(view(launch()));
        assertTrue(screen.texts.containsKey("Import driver"));
        assertTrue(screen.texts.containsKey("Exit"));
    }

    @Test
    public void touchOnImportOpensPickerAndOnExitFinishes() {
        PTActivity activity = launch();
        Screen screen = new Screen(view(activity));
        // A second tap within the confirm delay opens no second picker.
        Screen.tap(view(activity), screen.texts.get("Import driver"));
        // The second tap falls inside the 280 ms confirm delay, and the assertNull below shows
        // that only one picker was started.
        Screen.tap(view(activity), screen.texts.get("Import driver"));
        settle();
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        assertTrue(open.hasCategory(Intent.CATEGORY_OPENABLE));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(activity.isFinishing());

        Screen.tap(view(activity), screen.texts.get("Exit"));
        settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dpadEnterOnExitAndBackKeyFinish() {
        PTActivity activity = launch();
        // One D-pad right moves focus from "Import driver" to "Exit", so the Enter that follows
        // finishes the activity and starts no picker.
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(activity, KeyEvent.KEYCODE_ENTER);
        settle();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // A second activity is launched because the first one is already finishing, so the Back
        // key is tested on a fresh screen.
        PTActivity other = launch();
        key(other, KeyEvent.KEYCODE_BACK);
        settle();
        assertTrue(other.isFinishing());
    }

    @Test
    public void cancelledPickShowsErrorStatus() {
        // A null Intent with RESULT_CANCELED takes the "No driver selected." branch, and setStatus
        // is called with true, which gives the error colour.
        PTActivity activity = pick(Activity.RESULT_CANCELED, null);
        settle();
        Screen screen = new Screen(view(activity));
        assertEquals(STATUS_ERROR_RGB, screen.colours.get("No driver selected.") & 0xffffff);
    }

    @Test
    public void pickedContentIsCopiedAndAppRestarts() throws Exception {
        byte[] driver = {1, 2, 3, 4, 5};
        // The five bytes must arrive unchanged in getFilesDir()/driver, and the copy must finish
        // before the restart starts.
        PTActivity activity = pick(Activity.RESULT_OK,
                content("content://com.pt.port.test/driver.bin", new ByteArrayInputStream(driver)));
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);

        assertEquals(RestartActivity.class.getName(), started[0].getComponent().getClassName());
        File copy = new File(activity.getFilesDir(), PTActivity.DRIVER_FILE);
        assertArrayEquals(driver, Files.readAllBytes(copy.toPath()));
        // On success only RestartActivity.restart is called and setStatus never is, so the busy
        // text is still on screen.
        assertTrue(new Screen(view(activity)).texts.containsKey("Importing driver..."));
    }

    @Test
    public void unreadablePickShowsItsErrorAndFreesInput() throws Exception {
        // InputStream's default read(byte[]) calls read(), so copy receives this IOException and
        // the status shows "Import failed: read failed".
        PTActivity activity = pick(Activity.RESULT_OK, content("content://com.pt.port.test/broken",
                new InputStream() {
                    @Override
                    public int read() throws IOException {
                        throw new IOException("read failed");
                    }
                }));
        String[] status = new String[1];
        await(() -> new Screen(view(activity)).texts.keySet().stream()
                .anyMatch(t -> t.contains("read failed") && (status[0] = t) != null));
        Screen screen = new Screen(view(activity));
        assertEquals(STATUS_ERROR_RGB, screen.colours.get(status[0]) & 0xffffff);

        // Back finishing the activity shows that setStatus ends the busy state and the screen
        // accepts input again.
        key(activity, KeyEvent.KEYCODE_BACK);
        settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void restartKillsOldProcessAndReopensApp() throws Exception {
        // The two pids stand for the main process and the restarter's process, so the test can
        // check which process was killed.
        ShadowProcess.setPid(4_000_001);
        PTActivity activity = launch();
        RestartActivity.restart(activity);
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertNotNull(restart);

        // RestartActivity runs in its own ":restart" process.
        ShadowProcess.setPid(4_000_002);
        RestartActivity restarter = Robolectric.buildActivity(RestartActivity.class, restart).create().get();
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(restarter).getNextStartedActivity()) != null);

        assertTrue(ShadowProcess.wasKilled(4_000_001));
        assertEquals(PTActivity.class.getName(), started[0].getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Both flags are masked out, so any other flags on the intent do not affect the check.
        assertEquals(flags, started[0].getFlags() & flags);
    }
}
