/*
 * Shows a Google map with the user's own position, one marker for each selected school bus and,
 * when asked, each bus's bound route line. Network location fixes move a single own-location
 * marker. The two parse methods fill shared GPS and online-status maps, and changeMapMark sets
 * which devices and vehicles are selected. refreshMapMarker then starts one background task for
 * each selected device that has GPS data; the task picks a heading icon and swaps the marker on
 * the main thread. Route lines are fetched by another background task, stored by vehicle id and
 * toggled with the track button. The MapView needs each fragment lifecycle call, and the overrides
 * forward them.
 */
package com.pridelix.schoolbus.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.ceiba.common.OSIGPSInfo;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.pridelix.schoolbus.MainActivity;
import com.pridelix.schoolbus.R;
import com.pridelix.schoolbus.common.Contant;
import com.pridelix.schoolbus.entity.SchoolBusBindLineEntity;
import com.pridelix.schoolbus.entity.SchoolBusEntity;
import com.pridelix.schoolbus.entity.StudentEntity;
import com.pridelix.schoolbus.utils.HttpUtils;
import com.pridelix.schoolbus.utils.ThreadPoolManager;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapFragment extends Fragment implements OnMapReadyCallback, LocationListener, View.OnClickListener {
    private static final String TAG = "MapFragment";

    /**
     * Obtained in onCreate; it starts updates in checkEnableLocation and stops them in onPause, so
     * location updates only run while the fragment is resumed.
     */
    private LocationManager mLocationManager;

    private MapView mMapView;
    /**
     * Null until onMapReady runs, so every map-drawing path checks it or runs only after user
     * input on a ready map.
     */
    private GoogleMap mMap;
    /**
     * Created on the first location fix and moved on later ones; the my-location button does
     * nothing while it is null.
     */
    private Marker mMarker = null;//我们的标志

    private ImageView mBtnMyLocation;
    private ImageView mBtnStudentGroup;
    private ImageView mBtnTrack;

    /**
     * Bus markers keyed by device id (terid). refreshMapMarker and DrawCarMakerInMapTask replace
     * or remove entries; a device has at most one marker here at a time.
     */
    private Map<String, Marker> mCarMarkerMap = new HashMap<>();

    /**
     * Track-button state: true while route lines should be visible. changeMapMark also reads it to
     * decide whether to keep and refetch lines.
     */
    private boolean isShowLine = false;
    /**
     * Route lines keyed by vehicle id (vid). It stays null until the first line fetch succeeds
     * with data, so every reader checks for null.
     */
    private Map<Integer, Polyline> polylineMap = null;

    /**
     * Parallel lists rebuilt by changeMapMark from the current selection: index i holds the device
     * id and the vehicle id of the same bind entry.
     */
    private List<String> mListSchoolBusId = new ArrayList<>();
    private List<Integer> mListSchoolBusVid = new ArrayList<>();

    /**
     * Latest GPS record per device id, filled by parseGpsInfo. refreshMapMarker reads it while
     * holding its lock.
     */
    private Map<String, OSIGPSInfo> mGpsMap = new HashMap<>();
    /**
     * Online status per device id from parseDevInfo. A device with no entry is treated as status 0
     * when its icon is chosen.
     */
    private Map<String, Integer> mDevOnlineMap = new HashMap<>();

    /**
     * Last non-empty selection, kept so that a device id can be turned into a car licence for the
     * marker title.
     */
    private List<StudentEntity.DataBean.BindBean> mListBusId = new ArrayList<>();

    private DrawCarLineInMapTask mDrawCarLineInMapTask = null;

    /**
     * Tracks the one open info window by marker title, because markers are recreated on every
     * refresh. A marker click sets these fields, and a map click clears them.
     */
    public boolean isShowInfoWindow = false;
    public String showInfoWindowName = "";

    public MapFragment() {
    }

    /**
     * Arguments are an empty Bundle; nothing reads them back in this class.
     */
    public static Fragment newInstance() {
        MapFragment mapFragment = new MapFragment();
        Bundle bundle = new Bundle();
        mapFragment.setArguments(bundle);
        return mapFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);
        mMapView = view.findViewById(R.id.map_view);
        // MapView needs its own onCreate with the saved state before the map can be fetched; the
        // later lifecycle overrides forward the matching calls.
        mMapView.onCreate(savedInstanceState);
        //get ui
        mBtnMyLocation = view.findViewById(R.id.map_btn_my_location);
        mBtnStudentGroup = view.findViewById(R.id.map_btn_studentGroup);
        mBtnTrack = view.findViewById(R.id.map_btn_track);
        //listener
        mBtnStudentGroup.setOnClickListener(this);
        mBtnMyLocation.setOnClickListener(this);
        mBtnTrack.setOnClickListener(this);
        //init Map
        mMapView.getMapAsync(this);
        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        //设置为标准地图
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        mMap.getUiSettings().setCompassEnabled(false);
        // Returning true consumes the click, so the map's default marker handling does not run;
        // the window is shown here by hand, and its title is recorded so refreshes can reopen it.
        mMap.setOnMarkerClickListener(marker -> {
            marker.showInfoWindow();
            isShowInfoWindow = true;
            showInfoWindowName = marker.getTitle();
            return true;
        });

        mMap.setOnMapClickListener(latLng -> {
            isShowInfoWindow = false;
            showInfoWindowName = "";
        });
    }


    /**
     * Runs on every resume. Without the permission it only asks for it, and
     * onRequestPermissionsResult calls back here once the permission is granted. With the
     * permission it asks for network-provider fixes at most every 1000 ms or 10 m.
     */
    private void checkEnableLocation() {
        int permission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // The fragment's own requestPermissions routes the answer to this fragment's
            // onRequestPermissionsResult instead of the activity's.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Contant.REQUEST_PERMISSION_LOCATION);
        } else {
            Log.e(TAG, "checkEnableLocation: 开启定位服务");
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 10, this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == Contant.REQUEST_PERMISSION_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // With the permission now granted, this call takes the branch that starts location
                // updates.
                checkEnableLocation();
            } else {
                Toast.makeText(getActivity(), getString(R.string.map_location_no_permission), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mMapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();

        checkEnableLocation();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes that arrive before the map is ready are logged and then dropped.
        Log.e(TAG, "onLocationChanged: lat==" + location.getLatitude() + " lng==" + location.getLongitude());
        if (mMap != null) {

            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            // The camera moves only on the first fix; later fixes move the marker but leave the
            // user's panning alone.
            if (mMarker == null) {
                BitmapDescriptor bitmapDescriptor
                        = BitmapDescriptorFactory.fromResource(R.mipmap.coord);
                mMarker = mMap.addMarker(new MarkerOptions()
                        .icon(bitmapDescriptor)
                        .position(latLng).title("MyLocation"));
                mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));

            } else {
                mMarker.setPosition(latLng);
            }
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
        Log.e(TAG, "onStatusChanged: " + s);
    }

    @Override
    public void onProviderEnabled(String s) {
        Log.e(TAG, "onProviderEnabled: " + s);
    }

    @Override
    public void onProviderDisabled(String s) {
        Log.e(TAG, "onProviderDisabled: " + s);
    }

    /**
     * Dispatches the three map buttons: fit own position and buses, open the student list drawer,
     * or toggle route lines.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.map_btn_my_location:
                if (mMap != null) {
                    if (mMarker == null) {
                        return;
                    }
                    // Builds bounds centred on the user's marker, with a half-size equal to the
                    // largest latitude and longitude offset of any bus. Example: user at (10, 20)
                    // and buses at (11, 20) and (9.5, 22) give maxLat 1 and maxLng 2, so the
                    // bounds run from (9, 18) to (11, 22) with 100 px padding. The user stays in
                    // the middle.
                    if (mCarMarkerMap != null && mCarMarkerMap.size() > 0) {
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        double maxLat = 0;
                        double maxLng = 0;
                        builder.include(mMarker.getPosition());
                        for (Map.Entry<String, Marker> entry : mCarMarkerMap.entrySet()) {
                            LatLng latLng = entry.getValue().getPosition();
                            if (Math.abs(latLng.latitude - mMarker.getPosition().latitude) > maxLat) {
                                maxLat = Math.abs(latLng.latitude - mMarker.getPosition().latitude);
                            }
                            if (Math.abs(latLng.longitude - mMarker.getPosition().longitude) > maxLng) {
                                maxLng = Math.abs(latLng.longitude - mMarker.getPosition().longitude);
                            }
                        }
                        builder.include(new LatLng(mMarker.getPosition().latitude - maxLat, mMarker.getPosition().longitude - maxLng));
                        builder.include(new LatLng(mMarker.getPosition().latitude + maxLat, mMarker.getPosition().longitude + maxLng));
                        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
                        break;
                    }
                    // Without bus markers, zooms to level 15 on the user's own position.
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mMarker.getPosition(), 15));
                }
                break;
            case R.id.map_btn_studentGroup:
                ((MainActivity) getActivity()).openDrawLayout(true);
                break;
            case R.id.map_btn_track:
                if (!isShowLine) {
                    isShowLine = true;
                    mBtnTrack.setImageResource(R.mipmap.track_press);
                    // Lines fetched earlier are shown again without a new request; only when none
                    // exist is a fetch started.
                    if (polylineMap!=null && polylineMap.size()>0){
                        for (Map.Entry<Integer,Polyline> entry :polylineMap.entrySet()){
                            polylineMap.get(entry.getKey()).setVisible(true);
                        }
                    }else {
                        // Cancels any fetch still running, so that only one task's result is
                        // expected.
                        if (mDrawCarLineInMapTask != null) {
                            mDrawCarLineInMapTask.cancel(true);
                            mDrawCarLineInMapTask = null;
                        }
                        mDrawCarLineInMapTask = new DrawCarLineInMapTask();
                        mDrawCarLineInMapTask.execute();
                    }
                } else {
                    isShowLine = false;
                    mBtnTrack.setImageResource(R.mipmap.track);
                    // Turning lines off only hides them, so the next press can show them again
                    // without refetching.
                    if (polylineMap!=null && polylineMap.size()>0){
                        for (Map.Entry<Integer,Polyline> entry :polylineMap.entrySet()){
                            polylineMap.get(entry.getKey()).setVisible(false);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Fetches the route lines bound to the selected vehicle ids and draws them. The map of results
     * is keyed by vid and built off the main thread; onPostExecute swaps them onto the map.
     */
    class DrawCarLineInMapTask extends AsyncTask<Void, Void, Map<Integer, PolylineOptions>> {
        private MainActivity mainActivity;
        /**
         * Per-task flag, so the first line drawn in each run gets green and the rest get random
         * colours.
         */
        boolean isFirst = true;

        public DrawCarLineInMapTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The activity is captured on the main thread before doInBackground uses its server
            // address.
            mainActivity = (MainActivity) getActivity();
        }

        @Override
        protected Map<Integer, PolylineOptions> doInBackground(Void... params) {
            Map<Integer, PolylineOptions> map = null;
            try {
                SchoolBusBindLineEntity schoolBusBindLineEntity = HttpUtils.getInstance().getBindLine(mainActivity.mServer, HttpUtils.mKey, mListSchoolBusVid);
                map = new HashMap<>();
                if (schoolBusBindLineEntity != null && schoolBusBindLineEntity.getErrorcode() == 200) {
                    // Maps each line id to the vehicle it is bound to, so each line's points can
                    // be stored under its vid. If two lines map to the same vid, the later one
                    // overwrites the earlier in the result.
                    Map<String, Integer> mLinesToVid = new HashMap<>();

                    for (int i = 0; i < schoolBusBindLineEntity.getData().getBind().size(); i++) {
                        mLinesToVid.put(schoolBusBindLineEntity.getData().getBind().get(i).getLineid(), schoolBusBindLineEntity.getData().getBind().get(i).getVid());
                    }

                    for (int i = 0; i < schoolBusBindLineEntity.getData().getLine().size(); i++) {
                        PolylineOptions polylineOptions = new PolylineOptions();
                        // Points are separated by ';' and each point is 'lat,lng'; for example
                        // "22.5,114.0;22.6,114.1" gives two LatLng points in that order.
                        String[] pointsStrings = schoolBusBindLineEntity.getData().getLine().get(i).getPoints().split(";");
                        for (int j = 0; j < pointsStrings.length; j++) {
                            String[] pointsSt = pointsStrings[j].split(",");
                            double lat = Double.valueOf(pointsSt[0]);
                            double lng = Double.valueOf(pointsSt[1]);
                            Log.e(TAG, "doInBackground: LatLng=(" + lat + "," + lng + ")");
                            polylineOptions.add(new LatLng(lat, lng));
                        }
                        if (polylineOptions != null) {
                            map.put(mLinesToVid.get(schoolBusBindLineEntity.getData().getLine().get(i).getLineid()), polylineOptions);
                        }
                    }
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                // On timeout this returns null. For a non-200 error code or no answer it returns an empty map.
                // Either way, onPostExecute leaves the existing lines untouched.
                return null;
            }

            return map;
        }

        @Override
        protected void onPostExecute(Map<Integer, PolylineOptions> integerPolylineOptionsMap) {
            super.onPostExecute(integerPolylineOptionsMap);
            if (integerPolylineOptionsMap == null) {
                return;
            }
            if (integerPolylineOptionsMap.size() <= 0) {
                return;
            }
            // Old lines are hidden before their references are dropped, so they do not stay drawn
            // once the new set replaces them.
            if (polylineMap != null && polylineMap.size() > 0) {
                for (Polyline old : polylineMap.values()) old.setVisible(false);
                polylineMap.clear();
            } else {
                polylineMap = new HashMap<>();
            }
            // Colours after the first are drawn at random from seven, so two lines can share a
            // colour. Since HashMap order decides which line is first, the green line is not tied
            // to any vid.
            Random random = new Random();
            int color = Color.GREEN;
            int[] colors = new int[]{Color.BLUE, Color.RED, Color.BLACK, Color.GRAY, Color.YELLOW, Color.CYAN, Color.DKGRAY};
            for (Map.Entry<Integer, PolylineOptions> entry : integerPolylineOptionsMap.entrySet()) {
                if(!isFirst){
                    color = colors[random.nextInt(7)];
                }
                Polyline polylineGroup = mMap.addPolyline(
                        entry.getValue()
                                .color(color));
                polylineMap.put(entry.getKey(), polylineGroup);
                isFirst = false;
            }
        }
    }

    /**
     * Syncs bus markers with the current selection and GPS data. It does nothing before the view
     * exists. An empty selection removes every bus marker. With no GPS data at all it leaves
     * markers as they are. Otherwise it starts one icon task per selected device that has a GPS
     * record and drops markers of devices no longer selected.
     */
    public void refreshMapMarker() {
        if (mMapView == null) {
            return;
        }
        // Both maps are locked in this fixed order while they are read.
        synchronized (mGpsMap) {
            synchronized (mDevOnlineMap) {
                if (mListSchoolBusId.size() <= 0) {
                    for (Map.Entry<String, Marker> entry : mCarMarkerMap.entrySet()) {
                        Log.e(TAG, "removeMapMarker: 移除出地图：" + entry.getKey());
                        entry.getValue().remove();
                    }
                    mCarMarkerMap.clear();
                    return;
                }
                if (mGpsMap.size() <= 0) {
                    return;
                }
                for (int i = 0; i < mListSchoolBusId.size(); i++) {
                    Log.e(TAG, "refreshMapMarker: id=" + mListSchoolBusId.get(i));
                    if (mGpsMap.containsKey(mListSchoolBusId.get(i))) {
                        Log.e(TAG, "refreshMapMarker: 画到地图上 ：" + mListSchoolBusId.get(i));
                        OSIGPSInfo osigpsInfo = mGpsMap.get(mListSchoolBusId.get(i));
                        SchoolBusEntity schoolBusEntity = new SchoolBusEntity();
                        schoolBusEntity.setID(osigpsInfo.DeviceId);
                        String carLicense = getCarLicenseFromDevid(osigpsInfo.DeviceId);
                        // The title shows the car licence from the selection when there is one,
                        // and otherwise the raw device id.
                        if (!TextUtils.isEmpty(carLicense)) {
                            schoolBusEntity.setName(carLicense);
                        } else {
                            schoolBusEntity.setName(osigpsInfo.DeviceId);
                        }
                        // Course and speed arrive scaled by 100; for example a course of 13500
                        // becomes angle 135, which selects the 135-degree icon.
                        schoolBusEntity.setAngle(osigpsInfo.course / 100);
                        schoolBusEntity.setSpeed(osigpsInfo.speed / 100);
                        schoolBusEntity.setPosition(new LatLng(osigpsInfo.latitude, osigpsInfo.logitude));
                        DrawCarMakerInMapTask drawCarMakerInMapTask = new DrawCarMakerInMapTask(schoolBusEntity, mDevOnlineMap);
                        // Each task runs on the shared pool, and its marker is added later on the
                        // main thread, so the removal loop below only sees markers that already
                        // exist.
                        drawCarMakerInMapTask.executeOnExecutor(ThreadPoolManager.getInstance().getMultiExecute());
                    }
                }
                // Keys are collected first and removed after the loop, because removing from
                // mCarMarkerMap while iterating its entrySet would throw
                // ConcurrentModificationException.
                List<String> lists = new ArrayList<>();
                for (Map.Entry<String, Marker> entry : mCarMarkerMap.entrySet()) {
                    if (!mListSchoolBusId.contains(entry.getKey())) {
                        Log.e(TAG, "removeMapMarker: 移除出地图：" + entry.getKey());
                        lists.add(entry.getKey());
                        // If the removed marker's window was the one tracked as open, the tracking
                        // is reset so that no later marker reopens it.
                        if (isShowInfoWindow) {
                            if (entry.getValue().getTitle().toString().equals(showInfoWindowName)) {
                                entry.getValue().hideInfoWindow();
                                isShowInfoWindow = false;
                                showInfoWindowName = "";
                            }
                        }
                        entry.getValue().remove();
                    }
                }
                if (lists != null && lists.size() > 0) {
                    for (int i = 0; i < lists.size(); i++) {
                        mCarMarkerMap.remove(lists.get(i));
                    }
                }
            }
        }
    }

    /**
     * Draws or replaces one bus marker: the icon is chosen in the background from heading and
     * online status, then the marker is swapped on the main thread.
     */
    class DrawCarMakerInMapTask extends AsyncTask<Void, Void, BitmapDescriptor> {

        private SchoolBusEntity schoolBusEntity;
        /**
         * This is the shared mDevOnlineMap itself, read in doInBackground without its lock.
         */
        private Map<String, Integer> onlineMap;

        public DrawCarMakerInMapTask(SchoolBusEntity schoolBusEntity, Map<String, Integer> onlineMap) {
            this.schoolBusEntity = schoolBusEntity;
            this.onlineMap = onlineMap;
        }

        @Override
        protected BitmapDescriptor doInBackground(Void... params) {
            // A device missing from the status map counts as status 0 and gets the busf icon
            // variant.
            int onlineKey = 0;
            if (onlineMap.containsKey(schoolBusEntity.getID())) {
                onlineKey = onlineMap.get(schoolBusEntity.getID());
            }
            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(getResourceOfAngle(schoolBusEntity.getAngle(), onlineKey));
            return bitmapDescriptor;
        }

        @Override
        protected void onPostExecute(BitmapDescriptor bitmapDescriptor) {
            super.onPostExecute(bitmapDescriptor);

            if (mMap == null) {
                return;
            }
            boolean isShowInfoWindowTmp = false;

            // The old marker is removed rather than moved, since its icon and title may both
            // change; whether its window was open is remembered first, so it can be reopened.
            if (mCarMarkerMap != null && mCarMarkerMap.size() > 0) {
                if (mCarMarkerMap.containsKey(schoolBusEntity.getID())) {
                    Marker carMarker = mCarMarkerMap.get(schoolBusEntity.getID());
                    if (isShowInfoWindow && showInfoWindowName.toString().equals(carMarker.getTitle().toString())) {
                        isShowInfoWindowTmp = true;
                        carMarker.hideInfoWindow();
                    }
                    carMarker.remove();
                }
            }

            MarkerOptions markerOptions = new MarkerOptions()
                    .icon(bitmapDescriptor)
                    .position(schoolBusEntity.getPosition())
                    .title(String.valueOf(schoolBusEntity.getSpeed()) + "KM/H | " + schoolBusEntity.getName());

            // The new marker replaces the old one under the same device id.
            Marker carMarker = mMap.addMarker(markerOptions);
            if (isShowInfoWindowTmp) {
                carMarker.showInfoWindow();
                // The title carries the speed, so the next refresh matches the new marker's title.
                showInfoWindowName = carMarker.getTitle();
            }
            mCarMarkerMap.put(schoolBusEntity.getID(), carMarker);
        }
    }


    /**
     * Maps a heading in degrees to one of eight icons, each covering about 45 degrees centred on
     * its direction; for example 30 falls in 27–71 and gives the 45 icon, and 350 gives the 0
     * icon. Status 0 picks the busf set and any other status picks the bus set. Angles outside
     * 0–360 fall through to busf0.
     */
    private int getResourceOfAngle(int angle, int onlineKey) {
        if ((angle >= 342 && angle <= 360) || (angle >= 0 && angle < 27)) {
            if (onlineKey == 0) {
                return R.mipmap.busf0;
            } else {
                return R.mipmap.bus0;
            }
        } else if (angle >= 27 && angle < 72) {
            if (onlineKey == 0) {
                return R.mipmap.busf45;
            } else {
                return R.mipmap.bus45;
            }
        } else if (angle >= 72 && angle < 117) {
            if (onlineKey == 0) {
                return R.mipmap.busf90;
            } else {
                return R.mipmap.bus90;
            }
        } else if (angle >= 117 && angle < 162) {
            if (onlineKey == 0) {
                return R.mipmap.busf135;
            } else {
                return R.mipmap.bus135;
            }
        } else if (angle >= 162 && angle < 207) {
            if (onlineKey == 0) {
                return R.mipmap.busf180;
            } else {
                return R.mipmap.bus180;
            }
        } else if (angle >= 207 && angle < 252) {
            if (onlineKey == 0) {
                return R.mipmap.busf225;
            } else {
                return R.mipmap.bus225;
            }
        } else if (angle >= 252 && angle < 297) {
            if (onlineKey == 0) {
                return R.mipmap.busf270;
            } else {
                return R.mipmap.bus270;
            }
        } else if (angle >= 297 && angle < 342) {
            if (onlineKey == 0) {
                return R.mipmap.busf315;
            } else {
                return R.mipmap.bus315;
            }
        }
        return R.mipmap.busf0;
    }


    /**
     * 解析返回的json，获取车辆位置信息
     */
    public List<OSIGPSInfo> parseGpsInfo(String json) {
        // Parses an array of device records, each with id "d" and a position object "p". In "p",
        // "w" and "j" are parsed as latitude and longitude strings and "c" and "s" as course and
        // speed. For example [{"d":"A1","p":{"w":"22.5","j":"114.0","c":9000}}] gives latitude
        // 22.5, longitude 114.0 and course 9000. On a JSON error it returns the records read so
        // far, and those records are already in mGpsMap.
        List<OSIGPSInfo> mList = new ArrayList<OSIGPSInfo>();
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                OSIGPSInfo mOsiInfo = new OSIGPSInfo();

                if (jsonArray.getJSONObject(i).has("d")) {
                    mOsiInfo.DeviceId = jsonArray.getJSONObject(i).getString("d");
                }
                if (jsonArray.getJSONObject(i).has("p")) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i).getJSONObject("p");

                    if (jsonObject.has("c"))
                        mOsiInfo.course = jsonObject.getInt("c");
                    if (jsonObject.has("h"))
                        mOsiInfo.high = jsonObject.getInt("h");
                    if (jsonObject.has("j"))
                        mOsiInfo.logitude = Double.parseDouble(jsonObject.getString("j"));
                    if (jsonObject.has("s"))
                        mOsiInfo.speed = jsonObject.getInt("s");
                    if (jsonObject.has("t"))
                        mOsiInfo.timeInfo = jsonObject.getInt("t");
                    if (jsonObject.has("v"))
                        mOsiInfo.locationState = jsonObject.getInt("v");
                    if (jsonObject.has("w"))
                        mOsiInfo.latitude = Double.parseDouble(jsonObject.getString("w"));
                }

                // Each record also updates the shared map, and a later record for the same device
                // id overwrites the earlier one.
                mGpsMap.put(mOsiInfo.DeviceId, mOsiInfo);

                mList.add(mOsiInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mList;
    }

    /**
     * 解析设备在线信息
     */
    public Map<String, Integer> parseDevInfo(String jsonString) {
        // Pairs the "terid" and "status" arrays by index; for example
        // {"terid":["A1","B2"],"status":[1,0]} gives A1→1 and B2→0. Both keys must be present, or
        // nothing is read. If status is shorter, getInt throws at the first missing index and only
        // the earlier pairs are kept.
        Map<String, Integer> mDevMap = new HashMap<String, Integer>();

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.has("terid") && jsonObject.has("status")) {
                JSONArray terid = jsonObject.getJSONArray("terid");
                JSONArray status = jsonObject.getJSONArray("status");

                for (int i = 0; i < terid.length(); i++) {
                    String mTerid = terid.getString(i);
                    int mStatus = status.getInt(i);

                    mDevMap.put(mTerid, mStatus);
                    // Entries are merged into the shared status map, so devices absent from this
                    // answer keep their older status.
                    mDevOnlineMap.put(mTerid, mStatus);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mDevMap;
    }

    /**
     * Applies a new selection of bus bind entries: it rebuilds the id and vid lists, brings the
     * route lines into line with the selected vids, then refreshes the markers. An empty or null
     * selection hides and drops all lines, and the refresh then removes every bus marker.
     */
    public void changeMapMark(List<StudentEntity.DataBean.BindBean> listBusId) {
        mListSchoolBusVid.clear();
        mListSchoolBusId.clear();
        if (listBusId != null && listBusId.size() > 0) {
            // The licence lookup list is replaced only for a non-empty selection.
            mListBusId=listBusId;
            //id list
            for (int i = 0; i < listBusId.size(); i++) {
                mListSchoolBusId.add(listBusId.get(i).getTerid());
                Log.e(TAG, "changeMapMark: 勾选的devid = " + listBusId.get(i).getTerid());
                mListSchoolBusVid.add(listBusId.get(i).getVid());
                Log.e(TAG, "changeMapMark: 勾选的vid = " +listBusId.get(i).getVid());
            }

            //delete no bind line
            if (polylineMap != null) {
                List<Integer> lineLists = new ArrayList<>();
                // While lines are shown, lines of deselected vehicles are hidden and dropped, and
                // a fetch runs if any selected vid still has no line. The fetch asks for all
                // selected vids, and its result replaces the whole set.
                if(isShowLine){
                    if (mListSchoolBusVid.size() > 0) {
                        for (Map.Entry<Integer, Polyline> entry : polylineMap.entrySet()) {
                            if (!mListSchoolBusVid.contains(entry.getKey())) {
                                lineLists.add(entry.getKey());
                            }
                        }

                        for (int i = 0; i < lineLists.size(); i++) {
                            polylineMap.get(lineLists.get(i)).setVisible(false);
                            polylineMap.remove(lineLists.get(i));
                        }

                        boolean isDraw = false;

                        for(int i=0;i<mListSchoolBusVid.size();i++){
                            if(!polylineMap.containsKey(mListSchoolBusVid.get(i))){
                                isDraw = true;
                            }
                        }
                        if (isDraw){
                            if (mDrawCarLineInMapTask != null) {
                                mDrawCarLineInMapTask.cancel(true);
                                mDrawCarLineInMapTask = null;
                            }
                            mDrawCarLineInMapTask = new DrawCarLineInMapTask();
                            mDrawCarLineInMapTask.execute();
                        }
                    } else {
                        polylineMap.clear();
                    }
                }else {
                    // With lines turned off, the references are dropped, so the next track-button
                    // press fetches fresh lines instead of showing stale ones.
                    polylineMap.clear();
                }
            }
            refreshMapMarker();
        } else {
            if (polylineMap != null && polylineMap.size() > 0) {
                for (Map.Entry<Integer, Polyline> entry : polylineMap.entrySet()) {
                    Polyline polyline = entry.getValue();
                    polyline.setVisible(false);
                }
                polylineMap.clear();
            }
            refreshMapMarker();
        }
    }

    /**
     * Linear search of the last selection by device id; it returns an empty string when nothing
     * matches, and the caller then falls back to the device id.
     */
    private String getCarLicenseFromDevid(String mDevId) {
        String response = "";
        if (mListBusId != null && mListBusId.size() > 0) {
            for (StudentEntity.DataBean.BindBean bindBean : mListBusId) {
                if (bindBean.getTerid().equals(mDevId)) {
                    response = bindBean.getCarlicense();
                    break;
                }
            }
        }
        return response;
    }


    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
        Log.e(TAG, "onPause: 移除定位服务！");
        // Stops the updates started in checkEnableLocation; onResume starts them again.
        mLocationManager.removeUpdates(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        mMapView.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing these maps drops only the references; the MapView is destroyed afterwards.
        if (mCarMarkerMap != null)
            mCarMarkerMap.clear();
        if (polylineMap != null)
            polylineMap.clear();
        if (mDrawCarLineInMapTask != null) {
            mDrawCarLineInMapTask.cancel(true);
            mDrawCarLineInMapTask = null;
        }
        // Asks the shared ThreadPoolManager to stop, since the marker tasks were started on its
        // executor.
        ThreadPoolManager.getInstance().StopExecute();

        mMapView.onDestroy();
    }


}
