/*
 * Mutable holder for alarm outputs (relay, lamp, horn) and an oscillation rate. reset restores the
 * field initial values, so a reused instance matches a new one.
 */
package com.zaltavan.wifi;

public class ScaleAlarms {

    public enum Rate {
        Continuous,
        Fastest,
        Fast,
        Normal,
        Slow,
        Slowest
    }

    public boolean Relay = false;
    public boolean Lamp = false;
    public boolean Horn = false;
    public Rate Oscillation = Rate.Continuous;

    /**
     * Resets the alarm to its default values.
     */
    public void reset() {
        Relay = false;
        Lamp = false;
        Horn = false;
        Oscillation = Rate.Continuous;
    }
}
