/*
 * Tests the connection form: its defaults, connecting, the settings file it reads back, saving
 * into the address book, and its menu. Each test builds its own form, fills the fields through
 * fill, and presses CONNECT through connect, which waits on the main looper until a player starts
 * or the progress dialog gives way to an alert. connect and alert are also used by the other test
 * classes. The remembered connection is checked by building a second form and reading its fields.
 */
package com.LannoTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The connection form: start, connect, the remembered connection, saving to the address book, menus. */
@RunWith(RobolectricTestRunner.class)
public class MobileViewTest {
    /**
     * A fresh form for each test instance; setup already reads any settings file present.
     */
    private MobileView form = Robolectric.buildActivity(MobileView.class).setup().get();

    private String text(MobileView activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void fill(String ip, String port, String id, String pw, boolean keep) {
        ((EditText) form.findViewById(R.id.entryip)).setText(ip);
        ((EditText) form.findViewById(R.id.entryport)).setText(port);
        ((EditText) form.findViewById(R.id.entryid)).setText(id);
        ((EditText) form.findViewById(R.id.entrypw)).setText(pw);
        ((CheckBox) form.findViewById(R.id.check1)).setChecked(keep);
    }

    /** Presses CONNECT and waits for its outcome: the started player's intent, or null after an alert. */
    static Intent connect(android.app.Activity activity, Runnable press) throws Exception {
        // Drains every screen started earlier, so the value returned below can only come from this
        // press.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // forget the screens that were opened before
        }
        press.run();
        // Either a player was started, or the latest dialog is no longer the progress dialog,
        // which means an alert replaced it.
        Dvr.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null
                || !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(activity).getNextStartedActivity();
    }

    static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void startShowsTheFormWithTheDefaultNameAndPort() {
        // A blank form holds the name DVR, port 80 and an empty IP.
        assertEquals("DVR", text(form, R.id.entryname));
        assertEquals("80", text(form, R.id.entryport));
        assertEquals("", text(form, R.id.entryip));
        assertEquals("CONNECT", text(form, R.id.bt1));
        assertEquals("ADDRESS BOOK", text(form, R.id.bt2));
    }

    @Test
    public void goodLoginOpensThePlayerAndTheFormIsReadBackWithIdAndPw() throws Exception {
        fill("127.0.0.1", "" + Dvr.port(), Dvr.ID, Dvr.PW, true);
        Intent player = connect(form, () -> form.findViewById(R.id.bt1).performClick());
        assertEquals(MobileViewPlayer.class.getName(), player.getComponent().getClassName());

        // A second form reads back what the connect saved; with the keep box on, ID and password
        // come back too.
        MobileView next = Robolectric.buildActivity(MobileView.class).setup().get();
        assertEquals("127.0.0.1", text(next, R.id.entryip));
        assertEquals("" + Dvr.port(), text(next, R.id.entryport));
        assertEquals(Dvr.ID, text(next, R.id.entryid));
        assertEquals(Dvr.PW, text(next, R.id.entrypw));
        assertTrue(((CheckBox) next.findViewById(R.id.check1)).isChecked());
    }

    @Test
    public void withoutTheKeepBoxOnlyIpAndPortAreRemembered() throws Exception {
        fill("127.0.0.1", "" + Dvr.port(), Dvr.ID, Dvr.PW, false);
        // Menu item 1 connects like bt1.
        assertTrue(connect(form, () -> shadowOf(form).clickMenuItem(1)) != null);

        MobileView next = Robolectric.buildActivity(MobileView.class).setup().get();
        assertEquals("127.0.0.1", text(next, R.id.entryip));
        // Without the keep box, ID and password come back empty and the box unchecked.
        assertEquals("", text(next, R.id.entryid));
        assertEquals("", text(next, R.id.entrypw));
        assertFalse(((CheckBox) next.findViewById(R.id.check1)).isChecked());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ADDRESS BOOK"));
    }

