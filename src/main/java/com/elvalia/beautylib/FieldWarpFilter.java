/*
 * Warps an image by pairs of line segments. apply first moves each source line toward its target
 * by progress. Then, for every output pixel, it measures the pixel's position relative to each
 * moved line and finds the point at the same relative position on the matching source line. It
 * averages those offsets with weights that fall with distance and copies the pixel from the
 * rounded, clamped location in the input. Source and target arrays are matched by index, with at
 * least as many targets as sources, and apply also fills in the derived fields of the source
 * lines.
 */
package com.elvalia.beautylib;

import android.graphics.Bitmap;

/**
 * A field (line-pair) warp: apply returns a new bitmap of the given size in which the content
 * along each source line has moved to that line moved by progress toward its target.
 */
public class FieldWarpFilter extends FilterBase {
    /**
     * A value of 1 puts the moved lines on the targets, and 0 leaves them on the sources.
     */
    private float progress = 1.0f;

    /**
     * alpha keeps the weight finite for a pixel on a line; strength is the power that makes nearer
     * lines dominate.
     */
    private float alpha = 1.0f;
    private float strength = 2.0f;

    private ControlPoint[] sourcePoints;
    private ControlPoint[] targetPoints;
    private ControlPoint[] warpedPoints;

    /**
     * Casts toward zero: lerp(0.5f, 10, 15) computes 12.5 and returns 12, and lerp(0.5f, -10, -15)
     * returns -12.
     */
    static public int lerp(float t, int a, int b) {
        return (int) (a + t * (b - a));
    }

    @Override
    public String toString() {
        return "Distort/Field Warp...";
    }

    public Bitmap apply(Bitmap bitmap, int newWidth, int newHeight) {

        // With no lines, the input comes back as it is, not resized to newWidth by newHeight.
        if (sourcePoints == null || targetPoints == null) return bitmap;

        warpedPoints = new ControlPoint[sourcePoints.length];

        // construct the warp control points by linearly interpolating their positions
        for (int i = 0; i < sourcePoints.length; i++) {

            ControlPoint source = sourcePoints[i];
            ControlPoint target = targetPoints[i];

            warpedPoints[i] = new ControlPoint(
                    lerp(progress, source.startX, target.startX),
                    lerp(progress, source.startY, target.startY),
                    lerp(progress, source.endX, target.endX),
                    lerp(progress, source.endY, target.endY)
            );

            // compute must run before the loops below, which read dx, dy and the lengths; those
            // fields stay zero until it is called.
            warpedPoints[i].compute();

            // compute the deltas of the source point as well
            source.compute();
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] inPixels = new int[width * height];
        bitmap.getPixels(inPixels, 0, width, 0, 0, width, height);
        int[] outPixels = new int[newWidth * newHeight];
        for (int y = 0; y < newHeight; y++) {
            for (int x = 0; x < newWidth; x++) {
                float sumX = 0;
                float sumY = 0;
                float weightSum = 0;
                for (int i = 0; i < warpedPoints.length; i++) {
                    ControlPoint line = warpedPoints[i];
                    ControlPoint source = sourcePoints[i];
                    // Zero-length lines would divide by zero, so they add no weight. If every line
                    // is skipped, the pixel maps to itself.
                    if (line.distance == 0 || source.distance == 0) {
                        continue;
                    }
                    // u runs along the warped line, v is the distance across it.
                    float fx = x - line.startX;
                    float fy = y - line.startY;
                    // Example: moved line (0,0)-(10,0) and pixel (5,3) give u = 50/100 = 0.5 and v
                    // = 30/10 = 3. With source line (0,0)-(20,0), the sample point is (10,3), an
                    // offset of (5,0).
                    float u = (fx * line.dx + fy * line.dy) / line.distanceSquared;
                    float v = (fy * line.dx - fx * line.dy) / line.distance;
                    // The same u and v relative to the source line give the point to sample.
                    float sx = source.startX + u * source.dx - v * source.dy / source.distance;
                    float sy = source.startY + u * source.dy + v * source.dx / source.distance;
                    // The distance to the line: to its start before it, to its end after it.
                    float dist = Math.abs(v);
                    if (u < 0) {
                        dist = (float) Math.hypot(fx, fy);
                    } else if (u > 1) {
                        dist = (float) Math.hypot(x - line.endX, y - line.endY);
                    }
                    float weight = (float) Math.pow(1.0 / (alpha + dist), strength);
                    sumX += (sx - x) * weight;
                    sumY += (sy - y) * weight;
                    weightSum += weight;
                }
                // The weighted mean offset is rounded to the nearest pixel, so sampling is
                // nearest-neighbour.
                int srcX = weightSum == 0 ? x : Math.round(x + sumX / weightSum);
                int srcY = weightSum == 0 ? y : Math.round(y + sumY / weightSum);
                // Clamping keeps reads inside the input, so output pixels beyond the input's size
                // repeat edge pixels.
                srcX = Math.max(0, Math.min(width - 1, srcX));
                srcY = Math.max(0, Math.min(height - 1, srcY));
                outPixels[y * newWidth + x] = inPixels[srcY * width + srcX];
            }
        }
        // warpedPoints holds only the lines of the current call.
        warpedPoints = null;

        return Bitmap.createBitmap(outPixels, newWidth, newHeight, Bitmap.Config.ARGB_8888);
    }

    public void setSourcePoints(ControlPoint[] sourcePoints) {
        this.sourcePoints = sourcePoints;
    }

    public ControlPoint[] getSourcePoints() {
        return sourcePoints;
    }

    public void setTargetPoints(ControlPoint[] targetPoints) {
        this.targetPoints = targetPoints;
    }

    public ControlPoint[] getTargetPoints() {
        return targetPoints;
    }

    static public class ControlPoint {
        public int startX, startY, endX, endY;
        public float distanceSquared;
        public float distance;
        public int dx, dy;

        public ControlPoint(int startx, int starty, int endx, int endy) {
            this.startX = startx;
            this.startY = starty;
            this.endX = endx;
            this.endY = endy;
        }

        /**
         * Must be called again after any change to the end points. dx and dy are integers, and the
         * squared length is formed in int arithmetic before it is converted to float.
         */
        public void compute() {
            dx = endX - startX;
            dy = endY - startY;
            distanceSquared = (float) (dx * dx + dy * dy);
            distance = (float) Math.sqrt(distanceSquared);
        }

    }
}
