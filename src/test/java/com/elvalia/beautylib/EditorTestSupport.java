package com.elvalia.beautylib;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.SeekBar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/** Makes test photos and opens the editor on them the way the select screen does. */
public final class EditorTestSupport {
    /** The face box the photo's skin area fills. */
    public static final int LEFT = 40;
    /**
     * The box is 160 wide and 220 tall.
     */
    public static final int TOP = 60;
    public static final int RIGHT = 200;
    public static final int BOTTOM = 280;
    public static final int SKIN = Color.rgb(224, 172, 140);

    private EditorTestSupport() {
    }

    /**
     * Maps a fraction of the face width to x: fx(0.25) = 40 + 0.25 * 160 = 80.
     */
    static float fx(float f) {
        return LEFT + f * (RIGHT - LEFT);
    }

    /**
     * Maps a fraction of the face height to y: fy(0.55) = 60 + 0.55 * 220 = 181.
     */
    static float fy(float f) {
        return TOP + f * (BOTTOM - TOP);
    }

    /** A 240x320 face: a skin oval, dark eyes, red lips with light teeth between, dark spots. */
    public static Bitmap facePhoto() {
        Bitmap bitmap = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The background differs from SKIN, so counting SKIN pixels marks the face edge.
        canvas.drawColor(Color.rgb(40, 60, 110));
        Paint paint = new Paint();
        paint.setColor(SKIN);
        canvas.drawOval(new RectF(LEFT, TOP, RIGHT, BOTTOM), paint);
        paint.setColor(Color.rgb(40, 30, 30));
        canvas.drawOval(new RectF(fx(0.23f), fy(0.275f), fx(0.37f), fy(0.325f)), paint);
        canvas.drawOval(new RectF(fx(0.63f), fy(0.275f), fx(0.77f), fy(0.325f)), paint);
        paint.setColor(Color.rgb(200, 40, 60));
        canvas.drawOval(new RectF(fx(0.36f), fy(0.70f), fx(0.64f), fy(0.82f)), paint);
        paint.setColor(Color.rgb(200, 190, 170));
        canvas.drawRect(fx(0.42f), fy(0.745f), fx(0.58f), fy(0.77f), paint);
        // A fine skin texture on the forehead, for the smoothing tools.
        for (int y = 84; y < 100; y++) {
            for (int x = 100; x < 140; x++) {
                // A checkerboard: green alternates between 160 and 184, so the patch has a mean of
                // 172 and a spread of 12.
                int d = (x + y) % 2 == 0 ? 12 : -12;
                bitmap.setPixel(x, y, Color.rgb(224 + d / 2, 172 + d, 140 + d));
            }
        }
        paint.setColor(Color.rgb(150, 100, 80));
        // Radius-3 spots at (80, 181) and (160, 181).
        canvas.drawCircle(fx(0.25f), fy(0.55f), 3, paint);
        canvas.drawCircle(fx(0.75f), fy(0.55f), 3, paint);
        return bitmap;
    }

    /** Writes the bitmap as a PNG file and returns its path. */
    public static String save(Bitmap bitmap, String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getAbsolutePath();
    }

    /** Runs BeautyInitializer as the select screen does and waits for it. */
    public static void initialize() {
        // The initializer's work runs as tasks, so the wait is needed before the editor opens.
        new BeautyInitializer(RuntimeEnvironment.getApplication());
        waitForTasks();
    }

    /** The intent SelectBeautyImage starts the editor with. */
    public static Intent editorIntent(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BeautyActivity.class);
        intent.putExtra("selectedImagePath", path);
        intent.putExtra("isSession", false);
        intent.putExtra("MAX_SIZE", 650);
        return intent;
    }

    /** Opens the editor on the photo and waits for its background tasks. */
    public static ActivityController<BeautyActivity> open(String path) {
        initialize();
        ActivityController<BeautyActivity> controller =
                Robolectric.buildActivity(BeautyActivity.class, editorIntent(path)).setup();
        waitForTasks();
        return controller;
    }

    /** Opens a tool, moves its slider to level and lets go, then waits for the tool's work. */
    public static void slide(BeautyActivity activity, int toolId, int seekBarId, int level) {
        activity.findViewById(toolId).performClick();
        waitForTasks();
        SeekBar seekBar = (SeekBar) activity.findViewById(seekBarId);
        seekBar.setProgress(level);
        // setProgress does not call onStopTrackingTouch, so the test calls it directly, as lifting
        // the finger would.
        activity.progressListener.onStopTrackingTouch(seekBar);
        waitForTasks();
    }

    /** The mean brightness (0..765) of the bitmap inside the rect. */
    public static double brightness(Bitmap bitmap, int left, int top, int right, int bottom) {
        long sum = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int c = bitmap.getPixel(x, y);
                sum += Color.red(c) + Color.green(c) + Color.blue(c);
            }
        }
        // An empty rect gives 0 / 0.0, which is NaN.
        return sum / (double) ((right - left) * (bottom - top));
    }

    /** The spread (mean absolute difference from the mean) of the green channel inside the rect. */
    public static double texture(Bitmap bitmap, int left, int top, int right, int bottom) {
        double mean = 0;
        double spread = 0;
        // An empty rect gives a spread of 0.
        int n = (right - left) * (bottom - top);
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                mean += Color.green(bitmap.getPixel(x, y)) / (double) n;
            }
        }
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                spread += Math.abs(Color.green(bitmap.getPixel(x, y)) - mean) / n;
            }
        }
        return spread;
    }

    /** How many pixels differ between the two bitmaps inside the rect. */
    public static int changed(Bitmap a, Bitmap b, int left, int top, int right, int bottom) {
        int n = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (a.getPixel(x, y) != b.getPixel(x, y)) {
                    n++;
                }
            }
        }
        return n;
    }

    /** The colour the view draws at the image pixel (x, y). */
    public static int drawnAt(BeautyActivity.BeautyView view, int x, int y) {
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        // The pixel centre is mapped, so truncation lands inside the pixel.
        float[] point = {x + 0.5f, y + 0.5f};
        view.viewMatrix.mapPoints(point);
        return screen.getPixel((int) point[0], (int) point[1]);
    }

    /** Lets background tasks finish and runs what they post to the main looper. */
    public static void waitForTasks() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // At most 400 rounds of 30 ms, about 12 s, and then it returns whether or not work
        // remains.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // It never stops before the seventh round. This gives posted callbacks time to start
            // tasks before an empty pool counts as done.
            if (i > 5 && pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle()) {
                break;
            }
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Runs anything posted after the last check.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
