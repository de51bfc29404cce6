/*
 * Records the payment for an order. The transaction fields and all amounts, as well as the
 * creation time, are held as strings rather than numbers.
 */
package cn.com.belvetor.engineer.model.pojo;

public class PaymentPOJO {
    public String orderId;

    public String transactionNo;
    public String subject;
    public String body;

    public String channel;
    public String orderAmount;
    public String couponAmount;
    public String actualAmount;
    public String createTime;
}
