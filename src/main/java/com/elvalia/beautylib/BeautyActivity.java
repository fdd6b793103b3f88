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

/**
 * Beauty editor screen. Image input and output paths and the input bitmap are static, so they are
 * shared by every instance and stay set until overwritten.
 */
public class BeautyActivity extends AppCompatActivity {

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

    int defaultIndex = 1;
    int sliderMax = 3;
    int maxLevel = 4;
    int adPanelIndex = 3;
    final String logTag = BeautyActivity.class.getSimpleName();
    public static String imagePath;
    Activity activity = this;
    public enum EditMode {
        NONE, AUTO, FILTER, SKIN, ACNE, SLIM, EYEBAG, ENLARGE, BRIGHTEN, APPLY, CANCEL, LIP, BLUSH, BASE, EYECOLOR, LANDMARK, TEETH
    }
    public static String outputPath;
    public static Bitmap previewBitmap;
    EditMode currentMode = EditMode.NONE;
    EditMode previousMode = EditMode.NONE;
    BeautyView canvasView;
    Context context = this;
    int currentMode2 = defaultIndex;
    boolean acneRunning = false;
    boolean autoDone = false;
    boolean autoRunning = false;

    private boolean hasChanges;

    boolean editingEnabled = true;
    boolean busy = true;

    boolean mouthOpen = true;
    boolean filterEnabled = false;
    ImageView afterImage, beforeImage;
    ImageView afterImage2, beforeImage2;

    ProgressDialog autoProgress;
    ProgressDialog progressDialog;
    ProgressDialog loadingDialog;
    ProgressDialog savingDialog;
    ProgressDialog acneDialog;

    BitmapExportTask acneTask;
    SkinSmoothTask smoothTask;
    LoadTask autoTask;

    EffectFragment effectFragment;
    View effectFragmentContainer;
    Switch mouthSwitch;


    Bitmap sourceBitmap;
    ViewFlipper viewFlipper;
    ImageView undoButton;
    Animation slideInAnim;
    Animation slideOutAnim;

    View bottomBar;
    LinearLayout toolbarLayout;
    ColorAdapter colorAdapter;
    FilterAdapter adjuster;
    TextView compareLabel;
    TextView valueLabel;
    TextView titleText;

    View cursorView;
    View compareView;
    View compareView2;

    TextView actionLabel;
    RecyclerView toolList;
    TextView editLabel;

    LinearLayout colorToggleContainer;
    SeekBar colorSeekBar;
    int colorIndex;
    int blushColorIndex;
    int brushIndex;
    SeekBar intensitySeekBar;
    TextView autoPanelText;
    TextView hintText;
    int activeIndex;
    int acneIndex;
    private TextView compareRect;
    private TextView blushText;
    SeekBar autoSeekBar;
    SeekBar customSeekBar;
    ViewGroup container;
    ViewGroup contentLayout;
    View contentView;
    View rootView;
    int viewHeight;
    int viewWidth;
    int[] faceRect;
    int[] landmarkPoints;

    AlertDialog alertDialog;

