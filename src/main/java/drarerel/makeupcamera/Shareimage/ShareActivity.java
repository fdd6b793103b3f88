/*
 * Both values are read from static fields of BeautyActivity: the image when the screen is created,
 * the path only when share_button is clicked. So they need to be set before this activity starts
 * and still hold when the user shares.
 */
package drarerel.makeupcamera.Shareimage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.elvalia.beautylib.BeautyActivity;

import java.io.File;

import drarerel.makeupcamera.R;

/**
 * Shows the photo the editor left in BeautyActivity.shareBitmap and shares the file saved at
 * BeautyActivity.outputPath.
 */
public class ShareActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        ImageView imageView = (ImageView) findViewById(R.id.share_image);
        imageView.setImageBitmap(BeautyActivity.shareBitmap);
        findViewById(R.id.share_button).setOnClickListener(this);
    }

    /** Shares the saved file through the system's chooser. */
    @Override
    public void onClick(View view) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/jpeg");
        send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(BeautyActivity.outputPath)));
        startActivity(Intent.createChooser(send, getString(R.string.share)));
    }
}
