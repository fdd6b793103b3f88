package drarerel.makeupcamera.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the photo-picking screens: sets the screen's layout, lets the user pick a photo from the
 * gallery or take one with the camera, and hands its path to startBeautyEditor.
 */
public abstract class BaseActivity extends Activity {

    /** The photo the user chose. */
    public static class SelectedImage {
        public String path;
    }

    protected Context context;
    protected SelectedImage selectedImage = new SelectedImage();
    /**
     * -1 until a request starts, so no result matches before then.
     */
    private int galleryRequestCode = -1;
    private int cameraRequestCode = -1;
    private File cameraFile;

    /** The drawables of the screen's sample pictures. */
    protected abstract int[] getShowImageIds();

    /** The screen's toolbar mode. */
    protected abstract int getToolbarMode();

    /** The layout that onCreate sets as the screen's content. */
    protected abstract int getLayoutId();

    /** The click handler the layout's views name in android:onClick. */
    public abstract void myClickHandler(View view);

    /** Whether the screen shows an interstitial ad. */
    protected abstract boolean shouldShowAd();

    /** Opens the editor on selectedImage. */
    protected abstract void startBeautyEditor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(getLayoutId());
    }

    /** Lets the user pick a photo from the gallery, with requestCode as the request's code. */
    protected void pickFromGallery(int requestCode) {
        galleryRequestCode = requestCode;
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pick.setType("image/*");
        startActivityForResult(pick, requestCode);
    }

    /** Takes a photo with the camera, with requestCode as the request's code. */
    protected void takePhoto(int requestCode) {
        cameraRequestCode = requestCode;
        // The same file every time, so a new photo overwrites the last one.
        cameraFile = new File(getExternalFilesDir(null), "camera.jpg");
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the photo into this file; the result's Intent is not read for camera
        // requests.
        capture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        startActivityForResult(capture, requestCode);
    }

    /** A picked or taken photo becomes selectedImage and opens the editor; a cancel changes nothing. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel or failure leaves selectedImage and the screen unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        String path = null;
        // Each code is the one from the last request of its kind; if both share a code, the
        // gallery branch wins.
        if (requestCode == galleryRequestCode && data != null && data.getData() != null) {
            path = copyToCache(data.getData());
        } else if (requestCode == cameraRequestCode && cameraFile != null && cameraFile.exists()) {
            path = cameraFile.getAbsolutePath();
        }
        if (path != null) {
            selectedImage.path = path;
            startBeautyEditor();
        }
    }

    /** Copies the picked photo into a file of the app's own, so the editor can read it by path. */
    private String copyToCache(Uri uri) {
        // A fixed name, so each pick replaces the previous copy.
        File picked = new File(getCacheDir(), "picked_image");
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(picked);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();
            return picked.getAbsolutePath();
        } catch (IOException e) {
            Log.e("BaseActivity", "cannot read " + uri, e);
            return null;
        }
    }
}
