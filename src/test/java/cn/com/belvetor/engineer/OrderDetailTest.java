/*
 * Checks the order detail screen, the repair item editor it launches and the client profile
 * screen. Order A1 is on the way and carries the items from order() plus one extra part at 80.00,
 * for a total of 140.00. openDetail launches the detail through MyOrderDetailActivity.launch and
 * builds it from the started intent. openRepair and returnResult must be used as a pair:
 * openRepair only peeks at the started intent, and returnResult then takes it off the queue to
 * hand the editor's result back to the detail.
 */
package cn.com.belvetor.engineer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.com.belvetor.engineer.model.RepairEntity;
import cn.com.belvetor.engineer.ui.main.MainActivity;
import cn.com.belvetor.engineer.ui.order.MyOrderDetailActivity;
import cn.com.belvetor.engineer.ui.order.RepairActivity;
import cn.com.belvetor.engineer.ui.user.ClientProfileActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class OrderDetailTest extends AppTestBase {

    /**
     * Built once, in whole seconds, so data() and the time assertion use the same instant. The
     * screen shows it only to the minute.
     */
    private static final DateTime CREATED = DateTime.now().withMillisOfSecond(0);

    private MyOrderDetailActivity detail;

    @Override
    protected JsonObject data() {
        JsonObject order = order("A1", "ea", CREATED);
        // Appends a second item, category 2 at 80.00 × 1, after the item that order() supplies.
        order.getAsJsonArray("repairItems").add(JsonParser.parseString("{itemId:'A1-2',content:'换电容',"
                + "categoryCode:2,categoryLabel:'更换配件',price:'80.00',count:1}"));
        return withOrders(super.data(), order);
    }

    @Test
    public void detailShowsOrderAndOpensEditorAndClient() throws Exception {
        signIn();
        // A plain Activity is enough to launch the detail from, since only the intent it starts is
        // used.
        openDetail(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals("工程师正在路上", text(detail, R.id.text_state));
        assertEquals("下单时间：" + CREATED.toString("yyyy-MM-dd HH:mm"), text(detail, R.id.text_time));
        assertEquals("地址：天河北路233号", text(detail, R.id.text_address));
        assertEquals("王女士", text(detail, R.id.text_client_name));
        assertEquals("13712345678", text(detail, R.id.text_client_phone));
        assertEquals("更换配件", text(repairRow(1), R.id.text_category));
        assertEquals("80.00元", text(repairRow(1), R.id.text_price));
        assertEquals("x1", text(repairRow(1), R.id.text_count));
        // 140.00 is the first item's 30.00 × 2 plus the added 80.00 × 1.
        assertEquals("合计：140.00元", text(detail, R.id.text_total_price));

        detail.findViewById(R.id.btn_add_repair).performClick();
        Intent add = shadowOf(detail).getNextStartedActivity();
        assertEquals(RepairActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("A1", add.getStringExtra("orderId"));
        // Clicking an existing row opens the editor with that item as the repair extra.
        repairRow(1).performClick();
        RepairEntity edited = shadowOf(detail).getNextStartedActivity().getParcelableExtra("repair");
        assertEquals("A1-2", edited.getItemId());
        detail.findViewById(R.id.ll_client).performClick();
        Intent client = shadowOf(detail).getNextStartedActivity();
        assertEquals(ClientProfileActivity.class.getName(), client.getComponent().getClassName());
        // The client is passed by id, here 1001 from the data.
        assertEquals(1001L, client.getLongExtra("clientId", -1));
    }

    @Test
    public void repairEditorAddsAndEditsItems() throws Exception {
        signIn();
        openDetail(Robolectric.buildActivity(Activity.class).setup().get());
        detail.findViewById(R.id.btn_add_repair).performClick();
        final RepairActivity add = openRepair();
        // The editor loads categories from the server and fills the content field with the
        // selected category's label. The test waits for the first category before switching to the
        // second.
        waitFor(() -> "上门检测".equals(text(add, R.id.edit_content)));
        ((AppCompatSpinner) add.findViewById(R.id.spinner_category)).setSelection(1);
        waitFor(() -> "更换配件".equals(text(add, R.id.edit_content)));
        // Choosing the second category also fills in its default price.
        assertEquals("80.00", text(add, R.id.edit_price));
        EditText count = (EditText) add.findViewById(R.id.edit_count);
        count.setText("");
        // With the count emptied, minus gives 1. From empty again, three plus clicks and one minus
        // leave 2, so the count is never shown below 1.
        add.findViewById(R.id.count_less).performClick();
        assertEquals("1", text(add, R.id.edit_count));
        count.setText("");
        add.findViewById(R.id.count_add).performClick();
        add.findViewById(R.id.count_add).performClick();
        add.findViewById(R.id.count_add).performClick();
        add.findViewById(R.id.count_less).performClick();
        assertEquals("2", text(add, R.id.edit_count));
        ((EditText) add.findViewById(R.id.edit_price)).setText("");
        // Price and count are checked before content, so an empty price is refused first.
        add.findViewById(R.id.btn_repair).performClick();
        assertEquals("请输入价格和数量", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.edit_price)).setText("80.00");
        ((EditText) add.findViewById(R.id.edit_content)).setText(" ");
        add.findViewById(R.id.btn_repair).performClick();
        assertEquals("请输入维修内容", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.edit_content)).setText("换压缩机");
        add.findViewById(R.id.btn_repair).performClick();
        // Saving the new item adds a third row: 80.00 × 2 = 160.00 raises the total from 140.00 to
        // 300.00.
        returnResult(add);
        assertEquals(3, ((ViewGroup) detail.findViewById(R.id.ll_repair_items)).getChildCount());
        assertEquals("换压缩机", text(repairRow(2), R.id.text_content));
        assertEquals("合计：300.00元", text(detail, R.id.text_total_price));

        repairRow(0).performClick();
        final RepairActivity edit = openRepair();
        // The editor is filled from the passed item, showing the first row's content and its count
        // of 2.
        waitFor(() -> "检测".equals(text(edit, R.id.edit_content)) && "2".equals(text(edit, R.id.edit_count)));
        edit.findViewById(R.id.count_add).performClick();
        edit.findViewById(R.id.btn_repair).performClick();
        returnResult(edit);
        assertEquals(3, ((ViewGroup) detail.findViewById(R.id.ll_repair_items)).getChildCount());
        assertEquals("x3", text(repairRow(0), R.id.text_count));
        // Raising that item's count from 2 to 3 adds one more 30.00, giving 330.00. Editing keeps
        // three rows instead of adding a fourth.
        assertEquals("合计：330.00元", text(detail, R.id.text_total_price));
    }

    @Test
    public void repairEditorAsksForACategoryWhenNoneLoaded() throws Exception {
        // There is no signIn here, so the category request ends with the expired-login toast and
        // no category is loaded.
        Intent intent = new Intent(app, RepairActivity.class).putExtra("orderId", "A1");
        RepairActivity repair = Robolectric.buildActivity(RepairActivity.class, intent).setup().get();
        waitFor(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        repair.findViewById(R.id.btn_repair).performClick();
        // Saving with no category loaded is refused with its own message.
        assertEquals("请选择维修类别", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clientProfileLoadsSavesRemarkAndCalls() throws Exception {
        signIn();
        // Granting CALL_PHONE up front skips the explanation dialog that MapTest walks through.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The detail is launched from MainActivity this time, and the call intent is later read
        // from main.
        openDetail(main);
        detail.findViewById(R.id.ll_client).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        final ClientProfileActivity profile = openProfile(intent);
        assertEquals("女", text(profile.findViewById(R.id.row_gender), R.id.row_content));
        assertEquals("13712345678", text(profile.findViewById(R.id.row_phone), R.id.row_content));
        assertEquals("天河北路233号", text(profile.findViewById(R.id.row_address), R.id.row_content));
        assertEquals("", text(profile, R.id.edit_mark));

        ((EditText) profile.findViewById(R.id.edit_mark)).setText("  ");
        profile.findViewById(R.id.btn_save).performClick();
        assertEquals("备注不能为空！", ShadowToast.getTextOfLatestToast());
        ((EditText) profile.findViewById(R.id.edit_mark)).setText("周末上门");
        profile.findViewById(R.id.btn_save).performClick();
        waitFor(() -> "保存成功！".equals(ShadowToast.getTextOfLatestToast()));
        // A fresh profile built from the same intent shows the saved remark, so it was stored and
        // not just left in the old screen.
        assertEquals("周末上门", text(openProfile(intent), R.id.edit_mark));

        profile.findViewById(R.id.row_phone).performClick();
        ShadowLooper.idleMainLooper();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13712345678", call.getDataString());
    }

    private void openDetail(Activity from) throws Exception {
        // launch queues the detail intent on from. Building from that intent checks that launch
        // puts the orderId where the detail reads it.
        MyOrderDetailActivity.launch(from, "A1");
        detail = Robolectric.buildActivity(MyOrderDetailActivity.class, shadowOf(from).getNextStartedActivity())
                .setup().get();
        // The state text fills in once the order has loaded.
        waitFor(() -> text(detail, R.id.text_state).length() > 0);
    }

    private RepairActivity openRepair() {
        // Peeking leaves the intent queued for returnResult.
        return Robolectric.buildActivity(RepairActivity.class, shadowOf(detail).peekNextStartedActivity()).setup().get();
    }

    private void returnResult(final RepairActivity repair) throws Exception {
        // Saving finishes the editor once the server answers, so the test waits for isFinishing
        // before reading its result.
        waitFor(repair::isFinishing);
        ShadowActivity shadow = shadowOf(repair);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // Robolectric does not route results between activities, so the result is handed to the
        // detail together with the intent that started the editor, taken off the queue here.
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivity(), shadow.getResultCode(),
                shadow.getResultIntent());
    }

    private ClientProfileActivity openProfile(Intent intent) throws Exception {
        final ClientProfileActivity profile = Robolectric.buildActivity(ClientProfileActivity.class, intent)
                .setup().get();
        // The profile counts as loaded once the name row has the client's name.
        waitFor(() -> "王女士".equals(text(profile.findViewById(R.id.row_name), R.id.row_content)));
        return profile;
    }

    private View repairRow(int index) {
        return ((ViewGroup) detail.findViewById(R.id.ll_repair_items)).getChildAt(index);
    }
}
