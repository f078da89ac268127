/*
 * Shows one student card's position as a marker on a full-screen Baidu map, using coordinates and
 * card details from the launching intent. Tapping the marker opens an info window with those
 * details and zooms to it, and tapping the map hides the window. A location button re-centres the
 * map on the marker.
 */
package com.pridelix.schoolbus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.pridelix.schoolbus.common.Contant;

public class FullBDMapCardPosittionActivity extends Activity {

	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private Marker mMarker;
	private String lat;
	private String lng;
	private ImageView mBtnLocation;
	private String status = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SDK is initialised with the application context before setContentView inflates the
		// MapView, as the Baidu SDK requires.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_full_bdmap_card_posittion);
		Intent intent = getIntent();
		String position_map = intent.getStringExtra(Contant.STUDENT_CARD_POSITION_MAP);
		// The extra has the form "lat,lng", split at the first comma; for example "22.5,114.1"
		// gives lat "22.5" and lng "114.1".
		lat = position_map.substring(0, position_map.indexOf(","));
		lng = position_map.substring(position_map.indexOf(",") + 1, position_map.length());
		Log.e("lake", "full map onCreate: lat=" + lat + "lng=" + lng);
		String name = intent.getStringExtra(Contant.STUDENT_CARD_POSITION_MAP_NAME);
		String id = intent.getStringExtra(Contant.STUDENT_CARD_POSITION_MAP_ID);
		String cardid = intent.getStringExtra(Contant.STUDENT_CARD_POSITION_MAP_CARDID);
		String plate = intent.getStringExtra(Contant.STUDENT_CARD_POSITION_MAP_PLATE);
		// This local int shadows the String field: 0 maps to the off-car text, 1 to the on-car
		// text, and any other value leaves the field "". The marker listener reads the field.
		int status = intent.getIntExtra(Contant.STUDENT_CARD_POSITION_MAP_STATUS, 0);
		String time = intent.getStringExtra(Contant.STUDENT_CARD_POSITION_MAP_TIME);
		if (status == 0) this.status = getString(R.string.card_off_car);
		else if (status == 1) this.status = getString(R.string.card_on_car);
		mMapView = findViewById(R.id.full_bmap_view);
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		mBaiduMap.getUiSettings().setCompassEnabled(false);
		mMapView.showZoomControls(false);
		mBaiduMap.setOnMarkerClickListener(marker -> {
			View infoview = getLayoutInflater().inflate(R.layout.full_map_infowindow_info, null);
			TextView etName = infoview.findViewById(R.id.full_info_window_name);
			TextView etId = infoview.findViewById(R.id.full_info_window_id);
			TextView etCardid = infoview.findViewById(R.id.full_info_window_cardid);
			TextView etPlate = infoview.findViewById(R.id.full_info_window_plate);
			TextView etStatus = infoview.findViewById(R.id.full_info_window_status);
			TextView etTime = infoview.findViewById(R.id.full_info_window_time);
			etName.setText(name);
			etId.setText(id);
			etCardid.setText(cardid);
			etPlate.setText(plate);
			etStatus.setText(FullBDMapCardPosittionActivity.this.status);
			etTime.setText(time);
			// The window sits at a vertical offset of -110 from the marker position, and returning
			// true consumes the click.
			InfoWindow infoWindow = new InfoWindow(infoview, marker.getPosition(), -110);
			mBaiduMap.showInfoWindow(infoWindow);
			mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(marker.getPosition(), 15));
			return true;
		});
		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				mBaiduMap.hideInfoWindow();
			}

			@Override
			public boolean onMapPoiClick(MapPoi mapPoi) {
				// Returning false leaves point-of-interest taps unhandled.
				return false;
			}
		});
		if (mBaiduMap != null) {
			// Both strings must parse as decimal numbers, or Double.valueOf throws.
			LatLng latLng = new LatLng(Double.valueOf(lat), Double.valueOf(lng));
			// mMarker is still null during onCreate, so the marker is added and the camera
			// animates to it at zoom 15.
			if (mMarker == null) {
				BitmapDescriptor spot = BitmapDescriptorFactory.fromResource(R.mipmap.coord);
				mMarker = (Marker) mBaiduMap.addOverlay(new MarkerOptions().icon(spot).position(latLng).title("Card Location"));
				mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(latLng, 15));
			} else {
				mMarker.setPosition(latLng);
			}
		}
		mBtnLocation = findViewById(R.id.full_bmap_location);

		findViewById(R.id.full_bmap_card_back).setOnClickListener(v -> {
			finish();
			// Fades out instead of using the default closing transition.
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		});

		mBtnLocation.setOnClickListener(v -> {
			if (mBaiduMap != null && mMarker != null) {
				// Re-centres at the same zoom 15 used when the marker was placed.
				mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(mMarker.getPosition(), 15));
			}
		});
	}

	// The map view gets the activity's resume, pause and destroy, so its map is paused and freed with the screen.
	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
	}
}