    @Test
    public void refusedAccountAndUnreachableDvrShowNetworkFailed() throws Exception {
        fill("127.0.0.1", "" + Dvr.port(), Dvr.ID, "wrong", true);
        assertNull(connect(form, () -> form.findViewById(R.id.bt1).performClick()));
        // A wrong password and a port with nothing listening both end in the same Network failed
        // alert.
        assertTrue(alert().contains("Network failed"));

        int closed;
        // Binding to port 0 takes a free port; closing it right away leaves a port with nothing
        // listening.
        try (ServerSocket free = new ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        fill("127.0.0.1", "" + closed, Dvr.ID, Dvr.PW, true);
        // Clears the earlier alert, so the wait and alert() see only this attempt's dialog.
        ShadowAlertDialog.reset();
        assertNull(connect(form, () -> form.findViewById(R.id.bt1).performClick()));
        assertTrue(alert().contains("Network failed"));
    }

    @Test
    public void emptyFieldOrNonNumericPortIsNotSupported() throws Exception {
        // An empty ID is refused before any connection is tried.
        fill("127.0.0.1", "" + Dvr.port(), "", Dvr.PW, true);
        assertNull(connect(form, () -> form.findViewById(R.id.bt1).performClick()));
        assertTrue(alert().contains("Does not support"));

        // A port with a letter, and one past the int range, are both refused.
        for (String port : new String[] {"80a", "99999999999"}) {
            fill("127.0.0.1", port, Dvr.ID, Dvr.PW, true);
            ShadowAlertDialog.reset();
            assertNull(connect(form, () -> form.findViewById(R.id.bt1).performClick()));
            assertTrue(alert().contains("Does not support"));
        }
    }

    @Test
    public void settingsFileLayouts() throws Exception {
        // The READ marker leaves the defaults; a keep flag of 0 stops after it; a broken file keeps what was read.
        String[][] cases = {{"READ\n", "", "80", ""}, {"10.1.2.3\n8000\n0\n", "10.1.2.3", "8000", ""},
            {"10.1.2.3\n8000\n1\nadmin\n", "10.1.2.3", "8000", "admin"}, {"10.1.2.3\n8000\nyes\n", "10.1.2.3", "8000", ""}};
        for (String[] c : cases) {
            // Mode 0 is private mode, which overwrites the file each round so earlier rows leave
            // nothing behind.
            try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("LannoTor.ini", 0)) {
                out.write(c[0].getBytes());
            }
            MobileView next = Robolectric.buildActivity(MobileView.class).setup().get();
            // The file text is the assertion message, so a failure names the layout that broke.
            assertEquals(c[0], c[1], text(next, R.id.entryip));
            assertEquals(c[0], c[2], text(next, R.id.entryport));
            assertEquals(c[0], c[3], text(next, R.id.entryid));
        }
    }

    @Test
    public void saveIntoTheAddressBookInsertsTheFormAndMarksTheSettings() throws Exception {
        fill("192.0.2.7", "8080", Dvr.ID, Dvr.PW, true);
        // bt2 asks to save the form first; Yes inserts it and opens the address book.
        form.findViewById(R.id.bt2).performClick();
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Save", shadowOf(save).getTitle().toString());
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Dvr.idle();

        Intent book = shadowOf(form).getNextStartedActivity();
        AddressBookList list = Robolectric.buildActivity(AddressBookList.class, book).setup().get();
        ListView items = list.findViewById(R.id.ListView01);
        assertEquals(1, items.getCount());
        shadowOf(items).populateItems();
        // The saved entry takes the form's name (the DVR default) and its IP.
        assertEquals("DVR", ((TextView) items.getChildAt(0).findViewById(R.id.ItemTitle)).getText().toString());
        assertEquals("192.0.2.7", ((TextView) items.getChildAt(0).findViewById(R.id.ItemText)).getText().toString());

        MobileView next = Robolectric.buildActivity(MobileView.class).setup().get();
        // After the save, the next form starts with an empty IP, as a file holding only the READ
        // marker does.
        assertEquals("", text(next, R.id.entryip));
    }

    @Test
    public void menuAboutAndExit() {
        // Menu item 2 shows the about alert with the version; item 3 finishes the form.
        shadowOf(form).clickMenuItem(2);
        assertTrue(alert().contains("VERSION"));
        shadowOf(form).clickMenuItem(3);
        assertTrue(form.isFinishing());
    }
}
