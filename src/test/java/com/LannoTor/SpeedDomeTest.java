/*
 * Opens the viewer activity under Robolectric at its speed dome page on camera index 1, then reads
 * camera motion back from the drawn frame. Setup logs in, builds the activity, picks menu item 1
 * and then the popup's speed dome button. The select, hold and preset helpers drive the spinners,
 * the direction keys and the preset popups, and marker finds the white block's position and width.
 * The single test depends on its order: preset 5 is stored right after the tap, so recalling it
 * later must bring the marker back to the tapped spot.
 */
package com.LannoTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The speed dome page: cameras, direction keys, zoom and presets, seen in the DVR's frames. */
@RunWith(RobolectricTestRunner.class)
public class SpeedDomeTest {
    private ActivityController<MobileViewPlayer> controller;
    private MobileViewPlayer player;

    @Before
    public void openSpeedDome() throws Exception {
        Dvr.login();
        controller = Robolectric.buildActivity(MobileViewPlayer.class).setup();
        player = controller.get();
        shadowOf(player).clickMenuItem(1);
        MobileViewPlayerTest.popup(R.id.btspdome).performClick();
        select(R.id.spcamera, 1);
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    private void select(int spinner, int position) throws Exception {
        ((Spinner) player.findViewById(spinner)).setSelection(position);
        // A Spinner posts its selection callback to the main looper, so the player sees the new
        // item only once the looper is idled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Dvr.run(300);
    }

    /** The white marker in the next frame: left, top, width. */
    private int[] marker() throws Exception {
        Dvr.run(300);
        Bitmap frame = MobileViewPlayerTest.draw(player, MobileViewPlayerTest.PANEL, "sScreenBitmap1");
        // If no marker pixel is found, all three stay -1 and the width comes out as 1.
        int left = -1, top = -1, right = -1;
        for (int y = 0; y < 240; y++)
            for (int x = 0; x < 320; x++)
                if (frame.getPixel(x, y) == MobileViewPlayerTest.MARKER) {
                    // Rows are scanned top to bottom, so for a solid block the first hit is its
                    // top-left corner, while right keeps the largest x seen; hits from x 152 to
                    // 167 give a width of 16.
                    if (top < 0) {
                        top = y;
                        left = x;
                    }
                    right = Math.max(right, x);
                }
        return new int[] {left, top, right - left + 1};
    }

    /** Holds a direction key down for ms, then lets it go. */
    private void hold(int key, long ms) throws Exception {
        View view = player.findViewById(key);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Idling for 200 ms runs whatever the press posted on the main looper, and Thread.sleep
        // then adds real time, not looper time, before the release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Thread.sleep(ms);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        Dvr.idle();
    }

    private void preset(int button, int spinner, int action, int preset) throws Exception {
        player.findViewById(button).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((Spinner) popup.findViewById(spinner)).setSelection(preset - 1);
        popup.findViewById(action).performClick();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void keysZoomAndPresetsMoveTheCamera() throws Exception {
        assertEquals(View.VISIBLE, player.findViewById(R.id.imageView_R).getVisibility());
        assertEquals(Dvr.CHANNELS, ((Spinner) player.findViewById(R.id.spcamera)).getCount());
        assertEquals("CAMERA 2", MobileViewPlayerTest.text(player, R.id.labelch));
        int[] start = marker();

        hold(R.id.imageView_D, 0);                          // a step down on touch and on release
        int[] tapped = marker();
        // One tap must move the marker down by at least 16 pixels and leave its x unchanged.
        assertTrue("moved " + (tapped[1] - start[1]), tapped[1] - start[1] >= 16);
        assertEquals(start[0], tapped[0]);

        preset(R.id.Button_set, R.id.preset_set_spinner, R.id.preset_button_set, 5);
        hold(R.id.imageView_R, 600);                        // held: repeats until released
        int[] held = marker();
        assertTrue("moved " + (held[0] - tapped[0]), held[0] - tapped[0] >= 32);
        // Motion must stop on release, so the x is read again after 400 more.
        Dvr.run(400);
        assertEquals(held[0], marker()[0]);

        View zoomIn = player.findViewById(Resources.getSystem().getIdentifier("zoomIn", "id", "android"));
        zoomIn.performClick();
        // Zooming in adds 8 to the marker's width, and zooming out restores it.
        assertEquals(held[2] + 8, marker()[2]);
        player.findViewById(Resources.getSystem().getIdentifier("zoomOut", "id", "android")).performClick();
        assertEquals(held[2], marker()[2]);

        select(R.id.spcamera, 2);                           // preset 5 belongs to camera 2
        select(R.id.spmempoint, 5);
        assertEquals("CAMERA 2", MobileViewPlayerTest.text(player, R.id.labelch));
        // Recalling preset 5 while on camera index 2 switches back to camera index 1, and the
        // marker returns to where it was when the preset was stored.
        assertEquals(1, player.GetValue(MobileViewPlayer.LIVE_CH));
        int[] back = marker();
        assertEquals(tapped[0], back[0]);
        assertEquals(tapped[1], back[1]);

        select(R.id.spcamera, 2);
        preset(R.id.Button_clear, R.id.preset_clear_spinner, R.id.preset_button_clear, 5);
        // Selecting 0 first turns the reselection of 5 into a real change, because a Spinner does
        // not report reselecting its current item.
        select(R.id.spmempoint, 0);
        select(R.id.spmempoint, 5);                         // cleared: nothing happens
        assertEquals("CAMERA 3", MobileViewPlayerTest.text(player, R.id.labelch));
        assertEquals(16, player.SpeedDomeCmd(0, 2, 5));
    }
}
