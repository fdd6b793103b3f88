package com.elvalia.beautylib;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/** Makes test photos and opens the editor on them the way the select screen does. */
public final class EditorTestSupport {
    /** The face box the photo's skin area fills. */
    public static final int LEFT = 40, TOP = 60, RIGHT = 200, BOTTOM = 280;
    public static final int SKIN = Color.rgb(224, 172, 140);

    private EditorTestSupport() {
    }

    static float fx(float f) {
        return LEFT + f * (RIGHT - LEFT);
    }

    static float fy(float f) {
        return TOP + f * (BOTTOM - TOP);
    }

    /** A 240x320 face: a skin oval, dark eyes, red lips with light teeth between, dark spots. */
    public static Bitmap facePhoto() {
        Bitmap bitmap = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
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
        paint.setColor(Color.rgb(150, 100, 80));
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

    /** Lets background tasks finish and runs what they post to the main looper. */
    public static void waitForTasks() {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
