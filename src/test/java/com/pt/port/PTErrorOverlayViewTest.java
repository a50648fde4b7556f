/*
 * Robolectric tests of PTErrorOverlayView's drawing and input, run at 1280x720 with a long message
 * that has to wrap. The tests cover drawing with system-font text and with a glyph atlas, a
 * rejected atlas combined with accepted sprites, the busy state, and releasing a click sound that
 * is still playing. Assets are passed in through the static setAssets, and the @After hook nulls
 * the four static asset fields so no test inherits another's. Pixels and text bounds are read back
 * through Screen.
 */
package com.pt.port;

import static com.pt.port.PTActivityTest.key;
import static com.pt.port.PTActivityTest.launch;
import static com.pt.port.PTActivityTest.settle;
import static com.pt.port.PTActivityTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.RectF;
import android.media.AudioTrack;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PTErrorOverlayViewTest {
    /**
     * The message is long enough that a 960 px wide column needs more than one line for it.
     */
    private static final String MESSAGE = "The graphics driver could not be loaded because the file"
            + " that was found on this device is damaged, too old or made for another chip.";
    /** A word too wide for any line, after another word. */
    private static final String DETAIL = "Code " + "ABCDEF0123456789".repeat(10);

    @After
    public void resetAssets() {
        // The assets are held in static fields, so they outlive a test unless they are reset here.
        for (String field : new String[]{"sGameFont", "sCursorPcm", "sBarBitmap", "sLineBitmap"}) {
            ReflectionHelpers.setStaticField(PTErrorOverlayView.class, field, null);
        }
    }

    /** A 1280x720 screen as PTActivity builds it, with a long message and "Exit" focused by D-pad. */
    private static Screen draw() {
        // The listener is null and the view is only laid out, never attached to a window. Keys are
        // therefore sent straight to onKeyDown.
        PTErrorOverlayView view = new PTErrorOverlayView(RuntimeEnvironment.getApplication(),
                "ERROR", MESSAGE, DETAIL, new String[]{"Import driver", "Exit"}, null);
        view.layout(0, 0, 1280, 720);
        view.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        settle();
        return new Screen(view);
    }

    /** Beside the focused "Exit" label, inside its highlight bar. */
    private static int barPixel(Screen screen) {
        RectF exit = screen.texts.get("Exit");
        // 15 px left of the label's left edge, at the label's vertical middle, is a point covered
        // by the focus bar and not by the text.
        return screen.pixel(exit.left - 15f, exit.centerY());
    }

    /** The divider under the title's one line, at 1.36 lines plus 10 px and half its 3.96 px. */
    private static int linePixel(Screen screen) {
        // With a title line height of 34 px, this is 34 × 1.36 = 46.24 px plus 12 px, so the pixel
        // sits 58.24 px below the title's top.
        return screen.pixel(640f, screen.texts.get("ERROR").top + 34f * 1.36f + 12f);
    }

    private static boolean isGrey(int c) {
        // The channels must be equal and above 60, so pure black and near-black pixels do not
        // count as grey.
        return Color.red(c) > 60 && Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c);
    }

    @Test
    public void fallbackFontWrapsMessageAndGradientsDrawBarAndLine() {
        Screen screen = draw();
        StringBuilder message = new StringBuilder();
        int lines = 0;
        for (String text : screen.texts.keySet()) {
            RectF r = screen.texts.get(text);
            // Wrapped at 960 px, centred on 640.
            assertTrue(text, r.left >= 159f && r.right <= 1121f);
            if (!MESSAGE.contains(text)) continue;
            // Screen keeps texts in the order they were drawn. Joining the message lines with
            // single spaces must give MESSAGE exactly, so a line break may only replace a space.
            message.append(lines++ == 0 ? "" : " ").append(text);
        }
        assertTrue(lines > 1);
        assertEquals(MESSAGE, message.toString());
        assertTrue(isGrey(barPixel(screen)));
        assertTrue(isGrey(linePixel(screen)));
    }

    @Test
    public void atlasDrawsEveryGlyphOfTheWrappedText() {
        // A made-up 4x6 atlas with one solid glyph cell for every printable ASCII code.
        int[] meta = new int[94 * 8];
        for (int i = 0; i < 94; i++) {
            // Each entry is 8 ints and begins with a character code, so the 94 entries cover codes
            // 33 to 126.
            System.arraycopy(new int[]{33 + i, 0, 0, 4, 6, 5, 0, 0}, 0, meta, i * 8, 8);
        }
        // 24 bytes is exactly 4 × 6, and every cell is filled with 0xff.
        byte[] atlas = new byte[24];
        Arrays.fill(atlas, (byte) 0xff);
        PTErrorOverlayView.setAssets(atlas, 4, 6, meta, 6, 0, 1200, null, null,
                null, 0, 0, false, 0f, null, 0, 0, 0f, null);
        Screen screen = draw();

        assertTrue(screen.texts.isEmpty());
        String all = "ERROR" + MESSAGE + DETAIL + "Import driver" + "Exit";
        // Spaces draw no bitmap, so each of the other characters must give exactly one drawBitmap
        // call. This includes every character of DETAIL's over-long word.
        assertEquals(all.replace(" ", "").length(), screen.bitmapRects.size());
        Set<Float> rows = new HashSet<>();
        for (RectF glyph : screen.bitmapRects) {
            // DETAIL's long word stays inside the column, so the atlas path must split a word that
            // is wider than a line.
            assertTrue(glyph.left >= 159f && glyph.right <= 1121f);
            rows.add(glyph.top);
        }
        // Title, at least two message lines, the button row and the detail.
        assertTrue(rows.size() >= 5);
    }

    @Test
    public void validSpritesReplaceGradientsWhileInvalidAtlasIsSkipped() {
        // The atlas holds fewer bytes than 4x6, so the system font stays.
        PTErrorOverlayView.setAssets(new byte[3], 4, 6, new int[]{'E', 0, 0, 4, 6, 5, 0, 0}, 6, 0, 1200,
                null, null,
                new int[]{0xffff0000, 0xffff0000}, 2, 1, false, 0f,
                new int[]{0xff00ff00, 0xff00ff00}, 2, 1, 0f, null);
        Screen screen = draw();

        assertTrue(screen.texts.containsKey("Exit"));
        int bar = barPixel(screen);
        // Red at the bar and green at the line show that each sprite was drawn in place of its
        // gradient.
        assertTrue(Color.red(bar) > 200 && Color.green(bar) < 50);
        int line = linePixel(screen);
        assertTrue(Color.green(line) > 150 && Color.red(line) < 50);
    }

    @Test
    public void busyBlocksButtonsUntilStatusIsSet() {
        PTActivity activity = launch();
        PTErrorOverlayView view = view(activity);
        view.setBusy("Importing driver...");
        Screen screen = new Screen(view);
        assertTrue(screen.texts.containsKey("Importing driver..."));
        // Screen records text positions before the status change, and these same positions are
        // used again for the second tap below.
        Screen.tap(view, screen.texts.get("Exit"));
        key(activity, KeyEvent.KEYCODE_BACK);
        settle();
        assertFalse(activity.isFinishing());

        view.setStatus("Try again.", true);
        Screen.tap(view, screen.texts.get("Exit"));
        settle();
        assertTrue(activity.isFinishing());
    }

    /** Holds the click's first write until the test lets it go, so its track is still playing. */
    @Implements(AudioTrack.class)
    public static class ShadowHeldAudioTrack extends ShadowAudioTrack {
        /**
         * These latches count down once and are never reset, so the shadow holds only the first
         * write after the class is loaded.
         */
        static final CountDownLatch writing = new CountDownLatch(1);
        static final CountDownLatch go = new CountDownLatch(1);
        static volatile AudioTrack track;
        @RealObject
        private AudioTrack real;

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking)
                throws InterruptedException {
            if (track == null) {
                track = real;
                writing.countDown();
                go.await(5, TimeUnit.SECONDS);
            }
            // Returning size reports that every sample was written.
            return size;
        }
    }

    @Test
    @Config(shadows = ShadowHeldAudioTrack.class)
    public void destroyReleasesClickStillPlaying() throws Exception {
        // The only asset passed is an array of 480 shorts. The D-pad move below triggers the
        // click, whose first write is then held by the shadow.
        PTErrorOverlayView.setAssets(null, 0, 0, null, 0, 0, 0, new short[480], null,
                null, 0, 0, false, 0f, null, 0, 0, 0f, null);
        ActivityController<PTActivity> controller = Robolectric.buildActivity(PTActivity.class).setup();
        key(controller.get(), KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(ShadowHeldAudioTrack.writing.await(5, TimeUnit.SECONDS));
        AudioTrack track = ShadowHeldAudioTrack.track;
        // At this point the click's track is playing and its first write is still held by the
        // shadow.
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());

        controller.pause().stop().destroy();
        // The track is uninitialised after destroy, so onDestroy's releaseAudio released it while
        // its write was still held.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
        // This releases the held write so its wait does not run out the 5 seconds.
        ShadowHeldAudioTrack.go.countDown();
    }
}
