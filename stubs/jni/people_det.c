/*
 * Stand-in for the maker's native face library people_det, which no registry serves. A trained
 * face detector would outgrow all its callers, so this one is plain but computed from the photo:
 * a face is the bounding box of a large connected area of skin-toned pixels, and its 68 landmarks
 * (the usual order: jaw 0-16, brows 17-26, nose 27-35, eyes 36-47, outer lip 48-59, inner lip
 * 60-67) are one fixed mean face shape scaled to that box. The eyeball is the centre of the
 * darkest part of the eye box.
 */
#include <jni.h>
#include <stdlib.h>
#include "bitmap_access.h"

#define MAX_FACES 8

static int face_count = 0;
static int faces[MAX_FACES * 4];

/* The mean face shape, x and y as fractions of the face box. */
static const float MEAN_SHAPE[68 * 2] = {
    0.000f, 0.200f, 0.010f, 0.356f, 0.038f, 0.506f, 0.084f, 0.644f, 0.146f, 0.766f, 0.222f, 0.866f,
    0.309f, 0.941f, 0.402f, 0.988f, 0.500f, 1.000f, 0.598f, 0.988f, 0.691f, 0.941f, 0.778f, 0.866f,
    0.854f, 0.766f, 0.916f, 0.644f, 0.962f, 0.506f, 0.990f, 0.356f, 1.000f, 0.200f,
    0.120f, 0.120f, 0.190f, 0.080f, 0.270f, 0.070f, 0.350f, 0.080f, 0.430f, 0.110f,
    0.570f, 0.110f, 0.650f, 0.080f, 0.730f, 0.070f, 0.810f, 0.080f, 0.880f, 0.120f,
    0.500f, 0.200f, 0.500f, 0.300f, 0.500f, 0.400f, 0.500f, 0.500f,
    0.420f, 0.570f, 0.460f, 0.585f, 0.500f, 0.590f, 0.540f, 0.585f, 0.580f, 0.570f,
    0.220f, 0.300f, 0.270f, 0.270f, 0.330f, 0.270f, 0.380f, 0.300f, 0.330f, 0.330f, 0.270f, 0.330f,
    0.620f, 0.300f, 0.670f, 0.270f, 0.730f, 0.270f, 0.780f, 0.300f, 0.730f, 0.330f, 0.670f, 0.330f,
    0.350f, 0.750f, 0.400f, 0.710f, 0.450f, 0.690f, 0.500f, 0.700f, 0.550f, 0.690f, 0.600f, 0.710f,
    0.650f, 0.750f, 0.600f, 0.800f, 0.550f, 0.820f, 0.500f, 0.830f, 0.450f, 0.820f, 0.400f, 0.800f,
    0.370f, 0.750f, 0.440f, 0.740f, 0.500f, 0.745f, 0.560f, 0.740f, 0.630f, 0.750f, 0.560f, 0.770f,
    0.500f, 0.775f, 0.440f, 0.770f
};

static int is_skin(jint c) {
    int r = CH_R(c), g = CH_G(c), b = CH_B(c);
    int max = r > g ? (r > b ? r : b) : (g > b ? g : b);
    int min = r < g ? (r < b ? r : b) : (g < b ? g : b);
    return r > 95 && g > 40 && b > 20 && max - min > 15 && abs(r - g) > 15 && r > g && r > b;
}

JNIEXPORT void JNICALL Java_com_elvalia_beautylib_BeautyJNI_jniNativeClassInit(JNIEnv *env, jclass cls, jstring path) {
    /* The stand-in detector needs no model file; the path is accepted as given. */
    face_count = 0;
}

