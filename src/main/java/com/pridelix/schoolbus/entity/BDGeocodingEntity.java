/*
 * Maps the nested result, addressComponent, country path of a reverse-geocoding answer. Any level
 * is null when the answer lacks that object, so callers check each getter before chaining the
 * next.
 */
package com.pridelix.schoolbus.entity;

/**
 * Baidu reverse-geocoding answer (geocoder/v2/?location=), once the renderReverse wrapper is cut.
 */
public class BDGeocodingEntity {

    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {
        private AddressComponentBean addressComponent;

        public AddressComponentBean getAddressComponent() {
            return addressComponent;
        }

        public static class AddressComponentBean {
            private String country;

            public String getCountry() {
                return country;
            }
        }
    }
}
