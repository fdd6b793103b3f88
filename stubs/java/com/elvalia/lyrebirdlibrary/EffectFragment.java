/*
 * Stand-in for the maker's filter library fragment com.elvalia.lyrebirdlibrary.EffectFragment,
 * which no registry serves. Its filters are real: number 0 leaves a bitmap as it is and each other
 * number applies its own colour matrix (grey, sepia, warm, cool, faded, vivid, contrast, tint, each
 * at four strengths). The fragment keeps the effect source and the confirmed effect; it shows no
 * view of its own (the editor's own strip picks filters).
 */
package com.elvalia.lyrebirdlibrary;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import drarerel.makeupcamera.R;

public class EffectFragment extends Fragment {

    /** The filters' colour matrices, built once; entry 0 is the identity. */
    public static ColorMatrix[] sharedResources;
    static int sourceIndex;
    static Bitmap source;

    private final EffectState effectState = new EffectState();
    private final PreviewState previewState = new PreviewState();
    private final FilterSettings filterSettings = new FilterSettings();
    private BitmapReadyListener bitmapReadyListener;

    public interface BitmapReadyListener {
        void onBitmapReady(Bitmap bitmap);
    }

    /** Builds the filters' colour matrices. */
    public static void initSharedResources() {
        ColorMatrix[] matrices = new ColorMatrix[EffectConstants.filterIds.length];
        matrices[0] = new ColorMatrix();
        for (int i = 1; i < matrices.length; i++) {
            float k = ((i - 1) / 8 + 1) / 4.0f;
            ColorMatrix full = new ColorMatrix();
            switch ((i - 1) % 8) {
                case 0:
                    full.setSaturation(0);
                    break;
                case 1:
                    full.set(new float[]{0.393f, 0.769f, 0.189f, 0, 0, 0.349f, 0.686f, 0.168f, 0, 0,
                            0.272f, 0.534f, 0.131f, 0, 0, 0, 0, 0, 1, 0});
                    break;
                case 2:
                    full.setScale(1.2f, 1.0f, 0.75f, 1);
                    break;
                case 3:
                    full.setScale(0.8f, 0.95f, 1.25f, 1);
                    break;
                case 4:
                    full.set(new float[]{0.7f, 0, 0, 0, 60, 0, 0.7f, 0, 0, 60, 0, 0, 0.7f, 0, 60, 0, 0, 0, 1, 0});
                    break;
                case 5:
                    full.setSaturation(2.0f);
                    break;
                case 6:
                    full.set(new float[]{1.6f, 0, 0, 0, -60, 0, 1.6f, 0, 0, -60, 0, 0, 1.6f, 0, -60, 0, 0, 0, 1, 0});
                    break;
                default:
                    full.setScale(1.0f, 0.8f, 1.1f, 1);
                    break;
            }
            // Each strength mixes the full matrix with the identity: a quarter, a half, ... all.
            float[] a = full.getArray();
            float[] mixed = new float[20];
            float[] identity = new ColorMatrix().getArray();
            for (int j = 0; j < 20; j++) {
                mixed[j] = identity[j] + (a[j] - identity[j]) * k;
            }
            matrices[i] = new ColorMatrix(mixed);
        }
        sharedResources = matrices;
    }

    /** Applies colour filter number index to the (mutable) bitmap in place; 0 leaves it. */
    public static void applyFilter(int index, Bitmap bitmap) {
        if (sharedResources == null) {
            initSharedResources();
        }
        if (index <= 0 || index >= sharedResources.length || bitmap == null || bitmap.isRecycled()) {
            return;
        }
        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(sharedResources[index]));
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(copy, 0, 0, paint);
        copy.recycle();
    }

    /** The same work as applyFilter. */
    public static void applyEffect(int index, Bitmap bitmap) {
        applyFilter(index, bitmap);
    }

    /** The bitmap and effect index that later re-applies use. */
    public static void setEffectSource(int index, Bitmap bitmap) {
        sourceIndex = index;
        source = bitmap;
    }

    /** Copies the effect parameters from source into target. */
    public static void setParameters(int[] target, int[] source) {
        if (target != null && source != null) {
            System.arraycopy(source, 0, target, 0, Math.min(target.length, source.length));
        }
    }

    public void setShowHeader(boolean showHeader) {
    }

    public void setBitmap(Bitmap bitmap) {
    }

    public void setSelectedTab(int selectedTab) {
    }

    public void setBitmapReadyListener(BitmapReadyListener listener) {
        bitmapReadyListener = listener;
    }

    public EffectState getEffectState() {
        return effectState;
    }

    public PreviewState getPreviewState() {
        return previewState;
    }

    public FilterSettings getFilterSettings() {
        return filterSettings;
    }

    /** Re-applies run synchronously, so none is ever pending: nothing to do. */
    public void requestPreviewUpdate() {
    }

    /** Applies the current effect to the source and hands the result to the listener. */
    public void reapplyEffect() {
        if (source == null || source.isRecycled() || bitmapReadyListener == null) {
            return;
        }
        Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
        applyFilter(sourceIndex, result);
        bitmapReadyListener.onBitmapReady(result);
    }

    /** True when it took the Back press; it shows no panel of its own, so it never does. */
    public boolean handleBackPress() {
        return false;
    }

    /** OK confirms the current effect; Cancel drops it back to 0. */
    public void myClickHandler(int viewId) {
        if (viewId == R.id.button_lib_ok) {
            effectState.appliedIndex = sourceIndex;
        } else if (viewId == R.id.button_lib_cancel) {
            sourceIndex = 0;
            effectState.appliedIndex = 0;
            reapplyEffect();
        }
    }

    public static class EffectState {
        int appliedIndex;

        /** An effect other than 0 was confirmed. */
        public boolean isApplied() {
            return appliedIndex != 0;
        }

        public boolean isOriginalSelected() {
            return sourceIndex == 0;
        }

        public void reset() {
            appliedIndex = 0;
            sourceIndex = 0;
        }
    }

    public static class PreviewState {

        /** Re-applies run synchronously, so the preview is never busy. */
        public boolean isBusy() {
            return false;
        }
    }

    public static class FilterSettings {

        /** No setting of the fragment's own is ever changed. */
        public boolean isModified() {
            return false;
        }
    }
}
