package com.elvalia.beautylib;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

public class BeautyActivity extends AppCompatActivity {
    TextView headerText;
    SeekBar effectSeekBar;
    ProcessTask processTask;
    ImageView compareImage;
    BeautyView beautyView;
    ImageView undoImage;
    ImageView redoImage;
    Animation slideAnimation;
    BeautyHelper faceHelper;
    RecyclerView filterRecycler;
    SeekBar filterSeekBar;
    View bottomBar;
    int displayWidth;
    int displayHeight;
    int bitmapWidth;
    int bitmapHeight;
    ProgressDialog saveDialog;
    SaveTask saveTask;
    Bitmap sourceBitmap;
    LinearLayout toolLayout;
    TextView toolTitle;
    ViewFlipper viewFlipper;
    private ImageView applyButton;
    private ImageView cancelButton;
    private ImageView autoButton;
    BeautyController toolbarHelper;
    TextView seekBarLabel;
    ViewGroup rootLayout;
    ProgressDialog loadingDialog;
    android.support.v7.app.b alertDialog;
    private ImageView lipButton;
    private TextView lipText;
    private ImageView blushButton;
    private ImageView eyeColorButton;
    private TextView blushText;
    private TextView baseText;
    private TextView teethText;
    private TextView eyeColorText;
    private TextView landmarkText;
    private com.google.android.gms.ads.g interstitialAd;
    ProgressDialog progressDialog;
    View seekBarLayout;
    SeekBar sizeSeekBar;
    int sliderMax = 3;
    int sliderDefault = 3;
    Context context = this;
    boolean isProcessing = false;
    boolean isSaving = false;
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

    public enum EditMode {
        NONE, AUTO, FILTER, SKIN, ACNE, SLIM, EYEBAG, ENLARGE, BRIGHTEN, APPLY, CANCEL, LIP, BLUSH, BASE, EYECOLOR, LANDMARK, TEETH
    }

    public class BeautyView extends View {
        Bitmap eyeBitmapLeft;
        Bitmap eyeBitmapRight;
        Bitmap lensBitmap;
        Bitmap layerBitmap;
        int[] pixelBuffer;
        int brushRadius;
        FieldWarpFilter trackState;
        Path lipPath;
        Paint eraserPaint;
        Paint fillPaint;
        Rect eyeShadowRect;
        Rect blushRect;
        Rect faceRect;
        Rect eyeRegionRect;
        Canvas brushCanvas;
        Paint brushPaint;
        Bitmap brushBitmap;
        int[] brushPixels;
        Rect brushRect;
        Matrix viewMatrix;
        Bitmap eyeColorBitmap;
        Path eyeShadowPath;
        Path contourPath;
        Rect lensRect;
        Rect rightEyeRect;
        Rect rightEyeRegion;
        Bitmap lipBitmap;
        Paint lipPaint2;
        Rect lipRect;
        Path blushPath;
        Paint blurPaint;
        Point leftLandmark;
        Point rightLandmark;
        Bitmap eyeColorTarget;
        Path eyeColorPath;
        Path rightContourPath;
        Rect leftLensRect;
        Rect eyeColorRect;
        Rect blushSourceRect;
        Bitmap processedBitmap;
        Runnable backupTask;
        Bitmap maskBitmap;
        Path bottomLeftPath;
        Path bottomRightPath;
        boolean animating = false;
        int brushRadius2 = 20;
        PointF centerPoint = new PointF();
        float[] mapPoints = new float[2];
        boolean isInitialized = true;
        float[] matrixValues = new float[9];
        /**
         * A mutable copy, so edits never touch sourceBitmap itself.
         */
        Bitmap originalBitmap = BeautyActivity.this.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas tempCanvas = new Canvas(resultBitmap);
        Canvas unaryCanvas = new Canvas();
        int imageWidth;
        int imageHeight;
        Paint fillPaint2;
        Paint circlePaint;
        List<Landmark> faceLandmarks;
        List<Landmark> browLandmarks;
        List<Landmark> tempPoints;
        List<Landmark> lipPoints;
        List<Landmark> blushPoints;
        boolean isLipReady;
        boolean acneRunning;
        boolean autoRunning;
        boolean filterNeedsReset;
        boolean isEyeShadowReady;
        boolean isEyeRegionReady;
        boolean isMaskReady;

