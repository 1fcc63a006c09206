/*
 * Stand-in for the phone's com.nokia.mid.ui.DeviceControl, which no registry serves.
 * The vibrator is a device: the stand-in writes one line for each vibration.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void startVibra(int freq, long duration) {
        System.out.println("vibra: frequency " + freq + ", " + duration + " ms");
    }
}
