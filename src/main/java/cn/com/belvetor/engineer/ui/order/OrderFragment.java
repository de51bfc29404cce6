/*
 * Loads orders on a background task and shows them in a pull-to-refresh list. The fragment
 * arguments pick the mode. A section number other than -1 fetches active orders and keeps those
 * whose state matches one filter entry. -1 fetches one month's completed or canceled history
 * orders, and for completed ones a footer shows their summed price and count. loadOrders picks the
 * task and sets isRefreshing; each task's onPostExecute clears it, stops the spinner, and then
 * either toasts the error or hands the list to the adapter. Views are bound in onCreateView, so
 * loadOrders and setMonth need it to have run first.
 */
package cn.com.belvetor.engineer.ui.order;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.belvetor.engineer.R;
import cn.com.belvetor.engineer.api.ApiException;
import cn.com.belvetor.engineer.api.OrderApi;
import cn.com.belvetor.engineer.model.OrderEntity;
import cn.com.belvetor.engineer.model.RepairEntity;
import cn.com.belvetor.engineer.ui.adapter.MyOrderAdapter;
import cn.com.belvetor.engineer.utils.ToastHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a list of orders, either active orders filtered by state or history orders of a month.
 */
public class OrderFragment extends Fragment {
    /**
     * The fragment argument representing the section number for a fragment.
     */
    public static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Argument keys read back in onCreate; only the month-based factory sets the completed flag.
     */
    private static final String ARG_SECTION_MONTH = "section_month";
    private static final String ARG_SECTION_IS_COMPLETED_ORDERS = "is_completed_orders";

    /**
     * -1 selects history mode; any other value is used as an index into
     * MyOrderActivity.ORDER_STATE_FILTER.
     */
    private int sectionNumber = -1;
    private String sectionMonth = null;
    /**
     * Read with a default of true, so a fragment from the section-number factory reports true,
     * though that mode never reads the flag.
     */
    private boolean isCompletedOrders;

    private MyOrderAdapter adapter;
    private View ll_total_price;
    private TextView text_total_price;
    private TextView text_total_amount;

    /**
     * Used only to delay a swipe-triggered reload by 300 ms.
     */
    private Handler handler = new Handler();
    private SwipeRefreshLayout swipe_container;

    public static OrderFragment newInstance(int sectionNumber) {
        OrderFragment fragment = new OrderFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        // A null month here makes onCreate read sectionMonth back as null.
        args.putString(ARG_SECTION_MONTH, null);
        fragment.setArguments(args);
        return fragment;
    }

    public static OrderFragment newInstance(String month, boolean isCompletedOrders) {
        OrderFragment fragment = new OrderFragment();
        Bundle args = new Bundle();
        // Forces history mode, even though a month is given.
        args.putInt(ARG_SECTION_NUMBER, -1);
        args.putString(ARG_SECTION_MONTH, month);
        args.putBoolean(ARG_SECTION_IS_COMPLETED_ORDERS, isCompletedOrders);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Replaces the month and reloads at once with the spinner shown. It uses swipe_container and
     * the footer views, so calling it before onCreateView has bound them would fail.
     */
    public void setMonth(String month) {
        sectionMonth = month;
        swipe_container.setRefreshing(true);
        loadOrders();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
        sectionMonth = getArguments().getString(ARG_SECTION_MONTH);
        isCompletedOrders = getArguments().getBoolean(ARG_SECTION_IS_COMPLETED_ORDERS, true);
        setRetainInstance(false);
    }

    /**
     * Set by loadOrders and cleared by either task's onPostExecute; a swipe while it is true
     * schedules no extra load.
     */
    private boolean isRefreshing = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_order, container, false);

