/*
 * Holds the parent's children. Each DataBean has a name, card id, code, image, a list of bound
 * buses (BindBean: terid, carlicense, vid) and a checked flag for selection. clone() returns a
 * deep copy, so changing a copy's checked flags or bind lists leaves the original as it was.
 * checked is transient: serialization drops it, but clone keeps it.
 */
package com.pridelix.schoolbus.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Children of the signed-in parent and the buses bound to each (parent/childbind).
 */
public class StudentEntity implements Serializable, Cloneable {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    /**
     * Deep copy: the copy's list, students and bind lists are its own objects.
     */
    @Override
    public StudentEntity clone() throws CloneNotSupportedException {
        // super.clone copies field references only, so data is then replaced with a new list of
        // copied beans. Null entries stay null, and a null data list stays null.
        StudentEntity copy = (StudentEntity) super.clone();
        if (data != null) {
            copy.data = new ArrayList<>();
            for (DataBean dataBean : data) {
                copy.data.add(dataBean == null ? null : dataBean.copy());
            }
        }
        return copy;
    }

    public static class DataBean implements Serializable {
        private String name;
        private String cardid;
        private String code;
        private String image;
        private List<BindBean> bind;
        /**
         * Because the field is transient, a deserialized bean reads false here, while copy()
         * carries the value over.
         */
        private transient boolean checked;

        /**
         * Strings are shared by reference, which is enough because they are immutable. The bind
         * list and each BindBean are new objects, so edits to the copy's binds leave the original
         * untouched.
         */
        DataBean copy() {
            DataBean copy = new DataBean();
            copy.name = name;
            copy.cardid = cardid;
            copy.code = code;
            copy.image = image;
            copy.checked = checked;
            if (bind != null) {
                copy.bind = new ArrayList<>();
                for (BindBean bindBean : bind) {
                    copy.bind.add(bindBean == null ? null : bindBean.copy());
                }
            }
            return copy;
        }

        public String getName() {
            return name;
        }

        public String getCardid() {
            return cardid;
        }

        public String getCode() {
            return code;
        }

        public String getImage() {
            return image;
        }

        public List<BindBean> getBind() {
            return bind;
        }

        /**
         * Stores the given list itself, not a copy.
         */
        public void setBind(List<BindBean> bind) {
            this.bind = bind;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public static class BindBean implements Serializable {
            private String terid;
            private String carlicense;
            private int vid;

            BindBean copy() {
                BindBean copy = new BindBean();
                copy.terid = terid;
                copy.carlicense = carlicense;
                copy.vid = vid;
                return copy;
            }

            public String getTerid() {
                return terid;
            }

            public String getCarlicense() {
                return carlicense;
            }

            public int getVid() {
                return vid;
            }
        }
    }
}
