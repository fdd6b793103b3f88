package com.elvalia.beautylib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewFlipper;
import com.elvalia.lyrebirdlibrary.EffectData;
import com.elvalia.lyrebirdlibrary.EffectFragment;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

public class BeautyActivity extends AppCompatActivity {

    public static Bitmap previewBitmap;
    public static String imagePath;
    public static String outputPath;

    View rootView;
    private com.google.android.gms.ads.g adView;
    ViewGroup container;

    int viewWidth;
    int viewHeight;
    BeautyView canvasView;

    EffectFragment effectFragment;
    View contentView;

    int acneIndex, colorIndex;
    ProgressDialog progressDialog;
    private boolean hasChanges;
    private Bitmap cachedBitmap;
    private TextView enlargeText;
    private TextView eyeBagText;
    private TextView foundationText;

    ViewFlipper viewFlipper;
    ImageView beforeImage2, afterImage2;
    TextView compareLabel;
    TextView titleText;
    TextView autoPanelText;
    private ImageView teethIcon;

    Animation slideInAnim;
    Animation slideOutAnim;

    Bitmap sourceBitmap;
    private ImageView acneIcon;
    LinearLayout toolbarLayout;
    ProgressDialog acneDialog;
    private ImageView beforeIcon;
    Switch mouthSwitch;
    private TextView acneLabel;
    private TextView eyeLabel;
    private ImageView acneToggle;
    int[] filterIds;
    int[] filterLevels;
    int defaultIndex=1,sliderMax=3,maxLevel=4;
    final String logTag = BeautyActivity.class.getSimpleName();
    Activity activity=this;




    EditMode currentMode = EditMode.NONE;

    BitmapExportTask acneTask;
    boolean acneRunning=false;
    LoadTask autoTask;
    boolean autoRunning=false;
    boolean filterEnabled=false;
    int lastIndex=0, lastCount=0;

    SkinSmoothTask smoothTask;
    boolean autoBeautyApplied=false;

    public enum EditMode {
        NONE, //正常模式
        AUTO,//自动美颜
        FILTER,//色彩滤镜
        SKIN,//磨皮美白
        ACNE,//祛痘
        SLIM,//瘦脸
        EYEBAG,//祛眼袋
        ENLARGE,//大眼
        BRIGHTEN,//提亮眼神
        APPLY,
        CANCEL,
        LIP, //嘴唇
        BLUSH, //腮红
        BASE, //粉底
        EYECOLOR, //眼彩
        LANDMARK,
        TEETH
    }

    private class FaceRegion {

        int radius;
        int centerX;
        int brightLevel;
        int alpha;
        int anchorY;
        int color;
        int acneLevel;

        FaceRegion(int x, int y, int brushRadius, int alphaValue, int anchorValue, int colorValue, int acneLevelValue) {
            this.radius = brushRadius;
            this.centerX = x;
            this.brightLevel = y;
            this.alpha = alphaValue;
            this.anchorY = anchorValue;
            this.color = colorValue;
            this.acneLevel = acneLevelValue;
        }

    }

    public class BeautyView extends View {
        //用于记录图片操作的矩阵
        Matrix viewMatrix;
        Matrix previewMatrix;
        Bitmap workBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap baseBitmap;
        Bitmap maskBitmap; //蒙板层
        Bitmap blendedBitmap;//混合层
        Bitmap originalBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true); //待编辑图像

        boolean animating = false;
        int scrollStep = 0;
        int brushRadius2 = 20;

        Runnable pendingAction;

