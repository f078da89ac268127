// Stand-in for the school's server and the GPS server: the data file they work on (read with Gson).
package standin;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

class Data {
    Account gps = new Account();
    List<Parent> parents = new ArrayList<>();
    List<Child> children = new ArrayList<>();
    List<Bus> buses = new ArrayList<>();
    List<Line> lines = new ArrayList<>();
    List<Swipe> swipes = new ArrayList<>();
    List<Place> places = new ArrayList<>();

    static class Account {
        String user;
        String password;
    }

    /** A parent on the school's list; no password = not registered yet. */
    static class Parent {
        String ccode;
        String phone;
        String password;
        int push = 1;
        int email;
        int sms;
        List<String> children = new ArrayList<>();
    }

    static class Child {
        String cardid;
        String name;
        String code;
        String image;
        List<String> buses = new ArrayList<>();
    }

    static class Bus {
        String terid;
        int vid;
        String carlicense;
        double lat;
        double lng;
        int course;
        int speed;
        int online = 1;
    }

    static class Line {
        String lineid;
        List<Integer> vids = new ArrayList<>();
        String points;
    }

    /**
     * In time order (a child's last one is its last swipe). state 0 = off the bus, 1 = on; time
     * "HH:mm:ss" (today) or "yyyy-MM-dd HH:mm:ss".
     */
    static class Swipe {
        String card;
        String terid;
        int state;
        String time;
        String lat;
        String lng;
        List<String> pic = new ArrayList<>();
        String head_pic;

        String fullTime() {
            return time.length() <= 8 ? LocalDate.now() + " " + time : time;
        }
    }

    /** country = ISO code as Google gives it, countryCn = the name Baidu gives. */
    static class Place {
        String name;
        double lat;
        double lng;
        String country;
        String countryCn;
    }

    Parent parent(String ccode, String phone) {
        for (Parent p : parents) {
            if (StandInServer.ccode(p.ccode).equals(StandInServer.ccode(ccode)) && p.phone.equals(phone.trim())) {
                return p;
            }
        }
        return null;
    }

    Child child(String cardid) {
        for (Child c : children) {
            if (c.cardid.equals(cardid)) {
                return c;
            }
        }
        return null;
    }

    Bus bus(String terid) {
        for (Bus b : buses) {
            if (b.terid.equals(terid)) {
                return b;
            }
        }
        return null;
    }
}
