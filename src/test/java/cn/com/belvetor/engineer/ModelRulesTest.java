/*
 * Checks two model rules without a server: how RepairEntity totals prices over a list of items,
 * and whether an OrderEntity built from the service's JSON keeps its fields through a Parcel. The
 * parcel test parses JSON into an OrderPOJO with Gson and wraps it in OrderEntity. It then writes
 * the entity, rewinds the parcel and reads a copy back through CREATOR, so each assertion checks
 * what survives that round trip.
 */
package cn.com.belvetor.engineer;

import android.os.Parcel;

import cn.com.belvetor.engineer.model.OrderEntity;
import cn.com.belvetor.engineer.model.RepairEntity;
import cn.com.belvetor.engineer.model.pojo.OrderPOJO;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    @Test
    public void repairTotalsSumCountTimesPriceSkippingMissingPrices() {
        // A null or an empty list totals zero, formatted with two decimals.
        assertEquals("0.00", RepairEntity.getRepairTotalPrice(null));
        assertEquals("0.00", RepairEntity.getRepairTotalPrice(new ArrayList<RepairEntity>()));
        ArrayList<RepairEntity> items = new ArrayList<>(Arrays.asList(
                new RepairEntity("1", 1, "上门检测", "检测", "12.5", 3),
                new RepairEntity("2", 2, "更换配件", "电容", "", 4),
                new RepairEntity("3", 2, "更换配件", "开关", null, 1),
                new RepairEntity("4", 3, "清洗保养", "清洗", "0.1", 3)));
        // Each item adds count times price, and empty or null prices are skipped. Here 12.5 × 3 =
        // 37.5 plus 0.1 × 3 = 0.3 gives 37.8. The tolerance covers 0.1 × 3 not being exact as a
        // double.
        assertEquals(37.8, RepairEntity.getRepairTotalPriceDouble(items), 1e-9);
        // The string form gives the same total rounded to two decimals.
        assertEquals("37.80", RepairEntity.getRepairTotalPrice(items));
    }

    @Test
    public void orderParcelRoundTripKeepsCommentFlagAndNestedObjects() {
        OrderEntity full = roundTrip("{orderId:'O1',createTime:'2016-01-02T03:04:05.000+08:00',state:'oc',"
                + "cityCode:'020',lat:23.1441,lng:113.3298,address:'天河北路233号',hasCommented:true,"
                + "repairItems:[{itemId:'O1-1',categoryCode:2,categoryLabel:'更换配件',content:'电容',price:'45.50',count:2}],"
                + "clientProfile:{clientId:1001,nickname:'王女士',gender:'f',mobileNumber:'13712345678',address:'天河北路233号'},"
                + "orderPayment:{orderId:'O1',orderAmount:'91.00',couponAmount:'10.00',actualAmount:'81.00',channel:'alipay'},"
                + "orderComment:{orderId:'O1',clientId:1001,engineerId:1,star:5,content:'师傅很专业'}}");
        assertEquals("O1", full.getOrderId());
        assertEquals("2016-01-02T03:04:05.000+08:00", full.getCreateTime());
        assertEquals("oc", full.getState());
        assertEquals(23.1441, full.getLat(), 0);
        assertEquals("天河北路233号", full.getAddress());
        assertTrue(full.isHasCommented());
        RepairEntity item = full.getRepairItems().get(0);
        assertEquals(1, full.getRepairItems().size());
        assertEquals("O1-1 2 更换配件 电容 45.50 2", item.getItemId() + " " + item.getCategoryCode() + " "
                + item.getCategoryLabel() + " " + item.getContent() + " " + item.getPrice() + " " + item.getCount());
        assertEquals(1001, full.getClientProfile().clientId);
        assertEquals("王女士", full.getClientProfile().getNickname());
        assertEquals("81.00", full.getOrderPayment().actualAmount);
        assertEquals("alipay", full.getOrderPayment().channel);
        assertEquals(5, full.getOrderComment().getStar());
        assertEquals("师傅很专业", full.getOrderComment().getContent());

        // A bare order with no createTime, location, repair items or payment.
        OrderEntity bare = roundTrip("{orderId:'O2',state:'ea',hasCommented:false,"
                + "clientProfile:{clientId:1002,nickname:'陈先生'},"
                + "orderComment:{orderId:'O2',clientId:1002,engineerId:1,star:3,content:'还行'}}");
        assertEquals("O2", bare.getOrderId());
        assertEquals(false, bare.isHasCommented());
        // Missing repairItems come back as an empty list, while a missing payment stays null.
        assertEquals(0, bare.getRepairItems().size());
        assertEquals("陈先生", bare.getClientProfile().getNickname());
        assertNull(bare.getOrderPayment());
        assertEquals("还行", bare.getOrderComment().getContent());
    }

    private static OrderEntity roundTrip(String json) {
        Parcel parcel = Parcel.obtain();
        new OrderEntity(new Gson().fromJson(json, OrderPOJO.class)).writeToParcel(parcel, 0);
        // Reading starts at the current position, which after writing is the end of the data, so
        // the parcel must be rewound first.
        parcel.setDataPosition(0);
        OrderEntity copy = OrderEntity.CREATOR.createFromParcel(parcel);
        // Returns the parcel to the pool that Parcel.obtain drew it from, once the copy has been
        // read.
        parcel.recycle();
        return copy;
    }
}
