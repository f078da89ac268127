/*
 * Holds a country list, each DataBean with a country code, name and phone code.
 * CountryCodeTreeHelper sorts this list in place and inserts header rows whose countryCode is "-1"
 * and countryName a single letter, so code walking getData() after sorting meets both kinds of
 * row.
 */
package com.pridelix.schoolbus.entity;

import java.util.List;

/**
 * Country list of the assets englishCountryJson.json and chineseCountryJson.json.
 */
public class CountryCodeEntity {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String countryCode;
        private String countryName;
        private String phoneCode;

        public String getCountryCode() {
            return countryCode;
        }

        public void setCountryCode(String countryCode) {
            this.countryCode = countryCode;
        }

        public String getCountryName() {
            return countryName;
        }

        public void setCountryName(String countryName) {
            this.countryName = countryName;
        }

        public String getPhoneCode() {
            return phoneCode;
        }

        public void setPhoneCode(String phoneCode) {
            this.phoneCode = phoneCode;
        }
    }
}
