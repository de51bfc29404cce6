/*
 * Checks the map on the main screen: the panel for the engineer's active order, its marker and
 * call button, the camera following location fixes, and how the panel reacts to order state
 * changes. Each test signs in and sets up MainActivity through openMain(), which stores the
 * activity in the main field that view(), text() and map() read. openMain must therefore run
 * before those helpers. Order states are changed on the server with stub.setOrderState, and the
 * screen is made to reload either by a local broadcast or by a pause and resume of the controller.
 */
package cn.com.belvetor.engineer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import cn.com.belvetor.engineer.api.OrderApi;
import cn.com.belvetor.engineer.api.UserApi;
import cn.com.belvetor.engineer.model.WorkState;
import cn.com.belvetor.engineer.ui.main.MainActivity;
import cn.com.belvetor.engineer.ui.order.MyOrderDetailActivity;
import cn.com.belvetor.engineer.utils.MapHelper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.google.gson.JsonObject;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MapTest extends AppTestBase {

    @Override
    protected JsonObject data() {
        // Adds two orders, o1 in state rf and o2 in state ea. The tests expect only o2 to feed the
        // order panel, and only while it is ea or rs.
        JsonObject data = withOrders(super.data(), order("o1", "rf", DateTime.now()), order("o2", "ea", DateTime.now()));
        // No newer version, so no upgrade dialog comes over the call permission dialog.
        data.getAsJsonObject("latestVersion").addProperty("code", 1);
        return data;
    }

    private MainActivity main;

    /**
     * Returns the controller as well, so tests can pause, resume or recreate the activity
     * afterwards.
     */
    private ActivityController<MainActivity> openMain() throws Exception {
        signIn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        return controller;
    }

    private View view(int id) {
        return main.findViewById(id);
    }

    private String text(int id) {
        return text(main, id);
    }

    private AMap map() {
        return ((MapView) view(R.id.map)).getMap();
    }

    /**
     * Scans the markers currently on screen and compares positions with LatLng.equals, so a marker
     * counts only when its position equals the given one.
     */
    private boolean hasMarkerAt(LatLng position) {
        for (Marker marker : map().getMapScreenMarkers()) {
            if (marker.getPosition().equals(position)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void activeOrderShowsOnMapOpensDetailAndCallsClient() throws Exception {
        openMain();
        // The active order arrives asynchronously, and the panel shows once it has loaded.
        waitFor(() -> view(R.id.ll_engineer_order).getVisibility() == View.VISIBLE);
        assertEquals("王女士", text(R.id.text_custom_name));
        assertEquals("天河北路233号", text(R.id.text_custom_address));
        // While the order panel is shown the floating button stays hidden. The order view test
        // sees it return once no order is shown.
        assertEquals(View.GONE, view(R.id.fab).getVisibility());
        // The marker stands at the order's coordinates from the data.
        assertTrue(hasMarkerAt(new LatLng(23.1441, 113.3298)));

        view(R.id.ll_engineer_order).performClick();
        // Clicking the panel opens the order detail for o2, the order in the active state.
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(MyOrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("o2", detail.getStringExtra("orderId"));

        view(R.id.image_custom_phone).performClick();
        // The call button first shows an explanation dialog, posted to the main looper, before any
        // permission is requested.
        ShadowLooper.idleMainLooper();
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("您需要授权允许拨打电话", ask.getContentView().getText().toString());
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming the dialog requests CALL_PHONE. Robolectric records the request and queues
        // the system permission activity.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Granting the permission on the shadow does not call back the activity, so the result is
        // delivered by hand with the recorded request code. Only then is the ACTION_CALL intent
        // started with the client's number.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13712345678", call.getDataString());
    }

    @Test
    @Config(shadows = MapTest.PlaceGeocoder.class)
    public void eachFixMovesCameraShowsAddressIsKeptAndSent() throws Exception {
        stub.setOrderState("o2", "oc");  // no destination, so the camera centres on the fix
        openMain();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(23.1291);
        fix.setLongitude(113.2644);
        fix.setTime(System.currentTimeMillis());
        // A GPS fix at 23.1291, 113.2644 is pushed through the shadow LocationManager. Idling the
        // main looper lets the app's location listener handle it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();

        LatLng target = map().getCameraPosition().target;
        // Compared within 1e-4 degrees, since the camera target comes back from the map as
        // doubles.
        assertEquals(23.1291, target.latitude, 1e-4);
        assertEquals(113.2644, target.longitude, 1e-4);
        assertTrue(hasMarkerAt(new LatLng(23.1291, 113.2644)));
        // The address line comes from PlaceGeocoder, installed for this test through @Config.
        assertEquals("广州市越秀区中山五路", text(R.id.text_location));
        // MapHelper keeps the last position and address, so both can be read back through the
        // application context alone.
        LatLng kept = MapHelper.readRecentPosition(app);
        assertEquals(23.1291, kept.latitude, 1e-4);
        assertEquals(113.2644, kept.longitude, 1e-4);
        assertEquals("广州市越秀区中山五路", MapHelper.readRecentLocation(app));
        // Calls toggleWorkState on every poll until the stored WorkState carries the fix's
        // coordinates as strings, which shows that the kept position goes out with the work state
        // request.
        waitFor(() -> {
            UserApi.getInstance(app).toggleWorkState();
            return "23.1291".equals(WorkState.read(app).getLat()) && "113.2644".equals(WorkState.read(app).getLng());
        });

        // The user pans away, then recentres.
        map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(23.0, 113.0), 12));
        // The reset button brings the camera back to the last fix, not to where the user panned.
        view(R.id.image_reset_position).performClick();
        target = map().getCameraPosition().target;
        assertEquals(23.1291, target.latitude, 1e-4);
        assertEquals(113.2644, target.longitude, 1e-4);
    }

    @Test
    public void orderViewShowsOnlyAssignedOrRepairingOrders() throws Exception {
        // Starts with o2 in rs, a state the panel also shows.
        stub.setOrderState("o2", "rs");
        ActivityController<MainActivity> controller = openMain();
        final View panel = view(R.id.ll_engineer_order);
        waitFor(() -> panel.getVisibility() == View.VISIBLE);

        // OrderService announces the order's change to completed.
        stub.setOrderState("o2", "oc");
        // Uses the action and extra of the app's order state broadcast. The extra carries the
        // order as freshly read from the server, now completed.
        Intent change = new Intent("cn.com.belvetor.engineer.action.the_order_state_change");
        change.putExtra("cn.com.belvetor.engineer.extra.order", OrderApi.getInstance(app).getOrderDetail("o2"));
        LocalBroadcastManager.getInstance(main).sendBroadcast(change);
        ShadowLooper.idleMainLooper();
        // A completed order hides the panel as soon as the broadcast is handled.
        assertEquals(View.GONE, panel.getVisibility());

        stub.setOrderState("o2", "ea");
        // Pausing and resuming makes the screen reload its orders from the server.
        controller.pause().resume();
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        stub.setOrderState("o2", "wp");
        controller.pause().resume();
        waitFor(() -> panel.getVisibility() == View.GONE);
        // With no order shown, the floating button is visible again.
        assertEquals(View.VISIBLE, view(R.id.fab).getVisibility());
        panel.performClick();
        // A hidden panel opens no detail when clicked.
        assertNull(shadowOf(main).getNextStartedActivity());

        stub.setOrderState("o2", "ea");
        controller.pause().resume();
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        // The last order is finished: no active order is left.
        stub.setOrderState("o1", "oc");
        stub.setOrderState("o2", "oc");
        controller.pause().resume();
        // Both orders are completed, so the panel hides and the floating button shows.
        waitFor(() -> panel.getVisibility() == View.GONE && view(R.id.fab).getVisibility() == View.VISIBLE);
    }

    @Test
    public void recreationKeepsOneMap() throws Exception {
        // Recreating the activity must not add a second map view to main_frame, so the test
        // expects a single child.
        main = openMain().recreate().get();
        assertEquals(1, ((ViewGroup) view(R.id.main_frame)).getChildCount());
    }

    /**
     * The phone's geocoder, with an answer for every fix.
     */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        /**
         * Reporting the geocoder as present lets the app use it at all.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.CHINA);
            address.setAddressLine(0, "广州市越秀区中山五路");
            address.setPostalCode("020");
            return Collections.singletonList(address);
        }
    }
}
