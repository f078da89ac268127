/*
 * Mutable holder for one card alarm: time, device id and a DataBean with card id, coordinates and
 * three status codes, filled field by field through setters. The fields a, studentStatus and
 * busKeyStatus have setters but no getters, so they are stored yet cannot be read from outside the
 * class.
 */
package com.pridelix.schoolbus.entity;

/**
 * A card swipe alarm pushed by the GPS server (cmd 5), filled by CardFragment.parseAlarmInfo.
 */
public class CardAlarmInfoEntity {

    private String time;
    private String a;
    private String devID;
    private DataBean dataBean;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setA(String a) {
        this.a = a;
    }

    public String getDevID() {
        return devID;
    }

    public void setDevID(String devID) {
        this.devID = devID;
    }

    public DataBean getDataBean() {
        return dataBean;
    }

    public void setDataBean(DataBean dataBean) {
        this.dataBean = dataBean;
    }

    public static class DataBean {
        private String cardid;
        /**
         * Longitude and latitude are kept as strings, so callers parse them before using them as
         * numbers.
         */
        private String lng;
        private String lat;
        /**
         * Status fields are plain ints and read 0 until set.
         */
        private int cardStatus;
        private int studentStatus;
        private int busKeyStatus;

        /**
         * The empty constructor lets a bean be created first and then filled through its setters.
         */
        public DataBean() {
        }

        public String getCardid() {
            return cardid;
        }

        public void setCardid(String cardid) {
            this.cardid = cardid;
        }

        public String getLng() {
            return lng;
        }

        public void setLng(String lng) {
            this.lng = lng;
        }

        public String getLat() {
            return lat;
        }

        public void setLat(String lat) {
            this.lat = lat;
        }

        public int getCardStatus() {
            return cardStatus;
        }

        public void setCardStatus(int cardStatus) {
            this.cardStatus = cardStatus;
        }

        public void setStudentStatus(int studentStatus) {
            this.studentStatus = studentStatus;
        }

        public void setBusKeyStatus(int busKeyStatus) {
            this.busKeyStatus = busKeyStatus;
        }
    }
}
