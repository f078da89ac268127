/*
 * Shows a student card's reported location as a single marker on a full-screen Google map, with a
 * custom info window describing the card. onCreate splits the "lat,lng" extra into the lat and lng
 * fields and then requests the map asynchronously. onMapReady later reads the remaining extras,
 * installs the info-window adapter and places the marker from those fields, so the parsing must
 * already be done when the map becomes ready. The location button and marker taps both recentre on
 * the marker at zoom 15, and each lifecycle callback is passed on to the MapView.
 */
package com.pridelix.schoolbus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pridelix.schoolbus.common.Contant;

public class FullMapCardPositionActivity extends AppCompatActivity implements OnMapReadyCallback{

    private MapView mMapView;
    private Marker mMarker;
    private GoogleMap mMap;
    /**
     * Latitude and longitude text taken from either side of the first comma in the position extra;
     * they are parsed to double only in onMapReady.
     */
    private String lat;
    private String lng;
    private ImageView mBtnLocation;
    /**
     * Status label shown in the info window. onMapReady sets it from the integer status extra, and
     * CustomAdapter reads it when it builds the window; it stays empty for any code other than 0
     * or 1.
     */
    private String status = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_map_card_position);
        //没有这个东西是不会有地图的
        mMapView = findViewById(R.id.full_map_view);
        // The MapView must get onCreate with the saved state before getMapAsync is called; the map
        // then reaches onMapReady through the callback.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);

        String position_map = getIntent().getStringExtra(Contant.STUDENT_CARD_POSITION_MAP);
        // Example: "22.5,96.1" gives lat "22.5" and lng "96.1"; anything after a second comma
        // stays in lng.
        lat = position_map.substring(0,position_map.indexOf(","));
        lng = position_map.substring(position_map.indexOf(",")+1,position_map.length());
        Log.e("lake","full map onCreate: lat="+lat+"lng="+lng);


        mBtnLocation = findViewById(R.id.full_map_location);

        findViewById(R.id.full_map_card_back).setOnClickListener(v -> {
            FullMapCardPositionActivity.this.finish();
            FullMapCardPositionActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        });

        mBtnLocation.setOnClickListener(v->{
            // Until onMapReady has set both the map and the marker, the button does nothing.
            if(mMap==null||mMarker==null)
                return;
            LatLng latLng = mMarker.getPosition();
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng,15.0f));
        });
    }



    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        UiSettings uiSettings = mMap.getUiSettings();
        uiSettings.setCompassEnabled(false);

        Intent intent = getIntent();
        String name =  intent.getStringExtra(Contant.STUDENT_CARD_POSITION_MAP_NAME);
        String id =  intent.getStringExtra(Contant.STUDENT_CARD_POSITION_MAP_ID);
        String cardid =  intent.getStringExtra(Contant.STUDENT_CARD_POSITION_MAP_CARDID);
        String plate  = intent.getStringExtra(Contant.STUDENT_CARD_POSITION_MAP_PLATE);
        // This local int hides the String field of the same name, so the label is written through
        // this.status below.
        int status = intent.getIntExtra(Contant.STUDENT_CARD_POSITION_MAP_STATUS,0);
        String time = intent.getStringExtra(Contant.STUDENT_CARD_POSITION_MAP_TIME);

        if(status == 0){
            this.status = getString(R.string.card_off_car);
        }else if(status == 1){
            this.status = getString(R.string.card_on_car);
        }


        mMap.setInfoWindowAdapter(new CustomAdapter(name,id,cardid,plate,time));
        // Returning true consumes the tap, which replaces the map's default marker-click handling
        // with showing the custom window and animating to the marker.
        mMap.setOnMarkerClickListener(marker -> {
            marker.showInfoWindow();
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(),15.0f));
            return true;
        });

        if(mMap!=null) {
            LatLng latLng = new LatLng(Double.valueOf(lat), Double.valueOf(lng));
            // The camera jumps without animation only when the marker is first created; if a
            // marker already exists it is moved instead of a second one being added.
            if (mMarker == null) {
                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.mipmap.coord);
                mMarker = mMap.addMarker(new MarkerOptions().icon(icon).position(latLng).title("Card Location"));
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,15.0f));
            }else{
                mMarker.setPosition(latLng);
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
        //在activity执行onResume时必须调用mMapView. onResume ()
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        //在activity执行onPause时必须调用mMapView. onPause ()
        mMapView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mMapView.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //在activity执行onDestroy时必须调用mMapView.onDestroy()
        mMapView.onDestroy();
    }


    /**
     * Builds the whole info window, not just its contents, from the card details captured at
     * construction plus the activity's current status label.
     */
    class CustomAdapter implements GoogleMap.InfoWindowAdapter{

        String name = "";
        String id = "";
        String cardid = "";
        String plate = "";
        String time = "";
        public CustomAdapter(String name,String id,String cardid,String plate,String time){
            this.name = name;
            this.id = id;
            this.cardid=cardid;
            this.plate=plate;
            this.time = time;
        }
        @Override
        public View getInfoWindow(Marker marker) {
            // A fresh view is inflated each time the map asks for the window; the map draws it as
            // a static image, so later changes to the fields do not show until the window is
            // requested again.
            View view = getLayoutInflater().inflate(R.layout.full_map_infowindow_info,null);
            TextView tName = view.findViewById(R.id.full_info_window_name);
            TextView tId = view.findViewById(R.id.full_info_window_id);
            TextView tCardid = view.findViewById(R.id.full_info_window_cardid);
            TextView tPlate = view.findViewById(R.id.full_info_window_plate);
            TextView tStatus = view.findViewById(R.id.full_info_window_status);
            TextView tTime = view.findViewById(R.id.full_info_window_time);

            tName.setText(name);
            tId.setText(id);
            tCardid.setText(cardid);
            tPlate.setText(plate);
            tStatus.setText(status);
            tTime.setText(time);

            return view;
        }

        /**
         * geegleMap会调用getInfoWindow这个方法，
         * 如果getInfoWindow返回值为null，
         * googleMap就会调用getInfoContents这个方法
         */
        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    }
}
