/*
 * Keeps one platform listener per AMapLocationListener in a map, so that removeUpdates and destroy
 * can unregister what requestLocationData registered. Since getInstance builds a new proxy on each
 * call, only the instance that registered a listener can remove it. When the Geocoder is absent,
 * finds nothing or throws, the address and city code stay empty.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the old AMap location SDK's LocationManagerProxy, which no registry serves: it hands
 * requests on to the platform LocationManager and passes each fix on as an AMapLocation, with the
 * address and city code (the postal code) from the platform Geocoder where it has an answer.
 */
public class LocationManagerProxy {

    /**
     * The SDK's network provider name (LocationProviderProxy.AMapNetwork); served here by GPS.
     */
    private static final String AMAP_NETWORK = "lbs";

    private final Context context;
    private final LocationManager locationManager;
    private final Map<AMapLocationListener, LocationListener> listeners = new HashMap<>();

    private LocationManagerProxy(Context context) {
        this.context = context.getApplicationContext();
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy(context);
    }

    public void requestLocationData(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
        String platformProvider = AMAP_NETWORK.equals(provider) ? LocationManager.GPS_PROVIDER : provider;
        LocationListener platformListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(toAMapLocation(location));
            }
        };
        listeners.put(listener, platformListener);
        locationManager.requestLocationUpdates(platformProvider, minTime, minDistance, platformListener, Looper.getMainLooper());
    }

    public void removeUpdates(AMapLocationListener listener) {
        LocationListener platformListener = listeners.remove(listener);
        if (platformListener != null) {
            locationManager.removeUpdates(platformListener);
        }
    }

    public void destroy() {
        for (LocationListener platformListener : listeners.values()) {
            locationManager.removeUpdates(platformListener);
        }
        listeners.clear();
    }

    private AMapLocation toAMapLocation(Location location) {
        String address = "";
        String cityCode = "";
        if (Geocoder.isPresent()) {
            try {
                List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address found = addresses.get(0);
                    if (found.getMaxAddressLineIndex() >= 0 && found.getAddressLine(0) != null) {
                        address = found.getAddressLine(0);
                    }
                    if (found.getPostalCode() != null) {
                        cityCode = found.getPostalCode();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return new AMapLocation(location, address, cityCode);
    }
}
