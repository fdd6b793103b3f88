package com.elvalia.beautylib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import drarerel.makeupcamera.Shareimage.ShareActivity;
import drarerel.makeupcamera.common.Constants;
import com.elvalia.lyrebirdlibrary.EffectFragment;
import com.elvalia.lyrebirdlibrary.FaceLandmarkData;
import com.elvalia.particle.ParticleSystem;
import com.elvalia.particle.ScaleModifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class BeautyActivity extends android.support.v7.app.c {
    public static String imagePath;
    public static Bitmap previewBitmap;
    public static String savedImagePath;
    SeekBar customSeekBar;
    TextView actionLabel;
    TextView editLabel;
    SeekBar intensitySeekBar;
    BeautyInitTask beautyInitTask;
    View bottomBar;
    BeautyView canvasView;
    ImageView beforeImage2;
    ImageView afterImage2;
    LinearLayout toolbarLayout;
    Animation slideOutAnim;
    Animation slideInAnim;
    FilterAdapter filterAdapter;
    SeekBar autoSeekBar;
    View compareView;
    TextView hintText;
    View contentView;
    int viewWidth;
    int filterIndex;
    SmoothInitTask smoothInitTask;
    Bitmap sourceBitmap;
    ViewFlipper viewFlipper;
    int toolbarHeight;
    EffectFragment effectFragment;
    int[] landmarkPoints;
    int[] faceRect;
    TextView titleText;
    ProgressDialog loadingDialog;
    ProgressDialog autoProgress;
    android.support.v7.app.b alertDialog;
    private ImageView closeButton;
    private ImageView beforeIcon;
    private Bitmap resultBitmap;
    private boolean imageSaved;
    private TextView acneText;
    private TextView blushText2;
    private TextView skinText;
    private com.google.android.gms.ads.g adView;
    ProgressDialog progressDialog;
    AcneInitTask acneInitTask;
    ProgressDialog saveDialog;
    View cursorView;
    SeekBar skinSeekBar;
    int defaultIndex = 1;
    int sliderMax = 3;
    int extraIndex = 4;
    final String logTag = BeautyActivity.class.getSimpleName();
    Activity activity = this;
    EditMode currentMode = EditMode.NONE;
    EditMode previousMode = EditMode.NONE;
    Context context = this;
    int currentMode2 = defaultIndex;
    boolean acneRunning = false;
    boolean autoDone = false;
    boolean autoRunning = false;
    boolean faceDetected = true;
    boolean detectingFace = true;
    boolean imageChanged = false;

    private class FaceRegion {
        int width;
        int left;
        int top;
        int height;
        int color;
        int radius;
        int alpha;

        FaceRegion(int left, int top, int width, int height, int color, int radius, int alpha) {
            this.width = width;
            this.left = left;
            this.top = top;
            this.height = height;
            this.color = color;
            this.radius = radius;
            this.alpha = alpha;
        }
    }

    public enum EditMode {
        NONE,
        AUTO,
        FILTER,
        SKIN,
        ACNE,
        SLIM,
        EYEBAG,
        ENLARGE,
        BRIGHTEN,
        APPLY,
        CANCEL,
        LIP,
        BLUSH,
        BASE,
        EYECOLOR,
        LANDMARK,
        TEETH
    }

    // Fills both point regions with their average color and blends the result onto the canvas.
    private void drawRegions(List<Landmark> leftPoints, List<Landmark> rightPoints, Bitmap bitmap,
            Rect rect, Canvas canvas, int alpha) {
        Paint maskPaint = new Paint();
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        if (leftPoints != null && leftPoints.size() != 0 && rightPoints != null && rightPoints.size() != 0) {
            // Each outline is interpolated before becoming a path, so a few landmarks still give a
            // smooth closed shape.
            Path leftPath = BeautyFilters.createPath(Landmark.interpolate(leftPoints, 2, 20));
            Path rightPath = BeautyFilters.createPath(Landmark.interpolate(rightPoints, 2, 20));
            // The landmarks are in full-image coordinates. Shifting by rect moves them into the
            // coordinate space of bitmap, which holds only that rect.
            leftPath.offset(-rect.left, -rect.top);
            rightPath.offset(-rect.left, -rect.top);
            Rect leftBounds = BeautyFilters.getPathBounds(leftPath, bitmap);
            Rect rightBounds = BeautyFilters.getPathBounds(rightPath, bitmap);
            Paint fillPaint = new Paint();
            fillPaint.setColor(BeautyFilters.getAverageColor(bitmap, leftBounds));
            Bitmap leftBitmap = Bitmap.createBitmap(leftBounds.width(), leftBounds.height(), Bitmap.Config.ARGB_8888);
            Canvas workCanvas = new Canvas();
            // One work canvas is reused for both regions. The fill color must be set right before
            // each fillRegion, because fillPaint is shared.
            BeautyFilters.fillRegion(workCanvas, leftPath, leftBounds, bitmap, leftBitmap, fillPaint);
            fillPaint.setColor(BeautyFilters.getAverageColor(bitmap, rightBounds));
            Bitmap rightBitmap = Bitmap.createBitmap(rightBounds.width(), rightBounds.height(), Bitmap.Config.ARGB_8888);
            BeautyFilters.fillRegion(workCanvas, rightPath, rightBounds, bitmap, rightBitmap, fillPaint);
            // This second shift moves each path into its own small bitmap's coordinates, so the
            // mask lines up at 0,0 there.
            leftPath.offset(-leftBounds.left, -leftBounds.top);
            rightPath.offset(-rightBounds.left, -rightBounds.top);
            Bitmap leftResult = BeautyFilters.blendRegion(workCanvas, leftBitmap, leftPath, fillPaint, maskPaint, alpha);
            if (leftResult != null && !leftResult.isRecycled()) {
                // The results are drawn back at their bounds' offsets, which undoes the second
                // shift.
                canvas.drawBitmap(leftResult, leftBounds.left, leftBounds.top, null);
            }
            Bitmap rightResult = BeautyFilters.blendRegion(workCanvas, rightBitmap, rightPath, fillPaint, maskPaint, alpha);
            if (rightResult != null && !rightResult.isRecycled()) {
                canvas.drawBitmap(rightResult, rightBounds.left, rightBounds.top, null);
            }
            rightResult.recycle();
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
        File folder = new File(externalStorageDirectory.getAbsolutePath() + "/" + Constants.FOLDER_NAME);
        folder.mkdirs();
        String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
        File file = new File(folder, fileName);
        file.renameTo(file);
        String uriString = "file://" + externalStorageDirectory.getAbsolutePath() + "/" + Constants.FOLDER_NAME + "/"
                + fileName;
        // The static path lets other screens read where the last image went.
        savedImagePath = externalStorageDirectory.getAbsolutePath() + "/" + Constants.FOLDER_NAME + "/" + fileName;
        Log.d("cache uri=", uriString);
        try {
            OutputStream stream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.flush();
            stream.close();
            // The media-scanner broadcast makes the new file show up in gallery apps. It is sent
            // only when the write did not throw.
            sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(file)));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void playMagicAnimation() {
        MediaPlayer.create(context, drarerel.makeupcamera.R.raw.anim_sound).start();
        new ParticleSystem(this, 50, drarerel.makeupcamera.R.drawable.beauty_ic_manual_anim, 1000L)
                .setSpeedByComponentsRange(-0.1F, 0.1F, -0.1F, 0.02F).setAcceleration(3e-06F, 90)
                .setInitialRotationRange(0, 360).setRotationSpeed(360.0F).setFadeOut(200L)
                .addModifier(new ScaleModifier(0.0F, 1.5F, 0L, 1500L)).emit(canvasView, 50);
    }

    /**
     * Puts the trimmed image in the static preview field and the cache before starting the share
     * screen, which reads from them.
     */
    private void shareImage() {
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
                    if (width - x < right) {
                        right = width - x;
                    }
                    if (y + 0 < top) {
                        top = y + 0;
                    }
                    if (height - y < bottom) {
                        bottom = height - y;
                    }
                }
            }
        }
        Log.d("Trimed bitmap", "left:" + left + " right:" + right + " top:" + top + " bottom:" + bottom);
        // The crop size is the full size minus the margins on both sides.
        return Bitmap.createBitmap(bitmap, left, top, width - left - right, height - top - bottom);
    }

    /**
     * Commits the open tool. Its parameters are copied into savedState, and the bitmaps it used
     * are freed. The other effect tasks are then rerun so the committed edit is applied together
     * with them.
     */
    private void applyCurrentEdit() {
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
                if (canvasView.touchPoints != null) {
                    canvasView.touchPoints.clear();
                }
                canvasView.invalidate();
                canvasView.runAutoBeauty();
                canvasView.runSmoothTask();
                canvasView.runAcneTask();
                break;
            case AUTO:
                EffectFragment.setParameters(canvasView.savedState.parameters, canvasView.parameters);
                if (canvasView.autoBitmap != null) {
                    canvasView.autoBitmap.recycle();
                }
                if (canvasView.autoOverlayBitmap != null) {
                    canvasView.autoOverlayBitmap.recycle();
                }
                // Smoothing and acne are rerun only when a non-zero level is set.
                if (canvasView.level != 0) {
                    canvasView.runSmoothTask();
                    canvasView.runAcneTask();
                }
                autoDone = false;
                break;
            case SKIN:
                EffectFragment.setParameters(canvasView.savedState.parameters, canvasView.parameters);
                canvasView.savedState.skinLevel = canvasView.level;
                canvasView.runAutoBeauty();
                canvasView.runAcneTask();
                break;
            case SLIM:
                EffectFragment.setParameters(canvasView.savedState.parameters, canvasView.parameters);
                canvasView.savedState.slimLevel = canvasView.level;
                canvasView.runAutoBeauty();
                canvasView.runSmoothTask();
                canvasView.runAcneTask();
                break;
            case ACNE:
                // When an acne run is still pending, the edit bitmap is neither recycled nor its
                // level saved.
                if (!canvasView.acnePending) {
                    canvasView.savedState.acneLevel = canvasView.level;
                    if (canvasView.editBitmap != null) {
                        canvasView.editBitmap.recycle();
                    }
                }
                if (canvasView.baseBitmap != null) {
                    canvasView.baseBitmap.recycle();
                }
                if (canvasView.acneMaskBitmap != null) {
                    canvasView.acneMaskBitmap.recycle();
                }
                if (canvasView.acnePoints != null & canvasView.acnePoints.size() > 0) {
                    canvasView.acnePoints.clear();
                }
                canvasView.runAcneTask();
                canvasView.runAutoBeauty();
                canvasView.runSmoothTask();
                break;
            case EYEBAG:
                if (canvasView.eyeBitmap != null && !canvasView.eyeBitmap.isRecycled()) {
                    canvasView.eyeBitmap.recycle();
                }
                if (canvasView.eyeMaskBitmap != null && !canvasView.eyeMaskBitmap.isRecycled()) {
                    canvasView.eyeMaskBitmap.recycle();
                }
                canvasView.eyeBitmapsReady = false;
                EffectFragment.setParameters(canvasView.savedState.parameters, canvasView.parameters);
                canvasView.savedState.eyeBagLevel = canvasView.level;
                canvasView.runAutoBeauty();
                canvasView.runSmoothTask();
                canvasView.runAcneTask();
                break;
            case ENLARGE:
                EffectFragment.setParameters(canvasView.savedState.parameters, canvasView.parameters);
                canvasView.savedState.enlargeLevel = canvasView.level;
                canvasView.runAutoBeauty();
                canvasView.runSmoothTask();
                canvasView.runAcneTask();
                break;
            case BRIGHTEN:
                EffectFragment.setParameters(canvasView.savedState.parameters, canvasView.parameters);
                canvasView.savedState.brightenLevel = canvasView.level;
                canvasView.runAutoBeauty();
                canvasView.runSmoothTask();
                canvasView.runAcneTask();
                break;
            case LIP:
                EffectFragment.setParameters(canvasView.savedState.parameters, canvasView.parameters);
                canvasView.runAutoBeauty();
                canvasView.runSmoothTask();
                canvasView.runAcneTask();
                break;
            case BLUSH:
                EffectFragment.setParameters(canvasView.savedState.parameters, canvasView.parameters);
                canvasView.runAutoBeauty();
                canvasView.runSmoothTask();
                canvasView.runAcneTask();
                break;
            case BASE:
                EffectFragment.setParameters(canvasView.savedState.parameters, canvasView.parameters);
                canvasView.runAutoBeauty();
                canvasView.runSmoothTask();
                canvasView.runAcneTask();
                break;
            case EYECOLOR:
                EffectFragment.setParameters(canvasView.savedState.parameters, canvasView.parameters);
                canvasView.runAutoBeauty();
                canvasView.runSmoothTask();
                canvasView.runAcneTask();
                break;
            case TEETH:
                EffectFragment.setParameters(canvasView.savedState.parameters, canvasView.parameters);
                canvasView.runAutoBeauty();
                canvasView.runSmoothTask();
                canvasView.runAcneTask();
                break;
            default:
                break;
        }
    }

    /**
     * Discards the open tool. LANDMARK restores the eye and lip points from savedState, and the
     * acne and eye bitmaps are freed.
     */
    private void cancelCurrentEdit() {
        switch (currentMode) {
            case LANDMARK:
                editLabel.setVisibility(0);
                intensitySeekBar.setVisibility(0);
                if (canvasView.touchPoints != null) {
                    canvasView.touchPoints.clear();
                }
                if (previousMode.equals(EditMode.EYECOLOR)) {
                    setPanelState(5);
                    currentMode = previousMode;
                    if (canvasView.leftEyeCenter != null && canvasView.savedState.leftEyeCenter != null) {
                        canvasView.leftEyeCenter.x = canvasView.savedState.leftEyeCenter.x;
                        canvasView.leftEyeCenter.y = canvasView.savedState.leftEyeCenter.y;
                    }
                    if (canvasView.rightEyeCenter != null && canvasView.savedState.rightEyeCenter != null) {
                        canvasView.rightEyeCenter.x = canvasView.savedState.rightEyeCenter.x;
                        canvasView.rightEyeCenter.y = canvasView.savedState.rightEyeCenter.y;
                    }
                    if (canvasView.leftEyePoints != null && canvasView.savedState.leftEyePoints != null) {
                        // The points are copied in place instead of the list being replaced, so
                        // other holders of the same list see the restored points.
                        canvasView.leftEyePoints.clear();
                        canvasView.leftEyePoints.addAll(canvasView.savedState.leftEyePoints);
                    }
                    if (canvasView.rightEyePoints != null && canvasView.savedState.rightEyePoints != null) {
                        canvasView.rightEyePoints.clear();
                        canvasView.rightEyePoints.addAll(canvasView.savedState.rightEyePoints);
                    }
                } else if (previousMode.equals(EditMode.LIP)) {
                    setPanelState(5);
                    currentMode = previousMode;
                    if (canvasView.outerLipPoints != null && canvasView.savedState.outerLipPoints != null) {
                        canvasView.outerLipPoints.clear();
                        canvasView.outerLipPoints.addAll(canvasView.savedState.outerLipPoints);
                    }
                    if (canvasView.innerLipPoints != null && canvasView.savedState.innerLipPoints != null) {
                        canvasView.innerLipPoints.clear();
                        canvasView.innerLipPoints.addAll(canvasView.savedState.innerLipPoints);
                    }
                } else if (previousMode.equals(EditMode.TEETH)) {
                    setPanelState(0);
                    currentMode = previousMode;
                    if (canvasView.innerLipPoints != null && canvasView.savedState.innerLipPoints != null) {
                        canvasView.innerLipPoints.clear();
                        canvasView.innerLipPoints.addAll(canvasView.savedState.innerLipPoints);
                    }
                }
                canvasView.invalidate();
                break;
            case AUTO:
                // The edit bitmap is kept while acne work is running.
                if (!acneRunning && canvasView.editBitmap != null) {
                    canvasView.editBitmap.recycle();
                }
                autoDone = false;
                break;
            case ACNE:
                if (!canvasView.acnePending && !acneRunning && canvasView.editBitmap != null) {
                    canvasView.editBitmap.recycle();
                }
                if (canvasView.acnePoints != null & canvasView.acnePoints.size() > 0) {
                    canvasView.acnePoints.clear();
                }
                if (canvasView.baseBitmap != null) {
                    canvasView.baseBitmap.recycle();
                }
                if (canvasView.acneMaskBitmap != null) {
                    canvasView.acneMaskBitmap.recycle();
                }
                break;
            case EYECOLOR:
                if (canvasView.eyeBitmap != null && !canvasView.eyeBitmap.isRecycled()) {
                    canvasView.eyeBitmap.recycle();
                }
                if (canvasView.eyeMaskBitmap != null && !canvasView.eyeMaskBitmap.isRecycled()) {
                    canvasView.eyeMaskBitmap.recycle();
                }
                canvasView.eyeBitmapsReady = false;
                break;
            default:
                break;
        }
    }

    /**
     * Yes saves and finishes. No finishes without saving. Cancel only closes the dialog.
     */
    private void showSaveDialog() {
        android.support.v7.app.b.a builder = new android.support.v7.app.b.a(activity);
        builder.b(getString(drarerel.makeupcamera.R.string.saveAlert)).a(true)
                .a(getString(drarerel.makeupcamera.R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BeautyActivity.this.saveAndFinish();
            }
        }).b(getString(drarerel.makeupcamera.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        }).c(getString(drarerel.makeupcamera.R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BeautyActivity.this.activity.finish();
            }
        });
        alertDialog = builder.b();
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
    public void detectLandmarks(BeautyView view, boolean detected) {
        detectingFace = true;
        if (!detected && BeautyJNI.detectFaces(sourceBitmap, imagePath) == 0) {
            onFaceDetectionFinished(canvasView, false);
        } else {
            // Face rectangles come back as one flat array, four ints per face in the order left,
            // top, right, bottom. A length that is not a multiple of four leaves the trailing ints
            // unused.
            int[] faces = BeautyJNI.getFaceRects();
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
                    faceRect[1] = Math.min(faces[i * 4 + 1], sourceBitmap.getWidth());
                    faceRect[2] = Math.max(0, faces[i * 4 + 2]);
                    faceRect[3] = Math.min(faces[i * 4 + 3], sourceBitmap.getHeight());
                    largestIndex = i;
                    largestArea = area;
                }
            }
            // largestIndex stays 0 when no face has a positive area, so the first face's landmarks
            // are requested.
            landmarkPoints = BeautyJNI.getLandmarks(largestIndex);
            view.faceData = new FaceLandmarkData(landmarkPoints, faceRect);
            // These lists are appended to, not replaced, so calling this again without clearing
            // them would duplicate every point.
            view.leftEyePoints.addAll(view.faceData.getLeftEyePoints());
            view.rightEyePoints.addAll(view.faceData.getRightEyePoints());
            view.leftCheekPoints.addAll(view.faceData.getLeftCheekPoints());
            view.rightCheekPoints.addAll(view.faceData.getRightCheekPoints());
            view.faceOutlinePoints.addAll(view.faceData.getFaceOutlinePoints());
            view.outerLipPoints.addAll(view.faceData.getOuterLipPoints());
            view.innerLipPoints.addAll(view.faceData.getInnerLipPoints());
            view.faceBounds = view.faceData.getFaceBounds();
            // The face box is widened by an eighth of its width on each side and raised by half
            // its height, so that forehead and hair are included. It is then clamped to the
            // bitmap. For a box 160 wide and 200 high, left moves out by 20, top moves up by 100,
            // right moves out by 20, and bottom moves down by 25.
            view.faceBounds.left = Math.max(0, view.faceBounds.left - view.faceBounds.width() / 8);
            view.faceBounds.top = Math.max(0, view.faceBounds.top - view.faceBounds.height() / 2);
            view.faceBounds.right = Math.max(0, Math.min(sourceBitmap.getWidth(), view.faceBounds.right + view.faceBounds.width() / 8));
            view.faceBounds.bottom = Math.max(0, Math.min(sourceBitmap.getHeight(), view.faceBounds.bottom + view.faceBounds.height() / 8));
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
            faceDetected = true;
            detectingFace = false;
            if (loadingDialog.isShowing()) {
                // Dismiss can throw if the window has already gone. That is swallowed so that the
                // init tasks below still start.
                try {
                    loadingDialog.dismiss();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            beautyInitTask = new BeautyInitTask(view, sourceBitmap, "beauty init");
            // The beauty task runs on the default serial executor. The smooth and acne tasks use
            // the thread pool, so all three can run at the same time.
            beautyInitTask.execute(new Void[0]);
            smoothInitTask = new SmoothInitTask(view, sourceBitmap, "smooth init");
            smoothInitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            acneInitTask = new AcneInitTask(view, sourceBitmap, "acne init");
            acneInitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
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

    void setupEffectFragment() {
        // After the activity is recreated, the fragment manager may still hold the fragment under
        // its tag. In that case it is reused instead of a second one being added.
        if (effectFragment == null) {
            effectFragment = (EffectFragment) f().a("MY_FRAGMENT");
            if (effectFragment == null) {
                effectFragment = new EffectFragment();
                effectFragment.setShowHeader(false);
                effectFragment.setBitmap(canvasView.effectBitmap);
                effectFragment.g(getIntent().getExtras());
                f().a().a(drarerel.makeupcamera.R.id.beauty_effect_fragment_container, effectFragment, "MY_FRAGMENT").b();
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
                    if (BeautyActivity.this.canvasView.drawOnOverlay) {
                        BeautyActivity.this.canvasView.overlayCanvas.drawBitmap(bitmap, 0.0F, 0.0F, null);
                    } else {
                        BeautyActivity.this.canvasView.mainCanvas.drawBitmap(bitmap, 0.0F, 0.0F, null);
                    }
                    BeautyActivity.this.canvasView.postInvalidate();
                }
            });
        }
    }

    public void setupFilterAdapter() {
        filterAdapter = new FilterAdapter(BeautyFilters.filterList,
                new FilterAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                BeautyActivity.this.canvasView.refreshPreview();
                BeautyActivity.this.canvasView.invalidate();
            }
        }, 100, false);
        filterAdapter.setIndexChangedListener(new FilterAdapter.IndexChangedListener() {
            @Override
            public void onIndexChanged(int index) {
                BeautyActivity.this.filterIndex = index;
                // Filters are not applied while face detection is still running. The view's flag
                // chooses between applying inline and applying on a background task.
                if (!BeautyActivity.this.detectingFace && !BeautyActivity.this.canvasView.asyncFilter) {
                    BeautyActivity.this.canvasView.applyFilter();
                }
                if (!BeautyActivity.this.detectingFace && BeautyActivity.this.canvasView.asyncFilter) {
                    new FilterTask(BeautyActivity.this.canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            }
        });
    }
}
