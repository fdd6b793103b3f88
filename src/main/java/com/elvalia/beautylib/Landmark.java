/*
 * Builds closed outlines from landmark points. buildContour takes a list of detected points, adds
 * estimated anchor points around it and passes the anchors to interpolateRing. interpolateRing
 * walks each consecutive pair, including the last back to the first, and lets interpolateBetween
 * insert evenly spaced points between them. Estimated chin and brow anchors carry index 37, other
 * new points carry 43, and input landmarks keep their own index.
 */
package com.elvalia.beautylib;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class Landmark {
    private final int index;
    private PointF point;

    public Landmark(PointF point, int index) {
        this.point = point;
        this.index = index;
    }

    /**
     * Returns start followed by pointCount evenly spaced points toward end, with end itself
     * excluded. Each point's y is shifted by offPercent percent of the y distance. The shift is
     * decreased when end lies right of start and staticPointAtEnd is false, increased when end
     * lies left or staticPointAtEnd is true, and absent for a vertical step when it is false.
     * Example: start (0,0), end (10,20), pointCount 1, offPercent 10 and true give (0,0) and
     * (5,12).
     */
    private static List<Landmark> interpolateBetween(Landmark start, Landmark end, int pointCount, int offPercent, boolean staticPointAtEnd) {
        List<Landmark> interpolatedPoints = new ArrayList<>();

        float xDelta = start.getPoint().x - end.getPoint().x;
        float yDelta = start.getPoint().y - end.getPoint().y;
        // always add the startPoint
        interpolatedPoints.add(start);

        // and interpolate the rest
        for (int i = 0; i < pointCount; i++) {
            PointF newPoint = new PointF();
            newPoint.x = (start.getPoint().x - (xDelta / (pointCount + 1)) * (i + 1));
            newPoint.y = (start.getPoint().y - (yDelta / (pointCount + 1)) * (i + 1));

            if (xDelta < 0 && !staticPointAtEnd)
                newPoint.y -= (Math.abs(yDelta) / 100) * offPercent;
            else if (xDelta > 0 || staticPointAtEnd)
                newPoint.y += (Math.abs(yDelta) / 100) * offPercent;
            interpolatedPoints.add(new Landmark(newPoint, 43));
        }

        return interpolatedPoints;
    }

    /**
     * Needs at least five points, since indices 3 and 4 are appended; null or empty input returns
     * null. With m = size/2, the chin anchor is point m pushed 20% further along the line from the
     * first point. The brow anchor moves the first point 20% further from m in x, and 120% of the
     * way toward m in y.
     */
    public static List<Landmark> buildContour(List<Landmark> inputList, int pointCount, int offPercent) {
        if (inputList != null && inputList.size() != 0) {
            List<Landmark> interpolatedPoints = new ArrayList<>();
            float x = (float) ((inputList.get(0).getPoint().x - inputList.get(inputList.size() / 2).getPoint().x) * (-0.2)) + inputList.get(inputList.size() / 2).getPoint().x;
            float y = (float) ((inputList.get(0).getPoint().y - inputList.get(inputList.size() / 2).getPoint().y) * (-0.2)) + inputList.get(inputList.size() / 2).getPoint().y;
            PointF chinPoint = new PointF(x, y);
            Landmark chin = new Landmark(chinPoint, 37);

            interpolatedPoints.add(inputList.get(0));

            x = (float) ((inputList.get(0).getPoint().x - inputList.get(inputList.size() / 2).getPoint().x) * (0.2)) + inputList.get(0).getPoint().x;

            y = (float) ((inputList.get(0).getPoint().y - inputList.get(inputList.size() / 2).getPoint().y) * (-1.2)) + inputList.get(0).getPoint().y;


            PointF browPoint = new PointF(x, y);
            interpolatedPoints.add(new Landmark(browPoint, 37));

            // Each point from the last down to just past the middle is pushed away from its
            // partner at size - i, by 1.5 times their x gap and 2 times their y gap. For nine
            // points the pairs are 8-1, 7-2, 6-3 and 5-4, which gives nine anchors in all.
            for (int i = inputList.size() - 1; i > inputList.size() / 2; i--) {
                float xm = (float) (1.5 * (inputList.get(i).getPoint().x - inputList.get(inputList.size() - i).getPoint().x)) + inputList.get(i).getPoint().x;
                float ym = (float) (2 * (inputList.get(i).getPoint().y - inputList.get(inputList.size() - i).getPoint().y)) + inputList.get(i).getPoint().y;
                PointF newPoint = new PointF(xm, ym);
                interpolatedPoints.add(new Landmark(newPoint, 43));
            }
            interpolatedPoints.add(chin);
            interpolatedPoints.addAll(inputList.subList(3, 5));
            // Passing true means every inserted point gets the offset added in y, whatever the
            // direction.
            return interpolateRing(interpolatedPoints, pointCount, offPercent, true);
        } else
            return null;
    }

    /**
     * Returns size times (pointCount + 1) points, for example 15 from five anchors with pointCount
     * 2. An empty list makes get(-1) throw IndexOutOfBoundsException.
     */
    public static List<Landmark> interpolateRing(List<Landmark> inputList, int pointCount, int offPercent, boolean last) {
        List<Landmark> interpolatedPoints = new ArrayList<>();
        for (int i = 0; i < inputList.size() - 1; i++) {
            interpolatedPoints.addAll(interpolateBetween(inputList.get(i), inputList.get(i + 1), pointCount, offPercent, last));
        }
        interpolatedPoints.addAll(interpolateBetween(inputList.get(inputList.size() - 1), inputList.get(0), pointCount, offPercent, last));
        return interpolatedPoints;
    }

    public PointF getPoint() {
        return point;
    }

    public int getIndex() {
        return index;
    }
}
