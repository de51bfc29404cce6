/*
 * Shows one order: its state, creation time, address, client and repair items with a total.
 * onCreate reads orderId from the launching Intent and starts LoadOrderTask. That task fetches the
 * order off the main thread and hands it to showOrder, which fills the views and passes the items
 * to showRepairs. The add button and each item row start RepairActivity for a result. An OK result
 * carrying a "repairs" list redraws only the items and the total from that list, without reloading
 * the order.
 */
package cn.com.belvetor.engineer.ui.order;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.belvetor.engineer.R;
import cn.com.belvetor.engineer.api.ApiException;
import cn.com.belvetor.engineer.api.OrderApi;
import cn.com.belvetor.engineer.model.ClientEntity;
import cn.com.belvetor.engineer.model.OrderEntity;
import cn.com.belvetor.engineer.model.RepairEntity;
import cn.com.belvetor.engineer.ui.user.ClientProfileActivity;
import cn.com.belvetor.engineer.utils.ProgressBarHelper;
import cn.com.belvetor.engineer.utils.TimeHelper;
import cn.com.belvetor.engineer.utils.ToastHelper;

import java.util.ArrayList;

public class MyOrderDetailActivity extends AppCompatActivity {
    /**
     * Both request codes get identical handling in onActivityResult.
     */
    private static final int REQUEST_CODE_ADD_REPAIR = 1;
    private static final int REQUEST_CODE_EDIT_REPAIR = 2;

    /**
     * Taken from the "orderId" extra. It is used for the detail request and for every
     * RepairActivity launch.
     */
    private String orderId;

    private View view_content;
    private ProgressBar progressBar;
    private TextView text_state;
    private TextView text_time;
    private TextView text_address;
    private View ll_client;
    private TextView text_client_name;
    private TextView text_client_phone;
    private ViewGroup ll_repair_items;
    private TextView text_total_price;

    public static void launch(Context context, String orderId) {
        Intent intent = new Intent(context, MyOrderDetailActivity.class);
        // This key must match the getStringExtra call in onCreate.
        intent.putExtra("orderId", orderId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_order_detail);
        orderId = getIntent().getStringExtra("orderId");

        view_content = findViewById(R.id.view_content);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        text_state = (TextView) findViewById(R.id.text_state);
        text_time = (TextView) findViewById(R.id.text_time);
        text_address = (TextView) findViewById(R.id.text_address);
        ll_client = findViewById(R.id.ll_client);
        text_client_name = (TextView) findViewById(R.id.text_client_name);
        text_client_phone = (TextView) findViewById(R.id.text_client_phone);
        ll_repair_items = (ViewGroup) findViewById(R.id.ll_repair_items);
        text_total_price = (TextView) findViewById(R.id.text_total_price);
        findViewById(R.id.btn_add_repair).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes null for the repair, whereas the row clicks in showRepairs pass the
                // tapped item.
                RepairActivity.launch(MyOrderDetailActivity.this, orderId, null, REQUEST_CODE_ADD_REPAIR);
            }
        });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Started only after all views are bound, because onPreExecute and onPostExecute use them.
        new LoadOrderTask().execute();
    }

    private void showOrder(OrderEntity order) {
        text_state.setText(order.getOrderStatusString());
        text_time.setText(String.format(getString(R.string.prompt_order_time),
                TimeHelper.parseIOSDateTime(order.getCreateTime())));
        text_address.setText(String.format(getString(R.string.prompt_order_address), order.getAddress()));
        final ClientEntity client = order.getClientProfile();
        // Without a client profile, the name and phone keep their layout text and the client row
        // gets no click listener.
        if (client != null) {
            text_client_name.setText(client.getNickname());
            text_client_phone.setText(client.getMobileNumber());
            ll_client.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClientProfileActivity.launch(MyOrderDetailActivity.this, client.clientId);
                }
            });
        }
        showRepairs(order.getRepairItems());
    }

    private void showRepairs(ArrayList<RepairEntity> repairs) {
        // Old rows are cleared first, so both the loaded order and a RepairActivity result can
        // redraw without duplicates.
        ll_repair_items.removeAllViews();
        // A null list leaves the section empty, but the total line below still runs with that null
        // list.
        if (repairs != null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            for (final RepairEntity repair : repairs) {
                // The row is inflated against the container for its layout params but not
                // attached. addView attaches it once its texts and listener are set.
                View row = inflater.inflate(R.layout.row_repair_item, ll_repair_items, false);
                ((TextView) row.findViewById(R.id.text_category)).setText(repair.getCategoryLabel());
                ((TextView) row.findViewById(R.id.text_content)).setText(repair.getContent());
                ((TextView) row.findViewById(R.id.text_price)).setText(String.format("%s元", repair.getPrice()));
                ((TextView) row.findViewById(R.id.text_count)).setText(String.format("x%d", repair.getCount()));
                // Each row captures its own RepairEntity, so tapping a row opens that item for
                // editing.
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RepairActivity.launch(MyOrderDetailActivity.this, orderId, repair, REQUEST_CODE_EDIT_REPAIR);
                    }
                });
                ll_repair_items.addView(row);
            }
        }
        // The total is rewritten on every call, empty or null list included.
        text_total_price.setText(String.format("合计：%s元", RepairEntity.getRepairTotalPrice(repairs)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without data leave the current rows untouched.
        if ((requestCode == REQUEST_CODE_ADD_REPAIR || requestCode == REQUEST_CODE_EDIT_REPAIR)
                && resultCode == RESULT_OK && data != null) {
            // The returned list replaces the shown items as a whole; state, time, address and
            // client are not refetched.
            ArrayList<RepairEntity> repairs = data.getParcelableArrayListExtra("repairs");
            showRepairs(repairs);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Loads the order once. A non-empty message marks failure, and only otherwise is the order
     * shown.
     */
    private class LoadOrderTask extends AsyncTask<Void, Void, OrderEntity> {
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
         * background work ends.
         */
        private String message;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the content behind the progress bar until onPostExecute reverses it.
            ProgressBarHelper.showProgress(MyOrderDetailActivity.this, view_content, progressBar, true);
        }

        @Override
        protected OrderEntity doInBackground(Void... params) {
            OrderEntity order = null;
            try {
                order = OrderApi.getInstance(MyOrderDetailActivity.this).getOrderDetail(orderId);
            } catch (ApiException e) {
                e.printStackTrace();
                // The message is the only failure signal passed to onPostExecute; the returned
                // order stays null here.
                message = e.getMessage();
            }
            return order;
        }

        @Override
        protected void onPostExecute(OrderEntity order) {
            super.onPostExecute(order);
            // Progress is hidden before either branch, so the content area comes back even on
            // failure.
            ProgressBarHelper.showProgress(MyOrderDetailActivity.this, view_content, progressBar, false);
            if (!TextUtils.isEmpty(message)) {
                ToastHelper.makeText(MyOrderDetailActivity.this, message);
            } else {
                showOrder(order);
            }
        }
    }
}
