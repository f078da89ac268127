/*
 * Robolectric tests for signing in from the login screen against the server TestSupport starts on
 * the sample data. They cover a good sign-in, errors on empty or wrong fields, and toasts when the
 * GPS account is refused or no server answers. TestSupport.signIn gives the intent of the activity
 * it started, or null, which the tests use to tell success from failure. stopServer() runs after
 * each test.
 */
package com.pridelix.schoolbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.pridelix.schoolbus.database.DBHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @After
    public void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void signInOpensMainScreenWithTheChildren() throws Exception {
        TestSupport.startServer(TestSupport.sample());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent main = TestSupport.signIn(login, "+95", TestSupport.PHONE, TestSupport.PASSWORD);

        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The server passed to the main screen carries port 7264.
        assertEquals("127.0.0.1:7264", main.getStringExtra("loginserver"));
        assertEquals(TestSupport.PHONE, main.getStringExtra("list_phone"));
        // The default false makes a missing set_push_sates extra fail this check.
        assertTrue(main.getBooleanExtra("set_push_sates", false));
        // handle must be non-zero, and 0 is also what a missing extra gives.
        assertNotEquals(0, main.getLongExtra("handle", 0));
        assertTrue(main.getStringExtra("loginkey").length() > 0);
        // A successful sign-in leaves the phone saved as a row in the database.
        try (android.database.Cursor saved = new DBHelper(RuntimeEnvironment.getApplication()).query()) {
            assertTrue(saved.moveToFirst());
            assertEquals(TestSupport.PHONE, saved.getString(saved.getColumnIndex("phone")));
        }

        // The returned intent is given to a real MainActivity, whose drawer has to list the
        // sample's two children.
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        ListView children = screen.findViewById(R.id.main_draw_listview);
        TestSupport.waitUntil(() -> children.getAdapter() != null);
        assertEquals(2, children.getAdapter().getCount());
    }

    @Test
    public void emptyFieldsAndWrongPasswordAreShownOnTheFields() throws Exception {
        TestSupport.startServer(TestSupport.sample());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With both fields empty no activity starts, and each field gets its own error.
        assertNull(TestSupport.signIn(login, "+95", "", ""));
        EditText phone = login.findViewById(R.id.user_phone);
        EditText password = login.findViewById(R.id.password);
        assertEquals(login.getString(R.string.error_null_username), phone.getError().toString());
        assertEquals(login.getString(R.string.error_null_password), password.getError().toString());

        assertNull(TestSupport.signIn(login, "+95", TestSupport.PHONE, "wrong"));
        assertEquals(login.getString(R.string.error_incorrect_password), password.getError().toString());
    }

    @Test
    public void refusedGpsAccountAndNoServerAreToasted() throws Exception {
        // Changes the GPS account's password in the sample data, so the GPS part of sign-in is
        // refused and a toast reports it.
        TestSupport.startServer(TestSupport.sample().replace("\"password\": \"AdministratorAdministrator\"", "\"password\": \"other\""));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull(TestSupport.signIn(login, "+95", TestSupport.PHONE, TestSupport.PASSWORD));
        assertEquals(login.getString(R.string.error_login_gps_server_failed), ShadowToast.getTextOfLatestToast());

        // With the server stopped, sign-in fails with the general server toast instead.
        StandInServer.stop();
        assertNull(TestSupport.signIn(login, "+95", TestSupport.PHONE, TestSupport.PASSWORD));
        assertEquals(login.getString(R.string.error_login_server_failed), ShadowToast.getTextOfLatestToast());
    }
}
