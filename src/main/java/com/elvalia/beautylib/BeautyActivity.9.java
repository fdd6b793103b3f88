package com.elvalia.beautylib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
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
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import drarerel.makeupcamera.R;
import com.elvalia.lyrebirdlibrary.EffectFragment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Beauty editor screen. Image input and output paths and the input bitmap are static, so they are
 * shared by every instance and stay set until overwritten.
 */
public class BeautyActivity extends AppCompatActivity {

    public static String imagePath;
    public static String outputPath;
    public static Bitmap inputBitmap;

    int defaultMode = 1;
    int lastMode = defaultMode;
    int slideMode = 3;
    int MODE_AD = 3;
    Activity activity = this;
    BeautyView beautyView;
    EffectFragment effectFragment;
    LinearLayout toolbarLayout;
    TextView titleText;
    private ImageView applyAutoButton;
    ImageView beforeImage;
    private ImageView compareIcon;
    ImageView afterImage;
    private ImageView teethIcon;
    private ImageView blushIcon;
    private ImageView acneToggle;
    private ImageView blushButton;
    private TextView blushText;
    private ImageView applyButton;
    Bitmap sourceBitmap;
    int viewWidth;
    int viewHeight;
    Animation animation;
    View compareView;
    private com.google.android.gms.ads.g adView;
    TextView compareLabel;
    int activeIndex;
    BitmapExportTask acneTask;
    ProgressDialog acneDialog;
    ProgressDialog autoProgress;
    private Bitmap cachedBitmap;
    private boolean hasChanges;

    final String LOG_TAG = BeautyActivity.class.getSimpleName();
    ProgressDialog progressDialog;
    EditMode mode = EditMode.NONE;
    View contentView;
    boolean acneRunning = false;
    boolean autoDone = false;
    boolean autoTaskRunning = false;
    boolean acneExecuted = false;
    boolean autoSelected = false;

    /**
     * Zoomable canvas that shows the edited image through matrixDraw and draws face markers on top
     * of it. Its bitmaps are copied from sourceBitmap when the view is constructed, so
     * sourceBitmap must be set before the view is created.
     */
    public class BeautyView extends View {
        boolean animating = false;
        /**
         * Two copies are kept. originalBitmap stays untouched, and previewBitmap is redrawn from
         * it whenever an effect preview is rendered.
         */
        public Bitmap previewBitmap = BeautyActivity.this.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap originalBitmap = BeautyActivity.this.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap detailBitmap, maskBitmap;
        Canvas previewCanvas = new Canvas(previewBitmap);
        Paint basePaint = new Paint();
        Paint brushPaint, pointPaint, landmarkPaint, strokePaint;
        Rect brushRect;
        HashSet<FaceRegion> pendingMarkers;
        HashSet<FaceRegion> activeMarkers;
        SparseArray<FaceRegion> markersById;
        private int activePointerId = 1;
        Path eyebagPath, blushPath, bottomRightPath, bottomLeftPath;
        Bitmap blendedBitmap;
        int[] maskPixels;
        float downX;
        float downY;
        int brushSize = 20;
        private ScaleGestureDetector scaleGestureDetector;
        int brushRadius;
        Runnable updateRunnable;
        float minScale = 0.1f;
        int offsetX = 0;
        int offsetY = 0;
        boolean smoothInitiated = false;
        Matrix matrixDraw;
        Matrix savedMatrix;
        float[] values = new float[9];
        EditState editState = new EditState();
        int imageWidth;
        int imageHeight;
        boolean drawEnabled;

        boolean hasOverlay = false;

