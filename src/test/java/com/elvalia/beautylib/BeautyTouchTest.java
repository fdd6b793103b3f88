/*
 * Feeds synthetic MotionEvents to the editor view and checks the results through the view matrix,
 * the preview bitmap, the landmark lists and the activity's edit mode. touch turns coordinate
 * pairs into multi-pointer events that share one down time per gesture. onScreen maps image points
 * to view positions through viewMatrix, so each gesture lands on the intended image pixel whatever
 * the current pan and zoom. The landmark tests check that cancel restores the points and the
 * previous mode, while apply keeps a moved point.
 */
package com.elvalia.beautylib;

import static com.elvalia.beautylib.EditorTestSupport.brightness;
import static com.elvalia.beautylib.EditorTestSupport.changed;
import static com.elvalia.beautylib.EditorTestSupport.drawnAt;
import static com.elvalia.beautylib.EditorTestSupport.slide;
import static com.elvalia.beautylib.EditorTestSupport.waitForTasks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import drarerel.makeupcamera.R;

/** Touches on the photo: pan and pinch, the manual acne brush, landmark dragging. */
@RunWith(RobolectricTestRunner.class)
public class BeautyTouchTest {
    private BeautyActivity activity;
    private BeautyActivity.BeautyView view;
    private Bitmap photo;
    /**
     * Set on ACTION_DOWN and reused for every later event of the same gesture, since all events of
     * one gesture carry the down time of its first event.
     */
    private long downTime;

    @Before
    public void openFace() throws Exception {
        photo = EditorTestSupport.facePhoto();
        activity = EditorTestSupport.open(EditorTestSupport.save(photo, "face.png")).get();
        view = activity.canvasView;
    }

