/*
 * Robolectric tests for the screen opened from the main screen's exclude row. They cover the list
 * of stored numbers, adding numbers through a contact pick, deleting through a confirmation
 * dialog, and saving the mode radio. FakeContacts supplies both the name lookup map and the name
 * and number that a pick returns. setUp stores one number for Ann, written with punctuation.
 */
package com.tornero.call.confirm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tornero.permission.PermissionActivity;
import com.tornero.util.BlockContactDao;
import com.tornero.util.PrefsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BlockActivityTest {
    private BlockActivity screen;
    private ListView list;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(new PermissionActivity().ALL_PERMISSIONS);
        // Installed before any screen is built, so the list's first load already sees Ann's name.
        FakeContacts.install();
        FakeContacts.names.put("5551234567", "Ann");
        // Stored with punctuation, while the name map and the later containsNumber check use
        // digits only.
        new BlockContactDao(RuntimeEnvironment.getApplication()).insertContact("(555) 123-4567", "Ann");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ripple_exclude).performClick();
        screen = Robolectric.buildActivity(BlockActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        list = screen.findViewById(R.id.list);
    }

    private String rowName(int position) {
        // Builds a fresh row view for the position and reads the text in its name field.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.name)).getText().toString();
    }

    private void pick(String name, String number) {
        FakeContacts.pickedName = name;
        FakeContacts.pickedNumber = number;
        screen.findViewById(R.id.addContact).performClick();
        // The add button starts a contact pick for a result. The test answers that pick with a
        // phone data Uri.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/1")));
    }

    @Test
    public void listsStoredNumbersWithTheirContactNames() {
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Ann", rowName(0));

        // Adds a number with no matching contact. The checks below expect its digits as the row
        // name and an empty number line.
        pick(null, "555-000-0000");
        View recycled = list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list);
        assertEquals("5550000000", ((TextView) recycled.findViewById(R.id.name)).getText().toString());
        assertEquals("", ((TextView) recycled.findViewById(R.id.number)).getText().toString());
    }

    @Test
    public void pickingAddsANewNumberButNotOneAlreadyListed() {
        pick("Ann", "555.123.4567");
        // A differently punctuated form of the stored number counts as already listed, so a toast
        // is shown and nothing is added.
        assertEquals(screen.getString(R.string.number_exist), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getCount());

        // Registered before the pick so that the new row shows Bob's name.
        FakeContacts.names.put("5559876543", "Bob");
        pick("Bob", "555-987-6543");
        assertEquals(2, list.getAdapter().getCount());
        // The new number is added as the second row, after Ann.
        assertEquals("Bob", rowName(1));
    }

    @Test
    public void yesInTheDeleteDialogRemovesTheNumber() {
        // Tapping a row opens the delete dialog, and its negative button keeps the number.
        shadowOf(list).performItemClick(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets the dialog's click handling run before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());

        shadowOf(list).performItemClick(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        // The delete also reaches storage, and this checks it there in digits-only form.
        assertFalse(new BlockContactDao(screen).containsNumber("5551234567"));
    }

    @Test
    public void modeRadioIsSavedAndShownAgain() {
        PrefsStore prefs = new PrefsStore(screen);
        screen.<RadioGroup>findViewById(R.id.radio).check(R.id.ask_only);
        // exclude defaults to true in this read, so seeing false proves the radio wrote the value
        // rather than leaving it unset.
        assertFalse(prefs.getBoolean("exclude", true));
        assertTrue(prefs.getBooleanOrFalse("include"));

        // A new screen built without an Intent reads the stored prefs and checks the same button
        // again.
        BlockActivity again = Robolectric.buildActivity(BlockActivity.class).setup().get();
        assertEquals(R.id.ask_only, again.<RadioGroup>findViewById(R.id.radio).getCheckedRadioButtonId());
    }
}
