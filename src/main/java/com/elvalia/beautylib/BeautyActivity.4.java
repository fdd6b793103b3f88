package com.elvalia.beautylib;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import drarerel.makeupcamera.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.elvalia.lyrebirdlibrary.EffectConstants;
import com.elvalia.lyrebirdlibrary.EffectFragment;

public class BeautyActivity extends android.support.v7.app.c
{
    public static String outputPath = null;
    public static Bitmap previewBitmap = null;
    Context context = this;
    int defaultIndex = 1;
    int currentMode2 = defaultIndex;
    int adPanelIndex = 3;
    int panelCount = 4;
    int slimLevel = 3;
    int activeIndex;
    int blushColorIndex;
    int acneIndex;
    int colorIndex;
    Bitmap sourceBitmap;
    ProgressDialog loadingDialog, progressDialog, autoProgress;
    ProgressDialog acneDialog;
    ProgressDialog savingDialog;
    EditMode currentMode1 = EditMode.NONE;
    boolean acneRunning = false;
    BeautyView canvasView;
    int[] landmarkPoints, faceRect;
    boolean autoDone = false;
    boolean autoRunning = false;
    boolean busy = true;
    boolean mouthOpen=true;
    boolean filterEnabled = false;
    // screen height and width
    int lastIndex = 0;
    int maxLevel = 0;
    ViewGroup container;
    ViewGroup contentLayout;
    View rootView;
    FilterAdapter adjuster;
    ColorAdapter colorAdapter;
    EffectFragment effectFragment;
    TextView editLabel;
    TextView titleText;
    TextView autoPanelText;
    TextView valueLabel;
    TextView actionLabel;
    SeekBar intensitySeekBar;
    SeekBar customSeekBar;
    SeekBar autoSeekBar;
    TextView hintText;
    ViewFlipper viewFlipper;
    ImageView beforeImage, afterImage, beforeImage2, afterImage2;
    LinearLayout colorToggleContainer, toolbarLayout;
    ImageView undoButton;
    SeekBar colorSeekBar;
    RecyclerView toolList;
    View contentView, cursorView, bottomBar, compareView2, effectFragmentContainer, overlayView;
    Animation slideInAnim, slideOutAnim;
    Switch mouthSwitch;
    private ImageView compareIcon1, beforeIcon, compareIcon3, blushIcon2, closeButton, blushIcon, brightenIcon,
            teethIcon, maskView, acneToggle, acneButton2;
    private TextView enlargeText, blushText, eyeLabel, skinText, compareRect, acneText, teethText,
            foundationText, faceText, blushText2, eyeBagText;
    private ImageView applyButton, applyAutoButton, applyColorButton;
    private ImageView cancelButton, cancelAutoButton, cancelColorButton;
    private Bitmap cachedBitmap;
    private TextView hintText2;
    TextView compareLabel;
    private InterstitialAd adView;

    public enum EditMode {
        NONE, AUTO, FILTER, SKIN, ACNE, SLIM, EYEBAG, ENLARGE, BRIGHTEN, APPLY, CANCEL, LIP, BLUSH, BASE,
        EYECOLOR, LANDMARK, TEETH
    }

