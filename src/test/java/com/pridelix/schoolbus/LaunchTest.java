/*
 * Checks that launching the package opens LoginActivity under MyApplication, with its sign-in
 * fields and links visible and the progress view hidden.
 */
package com.pridelix.schoolbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherStartsTheAppOnTheLoginScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // The application object Robolectric builds comes from the manifest, so this confirms the
        // manifest names MyApplication.
        assertTrue(app instanceof MyApplication);
        // The launcher intent is resolved from the manifest's launcher entry and must point at
        // LoginActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        // The activity is built with the launcher's own intent, not an empty one.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        for (int id : new int[]{R.id.server, R.id.user_phone, R.id.password, R.id.login_tv_country_code,
                R.id.sign_in_button, R.id.login_register, R.id.login_forget_password}) {
            // isShown needs the view and every ancestor to be visible, so a hidden parent would
            // also fail here.
            assertTrue(login.findViewById(id).isShown());
        }
        assertEquals(View.GONE, login.findViewById(R.id.login_progress).getVisibility());
    }
}
