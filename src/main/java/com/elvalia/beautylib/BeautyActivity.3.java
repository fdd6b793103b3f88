package com.elvalia.beautylib;

import drarerel.makeupcamera.R;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewFlipper;
import com.elvalia.lyrebirdlibrary.EffectFragment;
import java.util.HashSet;
import java.util.LinkedHashSet;

public class BeautyActivity extends android.support.v7.app.c {

    public static String imagePath;
    public static Bitmap inputBitmap;
    public static String savedImagePath;

    public enum EditMode {
        NONE                                                             ,
        AUTO                                                             ,
        FILTER                                                           ,
        SKIN                                                             ,
        ACNE                                                             ,
        SLIM                                                             ,
        EYEBAG                                                           ,
        ENLARGE                                                          ,
        BRIGHTEN                                                         ,
        APPLY                                                            ,
        CANCEL                                                           ,
        LIP                                                              ,
        BLUSH                                                            ,
        BASE                                                             ,
        EYECOLOR                                                         ,
        LANDMARK                                                         ,
        TEETH
    }

    private TextView skinText;
    private TextView acneText;
    private TextView blushText;
    private TextView autoText;

    /**
     * Shown on the ACNE path and hidden on the mode buttons; hintText2 is separate and only has
     * its colour reset on save-reset.
     */
    TextView hintText;
    private TextView hintText2;
    TextView autoPanelText;
    TextView valueLabel;
    TextView editLabel;
    TextView actionLabel;
    TextView compareLabel;

    private ImageView cancelAutoButton;

    EffectFragment effectFragment;

    int defaultIndex = 1;
    int sliderMax = 3;
    int maxLevel = 4;
    int baseColorIndex;
    int blushColorIndex;
    int eyeColorIndex;
    int savedFilterIndex;
    int lipColorIndex;
    FilterAdapter adjuster;
    ColorAdapter colorAdapter;

    Activity activity = this;
    Animation fadeAnimation;
    BeautyView canvasView;
    EditMode currentMode = EditMode.NONE;
    EditMode previousMode = EditMode.NONE;

    boolean autoRunning = false;
    boolean editingEnabled = true;
    boolean busy = true;

    ProgressDialog acneDialog;
    ProgressDialog progressDialog;
    View contentView;
    View helpView;

    ViewFlipper viewFlipper;
    SeekBar intensitySeekBar;
    SeekBar colorSeekBar;
    SeekBar customSeekBar;
    SeekBar autoSeekBar;
    Switch mouthSwitch;

    Bitmap sourceBitmap;

    private ImageView beforeIcon;
    private Bitmap cachedBitmap;
    private boolean busyLocked;
    ImageView afterImage2;
    ImageView beforeImage2;
    private ImageView blushButton;
    ImageView afterImage;
    ImageView beforeImage;
    private ImageView eyeBagIcon;
    private ImageView teethIcon;
    RecyclerView toolList;

    int viewHeight;
    int viewWidth;
    int lastCount = 0;

    private com.google.android.gms.ads.g adView;

    ViewGroup container;
    ViewGroup contentLayout;

    private ImageView acneIcon;
    ImageView undoButton;
    LinearLayout colorToggleContainer;
    LinearLayout toolbarLayout;
    ProgressDialog loadingDialog;

    boolean mouthOpen = true;
    boolean autoBeautyApplied = false;
    boolean applyPending = false;

    private ImageView teethBtn;

