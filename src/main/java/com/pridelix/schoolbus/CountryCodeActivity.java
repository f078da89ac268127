/*
 * Shows a list of countries with their phone codes and returns the one the user taps. The list
 * data comes from a JSON asset chosen by the device language. Gson parses it into
 * CountryCodeEntity, which is handed to CountryCodeAdapter. The adapter also supplies two maps:
 * one from list position to entry for the click handler, and one from letter to list position for
 * the side letter bar.
 */
package com.pridelix.schoolbus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.pridelix.schoolbus.adapter.CountryCodeAdapter;
import com.pridelix.schoolbus.common.Contant;
import com.pridelix.schoolbus.entity.CountryCodeEntity;
import com.pridelix.schoolbus.utils.AssetsUtil;
import com.pridelix.schoolbus.view.WordNavView;

import java.util.Locale;

public class CountryCodeActivity extends AppCompatActivity implements View.OnClickListener, WordNavView.OnTouchingWordChangedListener {

    private ListView mListView;
    private CountryCodeAdapter countryCodeAdapter;
    private ImageView mBtnBack;
    private WordNavView mWordNavView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_code);
        initView();
    }

    private void initView() {
        mListView = findViewById(R.id.country_code_list);
        mBtnBack = findViewById(R.id.country_code_back);
        mWordNavView = findViewById(R.id.wordNavView);
        Gson gson = new Gson();
        // Both asset files go through the same Gson parse into CountryCodeEntity, so they must
        // share one JSON shape.
        String inputMsg = "";
        if (isZh()) {//中文
            inputMsg = AssetsUtil.getJson("chineseCountryJson.json", this);
        } else {
            inputMsg = AssetsUtil.getJson("englishCountryJson.json", this);
        }

        CountryCodeEntity countryCodeEntity = gson.fromJson(inputMsg, CountryCodeEntity.class);

        countryCodeAdapter = new CountryCodeAdapter(this, countryCodeEntity);
        mListView.setAdapter(countryCodeAdapter);

        mBtnBack.setOnClickListener(this);
        // Letters touched on the side bar arrive in onTouchingWordChanged.
        mWordNavView.setOnTouchingWordChangedListener(this);
        mListView.setOnItemClickListener((adapterView, view, i, l) -> {
            // The adapter maps each list position to its entry. Header rows have none, and they
            // cannot be clicked.
            CountryCodeEntity.DataBean obj = countryCodeAdapter.getPositionNameMap().get(i);
            Intent intent = new Intent();
            intent.putExtra(Contant.COUNTRY_CODE, obj.getPhoneCode());
            intent.putExtra(Contant.COUNTRY_NAME,obj.getCountryName());
            // Selection returns RESULT_COUNTRY_CODE, 0, the value of RESULT_CANCELED, and the back
            // button returns -1, the value of RESULT_OK. Callers test these values, not the
            // framework constants' usual meaning.
            setResult(Contant.RESULT_COUNTRY_CODE, intent);
            finish();
        });

    }


    @Override
    public void onClick(View view) {
        // Only the back button is registered with this listener in the code shown, so any other id
        // falls through to default.
        switch (view.getId()) {
            case R.id.country_code_back:
                setResult(-1);
                this.finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onTouchingWordChanged(String key) {
        // Letters with no entry in the map are ignored; the null check also keeps a missing
        // Integer from being unboxed into setSelection(int).
        if (countryCodeAdapter.getPositionMap().get(key) != null) {
            mListView.setSelection(countryCodeAdapter.getPositionMap().get(key));
        }
    }

    /**
     * 是否中文环境
     */
    private boolean isZh() {
        // For locale zh_CN the language is "zh", so endsWith returns true and the Chinese file is
        // loaded; "en" returns false and loads the English file.
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (language.endsWith("zh"))
            return true;
        else
            return false;
    }
}