    /**
     * Builds the acne panel's adapter and replaces colorAdapter. Clicks only redraw the preview.
     * Selecting an item records acneIndex and, once face detection is done, prepares masks or
     * reruns the blush task.
     */
    public void initAcnePanel() {
        colorAdapter = new ColorAdapter(BeautyFilters.ACNE, new ColorAdapter.ColorClickListener() {
            @Override
            public void onColorClicked(int position) {
                canvasView.refreshPreview();
                canvasView.invalidate();
            }
        }, 100, false);

        colorAdapter.setSelectListener(new ColorAdapter.ColorSelectListener() {
            @Override
            public void onColorSelected(int position) {
                acneIndex = position;

                // Both checks read canvasView.acneRunning again. If prepareLensMasks sets it to
                // true, the second branch also runs in this same call and starts a BlushTask at
                // once. Otherwise the task waits for a later selection. Nothing runs while busy is
                // true.
                if (!busy && !canvasView.acneRunning) {
                    canvasView.prepareLensMasks();
                }

                if (!busy && canvasView.acneRunning) {
                    new BlushTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            }
        });
    }


    /**
     * Builds the skin panel's adapter and replaces colorAdapter. The selected position is stored
     * in blushColorIndex.
     */
    public void initSkinPanel() {
        colorAdapter = new ColorAdapter(BeautyFilters.SKIN, new ColorAdapter.ColorClickListener() {
            @Override
            public void onColorClicked(int position) {
                canvasView.refreshPreview();
                canvasView.invalidate();
            }
        }, 100, false);

        colorAdapter.setSelectListener(new ColorAdapter.ColorSelectListener() {
            @Override
            public void onColorSelected(int position) {
                blushColorIndex = position;
                // Follows the same two-step pattern as the acne panel: buildBlurMask(1) may set
                // skinReady, and then the second check starts SkinTask in the same call.
                if (!busy && !canvasView.skinReady) {
                    canvasView.buildBlurMask(1);
                }
                if (!busy && canvasView.skinReady) {
                    new SkinTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order: first close the overlay, then let the effect fragment
        // consume the press on child 2, then offer to save on child 4. In any other panel, cancel
        // the current edit and return to child 4.
        if (overlayView != null && overlayView.getVisibility() == View.VISIBLE) {
            overlayView.setVisibility(View.GONE);
        } else if (viewFlipper.getDisplayedChild() == 2) {
            if (!effectFragment.handleBackPress()) {
                setPanelState(4);
            }
        } else if (viewFlipper.getDisplayedChild() == 4) {
            showSaveDialog();
        } else {
            // Cancel is routed through myClickHandler with the matching button view, so AUTO mode
            // goes through its own cancel path.
            if (currentMode1.equals(EditMode.AUTO)) {
                myClickHandler(findViewById(R.id.beauty_action_cancel_auto));
            } else {
                myClickHandler(findViewById(R.id.beauty_action_cancel));
            }
            setPanelState(4);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features have to be requested before super.onCreate and setContentView add any
        // content. Requesting them later throws, so keep these two calls first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beauty);

        // adView must be assigned before requestAdLoad is called, since that method loads into it
        // directly.
        adView = createInterstitialAd();
        requestAdLoad();

        WindowManager wm = getWindowManager();

        autoProgress = new ProgressDialog(BeautyActivity.this);
        autoProgress.setMessage(getString(R.string.detectFace));
        autoProgress.setCancelable(false);

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.pleaseWait));
        loadingDialog.setCancelable(false);
        acneDialog = new ProgressDialog(BeautyActivity.this);
        acneDialog.setMessage(getString(R.string.detectAcne));
        acneDialog.setCancelable(false);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.beautifyFace));
        progressDialog.setCancelable(false);

        savingDialog = new ProgressDialog(this);
        savingDialog.setMessage(getString(R.string.smoothingFace));
        savingDialog.setCancelable(false);

        Bundle extras = getIntent().getExtras();

        String imagePath = extras.getString("selectedImagePath");

        sourceBitmap = BitmapLoader.loadBitmap(imagePath, extras.getInt("MAX_SIZE"));

        // finish() does not end onCreate, so all the view setup sits in the else branch. Without
        // it, a failed load would go on to build a BeautyView and wire views around a null bitmap.
        if(sourceBitmap == null) {
            Toast toast = Toast.makeText(context, R.string.save_image_lib_loading_error_message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
            toast.show();
            finish();
        }
        else {
            canvasView = new BeautyView(this);

            // Every key read here must match a key written in onSaveInstanceState exactly,
            // including the spelling "isDrawedRgiht". A key that differs by one letter silently
            // restores the default false or 0.
            if (savedInstanceState != null) {
                landmarkPoints = savedInstanceState.getIntArray("faceLandmarks");
                faceRect = savedInstanceState.getIntArray("faceRect");
                busy = savedInstanceState.getBoolean("isFaceDetecting");
                acneRunning = savedInstanceState.getBoolean("isAcneDetecting");
                filterEnabled = savedInstanceState.getBoolean("isSmoothDetecting");
                autoRunning = savedInstanceState.getBoolean("isBeautyDetecting");
                colorIndex = savedInstanceState.getInt("selectedFilterIndex");
                canvasView.editState.hasChanges = savedInstanceState.getBoolean("isDrawedLeft");
                canvasView.editState.hasErase = savedInstanceState.getBoolean("isDrawedRgiht");
                canvasView.editState.stepCount = savedInstanceState.getInt("savedFilterIndex");
                canvasView.isInitialized = savedInstanceState.getBoolean("isFirstTime");
                // The restored flags and editState fields are set before initCanvasView runs, so
                // the view starts from the saved state rather than a fresh one.
                initCanvasView(canvasView, true);
            } else {
                initCanvasView(canvasView, false);
            }

            // getSize needs API 13. Older devices fall back to the deprecated getWidth and
            // getHeight. In both cases maxLevel receives the width and lastIndex the height.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point windowSize = new Point();
                wm.getDefaultDisplay().getSize(windowSize);
                maxLevel = windowSize.x;
                lastIndex = windowSize.y;
            } else {
                Display display = wm.getDefaultDisplay();
                maxLevel = display.getWidth();
                lastIndex = display.getHeight();
            }

            mouthSwitch = (Switch) findViewById(R.id.beauty_action_switch_mouth);
            mouthSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // The state is read from the switch itself, not from isChecked. The two
                    // branches differ only in the label and the mouthOpen flag. Both rerun
                    // LipColorTask once face detection is no longer busy.
                    if (mouthSwitch.isChecked()) {
                        compareLabel.setText(R.string.mouth_open);
                        mouthOpen = true;

                        if (!busy ) {
                            // prepareBlush is skipped while the view's autoRunning is set, so the
                            // lip task reuses whatever that run prepared.
                            if (!canvasView.autoRunning) {
                                canvasView.prepareBlush();
                            }
                            new LipColorTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                        }
                    } else {
                        compareLabel.setText(R.string.mouth_closed);
                        mouthOpen = false;

                        if (!busy ) {
                            if (!canvasView.autoRunning) {
                                canvasView.prepareBlush();
                            }
                            new LipColorTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                        }
                    }
                }
            });

            compareIcon3 = (ImageView) findViewById(R.id.beauty_button_eyecolor);
            eyeLabel = (TextView) findViewById(R.id.txt_eye);
            blushIcon2 = (ImageView) findViewById(R.id.beauty_button_lips);
            compareRect = (TextView) findViewById(R.id.txt_lip);
            teethIcon = (ImageView) findViewById(R.id.beauty_button_teeth);
            teethText = (TextView) findViewById(R.id.txt_teeth);
            blushIcon = (ImageView) findViewById(R.id.beauty_button_blush);
            blushText = (TextView) findViewById(R.id.txt_blush);
            acneToggle = (ImageView) findViewById(R.id.beauty_button_base);
            foundationText = (TextView) findViewById(R.id.txt_foundation);
            beforeIcon = (ImageView) findViewById(R.id.beauty_button_skin);
            skinText = (TextView) findViewById(R.id.txt_skin);
            acneButton2 = (ImageView) findViewById(R.id.beauty_button_acne);
            acneText = (TextView) findViewById(R.id.txt_acne);
            maskView = (ImageView) findViewById(R.id.beauty_button_slim);
            faceText = (TextView) findViewById(R.id.txt_face);
            closeButton = (ImageView) findViewById(R.id.beauty_button_eye_bag);
            eyeBagText = (TextView) findViewById(R.id.txt_eyebag);
            compareIcon1 = (ImageView) findViewById(R.id.beauty_button_enlarge);
            enlargeText = (TextView) findViewById(R.id.txt_enlarge);
            brightenIcon = (ImageView) findViewById(R.id.beauty_button_brighten);
            blushText2 = (TextView) findViewById(R.id.txt_bright);

            hintText2 = (TextView) findViewById(R.id.beauty_button_save_reset);
            applyColorButton = (ImageView) findViewById(R.id.beauty_action_apply_color);
            applyAutoButton = (ImageView) findViewById(R.id.beauty_action_apply_auto);
            applyButton = (ImageView) findViewById(R.id.beauty_action_apply);
            cancelColorButton = (ImageView) findViewById(R.id.beauty_action_cancel_color);
            cancelAutoButton = (ImageView) findViewById(R.id.beauty_action_cancel_auto);
            cancelButton = (ImageView) findViewById(R.id.beauty_action_cancel);

            compareLabel = (TextView) findViewById(R.id.beauty_action_switch_text);
            bottomBar = findViewById(R.id.beauty_custom_container);
            contentView = findViewById(R.id.beauty_auto_manual_container);
            cursorView = findViewById(R.id.beauty_seekbar_container);
            slideInAnim = AnimationUtils.loadAnimation(context, R.anim.bottom_down);
            slideOutAnim = AnimationUtils.loadAnimation(context, R.anim.bottom_up);
            contentLayout = (ViewGroup) findViewById(R.id.beauty_main_container);
            contentLayout.setClickable(true);
            colorToggleContainer = (LinearLayout) findViewById(R.id.beauty_color_toggle_button_container);
            toolbarLayout = (LinearLayout) findViewById(R.id.beauty_blush_style_container);
            findViewById(R.id.beauty_auto_filter_container).setClickable(true);
            findViewById(R.id.beauty_color_container).setClickable(true);
            editLabel = (TextView) findViewById(R.id.beauty_edit_label);
            titleText = (TextView) findViewById(R.id.beauty_custom_edit_label);
            compareView2 = findViewById(R.id.straighten_footer);
            autoPanelText = (TextView) findViewById(R.id.beauty_panel_auto);
            valueLabel = (TextView) findViewById(R.id.beauty_panel_manual);
            undoButton = (ImageView) findViewById(R.id.beauty_undo);
            actionLabel = (TextView) findViewById(R.id.beauty_action_label);
            beforeImage = (ImageView) findViewById(R.id.blush_style_1);
            afterImage = (ImageView) findViewById(R.id.blush_style_2);
            beforeImage2 = (ImageView) findViewById(R.id.blush_style_3);
            afterImage2 = (ImageView) findViewById(R.id.blush_style_4);
            intensitySeekBar = (SeekBar) findViewById(R.id.beauty_seekbar);
            customSeekBar = (SeekBar) findViewById(R.id.beauty_custom_seekbar);
            autoSeekBar = (SeekBar) findViewById(R.id.beauty_auto_seekbar);
            intensitySeekBar.setOnSeekBarChangeListener(progressListener);
            customSeekBar.setOnSeekBarChangeListener(progressListener);
            autoSeekBar.setOnSeekBarChangeListener(progressListener);
            // All four seek bars share progressListener and the same range of 0 to 25.
            autoSeekBar.setMax(25);
            intensitySeekBar.setMax(25);
            customSeekBar.setMax(25);
            colorSeekBar = (SeekBar) findViewById(R.id.beauty_color_seekbar);
            colorSeekBar.setOnSeekBarChangeListener(progressListener);
            colorSeekBar.setMax(25);

            container = (ViewGroup) findViewById(R.id.beauty_main_layout);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ABOVE, R.id.beauty_toolbar);
            params.addRule(RelativeLayout.BELOW, R.id.beauty_header);
            container.addView(canvasView, params);

