/*
 * Maps a reverse-geocoding answer: a list of results, each holding address_components, and each
 * component a short_name with its list of types. Any list is null when the answer omits it, so
 * callers check before iterating.
 */
package com.pridelix.schoolbus.entity;

import java.util.List;

/**
 * Google reverse-geocoding answer (geocode/json?latlng=).
 */
public class GcodeingEntity {

    private List<ResultsBean> results;

    public List<ResultsBean> getResults() {
        return results;
    }

    public static class ResultsBean {
        private List<AddressComponentsBean> address_components;

        public List<AddressComponentsBean> getAddress_components() {
            return address_components;
        }

        public static class AddressComponentsBean {
            private String short_name;
            private List<String> types;

            public String getShort_name() {
                return short_name;
            }

            public List<String> getTypes() {
                return types;
            }
        }
    }
}
