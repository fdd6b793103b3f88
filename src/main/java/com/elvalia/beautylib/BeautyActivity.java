/*
 * Runs a face-retouching screen for one photo. It detects the largest face and its landmarks with
 * native code, then offers tools such as auto beauty, skin smoothing, acne, slimming, eye bags,
 * eye enlarging, brightening, lips, blush, foundation, eye colour and teeth, whose strength comes
 * from shared 0 to 25 seek bars. The inner BeautyView keeps four bitmaps. originalBitmap is the
 * committed image, workBitmap is that image with the open tool applied, previewBitmap is
 * workBitmap with the chosen filter, and effectBitmap receives the effect fragment's output;
 * onDraw shows previewBitmap through viewMatrix. Most tool tasks redraw originalBitmap into
 * workCanvas and paint their layer over it, Apply copies the result into originalBitmap and
 * restarts the auto, smoothing and acne precompute tasks, and Cancel redraws originalBitmap. Those
 * three tasks pass their layers through memory-mapped temp files on external storage, and saving
 * crops a snapshot of the view and writes it as a JPEG.
 */
package com.elvalia.beautylib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import drarerel.makeupcamera.R;
import drarerel.makeupcamera.Shareimage.ShareActivity;
import drarerel.makeupcamera.common.Constants;

