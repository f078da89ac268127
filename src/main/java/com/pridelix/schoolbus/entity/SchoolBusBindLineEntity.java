/*
 * Maps an answer with an errorcode and two lists. bind pairs a vehicle id (vid) with a lineid, and
 * line pairs a lineid with its points string, so joining the two lists on lineid gives each
 * vehicle's points.
 */
package com.pridelix.schoolbus.entity;

import java.util.List;

/**
 * Route lines of the buses (parent/bindline): which line each bus runs and the points of each line.
 */
public class SchoolBusBindLineEntity {

    /**
     * Reads 0 when the answer has no errorcode, since that is the int default.
     */
    private int errorcode;
    private DataBean data;

    public int getErrorcode() {
        return errorcode;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private List<BindBean> bind;
        private List<LineBean> line;

        public List<BindBean> getBind() {
            return bind;
        }

        public List<LineBean> getLine() {
            return line;
        }

        public static class BindBean {
            private String lineid;
            private int vid;

            public String getLineid() {
                return lineid;
            }

            public int getVid() {
                return vid;
            }
        }

        public static class LineBean {
            private String lineid;
            /**
             * Held as one string; this class does not split or parse it.
             */
            private String points;

            public String getLineid() {
                return lineid;
            }

            public String getPoints() {
                return points;
            }
        }
    }
}
