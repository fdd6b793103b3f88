/*
 * Checks BeautyFilters and FieldWarpFilter directly on small synthetic bitmaps and pixel arrays,
 * without opening the editor. Three helpers support the tests: one builds a colour gradient in
 * which each column has its own red value, one reads a bitmap back into an int array, and one
 * places six landmarks on a circle. The tests compare exact pixel values, so any change to
 * rounding in the filters shows up here.
 */
package com.elvalia.beautylib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BeautyFiltersTest {

    /**
     * Red follows x and green follows y, both with integer division, so the values stay in 0..254.
     * For width 80, column 20 has red 63 and column 30 has red 95. When the width is at most 255,
     * every column has its own red value.
     */
    private static Bitmap gradient(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                bitmap.setPixel(x, y, Color.rgb(x * 255 / width, y * 255 / height, (x * y) % 256));
            }
        }
        return bitmap;
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // The row stride equals the width, so pixel (x, y) lands at index y * width + x.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    /**
     * Six points 60 degrees apart, starting on the positive x axis, with indices 36 to 41.
     */
    private static List<Landmark> ring(float cx, float cy, float r) {
        List<Landmark> points = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            double a = Math.PI * 2 * i / 6;
            points.add(new Landmark(new PointF(cx + r * (float) Math.cos(a), cy + r * (float) Math.sin(a)), 36 + i));
        }
        return points;
    }

    @Test
    public void boundsClampToTheBitmapAndGrowByThePad() {
        Bitmap bitmap = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        Path inside = new Path();
        inside.addRect(20, 20, 40, 30, Path.Direction.CW);
        // Worked case for a path inside the bitmap: the rect 20,20,40,30 grows by 5 on each side
        // to 15,15,45,35.
        assertEquals(new Rect(15, 15, 45, 35), BeautyFilters.getPaddedBounds(inside, bitmap, 5));
        Path across = new Path();
        across.addRect(-10, 60, 120, 90, Path.Direction.CW);
        // Padding takes -10,60,120,90 to -15,55,125,95, and clamping to the 100x80 bitmap leaves
        // 0,55,100,80.
        assertEquals(new Rect(0, 55, 100, 80), BeautyFilters.getPaddedBounds(across, bitmap, 5));
    }

    @Test
    public void levelZeroLeavesThePhotoAsItWas() {
        Bitmap photo = gradient(60, 60);
        // A mutable copy, because a Canvas can only draw into a mutable bitmap; photo stays the
        // untouched reference.
        Bitmap work = photo.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(work);
        Rect bounds = new Rect(10, 10, 50, 50);
        Bitmap layer = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        layer.eraseColor(Color.WHITE);
        Paint add = new Paint();
        add.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        Path eye = new Path();
        eye.addCircle(20, 20, 10, Path.Direction.CW);
        Paint mask = new Paint();
        mask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // Every filter gets level 0 on the same canvas, and the final comparison needs all four to
        // leave work unchanged.
        BeautyFilters.blendSmoothing(canvas, layer, layer, bounds, 0, add);
        BeautyFilters.drawMaskLayer(canvas, photo, layer, bounds, 0, new Paint());
        BeautyFilters.drawMaskRegion(canvas, work, ring(30, 30, 8), bounds, 0, new Paint());
        BeautyFilters.drawWarpedRegion(canvas, new Canvas(), photo, eye, bounds, new Paint(), mask, new Paint(), 0);
        assertArrayEquals(pixels(photo), pixels(work));
    }

    @Test
    public void blendKeepsTheMaskAlphaAndLeavesUnmaskedPixelsAlone() {
        int[] photo = {Color.rgb(100, 100, 100), Color.rgb(100, 100, 100)};
        int[] mask = {Color.argb(128, 200, 0, 0), Color.argb(0, 1, 2, 3)};
        BeautyFilters.blendPixels(photo, mask);
        // The expected colour keeps the mask alpha 128 and sits at the midpoint of photo and mask
        // in each channel: (100 + 200) / 2 = 150 red, (100 + 0) / 2 = 50 green and blue.
        assertEquals(Color.argb(128, 150, 50, 50), mask[0]);
        // A fully transparent mask pixel comes back unchanged, its colour channels included.
        assertEquals(Color.argb(0, 1, 2, 3), mask[1]);
    }

    @Test
    public void fieldWarpMovesPixelsWithTheLines() {
        Bitmap crop = gradient(80, 80);
        FieldWarpFilter warp = new FieldWarpFilter();
        // Both source lines are vertical, at x 20 and x 60, from y 10 to 70; the target moves only
        // the first line, to x 30.
        warp.setSourcePoints(new FieldWarpFilter.ControlPoint[]{
                new FieldWarpFilter.ControlPoint(20, 10, 20, 70), new FieldWarpFilter.ControlPoint(60, 10, 60, 70)});
        warp.setTargetPoints(new FieldWarpFilter.ControlPoint[]{
                new FieldWarpFilter.ControlPoint(30, 10, 30, 70), new FieldWarpFilter.ControlPoint(60, 10, 60, 70)});
        Bitmap warped = warp.apply(crop, 80, 80);
        // The content of column 20 now stands at column 30.
        assertEquals(crop.getPixel(20, 40), warped.getPixel(30, 40));
        // Rules out a warp that leaves column 30 as it was; columns 20 and 30 start with red 63
        // against 95.
        assertNotEquals(crop.getPixel(30, 40), warped.getPixel(30, 40));
    }
}