    public void myClickHandler(View view) {
        switch (view.getId()) {
            case R.id.beauty_action_cancel_color:
            case R.id.beauty_action_cancel:
            case R.id.beauty_action_cancel_auto:

                // In LANDMARK mode cancel only leaves marker editing, via cancelEdit(). The
                // bitmaps, filter index and currentMode are left untouched, so the mode saved in
                // previousMode can be resumed.
                if (currentMode.equals(EditMode.LANDMARK)) {
                    editLabel.setText(R.string.intensity);
                    cancelEdit();
                } else {
                    actionLabel.setText("Face Editor");
                    setPanelState(4);
                    if (editingEnabled) {
                        // Stores the filter index before cancelEdit() runs. The apply branch later
                        // copies savedFilterIndex back into editState.filterIndex, so the saved
                        // value has to reflect what was active when this panel was left.
                        savedFilterIndex = canvasView.editState.filterIndex;
                        cancelEdit();
                        // Restores the working canvas from originalBitmap, which holds only
                        // committed edits, so the preview edit is dropped. With an effect applied,
                        // the effect is run again over that restored image. Without one,
                        // effectCanvas is also reset so it shows the committed image.
                        if (effectFragment.getEffectState().isApplied()) {
                            canvasView.workCanvas.drawBitmap(canvasView.originalBitmap, 0, 0, canvasView.basePaint);

                            effectFragment.reapplyEffect();
                        } else {
                            canvasView.workCanvas.drawBitmap(canvasView.originalBitmap, 0, 0, canvasView.basePaint);
                            canvasView.effectCanvas.drawBitmap(canvasView.originalBitmap, 0, 0, canvasView.basePaint);
                        }

                        // Points the effect fragment at effectBitmap using the current filter
                        // index. A later filter change then starts from the restored image rather
                        // than the cancelled preview.
                        EffectFragment.setEffectSource(canvasView.editState.filterIndex, canvasView.effectBitmap);
                        canvasView.updateScale(viewWidth, viewHeight);

                        applyPending = false;
                        currentMode = EditMode.CANCEL;
                    }
                }
                return;
            case R.id.beauty_action_apply_color:
            case R.id.beauty_action_apply:
            case R.id.beauty_action_apply_auto:
                // In LANDMARK mode apply only commits the marker positions through applyEdit(). No
                // bitmap is copied and currentMode is not set to APPLY.
                if (currentMode.equals(EditMode.LANDMARK)) {
                    editLabel.setText(R.string.intensity);
                    applyEdit();
                } else {
                    actionLabel.setText("Face Editor");
                    setPanelState(4);
                    if (editingEnabled) {
                        canvasView.editState.filterIndex = savedFilterIndex;
                        // While auto beauty is still running in AUTO mode, apply returns before
                        // any bitmap is committed, because workBitmap is not final yet. The panel
                        // has already been switched by setPanelState(4) above.
                        if (autoRunning && currentMode.equals(EditMode.AUTO)) {
                            return;
                        }

                        // Acne results live in maskBitmap rather than workBitmap, so ACNE commits
                        // the mask into both the original and the working canvas. A null or
                        // recycled mask commits nothing.
                        if (currentMode.equals(EditMode.ACNE)) {
                            if (canvasView.maskBitmap != null && !canvasView.maskBitmap.isRecycled()) {
                                canvasView.originalCanvas.drawBitmap(canvasView.maskBitmap, 0, 0, canvasView.basePaint);
                                canvasView.workCanvas.drawBitmap(canvasView.maskBitmap, 0, 0, canvasView.basePaint);
                            }
                        }

                        // Every other mode commits workBitmap into originalBitmap, then refreshes
                        // effectCanvas from the new original so later effects start from the
                        // committed result. Order matters: originalCanvas must be written before
                        // it is copied to effectCanvas.
                        if (!currentMode.equals(EditMode.ACNE)) {
                            canvasView.originalCanvas.drawBitmap(canvasView.workBitmap, 0, 0, canvasView.basePaint);
                            canvasView.effectCanvas.drawBitmap(canvasView.originalBitmap, 0, 0, canvasView.basePaint);
                        }

                        applyEdit();

                        // The effect is reapplied over the new committed image. ACNE is excluded,
                        // because its mask was drawn straight into the working canvas above and
                        // reapplying would overwrite it.
                        if (effectFragment.getEffectState().isApplied() && !currentMode.equals(EditMode.ACNE)) {
                            effectFragment.reapplyEffect();
                        }

                        applyPending = true;
                        currentMode = EditMode.APPLY;

                        canvasView.updateScale(viewWidth, viewHeight);
                    }
                }
                return;
            case R.id.beauty_button_eye_bag:
                actionLabel.setText(R.string.eyebag);
                setViewMode(defaultIndex);

                currentMode = EditMode.EYEBAG;
                setPanelState(0);

                hintText.setVisibility(View.INVISIBLE);

                // The slider starts at the level stored for this tool, so reopening it continues
                // from the last value. beautyLevel mirrors that value so the view renders the same
                // level before the user moves the slider.
                intensitySeekBar.setProgress(canvasView.editState.eyeBagLevel);
                canvasView.beautyLevel = canvasView.editState.eyeBagLevel;
                return;
            case R.id.beauty_button_eyecolor:
                hintText.setVisibility(View.VISIBLE);

                actionLabel.setText(R.string.eyecolor);
                setViewMode(defaultIndex);

                currentMode = EditMode.EYECOLOR;

                colorToggleContainer.setVisibility(View.INVISIBLE);
                toolbarLayout.setVisibility(View.INVISIBLE);

                setPanelState(5);

                // The colour tools (eye colour, lip, base, blush) always open at progress 15,
                // whatever level was used before. Only the selected colour index is kept between
                // visits.
                colorSeekBar.setProgress(15);
                canvasView.beautyLevel = 15;
                loadEyeColors();

                colorAdapter.setSelectedPosition(eyeColorIndex);
                toolList.setAdapter(colorAdapter);
                return;
            case R.id.beauty_action_switch_mouth:
                // Only records the switch state in mouthOpen and updates the label; nothing is
                // redrawn here.
                if (mouthSwitch.isChecked()) {
                    compareLabel.setText(R.string.mouth_open);
                    mouthOpen = true;
                } else {
                    compareLabel.setText(R.string.mouth_closed);
                    mouthOpen = false;
                }
                return;
            case R.id.beauty_button_lips:
                hintText.setVisibility(View.INVISIBLE);

                actionLabel.setText(R.string.lip);
                setViewMode(defaultIndex);

                currentMode = EditMode.LIP;

                colorToggleContainer.setVisibility(View.VISIBLE);
                toolbarLayout.setVisibility(View.INVISIBLE);

                setPanelState(5);

                colorSeekBar.setProgress(15);
                canvasView.beautyLevel = 15;
                loadLipColors();

                colorAdapter.setSelectedPosition(lipColorIndex);
                toolList.setAdapter(colorAdapter);
                return;
            case R.id.beauty_button_teeth:
                hintText.setVisibility(View.INVISIBLE);

                actionLabel.setText(R.string.teeth);
                setViewMode(defaultIndex);

                currentMode = EditMode.TEETH;
                setPanelState(0);

                // Teeth and skin always open at level 0 and do not restore a stored level.
                intensitySeekBar.setProgress(0);
                canvasView.beautyLevel = 0;
                return;
            case R.id.beauty_button_base:
                actionLabel.setText(R.string.base);
                setViewMode(defaultIndex);
                currentMode = EditMode.BASE;
                colorToggleContainer.setVisibility(View.INVISIBLE);
                toolbarLayout.setVisibility(View.INVISIBLE);
                setPanelState(5);
                hintText.setVisibility(View.INVISIBLE);

                colorSeekBar.setProgress(15);
                canvasView.beautyLevel = 15;
                loadBaseColors();
                colorAdapter.setSelectedPosition(baseColorIndex);
                toolList.setAdapter(colorAdapter);
                return;
            case R.id.beauty_button_enlarge:
                actionLabel.setText(R.string.enlarge);
                setViewMode(defaultIndex);

                currentMode = EditMode.ENLARGE;
                setPanelState(0);

                hintText.setVisibility(View.INVISIBLE);

                intensitySeekBar.setProgress(canvasView.editState.enlargeLevel);
                canvasView.beautyLevel = canvasView.editState.enlargeLevel;
                return;
            case R.id.beauty_button_filter:
                actionLabel.setText(R.string.filter);

                ensureEffectFragment();
                setPanelState(2);
                // Filters read from workBitmap, so any unapplied preview edit is part of the
                // filter input.
                EffectFragment.setEffectSource(canvasView.editState.filterIndex, canvasView.workBitmap);
                return;
            case R.id.beauty_auto:
                actionLabel.setText(R.string.auto);

                currentMode = EditMode.AUTO;
                setPanelState(3);

                prepareAutoPanel();
                autoSeekBar.setProgress(0);
                canvasView.beautyLevel = 0;

                // Auto beauty starts only when editing is enabled, the view is not busy and no
                // auto run is in progress. Without this check, reopening the panel during a run
                // would start a second one.
                if (editingEnabled && !busy && !autoRunning) {
                    canvasView.getAutoBeautyBitmapFromBuffer();
                }
                return;
            case R.id.beauty_button_brighten:
                actionLabel.setText(R.string.bright);
                setViewMode(defaultIndex);

                currentMode = EditMode.BRIGHTEN;
                setPanelState(0);

                hintText.setVisibility(View.INVISIBLE);

                intensitySeekBar.setProgress(canvasView.editState.brightenLevel);
                canvasView.beautyLevel = canvasView.editState.brightenLevel;
                return;
            case R.id.beauty_button_blush:
                actionLabel.setText(R.string.blush);
                setViewMode(defaultIndex);
                currentMode = EditMode.BLUSH;
                colorToggleContainer.setVisibility(View.INVISIBLE);
                toolbarLayout.setVisibility(View.VISIBLE);
                setPanelState(5);
                hintText.setVisibility(View.INVISIBLE);

                colorSeekBar.setProgress(15);
                canvasView.beautyLevel = 15;
                loadBlushColors();
                colorAdapter.setSelectedPosition(blushColorIndex);
                toolList.setAdapter(colorAdapter);

                beforeImage.setBackgroundColor(getResources().getColor(R.color.lib_footer_button_color_pressed));
                afterImage.setBackgroundColor(0);
                beforeImage2.setBackgroundColor(0);
                afterImage2.setBackgroundColor(0);

                return;

            // One handler covers the acne tool button and its two sub-panel buttons. needsPanel is
            // true only for the tool button; the full mode switch happens only in that case.
            case R.id.beauty_button_acne:
            case R.id.beauty_panel_auto:
            case R.id.beauty_panel_manual:
                acneIcon.setColorFilter(getResources().getColor(R.color.icon_color));
                acneText.setTextColor(getResources().getColor(R.color.icon_color));
                actionLabel.setText(R.string.acne);
                // baseBitmap and maskBitmap are created lazily as mutable ARGB_8888 copies of
                // originalBitmap, and created again if they were recycled. Acne work needs
                // writable copies that leave the committed image intact.
                if (canvasView.baseBitmap == null || canvasView.baseBitmap.isRecycled()) {
                    canvasView.baseBitmap = canvasView.originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                }
                if (canvasView.maskBitmap == null || canvasView.maskBitmap.isRecycled()) {
                    canvasView.maskBitmap = canvasView.originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                }

                valueLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.beauty_ic_manual_manual, 0, 0);
                autoPanelText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.beauty_ic_manual_auto_disabled, 0, 0);
                undoButton.setImageResource(R.drawable.beauty_ic_undo_disabled);

