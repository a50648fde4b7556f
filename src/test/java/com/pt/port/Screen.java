package com.pt.port;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Test helper: one frame of a view drawn into a bitmap, with the texts and glyphs it drew. */
final class Screen extends Canvas {
    /** Drawn text with its bounds in view pixels and its paint colour; bitmaps by destination. */
    final Map<String, RectF> texts = new LinkedHashMap<>();
    final Map<String, Integer> colours = new LinkedHashMap<>();
    final List<RectF> bitmapRects = new ArrayList<>();
    final Bitmap bitmap;

    Screen(View view) {
        this(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(this);
    }

    private Screen(Bitmap bitmap) {
        super(bitmap);
        this.bitmap = bitmap;
    }

    @Override
    public void drawText(String text, float x, float y, Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        texts.put(text, new RectF(x, y + fm.ascent, x + paint.measureText(text), y + fm.descent));
        colours.put(text, paint.getColor());
        super.drawText(text, x, y, paint);
    }

    @Override
    public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
        bitmapRects.add(new RectF(dst));
        super.drawBitmap(bitmap, src, dst, paint);
    }

    int pixel(float x, float y) {
        return bitmap.getPixel(Math.round(x), Math.round(y));
    }

    /** A down and an up at the centre of a drawn text. */
    static void tap(View view, RectF r) {
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, r.centerX(), r.centerY(), 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
    }
}
