/*
 * Location stand-in written for this app (not the location vendor's code): the listener that
 * LocationClient calls on the main thread with each fix.
 */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