JNIEXPORT jint JNICALL Java_com_elvalia_beautylib_BeautyJNI_jniFaceDetectInit(JNIEnv *env, jclass cls, jobject bitmap, jstring modelPath) {
    int w, h;
    face_count = 0;
    if (bitmap == NULL) return 0;
    jint *pixels = bitmap_read(env, bitmap, &w, &h);
    if (pixels == NULL) return 0;
    unsigned char *seen = calloc(w * h, 1);
    int *stack = malloc(sizeof(int) * w * h);
    int min_area = w * h / 100 > 64 ? w * h / 100 : 64;
    for (int start = 0; start < w * h; start++) {
        if (seen[start] || !is_skin(pixels[start])) continue;
        /* Flood-fills one connected skin area and keeps its bounding box. */
        int top = 0, area = 0;
        int left = w, right = 0, upper = h, lower = 0;
        stack[top++] = start;
        seen[start] = 1;
        while (top > 0) {
            int p = stack[--top], x = p % w, y = p / w;
            area++;
            if (x < left) left = x;
            if (x > right) right = x;
            if (y < upper) upper = y;
            if (y > lower) lower = y;
            int next[4] = {x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, y > 0 ? p - w : -1, y < h - 1 ? p + w : -1};
            for (int k = 0; k < 4; k++) {
                int q = next[k];
                if (q >= 0 && !seen[q] && is_skin(pixels[q])) {
                    seen[q] = 1;
                    stack[top++] = q;
                }
            }
        }
        if (area < min_area || face_count == MAX_FACES) continue;
        faces[face_count * 4] = left;
        faces[face_count * 4 + 1] = upper;
        faces[face_count * 4 + 2] = right + 1;
        faces[face_count * 4 + 3] = lower + 1;
        face_count++;
    }
    free(stack);
    free(seen);
    free(pixels);
    return face_count;
}

JNIEXPORT jintArray JNICALL Java_com_elvalia_beautylib_BeautyJNI_jniGetFaceRect(JNIEnv *env, jclass cls) {
    jintArray result = (*env)->NewIntArray(env, face_count * 4);
    (*env)->SetIntArrayRegion(env, result, 0, face_count * 4, faces);
    return result;
}

JNIEXPORT jintArray JNICALL Java_com_elvalia_beautylib_BeautyJNI_jniGetFaceLandmarks(JNIEnv *env, jclass cls, jint faceIndex) {
    if (faceIndex < 0 || faceIndex >= face_count) return (*env)->NewIntArray(env, 0);
    int *box = faces + faceIndex * 4;
    jint points[68 * 2];
    for (int i = 0; i < 68; i++) {
        points[i * 2] = box[0] + (jint) (MEAN_SHAPE[i * 2] * (box[2] - box[0]));
        points[i * 2 + 1] = box[1] + (jint) (MEAN_SHAPE[i * 2 + 1] * (box[3] - box[1]));
    }
    jintArray result = (*env)->NewIntArray(env, 68 * 2);
    (*env)->SetIntArrayRegion(env, result, 0, 68 * 2, points);
    return result;
}

JNIEXPORT jintArray JNICALL Java_com_elvalia_beautylib_BeautyJNI_jniGetEyeBallPosition(JNIEnv *env, jclass cls, jobject bitmap, jint x, jint y, jint width, jint height) {
    int w, h;
    jint offset[2] = {width / 2, height / 2};
    jint *pixels = bitmap_read(env, bitmap, &w, &h);
    if (pixels != NULL) {
        int darkest = 255 * 3, lightest = 0;
        for (int j = y; j < y + height && j < h; j++)
            for (int i = x; i < x + width && i < w; i++) {
                jint c = pixels[j * w + i];
                int lum = CH_R(c) + CH_G(c) + CH_B(c);
                if (lum < darkest) darkest = lum;
                if (lum > lightest) lightest = lum;
            }
        /* The darkest part: pixels within a fifth of the rectangle's range above its minimum. */
        int limit = darkest + (lightest - darkest) / 5;
        long sx = 0, sy = 0, n = 0;
        for (int j = y < 0 ? 0 : y; j < y + height && j < h; j++)
            for (int i = x < 0 ? 0 : x; i < x + width && i < w; i++) {
                jint c = pixels[j * w + i];
                if (CH_R(c) + CH_G(c) + CH_B(c) <= limit) {
                    sx += i;
                    sy += j;
                    n++;
                }
            }
        if (n > 0) {
            offset[0] = (jint) (sx / n) - x;
            offset[1] = (jint) (sy / n) - y;
        }
        free(pixels);
    }
    jintArray result = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, result, 0, 2, offset);
    return result;
}
