/*
 * Location stand-in written for this app (not the location vendor's code): the options the app
 * sets. Only the scan span changes what LocationClient does; the others are accepted and unused.
 */
package com.baidu.location;

public class LocationClientOption {
    public static final int NetWorkFirst = 2;

    private int scanSpan;

    public void setOpenGps(boolean openGps) {
    }

    public void setCoorType(String coorType) {
    }

    public void setPriority(int priority) {
    }

    public void setProdName(String prodName) {
    }

    /**
     * Milliseconds between fixes; 0 (or less) means a single fix after start().
     */
    public void setScanSpan(int scanSpan) {
        // Unlike the real SDK, which fixes once below 1000 ms, any positive span repeats here.
        this.scanSpan = scanSpan;
    }

    int getScanSpan() {
        return scanSpan;
    }
}
