package drarerel.makeupcamera.common;

import android.app.ActivityManager;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

/**
 * App-wide settings: where saved photos go, and how large a photo the editor may load.
 */
public class Constants {

    /** The folder under external storage that saved photos go to. */
    public static final String folderName = "MakeupCamera";

    /**
     * The longest side the editor may load on this device: the screen's longest side times
     * screenFactor, lowered to what the memory the app may use can hold (the editor keeps about
     * eight ARGB copies of the photo), and never below minSize.
     */
    public static int getMaxImageSize(Context context, int screenFactor, float minSize) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenSide = Math.max(metrics.widthPixels, metrics.heightPixels) * screenFactor;
        long memory = Runtime.getRuntime().maxMemory();
        // Eight copies at 4 bytes per ARGB pixel: a 256 MB heap gives sqrt(268435456/32) ≈ 2896
        // per side.
        int memorySide = (int) Math.sqrt(memory / (8 * 4));
        // minSize wins even over memory, so a small heap can still get a larger size.
        return (int) Math.max(minSize, Math.min(screenSide, memorySide));
    }

    /** Logs the memory the app has left. */
    public static void checkMemory(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        Runtime runtime = Runtime.getRuntime();
        // Free heap counts both the room left below maxMemory and the free space inside the heap
        // already taken.
        Log.d("Constants", "heap free " + (runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory())
                + " bytes, system free " + info.availMem + " bytes, low " + info.lowMemory);
    }
}
