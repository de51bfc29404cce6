/*
 * Shows a map centred on the device's position, with a marker for that position and one for the
 * client when the current order has coordinates, plus an order panel managed by OrderView.
 * Location fixes from the location service update the stored latitude, longitude, address and city
 * code, re-centre the camera and send the position to the server on a background task. Local
 * broadcasts hand new or changed orders to OrderView, whose hide path calls back into moveCamera,
 * so both classes share the order held by OrderView. Markers are rebuilt after every camera move
 * finishes, because rebuilding clears the whole map first.
 */
package cn.com.belvetor.engineer.ui.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.belvetor.engineer.R;
import cn.com.belvetor.engineer.api.ApiException;
import cn.com.belvetor.engineer.api.UserApi;
import cn.com.belvetor.engineer.model.OrderEntity;
import cn.com.belvetor.engineer.utils.MapHelper;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;

/**
 * 主地图Fragment
 */
public class MapFragment extends Fragment {

    private AMap aMap;
    private MapView mapView;
    private LayoutInflater layoutInflater;

    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver localBroadcastReceiver;

    /**
     * Address text and city code of the last fix; a fix fills them, and onMapLoaded fills them
     * from MapHelper's saved values.
     */
    private String location;
    private String cityCode;
    /**
     * Both stay 0 until a fix arrives; initCurrentLatLng treats the pair 0,0 as unset and
     * substitutes fixed fallback coordinates.
     */
    private double currentLng;
    private double currentLat;

    private TextView text_location;

    /**
     * Non-null only while location updates are requested; activate creates it and deactivate
     * destroys it and sets it back to null.
     */
    private LocationManagerProxy locationManagerProxy;

