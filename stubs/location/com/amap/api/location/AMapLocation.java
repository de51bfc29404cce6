package com.amap.api.location;

import android.location.Location;

/**
 * Stand-in for the old AMap location SDK's AMapLocation, which no registry serves: a platform
 * Location fix with the address and city code the platform Geocoder gave for it (empty when it
 * gave none).
 */
public class AMapLocation extends Location {

    private final String address;
    private final String cityCode;

    public AMapLocation(Location location, String address, String cityCode) {
        super(location);
        this.address = address;
        this.cityCode = cityCode;
    }

    public String getAddress() {
        return address;
    }

    public String getCityCode() {
        return cityCode;
    }
}
