/*
 * Order calls on the fix service. Each public method names a path and its parameters, then goes
 * through order for a single OrderPOJO or orders for a list. Both helpers convert the decoded
 * objects to OrderEntity. The two history methods share one path and differ only in the state
 * value sent with the month.
 */
package cn.com.belvetor.engineer.api;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

import cn.com.belvetor.engineer.model.OrderEntity;
import cn.com.belvetor.engineer.model.RepairCategoryEntity;
import cn.com.belvetor.engineer.model.pojo.OrderPOJO;

public class OrderApi extends ApiBase {

    private OrderApi(Context context) {
        super(context);
    }

    public static OrderApi getInstance(Context context) {
        return new OrderApi(context);
    }

    /**
     * Orders in states ea, rs, rf and wp; null when there are none.
     */
    public List<OrderEntity> getActiveOrders() throws ApiException {
        return orders("order/active", params());
    }

    public OrderEntity getOrderDetail(String orderId) throws ApiException {
        return order("order/detail", params("orderId", orderId));
    }

    /**
     * month is "yyyy-MM"; null when there are none.
     */
    public List<OrderEntity> getHistoryCompletedOrders(String month) throws ApiException {
        return orders("order/history", params("state", "oc", "month", month));
    }

    public List<OrderEntity> getHistoryCanceledOrders(String month) throws ApiException {
        return orders("order/history", params("state", "cc", "month", month));
    }

    /**
     * The anonymous TypeToken subclass keeps the element type, which erasure would drop from a
     * plain List.class, so Gson builds RepairCategoryEntity objects instead of maps.
     */
    public List<RepairCategoryEntity> getRepairCategories() throws ApiException {
        return post("order/repair-categories", params(), new TypeToken<List<RepairCategoryEntity>>() {
        }.getType());
    }

    /**
     * price goes out as a JSON string, while categoryCode and count go out as numbers, keyed in
     * the order listed.
     */
    public OrderEntity addRepairItem(String orderId, int categoryCode, String content, String price, int count) throws ApiException {
        return order("order/repair/add", params("orderId", orderId, "categoryCode", categoryCode,
                "content", content, "price", price, "count", count));
    }

    public OrderEntity editRepairItem(String orderId, String itemId, int categoryCode, String content, String price, int count) throws ApiException {
        return order("order/repair/edit", params("orderId", orderId, "itemId", itemId, "categoryCode", categoryCode,
                "content", content, "price", price, "count", count));
    }

    private OrderEntity order(String path, Map<String, Object> params) throws ApiException {
        // The explicit type argument selects the generic post overload, so the result is typed as
        // OrderPOJO before it reaches the OrderEntity constructor.
        return new OrderEntity(this.<OrderPOJO>post(path, params, OrderPOJO.class));
    }

    /**
     * Whatever Gson returns for data, including null when the service sends none, is passed
     * unchanged to OrderEntity.fromPOJO.
     */
    private List<OrderEntity> orders(String path, Map<String, Object> params) throws ApiException {
        return OrderEntity.fromPOJO(this.<List<OrderPOJO>>post(path, params, new TypeToken<List<OrderPOJO>>() {
        }.getType()));
    }
}
