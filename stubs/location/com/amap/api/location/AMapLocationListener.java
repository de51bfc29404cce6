package com.amap.api.location;

import android.location.LocationListener;

/**
 * Stand-in for the old AMap location SDK's AMapLocationListener, which no registry serves: a
 * platform LocationListener that also takes each fix as an AMapLocation.
 */
public interface AMapLocationListener extends LocationListener {

    void onLocationChanged(AMapLocation aMapLocation);
}
