/*
 * Gives static Java entry points to native face detection and image filters; each public method
 * passes its arguments unchanged to a private native method. The static initializer loads the
 * people_det and libfilter libraries the first time the class is used, and it sets initialized
 * only if both load. A load failure is only logged, and a later call to any of these methods then
 * fails with UnsatisfiedLinkError.
 */
package com.elvalia.beautylib;

import android.graphics.Bitmap;
import android.util.Log;

public class BeautyJNI {

   /**
    * True only after both libraries have loaded, so callers can check it before using the native
    * methods.
    */
   protected static boolean initialized = false;

   static {
      try {
         // Loading stops at the first failure, so libfilter is not tried if people_det is missing.
         System.loadLibrary("people_det");
         System.loadLibrary("libfilter");
         initialized = true;
         Log.d("PeopleDet", "jniNativeClassInit success");
      } catch (UnsatisfiedLinkError locErr) {
         Log.d("PeopleDet", "library not found!");
      }
   }

   public static int faceDetectInit(Bitmap bitmap, String modelPath) {
      return jniFaceDetectInit(bitmap, modelPath);
   }

   public static void removeBlob(Bitmap bitmap, int tolerance) {
      jniRemoveBlob(bitmap, tolerance);
   }

   public static void inpaint(Bitmap inputBitmap, Bitmap maskBitmap, int strength) {
      jniInpaint(inputBitmap, maskBitmap, strength);
   }

   /**
    * Called by BeautyInitializer's background task with the path of the prepared model file.
    */
   public static void nativeClassInit(String modelPath) {
      jniNativeClassInit(modelPath);
   }

   public static void generateDetailMapArray(int[] pixelsArray, int[] outputArray) {
      jniGenerateDetailMapArray(pixelsArray, outputArray);
   }

   public static int[] getFaceRect() {
      return jniGetFaceRect();
   }

   public static int[] getFaceLandmarks(int faceIndex) {
      return jniGetFaceLandmarks(faceIndex);
   }

   public static int[] getEyeBallPosition(Bitmap bitmap, int startX, int startY, int endX, int endY) {
      return jniGetEyeBallPosition(bitmap, startX, startY, endX, endY);
   }

   public static int[] applyBilateralFilter(int[] pixelsArray, int width, int height, int strength, int secondaryValue) {
      return jniApplyBilateralFilter(pixelsArray, width, height, strength, secondaryValue);
   }

   private static native int jniFaceDetectInit(Bitmap bitmap, String modelPath);

   private static native void jniRemoveBlob(Bitmap bitmap, int threshold);

   private static native void jniInpaint(Bitmap inputBitmap, Bitmap maskBitmap, int strength);

   private static native void jniNativeClassInit(String path);

   private static native void jniGenerateDetailMapArray(int[] pixelsArray, int[] resultsArray);

   private static native int[] jniGetFaceRect();

   private static native int[] jniGetFaceLandmarks(int faceIndex);

   private static native int[] jniGetEyeBallPosition(Bitmap bitmap, int startX, int startY, int endX, int endY);

   private static native int[] jniApplyBilateralFilter(int[] pixelsArray, int width, int height, int strength, int size);
}
