/*
 * Mutable holder for one bus on the map: a string ID, a name, int angle and speed, and a Google
 * Maps LatLng position. position is null until setPosition is called.
 */
package com.pridelix.schoolbus.entity;

import com.google.android.gms.maps.model.LatLng;

/**
 * A bus shown on the map: device id, name (plate), heading, speed and position.
 */
public class SchoolBusEntity {

    private String ID;
    private String name;
    /**
     * angle and speed are whole numbers; this class does no unit or range conversion.
     */
    private int angle;
    private int speed;
    private LatLng position;

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAngle() {
        return angle;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }
}
