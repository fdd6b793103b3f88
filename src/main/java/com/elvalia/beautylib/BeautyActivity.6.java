package com.elvalia.beautylib;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.util.SparseArray;
import android.view.ScaleGestureDetector;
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

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

public class BeautyActivity extends android.support.v7.app.c {
    int[] landmarkPoints;

    int[] faceRect;

    Bitmap sourceBitmap;

    View compareView2;

    ViewGroup contentLayout;

    Animation slideOutAnim;

    SeekBar colorSeekBar;

    LinearLayout colorToggleContainer;

    TextView titleText;

    TextView editLabel;

    TextView compareLabel;

    TextView actionLabel;

    TextView autoPanelText;

    ViewFlipper viewFlipper;

    ImageView afterImage;

    ImageView afterImage2;
    LinearLayout toolbarLayout;

    Switch mouthSwitch;

    int defaultIndex = 1;
    int acneIndex;
    int sliderMax = 3;
    int adPanelIndex = 3;
    int viewWidth;

    int viewHeight;

    EditMode currentMode = EditMode.NONE;

    EditMode previousMode = EditMode.NONE;

    BeautyTask smoothTask;

    boolean acneRunning = false;
    boolean autoRunning = false;
    boolean busy = true;
    boolean mouthOpen = true;
    boolean filterEnabled = false;
    boolean autoBeautyApplied = false;

    private ImageView beforeIcon;

    private ImageView acneButton;

    private TextView blushText;

    private ImageView blushButton;

    private com.google.android.gms.ads.g adView;
    private ImageView acneIcon;

    private ImageView teethIcon;

    private ImageView eyeBagIcon;

    private ImageView acneToggle;

    private Bitmap cachedBitmap;

    private TextView eyeLabel;

    private ImageView closeButton;

    private ImageView acneButton2;

    private boolean hasChanges;

    private ImageView cancelAutoButton;

    private TextView compareRect;

    EffectFragment effectFragment;

    com.elvalia.beautylib.FilterAdapter adjuster;

    ProgressDialog loadingDialog;

    private class FaceRegion {
        int x;
        int id;
        int type;
        int y;
        int size;
        int radius;
        int strength;

        FaceRegion(int id1, int type1, int x1, int y1, int size1, int radius1, int strength1) {
            x = x1;
            id = id1;
            type = type1;
            y = y1;
            size = size1;
            radius = radius1;
            strength = strength1;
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

    public class BeautyView extends View {
        Paint basePaint = new Paint();
        Paint strokePaint;
        Paint circlePaint;
        Paint drawPaint;
        Paint pointPaint;
        Paint landmarkPaint;
        Bitmap acneBitmap;
        Bitmap defaultBitmap;

        Canvas defaultCanvas;

        Bitmap autoBeautyBitmap;

        Bitmap blurBitmap;

        Bitmap blurBitmap2;

        Bitmap skinBitmap;

        Canvas blurCanvas = new Canvas();

        Canvas workCanvas;

        Bitmap workBitmap;

        Bitmap maskBitmap;

        Canvas maskCanvas;

        Paint maskPaint;
        Rect bounds;
        List<com.elvalia.beautylib.Landmark> faceLandmarks;
        List<com.elvalia.beautylib.Landmark> browLandmarks;
        List<com.elvalia.beautylib.Landmark> tempPoints;
        List<com.elvalia.beautylib.Landmark> leftEyeLandmarks;
        List<com.elvalia.beautylib.Landmark> rightEyeLandmarks;
        List<com.elvalia.beautylib.Landmark> contourLandmarks;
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
        Bitmap overlayBitmap;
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
        int brushSize = 20;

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
        Bitmap leftMaskBitmap;
        Rect maskRect;
        public Bitmap previewBitmap;
        Canvas previewCanvas;
        Bitmap originalBitmap;
        Canvas originalCanvas;
        EditState editState = new EditState();
        LinkedHashSet<BitmapBuffer> strokes;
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
            scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            fillPaint = new Paint();
            fillPaint2 = new Paint();
            faceLandmarks = new ArrayList<>();
            browLandmarks = new ArrayList<>();
            tempPoints = new ArrayList<>();
            leftEyeLandmarks = new ArrayList<>();
            rightEyeLandmarks = new ArrayList<>();
            contourLandmarks = new ArrayList<>();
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
                // The channel for dtlSmth.tmp is never closed, unlike the blur file below.
                MappedByteBuffer detailBuffer = detailFile.getChannel().map(
                        FileChannel.MapMode.READ_WRITE, 0L,
                        autoBeautyBitmap.getRowBytes() * bounds.height());
                autoBeautyBitmap.copyPixelsFromBuffer(detailBuffer);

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
            // beautyLevel.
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

            /**
             * Clears every counter, both loupe flags and all point lists, so the next gesture
             * starts from an empty state.
             */
            public void reset() {
                startIndex = 0;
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
    }
}
