package com.elvalia.beautylib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import drarerel.makeupcamera.R;
import drarerel.makeupcamera.common.Constants;
import com.elvalia.lyrebirdlibrary.EffectFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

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

    AcneBufferTask acneTask;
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

    android.support.v7.app.b alertDialog;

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
                        if (canvasView.faceDetected) {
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
                    case SLIM:
                        if (editingEnabled) {
                            canvasView.beautyLevel = lastProgress;
                            // Tracking is reset only once before the first slim pass. Level 0
                            // skips updating the points, and so does the absence of source or
                            // target points.
                            if (!canvasView.isResetDone) {
                                canvasView.resetTracking();
                            }
                            if (lastProgress != 0 && canvasView.trackState.getSourcePoints() != null && canvasView.trackState.getTargetPoints() != null)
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
                            if (!canvasView.isBlushReady)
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
    private com.google.android.gms.ads.g adView;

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
                    // content in columns 10..89 gives leftTrim 10 and rightTrim 100 - 89 = 11, so
                    // the width is 79 and column 89 itself is left out.
                    if ((imageWidth - i) < rightTrim) {
                        rightTrim = imageWidth - i;
                    }
                    if ((j + 0) < topTrim) {
                        topTrim = j + 0;
                    }
                    if ((imageHeight - j) < bottomTrim) {
                        bottomTrim = imageHeight - j;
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
            if (adView != null && adView.a()) {
                adView.b();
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
            image.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            // The scan broadcast is sent only after the stream has been flushed and closed without
            // error, so the scanner reads a complete file.
            sendBroadcast(new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                    .fromFile(file2cache)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
