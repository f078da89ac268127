/*
 * Robolectric tests of app-wide behaviour that startup sets up. They check that the crash handler
 * writes a log file and passes the exception on, that a Burmese locale swaps the default fonts for
 * the asset font, that other locales keep the system font, and how the shared loading dialog is
 * reused. The default uncaught handler and Typeface's statics are JVM-wide, so each test that
 * changes them puts them back in a finally block.
 */
package com.pridelix.schoolbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Typeface;
import android.widget.TextView;

import com.pridelix.schoolbus.common.Contant;
import com.pridelix.schoolbus.utils.CrashHandler;
import com.pridelix.schoolbus.view.LoadingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppWideTest {
    private static final String ZAWGYI = "fonts/Zawgyi.ttf";

    @Test
    public void uncaughtExceptionIsLoggedToAFileThenHandedOn() throws Exception {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The app's startup must already have installed CrashHandler as the default handler.
        assertSame(CrashHandler.getInstance(), previous);
        List<Throwable> handedOn = new ArrayList<>();
        // The recorder is installed before init so that init picks it up as the handler to pass
        // crashes on to. handedOn then shows whether the crash went through.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        try {
            CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
            File dir = new File(Contant.CRASH_DIR);
            // Names of the logs already there, so the new file is found by difference even when
            // earlier runs left logs behind.
            List<String> before = dir.exists() ? Arrays.asList(dir.list()) : new ArrayList<>();
            IllegalStateException crash = new IllegalStateException("lost the bus");

            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            File[] logs = dir.listFiles(f -> !before.contains(f.getName()));
            assertEquals(1, logs.length);
            String log = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
            // (?s) lets . match line breaks, so this checks only that the log opens with a "time:
            // yyyy-MM-dd HH:mm:ss" line.
            assertTrue(log.matches("(?s)time: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d.*"));
            assertTrue(log.contains("java.lang.IllegalStateException: lost the bus"));
            // The exception is built inside this test method, so its stack trace must include a
            // frame whose name starts with "uncaught".
            assertTrue(log.contains("at " + AppWideTest.class.getName() + ".uncaught"));
            assertEquals(Arrays.asList(crash), handedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    /**
     * Reads the family name Robolectric recorded when the Typeface was made. For an asset font,
     * the test expects this to be the asset path, which is why it is compared with ZAWGYI.
     */
    private static String family(Typeface typeface) {
        return shadowOf(typeface).getFontDescription().getFamilyName();
    }

    @Test
    @Config(qualifiers = "my")
    public void burmeseLocaleMakesZawgyiTheDefaultFont() throws Exception {
        // The "my" qualifier runs the app with a Burmese locale, and startup alone is expected to
        // have swapped both fonts.
        try {
            assertEquals(ZAWGYI, family(Typeface.DEFAULT));
            assertEquals(ZAWGYI, family(Typeface.SANS_SERIF));
        } finally {
            // The app's start replaced these statics for the whole sandbox: put the system's back.
            for (String name : new String[]{"DEFAULT", "SANS_SERIF", "sDefaultTypeface", "sSystemFontMap"}) {
                // DEFAULT goes back to a null-family normal font and SANS_SERIF to "sans-serif".
                // sDefaultTypeface is set to null, and the asset font's "sans-serif" entry is
                // removed from the map, so later tests in this sandbox see system fonts.
                Field field = Typeface.class.getDeclaredField(name);
                field.setAccessible(true);
                if (name.equals("sSystemFontMap")) {
                    ((Map<?, ?>) field.get(null)).remove("sans-serif");
                } else {
                    field.set(null, name.equals("SANS_SERIF") ? Typeface.create("sans-serif", Typeface.NORMAL)
                            : name.equals("DEFAULT") ? Typeface.create((String) null, Typeface.NORMAL) : null);
                }
            }
        }
    }

    @Test
    public void otherLocalesKeepTheSystemFont() {
        // Without the qualifier, the default locale must leave both statics as system fonts.
        assertNotEquals(ZAWGYI, family(Typeface.DEFAULT));
        assertNotEquals(ZAWGYI, family(Typeface.SANS_SERIF));
    }

    @Test
    public void loadingDialogShowsItsTextOnceUntilClosed() {
        // setup takes the screen through create, start and resume, so a dialog can be shown on it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.showLoadingDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog.findViewById(R.id.tv_msg);
        assertTrue(dialog.isShowing());
        assertEquals("加载中...", text.getText().toString());

        // A second call while the dialog shows keeps the same dialog and leaves its text
        // unchanged.
        login.showLoadingDialog("Signing in");
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals("加载中...", text.getText().toString());

        // After closing, an empty message shows the same dialog again rather than making a new
        // one.
        login.closeLoadingDialog();
        assertFalse(dialog.isShowing());
        login.showLoadingDialog("");
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // A non-empty message after the dialog has closed shows with that text.
        login.showLoadingDialog("Signing in");
        Dialog second = ShadowDialog.getLatestDialog();
        assertTrue(second.isShowing());
        assertEquals("Signing in", ((TextView) second.findViewById(R.id.tv_msg)).getText().toString());

        // The shared dialog is made anew for another screen, not kept on the first one's window.
        LoadingDialog shared = LoadingDialog.getMloading(login);
        // The same screen gets the same object back, and another screen gets a different one.
        assertSame(shared, LoadingDialog.getMloading(login));
        assertNotSame(shared, LoadingDialog.getMloading(Robolectric.buildActivity(LoginActivity.class).setup().get()));
    }
}
