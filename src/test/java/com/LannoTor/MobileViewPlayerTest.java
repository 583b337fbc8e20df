/*
 * Tests the live player screen and its full-screen view against the shared DVR, reading what the
 * panels drew from their private bitmap fields. Each test logs the native session in before
 * building the player, because the player reads frames from that session, and destroys its
 * controller afterwards. Camera buttons, the SETUP popup and the menus are driven through view
 * clicks and menu items, and timed waits let frames arrive. The static helpers are shared with
 * PlaybackTest.
 */
package com.LannoTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Live view, cameras, the SETUP popup, full screen and logout, against the DVR stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MobileViewPlayerTest {
    /**
     * Ids of the player's image panel (relative to preset_button_cancel) and of the full-screen
     * panel.
     */
    static final int PANEL = R.id.preset_button_cancel + 30, FULL_SCREEN_PANEL = 2131034204;
    /**
     * Expected ARGB colours: the fill of cameras 1, 2 and 4, and the white marker at the frame
     * centre.
     */
    static final int CAMERA_1 = 0xffc03030, CAMERA_2 = 0xff30a030, CAMERA_4 = 0xffc0a020, MARKER = 0xffffffff;
    private ActivityController<MobileViewPlayer> controller;
    MobileViewPlayer player;

    @Before
    public void open() throws Exception {
        // The session must be logged in before setup, or the player has no frames or image size to
        // read.
        Dvr.login();
        controller = Robolectric.buildActivity(MobileViewPlayer.class).setup();
        player = controller.get();
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    /** Draws the panel through its start-up steps and a DVR frame, and returns the bitmap it drew from. */
    static Bitmap draw(Activity activity, int panelId, String bitmap) throws Exception {
        View panel = activity.findViewById(panelId);
        // The canvas is a throwaway 8x8 target; the panel renders into its own bitmap, which is
        // read back through the named field.
        for (int i = 0; i < 5; i++)
            panel.draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        return field(panel, bitmap);
    }

    /** A private field of one of the app's objects. */
    static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's exact runtime class, so the field must be
        // declared there and not in a superclass.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // The cast is unchecked; a caller expecting the wrong type fails with a ClassCastException
        // where the value is used.
        return (T) field.get(owner);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static View popup(int id) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Fails fast if the popup was dismissed, so a button lookup never hits a closed window.
        assertTrue(popup.isShowing());
        return popup.getContentView().findViewById(id);
    }

    @Test
    public void liveViewShowsTheCamerasFramesAndTheirRates() throws Exception {
        assertEquals("CAMERA 1", text(player, R.id.labelch));
        // Each one-second tick shows the frames counted since the last one, so wait for a tick
        // that follows some frames.
        Dvr.idleUntil(() -> text(player, R.id.entryfps).matches("[1-9][0-9]*"));
        assertTrue(Integer.parseInt(text(player, R.id.entrybit)) > 0);
        Bitmap frame = draw(player, PANEL, "sScreenBitmap1");
        assertEquals(CAMERA_1, frame.getPixel(5, 5));
        // The marker sits at the centre of the 320x240 frame, (160, 120).
        assertEquals(MARKER, frame.getPixel(160, 120));

        player.findViewById(R.id.btcamera).performClick();
        View second = player.findViewById(R.id.preset_button_cancel + 1);
        assertEquals(View.VISIBLE, second.getVisibility());
        // While the camera buttons are shown, the frame-rate field is hidden.
        assertEquals(View.INVISIBLE, player.findViewById(R.id.entryfps).getVisibility());
        second.performClick();
        assertEquals("CAMERA 2", text(player, R.id.labelch));
        // Gives the DVR time to send a camera 2 frame before the panel is drawn again.
        Dvr.run(300);
        assertEquals(CAMERA_2, draw(player, PANEL, "sScreenBitmap1").getPixel(5, 5));
    }

    @Test
    public void setupMenuLiveCancelAndAbout() throws Exception {
        player.findViewById(R.id.btcamera).performClick();
        // Menu item 1 opens the SETUP popup; cancel closes it without leaving the camera choice.
        shadowOf(player).clickMenuItem(1);
        popup(R.id.btcancel).performClick();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertEquals(View.INVISIBLE, player.findViewById(R.id.entryfps).getVisibility());

        shadowOf(player).clickMenuItem(1);
        popup(R.id.btlive).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.entryfps).getVisibility());
        // LIVE returns to live mode (USER_MODE 0) and to camera 1.
        assertEquals(0, player.GetValue(MobileViewPlayer.USER_MODE));
        assertEquals("CAMERA 1", text(player, R.id.labelch));

        shadowOf(player).clickMenuItem(0);
        assertTrue(MobileViewTest.alert().contains("VERSION"));
    }

    @Test
    public void fullScreenShowsTheFrameTurnedClockwiseAndReturns() throws Exception {
        player.findViewById(R.id.btcamera).performClick();
        // preset_button_cancel + 3 is the fourth camera button.
        player.findViewById(R.id.preset_button_cancel + 3).performClick();
        for (int i = 0; i < 5; i++)
            player.SpeedDomeCmd(7, 3, -1);                  // 40 px right
        // A touch-up on the panel finishes the player and starts full screen; the player is
        // destroyed before full screen is built.
        player.findViewById(PANEL).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 9, 9, 0));
        assertTrue(player.isFinishing());
        Intent full = shadowOf(player).getNextStartedActivity();
        controller.destroy();

        ActivityController<MobileViewFullScreen> screen = Robolectric.buildActivity(MobileViewFullScreen.class, full).setup();
        Dvr.run(300);
        Bitmap turned = draw(screen.get(), FULL_SCREEN_PANEL, "sScreenBitmap");
        // Width and height are swapped, 320x240 becomes 240x320, because the frame is turned a
        // quarter.
        assertEquals(240, turned.getWidth());
        assertEquals(320, turned.getHeight());
        assertEquals(CAMERA_4, turned.getPixel(5, 5));
        assertEquals(MARKER, turned.getPixel(120, 200));    // upright (200, 120), turned a quarter clockwise
        // A pixel away from the marker still has camera 4's fill.
        assertEquals(CAMERA_4, turned.getPixel(120, 119));

        shadowOf(screen.get()).clickMenuItem(0);
        assertTrue(MobileViewTest.alert().contains("VERSION"));
        // A touch-up on the full-screen panel finishes it and reopens the player.
        screen.get().findViewById(FULL_SCREEN_PANEL).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 9, 9, 0));
        assertTrue(screen.get().isFinishing());
        assertEquals(MobileViewPlayer.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
        screen.destroy();
        controller = Robolectric.buildActivity(MobileViewPlayer.class).setup();
        // A new player starts on camera 4, so the chosen camera outlasts both screens.
        assertEquals("CAMERA 4", text(controller.get(), R.id.labelch));
    }

    @Test
    public void fullScreenLogout() throws Exception {
        ActivityController<MobileViewFullScreen> screen = Robolectric.buildActivity(MobileViewFullScreen.class).setup();
        // Menu item 1 in full screen logs out and finishes it, with no intent needed to open it.
        shadowOf(screen.get()).clickMenuItem(1);
        assertTrue(screen.get().isFinishing());
        screen.destroy();
    }

    @Test
    public void logoutClosesThePlayer() {
        shadowOf(player).clickMenuItem(1);
        popup(R.id.btlogout).performClick();
        assertTrue(player.isFinishing());
    }

    @Test
    public void frameSizeFollowsTheDvr() throws Exception {
        // Logging in to a second DVR with 160x120 frames makes the player's reported image size
        // follow at once.
        assertEquals(0, MobileView.setFromJNI("127.0.0.1", Dvr.start(160, 120), Dvr.ID, Dvr.PW));
        assertEquals(160, player.GetValue(MobileViewPlayer.IMAGE_WIDTH));
        assertEquals(120, player.GetValue(MobileViewPlayer.IMAGE_HEIGHT));
        Dvr.run(300);
        int[] small = player.nativedraw2();
        // nativedraw2 returns one int per pixel, here 160 * 120 = 19200.
        assertEquals(160 * 120, small.length);
        assertEquals(CAMERA_1, small[0]);

        // Back on the shared 320x240 DVR, the array grows to 76800 after a frame arrives.
        Dvr.login();
        Dvr.run(300);
        assertEquals(320 * 240, player.nativedraw2().length);
        player.close();                                     // frees the frame, keeps the session
        // Until the next frame, the first pixel reads 0; 300 ms later camera 1's colour is back.
        assertEquals(0, player.nativedraw2()[0]);
        Dvr.run(300);
        assertEquals(CAMERA_1, player.nativedraw2()[0]);
    }
}
