/*
 * Builds a scrolling gallery of saved work: it reads the Constants.folderName folder under
 * external storage and adds one full-width ImageView per .jpg file to creation_list, in the order
 * listFiles returns them.
 */
package drarerel.makeupcamera.Activity;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;

import drarerel.makeupcamera.R;
import drarerel.makeupcamera.common.Constants;

/**
 * Shows the photos saved in the app folder.
 */
public class My_CreationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_creation);
        LinearLayout list = (LinearLayout) findViewById(R.id.creation_list);
        File folder = new File(Environment.getExternalStorageDirectory(), Constants.folderName);
        File[] files = folder.listFiles();
        // listFiles gives null when the folder doesn't exist or can't be read; the list then stays
        // empty.
        if (files == null) {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Each side is decoded at a quarter, so a thumbnail holds a sixteenth of the photo's
        // pixels.
        options.inSampleSize = 4;
        for (File file : files) {
            // The check is case-sensitive, so names ending in .JPG or .jpeg are skipped.
            if (!file.getName().endsWith(".jpg")) {
                continue;
            }
            ImageView imageView = new ImageView(this);
            imageView.setAdjustViewBounds(true);
            imageView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath(), options));
            list.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
