/*
 * Shows the engineer's orders as six tabbed pages in a ViewPager, with a month spinner. The first
 * four pages are created from their position index (0 to 3). The last two are created from the
 * selected month plus a true or false flag, and only those two follow the spinner. The fragments
 * array is shared by the pager adapter and the spinner listener. Whatever instances the adapter
 * attaches are therefore the ones that receive month changes.
 */
package cn.com.belvetor.engineer.ui.order;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import cn.com.belvetor.engineer.R;
import cn.com.belvetor.engineer.utils.TimeHelper;

public class MyOrderActivity extends AppCompatActivity {
    /**
     * The array's length is also the position of the first month-based page: 4 here, so those
     * pages sit at 4 and 5.
     */
    public static final String[] ORDER_STATE_FILTER = {"ea", "rs", "rf", "wp"};
    /**
     * Tab titles by page position. The length must equal ORDER_STATE_FILTER.length + 2, because
     * onCreate fills exactly those slots of the fragments array. A shorter array overflows and a
     * longer one leaves empty pages.
     */
    private static final String[] TITLES = {"工程师正在路上", "正在现场维修", "正在返场维修", "等待付款",
            "订单已完成", "订单已取消"};

    private final OrderFragment[] fragments = new OrderFragment[TITLES.length];
    private String[] months;
    /**
     * The month last pushed to the month-based pages. New spinner picks are compared against it,
     * so reselecting the same month does nothing.
     */
    private String month;

    public static void launch(Context context) {
        context.startActivity(new Intent(context, MyOrderActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_order);

        months = TimeHelper.getMonths();
        // getMonths() must return at least one entry. The last one is the default, which matches
        // the spinner selection set further down.
        month = months[months.length - 1];
        for (int i = 0; i < ORDER_STATE_FILTER.length; i++) {
            fragments[i] = OrderFragment.newInstance(i);
        }
        fragments[ORDER_STATE_FILTER.length] = OrderFragment.newInstance(month, true);
        fragments[ORDER_STATE_FILTER.length + 1] = OrderFragment.newInstance(month, false);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // Keeps every page attached instead of tearing pages down as the user swipes away from
        // them.
        pager.setOffscreenPageLimit(fragments.length);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Only reached when the FragmentManager holds no fragment for this position. On a
                // restore, instantiateItem returns the existing one instead.
                return fragments[position];
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // A restored activity gets its old fragments back here, not the new ones.
                fragments[position] = (OrderFragment) super.instantiateItem(container, position);
                return fragments[position];
            }

            @Override
            public int getCount() {
                return fragments.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TITLES[position];
            }
        });
        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabs.setupWithViewPager(pager);

        // The spinner lists the same months array, so a spinner position is also an index into
        // months.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, months);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        AppCompatSpinner spinner_month = (AppCompatSpinner) findViewById(R.id.spinner_month);
        spinner_month.setAdapter(adapter);
        // The spinner still reports this selection to the listener after layout. The equals check
        // below turns that report into a no-op.
        spinner_month.setSelection(months.length - 1);
        spinner_month.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only a real change reaches the two month-based pages; the four state pages keep
                // their data. For example, picking index 0 while month is the last entry updates
                // both pages.
                if (!months[position].equals(month)) {
                    month = months[position];
                    fragments[ORDER_STATE_FILTER.length].setMonth(month);
                    fragments[ORDER_STATE_FILTER.length + 1].setMonth(month);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The Up arrow is handled in onOptionsItemSelected by finishing this screen.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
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
}