    /** Sends one touch at view coordinates, one pointer per x, y pair. */
    private void touch(int action, float... xy) {
        // Pointer ids run 0..count-1 in pair order; an odd trailing value is ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i * 2];
            coords[i].y = xy[i * 2 + 1];
        }
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = android.os.SystemClock.uptimeMillis();
        }
        // The remaining arguments mean no meta or button state, precision 1 on both axes, device
        // 0, no edge flags, source 0 and flags 0.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, android.os.SystemClock.uptimeMillis(), action, count,
                properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** The view position of an image point. */
    private float[] onScreen(float x, float y) {
        float[] point = {x, y};
        // mapPoints writes the mapped position back into the same array.
        view.viewMatrix.mapPoints(point);
        return point;
    }

    @Test
    public void dragPansAndPinchZoomsThePhoto() {
        float[] before = onScreen(120, 160);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 130, 120);
        float[] after = onScreen(120, 160);
        // A drag of (30, 20) view pixels must move every image point by the same amount, within
        // half a pixel.
        assertEquals(before[0] + 30, after[0], 0.5);
        assertEquals(before[1] + 20, after[1], 0.5);
        touch(MotionEvent.ACTION_UP, 130, 120);

        float[] values = new float[9];
        view.viewMatrix.getValues(values);
        // The x scale before the pinch, read from the 3x3 matrix values.
        float scale = values[Matrix.MSCALE_X];
        touch(MotionEvent.ACTION_DOWN, 60, 60);
        // The second pointer goes down; its index 1 is packed into the action above
        // ACTION_POINTER_INDEX_SHIFT.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 60, 200, 200);
        for (int step = 1; step <= 8; step++) {
            // The pointers spread apart: after 8 steps they sit at (20, 20) and (280, 280), so
            // their distance grows from about 198 to about 368 pixels, a ratio near 1.86.
            touch(MotionEvent.ACTION_MOVE, 60 - step * 5, 60 - step * 5, 200 + step * 10, 200 + step * 10);
        }
        view.viewMatrix.getValues(values);
        // The zoom must end above 1.2 times the earlier scale.
        assertTrue(values[Matrix.MSCALE_X] > scale * 1.2f);
    }

    @Test
    public void manualAcneBrushCleansASpotAndUndoBringsItBack() {
        activity.findViewById(R.id.beauty_button_acne).performClick();
        // The acne button alone puts the view into manual brush mode.
        assertTrue(view.manualMode);
        int brushSize = view.brushSize;
        SeekBar size = (SeekBar) activity.findViewById(R.id.beauty_custom_seekbar);
        size.setProgress(25);
        activity.progressListener.onStopTrackingTouch(size);
        // On this panel the custom seekbar sets the brush size, so level 25 must enlarge it.
        assertTrue(view.brushSize > brushSize);
        // The centre of pixel (80, 181), where the left-cheek spot is drawn.
        float[] spot = onScreen(80.5f, 181.5f);
        // A down and an up with no move form a single brush tap.
        touch(MotionEvent.ACTION_DOWN, spot[0], spot[1]);
        touch(MotionEvent.ACTION_UP, spot[0], spot[1]);
        double dark = brightness(photo, 78, 179, 83, 184);
        // The spot's colour sum is 330 and skin's is 536, so the tap must lift the rect by more
        // than 100.
        assertTrue(brightness(view.previewBitmap, 78, 179, 83, 184) > dark + 100);
        activity.findViewById(R.id.beauty_undo).performClick();
        // Undo must restore the spot's mean brightness to within 1.
        assertEquals(dark, brightness(view.previewBitmap, 78, 179, 83, 184), 1);
    }

    @Test
    public void brightenChangesTheSamePixelsAfterTheAcneBrush() {
        slide(activity, R.id.beauty_button_brighten, R.id.beauty_seekbar, 25);
        // Kept as the reference result of brighten on an untouched photo.
        Bitmap first = view.previewBitmap.copy(Bitmap.Config.ARGB_8888, false);
        activity.findViewById(R.id.beauty_action_cancel).performClick();
        waitForTasks();
        activity.findViewById(R.id.beauty_button_acne).performClick();
        float[] spot = onScreen(80.5f, 181.5f);
        touch(MotionEvent.ACTION_DOWN, spot[0], spot[1]);
        touch(MotionEvent.ACTION_UP, spot[0], spot[1]);
        // Cancelling the acne panel must drop the brush stroke, so the second brighten below
        // starts from the same image.
        activity.findViewById(R.id.beauty_action_cancel).performClick();
        waitForTasks();
        slide(activity, R.id.beauty_button_brighten, R.id.beauty_seekbar, 25);
        // Identical pixels across the whole image show that the cancelled stroke left no trace.
        assertEquals(0, changed(first, view.previewBitmap, 0, 0, photo.getWidth(), photo.getHeight()));
    }

    @Test
    public void lipLandmarkEditingMarksBothLipOutlinesAndCancelReturnsToLip() {
        activity.findViewById(R.id.beauty_button_lips).performClick();
        activity.findViewById(R.id.beauty_button_landmark_edit).performClick();
        assertEquals(BeautyActivity.EditMode.LANDMARK, activity.currentMode);
        // One pending marker for each outer and inner lip point.
        assertEquals(view.outerLipPoints.size() + view.innerLipPoints.size(), view.pendingMarkers.size());
        activity.findViewById(R.id.beauty_action_cancel).performClick();
        waitForTasks();
        // Cancel returns to the tool that opened landmark editing.
        assertEquals(BeautyActivity.EditMode.LIP, activity.currentMode);
    }

    @Test
    public void draggingALipMarkerMovesThePointCancelPutsItBackApplyKeepsIt() {
        activity.findViewById(R.id.beauty_button_teeth).performClick();
        activity.findViewById(R.id.beauty_button_landmark_edit).performClick();
        assertEquals(BeautyActivity.EditMode.LANDMARK, activity.currentMode);
        // Holds the Landmark object itself. The checks below compare the list's current entry
        // against this object's point, so they rely on a drag putting a new Landmark into the list
        // instead of moving this one.
        Landmark top = view.innerLipPoints.get(2);
        float[] from = onScreen(top.getPoint().x, top.getPoint().y);
        touch(MotionEvent.ACTION_DOWN, from[0], from[1]);
        // Moves 20 view pixels up from the marker.
        touch(MotionEvent.ACTION_MOVE, from[0], from[1] - 20);
        touch(MotionEvent.ACTION_UP, from[0], from[1] - 20);
        // The moved entry keeps the original index.
        assertEquals(top.getIndex(), view.innerLipPoints.get(2).getIndex());
        assertTrue(view.innerLipPoints.get(2).getPoint().y < top.getPoint().y - 10);

        activity.findViewById(R.id.beauty_action_cancel).performClick();
        waitForTasks();
        assertEquals(BeautyActivity.EditMode.TEETH, activity.currentMode);
        // Cancel restores the exact original y.
        assertEquals(top.getPoint().y, view.innerLipPoints.get(2).getPoint().y, 0);

        activity.findViewById(R.id.beauty_button_landmark_edit).performClick();
        touch(MotionEvent.ACTION_DOWN, from[0], from[1]);
        touch(MotionEvent.ACTION_MOVE, from[0], from[1] - 20);
        touch(MotionEvent.ACTION_UP, from[0], from[1] - 20);
        // This time the same drag is kept with apply.
        activity.findViewById(R.id.beauty_action_apply).performClick();
        waitForTasks();
        assertEquals(BeautyActivity.EditMode.TEETH, activity.currentMode);
        assertTrue(view.innerLipPoints.get(2).getPoint().y < top.getPoint().y - 10);
        // No marker is drawn any more: the view shows the photo where the other marker sat.
        PointF other = view.innerLipPoints.get(0).getPoint();
        assertEquals(photo.getPixel((int) other.x, (int) other.y), drawnAt(view, (int) other.x, (int) other.y));
    }
}
