package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl. The emulator has no backlight, so setLights
 * changes nothing.
 */
public class DeviceControl {

    public static void setLights(int num, int level) {
    }
}
