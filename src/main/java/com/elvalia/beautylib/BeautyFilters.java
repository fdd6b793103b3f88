package com.elvalia.beautylib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Arrays;
import java.util.List;

/**
 * The editor's pixel and path work: colour palettes, landmark paths and their bounds, colour
 * blends and the face layers each tool draws. Levels run 0..25, the seek bars' maximum, and level
 * 0 leaves the photo as it was.
 */
public class BeautyFilters {

    /** Eye-lens colours (EYECOLOR). */
    public static final int[] eyeColors = {0xFF1E88E5, 0xFF43A047, 0xFF6D4C41, 0xFF8E24AA, 0xFF90A4AE, 0xFFFFB300};
    /** Blush colours (BLUSH). */
    public static final int[] blushColors = {0xFFF06292, 0xFFFF8A65, 0xFFE57373, 0xFFBA68C8, 0xFFFFAB91};
    /** Foundation colours (BASE). */
    public static final int[] baseColors = {0xFFFFE0C8, 0xFFF1C27D, 0xFFE0AC69, 0xFFC68642, 0xFF8D5524};
    /** Lip colours (LIP). */
    public static final int[] lipColors = {0xFFD50000, 0xFFEC407A, 0xFFFF7043, 0xFF7B1FA2, 0xFFA1665E};

    /** The highest level a seek bar gives. */
    private static final int MAX_LEVEL = 25;

