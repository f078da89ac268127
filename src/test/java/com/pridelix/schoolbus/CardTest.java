/*
 * Robolectric tests that sign in against a local test server and drive the card tab of
 * MainActivity. A swipe posted to the server reaches the app as an alarm through the MyCeibaAPIs
 * listener that the main screen registers. The helpers at the end read views, map markers and
 * private fields. State outlives each test in the JVM, so the history list is cleared before each
 * test, and after each one the current screen's listener is removed and the server stopped. The
 * photo test also resets the disk cache singleton.
 */
package com.pridelix.schoolbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.pridelix.schoolbus.common.Contant;
import com.pridelix.schoolbus.entity.StudentCardHistoryContent;
import com.pridelix.schoolbus.fragment.CardBaseFragment;
import com.pridelix.schoolbus.utils.DiskLruCacheUtils;
import com.pridelix.schoolbus.utils.MyCeibaAPIs;
import com.pridelix.schoolbus.view.GuidePointView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import standin.StandInServer;

/** Card tab: pages of the last swipes, live swipe alarms, photos, swipe place, history, leaving at once, dots. */
@RunWith(RobolectricTestRunner.class)
public class CardTest {
    /**
     * The screen under test. It is reassigned after a new sign-in, so stop() always unregisters
     * the latest screen.
     */
    private MainActivity main;

    @Before
    public void clearHistory() {
        // This list is static and survives between tests, and the history asserts expect it to
        // start empty.
        StudentCardHistoryContent.ITEMS.clear();
    }

    @After
    public void stop() {
        // This screen stays alive in the JVM: it must not take the next test's GPS messages.
        MyCeibaAPIs.getInstance().unregisterIOListener(main);
        // Each test starts its own server with its own data, so this one must end here.
        StandInServer.stop();
    }

    @Test
    public void pagesShowEachChildsLastSwipeRefreshAndFollowTheDots() throws Exception {
        ViewPager pager = openCards(TestSupport.sample());
        // The sample data holds two children, so the tab has two pages.
        assertEquals(2, pager.getAdapter().getCount());
        View first = page(pager, 0);
        View second = page(pager, 1);
        assertEquals("Aung Aung S001 10001 On the bus YGN-1A-1234 N16.8409 W96.1735", texts(first));
        assertEquals("May Thu S002 10002 Off the bus YGN-2B-5678 N16.8450 W96.1620", texts(second));
        // Only the time of day is fixed. The date part comes from the app.
        assertTrue(text(first, R.id.card_tv_time).endsWith(" 07:30:00"));
        ImageView head = first.findViewById(R.id.card_img_head);
        // getCreatedFromBytes is non-null only for a bitmap decoded from downloaded bytes, not for
        // a placeholder from resources.
        TestSupport.waitUntil(() -> head.getDrawable() instanceof BitmapDrawable
                && shadowOf(((BitmapDrawable) head.getDrawable()).getBitmap()).getCreatedFromBytes() != null);

        GuidePointView dots = main.findViewById(R.id.viewpager_guidepoint);
        // Idling the main looper runs the page-change callback that moves the dots' focus.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, (int) field(dots, "mFocus"));

        // A swipe the app is not told of shows after a pull to refresh.
        MyCeibaAPIs.getInstance().unregisterIOListener(main);
        swipe("{\"card\":\"10002\",\"terid\":\"T003\",\"state\":1,\"lat\":\"16.83\",\"lng\":\"96.18\"}");
        SwipeRefreshLayout refresh = main.findViewById(R.id.refresh);
        ((CardBaseFragment) main.getSupportFragmentManager().findFragmentByTag("cardviewpagerfragment")).onRefresh();
        // The spinner turns on at once, before the data comes back.
        assertTrue(refresh.isRefreshing());
        // The wait needs both conditions: the spinner off and the new status shown.
        TestSupport.waitUntil(() -> !refresh.isRefreshing() && text(second, R.id.card_tv_status).equals("On the bus"));
        // The page now shows bus T003's plate and the coordinates from the swipe.
        assertEquals("May Thu S002 10002 On the bus YGN-3C-9012 N16.83 W96.18", texts(second));
    }

