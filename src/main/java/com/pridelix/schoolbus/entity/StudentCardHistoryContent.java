/*
 * Keeps card history entries in one static list shared by the whole process.
 */
package com.pridelix.schoolbus.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Card swipe history entries shown by CardHistoryFragment.
 */
public class StudentCardHistoryContent {

    /**
     * A plain ArrayList with no synchronization; entries stay until the list is cleared.
     */
    public static final List<CardItem> ITEMS = new ArrayList<>();

    public static class CardItem {
        public String time;
        public String car_name;
        public String student;
        public String position;

        public CardItem(String time, String car_name, String student, String position) {
            this.time = time;
            this.car_name = car_name;
            this.student = student;
            this.position = position;
        }
    }
}