        public Bitmap previewBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);

        Canvas workCanvas = new Canvas(workBitmap);
        Canvas layerCanvas;
        Canvas previewCanvas = new Canvas(previewBitmap);

        EditState editState = new EditState();
        Paint overlayPaint;
        Paint blurPaint2;
        Paint basePaint = new Paint();
        Paint drawPaint;
        Paint fillPaint;
        Paint circlePaint;

        LinkedHashSet<BitmapBuffer> strokes; //记录画笔绘制的痕迹的bitmap

        Path topLeftPath;
        Path topRightPath;
        Path bottomRightPath;
        Path bottomLeftPath;
        List<Landmark> blushPoints;

        int beautyLevel;
        Path blushPath2;

        int scrollDelay = 15; //动画每步的延迟时间
        int brushRadius;
        Bitmap blushMask;
        int[] brushPixels;
        Canvas brushCanvas;
        Bitmap overlayBitmap;
        Bitmap blurBitmap2;

        HashSet<FaceRegion> activeMarkers;
        SparseArray<FaceRegion> markersById;
        Bitmap acneBitmap;
        int[] pixelBuffer;
        HashSet<FaceRegion> pendingMarkers;

        boolean hasOverlay = false;
        boolean acneRunning;
        boolean pathsReady;
        boolean isLipReady;
        Bitmap leftMaskBitmap; //左眼蒙版
        Canvas leftMaskCanvas;

        boolean autoRunning;
        EffectData effectData;
        Path faceContourPath;
        Path eyeContourPath;
        Path eyebagPath;
        Rect bounds;
        Rect regionRect;
        RectF imageRect = new RectF();
        RectF viewRect = new RectF();
        int[] pixels;

        List<Landmark> faceLandmarks;
        List<Landmark> browLandmarks;

        public class FloatPoint {
            float offsetX, offsetY;

            FloatPoint(float x, float y) {
                offsetX = x;
                offsetY = y;
            }
        }

        private class EditState {
            public List<Landmark> strokePoints;
            public boolean hasChanges;
            public boolean hasErase;
            public List<Landmark> eraseSegments;
            public Point lastTouch;
            public List<Landmark> blushStrokes;
            public int startIndex;
            public int endIndex;
            public int moveCount;
            public int teethCount;
            public int height;
            public int blushCount;
            public List<Landmark> eyePoints;
            public Point firstPoint;
            public int stepCount;

            EditState() {
                strokePoints = new ArrayList<>();
                eraseSegments = new ArrayList<>();
                blushStrokes = new ArrayList<>();
                eyePoints = new ArrayList<>();
                lastTouch = new Point();
                firstPoint = new Point();
                hasChanges = false;
                hasErase = false;
                startIndex = 0;
                endIndex = 0;
                moveCount = 0;
                blushCount = 0;
                height = 0;
                teethCount = 0;
            }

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

        //笔画位图及其绘制位置的左上角坐标
        private class BitmapBuffer {
            Bitmap bitmap;
            int bufferX;
            int bufferY;
        }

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
                BeautyFilters.drawOverlayLayer(workCanvas, blurBitmap2, overlayBitmap, bounds, beautyLevel, overlayPaint);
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
        private void startAutoBeautyTask() {
            // A running task is cancelled before it is replaced, so only the newest result lands.
            // The flag lives on the activity, not on the view.
            if (BeautyActivity.this.autoRunning) {
                BeautyActivity.this.autoTask.cancel(true);
            }
            BeautyActivity.this.autoTask = new LoadTask(BeautyActivity.this.canvasView, originalBitmap, "update auto beauty");
            BeautyActivity.this.autoTask.execute(new Void[0]);
        }

        //启动磨皮任务
        private void startSmoothTask() {
            if (BeautyActivity.this.filterEnabled) {
                BeautyActivity.this.smoothTask.cancel(true);
            }
            BeautyActivity.this.smoothTask = new SkinSmoothTask(BeautyActivity.this.canvasView, originalBitmap, "update smooth");
            // The smoothing and acne tasks use the thread pool so they can run next to the serial
            // auto-beauty task.
            BeautyActivity.this.smoothTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }

        //启动祛痘任务
        private void startAcneTask() {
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
                blurRadius = effectData.getFaceRect().width() / 12;
            }
            // Both eye lists must be non-empty, or no masks are built and warpReady stays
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
            // subtracting mainBounds.
            mainBounds = BeautyFilters.measurePathBounds(mainPath, originalBitmap, blurRadius);

            mainPath.offset(-mainBounds.left, -mainBounds.top);

            if (leftMaskBitmap != null)
                leftMaskBitmap.recycle();
            leftMaskBitmap = Bitmap.createBitmap(mainBounds.width(), mainBounds.height(), Bitmap.Config.ARGB_8888);
            if (leftMaskBitmap == null || leftMaskBitmap.isRecycled())
                return;

            leftMaskCanvas = new Canvas(leftMaskBitmap);
            mainMaskPaint = new Paint();
            mainMaskPaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));

            //按模式缩放左眼轮廓
            Matrix mainMovement = new Matrix();
            if (v.size() != 0) {
                // Each mode shrinks the contour by its own factors around a pivot placed between
                // the eye points. Mode 4 needs at least four points and mode 3 at least five after
                // trimming, or get() throws.
                if (mode == 4) {
                    mainMovement.setScale(0.45f, 0.65f, v.get(1).getPoint().x + ((v.get(3).getPoint().x - v.get(1).getPoint().x) / 8.0f) - mainBounds.left, v.get(3).getPoint().y + (v.get(1).getPoint().y - v.get(3).getPoint().y) / 4.0f - mainBounds.top);
                } else if (mode == 2) {
                    mainMovement.setScale(0.45f, 0.55f, v.get(1).getPoint().x + ((v.get(3).getPoint().x - v.get(1).getPoint().x) / 4.0f) - mainBounds.left, v.get(3).getPoint().y + (v.get(1).getPoint().y - v.get(3).getPoint().y) / 2.0f - mainBounds.top);
                } else if (mode == 1) {
                    mainMovement.setScale(0.65f, 0.5f, v.get(0).getPoint().x + ((v.get(2).getPoint().x - v.get(0).getPoint().x) / 2.0f) - mainBounds.left, v.get(0).getPoint().y - mainBounds.top);
                } else if (mode == 3) {
                    mainMovement.setScale(0.45f, 0.55f, v.get(1).getPoint().x + ((v.get(4).getPoint().x - v.get(1).getPoint().x) / 3.0f) - mainBounds.left, v.get(1).getPoint().y - mainBounds.top);
                }
            }
            // 轮廓变换
            mainPath.transform(mainMovement);

            mainPaint = new Paint();

            mainPixels = new int[mainBounds.width() * mainBounds.height()];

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

            secondBounds = BeautyFilters.measurePathBounds(secondPath, originalBitmap, blurRadius);
            secondPath.offset(-secondBounds.left, -secondBounds.top);

            // secondBitmap is replaced here without being recycled first, unlike leftMaskBitmap
            // above.
            secondBitmap = Bitmap.createBitmap(secondBounds.width(), secondBounds.height(), Bitmap.Config.ARGB_8888);
            if (secondBitmap == null || secondBitmap.isRecycled())
                return;

            secondCanvas = new Canvas(secondBitmap);
            //按模式缩放右眼轮廓
            Matrix secondMovement = new Matrix();
            if (vv.size() != 0) {
                // The right eye mirrors the left one. Its pivot is reached by subtracting along x
                // from point 1 toward point 3, the same fractions as for the left eye.
                if (mode == 4)
                    secondMovement.setScale(0.45f, 0.65f, vv.get(1).getPoint().x - (vv.get(1).getPoint().x - vv.get(3).getPoint().x) / 8.0f - secondBounds.left , vv.get(3).getPoint().y + (vv.get(1).getPoint().y - vv.get(3).getPoint().y)/4.0f - secondBounds.top);
                else if (mode == 2)
                    secondMovement.setScale(0.45f,0.55f, vv.get(1).getPoint().x - (vv.get(1).getPoint().x - vv.get(3).getPoint().x) / 4.0f - secondBounds.left ,vv.get(3).getPoint().y + (vv.get(1).getPoint().y - vv.get(3).getPoint().y)/2.0f - secondBounds.top);
                else if (mode == 1)
                    secondMovement.setScale(0.65f,0.5f, vv.get(0).getPoint().x - (vv.get(0).getPoint().x - vv.get(2).getPoint().x)/2.0f - secondBounds.left,vv.get(0).getPoint().y - secondBounds.top);
                else if (mode == 3)
                    secondMovement.setScale(0.45f, 0.55f, vv.get(1).getPoint().x - (vv.get(1).getPoint().x - vv.get(4).getPoint().x) / 3.0f - secondBounds.left ,vv.get(1).getPoint().y - secondBounds.top);
            }
            secondPath.transform(secondMovement);

            secondPixels = new int[secondBounds.width() * secondBounds.height()];
            warpReady = true;
        }

        //根据beautyLevel计算两眼锚点并写入变形目标点
        public void fillLeftWarpAnchors(FieldWarpFilter warp, int beautyLevel) {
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
            FieldWarpFilter.ControlPoint tl = new FieldWarpFilter.ControlPoint((int) leftAnchor.offsetX, (int) leftAnchor.offsetY,
                    (int) leftEyeLandmarks.get(1).getPoint().x - bounds.left,
                    (int) leftEyeLandmarks.get(1).getPoint().y - bounds.top);
            FieldWarpFilter.ControlPoint dtl = new FieldWarpFilter.ControlPoint((int) leftEyeLandmarks.get(5).getPoint().x - bounds.left,
                    (int) leftEyeLandmarks.get(5).getPoint().y - bounds.top,
                    (int) leftAnchor.offsetX, ((int) leftAnchor.offsetY));
            FieldWarpFilter.ControlPoint tr = new FieldWarpFilter.ControlPoint((int) rightAnchor.offsetX, (int) rightAnchor.offsetY,
                    (int) rightEyeLandmarks.get(1).getPoint().x - bounds.left,
                    (int) rightEyeLandmarks.get(1).getPoint().y - bounds.top);
            FieldWarpFilter.ControlPoint dtr = new FieldWarpFilter.ControlPoint((int) rightEyeLandmarks.get(5).getPoint().x - bounds.left,
                    (int) rightEyeLandmarks.get(5).getPoint().y - bounds.top,
                    (int) rightAnchor.offsetX, (int) rightAnchor.offsetY);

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

    }
}