    /** A closed path through the points in order. */
    public static Path buildPath(List<Landmark> points) {
        // An empty list leaves the path empty; close() then adds nothing.
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            if (i == 0) {
                path.moveTo(points.get(i).getPoint().x, points.get(i).getPoint().y);
            } else {
                path.lineTo(points.get(i).getPoint().x, points.get(i).getPoint().y);
            }
        }
        path.close();
        return path;
    }

    /** The path's bounds rounded out and clamped to the bitmap. */
    public static Rect getPathBounds(Path path, Bitmap bitmap) {
        return getPaddedBounds(path, bitmap, 0);
    }

    /** The path's bounds grown by pad on each side, rounded out and clamped to the bitmap. */
    public static Rect getPaddedBounds(Path path, Bitmap bitmap, int pad) {
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        Rect rect = new Rect();
        bounds.roundOut(rect);
        // A negative inset grows the rect by pad on every side: with pad 10, (20,30,60,70) becomes
        // (10,20,70,80).
        rect.inset(-pad, -pad);
        clamp(rect, 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return rect;
    }

    /**
     * The points' bounds with a margin of half their width, clamped to the bitmap and, when the
     * outline has points, to the outline's bounds.
     */
    public static Rect getLandmarkBounds(List<Landmark> points, List<Landmark> outline, Bitmap bitmap) {
        Rect rect = getPathBounds(buildPath(points), bitmap);
        // Both margins come from the width, by integer division: a 40-wide rect gains 20 on each
        // side, on top and bottom as well.
        rect.inset(-rect.width() / 2, -rect.width() / 2);
        // The growth can reach past the bitmap, so the rect is clamped again.
        clamp(rect, 0, 0, bitmap.getWidth(), bitmap.getHeight());
        if (outline != null && outline.size() != 0) {
            Rect face = getPathBounds(buildPath(outline), bitmap);
            // The face bounds already lie inside the bitmap, so this can only narrow the rect.
            clamp(rect, face.left, face.top, face.right, face.bottom);
        }
        return rect;
    }

    /**
     * Right never goes below left and bottom never below top. A rect wholly outside the limits
     * collapses to zero size on the nearest edge instead of inverting: left 300 on a 240-wide
     * bitmap gives left = right = 240.
     */
    private static void clamp(Rect rect, int left, int top, int right, int bottom) {
        rect.left = Math.max(left, Math.min(rect.left, right));
        rect.top = Math.max(top, Math.min(rect.top, bottom));
        rect.right = Math.max(rect.left, Math.min(rect.right, right));
        rect.bottom = Math.max(rect.top, Math.min(rect.bottom, bottom));
    }

    /** The mean colour inside the rect, opaque. */
    public static int dominantColor(Bitmap bitmap, Rect rect) {
        // An empty rect, such as one collapsed by clamp, would divide by zero below.
        if (rect.width() <= 0 || rect.height() <= 0) {
            return Color.BLACK;
        }
        // rect must lie inside the bitmap, or getPixels throws.
        int[] pixels = new int[rect.width() * rect.height()];
        bitmap.getPixels(pixels, 0, rect.width(), rect.left, rect.top, rect.width(), rect.height());
        // The sums are long because an int would overflow past about 8.4 million pixels at 255 per
        // channel.
        long r = 0;
        long g = 0;
        long b = 0;
        for (int pixel : pixels) {
            r += Color.red(pixel);
            g += Color.green(pixel);
            b += Color.blue(pixel);
        }
        // Alpha is ignored, so transparent pixels count by their RGB like any other.
        return Color.rgb((int) (r / pixels.length), (int) (g / pixels.length), (int) (b / pixels.length));
    }

    /**
     * dst, the size of rect, gets src's pixels of rect, then the path (in src's coordinates) filled
     * with fill.
     */
    public static void renderMasked(Canvas canvas, Path path, Rect rect, Bitmap src, Bitmap dst, Paint fill) {
        // The canvas is left drawing into dst.
        canvas.setBitmap(dst);
        // Copies src's rect to dst's origin at 1:1, so dst should be rect's size; a larger dst
        // keeps its old pixels outside it.
        canvas.drawBitmap(src, rect, new Rect(0, 0, rect.width(), rect.height()), null);
        canvas.save();
        // This shift lines the path up with the copy: the path point (rect.left, rect.top) lands
        // on (0,0).
        canvas.translate(-rect.left, -rect.top);
        canvas.drawPath(path, fill);
        // Undoes the shift, so later draws on this canvas are not offset.
        canvas.restore();
    }

    /**
     * A new bitmap holding only the part of the given bitmap inside the path, at an alpha that
     * grows with level; mask comes set to SRC_IN.
     */
    public static Bitmap renderShadow(Canvas canvas, Bitmap bitmap, Path path, Paint fill, Paint mask, int level) {
        // Same size as the source, so the path needs no offset.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(result);
        Paint shape = new Paint(fill);
        // Level 25 gives a shape alpha of 255*3/5 = 153; level 10 gives 102*3/5 = 61.
        shape.setAlpha(levelAlpha(level) * 3 / 5);
        canvas.drawPath(path, shape);
        // The shape must be drawn first. SRC_IN then keeps the bitmap only where the shape is, at
        // the shape's alpha.
        canvas.drawBitmap(bitmap, 0, 0, mask);
        return result;
    }

    /** An alpha from 0 at level 0 to 255 at the highest level. */
    private static int levelAlpha(int level) {
        // Multiplying before dividing keeps level 25 at 255 rather than 250. Level 10 gives 102,
        // and out-of-range levels clamp to 0 or 255.
        return Math.max(0, Math.min(255, level * 255 / MAX_LEVEL));
    }

    /**
     * dst holds a coloured mask whose alpha says where; writes into dst the mask colour blended
     * with the src pixel under it (half and half), keeping dst's alpha. Unmasked pixels stay as
     * they are.
     */
    public static void blendPixels(int[] src, int[] dst) {
        // Mode 0 takes the half-and-half branch.
        blendPixels(src, dst, 0, 0, 0);
    }

    /**
     * The same for foundation, where white in the mask leaves the photo as it is: mode 1 multiplies
     * the photo by the mask colour, mode 2 does half of that (a lighter cover).
     */
    public static void blendPixels(int[] src, int[] dst, int width, int height, int mode) {
        // Stops at the shorter array, so mismatched lengths do not throw.
        for (int i = 0; i < dst.length && i < src.length; i++) {
            int alpha = Color.alpha(dst[i]);
            // Transparent mask pixels are the unmasked ones, and they keep their value.
            if (alpha == 0) {
                continue;
            }
            int[] mixed = new int[3];
            int[] photo = {Color.red(src[i]), Color.green(src[i]), Color.blue(src[i])};
            int[] color = {Color.red(dst[i]), Color.green(dst[i]), Color.blue(dst[i])};
            for (int c = 0; c < 3; c++) {
                if (mode == 1) {
                    // A mask channel of 255 keeps the photo value: photo 200 with mask 128 gives
                    // 100.
                    mixed[c] = photo[c] * color[c] / 255;
                } else if (mode == 2) {
                    // The mean of the photo and the mode-1 result: photo 200 with mask 128 gives
                    // (200+100)/2 = 150.
                    mixed[c] = (photo[c] + photo[c] * color[c] / 255) / 2;
                } else {
                    // Photo 200 with mask 100 gives 150.
                    mixed[c] = (photo[c] + color[c]) / 2;
                }
            }
            dst[i] = Color.argb(alpha, mixed[0], mixed[1], mixed[2]);
        }
    }

    /** Tints the pixels in place with color, keeping each pixel's alpha and shade. */
    public static void tintPixels(int[] pixels, int color) {
        for (int i = 0; i < pixels.length; i++) {
            // Shade is the plain mean of the channels: black stays black, and white takes on the
            // full colour.
            int shade = (Color.red(pixels[i]) + Color.green(pixels[i]) + Color.blue(pixels[i])) / 3;
            pixels[i] = Color.argb(Color.alpha(pixels[i]), Color.red(color) * shade / 255,
                    Color.green(color) * shade / 255, Color.blue(color) * shade / 255);
        }
    }

    /**
     * Smooths the face crop in place (a box blur of cropPixels, the crop's own pixels), then puts
     * the eyes back sharp. bounds places the crop in the image, where the eye points are.
     */
    public static void applyFilter(Bitmap crop, int[] cropPixels, Rect bounds, List<Landmark> leftEye, List<Landmark> rightEye) {
        int width = crop.getWidth();
        int height = crop.getHeight();
        // The radius is at least 2; a 400x600 crop gives 400/40 = 10.
        int radius = Math.max(2, Math.min(width, height) / 40);
        // A row pass then a column pass make a box blur over a (2r+1) square. cropPixels stays
        // unblurred for the sharp copy.
        int[] blurred = boxBlur(boxBlur(cropPixels, width, height, radius, true), width, height, radius, false);
        crop.setPixels(blurred, 0, width, 0, 0, width, height);
        // The unblurred pixels, drawn back only through each eye clip.
        Bitmap sharp = Bitmap.createBitmap(cropPixels, width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(crop);
        for (List<Landmark> eye : Arrays.asList(leftEye, rightEye)) {
            if (eye == null || eye.size() == 0) {
                continue;
            }
            Path path = buildPath(eye);
            // Eye points are in image coordinates; the offset puts them in the crop's.
            path.offset(-bounds.left, -bounds.top);
            canvas.save();
            canvas.clipPath(path);
            canvas.drawBitmap(sharp, 0, 0, null);
            canvas.restore();
        }
        sharp.recycle();
    }

    /** One pass of a box blur along rows (horizontal) or columns. */
    private static int[] boxBlur(int[] pixels, int width, int height, int radius, boolean horizontal) {
        // A fresh array, so the input stays unchanged for the next pass.
        int[] out = new int[pixels.length];
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0;
                int r = 0;
                int g = 0;
                int b = 0;
                int n = 0;
                // The window is cut at the edges rather than padded: with radius 2, pixel 0
                // averages only 3 pixels.
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    // The layout is row-major either way; a vertical pass walks down column line.
                    int pixel = pixels[horizontal ? line * width + k : k * width + line];
                    a += Color.alpha(pixel);
                    r += Color.red(pixel);
                    g += Color.green(pixel);
                    b += Color.blue(pixel);
                    n++;
                }
                // n is at least 1 (the pixel itself), so nothing divides by zero. Alpha is
                // averaged too.
                out[horizontal ? line * width + i : i * width + line] = Color.argb(a / n, r / n, g / n, b / n);
            }
        }
        return out;
    }

    /**
     * Draws the smoothed layer at the bounds with an alpha that grows with level, then the detail
     * layer at the same alpha with the given ADD paint.
     */
    public static void blendSmoothing(Canvas canvas, Bitmap smooth, Bitmap detail, Rect bounds, int level, Paint add) {
        // Level 0 draws nothing, leaving the photo as it was.
        if (level == 0 || smooth == null || smooth.isRecycled()) {
            return;
        }
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAlpha(levelAlpha(level));
        canvas.drawBitmap(smooth, bounds.left, bounds.top, paint);
        if (detail != null && !detail.isRecycled()) {
            // A copy, so the caller's paint keeps its own alpha.
            Paint detailPaint = new Paint(add);
            detailPaint.setAlpha(levelAlpha(level));
            canvas.drawBitmap(detail, bounds.left, bounds.top, detailPaint);
        }
    }

    /** Adds the acne detail layer at the bounds, more with level. */
    public static void drawMaskLayer(Canvas canvas, Bitmap original, Bitmap acneDetail, Rect bounds, int level, Paint paint) {
        if (level == 0 || acneDetail == null || acneDetail.isRecycled()) {
            return;
        }
        Paint add = new Paint(paint);
        // Set on the copy, so the caller's paint keeps its xfermode.
        add.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        add.setAlpha(levelAlpha(level));
        canvas.drawBitmap(acneDetail, bounds.left, bounds.top, add);
    }

    /** ENLARGE: magnifies the eye about its centre inside region, more with level. */
    public static void drawMaskRegion(Canvas canvas, Bitmap bitmap, List<Landmark> eye, Rect region, int level, Paint paint) {
        if (eye == null || eye.size() == 0 || level == 0) {
            return;
        }
        float centerX = 0;
        float centerY = 0;
        for (Landmark landmark : eye) {
            centerX += landmark.getPoint().x / eye.size();
            centerY += landmark.getPoint().y / eye.size();
        }
        int width = region.width();
        int height = region.height();
        int[] pixels = new int[width * height];
        // region must lie inside the bitmap.
        bitmap.getPixels(pixels, 0, width, region.left, region.top, width, height);
        int[] out = new int[pixels.length];
        float radius = Math.min(width, height) / 2.0f;
        // Caps the pull at 40%: level 25 gives 0.4 and level 10 gives 0.16.
        float strength = 0.4f * Math.min(level, MAX_LEVEL) / MAX_LEVEL;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float dx = region.left + x - centerX;
                float dy = region.top + y - centerY;
                float d = (float) Math.sqrt(dx * dx + dy * dy) / radius;
                // Inside the radius each pixel samples closer to the centre, most at the centre.
                float scale = d < 1 ? 1 - strength * (1 - d * d) : 1;
                // At level 25 the centre samples from 0.6 of its distance, a 1.67x zoom. At the
                // radius the scale reaches 1, so the rim shows no seam.
                int sx = Math.round(centerX + dx * scale) - region.left;
                int sy = Math.round(centerY + dy * scale) - region.top;
                // Samples that fall outside the region repeat its edge pixels.
                sx = Math.max(0, Math.min(width - 1, sx));
                sy = Math.max(0, Math.min(height - 1, sy));
                out[y * width + x] = pixels[sy * width + sx];
            }
        }
        Bitmap enlarged = Bitmap.createBitmap(out, width, height, Bitmap.Config.ARGB_8888);
        canvas.drawBitmap(enlarged, region.left, region.top, paint);
        enlarged.recycle();
    }

    /**
     * BRIGHTEN: brightens the eye inside the path (in rect's coordinates) by strength. fill draws
     * the path's shape, mask (SRC_IN) keeps the original inside it, base draws the result.
     */
    public static void drawWarpedRegion(Canvas canvas, Canvas scratch, Bitmap original, Path eye, Rect rect, Paint fill, Paint mask, Paint base, int strength) {
        // Strength 0 or an empty rect draws nothing.
        if (strength == 0 || rect == null || rect.isEmpty()) {
            return;
        }
        Bitmap region = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        scratch.setBitmap(region);
        scratch.drawPath(eye, fill);
        // With SRC_IN the original shows only inside the drawn path.
        scratch.drawBitmap(original, rect, new Rect(0, 0, rect.width(), rect.height()), mask);
        Paint bright = new Paint(base);
        // Strength 50 adds 100 to each channel; strength 128 and above reach the cap.
        int lift = Math.min(255, strength * 2);
        // Multiplying by white changes nothing; lift is added per channel and clamped at 255.
        bright.setColorFilter(new LightingColorFilter(Color.WHITE, Color.rgb(lift, lift, lift)));
        canvas.drawBitmap(region, rect.left, rect.top, bright);
        region.recycle();
    }
}