        @Override
        public void onDraw(Canvas canvas) {

            // In the effect preview path, previewBitmap is reset from originalBitmap on every
            // frame before the effect is applied. Without the reset, the effect would stack up on
            // each redraw.
            if (smoothInitiated) {
                // The apply, cancel and idle modes, and the "original" selection in the effect
                // picker, show the untouched source without rendering an effect.
                if (mode.equals(EditMode.APPLY) || mode.equals(EditMode.CANCEL) || mode.equals(EditMode.NONE)) {
                    canvas.drawBitmap(sourceBitmap, matrixDraw, basePaint);
                    return;
                }
                if (effectFragment.getEffectState().isOriginalSelected()) {
                    canvas.drawBitmap(sourceBitmap, matrixDraw, basePaint);
                    return;
                }
                previewCanvas.drawBitmap(originalBitmap, 0, 0, null);
                EffectFragment.applyEffect(editState.effectIndex, previewBitmap);
            }
            canvas.drawBitmap(previewBitmap, matrixDraw, basePaint);
            if (pendingMarkers != null) {
                for (FaceRegion point : pendingMarkers) {
                    // Marker positions are stored in image pixels. mapPoints turns them into
                    // screen coordinates, and mapRadius scales their sizes by the current zoom.
                    float[] value2byte3 = {point.centerX, point.brightLevel};
                    beautyView.matrixDraw.mapPoints(value2byte3);
                    pointPaint.setColor(point.color);
                    // Landmark markers are drawn as a ring with a small dot in the middle
                    if (point.acneLevel == -1) {
                        // Ring and dot sizes come from brushRadius, not from the region. For
                        // example, brushRadius 20 gives a ring of radius 10 and a dot of radius 2,
                        // before zoom.
                        canvas.drawCircle(value2byte3[0], value2byte3[1], matrixDraw.mapRadius(brushRadius / 2), landmarkPaint);
                        canvas.drawCircle(value2byte3[0], value2byte3[1], matrixDraw.mapRadius(brushRadius / 10), pointPaint);
                    } else {
                        // Filled disc plus outline, both sized by the region's own radius.
                        canvas.drawCircle(value2byte3[0], value2byte3[1], matrixDraw.mapRadius(point.radius), pointPaint);
                        canvas.drawCircle(value2byte3[0], value2byte3[1], matrixDraw.mapRadius(point.radius), strokePaint);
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
            // Touches are ignored until savedMatrix exists, but they are still reported as
            // consumed.
            if (savedMatrix != null) {
                // The scale detector sees every event first, so pinch zoom works in every mode.
                scaleGestureDetector.onTouchEvent(motionEvent);
                // The masked action codes are the MotionEvent constants: 0 down, 1 up, 2 move, 3
                // cancel, 5 pointer down, 6 pointer up.
                switch (motionEvent.getAction() & 0xFF) {
                    case 0:
                        // A new gesture starts by clearing the overlay flag and recording the
                        // first finger as the active pointer.
                        hasOverlay = false;
                        downX = motionEvent.getX();
                        downY = motionEvent.getY();
                        activePointerId = motionEvent.getPointerId(0);
                        if (!mode.equals(EditMode.ACNE) && !mode.equals(EditMode.LANDMARK)) {
                            return true;
                        }
                        // falls through in acne and landmark mode
                    case 1:
                        // Lifting the finger re-centres the image and resets the tracked pointer
                        // to 1.
                        centerImage();
                        activePointerId = 1;
                        if (!mode.equals(EditMode.ACNE) && mode.equals(EditMode.LANDMARK)) {
                            return true;
                        }
                        break;
                    case 2:
                        break;
                    case 3:
                        activePointerId = 1;
                        return true;
                    case 5:
                        // A second finger going down otherwise only feeds the scale detector
                        // above.
                        if (motionEvent.getPointerCount() < 2) {
                            centerImage();
                            activePointerId = 1;
                            if (!mode.equals(EditMode.ACNE) && !mode.equals(EditMode.LANDMARK)) {
                                return true;
                            }
                        }
                        return true;
                    case 6:
                        if (motionEvent.getPointerId(1) != activePointerId && !mode.equals(EditMode.ACNE)) {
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


        /**
         * Applies a view transform by code. 0 means fit and centre, 1 means rescale to the view, 2
         * and 3 rotate by +90 and -90 degrees about the image centre, 4 mirrors horizontally and 5
         * flips vertically. Any other value only redraws.
         */
        public void setScaleMatrix(int mode) {
            PointF centerOfImage = getCenterOfImage();
            if (mode == 0) {
                matrixDraw.reset();
                // Fit scale is the smaller of the two view-to-image ratios. For example, a
                // 1080x1920 view and a 2000x1000 image give min(0.54, 1.92) = 0.54, so the image
                // is drawn at 1080x540.
                float min = Math.min((float) viewWidth / imageWidth, (float) viewHeight / imageHeight);
                // Leftover space is split evenly, and offsetX and offsetY are added on top. In the
                // example above, translateX = 0 and translateY = (1920 - 540) / 2 = 690.
                float translateX = ((float) offsetX) + (((float) viewWidth) - (((float) imageWidth) * min)) / 2.0f, translateY = ((float) offsetY) + (((float) viewHeight) - (((float) imageHeight) * min)) / 2.0f;
                // Scale must come before translate. The translation is measured in screen pixels,
                // so applying it before the scale would scale it too.
                matrixDraw.postScale(min, min);
                matrixDraw.postTranslate(translateX, translateY);
            } else if (mode == 1) {
                updateScale(viewWidth, viewHeight);
            } else if (mode == 3) {
                // Rotations and flips are post-applied to the current matrix, so they stack with
                // the existing zoom and pan.
                matrixDraw.postRotate(-90.0f, centerOfImage.x, centerOfImage.y);
            } else if (mode == 2) {
                matrixDraw.postRotate(90.0f, centerOfImage.x, centerOfImage.y);
            } else if (mode == 4) {
                matrixDraw.postScale(-1.0f, 1.0f, centerOfImage.x, centerOfImage.y);
            } else if (mode == 5) {
                matrixDraw.postScale(1.0f, -1.0f, centerOfImage.x, centerOfImage.y);
            }
            postInvalidate();
        }

        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
                float[] focus = {scaleGestureDetector.getFocusX(), scaleGestureDetector.getFocusY()};
                // The factor for a single gesture step is clamped to the range 0.1 to 5, so one
                // noisy event cannot jump the zoom.
                float scale = Math.max(0.1f, Math.min(scaleGestureDetector.getScaleFactor(), 5.0f));
                matrixDraw.postScale(scale, scale, focus[0], focus[1]);
                matrixDraw.getValues(values);
                // values[0] is the matrix's x scale entry, and it is used here as the current
                // zoom.
                float currentScale = values[0];
                // Keep the zoom from dropping below the minimum scale
                if (currentScale < minScale) {
                    // Scales back up by exactly the shortfall, around the same focus point. For
                    // example, a current zoom of 0.05 with minScale 0.1 gives an extra factor of
                    // 2.
                    matrixDraw.postScale(minScale / currentScale, minScale / currentScale, focus[0], focus[1]);
                }
                invalidate();
                return true;
            }
        }

        public class FloatPoint {
            float x;
            float y;

            FloatPoint(float x, float y) {
                this.x = x;
                this.y = y;
            }
        }

        class FloatPoint2 {
            float x1;
            float y1;
            float x2;
            float y2;


            @Override
            public String toString() {
                return x2 + ", " + y2;
            }
        }


        /**
         * Per-session edit bookkeeping. reset() clears the lists, counters and flags, but not
         * lastTouch or firstPoint.
         */
        private class EditState {
            public List<Landmark> eyePoints = new ArrayList<>();
            public boolean hasErase = false;
            public boolean hasChanges = false;
            public List<Landmark> strokePoints = new ArrayList<>();
            public Point lastTouch = new Point();
            public List<Landmark> eraseSegments = new ArrayList<>();
            public int stepCount = 0;
            public int moveCount = 0;
            public int teethCount = 0;
            public int blushCount = 0;
            public int startIndex = 0;
            public int endIndex = 0;
            public List<Landmark> blushStrokes = new ArrayList<>();
            public Point firstPoint = new Point();
            public int effectIndex = 0;

            public void reset() {
                stepCount = 0;
                hasChanges = false;
                hasErase = false;
                endIndex = 0;
                strokePoints.clear();
                eraseSegments.clear();
                moveCount = 0;
                teethCount = 0;
                blushCount = 0;
                effectIndex = 0;
                blushStrokes.clear();
                eyePoints.clear();
                startIndex = 0;
            }
        }

        private class BitmapBuffer {
            Bitmap bitmap;
            int bufferX;
            int bufferY;


        }


    }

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
                // acneExecuted is cleared once the request has been served.
                if (acneExecuted) {
                    if (beautyView.acneBitmap.isRecycled()) {
                        beautyView.getAcneBitmapFromBuffer();
                    }
                    beautyView.renderSkin();
                    beautyView.refreshPreview();
                    beautyView.invalidate();
                    acneExecuted = false;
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
            autoTaskRunning = true;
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
                autoTaskRunning = false;
                // The result is applied only if the progress dialog is still showing and auto was
                // selected. Otherwise the task only dismisses the dialog.
                if (progressDialog.isShowing()) {
                    if (autoSelected) {
                        beautyView.getAutoBeautyBitmapFromBuffer();
                        beautyView.applySmoothing();
                        beautyView.refreshPreview();
                        beautyView.invalidate();
                        autoSelected = false;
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
                beautyView.blurPaint2.setColor(BeautyFilters.colors[activeIndex]);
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
                    BeautyActivity.this.beautyView.workCanvas.drawBitmap(BeautyActivity.this.beautyView.blendedBitmap, BeautyActivity.this.beautyView.bounds.left, BeautyActivity.this.beautyView.bounds.top, beautyView.drawPaint);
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

    /**
     * Editor modes. Touch handling and onDraw branch on these values.
     */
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
}