                boolean needsPanel = false;

                if (view.getId() == R.id.beauty_button_acne) {
                    needsPanel = true;
                    setViewMode(sliderMax);

                    currentMode = EditMode.ACNE;
                    setPanelState(0);

                    hintText.setVisibility(View.INVISIBLE);
                }

                // Auto acne turns off manual mode and sets the slider to 0. Only the manual path
                // below resets workBitmap.
                if (view.getId() == R.id.beauty_panel_auto) {
                    canvasView.manualMode = false;

                    valueLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.beauty_ic_manual_manual_disabled, 0, 0);
                    autoPanelText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.beauty_ic_manual_auto, 0, 0);
                    undoButton.setImageResource(R.drawable.beauty_ic_undo_disabled);
                    customSeekBar.setProgress(0);
                    canvasView.beautyLevel = 0;
                } else if (view.getId() == R.id.beauty_panel_manual || needsPanel) {
                    if (editingEnabled) {
                        // Entering the acne tool starts workBitmap from the committed image:
                        // effectBitmap when an effect is applied, otherwise originalBitmap.
                        // Switching to manual inside the panel restores baseBitmap instead, when
                        // it is usable. The fourth branch can never run, because the third already
                        // matches every case where needsPanel is false.
                        if (needsPanel && !effectFragment.getEffectState().isApplied()) {
                            canvasView.workCanvas.drawBitmap(canvasView.originalBitmap, 0, 0, canvasView.basePaint);
                            EffectFragment.setEffectSource(canvasView.editState.filterIndex, canvasView.workBitmap);
                        } else if (needsPanel && effectFragment.getEffectState().isApplied()) {
                            canvasView.workCanvas.drawBitmap(canvasView.effectBitmap, 0, 0, canvasView.basePaint);
                            EffectFragment.setEffectSource(canvasView.editState.filterIndex, canvasView.workBitmap);
                        } else if (!needsPanel) {
                            if (canvasView.baseBitmap != null && !canvasView.baseBitmap.isRecycled()) {
                                canvasView.workCanvas.drawBitmap(canvasView.baseBitmap, 0, 0, canvasView.basePaint);
                            }
                            EffectFragment.setEffectSource(canvasView.editState.filterIndex, canvasView.workBitmap);
                        } else if (!needsPanel && effectFragment.getEffectState().isApplied()) {
                            canvasView.workCanvas.drawBitmap(canvasView.effectBitmap, 0, 0, canvasView.basePaint);
                            EffectFragment.setEffectSource(canvasView.editState.filterIndex, canvasView.workBitmap);
                        }
                    }
                    canvasView.manualMode = true;

                    // The slider value is derived from the stored brush size: (brushSize *
                    // minScale - 10) * 2. For example, brushSize 20 at minScale 1.0 gives progress
                    // 20. On first use, progress 15 and brushSize 17 / minScale are set instead;
                    // at minScale 0.5 that is brushSize 34.
                    if (canvasView.brushInitialized) {
                        customSeekBar.setProgress((int) ((canvasView.brushSize * canvasView.minScale) - 10.0f) * 2);
                    } else {
                        canvasView.initPaints();
                        customSeekBar.setProgress(15);
                        canvasView.brushSize = (int) (17.0f / canvasView.minScale);
                    }
                    // Undo is enabled only when manual strokes exist. It was set to disabled
                    // above.
                    if (canvasView.strokes != null && canvasView.strokes.size() > 0) {
                        undoButton.setImageResource(R.drawable.beauty_ic_undo);
                    }
                }
                return;
            case R.id.beauty_button_skin:
                beforeIcon.setColorFilter(getResources().getColor(R.color.icon_color));
                skinText.setTextColor(getResources().getColor(R.color.icon_color));

                actionLabel.setText(R.string.skin);
                setViewMode(defaultIndex);

                currentMode = EditMode.SKIN;
                setPanelState(0);

                hintText.setVisibility(View.INVISIBLE);
                intensitySeekBar.setProgress(0);
                return;
            case R.id.beauty_button_slim:
                actionLabel.setText(R.string.slim);
                setViewMode(defaultIndex);

                currentMode = EditMode.SLIM;
                setPanelState(0);

                hintText.setVisibility(View.INVISIBLE);

                if (!busy) {
                    intensitySeekBar.setProgress(canvasView.editState.slimLevel);
                }
                return;
            case R.id.beauty_edit_reset:
                canvasView.setScaleMatrix(1);

                return;
            case R.id.beauty_button_save_reset:
                hintText2.setTextColor(getResources().getColorStateList(R.color.icon_color));
                // Reset draws sourceBitmap into all three canvases and clears strokes, stored
                // levels, the filter index and the effect state. It then clears the readiness
                // flags so masks and the brush are rebuilt on next use.
                canvasView.originalCanvas.drawBitmap(sourceBitmap, 0, 0, null);
                canvasView.workCanvas.drawBitmap(sourceBitmap, 0, 0, null);
                canvasView.effectCanvas.drawBitmap(sourceBitmap, 0, 0, null);
                canvasView.runAutoBeauty();
                canvasView.runSmoothTask();
                canvasView.runAcneTask();
                if (canvasView.strokes != null && canvasView.strokes.size() > 0) {
                    canvasView.strokes.clear();
                }
                canvasView.editState.reset();
                savedFilterIndex = 0;
                effectFragment.getEffectState().reset();
                canvasView.isMaskReady = false;
                canvasView.isEyeShadowReady = false;
                canvasView.isEyeRegionReady = false;
                canvasView.isResetDone = false;
                canvasView.brushInitialized = false;
                setPanelState(4);
                canvasView.invalidate();
                return;

            case R.id.button_straighten_rotate_left:
                canvasView.setScaleMatrix(3);
                return;
            case R.id.button_straighten_rotate_right:
                canvasView.setScaleMatrix(2);
                return;
            case R.id.button_straighten_flip_horizontal:
                canvasView.setScaleMatrix(4);
                return;
            case R.id.button_straighten_flip_vertical:
                canvasView.setScaleMatrix(5);
                return;
            case R.id.beauty_button_cancel_image:
                showSaveDialog();
                return;
            case R.id.beauty_button_save_image:
                setPanelState(4);
                shareResult();
                return;
            // Each blush style highlights its own button and clears the other three. It then
            // rebuilds the blur mask for that style and runs SkinTask on the thread pool, so
            // several style taps can overlap.
            case R.id.blush_style_1:
                beforeImage.setBackgroundColor(getResources().getColor(R.color.lib_footer_button_color_pressed));
                afterImage.setBackgroundColor(0);
                beforeImage2.setBackgroundColor(0);
                afterImage2.setBackgroundColor(0);
                canvasView.buildBlurMask(1);
                new SkinTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                return;
            case R.id.blush_style_2:
                beforeImage.setBackgroundColor(0);
                afterImage.setBackgroundColor(getResources().getColor(R.color.lib_footer_button_color_pressed));
                beforeImage2.setBackgroundColor(0);
                afterImage2.setBackgroundColor(0);
                canvasView.buildBlurMask(2);
                new SkinTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                return;
            case R.id.blush_style_3:
                beforeImage.setBackgroundColor(0);
                afterImage.setBackgroundColor(0);
                beforeImage2.setBackgroundColor(getResources().getColor(R.color.lib_footer_button_color_pressed));

                afterImage2.setBackgroundColor(0);
                canvasView.buildBlurMask(3);
                new SkinTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                return;
            case R.id.blush_style_4:
                beforeImage.setBackgroundColor(0);
                afterImage.setBackgroundColor(0);
                beforeImage2.setBackgroundColor(0);
                afterImage2.setBackgroundColor(getResources().getColor(R.color.lib_footer_button_color_pressed));
                canvasView.buildBlurMask(4);
                new SkinTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                return;

            // Undo switches to ACNE and removes the most recent stroke, but only in manual mode.
            // The remaining strokes are then drawn again and the preview refreshed.
            case R.id.beauty_undo:
                currentMode = EditMode.ACNE;
                if (canvasView.manualMode) {
                    if (canvasView.strokes.size() > 0) {
                        canvasView.strokes.remove(getLastElement(canvasView.strokes));
                    }
                    if (canvasView.strokes.size() == 0) {
                        undoButton.setImageResource(R.drawable.beauty_ic_undo_disabled);
                    }
                    canvasView.drawStrokes();
                    canvasView.refreshPreview();
                    canvasView.invalidate();
                    return;
                }

                return;
            // The help layout is inflated once and attached to beauty_main_layout only when it has
            // no parent. Repeated taps just make it visible again; tapping the help layout hides
            // it.
            case R.id.beauty_help:
                if (contentLayout == null) {
                    contentLayout = (ViewGroup) findViewById(R.id.beauty_main_layout);
                }
                if (helpView == null) {
                    helpView = getLayoutInflater().inflate(R.layout.beauty_acne_help, contentLayout, false);
                }
                if (helpView.getParent() == null) {
                    contentLayout.addView(helpView);
                }
                if (helpView.getVisibility() != View.VISIBLE) {
                    helpView.setVisibility(View.VISIBLE);
                }
                return;
            case R.id.beauty_acne_help_layout:
                if (helpView != null && helpView.getVisibility() == View.VISIBLE) {
                    helpView.setVisibility(View.GONE);
                }
                return;
            case R.id.beauty_button_landmark_edit:
                // Landmark editing is entered only when the active tool has the landmarks it
                // needs. Eye colour needs face and brow landmarks and both eye points; teeth need
                // lip points. For LIP, both branches return, so LIP never reaches the code below.
                if (currentMode.equals(EditMode.EYECOLOR)) {
                    if (canvasView.faceLandmarks == null || canvasView.faceLandmarks.size() == 0 || canvasView.browLandmarks == null || canvasView.browLandmarks.size() == 0 || canvasView.leftLandmark == null || canvasView.rightLandmark == null) {
                        return;
                    }
                } else if (currentMode.equals(EditMode.TEETH)) {
                    if (canvasView.lipPoints == null || canvasView.lipPoints.size() == 0) {
                        return;
                    }
                } else if (currentMode.equals(EditMode.LIP)) {
                    if (canvasView.lipPoints != null && canvasView.lipPoints.size() != 0 && canvasView.blushPoints != null && canvasView.blushPoints.size() == 0) {
                        return;
                    }
                    return;
                }

                setPanelState(0);


                hintText.setVisibility(View.INVISIBLE);

                // zoomSize is one sixth of lastCount, or of the source width when lastCount is 0.
                // For example, 720 / 6 = 120, so each magnifier is 240 by 240. The right magnifier
                // is placed from lastCount, so with lastCount 0 its left edge is negative.
                if (lastCount != 0) {
                    canvasView.zoomSize = lastCount / 6;
                } else {
                    canvasView.zoomSize = sourceBitmap.getWidth() / 6;
                }
                // Magnifier areas in the top left and top right corners
                if (canvasView.leftZoomRect == null) {
                    canvasView.leftZoomRect = new Rect(0, 0, canvasView.zoomSize * 2, canvasView.zoomSize * 2);
                }
                if (canvasView.rightZoomRect == null) {
                    canvasView.rightZoomRect = new Rect(lastCount - (canvasView.zoomSize * 2), 0, lastCount, canvasView.zoomSize * 2);
                }
                if (canvasView.zoomSourceRect == null) {
                    canvasView.zoomSourceRect = new RectF();
                }
                if (canvasView.zoomTargetRect == null) {
                    canvasView.zoomTargetRect = new RectF();
                }
                if (canvasView.bN == null) {
                    canvasView.bN = new Rect();
                }
                if (canvasView.markerPaint == null) {
                    canvasView.markerPaint = new Paint();
                }
                canvasView.markerPaint.setColor(-1);
                canvasView.markerPaint.setStrokeWidth(1.0f);
                canvasView.markerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvasView.markerPaint.setAntiAlias(true);
                if (currentMode.equals(EditMode.EYECOLOR)) {
                    editLabel.setText(R.string.iris);
                    intensitySeekBar.setProgress(12);

                    previousMode = EditMode.EYECOLOR;
                    currentMode = EditMode.LANDMARK;

                    // Marker order follows LinkedHashSet insertion order: left eye, face
                    // landmarks, right eye, then brows. The eye markers use radius brushRadius / 5
                    // and the colour -256; landmark markers use radius 5. Index -1 marks the eye
                    // points.
                    canvasView.pendingMarkers = new LinkedHashSet<>(14);
                    canvasView.markersById = new SparseArray<>(1);
                    canvasView.activeMarkers = new HashSet<>(1);

                    if (canvasView.leftLandmark != null) {
                        canvasView.pendingMarkers.add(new FaceRegion(canvasView.leftLandmark.x, canvasView.leftLandmark.y, canvasView.brushRadius / 5, canvasView.leftLandmark.x, canvasView.leftLandmark.y, -256, -1));
                    }
                    if (canvasView.faceLandmarks != null) {
                        for (Landmark landmark : canvasView.faceLandmarks) {
                            canvasView.pendingMarkers.add(new FaceRegion((int) landmark.getPoint().x, (int) landmark.getPoint().y, 5, (int) landmark.getPoint().x, (int) landmark.getPoint().y, -1, landmark.getIndex()));
                        }
                    }
                    if (canvasView.rightLandmark != null) {
                        canvasView.pendingMarkers.add(new FaceRegion(canvasView.rightLandmark.x, canvasView.rightLandmark.y, canvasView.brushRadius / 5, canvasView.rightLandmark.x, canvasView.rightLandmark.y, -256, -1));
                    }
                    if (canvasView.browLandmarks != null) {
                        for (Landmark landmark : canvasView.browLandmarks) {
                            canvasView.pendingMarkers.add(new FaceRegion((int) landmark.getPoint().x, (int) landmark.getPoint().y, 5, (int) landmark.getPoint().x, (int) landmark.getPoint().y, -1, landmark.getIndex()));
                        }
                    }
                    // Copies the current landmarks into editState before editing starts, so the
                    // editable copies begin from the detected positions. Each copy is made only
                    // when both the target and the source exist and are non-empty.
                    if (!(canvasView.editState.eraseSegments == null || canvasView.faceLandmarks == null || canvasView.faceLandmarks.size() == 0)) {
                        canvasView.editState.eraseSegments.clear();
                        canvasView.editState.eraseSegments.addAll(canvasView.faceLandmarks);
                    }
                    if (!(canvasView.editState.eyePoints == null || canvasView.browLandmarks == null || canvasView.browLandmarks.size() == 0)) {
                        canvasView.editState.eyePoints.clear();
                        canvasView.editState.eyePoints.addAll(canvasView.browLandmarks);
                    }
                    if (!(canvasView.editState.lastTouch == null || canvasView.leftLandmark == null)) {
                        canvasView.editState.lastTouch.x = canvasView.leftLandmark.x;
                        canvasView.editState.lastTouch.y = canvasView.leftLandmark.y;
                    }
                    if (!(canvasView.editState.firstPoint == null || canvasView.rightLandmark == null)) {
                        canvasView.editState.firstPoint.x = canvasView.rightLandmark.x;
                        canvasView.editState.firstPoint.y = canvasView.rightLandmark.y;
                    }

                    canvasView.invalidate();
                    return;
                } else if (currentMode.equals(EditMode.LIP)) {

                                editLabel.setVisibility(View.INVISIBLE);
                                intensitySeekBar.setVisibility(View.INVISIBLE);
                                previousMode = EditMode.LIP;
                                currentMode = EditMode.LANDMARK;
                                canvasView.pendingMarkers = new LinkedHashSet<>(20);
                                canvasView.markersById = new SparseArray<>(1);
                                canvasView.activeMarkers = new HashSet<>(1);

                                if (canvasView.blushPoints != null) {
                                    for (Landmark landmark : canvasView.blushPoints) {
                                        canvasView.pendingMarkers.add(new FaceRegion((int) landmark.getPoint().x, (int) landmark.getPoint().y, 5, (int) landmark.getPoint().x, (int) landmark.getPoint().y, -16776961, landmark.getIndex()));
                                    }
                                    if (canvasView.editState.blushStrokes != null) {
                                        canvasView.editState.blushStrokes.clear();
                                        canvasView.editState.blushStrokes.addAll(canvasView.blushPoints);
                                    }
                                }
                                if (canvasView.lipPoints != null) {
                                    for (Landmark landmark : canvasView.lipPoints) {
                                        canvasView.pendingMarkers.add(new FaceRegion((int) landmark.getPoint().x, (int) landmark.getPoint().y, 5, (int) landmark.getPoint().x, (int) landmark.getPoint().y, -16711681, landmark.getIndex()));
                                    }
                                    if (canvasView.editState.strokePoints != null) {
                                        canvasView.editState.strokePoints.clear();
                                        canvasView.editState.strokePoints.addAll(canvasView.lipPoints);
                                    }
                                }
                                canvasView.invalidate();
                                return;

                } else if (currentMode.equals(EditMode.TEETH)) {
                    editLabel.setVisibility(View.INVISIBLE);
                    intensitySeekBar.setVisibility(View.INVISIBLE);

                    previousMode = EditMode.TEETH;
                    currentMode = EditMode.LANDMARK;

                    canvasView.pendingMarkers = new LinkedHashSet<>(8);
                    canvasView.markersById = new SparseArray<>(1);
                    canvasView.activeMarkers = new HashSet<>(1);
                    // With lip points present, lip markers are set up and the teeth tool stays in
                    // LANDMARK mode. Otherwise TEETH mode and the slider are restored. Because of
                    // the earlier check, the restore path cannot currently run.
                    if (!(canvasView.lipPoints == null || canvasView.lipPoints.size() == 0)) {
                        if (canvasView.lipPoints != null) {
                            for (Landmark landmark : canvasView.lipPoints) {
                                canvasView.pendingMarkers.add(new FaceRegion((int) landmark.getPoint().x, (int) landmark.getPoint().y, 5, (int) landmark.getPoint().x, (int) landmark.getPoint().y, -16711681, landmark.getIndex()));
                            }
                            if (canvasView.editState.strokePoints != null) {
                                canvasView.editState.strokePoints.clear();
                                canvasView.editState.strokePoints.addAll(canvasView.lipPoints);
                            }
                        }

                        canvasView.invalidate();
                        return;
                    }
                    setPanelState(0);
                    editLabel.setVisibility(View.VISIBLE);
                    intensitySeekBar.setVisibility(View.VISIBLE);
                    currentMode = EditMode.TEETH;
                }
                return;
            default:
                // Unmatched ids are passed to the effect fragment first. Its OK and cancel buttons
                // also return the panel to state 4.
                if (effectFragment != null) {
                    effectFragment.myClickHandler(view.getId());
                }
                switch (view.getId()) {
                    case R.id.button_lib_cancel:
                    case R.id.button_lib_ok:
                        setPanelState(4);
                        return;
                    default:
                        break;
                }
        }
    }


    /**
     * Holds a draggable marker: the current position (x, y), the position it started from, a
     * radius, an ARGB colour, and the landmark index, with -1 for the eye points.
     */
    private class FaceRegion {
        int index;
        int startX;
        int y;
        int x;
        int color;
        int startY;
        int radius;

        FaceRegion(int x, int y, int radius, int startX, int startY, int color, int index) {
            this.radius = radius;
            this.x = x;
            this.y = y;
            this.startX = startX;
            this.startY = startY;
            this.color = color;
            this.index = index;
        }

    }

}