    /**
     * One listener is shared by the seek bars. Live progress only redraws the LANDMARK brush;
     * every other mode applies its effect when the touch is released.
     */
    SeekBar.OnSeekBarChangeListener progressListener = new SeekBar.OnSeekBarChangeListener() {
        int lastProgress;
        int landmarkProgress;
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // LANDMARK keeps its own progress value, so adjusting the brush radius does not
            // overwrite the beauty level that other modes reuse from lastProgress.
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
                    // The radius scales with the detected face height. Progress 0 gives one face
                    // height, and progress 25 gives twice the height (1 + 25/25).
                    canvasView.brushRadius = (int) (canvasView.faceRect.height() * (1.0F + landmarkProgress / 25.0F));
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
            // While loading is still in progress, all three bars are reset to zero and the loading
            // dialog is shown, so no effect runs on data that is not ready.
            if (busy && editingEnabled) {
                autoSeekBar.setProgress(0);
                intensitySeekBar.setProgress(0);
                customSeekBar.setProgress(0);
                loadingDialog.show();
            } else {
                switch (currentMode) {
                    case AUTO:
                        // editingEnabled acts as the face-detection gate here. When it is false,
                        // each mode only shows the detectFailed toast.
                        if (editingEnabled) {
                            canvasView.beautyLevel = lastProgress;
                            // If the auto pass is already running, the request is only flagged and
                            // a dialog is shown; the bitmap is not rebuilt concurrently.
                            if (autoRunning) {
                                autoBeautyApplied = true;
                                progressDialog.show();
                            } else {
                                canvasView.getAutoBeautyBitmapFromBuffer();
                                progressDialog.show();
                                // This background thread only closes the dialog about 250 ms
                                // later, on the UI thread. The rendering below runs synchronously
                                // on the UI thread while that dialog is up.
                                new Thread(new Runnable() {

                                    public void run() {
                                        try {
                                            Thread.sleep(250);
                                            runOnUiThread(new Runnable() {

                                                public void run() {
                                                    progressDialog.dismiss();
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
                        if (editingEnabled) {
                            canvasView.beautyLevel = lastProgress;
                            if (filterEnabled) {
                                isSaving = true;
                                savingDialog.show();
                            } else {
                                canvasView.getSkinBitmapFromBuffer();
                                savingDialog.show();
                                new Thread(new Runnable() {

                                    public void run() {
                                        try {
                                            Thread.sleep(250);
                                            runOnUiThread(new Runnable() {

                                                public void run() {
                                                    savingDialog.dismiss();
                                                }
                                            });
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                                canvasView.renderBase();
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
                        if (canvasView.manualMode) {
                            // Brush size is expressed in image pixels: the screen size (progress/2
                            // + 10) is divided by minScale. Example: progress 40 with minScale 0.5
                            // gives (20 + 10) / 0.5 = 60. Progress is int, so progress/2 rounds
                            // down.
                            canvasView.brushSize = (int) ((lastProgress / 2 + 10) / canvasView.minScale);
                        } else if (editingEnabled) {
                            canvasView.beautyLevel = lastProgress;
                            if (acneRunning) {
                                acneNeedsReload = true;
                                acneDialog.show();
                            } else {
                                // The acne buffer is built only when it is absent or recycled, so
                                // later drags reuse the existing bitmap.
                                if (canvasView.acneBitmap == null || canvasView.acneBitmap.isRecycled())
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
                    case SLIM:
                        if (editingEnabled) {
                            canvasView.beautyLevel = lastProgress;
                            // Tracking is reset only once before the first slim pass. The
                            // absence of source or target points skips updating the points.
                            if (!canvasView.isResetDone) {
                                canvasView.resetTracking();
                            }
                            if (canvasView.trackState.getSourcePoints() != null && canvasView.trackState.getTargetPoints() != null)
                                canvasView.updateEyePoints(canvasView.trackState, lastProgress);
                            // Each mode's effect runs on THREAD_POOL_EXECUTOR, so tasks started by
                            // rapid successive releases can run in parallel rather than one after
                            // another.
                            new SlimTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toast toast = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                            toast.show();
                        }
                        break;
                    case EYEBAG:
                        if (editingEnabled) {
                            canvasView.beautyLevel = lastProgress;
                            if (!canvasView.isEyeShadowReady){
                                canvasView.prepareEyeShadow();
                            }
                            new EyeShadowTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toast toast = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                            toast.show();
                        }
                        break;
                    case ENLARGE:
                        if (editingEnabled) {
                            canvasView.beautyLevel = lastProgress;
                            if (!canvasView.isEyeRegionReady)
                                canvasView.prepareRegions();
                            new AcneTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toast toast = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                            toast.show();
                        }
                        break;
                    case BRIGHTEN:
                        if (editingEnabled) {
                            canvasView.beautyLevel = lastProgress;
                            if (!canvasView.isMaskReady)
                                canvasView.prepareFace();
                            new EnlargeTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toast toast = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                            toast.show();
                        }
                        break;
                    case LIP:
                        if (editingEnabled) {
                            canvasView.beautyLevel = lastProgress;
                            if (!canvasView.autoRunning)
                                canvasView.prepareBlush();
                            new LipColorTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toast toast = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                            toast.show();
                        }
                        break;
                    case BLUSH:
                        if (editingEnabled) {
                            canvasView.beautyLevel = lastProgress;
                            if (!canvasView.skinReady)
                                canvasView.buildBlurMask(1);
                            new SkinTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toast toast = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                            toast.show();
                        }
                        break;
                    case BASE:
                        if (editingEnabled) {
                            canvasView.beautyLevel = lastProgress;
                            if (!canvasView.pathsReady)
                                canvasView.initLayers();
                            new FaceTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toast toast = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                            toast.show();
                        }
                        break;
                    case EYECOLOR:
                        if (editingEnabled) {
                            canvasView.beautyLevel = lastProgress;
                            if (!canvasView.acneRunning)
                                canvasView.prepareLensMasks();
                            new BlushTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toast toast = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                            toast.show();
                        }
                        break;
                    case LANDMARK:
                        if (editingEnabled) {
                            canvasView.brushRadius = (int) (canvasView.faceRect.height() * (1.0F + landmarkProgress / 25.0F));
                            // The lens pass is redone from landmark mode only when the user
                            // arrived from EYECOLOR, so the new brush radius takes effect on the
                            // lens masks.
                            if (previousMode.equals(EditMode.EYECOLOR)) {
                                canvasView.prepareLensMasks();
                                new BlushTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        } else {
                            Toast toast = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                            toast.show();
                        }
                        break;
                    case TEETH:
                        if (editingEnabled) {
                            canvasView.beautyLevel = lastProgress;
                            if (!canvasView.isLipReady)
                                canvasView.prepareLip();
                            new MakeupDrawTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toast toast = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                            toast.show();
                        }
                        break;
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
    private ImageView acneIcon;
    private ImageView cancelAutoButton;
    private ImageView eyeBagIcon;
    private ImageView acneButton2;
    private ImageView acneToggle;
    private ImageView blushButton;
    private ImageView blushIcon;
    private TextView blushText2;
    private TextView foundationText;
    private TextView compareRect2;
    private TextView label111;
    private ImageView compareIcon1;
    private ImageView enlargeIcon;
    private ImageView compareIcon3;
    private ImageView blushIcon2;
    private TextView hintText2;
    private ImageView beforeIcon;
    private ImageView maskView;
    private ImageView teethIcon;
    private Bitmap cropedBitmap;
    private TextView acneText;
    private TextView label11;
    private TextView slimText;
    private TextView lipText;
    private TextView teethText;

    //Ad Fields
    private InterstitialAd adView;

    int lastIndex = 0;

    int lastCount = 0;

    boolean acneNeedsReload = false;

    boolean autoBeautyApplied = false;

    boolean isSaving = false;

    boolean applyPending = false;

    /**
     * Captures the canvas view through its drawing cache and crops away the surrounding border of
     * fully transparent pixels. Each pixel is read with getPixel, so the cost grows with width
     * times height.
     */
    private Bitmap getTrimmedBitmap() {

        Bitmap bitmap;
        // The drawing cache must be enabled before getDrawingCache is called and disabled
        // afterwards, so the view does not keep a cached bitmap while editing goes on.
        canvasView.setDrawingCacheEnabled(true);

        if (Build.VERSION.SDK_INT >= 19) {

            // The cache bitmap belongs to the view and is dropped when caching is turned off.
            // createBitmap copies it first so the copy stays valid after the cache is disabled.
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

        // Each margin starts at the full dimension so the first content pixel found always lowers
        // it; if no pixel differs from trimColor, all four stay at the full size.
        leftTrim = imageWidth;
        rightTrim = imageWidth;
        topTrim = imageHeight;
        bottomTrim = imageHeight;

        for (int i = 0; i < imageWidth; i++) {
            // Scans every pixel in column-major order; any pixel whose ARGB value differs from
            // trimColor (fully transparent black) counts as content and narrows the four margins.
            for (int j = 0; j < imageHeight; j++) {
                if (bitmap.getPixel(i, j) != trimColor) {
                    if ((i + 0) < leftTrim) {
                        leftTrim = i + 0;
                    }
                    // rightTrim and bottomTrim are distances measured from the far edge, so the
                    // cropped width is imageWidth - leftTrim - rightTrim. Example: width 100 with
                    // content in columns 10..89 gives leftTrim 10 and rightTrim 100 - 89 - 1 = 10,
                    // so the width is 80 and column 89 is kept.
                    if ((imageWidth - i - 1) < rightTrim) {
                        rightTrim = imageWidth - i - 1;
                    }
                    if ((j + 0) < topTrim) {
                        topTrim = j + 0;
                    }
                    if ((imageHeight - j - 1) < bottomTrim) {
                        bottomTrim = imageHeight - j - 1;
                    }
                }
            }
        }

        Log.d("Trimed bitmap", "left:" + leftTrim + " right:" + rightTrim + " top:" + topTrim + " bottom:" + bottomTrim);

        // With an all-transparent capture the computed width and height are negative, and
        // Bitmap.createBitmap throws IllegalArgumentException for a width or height that is not
        // positive.
        return Bitmap.createBitmap(bitmap, leftTrim, topTrim, imageWidth - leftTrim - rightTrim, imageHeight - topTrim - bottomTrim);
    }

    private void showInterstitialAd() {

            // The ad is shown only when it exists and reports that it is ready.
            if (adView != null && adView.isLoaded()) {
                adView.show();
            }
    }

    /**
     * Walks the iterator to its end and returns the final element. An empty collection makes the
     * first next() throw NoSuchElementException.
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
     * Writes the image as a JPEG at quality 100 to external storage, in the Constants.folderName
     * folder, named by the current date and time. It then asks the media scanner to index the file
     * so galleries can show it.
     */
    private void saveBitmapToCache(Bitmap image) {
        // Set before the write is attempted, so the flag is true even if saving fails below.
        hasChanges = true;
        Log.v("TAG", "saveImageInCache is called");
        File cacheDir = Environment.getExternalStorageDirectory();

        File sdCard = new File(cacheDir.getAbsolutePath() + "/" + Constants.folderName);
        sdCard.mkdirs();
        // The name has one-second resolution, so two saves within the same second produce the same
        // path and the second overwrites the first.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String currentDateTime = sdf.format(new Date());


        String filePath = currentDateTime + ".jpg";

        File file2cache = new File(sdCard, filePath);
        file2cache.renameTo(file2cache);

        String cacheUri = "file://" + cacheDir.getAbsolutePath() + "/" + Constants.folderName + "/" + filePath;

        // This static field is assigned before the write, so it holds the new path even when
        // compress or the stream throws.
        outputPath = cacheDir.getAbsolutePath() + "/" + Constants.folderName + "/" + filePath;

        Log.d("cache uri=", cacheUri);

        try {
            FileOutputStream out = new FileOutputStream(file2cache);
            try {
                image.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            } finally {
                out.close();
            }
            // The scan broadcast is sent only after the stream has been flushed and closed without
            // error, so the scanner reads a complete file.
            sendBroadcast(new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                    .fromFile(file2cache)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static String savedImagePath;
    int toolbarHeight;
    private ImageView closeButton;
    private Bitmap resultBitmap;
    private boolean imageSaved;
    private TextView skinText;
    SeekBar skinSeekBar;
    int extraIndex = 4;
    boolean imageChanged = false;

    // Fills both point regions with their average color and blends the result onto the canvas.
    private void drawMaskedLayers(List<Landmark> leftPoints, List<Landmark> rightPoints, Bitmap bitmap,
            Rect rect, Canvas canvas, int alpha) {
        Paint maskPaint = new Paint();
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        if (leftPoints != null && leftPoints.size() != 0 && rightPoints != null && rightPoints.size() != 0) {
            // Each outline is interpolated before becoming a path, so a few landmarks still give a
            // smooth closed shape.
            Path leftPath = BeautyFilters.buildPath(Landmark.interpolateRing(leftPoints, 2, 20, false));
            Path rightPath = BeautyFilters.buildPath(Landmark.interpolateRing(rightPoints, 2, 20, false));
            // The landmarks are in full-image coordinates. Shifting by rect moves them into the
            // coordinate space of bitmap, which holds only that rect.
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
            // This second shift moves each path into its own small bitmap's coordinates, so the
            // mask lines up at 0,0 there.
            leftPath.offset(-leftBounds.left, -leftBounds.top);
            rightPath.offset(-rightBounds.left, -rightBounds.top);
            Bitmap leftResult = BeautyFilters.renderShadow(workCanvas, leftBitmap, leftPath, fillPaint, maskPaint, alpha);
            if (leftResult != null && !leftResult.isRecycled()) {
                // The results are drawn back at their bounds' offsets, which undoes the second
                // shift.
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
     * Writes a JPEG at quality 100 into the app folder on external storage. The file is named by
     * timestamp down to the second, so two saves within the same second write to the same file.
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
        // The static path lets other screens read where the last image went.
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
            // The media-scanner broadcast makes the new file show up in gallery apps. It is sent
            // only when the write did not throw.
            sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(file)));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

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
     * Puts the trimmed image in the static preview field and the cache before starting the share
     * screen, which reads from them.
     */
    private void shareResult() {
        Log.v("TAG", "saveImageInCache is called");
        previewBitmap = trimCanvasBitmap();
        saveBitmapToCache(previewBitmap);
        startActivity(new Intent(this, ShareActivity.class));
        showInterstitialAd();
    }

    // Copies the canvas view and crops away its fully transparent border.
    private Bitmap trimCanvasBitmap() {
        canvasView.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(canvasView.getDrawingCache());
        if (Build.VERSION.SDK_INT >= 19) {
            bitmap.setConfig(Bitmap.Config.ARGB_8888);
        }
        // The cache is turned off again once the copy is made, so the view does not keep rendering
        // into it.
        canvasView.setDrawingCacheEnabled(false);
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        // left and top start at the full size and shrink to the smallest coordinate that has a
        // visible pixel. right and bottom shrink toward the distance from the far edge.
        int bottom = height;
        int top = height;
        int right = width;
        int left = width;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                if (bitmap.getPixel(x, y) != 0) {
                    if (x + 0 < left) {
                        left = x + 0;
                    }
                    if (width - x - 1 < right) {
                        right = width - x - 1;
                    }
                    if (y + 0 < top) {
                        top = y + 0;
                    }
                    if (height - y - 1 < bottom) {
                        bottom = height - y - 1;
                    }
                }
            }
        }
        Log.d("Trimed bitmap", "left:" + left + " right:" + right + " top:" + top + " bottom:" + bottom);
        // The crop size is the full size minus the margins on both sides.
        return Bitmap.createBitmap(bitmap, left, top, width - left - right, height - top - bottom);
    }

    /**
     * Commits the open tool. Its parameters are copied into editState, and the bitmaps it used
     * are freed. The other effect tasks are then rerun so the committed edit is applied together
     * with them.
     */
    private void applyEdit() {
        switch (currentMode) {
            case LANDMARK:
                editLabel.setVisibility(0);
                intensitySeekBar.setVisibility(0);
                // LANDMARK is entered from another tool. Applying returns to that tool's panel,
                // and for TEETH it returns to panel 0.
                if (previousMode.equals(EditMode.EYECOLOR)) {
                    setPanelState(5);
                    currentMode = previousMode;
                } else if (previousMode.equals(EditMode.LIP)) {
                    setPanelState(5);
                    currentMode = previousMode;
                } else if (previousMode.equals(EditMode.TEETH)) {
                    editLabel.setVisibility(0);
                    intensitySeekBar.setVisibility(0);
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
                EffectFragment.setParameters(canvasView.editState.parameters, canvasView.parameters);
                if (canvasView.autoBeautyBitmap != null) {
                    canvasView.autoBeautyBitmap.recycle();
                }
                if (canvasView.blurBitmap != null) {
                    canvasView.blurBitmap.recycle();
                }
                // Smoothing and acne are rerun only when a non-zero level is set.
                if (canvasView.beautyLevel != 0) {
                    canvasView.runSmoothTask();
                    canvasView.runAcneTask();
                }
                autoDone = false;
                break;
            case SKIN:
                EffectFragment.setParameters(canvasView.editState.parameters, canvasView.parameters);
                canvasView.editState.skinLevel = canvasView.beautyLevel;
                canvasView.runAutoBeauty();
                canvasView.runAcneTask();
                break;
            case SLIM:
                EffectFragment.setParameters(canvasView.editState.parameters, canvasView.parameters);
                canvasView.editState.slimLevel = canvasView.beautyLevel;
                canvasView.runAutoBeauty();
                canvasView.runSmoothTask();
                canvasView.runAcneTask();
                break;
            case ACNE:
                // When an acne run is still pending, the edit bitmap is neither recycled nor its
                // level saved.
                if (!acneNeedsReload) {
                    canvasView.editState.acneLevel = canvasView.beautyLevel;
                    if (canvasView.acneBitmap != null) {
                        canvasView.acneBitmap.recycle();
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
                if (canvasView.eyeBitmapLeft != null && !canvasView.eyeBitmapLeft.isRecycled()) {
                    canvasView.eyeBitmapLeft.recycle();
                }
                if (canvasView.eyeBitmapRight != null && !canvasView.eyeBitmapRight.isRecycled()) {
                    canvasView.eyeBitmapRight.recycle();
                }
                canvasView.acneRunning = false;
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
            case LANDMARK:
                editLabel.setVisibility(0);
                intensitySeekBar.setVisibility(0);
                if (canvasView.activeMarkers != null) {
                    canvasView.activeMarkers.clear();
                }
                canvasView.pendingMarkers = null;
                if (previousMode.equals(EditMode.EYECOLOR)) {
                    setPanelState(5);
                    currentMode = previousMode;
                    if (canvasView.leftLandmark != null && canvasView.editState.lastTouch != null) {
                        canvasView.leftLandmark.x = canvasView.editState.lastTouch.x;
                        canvasView.leftLandmark.y = canvasView.editState.lastTouch.y;
                    }
                    if (canvasView.rightLandmark != null && canvasView.editState.firstPoint != null) {
                        canvasView.rightLandmark.x = canvasView.editState.firstPoint.x;
                        canvasView.rightLandmark.y = canvasView.editState.firstPoint.y;
                    }
                    if (canvasView.faceLandmarks != null && canvasView.editState.eraseSegments != null) {
                        // The points are copied in place instead of the list being replaced, so
                        // other holders of the same list see the restored points.
                        canvasView.faceLandmarks.clear();
                        canvasView.faceLandmarks.addAll(canvasView.editState.eraseSegments);
                    }
                    if (canvasView.browLandmarks != null && canvasView.editState.eyePoints != null) {
                        canvasView.browLandmarks.clear();
                        canvasView.browLandmarks.addAll(canvasView.editState.eyePoints);
                    }
                } else if (previousMode.equals(EditMode.LIP)) {
                    setPanelState(5);
                    currentMode = previousMode;
                    if (canvasView.blushPoints != null && canvasView.editState.blushStrokes != null) {
                        canvasView.blushPoints.clear();
                        canvasView.blushPoints.addAll(canvasView.editState.blushStrokes);
                    }
                    if (canvasView.lipPoints != null && canvasView.editState.strokePoints != null) {
                        canvasView.lipPoints.clear();
                        canvasView.lipPoints.addAll(canvasView.editState.strokePoints);
                    }
                } else if (previousMode.equals(EditMode.TEETH)) {
                    setPanelState(0);
                    currentMode = previousMode;
                    if (canvasView.lipPoints != null && canvasView.editState.strokePoints != null) {
                        canvasView.lipPoints.clear();
                        canvasView.lipPoints.addAll(canvasView.editState.strokePoints);
                    }
                }
                canvasView.invalidate();
                break;
            case AUTO:
                // The edit bitmap is kept while acne work is running.
                if (!acneRunning && canvasView.acneBitmap != null) {
                    canvasView.acneBitmap.recycle();
                }
                autoDone = false;
                break;
            case ACNE:
                if (!acneNeedsReload && !acneRunning && canvasView.acneBitmap != null) {
                    canvasView.acneBitmap.recycle();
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
                if (canvasView.eyeBitmapLeft != null && !canvasView.eyeBitmapLeft.isRecycled()) {
                    canvasView.eyeBitmapLeft.recycle();
                }
                if (canvasView.eyeBitmapRight != null && !canvasView.eyeBitmapRight.isRecycled()) {
                    canvasView.eyeBitmapRight.recycle();
                }
                canvasView.acneRunning = false;
                break;
            default:
                break;
        }
    }

    /**
     * Yes saves and finishes. No finishes without saving. Cancel only closes the dialog.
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

    private void saveAndFinish() {
        Log.v("TAG", "saveImageInCache is called");
        resultBitmap = getTrimmedBitmap();
        saveImage(resultBitmap);
        finish();
    }

    /**
     * Runs face detection and copies the landmark groups of the largest face into the view. If
     * detected is false and the native detector finds no face, it reports failure and the view
     * gets no landmarks. If detected is true, detection is skipped and the face rectangles from
     * the last native call are used.
     */
    public void initCanvasView(BeautyView view, boolean detected) {
        busy = true;
        if (!detected && BeautyJNI.faceDetectInit(sourceBitmap, imagePath) == 0) {
            onFaceDetectionFinished(canvasView, false);
        } else {
            // Face rectangles come back as one flat array, four ints per face in the order left,
            // top, right, bottom. A length that is not a multiple of four leaves the trailing ints
            // unused.
            int[] faces = BeautyJNI.getFaceRect();
            faceRect = new int[4];
            int largestIndex = 0;
            int largestArea = 0;
            // Keep the face with the largest area.
            for (int i = 0; i < faces.length / 4; i++) {
                // The area is taken from the unclamped values, so a face that runs past the bitmap
                // edge still competes at its full size. For example, a box of 100,50,300,250 gives
                // 200 * 200 = 40000.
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
            // largestIndex stays 0 when no face has a positive area, so the first face's landmarks
            // are requested.
            landmarkPoints = BeautyJNI.getFaceLandmarks(largestIndex);
            view.effectData = new FaceLandmarkData(landmarkPoints, faceRect);
            // These lists are appended to, not replaced, so calling this again without clearing
            // them would duplicate every point.
            view.faceLandmarks.addAll(view.effectData.getLeftEyePoints());
            view.browLandmarks.addAll(view.effectData.getRightEyePoints());
            view.leftEyeLandmarks.addAll(view.effectData.getLeftCheekPoints());
            view.rightEyeLandmarks.addAll(view.effectData.getRightCheekPoints());
            view.tempPoints.addAll(view.effectData.getFaceOutlinePoints());
            view.blushPoints.addAll(view.effectData.getOuterLipPoints());
            view.lipPoints.addAll(view.effectData.getInnerLipPoints());
            view.bounds = view.effectData.getFaceBounds();
            // The face box is widened by an eighth of its width on each side and raised by half
            // its height, so that forehead and hair are included. It is then clamped to the
            // bitmap. For a box 160 wide and 200 high, left moves out by 20, top moves up by 100,
            // right moves out by 20, and bottom moves down by 25.
            int faceWidth = view.bounds.width();
            int faceHeight = view.bounds.height();
            view.bounds.left = Math.max(0, view.bounds.left - faceWidth / 8);
            view.bounds.top = Math.max(0, view.bounds.top - faceHeight / 2);
            view.bounds.right = Math.max(0, Math.min(sourceBitmap.getWidth(), view.bounds.right + faceWidth / 8));
            view.bounds.bottom = Math.max(0, Math.min(sourceBitmap.getHeight(), view.bounds.bottom + faceHeight / 8));
            view.overlayPaint = new Paint();
            view.overlayPaint.setFilterBitmap(true);
            // ADD makes overlay bitmaps brighten the pixels underneath rather than replace them.
            view.overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
            view.fillPaint = new Paint();
            view.fillPaint.setFilterBitmap(true);
            onFaceDetectionFinished(canvasView, true);
        }
    }

    /**
     * Closes the loading dialog whether or not a face was found. Only a found face starts the
     * three init tasks.
     */
    public void onFaceDetectionFinished(BeautyView view, boolean found) {
        if (found) {
            editingEnabled = true;
            busy = false;
            if (loadingDialog.isShowing()) {
                // Dismiss can throw if the window has already gone. That is swallowed so that the
                // init tasks below still start.
                try {
                    loadingDialog.dismiss();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            autoTask = new LoadTask(view, sourceBitmap, "beauty init");
            // The beauty task runs on the default serial executor. The smooth and acne tasks use
            // the thread pool, so all three can run at the same time.
            autoTask.execute(new Void[0]);
            smoothTask = new SkinSmoothTask(view, sourceBitmap, "smooth init");
            smoothTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            acneTask = new BitmapExportTask(view, sourceBitmap, "acne init");
            acneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            editingEnabled = false;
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
     * Shows the given child of the flipper and slides the bottom bar out. Panel 4 does the
     * reverse: it hides the flipper and brings the bottom bar back. Panels 5 and 4 hide the hint,
     * and panel 0 shows it.
     */
    void setPanelState(int panel) {
        if (viewFlipper != null) {
            int displayedChild = viewFlipper.getDisplayedChild();
            if (panel == 1) {
                viewFlipper.setDisplayedChild(1);
                viewFlipper.setVisibility(0);
                viewFlipper.startAnimation(slideInAnim);
                bottomBar.startAnimation(slideOutAnim);
                if (displayedChild == 1) {
                    return;
                }
            }
            if (panel == 2) {
                viewFlipper.setDisplayedChild(2);
                viewFlipper.setVisibility(0);
                viewFlipper.startAnimation(slideInAnim);
                bottomBar.startAnimation(slideOutAnim);
                if (displayedChild == 2) {
                    return;
                }
            }
            if (panel == 0) {
                hintText.setVisibility(0);
                viewFlipper.setDisplayedChild(0);
                viewFlipper.setVisibility(0);
                viewFlipper.startAnimation(slideInAnim);
                bottomBar.startAnimation(slideOutAnim);
                if (displayedChild == 0) {
                    return;
                }
            }
            if (panel == 3) {
                viewFlipper.setDisplayedChild(3);
                viewFlipper.setVisibility(0);
                viewFlipper.startAnimation(slideInAnim);
                bottomBar.startAnimation(slideOutAnim);
            }
            if (panel == 5) {
                hintText.setVisibility(4);
                viewFlipper.setDisplayedChild(5);
                viewFlipper.setVisibility(0);
                viewFlipper.startAnimation(slideInAnim);
                bottomBar.startAnimation(slideOutAnim);
            }
            if (panel == 4) {
                hintText.setVisibility(4);
                viewFlipper.setDisplayedChild(4);
                // The slide-out animation plays only when the flipper is visible, so a repeat call
                // does not animate an already hidden panel.
                if (viewFlipper.getVisibility() == 0) {
                    viewFlipper.startAnimation(slideOutAnim);
                    viewFlipper.setVisibility(8);
                }
                bottomBar.startAnimation(slideInAnim);
            }
        }
    }

    /**
     * Only defaultIndex and sliderMax change visibility. Other values are stored without touching
     * any views.
     */
    void setViewMode(int mode) {
        this.currentMode2 = mode;
        if (mode == defaultIndex) {
            compareView.setVisibility(4);
            cursorView.setVisibility(4);
            contentView.setVisibility(0);
        } else if (mode == sliderMax) {
            compareView.setVisibility(0);
            cursorView.setVisibility(0);
            contentView.setVisibility(4);
        }
    }

    void ensureEffectFragment() {
        // After the activity is recreated, the fragment manager may still hold the fragment under
        // its tag. In that case it is reused instead of a second one being added.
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
                    // Finished effect bitmaps go onto the overlay or the main canvas, chosen by
                    // the view's flag. postInvalidate allows this callback to run off the UI
                    // thread.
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

    public void setupFilterAdapter() {
        adjuster = new FilterAdapter(EffectConstants.filterIds,
                new FilterAdapter.FilterClickListener() {
            @Override
            public void onFilterClicked(int position) {
                BeautyActivity.this.canvasView.refreshPreview();
                BeautyActivity.this.canvasView.invalidate();
            }
        }, drarerel.makeupcamera.R.color.lib_footer_second_bg,
                drarerel.makeupcamera.R.color.lib_footer_button_color_pressed, 100, false);
        adjuster.setSelectListener(new FilterAdapter.FilterSelectListener() {
            @Override
            public void onFilterSelected(int index) {
                BeautyActivity.this.colorIndex = index;
                // Filters are not applied while face detection is still running. The view's flag
                // chooses between applying inline and applying on a background task.
                if (!BeautyActivity.this.busy && !BeautyActivity.this.canvasView.asyncFilter) {
                    BeautyActivity.this.canvasView.refreshPreview();
                }
                if (!BeautyActivity.this.busy && BeautyActivity.this.canvasView.asyncFilter) {
                    new FilterTask(BeautyActivity.this.canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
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
                        // copies savedFilterIndex back into editState.stepCount, so the saved
                        // value has to reflect what was active when this panel was left.
                        savedFilterIndex = canvasView.editState.stepCount;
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
                        EffectFragment.setEffectSource(canvasView.editState.stepCount, canvasView.effectBitmap);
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
                // In LANDMARK mode apply only commits the marker positions through applyEdit(). No
                // bitmap is copied and currentMode is not set to APPLY.
                if (currentMode.equals(EditMode.LANDMARK)) {
                    editLabel.setText(R.string.intensity);
                    applyEdit();
                } else {
                    actionLabel.setText("Face Editor");
                    setPanelState(4);
                    if (editingEnabled) {
                        canvasView.editState.stepCount = savedFilterIndex;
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
                initAcnePanel();

                colorAdapter.setSelectedPosition(acneIndex);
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

                colorAdapter.setSelectedPosition(brushIndex);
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
                initSlimPanel();
                colorAdapter.setSelectedPosition(activeIndex);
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
                EffectFragment.setEffectSource(canvasView.editState.stepCount, canvasView.workBitmap);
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
                initSkinPanel();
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
                acneButton2.setColorFilter(getResources().getColor(R.color.icon_color));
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
                            EffectFragment.setEffectSource(canvasView.editState.stepCount, canvasView.workBitmap);
                        } else if (needsPanel && effectFragment.getEffectState().isApplied()) {
                            canvasView.workCanvas.drawBitmap(canvasView.effectBitmap, 0, 0, canvasView.basePaint);
                            EffectFragment.setEffectSource(canvasView.editState.stepCount, canvasView.workBitmap);
                        } else if (!needsPanel) {
                            if (canvasView.baseBitmap != null && !canvasView.baseBitmap.isRecycled()) {
                                canvasView.workCanvas.drawBitmap(canvasView.baseBitmap, 0, 0, canvasView.basePaint);
                            }
                            EffectFragment.setEffectSource(canvasView.editState.stepCount, canvasView.workBitmap);
                        } else if (!needsPanel && effectFragment.getEffectState().isApplied()) {
                            canvasView.workCanvas.drawBitmap(canvasView.effectBitmap, 0, 0, canvasView.basePaint);
                            EffectFragment.setEffectSource(canvasView.editState.stepCount, canvasView.workBitmap);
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
                canvasView.refreshPreview();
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
                // lip points; LIP needs the inner and the outer lip points.
                if (currentMode.equals(EditMode.EYECOLOR)) {
                    if (canvasView.faceLandmarks == null || canvasView.faceLandmarks.size() == 0 || canvasView.browLandmarks == null || canvasView.browLandmarks.size() == 0 || canvasView.leftLandmark == null || canvasView.rightLandmark == null) {
                        return;
                    }
                } else if (currentMode.equals(EditMode.TEETH)) {
                    if (canvasView.lipPoints == null || canvasView.lipPoints.size() == 0) {
                        return;
                    }
                } else if (currentMode.equals(EditMode.LIP)) {
                    if (canvasView.lipPoints == null || canvasView.lipPoints.size() == 0 || canvasView.blushPoints == null || canvasView.blushPoints.size() == 0) {
                        return;
                    }
                }

                setPanelState(0);


                hintText.setVisibility(View.INVISIBLE);

                // loupeRadius is one sixth of lastCount, or of the source width when lastCount is 0.
                // For example, 720 / 6 = 120, so each magnifier is 240 by 240. The right magnifier
                // is placed from lastCount, so with lastCount 0 its left edge is negative.
                if (lastCount != 0) {
                    canvasView.loupeRadius = lastCount / 6;
                } else {
                    canvasView.loupeRadius = sourceBitmap.getWidth() / 6;
                }
                // Magnifier areas in the top left and top right corners
                if (canvasView.visibleRect == null) {
                    canvasView.visibleRect = new Rect(0, 0, canvasView.loupeRadius * 2, canvasView.loupeRadius * 2);
                }
                if (canvasView.eyeLeftRect == null) {
                    canvasView.eyeLeftRect = new Rect(lastCount - (canvasView.loupeRadius * 2), 0, lastCount, canvasView.loupeRadius * 2);
                }
                if (canvasView.sourceRect == null) {
                    canvasView.sourceRect = new RectF();
                }
                if (canvasView.mappedRect == null) {
                    canvasView.mappedRect = new RectF();
                }
                if (canvasView.visibleRect2 == null) {
                    canvasView.visibleRect2 = new Rect();
                }
                if (canvasView.pointPaint == null) {
                    canvasView.pointPaint = new Paint();
                }
                canvasView.pointPaint.setColor(-1);
                canvasView.pointPaint.setStrokeWidth(1.0f);
                canvasView.pointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvasView.pointPaint.setAntiAlias(true);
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
    int panelCount = 4;
    int slimLevel = 3;
    private ImageView brightenIcon;
    private TextView enlargeText, eyeLabel, faceText, eyeBagText;
    private ImageView applyColorButton;
    private ImageView cancelButton, cancelColorButton;

    /**
     * Builds the acne panel's adapter and replaces colorAdapter. Clicks only redraw the preview.
     * Selecting an item records acneIndex and, once face detection is done, prepares masks or
     * reruns the blush task.
     */
    public void initAcnePanel() {
        colorAdapter = new ColorAdapter(BeautyFilters.ACNE, new ColorAdapter.ColorClickListener() {
            @Override
            public void onColorClicked(int position) {
                canvasView.refreshPreview();
                canvasView.invalidate();
            }
        }, 100, false);

        colorAdapter.setSelectListener(new ColorAdapter.ColorSelectListener() {
            @Override
            public void onColorSelected(int position) {
                acneIndex = position;

                // Both checks read canvasView.acneRunning again. If prepareLensMasks sets it to
                // true, the second branch also runs in this same call and starts a BlushTask at
                // once. Otherwise the task waits for a later selection. Nothing runs while busy is
                // true.
                if (!busy && !canvasView.acneRunning) {
                    canvasView.prepareLensMasks();
                }

                if (!busy && canvasView.acneRunning) {
                    new BlushTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            }
        });
    }


    /**
     * Builds the skin panel's adapter and replaces colorAdapter. The selected position is stored
     * in blushColorIndex.
     */
    public void initSkinPanel() {
        colorAdapter = new ColorAdapter(BeautyFilters.SKIN, new ColorAdapter.ColorClickListener() {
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
                // Follows the same two-step pattern as the acne panel: buildBlurMask(1) may set
                // skinReady, and then the second check starts SkinTask in the same call.
                if (!busy && !canvasView.skinReady) {
                    canvasView.buildBlurMask(1);
                }
                if (!busy && canvasView.skinReady) {
                    new SkinTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order: first close the overlay, then let the effect fragment
        // consume the press on child 2, then offer to save on child 4. In any other panel, cancel
        // the current edit and return to child 4.
        if (helpView != null && helpView.getVisibility() == View.VISIBLE) {
            helpView.setVisibility(View.GONE);
        } else if (viewFlipper.getDisplayedChild() == 2) {
            if (!effectFragment.handleBackPress()) {
                setPanelState(4);
            }
        } else if (viewFlipper.getDisplayedChild() == 4) {
            showSaveDialog();
        } else {
            // Cancel is routed through myClickHandler with the matching button view, so AUTO mode
            // goes through its own cancel path.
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
        // Window features have to be requested before super.onCreate and setContentView add any
        // content. Requesting them later throws, so keep these two calls first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beauty);

        // adView must be assigned before requestAdLoad is called, since that method loads into it
        // directly.
        adView = createInterstitialAd();
        requestAdLoad();

        WindowManager wm = getWindowManager();

        autoProgress = new ProgressDialog(BeautyActivity.this);
        autoProgress.setMessage(getString(R.string.detectFace));
        autoProgress.setCancelable(false);

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.pleaseWait));
        loadingDialog.setCancelable(false);
        acneDialog = new ProgressDialog(BeautyActivity.this);
        acneDialog.setMessage(getString(R.string.detectAcne));
        acneDialog.setCancelable(false);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.beautifyFace));
        progressDialog.setCancelable(false);

        savingDialog = new ProgressDialog(this);
        savingDialog.setMessage(getString(R.string.smoothingFace));
        savingDialog.setCancelable(false);

        Bundle extras = getIntent().getExtras();

        String imagePath = extras.getString("selectedImagePath");

        sourceBitmap = BitmapLoader.loadBitmap(imagePath, extras.getInt("MAX_SIZE"));

        // finish() does not end onCreate, so all the view setup sits in the else branch. Without
        // it, a failed load would go on to build a BeautyView and wire views around a null bitmap.
        if(sourceBitmap == null) {
            Toast toast = Toast.makeText(context, R.string.save_image_lib_loading_error_message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
            toast.show();
            finish();
        }
        else {
            canvasView = new BeautyView(this);

            // Every key read here must match a key written in onSaveInstanceState exactly,
            // including the spelling "isDrawedRgiht". A key that differs by one letter silently
            // restores the default false or 0.
            if (savedInstanceState != null) {
                landmarkPoints = savedInstanceState.getIntArray("faceLandmarks");
                faceRect = savedInstanceState.getIntArray("faceRect");
                busy = savedInstanceState.getBoolean("isFaceDetecting");
                acneRunning = savedInstanceState.getBoolean("isAcneDetecting");
                filterEnabled = savedInstanceState.getBoolean("isSmoothDetecting");
                autoRunning = savedInstanceState.getBoolean("isBeautyDetecting");
                colorIndex = savedInstanceState.getInt("selectedFilterIndex");
                canvasView.editState.hasChanges = savedInstanceState.getBoolean("isDrawedLeft");
                canvasView.editState.hasErase = savedInstanceState.getBoolean("isDrawedRgiht");
                canvasView.editState.stepCount = savedInstanceState.getInt("savedFilterIndex");
                canvasView.isInitialized = savedInstanceState.getBoolean("isFirstTime");
                // The restored flags and editState fields are set before initCanvasView runs, so
                // the view starts from the saved state rather than a fresh one.
                initCanvasView(canvasView, true);
            } else {
                initCanvasView(canvasView, false);
            }

            // getSize needs API 13. Older devices fall back to the deprecated getWidth and
            // getHeight. In both cases lastCount receives the width and lastIndex the height.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point windowSize = new Point();
                wm.getDefaultDisplay().getSize(windowSize);
                lastCount = windowSize.x;
                lastIndex = windowSize.y;
            } else {
                Display display = wm.getDefaultDisplay();
                lastCount = display.getWidth();
                lastIndex = display.getHeight();
            }

            mouthSwitch = (Switch) findViewById(R.id.beauty_action_switch_mouth);
            mouthSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // The state is read from the switch itself, not from isChecked. The two
                    // branches differ only in the label and the mouthOpen flag. Both rerun
                    // LipColorTask once face detection is no longer busy.
                    if (mouthSwitch.isChecked()) {
                        compareLabel.setText(R.string.mouth_open);
                        mouthOpen = true;

                        if (!busy ) {
                            // prepareBlush is skipped while the view's autoRunning is set, so the
                            // lip task reuses whatever that run prepared.
                            if (!canvasView.autoRunning) {
                                canvasView.prepareBlush();
                            }
                            new LipColorTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                        }
                    } else {
                        compareLabel.setText(R.string.mouth_closed);
                        mouthOpen = false;

                        if (!busy ) {
                            if (!canvasView.autoRunning) {
                                canvasView.prepareBlush();
                            }
                            new LipColorTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                        }
                    }
                }
            });

            compareIcon3 = (ImageView) findViewById(R.id.beauty_button_eyecolor);
            eyeLabel = (TextView) findViewById(R.id.txt_eye);
            blushIcon2 = (ImageView) findViewById(R.id.beauty_button_lips);
            compareRect = (TextView) findViewById(R.id.txt_lip);
            teethIcon = (ImageView) findViewById(R.id.beauty_button_teeth);
            teethText = (TextView) findViewById(R.id.txt_teeth);
            blushIcon = (ImageView) findViewById(R.id.beauty_button_blush);
            blushText = (TextView) findViewById(R.id.txt_blush);
            acneToggle = (ImageView) findViewById(R.id.beauty_button_base);
            foundationText = (TextView) findViewById(R.id.txt_foundation);
            beforeIcon = (ImageView) findViewById(R.id.beauty_button_skin);
            skinText = (TextView) findViewById(R.id.txt_skin);
            acneButton2 = (ImageView) findViewById(R.id.beauty_button_acne);
            acneText = (TextView) findViewById(R.id.txt_acne);
            maskView = (ImageView) findViewById(R.id.beauty_button_slim);
            faceText = (TextView) findViewById(R.id.txt_face);
            closeButton = (ImageView) findViewById(R.id.beauty_button_eye_bag);
            eyeBagText = (TextView) findViewById(R.id.txt_eyebag);
            compareIcon1 = (ImageView) findViewById(R.id.beauty_button_enlarge);
            enlargeText = (TextView) findViewById(R.id.txt_enlarge);
            brightenIcon = (ImageView) findViewById(R.id.beauty_button_brighten);
            blushText2 = (TextView) findViewById(R.id.txt_bright);

            hintText2 = (TextView) findViewById(R.id.beauty_button_save_reset);
            applyColorButton = (ImageView) findViewById(R.id.beauty_action_apply_color);
            applyAutoButton = (ImageView) findViewById(R.id.beauty_action_apply_auto);
            applyButton = (ImageView) findViewById(R.id.beauty_action_apply);
            cancelColorButton = (ImageView) findViewById(R.id.beauty_action_cancel_color);
            cancelAutoButton = (ImageView) findViewById(R.id.beauty_action_cancel_auto);
            cancelButton = (ImageView) findViewById(R.id.beauty_action_cancel);

            compareLabel = (TextView) findViewById(R.id.beauty_action_switch_text);
            bottomBar = findViewById(R.id.beauty_custom_container);
            contentView = findViewById(R.id.beauty_auto_manual_container);
            cursorView = findViewById(R.id.beauty_seekbar_container);
            compareView = findViewById(R.id.beauty_help);
            slideInAnim = AnimationUtils.loadAnimation(context, R.anim.bottom_down);
            slideOutAnim = AnimationUtils.loadAnimation(context, R.anim.bottom_up);
            contentLayout = (ViewGroup) findViewById(R.id.beauty_main_container);
            contentLayout.setClickable(true);
            colorToggleContainer = (LinearLayout) findViewById(R.id.beauty_color_toggle_button_container);
            toolbarLayout = (LinearLayout) findViewById(R.id.beauty_blush_style_container);
            findViewById(R.id.beauty_auto_filter_container).setClickable(true);
            findViewById(R.id.beauty_color_container).setClickable(true);
            editLabel = (TextView) findViewById(R.id.beauty_edit_label);
            titleText = (TextView) findViewById(R.id.beauty_custom_edit_label);
            compareView2 = findViewById(R.id.straighten_footer);
            autoPanelText = (TextView) findViewById(R.id.beauty_panel_auto);
            valueLabel = (TextView) findViewById(R.id.beauty_panel_manual);
            undoButton = (ImageView) findViewById(R.id.beauty_undo);
            actionLabel = (TextView) findViewById(R.id.beauty_action_label);
            beforeImage = (ImageView) findViewById(R.id.blush_style_1);
            afterImage = (ImageView) findViewById(R.id.blush_style_2);
            beforeImage2 = (ImageView) findViewById(R.id.blush_style_3);
            afterImage2 = (ImageView) findViewById(R.id.blush_style_4);
            intensitySeekBar = (SeekBar) findViewById(R.id.beauty_seekbar);
            customSeekBar = (SeekBar) findViewById(R.id.beauty_custom_seekbar);
            autoSeekBar = (SeekBar) findViewById(R.id.beauty_auto_seekbar);
            intensitySeekBar.setOnSeekBarChangeListener(progressListener);
            customSeekBar.setOnSeekBarChangeListener(progressListener);
            autoSeekBar.setOnSeekBarChangeListener(progressListener);
            // All four seek bars share progressListener and the same range of 0 to 25.
            autoSeekBar.setMax(25);
            intensitySeekBar.setMax(25);
            customSeekBar.setMax(25);
            colorSeekBar = (SeekBar) findViewById(R.id.beauty_color_seekbar);
            colorSeekBar.setOnSeekBarChangeListener(progressListener);
            colorSeekBar.setMax(25);

            container = (ViewGroup) findViewById(R.id.beauty_main_layout);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ABOVE, R.id.beauty_toolbar);
            params.addRule(RelativeLayout.BELOW, R.id.beauty_header);
            container.addView(canvasView, params);

            rootView = findViewById(R.id.beauty_toolbar);
            effectFragmentContainer = findViewById(R.id.beauty_effect_fragment_container);
            effectFragmentContainer.setClickable(true);
            ensureEffectFragment();

            viewFlipper = (ViewFlipper) findViewById(R.id.beauty_view_flipper);
            // Child 4 is the starting panel. onBackPressed relies on the same indexes, 2 and 4, so
            // reordering the flipper's children changes back behaviour.
            viewFlipper.setDisplayedChild(4);
            viewFlipper.bringToFront();

            // This has to run after canvasView is created, because it writes
            // canvasView.previewBitmap. It also has to run before the adapter is set on
            // filterList, because it is where adjuster is assigned.
            initFilterPanel();
            RecyclerView filterList = (RecyclerView) findViewById(R.id.beauty_filter_recycler_view);
            toolList = (RecyclerView) findViewById(R.id.beauty_color_recycler_view);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
            linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            filterList.setLayoutManager(linearLayoutManager);
            filterList.setAdapter(adjuster);
            filterList.setItemAnimator(new DefaultItemAnimator());

            LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(context);
            linearLayoutManager2.setOrientation(LinearLayoutManager.HORIZONTAL);
            toolList.setLayoutManager(linearLayoutManager2);
            toolList.setAdapter(colorAdapter);
            toolList.setItemAnimator(new DefaultItemAnimator());

            hintText = (TextView) findViewById(R.id.beauty_button_landmark_edit);
            hintText.bringToFront();
            hintText.setVisibility(View.INVISIBLE);

            findViewById(R.id.beauty_button_save_reset).bringToFront();
            View compareView = findViewById(R.id.beauty_button_compare);
            compareView.bringToFront();
            // holding the compare button shows the original image
            compareView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.setPressed(true);
                        canvasView.previewEnabled = true;
                        canvasView.invalidate();
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.setPressed(false);
                        canvasView.previewEnabled = false;
                        // On release, the preview is rebuilt only when the effect fragment reports
                        // no modified settings. Otherwise the invalidate shows the current preview
                        // as it is.
                        if (!effectFragment.getFilterSettings().isModified()) {
                            canvasView.refreshPreview();
                        }
                        canvasView.invalidate();
                    }

                    // Returning true consumes ACTION_DOWN. Without it this view would not receive
                    // the matching ACTION_UP, and the original image would stay shown.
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
        super.onSaveInstanceState(savedInstanceState);
        // These keys are read back in onCreate, and the two lists must stay in step. canvasView is
        // assumed non-null here.
        savedInstanceState.putIntArray("faceLandmarks", landmarkPoints);
        savedInstanceState.putIntArray("faceRect", faceRect);
        savedInstanceState.putBoolean("isFaceDetecting", busy);
        savedInstanceState.putBoolean("isAcneDetecting", acneRunning);
        savedInstanceState.putBoolean("isSmoothDetecting", filterEnabled);
        savedInstanceState.putBoolean("isBeautyDetecting", autoRunning);
        savedInstanceState.putInt("selectedFilterIndex", colorIndex);
        savedInstanceState.putBoolean("isDrawedLeft", canvasView.editState.hasChanges);
        savedInstanceState.putBoolean("isDrawedRgiht", canvasView.editState.hasErase);
        savedInstanceState.putInt("savedFilterIndex", canvasView.editState.stepCount);
        savedInstanceState.putBoolean("isFirstTime", canvasView.isInitialized);
    }


    /**
     * Builds the slim panel's adapter and replaces colorAdapter. The selected position is stored
     * in activeIndex.
     */
    public void initSlimPanel() {

        colorAdapter = new ColorAdapter(BeautyFilters.SLIM, new ColorAdapter.ColorClickListener() {
            @Override
            public void onColorClicked(int position) {
                canvasView.refreshPreview();
                canvasView.invalidate();
            }
        }, 100, false);

        colorAdapter.setSelectListener(new ColorAdapter.ColorSelectListener() {
            @Override
            public void onColorSelected(int position) {
                activeIndex = position;
                // Follows the same two-step pattern: initLayers may set pathsReady, and then the
                // second check starts FaceTask in the same call.
                if (!busy && !canvasView.pathsReady) {
                    canvasView.initLayers();
                }
                if (!busy && canvasView.pathsReady) {
                    new FaceTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            }
        });
    }

    /**
     * Builds the lip panel's adapter and replaces colorAdapter. The selected position is stored
     * in brushIndex.
     */
    public void loadLipColors() {
        colorAdapter = new ColorAdapter(BeautyFilters.brushColors, new ColorAdapter.ColorClickListener() {
            @Override
            public void onColorClicked(int position) {
                canvasView.refreshPreview();
                canvasView.invalidate();
            }
        }, 100, false);

        colorAdapter.setSelectListener(new ColorAdapter.ColorSelectListener() {
            @Override
            public void onColorSelected(int position) {
                brushIndex = position;
                // Follows the same two-step pattern: prepareBlush may set the view's autoRunning,
                // and then the second check starts LipColorTask in the same call.
                if (!busy && !canvasView.autoRunning) {
                    canvasView.prepareBlush();
                }
                if (!busy && canvasView.autoRunning) {
                    new LipColorTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            }
        });
    }

    /**
     * Readies the auto panel the way every other tool readies its own: the default view mode and
     * the landmark hint hidden.
     */
    void prepareAutoPanel() {
        setViewMode(defaultIndex);
        hintText.setVisibility(View.INVISIBLE);
    }

    /**
     * Creates the filter strip's adapter. It also makes sure the preview bitmap and
     * EffectFragment's shared resources exist before any filter is applied.
     */
    public void initFilterPanel() {

        // A mutable ARGB_8888 copy, so edits drawn into the preview leave sourceBitmap untouched.
        if (canvasView.previewBitmap == null) {
            canvasView.previewBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }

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

        // Only the first 33 filter ids are shown. arraycopy throws IndexOutOfBoundsException if
        // EffectConstants.filterIds holds fewer than 33.
        int[] m = new int[33];

        System.arraycopy(EffectConstants.filterIds, 0, m, 0, 33);

        adjuster = new FilterAdapter(
                m,
                clickListener,
                R.color.lib_footer_second_bg,
                R.color.lib_footer_button_color_pressed,
                100,
                false);

        adjuster.setSelectListener(new FilterAdapter.FilterSelectListener() {
            @Override
            public void onFilterSelected(int position) {
                // Only the index is recorded here. It is saved under "selectedFilterIndex" so the
                // choice survives recreation.
                colorIndex = position;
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

        // A default request with no extra targeting.
        AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);

    }
	Animation effectAnimation;
	private TextView acneLabel;

    public class BeautyView extends View {
		com.elvalia.lyrebirdlibrary.FaceLandmarkData effectData;
		Bitmap autoBeautyBitmap, overlayBitmap;
		Bitmap blurBitmap, blurBitmap2, eyeBitmapLeft, eyeBitmapRight,
				acneBitmap, blushMask;
		Canvas drawCanvas;
		Rect bounds;
		Bitmap layerBitmap;
		int[] pixelBuffer;
		int brushSize = 20, brushRadius;
        /** A fourth copy of the photo, which the effect fragment's results are drawn into. */
        Bitmap effectBitmap;
        Canvas effectCanvas;
        /** Manual acne brushing: in ACNE, touches clean spots instead of panning. */
        boolean manualMode;
        /** Set at the end of buildBlurMask, once the blush masks exist. */
        boolean skinReady;
        /** Set by initPaints, once the brush and loupe paints exist. */
        boolean brushInitialized;
        /** The blush masks: buildBlurMask builds them, SkinTask paints through them. */
        Path mainPath, secondPath;
        Rect leftMaskRect, rightMaskRect;
        int[] leftMaskPixels, rightMaskPixels;
        Bitmap rightMaskBitmap;
        Canvas rightMaskCanvas;
        Paint leftColorPaint, leftBlendPaint;
        /** SLIM's two anchors, moved toward each other by updateEyePoints. */
        FloatPoint leftAnchor, rightAnchor;
        /** The working effect parameters; editState keeps the committed set. */
        int[] parameters;
        /** Set to apply filters on a background task rather than inline. */
        boolean asyncFilter;
        Paint basePaint = new Paint();
        Paint strokePaint;
        Paint circlePaint;
        Paint drawPaint;
        Paint pointPaint;
        Paint landmarkPaint;
        Bitmap defaultBitmap;

        Canvas defaultCanvas;

        Bitmap skinBitmap;

        Canvas blurCanvas = new Canvas();

        Canvas workCanvas;

        Bitmap workBitmap;

        Bitmap maskBitmap; //蒙板层

        Canvas maskCanvas;

        Paint maskPaint;
        List<com.elvalia.beautylib.Landmark> faceLandmarks;
        List<com.elvalia.beautylib.Landmark> browLandmarks;
        List<com.elvalia.beautylib.Landmark> tempPoints;
        List<com.elvalia.beautylib.Landmark> leftEyeLandmarks;
        List<com.elvalia.beautylib.Landmark> rightEyeLandmarks;
        List<com.elvalia.beautylib.Landmark> lipPoints;
        List<com.elvalia.beautylib.Landmark> blushPoints;
        Path browPath;
        Path eyeShadowPath;
        Path eyeContourPath;
        Path contourPath;
        Path rightContourPath;
        Path eyeColorPath;
        Path eyebagPath;
        Path leftLensPath;
        Path lensPath;
        Path faceContourPath;
        Path blushPath;
        Path blushPath2;
        Path mouthPath;
        Path lipPath;
        Bitmap eyeColorTarget;
        Bitmap eyeColorBitmap;
        Bitmap lipBitmap;
        Bitmap highlightBitmap;
        Rect lipRect;
        Rect eyeShadowRect;
        Rect blushRect;
        Rect leftEyeRect;
        Rect rightEyeRect;
        Rect leftEyeRegion;
        Rect rightEyeRegion;
        Rect blushSourceRect;
        Rect lipSourceRect;
        Rect eyeColorRect;
        Paint blurPaint2;
        Paint eraserPaint;
        Paint overlayPaint;
        Paint maskPaint2;
        Paint edgePaint;
        Paint blurPaint;
        Paint lipPaint;
        Paint fillPaint;
        Paint fillPaint2;
        Canvas lipCanvas;
        Path mouthContourPath;
        Path lipContourPath;

        private ScaleGestureDetector scaleDetector;
        float minScale = 0.1f;
        float touchDownX;
        float touchDownY;

        Rect cropRect;

        Runnable pendingAction;
        int scrollStep = 0;

        Rect visibleRect;
        int scrollDelay = 15;
        int imageWidth;
        int imageHeight;
        int beautyLevel;
        int[] pixels;
        int[] maskPixels;
        int[] lipPixels;
        int[] eyePixels;
        boolean isProcessing = false;
        boolean previewEnabled = false;
        boolean isInitialized = true;
        boolean drawEnabled = true;
        boolean hasOverlay = false;
        private int activePointerId = 1;
        RectF viewRect = new RectF();
        float[] matrixValues = new float[9];
        Matrix viewMatrix;
        RectF imageRect = new RectF();
        PointF centerPoint = new PointF();
        float[] mapPoints = new float[2];
        Matrix previewMatrix;
        Bitmap leftMaskBitmap; //左眼蒙版
        Rect maskRect;
        public Bitmap previewBitmap;
        Canvas previewCanvas;
        Bitmap originalBitmap; //待编辑图像
        Canvas originalCanvas;
        EditState editState = new EditState();
        LinkedHashSet<BitmapBuffer> strokes; //记录画笔绘制的痕迹的bitmap
        SparseArray<FaceRegion> markersById;
        SparseArray<FaceRegion> sparseRegions;
        HashSet<FaceRegion> pendingMarkers;
        HashSet<FaceRegion> activeMarkers;
        com.elvalia.beautylib.FieldWarpFilter warpFilter;
        FloatPoint startPoint;
        FloatPoint endPoint;
        Point lastPoint;
        Point touchPoint;
        int offsetX = 0;
        int offsetY = 0;
        boolean isLipReady;
        boolean acneRunning;
        boolean hasChanges;
        boolean pathsReady;
        boolean isBrowReady;
        boolean isFaceReady;
        boolean isResetDone;
        boolean isEyeShadowReady;
        boolean isEyeRegionReady;
        boolean isMaskReady;
        RectF sourceRect;
        RectF mappedRect;
        Rect visibleRect2;
        int loupeRadius;
        Rect eyeLeftRect;
        Bitmap brushBitmap;
        Canvas brushCanvas;
        Rect brushRect;
        Rect controlRect;

        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float[] focusPoint = {detector.getFocusX(), detector.getFocusY()};
                // The per-event factor is clamped to 0.1 to 5.0 so one noisy gesture event cannot
                // make a huge jump.
                float scaleFactor = Math.max(0.1f, Math.min(detector.getScaleFactor(), 5.0f));
                viewMatrix.postScale(scaleFactor, scaleFactor, focusPoint[0], focusPoint[1]);
                viewMatrix.getValues(matrixValues);
                // matrixValues[0] is the x scale; this holds only while viewMatrix has no rotation
                // or skew, which the shown code never adds.
                float currentScale = matrixValues[0];
                // minScale is the fit-to-view scale set by updateScale, so zooming out stops once
                // the whole image fits; the ratio post-scale around the same focus point restores
                // exactly minScale.
                if (currentScale < minScale) {
                    float scaleRatio = minScale / currentScale;
                    viewMatrix.postScale(scaleRatio, scaleRatio, focusPoint[0], focusPoint[1]);
                }
                invalidate();
                return true;
            }
        }

        /**
         * sourceBitmap must be set on the activity before this view is built, or the copies below
         * fail; three independent mutable ARGB_8888 copies back the work, preview and original
         * canvases.
         */
        public BeautyView(Context context) {
            super(context);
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
            previewMatrix = new Matrix();
            savedMatrix = new Matrix();
            scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            fillPaint = new Paint();
            fillPaint2 = new Paint();
            faceLandmarks = new ArrayList<>();
            browLandmarks = new ArrayList<>();
            tempPoints = new ArrayList<>();
            leftEyeLandmarks = new ArrayList<>();
            rightEyeLandmarks = new ArrayList<>();
            lipPoints = new ArrayList<>();
            blushPoints = new ArrayList<>();
            isLipReady = false;
            acneRunning = false;
            hasChanges = false;
            pathsReady = false;
            isBrowReady = false;
            isFaceReady = false;
            isResetDone = false;
            isEyeShadowReady = false;
            isEyeRegionReady = false;
            isMaskReady = false;
            pointPaint = new Paint();
            pointPaint.setColor(-1);
            pointPaint.setStrokeWidth(3.0f);
            pointPaint.setStyle(Paint.Style.FILL);
            pointPaint.setAntiAlias(true);
            landmarkPaint = new Paint(1);
            // Paint(1) turns on anti-aliasing; the colour int keeps its alpha in the top byte, so
            // this fill is partly transparent.
            landmarkPaint.setColor(2147450704);
            landmarkPaint.setStyle(Paint.Style.FILL);
            strokePaint = new Paint();
            strokePaint.setAntiAlias(true);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(1.0f);
            strokePaint.setColor(-16777216);
        }

        private void updateScale(int width, int height) {
            // Zero or negative sizes come before layout; returning keeps viewMatrix unchanged and
            // avoids a division producing a zero or infinite scale.
            if (width <= 0 || height <= 0) {
                return;
            }
            float bitmapWidth = sourceBitmap.getWidth();
            float bitmapHeight = sourceBitmap.getHeight();
            // Fit-inside scale: with a 1000x500 view and a 2000x2000 bitmap, scale is min(0.5,
            // 0.25) = 0.25, and the image is centred with dx = (1000 - 500) / 2 = 250, dy = 0.
            float scale = Math.min(width / bitmapWidth, height / bitmapHeight);
            minScale = scale;
            float dx = (width - (scale * bitmapWidth)) / 2.0f;
            float dy = (height - (bitmapHeight * scale)) / 2.0f;
            // A fresh matrix is built on every size change, so any earlier pinch zoom is
            // discarded.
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
            // The loupe alternates between two target rects: visibleRect and eyeLeftRect. A touch
            // inside the rect currently in use moves the loupe to the other one, so the finger
            // never hides the magnified area; with neither flag set it starts in visibleRect.
            if (visibleRect.contains(x, y) && editState.hasChanges) {
                editState.hasChanges = false;
                editState.hasErase = true;
            } else {
                if (eyeLeftRect.contains(x, y) && editState.hasErase) {
                    editState.hasChanges = true;
                    editState.hasErase = false;
                } else if (editState.hasChanges) {
                    // Keeps the current corner when the touch is outside the corner in use; both
                    // flags are rewritten so exactly one of them is true afterwards.
                    editState.hasChanges = true;
                    editState.hasErase = false;
                } else if (editState.hasErase) {
                    editState.hasChanges = false;
                    editState.hasErase = true;
                } else {
                    editState.hasChanges = true;
                    editState.hasErase = false;
                }
            }

            // The source square is 2 * loupeRadius wide and starts loupeRadius before the touch,
            // clamped at 0; with loupeRadius 50 and x 30, startX is 0 and endX 100.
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
            // The square is in view coordinates, so the inverse of viewMatrix maps it into bitmap
            // pixels before it is used as a drawBitmap source rect.
            viewMatrix.invert(previewMatrix);
            previewMatrix.mapRect(mappedRect, sourceRect);

            // The mapped square is shifted rather than cropped at each bitmap edge, so its size
            // and the loupe magnification stay constant near borders; mappedRect.left -10 with
            // right 90 becomes 0 to 100.
            if (mappedRect.left < 0.0f) {
                mappedRect.right -= mappedRect.left;
                mappedRect.left = 0.0f;
            }
            if (mappedRect.top < 0.0f) {
                mappedRect.bottom -= mappedRect.top;
                mappedRect.top = 0.0f;
            }
            // The right and bottom shifts run after the left and top ones, so a square larger than
            // the bitmap ends clamped to the far edge and its left or top may go negative again.
            if (mappedRect.right > sourceBitmap.getWidth()) {
                mappedRect.left -= mappedRect.right - sourceBitmap.getWidth();
                mappedRect.right = sourceBitmap.getWidth();
            }
            if (mappedRect.bottom > sourceBitmap.getHeight()) {
                mappedRect.top -= mappedRect.bottom - sourceBitmap.getHeight();
                mappedRect.bottom = sourceBitmap.getHeight();
            }

            mappedRect.round(visibleRect2);
            // Draws from workBitmap, so the loupe shows the edited image rather than sourceBitmap.
            if (editState.hasChanges) {
                canvas.drawBitmap(workBitmap, visibleRect2, visibleRect, basePaint);
            } else {
                canvas.drawBitmap(workBitmap, visibleRect2, eyeLeftRect, basePaint);
            }
        }

        private void fillLeftWarp(com.elvalia.beautylib.FieldWarpFilter filter) {
            // Both eye lists must be non-empty or the filter is left untouched; the indexes below
            // further need at least six landmarks per eye, which this check does not ensure.
            if (leftEyeLandmarks == null || leftEyeLandmarks.size() == 0
                    || rightEyeLandmarks == null || rightEyeLandmarks.size() == 0) {
                return;
            }
            // Entries 0, 5, 7 and 12 stay null here, while fillRightWarp fills all 14 slots; the
            // filter receives the array with those gaps.
            FieldWarpFilter.ControlPoint[] targetPoints = new FieldWarpFilter.ControlPoint[14];

            // Every control point is shifted by bounds.left and bounds.top, so the warp works in
            // coordinates local to the bounds crop, not the full image.
            targetPoints[1] = new FieldWarpFilter.ControlPoint(
                    (int) leftEyeLandmarks.get(1).getPoint().x - bounds.left,
                    (int) leftEyeLandmarks.get(1).getPoint().y - bounds.top,
                    (int) leftEyeLandmarks.get(2).getPoint().x - bounds.left,
                    (int) leftEyeLandmarks.get(2).getPoint().y - bounds.top);

            targetPoints[2] = new FieldWarpFilter.ControlPoint(
                    (int) leftEyeLandmarks.get(2).getPoint().x - bounds.left,
                    (int) leftEyeLandmarks.get(2).getPoint().y - bounds.top,
                    (int) leftEyeLandmarks.get(3).getPoint().x - bounds.left,
                    (int) leftEyeLandmarks.get(3).getPoint().y - bounds.top);
            targetPoints[3] = new FieldWarpFilter.ControlPoint(
                    (int) leftEyeLandmarks.get(3).getPoint().x - bounds.left,
                    (int) leftEyeLandmarks.get(3).getPoint().y - bounds.top,
                    (int) leftEyeLandmarks.get(4).getPoint().x - bounds.left,
                    (int) leftEyeLandmarks.get(4).getPoint().y - bounds.top);
            targetPoints[4] = new FieldWarpFilter.ControlPoint(
                    (int) leftEyeLandmarks.get(4).getPoint().x - bounds.left,
                    (int) leftEyeLandmarks.get(4).getPoint().y - bounds.top,
                    (int) leftEyeLandmarks.get(5).getPoint().x - bounds.left,
                    (int) leftEyeLandmarks.get(5).getPoint().y - bounds.top);
            // The two vertical lines at the left and right edges of bounds pin the borders so the
            // warp stays inside the crop.
            targetPoints[6] = new FieldWarpFilter.ControlPoint(0, 0, 0, bounds.height());
            targetPoints[8] = new FieldWarpFilter.ControlPoint(
                    (int) rightEyeLandmarks.get(1).getPoint().x - bounds.left,
                    (int) rightEyeLandmarks.get(1).getPoint().y - bounds.top,
                    (int) rightEyeLandmarks.get(2).getPoint().x - bounds.left,
                    (int) rightEyeLandmarks.get(2).getPoint().y - bounds.top);
            targetPoints[9] = new FieldWarpFilter.ControlPoint(
                    (int) rightEyeLandmarks.get(2).getPoint().x - bounds.left,
                    (int) rightEyeLandmarks.get(2).getPoint().y - bounds.top,
                    (int) rightEyeLandmarks.get(3).getPoint().x - bounds.left,
                    (int) rightEyeLandmarks.get(3).getPoint().y - bounds.top);
            targetPoints[10] = new FieldWarpFilter.ControlPoint(
                    (int) rightEyeLandmarks.get(3).getPoint().x - bounds.left,
                    (int) rightEyeLandmarks.get(3).getPoint().y - bounds.top,
                    (int) rightEyeLandmarks.get(4).getPoint().x - bounds.left,
                    (int) rightEyeLandmarks.get(4).getPoint().y - bounds.top);
            targetPoints[11] = new FieldWarpFilter.ControlPoint(
                    (int) rightEyeLandmarks.get(4).getPoint().x - bounds.left,
                    (int) rightEyeLandmarks.get(4).getPoint().y - bounds.top,
                    (int) rightEyeLandmarks.get(5).getPoint().x - bounds.left,
                    (int) rightEyeLandmarks.get(5).getPoint().y - bounds.top);
            targetPoints[13] = new FieldWarpFilter.ControlPoint(bounds.width(), 0, bounds.width(), bounds.height());

            filter.setTargetPoints(targetPoints);
        }

        private void fillRightWarp(com.elvalia.beautylib.FieldWarpFilter filter) {
            if (leftEyeLandmarks == null || leftEyeLandmarks.size() == 0
                    || rightEyeLandmarks == null || rightEyeLandmarks.size() == 0) {
                return;
            }

            // Each eye gives six segments joining landmark i to i+1, the last wrapping 5 to 0 to
            // close the outline; the order here must match the target array index for index.
            FieldWarpFilter.ControlPoint[] sourcePoints = new FieldWarpFilter.ControlPoint[]{
                    new FieldWarpFilter.ControlPoint(
                            (int) leftEyeLandmarks.get(0).getPoint().x - bounds.left,
                            (int) leftEyeLandmarks.get(0).getPoint().y - bounds.top,
                            (int) leftEyeLandmarks.get(1).getPoint().x - bounds.left,
                            (int) leftEyeLandmarks.get(1).getPoint().y - bounds.top),
                    new FieldWarpFilter.ControlPoint(
                            (int) leftEyeLandmarks.get(1).getPoint().x - bounds.left,
                            (int) leftEyeLandmarks.get(1).getPoint().y - bounds.top,
                            (int) leftEyeLandmarks.get(2).getPoint().x - bounds.left,
                            (int) leftEyeLandmarks.get(2).getPoint().y - bounds.top),
                    new FieldWarpFilter.ControlPoint(
                            (int) leftEyeLandmarks.get(2).getPoint().x - bounds.left,
                            (int) leftEyeLandmarks.get(2).getPoint().y - bounds.top,
                            (int) leftEyeLandmarks.get(3).getPoint().x - bounds.left,
                            (int) leftEyeLandmarks.get(3).getPoint().y - bounds.top),
                    new FieldWarpFilter.ControlPoint(
                            (int) leftEyeLandmarks.get(3).getPoint().x - bounds.left,
                            (int) leftEyeLandmarks.get(3).getPoint().y - bounds.top,
                            (int) leftEyeLandmarks.get(4).getPoint().x - bounds.left,
                            (int) leftEyeLandmarks.get(4).getPoint().y - bounds.top),
                    new FieldWarpFilter.ControlPoint(
                            (int) leftEyeLandmarks.get(4).getPoint().x - bounds.left,
                            (int) leftEyeLandmarks.get(4).getPoint().y - bounds.top,
                            (int) leftEyeLandmarks.get(5).getPoint().x - bounds.left,
                            (int) leftEyeLandmarks.get(5).getPoint().y - bounds.top),
                    new FieldWarpFilter.ControlPoint(
                            (int) leftEyeLandmarks.get(5).getPoint().x - bounds.left,
                            (int) leftEyeLandmarks.get(5).getPoint().y - bounds.top,
                            (int) leftEyeLandmarks.get(0).getPoint().x - bounds.left,
                            (int) leftEyeLandmarks.get(0).getPoint().y - bounds.top),
                    new FieldWarpFilter.ControlPoint(0, 0, 0, bounds.height()),
                    new FieldWarpFilter.ControlPoint(
                            (int) rightEyeLandmarks.get(0).getPoint().x - bounds.left,
                            (int) rightEyeLandmarks.get(0).getPoint().y - bounds.top,
                            (int) rightEyeLandmarks.get(1).getPoint().x - bounds.left,
                            (int) rightEyeLandmarks.get(1).getPoint().y - bounds.top),
                    new FieldWarpFilter.ControlPoint(
                            (int) rightEyeLandmarks.get(1).getPoint().x - bounds.left,
                            (int) rightEyeLandmarks.get(1).getPoint().y - bounds.top,
                            (int) rightEyeLandmarks.get(2).getPoint().x - bounds.left,
                            (int) rightEyeLandmarks.get(2).getPoint().y - bounds.top),
                    new FieldWarpFilter.ControlPoint(
                            (int) rightEyeLandmarks.get(2).getPoint().x - bounds.left,
                            (int) rightEyeLandmarks.get(2).getPoint().y - bounds.top,
                            (int) rightEyeLandmarks.get(3).getPoint().x - bounds.left,
                            (int) rightEyeLandmarks.get(3).getPoint().y - bounds.top),
                    new FieldWarpFilter.ControlPoint(
                            (int) rightEyeLandmarks.get(3).getPoint().x - bounds.left,
                            (int) rightEyeLandmarks.get(3).getPoint().y - bounds.top,
                            (int) rightEyeLandmarks.get(4).getPoint().x - bounds.left,
                            (int) rightEyeLandmarks.get(4).getPoint().y - bounds.top),
                    new FieldWarpFilter.ControlPoint(
                            (int) rightEyeLandmarks.get(4).getPoint().x - bounds.left,
                            (int) rightEyeLandmarks.get(4).getPoint().y - bounds.top,
                            (int) rightEyeLandmarks.get(5).getPoint().x - bounds.left,
                            (int) rightEyeLandmarks.get(5).getPoint().y - bounds.top),
                    new FieldWarpFilter.ControlPoint(
                            (int) rightEyeLandmarks.get(5).getPoint().x - bounds.left,
                            (int) rightEyeLandmarks.get(5).getPoint().y - bounds.top,
                            (int) rightEyeLandmarks.get(0).getPoint().x - bounds.left,
                            (int) rightEyeLandmarks.get(0).getPoint().y - bounds.top),
                    new FieldWarpFilter.ControlPoint(bounds.width(), 0, bounds.width(), bounds.height()),
            };

            filter.setSourcePoints(sourcePoints);
        }

        // ==================== Buffer Retrieval Methods ====================
        // These methods read pre-computed image bitmaps from memory-mapped
        // temporary files, using RandomAccessFile for disk-backed storage.

        private void getAcneBitmapFromBuffer() {
            // The byte count mapped is getRowBytes() * height, which must equal the RGB_565 size
            // written into detail.tmp by the producer of that file; a shorter file is grown by the
            // READ_WRITE mapping.
            acneBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.RGB_565);
            try {
                RandomAccessFile bufferFile = new RandomAccessFile(
                        new File(Environment.getExternalStorageDirectory()
                                + BeautyActivity.this.getString(drarerel.makeupcamera.R.string.directory)
                                + "detail.tmp"), "rw");
                FileChannel channel = bufferFile.getChannel();
                MappedByteBuffer buffer = channel.map(
                        FileChannel.MapMode.READ_WRITE, 0L,
                        acneBitmap.getRowBytes() * bounds.height());
                // Any failure is only printed, leaving acneBitmap blank but allocated at the
                // bounds size.
                acneBitmap.copyPixelsFromBuffer(buffer);
                // The channel is closed only on success; an exception leaves the file open.
                channel.close();
                bufferFile.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void getAutoBeautyBitmapFromBuffer() {
            // Both bitmaps are reallocated on every call, so earlier ones are simply replaced.
            autoBeautyBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.RGB_565);
            blurBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.RGB_565);
            try {
                RandomAccessFile detailFile = new RandomAccessFile(
                        new File(Environment.getExternalStorageDirectory()
                                + BeautyActivity.this.getString(drarerel.makeupcamera.R.string.directory)
                                + "dtlSmth.tmp"), "rw");
                MappedByteBuffer detailBuffer = detailFile.getChannel().map(
                        FileChannel.MapMode.READ_WRITE, 0L,
                        autoBeautyBitmap.getRowBytes() * bounds.height());
                autoBeautyBitmap.copyPixelsFromBuffer(detailBuffer);
                detailFile.close();

                RandomAccessFile blurFile = new RandomAccessFile(
                        new File(Environment.getExternalStorageDirectory()
                                + BeautyActivity.this.getString(drarerel.makeupcamera.R.string.directory)
                                + "dstSmth.tmp"), "rw");
                FileChannel blurChannel = blurFile.getChannel();
                MappedByteBuffer blurBuffer = blurChannel.map(
                        FileChannel.MapMode.READ_WRITE, 0L,
                        blurBitmap.getRowBytes() * bounds.height());
                blurBitmap.copyPixelsFromBuffer(blurBuffer);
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
                // empty file and no earlier bitmap, overlayBitmap stays null and the mapping below
                // throws into the catch.
                if (detailFile.length() != 0L && (overlayBitmap == null || overlayBitmap.isRecycled())) {
                    overlayBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.RGB_565);
                }
                // An existing overlayBitmap is reused, so bounds must still have the size it was
                // created with or the copy reads the wrong amount.
                RandomAccessFile detailRaf = new RandomAccessFile(detailFile, "rw");
                MappedByteBuffer detailBuffer = detailRaf.getChannel().map(
                        FileChannel.MapMode.READ_WRITE, 0L,
                        overlayBitmap.getRowBytes() * bounds.height());
                overlayBitmap.copyPixelsFromBuffer(detailBuffer);
                detailRaf.close();

                File blurFile = new File(Environment.getExternalStorageDirectory()
                        + BeautyActivity.this.getString(drarerel.makeupcamera.R.string.directory)
                        + "dstSkin.tmp");
                // Same reuse rule as the detail file: a bitmap is only created when dstSkin.tmp
                // has content and none is live.
                if (blurFile.length() != 0L && (blurBitmap2 == null || blurBitmap2.isRecycled())) {
                    blurBitmap2 = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.RGB_565);
                }
                RandomAccessFile blurRaf = new RandomAccessFile(blurFile, "rw");
                FileChannel blurChannel = blurRaf.getChannel();
                MappedByteBuffer blurBuffer = blurChannel.map(
                        FileChannel.MapMode.READ_WRITE, 0L,
                        blurBitmap2.getRowBytes() * bounds.height());
                blurBitmap2.copyPixelsFromBuffer(blurBuffer);
                blurChannel.close();
                blurRaf.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void applySmoothing() {
            // Blends the smoothed and detail layers into workCanvas over bounds, weighted by
            // beautyLevel, starting from the committed image as renderBase does.
            workCanvas.drawBitmap(originalBitmap, 0, 0, basePaint);
            com.elvalia.beautylib.BeautyFilters.blendSmoothing(
                    workCanvas, blurBitmap, autoBeautyBitmap, bounds, beautyLevel, overlayPaint);
        }

        public class FloatPoint {
            float x;
            float y;

            FloatPoint(float px, float py) {
                x = px;
                y = py;
            }
        }

        private class EditState {
            public List<com.elvalia.beautylib.Landmark> strokePoints = new ArrayList<>();
            public boolean hasChanges = false;
            public boolean hasErase = false;
            public List<com.elvalia.beautylib.Landmark> eraseSegments = new ArrayList<>();
            public Point lastTouch = new Point();
            public List<com.elvalia.beautylib.Landmark> blushStrokes = new ArrayList<>();
            public int startIndex = 0;
            public int endIndex = 0;
            public int moveCount = 0;
            public int teethCount = 0;
            public int height = 0;
            public int blushCount = 0;
            public List<com.elvalia.beautylib.Landmark> eyePoints = new ArrayList<>();
            public Point firstPoint = new Point();
            public int stepCount = 0;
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
                stepCount = 0;
                hasChanges = false;
                hasErase = false;
                eraseSegments.clear();
                eyePoints.clear();
                blushStrokes.clear();
                strokePoints.clear();
            }
        }

        /**
         * Holds a bitmap together with the offset where it belongs in the image.
         */
        private class BitmapBuffer {
            Bitmap bitmap;
            int bufferX;
            int bufferY;
        }
        Bitmap baseBitmap;
        Bitmap blendedBitmap;//混合层

        boolean animating = false;
        int brushRadius2 = 20;
        Canvas layerCanvas;

        Path topLeftPath;
        Path topRightPath;
        Path bottomRightPath;
        Path bottomLeftPath;
        int[] brushPixels;
        Canvas leftMaskCanvas;

        boolean autoRunning;
        Rect regionRect;

        class FloatPoint2 {
            float left;
            float sourceY;
            float pointX;
            float bottom;

            @Override
            public String toString() {
                return pointX + ", " + bottom;
            }
        }

        //创建局部编辑图层及轮廓路径
        public void initLayers() {
            if (blendedBitmap != null) //释放原有BlendedBitmap
                blendedBitmap.recycle();
            // A zero-area bounds cannot back a bitmap; createBitmap would throw. The product check
            // also guards against an int overflow that turns negative.
            if (bounds == null || bounds.width() == 0 || bounds.height() == 0 || bounds.width()*bounds.height()<=0)
                return;
            blendedBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
            if (blendedBitmap == null  || blendedBitmap.isRecycled())
                return;
            layerCanvas  = new Canvas(blendedBitmap);
            //覆盖整个局部区域的Path
            blushPath2 = new Path();
            blushPath2.moveTo(bounds.width() * 0, bounds.height() * 0);
            blushPath2.lineTo(bounds.width() * 1, bounds.height() * 0);
            blushPath2.lineTo(bounds.width() * 1, bounds.height() * 1);
            blushPath2.lineTo(bounds.width() * 0, bounds.height() * 1);
            blushPath2.lineTo(bounds.width() * 0, bounds.height() * 0);
            blushPath2.close();

            blurPaint2 = new Paint();
            // Blur radius scales with the region, for example 60 px for a 360 px wide bounds.
            blurPaint2.setMaskFilter(new BlurMaskFilter(bounds.width() / 6, BlurMaskFilter.Blur.NORMAL));
            //初始化像素
            if(pixels == null)
                pixels = new int[bounds.width() * bounds.height()];

            drawPaint = new Paint();
            //如果面部轮廓 坐标点缺少，直接返回
            if (faceLandmarks == null || faceLandmarks.size() == 0)
                return;
            faceContourPath = BeautyFilters.buildPath(faceLandmarks);
            if (browLandmarks == null || browLandmarks.size() == 0)
                return;
            eyeContourPath = BeautyFilters.buildPath(browLandmarks);

            if (blushPoints == null || blushPoints.size() == 0)
                return;
            eyebagPath = BeautyFilters.buildPath(blushPoints);

            // Four corner triangles in region-local coordinates cut away the region's corners: top
            // left spans a third of the width, top right starts at 66%, and the bottom two span
            // half the width.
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


            // Landmark paths are in image coordinates. Shifting them by bounds makes them line up
            // with blendedBitmap, which starts at bounds' top-left.
            faceContourPath.offset(-bounds.left, -bounds.top);
            eyeContourPath.offset(-bounds.left, -bounds.top);

            eyebagPath.offset(-bounds.left, -bounds.top);
            pathsReady = true;
        }

        //绘制画笔笔画及滤镜效果
        private void drawStrokes() {
            // Both layers are created lazily from originalBitmap, so a recycled layer is rebuilt
            // from the unedited image.
            if (baseBitmap == null || baseBitmap.isRecycled())
                baseBitmap = canvasView.originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (maskBitmap == null || maskBitmap.isRecycled())
                maskBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (baseBitmap == null || baseBitmap.isRecycled())
                return;
            workCanvas.drawBitmap(baseBitmap, 0, 0, basePaint);
            // The filter is applied to the whole working image first. Each stroke is then filtered
            // again on its own copy and drawn over it.
            EffectFragment.applyFilter(editState.stepCount, workBitmap);
            if (maskBitmap == null || maskBitmap.isRecycled())
                return;
            Canvas maskCanvas = new Canvas(maskBitmap);
            for (BitmapBuffer bb : strokes) {
                //1.绘制画笔笔画到maskCanvas
                maskCanvas.drawBitmap(bb.bitmap, bb.bufferX, bb.bufferY, null);
                //2.绘制滤镜
                Bitmap image = bb.bitmap.copy(Bitmap.Config.ARGB_8888, true);
                EffectFragment.applyFilter(editState.stepCount, image);
                //3.显示滤镜特效画笔到workCanvas
                workCanvas.drawBitmap(image, bb.bufferX, bb.bufferY, null);
                image.recycle();
            }
            //初始化maskBitmap
            if (strokes.size() == 0)
                maskCanvas.drawBitmap(baseBitmap, 0, 0, null);
            //绘制标记点
            for (FaceRegion region :activeMarkers) {
                // brightLevel is used as the circle's y coordinate; the constructor stores the y
                // argument there.
                workCanvas.drawCircle(region.centerX, region.brightLevel, region.radius, circlePaint);
            }
        }

        //绘制祛痘蒙版图层及笔画，并同步到baseBitmap与maskBitmap
        private void renderSkin() {
            if (baseBitmap == null || baseBitmap.isRecycled())
                baseBitmap = canvasView.originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (maskBitmap == null || maskBitmap.isRecycled())
                maskBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            //空值判断
            if (baseBitmap == null || baseBitmap.isRecycled())
                return;
            workCanvas.drawBitmap(baseBitmap, 0, 0, basePaint);
            //绘制蒙版图层
            BeautyFilters.drawMaskLayer(workCanvas, originalBitmap, acneBitmap, bounds, beautyLevel, fillPaint);

            for (BitmapBuffer bb: strokes) {
                workCanvas.drawBitmap(bb.bitmap, bb.bufferX, bb.bufferY, null);
            }
            //空值判断
            if (baseBitmap == null || baseBitmap.isRecycled())
                return;
            // The result is written back into both baseBitmap and maskBitmap, so the next pass
            // starts from this edited image.
            Canvas units1 = new Canvas(baseBitmap);
            units1.drawBitmap(workBitmap, 0, 0, null);
            //空值判断
            if (maskBitmap == null || maskBitmap.isRecycled())
                return;
            Canvas unts2 = new Canvas(maskBitmap);
            unts2.drawBitmap(workBitmap, 0, 0, null);
        }

        private void renderBase() {
            workCanvas.drawBitmap(originalBitmap, 0, 0, basePaint);
            //beautyLevel不为0时绘制叠加图层
            if (beautyLevel != 0)
                BeautyFilters.blendSmoothing(workCanvas, blurBitmap2, overlayBitmap, bounds, beautyLevel, overlayPaint);
        }

        //渲染滤镜预览
        private void refreshPreview() {
            // While the preview filter is busy, a repeat is requested instead of drawing over a
            // bitmap in use.
            if (effectFragment.getPreviewState().isBusy()) {
                effectFragment.requestPreviewUpdate();
                return;
            }
            previewCanvas.drawBitmap(workBitmap, 0, 0, null);
            EffectFragment.applyFilter(colorIndex, previewBitmap);
        }
        //将图片移回可视区域或居中
        private void centerImage() {
            float dx = 0;
            float dy = 0;
            float sx2;
            imageRect.set(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            //初始化View尺寸
            viewRect.set(0, 0, viewWidth, viewHeight);
            //the image's rect mapped to the viewMatrix
            viewMatrix.mapRect(imageRect);

            // When the image is wider than the view, any gap at the left or right edge is closed.
            // When it is narrower, it is centered; for example, a 200 px image in a 1000 px view
            // at left 0 gives dx 400.
            if (viewWidth < imageRect.width()) {
                if (imageRect.left > viewRect.left) {
                    sx2 = viewRect.left - imageRect.left;
                    dx = sx2;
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
            // A running task is cancelled before it is replaced, so only the newest result lands.
            // The flag lives on the activity, not on the view.
            if (BeautyActivity.this.autoRunning) {
                BeautyActivity.this.autoTask.cancel(true);
            }
            BeautyActivity.this.autoTask = new LoadTask(BeautyActivity.this.canvasView, originalBitmap, "update auto beauty");
            BeautyActivity.this.autoTask.execute(new Void[0]);
        }

        //启动磨皮任务
        private void runSmoothTask() {
            if (BeautyActivity.this.filterEnabled) {
                BeautyActivity.this.smoothTask.cancel(true);
            }
            BeautyActivity.this.smoothTask = new SkinSmoothTask(BeautyActivity.this.canvasView, originalBitmap, "update smooth");
            // The smoothing and acne tasks use the thread pool so they can run next to the serial
            // auto-beauty task.
            BeautyActivity.this.smoothTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }

        //启动祛痘任务
        private void runAcneTask() {
            if (BeautyActivity.this.acneRunning) {
                BeautyActivity.this.acneTask.cancel(true);
            }
            BeautyActivity.this.acneTask = new BitmapExportTask(BeautyActivity.this.canvasView, originalBitmap, "update acne");
            BeautyActivity.this.acneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }

        //分步平移图片的动画
        public void animateTranslate(final float dx, final float dy) {
            // Starting a new animation cancels a pending one, so moves never pile up.
            scrollStep = 0;
            animating = true;
            if (pendingAction != null) {
                removeCallbacks(pendingAction);
            }
            pendingAction = new Runnable() {
                @Override
                public void run() {

                    boolean animationRunning = false;
                    scrollStep++;
                    //每步平移总位移的1/brushRadius2
                    viewMatrix.postTranslate(dx / brushRadius2, dy / brushRadius2);
                    if (scrollStep < brushRadius2) {
                        animationRunning = true;
                    } else {
                        animating = false;
                    }
                    if (animationRunning)
                        postDelayed(this, scrollDelay);
                    postInvalidate();
                }
            };
            post(pendingAction);
        }

        //左右眼睛的蒙版生成
        public void buildBlurMask( int mode) {
            // Blur falls back to 50 px without effectData. Otherwise it is one twelfth of the face
            // width, so a 600 px face gives 50 and a 240 px face gives 20.
            int blurRadius = 50;
            if (effectData != null) {
                blurRadius = effectData.getFaceBounds().width() / 12;
            }
            // Both eye lists must be non-empty, or no masks are built and skinReady stays
            // unchanged. That makes the effectData fallbacks below reachable only for lists filled
            // after this check.
            if (leftEyeLandmarks == null || leftEyeLandmarks.size() == 0 || rightEyeLandmarks == null || rightEyeLandmarks.size() == 0)
                return;
            List<Landmark> v = new ArrayList<Landmark>();
            v.addAll(leftEyeLandmarks);
            List<Landmark> vv = new ArrayList<Landmark>();
            vv.addAll(rightEyeLandmarks);
            if (v.size() == 0 && effectData != null && effectData.getLeftEyePoints().size() != 0)
                v.addAll(effectData.getLeftEyePoints());

            if (v.size() == 0) {
                mainPath = new Path();
            } else {
                // Modes 3 and 4 keep every eye point. Mode 2 drops the first point and mode 1
                // drops both ends before the contour is traced, so the scale pivots below index
                // into the trimmed list.
                if (mode == 3 || mode == 4) {
                    mainPath = BeautyFilters.buildPath(v);
                }
                else if (mode == 2) {
                    v.remove(0);
                    mainPath = BeautyFilters.buildPath(v);
                } else if (mode == 1) {
                    v.remove(0);
                    v.remove(v.size() - 1);
                    mainPath = BeautyFilters.buildPath(v);
                }
            }
            // The bounds include the blur radius so the softened edge is not clipped. The path is
            // then shifted into mask-local coordinates, which the pivot points also use by
            // subtracting leftMaskRect.
            leftMaskRect = BeautyFilters.getPaddedBounds(mainPath, originalBitmap, blurRadius);

            mainPath.offset(-leftMaskRect.left, -leftMaskRect.top);

            if (leftMaskBitmap != null)
                leftMaskBitmap.recycle();
            leftMaskBitmap = Bitmap.createBitmap(leftMaskRect.width(), leftMaskRect.height(), Bitmap.Config.ARGB_8888);
            if (leftMaskBitmap == null || leftMaskBitmap.isRecycled())
                return;

            leftMaskCanvas = new Canvas(leftMaskBitmap);
            leftColorPaint = new Paint();
            leftColorPaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));

            //按模式缩放左眼轮廓
            Matrix mainMovement = new Matrix();
            if (v.size() != 0) {
                // Each mode shrinks the contour by its own factors around a pivot placed between
                // the eye points. Mode 4 needs at least four points and mode 3 at least five after
                // trimming, or get() throws.
                if (mode == 4) {
                    mainMovement.setScale(0.45f, 0.65f, v.get(1).getPoint().x + ((v.get(3).getPoint().x - v.get(1).getPoint().x) / 8.0f) - leftMaskRect.left, v.get(3).getPoint().y + (v.get(1).getPoint().y - v.get(3).getPoint().y) / 4.0f - leftMaskRect.top);
                } else if (mode == 2) {
                    mainMovement.setScale(0.45f, 0.55f, v.get(1).getPoint().x + ((v.get(3).getPoint().x - v.get(1).getPoint().x) / 4.0f) - leftMaskRect.left, v.get(3).getPoint().y + (v.get(1).getPoint().y - v.get(3).getPoint().y) / 2.0f - leftMaskRect.top);
                } else if (mode == 1) {
                    mainMovement.setScale(0.65f, 0.5f, v.get(0).getPoint().x + ((v.get(2).getPoint().x - v.get(0).getPoint().x) / 2.0f) - leftMaskRect.left, v.get(0).getPoint().y - leftMaskRect.top);
                } else if (mode == 3) {
                    mainMovement.setScale(0.45f, 0.55f, v.get(1).getPoint().x + ((v.get(4).getPoint().x - v.get(1).getPoint().x) / 3.0f) - leftMaskRect.left, v.get(1).getPoint().y - leftMaskRect.top);
                }
            }
            // 轮廓变换
            mainPath.transform(mainMovement);

            leftBlendPaint = new Paint();

            leftMaskPixels = new int[leftMaskRect.width() * leftMaskRect.height()];

            //右眼
            if (vv.size() == 0 && effectData != null && effectData.getRightEyePoints().size() != 0) {
                vv.addAll(effectData.getRightEyePoints());
            }

            if (vv.size() == 0) {
                secondPath = new Path();
            }
            else {
                if (mode == 3 || mode == 4) {
                    secondPath = BeautyFilters.buildPath(vv);
                }

                else if (mode == 2) {
                    vv.remove(0);

                    secondPath = BeautyFilters.buildPath(vv);
                }
                else if (mode == 1) {
                    vv.remove(0);
                    vv.remove(vv.size() - 1);

                    secondPath = BeautyFilters.buildPath(vv);
                }
            }

            rightMaskRect = BeautyFilters.getPaddedBounds(secondPath, originalBitmap, blurRadius);
            secondPath.offset(-rightMaskRect.left, -rightMaskRect.top);

            if (rightMaskBitmap != null)
                rightMaskBitmap.recycle();
            rightMaskBitmap = Bitmap.createBitmap(rightMaskRect.width(), rightMaskRect.height(), Bitmap.Config.ARGB_8888);
            if (rightMaskBitmap == null || rightMaskBitmap.isRecycled())
                return;

            rightMaskCanvas = new Canvas(rightMaskBitmap);
            //按模式缩放右眼轮廓
            Matrix secondMovement = new Matrix();
            if (vv.size() != 0) {
                // The right eye mirrors the left one. Its pivot is reached by subtracting along x
                // from point 1 toward point 3, the same fractions as for the left eye.
                if (mode == 4)
                    secondMovement.setScale(0.45f, 0.65f, vv.get(1).getPoint().x - (vv.get(1).getPoint().x - vv.get(3).getPoint().x) / 8.0f - rightMaskRect.left , vv.get(3).getPoint().y + (vv.get(1).getPoint().y - vv.get(3).getPoint().y)/4.0f - rightMaskRect.top);
                else if (mode == 2)
                    secondMovement.setScale(0.45f,0.55f, vv.get(1).getPoint().x - (vv.get(1).getPoint().x - vv.get(3).getPoint().x) / 4.0f - rightMaskRect.left ,vv.get(3).getPoint().y + (vv.get(1).getPoint().y - vv.get(3).getPoint().y)/2.0f - rightMaskRect.top);
                else if (mode == 1)
                    secondMovement.setScale(0.65f,0.5f, vv.get(0).getPoint().x - (vv.get(0).getPoint().x - vv.get(2).getPoint().x)/2.0f - rightMaskRect.left,vv.get(0).getPoint().y - rightMaskRect.top);
                else if (mode == 3)
                    secondMovement.setScale(0.45f, 0.55f, vv.get(1).getPoint().x - (vv.get(1).getPoint().x - vv.get(4).getPoint().x) / 3.0f - rightMaskRect.left ,vv.get(1).getPoint().y - rightMaskRect.top);
            }
            secondPath.transform(secondMovement);

            rightMaskPixels = new int[rightMaskRect.width() * rightMaskRect.height()];
            skinReady = true;
        }

        //根据beautyLevel计算两眼锚点并写入变形目标点
        public void updateEyePoints(FieldWarpFilter warp, int beautyLevel) {
            // Anchors are measured relative to bounds, so bounds must be set and both eye landmark
            // lists must hold at least six points before this runs. Each anchor moves from its own
            // eye's first point toward the other eye by (distance / 30 * 4) * beautyLevel / 100;
            // for example, with the eyes 300 px apart and beautyLevel 50, each anchor moves 20 px
            // inward.
            float start_x = leftEyeLandmarks.get(0).getPoint().x - bounds.left;
            float start_y = leftEyeLandmarks.get(0).getPoint().y - bounds.top;
            float end_x = rightEyeLandmarks.get(0).getPoint().x - bounds.left;
            float end_y = rightEyeLandmarks.get(0).getPoint().y - bounds.top;
            // The vertical step always moves toward the other eye's y. Swapping the sign branches
            // would push the anchors apart on a tilted face.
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
                    (int) leftEyeLandmarks.get(1).getPoint().x - bounds.left,
                    (int) leftEyeLandmarks.get(1).getPoint().y - bounds.top);
            FieldWarpFilter.ControlPoint dtl = new FieldWarpFilter.ControlPoint((int) leftEyeLandmarks.get(5).getPoint().x - bounds.left,
                    (int) leftEyeLandmarks.get(5).getPoint().y - bounds.top,
                    (int) leftAnchor.x, ((int) leftAnchor.y));
            FieldWarpFilter.ControlPoint tr = new FieldWarpFilter.ControlPoint((int) rightAnchor.x, (int) rightAnchor.y,
                    (int) rightEyeLandmarks.get(1).getPoint().x - bounds.left,
                    (int) rightEyeLandmarks.get(1).getPoint().y - bounds.top);
            FieldWarpFilter.ControlPoint dtr = new FieldWarpFilter.ControlPoint((int) rightEyeLandmarks.get(5).getPoint().x - bounds.left,
                    (int) rightEyeLandmarks.get(5).getPoint().y - bounds.top,
                    (int) rightAnchor.x, (int) rightAnchor.y);

            // Source and target arrays are filled only when the warp is new or slot 1 is still
            // empty. After that, just the four slots 0, 5, 7 and 12 are replaced, so the other
            // control points carry over between calls.
            if (warp == null) {
                warp = new FieldWarpFilter();
                fillRightWarp(warp);
                fillLeftWarp(warp);
            }
            else {
                if (warp.getTargetPoints()[1] == null || warp.getSourcePoints()[1] == null) {
                    fillRightWarp(warp);
                    fillLeftWarp(warp);
                }
            }
            // These slot numbers must match the layout that fillLeftWarp and fillRightWarp write.
            // Target slots 0 and 5 belong to the left eye, and 7 and 12 to the right.
            warp.getTargetPoints()[0] = tl;
            warp.getTargetPoints()[5] = dtl;
            warp.getTargetPoints()[7] = tr;
            warp.getTargetPoints()[12] = dtr;

        }
        FieldWarpFilter trackState;
        Rect faceRect;
        Rect eyeRegionRect;
        Paint brushPaint;
        Rect lensRect;
        Point leftLandmark;
        Point rightLandmark;
        Rect leftLensRect;
        Bitmap processedBitmap;
        Runnable backupTask;
        Canvas tempCanvas = new Canvas();
        Canvas unaryCanvas = new Canvas();

        /**
         * Builds both eye paths and bounds, then the lens and mask bitmaps and the per-eye caches.
         * Any old bitmaps are recycled before they are replaced.
         */
        public void prepareLensMasks() {
            // Both eye landmark lists must be non-empty. Otherwise nothing is rebuilt, and earlier
            // paths and bitmaps stay as they were.
            if (faceLandmarks == null || faceLandmarks.size() == 0 || browLandmarks == null || browLandmarks.size() == 0) {
                return;
            }
            contourPath = BeautyFilters.buildPath(faceLandmarks);
            rightContourPath = BeautyFilters.buildPath(browLandmarks);
            faceRect = BeautyFilters.getPathBounds(contourPath, originalBitmap);
            rightEyeRect = BeautyFilters.getPathBounds(rightContourPath, originalBitmap);


            // Eyeball detection runs only once per view: the shared flag is cleared before the
            // native calls, so later calls reuse leftLandmark, rightLandmark and brushRadius from
            // the first run.
            if (BeautyActivity.this.canvasView.isInitialized) {
                BeautyActivity.this.canvasView.isInitialized = false;
                // The native call works on the sub-rectangle and returns an offset inside it, so
                // faceRect.left/top are added back to get image coordinates.
                int[] leftEye = BeautyJNI.getEyeBallPosition(originalBitmap, faceRect.left, faceRect.top,
                        faceRect.width(), faceRect.height());
                leftLandmark = new Point(faceRect.left + leftEye[0], faceRect.top + leftEye[1]);
                int[] rightEye = BeautyJNI.getEyeBallPosition(originalBitmap, rightEyeRect.left, rightEyeRect.top,
                        rightEyeRect.width(), rightEyeRect.height());
                rightLandmark = new Point(rightEyeRect.left + rightEye[0], rightEyeRect.top + rightEye[1]);
                // The lens size follows the first eye box height: a 40 px tall box gives
                // brushRadius 60, and both lens bitmaps below are scaled to 60 x 60.
                brushRadius = (int) (faceRect.height() * 1.5f);
            }

            // If detection never ran on this view, the eyeball falls back to the centre of the eye
            // box, so the lens rectangles below always have a point to grow around.
            if (leftLandmark == null && faceRect != null) {
                leftLandmark = new Point(faceRect.centerX(), faceRect.centerY());
            }

            // 包含眼睛区域和镜片的范围
            lensRect = new Rect();
            // lensRect is the union of the eye box and a brushRadius square centred on the
            // eyeball. With faceRect.left 100, eyeball x 120 and brushRadius 60, 120 - 30 = 90 is
            // smaller, so left becomes 90. The other three sides pick the outer edge the same way.
            lensRect.left = faceRect.left > leftLandmark.x - brushRadius / 2 ? leftLandmark.x - brushRadius / 2 : faceRect.left;
            lensRect.top = faceRect.top > leftLandmark.y - brushRadius / 2 ? leftLandmark.y - brushRadius / 2 : faceRect.top;
            lensRect.right = faceRect.right > leftLandmark.x + brushRadius / 2 ? faceRect.right : leftLandmark.x + brushRadius / 2;
            lensRect.bottom = faceRect.bottom > leftLandmark.y + brushRadius / 2 ? faceRect.bottom : leftLandmark.y + brushRadius / 2;

            if (rightLandmark == null && rightEyeRect != null) {
                rightLandmark = new Point(rightEyeRect.centerX(), rightEyeRect.centerY());
            }

            leftLensRect = new Rect();
            // Same union as lensRect, built from the second eye box and its eyeball point.
            leftLensRect.left = rightEyeRect.left > rightLandmark.x - brushRadius / 2 ? rightLandmark.x - brushRadius / 2 : rightEyeRect.left;
            leftLensRect.top = rightEyeRect.top > rightLandmark.y - brushRadius / 2 ? rightLandmark.y - brushRadius / 2 : rightEyeRect.top;
            leftLensRect.right = rightEyeRect.right > rightLandmark.x + brushRadius / 2 ? rightEyeRect.right : rightLandmark.x + brushRadius / 2;
            leftLensRect.bottom = rightEyeRect.bottom > rightLandmark.y + brushRadius / 2 ? rightEyeRect.bottom : rightLandmark.y + brushRadius / 2;

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decoded bitmaps are requested mutable, so later pixel edits on them do not need a
            // copy.
            options.inMutable = true;
            if (layerBitmap != null && !layerBitmap.isRecycled()) {
                layerBitmap.recycle();
            }
            layerBitmap = BitmapFactory.decodeResource(BeautyActivity.this.context.getResources(),
                    drarerel.makeupcamera.R.drawable.beauty_lens_mask, options);
            // The mask is scaled to exactly brushRadius square, so pixelBuffer below holds
            // brushRadius * brushRadius entries in row order.
            layerBitmap = Bitmap.createScaledBitmap(layerBitmap, brushRadius, brushRadius, false);
            // A row-major copy of the mask with stride equal to its width. A 60 px mask gives 3600
            // ints.
            pixelBuffer = new int[layerBitmap.getWidth() * layerBitmap.getHeight()];
            layerBitmap.getPixels(pixelBuffer, 0, layerBitmap.getWidth(),
                    0, 0, layerBitmap.getWidth(), layerBitmap.getHeight());

            if (blushMask != null && !layerBitmap.isRecycled()) {
                blushMask.recycle();
            }
            blushMask = BitmapFactory.decodeResource(BeautyActivity.this.context.getResources(),
                    drarerel.makeupcamera.R.drawable.beauty_lens, options);
            blushMask = Bitmap.createScaledBitmap(blushMask, brushRadius, brushRadius, false);

            // eye cache
            if (eyeBitmapLeft != null && !eyeBitmapLeft.isRecycled()) {
                eyeBitmapLeft.recycle();
            }
            // The eye caches match the union rectangles, so their size changes whenever the
            // eyeball point or brushRadius changes.
            eyeBitmapLeft = Bitmap.createBitmap(lensRect.width(), lensRect.height(), Bitmap.Config.ARGB_8888);
            if (eyeBitmapRight != null && !eyeBitmapRight.isRecycled()) {
                eyeBitmapRight.recycle();
            }
            eyeBitmapRight = Bitmap.createBitmap(leftLensRect.width(), leftLensRect.height(), Bitmap.Config.ARGB_8888);
            // Set only once the masks and caches exist. Any early return above leaves it
            // unchanged.
            acneRunning = true;
        }

        /**
         * Builds the blush path and its lip cut-out in one local space, plus a pixel copy of that
         * source area. It returns early without blush or lip points.
         */
        public void prepareBlush() {
            if (blushPoints == null || blushPoints.size() == 0) {
                return;
            }
            blushPath = BeautyFilters.buildPath(blushPoints);
            if (lipPoints == null || lipPoints.size() == 0) {
                return;
            }

            lipPath = BeautyFilters.buildPath(lipPoints);
            float l, b;

            // 计算末尾两个点的控制点偏移（结果只保存在局部变量中）
            FloatPoint2 q0;
            // Walks only the last two indices, or just index 0 when there is a single point. A
            // negative m is skipped by the guard.
            for (int m = blushPoints.size() - 2; m < blushPoints.size(); m++) {
                if (m >= 0) {
                    q0 = new FloatPoint2();
                    q0.pointX = blushPoints.get(m).getPoint().x;
                    q0.bottom = blushPoints.get(m).getPoint().y;

                    if (m == 0) {
                        FloatPoint2 q1 = new FloatPoint2();
                        q1.pointX = blushPoints.get(m + 1).getPoint().x;
                        q1.bottom = blushPoints.get(m + 1).getPoint().y;
                        q0.left = (q1.pointX - q0.pointX) / 3;
                        q0.sourceY = (q1.bottom - q0.bottom) / 3;
                    } else if (m == blushPoints.size() - 1) {
                        FloatPoint2 q1 = new FloatPoint2();
                        q1.pointX = blushPoints.get(m - 1).getPoint().x; // 上一个原始点
                        q1.bottom = blushPoints.get(m - 1).getPoint().y;
                        q0.left = (q0.pointX - q1.pointX) / 3;
                        q0.sourceY = (q0.bottom - q1.bottom) / 3;
                    } else {
                        FloatPoint2 q1 = new FloatPoint2();
                        FloatPoint2 q3 = new FloatPoint2();
                        q1.pointX = blushPoints.get(m + 1).getPoint().x; // 下一个原始点
                        q1.bottom = blushPoints.get(m + 1).getPoint().y;

                        q3.pointX = blushPoints.get(m - 1).getPoint().x; // 上一个原始点
                        q3.bottom = blushPoints.get(m - 1).getPoint().y;

                        q0.left = (q1.pointX - q3.pointX) / 3;
                        q0.sourceY = (q1.bottom - q3.bottom) / 3;
                    }
                }
            }


            boolean first = true;
            // The first point starts the path. Each later point adds one cubic segment from the
            // previous point to itself.
            for (int m = 0; m < blushPoints.size(); m++) {
                q0 = new FloatPoint2();
                q0.pointX = blushPoints.get(m).getPoint().x;
                q0.bottom = blushPoints.get(m).getPoint().y;
                if (first) {
                    blushPath.moveTo(q0.pointX, q0.bottom);
                    first = false;
                } else {
                    FloatPoint2 p1 = new FloatPoint2();
                    p1.pointX = blushPoints.get(m - 1).getPoint().x; // 上一个原始点
                    p1.bottom = blushPoints.get(m - 1).getPoint().y;

                    // The second control point sits one third of the neighbour spacing before the
                    // end point.
                    l = q0.pointX - q0.left;
                    b = q0.bottom - q0.sourceY;
                    blushPath.cubicTo(p1.pointX + p1.left, p1.bottom + p1.sourceY,
                            l, b, q0.pointX, q0.bottom);
                }
            }

            // The path is re-based to the padded bounds, so brushBitmap can be exactly that size
            // and draw at (0,0). A 5 px padding keeps the 5 px blur inside the bitmap.
            brushRect = BeautyFilters.getPaddedBounds(blushPath, originalBitmap, 5);
            blushPath.offset(-brushRect.left, -brushRect.top);

            // lipPath is shifted by the blush bounds rather than its own, so both paths share the
            // brushBitmap coordinate space.
            lipPath.offset(-brushRect.left, -brushRect.top);

            blurPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            blurPaint.setStyle(Paint.Style.FILL_AND_STROKE);

            // 增加mask效果
            blurPaint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));
            eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            eraserPaint.setColor(Color.TRANSPARENT);

            eraserPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            // CLEAR mode removes pixels where this paint draws. The 2 px blur softens the erased
            // edge.
            eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            eraserPaint.setMaskFilter(new BlurMaskFilter(2, BlurMaskFilter.Blur.NORMAL));

            // A zero width or height skips all buffers, so autoRunning stays false and the caller
            // must not expect brushBitmap.
            if ((brushRect.width()) * (brushRect.height()) > 0) {
                brushPixels = new int[brushRect.width() * brushRect.height()];

                // 将原图的数据映射
                originalBitmap.getPixels(brushPixels, 0, brushRect.width(),
                        brushRect.left, brushRect.top, brushRect.width(), brushRect.height());

                if (brushBitmap != null && !brushBitmap.isRecycled()) {
                    brushBitmap.recycle();
                }

                brushBitmap = Bitmap.createBitmap(brushRect.width(),
                        brushRect.height(), Bitmap.Config.ARGB_8888);
                if (brushBitmap != null && !brushBitmap.isRecycled()) {
                    brushCanvas = new Canvas(brushBitmap);
                    brushPaint = new Paint();
                    autoRunning = true;
                }
            }
        }

        /**
         * Builds a soft white lip mask, then blends the source lip pixels into it to make
         * lipBitmap.
         */
        public void prepareLip() {
            if (lipPoints == null || lipPoints.size() == 0) {
                return;
            }

            // 绘制口红
            Path oldPath = BeautyFilters.buildPath(lipPoints);
            for (int m = lipPoints.size() - 2; m < lipPoints.size(); m++) {
                if (m >= 0) {
                    FloatPoint2 q0 = new FloatPoint2();
                    q0.pointX = lipPoints.get(m).getPoint().x;
                    q0.bottom = lipPoints.get(m).getPoint().y;

                    if (m == 0) {
                        FloatPoint2 q1 = new FloatPoint2();
                        q1.pointX = lipPoints.get(m + 1).getPoint().x;
                        q1.bottom = lipPoints.get(m + 1).getPoint().y;
                        q0.left = (q1.pointX - q0.pointX) / 3;
                        q0.sourceY = (q1.bottom - q0.bottom) / 3;
                    } else if (m == lipPoints.size() - 1) { // 选择最后一个点
                        FloatPoint2 q1 = new FloatPoint2();
                        q1.pointX = lipPoints.get(m - 1).getPoint().x; // 上一个原始点
                        q1.bottom = lipPoints.get(m - 1).getPoint().y;
                        q1.left = (q1.pointX - q1.pointX) / 3;
                        q1.sourceY = (q1.bottom - q1.bottom) / 3;
                    } else {
                        FloatPoint2 q1 = new FloatPoint2();
                        FloatPoint2 q3 = new FloatPoint2();
                        q1.pointX = lipPoints.get(m + 1).getPoint().x; // 下一个原始点
                        q1.bottom = lipPoints.get(m + 1).getPoint().y;

                        q3.pointX = lipPoints.get(m - 1).getPoint().x; // 上一个原始点
                        q3.bottom = lipPoints.get(m - 1).getPoint().y;

                        q3.left = (q1.pointX - q3.pointX) / 3;
                        q3.sourceY = (q1.bottom - q3.bottom) / 3;
                    }
                }
            }


            boolean first = true;
            for (int m = 0; m < lipPoints.size(); m++) {
                FloatPoint2 q0 = new FloatPoint2();
                q0.pointX = lipPoints.get(m).getPoint().x;
                q0.bottom = lipPoints.get(m).getPoint().y;
                if (first) {
                    oldPath.moveTo(q0.pointX, q0.bottom);
                    first = false;
                } else {
                    FloatPoint2 p1 = new FloatPoint2();
                    p1.pointX = lipPoints.get(m - 1).getPoint().x; // 上一个原始点
                    p1.bottom = lipPoints.get(m - 1).getPoint().y;

                    oldPath.cubicTo(p1.pointX + p1.left, p1.bottom + p1.sourceY,
                            p1.pointX - p1.left, p1.bottom - p1.sourceY, q0.pointX, q0.bottom);
                }
            }

            // A 2 px padding leaves room for part of the 5 px blur around the lip shape.
            lipRect = BeautyFilters.getPaddedBounds(oldPath, originalBitmap, 2);
            // Shifting to the padded origin lets the lip path be drawn straight into lipBitmap at
            // (0,0).
            oldPath.offset(-lipRect.left, -lipRect.top);
            Paint i_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            i_paint.setColor(Color.WHITE);
            i_paint.setStyle(Paint.Style.FILL_AND_STROKE);

            // 增加mask效果
            i_paint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));
            // Skipping an empty area avoids creating a zero-sized bitmap, which would throw.
            // isLipReady then stays false.
            if ((lipRect.width()) * (lipRect.height()) > 0) {
                int[] pixels_src = new int[lipRect.width() * lipRect.height()];

                originalBitmap.getPixels(pixels_src, 0, lipRect.width(),
                        lipRect.left, lipRect.top, lipRect.width(), lipRect.height());
                if (lipBitmap != null && !lipBitmap.isRecycled()) {
                    lipBitmap.recycle();
                }
                lipBitmap = Bitmap.createBitmap(lipRect.width(),
                        lipRect.height(), Bitmap.Config.ARGB_8888);
                if (lipBitmap != null && !lipBitmap.isRecycled()) {
                    Canvas lip_canvas = new Canvas(lipBitmap);
                    // The blurred white shape becomes the lip mask. Its alpha decides where the
                    // source pixels are blended in.
                    lip_canvas.drawPath(oldPath, i_paint);
                    lipPaint = new Paint();

                    int[] pixels_dst = new int[lipRect.width() * lipRect.height()];
                    lipBitmap.getPixels(pixels_dst, 0, lipRect.width(),
                            0, 0, lipRect.width(), lipRect.height());
                    // pixels_src and pixels_dst have the same size and stride, so they match index
                    // for index. The result is written back into lipBitmap.
                    BeautyFilters.blendPixels(pixels_src, pixels_dst);
                    lipBitmap.setPixels(pixels_dst, 0, lipRect.width(),
                            0, 0, lipRect.width(), lipRect.height());

                    isLipReady = true;
                }
            }
        }

        public void prepareFace() {

            // The ready flag and paint setup happen before the landmark check, so they apply even
            // when no face was found.
            isMaskReady = true;
            circlePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            fillPaint2.setColor(Color.WHITE);
            fillPaint2.setStyle(Paint.Style.FILL_AND_STROKE);
            fillPaint2.setAntiAlias(true);
            if (faceLandmarks == null || faceLandmarks.size() == 0) {
                return;
            }

            // Densifies the eye ring before building the path, which gives a smoother outline than
            // the raw landmarks.
            List<Landmark> smoothLandmarks = Landmark.interpolateRing(faceLandmarks, 2, 20, false);

            contourPath = BeautyFilters.buildPath(smoothLandmarks);
            blushRect = BeautyFilters.getPaddedBounds(contourPath, originalBitmap, 5);
            // Each path is offset to its own padded bounds, so it must be drawn into a bitmap
            // whose origin is blushRect or blushSourceRect.
            contourPath.offset(-blushRect.left, -blushRect.top);

            if (browLandmarks == null || browLandmarks.size() == 0) {
                return;
            }

            List<Landmark> smoothLandmarks2 = Landmark.interpolateRing(browLandmarks, 2, 20, false);
            rightContourPath = BeautyFilters.buildPath(smoothLandmarks2);
            blushSourceRect = BeautyFilters.getPaddedBounds(rightContourPath, originalBitmap, 5);
            rightContourPath.offset(-blushSourceRect.left, -blushSourceRect.top);
        }

        public void prepareRegions() {
            eyeRegionRect = BeautyFilters.getLandmarkBounds(faceLandmarks, tempPoints, BeautyActivity.this.sourceBitmap);
            // Both regions are measured against sourceBitmap, not originalBitmap. The two have the
            // same size because originalBitmap is copied from it.
            rightEyeRegion = BeautyFilters.getLandmarkBounds(browLandmarks, tempPoints, BeautyActivity.this.sourceBitmap);
            isEyeRegionReady = true;
        }

        public void prepareEyeShadow() {
            // The flag is set even when landmarks are missing and the method returns early.
            isEyeShadowReady = true;
            circlePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            if (faceLandmarks == null || faceLandmarks.size() == 0) {
                return;
            }

            List<Landmark> smoothLandmarks = Landmark.buildContour(faceLandmarks, 2, 20);

            eyeShadowPath = BeautyFilters.buildPath(smoothLandmarks);
            eyeShadowRect = BeautyFilters.getPathBounds(eyeShadowPath, originalBitmap);
            if (browLandmarks == null || browLandmarks.size() == 0) {
                return;
            }

            List<Landmark> smoothLandmarks2 = Landmark.buildContour(browLandmarks, 2, 20);
            eyeColorPath = BeautyFilters.buildPath(smoothLandmarks2);
            eyeColorRect = BeautyFilters.getPathBounds(eyeColorPath, originalBitmap);

            // Each eye region is filled with the dominant colour sampled from its own bounds
            // before the masked render.
            fillPaint2.setColor(BeautyFilters.dominantColor(originalBitmap, eyeShadowRect));
            eyeColorBitmap = Bitmap.createBitmap(eyeShadowRect.width(), eyeShadowRect.height(), Bitmap.Config.ARGB_8888);
            BeautyFilters.renderMasked(unaryCanvas, eyeShadowPath, eyeShadowRect, originalBitmap, eyeColorBitmap, fillPaint2);

            fillPaint2.setColor(BeautyFilters.dominantColor(originalBitmap, eyeColorRect));
            eyeColorTarget = Bitmap.createBitmap(eyeColorRect.width(), eyeColorRect.height(), Bitmap.Config.ARGB_8888);
            BeautyFilters.renderMasked(unaryCanvas, eyeColorPath, eyeColorRect, originalBitmap, eyeColorTarget, fillPaint2);

            // The offsets come after rendering because renderMasked is given image-space paths
            // together with their rects.
            eyeShadowPath.offset(-eyeShadowRect.left, -eyeShadowRect.top);
            eyeColorPath.offset(-eyeColorRect.left, -eyeColorRect.top);
        }

        // 图片中心经过 viewMatrix 变换后的位置
        PointF getCenterOfImage() {
            if (centerPoint == null) {
                centerPoint = new PointF();
            }
            if (mapPoints == null) {
                mapPoints = new float[2];
            }
            // The centre is taken in image space and then mapped through viewMatrix. An 800 x 600
            // image starts at (400, 300) before mapping.
            float halfHeight = imageHeight / 2.0F;
            mapPoints[0] = imageWidth / 2.0F;
            mapPoints[1] = halfHeight;
            viewMatrix.mapPoints(mapPoints);
            centerPoint.set(mapPoints[0], mapPoints[1]);
            return centerPoint;
        }

        float getScale() { // 获取缩放值
            viewMatrix.getValues(matrixValues);
            // The scale is the length of the first matrix column, so rotation does not change it.
            // With scale 2 rotated by 90 degrees, MSCALE_X is 0 and MSKEW_Y is 2, which gives
            // sqrt(4) = 2.
            float scale = (float) Math.sqrt(matrixValues[Matrix.MSCALE_X] * matrixValues[Matrix.MSCALE_X] +
                    matrixValues[Matrix.MSKEW_Y] * matrixValues[Matrix.MSKEW_Y]);
            // A degenerate matrix gives 0, so 1 is returned and callers can divide by the result.
            if (scale <= 0) {
                scale = 1;
            }
            return scale;
        }

        public void resetTracking() {
            isResetDone = true;
            // A new warp state is filled for both eyes each time, which drops earlier warp data.
            trackState = new FieldWarpFilter();
            fillRightWarp(trackState);
            fillLeftWarp(trackState);
        }

        public void initPaints() {
            brushInitialized = true;

            // With lastCount 1080, loupeRadius is 180, so both corner boxes are 360 square: one at x
            // 0..360 and the compare box at x 720..1080. When lastCount is 0, the bitmap width
            // is used for loupeRadius instead.
            if (BeautyActivity.this.lastCount != 0) {
                loupeRadius = BeautyActivity.this.lastCount / 6;
            } else {
                loupeRadius = BeautyActivity.this.sourceBitmap.getWidth() / 6;
            }
            visibleRect = new Rect(0, 0, loupeRadius * 2, loupeRadius * 2);
            eyeLeftRect = new Rect(BeautyActivity.this.lastCount - loupeRadius * 2, 0,
                    BeautyActivity.this.lastCount, loupeRadius * 2);
            sourceRect = new RectF();
            mappedRect = new RectF();
            visibleRect2 = new Rect();
            circlePaint.setColor(getResources().getColor(drarerel.makeupcamera.R.color.colorAccent));
            circlePaint.setStrokeWidth(4.f);
            circlePaint.setStyle(Paint.Style.STROKE);
            circlePaint.setAntiAlias(true);

            activeMarkers = new HashSet<>(1);
            strokes = new LinkedHashSet<>(1);
            markersById = new SparseArray<>(1);
            previewMatrix = new Matrix();
            // previewMatrix is a snapshot of viewMatrix at this point. It has to be inverted again
            // after viewMatrix changes, or touch mapping will use the old transform.
            viewMatrix.invert(previewMatrix);
        }
        Bitmap detailBitmap;
        Runnable updateRunnable;
        Matrix savedMatrix;

        @Override
        public void onDraw(Canvas canvas) {

            // In the effect preview path, previewBitmap is reset from originalBitmap on every
            // frame before the effect is applied. Without the reset, the effect would stack up on
            // each redraw.
            if (previewEnabled) {
                // The apply, cancel and idle modes, and the "original" selection in the effect
                // picker, show the untouched source without rendering an effect.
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
            if (pendingMarkers != null) {
                for (FaceRegion point : pendingMarkers) {
                    // Marker positions are stored in image pixels. mapPoints turns them into
                    // screen coordinates, and mapRadius scales their sizes by the current zoom.
                    float[] value2byte3 = {point.centerX, point.brightLevel};
                    canvasView.viewMatrix.mapPoints(value2byte3);
                    pointPaint.setColor(point.color);
                    // Landmark markers are drawn as a ring with a small dot in the middle
                    if (point.acneLevel == -1) {
                        // Ring and dot sizes come from brushRadius, not from the region. For
                        // example, brushRadius 20 gives a ring of radius 10 and a dot of radius 2,
                        // before zoom.
                        canvas.drawCircle(value2byte3[0], value2byte3[1], viewMatrix.mapRadius(brushRadius / 2), landmarkPaint);
                        canvas.drawCircle(value2byte3[0], value2byte3[1], viewMatrix.mapRadius(brushRadius / 10), pointPaint);
                    } else {
                        // Filled disc plus outline, both sized by the region's own radius.
                        canvas.drawCircle(value2byte3[0], value2byte3[1], viewMatrix.mapRadius(point.radius), pointPaint);
                        canvas.drawCircle(value2byte3[0], value2byte3[1], viewMatrix.mapRadius(point.radius), strokePaint);
                    }
                }
            }
            if (activeMarkers != null) {
                for (FaceRegion region : activeMarkers) {
                    // One loupe is drawn per active marker, using the region's alpha and anchorY
                    // fields as its arguments.
                    drawCompareLoupe(canvas, region.alpha, region.anchorY);
                }
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            viewWidth = w;
            viewHeight = h;
            // The fit-to-view scale is recomputed whenever the view size changes, so the image
            // stays fitted after layout or rotation.
            updateScale(w, h);
        }

        @Override
        public boolean onTouchEvent(MotionEvent motionEvent) {
            // savedMatrix, made by the constructor, holds viewMatrix as it was when the finger went
            // down; every touch is reported as consumed.
            if (savedMatrix != null) {
                // The scale detector sees every event first, so pinch zoom works in every mode.
                scaleDetector.onTouchEvent(motionEvent);
                // The masked action codes are the MotionEvent constants: 0 down, 1 up, 2 move, 3
                // cancel, 5 pointer down, 6 pointer up.
                switch (motionEvent.getAction() & 0xFF) {
                    case 0:
                        // A new gesture starts by clearing the overlay flag and recording the
                        // first finger as the active pointer.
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
                    case 1:
                        // Lifting the finger re-centres the image, lets go of a marker or the
                        // brush, and resets the tracked pointer to 1.
                        centerImage();
                        releaseMarker();
                        activePointerId = 1;
                        if (!currentMode.equals(EditMode.ACNE) && currentMode.equals(EditMode.LANDMARK)) {
                            return true;
                        }
                        break;
                    case 2:
                        // A pinch is the scale detector's; one finger brushes, drags the taken
                        // marker, or pans from where the finger went down.
                        if (motionEvent.getPointerCount() >= 2) {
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
                    case 3:
                        activePointerId = 1;
                        return true;
                    case 5:
                        // A second finger going down otherwise only feeds the scale detector
                        // above.
                        if (motionEvent.getPointerCount() < 2) {
                            centerImage();
                            activePointerId = 1;
                            if (!currentMode.equals(EditMode.ACNE) && !currentMode.equals(EditMode.LANDMARK)) {
                                return true;
                            }
                        }
                        return true;
                    case 6:
                        if (motionEvent.getPointerId(1) != activePointerId && !currentMode.equals(EditMode.ACNE)) {
                            return true;
                        }
                        return true;
                    default:
                        return true;
                }
                if (motionEvent.getPointerCount() >= 2) {}
            }
            return true;
        }


        /** Maps a touch point in the view to image pixels through the inverse of viewMatrix. */
        private float[] toImage(float x, float y) {
            float[] point = {x, y};
            viewMatrix.invert(previewMatrix);
            previewMatrix.mapPoints(point);
            return point;
        }

        /**
         * Manual acne: cleans a brushSize square of the current image around the touch and keeps
         * it as a stroke, with the brush circle shown while the finger is down.
         */
        private void addStroke(float x, float y) {
            float[] point = toImage(x, y);
            int left = Math.max(0, (int) point[0] - brushSize / 2);
            int top = Math.max(0, (int) point[1] - brushSize / 2);
            int right = Math.min(imageWidth, left + brushSize);
            int bottom = Math.min(imageHeight, top + brushSize);
            if (strokes == null || maskBitmap == null || maskBitmap.isRecycled() || right - left < 3 || bottom - top < 3) {
                return;
            }
            BitmapBuffer stroke = new BitmapBuffer();
            stroke.bitmap = Bitmap.createBitmap(maskBitmap, left, top, right - left, bottom - top).copy(Bitmap.Config.ARGB_8888, true);
            // Pixels more than 20 levels away from the patch's surrounding colour are cleaned.
            BeautyJNI.removeBlob(stroke.bitmap, 20);
            stroke.bufferX = left;
            stroke.bufferY = top;
            strokes.add(stroke);
            FaceRegion brush = new FaceRegion((int) point[0], (int) point[1], brushSize / 2, (int) x, (int) y, 0, 0);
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
            double reach = Math.max(brushRadius / 5, 24 / getScale());
            FaceRegion nearest = null;
            for (FaceRegion marker : pendingMarkers) {
                double distance = Math.hypot(marker.centerX - point[0], marker.brightLevel - point[1]);
                if (distance <= reach) {
                    reach = distance;
                    nearest = marker;
                }
            }
            if (nearest != null) {
                nearest.alpha = (int) x;
                nearest.anchorY = (int) y;
                markersById.put(activePointerId, nearest);
                activeMarkers.add(nearest);
                invalidate();
            }
        }

        /**
         * Moves a taken marker to the touch, in image pixels, with what it stands for: the
         * Landmark with its index in the lists being edited, or for index -1 the nearer eyeball.
         */
        private void moveMarker(FaceRegion marker, float x, float y) {
            float[] point = toImage(x, y);
            if (marker.acneLevel == -1) {
                Point eyeball = rightLandmark;
                if (rightLandmark == null) {
                    eyeball = leftLandmark;
                } else if (leftLandmark != null
                        && Math.hypot(leftLandmark.x - marker.centerX, leftLandmark.y - marker.brightLevel)
                        <= Math.hypot(rightLandmark.x - marker.centerX, rightLandmark.y - marker.brightLevel)) {
                    eyeball = leftLandmark;
                }
                eyeball.set((int) point[0], (int) point[1]);
            } else {
                // A new Landmark replaces the old one, so the copies editState keeps for Cancel
                // stay as they were.
                for (List<Landmark> points : Arrays.asList(faceLandmarks, browLandmarks, blushPoints, lipPoints)) {
                    for (int i = 0; points != null && i < points.size(); i++) {
                        if (points.get(i).getIndex() == marker.acneLevel) {
                            points.set(i, new Landmark(new PointF(point[0], point[1]), marker.acneLevel));
                        }
                    }
                }
            }
            marker.centerX = (int) point[0];
            marker.brightLevel = (int) point[1];
            marker.alpha = (int) x;
            marker.anchorY = (int) y;
            invalidate();
        }

        /** Lets go of the marker or brush under the finger. */
        private void releaseMarker() {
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

        /**
         * Applies a view transform by code. 0 means fit and centre, 1 means rescale to the view, 2
         * and 3 rotate by +90 and -90 degrees about the image centre, 4 mirrors horizontally and 5
         * flips vertically. Any other value only redraws.
         */
        public void setScaleMatrix(int mode) {
            PointF centerOfImage = getCenterOfImage();
            if (mode == 0) {
                viewMatrix.reset();
                // Fit scale is the smaller of the two view-to-image ratios. For example, a
                // 1080x1920 view and a 2000x1000 image give min(0.54, 1.92) = 0.54, so the image
                // is drawn at 1080x540.
                float min = Math.min((float) viewWidth / imageWidth, (float) viewHeight / imageHeight);
                // Leftover space is split evenly, and offsetX and offsetY are added on top. In the
                // example above, translateX = 0 and translateY = (1920 - 540) / 2 = 690.
                float translateX = ((float) offsetX) + (((float) viewWidth) - (((float) imageWidth) * min)) / 2.0f, translateY = ((float) offsetY) + (((float) viewHeight) - (((float) imageHeight) * min)) / 2.0f;
                // Scale must come before translate. The translation is measured in screen pixels,
                // so applying it before the scale would scale it too.
                viewMatrix.postScale(min, min);
                viewMatrix.postTranslate(translateX, translateY);
            } else if (mode == 1) {
                updateScale(viewWidth, viewHeight);
            } else if (mode == 3) {
                // Rotations and flips are post-applied to the current matrix, so they stack with
                // the existing zoom and pan.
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

	public class SlimTask extends AsyncTask<Void, Void, Void> {
		BeautyView view;

		@Override
		protected void onPreExecute() {
			autoProgress.setMessage(context.getString(R.string.slimming));
			autoProgress.show();
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			view.refreshPreview();
			view.invalidate();


			// The shared progress dialog's message is reset to the generic text after this task,
			// since onPreExecute replaced it with the slimming text.
			if (autoProgress.isShowing()) {
				try {
					autoProgress.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}

				autoProgress.setMessage(context.getString(R.string.pleaseWait));
			}
		}

		public SlimTask(BeautyView v) {
			view = v;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			Bitmap croppedBmp;
			// The slim warp works on a crop of the original limited to bounds. The crop is then
			// pasted back at the same offset onto the work canvas.
			croppedBmp = Bitmap.createBitmap(view.originalBitmap,
					view.bounds.left, view.bounds.top, view.bounds.width(),
					view.bounds.height());

			// Without both source and target points there is nothing to warp. The crop is then
			// left unrecycled and the work canvas untouched.
			if (view.trackState.getSourcePoints() != null
					&& view.trackState.getTargetPoints() != null) {

				croppedBmp = view.trackState.apply(croppedBmp, view.bounds.width(),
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
	 * Runs the bilateral skin filter off the UI thread and stores the smoothed and detail layers
	 * in memory-mapped temp files for later reading.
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
// Marks that a skin filter is running. It is cleared in onPostExecute unless the task was
// cancelled.
filterEnabled = true;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
// A cancelled task leaves filterEnabled set and the saving dialog showing, because both are
// cleared only below this check.
if(isCancelled())
	return;
			// When a save is waiting on this filter, the skin layer is reloaded from the temp
			// buffer and the base redrawn before the preview refreshes. isSaving is cleared only
			// after that.
			if(isSaving) {
				view.getSkinBitmapFromBuffer();
				view.renderBase();

				view.refreshPreview();
				view.invalidate();
				isSaving = false;
			}
	filterEnabled = false;

			if (savingDialog.isShowing()){
				try {
					savingDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

		@Override
		protected Void doInBackground(Void... voids) {
			System.out.println(tag + " in");
// An empty or missing crop area ends the task with no files written and no bitmaps allocated.
// onPostExecute still runs and clears filterEnabled.
if(view.bounds == null || view.bounds.width() == 0 || view.bounds.height() == 0)
	return null;
			int width = view.bounds.width(), height = view.bounds.height(), size = width * height;
			int[] pixels = new int[size], pixels2;

			// A bitmap wider than the crop is taken to be the full image, so the crop is read at
			// bounds.left/top. Otherwise the bitmap is taken to already be the crop and is read
			// from its origin.
			if(bitmap.getWidth() > width)
				bitmap.getPixels(pixels, 0, width, view.bounds.left, view.bounds.top, width, height);
			else
				bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

// Cancellation is checked only once, before the costly native filter. A cancel after this point
// still writes the temp files, but onPostExecute returns early.
if(isCancelled()) {
	System.out.println(tag + " out");
	return null;
}

			System.out.println("basladi");
			// Smooths the cropped face pixels; pixels2 is the smoothed copy and pixels keeps the
			// unsmoothed source. The two int arguments are passed to the native filter as they
			// stand.
			pixels2 = BeautyJNI.applyBilateralFilter(pixels, width, height,3, 4);
			System.out.println("bitti");
			view.blurBitmap2 = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			view.overlayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			if (view.blurBitmap2 == null || view.blurBitmap2.isRecycled())
				return null;

			view.blurBitmap2.setPixels(pixels2, 0, width, 0, 0, width, height);
			// Must run after blurBitmap2 has taken pixels2, because the native call writes the
			// detail map into its arguments, and the result is read back from pixels on the next
			// line.
			BeautyJNI.generateDetailMapArray(pixels, pixels2);

			if (view.overlayBitmap == null || view.overlayBitmap.isRecycled()) return null;
			view.overlayBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			try {

				// The smoothed layer and the detail layer go to two fixed temp files under
				// external storage. A second run deletes and recreates them, so only the latest
				// result survives.
				File f = new File(Environment.getExternalStorageDirectory() + getString(R.string.directory)
						+ "dstSkin.tmp");

				if(f.exists()){
					f.delete();
f.createNewFile();
				}

			RandomAccessFile raf = new RandomAccessFile(f, "rw");
			FileChannel ch = raf.getChannel();
			// The mapped region is rowBytes * height. For RGB_565, a 400x300 crop gives 800 * 300
			// = 240000 bytes. The file grows to that size on map, so a pre-existing or freshly
			// created empty file both work.
			MappedByteBuffer mbb = ch.map(FileChannel.MapMode.READ_WRITE, 0, view.blurBitmap2.getRowBytes() * height);
				view.blurBitmap2.copyPixelsToBuffer(mbb);
				// blurBitmap2 is recycled once its pixels are in the file. Later readers must take
				// the smoothed skin from dstSkin.tmp, not from this field.
				view.blurBitmap2.recycle();
				raf.close();
				f = new File(Environment.getExternalStorageDirectory() + getString(R.string.directory)
						+ "dtlSkin.tmp");
				if(f.exists()){
					f.delete();
					f.createNewFile();
				}
				raf = new RandomAccessFile(f, "rw");
				ch = raf.getChannel();
				mbb = ch.map(FileChannel.MapMode.READ_WRITE, 0, view.overlayBitmap.getRowBytes() * height);
				view.overlayBitmap.copyPixelsToBuffer(mbb);
				view.overlayBitmap.recycle();
ch.close();
				raf.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
			System.out.println(tag + " out");

			return null;
		}

	}

	public class SkinTask extends AsyncTask<Void, Void, Void> {
BeautyView view;
		public SkinTask(BeautyView beautyView) {
			view = beautyView;
		}

		@Override
		protected void onPreExecute() {
			autoProgress.show();
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			view.refreshPreview();
	view.invalidate();

			if (autoProgress.isShowing()) {
				try {
					autoProgress.dismiss();
				} catch (Exception e) {
				e.printStackTrace();
				}

			}
		}

		@Override
		protected Void doInBackground(Void... voids) {
			if (view.leftBlendPaint == null) return null;
			// Each run starts from the original bitmap, so changing the level recomputes the
			// effect rather than adding to the last result.
			view.workCanvas.drawBitmap(view.originalBitmap, 0, 0, null);
			// Blend alpha is beautyLevel * 6, for example level 20 gives 120. It stays within
			// 0..255 only while the level is at most 42.
			view.leftBlendPaint.setAlpha(view.beautyLevel * 6);

			int[] pixels = new int[view.leftMaskRect.width() * view.leftMaskRect.height()];

			view.leftColorPaint.setColor(BeautyFilters.SKIN[blushColorIndex]);

			view.leftMaskCanvas.drawPath(view.mainPath, view.leftColorPaint);

			view.originalBitmap.getPixels(pixels, 0, view.leftMaskRect.width(), view.leftMaskRect.left, view.leftMaskRect.top, view.leftMaskRect.width(), view.leftMaskRect.height());
			view.leftMaskBitmap.getPixels(view.leftMaskPixels, 0, view.leftMaskRect.width(), 0, 0, view.leftMaskRect.width(), view.leftMaskRect.height());
			// Blends the original pixels under the mask rect into the mask pixels, which are then
			// written back and drawn at the mask rect's offset.
			BeautyFilters.blendPixels(pixels, view.leftMaskPixels);

			view.leftMaskBitmap.setPixels(view.leftMaskPixels, 0, view.leftMaskRect.width(), 0, 0, view.leftMaskRect.width(), view.leftMaskRect.height());

			if (view.leftMaskBitmap == null || view.leftMaskBitmap.isRecycled()) return null;

			canvasView.workCanvas.drawBitmap(canvasView.leftMaskBitmap, canvasView.leftMaskRect.left, canvasView.leftMaskRect.top, view.leftBlendPaint);
			// The mask bitmap is zeroed after drawing, so the next path drawn onto it starts from
			// an empty mask.
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = 0;
			}
			view.leftMaskBitmap.setPixels(pixels, 0, view.leftMaskRect.width(), 0, 0, view.leftMaskRect.width(), view.leftMaskRect.height());

			pixels = new int[view.rightMaskRect.width() * view.rightMaskRect.height()];

			// The right mask is drawn with leftColorPaint, so both sides take the same blush color
			// set above.
			view.rightMaskCanvas.drawPath(view.secondPath, view.leftColorPaint);

			view.originalBitmap.getPixels(pixels, 0, view.rightMaskRect.width(), view.rightMaskRect.left, view.rightMaskRect.top, view.rightMaskRect.width(), view.rightMaskRect.height());
			view.rightMaskBitmap.getPixels(view.rightMaskPixels, 0, view.rightMaskRect.width(), 0, 0, view.rightMaskRect.width(), view.rightMaskRect.height());

			BeautyFilters.blendPixels(pixels, view.rightMaskPixels);

			view.rightMaskBitmap.setPixels(view.rightMaskPixels, 0, view.rightMaskRect.width(), 0, 0, view.rightMaskRect.width(), view.rightMaskRect.height());

			if (view.rightMaskBitmap == null || view.rightMaskBitmap.isRecycled()) return null;

			canvasView.workCanvas.drawBitmap(canvasView.rightMaskBitmap, canvasView.rightMaskRect.left, canvasView.rightMaskRect.top, view.leftBlendPaint);
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = 0;
			}
			view.rightMaskBitmap.setPixels(pixels, 0, view.rightMaskRect.width(), 0, 0, view.rightMaskRect.width(), view.rightMaskRect.height());


			return null;
		}

	}

	public class MakeupDrawTask extends AsyncTask<Void, Void, Void> {
BeautyView view;
		public MakeupDrawTask(BeautyView beautyView) {
view = beautyView;
		}

		@Override
		protected void onPreExecute() {
			autoProgress.show();
		}

		@Override
		protected void onPostExecute(Void aVoid) {
view.refreshPreview();
			view.invalidate();

			if (autoProgress.isShowing()) {
				try {
					autoProgress.dismiss();
				} catch (Exception e) {
				e.printStackTrace();
				}

			}
		}

		@Override
		protected Void doInBackground(Void... voids) {
			if (view.lipPaint == null) return null;
			view.workCanvas.drawBitmap(view.originalBitmap, 0, 0, view.basePaint);
			// Lip alpha is beautyLevel * 4, which stays within 0..255 only for levels up to 63.
			view.lipPaint.setAlpha(view.beautyLevel * 4);

			if(view.lipBitmap == null || view.lipBitmap.isRecycled())
				return null;
			view.workCanvas.drawBitmap(view.lipBitmap, view.lipRect.left, view.lipRect.top, view.lipPaint);
			return null;
		}

	}

	public class EnlargeTask extends AsyncTask<Void, Void, Void> {
BeautyView view;
		public EnlargeTask(BeautyView beautyView) {
view = beautyView;
		}

		@Override
		protected void onPreExecute() {
			autoProgress.show();
		}

		@Override
		protected void onPostExecute(Void aVoid) {

			view.refreshPreview();
view.invalidate();

			if (autoProgress.isShowing()) {
				try {
					autoProgress.dismiss();
				} catch (Exception e) {
				e.printStackTrace();
				}

			}
		}

		@Override
		protected Void doInBackground(Void... voids) {
			view.workCanvas.drawBitmap(view.originalBitmap, 0, 0, null);
			if (view.contourPath != null) {
				// Both contours use beautyLevel * 2 as the warp strength. Each side is skipped
				// independently when its path is null.
				BeautyFilters.drawWarpedRegion(view.workCanvas, view.unaryCanvas, view.originalBitmap, view.contourPath, view.blushRect, view.fillPaint2, view.circlePaint, view.basePaint, view.beautyLevel * 2);
			}
			if (view.rightContourPath != null)
				BeautyFilters.drawWarpedRegion(view.workCanvas, view.unaryCanvas, view.originalBitmap, view.rightContourPath, view.blushSourceRect, view.fillPaint2, view.circlePaint, view.basePaint, view.beautyLevel * 2);

			return null;
		}

	}

	public class EyeShadowTask extends AsyncTask<Void, Void, Void> {
BeautyView view;
		public EyeShadowTask(BeautyView beautyView) {
view = beautyView;
		}

		@Override
		protected void onPreExecute() {
			autoProgress.show();
		}

		@Override
		protected void onPostExecute(Void aVoid) {
view.refreshPreview();
			view.invalidate();

			if (autoProgress.isShowing()) {
				try {
					autoProgress.dismiss();
				} catch (Exception e) {
				e.printStackTrace();
				}

			}
		}

		@Override
		protected Void doInBackground(Void... voids) {

view.workCanvas.drawBitmap(view.originalBitmap, 0, 0, null);
			Bitmap bmp = BeautyFilters.renderShadow(view.unaryCanvas, view.eyeColorBitmap, view.eyeShadowPath, view.fillPaint2, view.circlePaint, view.beautyLevel);
if(bmp == null || bmp.isRecycled())
				return null;
			view.workCanvas.drawBitmap(bmp, view.eyeShadowRect.left, view.eyeShadowRect.top, null);

			bmp = BeautyFilters.renderShadow(view.unaryCanvas, view.eyeColorTarget, view.eyeColorPath, view.fillPaint2, view.circlePaint, view.beautyLevel);

			if(bmp == null || bmp.isRecycled())
				return null;
			view.workCanvas.drawBitmap(bmp, view.eyeColorRect.left, view.eyeColorRect.top, null);

			// Only the second shadow bitmap is recycled here. The first is drawn and then
			// replaced.
			bmp.recycle();
			return null;
		}

	}

	public class BlushTask extends AsyncTask<Void, Void, Void> {
BeautyView view;
		public BlushTask(BeautyView beautyView) {
view = beautyView;
		}

		@Override
		protected void onPreExecute() {
			autoProgress.show();
		}

		@Override
		protected void onPostExecute(Void aVoid) {
view.refreshPreview();
			view.invalidate();

			if (autoProgress.isShowing()) {
				try {
					autoProgress.dismiss();
				} catch (Exception e) {
				e.printStackTrace();
				}

			}
		}

		@Override
		protected Void doInBackground(Void... voids) {

view.workCanvas.drawBitmap(view.originalBitmap, 0, 0, null);
			if (view.pixelBuffer == null) return null;

			// Tints pixelBuffer in place with the selected color, and layerBitmap then takes the
			// tinted pixels. Running this again tints the already-tinted buffer.
			BeautyFilters.tintPixels(view.pixelBuffer, BeautyFilters.ACNE[acneIndex]);
			view.layerBitmap.setPixels(view.pixelBuffer, 0, view.layerBitmap.getWidth(), 0, 0, view.layerBitmap.getWidth(), view.layerBitmap.getHeight());

			if (view.blushMask == null || view.blushMask.isRecycled()) return null;
			view.drawCanvas = new Canvas(view.blushMask);
			Paint maskPaint = new Paint();
			PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.OVERLAY);
			maskPaint.setXfermode(mode);

			if (view.layerBitmap == null || view.layerBitmap.isRecycled()) return null;
			view.drawCanvas.drawBitmap(view.layerBitmap, 0, 0, null);
			if (view.eyeBitmapLeft == null || view.eyeBitmapLeft.isRecycled()) return null;

			Canvas buffer = new Canvas(view.eyeBitmapLeft);
			Rect dst = new Rect(0, 0, view.lensRect.width(), view.lensRect.height());
			buffer.drawBitmap(view.originalBitmap, view.lensRect, dst, null);


			if (view.faceLandmarks == null || view.faceLandmarks.size() == 0) return null;
			view.contourPath = BeautyFilters.buildPath(view.faceLandmarks);
			view.contourPath.offset(-view.lensRect.left, -view.lensRect.top);
			// INVERSE_EVEN_ODD makes the CLEAR draw erase everything outside the landmark outline,
			// so only the inside of the region keeps image pixels.
			view.contourPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
			Paint clearPaint = new Paint();
			clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			buffer.drawPath(view.contourPath, clearPaint);

			Paint stencilPaint = new Paint();
			// SRC_IN keeps the blush layer only where the buffer still has pixels, which means
			// inside the landmark outline.
			stencilPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

			if (view.blushMask == null || view.blushMask.isRecycled() || view.leftLandmark == null
					) return null;

			// The blush mask is centered on the landmark by subtracting half the brush radius. It
			// is then shifted into buffer space by subtracting the lens rect origin.
			buffer.drawBitmap(view.blushMask, view.leftLandmark.x - canvasView.brushRadius / 2 - view.lensRect.left, view.leftLandmark.y - canvasView.brushRadius / 2 - view.lensRect.top, stencilPaint);

			// Redrawn from the original so the tinted result is composited onto a clean image,
			// whatever earlier steps drew on the work canvas.
			view.workCanvas.drawBitmap(view.originalBitmap, 0, 0, null);

			Paint workPaint = new Paint();
			// Alpha is beautyLevel * 5, so levels above 51 overflow the 0..255 range. The 2px blur
			// softens the edge of the cut-out region.
			workPaint.setAlpha(view.beautyLevel * 5);
			BlurMaskFilter bmf = new BlurMaskFilter(2, BlurMaskFilter.Blur.NORMAL);
			workPaint.setMaskFilter(bmf);

			if (view.eyeBitmapLeft == null || view.eyeBitmapLeft.isRecycled()) return null;
			view.workCanvas.drawBitmap(view.eyeBitmapLeft, view.lensRect.left, view.lensRect.top, workPaint);

			if (view.eyeBitmapRight == null || view.eyeBitmapRight.isRecycled()) return null;

			buffer = new Canvas(view.eyeBitmapRight);
			dst = new Rect(0, 0, view.leftLensRect.width(), view.leftLensRect.height());
			buffer.drawBitmap(view.originalBitmap, view.leftLensRect, dst, null);

			if (view.browLandmarks == null || view.browLandmarks.size() == 0) return null;
			view.rightContourPath = BeautyFilters.buildPath(view.browLandmarks);
			view.rightContourPath.offset(-view.leftLensRect.left, -view.leftLensRect.top);
			view.rightContourPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);

			buffer.drawPath(view.rightContourPath, clearPaint);


			if (view.blushMask == null || view.blushMask.isRecycled() || view.rightLandmark == null) return null;
			buffer.drawBitmap(view.blushMask, view.rightLandmark.x - canvasView.brushRadius / 2 - view.leftLensRect.left, view.rightLandmark.y - canvasView.brushRadius / 2 - view.leftLensRect.top, stencilPaint);

			if (view.eyeBitmapRight == null || view.eyeBitmapRight.isRecycled()) return null;
			view.workCanvas.drawBitmap(view.eyeBitmapRight, view.leftLensRect.left, view.leftLensRect.top, workPaint);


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
			autoProgress.show();
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			view.invalidate();

			if (autoProgress.isShowing()) {
				try {
					autoProgress.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

		@Override
		protected Void doInBackground(Void... voids) {
			view.previewCanvas.drawBitmap(view.workBitmap, 0, 0, null);
			EffectFragment.applyFilter(colorIndex, view.previewBitmap);
			return null;
		}

	}

	public class LipColorTask extends AsyncTask<Void, Void, Void> {
BeautyView view;
		public LipColorTask(BeautyView beautyView) {
view = beautyView;
		}

		@Override
		protected void onPreExecute() {
			autoProgress.show();
		}

		@Override
		protected void onPostExecute(Void aVoid) {
view.refreshPreview();
			view.invalidate();

			if (autoProgress.isShowing()) {
				try {
					autoProgress.dismiss();
				} catch (Exception e) {
				e.printStackTrace();
				}

			}
		}

		@Override
		protected Void doInBackground(Void... voids) {

			// brush color is applied
			if (view.blurPaint == null || view.blushPath == null) return null;
			view.blurPaint.setColor(BeautyFilters.brushColors[brushIndex]);
			view.brushCanvas.drawPath(view.blushPath, view.blurPaint);

			// When the mouth is open, the inner lip path is erased from the brush layer so the
			// color stays off the mouth opening.
			if (mouthOpen)
				view.brushCanvas.drawPath(view.lipPath, view.eraserPaint);

			int[] pixels = new int[view.brushRect.width() * view.brushRect.height()];

			view.brushBitmap.getPixels(pixels, 0, view.brushRect.width(), 0, 0, view.brushRect.width(), view.brushRect.height());

			// blendPixels writes into pixels, which are read from brushBitmap and put back before
			// drawing.
			BeautyFilters.blendPixels(view.brushPixels, pixels);

			view.brushBitmap.setPixels(pixels, 0, view.brushRect.width(), 0, 0, view.brushRect.width(), view.brushRect.height());

			view.workCanvas.drawBitmap(view.originalBitmap, 0, 0, view.basePaint);
			view.brushPaint.setAlpha(view.beautyLevel * 6);

			if(view.brushBitmap == null || view.brushBitmap.isRecycled())
				return null;

			view.workCanvas.drawBitmap(view.brushBitmap, view.brushRect.left, view.brushRect.top, view.brushPaint);

			// The brush bitmap is cleared after drawing, so the next color change paints onto an
			// empty layer.
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = 0;
			}
			view.brushBitmap.setPixels(pixels, 0, view.brushRect.width(), 0, 0, view.brushRect.width(), view.brushRect.height());


			return null;
		}

	}

	public class AcneTask extends AsyncTask<Void, Void, Void> {
		BeautyView view;
		public AcneTask(BeautyView beautyView) {
view = beautyView;
		}

		@Override
		protected void onPreExecute() {
			autoProgress.show();
		}

		@Override
		protected void onPostExecute(Void aVoid) {
view.refreshPreview();
			view.invalidate();

			if (autoProgress.isShowing()) {
				try {
					autoProgress.dismiss();
				} catch (Exception e) {
				e.printStackTrace();
				}

			}
		}

		@Override
		protected Void doInBackground(Void... voids) {
			view.workCanvas.drawBitmap(view.originalBitmap, 0, 0, null);
			// Each eye region is processed only when its rect is non-empty, so a face with one
			// region undetected still gets the other.
			if (!view.eyeRegionRect.isEmpty()) {
				BeautyFilters.drawMaskRegion(view.workCanvas, view.workBitmap, view.faceLandmarks, view.eyeRegionRect, view.beautyLevel, view.basePaint);
			}

			if (!view.rightEyeRegion.isEmpty())
				BeautyFilters.drawMaskRegion(view.workCanvas, view.workBitmap, view.browLandmarks, view.rightEyeRegion, view.beautyLevel, view.basePaint);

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
    private TextView eyeColorText;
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
     * A marker placed on the image. centerX and brightLevel are its image-space x and y, as used
     * by onDraw. An acneLevel of -1 draws it as a landmark ring instead of a disc.
     */
    private class FaceRegion {
        int radius;
        int centerX;
        int brightLevel;
        int alpha;
        int anchorY;
        int color;
        int acneLevel;

        FaceRegion(int centerX, int brightLevel, int radius, int alpha, int anchorY, int color, int acneLevel) {
            this.radius = radius;
            this.centerX = centerX;
            this.brightLevel = brightLevel;
            this.alpha = alpha;
            this.anchorY = anchorY;
            this.color = color;
            this.acneLevel = acneLevel;
        }
    }

    /**
     * Background job that builds the detail layer for the face rectangle (bounds) and stores it in
     * a memory-mapped temp file. acneRunning is true while the job runs.
     */
    public class BitmapExportTask extends AsyncTask<Void, Void, Void> {
        BeautyView beautyView;
        Bitmap sourceBitmap;
        String label;

        public BitmapExportTask(BeautyView beautyView, Bitmap bitmap, String str) {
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
            // Does nothing for a missing or empty face rectangle, so the pixel arrays are never
            // sized zero.
            if (beautyView.bounds != null && beautyView.bounds.width() != 0 && beautyView.bounds.height() != 0) {
                int wid = beautyView.bounds.width(), hei = beautyView.bounds.height();
                // The buffer holds exactly the crop, wid x hei, with stride wid. For example, a
                // 300x400 face gives 120000 ints.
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
                                    BeautyFilters.applyFilter(bitmap, tmp_pixels, beautyView.bounds, beautyView.faceLandmarks, beautyView.browLandmarks);
                                    // The crop pixels are read again from the source, so the
                                    // detail map pairs the filtered crop with the unfiltered crop.
                                    sourceBitmap.getPixels(tmp_pixels, 0, wid, beautyView.bounds.left, beautyView.bounds.top, wid, hei);
                                    System.out.println("2");
                                    System.out.println("cikti");
                                    int[] tmp_blur_pixels = new int[(wid * hei)];
                                    bitmap.getPixels(tmp_blur_pixels, 0, wid, 0, 0, wid, hei);
                                    // The result is read back from tmp_blur_pixels, which is the
                                    // array that becomes acneBitmap.
                                    BeautyJNI.generateDetailMapArray(tmp_blur_pixels, tmp_pixels);
                                    // RGB_565 takes 2 bytes per pixel. That halves the mapped file
                                    // size and drops alpha.
                                    beautyView.acneBitmap = Bitmap.createBitmap(wid, hei, Bitmap.Config.RGB_565);
                                    beautyView.acneBitmap.setPixels(tmp_blur_pixels, 0, wid, 0, 0, wid, hei);
                                    // Cache the detail layer in a memory-mapped temp file
                                    try {
                                        File tmpfile = new File(Environment.getExternalStorageDirectory() + getString(R.string.directory) + "detail.tmp");
                                        // An existing file is recreated. If none exists,
                                        // RandomAccessFile in "rw" mode creates it.
                                        if (tmpfile.exists()) {
                                            tmpfile.delete();
                                            tmpfile.createNewFile();
                                        }
                                        RandomAccessFile logCatFile = new RandomAccessFile(tmpfile, "rw");
                                        FileChannel out = logCatFile.getChannel();
                                        // The mapped size is rowBytes * hei. For a 300x400 crop in
                                        // RGB_565, that is 600 * 400 = 240000 bytes.
                                        MappedByteBuffer buf = out.map(FileChannel.MapMode.READ_WRITE, 0, beautyView.acneBitmap.getRowBytes() * hei);
                                        beautyView.acneBitmap.copyPixelsToBuffer(buf);
                                        // The in-memory bitmap is released right after the copy.
                                        // The file is then the only copy, and onPostExecute
                                        // reloads it when it finds acneBitmap recycled.
                                        beautyView.acneBitmap.recycle();
                                        out.close();
                                        logCatFile.close();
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
            // A cancelled task skips all UI work, including clearing acneRunning and dismissing
            // the dialog.
            if (!isCancelled()) {
                // The result is only applied if a request was made while the task ran.
                // acneNeedsReload is cleared once the request has been served.
                if (acneNeedsReload) {
                    if (beautyView.acneBitmap.isRecycled()) {
                        beautyView.getAcneBitmapFromBuffer();
                    }
                    beautyView.renderSkin();
                    beautyView.refreshPreview();
                    beautyView.invalidate();
                    acneNeedsReload = false;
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
     * Background job for auto beauty. It builds a skin-smoothed layer and its detail layer for the
     * face rectangle, then stores both in memory-mapped temp files.
     */
    public class LoadTask extends AsyncTask<Void, Void, Void> {
        BeautyView beautyView;
        Bitmap sourceBitmap;
        String label;

        public LoadTask(BeautyView beautyView, Bitmap bitmap, String str) {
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
            // Same guard as in the export task. A missing or zero-sized face rectangle leaves the
            // job with nothing to do.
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
                                    BeautyFilters.applyFilter(bitmap, tmp_pixels, beautyView.bounds, beautyView.faceLandmarks, beautyView.browLandmarks);
                                    sourceBitmap.getPixels(tmp_pixels, 0, wid, beautyView.bounds.left, beautyView.bounds.top, wid, hei);
                                }
                                Bitmap tmp_bitmap = Bitmap.createBitmap(wid, hei, Bitmap.Config.RGB_565);
                                Bitmap bitmap3 = Bitmap.createBitmap(wid, hei, Bitmap.Config.RGB_565);
                                if (!isCancelled()) {
                                    int[] tmp_blur_pixels = new int[(wid * hei)];
                                    int[] tmp_blur_pixels2 = new int[tmp_blur_pixels.length];
                                    bitmap.getPixels(tmp_blur_pixels2, 0, wid, 0, 0, wid, hei);
                                    // The first detail map is computed between the filtered crop
                                    // and the unfiltered crop.
                                    BeautyJNI.generateDetailMapArray(tmp_blur_pixels2, tmp_pixels);
                                    Bitmap tmp_blur_bitmap = Bitmap.createBitmap(wid, hei, Bitmap.Config.RGB_565);
                                    tmp_blur_bitmap.setPixels(tmp_blur_pixels2, 0, wid, 0, 0, wid, hei);
                                    if (sourceBitmap == null || sourceBitmap.isRecycled()) {
                                        return null;
                                    }
                                    // The crop is redrawn from the source, and the detail layer is
                                    // then added back at alpha 204 (80%) with ADD blending.
                                    tmpCanvas.drawBitmap(sourceBitmap, beautyView.bounds, new Rect(0, 0, wid, hei), null);
                                    Paint paint = new Paint();
                                    paint.setAlpha(204);
                                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
                                    if (tmp_blur_bitmap == null || tmp_blur_bitmap.isRecycled()) {
                                        return null;
                                    }
                                    tmpCanvas.drawBitmap(tmp_blur_bitmap, 0f, 0f, paint);
                                    drawMaskedLayers(beautyView.faceLandmarks, beautyView.browLandmarks, bitmap, beautyView.bounds, tmpCanvas, 15);
                                    // When the working bitmap is wider than the face rectangle,
                                    // the pixels are read at the rectangle's offset. Otherwise
                                    // they are read from the origin.
                                    if (bitmap.getWidth() > beautyView.bounds.width()) {
                                        bitmap.getPixels(tmp_blur_pixels, 0, wid, beautyView.bounds.left, beautyView.bounds.top, wid, hei);
                                    } else {
                                        bitmap.getPixels(tmp_blur_pixels, 0, wid, 0, 0, wid, hei);
                                    }
                                    System.out.println("basladi");
                                    // The bilateral filter output becomes the smoothed layer, and
                                    // a second detail map is taken between the input and that
                                    // output.
                                    int[] tmp_blur_buffer_pixels = BeautyJNI.applyBilateralFilter(tmp_blur_pixels, wid, hei, 3, 4);
                                    System.out.println("bitti");
                                    tmp_bitmap.setPixels(tmp_blur_buffer_pixels, 0, wid, 0, 0, wid, hei);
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
                                        RandomAccessFile logCatFile = new RandomAccessFile(tmpfile, "rw");
                                        FileChannel out = logCatFile.getChannel();
                                        MappedByteBuffer buf = out.map(FileChannel.MapMode.READ_WRITE, 0, tmp_bitmap.getRowBytes() * hei);
                                        tmp_bitmap.copyPixelsToBuffer(buf);
                                        tmp_bitmap.recycle();
                                        logCatFile.close();
                                        // Same write pattern as dstSmth.tmp, now for the detail
                                        // layer in dtlSmth.tmp.
                                        tmpfile = new File(Environment.getExternalStorageDirectory() + getString(R.string.directory) + "dtlSmth.tmp");
                                        if (tmpfile.exists()) {
                                            tmpfile.delete();
                                            tmpfile.createNewFile();
                                        }
                                        logCatFile = new RandomAccessFile(tmpfile, "rw");
                                        out = logCatFile.getChannel();
                                        buf = out.map(FileChannel.MapMode.READ_WRITE, 0, bitmap3.getRowBytes() * hei);
                                        bitmap3.copyPixelsToBuffer(buf);
                                        bitmap3.recycle();
                                        out.close();
                                        logCatFile.close();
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
            if (!isCancelled()) {
                autoRunning = false;
                // The result is applied only if the progress dialog is still showing and auto was
                // selected. Otherwise the task only dismisses the dialog.
                if (progressDialog.isShowing()) {
                    if (autoBeautyApplied) {
                        beautyView.getAutoBeautyBitmapFromBuffer();
                        beautyView.applySmoothing();
                        beautyView.refreshPreview();
                        beautyView.invalidate();
                        autoBeautyApplied = false;
                        // The effect animation plays only after the first successful auto result.
                        if (!autoDone) {
                            playEffectAnimation();
                            autoDone = true;
                        }
                    }
                }
                try {
                    progressDialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

    }

    /**
     * Blends the colour overlay with the current activeIndex into the face region, on a background
     * thread.
     */
    public class FaceTask extends AsyncTask<Void, Void, Void> {
        BeautyView beautyView;

        public FaceTask(BeautyView beautyView) {
            this.beautyView = beautyView;
        }

        @Override
        protected void onPreExecute() {
            autoProgress.show();
        }

        @Override
        protected Void doInBackground(Void... voidArr) {
            if (beautyView.drawPaint != null && (beautyView.topLeftPath != null)) {
                beautyView.workCanvas.drawBitmap(beautyView.originalBitmap, 0, 0, null);
                // beautyLevel * 10 is used as the paint alpha. For example, level 10 gives alpha
                // 100 and level 25 gives 250.
                beautyView.drawPaint.setAlpha(beautyView.beautyLevel * 10);
                int[] pixels = new int[(beautyView.bounds.width() * beautyView.bounds.height())];
                beautyView.blurPaint2.setColor(BeautyFilters.SLIM[activeIndex]);
                beautyView.layerCanvas.drawOval(new RectF(0f, 0f, beautyView.bounds.width(), beautyView.bounds.height()), beautyView.blurPaint2);
                Paint paint = new Paint();
                paint.setColor(Color.WHITE);
                paint.setMaskFilter(new BlurMaskFilter(10f, BlurMaskFilter.Blur.NORMAL));
                // Face, eye and eyebag contours are painted white with a 10px blur to form
                // soft-edged areas in the overlay layer.
                beautyView.layerCanvas.drawPath(beautyView.faceContourPath, paint);
                beautyView.layerCanvas.drawPath(beautyView.eyeContourPath, paint);
                beautyView.layerCanvas.drawPath(beautyView.eyebagPath, paint);
                // The corner paths use a blur that scales with face width. For example, a
                // 240px-wide face gives a 20px blur.
                paint.setMaskFilter(new BlurMaskFilter((float) (beautyView.bounds.width() / 12), BlurMaskFilter.Blur.NORMAL));
                beautyView.layerCanvas.drawPath(beautyView.topLeftPath, paint);
                beautyView.layerCanvas.drawPath(beautyView.topRightPath, paint);
                beautyView.layerCanvas.drawPath(beautyView.bottomRightPath, paint);
                beautyView.layerCanvas.drawPath(beautyView.bottomLeftPath, paint);
                beautyView.originalBitmap.getPixels(pixels, 0, beautyView.bounds.width(), beautyView.bounds.left, beautyView.bounds.top, beautyView.bounds.width(), beautyView.bounds.height());
                beautyView.blendedBitmap.getPixels(beautyView.pixels, 0, beautyView.bounds.width(), 0, 0, beautyView.bounds.width(), beautyView.bounds.height());
                // Blend mode 2 is used for activeIndex 0, and mode 1 for every other index.
                BeautyFilters.blendPixels(pixels, beautyView.pixels, beautyView.bounds.width(), beautyView.bounds.height(), activeIndex == 0 ? 2 : 1);
                beautyView.blendedBitmap.setPixels(beautyView.pixels, 0, beautyView.bounds.width(), 0, 0, beautyView.bounds.width(), beautyView.bounds.height());
                if (beautyView.blendedBitmap != null && !beautyView.blendedBitmap.isRecycled()) {
                    // The blended crop is drawn back at the face rectangle's offset, using the
                    // beauty-level alpha set above.
                    BeautyActivity.this.canvasView.workCanvas.drawBitmap(BeautyActivity.this.canvasView.blendedBitmap, BeautyActivity.this.canvasView.bounds.left, BeautyActivity.this.canvasView.bounds.top, beautyView.drawPaint);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void voidR) {
            beautyView.refreshPreview();
            beautyView.invalidate();
            if (autoProgress.isShowing()) {
                try {
                    autoProgress.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

    }
}
