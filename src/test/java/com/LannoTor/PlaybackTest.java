/*
 * Tests playback mode: the month calendar popup, choosing a day, the playback buttons and the
 * playback view in full screen. Each test logs in, opens the player, switches to playback from the
 * SETUP popup and waits 300 ms for the DVR. Expected calendar cells come from today's date in UTC
 * through cell, and pixels are read from the calendar's private bitmap after converting them with
 * pixel. Timings are measured through the player's MONTHTIME value across real waits.
 */
package com.LannoTor;

import static com.LannoTor.MobileViewPlayerTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import java.time.LocalDate;
import java.time.ZoneOffset;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Playback: the month calendar, choosing a day, the playback buttons, and full screen in playback. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Expected ARGB colours of the calendar background, header, a recorded day and a plain day.
     */
    static final int BACKGROUND = 0xffd0d0d0, HEADER = 0xff203060, RECORDED = 0xff40b040, PLAIN = 0xffffffff;
    /**
     * The playback time label, which also opens the calendar popup when clicked.
     */
    static final int MONTH = R.id.preset_button_cancel + 20;
    /**
     * Expected cells and labels are all computed from this date.
     */
    private final LocalDate today = LocalDate.now(ZoneOffset.UTC);
    private ActivityController<MobileViewPlayer> controller;
    private MobileViewPlayer player;

    @Before
    public void enterPlayback() throws Exception {
        Dvr.login();
        controller = Robolectric.buildActivity(MobileViewPlayer.class).setup();
        player = controller.get();
        shadowOf(player).clickMenuItem(1);
        MobileViewPlayerTest.popup(R.id.btplayback).performClick();
        Dvr.run(300);
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    /** The colour of an RGBA pixel, which Robolectric's legacy bitmap reads as one big-endian int. */
    private static int pixel(Bitmap calendar, int x, int y) {
        int rgba = calendar.getPixel(x, y);
        // Rotates right by 8 bits, so RGBA 0x40b040ff becomes ARGB 0xff40b040.
        return rgba >>> 8 | rgba << 24;
    }

    private Bitmap calendar() throws Exception {
        View month = field(player, "monthView");
        month.draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        // Drawing once makes the calendar render its image into this field, which is then read
        // back.
        return field(month, "sYUV2_Bitmap");
    }

    /** Taps the calendar at x, y of its 292x280 image. */
    private void tap(float x, float y) throws Exception {
        View month = field(player, "monthView");
        // A tap needs both DOWN and UP; 200 ms lets what it starts finish.
        month.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        month.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        Dvr.run(200);
    }

    /** Corner of a day's cell: Sunday-first columns under a 40 px header. */
    private static int[] cell(LocalDate day) {
        // getValue gives Monday 1 to Sunday 7, so % 7 puts Sunday at 0; adding the day gives the
        // cell index. For a month starting on Wednesday, day 10 is cell 3 + 9 = 12.
        int at = day.withDayOfMonth(1).getDayOfWeek().getValue() % 7 + day.getDayOfMonth() - 1;
        // Cells are 41 px wide from x 2 and 40 px high under the header, plus 3 px inside; cell 12
        // is column 5, row 1, so (210, 83).
        return new int[] {2 + at % 7 * 41 + 3, 40 + at / 7 * 40 + 3};
    }

    /** The first of the month stands in its weekday's column, after empty cells. */
    private void assertFirstDay(Bitmap month, LocalDate first) {
        int[] at = cell(first);
        assertTrue(colour(month, first) != BACKGROUND);
        // x above 5 means the first is not in the Sunday column, so the cell to its left must be
        // empty background.
        if (at[0] > 5)
            assertEquals(BACKGROUND, pixel(month, at[0] - 41, at[1]));
    }

    private int colour(Bitmap calendar, LocalDate day) {
        int[] at = cell(day);
        return pixel(calendar, at[0], at[1]);
    }

    private String text(int id) {
        return MobileViewPlayerTest.text(player, id);
    }

    @Test
    public void monthCalendarChoosesTheDayToPlay() throws Exception {
        // Playback is USER_MODE 1, and the time label is shown.
        assertEquals(1, player.GetValue(MobileViewPlayer.USER_MODE));
        assertEquals(View.VISIBLE, player.findViewById(MONTH).getVisibility());
        player.findViewById(MONTH).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(1, player.GetValue(MobileViewPlayer.PB_STATE));

        // Another day in the same month: tomorrow, or yesterday when today is the month's last
        // day.
        LocalDate other = today.plusDays(today.getDayOfMonth() == today.lengthOfMonth() ? -1 : 1);
        Bitmap month = calendar();
        assertEquals(HEADER, pixel(month, 5, 5));
        assertFirstDay(month, today.withDayOfMonth(1));
        assertEquals(RECORDED, colour(month, today));
        assertEquals(PLAIN, colour(month, other));

        // Taps in the 40 px header: near the left edge steps back a month, near the right edge
        // forward.
        tap(30, 20);                                        // previous month
        assertTrue(popup.isShowing());
        month = calendar();
        // Goes back d+1 to d+3 days for day d, always one of the previous month's last three days;
        // for day 10, 12 days back.
        LocalDate recorded = today.minusDays(3 * (today.getDayOfMonth() / 3 + 1));
        assertFirstDay(month, recorded.withDayOfMonth(1));
        assertEquals(RECORDED, colour(month, recorded));
        // Picks a neighbour in that same month to check it stays plain.
        assertEquals(PLAIN, colour(month, recorded.getDayOfMonth() > 1 ? recorded.minusDays(1) : recorded.plusDays(1)));
        tap(270, 20);                                       // next month, back to this one

        String before = text(MONTH);
        int[] at = cell(other);
        tap(at[0], at[1]);                                  // a day without recordings only closes
        assertFalse(popup.isShowing());
        // Closing on a plain day leaves the playback time unchanged.
        assertEquals(before, text(MONTH));

        player.findViewById(MONTH).performClick();
        at = cell(today);
        tap(at[0], at[1]);
        assertFalse(popup.isShowing());
        // The label starts at midnight of the chosen day, as yyyy/MM/dd 00:00:0 with the last
        // seconds digit still to come.
        String day = String.format("%04d/%02d/%02d 00:00:0", today.getYear(), today.getMonthValue(), today.getDayOfMonth());
        assertTrue(text(MONTH), text(MONTH).startsWith(day));
        assertEquals(1, player.GetValue(MobileViewPlayer.PB_STATE));
        ImageView state = field(player, "pbState");
        assertEquals(R.drawable.playback_v2, shadowOf(state.getDrawable()).getCreatedFromResId());
        Dvr.run(1200);
        TextView time = field(player, "time_label");
        // 1.2 s later the time has not moved, so choosing a day leaves playback waiting.
        assertEquals(day + "0", time.getText().toString());
        // preset_button_cancel + 23 plays; 2.2 s later the time is past midnight of the same day.
        player.findViewById(R.id.preset_button_cancel + 23).performClick();
        Dvr.run(2200);
        assertTrue(time.getText().toString().startsWith(day));
        assertFalse(time.getText().toString().equals(day + "0"));
    }

    private int pressAndMeasure(int button) throws Exception {
        // 300 ms lets the new mode take effect before the start time is read, so the 1.2 s span
        // measures only that mode.
        player.findViewById(R.id.preset_button_cancel + button).performClick();
        Dvr.run(300);
        int start = player.GetValue(MobileViewPlayer.MONTHTIME);
        Dvr.run(1200);
        return player.GetValue(MobileViewPlayer.MONTHTIME) - start;
    }

    @Test
    public void playbackButtonsSetTheStateAndHowTimeMoves() throws Exception {
        ImageView state = field(player, "pbState");
        int forward = pressAndMeasure(24);
        // Button 24 fast-forwards at least 3 s in 1.2 s; 22 pauses, with no movement.
        assertTrue("fast forward " + forward, forward >= 3);
        assertEquals(R.drawable.playback_v4, shadowOf(state.getDrawable()).getCreatedFromResId());
        assertEquals(0, pressAndMeasure(22));
        assertEquals(R.drawable.playback_v2, shadowOf(state.getDrawable()).getCreatedFromResId());
        int play = pressAndMeasure(23);
        // Plain play moves 1 to 2 s in 1.2 s and sets PB_STATE 2; button 21 rewinds at least 3 s.
        assertTrue("play " + play, play >= 1 && play <= 2);
        assertEquals(2, player.GetValue(MobileViewPlayer.PB_STATE));
        int rewind = pressAndMeasure(21);
        assertTrue("rewind " + rewind, rewind <= -3);
        assertEquals(R.drawable.playback_v1, shadowOf(state.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void fullScreenShowsTheTurnedPlaybackTimeAndState() throws Exception {
        player.findViewById(R.id.preset_button_cancel + 23).performClick();
        // Playing first, then a touch-up on the panel opens full screen with the same playback
        // state.
        player.findViewById(MobileViewPlayerTest.PANEL).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 9, 9, 0));
        ActivityController<MobileViewFullScreen> screen =
                Robolectric.buildActivity(MobileViewFullScreen.class, shadowOf(player).getNextStartedActivity()).setup();
        ImageView state = field(screen.get(), "pbState");
        TextView time = field(screen.get(), "time_label");
        assertEquals(View.VISIBLE, state.getVisibility());
        // Full screen shows the play state with its horizontal drawable, and a time label turned
        // by a RotateAnimation.
        assertEquals(R.drawable.playback_h3, shadowOf(state.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, time.getVisibility());
        assertTrue(time.getAnimation() instanceof RotateAnimation);
        String first = time.getText().toString();
        Dvr.run(2200);
        Time_Struct now = new Time_Struct();
        // Time_Struct turns the MONTHTIME stamp into date fields to compare the label's date part.
        now.Stamp_To_Time(screen.get().GetValue(MobileViewPlayer.MONTHTIME));
        // The label is fixed-width, so a later time compares greater as a string.
        assertTrue(time.getText().toString().compareTo(first) > 0);
        assertTrue(time.getText().toString().startsWith(String.format("%04d/%02d/%02d", now.Year, now.Month, now.Date)));
        screen.destroy();
    }
}