    @Test
    public void swipeAlarmUpdatesThePageTheBusesAndTheHistory() throws Exception {
        // Aung Aung's last swipe is off the bus, so both of his buses show once he is checked.
        ViewPager pager = openCards(TestSupport.sample().replace("\"state\": 1, \"time\": \"07:30:00\"", "\"state\": 0, \"time\": \"07:30:00\""));
        ListView children = main.findViewById(R.id.main_draw_listview);
        // Checking the first child in the drawer list puts his buses on the map.
        children.getChildAt(0).findViewById(R.id.student_listview_item_checkbox).performClick();
        MapView mapView = main.getSupportFragmentManager().findFragmentByTag("mapfragment").getView().findViewById(R.id.map_view);
        GoogleMap map = googleMap(mapView);
        // plates() sorts, so the order in which markers are added does not matter.
        TestSupport.waitUntil(() -> plates(map).equals("YGN-1A-1234,YGN-2B-5678"));

        // A boarding on bus T002 for card 10001, the first child.
        swipe("{\"card\":\"10001\",\"terid\":\"T002\",\"state\":1,\"lat\":\"16.86\",\"lng\":\"96.16\"}");
        View first = page(pager, 0);
        // The alarm is handled off the test thread, so the page is polled until it shows the new
        // place.
        TestSupport.waitUntil(() -> text(first, R.id.card_tv_map_position).equals("N16.86 W96.16"));
        assertEquals("On the bus", text(first, R.id.card_tv_status));
        // On a bus: only that bus of his stays on the map.
        TestSupport.waitUntil(() -> plates(map).equals("YGN-2B-5678"));

        RecyclerView history = history();
        // One item: the alarm just sent. The list was cleared before the test.
        TestSupport.waitUntil(() -> history.getChildCount() == 1);
        View item = history.getChildAt(0);
        assertTrue(text(item, R.id.card_history_item_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("YGN-2B-5678 Aung Aung 16.86,96.16", text(item, R.id.card_history_item_car_name) + " "
                + text(item, R.id.card_history_item_student) + " " + text(item, R.id.card_history_item_position));
        // Tapping an item toasts the student's name, and the history view hides the pager.
        item.performClick();
        assertEquals("Aung Aung", ShadowToast.getTextOfLatestToast());
        assertFalse(pager.isShown());

        // Back hides the history and brings back the pager.
        main.findViewById(R.id.card_btn_history_back).performClick();
        TestSupport.waitUntil(pager::isShown);
        assertFalse(history.isShown());

        // After a log out, the next parent to sign in starts with an empty history.
        main.findViewById(R.id.btn_setting).performClick();
        TestSupport.waitUntil(() -> main.findViewById(R.id.setting_logout) != null);
        main.findViewById(R.id.setting_logout).performClick();
        TestSupport.waitUntil(main::isFinishing);
        // main is reassigned so that @After unregisters this new screen too.
        main = TestSupport.signInToMain().get();
        main.findViewById(R.id.btn_card).performClick();
        TestSupport.waitUntil(() -> main.findViewById(R.id.card_btn_history) != null);
        assertEquals(0, history().getAdapter().getItemCount());
    }

    /** Opens the swipe history from the card tab. */
    private RecyclerView history() {
        // Each call taps the button again and returns the fragment's root view, which is the
        // RecyclerView itself.
        main.findViewById(R.id.card_btn_history).performClick();
        TestSupport.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag(Contant.CARDHISTORYFRAGMENT) != null);
        return (RecyclerView) main.getSupportFragmentManager().findFragmentByTag(Contant.CARDHISTORYFRAGMENT).getView();
    }

    @Test
    public void tappedPhotoOpensFullScreenAtThatPhoto() throws Exception {
        // As on a fresh install, no photo is cached yet (the cache is one object for the whole JVM).
        Field cache = DiskLruCacheUtils.class.getDeclaredField("instance");
        cache.setAccessible(true);
        // Nulling the static lets the next use build a new cache, so the photos must be downloaded
        // again.
        cache.set(null, null);
        ViewPager pager = openCards(TestSupport.sample().replace("\"pic\": [\"photos/swipe1.png\"]", "\"pic\": [\"photos/swipe1.png\", \"photos/swipe2.png\"]"));
        RecyclerView gallery = page(pager, 0).findViewById(R.id.card_student_imageview);
        // Both photos show once downloaded, on this first opening too.
        TestSupport.waitUntil(() -> gallery.getChildCount() == 2 && photo(gallery, 0) && photo(gallery, 1));
        // Tapping the second photo must start the full-screen viewer.
        gallery.getChildAt(1).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(FullPictureActivity.class.getName(), started.getComponent().getClassName());

        FullPictureActivity full = Robolectric.buildActivity(FullPictureActivity.class, started).setup().get();
        ViewPager photos = full.findViewById(R.id.full_imag_viewpager);
        assertEquals(2, photos.getAdapter().getCount());
        // The viewer opens at the tapped photo, with its dots on the same index.
        assertEquals(1, photos.getCurrentItem());
        assertEquals(1, (int) field(full.findViewById(R.id.full_picture_guide), "mFocus"));
        photos.setCurrentItem(0);
        // Both children must be laid out before child 0 is read as the first photo.
        TestSupport.waitUntil(() -> photos.getCurrentItem() == 0 && photos.getChildCount() == 2);
        assertEquals(0, (int) field(full.findViewById(R.id.full_picture_guide), "mFocus"));
        ImageView shown = (ImageView) photos.getChildAt(0);
        TestSupport.waitUntil(() -> shown.getDrawable() instanceof BitmapDrawable);
        // Tapping a full-screen photo closes the viewer.
        shown.performClick();
        assertTrue(full.isFinishing());
    }

    @Test
    public void placeOpensTheMapsWithTheSwipeButNotWithoutAFix() throws Exception {
        ViewPager pager = openCards(TestSupport.sample());
        View first = page(pager, 0);
        first.findViewById(R.id.card_map_position).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(FullMapCardPositionActivity.class.getName(), started.getComponent().getClassName());
        // Same field order as infoTexts. The time is read from the page, because its date part is
        // not fixed.
        String info = "Aung Aung S001 10001 YGN-1A-1234 On the bus " + text(first, R.id.card_tv_time);

        FullMapCardPositionActivity google = Robolectric.buildActivity(FullMapCardPositionActivity.class, started).setup().get();
        GoogleMap map = googleMap(google.findViewById(R.id.full_map_view));
        assertEquals(1, map.getMarkers().size());
        Marker marker = map.getMarkers().get(0);
        // LatLng's toString gives "(lat,lng)", with the coordinates from the sample's last swipe.
        assertEquals("(16.8409,96.1735)", marker.getPosition().toString());
        ((GoogleMap.OnMarkerClickListener) field(map, "onMarkerClickListener")).onMarkerClick(marker);
        // The marker-tap listener comes from a private field and is called directly. It fills the
        // info window read here.
        assertEquals(info, infoTexts(map.getInfoWindowView()));

        // The same intent is pointed at the Baidu screen, so both maps get the same extras.
        started.setClass(main, FullBDMapCardPosittionActivity.class);
        ActivityController<FullBDMapCardPosittionActivity> baiduScreen = Robolectric.buildActivity(FullBDMapCardPosittionActivity.class, started).setup();
        FullBDMapCardPosittionActivity baidu = baiduScreen.get();
        BaiduMap bmap = ((com.baidu.mapapi.map.MapView) baidu.findViewById(R.id.full_bmap_view)).getMap();
        assertEquals(1, bmap.getOverlays().size());
        com.baidu.mapapi.map.Marker bmarker = (com.baidu.mapapi.map.Marker) bmap.getOverlays().get(0);
        assertEquals("(16.8409,96.1735)", bmarker.getPosition().toString());
        ((BaiduMap.OnMarkerClickListener) field(bmap, "onMarkerClickListener")).onMarkerClick(bmarker);
        assertEquals(info, infoTexts(bmap.getInfoWindow().getView()));
        // The Baidu map view is paused and freed with its screen.
        baiduScreen.pause().stop().destroy();
        assertTrue(ShadowLog.getLogsForTag("MapView").stream().map(item -> item.msg).collect(Collectors.toList()).toString()
                .endsWith("showZoomControls false, onResume, onPause, onDestroy]"));

        // A swipe at 0,0. The page prints it with six decimals, and tapping the place must then
        // open nothing.
        swipe("{\"card\":\"10001\",\"terid\":\"T001\",\"state\":0,\"lat\":\"0\",\"lng\":\"0\"}");
        TestSupport.waitUntil(() -> text(first, R.id.card_tv_map_position).equals("N0.000000 W0.000000"));
        // Clears the activities started earlier, so the null below covers only this last tap.
        shadowOf(main).clearNextStartedActivities();
        first.findViewById(R.id.card_map_position).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void leavingRightAfterOpeningTheTabOrPullingToRefreshCrashesNothing() throws Exception {
        TestSupport.startServer(TestSupport.sample());
        ActivityController<MainActivity> screen = TestSupport.signInToMain();
        main = screen.get();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // The recorder catches exceptions from background threads, which would otherwise go to the
        // app's crash handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            main.findViewById(R.id.btn_card).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ((CardBaseFragment) main.getSupportFragmentManager().findFragmentByTag("cardviewpagerfragment")).onRefresh();
            // The screen is destroyed right after the refresh, while its delayed work is still
            // pending.
            screen.pause().stop().destroy();
            // The pull's 1 s wait and the page's 1.5 s refresh end after the screen has gone.
            Thread.sleep(1500);
            // Sleeping lets background waits finish. idleFor then runs main-looper tasks posted
            // with delays of up to 2 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // Any exception caught on any thread fails the test.
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void dotsFitTheViewAndOnlyTheFocusedOneIsHighlighted() {
        // Tall enough that the radius is not clamped to the height.
        GuidePointView dots = new GuidePointView(RuntimeEnvironment.getApplication(), null);
        dots.setPointSize(3);
        dots.setFocusPoint(1);
        dots.layout(0, 0, 100, 100);
        List<String> drawn = new ArrayList<>();
        // drawCircle is overridden to record, for each dot, whether its right edge fits in the 100
        // px width, plus its colour.
        dots.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float x, float y, float radius, Paint paint) {
                drawn.add((x + radius <= 100) + " #" + Integer.toHexString(paint.getColor()));
            }
        });
        // Three dots all fit, and only the focused index 1 has the other colour.
        assertEquals("[true #fff1b68f, true #ffff6600, true #fff1b68f]", drawn.toString());
    }

