/*
 * Covers the forgotten-password, reset and change-password screens against the server started by
 * TestSupport.startServer, which is stopped after each test. In the forgotten-password path, login
 * hands its server to ForgetPassWordActivity. That screen sends a code, the test reads the code
 * back with TestSupport.authCode, and SetPassWordActivity then sets the new password, which must
 * work for sign-in. The other tests check input errors, the balance answer that names only a port,
 * a denied location request, and closing the reset screen mid-request.
 */
package com.pridelix.schoolbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.pridelix.schoolbus.utils.HttpUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    /**
     * Host and port that login is expected to pass to the forgotten-password screen.
     */
    private static final String SERVER = "127.0.0.1:7264";

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    /** Picks Myanmar (+95) in the country picker the forgotten-password screen opens. */
    private static void pickMyanmar(ForgetPassWordActivity forget) {
        forget.findViewById(R.id.forget_password_tv_country_code).performClick();
        // The picker is not clicked. Its result intent is fed back directly with the code "95",
        // and the label must add the plus.
        shadowOf(forget).receiveResult(TestSupport.open(forget, CountryCodeActivity.class).getIntent(), 0,
                new Intent().putExtra("country_code", "95"));
        assertEquals("+95", TestSupport.text(forget, R.id.forget_password_tv_country_code));
    }

    private static void setPassword(SetPassWordActivity set, String password, String again) {
        TestSupport.type(set, R.id.reset_password_et, password);
        TestSupport.type(set, R.id.reset_password_reInput_et, again);
        // Both fields are typed before the button is pressed, since the button reads them
        // together.
        set.findViewById(R.id.reset_password_btn).performClick();
    }

    @Test
    public void forgottenPasswordIsResetAndThenSignsIn() throws Exception {
        TestSupport.startServer(TestSupport.sample());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_forget_password).performClick();
        ForgetPassWordActivity forget = TestSupport.open(login, ForgetPassWordActivity.class);
        assertEquals(SERVER, forget.getIntent().getStringExtra("forget_password_server"));
        pickMyanmar(forget);
        TestSupport.type(forget, R.id.forget_passwrod_phone_et, TestSupport.PHONE);
        forget.findViewById(R.id.forget_password_sendCode).performClick();
        // The send-code label turns into a 60 countdown once the code request succeeds.
        TestSupport.waitUntil(() -> "60".equals(TestSupport.text(forget, R.id.forget_password_tv_send_code)));
        // The code must be fetched after the send, because the server only holds it from then.
        String code = TestSupport.authCode("95", TestSupport.PHONE);

        TestSupport.type(forget, R.id.forget_password_sendCode_et, code);
        forget.findViewById(R.id.forget_password__btn_next).performClick();
        SetPassWordActivity set = TestSupport.open(forget, SetPassWordActivity.class);
        setPassword(set, "654321", "654321");
        // The success dialog must be answered before the result goes back to the
        // forgotten-password screen.
        TestSupport.answerDialog(set.getString(R.string.code_set_password_success));
        TestSupport.returnResult(forget, set);
        // The forgotten-password screen closes once the reset's result arrives.
        assertTrue(forget.isFinishing());

        // The new password signs in, and the intent it produces opens MainActivity.
        Intent main = TestSupport.signIn(login, "+95", TestSupport.PHONE, "654321");
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Stops the 60 s countdown so it does not run past the test.
        TestSupport.endCountdowns(forget);
    }

    @Test
    public void backWhileTheResetRunsShowsNoDialogOnTheClosedScreen() throws Exception {
        TestSupport.startServer(TestSupport.sample());
        // Requests the code directly so the server holds one to check.
        HttpUtils.getInstance().getAuthCode(SERVER, "+95", TestSupport.PHONE);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SetPassWordActivity.class)
                .putExtra("forget_password_server", SERVER).putExtra("reset_password_ccode", "+95")
                .putExtra("reset_password_phone", TestSupport.PHONE)
                .putExtra("reset_password_auth_code", TestSupport.authCode("95", TestSupport.PHONE));
        ActivityController<SetPassWordActivity> screen = Robolectric.buildActivity(SetPassWordActivity.class, start).setup();
        setPassword(screen.get(), "654321", "654321");
        // Back is pressed while the reset request is still running, and the screen is destroyed
        // before its task finishes.
        screen.get().onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        screen.pause().stop().destroy();
        // Running the task to completion afterwards must not show a dialog on the destroyed
        // screen.
        TestSupport.finishAsyncTasks();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void balanceAnswerWithoutAnAddressOpensForgottenPasswordOnTheHostAsked() throws Exception {
        // A balance server that names only the web port, not its address.
        HttpServer balance = HttpServer.create(new InetSocketAddress("127.0.0.1", 7264), 0);
        balance.createContext("/", exchange -> {
            byte[] answer = "{\"webclient\":{\"port\":7264}}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        balance.start();
        try {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            login.findViewById(R.id.login_forget_password).performClick();
            assertEquals(SERVER, TestSupport.open(login, ForgetPassWordActivity.class).getIntent().getStringExtra("forget_password_server"));
        } finally {
            // Stopped in finally so the port is freed even when the assertion fails.
            balance.stop(0);
        }
    }

    @Test
    public void anInterruptedLocationRequestIsToldAsRefused() {
        ForgetPassWordActivity forget = Robolectric.buildActivity(ForgetPassWordActivity.class).setup().get();
        // Android answers an interrupted request with empty arrays.
        forget.onRequestPermissionsResult(1, new String[0], new int[0]);
        // Empty result arrays count as a refusal and produce the same toast as a denial.
        assertEquals(forget.getString(R.string.map_location_no_permission), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgottenPasswordErrorsAreShown() throws Exception {
        TestSupport.startServer(TestSupport.sample());
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ForgetPassWordActivity.class)
                .putExtra("forget_password_server", SERVER);
        ForgetPassWordActivity forget = Robolectric.buildActivity(ForgetPassWordActivity.class, start).setup().get();
        pickMyanmar(forget);
        TestSupport.type(forget, R.id.forget_passwrod_phone_et, "9987654321");
        forget.findViewById(R.id.forget_password_sendCode).performClick();
        // Each wrong phone gets its own error string on the phone field, and the error is awaited
        // because the check happens asynchronously.
        TestSupport.waitForError(forget, R.id.forget_passwrod_phone_et, R.string.register_has_no_phone_error);
        TestSupport.type(forget, R.id.forget_passwrod_phone_et, "9000000000");
        forget.findViewById(R.id.forget_password_sendCode).performClick();
        TestSupport.waitForError(forget, R.id.forget_passwrod_phone_et, R.string.register_no_phone_error);
        TestSupport.type(forget, R.id.forget_passwrod_phone_et, TestSupport.PHONE);
        TestSupport.type(forget, R.id.forget_password_sendCode_et, "x1");
        forget.findViewById(R.id.forget_password__btn_next).performClick();
        // A malformed code is rejected on the code field when next is pressed.
        TestSupport.waitForError(forget, R.id.forget_password_sendCode_et, R.string.register_authcode_error);

        SetPassWordActivity set = Robolectric.buildActivity(SetPassWordActivity.class).setup().get();
        setPassword(set, "12345", "12345");
        // Five characters are too short, while the six-character pair below passes the length
        // check and fails only on the mismatch.
        TestSupport.waitForError(set, R.id.reset_password_et, R.string.error_short_legth_password);
        setPassword(set, "123456", "123457");
        TestSupport.waitForError(set, R.id.reset_password_et, R.string.error_set_password_not_same);
        // The earlier send started a countdown on this screen, so it is ended here.
        TestSupport.endCountdowns(forget);
    }

    @Test
    public void changePasswordNeedsTheOldOne() throws Exception {
        TestSupport.startServer(TestSupport.sample());
        Intent main = TestSupport.signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "+95",
                TestSupport.PHONE, TestSupport.PASSWORD);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ChangePasswordActivity.class)
                .putExtra("change_password_server", main.getStringExtra("loginserver"));
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, start).setup().get();
        TestSupport.type(change, R.id.change_password_old_et, "wrong1");
        TestSupport.type(change, R.id.change_password_new_et, "abcdef");
        TestSupport.type(change, R.id.change_password_verify_et, "abcdeg");
        change.findViewById(R.id.change_password_btn).performClick();
        // The mismatch is reported on the new-password field, before the old password is checked.
        TestSupport.waitForError(change, R.id.change_password_new_et, R.string.error_set_password_not_same);

        TestSupport.type(change, R.id.change_password_verify_et, "abcdef");
        change.findViewById(R.id.change_password_btn).performClick();
        // A wrong old password brings up the failure dialog and keeps the screen open.
        TestSupport.answerDialog(change.getString(R.string.change_password_failed));
        assertFalse(change.isFinishing());
        TestSupport.type(change, R.id.change_password_old_et, TestSupport.PASSWORD);
        change.findViewById(R.id.change_password_btn).performClick();
        TestSupport.answerDialog(change.getString(R.string.change_password_success));
        assertTrue(change.isFinishing());
        // On success the screen finishes with result code 4.
        assertEquals(4, shadowOf(change).getResultCode());
    }
}
