/*
 * Checks the My Orders screen: a pager of six lists, one for each order state and one for
 * completed orders in a chosen month, each loaded from the server behind a pull-to-refresh
 * spinner. The data holds one order in each of four active states, two orders completed this
 * month, one cancelled order and one completed a month earlier. page(), list() and refreshing()
 * find each page's fragment by the tag FragmentPagerAdapter gives it, so they depend on the pager
 * using that adapter. Tests wait for every refresh to stop before reading the lists.
 */
package cn.com.belvetor.engineer;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.com.belvetor.engineer.ui.main.MainActivity;
import cn.com.belvetor.engineer.ui.order.MyOrderActivity;
import cn.com.belvetor.engineer.ui.order.MyOrderDetailActivity;

import com.google.gson.JsonObject;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MyOrdersTest extends AppTestBase {

    private MyOrderActivity activity;

    @Override
    protected JsonObject data() {
        DateTime now = DateTime.now();
        return withOrders(super.data(), order("A1", "ea", now), order("A2", "rs", now), order("A3", "rf", now),
                order("A4", "wp", now), order("C1", "oc", now), order("C2", "oc", now), order("X1", "cc", now),
                order("C0", "oc", now.minusMonths(1)));
    }

    @Test
    public void drawerOpensMyOrdersByStateAndMonth() throws Exception {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.nav_order).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        activity = Robolectric.buildActivity(MyOrderActivity.class, next).setup().get();
        // Waits until all six pages exist and none of them is refreshing. A page not yet created
        // counts as refreshing.
        waitFor(() -> !refreshing(0) && !refreshing(1) && !refreshing(2) && !refreshing(3)
                && !refreshing(4) && !refreshing(5));

        // Pages 0 to 3 each hold the single order in state ea, rs, rf and wp, in that order.
        String[] ids = {"A1", "A2", "A3", "A4"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(1, list(i).getAdapter().getItemCount());
            assertEquals(ids[i], openRow(i, 0));
        }
        View row = list(0).getChildAt(0);
        // The row splits the price at the dot, so 60.00 shows as "60." and "00".
        assertEquals("60.", text(row, R.id.text_price_integer));
        assertEquals("00", text(row, R.id.text_price_decimal));
        assertEquals("上门检测", text(row, R.id.text_name));

        assertEquals(View.VISIBLE, page(4).findViewById(R.id.ll_total_price).getVisibility());
        // Page 4 lists this month's completed orders with their sum: C1 and C2 at 60.00 each give
        // 120.00 over two orders. C0 is a month older and is left out.
        assertEquals("订单总价：120.00元", text(page(4), R.id.text_total_price));
        assertEquals("订单数量：2单", text(page(4), R.id.text_total_amount));
        assertEquals(2, list(4).getAdapter().getItemCount());
        // Page 5, holding the cancelled X1, has no total bar.
        assertEquals(View.GONE, page(5).findViewById(R.id.ll_total_price).getVisibility());
        assertEquals("X1", openRow(5, 0));

        // Moving A1 from ea to rs and refreshing the first two pages moves it from page 0 to page
        // 1.
        stub.setOrderState("A1", "rs");
        swipe(0);
        swipe(1);
        waitFor(() -> list(0).getAdapter().getItemCount() == 0 && list(1).getAdapter().getItemCount() == 2);

        AppCompatSpinner months = (AppCompatSpinner) activity.findViewById(R.id.spinner_month);
        // The test expects the second-to-last month entry to be the previous month, which holds
        // only C0 at 60.00.
        months.setSelection(months.getCount() - 2);
        waitFor(() -> !refreshing(4) && list(4).getAdapter().getItemCount() == 1);
        assertEquals("订单总价：60.00元", text(page(4), R.id.text_total_price));
        assertEquals("C0", openRow(4, 0));
    }

    /**
     * Under the German locale the price is formatted as 60,00 with no dot, so the whole text lands
     * in the integer part and the decimal part is left empty.
     */
    @Test
    @Config(qualifiers = "de")
    public void rowShowsTheWholeTotalWhereItHasNoDot() throws Exception {
        signIn();
        activity = Robolectric.buildActivity(MyOrderActivity.class).setup().get();
        waitFor(() -> !refreshing(0));
        View row = list(0).getChildAt(0);
        assertEquals("60,00", text(row, R.id.text_price_integer));
        assertEquals("", text(row, R.id.text_price_decimal));
    }

    private View page(int position) {
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    private RecyclerView list(int position) {
        return (RecyclerView) page(position).findViewById(R.id.list);
    }

    private boolean refreshing(int position) {
        android.support.v4.app.Fragment page = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
        // A missing page counts as still refreshing, so waits keep polling until the pager has
        // created it.
        return page == null || ((SwipeRefreshLayout) page.getView().findViewById(R.id.swipe_container)).isRefreshing();
    }

    private String openRow(int position, int row) {
        // Clicks the row's list_item view, asserts that the started screen is the order detail,
        // and returns the orderId it was given.
        list(position).getChildAt(row).findViewById(R.id.list_item).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyOrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        return detail.getStringExtra("orderId");
    }

    /**
     * A pull sets the widget refreshing and, at the end of a view animation that Robolectric never
     * draws, calls its listener: this does both.
     */
    private void swipe(int position) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) page(position).findViewById(R.id.swipe_container);
        // mListener is a private field of the support SwipeRefreshLayout. Reading it by reflection
        // ties this helper to that field name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Advances the main looper by a second, so tasks the refresh schedules in that time get to
        // run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
}
