/*
 * Robolectric tests that drive BeautyActivity through its buttons, seek bars, dialogs, Back key
 * and recreation, and check the bitmaps and matrix its canvasView holds. Before each test a face
 * photo is saved to a file and a fresh editor is opened on it. The static helpers come from
 * EditorTestSupport; waitForTasks is called after steps whose results the assertions then read.
 * Panel numbers are ViewFlipper children: the tests expect 2 for the filter strip and 4 once no
 * tool is open.
 */
package com.elvalia.beautylib;

import static com.elvalia.beautylib.EditorTestSupport.changed;
import static com.elvalia.beautylib.EditorTestSupport.drawnAt;
import static com.elvalia.beautylib.EditorTestSupport.slide;
import static com.elvalia.beautylib.EditorTestSupport.texture;
import static com.elvalia.beautylib.EditorTestSupport.waitForTasks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import drarerel.makeupcamera.R;
import drarerel.makeupcamera.Shareimage.ShareActivity;

/** The editor's panels, apply and cancel, compare, reset, view changes, saving and Back. */
@RunWith(RobolectricTestRunner.class)
public class BeautyEditorFlowTest {
    /**
     * controller is kept so a test can recreate the activity; photo is the unedited source that
     * pixel checks compare against.
     */
    private ActivityController<BeautyActivity> controller;
    private BeautyActivity activity;
    private BeautyActivity.BeautyView view;
    private Bitmap photo;

    @Before
    public void openFace() throws Exception {
        photo = EditorTestSupport.facePhoto();
        controller = EditorTestSupport.open(EditorTestSupport.save(photo, "face.png"));
        activity = controller.get();
        view = activity.canvasView;
    }

    /**
     * Index of the ViewFlipper's shown child, the editor panel now visible.
     */
    private int panel() {
        return ((ViewFlipper) activity.findViewById(R.id.beauty_view_flipper)).getDisplayedChild();
    }

