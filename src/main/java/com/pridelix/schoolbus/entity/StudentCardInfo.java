/*
 * Maps a list of card swipe records, one DataBean each, with card id, licence, code, id,
 * coordinates as strings, name, picture URLs, head picture, state, static map and time. DataBean
 * is Serializable, so a record can be put into an Intent or Bundle; the outer class is not. The id
 * and staticmap fields have setters only.
 */
package com.pridelix.schoolbus.entity;

import java.io.Serializable;
import java.util.List;

/**
 * Last card swipe of each child (parent/swipelog/last).
 */
public class StudentCardInfo {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    /**
     * No serialVersionUID is declared, so the serialization id is computed from the class shape,
     * and adding or removing fields changes it.
     */
    public static class DataBean implements Serializable {
        private String cardid;
        private String carlicense;
        private String code;
        private int id;
        private String lat;
        private String lng;
        private String name;
        /**
         * Null when the answer has no pictures. getPic returns the stored list itself, so changes
         * a caller makes show up in the bean.
         */
        private List<String> pic;
        private String head_pic;
        /**
         * An int code that reads 0 until set.
         */
        private int state;
        private String staticmap;
        private String time;

        /**
         * The empty constructor lets a record be built first and then filled through its setters.
         */
        public DataBean() {
        }

        public String getCardid() {
            return cardid;
        }

        public void setCardid(String cardid) {
            this.cardid = cardid;
        }

        public String getCarlicense() {
            return carlicense;
        }

        public void setCarlicense(String carlicense) {
            this.carlicense = carlicense;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getLat() {
            return lat;
        }

        public void setLat(String lat) {
            this.lat = lat;
        }

        public String getLng() {
            return lng;
        }

        public void setLng(String lng) {
            this.lng = lng;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<String> getPic() {
            return pic;
        }

        public void setPic(List<String> pic) {
            this.pic = pic;
        }

        public String getHead_pic() {
            return head_pic;
        }

        public void setHead_pic(String head_pic) {
            this.head_pic = head_pic;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

        public void setStaticmap(String staticmap) {
            this.staticmap = staticmap;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }
    }
}
