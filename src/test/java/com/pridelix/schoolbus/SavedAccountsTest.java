/*
 * Robolectric tests for the accounts the login screen saves through DBHelper. They cover the
 * drop-down lists of saved servers and phones, picking and deleting entries, and auto-login.
 * signIn() opens a fresh LoginActivity each time, so each sign-in passes through the screen's own
 * loading of saved accounts. count() reads how many rows the database holds. The server started by
 * TestSupport is stopped after each test.
 */
package com.pridelix.schoolbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.pridelix.schoolbus.database.DBHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SavedAccountsTest {
    /**
     * A second parent, added to the sample data by savedPhonesAreListedPickedAndDeleted.
     */
    private static final String PHONE2 = "9555555555";

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    /** Signs a phone in from a fresh login screen with the two boxes set as given. */
    private static void signIn(String phone, String password, boolean remember, boolean auto) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Computed once into a local so the lambda below can capture it, since it is effectively
        // final.
        boolean saved = count() > 0;
        // When any account is saved, this waits until the screen has put a phone into the field
        // before the boxes and fields are set. With nothing saved there is nothing to wait for.
        TestSupport.waitUntil(() -> !saved || !TestSupport.text(login, R.id.user_phone).isEmpty());
        ((CheckBox) login.findViewById(R.id.remember)).setChecked(remember);
        ((CheckBox) login.findViewById(R.id.auto)).setChecked(auto);
        // The test fails unless this sign-in leads to MainActivity.
        assertEquals(MainActivity.class.getName(), TestSupport.signIn(login, "+95", phone, password).getComponent().getClassName());
    }

    private static int count() {
        // try-with-resources closes the cursor once the count has been read.
        try (Cursor saved = new DBHelper(RuntimeEnvironment.getApplication()).query()) {
            return saved.getCount();
        }
    }

    @Test
    public void savedPhonesAreListedPickedAndDeleted() throws Exception {
        // Puts a second parent at the start of the sample's parents array, with password 555555
        // and child card 10002. The replace depends on the exact text '"parents": ['.
        TestSupport.startServer(TestSupport.sample().replace("\"parents\": [",
                "\"parents\": [{\"ccode\": \"95\", \"phone\": \"" + PHONE2 + "\", \"password\": \"555555\", \"children\": [\"10002\"]},"));
        signIn(TestSupport.PHONE, TestSupport.PASSWORD, true, false);
        // The first phone signs in with remember on and the second with it off. Both later appear
        // in the phone list, but only the first keeps its password.
        signIn(PHONE2, "555555", false, false);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ListView servers = login.findViewById(R.id.server_list);
        ListView phones = login.findViewById(R.id.phone_list);
        TestSupport.waitUntil(() -> phones.getAdapter() != null);
        // The phone shown on open is PHONE2, the latest sign-in.
        assertEquals(PHONE2, TestSupport.text(login, R.id.user_phone));
        login.findViewById(R.id.server_down).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.fm_server_list).getVisibility());
        assertEquals(1, servers.getAdapter().getCount());
        // Both sign-ins used the same server, so the server list has one entry, shown as
        // 127.0.0.1.
        assertEquals("127.0.0.1", servers.getAdapter().getItem(0));
        login.findViewById(R.id.phone_down).performClick();
        // Opening the phone list hides the server list.
        assertEquals(View.GONE, login.findViewById(R.id.fm_server_list).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.fm_phone_list).getVisibility());
        assertEquals(2, phones.getAdapter().getCount());

        // Item 0 is TestSupport.PHONE. Picking it fills the phone, password and country code, and
        // closes the list.
        phones.performItemClick(null, 0, 0);
        assertEquals(TestSupport.PHONE, TestSupport.text(login, R.id.user_phone));
        assertEquals(TestSupport.PASSWORD, TestSupport.text(login, R.id.password));
        assertEquals("+95", TestSupport.text(login, R.id.login_tv_country_code));
        assertEquals(View.GONE, login.findViewById(R.id.fm_phone_list).getVisibility());
        phones.performItemClick(null, 1, 1);
        assertEquals(PHONE2, TestSupport.text(login, R.id.user_phone));
        // remember was off for PHONE2, so no password was stored for it.
        assertEquals("", TestSupport.text(login, R.id.password));

        // getView builds a new row for position 1. Its delete button removes PHONE2 from the list
        // and the table, and clears the phone field that showed it.
        phones.getAdapter().getView(1, null, phones).findViewById(R.id.login_listview_item_imgbtn).performClick();
        assertEquals(1, phones.getAdapter().getCount());
        assertEquals("", TestSupport.text(login, R.id.user_phone));
        try (Cursor saved = new DBHelper(RuntimeEnvironment.getApplication()).query()) {
            assertEquals(1, saved.getCount());
            assertTrue(saved.moveToFirst());
            assertEquals(TestSupport.PHONE, saved.getString(saved.getColumnIndex("phone")));
        }

        // Deleting the one server also removes the phone saved under it, so both lists and the
        // table end up empty.
        servers.getAdapter().getView(0, null, servers).findViewById(R.id.login_listview_item_imgbtn).performClick();
        assertEquals(0, servers.getAdapter().getCount());
        assertEquals(0, phones.getAdapter().getCount());
        assertEquals(0, count());
    }

    @Test
    public void autoLoginSignsInOnStartButNotAfterLogOut() throws Exception {
        TestSupport.startServer(TestSupport.sample());
        signIn(TestSupport.PHONE, TestSupport.PASSWORD, true, true);

        LoginActivity start = Robolectric.buildActivity(LoginActivity.class).setup().get();
        MainActivity main = TestSupport.open(start, MainActivity.class);
        // With auto checked, the login screen signs in by itself on start, opens MainActivity and
        // finishes.
        assertTrue(start.isFinishing());
        main.exit();
        TestSupport.waitUntil(main::isFinishing);
        Intent loggedOut = shadowOf(main).getNextStartedActivity();
        // exit() leads to a login intent whose isauto is false. The default of true makes a
        // missing extra fail the test.
        assertFalse(loggedOut.getBooleanExtra("isauto", true));

        // Opened with that intent, the login screen still fills the saved phone and password and
        // keeps auto checked. It does not sign in: no progress is shown and it is not finishing.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loggedOut).setup().get();
        TestSupport.waitUntil(() -> TestSupport.PHONE.equals(TestSupport.text(login, R.id.user_phone)));
        assertTrue(((CheckBox) login.findViewById(R.id.auto)).isChecked());
        assertEquals(TestSupport.PASSWORD, TestSupport.text(login, R.id.password));
        assertEquals(View.GONE, login.findViewById(R.id.login_progress).getVisibility());
        assertFalse(login.isFinishing());
    }
}
