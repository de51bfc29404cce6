/*
 * Adds or edits one repair item of an order and returns the order's updated repair items to the
 * caller. launch passes an order id and an optional RepairEntity; onNewIntent reads them, and a
 * null repair means add mode. onCreate binds views and listeners, then loads repair categories in
 * the background. When they arrive the spinner is filled, and choosing a category prefills
 * content, price and a count of 1. In edit mode, the first selection is then overwritten with the
 * existing repair's values. Submitting validates the form and runs RepairTask, which on success
 * returns RESULT_OK with a "repairs" extra and finishes.
 */
package cn.com.belvetor.engineer.ui.order;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import cn.com.belvetor.engineer.R;
import cn.com.belvetor.engineer.api.ApiException;
import cn.com.belvetor.engineer.api.OrderApi;
import cn.com.belvetor.engineer.model.OrderEntity;
import cn.com.belvetor.engineer.model.RepairCategoryEntity;
import cn.com.belvetor.engineer.model.RepairEntity;
import cn.com.belvetor.engineer.utils.ProgressBarHelper;
import cn.com.belvetor.engineer.utils.ToastHelper;

import java.util.List;

public class RepairActivity extends AppCompatActivity {
    private String orderId;

    private ProgressBar progressBar;
    private View view_content;
    private RepairEntity repair;
    /**
     * Set in onNewIntent and read by initView, fillingData and RepairTask to choose between adding
     * and editing.
     */
    private boolean isAddRepair = false;
    /**
     * Armed after the spinner is moved to the edited repair's category, so the next selection
     * callback lays the repair's own values over the category defaults once and then clears it.
     */
    private boolean isNeedFillRepair = false;

    private AppCompatSpinner spinner_category;
    private ProgressBar progressBar_category;
    private EditText edit_content;
    private EditText edit_price;
    private EditText edit_count;
    private Button btn_repair;

    private List<RepairCategoryEntity> repairCategoryEntities;
    private RepairCategoryEntity choiceRepairCategory;

    /**
     * Two decimals, so a price of 12.5 is sent as "12.50".
     */
    private static final String PRICE_FORMATTER = "%.2f";

    public static void launch(Activity activity, String orderId, RepairEntity repair, int requestCode) {
        Intent intent = new Intent(activity, RepairActivity.class);
        intent.putExtra("orderId", orderId);
        intent.putExtra("repair", repair);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repair);

        // Must come before initView, because the button text depends on isAddRepair, which this
        // sets.
        onNewIntent(getIntent());
        initView();
        initData();
        setupActionBar();

