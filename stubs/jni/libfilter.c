/*
 * Stand-in for the maker's native pixel library libfilter, which no registry serves: a bilateral
 * filter, the detail map the editor adds back over smoothed layers, and the blob removal of the
 * manual acne brush, each on ARGB pixels.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include "bitmap_access.h"

/* Edge-preserving smoothing: radius `size`, spatial sigma size/2, colour sigma strength*10. */
JNIEXPORT jintArray JNICALL Java_com_elvalia_beautylib_BeautyJNI_jniApplyBilateralFilter(JNIEnv *env, jclass cls, jintArray pixelsArray, jint width, jint height, jint strength, jint size) {
    int n = width * height;
    jint *src = (*env)->GetIntArrayElements(env, pixelsArray, NULL);
    jint *dst = malloc(sizeof(jint) * n);
    int radius = size;
    double sigma_s = radius / 2.0;
    double sigma_r = strength * 10.0;
    double *spatial = malloc(sizeof(double) * (2 * radius + 1) * (2 * radius + 1));
    for (int dy = -radius; dy <= radius; dy++)
        for (int dx = -radius; dx <= radius; dx++)
            spatial[(dy + radius) * (2 * radius + 1) + dx + radius] = exp(-(dx * dx + dy * dy) / (2 * sigma_s * sigma_s));
    double range[256 * 3];
    for (int d = 0; d < 256 * 3; d++) range[d] = exp(-(d / 3.0) * (d / 3.0) / (2 * sigma_r * sigma_r));
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            jint c = src[y * width + x];
            double sr = 0, sg = 0, sb = 0, sw = 0;
            for (int dy = -radius; dy <= radius; dy++) {
                int yy = y + dy;
                if (yy < 0 || yy >= height) continue;
                for (int dx = -radius; dx <= radius; dx++) {
                    int xx = x + dx;
                    if (xx < 0 || xx >= width) continue;
                    jint q = src[yy * width + xx];
                    int diff = abs(CH_R(q) - CH_R(c)) + abs(CH_G(q) - CH_G(c)) + abs(CH_B(q) - CH_B(c));
                    double wgt = spatial[(dy + radius) * (2 * radius + 1) + dx + radius] * range[diff];
                    sr += wgt * CH_R(q);
                    sg += wgt * CH_G(q);
                    sb += wgt * CH_B(q);
                    sw += wgt;
                }
            }
            dst[y * width + x] = ARGB(CH_A(c), (int) (sr / sw + 0.5), (int) (sg / sw + 0.5), (int) (sb / sw + 0.5));
        }
    }
    (*env)->ReleaseIntArrayElements(env, pixelsArray, src, JNI_ABORT);
    free(spatial);
    jintArray result = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, result, 0, n, dst);
    free(dst);
    return result;
}

/* Writes into a, per colour channel, how much a lies above b (0 where it does not); a's alpha stays. */
JNIEXPORT void JNICALL Java_com_elvalia_beautylib_BeautyJNI_jniGenerateDetailMapArray(JNIEnv *env, jclass cls, jintArray a, jintArray b) {
    int n = (*env)->GetArrayLength(env, a);
    jint *pa = (*env)->GetIntArrayElements(env, a, NULL);
    jint *pb = (*env)->GetIntArrayElements(env, b, NULL);
    for (int i = 0; i < n; i++) {
        int r = CH_R(pa[i]) - CH_R(pb[i]), g = CH_G(pa[i]) - CH_G(pb[i]), bl = CH_B(pa[i]) - CH_B(pb[i]);
        pa[i] = ARGB(CH_A(pa[i]), r > 0 ? r : 0, g > 0 ? g : 0, bl > 0 ? bl : 0);
    }
    (*env)->ReleaseIntArrayElements(env, b, pb, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, a, pa, 0);
}

/*
 * Pixels of the patch that differ from the colour around its edge by more than tolerance take
 * that colour, fully in the middle and blended toward the edge.
 */
JNIEXPORT void JNICALL Java_com_elvalia_beautylib_BeautyJNI_jniRemoveBlob(JNIEnv *env, jclass cls, jobject bitmap, jint tolerance) {
    int w, h;
    jint *pixels = bitmap_read(env, bitmap, &w, &h);
    if (pixels == NULL) return;
    long sr = 0, sg = 0, sb = 0, n = 0;
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++)
            if (x == 0 || y == 0 || x == w - 1 || y == h - 1) {
                jint c = pixels[y * w + x];
                sr += CH_R(c);
                sg += CH_G(c);
                sb += CH_B(c);
                n++;
            }
    int r0 = (int) (sr / n), g0 = (int) (sg / n), b0 = (int) (sb / n);
    double ramp = (w < h ? w : h) / 4.0;
    if (ramp < 1) ramp = 1;
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            jint c = pixels[y * w + x];
            int diff = abs(CH_R(c) - r0);
            if (abs(CH_G(c) - g0) > diff) diff = abs(CH_G(c) - g0);
            if (abs(CH_B(c) - b0) > diff) diff = abs(CH_B(c) - b0);
            if (diff <= tolerance) continue;
            int edge = x < y ? x : y;
            if (w - 1 - x < edge) edge = w - 1 - x;
            if (h - 1 - y < edge) edge = h - 1 - y;
            double t = edge / ramp > 1 ? 1 : edge / ramp;
            pixels[y * w + x] = ARGB(CH_A(c), (int) (CH_R(c) + (r0 - CH_R(c)) * t), (int) (CH_G(c) + (g0 - CH_G(c)) * t), (int) (CH_B(c) + (b0 - CH_B(c)) * t));
        }
    bitmap_write(env, bitmap, pixels, w, h);
    free(pixels);
}
