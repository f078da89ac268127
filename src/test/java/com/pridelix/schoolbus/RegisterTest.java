/*
 * Robolectric tests for the register screen. They cover reaching it from login and asking for an
 * auth code, then registering and passing the new account back to login. They also check the error
 * each step shows on its field, and filling the server field from a scanned QR code.
 * openRegister() and fill() drive the form against the server TestSupport starts on the sample
 * data, and TestSupport.authCode reads back the code issued for a country code and phone. Tests
 * that press send-code finish with TestSupport.endCountdowns on the screen, and stopServer() runs
 * after every test.
 */
package com.pridelix.schoolbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    /** On the school's list, not registered yet (sample data). */
    private static final String NEW_PHONE = "9987654321";

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    /** Opens the register screen from login and picks Myanmar (+95) in the country picker. */
    private static RegisterActivity openRegister(LoginActivity login) {
        // The register link on login starts RegisterActivity, and TestSupport.open returns the
        // screen that click started.
        login.findViewById(R.id.login_register).performClick();
        RegisterActivity register = TestSupport.open(login, RegisterActivity.class);
        register.findViewById(R.id.register_country).performClick();
        Intent picker = shadowOf(register).getNextStartedActivity();
        // The country picker never runs: the test hands back the result it would give, with result
        // code 0 and the extras country_code and country_name.
        shadowOf(register).receiveResult(picker, 0, new Intent().putExtra("country_code", "95").putExtra("country_name", "Myanmar"));
        // The screen shows the name and the code together, with a plus sign before the code.
        assertEquals("Myanmar +95", TestSupport.text(register, R.id.register_country_code_tv));
        return register;
    }

    private static void fill(RegisterActivity register, String phone, String code, String password) {
        TestSupport.type(register, R.id.register_phone_et, phone);
        TestSupport.type(register, R.id.register_sendCode_et, code);
        TestSupport.type(register, R.id.register_password_et, password);
    }

    @Test
    public void registerWithTheCodeAndLoginHoldsTheAccount() throws Exception {
        TestSupport.startServer(TestSupport.sample());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        RegisterActivity register = openRegister(login);
        TestSupport.type(register, R.id.register_phone_et, NEW_PHONE);
        register.findViewById(R.id.register_sendCode).performClick();
        // The send-code button is disabled as soon as it is clicked, with no wait for the server.
        assertFalse(register.findViewById(R.id.register_sendCode).isEnabled());
        TestSupport.waitUntil(() -> "60".equals(TestSupport.text(register, R.id.tv_send_code)));
        // Seeing 60 and then 59 proves the countdown started and ticked at least once.
        TestSupport.waitUntil(() -> "59".equals(TestSupport.text(register, R.id.tv_send_code)));
        String code = TestSupport.authCode("95", NEW_PHONE);

        fill(register, NEW_PHONE, code, "abcdef");
        // With the phone, the issued code and a six-letter password filled in, the register button
        // is enabled.
        assertTrue(register.findViewById(R.id.register_btn_register).isEnabled());
        register.findViewById(R.id.register_btn_register).performClick();
        TestSupport.answerDialog(register.getString(R.string.register_register_success));
        // The register screen's result is fed back to login, which fills the server, country code,
        // phone and password from it.
        TestSupport.returnResult(login, register);
        assertEquals("127.0.0.1", TestSupport.text(login, R.id.server));
        assertEquals("+95", TestSupport.text(login, R.id.login_tv_country_code));
        assertEquals(NEW_PHONE, TestSupport.text(login, R.id.user_phone));
        assertEquals("abcdef", TestSupport.text(login, R.id.password));
        // Stops the send-code countdown so it does not outlive the test.
        TestSupport.endCountdowns(register);
    }

    @Test
    public void leavingWhileRegisteringShowsNoDialogOnTheClosedScreen() throws Exception {
        TestSupport.startServer(TestSupport.sample());
        // The screen is built straight from Robolectric so the controller can take it through
        // pause, stop and destroy.
        ActivityController<RegisterActivity> screen = Robolectric.buildActivity(RegisterActivity.class).setup();
        RegisterActivity register = screen.get();
        register.findViewById(R.id.register_country).performClick();
        // Only country_code is supplied here.
        shadowOf(register).receiveResult(shadowOf(register).getNextStartedActivity(), 0, new Intent().putExtra("country_code", "95"));
        TestSupport.type(register, R.id.register_phone_et, NEW_PHONE);
        register.findViewById(R.id.register_sendCode).performClick();
        fill(register, NEW_PHONE, TestSupport.authCode("95", NEW_PHONE), "abcdef");
        register.findViewById(R.id.register_btn_register).performClick();
        // The screen is destroyed while the register request may still be outstanding.
        screen.pause().stop().destroy();
        TestSupport.finishAsyncTasks();
        // Letting background work finish after destroy must leave no dialog behind.
        assertNull(ShadowDialog.getLatestDialog());
        TestSupport.endCountdowns(register);
    }

    @Test
    public void sendCodeAndRegisterErrorsAreShownOnTheFields() throws Exception {
        TestSupport.startServer(TestSupport.sample());
        RegisterActivity register = openRegister(Robolectric.buildActivity(LoginActivity.class).setup().get());
        // An empty phone gives error_null_username on the phone field.
        register.findViewById(R.id.register_sendCode).performClick();
        TestSupport.waitForError(register, R.id.register_phone_et, R.string.error_null_username);
        // TestSupport.PHONE is already registered, so send-code reports register_has_phone_error.
        TestSupport.type(register, R.id.register_phone_et, TestSupport.PHONE);
        register.findViewById(R.id.register_sendCode).performClick();
        TestSupport.waitForError(register, R.id.register_phone_et, R.string.register_has_phone_error);
        // This number is not on the sample's list, so the error is register_no_phone_error.
        TestSupport.type(register, R.id.register_phone_et, "9000000000");
        register.findViewById(R.id.register_sendCode).performClick();
        TestSupport.waitForError(register, R.id.register_phone_et, R.string.register_no_phone_error);

        // The password "abc" is too short, and that error reaches the password field even though
        // the code "x1" is also wrong.
        fill(register, NEW_PHONE, "x1", "abc");
        register.findViewById(R.id.register_btn_register).performClick();
        TestSupport.waitForError(register, R.id.register_password_et, R.string.error_short_legth_password);
        // With a six-letter password, the wrong code is now reported, on the code field.
        fill(register, NEW_PHONE, "x1", "abcdef");
        register.findViewById(R.id.register_btn_register).performClick();
        TestSupport.waitForError(register, R.id.register_sendCode_et, R.string.register_authcode_error);
        // At register time a phone that is already registered is still refused on the phone field.
        fill(register, TestSupport.PHONE, "x1", "abcdef");
        register.findViewById(R.id.register_btn_register).performClick();
        TestSupport.waitForError(register, R.id.register_phone_et, R.string.register_has_phone_error);
        TestSupport.endCountdowns(register);
    }

    /** A camera frame (NV21, 640x480) showing a QR code of the text. */
    private static byte[] frame(String text) throws Exception {
        // The 300 by 300 QR matrix is drawn into the Y plane at column 170 and row 90, which
        // centres it: 170+300+170 = 640 and 90+300+90 = 480.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // NV21 is a full-size Y plane followed by a half-size interleaved chroma plane, so
        // 640*480*3/2 = 460800 bytes.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        // 255 makes every luma byte white, and the chroma bytes get the same value.
        Arrays.fill(nv21, (byte) 255);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                if (qr.get(x, y)) {
                    // A dark module sets its luma byte to 0. The index is row times the 640 width
                    // plus column, so it stays inside the Y plane.
                    nv21[(y + 90) * 640 + x + 170] = 0;
                }
            }
        }
        return nv21;
    }

    @Test
    public void scannedQrCodeFillsTheServerField() throws Exception {
        // Camera permission is granted up front so the click opens the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register.findViewById(R.id.register_qr_code_btn).performClick();
        CaptureActivity capture = TestSupport.open(register, CaptureActivity.class);
        // CaptureActivity keeps its camera in the private field mCamera. Reflection reaches it so
        // the camera shadow can push one preview frame through the registered callback.
        Field camera = CaptureActivity.class.getDeclaredField("mCamera");
        camera.setAccessible(true);
        shadowOf((Camera) camera.get(capture)).invokePreviewCallback(frame("10.0.0.8:7264"));
        // The capture screen's result is handed back to the register screen, which puts the
        // decoded text into the server field.
        TestSupport.returnResult(register, capture);
        assertEquals("10.0.0.8:7264", TestSupport.text(register, R.id.register_server_et));
    }

    @Test
    public void withoutCameraPermissionTheScannerIsToasted() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register.findViewById(R.id.register_qr_code_btn).performClick();
        // Without permission the click asks for it, with request code 0.
        assertEquals(0, shadowOf(register).getLastRequestedPermission().requestCode);
        // The test answers the permission request itself, as denied.
        register.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(register.getString(R.string.register_camera_no_permission), ShadowToast.getTextOfLatestToast());
    }
}
