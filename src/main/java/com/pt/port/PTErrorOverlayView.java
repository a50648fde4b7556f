/*
 * Draws a full-screen black error screen and lets the user pick one of its buttons by touch or by
 * D-pad. The screen shows a title, a divider line, a wrapped message, a centred row of buttons,
 * and optional status and detail text. Text and highlights use a bitmap font atlas and sprites
 * stored once for all instances by setAssets, with the system font and gradients used when those
 * are absent. onDraw recomputes the layout and fills the hit rectangles that touch handling reads,
 * then requests the next frame so fades keep animating. A chosen button plays a click on a worker
 * thread, shows a confirm animation, and reaches the Listener 280 ms later.
 */
package com.pt.port;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class PTErrorOverlayView extends View {
    private static final String TAG = "PTErrorUI";

    /**
     * Receives the index of the chosen button, posted through the view's handler after the confirm
     * delay.
     */
    public interface Listener {
        void onButtonClicked(int idx);
    }

    private final String mTitle;
    private final String mMessage;
    private final String mDetail;
    private final String[] mButtons;
    /**
     * Touch targets rewritten by every onDraw; hitTest reads whatever the last frame laid out.
     */
    private final RectF[] mHitRects;
    /**
     * Vertically centred band inside each hit rectangle where the highlight bar is drawn and
     * around which the label is centred.
     */
    private final RectF[] mBarRects;
    private final Listener mListener;

    private String mStatus = "";
    private boolean mStatusError = false;
    /**
     * While true, every touch and key event is swallowed; setStatus is the only thing that clears
     * it.
     */
    private boolean mBusy = false;
    /**
     * Set by D-pad keys and cleared by any touch; it decides whether mFocus alone highlights a
     * button and whether the flash curve is used.
     */
    private boolean mGamepadMode = false;
    private int mFocus = 0;
    private int mHoveredIndex = -1;
    /**
     * Button under the finger at the last DOWN or MOVE; a release counts as a click only if it
     * lands on this same index.
     */
    private int mPressedIndex = -1;
    private int mConfirmIndex = -1;
    private long mShowTimeMs;
    /**
     * Start time of the current hover or focus highlight, so its bar animates in from zero each
     * time the selection changes.
     */
    private long mHoverTimeMs;
    private long mConfirmTimeMs;
    /** True from a confirm until its delayed listener call has run, so a press fires once. */
    private boolean mClickPending;

    private final Paint mBgPaint = new Paint();
    private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint mSpritePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint mFallbackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mSrcRect = new Rect();
    private final RectF mDstRect = new RectF();

    /**
     * Shared by every instance and read from the drawing thread; readers copy a field into a local
     * first so one call works with one consistent value.
     */
    private static volatile GameFont sGameFont;
    private static volatile short[] sCursorPcm;
    private static volatile short[] sChangePcm;
    private static volatile Bitmap sBarBitmap;
    private static volatile boolean sBarAdditive;
    /**
     * Bar and divider heights in a 720-pixel-tall reference layout, multiplied by the scale factor
     * in onDraw; they keep these defaults until setAssets supplies values in range.
     */
    private static volatile float sBarGeomH720 = 26f;
    private static volatile Bitmap sLineBitmap;
    private static volatile float sLineGeomH720 = 3f;
    private static volatile float[] sFlashCurve;
    /** Tracks started by playPcmAsync and not yet released; releaseAudio stops what is left. */
    private static final Set<AudioTrack> sPlayingTracks = new HashSet<>();

    /**
     * Installs each asset group independently: a group with null data, non-positive size or too
     * few pixels is skipped and keeps any earlier value. Failures while building the font or
     * bitmaps are logged, not thrown, so the screen still falls back to system drawing.
     */
    public static void setAssets(byte[] fontA8, int fontW, int fontH, int[] glyphMeta, int emSize,
                                 int pad, int lineFactorMilli,
                                 short[] cursorPcm, short[] changePcm,
                                 int[] barPx, int barW, int barH, boolean barAdd, float barH720,
                                 int[] linePx, int lineW, int lineH, float lineH720,
                                 float[] flashCurve) {
        if (fontA8 != null && fontW > 0 && fontH > 0 && glyphMeta != null && fontA8.length >= fontW * fontH) {
            // The line factor arrives in thousandths, e.g. 1200 becomes 1.2.
            try {
                sGameFont = new GameFont(fontA8, fontW, fontH, glyphMeta, emSize, pad, lineFactorMilli / 1000f);
            } catch (Throwable t) {
                Log.w(TAG, "font init failed", t);
            }
        }
        if (cursorPcm != null && cursorPcm.length > 0) sCursorPcm = cursorPcm;
        if (changePcm != null && changePcm.length > 0) sChangePcm = changePcm;
        if (barPx != null && barW > 0 && barH > 0 && barPx.length >= barW * barH) {
            try {
                sBarBitmap = Bitmap.createBitmap(barPx, barW, barH, Bitmap.Config.ARGB_8888);
                sBarAdditive = barAdd;
                // Only heights strictly between 4 and 90 are taken; anything else leaves the
                // previous bar height.
                if (barH720 > 4f && barH720 < 90f) sBarGeomH720 = barH720;
            } catch (Throwable t) {
                Log.w(TAG, "bar bitmap init failed", t);
            }
        }
        if (linePx != null && lineW > 0 && lineH > 0 && linePx.length >= lineW * lineH) {
            try {
                sLineBitmap = Bitmap.createBitmap(linePx, lineW, lineH, Bitmap.Config.ARGB_8888);
                if (lineH720 > 0.5f && lineH720 < 30f) sLineGeomH720 = lineH720;
            } catch (Throwable t) {
                Log.w(TAG, "line bitmap init failed", t);
            }
        }
        // At least two samples are needed because sampleFlashCurve interpolates between
        // neighbours.
        if (flashCurve != null && flashCurve.length > 1) {
            sFlashCurve = flashCurve;
        }
        Log.i(TAG, "assets set: font=" + (sGameFont != null)
                + " bar=" + ((sBarBitmap != null) ? (barW + "x" + barH + " h720=" + sBarGeomH720) : "null")
                + " line=" + ((sLineBitmap != null) ? (lineW + "x" + lineH) : "null")
                + " cursor=" + ((sCursorPcm != null) ? sCursorPcm.length : 0)
                + " change=" + ((sChangePcm != null) ? sChangePcm.length : 0));
    }

    public PTErrorOverlayView(Context context,
                              String title,
                              String message,
                              String detail,
                              String[] buttons,
                              Listener listener) {
        super(context);
        // Null texts fall back to defaults so onDraw never has to null-check them.
        mTitle = title == null ? "ERROR" : title;
        mMessage = message == null ? "" : message;
        mDetail = detail == null ? "" : detail;
        // With no buttons a single "Exit" is supplied, which the back key will also trigger, since
        // back always picks the last button.
        mButtons = buttons == null || buttons.length <= 0 ? new String[]{"Exit"} : buttons;
        mHitRects = new RectF[mButtons.length];
        mBarRects = new RectF[mButtons.length];
        for (int i = 0; i < mButtons.length; i++) {
            mHitRects[i] = new RectF();
            mBarRects[i] = new RectF();
        }
        mListener = listener;
        // Start of the 220 ms fade-in that every colour in onDraw is multiplied by.
        mShowTimeMs = SystemClock.uptimeMillis();
        mHoverTimeMs = mShowTimeMs;
        mBgPaint.setColor(Color.BLACK);
        mBgPaint.setStyle(Paint.Style.FILL);
        mFallbackPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        mFallbackPaint.setColor(Color.WHITE);
        mFallbackPaint.setTextAlign(Paint.Align.LEFT);
        mRectPaint.setStyle(Paint.Style.FILL);
        setFocusable(true);
        // Focusable in touch mode so D-pad and back keys still reach onKeyDown after the user has
        // touched the screen.
        setFocusableInTouchMode(true);
        setClickable(true);
    }

    /**
     * Ends the busy state and clears the confirm, hover and press highlights so input works again;
     * mFocus is kept, so the D-pad resumes where it was. The error flag only switches the status
     * text to a red tint.
     */
    public void setStatus(String status, boolean error) {
        mStatus = status == null ? "" : status;
        mStatusError = error;
        mBusy = false;
        mConfirmIndex = -1;
        mHoveredIndex = -1;
        mPressedIndex = -1;
        invalidate();
    }

    /**
     * Blocks input until setStatus is called; highlights are left as they are, so a just-confirmed
     * button stays lit while the work runs.
     */
    public void setBusy(String status) {
        mBusy = true;
        mStatus = status == null ? "" : status;
        mStatusError = false;
        invalidate();
    }

    public void releaseAudio() {
        synchronized (sPlayingTracks) {
            for (AudioTrack track : sPlayingTracks) {
                try {
                    track.stop();
                    track.release();
                } catch (Throwable ignored) { }
            }
            sPlayingTracks.clear();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;
        long nowMs = SystemClock.uptimeMillis();
        // Linear progress over 220 ms eased by smoothstep: at 110 ms t = 0.5 stays 0.5, at 55 ms t
        // = 0.25 becomes 0.156.
        float fade = Math.min(1f, Math.max(0f, (nowMs - mShowTimeMs) / 220f));
        fade = fade * fade * (3f - 2f * fade);
        canvas.drawRect(0f, 0f, w, h, mBgPaint);

        float s = Math.min(w / 1280f, h / 720f);
        // Text wraps at 84% of the width but never wider than 960 reference pixels.
        float maxTextW = Math.min(w * 0.84f, 960f * s);
        float titleSize = s * 34f;
        float messageSize = s * 25f;
        float statusSize = s * 22f;
        float detailSize = s * 17.5f;
        float buttonTextSize = s * 27f;
        // With the atlas font, e.g. a font factor of 1.2 gives 1.392 line spacing; without it,
        // 1.36.
        float lineFactor = sGameFont != null ? sGameFont.lineFactor * 1.16f : 1.36f;

        List<String> titleLines = wrapText(mTitle, titleSize, maxTextW);
        List<String> messageLines = wrapText(mMessage, messageSize, maxTextW);
        List<String> statusLines = mStatus.isEmpty() ? new ArrayList<String>() : wrapText(mStatus, statusSize, maxTextW);
        List<String> detailLines = mDetail.isEmpty() ? new ArrayList<String>() : wrapText(mDetail, detailSize, maxTextW);
        // The bar is at least 1.25 times the label size. At s = 1.5 with the default 26: 50.6 from
        // the text against 51.5 from the geometry, so 51.5, and buttonH = max(99, 79.8) = 99.
        float barH = Math.max(buttonTextSize * 1.25f, sBarGeomH720 * 1.32f * s);
        float buttonH = Math.max(s * 66f, barH * 1.55f);
        float buttonGap = s * 64f;
        // Estimated block height, used only to centre the block vertically. The top is clamped to
        // 32*s, so a tall block starts near the top and may run past the bottom.
        float contentH = titleLines.size() * titleSize * lineFactor;
        contentH += s * 10f + Math.max(2f, sLineGeomH720 * s) + s * 24f;
        contentH += messageLines.size() * messageSize * lineFactor;
        contentH += titleSize + buttonH;
        if (!statusLines.isEmpty()) {
            contentH += s * 18f + statusLines.size() * statusSize * lineFactor;
        }
        if (!detailLines.isEmpty()) {
            contentH += s * 26f + detailLines.size() * detailSize * lineFactor;
        }

        float cx = w * 0.5f;
        float y = Math.max(s * 32f, (h - contentH) * 0.5f);

        int titleColor = Color.argb(Math.round(248f * fade), 240, 240, 240);
        for (String line : titleLines) {
            drawGameTextCentered(canvas, line, cx, y, titleSize, titleColor);
            y += titleSize * lineFactor;
        }

        float lineW = Math.min(maxTextW * 0.68f, 560f * s);
        float lineH = Math.max(2.5f, sLineGeomH720 * 1.32f * s);
        y += s * 10f;
        drawNativeHeaderLine(canvas, cx, y, lineW, lineH, fade * 0.85f);
        y += lineH + s * 26f;

        int messageColor = Color.argb(Math.round(215f * fade), 226, 226, 226);
        for (String line : messageLines) {
            // Blank lines from empty paragraphs draw nothing but still advance y, keeping
            // paragraph gaps.
            if (!line.isEmpty()) drawGameTextCentered(canvas, line, cx, y, messageSize, messageColor);
            y += messageSize * lineFactor;
        }

        float buttonY = y + s * 38f;
        float buttonInset = s * 68f;
        float minButtonW = s * 210f;
        // Each button is its label width plus a 68*s inset on both sides, at least 210*s wide; the
        // row, gaps included, is centred on cx.
        float[] buttonW = new float[mButtons.length];
        float totalW = 0f;
        for (int i = 0; i < mButtons.length; i++) {
            buttonW[i] = Math.max(minButtonW, measureTextWidth(mButtons[i], buttonTextSize) + buttonInset * 2f);
            totalW += buttonW[i];
            if (i > 0) totalW += buttonGap;
        }
        float buttonX = cx - totalW * 0.5f;
        for (int i = 0; i < mButtons.length; i++) {
            // Hit rectangles take the full button height, while the bar is only barH tall around
            // the same centre.
            mHitRects[i].set(buttonX, buttonY, buttonX + buttonW[i], buttonY + buttonH);
            float barCy = buttonY + buttonH * 0.5f;
            mBarRects[i].set(buttonX, barCy - barH * 0.5f, buttonX + buttonW[i], barCy + barH * 0.5f);
            buttonX += buttonW[i] + buttonGap;

            boolean selected = i == mConfirmIndex || i == mHoveredIndex || (mGamepadMode && i == mFocus);
            float barPhase = 0f;
            // A confirmed button's bar starts at full strength and falls linearly to 0.7 over 220
            // ms, then holds.
            if (i == mConfirmIndex) {
                float popT = Math.min(1f, Math.max(0f, (nowMs - mConfirmTimeMs) / 220f));
                barPhase = 1f - 0.30f * popT;
            } else if (i == mHoveredIndex || (mGamepadMode && i == mFocus)) {
                // Elapsed time converted to 60 fps frames (ms * 0.06); the bar eases in over 6
                // frames, i.e. 100 ms. In gamepad mode the flash curve may push it higher.
                float elapsed = (nowMs - mHoverTimeMs) * 0.06f;
                barPhase = smooth01(elapsed / 6f);
                if (mGamepadMode) barPhase = Math.max(sampleFlashCurve(elapsed), barPhase);
            }
            if (barPhase > 0.002f) drawNativeBar(canvas, mBarRects[i], barPhase * fade);
            float alpha = selected ? 1f : 0.78f;
            // Places the label's top so its body sits roughly on the bar's centre line.
            float textY = buttonY + buttonH * 0.5f - buttonTextSize * 0.56f;
            drawGameTextCentered(canvas, mButtons[i], mBarRects[i].centerX(), textY, buttonTextSize,
                    Color.argb(Math.round(alpha * fade * 255f), 255, 255, 255));
        }
        y = buttonY + buttonH;

        if (!statusLines.isEmpty()) {
            y += s * 18f;
            // Error status uses a red tint (220, 90, 82); normal status uses neutral grey.
            int cr = mStatusError ? 220 : 210;
            int cg = mStatusError ? 90 : 210;
            int cb = mStatusError ? 82 : 210;
            int statusColor = Color.argb(Math.round(235f * fade), cr, cg, cb);
            for (String line : statusLines) {
                drawGameTextCentered(canvas, line, cx, y, statusSize, statusColor);
                y += statusSize * lineFactor;
            }
        }
        if (!detailLines.isEmpty()) {
            y += s * 26f;
            int detailColor = Color.argb(Math.round(125f * fade), 200, 200, 200);
            for (String line : detailLines) {
                drawGameTextCentered(canvas, line, cx, y, detailSize, detailColor);
                y += detailSize * lineFactor;
            }
        }
        // Requests another frame every time, so the fade and bar animations advance with no other
        // trigger.
        postInvalidateOnAnimation();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mBusy) return true;
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            mGamepadMode = true;
            if (mButtons.length > 1) {
                int next = Math.max(0, mFocus - 1);
                if (next != mFocus) {
                    mFocus = next;
                    mHoverTimeMs = SystemClock.uptimeMillis();
                    playPcmAsync(sCursorPcm, "Play_sys_cursor_01");
                }
            }
            invalidate();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            mGamepadMode = true;
            if (mButtons.length > 1) {
                int next = Math.min(mButtons.length - 1, mFocus + 1);
                if (next != mFocus) {
                    mFocus = next;
                    mHoverTimeMs = SystemClock.uptimeMillis();
                    playPcmAsync(sCursorPcm, "Play_sys_cursor_01");
                }
            }
            invalidate();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
            mGamepadMode = true;
            triggerButton(mFocus);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_BUTTON_B) {
            triggerButton(mButtons.length - 1);
            return true;
        }
        // Unhandled keys go to View so system handling still applies.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBusy) return true;
        int action = event.getActionMasked();
        int hit = hitTest(event.getX(), event.getY());
        // Any touch leaves gamepad mode, so focus alone no longer highlights a button.
        mGamepadMode = false;
        if (action == MotionEvent.ACTION_DOWN) {
            mPressedIndex = hit;
            if (hit >= 0) {
                mHoveredIndex = hit;
                mFocus = hit;
                mHoverTimeMs = SystemClock.uptimeMillis();
            } else {
                mHoveredIndex = -1;
            }
            invalidate();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            if (hit != mPressedIndex) {
                mPressedIndex = hit;
                if (hit >= 0 && hit != mHoveredIndex) {
                    mHoveredIndex = hit;
                    mFocus = hit;
                    mHoverTimeMs = SystemClock.uptimeMillis();
                } else if (hit < 0) {
                    mHoveredIndex = -1;
                }
                invalidate();
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            int clicked = hit >= 0 && hit == mPressedIndex ? hit : -1;
            mPressedIndex = -1;
            if (clicked >= 0) {
                triggerButton(clicked);
            } else {
                mHoveredIndex = -1;
                invalidate();
            }
            return true;
        }
        // A cancelled gesture clears press and hover so no button stays highlighted.
        if (action == MotionEvent.ACTION_CANCEL) {
            mPressedIndex = -1;
            mHoveredIndex = -1;
            invalidate();
            return true;
        }
        return true;
    }

    /**
     * Points focus, hover and confirm at the button so onDraw plays the confirm animation, then
     * delays the listener 280 ms so that animation shows before the caller reacts. Indices out of
     * range, busy state and presses while a confirm is still pending are ignored.
     */
    private void triggerButton(final int idx) {
        if (mBusy || mClickPending || idx < 0 || idx >= mButtons.length) return;
        mClickPending = true;
        mFocus = idx;
        mHoveredIndex = idx;
        mConfirmIndex = idx;
        mConfirmTimeMs = SystemClock.uptimeMillis();
        playPcmAsync(sCursorPcm, "Play_sys_cursor_01");
        invalidate();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                mClickPending = false;
                if (mListener != null) mListener.onButtonClicked(idx);
            }
        }, 280L);
    }

    /**
     * Each rectangle is widened by 14 raw pixels on every side, not scaled by s. The first match
     * in index order wins where widened rectangles overlap.
     */
    private int hitTest(float x, float y) {
        for (int i = 0; i < mHitRects.length; i++) {
            RectF r = mHitRects[i];
            if (x >= r.left - 14f && x <= r.right + 14f && y >= r.top - 14f && y <= r.bottom + 14f) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Greedy word wrap measured with the same width function used for drawing. The split limit -1
     * keeps trailing empty paragraphs, so "a\n" yields "a" and "". A word that does not fit after
     * the line so far starts a new line, and one too wide for a line of its own is broken character
     * by character into full-width chunks. The last chunk stays open so following words can join
     * it.
     */
    private List<String> wrapText(String text, float textSize, float maxW) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) return lines;
        String[] paragraphs = text.split("\n", -1);
        for (String paragraph : paragraphs) {
            if (paragraph.isEmpty()) {
                lines.add("");
                continue;
            }
            String[] words = paragraph.split(" ");
            StringBuilder line = new StringBuilder();
            for (String word : words) {
                if (line.length() > 0 && measureTextWidth(line + " " + word, textSize) > maxW) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                if (line.length() == 0) {
                    if (measureTextWidth(word, textSize) <= maxW) {
                        line.append(word);
                    } else {
                        StringBuilder chunk = new StringBuilder();
                        for (int i = 0; i < word.length(); i++) {
                            char ch = word.charAt(i);
                            if (chunk.length() > 0 && measureTextWidth(chunk.toString() + ch, textSize) > maxW) {
                                lines.add(chunk.toString());
                                chunk.setLength(0);
                            }
                            chunk.append(ch);
                        }
                        line.append(chunk);
                    }
                } else {
                    line.append(' ').append(word);
                }
            }
            if (line.length() > 0) lines.add(line.toString());
        }
        return lines;
    }

    /**
     * Uses atlas advances only when the font has a glyph for every non-whitespace character, else
     * system-font metrics, matching the choice in drawGameTextCentered so centring stays exact.
     * Scale is textSize/emSize: emSize 64 at size 32 gives 0.5, so an advance of 40 adds 20. A
     * space without a glyph adds 0.32 of the size.
     */
    private float measureTextWidth(String text, float textSize) {
        if (text == null || text.isEmpty()) return 0f;
        GameFont font = sGameFont;
        if (font != null && font.supportsText(text)) {
            float scale = textSize / font.emSize;
            float w = 0f;
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                GameFont.Glyph g = font.glyphs.get(ch);
                if (g != null) w += g.advance * scale;
                else if (ch == ' ') w += textSize * 0.32f;
            }
            return w;
        }
        mFallbackPaint.setTextSize(textSize);
        return mFallbackPaint.measureText(text);
    }

    /**
     * topY is the top of the text, not a baseline; the fallback path converts it with the negative
     * ascent. Start position and top are rounded to whole pixels.
     */
    private void drawGameTextCentered(Canvas canvas, String text, float cx, float topY, float textSize, int color) {
        if (text == null || text.isEmpty()) return;
        int alpha = Color.alpha(color);
        if (alpha <= 0) return;
        float startX = Math.round(cx - measureTextWidth(text, textSize) * 0.5f);
        float drawTop = Math.round(topY);
        GameFont font = sGameFont;
        if (font != null && font.supportsText(text)) {
            float scale = textSize / font.emSize;
            mBitmapPaint.setAlpha(alpha);
            // The atlas is white. Pure white text keeps it and fades by paint alpha only. Any
            // other colour uses SRC_IN with an opaque colour to replace RGB while keeping glyph
            // coverage, and the fade stays in the paint alpha.
            if ((color & 0x00ffffff) != 0x00ffffff) {
                mBitmapPaint.setColorFilter(new PorterDuffColorFilter(color | 0xff000000, PorterDuff.Mode.SRC_IN));
            } else {
                mBitmapPaint.setColorFilter(null);
            }
            float x = startX;
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                GameFont.Glyph g = font.glyphs.get(ch);
                if (g == null) {
                    if (ch == ' ') x += textSize * 0.32f;
                    continue;
                }
                if (g.w > 0 && g.h > 0) {
                    // Glyph offsets are in atlas units, padding included, and are scaled like the
                    // advance.
                    float dl = x + (font.pad + g.bearing) * scale;
                    float dt = drawTop + (font.pad + g.top) * scale;
                    float dw = g.w * scale;
                    float dh = g.h * scale;
                    mSrcRect.set(g.ax, g.ay, g.ax + g.w, g.ay + g.h);
                    mDstRect.set(dl, dt, dl + dw, dt + dh);
                    canvas.drawBitmap(font.atlas, mSrcRect, mDstRect, mBitmapPaint);
                }
                x += g.advance * scale;
            }
            // Cleared so a tint does not leak into the next string drawn with this paint.
            mBitmapPaint.setColorFilter(null);
            return;
        }
        mFallbackPaint.setTextSize(textSize);
        mFallbackPaint.setColor(color);
        Paint.FontMetrics fm = mFallbackPaint.getFontMetrics();
        canvas.drawText(text, startX, drawTop - fm.ascent, mFallbackPaint);
    }

    /**
     * Stretches the bar sprite over the rectangle, added to the pixels below when the additive
     * flag is set. Without a sprite it draws a horizontal gradient, transparent at both ends and
     * at 85*alpha01 between 25% and 75% of the width.
     */
    private void drawNativeBar(Canvas canvas, RectF r, float alpha01) {
        if (alpha01 <= 0.002f) return;
        Bitmap bitmap = sBarBitmap;
        if (bitmap != null) {
            mSpritePaint.setAlpha(Math.min(255, Math.max(0, Math.round(alpha01 * 255f))));
            mSpritePaint.setXfermode(sBarAdditive ? new PorterDuffXfermode(PorterDuff.Mode.ADD) : null);
            mSrcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            canvas.drawBitmap(bitmap, mSrcRect, r, mSpritePaint);
            // Reset because mSpritePaint is shared with the header line, which must draw with
            // normal blending.
            mSpritePaint.setXfermode(null);
            return;
        }
        int center = Color.argb(Math.round(alpha01 * 85f), 255, 255, 255);
        int edge = Color.argb(0, 255, 255, 255);
        mRectPaint.setShader(new LinearGradient(r.left, r.centerY(), r.right, r.centerY(), new int[]{edge, center, center, edge}, new float[]{0f, 0.25f, 0.75f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(r, mRectPaint);
        mRectPaint.setShader(null);
    }

    /**
     * Stretches the line sprite to w by h. The fallback is a gradient peaking at 130*alpha01 in
     * the middle, at least 1.5 pixels tall.
     */
    private void drawNativeHeaderLine(Canvas canvas, float cx, float y, float w, float h, float alpha01) {
        Bitmap bmp = sLineBitmap;
        if (bmp != null) {
            mSpritePaint.setAlpha(Math.min(255, Math.max(0, Math.round(alpha01 * 255f))));
            mSpritePaint.setXfermode(null);
            mSrcRect.set(0, 0, bmp.getWidth(), bmp.getHeight());
            mDstRect.set(cx - w * 0.5f, y, cx + w * 0.5f, y + h);
            canvas.drawBitmap(bmp, mSrcRect, mDstRect, mSpritePaint);
            return;
        }
        mRectPaint.setShader(new LinearGradient(cx - w * 0.5f, y, cx + w * 0.5f, y,
                new int[]{0x00ffffff, Color.argb(Math.round(alpha01 * 130f), 255, 255, 255), 0x00ffffff},
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(cx - w * 0.5f, y, cx + w * 0.5f, y + Math.max(1.5f, h), mRectPaint);
        mRectPaint.setShader(null);
    }

    /**
     * Clamped smoothstep: 0.25 gives 0.156, 0.5 gives 0.5, 1 and above give 1.
     */
    private static float smooth01(float t) {
        t = Math.min(1f, Math.max(0f, t));
        return t * t * (3f - 2f * t);
    }

    /**
     * Treats the curve as one sample per 60 fps frame and interpolates linearly: 2.5 frames is the
     * average of samples 2 and 3. Before the start it holds the first sample, past the end the
     * last. Without a curve it matches the hover ease.
     */
    private static float sampleFlashCurve(float elapsedFrames) {
        float[] curve = sFlashCurve;
        if (curve == null || curve.length < 2) return smooth01(elapsedFrames / 6f);
        if (elapsedFrames <= 0f) return curve[0];
        int last = curve.length - 1;
        if (elapsedFrames >= last) return curve[last];
        int idx = (int) elapsedFrames;
        float frac = elapsedFrames - idx;
        return curve[idx] * (1f - frac) + curve[Math.min(last, idx + 1)] * frac;
    }

    /**
     * Plays a 16-bit 48 kHz clip on a new thread for each call, so rapid presses can overlap and
     * the UI thread never blocks. Clips under 64 samples are ignored. The label only appears in
     * log messages.
     */
    private static void playPcmAsync(final short[] pcm, final String label) {
        if (pcm == null || pcm.length < 64) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                AudioTrack track = null;
                try {
                    // Buffer is the platform minimum for this format but never below 4096 bytes.
                    int bufferBytes = Math.max(AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT), 4096);
                    track = new AudioTrack.Builder()
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .build())
                            .setAudioFormat(new AudioFormat.Builder()
                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                    .setSampleRate(48000)
                                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                                    .build())
                            .setBufferSizeInBytes(bufferBytes)
                            .setTransferMode(AudioTrack.MODE_STREAM)
                            .build();
                    if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                        Log.w(TAG, "AudioTrack not initialized for " + label);
                        return;
                    }
                    track.setVolume(AudioTrack.getMaxVolume());
                    synchronized (sPlayingTracks) {
                        sPlayingTracks.add(track);
                    }
                    track.play();
                    int wrote = track.write(pcm, 0, pcm.length, AudioTrack.WRITE_BLOCKING);
                    // 2400 zero samples are written after the clip, before stop.
                    short[] tail = new short[2400];
                    track.write(tail, 0, tail.length, AudioTrack.WRITE_BLOCKING);
                    track.stop();
                    Log.i(TAG, "played " + label + " (" + wrote + "/" + pcm.length + " samples)");
                } catch (Throwable t) {
                    Log.w(TAG, "AudioTrack play failed for " + label, t);
                } finally {
                    // The track is released on every exit path, including the uninitialised return
                    // and failures.
                    if (track != null) {
                        synchronized (sPlayingTracks) {
                            sPlayingTracks.remove(track);
                        }
                        try { track.release(); } catch (Throwable ignored) { }
                    }
                }
            }
        }, "pt-ui-sfx").start();
    }

    /**
     * Holds a white glyph atlas with per-glyph coverage in the alpha channel, so a colour filter
     * can tint it, plus per-character metrics keyed by character code.
     */
    public static final class GameFont {
        final Bitmap atlas;
        final SparseArray<Glyph> glyphs;
        final int emSize;
        final int pad;
        final float lineFactor;

        static final class Glyph {
            final int ax;
            final int ay;
            final int w;
            final int h;
            final int advance;
            final int bearing;
            final int top;

            Glyph(int ax, int ay, int w, int h, int advance, int bearing, int top) {
                this.ax = ax;
                this.ay = ay;
                this.w = w;
                this.h = h;
                this.advance = advance;
                this.bearing = bearing;
                this.top = top;
            }
        }

        /**
         * meta is read in groups of eight ints: code, atlas x, atlas y, width, height, advance,
         * bearing, top. A trailing partial group is ignored, and a repeated code keeps its last
         * entry. emSize is forced to at least 1 because it divides every scale, and a line factor
         * of 0.1 or less becomes 1.2.
         */
        GameFont(byte[] a8, int w, int h, int[] meta, int emSize, int pad, float lineFactor) {
            int[] argb = new int[w * h];
            for (int i = 0; i < argb.length; i++) argb[i] = (a8[i] & 0xff) << 24 | 0x00ffffff;
            atlas = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
            glyphs = new SparseArray<>(meta.length / 8);
            for (int i = 0; i + 7 < meta.length; i += 8) {
                glyphs.put(meta[i], new Glyph(meta[i + 1], meta[i + 2], meta[i + 3], meta[i + 4], meta[i + 5], meta[i + 6], meta[i + 7]));
            }
            this.emSize = Math.max(1, emSize);
            this.pad = pad;
            this.lineFactor = lineFactor > 0.1f ? lineFactor : 1.2f;
        }

        /**
         * Whitespace is skipped because callers space it themselves. One missing glyph sends the
         * whole string to the system font, so a line never mixes the two fonts.
         */
        boolean supportsText(String text) {
            if (text == null) return true;
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                if (ch == '\n' || ch == '\r' || ch == ' ' || ch == '\t') continue;
                if (glyphs.get(ch) == null) return false;
            }
            return true;
        }
    }
}
