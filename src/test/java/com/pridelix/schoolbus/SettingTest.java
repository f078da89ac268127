/*
 * Robolectric tests that drive the settings tab of a signed-in MainActivity. openSettings() signs
 * in through TestSupport on the sample data and opens the tab. The resulting screen is kept in
 * main for the helpers, and stop() reads it after each test. savedPush() asks the server through
 * HttpUtils for the stored push setting. signedOut() checks that the main screen closes into a
 * login screen started without auto-login.
 */
package com.pridelix.schoolbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Switch;

import com.pridelix.schoolbus.utils.HttpUtils;
import com.pridelix.schoolbus.utils.MyCeibaAPIs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Settings tab: push switch, change password, log out. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    private MainActivity main;

    @After
    public void stop() {
        MyCeibaAPIs.getInstance().unregisterIOListener(main);
        StandInServer.stop();
    }

    @Test
    public void pushSwitchIsSavedAndTurnsBackWhenSavingFails() throws Exception {
        openSettings();
        Switch push = main.findViewById(R.id.setting_push_switch);
        assertTrue(push.isChecked());
        push.performClick();
        // Element 0 of the server's config is the push flag, and it becomes 0 once the switch is
        // turned off.
        TestSupport.waitUntil(() -> savedPush() == 0);

        StandInServer.stop();
        push.performClick();
        TestSupport.waitUntil(() -> main.getString(R.string.setting_push_failed).equals(ShadowToast.getTextOfLatestToast()));
        // With the server stopped, saving fails, so the switch falls back to off rather than
        // staying on, and a toast reports the failure.
        assertFalse(push.isChecked());
    }

    @Test
    public void changedPasswordSignsOutForTheNewPassword() throws Exception {
        openSettings();
        main.findViewById(R.id.setting_change_password).performClick();
        Intent change = shadowOf(main).getNextStartedActivity();
        assertEquals(ChangePasswordActivity.class.getName(), change.getComponent().getClassName());
        // The change screen is given the server that main signed in to.
        assertEquals(main.mServer, change.getStringExtra("change_password_server"));

        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class, change).setup().get();
        TestSupport.type(screen, R.id.change_password_old_et, TestSupport.PASSWORD);
        TestSupport.type(screen, R.id.change_password_new_et, "654321");
        TestSupport.type(screen, R.id.change_password_verify_et, "654321");
        // The current dialog is noted so the wait below can tell when a new one appears.
        Object before = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.change_password_btn).performClick();
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != before);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the dialog with its negative button leaves the screen finishing with result code
        // 4.
        assertEquals(4, shadowOf(screen).getResultCode());

        // Returning code 4 to main makes it sign out, and signedOut() then waits for the login
        // screen.
        shadowOf(main).receiveResult(change, 4, null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, signedOut()).setup().get();
        Intent again = TestSupport.signIn(login, "+95", TestSupport.PHONE, "654321");
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
    }

    @Test
    public void logOutEndsTheGpsSessionAndShowsTheLoginScreen() throws Exception {
        openSettings();
        // The GPS session handle from the sign-in intent, or 0 if the extra is missing.
        long handle = main.getIntent().getLongExtra("handle", 0);
        main.findViewById(R.id.setting_logout).performClick();
        signedOut();
        // The client must log the logout for that same handle under the tag CeibaClient.
        assertTrue(ShadowLog.getLogsForTag("CeibaClient").stream().anyMatch(l -> l.msg.equals("LogoutServer " + handle)));
    }

    /** The push setting the server keeps for the signed-in parent. */
    private int savedPush() {
        try {
            return HttpUtils.getInstance().getConfig(main.mServer, HttpUtils.mKey)[0];
        } catch (java.net.SocketTimeoutException e) {
            throw new AssertionError(e);
        }
    }

    private void openSettings() throws Exception {
        TestSupport.startServer(TestSupport.sample());
        main = TestSupport.signInToMain().get();
        main.findViewById(R.id.btn_setting).performClick();
        // The tab's views appear only after the click is processed, so waiting for the switch
        // means the tab is ready.
        TestSupport.waitUntil(() -> main.findViewById(R.id.setting_push_switch) != null);
    }

    /** Waits for the main screen to close into the login screen without auto-login; returns its intent. */
    private Intent signedOut() {
        TestSupport.waitUntil(main::isFinishing);
        Intent login = shadowOf(main).getNextStartedActivity();
        assertNotNull(login);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // A default of true makes a missing isauto extra fail the test.
        assertFalse(login.getBooleanExtra("isauto", true));
        return login;
    }
}
