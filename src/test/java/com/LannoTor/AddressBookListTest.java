/*
 * Tests the address book screen through its UI: each test builds a fresh book (data directory set
 * as mounted first), adds entries by driving the connection form that ADD or EDIT opens, and hands
 * that form's result back to the book. Rows are read from the list after populateItems, because
 * the list only has child views once Robolectric lays its items out. Picking a row is what enables
 * EDIT and DEL. Connecting is checked with MobileViewTest.connect against the shared DVR process
 * that Dvr starts.
 */
package com.LannoTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The address book: list, selection, add, edit, delete, connect and its menu. */
@RunWith(RobolectricTestRunner.class)
public class AddressBookListTest {
    {
        // Java runs instance initializers and field initializers in textual order, so this block
        // runs before the book is built below and the activity sees mounted storage during setup.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // as on a device
    }
    /**
     * JUnit makes a new instance for each test, so every test gets its own freshly created,
     * started and resumed book.
     */
    private AddressBookList book = Robolectric.buildActivity(AddressBookList.class).setup().get();
    private ListView list = book.findViewById(R.id.ListView01);

    /** Fills the form that ADD or EDIT opened, saves it with Yes and hands its result back. */
    private void saveForm(String name, String ip, String port) {
        // Taking the next started-for-result intent consumes it, so the same request can be passed
        // back to receiveResult at the end.
        ShadowActivity.IntentForResult opened = shadowOf(book).getNextStartedActivityForResult();
        MobileView form = Robolectric.buildActivity(MobileView.class, opened.intent).setup().get();
        ((EditText) form.findViewById(R.id.entryname)).setText(name);
        ((EditText) form.findViewById(R.id.entryip)).setText(ip);
        ((EditText) form.findViewById(R.id.entryport)).setText(port);
        ((EditText) form.findViewById(R.id.entryid)).setText(Dvr.ID);
        ((EditText) form.findViewById(R.id.entrypw)).setText(Dvr.PW);
        // bt2 asks for confirmation first; the positive button confirms, and idle runs what the
        // click posted on the main looper before the result code is read.
        form.findViewById(R.id.bt2).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Dvr.idle();
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // The book only learns of the new or changed entry through this result, which is matched
        // to the request by its intent.
        shadowOf(book).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
    }

    /**
     * populateItems is needed before getChildAt, otherwise the list has no child views and the
     * lookup fails.
     */
    private String row(int position, int id) {
        shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    private void add(String name, String ip, String port) {
        book.findViewById(R.id.Button_ADD).performClick();
        saveForm(name, ip, port);
    }

    /**
     * With no port given, the entry gets the shared DVR's port, so a connect from it can reach the
     * DVR.
     */
    private void add(String name, String ip) throws Exception {
        add(name, ip, "" + Dvr.port());
    }

    private void pick(int position) {
        shadowOf(list).populateItems();
        // performItemClick goes through the list's item-click listener, the same path a tap on the
        // row takes.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    @Test
    public void emptyBookSaysNoDataAndKeepsItsButtonsOff() {
        // On an empty book, setup alone raises the NO DATA toast.
        assertEquals("NO DATA", ShadowToast.getTextOfLatestToast());
        assertFalse(book.findViewById(R.id.Button_DEL).isEnabled());
        assertFalse(book.findViewById(R.id.Button_CONNECT).isEnabled());
        // Menu items 0, 3 and 4 each need a selected row, so each one only repeats the hint.
        for (int item : new int[] {0, 3, 4}) {
            shadowOf(book).clickMenuItem(item);
            assertEquals("Please click one item in the list.", ShadowToast.getTextOfLatestToast());
        }
        // None of the menu items started a screen.
        assertNull(shadowOf(book).getNextStartedActivity());
    }

    @Test
    public void addedEntryIsListedAndPickingItHighlightsIt() throws Exception {
        add("Office", "127.0.0.1");
        add("Shop", "127.0.0.2");
        assertEquals(2, list.getCount());
        // Rows keep insertion order: the second add is position 1, with the name as title and the
        // IP as text.
        assertEquals("Shop", row(1, R.id.ItemTitle));
        assertEquals("127.0.0.2", row(1, R.id.ItemText));
        // the book holds passwords, so it lives in the app's own folder, not on shared storage
        assertEquals(book.getDatabasePath("AddressBook.db").getPath(), book.AddressBook_DB.getPath());

        pick(1);
        // The picked row is marked by a plain blue background colour.
        assertEquals(Color.BLUE, ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
        assertTrue(book.findViewById(R.id.Button_EDIT).isEnabled());
        assertTrue(book.findViewById(R.id.Button_DEL).isEnabled());
    }

    @Test
    public void editUpdatesThePickedRow() throws Exception {
        add("Office", "127.0.0.1");
        add("Shop", "127.0.0.2");
        pick(1);
        book.findViewById(R.id.Button_EDIT).performClick();
        // EDIT passes the picked entry to the form in its NAME extra; peek leaves the request for
        // saveForm to take.
        assertEquals("Shop", shadowOf(book).peekNextStartedActivityForResult().intent.getStringExtra("NAME"));
        saveForm("Depot", "127.0.0.3", "" + Dvr.port());
        // Editing replaces the picked row in place instead of adding a third one.
        assertEquals(2, list.getCount());
        assertEquals("Office", row(0, R.id.ItemTitle));
        assertEquals("Depot", row(1, R.id.ItemTitle));
        assertEquals("127.0.0.3", row(1, R.id.ItemText));
    }

    @Test
    public void deleteRemovesThePickedRow() throws Exception {
        add("Office", "127.0.0.1");
        add("Shop", "127.0.0.2");
        pick(0);
        book.findViewById(R.id.Button_DEL).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The delete confirmation shows the picked entry's name as its message.
        assertEquals("Office", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Dvr.idle();
        assertEquals(1, list.getCount());
        assertEquals("Shop", row(0, R.id.ItemTitle));
        // After the delete nothing is picked, so DEL is off again.
        assertFalse(book.findViewById(R.id.Button_DEL).isEnabled());
    }

    @Test
    public void connectWithTheStoredEntryOpensThePlayer() throws Exception {
        add("Office", "127.0.0.1");
        pick(0);
        Intent player = MobileViewTest.connect(book, () -> book.findViewById(R.id.Button_CONNECT).performClick());
        assertEquals(MobileViewPlayer.class.getName(), player.getComponent().getClassName());
    }

    @Test
    public void connectWithAnEmptyFieldOrNonNumericPortIsNotSupported() throws Exception {
        // Three bad entries: an empty IP, a port with a letter, and a port past the int range
        // (99999999999 is more than 2147483647).
        add("Office", "");
        add("Shop", "127.0.0.1", "80a");
        add("Depot", "127.0.0.1", "99999999999");
        for (int position = 0; position < 3; position++) {
            pick(position);
            // Menu item 0 connects with the picked entry; each bad entry must end in an alert and
            // start no player.
            assertNull(MobileViewTest.connect(book, () -> shadowOf(book).clickMenuItem(0)));
            assertTrue(MobileViewTest.alert().contains("Does not support"));
        }
    }

    @Test
    public void backMenuClosesTheBook() {
        // Menu item 1 finishes the book.
        shadowOf(book).clickMenuItem(1);
        assertTrue(book.isFinishing());
    }
}
