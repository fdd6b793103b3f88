/*
 * Start screen for choosing a photo to beautify. onCreate initializes the beauty library before
 * the base activity is set up, switches to fullscreen, prepares one interstitial ad and wires
 * three image buttons. Each button leads to a gallery pick, a camera capture or the creations
 * screen. The startBeautyEditor override passes the chosen image path and a size cap to
 * BeautyActivity. The interstitial reloads itself whenever it is closed, so an ad can be ready for
 * the next navigating click.
 */
package drarerel.makeupcamera.beauty;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import drarerel.makeupcamera.Activity.MainActivity;
import drarerel.makeupcamera.Activity.My_CreationActivity;
import drarerel.makeupcamera.R;
import drarerel.makeupcamera.common.BaseActivity;
import drarerel.makeupcamera.common.Constants;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.elvalia.beautylib.BeautyActivity;

public class SelectBeautyImage extends BaseActivity implements View.OnClickListener {

    /**
     * The single ad instance shared by every click path; it is created and first loaded in
     * onCreate and reloaded in onAdClosed.
     */
    private InterstitialAd interstitialAd;

    private ImageView galleryButton, creationsButton, cameraButton;

    /**
     * Drawables handed to the base activity through getShowImageIds.
     */
    int[] showImageIds = { R.drawable.show_0   , R.drawable.show_1
            , R.drawable.show_2 };

    @Override
    protected int[] getShowImageIds() {
        return showImageIds;
    }
    @Override
    protected int getToolbarMode() {
        return 0;
    }

    private void bindViews()
    {


        // Field names follow the click actions, not the view ids: colmir_mirror opens the gallery
        // and colmir_collage opens the creations list.
        galleryButton = (ImageView) findViewById(R.id.colmir_mirror);

        galleryButton.setOnClickListener(this);

        creationsButton = (ImageView) findViewById(R.id.colmir_collage);
        creationsButton.setOnClickListener(this);

        cameraButton = (ImageView) findViewById(R.id.colmir_mirror_camera);
        cameraButton.setOnClickListener(this);
    }

    private InterstitialAd createInterstitialAd()
    {
        InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.AdMob_InterstitialAd));
        AdListener adListener = new AdListener() {
            @Override
            public void onAdLoaded() {
            }



            @Override
            public void onAdOpened() {

            }

            // loadAd is otherwise called only from onCreate, so this reload is what lets a later
            // click show another ad.
            @Override
            public void onAdClosed() {
                // load the next ad
                loadAd();

            }
        };
        interstitialAd.setAdListener(adListener);
        return interstitialAd;
    }

    private void loadAd()
    {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        interstitialAd.loadAd(adRequestBuilder.build());
    }

    private void showAdIfLoaded()
    {
        // When no ad has finished loading, this does nothing, so navigation never waits on an ad.
        if (interstitialAd != null && interstitialAd.isLoaded())
        {
            interstitialAd.show();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_select_beauty_image;
    }

    @Override
    public void myClickHandler(View view) {

    }

    @Override
    protected boolean shouldShowAd() {
        return true;
    }
    @Override
    protected void startBeautyEditor()
    {

        // The size cap comes from Constants.getMaxImageSize with the arguments 1 and 650 and is
        // passed to the editor as MAX_SIZE.
        final int MAX_SIZE = Constants.getMaxImageSize(context, 1, 650.0F);
        Intent beautyIntent = new Intent(this.getApplicationContext(), BeautyActivity.class);
        //put the path of your image
        beautyIntent.putExtra("selectedImagePath", selectedImage.path);
        beautyIntent.putExtra("isSession", false);
        beautyIntent.putExtra("MAX_SIZE", MAX_SIZE);

        Constants.checkMemory(context);

        // Request code 45 tags the editor's result, and the ad is shown only after the editor has
        // been started.
        startActivityForResult(beautyIntent, 45);
        showAdIfLoaded();
    }

    @Override
    public void onBackPressed()
    {
        // Back always opens MainActivity and finishes this screen instead of returning to the
        // previous one on the stack.
        Intent intent=new Intent(SelectBeautyImage.this,MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.colmir_mirror:
                // Request codes 101 and 51 are passed to the base activity's helpers to tell
                // gallery results apart from camera results.
                pickFromGallery(101);
                showAdIfLoaded();
                break;
            case R.id.colmir_mirror_camera:
                // The camera path is the only button that shows no ad.
                takePhoto(51);
                break;
            case R.id.colmir_collage:
                Intent intent=new Intent(SelectBeautyImage.this,My_CreationActivity.class);
                startActivity(intent);
                showAdIfLoaded();
                break;


        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //create lib object first
        new com.elvalia.beautylib.BeautyInitializer(this);
        //then call super
        super.onCreate(savedInstanceState);


        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //init interstitial ad
        interstitialAd = createInterstitialAd();
        // loadAd uses the interstitialAd field, so it must run after createInterstitialAd has
        // assigned it.
        loadAd();


        bindViews();
    }

}
