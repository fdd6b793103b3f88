/*
 * Opens the photo select screen, SelectBeautyImage, when the start view of activity_main is
 * clicked; the activity is its own click listener.
 */
package drarerel.makeupcamera.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import drarerel.makeupcamera.R;
import drarerel.makeupcamera.beauty.SelectBeautyImage;

/**
 * The launcher: its one button opens the photo select screen.
 */
public class MainActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Only main_start is given this listener, so onClick needs no check of which view was
        // clicked.
        findViewById(R.id.main_start).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        startActivity(new Intent(this, SelectBeautyImage.class));
    }
}
