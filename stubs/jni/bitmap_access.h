/*
 * Part of the JNI stand-in for the maker's native libraries people_det and libfilter: reads and
 * writes an android.graphics.Bitmap's ARGB pixels through its own Java methods (getWidth,
 * getHeight, getPixels, setPixels), so it works on any host that runs the Bitmap class.
 */
#ifndef BITMAP_ACCESS_H
#define BITMAP_ACCESS_H

#include <jni.h>
#include <stdlib.h>

/* Returns a malloc'ed copy of the bitmap's pixels and its size, or NULL. */
static jint *bitmap_read(JNIEnv *env, jobject bitmap, int *width, int *height) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID getWidth = (*env)->GetMethodID(env, cls, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, cls, "getHeight", "()I");
    jmethodID getPixels = (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V");
    int w = (*env)->CallIntMethod(env, bitmap, getWidth);
    int h = (*env)->CallIntMethod(env, bitmap, getHeight);
    if (w <= 0 || h <= 0) return NULL;
    jintArray array = (*env)->NewIntArray(env, w * h);
    (*env)->CallVoidMethod(env, bitmap, getPixels, array, 0, w, 0, 0, w, h);
    jint *pixels = malloc(sizeof(jint) * w * h);
    (*env)->GetIntArrayRegion(env, array, 0, w * h, pixels);
    (*env)->DeleteLocalRef(env, array);
    *width = w;
    *height = h;
    return pixels;
}

/* Writes pixels (width * height) back into the bitmap. */
static void bitmap_write(JNIEnv *env, jobject bitmap, const jint *pixels, int w, int h) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID setPixels = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
    jintArray array = (*env)->NewIntArray(env, w * h);
    (*env)->SetIntArrayRegion(env, array, 0, w * h, pixels);
    (*env)->CallVoidMethod(env, bitmap, setPixels, array, 0, w, 0, 0, w, h);
    (*env)->DeleteLocalRef(env, array);
}

#define CH_R(c) (((c) >> 16) & 0xff)
#define CH_G(c) (((c) >> 8) & 0xff)
#define CH_B(c) ((c) & 0xff)
#define CH_A(c) (((unsigned int) (c) >> 24) & 0xff)
#define ARGB(a, r, g, b) ((jint) (((unsigned int) (a) << 24) | ((r) << 16) | ((g) << 8) | (b)))

#endif