    // region 生命周期
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutInflater = LayoutInflater.from(getActivity());
        // Registered here and removed in onDestroy, so the receiver lives as long as the fragment,
        // not just its view.
        registerLocalBroadcast();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_map, container, false);
        mapView = (MapView) view.findViewById(R.id.map);
        // MapView needs the fragment's lifecycle calls forwarded to it; the saved state lets the
        // map restore itself.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();

        text_location = (TextView) view.findViewById(R.id.text_location);
        initResetPositionButton(view);

        // OrderView inflates its layout into this container, and hide() already calls moveCamera,
        // before initAMap runs in onViewCreated.
        orderView = new OrderView((ViewGroup) view.findViewById(R.id.ll_engineer_order), getActivity(), this);
        orderView.hide();
        return view;
    }

    private void initResetPositionButton(View rootView) {
        rootView.findViewById(R.id.image_reset_position).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveCameraToMyPosition();
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so aMap is already set when listeners and the location source
        // are attached.
        initAMap();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        // Stops location updates; deactivate nulls the proxy, so a later activate requests updates
        // again.
        locationSource.deactivate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        unregisterLocalBroadcast();
    }
    // endregion

    // region 相机
    private void moveCameraToMyPosition() {
        // Only moves the camera; markers are redrawn by onCameraChangeFinish once the move ends.
        initCurrentLatLng();
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLat, currentLng), MapHelper.DEFAULT_LEVEL));
    }

    /**
     * 移动聚焦点
     */
    public void moveCamera() {
        initCurrentLatLng();
        LatLng current = new LatLng(currentLat, currentLng);
        // The position and address are stored on every camera move, so onMapLoaded can restore
        // them next time before a fresh fix arrives; a move with no address yet keeps the saved one.
        MapHelper.keepRecentPosition(getActivity().getApplicationContext(), current);
        // An empty address is not saved, so a move before any address is known keeps the
        // previously stored one.
        if (!TextUtils.isEmpty(location)) {
            MapHelper.keepRecentLocation(getActivity().getApplicationContext(), location, cityCode);
        }
        OrderEntity order = orderView.getOrder();
        // An order counts as placed only when both coordinates are non-zero; then the camera fits
        // both points, padded by spacing_normal pixels, otherwise it zooms to the current point at
        // the default level.
        if (order != null && order.lat != 0 && order.lng != 0) {
            LatLng latLng = new LatLng(order.getLat(), order.getLng());
            aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds.Builder().include(current).include(latLng).build(),
                    getActivity().getResources().getDimensionPixelOffset(R.dimen.spacing_normal)));
        } else {
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(current, MapHelper.DEFAULT_LEVEL));
        }
        // Called after the camera move so the rebuilt markers use the same coordinates and order.
        resetMarker();
    }

    private void resetMarker() {
        if (!TextUtils.isEmpty(location)) {
            text_location.setText(location);
        }
        // Clearing first keeps the two markers from piling up on repeated moves; the client marker
        // is skipped when there is no placed order.
        clearMapElements();
        addMyPositionMarker();
        addClientMarker();
    }

    private void initCurrentLatLng() {
        // Fallback applies only while both values are 0, so a real fix is never overwritten.
        if (currentLat == 0 && currentLng == 0) {
            currentLat = 30.65746623;
            currentLng = 104.06589031;
        }
    }

    private void clearMapElements() {
        aMap.clear();
        // After clearing, the map's last known location is pushed back to the listener from
        // activate, so the my-location display is updated again.
        if (aMap.getMyLocation() != null) {
            onLocationChangedListener.onLocationChanged(aMap.getMyLocation());
        }
    }

    private Marker addClientMarker() {
        OrderEntity order = orderView.getOrder();
        if (order != null && order.lat != 0 && order.lng != 0) {
            LatLng latLng = new LatLng(order.getLat(), order.getLng());
            // Anchor (0.5, 1) puts the bottom centre of the icon on the point.
            return aMap.addMarker(new MarkerOptions().anchor(0.5f, 1).position(latLng).icon(BitmapDescriptorFactory.fromView(buildMarkerView(R.drawable.ic_destination))).draggable(false));
        }
        return null;
    }

    private Marker addMyPositionMarker() {
        initCurrentLatLng();
        return aMap.addMarker(new MarkerOptions().anchor(0.5f, 1).position(new LatLng(currentLat, currentLng)).icon(BitmapDescriptorFactory.fromView(buildMarkerView(R.drawable.ic_my_location))).draggable(false));
    }

    private View buildMarkerView(int markerIconRes) {
        // Inflated with mapView as parent so layout params resolve, but not attached; fromView
        // turns it into a bitmap.
        View markerView = layoutInflater.inflate(R.layout.widget_report_marker, mapView, false);
        View content = markerView.findViewById(R.id.ll_marker_content);
        // The content area is hidden so the marker shows only the icon.
        content.setVisibility(View.GONE);
        ImageView image_marker_icon = (ImageView) markerView.findViewById(R.id.image_marker_icon);
        image_marker_icon.setImageResource(markerIconRes);
        return markerView;
    }
    // endregion

    private OrderView orderView;

    private void orderCome(OrderEntity orderEntity) {
        // The order is set before moveCamera because moveCamera and addClientMarker read it back
        // from orderView.
        orderView.setOrderData(orderEntity);
        moveCamera();
    }

    private void registerLocalBroadcast() {
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.com.belvetor.engineer.action.load_new_active_order");
        filter.addAction("cn.com.belvetor.engineer.action.the_order_state_change");
        filter.addAction("cn.com.belvetor.engineer.action.hide_order_view");
        localBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    // Both actions carry the order in the same extra; a missing extra reaches
                    // setOrderData as null, which hides the panel.
                    case "cn.com.belvetor.engineer.action.load_new_active_order":
                    case "cn.com.belvetor.engineer.action.the_order_state_change":
                        OrderEntity orderEntity = intent.getParcelableExtra("cn.com.belvetor.engineer.extra.order");
                        orderCome(orderEntity);
                        break;
                    case "cn.com.belvetor.engineer.action.hide_order_view":
                        orderView.hide();
                        break;
                }
            }
        };
        localBroadcastManager.registerReceiver(localBroadcastReceiver, filter);
    }

    private void unregisterLocalBroadcast() {
        // The null check makes a second call do nothing, since the manager is cleared afterwards.
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(localBroadcastReceiver);
        }
        localBroadcastManager = null;
    }

    private void initAMap() {
        initAMapMyLocationStyle();
        initAMapUI();
        initAMapMyLocationType();
        initAMapListener();
    }

    private void initAMapListener() {
        aMap.setOnMapLoadedListener(onMapLoadedListener);
        aMap.setOnMarkerClickListener(onMarkerClickListener);
        aMap.setOnCameraChangeListener(onCameraChangeListener);
    }

    private void initAMapMyLocationType() {
        // With this source set, enabling my-location makes the map call activate, which starts
        // location requests.
        aMap.setLocationSource(locationSource);
        aMap.setMyLocationEnabled(true);
    }

    private void initAMapMyLocationStyle() {
    }

    private void initAMapUI() {
        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setScaleControlsEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setZoomGesturesEnabled(true);
        // The built-in button is off; image_reset_position does the re-centring instead.
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setAllGesturesEnabled(true);
    }


    // region Listener

    private LocationSource.OnLocationChangedListener onLocationChangedListener;
    private AMap.OnMapLoadedListener onMapLoadedListener = new AMap.OnMapLoadedListener() {
        @Override
        public void onMapLoaded() {
            // Only the saved address and city code are read back; the camera uses the current
            // coordinates or the fallback pair.
            location = MapHelper.readRecentLocation(getActivity().getApplicationContext());
            cityCode = MapHelper.readRecentCityCode(getActivity().getApplicationContext());
            //location 位置的信息,cityCode 地址编码
            moveCamera();
        }
    };
    /**
     * 3 × 60 × 1000 = 180000 ms, three minutes, passed as the request interval.
     */
    private static final int FREQUENCY_LOCATION = 3 * 60 * 1000;

    private AMapLocationListener aMapLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            if (aMapLocation != null) {
                // Fields are updated before moveCamera so the camera, saved values, markers and
                // upload all see the new fix.
                currentLat = aMapLocation.getLatitude();
                currentLng = aMapLocation.getLongitude();
                location = aMapLocation.getAddress();
                cityCode = aMapLocation.getCityCode();
                moveCamera();
                new UpdateMyPositionTask().execute();
            }
        }

        @Override
        public void onLocationChanged(Location location) {
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }
    };

    private LocationSource locationSource = new LocationSource() {

        @Override
        public void activate(OnLocationChangedListener onLocationChangedListener) {
            // Kept so clearMapElements can re-feed the location after aMap.clear().
            MapFragment.this.onLocationChangedListener = onLocationChangedListener;
            // The null check stops a second request while updates are already running.
            if (locationManagerProxy == null) {
                locationManagerProxy = LocationManagerProxy.getInstance(getActivity());
                // 参数：定位provider，时间间隔（毫秒），距离间隔（米），定位监听者
                locationManagerProxy.requestLocationData("lbs", FREQUENCY_LOCATION, 10, aMapLocationListener);
            }
        }

        @Override
        public void deactivate() {
            if (locationManagerProxy != null) {
                locationManagerProxy.removeUpdates(aMapLocationListener);
                locationManagerProxy.destroy();
            }
            locationManagerProxy = null;
        }
    };

    private AMap.OnMarkerClickListener onMarkerClickListener = new AMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            // Returning true consumes the click, so no info window opens.
            return true;//返回true 不显示弹框
        }
    };
    private AMap.OnCameraChangeListener onCameraChangeListener = new AMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
        }

        @Override
        public void onCameraChangeFinish(CameraPosition cameraPosition) {
            // Every finished move rebuilds the markers; moveCamera also calls resetMarker itself.
            resetMarker();
        }
    };
    // endregion

    private class UpdateMyPositionTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Failures are only logged; there is no retry and the result is ignored.
                UserApi.getInstance(getActivity()).updateMyPosition(currentLat, currentLng);
            } catch (ApiException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
