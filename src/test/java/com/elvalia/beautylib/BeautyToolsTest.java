/*
 * Drives each editor tool through its buttons and sliders on the generated face photo, then
 * measures the preview bitmap against the original in small rectangles placed over known features.
 * Every test starts from a freshly opened editor, moves a slider to 25 and releases it through the
 * activity's progress listener. It then waits for background work before reading
 * view.previewBitmap. The rectangles are derived from the face box in EditorTestSupport, so moving
 * a feature there means moving the coordinates here.
 */
package com.elvalia.beautylib;

import static com.elvalia.beautylib.EditorTestSupport.brightness;
import static com.elvalia.beautylib.EditorTestSupport.changed;
import static com.elvalia.beautylib.EditorTestSupport.slide;
import static com.elvalia.beautylib.EditorTestSupport.texture;
import static com.elvalia.beautylib.EditorTestSupport.waitForTasks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import drarerel.makeupcamera.R;

/** Each editor tool, run as a user does, on a face photo. */
@RunWith(RobolectricTestRunner.class)
public class BeautyToolsTest {
    private BeautyActivity activity;
    private BeautyActivity.BeautyView view;
    /**
     * The unedited face photo, the baseline every measurement compares against.
     */
    private Bitmap photo;

    @Before
    public void openFace() throws Exception {
        photo = EditorTestSupport.facePhoto();
        activity = EditorTestSupport.open(EditorTestSupport.save(photo, "face.png")).get();
        view = activity.canvasView;
    }

    /**
     * Read from the view on every call rather than cached, so a replaced preview bitmap is still
     * seen.
     */
    private Bitmap shown() {
        return view.previewBitmap;
    }

