/*
 * Runs the order-polling service under Robolectric against fixture data that adds order o0 in
 * state rf and order o1 in state ea. A local-broadcast receiver records every announcement from
 * the service. After the first announcement it moves o1 to rs, so each test sees a new-order
 * announcement followed by a state-change announcement. The tests then send the service's own
 * control broadcasts and wait for it to stop itself. The third test checks that a load still
 * running when the service is destroyed announces nothing. Each test must assign service, because
 * destroyService calls destroy on it after every test.
 */
package cn.com.belvetor.engineer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import cn.com.belvetor.engineer.api.UserApi;
import cn.com.belvetor.engineer.model.OrderEntity;
import cn.com.belvetor.engineer.service.OrderService;

import com.google.gson.JsonObject;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrderServiceTest extends AppTestBase {

    /**
     * Prefix shared by every action the service sends or listens for; send() appends only the
     * short name, so send("exit_order_service") broadcasts ACTION + "exit_order_service".
     */
    private static final String ACTION = "cn.com.belvetor.engineer.action.";
    private static final String NEW_ORDER = ACTION + "load_new_active_order";
    private static final String STATE_CHANGE = ACTION + "the_order_state_change";

    /**
     * Intents in the order they arrived. The receiver also reads the size of this list to fire the
     * state change once, and the tests assert on indexes 0 to 2.
     */
    private final List<Intent> announced = new ArrayList<>();
    private ServiceController<OrderService> service;

    /**
     * Both orders get the current time as creation time. assertAnnounced expects every
     * announcement to carry o1, so o0 must never be announced.
     */
    @Override
    protected JsonObject data() {
        return withOrders(super.data(), order("o0", "rf", DateTime.now()), order("o1", "ea", DateTime.now()));
    }

    /**
     * Runs after each test, including the one that already destroyed the service itself.
     */
    @After
    public void destroyService() {
        service.destroy();
    }

    private void listen() {
        IntentFilter filter = new IntentFilter(NEW_ORDER);
        filter.addAction(STATE_CHANGE);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.add(intent);
                // Only the first announcement moves o1 to rs. Later announcements are just
                // recorded, so the order changes state exactly once per test.
                if (announced.size() == 1) {
                    stub.setOrderState("o1", "rs");
                }
            }
        }, filter);
    }

    /**
     * Goes on duty and starts the service, which follows o1 and not the returning o0; the dispatcher moves o1 to rs as soon as the service
     * announces it, which comes before the service's first poll of o1 on the main looper.
     */
    private void startOnDuty() throws Exception {
        // Sign-in and going on duty happen before the service exists, and listen() runs before
        // create(), so the receiver is already registered when the first announcement comes.
        signIn();
        UserApi.getInstance(app).toggleWorkState();
        listen();
        service = Robolectric.buildService(OrderService.class).create();
        // Waiting for at least two leaves room for the third announcement that the second test
        // goes on to expect.
        waitFor(() -> announced.size() >= 2);
        assertAnnounced(0, NEW_ORDER, "ea");
        assertAnnounced(1, STATE_CHANGE, "rs");
    }

    /**
     * Checks the action, then reads the parcelable order extra and requires it to be o1 in the
     * given state.
     */
    private void assertAnnounced(int index, String action, String state) {
        OrderEntity order = announced.get(index).getParcelableExtra("cn.com.belvetor.engineer.extra.order");
        assertEquals(action, announced.get(index).getAction());
        assertEquals("o1", order.orderId);
        assertEquals(state, order.state);
    }

    /**
     * The intent carries no extras; the service reacts to the action alone.
     */
    private void send(String action) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ACTION + action));
    }

    @Test
    public void announcesActiveOrderAndItsStateChangeAndStopsOnExit() throws Exception {
        startOnDuty();
        // isStoppedBySelf becomes true only when the service calls stopSelf itself. Destroying it
        // from outside would not satisfy this wait.
        send("exit_order_service");
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void goesBackToActiveOrdersAfterAStateChangeAndStopsOffDuty() throws Exception {
        startOnDuty();
        // After the state change the service polls active orders again and announces o1 as a new
        // order, now in state rs.
        waitFor(() -> announced.size() == 3);
        assertAnnounced(2, NEW_ORDER, "rs");

        // The second toggle takes the engineer off duty again, undoing the one in startOnDuty.
        UserApi.getInstance(app).toggleWorkState();
        // The next active-order poll would come 20 s later; the service's own broadcasts bring it now.
        send("pause_load_the_order");
        send("start_load_active_order");
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        // The count stays at 3, so the off-duty load that stopped the service announced nothing.
        assertEquals(3, announced.size());
    }

    @Test
    public void aLoadThatEndsAfterTheServiceStopsAnnouncesNothing() throws Exception {
        signIn();
        UserApi.getInstance(app).toggleWorkState();
        listen();
        service = Robolectric.buildService(OrderService.class).create();
        // isRequesting is private, so it is read by reflection. It turns true when a load has
        // started.
        final Field requesting = OrderService.class.getDeclaredField("isRequesting");
        requesting.setAccessible(true);
        // Main-looper tasks run one at a time until the timer's tick starts the load, so the load's
        // result, posted back later, waits in the queue until the service is gone.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs main-looper tasks one at a time and sleeps 20 ms whenever the queue is empty,
        // stopping as soon as the load begins. 500 rounds allow up to about 10 s of sleeping.
        for (int i = 0; i < 500 && !requesting.getBoolean(service.get()); i++) {
            if (looper.isIdle()) {
                Thread.sleep(20);
            } else {
                looper.runOneTask();
            }
        }
        // Fails here if the load never started within the bounded loop.
        assertTrue(requesting.getBoolean(service.get()));
        // The service is destroyed while its request is still outstanding, which is the case under
        // test.
        service.destroy();
        // AsyncTask runs its tasks one after another, so this one ends after the service's load.
        final boolean[] after = {false};
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                after[0] = true;
            }
        }.execute();
        waitFor(() -> after[0]);
        // No announcement at all arrived, not even the first new-order one, because the load that
        // was cut off was the only one.
        assertEquals(0, announced.size());
        // Reads the private timer field by reflection; after destroy it must be null.
        Field timer = OrderService.class.getDeclaredField("timer");
        timer.setAccessible(true);
        assertNull(timer.get(service.get()));
    }
}
