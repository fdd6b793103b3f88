/*
 * Tests the screens around the editor through Robolectric shadows. These cover the launcher, the
 * photo select screen with its gallery, camera, back and creations actions, the creations list,
 * and the share screen. Each test builds a screen, clicks a view and inspects the intents the
 * screen started, feeding results back with receiveResult. getNextStartedActivityForResult removes
 * an intent from the shadow's queue, while peekNextStartedActivityForResult leaves it there, and
 * the tests depend on that order.
 */
package drarerel.makeupcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elvalia.beautylib.BeautyActivity;
import com.elvalia.beautylib.EditorTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import drarerel.makeupcamera.Activity.MainActivity;
import drarerel.makeupcamera.Activity.My_CreationActivity;
import drarerel.makeupcamera.Shareimage.ShareActivity;
import drarerel.makeupcamera.beauty.SelectBeautyImage;
import drarerel.makeupcamera.common.Constants;

@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

    /**
     * Built without an intent, as when the launcher starts it.
     */
    private static SelectBeautyImage selectScreen() {
        return Robolectric.buildActivity(SelectBeautyImage.class).setup().get();
    }

    /**
     * Consumes the next started-for-result intent and checks that it targets BeautyActivity with
     * the given path and a positive MAX_SIZE.
     */
    private static void assertEditorStartedWith(ShadowActivity screen, String path) {
        Intent editor = screen.getNextStartedActivityForResult().intent;
        assertEquals(BeautyActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(path, editor.getStringExtra("selectedImagePath"));
        assertTrue(editor.getIntExtra("MAX_SIZE", 0) > 0);
    }

    @Test
    public void launcherOpensTheSelectScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_start).performClick();
        assertEquals(SelectBeautyImage.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void galleryPickOpensTheEditorOnThatPhoto() throws Exception {
        SelectBeautyImage select = selectScreen();
        ShadowActivity screen = shadowOf(select);
        select.findViewById(R.id.colmir_mirror).performClick();
        // Taking the pick request leaves the editor intent next in the queue.
        Intent pick = screen.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        String photo = EditorTestSupport.save(EditorTestSupport.facePhoto(), "picked.png");
        screen.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(photo))));
        // Peeked, not taken, so assertEditorStartedWith below can still consume it.
        Intent editor = screen.peekNextStartedActivityForResult().intent;
        // The test accepts any editor path whose file has the same length as the picked photo, not
        // only the same path.
        assertEquals(new File(photo).length(), new File(editor.getStringExtra("selectedImagePath")).length());
        assertEditorStartedWith(screen, editor.getStringExtra("selectedImagePath"));
    }

    @Test
    public void cameraPhotoOpensTheEditor() throws Exception {
        SelectBeautyImage select = selectScreen();
        ShadowActivity screen = shadowOf(select);
        select.findViewById(R.id.colmir_mirror_camera).performClick();
        Intent capture = screen.getNextStartedActivityForResult().intent;
        // The capture request names the output file; the test writes a JPEG there in place of the
        // camera.
        File taken = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        FileOutputStream out = new FileOutputStream(taken);
        EditorTestSupport.facePhoto().compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The data intent is null; the editor must still receive the path that the capture request
        // named.
        screen.receiveResult(capture, Activity.RESULT_OK, null);
        assertEditorStartedWith(screen, taken.getAbsolutePath());
    }

    @Test
    public void cancelledPickStartsNothing() {
        SelectBeautyImage select = selectScreen();
        ShadowActivity screen = shadowOf(select);
        select.findViewById(R.id.colmir_mirror).performClick();
        Intent pick = screen.getNextStartedActivityForResult().intent;
        screen.receiveResult(pick, Activity.RESULT_CANCELED, null);
        // After a cancelled pick, the queue holds no further started-for-result intent.
        assertNull(screen.getNextStartedActivityForResult());
    }

    @Test
    public void backFromTheSelectScreenOpensTheLauncher() {
        SelectBeautyImage select = selectScreen();
        ShadowActivity screen = shadowOf(select);
        select.onBackPressed();
        assertEquals(MainActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        // Back both starts MainActivity and finishes the select screen.
        assertTrue(select.isFinishing());
    }

    @Test
    public void myCreationsListsASavedPhoto() throws Exception {
        // One JPEG is written into Constants.folderName under external storage before the screens
        // are opened.
        File folder = new File(Environment.getExternalStorageDirectory(), Constants.folderName);
        folder.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(folder, "20260101_120000.jpg"));
        EditorTestSupport.facePhoto().compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        SelectBeautyImage select = selectScreen();
        select.findViewById(R.id.colmir_collage).performClick();
        Intent open = shadowOf(select).getNextStartedActivity();
        assertEquals(My_CreationActivity.class.getName(), open.getComponent().getClassName());
        My_CreationActivity creations = Robolectric.buildActivity(My_CreationActivity.class, open).setup().get();
        LinearLayout list = (LinearLayout) creations.findViewById(R.id.creation_list);
        // The list shows exactly one row.
        assertEquals(1, list.getChildCount());
    }

    @Test
    public void shareScreenShowsTheResultAndSharesIt() {
        // The static fields are set before the share screen is built, because the assertions below
        // expect it to use them from setup on.
        BeautyActivity.shareBitmap = EditorTestSupport.facePhoto();
        BeautyActivity.outputPath = "/sdcard/MakeupCamera/result.jpg";
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
        ImageView image = (ImageView) share.findViewById(R.id.share_image);
        // Reference equality: the screen must show that very bitmap object, not a copy.
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap() == BeautyActivity.shareBitmap);
        share.findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream must be a file URI for outputPath.
        assertEquals(Uri.fromFile(new File(BeautyActivity.outputPath)), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