    @Test
    public void autoSmoothsTheFaceAndPlaysTheAnimationOnce() {
        // Registers a 100 ms media entry for the animation sound resource, so ShadowMediaPlayer
        // can prepare it when the editor creates a player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse("android.resource://drarerel.makeupcamera/" + R.raw.anim_sound)), new ShadowMediaPlayer.MediaInfo(100, 0));
        // An array so the anonymous listener can increment it; it counts MediaPlayer creations.
        final int[] played = {0};
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(android.media.MediaPlayer player, ShadowMediaPlayer shadow) {
                played[0]++;
            }
        });
        // Reset starts a fresh auto-beauty pass; the slider is let go while it runs.
        activity.findViewById(R.id.beauty_button_save_reset).performClick();
        activity.findViewById(R.id.beauty_auto).performClick();
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.beauty_auto_seekbar);
        seekBar.setProgress(25);
        // Calling onStopTrackingTouch directly stands in for the finger lifting; setProgress alone
        // only reports a progress change.
        activity.progressListener.onStopTrackingTouch(seekBar);
        waitForTasks();
        // Exactly one player is created across the reset, the auto button and the slider release.
        assertEquals(1, played[0]);
        // The dark spot on the left cheek is lifted toward the skin around it.
        assertTrue(brightness(shown(), 78, 179, 83, 184) > brightness(photo, 78, 179, 83, 184) + 30);
        // Let go at 0: the smoothing is gone.
        seekBar.setProgress(0);
        activity.progressListener.onStopTrackingTouch(seekBar);
        waitForTasks();
        // Zero pixels may differ anywhere in the photo.
        assertEquals(0, changed(photo, shown(), 0, 0, photo.getWidth(), photo.getHeight()));
    }

    @Test
    public void skinSmoothsByLevel() {
        slide(activity, R.id.beauty_button_skin, R.id.beauty_seekbar, 25);
        // The forehead checkerboard alternates green 184 and 160 around a mean of 172, so its
        // spread starts at 12 and must fall below 8.4.
        assertTrue(texture(shown(), 104, 86, 136, 98) < texture(photo, 104, 86, 136, 98) * 0.7);
    }

    @Test
    public void acneAutoLevelLiftsDarkSpots() {
        // The acne button opens its panel; the auto-level slider sits on beauty_panel_auto, which
        // slide then clicks.
        activity.findViewById(R.id.beauty_button_acne).performClick();
        slide(activity, R.id.beauty_panel_auto, R.id.beauty_custom_seekbar, 25);
        // The rect covers the left-cheek spot centred at (80, 181). The spot's colour sum is 150 +
        // 100 + 80 = 330 against skin at 224 + 172 + 140 = 536, which leaves room for a lift of
        // more than 30.
        assertTrue(brightness(shown(), 78, 179, 83, 184) > brightness(photo, 78, 179, 83, 184) + 30);
        // (120, 150) is plain skin between the eyes and lips, away from both spots, and must stay
        // exact.
        assertEquals(photo.getPixel(120, 150), shown().getPixel(120, 150));
    }

    @Test
    public void slimMovesTheCheeksInward() {
        slide(activity, R.id.beauty_button_slim, R.id.beauty_seekbar, 25);
        // Skin pixels at the left jaw edge give way to the background.
        int before = 0;
        int after = 0;
        // The region spans the left edge of the face oval, which starts at x 40.
        for (int y = 100; y < 200; y++) {
            for (int x = 30; x < 70; x++) {
                // Counts exact SKIN matches, so any blending or displacement at the jaw edge
                // lowers the count.
                before += photo.getPixel(x, y) == EditorTestSupport.SKIN ? 1 : 0;
                after += shown().getPixel(x, y) == EditorTestSupport.SKIN ? 1 : 0;
            }
        }
        assertTrue(after < before);
        // Let go at 0: no slimming is left.
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.beauty_seekbar);
        seekBar.setProgress(0);
        activity.progressListener.onStopTrackingTouch(seekBar);
        waitForTasks();
        assertEquals(0, changed(photo, shown(), 0, 0, photo.getWidth(), photo.getHeight()));
    }

    @Test
    public void eyeBagEvensTheAreaUnderTheEyes() {
        slide(activity, R.id.beauty_button_eye_bag, R.id.beauty_seekbar, 25);
        // The rect lies just below the left eye, which ends near y 131.
        assertTrue(changed(photo, shown(), 70, 130, 110, 160) > 0);
        // (120, 250) lies below the lips, outside the eye area, and must not change.
        assertEquals(photo.getPixel(120, 250), shown().getPixel(120, 250));
    }

    @Test
    public void enlargeGrowsTheEyes() {
        // Counted before the slide; the box 70..106 by 110..142 frames the left eye (about x 77 to
        // 99, y 120 to 131) with room for it to grow.
        int dark = darkPixels(photo, 70, 110, 106, 142);
        slide(activity, R.id.beauty_button_enlarge, R.id.beauty_seekbar, 25);
        // Eye pixels have colour sum 100, under the darkPixels threshold of 200, while skin sums
        // to 536.
        assertTrue(darkPixels(shown(), 70, 110, 106, 142) > dark);
    }

    @Test
    public void brightenLightensTheEyes() {
        slide(activity, R.id.beauty_button_brighten, R.id.beauty_seekbar, 25);
        // The rect lies inside the left eye, whose colour sum starts at 100.
        assertTrue(brightness(shown(), 80, 122, 96, 130) > brightness(photo, 80, 122, 96, 130) + 10);
    }

    @Test
    public void lipColourTintsTheLipsAndTheSwitchKeepsTheOpenMouthClear() {
        slide(activity, R.id.beauty_button_lips, R.id.beauty_color_seekbar, 25);
        // The rect lies on the upper part of the lip oval, which spans about y 214 to 240.
        assertTrue(changed(photo, shown(), 104, 214, 136, 220) > 0);
        // The mouth switch starts open: the teeth between the lips keep (nearly) their colour.
        double teeth = brightness(photo, 116, 226, 124, 229);
        double open = Math.abs(brightness(shown(), 116, 226, 124, 229) - teeth);
        activity.findViewById(R.id.beauty_action_switch_mouth).performClick();
        waitForTasks();
        // After the switch, the teeth rect must drift more than 20 further from its original
        // brightness than it did with the mouth open.
        assertTrue(Math.abs(brightness(shown(), 116, 226, 124, 229) - teeth) > open + 20);
    }

    @Test
    public void blushColoursTheCheeksInFourStyles() {
        slide(activity, R.id.beauty_button_blush, R.id.beauty_color_seekbar, 25);
        // Copied so the reference holds the first style's pixels, whatever the preview shows after
        // later clicks.
        Bitmap first = shown().copy(Bitmap.Config.ARGB_8888, false);
        assertTrue(changed(photo, first, 40, 100, 200, 260) > 0);
        int[] styles = {R.id.blush_style_2, R.id.blush_style_3, R.id.blush_style_4};
        for (int style : styles) {
            activity.findViewById(style).performClick();
            waitForTasks();
            // Each of the other styles must differ from the first somewhere in the full 240x320
            // image.
            assertTrue(changed(first, shown(), 0, 0, 240, 320) > 0);
        }
    }

    @Test
    public void baseCoversTheFaceWithTheFoundationColour() {
        slide(activity, R.id.beauty_button_base, R.id.beauty_color_seekbar, 25);
        // (120, 200) is plain skin between the nose area and the lips.
        assertTrue(shown().getPixel(120, 200) != photo.getPixel(120, 200));
    }

    @Test
    public void eyeColourTintsBothIrises() {
        slide(activity, R.id.beauty_button_eyecolor, R.id.beauty_color_seekbar, 25);
        // The left iris rect; the next line checks the right iris at x 144 to 160.
        assertTrue(changed(photo, shown(), 80, 120, 96, 132) > 0);
        assertTrue(changed(photo, shown(), 144, 120, 160, 132) > 0);
    }

    @Test
    public void teethTurnWhiter() {
        slide(activity, R.id.beauty_button_teeth, R.id.beauty_seekbar, 25);
        // The rect lies inside the teeth bar.
        assertTrue(brightness(shown(), 114, 224, 126, 229) > brightness(photo, 114, 224, 126, 229));
    }

    /**
     * Counts the pixels whose colour sum is below 200.
     */
    private static int darkPixels(Bitmap bitmap, int left, int top, int right, int bottom) {
        int n = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int c = bitmap.getPixel(x, y);
                n += Color.red(c) + Color.green(c) + Color.blue(c) < 200 ? 1 : 0;
            }
        }
        return n;
    }
}
