/*
 * Finds the international dialing code for a location in the background, using Google reverse
 * geocoding, and shows it in a TextView. The country's short name from the first result is matched
 * against country codes in an English country list from assets, and "+86" stays whenever any step
 * fails or nothing matches.
 */
package com.pridelix.schoolbus.asynctask;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pridelix.schoolbus.BaseActivity;
import com.pridelix.schoolbus.common.Contant;
import com.pridelix.schoolbus.entity.CountryCodeEntity;
import com.pridelix.schoolbus.entity.GcodeingEntity;
import com.pridelix.schoolbus.http.HttpClient;
import com.pridelix.schoolbus.utils.AssetsUtil;

public class GoogleGeocodingAsyncTask extends AsyncTask<Void, Void, String> {
	TextView mTextView;
	Location location;
	BaseActivity mBaseAct;
	String country = "CN";
	String phoneCode = "+86";
	boolean isShowCountry;
	public GoogleGeocodingAsyncTask(TextView textView, Location loc, BaseActivity activity,boolean isShowCon) {
		mTextView = textView;
		location = loc;
		mBaseAct = activity;
		isShowCountry=isShowCon;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(Contant.GEOCODING_GOOGLE + "/maps/api/geocode/json?latlng=")
				.append(location.getLatitude()).append(",")
				.append(location.getLongitude())
				.append("&key=YOUR_GOOGLE_API_KEY");
			String result = new HttpClient(sb.toString(), null, HttpClient.HTTP_TYPE.GET).postHandler();
			Gson gson = new Gson();
			GcodeingEntity geocodingEntity = gson.fromJson(result, GcodeingEntity.class);
			// Only the first result is examined; an empty results list makes get(0) throw, which
			// the catch turns into the default "+86". The first component whose types include
			// "country" supplies the short name.
			for (int m=0;m<geocodingEntity.getResults().get(0).getAddress_components().size();m++){
				GcodeingEntity.ResultsBean.AddressComponentsBean addressComponentsBean=geocodingEntity.getResults().get(0).getAddress_components().get(m);
				if (addressComponentsBean.getTypes().contains("country")){
					country=addressComponentsBean.getShort_name();
					Log.e("lake","country="+country);
					break;
				}
			}

			CountryCodeEntity codeEntity=new Gson().fromJson(AssetsUtil.getJson("englishCountryJson.json",mBaseAct),  CountryCodeEntity.class);
			for (int index=0;index<codeEntity.getData().size();index++) {
				// Exact, case-sensitive match on the code; with no match phoneCode stays "+86"
				// even though country has changed.
				if (codeEntity.getData().get(index).getCountryCode().equals(country)) {
					if (isShowCountry){
						// For country "GB" with phone code 44 this gives "GB +44", and "+44" when
						// the country is not shown.
						phoneCode = country + " +" + codeEntity.getData().get(index).getPhoneCode();
					}else{
						phoneCode = "+" + codeEntity.getData().get(index).getPhoneCode();
					}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return phoneCode;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		Log.e("lake", "onPostExecute: phoneCode" + phoneCode);
		// Runs on the UI thread and shows the code returned by doInBackground.
		mTextView.setText(result);
	}

}