        swipe_container = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipe_container.setColorSchemeColors(getResources().getColor(R.color.theme_accent));
        // Shown straight away because the first load starts at the end of this method.
        swipe_container.setRefreshing(true);
        swipe_container.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!isRefreshing) {
                    // The load starts 300 ms after the swipe; isRefreshing is only set once
                    // loadOrders runs, not when the swipe happens.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadOrders();
                        }
                    }, 300);
                }
            }
        });

        adapter = new MyOrderAdapter(getActivity());
        RecyclerView list = (RecyclerView) rootView.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(adapter);

        ll_total_price = rootView.findViewById(R.id.ll_total_price);
        text_total_price = (TextView) rootView.findViewById(R.id.text_total_price);
        text_total_amount = (TextView) rootView.findViewById(R.id.text_total_amount);

        // First load; it needs the adapter and footer views bound above.
        loadOrders();

        return rootView;
    }

    private void loadOrders() {
        isRefreshing = true;
        if (sectionNumber != -1) {
            ll_total_price.setVisibility(View.GONE);
            new LoadOrdersTask().execute();
        } else {
            // The price and count footer is shown only for completed history orders; active and
            // canceled lists hide it.
            ll_total_price.setVisibility(isCompletedOrders ? View.VISIBLE : View.GONE);
            new LoadHistoryOrdersTask().execute();
        }
    }

    /**
     * Sums each order's repair-item total as computed by RepairEntity; a null or empty list gives
     * 0.0. For example, orders totalling 120.5 and 30 give 150.5.
     */
    private double getTotalPrice(List<OrderEntity> orderEntities) {
        double totalPrice = 0.0;
        if (orderEntities != null && orderEntities.size() > 0) {
            for (OrderEntity order : orderEntities) {
                totalPrice += RepairEntity.getRepairTotalPriceDouble(order.getRepairItems());
            }
        }
        return totalPrice;
    }

    /**
     * Fetches all active orders, then keeps only those in this fragment's state section.
     */
    private class LoadOrdersTask extends AsyncTask<Void, Void, List<OrderEntity>> {
        private String message;

        @Override
        protected List<OrderEntity> doInBackground(Void... params) {
            List<OrderEntity> listResult = null;
            try {
                // Runs off the main thread; getActivity is read here to reach the API.
                List<OrderEntity> orderEntities = OrderApi.getInstance(getActivity()).getActiveOrders();
                // Created only after the fetch succeeds, so an ApiException leaves the result null
                // and sets message instead.
                listResult = new ArrayList<>();
                if (orderEntities != null) {
                    for (OrderEntity orderEntity : orderEntities) {
                        // A state must equal the filter entry at sectionNumber, so section 2 keeps
                        // only orders whose state equals ORDER_STATE_FILTER[2].
                        if (orderEntity.getState().equals(MyOrderActivity.ORDER_STATE_FILTER[sectionNumber])) {
                            listResult.add(orderEntity);
                        }
                    }
                }
            } catch (ApiException e) {
                e.printStackTrace();
                message = e.getMessage();
            }
            return listResult;
        }

        @Override
        protected void onPostExecute(List<OrderEntity> orders) {
            super.onPostExecute(orders);
            isRefreshing = false;
            swipe_container.setRefreshing(false);
            // A non-empty message means the fetch failed, and the adapter keeps its previous list.
            if (!TextUtils.isEmpty(message)) {
                ToastHelper.makeText(getActivity(), message);
            } else {
                adapter.setOrderEntities(orders);
            }
        }
    }

    private class LoadHistoryOrdersTask extends AsyncTask<Void, Void, List<OrderEntity>> {
        private String message;
        /**
         * Computed on the background thread and read in onPostExecute, which runs after
         * doInBackground returns.
         */
        private double totalPrice = 0.0;

        @Override
        protected List<OrderEntity> doInBackground(Void... params) {
            List<OrderEntity> listResult = null;
            try {
                // The flag chooses the completed or canceled endpoint; only completed orders get a
                // total.
                if (isCompletedOrders) {
                    listResult = OrderApi.getInstance(getActivity()).getHistoryCompletedOrders(sectionMonth);
                    if (listResult != null) {
                        totalPrice = getTotalPrice(listResult);
                    }
                } else {
                    listResult = OrderApi.getInstance(getActivity()).getHistoryCanceledOrders(sectionMonth);
                }
            } catch (ApiException e) {
                e.printStackTrace();
                message = e.getMessage();
            }
            return listResult;
        }

        @Override
        protected void onPostExecute(List<OrderEntity> orders) {
            super.onPostExecute(orders);
            isRefreshing = false;
            swipe_container.setRefreshing(false);
            if (!TextUtils.isEmpty(message)) {
                ToastHelper.makeText(getActivity(), message);
            } else {
                if (isCompletedOrders) {
                    // The total is shown with two decimals, so 150.5 shows as 150.50; a null list
                    // counts as 0 orders.
                    text_total_price.setText(String.format("订单总价：%.2f元", totalPrice));
                    text_total_amount.setText(String.format("订单数量：%d单", orders == null ? 0 : orders.size()));
                }
                adapter.setOrderEntities(orders);
            }
        }
    }
}
