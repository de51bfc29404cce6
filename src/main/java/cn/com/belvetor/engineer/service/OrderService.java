/*
 * Polls the order API in one of two modes that share a single Timer. In active-order mode it
 * fetches the active orders; once one is found it broadcasts it locally and switches to
 * single-order mode. Single-order mode fetches that order's detail while its state is ea or rs,
 * broadcasts when the state changes, and then falls back to active-order mode. Timer ticks only
 * post messages to a Handler made on the main thread, so each poll step and each AsyncTask
 * callback runs there, and isRequesting starts no task while another is pending. Local broadcasts
 * can pause or restart polling, or stop the service.
 */
package cn.com.belvetor.engineer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import cn.com.belvetor.engineer.api.ApiException;
import cn.com.belvetor.engineer.api.OrderApi;
import cn.com.belvetor.engineer.model.OrderEntity;
import cn.com.belvetor.engineer.model.WorkState;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class OrderService extends Service {

    private static final String TAG = "OrderService";
    /**
     * 1000 * 20 = 20 000 ms, so one tick every 20 seconds; startTimer fires the first tick with no
     * delay.
     */
    private final static int FREQUENCY_ACTIVE_ORDERS = 1000 * 20;
    private final static int FREQUENCY_THE_ORDER = 1000 * 20;

    /**
     * The only states single-order polling follows; doLoadTheOrder sends any other state back to
     * active-order polling.
     */
    private final static String ENGINEER_ASSIGNED = "ea";
    private final static String REPAIRING_AT_SITE = "rs";

    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver localBroadcastReceiver;
    /**
     * Shared by both task types. It is set in onPreExecute and cleared in onPostExecute, both on
     * the main thread, so a tick arriving while a request is pending is skipped, not queued.
     */
    private boolean isRequesting = false;

    /**
     * One timer serves both modes; null means nothing is scheduled.
     */
    private Timer timer;
    private MyHandler myHandler;

    /**
     * Set when single-order polling starts and cleared by pauseLoadTheOrder; doLoadTheOrder
     * returns to active-order polling when either field is empty.
     */
    private String orderId;
    private String orderState;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can be started but gives clients no binder.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver must be registered and the handler created before startTimer runs, because
        // the first tick is posted at once and the result handlers check localBroadcastManager.
        registerLocalBroadcast();
        myHandler = new MyHandler(this);
        startLoadActiveOrder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels whichever mode's timer is running before the receiver is removed.
        pauseLoadOrder();
        unregisterLocalBroadcast();
    }

    private void startLoadActiveOrder() {
        // Message 1 makes MyHandler call doLoadActiveOrders on each tick.
        startTimer(1, FREQUENCY_ACTIVE_ORDERS);
    }

    private void startLoadTheOrder() {
        // Message 2 routes ticks to doLoadTheOrder, which needs orderId and orderState set
        // beforehand.
        startTimer(2, FREQUENCY_THE_ORDER);
    }

    private void startLoadTheOrder(OrderEntity order) {
        // The state stored here is what handleTheOrder compares each later fetch against.
        this.orderId = order.getOrderId();
        this.orderState = order.getState();
        startLoadTheOrder();
    }

    /**
     * Does nothing while a timer exists, so switching modes needs pauseLoadOrder first. Otherwise
     * the old timer keeps posting its old message. The TimerTask runs on the Timer's own thread
     * and only posts a message, leaving the work to the handler.
     */
    private void startTimer(final int message, int period) {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Message.obtain(myHandler, message).sendToTarget();
                }
            }, 0L, period);
        }
    }

    private void pauseLoadOrder() {
        if (timer != null) {
            // A cancelled Timer cannot schedule again, so the field is nulled to let startTimer
            // build a new one. orderId and orderState are left untouched here.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Leaves single-order mode by clearing the followed order, cancelling the timer and restarting
     * active-order polling, whose first tick is immediate.
     */
    private void pauseLoadTheOrder() {
        this.orderId = null;
        this.orderState = null;
        pauseLoadOrder();
        startLoadActiveOrder();
    }

    private void doLoadActiveOrders() {
        // WorkState.read is checked on every active-order tick. Once off duty, the service stops
        // itself, and onDestroy then cancels the timer.
        if (WorkState.read(this).isOnDuty()) {
            // A tick that finds a request pending is dropped; the timer tries again 20 s later.
            if (!isRequesting) {
                new LoadActiveOrdersTask().execute();
            }
        } else {
            stopSelf();
        }
    }

    private void handleActiveOrders(List<OrderEntity> activeOrders) {
        // An empty or failed result leaves the active-order timer running for the next tick. A
        // result that comes after onDestroy, which clears localBroadcastManager, is dropped.
        if (localBroadcastManager == null) return;
        // Only an order in ea or rs is followed, the one MainActivity shows: any other state ends
        // its single-order poll at once and would bring the active-order poll straight back.
        OrderEntity order = OrderEntity.firstActive(activeOrders);
        if (order == null) return;
        // The active-order timer must be cancelled here, or startLoadTheOrder's startTimer would
        // find it and never switch to message 2.
        pauseLoadOrder();

        // 信息1，返回界面
        Intent intent = new Intent("cn.com.belvetor.engineer.action.load_new_active_order");
        // putExtra with an object requires OrderEntity to be Parcelable or Serializable.
        intent.putExtra("cn.com.belvetor.engineer.extra.order", order);
        localBroadcastManager.sendBroadcast(intent);

        // 开始轮询
        startLoadTheOrder(order);
    }

    private void doLoadTheOrder() {
        // An empty id or state returns to active-order polling. For example, a
        // start_load_the_order broadcast without extras yields null fields.
        if (TextUtils.isEmpty(orderId) || TextUtils.isEmpty(orderState)) {
            pauseLoadTheOrder();

        } else if (ENGINEER_ASSIGNED.equals(orderState) || REPAIRING_AT_SITE.equals(orderState)) {
            if (!isRequesting) {
                new LoadTheOrderTask().execute(orderId);
            }


        } else {
            // States other than ea and rs are not polled.
            pauseLoadTheOrder();
        }
    }

    /**
     * Example: following an order in ea, a fetch returns rs. Polling goes back to active-order
     * mode, the order is broadcast, and orderState becomes rs.
     */
    private void handleTheOrder(OrderEntity theOrder) {

        // Returns if the fetch failed or the state is unchanged, so the next tick polls again, and
        // if the service was destroyed meanwhile, so no timer is started again.
        if (localBroadcastManager == null || theOrder == null || theOrder.getState().equals(orderState)) return;
        // pauseLoadTheOrder clears orderState, so the new state is written back only after the
        // broadcast.
        pauseLoadTheOrder();

        // 订单状态变了，返回界面
        Intent intent = new Intent("cn.com.belvetor.engineer.action.the_order_state_change");
        intent.putExtra("cn.com.belvetor.engineer.extra.order", theOrder);
        localBroadcastManager.sendBroadcast(intent);

        // 把最新的订单状态也更新一下
        orderState = theOrder.state;
    }

    /**
     * Holds the service through a WeakReference so queued tick messages do not keep it reachable.
     * Message 1 runs the active-order poll, message 2 the single-order poll, and other codes are
     * ignored.
     */
    private static class MyHandler extends Handler {

        private WeakReference<OrderService> orderServiceWeakReference;

        public MyHandler(OrderService orderService) {
            this.orderServiceWeakReference = new WeakReference<>(orderService);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: {
                    orderServiceWeakReference.get().doLoadActiveOrders();
                    break;
                }
                case 2: {
                    orderServiceWeakReference.get().doLoadTheOrder();
                    break;
                }
            }
        }
    }

    /**
     * Fetches active orders off the main thread. An ApiException is logged and yields a null
     * result, which is passed to handleActiveOrders like any other.
     */
    private class LoadActiveOrdersTask extends AsyncTask<Void, Void, List<OrderEntity>> {

        /**
         * Error text written in doInBackground and read in onPostExecute, which runs only after
         * doInBackground has finished.
         */
        private String message;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isRequesting = true;
        }

        @Override
        protected List<OrderEntity> doInBackground(Void... params) {
            List<OrderEntity> activeOrders = null;
            try {
                activeOrders = OrderApi.getInstance(OrderService.this).getActiveOrders();

            } catch (ApiException e) {
                e.printStackTrace();
                message = e.getMessage();
            }
            return activeOrders;
        }

        @Override
        protected void onPostExecute(List<OrderEntity> activeOrders) {
            super.onPostExecute(activeOrders);
            // Cleared before handling, so the next tick can start a request whichever mode
            // handling leaves behind.
            isRequesting = false;

            if (!TextUtils.isEmpty(message)) {
                Log.d(TAG, "LoadActiveOrdersTask error message: " + message);
            }

            handleActiveOrders(activeOrders);

        }
    }

    private class LoadTheOrderTask extends AsyncTask<String, Void, OrderEntity> {

        private String message;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isRequesting = true;
        }

        @Override
        protected OrderEntity doInBackground(String... params) {
            // params[0] is the orderId passed in by doLoadTheOrder.
            String orderId = params[0];
            OrderEntity theOrder = null;
            try {
                theOrder = OrderApi.getInstance(OrderService.this).getOrderDetail(orderId);

            } catch (ApiException e) {
                e.printStackTrace();
                message = e.getMessage();
            }
            return theOrder;
        }

        @Override
        protected void onPostExecute(OrderEntity theOrder) {
            super.onPostExecute(theOrder);
            isRequesting = false;

            if (!TextUtils.isEmpty(message)) {
                Log.d(TAG, "LoadTheOrderTask error message: " + message);
            }

            handleTheOrder(theOrder);
        }
    }

    /**
     * 注册本地广播
     */
    private void registerLocalBroadcast() {
        // Kept in a field that unregisterLocalBroadcast later nulls to mark the service as
        // destroyed.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.com.belvetor.engineer.action.exit_order_service");
        filter.addAction("cn.com.belvetor.engineer.action.pause_load_active_order");
        filter.addAction("cn.com.belvetor.engineer.action.start_load_active_order");
        filter.addAction("cn.com.belvetor.engineer.action.pause_load_the_order");
        filter.addAction("cn.com.belvetor.engineer.action.start_load_the_order");
        localBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Both pause actions only cancel the timer, leaving orderId and orderState as they
                // are. A start action sent while a timer is running changes no schedule.
                switch (action) {
                    case "cn.com.belvetor.engineer.action.pause_load_active_order": {
                        pauseLoadOrder();
                        break;
                    }
                    case "cn.com.belvetor.engineer.action.start_load_active_order": {
                        startLoadActiveOrder();
                        break;
                    }
                    case "cn.com.belvetor.engineer.action.pause_load_the_order": {
                        pauseLoadOrder();
                        break;
                    }
                    case "cn.com.belvetor.engineer.action.start_load_the_order": {
                        // A missing extra gives null, and the next single-order tick then falls
                        // back to active-order polling.
                        orderId = intent.getStringExtra("cn.com.belvetor.engineer.extra.order_id");
                        orderState = intent.getStringExtra("cn.com.belvetor.engineer.extra.order_state");
                        startLoadTheOrder();
                        break;
                    }
                    case "cn.com.belvetor.engineer.action.exit_order_service": {
                        // stopSelf leads to onDestroy, which cancels the timer and unregisters
                        // this receiver.
                        OrderService.this.stopSelf();
                        break;
                    }
                }
            }
        };
        localBroadcastManager.registerReceiver(localBroadcastReceiver, filter);
    }

    /**
     * 注销本地广播
     */
    private void unregisterLocalBroadcast() {
        // Skips the unregister if the manager is already null. Nulling it afterwards makes
        // handleActiveOrders and handleTheOrder drop late results.
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(localBroadcastReceiver);
        }
        localBroadcastManager = null;
    }
}