        public BeautyView(Context context) {
            super(context);
        }

        // 曲线插值用的点，left/sourceY 为控制点偏移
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

        public class FloatPoint {
            float x;
            float y;

            FloatPoint(float x, float y) {
                this.x = x;
                this.y = y;
            }
        }

        private class BitmapBuffer {
            Bitmap bitmap;
            int bufferX;
            int bufferY;
        }

        /**
         * Per-stroke touch state. reset() zeroes every counter and empties every list so the next
         * stroke starts clean.
         */
        private class EditState {
            public List<Landmark> strokePoints = new ArrayList<>();
            public boolean hasChanges = false;
            public boolean hasErase = false;
            public List<Landmark> eraseSegments = new ArrayList<>();
            public Point lastTouch = new Point();
            public List<Landmark> blushStrokes = new ArrayList<>();
            public int startIndex = 0;
            public int endIndex = 0;
            public int moveCount = 0;
            public int teethCount = 0;
            public int height = 0;
            public int blushCount = 0;
            public List<Landmark> eyePoints = new ArrayList<>();
            public Point firstPoint = new Point();
            public int stepCount = 0;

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
            if (BeautyActivity.this.beautyView.isInitialized) {
                BeautyActivity.this.beautyView.isInitialized = false;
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

            if (lensBitmap != null && !layerBitmap.isRecycled()) {
                lensBitmap.recycle();
            }
            lensBitmap = BitmapFactory.decodeResource(BeautyActivity.this.context.getResources(),
                    drarerel.makeupcamera.R.drawable.beauty_lens, options);
            lensBitmap = Bitmap.createScaledBitmap(lensBitmap, brushRadius, brushRadius, false);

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
                            p1.pointX - p1.left, p1.bottom - p1.sourceY, p1.pointX, p1.bottom);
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
                    lipPaint2 = new Paint();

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

            eyeShadowPath = BeautyFilters.buildOutlinePath(smoothLandmarks);
            eyeShadowRect = BeautyFilters.getPathBounds(eyeShadowPath, originalBitmap);
            if (browLandmarks == null || browLandmarks.size() == 0) {
                return;
            }

            List<Landmark> smoothLandmarks2 = Landmark.buildContour(browLandmarks, 2, 20);
            eyeColorPath = BeautyFilters.buildOutlinePath(smoothLandmarks2);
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
            filterNeedsReset = true;
            // A new warp state is filled for both eyes each time, which drops earlier warp data.
            trackState = new FieldWarpFilter();
            fillRightWarp(trackState);
            fillLeftWarp(trackState);
        }

        public void initPaints() {
            isPaintReady = true;

            // With screenWidth 1080, size is 180, so both corner boxes are 360 square: one at x
            // 0..360 and the compare box at x 720..1080. When screenWidth is 0, the bitmap width
            // is used for size instead.
            if (BeautyActivity.this.screenWidth != 0) {
                size = BeautyActivity.this.screenWidth / 6;
            } else {
                size = BeautyActivity.this.sourceBitmap.getWidth() / 6;
            }
            cornerRect = new Rect(0, 0, size * 2, size * 2);
            compareRect = new Rect(BeautyActivity.this.screenWidth - size * 2, 0,
                    BeautyActivity.this.screenWidth, size * 2);
            clipRect = new RectF();
            clipRect2 = new RectF();
            tempRect = new Rect();
            circlePaint = new Paint();
            circlePaint.setColor(getResources().getColor(drarerel.makeupcamera.R.color.colorAccent));
            circlePaint.setStrokeWidth(4.f);
            circlePaint.setStyle(Paint.Style.STROKE);
            circlePaint.setAntiAlias(true);

            touchPoints = new HashSet<>(1);
            selectedModes = new LinkedHashSet<>(1);
            touchPointMap = new SparseArray<>(1);
            inverseMatrix = new Matrix();
            // inverseMatrix is a snapshot of viewMatrix at this point. It has to be inverted again
            // after viewMatrix changes, or touch mapping will use the old transform.
            viewMatrix.invert(inverseMatrix);
        }
    }
}