import com.elvalia.lyrebirdlibrary.EffectConstants;
import com.elvalia.lyrebirdlibrary.EffectFragment;
import com.elvalia.lyrebirdlibrary.FaceLandmarkData;
import com.elvalia.particle.ParticleSystem;
import com.elvalia.particle.ScaleModifier;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public class BeautyActivity extends AppCompatActivity {

    /**
     * Bundles the resources of one toolbar button: its plain and selected icon, its label text,
     * the layout and view ids, and its two text colours. The constructor takes the icon, selected
     * icon and text first, which is not the order the fields are declared in, so callers must
     * follow the parameter order rather than the field list.
     */
    private class ButtonResources {
        int textId;
        int iconId;
        int selectedIconId;
        int layoutId;
        int viewId;
        int selectedTextColor;
        int textColor;

        ButtonResources(int iconId, int selectedIconId, int textId, int layoutId, int viewId, int selectedTextColor, int textColor) {
            this.textId = textId;
            this.iconId = iconId;
            this.selectedIconId = selectedIconId;
            this.layoutId = layoutId;
            this.viewId = viewId;
            this.selectedTextColor = selectedTextColor;
            this.textColor = textColor;
        }
    }

    /**
     * intensityMode and acneMode are the two values setViewMode reacts to. intensityMode shows the
     * plain intensity controls, and acneMode shows the acne controls together with their help
     * button. viewMode starts at intensityMode below, so the screen opens with the plain controls.
     */
    int intensityMode = 1;
    int acneMode = 3;
    int maxLevel = 4;
    int adPanelIndex = 3;
    final String logTag = BeautyActivity.class.getSimpleName();
    /**
     * Static model location handed to BeautyJNI.faceDetectInit along with sourceBitmap. It has to
     * be set before onCreate reaches initCanvasView with detected false, because detection reads
     * it there.
     */
    public static String modelPath;
    Activity activity = this;
    /**
     * The tool that is open. currentMode picks the branch taken in the seek bar listener,
     * applyEdit, cancelEdit, onDraw and onTouchEvent. APPLY and CANCEL are set when a panel is
     * closed by its buttons, and NONE is the start state; in all three, holding compare draws
     * sourceBitmap. LANDMARK is entered only from EYECOLOR, LIP or TEETH, and that tool is kept in
     * previousMode so Apply and Cancel can return to it.
     */
    public enum EditMode {
        NONE, AUTO, FILTER, SKIN, ACNE, SLIM, EYEBAG, ENLARGE, BRIGHTEN, APPLY, CANCEL, LIP, BLUSH, BASE, EYECOLOR, LANDMARK, TEETH
    }
    /**
     * Static absolute path of the last JPEG written by saveBitmapToCache. It is assigned before
     * the file is written, so it is set even when writing then fails.
     */
    public static String outputPath;
    /**
     * Static field that shareResult fills with the trimmed view snapshot it has just saved, before
     * ShareActivity is started.
     */
    public static Bitmap shareBitmap;
    /**
     * Starts as NONE. Tool buttons set it, Apply sets APPLY, Cancel sets CANCEL, and the undo
     * button forces ACNE.
     */
    EditMode currentMode = EditMode.NONE;
    /**
     * Written only when landmark editing starts, and only to EYECOLOR, LIP or TEETH. It tells the
     * LANDMARK branches which tool's panel and points to restore.
     */
    EditMode previousMode = EditMode.NONE;
    BeautyView canvasView;
    Context context = this;
    int viewMode = intensityMode;
    /**
     * True from AcneDetailTask.onPreExecute until its onPostExecute, which clears it only when the
     * task was not cancelled. While it is set, releasing the acne slider only raises acnePending,
     * and Cancel in AUTO or ACNE keeps acneDetailBitmap instead of freeing it.
     */
    boolean acneRunning = false;
    /**
     * Set after the first auto render in a session plays the sound and particle effect. Apply and
     * Cancel in AUTO clear it, so the effect plays again the next time auto is used.
     */
    boolean autoDone = false;
    /**
     * True while an AutoBeautyTask is between onPreExecute and a non-cancelled onPostExecute.
     * While it is set, the slider defers work through autoPending, Apply in AUTO does nothing, the
     * auto button does not read the temp files, and runAutoBeauty cancels the old task before
     * starting a new one.
     */
    boolean autoRunning = false;

    /**
     * Set by saveBitmapToCache; nothing in this class clears it.
     */
    private boolean hasChanges;

    /**
     * faceDetected starts true and becomes false only when onFaceDetectionFinished reports no
     * face; every tool branch of the slider checks it and shows detectFailed when it is false.
     * detectingFace also starts true and is cleared only on success. After a failed detection it
     * therefore stays true, which keeps colour selections, filter selection and the mouth switch
     * from starting tasks.
     */
    boolean faceDetected = true;
    boolean detectingFace = true;

    /**
     * Read by LipColorTask: when it is true, the inner lip outline is erased from the lip colour
     * layer, so the colour stays off the mouth opening. The mouth switch and its click case set
     * it.
     */
    boolean mouthOpen = true;
    /**
     * True from SkinSmoothTask.onPreExecute until a non-cancelled onPostExecute. While it is set,
     * releasing the skin slider only raises smoothPending and waits.
     */
    boolean smoothRunning = false;
    ImageView blushStyle2, blushStyle1;
    ImageView blushStyle4, blushStyle3;

    /**
     * taskDialog is shown by each of the ten per-tool tasks (slim, blush, teeth, brighten, eye
     * bag, eye colour, filter, lip, enlarge, foundation) and dismissed in their onPostExecute. Its
     * message starts as detectFace, and SlimTask swaps in its own message and sets pleaseWait
     * afterwards. The other four dialogs belong to loading, auto, smoothing and acne work, and
     * onCreate builds all five as non-cancelable.
     */
    ProgressDialog taskDialog;
    ProgressDialog autoDialog;
    ProgressDialog loadingDialog;
    ProgressDialog smoothDialog;
    ProgressDialog acneDialog;

    /**
     * The latest instance of each precompute task. runAcneTask, runSmoothTask and runAutoBeauty
     * use these to cancel the one still running before they start a new one.
     */
    AcneDetailTask acneTask;
    SkinSmoothTask smoothTask;
    AutoBeautyTask autoTask;

    /**
     * Assigned by ensureEffectFragment from onCreate. Cancel, Apply, the acne buttons, Reset,
     * refreshPreview, onDraw and the compare listener call it without a null check, so onCreate's
     * ensureEffectFragment call has to stay ahead of anything that can reach those.
     */
    EffectFragment effectFragment;
    View effectFragmentContainer;
    Switch mouthSwitch;


    /**
     * The decoded input photo. BeautyView's constructor copies it into its four working bitmaps,
     * so it must be assigned before the view is created. Reset draws it back into all three
     * editing canvases, and compare shows it directly.
     */
    Bitmap sourceBitmap;
    /**
     * Holds the tool panels. setPanelState shows child 0 for the slider tools, 2 for filters, 3
     * for auto and 5 for the colour tools. For 4 it hides the flipper and brings back the bottom
     * bar.
     */
    ViewFlipper viewFlipper;
    ImageView undoButton;
    Animation slideInAnim;
    Animation slideOutAnim;

    View bottomBar;
    LinearLayout blushStyleContainer;
    /**
     * Replaced each time a colour tool opens, by loadEyeColors, loadLipColors, loadBaseColors or
     * loadBlushColors. The new adapter must then be set on colorList, as each button case does
     * right after building it.
     */
    ColorAdapter colorAdapter;
    FilterAdapter filterAdapter;
    TextView mouthLabel;
    TextView acneManualButton;
    TextView titleText;

    View acneControls;
    View acneHelpButton;
    View straightenFooter;

    TextView actionLabel;
    RecyclerView colorList;
    TextView editLabel;

    LinearLayout colorToggleContainer;
    SeekBar colorSeekBar;
    /**
     * filterIndex is the filter chosen in the filter list; refreshPreview and FilterTask apply it
     * to previewBitmap. The four colour indices hold the last selected position of each colour
     * list. The matching task reads its index into the colour array in BeautyFilters.
     */
    int filterIndex;
    int blushColorIndex;
    int lipColorIndex;
    SeekBar intensitySeekBar;
    TextView acneAutoButton;
    TextView landmarkButton;
    int baseColorIndex;
    int eyeColorIndex;
    private TextView lipText;
    private TextView blushText;
    SeekBar autoSeekBar;
    SeekBar acneSeekBar;
    ViewGroup mainLayout;
    ViewGroup contentLayout;
    View intensityControls;
    View toolbar;
    int viewHeight;
    int viewWidth;
    /**
     * faceRect holds the chosen face's clamped left, top, right and bottom, and landmarkPoints
     * holds the native landmark ints for that face. Both are written to the saved instance state
     * and read back in onCreate.
     */
    int[] faceRect;
    int[] landmarkPoints;

    AlertDialog alertDialog;

    /**
     * Shared by autoSeekBar, intensitySeekBar, acneSeekBar and colorSeekBar, all with max 25, so
     * every level it hands out is 0 to 25. lastProgress and landmarkProgress are kept apart, so
     * moving the slider while editing landmarks does not replace the level of the tool that was
     * open.
     */
    SeekBar.OnSeekBarChangeListener progressListener = new SeekBar.OnSeekBarChangeListener() {
        int lastProgress;
        int landmarkProgress;
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress is stored on every change. That includes changes made by setProgress from
            // code, which Android also reports here. Only LANDMARK reacts during the drag; all
            // other modes act once the finger lifts, in onStopTrackingTouch.
            if (currentMode.equals(EditMode.LANDMARK))
                landmarkProgress = progress;
            else
                lastProgress = progress;
            switch (currentMode) {
                case AUTO:
                    break;
                case SKIN:
                    break;
                case ACNE:
                    break;
                case SLIM:
                    break;
                case EYEBAG:
                    break;
                case ENLARGE:
                    break;
                case BRIGHTEN:
                    break;
                case CANCEL:
                    break;
                case APPLY:
                    break;
                case LIP:
                    break;
                case BLUSH:
                    break;
                case BASE:
                    break;
                case NONE:
                    break;
                case FILTER:
                    break;
                case LANDMARK:
                    // The radius scales with the left eye box's height. Progress 0 gives one box
                    // height, and progress 25 gives twice the height (1 + 25/25).
                    canvasView.brushRadius = (int) (canvasView.leftEyeRect.height() * (1.0F + landmarkProgress / 25.0F));
                    canvasView.invalidate();
                    break;
                default:
            }
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // This branch runs only while detection has not concluded, because a failed detection
            // clears faceDetected and sends later releases to the switch below. Here the three
            // main bars are zeroed and loadingDialog is shown; onFaceDetectionFinished dismisses
            // it.
            if (detectingFace && faceDetected) {
                autoSeekBar.setProgress(0);
                intensitySeekBar.setProgress(0);
                acneSeekBar.setProgress(0);
                loadingDialog.show();
            } else {
                switch (currentMode) {
                    case AUTO:
                        // faceDetected acts as the face-detection gate here. When it is false,
                        // each mode only shows the detectFailed toast.
                        if (faceDetected) {
                            // beautyLevel is the value every render reads. If an AutoBeautyTask is
                            // still running, autoPending asks its onPostExecute to load and render
                            // the layers when it ends, and the dialog stays up until then.
                            // Otherwise the layers already in the temp files are read and blended
                            // now, on the UI thread.
                            canvasView.beautyLevel = lastProgress;
                            if (autoRunning) {
                                autoPending = true;
                                autoDialog.show();
                            } else {
                                canvasView.getAutoBeautyBitmapFromBuffer();
                                autoDialog.show();
                                // The render below runs on the UI thread right after this. The
                                // thread only dismisses autoDialog about 250 ms later, through
                                // runOnUiThread, because dismiss has to happen on the UI thread.
                                new Thread(new Runnable() {

                                    public void run() {
                                        try {
                                            Thread.sleep(250);
                                            runOnUiThread(new Runnable() {

                                                public void run() {
                                                    autoDialog.dismiss();
                                                }
                                            });
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                                if (autoDone) {
                                    canvasView.applySmoothing();
                                    canvasView.refreshPreview();
                                    canvasView.invalidate();
                                } else {
                                    canvasView.applySmoothing();
                                    canvasView.refreshPreview();
                                    canvasView.invalidate();
                                }
                            }
                        } else {
                            Toast toast = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                            toast.show();
                        }
                        break;
                    case SKIN:
                        if (faceDetected) {
                            canvasView.beautyLevel = lastProgress;
                            // Same pattern as AUTO, with smoothPending and smoothDialog. When a
                            // SkinSmoothTask is running, its onPostExecute renders later.
                            // Otherwise the skin layers are read from dstSkin.tmp and dtlSkin.tmp,
                            // and renderSkin blends them at beautyLevel.
                            if (smoothRunning) {
                                smoothPending = true;
                                smoothDialog.show();
                            } else {
                                canvasView.getSkinBitmapFromBuffer();
                                smoothDialog.show();
                                new Thread(new Runnable() {

                                    public void run() {
                                        try {
                                            Thread.sleep(250);
                                            runOnUiThread(new Runnable() {

                                                public void run() {
                                                    smoothDialog.dismiss();
                                                }
                                            });
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                                canvasView.renderSkin();
                                canvasView.refreshPreview();
                                canvasView.invalidate();
                            }
                        } else {
                            Toast toast = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                            toast.show();
                        }
                        break;
                    case ACNE:
                        // In manual acne mode this slider sets the brush instead of a level. The
                        // int part (progress / 2 + 10) is a size in view pixels, and dividing by
                        // minScale turns it into image pixels. Progress 15 gives 7 + 10 = 17, and
                        // with minScale 0.5 the brush is 34 image pixels wide. Progress 0 to 25
                        // covers 10 to 22 view pixels.
                        if (canvasView.manualMode) {
                            canvasView.brushSize = (int) ((lastProgress / 2 + 10) / canvasView.minScale);
                        } else if (faceDetected) {
                            canvasView.beautyLevel = lastProgress;
                            // Automatic acne: while AcneDetailTask runs, acnePending makes its
                            // onPostExecute do the render; otherwise the detail layer is used at
                            // once.
                            if (acneRunning) {
                                acnePending = true;
                                acneDialog.show();
                            } else {
                                // AcneDetailTask recycles acneDetailBitmap after writing
                                // detail.tmp, so in the usual case it is read back from that file
                                // here before renderAcne uses it.
                                if (canvasView.acneDetailBitmap == null || canvasView.acneDetailBitmap.isRecycled())
                                    canvasView.getAcneBitmapFromBuffer();
                                acneDialog.show();
                                new Thread(new Runnable() {

                                    public void run() {
                                        try {
                                            Thread.sleep(250);
                                            runOnUiThread(new Runnable() {

                                                public void run() {
                                                    acneDialog.dismiss();
                                                }
                                            });
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                                canvasView.renderAcne();
                                canvasView.refreshPreview();
                                canvasView.invalidate();
                            }
                        } else {
                            Toast toast = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                            toast.show();
                        }
                        break;
                    case SLIM:
                        if (faceDetected) {
                            canvasView.beautyLevel = lastProgress;
                            // Tracking is reset only once before the first slim pass. The
                            // absence of source or target points skips updating the points.
                            if (!canvasView.slimWarpReady) {
                                canvasView.resetSlimWarp();
                            }
                            if (canvasView.slimWarp.getSourcePoints() != null && canvasView.slimWarp.getTargetPoints() != null)
                                canvasView.updateSlimAnchors(canvasView.slimWarp, lastProgress);
                            // SlimTask renders on the thread pool; its onPostExecute refreshes the
                            // preview and dismisses taskDialog.
                            new SlimTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toast toast = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                            toast.show();
                        }
                        break;
                    case EYEBAG:
                        if (faceDetected) {
                            canvasView.beautyLevel = lastProgress;
                            // prepareEyeShadow sets isEyeShadowReady before it checks the eye
                            // points. It therefore runs at most once until Reset clears the flag,
                            // even when the points were missing on that run.
                            if (!canvasView.isEyeShadowReady){
                                canvasView.prepareEyeShadow();
                            }
                            new EyeBagTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toast toast = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                            toast.show();
                        }
                        break;
                    case ENLARGE:
                        if (faceDetected) {
                            canvasView.beautyLevel = lastProgress;
                            // prepareRegions computes the two enlarge regions once; Reset clears
                            // isEyeRegionReady so they are rebuilt for the reset image.
                            if (!canvasView.isEyeRegionReady)
                                canvasView.prepareRegions();
                            new EnlargeTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toast toast = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                            toast.show();
                        }
                        break;
                    case BRIGHTEN:
                        if (faceDetected) {
                            canvasView.beautyLevel = lastProgress;
                            // Like prepareEyeShadow, prepareBrighten marks itself ready before
                            // checking the eye points, so a missing outline is not retried until
                            // Reset.
                            if (!canvasView.brightenReady)
                                canvasView.prepareBrighten();
                            new BrightenTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toast toast = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                            toast.show();
                        }
                        break;
                    case LIP:
                        if (faceDetected) {
                            canvasView.beautyLevel = lastProgress;
                            // prepareLip sets lipReady only once it has allocated lipBitmap, so
                            // without lip points it is tried again on the next release.
                            if (!canvasView.lipReady)
                                canvasView.prepareLip();
                            new LipColorTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toast toast = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                            toast.show();
                        }
                        break;
                    case BLUSH:
                        if (faceDetected) {
                            canvasView.beautyLevel = lastProgress;
                            // When no masks exist yet, the blush masks are built with style 1; a
                            // style button later rebuilds them in its own style.
                            if (!canvasView.blushReady)
                                canvasView.buildBlushMasks(1);
                            new BlushTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toast toast = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                            toast.show();
                        }
                        break;
                    case BASE:
                        if (faceDetected) {
                            canvasView.beautyLevel = lastProgress;
                            // initLayers sets pathsReady only after the foundation layer and the
                            // eye and lip outlines exist. Without them BaseTask finds topLeftPath
                            // null and draws nothing.
                            if (!canvasView.pathsReady)
                                canvasView.initLayers();
                            new BaseTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toast toast = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                            toast.show();
                        }
                        break;
                    case EYECOLOR:
                        if (faceDetected) {
                            canvasView.beautyLevel = lastProgress;
                            // prepareLensMasks sets lensReady when both eye lists are present.
                            // Apply in EYEBAG and Cancel in EYECOLOR free the eye buffers and
                            // clear lensReady, which sends the next release through this branch
                            // again.
                            if (!canvasView.lensReady)
                                canvasView.prepareLensMasks();
                            new EyeColorTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toast toast = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                            toast.show();
                        }
                        break;
                    case LANDMARK:
                        // On release in landmark mode, the lens size is recomputed from
                        // landmarkProgress. When the landmarks belong to eye colour, the lens
                        // masks are rebuilt at that size and the eye colour task reruns, so the
                        // new size shows at once. Eyeball detection is not repeated in that
                        // rebuild, because detectEyeballs is already false.
                        if (faceDetected) {
                            canvasView.brushRadius = (int) (canvasView.leftEyeRect.height() * (1.0F + landmarkProgress / 25.0F));
                            if (previousMode.equals(EditMode.EYECOLOR)) {
                                canvasView.prepareLensMasks();
                                new EyeColorTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        } else {
                            Toast toast = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                            toast.show();
                        }
                        break;
                    case TEETH:
                        // prepareTeeth sets teethReady only once it has built the teeth bitmap, so
                        // with no usable mouth area it is tried again next time.
                        if (faceDetected) {
                            canvasView.beautyLevel = lastProgress;
                            if (!canvasView.teethReady)
                                canvasView.prepareTeeth();
                            new TeethTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toast toast = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                            toast.show();
                        }
                        break;
                    // These modes have no slider work, so releasing a bar in them does nothing.
                    case CANCEL:
                        break;
                    case APPLY:
                        break;
                    case NONE:
                        break;
                    case FILTER:
                        break;
                    default:
                }
            }
        }
    };

    private ImageView applyButton;
    private ImageView applyAutoButton;
    private ImageView acneButton;
    private ImageView cancelAutoButton;
    private ImageView acneIcon;
    private ImageView baseIcon;
    private ImageView blushButton;
    private ImageView blushIcon;
    private TextView brightenText;
    private TextView foundationText;
    private TextView compareRect2;
    private TextView label111;
    private ImageView enlargeIcon;
    private ImageView eyeColorIcon;
    private ImageView lipIcon;
    private TextView resetButton;
    private ImageView skinIcon;
    private ImageView slimIcon;
    private ImageView teethIcon;
    private Bitmap cropedBitmap;
    private TextView acneText;
    private TextView label11;
    private TextView slimText;
    private TextView teethText;

    //Ad Fields
    private InterstitialAd interstitialAd;

    int screenHeight = 0;

    int screenWidth = 0;

    boolean acnePending = false;

    boolean autoPending = false;

    boolean smoothPending = false;

    boolean applyPending = false;

    /**
     * Snapshots canvasView through its drawing cache and crops to the smallest box holding every
     * pixel whose ARGB value is not 0, which drops the transparent area around the image. Because
     * the snapshot is the view and not a bitmap, the saved image carries whatever zoom, pan,
     * rotation and flip viewMatrix has at that moment. saveAndFinish uses it.
     */
    private Bitmap getTrimmedBitmap() {

        Bitmap bitmap;
        // The drawing cache is built only while caching is enabled, so the bitmap is taken between
        // enabling and disabling it.
        canvasView.setDrawingCacheEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            bitmap = Bitmap.createBitmap(canvasView.getDrawingCache());
            bitmap.setConfig(Bitmap.Config.ARGB_8888);
        } else {

            bitmap = Bitmap.createBitmap(canvasView.getDrawingCache());
        }

        canvasView.setDrawingCacheEnabled(false);

        int rightTrim;
        int leftTrim;
        int topTrim;
        int bottomTrim;
        int trimColor = 0;

        int imageHeight = bitmap.getHeight();
        int imageWidth = bitmap.getWidth();

        // Each trim starts at the full size, so any content pixel lowers it. left and top keep the
        // smallest x and y seen, and right and bottom keep the smallest distance from the far
        // edges.
        leftTrim = imageWidth;
        rightTrim = imageWidth;
        topTrim = imageHeight;
        bottomTrim = imageHeight;

        // Every pixel is read with getPixel, column by column, so the cost is width times height
        // calls; a 1080 by 1500 view means about 1.6 million reads.
        for (int i = 0; i < imageWidth; i++) {
            for (int j = 0; j < imageHeight; j++) {
                if (bitmap.getPixel(i, j) != trimColor) {
                    if (i < leftTrim) {
                        leftTrim = i;
                    }
                    // rightTrim and bottomTrim are distances measured from the far edge, so the
                    // cropped width is imageWidth - leftTrim - rightTrim. Example: width 100 with
                    // content in columns 10..89 gives leftTrim 10 and rightTrim 100 - 89 - 1 = 10,
                    // so the width is 80 and column 89 is kept.
                    if ((imageWidth - i - 1) < rightTrim) {
                        rightTrim = imageWidth - i - 1;
                    }
                    if (j < topTrim) {
                        topTrim = j;
                    }
                    if ((imageHeight - j - 1) < bottomTrim) {
                        bottomTrim = imageHeight - j - 1;
                    }
                }
            }
        }

        Log.d("Trimed bitmap", "left:" + leftTrim + " right:" + rightTrim + " top:" + topTrim + " bottom:" + bottomTrim);

        // Height works the same way as width. A view 500 high with content in rows 50..449 gives
        // topTrim 50 and bottomTrim 500 - 449 - 1 = 50, so 400 rows are kept.
        return Bitmap.createBitmap(bitmap, leftTrim, topTrim, imageWidth - leftTrim - rightTrim, imageHeight - topTrim - bottomTrim);
    }

    /**
     * Shows the ad only once it has loaded; otherwise nothing happens and the next share tries
     * again. Closing a shown ad triggers a new load through the listener made in
     * createInterstitialAd.
     */
    private void showInterstitialAd() {

            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
    }

    /**
     * Walks the iterator to the end and returns the last element; on a LinkedHashSet that is the
     * entry added most recently. The collection must not be empty, because next() is called before
     * any check; the undo case checks the stroke count first.
     */
    private Object getLastElement(final Collection c) {
        final Iterator itr = c.iterator();
        Object lastElement = itr.next();
        while (itr.hasNext()) {
            lastElement = itr.next();
        }
        return lastElement;
    }

    /**
     * Writes the image as a quality-100 JPEG into Constants.folderName under external storage,
     * named from the current time to the second as yyyyMMdd_HHmmss.jpg, so two saves in the same
     * second use the same name. outputPath and hasChanges are set before writing. After a
     * successful write, the media scanner broadcast lets gallery apps index the file; any
     * exception is only printed.
     */
    private void saveBitmapToCache(Bitmap image) {
        hasChanges = true;
        Log.v("TAG", "saveImageInCache is called");
        File cacheDir = Environment.getExternalStorageDirectory();

        File sdCard = new File(cacheDir.getAbsolutePath() + "/" + Constants.folderName);
        sdCard.mkdirs();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String currentDateTime = sdf.format(new Date());


        String filePath = currentDateTime + ".jpg";

        File file2cache = new File(sdCard, filePath);
        file2cache.renameTo(file2cache);

        String cacheUri = "file://" + cacheDir.getAbsolutePath() + "/" + Constants.folderName + "/" + filePath;

        outputPath = cacheDir.getAbsolutePath() + "/" + Constants.folderName + "/" + filePath;

        Log.d("cache uri=", cacheUri);

        // The inner finally closes the stream even when compress or flush throws; the outer catch
        // then only prints the error.
        try {
            FileOutputStream out = new FileOutputStream(file2cache);
            try {
                image.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            } finally {
                out.close();
            }
            sendBroadcast(new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                    .fromFile(file2cache)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static String savedImagePath;
    int toolbarHeight;
    private ImageView eyeBagIcon;
    private Bitmap resultBitmap;
    private boolean imageSaved;
    private TextView skinText;
    SeekBar skinSeekBar;
    int extraIndex = 4;
    boolean imageChanged = false;

    // Fills both point regions with their average color and blends the result onto the canvas.
    private void drawMaskedLayers(List<Landmark> leftPoints, List<Landmark> rightPoints, Bitmap bitmap,
            Rect rect, Canvas canvas, int alpha) {
        // SRC_IN keeps source pixels only where the destination already has pixels. renderShadow
        // receives this paint for both regions.
        Paint maskPaint = new Paint();
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Both outlines must be present; with either list null or empty nothing is drawn.
        if (leftPoints != null && leftPoints.size() != 0 && rightPoints != null && rightPoints.size() != 0) {
            Path leftPath = BeautyFilters.buildPath(Landmark.interpolateRing(leftPoints, 2, 20, false));
            Path rightPath = BeautyFilters.buildPath(Landmark.interpolateRing(rightPoints, 2, 20, false));
            // bitmap is the face crop and rect its place in the full image. The outlines, built in
            // image coordinates, are therefore shifted into crop coordinates first, and
            // renderMasked then works in crop space with each region's bounds.
            leftPath.offset(-rect.left, -rect.top);
            rightPath.offset(-rect.left, -rect.top);
            Rect leftBounds = BeautyFilters.getPathBounds(leftPath, bitmap);
            Rect rightBounds = BeautyFilters.getPathBounds(rightPath, bitmap);
            Paint fillPaint = new Paint();
            fillPaint.setColor(BeautyFilters.dominantColor(bitmap, leftBounds));
            Bitmap leftBitmap = Bitmap.createBitmap(leftBounds.width(), leftBounds.height(), Bitmap.Config.ARGB_8888);
            Canvas workCanvas = new Canvas();
            // One work canvas is reused for both regions. The fill color must be set right before
            // each renderMasked, because fillPaint is shared.
            BeautyFilters.renderMasked(workCanvas, leftPath, leftBounds, bitmap, leftBitmap, fillPaint);
            fillPaint.setColor(BeautyFilters.dominantColor(bitmap, rightBounds));
            Bitmap rightBitmap = Bitmap.createBitmap(rightBounds.width(), rightBounds.height(), Bitmap.Config.ARGB_8888);
            BeautyFilters.renderMasked(workCanvas, rightPath, rightBounds, bitmap, rightBitmap, fillPaint);
            // After renderMasked, the paths move again, into each region bitmap's own coordinates,
            // which is the space renderShadow works in. The results are drawn back at each
            // region's left and top.
            leftPath.offset(-leftBounds.left, -leftBounds.top);
            rightPath.offset(-rightBounds.left, -rightBounds.top);
            // alpha comes from the caller; AutoBeautyTask passes 15.
            Bitmap leftResult = BeautyFilters.renderShadow(workCanvas, leftBitmap, leftPath, fillPaint, maskPaint, alpha);
            if (leftResult != null && !leftResult.isRecycled()) {
                canvas.drawBitmap(leftResult, leftBounds.left, leftBounds.top, null);
            }
            Bitmap rightResult = BeautyFilters.renderShadow(workCanvas, rightBitmap, rightPath, fillPaint, maskPaint, alpha);
            if (rightResult != null && !rightResult.isRecycled()) {
                canvas.drawBitmap(rightResult, rightBounds.left, rightBounds.top, null);
                rightResult.recycle();
            }
            leftBitmap.recycle();
            rightBitmap.recycle();
        }
    }

    /**
     * Same write path as saveBitmapToCache, but it records savedImagePath and imageSaved instead
     * of outputPath and hasChanges. saveAndFinish calls it just before finish.
     */
    private void saveImage(Bitmap bitmap) {
        imageSaved = true;
        Log.v("TAG", "saveImageInCache is called");
        File externalStorageDirectory = Environment.getExternalStorageDirectory();
        File folder = new File(externalStorageDirectory.getAbsolutePath() + "/" + Constants.folderName);
        folder.mkdirs();
        String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
        File file = new File(folder, fileName);
        file.renameTo(file);
        String uriString = "file://" + externalStorageDirectory.getAbsolutePath() + "/" + Constants.folderName + "/"
                + fileName;
        savedImagePath = externalStorageDirectory.getAbsolutePath() + "/" + Constants.folderName + "/" + fileName;
        Log.d("cache uri=", uriString);
        try {
            OutputStream stream = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                stream.flush();
            } finally {
                stream.close();
            }
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Plays the effect sound and starts a particle burst over canvasView. The player releases
     * itself when playback completes. AutoBeautyTask calls this only for the first auto render of
     * a session, guarded by autoDone.
     */
    private void playEffectAnimation() {
        MediaPlayer player = MediaPlayer.create(context, drarerel.makeupcamera.R.raw.anim_sound);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.release();
            }
        });
        player.start();
        new ParticleSystem(this, 50, drarerel.makeupcamera.R.drawable.beauty_ic_manual_anim, 1000L)
                .setSpeedByComponentsRange(-0.1F, 0.1F, -0.1F, 0.02F).setAcceleration(3e-06F, 90)
                .setInitialRotationRange(0, 360).setRotationSpeed(360.0F).setFadeOut(200L)
                .addModifier(new ScaleModifier(0.0F, 1.5F, 0L, 1500L)).emit(canvasView, 50);
    }

    /**
     * The view is snapshot and saved first, so shareBitmap and outputPath are both set before
     * ShareActivity is started; the interstitial is requested last.
     */
    private void shareResult() {
        Log.v("TAG", "saveImageInCache is called");
        shareBitmap = trimCanvasBitmap();
        saveBitmapToCache(shareBitmap);
        startActivity(new Intent(this, ShareActivity.class));
        showInterstitialAd();
    }

    // Copies the canvas view and crops away its fully transparent border.
    private Bitmap trimCanvasBitmap() {
        canvasView.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(canvasView.getDrawingCache());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            bitmap.setConfig(Bitmap.Config.ARGB_8888);
        }
        canvasView.setDrawingCacheEnabled(false);
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int bottom = height;
        int top = height;
        int right = width;
        int left = width;
        // Same scan as getTrimmedBitmap: columns outer, rows inner, and a pixel counts as content
        // when its ARGB int is not 0.
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                if (bitmap.getPixel(x, y) != 0) {
                    if (x < left) {
                        left = x;
                    }
                    if (width - x - 1 < right) {
                        right = width - x - 1;
                    }
                    if (y < top) {
                        top = y;
                    }
                    if (height - y - 1 < bottom) {
                        bottom = height - y - 1;
                    }
                }
            }
        }
        Log.d("Trimed bitmap", "left:" + left + " right:" + right + " top:" + top + " bottom:" + bottom);
        return Bitmap.createBitmap(bitmap, left, top, width - left - right, height - top - bottom);
    }

    /**
     * Commits the open tool. Its parameters are copied into editState, and the bitmaps it used
     * are freed. The other effect tasks are then rerun so the committed edit is applied together
     * with them.
     */
    private void applyEdit() {
        switch (currentMode) {
            // Applying landmark edits returns to the tool they were made for: panel 5 for eye
            // colour and lips, panel 0 for teeth, with currentMode set back to that tool. The
            // markers are cleared, and then all three precompute tasks run again, because auto and
            // acne pass the eye landmark lists to their filter and those may have moved.
            case LANDMARK:
                editLabel.setVisibility(View.VISIBLE);
                intensitySeekBar.setVisibility(View.VISIBLE);
                if (previousMode.equals(EditMode.EYECOLOR)) {
                    setPanelState(5);
                    currentMode = previousMode;
                } else if (previousMode.equals(EditMode.LIP)) {
                    setPanelState(5);
                    currentMode = previousMode;
                } else if (previousMode.equals(EditMode.TEETH)) {
                    editLabel.setVisibility(View.VISIBLE);
                    intensitySeekBar.setVisibility(View.VISIBLE);
                    setPanelState(0);
                    currentMode = previousMode;
                }
                if (canvasView.activeMarkers != null) {
                    canvasView.activeMarkers.clear();
                }
                canvasView.pendingMarkers = null;
                canvasView.invalidate();
                canvasView.runAutoBeauty();
                canvasView.runSmoothTask();
                canvasView.runAcneTask();
                break;
            case AUTO:
                // Auto commits without storing a level. Its two layers are freed here, since
                // getAutoBeautyBitmapFromBuffer creates new ones on the next use. Smoothing and
                // acne are recomputed only when the applied beautyLevel is not 0, and auto itself
                // is not restarted in this case.
                EffectFragment.setParameters(canvasView.editState.parameters, canvasView.parameters);
                if (canvasView.autoDetailBitmap != null) {
                    canvasView.autoDetailBitmap.recycle();
                }
                if (canvasView.autoSmoothBitmap != null) {
                    canvasView.autoSmoothBitmap.recycle();
                }
                if (canvasView.beautyLevel != 0) {
                    canvasView.runSmoothTask();
                    canvasView.runAcneTask();
                }
                autoDone = false;
                break;
            case SKIN:
                // Skin records skinLevel in editState and restarts the auto and acne tasks; the
                // smoothing task is not restarted here.
                EffectFragment.setParameters(canvasView.editState.parameters, canvasView.parameters);
                canvasView.editState.skinLevel = canvasView.beautyLevel;
                canvasView.runAutoBeauty();
                canvasView.runAcneTask();
                break;
            case SLIM:
                // Slim records slimLevel, which the slim button puts back into the slider, and
                // restarts all three precompute tasks, since they read the face from
                // originalBitmap, which now holds the warped face.
                EffectFragment.setParameters(canvasView.editState.parameters, canvasView.parameters);
                canvasView.editState.slimLevel = canvasView.beautyLevel;
                canvasView.runAutoBeauty();
                canvasView.runSmoothTask();
                canvasView.runAcneTask();
                break;
            case ACNE:
                // The acne level is stored and the detail layer freed only when no acne render is
                // waiting on the task. The base and mask copies and the stroke list are always
                // dropped, so the next acne session starts from the committed image.
                if (!acnePending) {
                    canvasView.editState.acneLevel = canvasView.beautyLevel;
                    if (canvasView.acneDetailBitmap != null) {
                        canvasView.acneDetailBitmap.recycle();
                    }
                }
                if (canvasView.baseBitmap != null) {
                    canvasView.baseBitmap.recycle();
                }
                if (canvasView.maskBitmap != null) {
                    canvasView.maskBitmap.recycle();
                }
                if (canvasView.strokes != null && canvasView.strokes.size() > 0) {
                    canvasView.strokes.clear();
                }
                canvasView.runAcneTask();
                canvasView.runAutoBeauty();
                canvasView.runSmoothTask();
                break;
            case EYEBAG:
                // Committing eye bags frees the eye colour buffers and clears lensReady, so the
                // next eye colour session rebuilds them from the new originalBitmap. It also
                // records eyeBagLevel for the slider.
                if (canvasView.eyeBitmapLeft != null && !canvasView.eyeBitmapLeft.isRecycled()) {
                    canvasView.eyeBitmapLeft.recycle();
                }
                if (canvasView.eyeBitmapRight != null && !canvasView.eyeBitmapRight.isRecycled()) {
                    canvasView.eyeBitmapRight.recycle();
                }
                canvasView.lensReady = false;
                EffectFragment.setParameters(canvasView.editState.parameters, canvasView.parameters);
                canvasView.editState.eyeBagLevel = canvasView.beautyLevel;
                canvasView.runAutoBeauty();
                canvasView.runSmoothTask();
                canvasView.runAcneTask();
                break;
            case ENLARGE:
                EffectFragment.setParameters(canvasView.editState.parameters, canvasView.parameters);
                canvasView.editState.enlargeLevel = canvasView.beautyLevel;
                canvasView.runAutoBeauty();
                canvasView.runSmoothTask();
                canvasView.runAcneTask();
                break;
            case BRIGHTEN:
                EffectFragment.setParameters(canvasView.editState.parameters, canvasView.parameters);
                canvasView.editState.brightenLevel = canvasView.beautyLevel;
                canvasView.runAutoBeauty();
                canvasView.runSmoothTask();
                canvasView.runAcneTask();
                break;
            // The colour tools and teeth store no level. They only hand the parameters over and
            // recompute the three layers from the committed image.
            case LIP:
                EffectFragment.setParameters(canvasView.editState.parameters, canvasView.parameters);
                canvasView.runAutoBeauty();
                canvasView.runSmoothTask();
                canvasView.runAcneTask();
                break;
            case BLUSH:
                EffectFragment.setParameters(canvasView.editState.parameters, canvasView.parameters);
                canvasView.runAutoBeauty();
                canvasView.runSmoothTask();
                canvasView.runAcneTask();
                break;
            case BASE:
                EffectFragment.setParameters(canvasView.editState.parameters, canvasView.parameters);
                canvasView.runAutoBeauty();
                canvasView.runSmoothTask();
                canvasView.runAcneTask();
                break;
            case EYECOLOR:
                EffectFragment.setParameters(canvasView.editState.parameters, canvasView.parameters);
                canvasView.runAutoBeauty();
                canvasView.runSmoothTask();
                canvasView.runAcneTask();
                break;
            case TEETH:
                EffectFragment.setParameters(canvasView.editState.parameters, canvasView.parameters);
                canvasView.runAutoBeauty();
                canvasView.runSmoothTask();
                canvasView.runAcneTask();
                break;
            default:
                break;
        }
    }

    /**
     * Discards the open tool. LANDMARK restores the eye and lip points from editState, and the
     * acne and eye bitmaps are freed.
     */
    private void cancelEdit() {
        switch (currentMode) {
            // Cancelling landmark edits puts back the point lists and eyeball centres that were
            // copied into editState when editing began. The centres are copied field by field into
            // the existing Point objects, and the lists are cleared and refilled, so every holder
            // of those objects sees the restored values.
            case LANDMARK:
                editLabel.setVisibility(View.VISIBLE);
                intensitySeekBar.setVisibility(View.VISIBLE);
                if (canvasView.activeMarkers != null) {
                    canvasView.activeMarkers.clear();
                }
                canvasView.pendingMarkers = null;
                if (previousMode.equals(EditMode.EYECOLOR)) {
                    setPanelState(5);
                    currentMode = previousMode;
                    if (canvasView.leftEyeCenter != null && canvasView.editState.leftEyeCenter != null) {
                        canvasView.leftEyeCenter.x = canvasView.editState.leftEyeCenter.x;
                        canvasView.leftEyeCenter.y = canvasView.editState.leftEyeCenter.y;
                    }
                    if (canvasView.rightEyeCenter != null && canvasView.editState.rightEyeCenter != null) {
                        canvasView.rightEyeCenter.x = canvasView.editState.rightEyeCenter.x;
                        canvasView.rightEyeCenter.y = canvasView.editState.rightEyeCenter.y;
                    }
                    if (canvasView.leftEyePoints != null && canvasView.editState.leftEyePoints != null) {
                        canvasView.leftEyePoints.clear();
                        canvasView.leftEyePoints.addAll(canvasView.editState.leftEyePoints);
                    }
                    if (canvasView.rightEyePoints != null && canvasView.editState.rightEyePoints != null) {
                        canvasView.rightEyePoints.clear();
                        canvasView.rightEyePoints.addAll(canvasView.editState.rightEyePoints);
                    }
                } else if (previousMode.equals(EditMode.LIP)) {
                    setPanelState(5);
                    currentMode = previousMode;
                    if (canvasView.outerLipPoints != null && canvasView.editState.outerLipPoints != null) {
                        canvasView.outerLipPoints.clear();
                        canvasView.outerLipPoints.addAll(canvasView.editState.outerLipPoints);
                    }
                    if (canvasView.innerLipPoints != null && canvasView.editState.innerLipPoints != null) {
                        canvasView.innerLipPoints.clear();
                        canvasView.innerLipPoints.addAll(canvasView.editState.innerLipPoints);
                    }
                } else if (previousMode.equals(EditMode.TEETH)) {
                    setPanelState(0);
                    currentMode = previousMode;
                    if (canvasView.innerLipPoints != null && canvasView.editState.innerLipPoints != null) {
                        canvasView.innerLipPoints.clear();
                        canvasView.innerLipPoints.addAll(canvasView.editState.innerLipPoints);
                    }
                }
                canvasView.invalidate();
                break;
            case AUTO:
                // Cancel in AUTO frees the acne detail layer unless an acne task is still running.
                if (!acneRunning && canvasView.acneDetailBitmap != null) {
                    canvasView.acneDetailBitmap.recycle();
                }
                autoDone = false;
                break;
            case ACNE:
                // Cancel in ACNE keeps the detail layer while a render is pending or the task is
                // running. It always drops the strokes and frees the base and mask copies; the
                // Cancel click handler restores the work image itself.
                if (!acnePending && !acneRunning && canvasView.acneDetailBitmap != null) {
                    canvasView.acneDetailBitmap.recycle();
                }
                if (canvasView.strokes != null && canvasView.strokes.size() > 0) {
                    canvasView.strokes.clear();
                }
                if (canvasView.baseBitmap != null) {
                    canvasView.baseBitmap.recycle();
                }
                if (canvasView.maskBitmap != null) {
                    canvasView.maskBitmap.recycle();
                }
                break;
            case EYECOLOR:
                // Cancel in eye colour frees both eye buffers and clears lensReady, so the next
                // session rebuilds the lens masks.
                if (canvasView.eyeBitmapLeft != null && !canvasView.eyeBitmapLeft.isRecycled()) {
                    canvasView.eyeBitmapLeft.recycle();
                }
                if (canvasView.eyeBitmapRight != null && !canvasView.eyeBitmapRight.isRecycled()) {
                    canvasView.eyeBitmapRight.recycle();
                }
                canvasView.lensReady = false;
                break;
            default:
                break;
        }
    }

    /**
     * Asks before leaving. Yes snapshots the view, saves it and finishes; the negative button only
     * closes the dialog; the neutral button finishes without saving.
     */
    private void showSaveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(getString(drarerel.makeupcamera.R.string.saveAlert)).setCancelable(true)
                .setPositiveButton(getString(drarerel.makeupcamera.R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BeautyActivity.this.saveAndFinish();
            }
        }).setNegativeButton(getString(drarerel.makeupcamera.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        }).setNeutralButton(getString(drarerel.makeupcamera.R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BeautyActivity.this.activity.finish();
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Saves the trimmed view snapshot through saveImage and then closes the activity.
     */
    private void saveAndFinish() {
        Log.v("TAG", "saveImageInCache is called");
        resultBitmap = getTrimmedBitmap();
        saveImage(resultBitmap);
        finish();
    }

    public void initCanvasView(BeautyView view, boolean detected) {
        // detected is true when state is being restored: faceDetectInit is then skipped and the
        // face data is read from BeautyJNI as it stands. When detection does run, a return of 0 is
        // treated as no face found.
        detectingFace = true;
        if (!detected && BeautyJNI.faceDetectInit(sourceBitmap, modelPath) == 0) {
            onFaceDetectionFinished(canvasView, false);
        } else {
            // getFaceRect returns four ints per face, read as left, top, right and bottom, and the
            // loop keeps the largest area. For faces 10,20,110,140 and 200,50,260,120 the areas
            // are 100 * 120 = 12000 and 60 * 70 = 4200, so face 0 is kept. Its rectangle is
            // clamped to the bitmap. With no faces, faceRect stays at zeros and the landmarks of
            // index 0 are requested.
            int[] faces = BeautyJNI.getFaceRect();
            faceRect = new int[4];
            int largestIndex = 0;
            int largestArea = 0;
            // Keep the face with the largest area.
            for (int i = 0; i < faces.length / 4; i++) {
                int area = (faces[i * 4 + 2] - faces[i * 4]) * (faces[i * 4 + 3] - faces[i * 4 + 1]);
                if (area > largestArea) {
                    faceRect[0] = Math.max(0, faces[i * 4]);
                    faceRect[1] = Math.max(0, faces[i * 4 + 1]);
                    faceRect[2] = Math.min(faces[i * 4 + 2], sourceBitmap.getWidth());
                    faceRect[3] = Math.min(faces[i * 4 + 3], sourceBitmap.getHeight());
                    largestIndex = i;
                    largestArea = area;
                }
            }
            landmarkPoints = BeautyJNI.getFaceLandmarks(largestIndex);
            view.faceData = new FaceLandmarkData(landmarkPoints, faceRect);
            // The per-region lists are appended with addAll; on a fresh BeautyView they start
            // empty, so afterwards they hold exactly this face's points.
            view.leftEyePoints.addAll(view.faceData.getLeftEyePoints());
            view.rightEyePoints.addAll(view.faceData.getRightEyePoints());
            view.leftCheekPoints.addAll(view.faceData.getLeftCheekPoints());
            view.rightCheekPoints.addAll(view.faceData.getRightCheekPoints());
            view.faceOutlinePoints.addAll(view.faceData.getFaceOutlinePoints());
            view.outerLipPoints.addAll(view.faceData.getOuterLipPoints());
            view.innerLipPoints.addAll(view.faceData.getInnerLipPoints());
            // The working region is the face box widened by an eighth of its width on each side,
            // raised by half its height and lowered by an eighth of it, then clamped to the
            // bitmap. A box of 200..400 by 300..500 becomes left 175, right 425, top 200 and
            // bottom 525. Every layer task, temp file and warp uses this size.
            view.bounds = view.faceData.getFaceBounds();
            int faceWidth = view.bounds.width();
            int faceHeight = view.bounds.height();
            view.bounds.left = Math.max(0, view.bounds.left - faceWidth / 8);
            view.bounds.top = Math.max(0, view.bounds.top - faceHeight / 2);
            view.bounds.right = Math.max(0, Math.min(sourceBitmap.getWidth(), view.bounds.right + faceWidth / 8));
            view.bounds.bottom = Math.max(0, Math.min(sourceBitmap.getHeight(), view.bounds.bottom + faceHeight / 8));
            // overlayPaint combines colours additively (ADD); renderSkin and applySmoothing pass
            // it to blendSmoothing. fillPaint is the one renderAcne passes to its mask layer.
            view.overlayPaint = new Paint();
            view.overlayPaint.setFilterBitmap(true);
            view.overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
            view.fillPaint = new Paint();
            view.fillPaint.setFilterBitmap(true);
            onFaceDetectionFinished(canvasView, true);
        }
    }

    public void onFaceDetectionFinished(BeautyView view, boolean found) {
        // On success the flags are cleared and the three precompute tasks start from sourceBitmap.
        // AutoBeautyTask uses execute(), which runs on AsyncTask's serial executor, while
        // smoothing and acne use the thread pool, so all three can run at once.
        if (found) {
            faceDetected = true;
            detectingFace = false;
            if (loadingDialog.isShowing()) {
                try {
                    loadingDialog.dismiss();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            autoTask = new AutoBeautyTask(view, sourceBitmap, "beauty init");
            autoTask.execute();
            smoothTask = new SkinSmoothTask(view, sourceBitmap, "smooth init");
            smoothTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            acneTask = new AcneDetailTask(view, sourceBitmap, "acne init");
            acneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // On failure only faceDetected changes. detectingFace stays true, which keeps the
            // colour, filter and mouth handlers from starting tasks.
            faceDetected = false;
            if (loadingDialog.isShowing()) {
                try {
                    loadingDialog.dismiss();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * For panels 0, 1, 2, 3 and 5, shows that flipper child with slideInAnim and plays
     * slideOutAnim on the bottom bar. Panel 4 is the closed state: a visible flipper slides out
     * and is hidden, and the bottom bar slides in. Panel 0 shows the landmark button, panels 4 and
     * 5 hide it, and the others leave it as it is.
     */
    void setPanelState(int panel) {
        if (viewFlipper != null) {
            int displayedChild = viewFlipper.getDisplayedChild();
            if (panel == 1) {
                viewFlipper.setDisplayedChild(1);
                viewFlipper.setVisibility(View.VISIBLE);
                viewFlipper.startAnimation(slideInAnim);
                bottomBar.startAnimation(slideOutAnim);
                if (displayedChild == 1) {
                    return;
                }
            }
            if (panel == 2) {
                viewFlipper.setDisplayedChild(2);
                viewFlipper.setVisibility(View.VISIBLE);
                viewFlipper.startAnimation(slideInAnim);
                bottomBar.startAnimation(slideOutAnim);
                if (displayedChild == 2) {
                    return;
                }
            }
            if (panel == 0) {
                landmarkButton.setVisibility(View.VISIBLE);
                viewFlipper.setDisplayedChild(0);
                viewFlipper.setVisibility(View.VISIBLE);
                viewFlipper.startAnimation(slideInAnim);
                bottomBar.startAnimation(slideOutAnim);
                if (displayedChild == 0) {
                    return;
                }
            }
            if (panel == 3) {
                viewFlipper.setDisplayedChild(3);
                viewFlipper.setVisibility(View.VISIBLE);
                viewFlipper.startAnimation(slideInAnim);
                bottomBar.startAnimation(slideOutAnim);
            }
            if (panel == 5) {
                landmarkButton.setVisibility(View.INVISIBLE);
                viewFlipper.setDisplayedChild(5);
                viewFlipper.setVisibility(View.VISIBLE);
                viewFlipper.startAnimation(slideInAnim);
                bottomBar.startAnimation(slideOutAnim);
            }
            if (panel == 4) {
                landmarkButton.setVisibility(View.INVISIBLE);
                viewFlipper.setDisplayedChild(4);
                if (viewFlipper.getVisibility() == View.VISIBLE) {
                    viewFlipper.startAnimation(slideOutAnim);
                    viewFlipper.setVisibility(View.GONE);
                }
                bottomBar.startAnimation(slideInAnim);
            }
        }
    }

    /**
     * Only intensityMode and acneMode change visibility. Other values are stored without touching
     * any views.
     */
    void setViewMode(int mode) {
        this.viewMode = mode;
        if (mode == intensityMode) {
            acneHelpButton.setVisibility(View.INVISIBLE);
            acneControls.setVisibility(View.INVISIBLE);
            intensityControls.setVisibility(View.VISIBLE);
        } else if (mode == acneMode) {
            acneHelpButton.setVisibility(View.VISIBLE);
            acneControls.setVisibility(View.VISIBLE);
            intensityControls.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Looks for the fragment under the tag MY_FRAGMENT first. After a recreation, the one the
     * fragment manager restored is reused and given the new effectBitmap; otherwise a new one is
     * added to the container. Either way the ready listener is set. It draws the fragment's output
     * into effectCanvas when hasOverlay is set and into workCanvas otherwise, then uses
     * postInvalidate, which works from any thread.
     */
    void ensureEffectFragment() {
        if (effectFragment == null) {
            effectFragment = (EffectFragment) getSupportFragmentManager().findFragmentByTag("MY_FRAGMENT");
            if (effectFragment == null) {
                effectFragment = new EffectFragment();
                effectFragment.setShowHeader(false);
                effectFragment.setBitmap(canvasView.effectBitmap);
                effectFragment.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction().add(drarerel.makeupcamera.R.id.beauty_effect_fragment_container, effectFragment, "MY_FRAGMENT").commit();
            } else {
                effectFragment.setBitmap(canvasView.effectBitmap);
                effectFragment.setShowHeader(false);
                effectFragment.setSelectedTab(0);
            }
            effectFragment.setBitmapReadyListener(new EffectFragment.BitmapReadyListener() {
                @Override
                public void onBitmapReady(Bitmap bitmap) {
                    if (BeautyActivity.this.canvasView.hasOverlay) {
                        BeautyActivity.this.canvasView.effectCanvas.drawBitmap(bitmap, 0.0F, 0.0F, null);
                    } else {
                        BeautyActivity.this.canvasView.workCanvas.drawBitmap(bitmap, 0.0F, 0.0F, null);
                    }
                    BeautyActivity.this.canvasView.postInvalidate();
                }
            });
        }
    }

    /**
     * Builds an adapter over every id in EffectConstants.filterIds. A selection stores filterIndex
     * and, once detection has finished, applies it either inline through refreshPreview or, when
     * asyncFilter is set, on a FilterTask.
     */
    public void setupFilterAdapter() {
        filterAdapter = new FilterAdapter(EffectConstants.filterIds,
                new FilterAdapter.FilterClickListener() {
            @Override
            public void onFilterClicked(int position) {
                BeautyActivity.this.canvasView.refreshPreview();
                BeautyActivity.this.canvasView.invalidate();
            }
        }, drarerel.makeupcamera.R.color.lib_footer_second_bg,
                drarerel.makeupcamera.R.color.lib_footer_button_color_pressed, 100, false);
        filterAdapter.setSelectListener(new FilterAdapter.FilterSelectListener() {
            @Override
            public void onFilterSelected(int index) {
                BeautyActivity.this.filterIndex = index;
                if (!BeautyActivity.this.detectingFace && !BeautyActivity.this.canvasView.asyncFilter) {
                    BeautyActivity.this.canvasView.refreshPreview();
                }
                if (!BeautyActivity.this.detectingFace && BeautyActivity.this.canvasView.asyncFilter) {
                    new FilterTask(BeautyActivity.this.canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }
    public static Bitmap inputBitmap;
    private TextView autoText;
    int savedFilterIndex;
    Animation fadeAnimation;
    View helpView;
    private Bitmap cachedBitmap;
    private boolean busyLocked;

    private ImageView teethBtn;

    /**
     * Handles every button wired to this method in the layout, switching on the view id; each case
     * returns. Unlisted ids go to the effect fragment's own handler, and that fragment's ok and
     * cancel buttons also close the panel.
     */
    public void myClickHandler(View view) {
        switch (view.getId()) {
            case R.id.beauty_action_cancel_color:
            case R.id.beauty_action_cancel:
            case R.id.beauty_action_cancel_auto:

                // Cancel during landmark editing only discards the point edits and returns to the
                // tool. Otherwise the panel closes and, when a face was found, the work image is
                // rebuilt from originalBitmap, with the fragment's effect reapplied if one is
                // applied.
                if (currentMode.equals(EditMode.LANDMARK)) {
                    editLabel.setText(R.string.intensity);
                    cancelEdit();
                } else {
                    actionLabel.setText("Face Editor");
                    setPanelState(4);
                    if (faceDetected) {
                        // savedFilterIndex carries the committed filter index between the two
                        // buttons: Cancel saves it here, and Apply writes it back into editState.
                        savedFilterIndex = canvasView.editState.filterIndex;
                        cancelEdit();
                        if (effectFragment.getEffectState().isApplied()) {
                            canvasView.workCanvas.drawBitmap(canvasView.originalBitmap, 0, 0, canvasView.basePaint);

                            effectFragment.reapplyEffect();
                        } else {
                            canvasView.workCanvas.drawBitmap(canvasView.originalBitmap, 0, 0, canvasView.basePaint);
                            canvasView.effectCanvas.drawBitmap(canvasView.originalBitmap, 0, 0, canvasView.basePaint);
                        }

                        // The effect source, the fit-to-view zoom and the preview are all reset,
                        // so the screen shows the committed image again.
                        EffectFragment.setEffectSource(canvasView.editState.filterIndex, canvasView.effectBitmap);
                        canvasView.updateScale(viewWidth, viewHeight);
                        canvasView.refreshPreview();

                        applyPending = false;
                        currentMode = EditMode.CANCEL;
                    }
                }
                return;
            case R.id.beauty_action_apply_color:
            case R.id.beauty_action_apply:
            case R.id.beauty_action_apply_auto:
                if (currentMode.equals(EditMode.LANDMARK)) {
                    editLabel.setText(R.string.intensity);
                    applyEdit();
                } else {
                    actionLabel.setText("Face Editor");
                    setPanelState(4);
                    if (faceDetected) {
                        canvasView.editState.filterIndex = savedFilterIndex;
                        // While an auto run is in progress, Apply stops here. The panel has
                        // already closed and the filter index has been written back, but nothing
                        // is committed and currentMode stays AUTO.
                        if (autoRunning && currentMode.equals(EditMode.AUTO)) {
                            return;
                        }

                        // Acne commits maskBitmap, which renderAcne and the stroke replay keep in
                        // step with the acne result.
                        if (currentMode.equals(EditMode.ACNE)) {
                            if (canvasView.maskBitmap != null && !canvasView.maskBitmap.isRecycled()) {
                                canvasView.originalCanvas.drawBitmap(canvasView.maskBitmap, 0, 0, canvasView.basePaint);
                                canvasView.workCanvas.drawBitmap(canvasView.maskBitmap, 0, 0, canvasView.basePaint);
                            }
                        }

                        // Every other tool commits workBitmap into originalBitmap and resets
                        // effectBitmap to the new committed image.
                        if (!currentMode.equals(EditMode.ACNE)) {
                            canvasView.originalCanvas.drawBitmap(canvasView.workBitmap, 0, 0, canvasView.basePaint);
                            canvasView.effectCanvas.drawBitmap(canvasView.originalBitmap, 0, 0, canvasView.basePaint);
                        }

                        // applyEdit runs only after originalBitmap holds the committed pixels,
                        // because the tasks it restarts read originalBitmap.
                        applyEdit();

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
                setViewMode(intensityMode);

                currentMode = EditMode.EYEBAG;
                setPanelState(0);

                landmarkButton.setVisibility(View.INVISIBLE);

                // Opening a slider tool puts its stored level into the slider and beautyLevel.
                // setProgress also reaches onProgressChanged and updates lastProgress, but nothing
                // renders until the user releases the bar.
                intensitySeekBar.setProgress(canvasView.editState.eyeBagLevel);
                canvasView.beautyLevel = canvasView.editState.eyeBagLevel;
                return;
            case R.id.beauty_button_eyecolor:
                // The colour tools share colorSeekBar and always start at level 15. The list
                // adapter is rebuilt for this tool's colours, with its last selection highlighted.
                landmarkButton.setVisibility(View.VISIBLE);

                actionLabel.setText(R.string.eyecolor);
                setViewMode(intensityMode);

                currentMode = EditMode.EYECOLOR;

                colorToggleContainer.setVisibility(View.INVISIBLE);
                blushStyleContainer.setVisibility(View.INVISIBLE);

                setPanelState(5);

                colorSeekBar.setProgress(15);
                canvasView.beautyLevel = 15;
                loadEyeColors();

                colorAdapter.setSelectedPosition(eyeColorIndex);
                colorList.setAdapter(colorAdapter);
                return;
            case R.id.beauty_action_switch_mouth:
                // The switch also has a checked-change listener in onCreate, which reruns the lip
                // task; this click path only updates the label and the flag.
                if (mouthSwitch.isChecked()) {
                    mouthLabel.setText(R.string.mouth_open);
                    mouthOpen = true;
                } else {
                    mouthLabel.setText(R.string.mouth_closed);
                    mouthOpen = false;
                }
                return;
            case R.id.beauty_button_lips:
                landmarkButton.setVisibility(View.INVISIBLE);

                actionLabel.setText(R.string.lip);
                setViewMode(intensityMode);

                currentMode = EditMode.LIP;

                colorToggleContainer.setVisibility(View.VISIBLE);
                blushStyleContainer.setVisibility(View.INVISIBLE);

                setPanelState(5);

                colorSeekBar.setProgress(15);
                canvasView.beautyLevel = 15;
                loadLipColors();

                colorAdapter.setSelectedPosition(lipColorIndex);
                colorList.setAdapter(colorAdapter);
                return;
            case R.id.beauty_button_teeth:
                landmarkButton.setVisibility(View.INVISIBLE);

                actionLabel.setText(R.string.teeth);
                setViewMode(intensityMode);

                currentMode = EditMode.TEETH;
                setPanelState(0);

                // Teeth always opens at level 0; no teeth level is stored.
                intensitySeekBar.setProgress(0);
                canvasView.beautyLevel = 0;
                return;
            case R.id.beauty_button_base:
                actionLabel.setText(R.string.base);
                setViewMode(intensityMode);
                currentMode = EditMode.BASE;
                colorToggleContainer.setVisibility(View.INVISIBLE);
                blushStyleContainer.setVisibility(View.INVISIBLE);
                setPanelState(5);
                landmarkButton.setVisibility(View.INVISIBLE);

                colorSeekBar.setProgress(15);
                canvasView.beautyLevel = 15;
                loadBaseColors();
                colorAdapter.setSelectedPosition(baseColorIndex);
                colorList.setAdapter(colorAdapter);
                return;
            case R.id.beauty_button_enlarge:
                actionLabel.setText(R.string.enlarge);
                setViewMode(intensityMode);

                currentMode = EditMode.ENLARGE;
                setPanelState(0);

                landmarkButton.setVisibility(View.INVISIBLE);

                intensitySeekBar.setProgress(canvasView.editState.enlargeLevel);
                canvasView.beautyLevel = canvasView.editState.enlargeLevel;
                return;
            case R.id.beauty_button_filter:
                actionLabel.setText(R.string.filter);

                ensureEffectFragment();
                setPanelState(2);
                // The filter fragment takes workBitmap as its source together with the committed
                // filter index.
                EffectFragment.setEffectSource(canvasView.editState.filterIndex, canvasView.workBitmap);
                return;
            case R.id.beauty_auto:
                actionLabel.setText(R.string.auto);

                // Auto opens at level 0 and, when the guard below allows, loads the auto layers
                // from the temp files right away so the first release can blend them.
                currentMode = EditMode.AUTO;
                setPanelState(3);

                prepareAutoPanel();
                autoSeekBar.setProgress(0);
                canvasView.beautyLevel = 0;

                // Auto beauty starts only when a face was found, detection is over and no
                // auto run is in progress. Without this check, reopening the panel during a run
                // would start a second one.
                if (faceDetected && !detectingFace && !autoRunning) {
                    canvasView.getAutoBeautyBitmapFromBuffer();
                }
                return;
            case R.id.beauty_button_brighten:
                actionLabel.setText(R.string.bright);
                setViewMode(intensityMode);

                currentMode = EditMode.BRIGHTEN;
                setPanelState(0);

                landmarkButton.setVisibility(View.INVISIBLE);

                intensitySeekBar.setProgress(canvasView.editState.brightenLevel);
                canvasView.beautyLevel = canvasView.editState.brightenLevel;
                return;
            case R.id.beauty_button_blush:
                actionLabel.setText(R.string.blush);
                setViewMode(intensityMode);
                currentMode = EditMode.BLUSH;
                colorToggleContainer.setVisibility(View.INVISIBLE);
                blushStyleContainer.setVisibility(View.VISIBLE);
                setPanelState(5);
                landmarkButton.setVisibility(View.INVISIBLE);

                colorSeekBar.setProgress(15);
                canvasView.beautyLevel = 15;
                loadBlushColors();
                colorAdapter.setSelectedPosition(blushColorIndex);
                colorList.setAdapter(colorAdapter);

                blushStyle1.setBackgroundColor(getResources().getColor(R.color.lib_footer_button_color_pressed));
                blushStyle2.setBackgroundColor(Color.TRANSPARENT);
                blushStyle3.setBackgroundColor(Color.TRANSPARENT);
                blushStyle4.setBackgroundColor(Color.TRANSPARENT);

                return;

            case R.id.beauty_button_acne:
            // The main acne button and the panel's auto and manual buttons share this case. Each
            // entry makes sure baseBitmap and maskBitmap exist as copies of originalBitmap, and
            // resets the icons to manual selected with undo disabled before the branches below
            // adjust them.
            case R.id.beauty_panel_auto:
            case R.id.beauty_panel_manual:
                acneIcon.setColorFilter(getResources().getColor(R.color.icon_color));
                acneText.setTextColor(getResources().getColor(R.color.icon_color));
                actionLabel.setText(R.string.acne);
                if (canvasView.baseBitmap == null || canvasView.baseBitmap.isRecycled()) {
                    canvasView.baseBitmap = canvasView.originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                }
                if (canvasView.maskBitmap == null || canvasView.maskBitmap.isRecycled()) {
                    canvasView.maskBitmap = canvasView.originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                }

                acneManualButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.beauty_ic_manual_manual, 0, 0);
                acneAutoButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.beauty_ic_manual_auto_disabled, 0, 0);
                undoButton.setImageResource(R.drawable.beauty_ic_undo_disabled);

                // needsPanel is true only for the main acne button, which also switches to
                // acneMode and opens panel 0.
                boolean needsPanel = false;

                if (view.getId() == R.id.beauty_button_acne) {
                    needsPanel = true;
                    setViewMode(acneMode);

                    currentMode = EditMode.ACNE;
                    setPanelState(0);

                    landmarkButton.setVisibility(View.INVISIBLE);
                }

                if (view.getId() == R.id.beauty_panel_auto) {
                    // Automatic acne: touches pan the image again and the level restarts at 0.
                    canvasView.manualMode = false;

                    acneManualButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.beauty_ic_manual_manual_disabled, 0, 0);
                    acneAutoButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.beauty_ic_manual_auto, 0, 0);
                    undoButton.setImageResource(R.drawable.beauty_ic_undo_disabled);
                    acneSeekBar.setProgress(0);
                    canvasView.beautyLevel = 0;
                } else if (view.getId() == R.id.beauty_panel_manual || needsPanel) {
                    if (faceDetected) {
                        // Entering from the main button starts workBitmap from originalBitmap, or
                        // from effectBitmap when an effect is applied. Coming from the manual
                        // button redraws baseBitmap, the acne starting image.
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

                    // The first manual session builds the brush paint and loupe rects, sets the
                    // slider to 15 and brushSize to 17 / minScale. 17 is what the listener's 15 /
                    // 2 + 10 gives, so slider and brush agree. Later sessions derive the slider
                    // from the stored brushSize instead.
                    if (canvasView.brushInitialized) {
                        acneSeekBar.setProgress((int) ((canvasView.brushSize * canvasView.minScale) - 10.0f) * 2);
                    } else {
                        canvasView.initPaints();
                        acneSeekBar.setProgress(15);
                        canvasView.brushSize = (int) (17.0f / canvasView.minScale);
                    }
                    // Undo lights up only when strokes remain from before.
                    if (canvasView.strokes != null && canvasView.strokes.size() > 0) {
                        undoButton.setImageResource(R.drawable.beauty_ic_undo);
                    }
                }
                return;
            case R.id.beauty_button_skin:
                skinIcon.setColorFilter(getResources().getColor(R.color.icon_color));
                skinText.setTextColor(getResources().getColor(R.color.icon_color));

                actionLabel.setText(R.string.skin);
                setViewMode(intensityMode);

                currentMode = EditMode.SKIN;
                setPanelState(0);

                landmarkButton.setVisibility(View.INVISIBLE);
                // Skin opens at 0 every time; skinLevel is stored on Apply but not read back here.
                intensitySeekBar.setProgress(0);
                return;
            case R.id.beauty_button_slim:
                actionLabel.setText(R.string.slim);
                setViewMode(intensityMode);

                currentMode = EditMode.SLIM;
                setPanelState(0);

                landmarkButton.setVisibility(View.INVISIBLE);

                // The stored slim level is restored only once detection is over.
                if (!detectingFace) {
                    intensitySeekBar.setProgress(canvasView.editState.slimLevel);
                }
                return;
            case R.id.beauty_edit_reset:
                canvasView.transformImage(1);

                return;
            case R.id.beauty_button_save_reset:
                // Reset returns to the loaded photo. All three canvases get sourceBitmap before
                // the precompute tasks restart, since those tasks read originalBitmap when they
                // start. It also clears strokes, the stored levels and filter, the effect state
                // and the five ready flags below, so the brighten, eye bag, enlarge, slim and
                // brush setups run again.
                resetButton.setTextColor(getResources().getColorStateList(R.color.icon_color));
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
                canvasView.brightenReady = false;
                canvasView.isEyeShadowReady = false;
                canvasView.isEyeRegionReady = false;
                canvasView.slimWarpReady = false;
                canvasView.brushInitialized = false;
                setPanelState(4);
                canvasView.refreshPreview();
                canvasView.invalidate();
                return;

            case R.id.button_straighten_rotate_left:
                // Rotations and flips change only viewMatrix, about the image's on-screen centre:
                // 3 is -90 degrees, 2 is +90, 4 mirrors left to right and 5 top to bottom. Pixels
                // are untouched, and these changes reach the saved file only because saving
                // snapshots the view.
                canvasView.transformImage(3);
                return;
            case R.id.button_straighten_rotate_right:
                canvasView.transformImage(2);
                return;
            case R.id.button_straighten_flip_horizontal:
                canvasView.transformImage(4);
                return;
            case R.id.button_straighten_flip_vertical:
                canvasView.transformImage(5);
                return;
            case R.id.beauty_button_cancel_image:
                showSaveDialog();
                return;
            case R.id.beauty_button_save_image:
                setPanelState(4);
                shareResult();
                return;
            // Each blush style highlights its own button and clears the other three. It then
            // rebuilds the blush masks for that style and runs BlushTask on the thread pool, so
            // several style taps can overlap.
            case R.id.blush_style_1:
                blushStyle1.setBackgroundColor(getResources().getColor(R.color.lib_footer_button_color_pressed));
                blushStyle2.setBackgroundColor(Color.TRANSPARENT);
                blushStyle3.setBackgroundColor(Color.TRANSPARENT);
                blushStyle4.setBackgroundColor(Color.TRANSPARENT);
                canvasView.buildBlushMasks(1);
                new BlushTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;
            case R.id.blush_style_2:
                blushStyle1.setBackgroundColor(Color.TRANSPARENT);
                blushStyle2.setBackgroundColor(getResources().getColor(R.color.lib_footer_button_color_pressed));
                blushStyle3.setBackgroundColor(Color.TRANSPARENT);
                blushStyle4.setBackgroundColor(Color.TRANSPARENT);
                canvasView.buildBlushMasks(2);
                new BlushTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;
            case R.id.blush_style_3:
                blushStyle1.setBackgroundColor(Color.TRANSPARENT);
                blushStyle2.setBackgroundColor(Color.TRANSPARENT);
                blushStyle3.setBackgroundColor(getResources().getColor(R.color.lib_footer_button_color_pressed));

                blushStyle4.setBackgroundColor(Color.TRANSPARENT);
                canvasView.buildBlushMasks(3);
                new BlushTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;
            case R.id.blush_style_4:
                blushStyle1.setBackgroundColor(Color.TRANSPARENT);
                blushStyle2.setBackgroundColor(Color.TRANSPARENT);
                blushStyle3.setBackgroundColor(Color.TRANSPARENT);
                blushStyle4.setBackgroundColor(getResources().getColor(R.color.lib_footer_button_color_pressed));
                canvasView.buildBlushMasks(4);
                new BlushTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;

            case R.id.beauty_undo:
                // Undo switches to ACNE and, in manual mode, drops the newest stroke, replays the
                // rest from baseBitmap and refreshes the preview; the icon turns grey when no
                // strokes are left. In automatic mode it only sets the mode.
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
            case R.id.beauty_help:
                // The help overlay is inflated once into beauty_main_layout and added only while
                // it has no parent; later presses just make it visible. Tapping its layout or
                // pressing back hides it.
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
                // lip points; LIP needs the inner and the outer lip points.
                if (currentMode.equals(EditMode.EYECOLOR)) {
                    if (canvasView.leftEyePoints == null || canvasView.leftEyePoints.size() == 0 || canvasView.rightEyePoints == null || canvasView.rightEyePoints.size() == 0 || canvasView.leftEyeCenter == null || canvasView.rightEyeCenter == null) {
                        return;
                    }
                } else if (currentMode.equals(EditMode.TEETH)) {
                    if (canvasView.innerLipPoints == null || canvasView.innerLipPoints.size() == 0) {
                        return;
                    }
                } else if (currentMode.equals(EditMode.LIP)) {
                    if (canvasView.innerLipPoints == null || canvasView.innerLipPoints.size() == 0 || canvasView.outerLipPoints == null || canvasView.outerLipPoints.size() == 0) {
                        return;
                    }
                }

                // Panel 0 hosts the slider, which eye colour uses for the lens size; lip and teeth
                // editing hide it below.
                setPanelState(0);


                landmarkButton.setVisibility(View.INVISIBLE);

                // loupeRadius is one sixth of screenWidth, or of the source width when it is 0.
                // For example, 720 / 6 = 120, so each magnifier is 240 by 240. The right magnifier
                // is placed from screenWidth, so with screenWidth 0 its left edge is negative.
                if (screenWidth != 0) {
                    canvasView.loupeRadius = screenWidth / 6;
                } else {
                    canvasView.loupeRadius = sourceBitmap.getWidth() / 6;
                }
                // Magnifier areas in the top left and top right corners
                if (canvasView.leftLoupeRect == null) {
                    canvasView.leftLoupeRect = new Rect(0, 0, canvasView.loupeRadius * 2, canvasView.loupeRadius * 2);
                }
                if (canvasView.rightLoupeRect == null) {
                    canvasView.rightLoupeRect = new Rect(screenWidth - (canvasView.loupeRadius * 2), 0, screenWidth, canvasView.loupeRadius * 2);
                }
                if (canvasView.sourceRect == null) {
                    canvasView.sourceRect = new RectF();
                }
                if (canvasView.mappedRect == null) {
                    canvasView.mappedRect = new RectF();
                }
                if (canvasView.loupeSourceRect == null) {
                    canvasView.loupeSourceRect = new Rect();
                }
                // pointPaint is restyled here for the marker dots, with white as the base colour;
                // onDraw sets each marker's own colour before drawing it.
                if (canvasView.pointPaint == null) {
                    canvasView.pointPaint = new Paint();
                }
                canvasView.pointPaint.setColor(Color.WHITE);
                canvasView.pointPaint.setStrokeWidth(1.0f);
                canvasView.pointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvasView.pointPaint.setAntiAlias(true);
                if (currentMode.equals(EditMode.EYECOLOR)) {
                    editLabel.setText(R.string.iris);
                    // Eye colour editing keeps the slider visible and starts it at 12.
                    intensitySeekBar.setProgress(12);

                    previousMode = EditMode.EYECOLOR;
                    currentMode = EditMode.LANDMARK;

                    // Marker order follows LinkedHashSet insertion order: left eyeball, left eye
                    // outline, right eyeball, then right eye outline. The eyeball markers use radius
                    // brushRadius / 5 and yellow; outline markers use radius 5. Index -1 marks the
                    // eyeballs.
                    canvasView.pendingMarkers = new LinkedHashSet<>(14);
                    canvasView.markersById = new SparseArray<>(1);
                    canvasView.activeMarkers = new HashSet<>(1);

                    if (canvasView.leftEyeCenter != null) {
                        canvasView.pendingMarkers.add(new Marker(canvasView.leftEyeCenter.x, canvasView.leftEyeCenter.y, canvasView.brushRadius / 5, canvasView.leftEyeCenter.x, canvasView.leftEyeCenter.y, Color.YELLOW, -1));
                    }
                    if (canvasView.leftEyePoints != null) {
                        for (Landmark landmark : canvasView.leftEyePoints) {
                            canvasView.pendingMarkers.add(new Marker((int) landmark.getPoint().x, (int) landmark.getPoint().y, 5, (int) landmark.getPoint().x, (int) landmark.getPoint().y, Color.WHITE, landmark.getIndex()));
                        }
                    }
                    if (canvasView.rightEyeCenter != null) {
                        canvasView.pendingMarkers.add(new Marker(canvasView.rightEyeCenter.x, canvasView.rightEyeCenter.y, canvasView.brushRadius / 5, canvasView.rightEyeCenter.x, canvasView.rightEyeCenter.y, Color.YELLOW, -1));
                    }
                    if (canvasView.rightEyePoints != null) {
                        for (Landmark landmark : canvasView.rightEyePoints) {
                            canvasView.pendingMarkers.add(new Marker((int) landmark.getPoint().x, (int) landmark.getPoint().y, 5, (int) landmark.getPoint().x, (int) landmark.getPoint().y, Color.WHITE, landmark.getIndex()));
                        }
                    }
                    // The current points and centres are copied into editState, which cancelEdit
                    // restores from. Each copy is made only when both lists or points exist and
                    // the list is non-empty.
                    if (!(canvasView.editState.leftEyePoints == null || canvasView.leftEyePoints == null || canvasView.leftEyePoints.size() == 0)) {
                        canvasView.editState.leftEyePoints.clear();
                        canvasView.editState.leftEyePoints.addAll(canvasView.leftEyePoints);
                    }
                    if (!(canvasView.editState.rightEyePoints == null || canvasView.rightEyePoints == null || canvasView.rightEyePoints.size() == 0)) {
                        canvasView.editState.rightEyePoints.clear();
                        canvasView.editState.rightEyePoints.addAll(canvasView.rightEyePoints);
                    }
                    if (!(canvasView.editState.leftEyeCenter == null || canvasView.leftEyeCenter == null)) {
                        canvasView.editState.leftEyeCenter.x = canvasView.leftEyeCenter.x;
                        canvasView.editState.leftEyeCenter.y = canvasView.leftEyeCenter.y;
                    }
                    if (!(canvasView.editState.rightEyeCenter == null || canvasView.rightEyeCenter == null)) {
                        canvasView.editState.rightEyeCenter.x = canvasView.rightEyeCenter.x;
                        canvasView.editState.rightEyeCenter.y = canvasView.rightEyeCenter.y;
                    }

                    canvasView.invalidate();
                    return;
                } else if (currentMode.equals(EditMode.LIP)) {

                                // Lip editing hides the slider, shows the outer lip points in blue
                                // and the inner ones in cyan, and copies both lists into editState
                                // for Cancel.
                                editLabel.setVisibility(View.INVISIBLE);
                                intensitySeekBar.setVisibility(View.INVISIBLE);
                                previousMode = EditMode.LIP;
                                currentMode = EditMode.LANDMARK;
                                canvasView.pendingMarkers = new LinkedHashSet<>(20);
                                canvasView.markersById = new SparseArray<>(1);
                                canvasView.activeMarkers = new HashSet<>(1);

                                if (canvasView.outerLipPoints != null) {
                                    for (Landmark landmark : canvasView.outerLipPoints) {
                                        canvasView.pendingMarkers.add(new Marker((int) landmark.getPoint().x, (int) landmark.getPoint().y, 5, (int) landmark.getPoint().x, (int) landmark.getPoint().y, Color.BLUE, landmark.getIndex()));
                                    }
                                    if (canvasView.editState.outerLipPoints != null) {
                                        canvasView.editState.outerLipPoints.clear();
                                        canvasView.editState.outerLipPoints.addAll(canvasView.outerLipPoints);
                                    }
                                }
                                if (canvasView.innerLipPoints != null) {
                                    for (Landmark landmark : canvasView.innerLipPoints) {
                                        canvasView.pendingMarkers.add(new Marker((int) landmark.getPoint().x, (int) landmark.getPoint().y, 5, (int) landmark.getPoint().x, (int) landmark.getPoint().y, Color.CYAN, landmark.getIndex()));
                                    }
                                    if (canvasView.editState.innerLipPoints != null) {
                                        canvasView.editState.innerLipPoints.clear();
                                        canvasView.editState.innerLipPoints.addAll(canvasView.innerLipPoints);
                                    }
                                }
                                canvasView.invalidate();
                                return;

                } else if (currentMode.equals(EditMode.TEETH)) {
                    // Teeth editing hides the slider, shows the inner lip points in cyan and
                    // copies them into editState for Cancel.
                    editLabel.setVisibility(View.INVISIBLE);
                    intensitySeekBar.setVisibility(View.INVISIBLE);

                    previousMode = EditMode.TEETH;
                    currentMode = EditMode.LANDMARK;

                    canvasView.pendingMarkers = new LinkedHashSet<>(8);
                    canvasView.markersById = new SparseArray<>(1);
                    canvasView.activeMarkers = new HashSet<>(1);
                    if (!(canvasView.innerLipPoints == null || canvasView.innerLipPoints.size() == 0)) {
                        if (canvasView.innerLipPoints != null) {
                            for (Landmark landmark : canvasView.innerLipPoints) {
                                canvasView.pendingMarkers.add(new Marker((int) landmark.getPoint().x, (int) landmark.getPoint().y, 5, (int) landmark.getPoint().x, (int) landmark.getPoint().y, Color.CYAN, landmark.getIndex()));
                            }
                            if (canvasView.editState.innerLipPoints != null) {
                                canvasView.editState.innerLipPoints.clear();
                                canvasView.editState.innerLipPoints.addAll(canvasView.innerLipPoints);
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
                // Ids not handled above are passed to the effect fragment first.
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
    int panelCount = 4;
    int slimLevel = 3;
    private ImageView brightenIcon;
    private TextView enlargeText, eyeColorText, faceText, eyeBagText;
    private ImageView applyColorButton;
    private ImageView cancelButton, cancelColorButton;

    /**
     * Builds the eye colour panel's adapter and replaces colorAdapter. Clicks only redraw the
     * preview. Selecting an item records eyeColorIndex and, once face detection is done, prepares
     * the lens masks or reruns the eye colour task.
     */
    public void loadEyeColors() {
        colorAdapter = new ColorAdapter(BeautyFilters.eyeColors, new ColorAdapter.ColorClickListener() {
            @Override
            public void onColorClicked(int position) {
                canvasView.refreshPreview();
                canvasView.invalidate();
            }
        }, 100, false);

        colorAdapter.setSelectListener(new ColorAdapter.ColorSelectListener() {
            @Override
            public void onColorSelected(int position) {
                eyeColorIndex = position;

                // Both checks read canvasView.lensReady again. If prepareLensMasks sets it to
                // true, the second branch also runs in this same call and starts an EyeColorTask at
                // once. Otherwise the task waits for a later selection. Nothing runs while
                // detectingFace is true.
                if (!detectingFace && !canvasView.lensReady) {
                    canvasView.prepareLensMasks();
                }

                if (!detectingFace && canvasView.lensReady) {
                    new EyeColorTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }


    /**
     * Builds the blush panel's adapter and replaces colorAdapter. The selected position is stored
     * in blushColorIndex.
     */
    public void loadBlushColors() {
        colorAdapter = new ColorAdapter(BeautyFilters.blushColors, new ColorAdapter.ColorClickListener() {
            @Override
            public void onColorClicked(int position) {
                canvasView.refreshPreview();
                canvasView.invalidate();
            }
        }, 100, false);

        colorAdapter.setSelectListener(new ColorAdapter.ColorSelectListener() {
            @Override
            public void onColorSelected(int position) {
                blushColorIndex = position;
                // Follows the same two-step pattern as the eye colour panel: buildBlushMasks(1) may
                // set blushReady, and then the second check starts BlushTask in the same call.
                if (!detectingFace && !canvasView.blushReady) {
                    canvasView.buildBlushMasks(1);
                }
                if (!detectingFace && canvasView.blushReady) {
                    new BlushTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back closes the innermost thing that is open. It hides the help overlay, then closes the
        // filter panel unless the fragment handles back itself, and with no panel open it shows
        // the save prompt. With a tool panel open, it runs the matching Cancel button's handler
        // and closes the panel.
        if (helpView != null && helpView.getVisibility() == View.VISIBLE) {
            helpView.setVisibility(View.GONE);
        } else if (viewFlipper.getDisplayedChild() == 2) {
            if (!effectFragment.handleBackPress()) {
                setPanelState(4);
            }
        } else if (viewFlipper.getDisplayedChild() == 4) {
            showSaveDialog();
        } else {
            if (currentMode.equals(EditMode.AUTO)) {
                myClickHandler(findViewById(R.id.beauty_action_cancel_auto));
            } else {
                myClickHandler(findViewById(R.id.beauty_action_cancel));
            }
            setPanelState(4);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Android requires window features to be requested before content is set, so this comes
        // ahead of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beauty);

        // interstitialAd must be assigned before requestAdLoad is called, since that method loads into it
        // directly.
        interstitialAd = createInterstitialAd();
        requestAdLoad();

        WindowManager wm = getWindowManager();

        // The progress dialogs are non-cancelable, so only the code that started the work can
        // dismiss them.
        taskDialog = new ProgressDialog(BeautyActivity.this);
        taskDialog.setMessage(getString(R.string.detectFace));
        taskDialog.setCancelable(false);

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.pleaseWait));
        loadingDialog.setCancelable(false);
        acneDialog = new ProgressDialog(BeautyActivity.this);
        acneDialog.setMessage(getString(R.string.detectAcne));
        acneDialog.setCancelable(false);

        autoDialog = new ProgressDialog(this);
        autoDialog.setMessage(getString(R.string.beautifyFace));
        autoDialog.setCancelable(false);

        smoothDialog = new ProgressDialog(this);
        smoothDialog.setMessage(getString(R.string.smoothingFace));
        smoothDialog.setCancelable(false);

        // The caller supplies the image path and MAX_SIZE in the intent extras. The extras must
        // not be null, since getString is called on them directly.
        Bundle extras = getIntent().getExtras();

        String imagePath = extras.getString("selectedImagePath");

        sourceBitmap = BitmapLoader.loadBitmap(imagePath, extras.getInt("MAX_SIZE"));

        // A failed load shows an error and finishes; the else branch, which sets up everything
        // else, is then skipped.
        if(sourceBitmap == null) {
            Toast toast = Toast.makeText(context, R.string.save_image_lib_loading_error_message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
            toast.show();
            finish();
        }
        else {
            // The view is created after sourceBitmap is loaded and before detection, because
            // initCanvasView fills its point lists and bounds.
            canvasView = new BeautyView(this);

            if (savedInstanceState != null) {
                // On recreation the task and loupe flags come back from the bundle. initCanvasView
                // then runs with detected true, which skips faceDetectInit and reads the faces
                // from BeautyJNI.
                landmarkPoints = savedInstanceState.getIntArray("faceLandmarks");
                faceRect = savedInstanceState.getIntArray("faceRect");
                detectingFace = savedInstanceState.getBoolean("isFaceDetecting");
                acneRunning = savedInstanceState.getBoolean("isAcneDetecting");
                smoothRunning = savedInstanceState.getBoolean("isSmoothDetecting");
                autoRunning = savedInstanceState.getBoolean("isBeautyDetecting");
                filterIndex = savedInstanceState.getInt("selectedFilterIndex");
                canvasView.editState.loupeOnLeft = savedInstanceState.getBoolean("isDrawedLeft");
                canvasView.editState.loupeOnRight = savedInstanceState.getBoolean("isDrawedRgiht");
                canvasView.editState.filterIndex = savedInstanceState.getInt("savedFilterIndex");
                canvasView.detectEyeballs = savedInstanceState.getBoolean("isFirstTime");
                initCanvasView(canvasView, true);
            } else {
                initCanvasView(canvasView, false);
            }

            // getSize needs API 13. Older devices fall back to the deprecated getWidth and
            // getHeight. In both cases screenWidth receives the width and screenHeight the height.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point windowSize = new Point();
                wm.getDefaultDisplay().getSize(windowSize);
                screenWidth = windowSize.x;
                screenHeight = windowSize.y;
            } else {
                Display display = wm.getDefaultDisplay();
                screenWidth = display.getWidth();
                screenHeight = display.getHeight();
            }

            mouthSwitch = (Switch) findViewById(R.id.beauty_action_switch_mouth);
            mouthSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // The state is read from the switch itself, not from isChecked. The two
                    // branches differ only in the label and the mouthOpen flag. Both rerun
                    // LipColorTask once face detection is no longer running.
                    if (mouthSwitch.isChecked()) {
                        mouthLabel.setText(R.string.mouth_open);
                        mouthOpen = true;

                        if (!detectingFace ) {
                            // prepareLip is skipped while the view's lipReady is set, so the
                            // lip task reuses whatever that run prepared.
                            if (!canvasView.lipReady) {
                                canvasView.prepareLip();
                            }
                            new LipColorTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } else {
                        mouthLabel.setText(R.string.mouth_closed);
                        mouthOpen = false;

                        if (!detectingFace ) {
                            if (!canvasView.lipReady) {
                                canvasView.prepareLip();
                            }
                            new LipColorTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
            });

            // The toolbar icons and labels are looked up once; the acne and skin cases recolour
            // theirs when they are opened.
            eyeColorIcon = (ImageView) findViewById(R.id.beauty_button_eyecolor);
            eyeColorText = (TextView) findViewById(R.id.txt_eye);
            lipIcon = (ImageView) findViewById(R.id.beauty_button_lips);
            lipText = (TextView) findViewById(R.id.txt_lip);
            teethIcon = (ImageView) findViewById(R.id.beauty_button_teeth);
            teethText = (TextView) findViewById(R.id.txt_teeth);
            blushIcon = (ImageView) findViewById(R.id.beauty_button_blush);
            blushText = (TextView) findViewById(R.id.txt_blush);
            baseIcon = (ImageView) findViewById(R.id.beauty_button_base);
            foundationText = (TextView) findViewById(R.id.txt_foundation);
            skinIcon = (ImageView) findViewById(R.id.beauty_button_skin);
            skinText = (TextView) findViewById(R.id.txt_skin);
            acneIcon = (ImageView) findViewById(R.id.beauty_button_acne);
            acneText = (TextView) findViewById(R.id.txt_acne);
            slimIcon = (ImageView) findViewById(R.id.beauty_button_slim);
            faceText = (TextView) findViewById(R.id.txt_face);
            eyeBagIcon = (ImageView) findViewById(R.id.beauty_button_eye_bag);
            eyeBagText = (TextView) findViewById(R.id.txt_eyebag);
            enlargeIcon = (ImageView) findViewById(R.id.beauty_button_enlarge);
            enlargeText = (TextView) findViewById(R.id.txt_enlarge);
            brightenIcon = (ImageView) findViewById(R.id.beauty_button_brighten);
            brightenText = (TextView) findViewById(R.id.txt_bright);

            resetButton = (TextView) findViewById(R.id.beauty_button_save_reset);
            applyColorButton = (ImageView) findViewById(R.id.beauty_action_apply_color);
            applyAutoButton = (ImageView) findViewById(R.id.beauty_action_apply_auto);
            applyButton = (ImageView) findViewById(R.id.beauty_action_apply);
            cancelColorButton = (ImageView) findViewById(R.id.beauty_action_cancel_color);
            cancelAutoButton = (ImageView) findViewById(R.id.beauty_action_cancel_auto);
            cancelButton = (ImageView) findViewById(R.id.beauty_action_cancel);

            mouthLabel = (TextView) findViewById(R.id.beauty_action_switch_text);
            bottomBar = findViewById(R.id.beauty_custom_container);
            intensityControls = findViewById(R.id.beauty_auto_manual_container);
            acneControls = findViewById(R.id.beauty_seekbar_container);
            acneHelpButton = findViewById(R.id.beauty_help);
            // Both slide animations are loaded once and shared by setPanelState for the flipper
            // and the bottom bar.
            slideInAnim = AnimationUtils.loadAnimation(context, R.anim.bottom_down);
            slideOutAnim = AnimationUtils.loadAnimation(context, R.anim.bottom_up);
            contentLayout = (ViewGroup) findViewById(R.id.beauty_main_container);
            // A clickable container consumes taps that land on it, so they do not reach the views
            // beneath.
            contentLayout.setClickable(true);
            colorToggleContainer = (LinearLayout) findViewById(R.id.beauty_color_toggle_button_container);
            blushStyleContainer = (LinearLayout) findViewById(R.id.beauty_blush_style_container);
            findViewById(R.id.beauty_auto_filter_container).setClickable(true);
            findViewById(R.id.beauty_color_container).setClickable(true);
            editLabel = (TextView) findViewById(R.id.beauty_edit_label);
            titleText = (TextView) findViewById(R.id.beauty_custom_edit_label);
            straightenFooter = findViewById(R.id.straighten_footer);
            acneAutoButton = (TextView) findViewById(R.id.beauty_panel_auto);
            acneManualButton = (TextView) findViewById(R.id.beauty_panel_manual);
            undoButton = (ImageView) findViewById(R.id.beauty_undo);
            actionLabel = (TextView) findViewById(R.id.beauty_action_label);
            blushStyle1 = (ImageView) findViewById(R.id.blush_style_1);
            blushStyle2 = (ImageView) findViewById(R.id.blush_style_2);
            blushStyle3 = (ImageView) findViewById(R.id.blush_style_3);
            blushStyle4 = (ImageView) findViewById(R.id.blush_style_4);
            // All four bars share progressListener and a max of 25, which is the range of
            // beautyLevel. Tasks scale it, for example 6 per step for blush and lips, 10 for
            // foundation and 5 for eye colour.
            intensitySeekBar = (SeekBar) findViewById(R.id.beauty_seekbar);
            acneSeekBar = (SeekBar) findViewById(R.id.beauty_custom_seekbar);
            autoSeekBar = (SeekBar) findViewById(R.id.beauty_auto_seekbar);
            intensitySeekBar.setOnSeekBarChangeListener(progressListener);
            acneSeekBar.setOnSeekBarChangeListener(progressListener);
            autoSeekBar.setOnSeekBarChangeListener(progressListener);
            autoSeekBar.setMax(25);
            intensitySeekBar.setMax(25);
            acneSeekBar.setMax(25);
            colorSeekBar = (SeekBar) findViewById(R.id.beauty_color_seekbar);
            colorSeekBar.setOnSeekBarChangeListener(progressListener);
            colorSeekBar.setMax(25);

            mainLayout = (ViewGroup) findViewById(R.id.beauty_main_layout);

            // canvasView fills the space between the header and the toolbar.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ABOVE, R.id.beauty_toolbar);
            params.addRule(RelativeLayout.BELOW, R.id.beauty_header);
            mainLayout.addView(canvasView, params);

            toolbar = findViewById(R.id.beauty_toolbar);
            effectFragmentContainer = findViewById(R.id.beauty_effect_fragment_container);
            effectFragmentContainer.setClickable(true);
            // ensureEffectFragment needs canvasView.effectBitmap, so it has to come after the view
            // is created.
            ensureEffectFragment();

            viewFlipper = (ViewFlipper) findViewById(R.id.beauty_view_flipper);
            // The flipper starts on child 4, the closed state in which only the bottom bar shows.
            viewFlipper.setDisplayedChild(4);
            viewFlipper.bringToFront();

            // This has to run after canvasView is created, because it writes
            // canvasView.previewBitmap. It also has to run before the adapter is set on
            // filterList, because it is where filterAdapter is assigned.
            initFilterPanel();
            RecyclerView filterList = (RecyclerView) findViewById(R.id.beauty_filter_recycler_view);
            colorList = (RecyclerView) findViewById(R.id.beauty_color_recycler_view);
            // Each list gets its own horizontal layout manager, because a layout manager serves
            // only one RecyclerView.
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
            linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            filterList.setLayoutManager(linearLayoutManager);
            // filterAdapter here is the one initFilterPanel has just assigned.
            filterList.setAdapter(filterAdapter);
            filterList.setItemAnimator(new DefaultItemAnimator());

            LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(context);
            linearLayoutManager2.setOrientation(LinearLayoutManager.HORIZONTAL);
            colorList.setLayoutManager(linearLayoutManager2);
            // colorAdapter can still be null here; each colour button builds one and sets it on
            // colorList when opened.
            colorList.setAdapter(colorAdapter);
            colorList.setItemAnimator(new DefaultItemAnimator());

            landmarkButton = (TextView) findViewById(R.id.beauty_button_landmark_edit);
            landmarkButton.bringToFront();
            landmarkButton.setVisibility(View.INVISIBLE);

            findViewById(R.id.beauty_button_save_reset).bringToFront();
            View compareView = findViewById(R.id.beauty_button_compare);
            compareView.bringToFront();
            // holding the compare button shows the original image
            compareView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Pressing makes onDraw show the original. Releasing refreshes the preview
                    // from workBitmap, unless the fragment's filter settings are modified, because
                    // onDraw rewrote previewBitmap while compare was held.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.setPressed(true);
                        canvasView.compareHeld = true;
                        canvasView.invalidate();
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.setPressed(false);
                        canvasView.compareHeld = false;
                        if (!effectFragment.getFilterSettings().isModified()) {
                            canvasView.refreshPreview();
                        }
                        canvasView.invalidate();
                    }

                    return true;
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys must match the ones onCreate reads, spelling included.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putIntArray("faceLandmarks", landmarkPoints);
        savedInstanceState.putIntArray("faceRect", faceRect);
        savedInstanceState.putBoolean("isFaceDetecting", detectingFace);
        savedInstanceState.putBoolean("isAcneDetecting", acneRunning);
        savedInstanceState.putBoolean("isSmoothDetecting", smoothRunning);
        savedInstanceState.putBoolean("isBeautyDetecting", autoRunning);
        savedInstanceState.putInt("selectedFilterIndex", filterIndex);
        savedInstanceState.putBoolean("isDrawedLeft", canvasView.editState.loupeOnLeft);
        savedInstanceState.putBoolean("isDrawedRgiht", canvasView.editState.loupeOnRight);
        savedInstanceState.putInt("savedFilterIndex", canvasView.editState.filterIndex);
        savedInstanceState.putBoolean("isFirstTime", canvasView.detectEyeballs);
    }


    /**
     * Builds the foundation panel's adapter and replaces colorAdapter. The selected position is
     * stored in baseColorIndex.
     */
    public void loadBaseColors() {

        colorAdapter = new ColorAdapter(BeautyFilters.baseColors, new ColorAdapter.ColorClickListener() {
            @Override
            public void onColorClicked(int position) {
                canvasView.refreshPreview();
                canvasView.invalidate();
            }
        }, 100, false);

        colorAdapter.setSelectListener(new ColorAdapter.ColorSelectListener() {
            @Override
            public void onColorSelected(int position) {
                baseColorIndex = position;
                // Follows the same two-step pattern: initLayers may set pathsReady, and then the
                // second check starts BaseTask in the same call.
                if (!detectingFace && !canvasView.pathsReady) {
                    canvasView.initLayers();
                }
                if (!detectingFace && canvasView.pathsReady) {
                    new BaseTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }

    /**
     * Builds the lip panel's adapter and replaces colorAdapter. The selected position is stored
     * in lipColorIndex.
     */
    public void loadLipColors() {
        colorAdapter = new ColorAdapter(BeautyFilters.lipColors, new ColorAdapter.ColorClickListener() {
            @Override
            public void onColorClicked(int position) {
                canvasView.refreshPreview();
                canvasView.invalidate();
            }
        }, 100, false);

        colorAdapter.setSelectListener(new ColorAdapter.ColorSelectListener() {
            @Override
            public void onColorSelected(int position) {
                lipColorIndex = position;
                // Follows the same two-step pattern: prepareLip may set the view's lipReady,
                // and then the second check starts LipColorTask in the same call.
                if (!detectingFace && !canvasView.lipReady) {
                    canvasView.prepareLip();
                }
                if (!detectingFace && canvasView.lipReady) {
                    new LipColorTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }

    /**
     * Readies the auto panel the way every other tool readies its own: the default view mode and
     * the landmark hint hidden.
     */
    void prepareAutoPanel() {
        setViewMode(intensityMode);
        landmarkButton.setVisibility(View.INVISIBLE);
    }

    public void initFilterPanel() {

        // BeautyView's constructor already sets previewBitmap, so this copy is made only if it has
        // been cleared.
        if (canvasView.previewBitmap == null) {
            canvasView.previewBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }

        // The shared effect resources are static, so they are set up only once per process.
        if (EffectFragment.sharedResources == null) {
            EffectFragment.initSharedResources();
        }

        FilterAdapter.FilterClickListener clickListener = new FilterAdapter.FilterClickListener() {
            @Override
            public void onFilterClicked(int position) {
                canvasView.refreshPreview();
                canvasView.invalidate();
            }
        };

        // Only the first 33 ids are listed. EffectConstants.filterIds must hold at least that
        // many, or arraycopy throws.
        int[] shownFilterIds = new int[33];

        System.arraycopy(EffectConstants.filterIds, 0, shownFilterIds, 0, 33);

        filterAdapter = new FilterAdapter(
                shownFilterIds,
                clickListener,
                R.color.lib_footer_second_bg,
                R.color.lib_footer_button_color_pressed,
                100,
                false);

        // Here a selection only records filterIndex; the click listener redraws the preview.
        filterAdapter.setSelectListener(new FilterAdapter.FilterSelectListener() {
            @Override
            public void onFilterSelected(int position) {
                filterIndex = position;
            }
        });
    }

    /**
     * The listener reloads a fresh ad from its onAdClosed callback, so another load is already in
     * flight after that event.
     */
    public InterstitialAd createInterstitialAd() {
        InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.AdMob_InterstitialAd));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClosed() {
                requestAdLoad();
            }
        });

        return interstitialAd;
    }

    public void requestAdLoad() {

        AdRequest adRequest = new AdRequest.Builder().build();

        interstitialAd.loadAd(adRequest);

    }
	Animation effectAnimation;
	private TextView acneLabel;

    /**
     * Draws previewBitmap through viewMatrix and owns the editing buffers. originalBitmap is the
     * committed image, workBitmap that image with the open tool, previewBitmap workBitmap with the
     * filter, and effectBitmap the fragment's output. The view handles pinch zoom, panning, manual
     * acne strokes and landmark dragging, and it builds the per-tool masks and paths that the
     * tasks paint with.
     */
    public class BeautyView extends View {
		com.elvalia.lyrebirdlibrary.FaceLandmarkData faceData;
		/**
		 * Each layer pair lives only between reading its temp files and blending; the precompute
		 * tasks recycle their own copies after writing.
		 */
		Bitmap autoDetailBitmap, skinDetailBitmap;
		Bitmap autoSmoothBitmap, skinSmoothBitmap, eyeBitmapLeft, eyeBitmapRight,
				acneDetailBitmap, lensBitmap;
		Canvas lensCanvas;
		/**
		 * The padded face region in image pixels, set by initCanvasView. Every layer, temp file
		 * and warp is sized and placed by it.
		 */
		Rect bounds;
		Bitmap lensMaskBitmap;
		int[] lensMaskPixels;
		/**
		 * brushSize is the acne brush's square side in image pixels. brushRadius is the side of
		 * the lens square in image pixels and the diameter of the eyeball marker ring; eyeball
		 * detection and the landmark slider set it.
		 */
		int brushSize = 20, brushRadius;
        /** A fourth copy of the photo, which the effect fragment's results are drawn into. */
        Bitmap effectBitmap;
        Canvas effectCanvas;
        /** Manual acne brushing: in ACNE, touches clean spots instead of panning. */
        boolean manualMode;
        /** Set at the end of buildBlushMasks, once the blush masks exist. */
        boolean blushReady;
        /** Set by initPaints, once the brush and loupe paints exist. */
        boolean brushInitialized;
        /** The blush masks: buildBlushMasks builds them, BlushTask paints through them. */
        Path leftMaskPath, rightMaskPath;
        Rect leftMaskRect, rightMaskRect;
        int[] leftMaskPixels, rightMaskPixels;
        Bitmap rightMaskBitmap;
        Canvas rightMaskCanvas;
        Paint blushColorPaint, blushBlendPaint;
        /** SLIM's two anchors, moved toward each other by updateSlimAnchors. */
        FloatPoint leftAnchor, rightAnchor;
        /** The working effect parameters; editState keeps the committed set. */
        int[] parameters;
        /** Set to apply filters on a background task rather than inline. */
        boolean asyncFilter;
        Paint basePaint = new Paint();
        Paint strokePaint;
        Paint circlePaint;
        Paint baseLayerPaint;
        Paint pointPaint;
        Paint landmarkPaint;
        Bitmap defaultBitmap;

        Canvas defaultCanvas;

        Bitmap skinBitmap;

        Canvas blurCanvas = new Canvas();

        Canvas workCanvas;

        Bitmap workBitmap;

        /**
         * A copy of originalBitmap made when acne opens. Strokes are cut from it, and Apply in
         * ACNE commits it.
         */
        Bitmap maskBitmap; //蒙板层

        Canvas maskCanvas;

        Paint maskPaint;
        List<com.elvalia.beautylib.Landmark> leftEyePoints;
        List<com.elvalia.beautylib.Landmark> rightEyePoints;
        List<com.elvalia.beautylib.Landmark> faceOutlinePoints;
        List<com.elvalia.beautylib.Landmark> leftCheekPoints;
        List<com.elvalia.beautylib.Landmark> rightCheekPoints;
        List<com.elvalia.beautylib.Landmark> innerLipPoints;
        List<com.elvalia.beautylib.Landmark> outerLipPoints;
        Path browPath;
        Path leftEyeBagPath;
        Path baseRightEyePath;
        Path leftEyePath;
        Path rightEyePath;
        Path rightEyeBagPath;
        Path baseLipPath;
        Path leftLensPath;
        Path lensPath;
        Path baseLeftEyePath;
        Path outerLipPath;
        Path regionPath;
        Path mouthPath;
        Path innerLipPath;
        Bitmap rightEyeBagBitmap;
        Bitmap leftEyeBagBitmap;
        Bitmap teethBitmap;
        Bitmap highlightBitmap;
        Rect teethRect;
        Rect leftEyeBagRect;
        Rect leftBrightenRect;
        Rect rightEyeRect;
        Rect rightEyeRegion;
        Rect rightBrightenRect;
        Rect lipSourceRect;
        Rect rightEyeBagRect;
        Paint baseColorPaint;
        Paint eraserPaint;
        Paint overlayPaint;
        Paint maskPaint2;
        Paint edgePaint;
        Paint lipColorPaint;
        Paint teethPaint;
        Paint fillPaint;
        Paint eyeFillPaint;
        Path mouthContourPath;
        Path lipContourPath;

        private ScaleGestureDetector scaleDetector;
        /**
         * Set by updateScale to the fit-to-view scale. Pinch zoom is held at or above it, and
         * brush sizes are divided by it.
         */
        float minScale = 0.1f;
        float touchDownX;
        float touchDownY;

        Rect cropRect;

        /**
         * The current step runnable of animateTranslate, removed before a new one is posted.
         */
        Runnable pendingAction;
        int animationStep = 0;

        Rect leftLoupeRect;
        /**
         * Milliseconds between animation steps; with animationSteps 20, a recentre takes about 20
         * * 15 = 300 ms.
         */
        int animationDelay = 15;
        int imageWidth;
        int imageHeight;
        /**
         * The level the current tool renders at, 0 to 25 from the sliders.
         */
        int beautyLevel;
        int[] pixels;
        int[] maskPixels;
        int[] eyePixels;
        boolean isProcessing = false;
        boolean compareHeld = false;
        boolean detectEyeballs = true;
        boolean drawEnabled = true;
        boolean hasOverlay = false;
        /**
         * Keys markersById. ACTION_DOWN sets it to the first pointer's id, and up and cancel set
         * it back to 1.
         */
        private int activePointerId = 1;
        RectF viewRect = new RectF();
        float[] matrixValues = new float[9];
        Matrix viewMatrix;
        RectF imageRect = new RectF();
        PointF centerPoint = new PointF();
        float[] mapPoints = new float[2];
        Matrix inverseMatrix;
        Bitmap leftMaskBitmap; //左眼蒙版
        Rect maskRect;
        /**
         * What onDraw shows: workBitmap with the filter applied.
         */
        public Bitmap previewBitmap;
        Canvas previewCanvas;
        /**
         * The committed image. Tasks start each render from it, and Apply writes into it.
         */
        Bitmap originalBitmap; //待编辑图像
        Canvas originalCanvas;
        /**
         * The committed values per tool, plus the copies used to undo landmark edits.
         */
        EditState editState = new EditState();
        /**
         * Insertion order is kept, so drawStrokes replays strokes in drawing order and undo
         * removes the newest through getLastElement.
         */
        LinkedHashSet<BitmapBuffer> strokes; //记录画笔绘制的痕迹的bitmap
        SparseArray<Marker> markersById;
        SparseArray<Marker> sparseRegions;
        /**
         * onDraw draws pendingMarkers as dots or rings and takeMarker searches them; activeMarkers
         * are the ones under a finger, each drawn with a loupe.
         */
        HashSet<Marker> pendingMarkers;
        HashSet<Marker> activeMarkers;
        com.elvalia.beautylib.FieldWarpFilter warpFilter;
        FloatPoint startPoint;
        FloatPoint endPoint;
        Point lastPoint;
        Point touchPoint;
        int offsetX = 0;
        int offsetY = 0;
        boolean teethReady;
        boolean lensReady;
        boolean hasChanges;
        boolean pathsReady;
        boolean isBrowReady;
        boolean isFaceReady;
        boolean slimWarpReady;
        boolean isEyeShadowReady;
        boolean isEyeRegionReady;
        boolean brightenReady;
        RectF sourceRect;
        RectF mappedRect;
        Rect loupeSourceRect;
        int loupeRadius;
        Rect rightLoupeRect;
        Bitmap lipBitmap;
        Canvas lipCanvas;
        Rect lipRect;
        Rect controlRect;

        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Each event's factor is kept within 0.1 to 5. If the result falls below minScale,
                // it is scaled back up about the same focus point: minScale 0.5 and a scale of 0.4
                // give a ratio of 1.25, which returns it to 0.5.
                float[] focusPoint = {detector.getFocusX(), detector.getFocusY()};
                float scaleFactor = Math.max(0.1f, Math.min(detector.getScaleFactor(), 5.0f));
                viewMatrix.postScale(scaleFactor, scaleFactor, focusPoint[0], focusPoint[1]);
                viewMatrix.getValues(matrixValues);
                // matrixValues[0] is the x scale while viewMatrix has no rotation or skew.
                float currentScale = matrixValues[0];
                if (currentScale < minScale) {
                    float scaleRatio = minScale / currentScale;
                    viewMatrix.postScale(scaleRatio, scaleRatio, focusPoint[0], focusPoint[1]);
                }
                invalidate();
                return true;
            }
        }

        public BeautyView(Context context) {
            super(context);
            // Four mutable copies of sourceBitmap are made, each with its own canvas, so tools can
            // redraw workBitmap from originalBitmap while compare can still reach sourceBitmap.
            // savedMatrix is created here, and onTouchEvent requires it. viewMatrix is created
            // later by updateScale, which onSizeChanged calls before the first draw.
            basePaint.setFilterBitmap(true);
            imageWidth = sourceBitmap.getWidth();
            imageHeight = sourceBitmap.getHeight();
            workBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            previewBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            originalBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            workCanvas = new Canvas(workBitmap);
            originalCanvas = new Canvas(originalBitmap);
            previewCanvas = new Canvas(previewBitmap);
            effectBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            effectCanvas = new Canvas(effectBitmap);
            circlePaint = new Paint();
            inverseMatrix = new Matrix();
            savedMatrix = new Matrix();
            scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            fillPaint = new Paint();
            eyeFillPaint = new Paint();
            leftEyePoints = new ArrayList<>();
            rightEyePoints = new ArrayList<>();
            faceOutlinePoints = new ArrayList<>();
            leftCheekPoints = new ArrayList<>();
            rightCheekPoints = new ArrayList<>();
            innerLipPoints = new ArrayList<>();
            outerLipPoints = new ArrayList<>();
            teethReady = false;
            lensReady = false;
            hasChanges = false;
            pathsReady = false;
            isBrowReady = false;
            isFaceReady = false;
            slimWarpReady = false;
            isEyeShadowReady = false;
            isEyeRegionReady = false;
            brightenReady = false;
            pointPaint = new Paint();
            pointPaint.setColor(Color.WHITE);
            pointPaint.setStrokeWidth(3.0f);
            pointPaint.setStyle(Paint.Style.FILL);
            pointPaint.setAntiAlias(true);
            landmarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The colour keeps its alpha in the top byte, so this fill is partly transparent.
            landmarkPaint.setColor(0x7FFF7F50);
            landmarkPaint.setStyle(Paint.Style.FILL);
            strokePaint = new Paint();
            strokePaint.setAntiAlias(true);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(1.0f);
            strokePaint.setColor(Color.BLACK);
        }

        /**
         * Fits the image into the view and centres it. For a 1080 by 1500 view and a 2000 by 1000
         * image, scale is min(0.54, 1.5) = 0.54, dx is 0 and dy is (1500 - 540) / 2 = 480. A new
         * matrix drops any zoom, pan, rotation or flip, and sizes of 0 or less are ignored.
         */
        private void updateScale(int width, int height) {
            if (width <= 0 || height <= 0) {
                return;
            }
            float bitmapWidth = sourceBitmap.getWidth();
            float bitmapHeight = sourceBitmap.getHeight();
            float scale = Math.min(width / bitmapWidth, height / bitmapHeight);
            minScale = scale;
            float dx = (width - (scale * bitmapWidth)) / 2.0f;
            float dy = (height - (bitmapHeight * scale)) / 2.0f;
            viewMatrix = new Matrix();
            viewMatrix.reset();
            viewMatrix.postScale(scale, scale);
            viewMatrix.postTranslate(dx, dy);
            invalidate();
        }

        // Draws a magnified view of the touched area into one of two loupe corners,
        // switching to the other corner when the finger moves over the current one.
        private void drawCompareLoupe(Canvas canvas, int x, int y) {
            int startX;
            int startY;
            // The loupe alternates between two target rects: leftLoupeRect and rightLoupeRect. A
            // touch inside the rect currently in use moves the loupe to the other one, so the finger
            // never hides the magnified area; with neither flag set it starts in leftLoupeRect.
            if (leftLoupeRect.contains(x, y) && editState.loupeOnLeft) {
                editState.loupeOnLeft = false;
                editState.loupeOnRight = true;
            } else {
                if (rightLoupeRect.contains(x, y) && editState.loupeOnRight) {
                    editState.loupeOnLeft = true;
                    editState.loupeOnRight = false;
                } else if (editState.loupeOnLeft) {
                    editState.loupeOnLeft = true;
                    editState.loupeOnRight = false;
                } else if (editState.loupeOnRight) {
                    editState.loupeOnLeft = false;
                    editState.loupeOnRight = true;
                } else {
                    editState.loupeOnLeft = true;
                    editState.loupeOnRight = false;
                }
            }

            // The source square is 2 * loupeRadius on a side in view pixels. It starts loupeRadius
            // above and to the left of the touch, or at 0 near the top or left edge.
            if (x >= loupeRadius) {
                startX = x - loupeRadius;
            } else {
                startX = 0;
            }
            if (y >= loupeRadius) {
                startY = y - loupeRadius;
            } else {
                startY = 0;
            }

            int endX = (loupeRadius * 2) + startX;
            int endY = (loupeRadius * 2) + startY;
            sourceRect.left = startX;
            sourceRect.top = startY;
            sourceRect.right = endX;
            sourceRect.bottom = endY;
            // The square is mapped to image pixels through the inverse of viewMatrix, then slid
            // back inside the image without changing its size: a mapped left of -20 adds 20 to
            // right and sets left to 0.
            viewMatrix.invert(inverseMatrix);
            inverseMatrix.mapRect(mappedRect, sourceRect);

            if (mappedRect.left < 0.0f) {
                mappedRect.right -= mappedRect.left;
                mappedRect.left = 0.0f;
            }
            if (mappedRect.top < 0.0f) {
                mappedRect.bottom -= mappedRect.top;
                mappedRect.top = 0.0f;
            }
            if (mappedRect.right > sourceBitmap.getWidth()) {
                mappedRect.left -= mappedRect.right - sourceBitmap.getWidth();
                mappedRect.right = sourceBitmap.getWidth();
            }
            if (mappedRect.bottom > sourceBitmap.getHeight()) {
                mappedRect.top -= mappedRect.bottom - sourceBitmap.getHeight();
                mappedRect.bottom = sourceBitmap.getHeight();
            }

            // The rounded image rect is drawn into the chosen corner rect in view pixels, directly
            // on the canvas rather than through viewMatrix.
            mappedRect.round(loupeSourceRect);
            if (editState.loupeOnLeft) {
                canvas.drawBitmap(workBitmap, loupeSourceRect, leftLoupeRect, basePaint);
            } else {
                canvas.drawBitmap(workBitmap, loupeSourceRect, rightLoupeRect, basePaint);
            }
        }

        private void fillWarpTargets(com.elvalia.beautylib.FieldWarpFilter filter) {
            if (leftCheekPoints == null || leftCheekPoints.size() == 0
                    || rightCheekPoints == null || rightCheekPoints.size() == 0) {
                return;
            }
            // Entries 0, 5, 7 and 12 stay null here, while fillWarpSources fills all 14 slots; the
            // filter receives the array with those gaps.
            FieldWarpFilter.ControlPoint[] targetPoints = new FieldWarpFilter.ControlPoint[14];

            targetPoints[1] = new FieldWarpFilter.ControlPoint(
                    (int) leftCheekPoints.get(1).getPoint().x - bounds.left,
                    (int) leftCheekPoints.get(1).getPoint().y - bounds.top,
                    (int) leftCheekPoints.get(2).getPoint().x - bounds.left,
                    (int) leftCheekPoints.get(2).getPoint().y - bounds.top);

            targetPoints[2] = new FieldWarpFilter.ControlPoint(
                    (int) leftCheekPoints.get(2).getPoint().x - bounds.left,
                    (int) leftCheekPoints.get(2).getPoint().y - bounds.top,
                    (int) leftCheekPoints.get(3).getPoint().x - bounds.left,
                    (int) leftCheekPoints.get(3).getPoint().y - bounds.top);
            targetPoints[3] = new FieldWarpFilter.ControlPoint(
                    (int) leftCheekPoints.get(3).getPoint().x - bounds.left,
                    (int) leftCheekPoints.get(3).getPoint().y - bounds.top,
                    (int) leftCheekPoints.get(4).getPoint().x - bounds.left,
                    (int) leftCheekPoints.get(4).getPoint().y - bounds.top);
            targetPoints[4] = new FieldWarpFilter.ControlPoint(
                    (int) leftCheekPoints.get(4).getPoint().x - bounds.left,
                    (int) leftCheekPoints.get(4).getPoint().y - bounds.top,
                    (int) leftCheekPoints.get(5).getPoint().x - bounds.left,
                    (int) leftCheekPoints.get(5).getPoint().y - bounds.top);
            targetPoints[6] = new FieldWarpFilter.ControlPoint(0, 0, 0, bounds.height());
            targetPoints[8] = new FieldWarpFilter.ControlPoint(
                    (int) rightCheekPoints.get(1).getPoint().x - bounds.left,
                    (int) rightCheekPoints.get(1).getPoint().y - bounds.top,
                    (int) rightCheekPoints.get(2).getPoint().x - bounds.left,
                    (int) rightCheekPoints.get(2).getPoint().y - bounds.top);
            targetPoints[9] = new FieldWarpFilter.ControlPoint(
                    (int) rightCheekPoints.get(2).getPoint().x - bounds.left,
                    (int) rightCheekPoints.get(2).getPoint().y - bounds.top,
                    (int) rightCheekPoints.get(3).getPoint().x - bounds.left,
                    (int) rightCheekPoints.get(3).getPoint().y - bounds.top);
            targetPoints[10] = new FieldWarpFilter.ControlPoint(
                    (int) rightCheekPoints.get(3).getPoint().x - bounds.left,
                    (int) rightCheekPoints.get(3).getPoint().y - bounds.top,
                    (int) rightCheekPoints.get(4).getPoint().x - bounds.left,
                    (int) rightCheekPoints.get(4).getPoint().y - bounds.top);
            targetPoints[11] = new FieldWarpFilter.ControlPoint(
                    (int) rightCheekPoints.get(4).getPoint().x - bounds.left,
                    (int) rightCheekPoints.get(4).getPoint().y - bounds.top,
                    (int) rightCheekPoints.get(5).getPoint().x - bounds.left,
                    (int) rightCheekPoints.get(5).getPoint().y - bounds.top);
            targetPoints[13] = new FieldWarpFilter.ControlPoint(bounds.width(), 0, bounds.width(), bounds.height());

            filter.setTargetPoints(targetPoints);
        }

        /**
         * Builds the 14 source segments relative to bounds: six around leftCheekPoints (point i to
         * i + 1, the last back to 0), a line down the left edge, six around rightCheekPoints, and
         * a line down the right edge. Each list needs at least six points. The targets repeat
         * slots 1 to 4, 6, 8 to 11 and 13 unchanged, so only slots 0, 5, 7 and 12 move.
         */
        private void fillWarpSources(com.elvalia.beautylib.FieldWarpFilter filter) {
            if (leftCheekPoints == null || leftCheekPoints.size() == 0
                    || rightCheekPoints == null || rightCheekPoints.size() == 0) {
                return;
            }

            FieldWarpFilter.ControlPoint[] sourcePoints = new FieldWarpFilter.ControlPoint[]{
                    new FieldWarpFilter.ControlPoint(
                            (int) leftCheekPoints.get(0).getPoint().x - bounds.left,
                            (int) leftCheekPoints.get(0).getPoint().y - bounds.top,
                            (int) leftCheekPoints.get(1).getPoint().x - bounds.left,
                            (int) leftCheekPoints.get(1).getPoint().y - bounds.top),
                    new FieldWarpFilter.ControlPoint(
                            (int) leftCheekPoints.get(1).getPoint().x - bounds.left,
                            (int) leftCheekPoints.get(1).getPoint().y - bounds.top,
                            (int) leftCheekPoints.get(2).getPoint().x - bounds.left,
                            (int) leftCheekPoints.get(2).getPoint().y - bounds.top),
                    new FieldWarpFilter.ControlPoint(
                            (int) leftCheekPoints.get(2).getPoint().x - bounds.left,
                            (int) leftCheekPoints.get(2).getPoint().y - bounds.top,
                            (int) leftCheekPoints.get(3).getPoint().x - bounds.left,
                            (int) leftCheekPoints.get(3).getPoint().y - bounds.top),
                    new FieldWarpFilter.ControlPoint(
                            (int) leftCheekPoints.get(3).getPoint().x - bounds.left,
                            (int) leftCheekPoints.get(3).getPoint().y - bounds.top,
                            (int) leftCheekPoints.get(4).getPoint().x - bounds.left,
                            (int) leftCheekPoints.get(4).getPoint().y - bounds.top),
                    new FieldWarpFilter.ControlPoint(
                            (int) leftCheekPoints.get(4).getPoint().x - bounds.left,
                            (int) leftCheekPoints.get(4).getPoint().y - bounds.top,
                            (int) leftCheekPoints.get(5).getPoint().x - bounds.left,
                            (int) leftCheekPoints.get(5).getPoint().y - bounds.top),
                    new FieldWarpFilter.ControlPoint(
                            (int) leftCheekPoints.get(5).getPoint().x - bounds.left,
                            (int) leftCheekPoints.get(5).getPoint().y - bounds.top,
                            (int) leftCheekPoints.get(0).getPoint().x - bounds.left,
                            (int) leftCheekPoints.get(0).getPoint().y - bounds.top),
                    new FieldWarpFilter.ControlPoint(0, 0, 0, bounds.height()),
                    new FieldWarpFilter.ControlPoint(
                            (int) rightCheekPoints.get(0).getPoint().x - bounds.left,
                            (int) rightCheekPoints.get(0).getPoint().y - bounds.top,
                            (int) rightCheekPoints.get(1).getPoint().x - bounds.left,
                            (int) rightCheekPoints.get(1).getPoint().y - bounds.top),
                    new FieldWarpFilter.ControlPoint(
                            (int) rightCheekPoints.get(1).getPoint().x - bounds.left,
                            (int) rightCheekPoints.get(1).getPoint().y - bounds.top,
                            (int) rightCheekPoints.get(2).getPoint().x - bounds.left,
                            (int) rightCheekPoints.get(2).getPoint().y - bounds.top),
                    new FieldWarpFilter.ControlPoint(
                            (int) rightCheekPoints.get(2).getPoint().x - bounds.left,
                            (int) rightCheekPoints.get(2).getPoint().y - bounds.top,
                            (int) rightCheekPoints.get(3).getPoint().x - bounds.left,
                            (int) rightCheekPoints.get(3).getPoint().y - bounds.top),
                    new FieldWarpFilter.ControlPoint(
                            (int) rightCheekPoints.get(3).getPoint().x - bounds.left,
                            (int) rightCheekPoints.get(3).getPoint().y - bounds.top,
                            (int) rightCheekPoints.get(4).getPoint().x - bounds.left,
                            (int) rightCheekPoints.get(4).getPoint().y - bounds.top),
                    new FieldWarpFilter.ControlPoint(
                            (int) rightCheekPoints.get(4).getPoint().x - bounds.left,
                            (int) rightCheekPoints.get(4).getPoint().y - bounds.top,
                            (int) rightCheekPoints.get(5).getPoint().x - bounds.left,
                            (int) rightCheekPoints.get(5).getPoint().y - bounds.top),
                    new FieldWarpFilter.ControlPoint(
                            (int) rightCheekPoints.get(5).getPoint().x - bounds.left,
                            (int) rightCheekPoints.get(5).getPoint().y - bounds.top,
                            (int) rightCheekPoints.get(0).getPoint().x - bounds.left,
                            (int) rightCheekPoints.get(0).getPoint().y - bounds.top),
                    new FieldWarpFilter.ControlPoint(bounds.width(), 0, bounds.width(), bounds.height()),
            };

            filter.setSourcePoints(sourcePoints);
        }

        // ==================== Buffer Retrieval Methods ====================
        // These methods read pre-computed image bitmaps from memory-mapped
        // temporary files, using RandomAccessFile for disk-backed storage.

        private void getAcneBitmapFromBuffer() {
            acneDetailBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.RGB_565);
            try {
                RandomAccessFile bufferFile = new RandomAccessFile(
                        new File(Environment.getExternalStorageDirectory()
                                + BeautyActivity.this.getString(drarerel.makeupcamera.R.string.directory)
                                + "detail.tmp"), "rw");
                FileChannel channel = bufferFile.getChannel();
                MappedByteBuffer buffer = channel.map(
                        FileChannel.MapMode.READ_WRITE, 0L,
                        acneDetailBitmap.getRowBytes() * bounds.height());
                // Any failure is only printed, leaving acneDetailBitmap blank but allocated at the
                // bounds size.
                acneDetailBitmap.copyPixelsFromBuffer(buffer);
                channel.close();
                bufferFile.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Reads dtlSmth.tmp into autoDetailBitmap and dstSmth.tmp into autoSmoothBitmap, both new
         * bounds-sized RGB_565 bitmaps. The previous bitmaps are replaced here, not recycled;
         * Apply in AUTO frees them. An exception stops the reading and is only printed, leaving
         * the rest blank.
         */
        private void getAutoBeautyBitmapFromBuffer() {
            autoDetailBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.RGB_565);
            autoSmoothBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.RGB_565);
            try {
                RandomAccessFile detailFile = new RandomAccessFile(
                        new File(Environment.getExternalStorageDirectory()
                                + BeautyActivity.this.getString(drarerel.makeupcamera.R.string.directory)
                                + "dtlSmth.tmp"), "rw");
                MappedByteBuffer detailBuffer = detailFile.getChannel().map(
                        FileChannel.MapMode.READ_WRITE, 0L,
                        autoDetailBitmap.getRowBytes() * bounds.height());
                autoDetailBitmap.copyPixelsFromBuffer(detailBuffer);
                detailFile.close();

                RandomAccessFile blurFile = new RandomAccessFile(
                        new File(Environment.getExternalStorageDirectory()
                                + BeautyActivity.this.getString(drarerel.makeupcamera.R.string.directory)
                                + "dstSmth.tmp"), "rw");
                FileChannel blurChannel = blurFile.getChannel();
                MappedByteBuffer blurBuffer = blurChannel.map(
                        FileChannel.MapMode.READ_WRITE, 0L,
                        autoSmoothBitmap.getRowBytes() * bounds.height());
                autoSmoothBitmap.copyPixelsFromBuffer(blurBuffer);
                blurChannel.close();
                blurFile.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void getSkinBitmapFromBuffer() {
            try {
                File detailFile = new File(Environment.getExternalStorageDirectory()
                        + BeautyActivity.this.getString(drarerel.makeupcamera.R.string.directory)
                        + "dtlSkin.tmp");
                // A bitmap is made only when the file is non-empty and none usable exists; with an
                // empty file and no earlier bitmap, skinDetailBitmap stays null and the mapping below
                // throws into the catch.
                if (detailFile.length() != 0L && (skinDetailBitmap == null || skinDetailBitmap.isRecycled())) {
                    skinDetailBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.RGB_565);
                }
                // An existing skinDetailBitmap is reused, so bounds must still have the size it was
                // created with or the copy reads the wrong amount.
                RandomAccessFile detailRaf = new RandomAccessFile(detailFile, "rw");
                MappedByteBuffer detailBuffer = detailRaf.getChannel().map(
                        FileChannel.MapMode.READ_WRITE, 0L,
                        skinDetailBitmap.getRowBytes() * bounds.height());
                skinDetailBitmap.copyPixelsFromBuffer(detailBuffer);
                detailRaf.close();

                File blurFile = new File(Environment.getExternalStorageDirectory()
                        + BeautyActivity.this.getString(drarerel.makeupcamera.R.string.directory)
                        + "dstSkin.tmp");
                if (blurFile.length() != 0L && (skinSmoothBitmap == null || skinSmoothBitmap.isRecycled())) {
                    skinSmoothBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.RGB_565);
                }
                RandomAccessFile blurRaf = new RandomAccessFile(blurFile, "rw");
                FileChannel blurChannel = blurRaf.getChannel();
                MappedByteBuffer blurBuffer = blurChannel.map(
                        FileChannel.MapMode.READ_WRITE, 0L,
                        skinSmoothBitmap.getRowBytes() * bounds.height());
                skinSmoothBitmap.copyPixelsFromBuffer(blurBuffer);
                blurChannel.close();
                blurRaf.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void applySmoothing() {
            // Blends the smoothed and detail layers into workCanvas over bounds, weighted by
            // beautyLevel, starting from the committed image as renderSkin does.
            workCanvas.drawBitmap(originalBitmap, 0, 0, basePaint);
            com.elvalia.beautylib.BeautyFilters.blendSmoothing(
                    workCanvas, autoSmoothBitmap, autoDetailBitmap, bounds, beautyLevel, overlayPaint);
        }

        /**
         * A float position; SLIM's two anchors use it.
         */
        public class FloatPoint {
            float x;
            float y;

            FloatPoint(float px, float py) {
                x = px;
                y = py;
            }
        }

        /**
         * Committed state per tool: the levels the sliders reopen at, the committed filter index,
         * the loupe side, and copies of the eye and lip points and eyeball centres that Cancel
         * restores during landmark editing.
         */
        private class EditState {
            public List<com.elvalia.beautylib.Landmark> innerLipPoints = new ArrayList<>();
            public boolean loupeOnLeft = false;
            public boolean loupeOnRight = false;
            public List<com.elvalia.beautylib.Landmark> leftEyePoints = new ArrayList<>();
            public Point leftEyeCenter = new Point();
            public List<com.elvalia.beautylib.Landmark> outerLipPoints = new ArrayList<>();
            public int startIndex = 0;
            public int endIndex = 0;
            public int moveCount = 0;
            public int teethCount = 0;
            public int height = 0;
            public int blushCount = 0;
            public List<com.elvalia.beautylib.Landmark> rightEyePoints = new ArrayList<>();
            public Point rightEyeCenter = new Point();
            public int filterIndex = 0;
            public int skinLevel = 0;
            public int acneLevel = 0;
            public int slimLevel = 0;
            public int eyeBagLevel = 0;
            public int enlargeLevel = 0;
            public int brightenLevel = 0;
            public int effectIndex = 0;
            public int[] parameters;

            /**
             * Clears every counter, both loupe flags, the stored tool levels and all point lists,
             * so the next gesture starts from an empty state.
             */
            public void reset() {
                startIndex = 0;
                skinLevel = 0;
                acneLevel = 0;
                slimLevel = 0;
                eyeBagLevel = 0;
                enlargeLevel = 0;
                brightenLevel = 0;
                effectIndex = 0;
                height = 0;
                blushCount = 0;
                teethCount = 0;
                moveCount = 0;
                endIndex = 0;
                filterIndex = 0;
                loupeOnLeft = false;
                loupeOnRight = false;
                leftEyePoints.clear();
                rightEyePoints.clear();
                outerLipPoints.clear();
                innerLipPoints.clear();
            }
        }

        /**
         * One manual acne stroke: a cleaned patch and the image position of its top-left corner.
         */
        private class BitmapBuffer {
            Bitmap bitmap;
            int bufferX;
            int bufferY;
        }
        Bitmap baseBitmap;
        Bitmap blendedBitmap;//混合层

        boolean animating = false;
        int animationSteps = 20;
        Canvas layerCanvas;

        Path topLeftPath;
        Path topRightPath;
        Path bottomRightPath;
        Path bottomLeftPath;
        int[] lipPixels;
        Canvas leftMaskCanvas;

        boolean lipReady;
        Rect regionRect;

        /**
         * A point with a tangent offset; dx and dy start at 0.
         */
        class CurvePoint {
            float dx;
            float dy;
            float x;
            float y;

            @Override
            public String toString() {
                return x + ", " + y;
            }
        }

        //创建局部编辑图层及轮廓路径
        public void initLayers() {
            if (blendedBitmap != null) //释放原有BlendedBitmap
                blendedBitmap.recycle();
            if (bounds == null || bounds.width() == 0 || bounds.height() == 0 || bounds.width()*bounds.height()<=0)
                return;
            // The foundation layer is bounds-sized, and regionPath covers all of it in layer
            // coordinates.
            blendedBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
            if (blendedBitmap == null  || blendedBitmap.isRecycled())
                return;
            layerCanvas  = new Canvas(blendedBitmap);
            //覆盖整个局部区域的Path
            regionPath = new Path();
            regionPath.moveTo(0, 0);
            regionPath.lineTo(bounds.width(), 0);
            regionPath.lineTo(bounds.width(), bounds.height());
            regionPath.lineTo(0, bounds.height());
            regionPath.lineTo(0, 0);
            regionPath.close();

            baseColorPaint = new Paint();
            // The fill blur is a sixth of the layer width, so a 300 pixel layer gets 50. pixels is
            // allocated only once and keeps the size bounds had then; BaseTask reads bounds-sized
            // data into it.
            baseColorPaint.setMaskFilter(new BlurMaskFilter(bounds.width() / 6, BlurMaskFilter.Blur.NORMAL));
            //初始化像素
            if(pixels == null)
                pixels = new int[bounds.width() * bounds.height()];

            baseLayerPaint = new Paint();
            //如果面部轮廓 坐标点缺少，直接返回
            if (leftEyePoints == null || leftEyePoints.size() == 0)
                return;
            baseLeftEyePath = BeautyFilters.buildPath(leftEyePoints);
            if (rightEyePoints == null || rightEyePoints.size() == 0)
                return;
            baseRightEyePath = BeautyFilters.buildPath(rightEyePoints);

            if (outerLipPoints == null || outerLipPoints.size() == 0)
                return;
            baseLipPath = BeautyFilters.buildPath(outerLipPoints);

            // Four corner triangles in layer coordinates, which BaseTask paints white with a blur.
            // For a 300 by 400 layer the top-left one runs (0,0), (100,0), (0,200), and the
            // top-right one starts at x 198. The bottom two meet the bottom edge at x 150 and the
            // sides at y 200.
            topLeftPath = new Path();
            topLeftPath.moveTo(0, 0);
            topLeftPath.lineTo(bounds.width() / 3, 0);
            topLeftPath.lineTo(0, bounds.height() / 2);
            topLeftPath.lineTo(0, 0);
            topLeftPath.close();

            topRightPath = new Path();
            topRightPath.moveTo(bounds.width() * 0.66f, 0);
            topRightPath.lineTo(bounds.width(), 0);
            topRightPath.lineTo(bounds.width(), bounds.height() / 2);
            topRightPath.lineTo(bounds.width() * 0.66f, 0);
            topRightPath.close();

            bottomRightPath = new Path();
            bottomRightPath.moveTo(bounds.width(), bounds.height());
            bottomRightPath.lineTo(bounds.width() / 2, bounds.height());
            bottomRightPath.lineTo(bounds.width(), bounds.height() / 2);
            bottomRightPath.lineTo(bounds.width(), bounds.height());
            bottomRightPath.close();

            bottomLeftPath = new Path();
            bottomLeftPath.moveTo(0, bounds.height());
            bottomLeftPath.lineTo(bounds.width() / 2, bounds.height());
            bottomLeftPath.lineTo(0, bounds.height() / 2);
            bottomLeftPath.lineTo(0, bounds.height());
            bottomLeftPath.close();


            // The eye and lip outlines are built in image coordinates and shifted into layer
            // coordinates here; pathsReady is set only when all three exist.
            baseLeftEyePath.offset(-bounds.left, -bounds.top);
            baseRightEyePath.offset(-bounds.left, -bounds.top);

            baseLipPath.offset(-bounds.left, -bounds.top);
            pathsReady = true;
        }

        //绘制画笔笔画及滤镜效果
        private void drawStrokes() {
            // Rebuilds the manual acne result. workBitmap is drawn from baseBitmap with the
            // committed filter, then each stroke in order goes into maskBitmap and, as a filtered
            // copy, into workBitmap. With no strokes, maskBitmap is reset to baseBitmap. Last, the
            // brush circle of each active marker is drawn on workBitmap.
            if (baseBitmap == null || baseBitmap.isRecycled())
                baseBitmap = canvasView.originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (maskBitmap == null || maskBitmap.isRecycled())
                maskBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (baseBitmap == null || baseBitmap.isRecycled())
                return;
            workCanvas.drawBitmap(baseBitmap, 0, 0, basePaint);
            EffectFragment.applyFilter(editState.filterIndex, workBitmap);
            if (maskBitmap == null || maskBitmap.isRecycled())
                return;
            Canvas maskCanvas = new Canvas(maskBitmap);
            for (BitmapBuffer bb : strokes) {
                //1.绘制画笔笔画到maskCanvas
                maskCanvas.drawBitmap(bb.bitmap, bb.bufferX, bb.bufferY, null);
                //2.绘制滤镜
                Bitmap image = bb.bitmap.copy(Bitmap.Config.ARGB_8888, true);
                EffectFragment.applyFilter(editState.filterIndex, image);
                //3.显示滤镜特效画笔到workCanvas
                workCanvas.drawBitmap(image, bb.bufferX, bb.bufferY, null);
                image.recycle();
            }
            //初始化maskBitmap
            if (strokes.size() == 0)
                maskCanvas.drawBitmap(baseBitmap, 0, 0, null);
            //绘制标记点
            for (Marker region :activeMarkers) {
                workCanvas.drawCircle(region.x, region.y, region.radius, circlePaint);
            }
        }

        //绘制祛痘蒙版图层及笔画，并同步到baseBitmap与maskBitmap
        private void renderAcne() {
            // Draws baseBitmap, adds the acne detail layer over bounds at beautyLevel, then the
            // manual strokes, and copies the result into baseBitmap and maskBitmap, so both end up
            // equal to workBitmap.
            if (baseBitmap == null || baseBitmap.isRecycled())
                baseBitmap = canvasView.originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (maskBitmap == null || maskBitmap.isRecycled())
                maskBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            //空值判断
            if (baseBitmap == null || baseBitmap.isRecycled())
                return;
            workCanvas.drawBitmap(baseBitmap, 0, 0, basePaint);
            //绘制蒙版图层
            BeautyFilters.drawMaskLayer(workCanvas, originalBitmap, acneDetailBitmap, bounds, beautyLevel, fillPaint);

            for (BitmapBuffer bb: strokes) {
                workCanvas.drawBitmap(bb.bitmap, bb.bufferX, bb.bufferY, null);
            }
            //空值判断
            if (baseBitmap == null || baseBitmap.isRecycled())
                return;
            Canvas baseCanvas = new Canvas(baseBitmap);
            baseCanvas.drawBitmap(workBitmap, 0, 0, null);
            //空值判断
            if (maskBitmap == null || maskBitmap.isRecycled())
                return;
            Canvas maskLayerCanvas = new Canvas(maskBitmap);
            maskLayerCanvas.drawBitmap(workBitmap, 0, 0, null);
        }

        private void renderSkin() {
            // Starts from the committed image, so at level 0 the work image is just that image.
            workCanvas.drawBitmap(originalBitmap, 0, 0, basePaint);
            //beautyLevel不为0时绘制叠加图层
            if (beautyLevel != 0)
                BeautyFilters.blendSmoothing(workCanvas, skinSmoothBitmap, skinDetailBitmap, bounds, beautyLevel, overlayPaint);
        }

        //渲染滤镜预览
        private void refreshPreview() {
            // While the fragment's preview is busy, the refresh is handed to it. Otherwise
            // previewBitmap becomes workBitmap with filterIndex applied.
            if (effectFragment.getPreviewState().isBusy()) {
                effectFragment.requestPreviewUpdate();
                return;
            }
            previewCanvas.drawBitmap(workBitmap, 0, 0, null);
            EffectFragment.applyFilter(filterIndex, previewBitmap);
        }
        //将图片移回可视区域或居中
        private void centerImage() {
            // Works per axis. If the mapped image is larger than the view, a gap at either edge is
            // closed by moving that edge to the view edge; otherwise the image is centred. A view
            // 1000 wide with an image 600 wide at left 100 gives dx = (1000 - 600) / 2 - 100 =
            // 100.
            float dx = 0;
            float dy = 0;
            imageRect.set(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            //初始化View尺寸
            viewRect.set(0, 0, viewWidth, viewHeight);
            //the image's rect mapped to the viewMatrix
            viewMatrix.mapRect(imageRect);

            if (viewWidth < imageRect.width()) {
                if (imageRect.left > viewRect.left) {
                    dx = viewRect.left - imageRect.left;
                } else {
                    dx = 0;
                }

                if (imageRect.right < viewRect.right) {
                    dx = viewRect.right - imageRect.right;
                }
                //控件比图片宽，移回中间的位置
            } else {
                dx = (viewWidth - imageRect.width()) / 2 - imageRect.left;
            }


            if (viewHeight < imageRect.height()) {
                if (imageRect.top > viewRect.top)
                    dy = viewRect.top - imageRect.top;
                if (imageRect.bottom < viewRect.bottom)
                    dy = viewRect.bottom - imageRect.bottom;
            } else
                dy = (viewHeight - imageRect.height()) / 2 - imageRect.top;

            animateTranslate(dx, dy);
        }

        //启动自动美颜任务
        private void runAutoBeauty() {
            // Cancels the running auto task, if there is one, and starts a new one on
            // originalBitmap with the serial executor; the two methods below do the same on the
            // thread pool. cancel(true) may interrupt the thread, and the tasks check isCancelled
            // between stages.
            if (BeautyActivity.this.autoRunning) {
                BeautyActivity.this.autoTask.cancel(true);
            }
            BeautyActivity.this.autoTask = new AutoBeautyTask(BeautyActivity.this.canvasView, originalBitmap, "update auto beauty");
            BeautyActivity.this.autoTask.execute();
        }

        //启动磨皮任务
        private void runSmoothTask() {
            if (BeautyActivity.this.smoothRunning) {
                BeautyActivity.this.smoothTask.cancel(true);
            }
            BeautyActivity.this.smoothTask = new SkinSmoothTask(BeautyActivity.this.canvasView, originalBitmap, "update smooth");
            BeautyActivity.this.smoothTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        //启动祛痘任务
        private void runAcneTask() {
            if (BeautyActivity.this.acneRunning) {
                BeautyActivity.this.acneTask.cancel(true);
            }
            BeautyActivity.this.acneTask = new AcneDetailTask(BeautyActivity.this.canvasView, originalBitmap, "update acne");
            BeautyActivity.this.acneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        //分步平移图片的动画
        public void animateTranslate(final float dx, final float dy) {
            // Spreads the shift over animationSteps posts: dx 100 moves 5 pixels a step, 20 times.
            // An earlier animation's runnable is removed first, so a new recentre replaces it.
            animationStep = 0;
            animating = true;
            if (pendingAction != null) {
                removeCallbacks(pendingAction);
            }
            pendingAction = new Runnable() {
                @Override
                public void run() {

                    boolean animationRunning = false;
                    animationStep++;
                    //每步平移总位移的1/animationSteps
                    viewMatrix.postTranslate(dx / animationSteps, dy / animationSteps);
                    if (animationStep < animationSteps) {
                        animationRunning = true;
                    } else {
                        animating = false;
                    }
                    if (animationRunning)
                        postDelayed(this, animationDelay);
                    postInvalidate();
                }
            };
            post(pendingAction);
        }

        //左右眼睛的蒙版生成
        public void buildBlushMasks( int mode) {
            // Blur falls back to 50 px without faceData. Otherwise it is one twelfth of the face
            // width, so a 600 px face gives 50 and a 240 px face gives 20.
            int blurRadius = 50;
            if (faceData != null) {
                blurRadius = faceData.getFaceBounds().width() / 12;
            }
            // Both eye lists must be non-empty, or no masks are built and blushReady stays
            // unchanged. That makes the faceData fallbacks below reachable only for lists filled
            // after this check.
            if (leftCheekPoints == null || leftCheekPoints.size() == 0 || rightCheekPoints == null || rightCheekPoints.size() == 0)
                return;
            // The cheek lists are copied, so removing points below does not change the view's
            // lists.
            List<Landmark> leftPoints = new ArrayList<Landmark>();
            leftPoints.addAll(leftCheekPoints);
            List<Landmark> rightPoints = new ArrayList<Landmark>();
            rightPoints.addAll(rightCheekPoints);
            if (leftPoints.size() == 0 && faceData != null && faceData.getLeftEyePoints().size() != 0)
                leftPoints.addAll(faceData.getLeftEyePoints());

            if (leftPoints.size() == 0) {
                leftMaskPath = new Path();
            } else {
                // The style picks the points: 3 and 4 keep all of them, 2 drops the first, and 1
                // drops the first and the last, so six points leave five or four. The pivot
                // indices below refer to the trimmed list.
                if (mode == 3 || mode == 4) {
                    leftMaskPath = BeautyFilters.buildPath(leftPoints);
                }
                else if (mode == 2) {
                    leftPoints.remove(0);
                    leftMaskPath = BeautyFilters.buildPath(leftPoints);
                } else if (mode == 1) {
                    leftPoints.remove(0);
                    leftPoints.remove(leftPoints.size() - 1);
                    leftMaskPath = BeautyFilters.buildPath(leftPoints);
                }
            }
            // The bounds include the blur radius so the softened edge is not clipped. The path is
            // then shifted into mask-local coordinates, which the pivot points also use by
            // subtracting leftMaskRect.
            leftMaskRect = BeautyFilters.getPaddedBounds(leftMaskPath, originalBitmap, blurRadius);

            leftMaskPath.offset(-leftMaskRect.left, -leftMaskRect.top);

            if (leftMaskBitmap != null)
                leftMaskBitmap.recycle();
            leftMaskBitmap = Bitmap.createBitmap(leftMaskRect.width(), leftMaskRect.height(), Bitmap.Config.ARGB_8888);
            if (leftMaskBitmap == null || leftMaskBitmap.isRecycled())
                return;

            leftMaskCanvas = new Canvas(leftMaskBitmap);
            blushColorPaint = new Paint();
            blushColorPaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));

            //按模式缩放左眼轮廓
            Matrix leftScale = new Matrix();
            // Each style shrinks the outline about its own pivot in mask coordinates. Style 1, for
            // example, scales to 65% wide and 50% high about the point halfway from point 0 to
            // point 2 in x, at point 0's height.
            if (leftPoints.size() != 0) {
                if (mode == 4) {
                    leftScale.setScale(0.45f, 0.65f, leftPoints.get(1).getPoint().x + ((leftPoints.get(3).getPoint().x - leftPoints.get(1).getPoint().x) / 8.0f) - leftMaskRect.left, leftPoints.get(3).getPoint().y + (leftPoints.get(1).getPoint().y - leftPoints.get(3).getPoint().y) / 4.0f - leftMaskRect.top);
                } else if (mode == 2) {
                    leftScale.setScale(0.45f, 0.55f, leftPoints.get(1).getPoint().x + ((leftPoints.get(3).getPoint().x - leftPoints.get(1).getPoint().x) / 4.0f) - leftMaskRect.left, leftPoints.get(3).getPoint().y + (leftPoints.get(1).getPoint().y - leftPoints.get(3).getPoint().y) / 2.0f - leftMaskRect.top);
                } else if (mode == 1) {
                    leftScale.setScale(0.65f, 0.5f, leftPoints.get(0).getPoint().x + ((leftPoints.get(2).getPoint().x - leftPoints.get(0).getPoint().x) / 2.0f) - leftMaskRect.left, leftPoints.get(0).getPoint().y - leftMaskRect.top);
                } else if (mode == 3) {
                    leftScale.setScale(0.45f, 0.55f, leftPoints.get(1).getPoint().x + ((leftPoints.get(4).getPoint().x - leftPoints.get(1).getPoint().x) / 3.0f) - leftMaskRect.left, leftPoints.get(1).getPoint().y - leftMaskRect.top);
                }
            }
            // 轮廓变换
            leftMaskPath.transform(leftScale);

            blushBlendPaint = new Paint();

            // leftMaskPixels matches the mask size; BlushTask reads the mask into it.
            leftMaskPixels = new int[leftMaskRect.width() * leftMaskRect.height()];

            //右眼
            if (rightPoints.size() == 0 && faceData != null && faceData.getRightEyePoints().size() != 0) {
                rightPoints.addAll(faceData.getRightEyePoints());
            }

            if (rightPoints.size() == 0) {
                rightMaskPath = new Path();
            }
            else {
                if (mode == 3 || mode == 4) {
                    rightMaskPath = BeautyFilters.buildPath(rightPoints);
                }

                else if (mode == 2) {
                    rightPoints.remove(0);

                    rightMaskPath = BeautyFilters.buildPath(rightPoints);
                }
                else if (mode == 1) {
                    rightPoints.remove(0);
                    rightPoints.remove(rightPoints.size() - 1);

                    rightMaskPath = BeautyFilters.buildPath(rightPoints);
                }
            }

            rightMaskRect = BeautyFilters.getPaddedBounds(rightMaskPath, originalBitmap, blurRadius);
            rightMaskPath.offset(-rightMaskRect.left, -rightMaskRect.top);

            if (rightMaskBitmap != null)
                rightMaskBitmap.recycle();
            rightMaskBitmap = Bitmap.createBitmap(rightMaskRect.width(), rightMaskRect.height(), Bitmap.Config.ARGB_8888);
            if (rightMaskBitmap == null || rightMaskBitmap.isRecycled())
                return;

            rightMaskCanvas = new Canvas(rightMaskBitmap);
            //按模式缩放右眼轮廓
            Matrix rightScale = new Matrix();
            if (rightPoints.size() != 0) {
                if (mode == 4)
                    rightScale.setScale(0.45f, 0.65f, rightPoints.get(1).getPoint().x - (rightPoints.get(1).getPoint().x - rightPoints.get(3).getPoint().x) / 8.0f - rightMaskRect.left , rightPoints.get(3).getPoint().y + (rightPoints.get(1).getPoint().y - rightPoints.get(3).getPoint().y)/4.0f - rightMaskRect.top);
                else if (mode == 2)
                    rightScale.setScale(0.45f,0.55f, rightPoints.get(1).getPoint().x - (rightPoints.get(1).getPoint().x - rightPoints.get(3).getPoint().x) / 4.0f - rightMaskRect.left ,rightPoints.get(3).getPoint().y + (rightPoints.get(1).getPoint().y - rightPoints.get(3).getPoint().y)/2.0f - rightMaskRect.top);
                else if (mode == 1)
                    rightScale.setScale(0.65f,0.5f, rightPoints.get(0).getPoint().x - (rightPoints.get(0).getPoint().x - rightPoints.get(2).getPoint().x)/2.0f - rightMaskRect.left,rightPoints.get(0).getPoint().y - rightMaskRect.top);
                else if (mode == 3)
                    rightScale.setScale(0.45f, 0.55f, rightPoints.get(1).getPoint().x - (rightPoints.get(1).getPoint().x - rightPoints.get(4).getPoint().x) / 3.0f - rightMaskRect.left ,rightPoints.get(1).getPoint().y - rightMaskRect.top);
            }
            rightMaskPath.transform(rightScale);

            rightMaskPixels = new int[rightMaskRect.width() * rightMaskRect.height()];
            // Set only after both masks are built; an early return leaves the previous value.
            blushReady = true;
        }

        //根据beautyLevel计算两眼锚点并写入变形目标点
        public void updateSlimAnchors(FieldWarpFilter warp, int beautyLevel) {
            float start_x = leftCheekPoints.get(0).getPoint().x - bounds.left;
            float start_y = leftCheekPoints.get(0).getPoint().y - bounds.top;
            float end_x = rightCheekPoints.get(0).getPoint().x - bounds.left;
            float end_y = rightCheekPoints.get(0).getPoint().y - bounds.top;
            if (start_y > end_y) {
                leftAnchor = new FloatPoint(start_x + ((end_x - start_x) / 30 * 4 * beautyLevel / 100), start_y - ((start_y - end_y) / 30 * 4 * beautyLevel / 100));
            } else {
                leftAnchor = new FloatPoint(start_x + ((end_x - start_x) / 30 * 4 * beautyLevel / 100), start_y + ((end_y - start_y) / 30 * 4 * beautyLevel / 100));
            }
            if (start_y > end_y) {
                rightAnchor = new FloatPoint(end_x - ((end_x - start_x) / 30 * 4 * beautyLevel / 100), end_y + ((start_y - end_y) / 30 * 4 * beautyLevel / 100));
            } else {
                rightAnchor = new FloatPoint(end_x - ((end_x - start_x) / 30 * 4 * beautyLevel / 100), end_y - ((end_y - start_y) / 30 * 4 * beautyLevel / 100));
            }
            FieldWarpFilter.ControlPoint tl = new FieldWarpFilter.ControlPoint((int) leftAnchor.x, (int) leftAnchor.y,
                    (int) leftCheekPoints.get(1).getPoint().x - bounds.left,
                    (int) leftCheekPoints.get(1).getPoint().y - bounds.top);
            FieldWarpFilter.ControlPoint dtl = new FieldWarpFilter.ControlPoint((int) leftCheekPoints.get(5).getPoint().x - bounds.left,
                    (int) leftCheekPoints.get(5).getPoint().y - bounds.top,
                    (int) leftAnchor.x, ((int) leftAnchor.y));
            FieldWarpFilter.ControlPoint tr = new FieldWarpFilter.ControlPoint((int) rightAnchor.x, (int) rightAnchor.y,
                    (int) rightCheekPoints.get(1).getPoint().x - bounds.left,
                    (int) rightCheekPoints.get(1).getPoint().y - bounds.top);
            FieldWarpFilter.ControlPoint dtr = new FieldWarpFilter.ControlPoint((int) rightCheekPoints.get(5).getPoint().x - bounds.left,
                    (int) rightCheekPoints.get(5).getPoint().y - bounds.top,
                    (int) rightAnchor.x, (int) rightAnchor.y);

            if (warp == null) {
                warp = new FieldWarpFilter();
                fillWarpSources(warp);
                fillWarpTargets(warp);
            }
            else {
                // When slot 1 is missing, all sources and targets are filled before slots 0, 5, 7
                // and 12 are replaced.
                if (warp.getTargetPoints()[1] == null || warp.getSourcePoints()[1] == null) {
                    fillWarpSources(warp);
                    fillWarpTargets(warp);
                }
            }
            // These slot numbers must match the layout that fillWarpTargets and fillWarpSources write.
            // Target slots 0 and 5 belong to the left eye, and 7 and 12 to the right.
            warp.getTargetPoints()[0] = tl;
            warp.getTargetPoints()[5] = dtl;
            warp.getTargetPoints()[7] = tr;
            warp.getTargetPoints()[12] = dtr;

        }
        FieldWarpFilter slimWarp;
        Rect leftEyeRect;
        Rect leftEyeRegion;
        Paint lipPaint;
        Rect leftLensRect;
        Point leftEyeCenter;
        Point rightEyeCenter;
        Rect rightLensRect;
        Bitmap processedBitmap;
        Runnable backupTask;
        Canvas tempCanvas = new Canvas();
        Canvas scratchCanvas = new Canvas();

        public void prepareLensMasks() {
            // Without both eye lists nothing is built and lensReady keeps its value.
            if (leftEyePoints == null || leftEyePoints.size() == 0 || rightEyePoints == null || rightEyePoints.size() == 0) {
                return;
            }
            leftEyePath = BeautyFilters.buildPath(leftEyePoints);
            rightEyePath = BeautyFilters.buildPath(rightEyePoints);
            leftEyeRect = BeautyFilters.getPathBounds(leftEyePath, originalBitmap);
            rightEyeRect = BeautyFilters.getPathBounds(rightEyePath, originalBitmap);


            // Eyeball detection runs only once per view: the shared flag is cleared before the
            // native calls, so later calls reuse leftEyeCenter, rightEyeCenter and brushRadius from
            // the first run.
            if (BeautyActivity.this.canvasView.detectEyeballs) {
                BeautyActivity.this.canvasView.detectEyeballs = false;
                // The native call works on the sub-rectangle and returns an offset inside it, so
                // leftEyeRect.left/top are added back to get image coordinates.
                int[] leftEye = BeautyJNI.getEyeBallPosition(originalBitmap, leftEyeRect.left, leftEyeRect.top,
                        leftEyeRect.width(), leftEyeRect.height());
                leftEyeCenter = new Point(leftEyeRect.left + leftEye[0], leftEyeRect.top + leftEye[1]);
                int[] rightEye = BeautyJNI.getEyeBallPosition(originalBitmap, rightEyeRect.left, rightEyeRect.top,
                        rightEyeRect.width(), rightEyeRect.height());
                rightEyeCenter = new Point(rightEyeRect.left + rightEye[0], rightEyeRect.top + rightEye[1]);
                brushRadius = (int) (leftEyeRect.height() * 1.5f);
            }

            // Without a detected eyeball, the centre of the eye box stands in for it.
            if (leftEyeCenter == null && leftEyeRect != null) {
                leftEyeCenter = new Point(leftEyeRect.centerX(), leftEyeRect.centerY());
            }

            // 包含眼睛区域和镜片的范围
            leftLensRect = new Rect();
            // leftLensRect is the union of the eye box and a brushRadius square centred on the
            // eyeball. With leftEyeRect.left 100, eyeball x 120 and brushRadius 60, 120 - 30 = 90 is
            // smaller, so left becomes 90. The other three sides pick the outer edge the same way.
            leftLensRect.left = leftEyeRect.left > leftEyeCenter.x - brushRadius / 2 ? leftEyeCenter.x - brushRadius / 2 : leftEyeRect.left;
            leftLensRect.top = leftEyeRect.top > leftEyeCenter.y - brushRadius / 2 ? leftEyeCenter.y - brushRadius / 2 : leftEyeRect.top;
            leftLensRect.right = leftEyeRect.right > leftEyeCenter.x + brushRadius / 2 ? leftEyeRect.right : leftEyeCenter.x + brushRadius / 2;
            leftLensRect.bottom = leftEyeRect.bottom > leftEyeCenter.y + brushRadius / 2 ? leftEyeRect.bottom : leftEyeCenter.y + brushRadius / 2;

            if (rightEyeCenter == null && rightEyeRect != null) {
                rightEyeCenter = new Point(rightEyeRect.centerX(), rightEyeRect.centerY());
            }

            rightLensRect = new Rect();
            // Same union as leftLensRect, built from the second eye box and its eyeball point.
            rightLensRect.left = rightEyeRect.left > rightEyeCenter.x - brushRadius / 2 ? rightEyeCenter.x - brushRadius / 2 : rightEyeRect.left;
            rightLensRect.top = rightEyeRect.top > rightEyeCenter.y - brushRadius / 2 ? rightEyeCenter.y - brushRadius / 2 : rightEyeRect.top;
            rightLensRect.right = rightEyeRect.right > rightEyeCenter.x + brushRadius / 2 ? rightEyeRect.right : rightEyeCenter.x + brushRadius / 2;
            rightLensRect.bottom = rightEyeRect.bottom > rightEyeCenter.y + brushRadius / 2 ? rightEyeRect.bottom : rightEyeCenter.y + brushRadius / 2;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            if (lensMaskBitmap != null && !lensMaskBitmap.isRecycled()) {
                lensMaskBitmap.recycle();
            }
            lensMaskBitmap = BitmapFactory.decodeResource(BeautyActivity.this.context.getResources(),
                    drarerel.makeupcamera.R.drawable.beauty_lens_mask, options);
            // The mask is scaled to exactly brushRadius square, so lensMaskPixels below holds
            // brushRadius * brushRadius entries in row order.
            lensMaskBitmap = Bitmap.createScaledBitmap(lensMaskBitmap, brushRadius, brushRadius, false);
            lensMaskPixels = new int[lensMaskBitmap.getWidth() * lensMaskBitmap.getHeight()];
            lensMaskBitmap.getPixels(lensMaskPixels, 0, lensMaskBitmap.getWidth(),
                    0, 0, lensMaskBitmap.getWidth(), lensMaskBitmap.getHeight());

            if (lensBitmap != null && !lensMaskBitmap.isRecycled()) {
                lensBitmap.recycle();
            }
            // The lens image is scaled to the same brushRadius square as the mask; EyeColorTask
            // draws the tinted mask onto it.
            lensBitmap = BitmapFactory.decodeResource(BeautyActivity.this.context.getResources(),
                    drarerel.makeupcamera.R.drawable.beauty_lens, options);
            lensBitmap = Bitmap.createScaledBitmap(lensBitmap, brushRadius, brushRadius, false);

            // eye cache
            if (eyeBitmapLeft != null && !eyeBitmapLeft.isRecycled()) {
                eyeBitmapLeft.recycle();
            }
            // Each eye buffer covers its lens rect. EyeColorTask copies the image region into it,
            // clears the area outside the eye, and draws the lens in.
            eyeBitmapLeft = Bitmap.createBitmap(leftLensRect.width(), leftLensRect.height(), Bitmap.Config.ARGB_8888);
            if (eyeBitmapRight != null && !eyeBitmapRight.isRecycled()) {
                eyeBitmapRight.recycle();
            }
            eyeBitmapRight = Bitmap.createBitmap(rightLensRect.width(), rightLensRect.height(), Bitmap.Config.ARGB_8888);
            lensReady = true;
        }

        /**
         * Builds the outer lip path and its mouth cut-out (the inner lip) in one local space, plus a
         * pixel copy of that source area. It returns early without outer or inner lip points.
         */
        public void prepareLip() {
            if (outerLipPoints == null || outerLipPoints.size() == 0) {
                return;
            }
            outerLipPath = BeautyFilters.buildPath(outerLipPoints);
            if (innerLipPoints == null || innerLipPoints.size() == 0) {
                return;
            }

            innerLipPath = BeautyFilters.buildPath(innerLipPoints);
            float l, b;

            // 计算末尾两个点的控制点偏移（结果只保存在局部变量中）
            CurvePoint q0;
            for (int m = outerLipPoints.size() - 2; m < outerLipPoints.size(); m++) {
                if (m >= 0) {
                    q0 = new CurvePoint();
                    q0.x = outerLipPoints.get(m).getPoint().x;
                    q0.y = outerLipPoints.get(m).getPoint().y;

                    if (m == 0) {
                        CurvePoint q1 = new CurvePoint();
                        q1.x = outerLipPoints.get(m + 1).getPoint().x;
                        q1.y = outerLipPoints.get(m + 1).getPoint().y;
                        q0.dx = (q1.x - q0.x) / 3;
                        q0.dy = (q1.y - q0.y) / 3;
                    } else if (m == outerLipPoints.size() - 1) {
                        CurvePoint q1 = new CurvePoint();
                        q1.x = outerLipPoints.get(m - 1).getPoint().x; // 上一个原始点
                        q1.y = outerLipPoints.get(m - 1).getPoint().y;
                        q0.dx = (q0.x - q1.x) / 3;
                        q0.dy = (q0.y - q1.y) / 3;
                    } else {
                        CurvePoint q1 = new CurvePoint();
                        CurvePoint q3 = new CurvePoint();
                        q1.x = outerLipPoints.get(m + 1).getPoint().x; // 下一个原始点
                        q1.y = outerLipPoints.get(m + 1).getPoint().y;

                        q3.x = outerLipPoints.get(m - 1).getPoint().x; // 上一个原始点
                        q3.y = outerLipPoints.get(m - 1).getPoint().y;

                        q0.dx = (q1.x - q3.x) / 3;
                        q0.dy = (q1.y - q3.y) / 3;
                    }
                }
            }


            boolean first = true;
            for (int m = 0; m < outerLipPoints.size(); m++) {
                q0 = new CurvePoint();
                q0.x = outerLipPoints.get(m).getPoint().x;
                q0.y = outerLipPoints.get(m).getPoint().y;
                if (first) {
                    outerLipPath.moveTo(q0.x, q0.y);
                    first = false;
                } else {
                    CurvePoint p1 = new CurvePoint();
                    p1.x = outerLipPoints.get(m - 1).getPoint().x; // 上一个原始点
                    p1.y = outerLipPoints.get(m - 1).getPoint().y;

                    l = q0.x - q0.dx;
                    b = q0.y - q0.dy;
                    outerLipPath.cubicTo(p1.x + p1.dx, p1.y + p1.dy,
                            l, b, q0.x, q0.y);
                }
            }

            // The path is re-based to the padded bounds, so lipBitmap can be exactly that size
            // and draw at (0,0). A 5 px padding keeps the 5 px blur inside the bitmap.
            lipRect = BeautyFilters.getPaddedBounds(outerLipPath, originalBitmap, 5);
            outerLipPath.offset(-lipRect.left, -lipRect.top);

            // innerLipPath is shifted by the outer lip's bounds rather than its own, so both paths
            // share the lipBitmap coordinate space.
            innerLipPath.offset(-lipRect.left, -lipRect.top);

            lipColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            lipColorPaint.setStyle(Paint.Style.FILL_AND_STROKE);

            // 增加mask效果
            lipColorPaint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));
            // eraserPaint clears pixels (CLEAR) along the inner lip with a 2 px soft edge;
            // LipColorTask uses it when the mouth is open.
            eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            eraserPaint.setColor(Color.TRANSPARENT);

            eraserPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            eraserPaint.setMaskFilter(new BlurMaskFilter(2, BlurMaskFilter.Blur.NORMAL));

            // A zero width or height skips all buffers, so lipReady stays false and the caller
            // must not expect lipBitmap.
            if ((lipRect.width()) * (lipRect.height()) > 0) {
                // lipPixels is the original image under lipRect; LipColorTask blends the coloured
                // layer with it.
                lipPixels = new int[lipRect.width() * lipRect.height()];

                // 将原图的数据映射
                originalBitmap.getPixels(lipPixels, 0, lipRect.width(),
                        lipRect.left, lipRect.top, lipRect.width(), lipRect.height());

                if (lipBitmap != null && !lipBitmap.isRecycled()) {
                    lipBitmap.recycle();
                }

                lipBitmap = Bitmap.createBitmap(lipRect.width(),
                        lipRect.height(), Bitmap.Config.ARGB_8888);
                if (lipBitmap != null && !lipBitmap.isRecycled()) {
                    lipCanvas = new Canvas(lipBitmap);
                    lipPaint = new Paint();
                    lipReady = true;
                }
            }
        }

        /**
         * Builds a soft white mask of the mouth opening (the inner lip), then blends the source
         * pixels into it to make teethBitmap.
         */
        public void prepareTeeth() {
            if (innerLipPoints == null || innerLipPoints.size() == 0) {
                return;
            }

            // 绘制口红
            Path oldPath = BeautyFilters.buildPath(innerLipPoints);
            for (int m = innerLipPoints.size() - 2; m < innerLipPoints.size(); m++) {
                if (m >= 0) {
                    CurvePoint q0 = new CurvePoint();
                    q0.x = innerLipPoints.get(m).getPoint().x;
                    q0.y = innerLipPoints.get(m).getPoint().y;

                    if (m == 0) {
                        CurvePoint q1 = new CurvePoint();
                        q1.x = innerLipPoints.get(m + 1).getPoint().x;
                        q1.y = innerLipPoints.get(m + 1).getPoint().y;
                        q0.dx = (q1.x - q0.x) / 3;
                        q0.dy = (q1.y - q0.y) / 3;
                    } else if (m == innerLipPoints.size() - 1) { // 选择最后一个点
                        CurvePoint q1 = new CurvePoint();
                        q1.x = innerLipPoints.get(m - 1).getPoint().x; // 上一个原始点
                        q1.y = innerLipPoints.get(m - 1).getPoint().y;
                        q1.dx = (q1.x - q1.x) / 3;
                        q1.dy = (q1.y - q1.y) / 3;
                    } else {
                        CurvePoint q1 = new CurvePoint();
                        CurvePoint q3 = new CurvePoint();
                        q1.x = innerLipPoints.get(m + 1).getPoint().x; // 下一个原始点
                        q1.y = innerLipPoints.get(m + 1).getPoint().y;

                        q3.x = innerLipPoints.get(m - 1).getPoint().x; // 上一个原始点
                        q3.y = innerLipPoints.get(m - 1).getPoint().y;

                        q3.dx = (q1.x - q3.x) / 3;
                        q3.dy = (q1.y - q3.y) / 3;
                    }
                }
            }


            boolean first = true;
            for (int m = 0; m < innerLipPoints.size(); m++) {
                CurvePoint q0 = new CurvePoint();
                q0.x = innerLipPoints.get(m).getPoint().x;
                q0.y = innerLipPoints.get(m).getPoint().y;
                if (first) {
                    oldPath.moveTo(q0.x, q0.y);
                    first = false;
                } else {
                    CurvePoint p1 = new CurvePoint();
                    p1.x = innerLipPoints.get(m - 1).getPoint().x; // 上一个原始点
                    p1.y = innerLipPoints.get(m - 1).getPoint().y;

                    oldPath.cubicTo(p1.x + p1.dx, p1.y + p1.dy,
                            p1.x - p1.dx, p1.y - p1.dy, q0.x, q0.y);
                }
            }

            teethRect = BeautyFilters.getPaddedBounds(oldPath, originalBitmap, 2);
            // Shifting to the padded origin lets the lip path be drawn straight into teethBitmap at
            // (0,0).
            oldPath.offset(-teethRect.left, -teethRect.top);
            Paint i_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            i_paint.setColor(Color.WHITE);
            i_paint.setStyle(Paint.Style.FILL_AND_STROKE);

            // 增加mask效果
            i_paint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));
            // Skipping an empty area avoids creating a zero-sized bitmap, which would throw.
            // teethReady then stays false.
            if ((teethRect.width()) * (teethRect.height()) > 0) {
                int[] pixels_src = new int[teethRect.width() * teethRect.height()];

                originalBitmap.getPixels(pixels_src, 0, teethRect.width(),
                        teethRect.left, teethRect.top, teethRect.width(), teethRect.height());
                if (teethBitmap != null && !teethBitmap.isRecycled()) {
                    teethBitmap.recycle();
                }
                teethBitmap = Bitmap.createBitmap(teethRect.width(),
                        teethRect.height(), Bitmap.Config.ARGB_8888);
                if (teethBitmap != null && !teethBitmap.isRecycled()) {
                    Canvas lip_canvas = new Canvas(teethBitmap);
                    // The blurred white shape becomes the teeth mask. Its alpha decides where the
                    // source pixels are blended in.
                    lip_canvas.drawPath(oldPath, i_paint);
                    teethPaint = new Paint();

                    int[] pixels_dst = new int[teethRect.width() * teethRect.height()];
                    teethBitmap.getPixels(pixels_dst, 0, teethRect.width(),
                            0, 0, teethRect.width(), teethRect.height());
                    // pixels_src and pixels_dst have the same size and stride, so they match index
                    // for index. The result is written back into teethBitmap.
                    BeautyFilters.blendPixels(pixels_src, pixels_dst);
                    teethBitmap.setPixels(pixels_dst, 0, teethRect.width(),
                            0, 0, teethRect.width(), teethRect.height());

                    teethReady = true;
                }
            }
        }

        /**
         * Marks itself ready first, so missing eye points are not retried until Reset.
         * circlePaint's SRC_IN mode and eyeFillPaint's white fill are shared with prepareEyeShadow
         * and BrightenTask.
         */
        public void prepareBrighten() {

            brightenReady = true;
            circlePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            eyeFillPaint.setColor(Color.WHITE);
            eyeFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            eyeFillPaint.setAntiAlias(true);
            if (leftEyePoints == null || leftEyePoints.size() == 0) {
                return;
            }

            // The eye outline is interpolated into a ring before it becomes a path.
            List<Landmark> smoothLandmarks = Landmark.interpolateRing(leftEyePoints, 2, 20, false);

            leftEyePath = BeautyFilters.buildPath(smoothLandmarks);
            leftBrightenRect = BeautyFilters.getPaddedBounds(leftEyePath, originalBitmap, 5);
            // Each path is offset to its own padded bounds, so it must be drawn into a bitmap
            // whose origin is leftBrightenRect or rightBrightenRect.
            leftEyePath.offset(-leftBrightenRect.left, -leftBrightenRect.top);

            if (rightEyePoints == null || rightEyePoints.size() == 0) {
                return;
            }

            List<Landmark> smoothLandmarks2 = Landmark.interpolateRing(rightEyePoints, 2, 20, false);
            rightEyePath = BeautyFilters.buildPath(smoothLandmarks2);
            rightBrightenRect = BeautyFilters.getPaddedBounds(rightEyePath, originalBitmap, 5);
            rightEyePath.offset(-rightBrightenRect.left, -rightBrightenRect.top);
        }

        public void prepareRegions() {
            // Each region comes from one eye's points together with the face outline, limited by
            // sourceBitmap; EnlargeTask skips a region that is empty.
            leftEyeRegion = BeautyFilters.getLandmarkBounds(leftEyePoints, faceOutlinePoints, BeautyActivity.this.sourceBitmap);
            rightEyeRegion = BeautyFilters.getLandmarkBounds(rightEyePoints, faceOutlinePoints, BeautyActivity.this.sourceBitmap);
            isEyeRegionReady = true;
        }

        public void prepareEyeShadow() {
            // Ready is set first, as in prepareBrighten. Each eye region gets a bitmap filled by
            // renderMasked with its dominant colour. renderMasked takes the path in image
            // coordinates with the image-space rect, and only afterwards are the paths shifted
            // into region coordinates for EyeBagTask's renderShadow. eyeFillPaint keeps the second
            // region's colour afterwards.
            isEyeShadowReady = true;
            circlePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            if (leftEyePoints == null || leftEyePoints.size() == 0) {
                return;
            }

            List<Landmark> smoothLandmarks = Landmark.buildContour(leftEyePoints, 2, 20);

            leftEyeBagPath = BeautyFilters.buildPath(smoothLandmarks);
            leftEyeBagRect = BeautyFilters.getPathBounds(leftEyeBagPath, originalBitmap);
            if (rightEyePoints == null || rightEyePoints.size() == 0) {
                return;
            }

            List<Landmark> smoothLandmarks2 = Landmark.buildContour(rightEyePoints, 2, 20);
            rightEyeBagPath = BeautyFilters.buildPath(smoothLandmarks2);
            rightEyeBagRect = BeautyFilters.getPathBounds(rightEyeBagPath, originalBitmap);

            eyeFillPaint.setColor(BeautyFilters.dominantColor(originalBitmap, leftEyeBagRect));
            leftEyeBagBitmap = Bitmap.createBitmap(leftEyeBagRect.width(), leftEyeBagRect.height(), Bitmap.Config.ARGB_8888);
            BeautyFilters.renderMasked(scratchCanvas, leftEyeBagPath, leftEyeBagRect, originalBitmap, leftEyeBagBitmap, eyeFillPaint);

            eyeFillPaint.setColor(BeautyFilters.dominantColor(originalBitmap, rightEyeBagRect));
            rightEyeBagBitmap = Bitmap.createBitmap(rightEyeBagRect.width(), rightEyeBagRect.height(), Bitmap.Config.ARGB_8888);
            BeautyFilters.renderMasked(scratchCanvas, rightEyeBagPath, rightEyeBagRect, originalBitmap, rightEyeBagBitmap, eyeFillPaint);

            leftEyeBagPath.offset(-leftEyeBagRect.left, -leftEyeBagRect.top);
            rightEyeBagPath.offset(-rightEyeBagRect.left, -rightEyeBagRect.top);
        }

        // 图片中心经过 viewMatrix 变换后的位置
        PointF getCenterOfImage() {
            // Returns the same PointF on every call, so callers must read it before the next call.
            // The image centre is mapped through viewMatrix into view pixels.
            if (centerPoint == null) {
                centerPoint = new PointF();
            }
            if (mapPoints == null) {
                mapPoints = new float[2];
            }
            mapPoints[0] = imageWidth / 2.0F;
            mapPoints[1] = imageHeight / 2.0F;
            viewMatrix.mapPoints(mapPoints);
            centerPoint.set(mapPoints[0], mapPoints[1]);
            return centerPoint;
        }

        float getScale() { // 获取缩放值
            // The length of the matrix's first column gives the scale even after rotation: at 90
            // degrees and scale 0.5, MSCALE_X is 0 and MSKEW_Y is 0.5, so the result is 0.5. A
            // zero result falls back to 1, so callers can divide by it.
            viewMatrix.getValues(matrixValues);
            float scale = (float) Math.sqrt(matrixValues[Matrix.MSCALE_X] * matrixValues[Matrix.MSCALE_X] +
                    matrixValues[Matrix.MSKEW_Y] * matrixValues[Matrix.MSKEW_Y]);
            if (scale <= 0) {
                scale = 1;
            }
            return scale;
        }

        public void resetSlimWarp() {
            // Builds a fresh warp with sources and targets from the cheek lists and marks it
            // ready; the SLIM slider then moves its four anchor slots.
            slimWarpReady = true;
            slimWarp = new FieldWarpFilter();
            fillWarpSources(slimWarp);
            fillWarpTargets(slimWarp);
        }

        public void initPaints() {
            brushInitialized = true;

            // With screenWidth 1080, loupeRadius is 180, so both corner boxes are 360 square: one at
            // x 0..360 and the compare box at x 720..1080. When screenWidth is 0, the bitmap width
            // is used for loupeRadius instead.
            if (BeautyActivity.this.screenWidth != 0) {
                loupeRadius = BeautyActivity.this.screenWidth / 6;
            } else {
                loupeRadius = BeautyActivity.this.sourceBitmap.getWidth() / 6;
            }
            leftLoupeRect = new Rect(0, 0, loupeRadius * 2, loupeRadius * 2);
            rightLoupeRect = new Rect(BeautyActivity.this.screenWidth - loupeRadius * 2, 0,
                    BeautyActivity.this.screenWidth, loupeRadius * 2);
            sourceRect = new RectF();
            mappedRect = new RectF();
            loupeSourceRect = new Rect();
            // circlePaint becomes the accent-coloured 4 px outline that drawStrokes uses for the
            // brush.
            circlePaint.setColor(getResources().getColor(drarerel.makeupcamera.R.color.colorAccent));
            circlePaint.setStrokeWidth(4.f);
            circlePaint.setStyle(Paint.Style.STROKE);
            circlePaint.setAntiAlias(true);

            // The stroke and marker collections start empty, so a new manual session begins with
            // no undo history.
            activeMarkers = new HashSet<>(1);
            strokes = new LinkedHashSet<>(1);
            markersById = new SparseArray<>(1);
            inverseMatrix = new Matrix();
            // inverseMatrix is the inverse of viewMatrix at this point. It has to be inverted again
            // after viewMatrix changes, or touch mapping will use the old transform.
            viewMatrix.invert(inverseMatrix);
        }
        Bitmap detailBitmap;
        Runnable updateRunnable;
        Matrix savedMatrix;

        @Override
        public void onDraw(Canvas canvas) {

            // While compare is held, the loaded photo is drawn after Apply, Cancel or before any
            // tool, and also when the fragment's effect state reports the original selected.
            // Otherwise previewBitmap is rebuilt from originalBitmap with the stored effect, which
            // shows the committed image without the open tool; the compare listener refreshes
            // previewBitmap on release.
            if (compareHeld) {
                if (currentMode.equals(EditMode.APPLY) || currentMode.equals(EditMode.CANCEL) || currentMode.equals(EditMode.NONE)) {
                    canvas.drawBitmap(sourceBitmap, viewMatrix, basePaint);
                    return;
                }
                if (effectFragment.getEffectState().isOriginalSelected()) {
                    canvas.drawBitmap(sourceBitmap, viewMatrix, basePaint);
                    return;
                }
                previewCanvas.drawBitmap(originalBitmap, 0, 0, null);
                EffectFragment.applyEffect(editState.effectIndex, previewBitmap);
            }
            canvas.drawBitmap(previewBitmap, viewMatrix, basePaint);
            // Marker positions and radii are in image units, so both go through viewMatrix and
            // follow zoom and pan.
            if (pendingMarkers != null) {
                for (Marker point : pendingMarkers) {
                    float[] screenPoint = {point.x, point.y};
                    canvasView.viewMatrix.mapPoints(screenPoint);
                    pointPaint.setColor(point.color);
                    // Landmark markers are drawn as a ring with a small dot in the middle
                    if (point.index == -1) {
                        canvas.drawCircle(screenPoint[0], screenPoint[1], viewMatrix.mapRadius(brushRadius / 2), landmarkPaint);
                        canvas.drawCircle(screenPoint[0], screenPoint[1], viewMatrix.mapRadius(brushRadius / 10), pointPaint);
                    } else {
                        canvas.drawCircle(screenPoint[0], screenPoint[1], viewMatrix.mapRadius(point.radius), pointPaint);
                        canvas.drawCircle(screenPoint[0], screenPoint[1], viewMatrix.mapRadius(point.radius), strokePaint);
                    }
                }
            }
            if (activeMarkers != null) {
                for (Marker region : activeMarkers) {
                    // One loupe is drawn per active marker, at the marker's touch point.
                    drawCompareLoupe(canvas, region.touchX, region.touchY);
                }
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // The size goes into the activity's viewWidth and viewHeight, which Apply, Cancel,
            // centerImage and transformImage read.
            viewWidth = w;
            viewHeight = h;
            updateScale(w, h);
        }

        @Override
        public boolean onTouchEvent(MotionEvent motionEvent) {
            // savedMatrix, made by the constructor, holds viewMatrix as it was when the finger went
            // down; every touch is reported as consumed.
            if (savedMatrix != null) {
                scaleDetector.onTouchEvent(motionEvent);
                // Masking the action lets second-finger pointer down and up events reach their own
                // cases.
                switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        hasOverlay = false;
                        touchDownX = motionEvent.getX();
                        touchDownY = motionEvent.getY();
                        activePointerId = motionEvent.getPointerId(0);
                        savedMatrix.set(viewMatrix);
                        if (!currentMode.equals(EditMode.ACNE) && !currentMode.equals(EditMode.LANDMARK)) {
                            return true;
                        }
                        // In acne and landmark mode the finger brushes or takes a marker.
                        if (currentMode.equals(EditMode.ACNE) && manualMode) {
                            addStroke(touchDownX, touchDownY);
                        } else if (currentMode.equals(EditMode.LANDMARK)) {
                            takeMarker(touchDownX, touchDownY);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Lifting the finger re-centres the image, lets go of a marker or the
                        // brush, and resets the tracked pointer to 1.
                        centerImage();
                        releaseMarker();
                        activePointerId = 1;
                        if (!currentMode.equals(EditMode.ACNE) && currentMode.equals(EditMode.LANDMARK)) {
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // A pinch is the scale detector's; one finger brushes, drags the taken
                        // marker, or pans from where the finger went down.
                        if (motionEvent.getPointerCount() >= 2) {
                            // While two fingers are down, the pan start follows the gesture. When
                            // one finger lifts, panning then continues from the zoomed state
                            // instead of jumping.
                            savedMatrix.set(viewMatrix);
                            touchDownX = motionEvent.getX();
                            touchDownY = motionEvent.getY();
                        } else if (currentMode.equals(EditMode.ACNE) && manualMode) {
                            addStroke(motionEvent.getX(), motionEvent.getY());
                        } else if (currentMode.equals(EditMode.LANDMARK) && markersById != null && markersById.get(activePointerId) != null) {
                            moveMarker(markersById.get(activePointerId), motionEvent.getX(), motionEvent.getY());
                        } else {
                            viewMatrix.set(savedMatrix);
                            viewMatrix.postTranslate(motionEvent.getX() - touchDownX, motionEvent.getY() - touchDownY);
                            invalidate();
                        }
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        activePointerId = 1;
                        return true;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        if (motionEvent.getPointerCount() < 2) {
                            centerImage();
                            activePointerId = 1;
                            if (!currentMode.equals(EditMode.ACNE) && !currentMode.equals(EditMode.LANDMARK)) {
                                return true;
                            }
                        }
                        return true;
                    case MotionEvent.ACTION_POINTER_UP:
                        if (motionEvent.getPointerId(1) != activePointerId && !currentMode.equals(EditMode.ACNE)) {
                            return true;
                        }
                        return true;
                    default:
                        return true;
                }
            }
            return true;
        }


        /** Maps a touch point in the view to image pixels through the inverse of viewMatrix. */
        private float[] toImage(float x, float y) {
            float[] point = {x, y};
            viewMatrix.invert(inverseMatrix);
            inverseMatrix.mapPoints(point);
            return point;
        }

        /**
         * Manual acne: cleans a brushSize square of the current image around the touch and keeps
         * it as a stroke, with the brush circle shown while the finger is down.
         */
        private void addStroke(float x, float y) {
            float[] point = toImage(x, y);
            // The patch is a brushSize square centred on the touch and clipped to the image:
            // brushSize 34 at image point (10, 50) gives left 0, top 33, right 34 and bottom 67.
            // Patches under 3 pixels on a side are skipped.
            int left = Math.max(0, (int) point[0] - brushSize / 2);
            int top = Math.max(0, (int) point[1] - brushSize / 2);
            int right = Math.min(imageWidth, left + brushSize);
            int bottom = Math.min(imageHeight, top + brushSize);
            if (strokes == null || maskBitmap == null || maskBitmap.isRecycled() || right - left < 3 || bottom - top < 3) {
                return;
            }
            BitmapBuffer stroke = new BitmapBuffer();
            // The patch is copied from maskBitmap, so a stroke starts from what earlier strokes
            // have already cleaned.
            stroke.bitmap = Bitmap.createBitmap(maskBitmap, left, top, right - left, bottom - top).copy(Bitmap.Config.ARGB_8888, true);
            // Pixels more than 20 levels away from the patch's surrounding colour are cleaned.
            BeautyJNI.removeBlob(stroke.bitmap, 20);
            stroke.bufferX = left;
            stroke.bufferY = top;
            strokes.add(stroke);
            // The brush is tracked as a marker under this pointer, so onDraw draws one loupe for
            // it. activeMarkers is cleared first, so only the newest touch has a loupe.
            Marker brush = new Marker((int) point[0], (int) point[1], brushSize / 2, (int) x, (int) y, 0, 0);
            markersById.put(activePointerId, brush);
            activeMarkers.clear();
            activeMarkers.add(brush);
            undoButton.setImageResource(R.drawable.beauty_ic_undo);
            drawStrokes();
            refreshPreview();
            invalidate();
        }

        /** Landmark editing: takes the marker of pendingMarkers nearest the finger, if in reach. */
        private void takeMarker(float x, float y) {
            float[] point = toImage(x, y);
            // Reach is 24 view pixels converted to image pixels, or a fifth of brushRadius if that
            // is larger. At scale 0.5 that is 48, and a brushRadius of 60 gives 12, so 48 applies.
            // Each closer marker lowers the reach, so the nearest one wins, and a later marker at
            // the same distance replaces an earlier one.
            double reach = Math.max(brushRadius / 5, 24 / getScale());
            Marker nearest = null;
            for (Marker marker : pendingMarkers) {
                double distance = Math.hypot(marker.x - point[0], marker.y - point[1]);
                if (distance <= reach) {
                    reach = distance;
                    nearest = marker;
                }
            }
            if (nearest != null) {
                nearest.touchX = (int) x;
                nearest.touchY = (int) y;
                markersById.put(activePointerId, nearest);
                activeMarkers.add(nearest);
                invalidate();
            }
        }

        /**
         * Moves a taken marker to the touch, in image pixels, with what it stands for: the
         * Landmark with its index in the lists being edited, or for index -1 the nearer eyeball.
         */
        private void moveMarker(Marker marker, float x, float y) {
            float[] point = toImage(x, y);
            // The ring marker moves whichever eyeball centre is nearer to the marker's position
            // before this move. Ties go to the left centre, and the left one is also used when the
            // right is missing.
            if (marker.index == -1) {
                Point eyeball = rightEyeCenter;
                if (rightEyeCenter == null) {
                    eyeball = leftEyeCenter;
                } else if (leftEyeCenter != null
                        && Math.hypot(leftEyeCenter.x - marker.x, leftEyeCenter.y - marker.y)
                        <= Math.hypot(rightEyeCenter.x - marker.x, rightEyeCenter.y - marker.y)) {
                    eyeball = leftEyeCenter;
                }
                eyeball.set((int) point[0], (int) point[1]);
            } else {
                // A new Landmark replaces the old one, so the copies editState keeps for Cancel
                // stay as they were.
                for (List<Landmark> points : Arrays.asList(leftEyePoints, rightEyePoints, outerLipPoints, innerLipPoints)) {
                    for (int i = 0; points != null && i < points.size(); i++) {
                        if (points.get(i).getIndex() == marker.index) {
                            points.set(i, new Landmark(new PointF(point[0], point[1]), marker.index));
                        }
                    }
                }
            }
            // The marker keeps image coordinates for drawing and the touch point for its loupe.
            marker.x = (int) point[0];
            marker.y = (int) point[1];
            marker.touchX = (int) x;
            marker.touchY = (int) y;
            invalidate();
        }

        /** Lets go of the marker or brush under the finger. */
        private void releaseMarker() {
            // In ACNE the strokes are replayed after release, which drops the brush circle now
            // that no marker is active.
            if (markersById == null || markersById.get(activePointerId) == null) {
                return;
            }
            activeMarkers.remove(markersById.get(activePointerId));
            markersById.remove(activePointerId);
            if (currentMode.equals(EditMode.ACNE)) {
                drawStrokes();
                refreshPreview();
            }
            invalidate();
        }

        public void transformImage(int mode) {
            // Mode 0 fits the image with offsetX and offsetY added, 1 uses updateScale, 2 and 3
            // rotate by +90 and -90 degrees about the image's on-screen centre, and 4 and 5 mirror
            // it horizontally and vertically about that centre. Other values only redraw.
            PointF centerOfImage = getCenterOfImage();
            if (mode == 0) {
                viewMatrix.reset();
                float min = Math.min((float) viewWidth / imageWidth, (float) viewHeight / imageHeight);
                float translateX = offsetX + (viewWidth - imageWidth * min) / 2.0f, translateY = offsetY + (viewHeight - imageHeight * min) / 2.0f;
                viewMatrix.postScale(min, min);
                viewMatrix.postTranslate(translateX, translateY);
            } else if (mode == 1) {
                updateScale(viewWidth, viewHeight);
            } else if (mode == 3) {
                viewMatrix.postRotate(-90.0f, centerOfImage.x, centerOfImage.y);
            } else if (mode == 2) {
                viewMatrix.postRotate(90.0f, centerOfImage.x, centerOfImage.y);
            } else if (mode == 4) {
                viewMatrix.postScale(-1.0f, 1.0f, centerOfImage.x, centerOfImage.y);
            } else if (mode == 5) {
                viewMatrix.postScale(1.0f, -1.0f, centerOfImage.x, centerOfImage.y);
            }
            postInvalidate();
        }
    }

	/**
	 * Warps the face crop of originalBitmap with slimWarp and draws it back into workCanvas at
	 * bounds; workBitmap outside bounds keeps what it held.
	 */
	public class SlimTask extends AsyncTask<Void, Void, Void> {
		BeautyView view;

		@Override
		protected void onPreExecute() {
			// The shared dialog shows the slimming message during this run and gets pleaseWait
			// back once it is dismissed.
			taskDialog.setMessage(context.getString(R.string.slimming));
			taskDialog.show();
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			view.refreshPreview();
			view.invalidate();


			if (taskDialog.isShowing()) {
				try {
					taskDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}

				taskDialog.setMessage(context.getString(R.string.pleaseWait));
			}
		}

		public SlimTask(BeautyView v) {
			view = v;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			Bitmap croppedBmp;
			// The crop is taken from originalBitmap, so repeated releases warp the committed face
			// and not the previous warp.
			croppedBmp = Bitmap.createBitmap(view.originalBitmap,
					view.bounds.left, view.bounds.top, view.bounds.width(),
					view.bounds.height());

			// The warp result replaces the crop and is recycled once it has been drawn.
			if (view.slimWarp.getSourcePoints() != null
					&& view.slimWarp.getTargetPoints() != null) {

				croppedBmp = view.slimWarp.apply(croppedBmp, view.bounds.width(),
						view.bounds.height());

				if (croppedBmp != null && !croppedBmp.isRecycled()) {
					view.workCanvas.drawBitmap(croppedBmp, view.bounds.left,
							view.bounds.top, null);
					croppedBmp.recycle();
				}


			}

			return null;
		}

	}

	/**
	 * Precomputes the skin layers for the face crop: the output of BeautyJNI.applyBilateralFilter
	 * and a detail map. Both are written as RGB_565 to dstSkin.tmp and dtlSkin.tmp and then
	 * recycled, so getSkinBitmapFromBuffer must read them back before renderSkin can use them.
	 */
	public class SkinSmoothTask extends AsyncTask<Void, Void, Void> {
		Bitmap bitmap;
		String tag;
	BeautyView view;
		public SkinSmoothTask(BeautyView beautyView,Bitmap bm, String s) {

			bitmap = bm;
			tag = s;
			view = beautyView;
		}

		@Override
		protected void onPreExecute() {
smoothRunning = true;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
// A cancelled task leaves smoothRunning set and the smoothing dialog showing, because both are
// cleared only below this check.
if(isCancelled())
	return;
			// When a save is waiting on this filter, the skin layer is reloaded from the temp
			// buffer and the skin redrawn before the preview refreshes. smoothPending is cleared only
			// after that.
			if(smoothPending) {
				view.getSkinBitmapFromBuffer();
				view.renderSkin();

				view.refreshPreview();
				view.invalidate();
				smoothPending = false;
			}
	smoothRunning = false;

			if (smoothDialog.isShowing()){
				try {
					smoothDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

		@Override
		protected Void doInBackground(Void... voids) {
			System.out.println(tag + " in");
// An empty or missing crop area ends the task with no files written and no bitmaps allocated.
// onPostExecute still runs and clears smoothRunning.
if(view.bounds == null || view.bounds.width() == 0 || view.bounds.height() == 0)
	return null;
			int width = view.bounds.width(), height = view.bounds.height(), size = width * height;
			int[] pixels = new int[size], pixels2;

			// A source wider than the crop is read at the bounds offset; a source no wider than
			// the crop is read from its origin.
			if(bitmap.getWidth() > width)
				bitmap.getPixels(pixels, 0, width, view.bounds.left, view.bounds.top, width, height);
			else
				bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

if(isCancelled()) {
	System.out.println(tag + " out");
	return null;
}

			System.out.println("basladi");
			pixels2 = BeautyJNI.applyBilateralFilter(pixels, width, height,3, 4);
			System.out.println("bitti");
			view.skinSmoothBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			view.skinDetailBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			if (view.skinSmoothBitmap == null || view.skinSmoothBitmap.isRecycled())
				return null;

			view.skinSmoothBitmap.setPixels(pixels2, 0, width, 0, 0, width, height);
			// Must run after skinSmoothBitmap has taken pixels2, because the native call writes the
			// detail map into its arguments, and the result is read back from pixels on the next
			// line.
			BeautyJNI.generateDetailMapArray(pixels, pixels2);

			if (view.skinDetailBitmap == null || view.skinDetailBitmap.isRecycled()) return null;
			view.skinDetailBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			try {

				File f = new File(Environment.getExternalStorageDirectory() + getString(R.string.directory)
						+ "dstSkin.tmp");

				// An existing file is deleted and created again empty before mapping, so the
				// mapping then sets its length to the new data.
				if(f.exists()){
					f.delete();
f.createNewFile();
				}

			RandomAccessFile raf = new RandomAccessFile(f, "rw");
			FileChannel ch = raf.getChannel();
			MappedByteBuffer mbb = ch.map(FileChannel.MapMode.READ_WRITE, 0, view.skinSmoothBitmap.getRowBytes() * height);
				view.skinSmoothBitmap.copyPixelsToBuffer(mbb);
				// skinSmoothBitmap is recycled once its pixels are in the file. Later readers must take
				// the smoothed skin from dstSkin.tmp, not from this field.
				view.skinSmoothBitmap.recycle();
				raf.close();
				f = new File(Environment.getExternalStorageDirectory() + getString(R.string.directory)
						+ "dtlSkin.tmp");
				if(f.exists()){
					f.delete();
					f.createNewFile();
				}
				raf = new RandomAccessFile(f, "rw");
				ch = raf.getChannel();
				mbb = ch.map(FileChannel.MapMode.READ_WRITE, 0, view.skinDetailBitmap.getRowBytes() * height);
				view.skinDetailBitmap.copyPixelsToBuffer(mbb);
				view.skinDetailBitmap.recycle();
ch.close();
				raf.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
			System.out.println(tag + " out");

			return null;
		}

	}

	/**
	 * Paints blush on both cheeks over originalBitmap. Each mask gets the blurred colour path, is
	 * blended with the image pixels under it, and is drawn onto workCanvas with alpha beautyLevel
	 * * 6 (15 gives 90, 25 gives 150). It is then cleared to transparent for the next run.
	 */
	public class BlushTask extends AsyncTask<Void, Void, Void> {
BeautyView view;
		public BlushTask(BeautyView beautyView) {
			view = beautyView;
		}

		@Override
		protected void onPreExecute() {
			taskDialog.show();
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			view.refreshPreview();
	view.invalidate();

			if (taskDialog.isShowing()) {
				try {
					taskDialog.dismiss();
				} catch (Exception e) {
				e.printStackTrace();
				}

			}
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// blushBlendPaint stays null until buildBlushMasks has finished, so nothing is drawn
			// before that.
			if (view.blushBlendPaint == null) return null;
			view.workCanvas.drawBitmap(view.originalBitmap, 0, 0, null);
			view.blushBlendPaint.setAlpha(view.beautyLevel * 6);

			int[] pixels = new int[view.leftMaskRect.width() * view.leftMaskRect.height()];

			view.blushColorPaint.setColor(BeautyFilters.blushColors[blushColorIndex]);

			view.leftMaskCanvas.drawPath(view.leftMaskPath, view.blushColorPaint);

			view.originalBitmap.getPixels(pixels, 0, view.leftMaskRect.width(), view.leftMaskRect.left, view.leftMaskRect.top, view.leftMaskRect.width(), view.leftMaskRect.height());
			view.leftMaskBitmap.getPixels(view.leftMaskPixels, 0, view.leftMaskRect.width(), 0, 0, view.leftMaskRect.width(), view.leftMaskRect.height());
			BeautyFilters.blendPixels(pixels, view.leftMaskPixels);

			view.leftMaskBitmap.setPixels(view.leftMaskPixels, 0, view.leftMaskRect.width(), 0, 0, view.leftMaskRect.width(), view.leftMaskRect.height());

			if (view.leftMaskBitmap == null || view.leftMaskBitmap.isRecycled()) return null;

			canvasView.workCanvas.drawBitmap(canvasView.leftMaskBitmap, canvasView.leftMaskRect.left, canvasView.leftMaskRect.top, view.blushBlendPaint);
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = 0;
			}
			view.leftMaskBitmap.setPixels(pixels, 0, view.leftMaskRect.width(), 0, 0, view.leftMaskRect.width(), view.leftMaskRect.height());

			pixels = new int[view.rightMaskRect.width() * view.rightMaskRect.height()];

			// The right mask is drawn with blushColorPaint, so both sides take the same blush color
			// set above.
			view.rightMaskCanvas.drawPath(view.rightMaskPath, view.blushColorPaint);

			view.originalBitmap.getPixels(pixels, 0, view.rightMaskRect.width(), view.rightMaskRect.left, view.rightMaskRect.top, view.rightMaskRect.width(), view.rightMaskRect.height());
			view.rightMaskBitmap.getPixels(view.rightMaskPixels, 0, view.rightMaskRect.width(), 0, 0, view.rightMaskRect.width(), view.rightMaskRect.height());

			BeautyFilters.blendPixels(pixels, view.rightMaskPixels);

			view.rightMaskBitmap.setPixels(view.rightMaskPixels, 0, view.rightMaskRect.width(), 0, 0, view.rightMaskRect.width(), view.rightMaskRect.height());

			if (view.rightMaskBitmap == null || view.rightMaskBitmap.isRecycled()) return null;

			canvasView.workCanvas.drawBitmap(canvasView.rightMaskBitmap, canvasView.rightMaskRect.left, canvasView.rightMaskRect.top, view.blushBlendPaint);
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = 0;
			}
			view.rightMaskBitmap.setPixels(pixels, 0, view.rightMaskRect.width(), 0, 0, view.rightMaskRect.width(), view.rightMaskRect.height());


			return null;
		}

	}

	/**
	 * Draws originalBitmap into workCanvas, then teethBitmap at teethRect through teethPaint's
	 * alpha. It does nothing until prepareTeeth has created teethPaint.
	 */
	public class TeethTask extends AsyncTask<Void, Void, Void> {
BeautyView view;
		public TeethTask(BeautyView beautyView) {
view = beautyView;
		}

		@Override
		protected void onPreExecute() {
			taskDialog.show();
		}

		@Override
		protected void onPostExecute(Void aVoid) {
view.refreshPreview();
			view.invalidate();

			if (taskDialog.isShowing()) {
				try {
					taskDialog.dismiss();
				} catch (Exception e) {
				e.printStackTrace();
				}

			}
		}

		@Override
		protected Void doInBackground(Void... voids) {
			if (view.teethPaint == null) return null;
			view.workCanvas.drawBitmap(view.originalBitmap, 0, 0, view.basePaint);
			// Teeth alpha is beautyLevel * 4, which stays within 0..255 only for levels up to 63.
			view.teethPaint.setAlpha(view.beautyLevel * 4);

			if(view.teethBitmap == null || view.teethBitmap.isRecycled())
				return null;
			view.workCanvas.drawBitmap(view.teethBitmap, view.teethRect.left, view.teethRect.top, view.teethPaint);
			return null;
		}

	}

	/**
	 * Redraws the image and applies BeautyFilters.drawWarpedRegion to each eye whose path exists,
	 * at strength beautyLevel * 2, which is 0 to 50.
	 */
	public class BrightenTask extends AsyncTask<Void, Void, Void> {
BeautyView view;
		public BrightenTask(BeautyView beautyView) {
view = beautyView;
		}

		@Override
		protected void onPreExecute() {
			taskDialog.show();
		}

		@Override
		protected void onPostExecute(Void aVoid) {

			view.refreshPreview();
view.invalidate();

			if (taskDialog.isShowing()) {
				try {
					taskDialog.dismiss();
				} catch (Exception e) {
				e.printStackTrace();
				}

			}
		}

		@Override
		protected Void doInBackground(Void... voids) {
			view.workCanvas.drawBitmap(view.originalBitmap, 0, 0, null);
			if (view.leftEyePath != null) {
				BeautyFilters.drawWarpedRegion(view.workCanvas, view.scratchCanvas, view.originalBitmap, view.leftEyePath, view.leftBrightenRect, view.eyeFillPaint, view.circlePaint, view.basePaint, view.beautyLevel * 2);
			}
			if (view.rightEyePath != null)
				BeautyFilters.drawWarpedRegion(view.workCanvas, view.scratchCanvas, view.originalBitmap, view.rightEyePath, view.rightBrightenRect, view.eyeFillPaint, view.circlePaint, view.basePaint, view.beautyLevel * 2);

			return null;
		}

	}

	/**
	 * Draws the image, then each eye bag region's renderShadow result at beautyLevel (0 to 25),
	 * placed at that region's origin. If the first result is missing, the second is not drawn
	 * either.
	 */
	public class EyeBagTask extends AsyncTask<Void, Void, Void> {
BeautyView view;
		public EyeBagTask(BeautyView beautyView) {
view = beautyView;
		}

		@Override
		protected void onPreExecute() {
			taskDialog.show();
		}

		@Override
		protected void onPostExecute(Void aVoid) {
view.refreshPreview();
			view.invalidate();

			if (taskDialog.isShowing()) {
				try {
					taskDialog.dismiss();
				} catch (Exception e) {
				e.printStackTrace();
				}

			}
		}

		@Override
		protected Void doInBackground(Void... voids) {

view.workCanvas.drawBitmap(view.originalBitmap, 0, 0, null);
			Bitmap bmp = BeautyFilters.renderShadow(view.scratchCanvas, view.leftEyeBagBitmap, view.leftEyeBagPath, view.eyeFillPaint, view.circlePaint, view.beautyLevel);
if(bmp == null || bmp.isRecycled())
				return null;
			view.workCanvas.drawBitmap(bmp, view.leftEyeBagRect.left, view.leftEyeBagRect.top, null);

			bmp = BeautyFilters.renderShadow(view.scratchCanvas, view.rightEyeBagBitmap, view.rightEyeBagPath, view.eyeFillPaint, view.circlePaint, view.beautyLevel);

			if(bmp == null || bmp.isRecycled())
				return null;
			view.workCanvas.drawBitmap(bmp, view.rightEyeBagRect.left, view.rightEyeBagRect.top, null);

			bmp.recycle();
			return null;
		}

	}

	/**
	 * Recolours the lens texture and composites it into each eye. The eye region is copied into
	 * its buffer, everything outside the eye outline is cleared, the lens is drawn through SRC_IN
	 * at the eyeball, and the buffer is drawn on workCanvas with alpha beautyLevel * 5 (15 gives
	 * 75) and a 2 px blur.
	 */
	public class EyeColorTask extends AsyncTask<Void, Void, Void> {
BeautyView view;
		public EyeColorTask(BeautyView beautyView) {
view = beautyView;
		}

		@Override
		protected void onPreExecute() {
			taskDialog.show();
		}

		@Override
		protected void onPostExecute(Void aVoid) {
view.refreshPreview();
			view.invalidate();

			if (taskDialog.isShowing()) {
				try {
					taskDialog.dismiss();
				} catch (Exception e) {
				e.printStackTrace();
				}

			}
		}

		@Override
		protected Void doInBackground(Void... voids) {

view.workCanvas.drawBitmap(view.originalBitmap, 0, 0, null);
			if (view.lensMaskPixels == null) return null;

			// Tints lensMaskPixels in place with the selected color, and lensMaskBitmap then takes the
			// tinted pixels. Running this again tints the already-tinted buffer.
			BeautyFilters.tintPixels(view.lensMaskPixels, BeautyFilters.eyeColors[eyeColorIndex]);
			view.lensMaskBitmap.setPixels(view.lensMaskPixels, 0, view.lensMaskBitmap.getWidth(), 0, 0, view.lensMaskBitmap.getWidth(), view.lensMaskBitmap.getHeight());

			if (view.lensBitmap == null || view.lensBitmap.isRecycled()) return null;
			view.lensCanvas = new Canvas(view.lensBitmap);
			Paint maskPaint = new Paint();
			PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.OVERLAY);
			maskPaint.setXfermode(mode);

			if (view.lensMaskBitmap == null || view.lensMaskBitmap.isRecycled()) return null;
			// The tinted mask is drawn onto the lens texture, so lensBitmap carries the colour.
			view.lensCanvas.drawBitmap(view.lensMaskBitmap, 0, 0, null);
			if (view.eyeBitmapLeft == null || view.eyeBitmapLeft.isRecycled()) return null;

			Canvas buffer = new Canvas(view.eyeBitmapLeft);
			Rect dst = new Rect(0, 0, view.leftLensRect.width(), view.leftLensRect.height());
			buffer.drawBitmap(view.originalBitmap, view.leftLensRect, dst, null);


			if (view.leftEyePoints == null || view.leftEyePoints.size() == 0) return null;
			view.leftEyePath = BeautyFilters.buildPath(view.leftEyePoints);
			view.leftEyePath.offset(-view.leftLensRect.left, -view.leftLensRect.top);
			// INVERSE_EVEN_ODD fills everything outside the outline, so the CLEAR paint below
			// erases the whole buffer except the eye.
			view.leftEyePath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
			Paint clearPaint = new Paint();
			clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			buffer.drawPath(view.leftEyePath, clearPaint);

			Paint stencilPaint = new Paint();
			// SRC_IN keeps the lens layer only where the buffer still has pixels, which means
			// inside the landmark outline.
			stencilPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

			if (view.lensBitmap == null || view.lensBitmap.isRecycled() || view.leftEyeCenter == null
					) return null;

			// The lens bitmap is centered on the eyeball by subtracting half the brush radius. It
			// is then shifted into buffer space by subtracting the lens rect origin.
			buffer.drawBitmap(view.lensBitmap, view.leftEyeCenter.x - canvasView.brushRadius / 2 - view.leftLensRect.left, view.leftEyeCenter.y - canvasView.brushRadius / 2 - view.leftLensRect.top, stencilPaint);

			view.workCanvas.drawBitmap(view.originalBitmap, 0, 0, null);

			Paint workPaint = new Paint();
			workPaint.setAlpha(view.beautyLevel * 5);
			BlurMaskFilter bmf = new BlurMaskFilter(2, BlurMaskFilter.Blur.NORMAL);
			workPaint.setMaskFilter(bmf);

			if (view.eyeBitmapLeft == null || view.eyeBitmapLeft.isRecycled()) return null;
			view.workCanvas.drawBitmap(view.eyeBitmapLeft, view.leftLensRect.left, view.leftLensRect.top, workPaint);

			if (view.eyeBitmapRight == null || view.eyeBitmapRight.isRecycled()) return null;

			buffer = new Canvas(view.eyeBitmapRight);
			dst = new Rect(0, 0, view.rightLensRect.width(), view.rightLensRect.height());
			buffer.drawBitmap(view.originalBitmap, view.rightLensRect, dst, null);

			if (view.rightEyePoints == null || view.rightEyePoints.size() == 0) return null;
			view.rightEyePath = BeautyFilters.buildPath(view.rightEyePoints);
			view.rightEyePath.offset(-view.rightLensRect.left, -view.rightLensRect.top);
			view.rightEyePath.setFillType(Path.FillType.INVERSE_EVEN_ODD);

			buffer.drawPath(view.rightEyePath, clearPaint);


			if (view.lensBitmap == null || view.lensBitmap.isRecycled() || view.rightEyeCenter == null) return null;
			buffer.drawBitmap(view.lensBitmap, view.rightEyeCenter.x - canvasView.brushRadius / 2 - view.rightLensRect.left, view.rightEyeCenter.y - canvasView.brushRadius / 2 - view.rightLensRect.top, stencilPaint);

			if (view.eyeBitmapRight == null || view.eyeBitmapRight.isRecycled()) return null;
			view.workCanvas.drawBitmap(view.eyeBitmapRight, view.rightLensRect.left, view.rightLensRect.top, workPaint);


			return null;
		}

	}

	/**
	 * Applies the selected filter to the preview off the UI thread.
	 */
	public class FilterTask extends AsyncTask<Void, Void, Void> {
		BeautyView view;
		public FilterTask(BeautyView beautyView) {
			view = beautyView;
		}

		@Override
		protected void onPreExecute() {
			taskDialog.show();
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			view.invalidate();

			if (taskDialog.isShowing()) {
				try {
					taskDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// The preview becomes workBitmap with filterIndex applied, as in refreshPreview but on
			// the pool thread; onPostExecute only redraws.
			view.previewCanvas.drawBitmap(view.workBitmap, 0, 0, null);
			EffectFragment.applyFilter(filterIndex, view.previewBitmap);
			return null;
		}

	}

	/**
	 * Draws lip colour. The outer lip path is filled with the selected colour on lipBitmap, the
	 * mouth opening is erased when mouthOpen is set, the layer is blended with lipPixels, and the
	 * result is drawn over originalBitmap with alpha beautyLevel * 6, so 15 gives 90.
	 */
	public class LipColorTask extends AsyncTask<Void, Void, Void> {
BeautyView view;
		public LipColorTask(BeautyView beautyView) {
view = beautyView;
		}

		@Override
		protected void onPreExecute() {
			taskDialog.show();
		}

		@Override
		protected void onPostExecute(Void aVoid) {
view.refreshPreview();
			view.invalidate();

			if (taskDialog.isShowing()) {
				try {
					taskDialog.dismiss();
				} catch (Exception e) {
				e.printStackTrace();
				}

			}
		}

		@Override
		protected Void doInBackground(Void... voids) {

			// lip color is applied
			if (view.lipColorPaint == null || view.outerLipPath == null) return null;
			view.lipColorPaint.setColor(BeautyFilters.lipColors[lipColorIndex]);
			view.lipCanvas.drawPath(view.outerLipPath, view.lipColorPaint);

			// When the mouth is open, the inner lip path is erased from the lip layer so the
			// color stays off the mouth opening.
			if (mouthOpen)
				view.lipCanvas.drawPath(view.innerLipPath, view.eraserPaint);

			int[] pixels = new int[view.lipRect.width() * view.lipRect.height()];

			view.lipBitmap.getPixels(pixels, 0, view.lipRect.width(), 0, 0, view.lipRect.width(), view.lipRect.height());

			// blendPixels writes into pixels, which are read from lipBitmap and put back before
			// drawing.
			BeautyFilters.blendPixels(view.lipPixels, pixels);

			view.lipBitmap.setPixels(pixels, 0, view.lipRect.width(), 0, 0, view.lipRect.width(), view.lipRect.height());

			view.workCanvas.drawBitmap(view.originalBitmap, 0, 0, view.basePaint);
			view.lipPaint.setAlpha(view.beautyLevel * 6);

			if(view.lipBitmap == null || view.lipBitmap.isRecycled())
				return null;

			view.workCanvas.drawBitmap(view.lipBitmap, view.lipRect.left, view.lipRect.top, view.lipPaint);

			// The lip bitmap is cleared after drawing, so the next color change paints onto an
			// empty layer.
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = 0;
			}
			view.lipBitmap.setPixels(pixels, 0, view.lipRect.width(), 0, 0, view.lipRect.width(), view.lipRect.height());


			return null;
		}

	}

	/**
	 * Redraws the image and runs drawMaskRegion for each non-empty eye region at beautyLevel,
	 * reading from workBitmap, which has just been reset to originalBitmap.
	 */
	public class EnlargeTask extends AsyncTask<Void, Void, Void> {
		BeautyView view;
		public EnlargeTask(BeautyView beautyView) {
view = beautyView;
		}

		@Override
		protected void onPreExecute() {
			taskDialog.show();
		}

		@Override
		protected void onPostExecute(Void aVoid) {
view.refreshPreview();
			view.invalidate();

			if (taskDialog.isShowing()) {
				try {
					taskDialog.dismiss();
				} catch (Exception e) {
				e.printStackTrace();
				}

			}
		}

		@Override
		protected Void doInBackground(Void... voids) {
			view.workCanvas.drawBitmap(view.originalBitmap, 0, 0, null);
			if (!view.leftEyeRegion.isEmpty()) {
				BeautyFilters.drawMaskRegion(view.workCanvas, view.workBitmap, view.leftEyePoints, view.leftEyeRegion, view.beautyLevel, view.basePaint);
			}

			if (!view.rightEyeRegion.isEmpty())
				BeautyFilters.drawMaskRegion(view.workCanvas, view.workBitmap, view.rightEyePoints, view.rightEyeRegion, view.beautyLevel, view.basePaint);

			return null;
		}

	}
    int[] filterIds;
    int[] filterLevels;
    TextView headerText;
    SeekBar effectSeekBar;
    ImageView compareImage;
    ImageView undoImage;
    ImageView redoImage;
    Animation slideAnimation;
    RecyclerView filterRecycler;
    SeekBar filterSeekBar;
    int displayWidth;
    int displayHeight;
    int bitmapWidth;
    int bitmapHeight;
    ProgressDialog saveDialog;
    LinearLayout toolLayout;
    TextView toolTitle;
    private ImageView autoButton;
    TextView seekBarLabel;
    ViewGroup rootLayout;
    private ImageView lipButton;
    private ImageView eyeColorButton;
    private TextView baseText;
    private TextView landmarkText;
    View seekBarLayout;
    SeekBar sizeSeekBar;
    int sliderDefault = 3;
    boolean isProcessing = false;
    boolean isFaceFound = false;
    boolean isFirstLaunch = true;
    boolean isModified = false;
    boolean isLipApplied = false;
    boolean isBlushApplied = false;
    boolean isBaseApplied = false;
    boolean isEyeColorApplied = false;

    /**
     * A pointer record with its id and its current, start and last positions.
     */
    private class TouchPoint {
        int y;
        int id;
        int x;
        int startX;
        int startY;
        int lastX;
        int lastY;

        TouchPoint(int id, int x, int y, int startX, int startY, int lastX, int lastY) {
            this.y = y;
            this.id = id;
            this.x = x;
            this.startX = startX;
            this.startY = startY;
            this.lastX = lastX;
            this.lastY = lastY;
        }
    }

    int defaultMode = 1;
    int lastMode = defaultMode;
    int slideMode = 3;
    int MODE_AD = 3;
    private ImageView compareIcon;
    Animation animation;

    final String LOG_TAG = BeautyActivity.class.getSimpleName();

    /**
     * A marker placed on the image. x and y are its image-space position, as used by onDraw, and
     * touchX and touchY the touch point in the view. An index of -1 draws it as a landmark ring
     * instead of a disc.
     */
    private class Marker {
        int radius;
        int x;
        int y;
        int touchX;
        int touchY;
        int color;
        int index;

        Marker(int x, int y, int radius, int touchX, int touchY, int color, int index) {
            this.radius = radius;
            this.x = x;
            this.y = y;
            this.touchX = touchX;
            this.touchY = touchY;
            this.color = color;
            this.index = index;
        }
    }

    /**
     * Background job that builds the detail layer for the face rectangle (bounds) and stores it in
     * a memory-mapped temp file. The activity's acneRunning is true while the job runs.
     */
    public class AcneDetailTask extends AsyncTask<Void, Void, Void> {
        BeautyView beautyView;
        Bitmap sourceBitmap;
        String label;

        public AcneDetailTask(BeautyView beautyView, Bitmap bitmap, String str) {
            this.beautyView = beautyView;
            sourceBitmap = bitmap;
            label = str;
        }

        @Override
        protected void onPreExecute() {
            acneRunning = true;
        }

        @Override
        protected Void doInBackground(Void... voidArr) {
            System.out.println(label + " in");
            // With bounds missing or empty no work is done; onPostExecute still runs.
            if (beautyView.bounds != null && beautyView.bounds.width() != 0 && beautyView.bounds.height() != 0) {
                int wid = beautyView.bounds.width(), hei = beautyView.bounds.height();
                int[] tmp_pixels = new int[(wid * hei)];
                sourceBitmap.getPixels(tmp_pixels, 0, wid, beautyView.bounds.left, beautyView.bounds.top, wid, hei);
                Bitmap bitmap = Bitmap.createBitmap(wid, hei, sourceBitmap.getConfig());
                if (bitmap != null) {
                    if (!bitmap.isRecycled()) {
                        Canvas tmpCanvas = new Canvas(bitmap);
                        if (sourceBitmap != null) {
                            if (!sourceBitmap.isRecycled()) {
                                tmpCanvas.drawBitmap(sourceBitmap, beautyView.bounds, new Rect(0, 0, wid, hei), null);
                                if (!isCancelled()) {
                                    System.out.println("Girdi");
                                    BeautyFilters.applyFilter(bitmap, tmp_pixels, beautyView.bounds, beautyView.leftEyePoints, beautyView.rightEyePoints);
                                    // tmp_pixels, which applyFilter also receives, is read again
                                    // from the source crop, so the next step gets the unfiltered
                                    // values alongside the filtered crop in tmp_blur_pixels.
                                    sourceBitmap.getPixels(tmp_pixels, 0, wid, beautyView.bounds.left, beautyView.bounds.top, wid, hei);
                                    System.out.println("2");
                                    System.out.println("cikti");
                                    int[] tmp_blur_pixels = new int[(wid * hei)];
                                    bitmap.getPixels(tmp_blur_pixels, 0, wid, 0, 0, wid, hei);
                                    // The result is read back from tmp_blur_pixels, which is the
                                    // array that becomes acneDetailBitmap.
                                    BeautyJNI.generateDetailMapArray(tmp_blur_pixels, tmp_pixels);
                                    beautyView.acneDetailBitmap = Bitmap.createBitmap(wid, hei, Bitmap.Config.RGB_565);
                                    beautyView.acneDetailBitmap.setPixels(tmp_blur_pixels, 0, wid, 0, 0, wid, hei);
                                    // Cache the detail layer in a memory-mapped temp file
                                    try {
                                        File tmpfile = new File(Environment.getExternalStorageDirectory() + getString(R.string.directory) + "detail.tmp");
                                        if (tmpfile.exists()) {
                                            tmpfile.delete();
                                            tmpfile.createNewFile();
                                        }
                                        RandomAccessFile bufferFile = new RandomAccessFile(tmpfile, "rw");
                                        FileChannel out = bufferFile.getChannel();
                                        MappedByteBuffer buf = out.map(FileChannel.MapMode.READ_WRITE, 0, beautyView.acneDetailBitmap.getRowBytes() * hei);
                                        beautyView.acneDetailBitmap.copyPixelsToBuffer(buf);
                                        // The in-memory bitmap is released right after the copy.
                                        // The file is then the only copy, and onPostExecute
                                        // reloads it when it finds acneDetailBitmap recycled.
                                        beautyView.acneDetailBitmap.recycle();
                                        out.close();
                                        bufferFile.close();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    bitmap.recycle();
                                }
                                System.out.println(label + " out");
                            }
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void voidR) {
            // A cancelled task does nothing here, which leaves acneRunning set and acneDialog as
            // it was.
            if (!isCancelled()) {
                // The result is only applied if a request was made while the task ran.
                // acnePending is cleared once the request has been served.
                if (acnePending) {
                    if (beautyView.acneDetailBitmap.isRecycled()) {
                        beautyView.getAcneBitmapFromBuffer();
                    }
                    beautyView.renderAcne();
                    beautyView.refreshPreview();
                    beautyView.invalidate();
                    acnePending = false;
                }
                acneRunning = false;
                if (acneDialog.isShowing()) {
                    try {
                        acneDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Precomputes the auto layers for the face crop and stores them in dstSmth.tmp and
     * dtlSmth.tmp. The crop is filtered, a detail map against the source is added back with ADD at
     * alpha 204, and drawMaskedLayers fills the eye regions at alpha 15. The result goes through
     * applyBilateralFilter for the first layer, and the detail map of that step becomes the
     * second.
     */
    public class AutoBeautyTask extends AsyncTask<Void, Void, Void> {
        BeautyView beautyView;
        Bitmap sourceBitmap;
        String label;

        public AutoBeautyTask(BeautyView beautyView, Bitmap bitmap, String str) {
            this.beautyView = beautyView;
            sourceBitmap = bitmap;
            label = str;
        }

        @Override
        protected void onPreExecute() {
            autoRunning = true;
        }

        @Override
        protected Void doInBackground(Void... voidArr) {
            System.out.println(label + " in");
            if (beautyView.bounds != null && (beautyView.bounds == null || beautyView.bounds.width() != 0 && beautyView.bounds.height() != 0)) {
                int wid = beautyView.bounds.width(), hei = beautyView.bounds.height();
                int[] tmp_pixels = new int[(wid * hei)];
                sourceBitmap.getPixels(tmp_pixels, 0, wid, beautyView.bounds.left, beautyView.bounds.top, wid, hei);
                Bitmap bitmap = Bitmap.createBitmap(wid, hei, sourceBitmap.getConfig());
                if (bitmap != null) {
                    if (!bitmap.isRecycled()) {
                        Canvas tmpCanvas = new Canvas(bitmap);
                        if (sourceBitmap != null) {
                            if (!sourceBitmap.isRecycled()) {
                                tmpCanvas.drawBitmap(sourceBitmap, beautyView.bounds, new Rect(0, 0, wid, hei), null);
                                if (!isCancelled()) {
                                    BeautyFilters.applyFilter(bitmap, tmp_pixels, beautyView.bounds, beautyView.leftEyePoints, beautyView.rightEyePoints);
                                    sourceBitmap.getPixels(tmp_pixels, 0, wid, beautyView.bounds.left, beautyView.bounds.top, wid, hei);
                                }
                                Bitmap tmp_bitmap = Bitmap.createBitmap(wid, hei, Bitmap.Config.RGB_565);
                                Bitmap bitmap3 = Bitmap.createBitmap(wid, hei, Bitmap.Config.RGB_565);
                                if (!isCancelled()) {
                                    int[] tmp_blur_pixels = new int[(wid * hei)];
                                    int[] tmp_blur_pixels2 = new int[tmp_blur_pixels.length];
                                    bitmap.getPixels(tmp_blur_pixels2, 0, wid, 0, 0, wid, hei);
                                    BeautyJNI.generateDetailMapArray(tmp_blur_pixels2, tmp_pixels);
                                    Bitmap tmp_blur_bitmap = Bitmap.createBitmap(wid, hei, Bitmap.Config.RGB_565);
                                    tmp_blur_bitmap.setPixels(tmp_blur_pixels2, 0, wid, 0, 0, wid, hei);
                                    if (sourceBitmap == null || sourceBitmap.isRecycled()) {
                                        return null;
                                    }
                                    // The source crop is drawn over the filtered bitmap again, so
                                    // the ADD pass starts from the unfiltered face.
                                    tmpCanvas.drawBitmap(sourceBitmap, beautyView.bounds, new Rect(0, 0, wid, hei), null);
                                    Paint paint = new Paint();
                                    paint.setAlpha(204);
                                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
                                    if (tmp_blur_bitmap == null || tmp_blur_bitmap.isRecycled()) {
                                        return null;
                                    }
                                    tmpCanvas.drawBitmap(tmp_blur_bitmap, 0f, 0f, paint);
                                    // drawMaskedLayers works on the same bitmap and canvas, in
                                    // crop coordinates.
                                    drawMaskedLayers(beautyView.leftEyePoints, beautyView.rightEyePoints, bitmap, beautyView.bounds, tmpCanvas, 15);
                                    if (bitmap.getWidth() > beautyView.bounds.width()) {
                                        bitmap.getPixels(tmp_blur_pixels, 0, wid, beautyView.bounds.left, beautyView.bounds.top, wid, hei);
                                    } else {
                                        bitmap.getPixels(tmp_blur_pixels, 0, wid, 0, 0, wid, hei);
                                    }
                                    System.out.println("basladi");
                                    int[] tmp_blur_buffer_pixels = BeautyJNI.applyBilateralFilter(tmp_blur_pixels, wid, hei, 3, 4);
                                    System.out.println("bitti");
                                    tmp_bitmap.setPixels(tmp_blur_buffer_pixels, 0, wid, 0, 0, wid, hei);
                                    // bitmap3 takes tmp_blur_pixels after the native call, in the
                                    // same way AcneDetailTask takes its result.
                                    BeautyJNI.generateDetailMapArray(tmp_blur_pixels, tmp_blur_buffer_pixels);
                                    bitmap3.setPixels(tmp_blur_pixels, 0, wid, 0, 0, wid, hei);
                                    tmp_blur_bitmap.recycle();
                                    bitmap.recycle();
                                }
                                // Cache the smoothed and detail layers in memory-mapped temp files
                                if (!isCancelled()) {
                                    try {
                                        File tmpfile = new File(Environment.getExternalStorageDirectory() + getString(R.string.directory) + "dstSmth.tmp");
                                        if (tmpfile.exists()) {
                                            tmpfile.delete();
                                            tmpfile.createNewFile();
                                        }
                                        RandomAccessFile bufferFile = new RandomAccessFile(tmpfile, "rw");
                                        FileChannel out = bufferFile.getChannel();
                                        MappedByteBuffer buf = out.map(FileChannel.MapMode.READ_WRITE, 0, tmp_bitmap.getRowBytes() * hei);
                                        tmp_bitmap.copyPixelsToBuffer(buf);
                                        tmp_bitmap.recycle();
                                        bufferFile.close();
                                        tmpfile = new File(Environment.getExternalStorageDirectory() + getString(R.string.directory) + "dtlSmth.tmp");
                                        if (tmpfile.exists()) {
                                            tmpfile.delete();
                                            tmpfile.createNewFile();
                                        }
                                        bufferFile = new RandomAccessFile(tmpfile, "rw");
                                        out = bufferFile.getChannel();
                                        buf = out.map(FileChannel.MapMode.READ_WRITE, 0, bitmap3.getRowBytes() * hei);
                                        bitmap3.copyPixelsToBuffer(buf);
                                        bitmap3.recycle();
                                        out.close();
                                        bufferFile.close();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                bitmap.recycle();
                                System.out.println(label + " out");
                            }
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void voidR) {
            // A non-cancelled task clears autoRunning. The layers are rendered only when a release
            // is waiting (autoPending) and autoDialog is showing, and the first such render of a
            // session plays the effect. The dialog is dismissed in either case.
            if (!isCancelled()) {
                autoRunning = false;
                if (autoDialog.isShowing()) {
                    if (autoPending) {
                        beautyView.getAutoBeautyBitmapFromBuffer();
                        beautyView.applySmoothing();
                        beautyView.refreshPreview();
                        beautyView.invalidate();
                        autoPending = false;
                        if (!autoDone) {
                            playEffectAnimation();
                            autoDone = true;
                        }
                    }
                }
                try {
                    autoDialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

    }

    /**
     * Blends the foundation colour at baseColorIndex into the face region, on a background
     * thread.
     */
    public class BaseTask extends AsyncTask<Void, Void, Void> {
        BeautyView beautyView;

        public BaseTask(BeautyView beautyView) {
            this.beautyView = beautyView;
        }

        @Override
        protected void onPreExecute() {
            taskDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voidArr) {
            // Needs the paints and paths from initLayers; without them nothing is drawn.
            if (beautyView.baseLayerPaint != null && (beautyView.topLeftPath != null)) {
                beautyView.workCanvas.drawBitmap(beautyView.originalBitmap, 0, 0, null);
                // Alpha is beautyLevel * 10, so 15 gives 150 and 25 gives 250.
                beautyView.baseLayerPaint.setAlpha(beautyView.beautyLevel * 10);
                int[] pixels = new int[(beautyView.bounds.width() * beautyView.bounds.height())];
                beautyView.baseColorPaint.setColor(BeautyFilters.baseColors[baseColorIndex]);
                // The foundation colour fills an oval over the whole layer, softened by the blur
                // set in initLayers, a sixth of the layer width.
                beautyView.layerCanvas.drawOval(new RectF(0f, 0f, beautyView.bounds.width(), beautyView.bounds.height()), beautyView.baseColorPaint);
                Paint paint = new Paint();
                paint.setColor(Color.WHITE);
                paint.setMaskFilter(new BlurMaskFilter(10f, BlurMaskFilter.Blur.NORMAL));
                // Both eye outlines and the outer lip outline are painted white with a 10px blur
                // to form soft-edged areas in the overlay layer.
                beautyView.layerCanvas.drawPath(beautyView.baseLeftEyePath, paint);
                beautyView.layerCanvas.drawPath(beautyView.baseRightEyePath, paint);
                beautyView.layerCanvas.drawPath(beautyView.baseLipPath, paint);
                // The corner triangles are painted white with a blur of a twelfth of the width,
                // which is 25 for a 300 pixel layer.
                paint.setMaskFilter(new BlurMaskFilter((float) (beautyView.bounds.width() / 12), BlurMaskFilter.Blur.NORMAL));
                beautyView.layerCanvas.drawPath(beautyView.topLeftPath, paint);
                beautyView.layerCanvas.drawPath(beautyView.topRightPath, paint);
                beautyView.layerCanvas.drawPath(beautyView.bottomRightPath, paint);
                beautyView.layerCanvas.drawPath(beautyView.bottomLeftPath, paint);
                // pixels holds the image under bounds and beautyView.pixels holds the layer.
                // blendPixels combines them into the layer array, which is written back into
                // blendedBitmap before it is drawn.
                beautyView.originalBitmap.getPixels(pixels, 0, beautyView.bounds.width(), beautyView.bounds.left, beautyView.bounds.top, beautyView.bounds.width(), beautyView.bounds.height());
                beautyView.blendedBitmap.getPixels(beautyView.pixels, 0, beautyView.bounds.width(), 0, 0, beautyView.bounds.width(), beautyView.bounds.height());
                // Blend mode 2 is used for baseColorIndex 0, and mode 1 for every other index.
                BeautyFilters.blendPixels(pixels, beautyView.pixels, beautyView.bounds.width(), beautyView.bounds.height(), baseColorIndex == 0 ? 2 : 1);
                beautyView.blendedBitmap.setPixels(beautyView.pixels, 0, beautyView.bounds.width(), 0, 0, beautyView.bounds.width(), beautyView.bounds.height());
                if (beautyView.blendedBitmap != null && !beautyView.blendedBitmap.isRecycled()) {
                    BeautyActivity.this.canvasView.workCanvas.drawBitmap(BeautyActivity.this.canvasView.blendedBitmap, BeautyActivity.this.canvasView.bounds.left, BeautyActivity.this.canvasView.bounds.top, beautyView.baseLayerPaint);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void voidR) {
            beautyView.refreshPreview();
            beautyView.invalidate();
            if (taskDialog.isShowing()) {
                try {
                    taskDialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

    }
}
