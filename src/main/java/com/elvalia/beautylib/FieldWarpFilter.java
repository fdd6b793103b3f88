package com.elvalia.beautylib;

import android.graphics.Bitmap;

/**
 * apply computes warped control points but returns the input bitmap unchanged; the size arguments
 * are not used.
 */
public class FieldWarpFilter extends FilterBase {
    private float progress = 1.0f;

    private float alpha = 1.0f;
    private float strength = 2.0f;

    private ControlPoint[] sourcePoints;
    private ControlPoint[] targetPoints;
    private ControlPoint[] warpedPoints;

    /**
     * Truncates toward zero: lerp(0.5f, 0, 3) is 1.
     */
    static public int lerp(float t, int a, int b) {
        return (int) (a + t * (b - a));
    }

    @Override
    public String toString() {
        return "Distort/Field Warp...";
    }

    public Bitmap apply(Bitmap bitmap, int newWidth, int newHeight) {

        // Returns the input when either point set is missing; targetPoints must be at least as
        // long as sourcePoints.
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

            warpedPoints[i].compute();

            // compute the deltas of the source point as well
            source.compute();
        }

        warpedPoints = null;


        return bitmap;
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
         * For a point from (1,2) to (4,6): dx 3, dy 4, distanceSquared 25, distance 5.
         */
        public void compute() {
            dx = endX - startX;
            dy = endY - startY;
            // Computed in int before the cast, so very large deltas overflow.
            distanceSquared = (float) (dx * dx + dy * dy);
            distance = (float) Math.sqrt(distanceSquared);
        }

    }
}
