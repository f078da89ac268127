/*
 * Drives MainActivity's bus tab after a real sign-in through LoginActivity, against the server
 * that TestSupport.startServer runs for each test. open sets the shared fields main and map. leave
 * tears main down, and after() calls leave and then stops the server, so every test begins with no
 * screen. What the app does is read back from ShadowLog: the Google Maps shadow logs added markers
 * under "GoogleMap", and the GPS SDK logs its calls under "CeibaClient". Each test therefore calls
 * startServer, then signIn, then open, and only then box, click or buses.
 */
package com.pridelix.schoolbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.Gson;
import com.pridelix.schoolbus.adapter.StudentListAdapter;
import com.pridelix.schoolbus.entity.StudentEntity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import standin.StandInServer;

/** Main screen, bus tab: children in the drawer, live buses, my location, route lines, sign out and in, back. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
    /**
     * Expected marker strings in buses() format. The icon differs by heading and online state, as
     * the later updates to T002 and T003 show.
     */
    private static final String T001 = bus("30KM/H | YGN-1A-1234", "(16.8409,96.1735)", R.mipmap.bus90);
    private static final String T002 = bus("0KM/H | YGN-2B-5678", "(16.85,96.15)", R.mipmap.bus180);
    private static final String T003 = bus("20KM/H | YGN-3C-9012", "(16.82,96.19)", R.mipmap.busf45);
    /**
     * Null between leave and the next open, which lets leave run twice safely.
     */
    private ActivityController<MainActivity> main;
    /**
     * Set asynchronously by the getMapAsync callback in open. Until that callback runs it is null.
     */
    private GoogleMap map;

    @After
    public void after() {
        // Covers tests that fail before calling leave themselves.
        leave();
        StandInServer.stop();
    }

    @Test
    public void checkedChildrenShowTheirBusesAndTheChecksAreKeptPerPhone() throws Exception {
        // Gives the second phone a password and both children, so the last sign-in in this test
        // can show that checks are stored per phone.
        TestSupport.startServer(TestSupport.sample().replace("\"phone\": \"9987654321\", \"children\": [\"10002\"]",
                "\"phone\": \"9987654321\", \"password\": \"654321\", \"children\": [\"10001\", \"10002\"]"));
        open(signIn(null, TestSupport.PHONE, TestSupport.PASSWORD));
        ListView list = main.get().findViewById(R.id.main_draw_listview);
        // Rows keep the server's order, and the first row is the child checked first below.
        assertEquals("Aung Aung", ((TextView) list.getChildAt(0).findViewById(R.id.student_listview_item_tv)).getText());
        assertFalse(box("Aung Aung").isChecked() || box("May Thu").isChecked());

        // Aung Aung is on bus T001 today, so of its buses T001 and T002 only T001 is subscribed and shown.
        box("Aung Aung").performClick();
        // subscribed() reads the last DynamicGpsSub call, so waiting on it proves the subscription
        // changed to T001 alone.
        await("T001", MapScreenTest::subscribed);
        await(T001, this::buses);
        // May Thu got off the bus, so both its buses show; T003 is offline.
        box("May Thu").performClick();
        // buses() sorts its strings, so the order is by title: "[0KM/H" comes before "[20KM/H",
        // which comes before "[30KM/H". That gives T002, T003, T001.
        await(T002 + T003 + T001, this::buses);
        box("Aung Aung").performClick();
        await(T002 + T003, this::buses);

        // Tearing down and signing in again with the same phone must bring back the saved checks
        // and their buses.
        leave();
        open(signIn(null, TestSupport.PHONE, TestSupport.PASSWORD));
        assertTrue(box("May Thu").isChecked());
        assertFalse(box("Aung Aung").isChecked());
        await(T002 + T003, this::buses);
        // A bus that moves moves its marker; a bus that goes offline gets its offline icon.
        TestSupport.post("/test/bus", "{\"terid\":\"T003\",\"lat\":16.83,\"lng\":96.18,\"course\":270,\"speed\":35,\"online\":1}");
        TestSupport.post("/test/bus", "{\"terid\":\"T002\",\"online\":0}");
        // Sorted again, so the "0KM/H" bus comes before the "35KM/H" one.
        await(bus("0KM/H | YGN-2B-5678", "(16.85,96.15)", R.mipmap.busf180) + bus("35KM/H | YGN-3C-9012", "(16.83,96.18)", R.mipmap.bus270), this::buses);

        leave();
        // A different phone starts with nothing checked, so the saved checks belong to the first
        // phone only.
        open(signIn(null, "9987654321", "654321"));
        assertFalse(box("Aung Aung").isChecked() || box("May Thu").isChecked());
    }

    @Test
    public void swipeOnAndOffRestoresAllTheChildsBuses() throws Exception {
        TestSupport.startServer(TestSupport.sample());
        open(signIn(null, TestSupport.PHONE, TestSupport.PASSWORD));
        // Swipe alarms reach the map once asked for (1.5 s after the start) and the card tab has been opened.
        click(R.id.btn_card);
        click(R.id.btn_bus);
        await(1, () -> sdkCalls("StartRecvAlarm").size());
        box("May Thu").performClick();
        await(T002 + T003, this::buses);

        // Each alarm narrows (on T002) or restores (off) May Thu's buses by its card status, then subscribes them anew.
        int calls = sdkCalls("DynamicGpsSub").size();
        swipe("10002", "T002", 1);
        swipe("10002", "T002", 0);
        // One new subscription per swipe, on then off, so the count grows by two.
        await(calls + 2, () -> sdkCalls("DynamicGpsSub").size());
        // After on then off, the same buses are shown as before the swipes.
        assertEquals(T002 + T003, buses());
    }

    @Test
    public void myLocationFitAllDrawerAndRouteLines() throws Exception {
        TestSupport.startServer(TestSupport.sample());
        open(signIn(null, TestSupport.PHONE, TestSupport.PASSWORD));
        // Refused, the map says so; granted when asked again (on the next resume), my location is followed at once.
        answerLocationRequest(PackageManager.PERMISSION_DENIED);
        assertEquals(main.get().getString(R.string.map_location_no_permission), ShadowToast.getTextOfLatestToast());
        // The resume makes the map ask again. The grant is recorded in the app first so the
        // permission check after the answer sees it.
        main.pause().resume();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        answerLocationRequest(PackageManager.PERMISSION_GRANTED);
        box("Aung Aung").performClick();
        await(T001, this::buses);

        locate(16.83, 96.17);
        // Marker 0 is the own-location marker, and its title and position are joined into one
        // string.
        await("MyLocation(16.83,96.17)", () -> map.getMarkers().get(0).getTitle() + map.getMarkers().get(0).getPosition());
        // The first fix moves the camera onto it.
        assertEquals("(16.83,96.17)", map.getCameraTarget().toString());
        locate(16.84, 96.16);
        await("(16.84,96.16)", () -> map.getMarkers().get(0).getPosition().toString());
        // A later fix only moves the marker, and the camera stays at the first fix.
        assertEquals("(16.83,96.17)", map.getCameraTarget().toString());
        // Bounds around all markers, centred on mine.
        click(R.id.map_btn_my_location);
        // The camera target equals the latest own location, here (16.84,96.16).
        assertEquals("(16.84,96.16)", map.getCameraTarget().toString());

        DrawerLayout drawer = main.get().findViewById(R.id.drawer_layout);
        click(R.id.map_btn_studentGroup);
        TestSupport.waitUntil(() -> {
            // The drawer moves in frame callbacks, so each poll drives one step by hand until it
            // reports open.
            drawer.computeScroll(); // the frame callback that moves the drawer
            return drawer.isDrawerOpen(Gravity.LEFT);
        });

        // T001 is on line L1; May Thu's buses are on L1 and L2.
        click(R.id.map_btn_track);
        // Only the checked child's bus T001 is shown, so one line is visible.
        await(1, this::visibleLines);
        box("May Thu").performClick();
        await(2, this::visibleLines);
        box("May Thu").performClick();
        await(1, this::visibleLines);
        click(R.id.map_btn_track);
        // The track button toggles. A second press hides every line and a third press shows the
        // checked child's line again.
        assertEquals(0, visibleLines());
        click(R.id.map_btn_track);
        assertEquals(1, visibleLines());
    }

    @Test
    public void aReusedRowShowsItsOwnChildsCheck() {
        // Two children parsed straight into StudentEntity, with no server needed.
        StudentEntity children = new Gson().fromJson("{\"data\":[{\"name\":\"A\",\"cardid\":\"10001\"},{\"name\":\"B\",\"cardid\":\"10002\"}]}", StudentEntity.class);
        // The set passed in holds the ids that start checked, here only card 10001.
        StudentListAdapter adapter = new StudentListAdapter(RuntimeEnvironment.getApplication(), children, Set.of("10001"));
        adapter.setOnItemCheckChangeListener((checked, child) -> { });
        View row = adapter.getView(0, null, null);
        assertTrue(((CheckBox) row.findViewById(R.id.student_listview_item_checkbox)).isChecked());
        // Row A's view is reused for child B, so the checkbox must be set from B's state rather
        // than keeping A's tick.
        adapter.getView(1, row, null);
        assertFalse(((CheckBox) row.findViewById(R.id.student_listview_item_checkbox)).isChecked());
        // Rebinding the row to B must not count as unchecking A.
        assertEquals(Set.of("10001"), adapter.getCheckedId());
    }

    @Test
    public void signOutAndInAgainShowsTheBusesAgain() throws Exception {
        TestSupport.startServer(TestSupport.sample());
        open(signIn(null, TestSupport.PHONE, TestSupport.PASSWORD));
        box("Aung Aung").performClick();
        await(T001, this::buses);

        click(R.id.btn_setting);
        click(R.id.setting_logout);
        // The logout click finishes MainActivity, which may happen after the click returns, so
        // this polls.
        TestSupport.waitUntil(() -> main.get().isFinishing());
        Intent login = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        leave();
        // Signing in through the intent that logout started shows login works when reached that
        // way too.
        open(signIn(login, TestSupport.PHONE, TestSupport.PASSWORD));
        // The check on the child made before logout comes back after the new sign-in.
        assertTrue(box("Aung Aung").isChecked());
        await(T001, this::buses);
    }

    @Test
    public void backOnceShowsTheToastAndStays() throws Exception {
        TestSupport.startServer(TestSupport.sample());
        open(signIn(null, TestSupport.PHONE, TestSupport.PASSWORD));
        // The app reads the clock for the 2 s window; a second press inside it would end the JVM.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Uptime must be past the 2 s window, with a 100 ms margin, so the single press below
        // counts as a first press.
        assertTrue(SystemClock.uptimeMillis() > 2100);
        // Back is sent as a full press, down and then up.
        main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(main.get().getString(R.string.main_one_key_out_content), ShadowToast.getTextOfLatestToast());
        // One press only shows the toast and leaves the screen open.
        assertFalse(main.get().isFinishing());
    }

    private static Intent signIn(Intent loginIntent, String phone, String password) {
        // loginIntent may be null for a plain start, or the intent logout started.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        // Always signs in with +95. TestSupport.signIn returns the intent that login starts for
        // the main screen.
        return TestSupport.signIn(login, "+95", phone, password);
    }

    /** Opens the main screen, its map and the drawer's children list. */
    private void open(Intent intent) {
        // setup() runs create, start and resume, so the map view is ready to be asked for its map.
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        ((MapView) main.get().findViewById(R.id.map_view)).getMapAsync(m -> map = m);
        ListView list = main.get().findViewById(R.id.main_draw_listview);
        // Waits for the map callback and for both children's rows in the drawer. Tests call box
        // only after this.
        TestSupport.waitUntil(() -> map != null && list.getChildCount() == 2);
    }

    private void leave() {
        if (main != null) {
            // Lifecycle calls run in pause, stop, destroy order.
            main.pause().stop().destroy();
            main = null;
        }
    }

    private void click(int id) {
        main.get().findViewById(id).performClick();
        // Clicks often post work to the main looper, and idling runs it before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CheckBox box(String name) {
        ListView list = main.get().findViewById(R.id.main_draw_listview);
        // Only rows currently attached to the list are searched.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.student_listview_item_tv)).getText().toString().equals(name)) {
                return row.findViewById(R.id.student_listview_item_checkbox);
            }
        }
        // The missing name becomes the failure message.
        throw new AssertionError(name);
    }

    private static String bus(String title, String position, int icon) {
        // The icon part is the string form of BitmapDescriptorFactory.fromResource.
        return "[" + title + " " + position + " " + BitmapDescriptorFactory.fromResource(icon) + "]";
    }

    /** The bus markers on the map, sorted, each with the icon it was added with (from the map's log). */
    private String buses() {
        List<String> shown = new ArrayList<>();
        // Iterates a copy of the map's marker list.
        for (Marker marker : new ArrayList<>(map.getMarkers())) {
            String added = "addMarker title=" + marker.getTitle() + " position=" + marker.getPosition() + " icon=";
            String icon = "";
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleMap")) {
                // The last log line for this title and position wins, so a marker that was
                // re-added shows the icon from its latest add.
                icon = item.msg.startsWith(added) ? item.msg.substring(added.length()) : icon;
            }
            if (!marker.getTitle().equals("MyLocation")) {
                // Resource 0 yields a descriptor text containing "res/0x0", which is swapped for
                // the logged icon so the result matches the bus() constants.
                shown.add(bus(marker.getTitle(), marker.getPosition().toString(), 0).replace("res/0x0", icon));
            }
        }
        // Sorting makes the result independent of the order markers were added.
        shown.sort(null);
        return String.join("", shown);
    }

    /** The calls of the GPS SDK's method, as the SDK logged them. */
    private static List<String> sdkCalls(String method) {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CeibaClient")) {
            // The trailing space stops a method name from matching a longer name that starts with
            // it.
            if (item.msg.startsWith(method + " ")) {
                calls.add(item.msg);
            }
        }
        return calls;
    }

    /** The buses of the last GPS subscription ("T001,T002"). */
    private static String subscribed() {
        List<String> subs = sdkCalls("DynamicGpsSub");
        // Returns the third space-separated field of the last call's log line, or "" when nothing
        // has been subscribed.
        return subs.isEmpty() ? "" : subs.get(subs.size() - 1).split(" ")[2];
    }

    private int visibleLines() {
        int visible = 0;
        for (Polyline line : map.getPolylines()) {
            visible += line.isVisible() ? 1 : 0;
        }
        return visible;
    }

    /** Waits until the value is the expected one; says what it is if it never gets there. */
    private static <T> void await(T expected, Supplier<T> actual) {
        try {
            // waitUntil throws AssertionError on timeout. That is caught so assertEquals can
            // report the expected and actual values.
            TestSupport.waitUntil(() -> expected.equals(actual.get()));
        } catch (AssertionError e) {
            assertEquals(expected, actual.get());
        }
    }

    /** Answers the map's location permission request on the system's permission screen, as the user would. */
    private void answerLocationRequest(int answer) {
        Intent request;
        do {
            // Skips any other activities started earlier until the permission request is found.
            request = shadowOf(main.get()).getNextStartedActivity();
        } while (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(request.getAction()));
        shadowOf(main.get()).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{answer}));
        // Delivers the permission result to the activity before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void locate(double lat, double lng) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Wall-clock and elapsed times are set to now so the fix is current.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) main.get().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Two seconds of looper time let the update reach the map's listeners.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** A card swipe now (test endpoint of the stand-in server), pushed as a swipe alarm. */
    private static void swipe(String card, String terid, int state) throws Exception {
        // state 1 is the swipe on and 0 the swipe off, as the swipe test shows.
        TestSupport.post("/test/swipe", "{\"card\":\"" + card + "\",\"terid\":\"" + terid + "\",\"state\":" + state + "}");
    }
}
