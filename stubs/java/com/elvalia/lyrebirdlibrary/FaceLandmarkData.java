/*
 * Stand-in for the maker's filter library class com.elvalia.lyrebirdlibrary.FaceLandmarkData,
 * which no registry serves: splits the native detector's 68 landmarks (x, y pairs in the usual
 * order: jaw 0-16, brows 17-26, nose 27-35, eyes 36-41 and 42-47, outer lip 48-59, inner lip
 * 60-67) into the Landmark lists the editor asks for.
 */
package com.elvalia.lyrebirdlibrary;

import android.graphics.PointF;
import android.graphics.Rect;

import com.elvalia.beautylib.Landmark;

import java.util.ArrayList;
import java.util.List;

public class FaceLandmarkData {
    private final int[] landmarks;
    private final int[] faceRect;

    public FaceLandmarkData(int[] landmarks, int[] faceRect) {
        this.landmarks = landmarks;
        this.faceRect = faceRect;
    }

    /** The landmarks numbered first to last, stepping by step (-1 runs backwards). */
    private List<Landmark> points(int first, int last, int step) {
        List<Landmark> points = new ArrayList<>();
        for (int i = first; step > 0 ? i <= last : i >= last; i += step) {
            points.add(new Landmark(new PointF(landmarks[i * 2], landmarks[i * 2 + 1]), i));
        }
        return points;
    }

    public List<Landmark> getLeftEyePoints() {
        return points(36, 41, 1);
    }

    public List<Landmark> getRightEyePoints() {
        return points(42, 47, 1);
    }

    /** Six jaw points down the left side, from the ear toward the chin. */
    public List<Landmark> getLeftCheekPoints() {
        return points(0, 5, 1);
    }

    /** Six jaw points down the right side, from the ear toward the chin. */
    public List<Landmark> getRightCheekPoints() {
        return points(16, 11, -1);
    }

    public List<Landmark> getFaceOutlinePoints() {
        return points(0, 16, 1);
    }

    public List<Landmark> getOuterLipPoints() {
        return points(48, 59, 1);
    }

    public List<Landmark> getInnerLipPoints() {
        return points(60, 67, 1);
    }

    public Rect getFaceBounds() {
        return new Rect(faceRect[0], faceRect[1], faceRect[2], faceRect[3]);
    }
}