            rootView = findViewById(R.id.beauty_toolbar);
            effectFragmentContainer = findViewById(R.id.beauty_effect_fragment_container);
            effectFragmentContainer.setClickable(true);
            ensureEffectFragment();

            viewFlipper = (ViewFlipper) findViewById(R.id.beauty_view_flipper);
            // Child 4 is the starting panel. onBackPressed relies on the same indexes, 2 and 4, so
            // reordering the flipper's children changes back behaviour.
            viewFlipper.setDisplayedChild(4);
            viewFlipper.bringToFront();

            // This has to run after canvasView is created, because it writes
            // canvasView.previewBitmap. It also has to run before the adapter is set on
            // filterList, because it is where adjuster is assigned.
            initFilterPanel();
            RecyclerView filterList = (RecyclerView) findViewById(R.id.beauty_filter_recycler_view);
            toolList = (RecyclerView) findViewById(R.id.beauty_color_recycler_view);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
            linearLayoutManager.b(LinearLayoutManager.HORIZONTAL);
            filterList.setLayoutManager(linearLayoutManager);
            filterList.setAdapter(adjuster);
            filterList.setItemAnimator(new DefaultItemAnimator());

            LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(context);
            linearLayoutManager2.b(LinearLayoutManager.HORIZONTAL);
            toolList.setLayoutManager(linearLayoutManager2);
            toolList.setAdapter(colorAdapter);
            toolList.setItemAnimator(new DefaultItemAnimator());

