/*
 * Walks the launcher, the select screen and the editor through Robolectric, saving each screen
 * with screenshot. Intents hand control from one screen to the next. The launcher's started intent
 * builds the select screen, and the select screen's pick request gets a file result. The intent
 * the select screen then starts builds BeautyActivity, after the editor's initializer has run.
 */
package drarerel.makeupcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.elvalia.beautylib.BeautyActivity;
import com.elvalia.beautylib.EditorTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import drarerel.makeupcamera.Activity.MainActivity;
import drarerel.makeupcamera.beauty.SelectBeautyImage;

/**
 * Starts the app in its host as a user would: the launcher, the select screen, then the editor on
 * the photo named by -Dphoto (a generated face photo when none is named). Writes a PNG of each
 * screen under target/screens and prints where. Run: mvn -B test -Dtest=StartApp [-Dphoto=PATH]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Draws the decor view at its laid-out size into a bitmap and writes it as a lossless PNG,
     * creating the folder first.
     */
    private static void screenshot(Activity activity, String name) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png").getAbsoluteFile();
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen " + name + ": " + file);
    }

    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        screenshot(main, "1-launcher");
        main.findViewById(R.id.main_start).performClick();

        SelectBeautyImage select = Robolectric.buildActivity(SelectBeautyImage.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        screenshot(select, "2-select");
        select.findViewById(R.id.colmir_mirror).performClick();
        // An empty property falls back to a generated face photo saved in the app's cache
        // directory.
        String photo = System.getProperty("photo", "");
        if (photo.isEmpty()) {
            photo = EditorTestSupport.save(EditorTestSupport.facePhoto(), "face.png");
        }
        System.out.println("photo: " + photo);
        // The first started-for-result intent taken from the select screen is the gallery pick;
        // the result hands back a file URI for the photo.
        shadowOf(select).receiveResult(shadowOf(select).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(photo))));

        // Must come before the editor is built; it runs BeautyInitializer and waits for its tasks.
        EditorTestSupport.initialize();
        // The second started-for-result intent taken is the editor intent, started in reply to the
        // pick result.
        BeautyActivity editor = Robolectric.buildActivity(BeautyActivity.class,
                shadowOf(select).getNextStartedActivityForResult().intent).setup().get();
        EditorTestSupport.waitForTasks();
        screenshot(editor, "3-editor");
    }
}