    /** The colour the view shows at an image point. */
    private void touch(View target, int action) {
        // Sends one touch event at (5, 5) in the target's coordinates with the given action, so a
        // press and a release can be sent as separate steps.
        target.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5, 5, 0));
    }

    @Test
    public void filterStripColoursThePreviewAndOkOrCancelClosesThePanel() {
        activity.findViewById(R.id.beauty_button_filter).performClick();
        assertEquals(2, panel());
        LinearLayout strip = (LinearLayout) activity.findViewById(R.id.beauty_filter_recycler_view);
        assertEquals(33, strip.getChildCount());
        // Picking child 1 must change the preview pixel at (120, 200).
        strip.getChildAt(1).performClick();
        assertNotEquals(photo.getPixel(120, 200), view.previewBitmap.getPixel(120, 200));
        activity.findViewById(R.id.button_lib_ok).performClick();
        assertEquals(4, panel());
        // Reopening the strip and pressing cancel must also end on panel 4, so both exits close
        // it.
        activity.findViewById(R.id.beauty_button_filter).performClick();
        activity.findViewById(R.id.button_lib_cancel).performClick();
        assertEquals(4, panel());
    }

    @Test
    public void applyKeepsAToolsChangeForTheNextAndCancelDropsIt() {
        slide(activity, R.id.beauty_button_skin, R.id.beauty_seekbar, 25);
        activity.findViewById(R.id.beauty_action_apply).performClick();
        waitForTasks();
        // After apply the smoothing is written into originalBitmap itself, so its texture there
        // must drop below 0.7 times the raw photo's.
        double smoothed = texture(view.originalBitmap, 104, 86, 136, 98);
        assertTrue(smoothed < texture(photo, 104, 86, 136, 98) * 0.7);
        slide(activity, R.id.beauty_button_brighten, R.id.beauty_seekbar, 25);
        // A second tool's preview must keep the smoothed region as applied, within 0.01, so the
        // applied skin step is the base the next tool draws on.
        assertEquals(smoothed, texture(view.previewBitmap, 104, 86, 136, 98), 0.01);
        assertTrue(changed(view.originalBitmap, view.previewBitmap, 80, 120, 96, 132) > 0);
        activity.findViewById(R.id.beauty_action_cancel).performClick();
        // Cancel drops the brighten change: no pixel of the whole 240x320 frame may differ, while
        // the applied smoothing stays in originalBitmap.
        assertEquals(0, changed(view.originalBitmap, view.previewBitmap, 0, 0, 240, 320));
    }

    @Test
    public void holdingCompareShowsThePhotoWithoutTheOpenTool() {
        slide(activity, R.id.beauty_button_base, R.id.beauty_color_seekbar, 25);
        View compare = activity.findViewById(R.id.beauty_button_compare);
        assertTrue(compare.isShown());
        int edited = drawnAt(view, 120, 200);
        assertNotEquals(photo.getPixel(120, 200), edited);
        // While compare is held the view must show the photo's own pixel; releasing brings the
        // edited one back, so compare hides the edit without dropping it.
        touch(compare, MotionEvent.ACTION_DOWN);
        assertEquals(photo.getPixel(120, 200), drawnAt(view, 120, 200));
        touch(compare, MotionEvent.ACTION_UP);
        assertEquals(edited, drawnAt(view, 120, 200));
    }

    @Test
    public void resetGoesBackToThePhotoAsOpened() {
        slide(activity, R.id.beauty_button_skin, R.id.beauty_seekbar, 25);
        activity.findViewById(R.id.beauty_action_apply).performClick();
        // Reset comes after apply, so it must undo changes already written into originalBitmap,
        // not just the preview.
        activity.findViewById(R.id.beauty_button_save_reset).performClick();
        waitForTasks();
        assertEquals(0, changed(photo, view.originalBitmap, 0, 0, 240, 320));
        assertEquals(0, changed(photo, view.previewBitmap, 0, 0, 240, 320));
    }

    @Test
    public void rotateFlipAndFitChangeTheViewNotThePhoto() {
        // The matrix right after opening is the fitted one: each of the four buttons must change
        // it, and edit_reset must restore exactly this one.
        Matrix fitted = new Matrix(view.viewMatrix);
        int[] buttons = {R.id.button_straighten_rotate_left, R.id.button_straighten_rotate_right,
                R.id.button_straighten_flip_horizontal, R.id.button_straighten_flip_vertical};
        for (int button : buttons) {
            Matrix before = new Matrix(view.viewMatrix);
            activity.findViewById(button).performClick();
            assertNotEquals(before, view.viewMatrix);
        }
        activity.findViewById(R.id.beauty_edit_reset).performClick();
        assertEquals(fitted, view.viewMatrix);
        // None of the view changes may alter the preview's pixels.
        assertEquals(0, changed(photo, view.previewBitmap, 0, 0, 240, 320));
    }

    @Test
    public void saveWritesAJpegAndOpensTheShareScreen() {
        activity.findViewById(R.id.beauty_button_save_image).performClick();
        File saved = new File(BeautyActivity.outputPath);
        assertTrue(saved.getName().endsWith(".jpg") && saved.length() > 0);
        // The parent folder name matches Constants.folderName.
        assertTrue(saved.getParent().endsWith("MakeupCamera"));
        // get(0) expects the media scan to be the first broadcast sent during the test.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(ShareActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(BeautyActivity.shareBitmap);
    }

    @Test
    public void closeDialogYesSavesNoClosesCancelStays() throws Exception {
        activity.findViewById(R.id.beauty_button_cancel_image).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Negative leaves the editor open; neutral then closes it without saving.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForTasks();
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitForTasks();
        assertTrue(activity.isFinishing());

        // A second editor is opened because the first is finishing; positive must save before
        // closing, leaving a non-empty file at savedImagePath.
        BeautyActivity other = EditorTestSupport.open(EditorTestSupport.save(photo, "face2.png")).get();
        other.findViewById(R.id.beauty_button_cancel_image).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForTasks();
        assertTrue(other.isFinishing());
        assertTrue(new File(BeautyActivity.savedImagePath).length() > 0);
    }

    @Test
    public void backClosesHelpThenFilterPanelThenAsksToSaveElseCancelsTheTool() {
        activity.findViewById(R.id.beauty_button_acne).performClick();
        activity.findViewById(R.id.beauty_help).performClick();
        View help = activity.findViewById(R.id.beauty_acne_help_layout);
        assertEquals(View.VISIBLE, help.getVisibility());
        // The first Back only hides the help; the second cancels the acne tool and returns to
        // panel 4.
        activity.onBackPressed();
        assertEquals(View.GONE, help.getVisibility());
        activity.onBackPressed();
        assertEquals(BeautyActivity.EditMode.CANCEL, activity.currentMode);
        assertEquals(4, panel());

        activity.findViewById(R.id.beauty_button_filter).performClick();
        // With the filter strip open, Back closes it and shows no dialog; only a Back with nothing
        // open asks to save.
        activity.onBackPressed();
        assertEquals(4, panel());
        assertNull(ShadowAlertDialog.getLatestDialog());
        activity.onBackPressed();
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
    }

    @Test
    public void recreationKeepsTheFaceAndFlags() {
        // recreate destroys and rebuilds the activity; waitForTasks lets pending work finish
        // before the new instance is read.
        controller.recreate();
        waitForTasks();
        BeautyActivity recreated = controller.get();
        assertNotEquals(activity, recreated);
        assertTrue(recreated.faceDetected);
        assertFalse(recreated.detectingFace);
        // The new instance must keep the six left-eye points without a detection running, and a
        // tool must still change the preview.
        assertEquals(6, recreated.canvasView.leftEyePoints.size());
        slide(recreated, R.id.beauty_button_base, R.id.beauty_color_seekbar, 25);
        assertNotEquals(photo.getPixel(120, 200), recreated.canvasView.previewBitmap.getPixel(120, 200));
    }
}
