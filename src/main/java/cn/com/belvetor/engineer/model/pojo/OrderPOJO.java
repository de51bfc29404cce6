/*
 * Describes one order: address, city code, coordinates, state and creation time. The client
 * profile, payment, comment and repair items are nested as the other POJOs, and hasCommented is
 * kept as a flag beside the comment.
 */
package cn.com.belvetor.engineer.model.pojo;

import java.util.ArrayList;

public class OrderPOJO {
    public String orderId;
    public String address;
    public String cityCode;
    public double lat;
    public double lng;
    public String state;
    public String createTime;
    public ClientPOJO clientProfile;
    public PaymentPOJO orderPayment;
    public CommentPOJO orderComment;
    public boolean hasCommented;
    public ArrayList<RepairPOJO> repairItems;
}
