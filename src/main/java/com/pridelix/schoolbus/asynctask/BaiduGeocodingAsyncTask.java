/*
 * Finds the international dialing code for a location in the background and shows it in a
 * TextView. doInBackground asks the Baidu reverse geocoder for the country name and matches it
 * against a Chinese-language country list read from assets. For non-Chinese device languages it
 * swaps in the English name found by shared country code. onPostExecute then puts the returned
 * string on screen on the UI thread, and the field defaults are what is shown whenever the
 * request, parsing or lookup fails or finds no match.
 */
package com.pridelix.schoolbus.asynctask;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pridelix.schoolbus.BaseActivity;
import com.pridelix.schoolbus.common.Contant;
import com.pridelix.schoolbus.entity.BDGeocodingEntity;
import com.pridelix.schoolbus.entity.CountryCodeEntity;
import com.pridelix.schoolbus.http.HttpClient;
import com.pridelix.schoolbus.utils.AssetsUtil;

import java.util.Locale;

@SuppressWarnings("deprecation")
public class BaiduGeocodingAsyncTask extends AsyncTask<Void, Void, String> {
	TextView mTextView;
	Location location;
	BaseActivity mBaseAct;
	/**
	 * Defaults returned as they are unless doInBackground finds a matching country entry.
	 */
	String country = "CN";
	String phoneCode = "+86";
	boolean isShowCountry = false;
	public BaiduGeocodingAsyncTask(TextView textView, Location loc, BaseActivity activity, boolean isShowCon) {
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
			sb.append(
					Contant.GEOCODING_BAIDU + "/geocoder/v2/?callback=renderReverse&location=")
					.append(location.getLatitude()).append(",")
					.append(location.getLongitude())
					.append("&output=json&pois=0&ak=YOUR_BAIDU_AK&mcode=YOUR_SHA1_FINGERPRINT;com.pridelix.schoolbus");
			String result = new HttpClient(sb.toString(), null, HttpClient.HTTP_TYPE.GET).postHandler();
			// The reply arrives wrapped in a callback; dropping the prefix and every closing
			// parenthesis leaves a bare JSON object for Gson.
			result = result.replace("renderReverse&&renderReverse(", "").replace(")", "");
			Log.e("lake", "doInBackground: result=" + result);
			Gson gson = new Gson();
			BDGeocodingEntity bdGeocodingEntity = gson.fromJson(result, BDGeocodingEntity.class);
			country = bdGeocodingEntity.getResult().getAddressComponent().getCountry();
			String locale=Locale.getDefault().getLanguage();
			Log.e("lake", "doInBackground: locale="+locale);
			Log.e("lake", "doInBackground: country=" + country);
			Gson gs = new Gson();
			CountryCodeEntity codeEntity=gs.fromJson(AssetsUtil.getJson("chineseCountryJson.json",mBaseAct),  CountryCodeEntity.class);
			for (int index=0;index<codeEntity.getData().size();index++) {
				if (codeEntity.getData().get(index).getCountryName().equals(country)) {
					// Only the language code is compared, so every zh locale keeps the Chinese
					// name; for other languages, if no English entry shares the country code, the
					// Chinese name stays.
					if (!locale.equals("zh")){
						Log.e("lake", "doInBackground: "+locale);
						CountryCodeEntity englishCountryCodeEntity=gs.fromJson(AssetsUtil.getJson("englishCountryJson.json",mBaseAct),  CountryCodeEntity.class);
						for (int count=0;count<englishCountryCodeEntity.getData().size();count++) {
							//根据国家代码查找英文国家名
							if (codeEntity.getData().get(index).getCountryCode().equals(englishCountryCodeEntity.getData().get(count).getCountryCode())){
								country=englishCountryCodeEntity.getData().get(count).getCountryName();
								Log.e("lake", "doInBackground: country="+country);
								break;
							}
						}
					}
					// With phone code 44, this gives the country name followed by " +44" when the
					// country is shown, and just "+44" otherwise.
					if (isShowCountry){
						phoneCode = country + " +" + codeEntity.getData().get(index).getPhoneCode();
					}else{
						phoneCode = "+" + codeEntity.getData().get(index).getPhoneCode();
					}
					break;
				}
			}
		} catch (Exception e) {
			// Any failure in the request, parsing or asset reads lands here, and the method
			// returns whatever phoneCode holds, which is "+86" unless a match was already
			// recorded.
			e.printStackTrace();
		}
		return phoneCode;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		Log.e("lake", "onPostExecute: phoneCode" + phoneCode);
		// Runs on the UI thread after doInBackground returns and shows its result.
		mTextView.setText(result);
	}

}