            hintText = (TextView) findViewById(R.id.beauty_button_landmark_edit);
            hintText.bringToFront();
            hintText.setVisibility(View.INVISIBLE);

            findViewById(R.id.beauty_button_save_reset).bringToFront();
            View compareView = findViewById(R.id.beauty_button_compare);
            compareView.bringToFront();
            // holding the compare button shows the original image
            compareView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.setPressed(true);
                        canvasView.previewEnabled = true;
                        canvasView.invalidate();
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.setPressed(false);
                        canvasView.previewEnabled = false;
                        // On release, the preview is rebuilt only when the effect fragment reports
                        // no modified settings. Otherwise the invalidate shows the current preview
                        // as it is.
                        if (!effectFragment.getFilterSettings().isModified()) {
                            canvasView.refreshPreview();
                        }
                        canvasView.invalidate();
                    }

                    // Returning true consumes ACTION_DOWN. Without it this view would not receive
                    // the matching ACTION_UP, and the original image would stay shown.
                    return true;
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // These keys are read back in onCreate, and the two lists must stay in step. canvasView is
        // assumed non-null here.
        savedInstanceState.putIntArray("faceLandmarks", landmarkPoints);
        savedInstanceState.putIntArray("faceRect", faceRect);
        savedInstanceState.putBoolean("isFaceDetecting", busy);
        savedInstanceState.putBoolean("isAcneDetecting", acneRunning);
        savedInstanceState.putBoolean("isSmoothDetecting", filterEnabled);
        savedInstanceState.putBoolean("isBeautyDetecting", autoRunning);
        savedInstanceState.putInt("selectedFilterIndex", colorIndex);
        savedInstanceState.putBoolean("isDrawedLeft", canvasView.editState.hasChanges);
        savedInstanceState.putBoolean("isDrawedRgiht", canvasView.editState.hasErase);
        savedInstanceState.putInt("savedFilterIndex", canvasView.editState.stepCount);
        savedInstanceState.putBoolean("isFirstTime", canvasView.isInitialized);
    }


    /**
     * Builds the slim panel's adapter and replaces colorAdapter. The selected position is stored
     * in activeIndex.
     */
    public void initSlimPanel() {

        colorAdapter = new ColorAdapter(BeautyFilters.SLIM, new ColorAdapter.ColorClickListener() {
            @Override
            public void onColorClicked(int position) {
                canvasView.refreshPreview();
                canvasView.invalidate();
            }
        }, 100, false);

        colorAdapter.setSelectListener(new ColorAdapter.ColorSelectListener() {
            @Override
            public void onColorSelected(int position) {
                activeIndex = position;
                // Follows the same two-step pattern: initLayers may set pathsReady, and then the
                // second check starts FaceTask in the same call.
                if (!busy && !canvasView.pathsReady) {
                    canvasView.initLayers();
                }
                if (!busy && canvasView.pathsReady) {
                    new FaceTask(canvasView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            }
        });
    }

    /**
     * Creates the filter strip's adapter. It also makes sure the preview bitmap and
     * EffectFragment's shared resources exist before any filter is applied.
     */
    public void initFilterPanel() {

        // A mutable ARGB_8888 copy, so edits drawn into the preview leave sourceBitmap untouched.
        if (canvasView.previewBitmap == null) {
            canvasView.previewBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }

        if (EffectFragment.sharedResources == null) {
            EffectFragment.initSharedResources();
        }

        FilterAdapter.FilterClickListener clickListener = new FilterAdapter.FilterClickListener() {
            @Override
            public void onFilterClicked(int position) {
                canvasView.refreshPreview();
                canvasView.invalidate();
            }
        };

        // Only the first 33 filter ids are shown. arraycopy throws IndexOutOfBoundsException if
        // EffectConstants.filterIds holds fewer than 33.
        int[] m = new int[33];

        System.arraycopy(EffectConstants.filterIds, 0, m, 0, 33);

        adjuster = new FilterAdapter(
                m,
                clickListener,
                R.color.lib_footer_second_bg,
                R.color.lib_footer_button_color_pressed,
                100,
                false);

        adjuster.setSelectListener(new FilterAdapter.FilterSelectListener() {
            @Override
            public void onFilterSelected(int position) {
                // Only the index is recorded here. It is saved under "selectedFilterIndex" so the
                // choice survives recreation.
                colorIndex = position;
            }
        });
    }

    /**
     * The listener reloads a fresh ad from its c() callback, so another load is already in flight
     * after that event.
     */
    public InterstitialAd createInterstitialAd() {
        InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.AdMob_InterstitialAd));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void a() {
            }

            @Override
            public void b() {
            }

            @Override
            public void c() {
                requestAdLoad();
            }
        });

        return interstitialAd;
    }

    public void requestAdLoad() {

        // A default request with no extra targeting.
        AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);

    }
}