        // Categories load asynchronously; until they arrive choiceRepairCategory is null and
        // doAction asks for one.
        new LoadRepairsTask().execute();
    }

    private void initData() {
        btn_repair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doAction();
            }
        });
        spinner_category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Category defaults are written first, so the repair's values written next win
                // over them.
                fillingData(repairCategoryEntities.get(position));
                if (isNeedFillRepair) {
                    fillingData(repair);
                    isNeedFillRepair = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        findViewById(R.id.count_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-numeric count makes this throw. An empty count or one of 0 or below becomes
                // 1; otherwise it goes up by one, so 3 becomes 4.
                String text = edit_count.getText().toString().trim();
                int count = TextUtils.isEmpty(text) ? 0 : Integer.valueOf(text);
                if (count <= 0) {
                    count = 1;
                } else {
                    count++;
                }
                edit_count.setText(String.valueOf(count));
                // Both count buttons leave the cursor at the end of the new number.
                edit_count.setFocusable(true);
                edit_count.setSelection(String.valueOf(count).length());
            }
        });
        findViewById(R.id.count_less).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count never drops below 1, so 1 and an empty count give 1 and 5 becomes 4.
                String text = edit_count.getText().toString().trim();
                int count = TextUtils.isEmpty(text) ? 0 : Integer.valueOf(text);
                if (count <= 1) {
                    count = 1;
                } else if (count > 1) {
                    count--;
                }
                edit_count.setText(String.valueOf(count));
                edit_count.setFocusable(true);
                edit_count.setSelection(String.valueOf(count).length());
            }
        });
    }

    /**
     * Needs a category, which is missing until the categories load. Parses price and count before
     * validating the content, so an empty or non-numeric price or count is told first.
     */
    private void doAction() {
        if (choiceRepairCategory == null) {
            ToastHelper.makeText(this, "请选择维修类别");
            return;
        }
        // Read before parsing, so a later parse failure still needs a chosen category first.
        int categoryCode = choiceRepairCategory.code;
        String content = edit_content.getText().toString().trim();
        double price;
        int count;
        try {
            price = Double.valueOf(edit_price.getText().toString().trim());
            count = Integer.valueOf(edit_count.getText().toString().trim());
        } catch (NumberFormatException e) {
            ToastHelper.makeText(this, "请输入价格和数量");
            return;
        }
        if (TextUtils.isEmpty(content)) {
            ToastHelper.makeText(this, "请输入维修内容");
            edit_content.setFocusable(true);
            edit_content.setSelection(edit_content.getText().toString().trim().length());
        } else if (price < 0) {
            ToastHelper.makeText(this, "价格不能小于0");
            edit_price.setFocusable(true);
            edit_price.setSelection(edit_price.getText().toString().trim().length());
        } else {
            // Everything is passed as strings; RepairTask parses the code and count back to ints,
            // and a price of 7 travels as "7.00".
            new RepairTask().execute(String.valueOf(categoryCode), content,
                    String.format(PRICE_FORMATTER, price),
                    String.valueOf(count));
        }
    }

    /**
     * Copies an existing repair's content, price and count into the form and puts the cursor at
     * the end of the content.
     */
    private void fillingData(RepairEntity repair) {
        edit_content.setText(repair.content);
        edit_price.setText(repair.price);
        edit_count.setText(String.valueOf(repair.count));

        edit_content.setFocusable(true);
        edit_content.setSelection(edit_content.getText().toString().trim().length());
    }

    /**
     * Records the category that doAction submits and resets the form to its label, its price and a
     * count of 1.
     */
    private void fillingData(RepairCategoryEntity repairCategory) {
        this.choiceRepairCategory = repairCategory;

        edit_content.setText(choiceRepairCategory.label);
        edit_price.setText(choiceRepairCategory.price);
        edit_count.setText(String.valueOf(1));

        edit_content.setFocusable(true);
        edit_content.setSelection(edit_content.getText().toString().trim().length());
    }

    /**
     * Keeps the list so onItemSelected can map a position back to a category. The spinner shows
     * each map's "label" entry from RepairCategoryEntity.fromList.
     */
    private void fillingData(List<RepairCategoryEntity> repairCategoryEntities) {
        this.repairCategoryEntities = repairCategoryEntities;
        SimpleAdapter adapterCategory = new SimpleAdapter(this, RepairCategoryEntity.fromList(repairCategoryEntities),
                R.layout.row_text, new String[]{"label"},
                new int[]{R.id.text_spinner});
        spinner_category.setAdapter(adapterCategory);
        if (!isAddRepair) {
            // In edit mode, the spinner moves to the repair's category, and the flag set next
            // makes the selection callback restore the repair's values.
            spinner_category.setSelection(RepairCategoryEntity.getPositionByCode(repairCategoryEntities, repair.categoryCode));
            isNeedFillRepair = true;
        }
    }

    private void initView() {
        view_content = findViewById(R.id.view_content);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar_category = (ProgressBar) findViewById(R.id.progressBar_category);
        spinner_category = (AppCompatSpinner) findViewById(R.id.spinner_category);
        edit_content = (EditText) findViewById(R.id.edit_content);
        edit_price  = (EditText) findViewById(R.id.edit_price);
        edit_count  = (EditText) findViewById(R.id.edit_count);
        btn_repair  = (Button) findViewById(R.id.btn_repair);

        // Relies on onNewIntent having run first to set isAddRepair.
        btn_repair.setText(isAddRepair ? R.string.action_add_repair : R.string.action_edit_repair);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        orderId = intent.getStringExtra("orderId");
        repair = intent.getParcelableExtra("repair");
        if (repair == null) {
            // Add mode sets the action bar title; edit mode sets the activity title.
            setActionBarTitle(R.string.title_activity_add_repair);
            isAddRepair = true;
        } else {
            setTitle(R.string.title_activity_edit_repair);
            isAddRepair = false;
        }
    }

    /**
     * Set up the support action bar, if present.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setActionBarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        // The up button closes the screen without setting a result.
        if (id == android.R.id.home) {
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Parameters arrive in the order category code, content, price string, count.
     */
    private class RepairTask extends AsyncTask<String, Void, OrderEntity> {
        private String message;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressBarHelper.showProgress(RepairActivity.this, view_content, progressBar, true);
        }

        @Override
        protected OrderEntity doInBackground(String... params) {
            int categoryCode = Integer.valueOf(params[0]);
            String content = params[1];
            String price = params[2];
            int count = Integer.valueOf(params[3]);
            OrderEntity entity = null;
            try {
                // Add mode posts a new item; edit mode also passes the existing item's id.
                entity = isAddRepair ? OrderApi.getInstance(RepairActivity.this).addRepairItem(orderId, categoryCode, content, price, count) :
                        OrderApi.getInstance(RepairActivity.this).editRepairItem(orderId, repair.getItemId(), categoryCode, content, price, count);
            } catch (ApiException e) {
                e.printStackTrace();
                message = e.getMessage();
            }
            return entity;
        }

        @Override
        protected void onPostExecute(OrderEntity orderEntity) {
            super.onPostExecute(orderEntity);
            // Progress is hidden before either the error toast or the finish.
            ProgressBarHelper.showProgress(RepairActivity.this, view_content, progressBar, false);
            if (!TextUtils.isEmpty(message)) {
                ToastHelper.makeText(RepairActivity.this, message);
            } else {
                Intent intent = new Intent();
                // The caller receives the order's repair items as returned by the API.
                intent.putExtra("repairs", orderEntity.getRepairItems());
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Fetches the repair categories; the spinner stays disabled with its progress bar shown until
     * they arrive.
     */
    private class LoadRepairsTask extends AsyncTask<Void, Void, List<RepairCategoryEntity>> {
        private String message;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            spinner_category.setEnabled(false);
            progressBar_category.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<RepairCategoryEntity> doInBackground(Void... params) {
            List<RepairCategoryEntity> repairCategories = null;
            try {
                repairCategories = OrderApi.getInstance(RepairActivity.this).getRepairCategories();
            } catch (ApiException e) {
                e.printStackTrace();
                message = e.getMessage();
            }
            return repairCategories;
        }

        @Override
        protected void onPostExecute(List<RepairCategoryEntity> repairCategoryEntities) {
            super.onPostExecute(repairCategoryEntities);
            spinner_category.setEnabled(true);
            progressBar_category.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(message)) {
                ToastHelper.makeText(RepairActivity.this, message);
            } else {
                // Only a fetch without an error message fills the spinner; on an error the spinner
                // stays empty, and doAction keeps asking for a category.
                fillingData(repairCategoryEntities);
            }
        }
    }
}