    /** Signs in on data, opens the card tab and waits until both pages show the last swipes. */
    private ViewPager openCards(String data) throws Exception {
        TestSupport.startServer(data);
        main = TestSupport.signInToMain().get();
        ListView children = main.findViewById(R.id.main_draw_listview);
        // The tab is opened only after the drawer list has its adapter.
        TestSupport.waitUntil(() -> children.getAdapter() != null);
        main.findViewById(R.id.btn_card).performClick();
        TestSupport.waitUntil(() -> main.findViewById(R.id.viewpager) != null);
        ViewPager pager = main.findViewById(R.id.viewpager);
        TestSupport.waitUntil(() -> !text(page(pager, 0), R.id.card_tv_licence).isEmpty()
                && !text(page(pager, 1), R.id.card_tv_licence).isEmpty());
        return pager;
    }

    private static boolean photo(RecyclerView gallery, int index) {
        ImageView photo = gallery.getChildAt(index).findViewById(R.id.id_index_gallery_item_image);
        // A BitmapDrawable with a non-null bitmap means the photo has loaded. Anything else counts
        // as not yet shown.
        return photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap() != null;
    }

    private static View page(ViewPager pager, int index) {
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String texts(View page) {
        return String.join(" ", text(page, R.id.card_tv_name), text(page, R.id.card_tv_number), text(page, R.id.card_tv_cardid),
                text(page, R.id.card_tv_status), text(page, R.id.card_tv_licence), text(page, R.id.card_tv_map_position));
    }

    private static String infoTexts(View window) {
        return String.join(" ", text(window, R.id.full_info_window_name), text(window, R.id.full_info_window_id),
                text(window, R.id.full_info_window_cardid), text(window, R.id.full_info_window_plate),
                text(window, R.id.full_info_window_status), text(window, R.id.full_info_window_time));
    }

    /** The plates in the bus markers' titles ("speed KM/H | plate"), sorted. */
    private static String plates(GoogleMap map) {
        // The greedy .* drops everything up to the last "| ". For example, "35 KM/H | YGN-2B-5678"
        // becomes "YGN-2B-5678".
        List<String> plates = map.getMarkers().stream().map(m -> m.getTitle().replaceAll(".*\\| ", ""))
                .sorted().collect(Collectors.toList());
        return String.join(",", plates);
    }

    private static GoogleMap googleMap(View mapView) {
        // A one-slot array because a lambda cannot assign a local variable. Idling runs the
        // callback, so the slot is filled before return.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) mapView).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** A private field (the maps' tap listeners, the dots' focus) that no public member shows. */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, not its superclasses, so the field
        // must be declared there.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /** A new swipe on the stand-in server (it also goes out as a swipe alarm). */
    private static void swipe(String json) throws Exception {
        // A POST to the test endpoint, which records the swipe and sends the alarm.
        TestSupport.post("/test/swipe", json);
    }
}
