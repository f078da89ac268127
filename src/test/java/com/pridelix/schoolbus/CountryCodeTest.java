/*
 * Checks the country-code picker and how the login screen fills in its country code. openPicker
 * opens CountryCodeActivity from a login screen's code label and returns the picker's list.
 * headerOf and position walk that list, where header rows and country rows share one adapter. Two
 * tests set the code without the picker: one from a last known location and the local server
 * started by TestSupport.startServer, and one through BaiduGeocodingAsyncTask. The server is
 * stopped after every test so the next test can start its own.
 */
package com.pridelix.schoolbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.pridelix.schoolbus.adapter.CountryCodeAdapter;
import com.pridelix.schoolbus.asynctask.BaiduGeocodingAsyncTask;
import com.pridelix.schoolbus.entity.CountryCodeEntity;
import com.pridelix.schoolbus.view.WordNavView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CountryCodeTest {
    @After
    public void stopServer() {
        // Runs even when a test never started a server, so stop must cope with that case.
        StandInServer.stop();
    }

    private static ListView openPicker(LoginActivity login) {
        login.findViewById(R.id.login_tv_country_code).performClick();
        // TestSupport.open gets the CountryCodeActivity that the click above started, so the click
        // has to come first.
        return TestSupport.open(login, CountryCodeActivity.class).findViewById(R.id.country_code_list);
    }

    /** The header row a country is listed under; checks the headers come in order, one per letter. */
    private static String headerOf(ListView list, String country) {
        // Stays null until the first header row, so a country listed before any header gives null
        // and the caller's assertEquals fails.
        String header = null;
        for (int i = 0; i < list.getCount(); i++) {
            CountryCodeEntity.DataBean row = (CountryCodeEntity.DataBean) list.getItemAtPosition(i);
            // A row whose country code is "-1" is a header, and its country name is the letter.
            if (row.getCountryCode().equals("-1")) {
                // Each new header must sort strictly after the one before it. With "A" then "B"
                // this passes, but a second "A" gives compareTo 0 and fails, which is how "one per
                // letter" is enforced.
                assertTrue(header + " before " + row.getCountryName(), header == null || header.compareTo(row.getCountryName()) < 0);
                header = row.getCountryName();
            } else if (row.getCountryName().equals(country)) {
                return header;
            }
        }
        // Reaching the end of the list means the country has no row at all.
        throw new AssertionError(country + " not listed");
    }

    private static int position(ListView list, String country) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((CountryCodeEntity.DataBean) list.getItemAtPosition(i)).getCountryName().equals(country)) {
                return i;
            }
        }
        // -1 means the country is not in the list.
        return -1;
    }

    @Test
    public void pickedCountryGivesItsCodeToLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ListView list = openPicker(login);
        // The first row of the English list must be the "A" header.
        assertEquals("A", ((CountryCodeEntity.DataBean) list.getItemAtPosition(0)).getCountryName());
        assertEquals("M", headerOf(list, "Myanmar (Burma)"));
        assertEquals("Z", headerOf(list, "Zimbabwe"));

        int myanmar = position(list, "Myanmar (Burma)");
        // The position is passed as the row id too, because the picker's click handler receives
        // both.
        list.performItemClick(null, myanmar, myanmar);
        TestSupport.returnResult(login, (CountryCodeActivity) list.getContext());
        // After the picker's result is handed back, the login label shows the code with a leading
        // plus.
        assertEquals("+95", TestSupport.text(login, R.id.login_tv_country_code));
    }

    @Test
    @Config(qualifiers = "zh")
    public void chineseListIsGroupedByPinyinInitial() {
        ListView list = openPicker(Robolectric.buildActivity(LoginActivity.class).setup().get());
        // Under the zh qualifier, Chinese names are filed under Latin initials, so the same A/M/Z
        // headers have to be found.
        assertEquals("A", headerOf(list, "阿富汗"));
        assertEquals("M", headerOf(list, "缅甸"));
        assertEquals("Z", headerOf(list, "中国"));
    }

    @Test
    public void touchingALetterScrollsToItsHeader() {
        ListView list = openPicker(Robolectric.buildActivity(LoginActivity.class).setup().get());
        WordNavView nav = ((CountryCodeActivity) list.getContext()).findViewById(R.id.wordNavView);
        // "M" is the 13th of the 27 letters (A-Z, #) drawn down the bar.
        nav.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, nav.getWidth() / 2f, nav.getHeight() * 12.5f / 27, 0));
        // The adapter's position map gives the list index of each letter's header row.
        int header = ((CountryCodeAdapter) list.getAdapter()).getPositionMap().get("M");
        // The scroll may not have happened yet when the touch returns, so this polls until the
        // header is the top visible row.
        TestSupport.waitUntil(() -> list.getFirstVisiblePosition() == header);
    }

    private static Location yangon() {
        // Coordinates in Yangon, which the geocoding must turn into Myanmar and +95.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(16.85);
        location.setLongitude(96.17);
        return location;
    }

    @Test
    public void loginCountryCodeComesFromTheLastKnownLocation() throws Exception {
        // The server must be up before LoginActivity starts, because login looks up the code while
        // it is created.
        TestSupport.startServer(TestSupport.sample());
        Context app = RuntimeEnvironment.getApplication();
        // Permission, an enabled provider and a last known fix are all set before login is built,
        // since login reads them during setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, yangon());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The label is filled asynchronously, so this polls for "+95".
        TestSupport.waitUntil(() -> "+95".equals(TestSupport.text(login, R.id.login_tv_country_code)));

        TextView label = new TextView(login);
        // The task is driven on its own with a fresh TextView. Its label must show the country
        // name followed by the code.
        new BaiduGeocodingAsyncTask(label, yangon(), login, true).execute();
        TestSupport.waitUntil(() -> "Myanmar (Burma) +95".equals(label.getText().toString()));
    }

    @Test
    public void refusedLocationPermissionIsToasted() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Setting up login asks for the location permission with request code 1. The denial below
        // is sent back with that same code.
        assertEquals(1, shadowOf(login).getLastRequestedPermission().requestCode);
        login.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(login.getString(R.string.map_location_no_permission), ShadowToast.getTextOfLatestToast());
    }
}
