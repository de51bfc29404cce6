/*
 * Holds one payment order's details as strings and moves them between Android components as a
 * Parcelable. An entity is built from a PaymentPOJO, one at a time or as a list, or directly from
 * nine values. The Parcel constructor and writeToParcel handle the nine fields in the same order,
 * so CREATOR can rebuild an object from what writeToParcel wrote. Two entities count as equal when
 * their order IDs match, whatever the other fields hold.
 */
package cn.com.belvetor.engineer.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.com.belvetor.engineer.model.pojo.PaymentPOJO;

import java.util.ArrayList;
import java.util.List;

public class PaymentEntity implements Parcelable {

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Reordering only one side
     * would shift each value into the wrong field, for example putting createTime into orderId.
     */
    protected PaymentEntity(Parcel in) {
        orderId = in.readString();
        createTime = in.readString();
        orderAmount = in.readString();
        actualAmount = in.readString();
        couponAmount = in.readString();
        channel = in.readString();
        transactionNo = in.readString();
        subject = in.readString();
        body = in.readString();
    }

    /**
     * Copies the POJO's nine fields one to one through the full constructor, so paymentPOJO must
     * not be null.
     */
    public PaymentEntity(PaymentPOJO paymentPOJO) {
        this(paymentPOJO.orderId, paymentPOJO.createTime, paymentPOJO.orderAmount, paymentPOJO.actualAmount, paymentPOJO.couponAmount,
                paymentPOJO.channel, paymentPOJO.transactionNo, paymentPOJO.subject, paymentPOJO.body);
    }

    public PaymentEntity(String orderId, String createTime, String orderAmount, String actualAmount, String couponAmount, String channel, String transactionNo, String subject, String body) {
        this.orderId = orderId;
        this.createTime = createTime;
        this.orderAmount = orderAmount;
        this.actualAmount = actualAmount;
        this.couponAmount = couponAmount;
        this.channel = channel;
        this.transactionNo = transactionNo;
        this.subject = subject;
        this.body = body;
    }

    public String orderId;//订单编号
    public String createTime;//订单创建时间
    public String orderAmount;//订单总金额
    public String actualAmount;//实际金额
    public String couponAmount;//优惠金额
    public String channel;//付款渠道
    public String transactionNo;
    public String subject;//主题
    public String body;//商品描述

    /**
     * Returns null, not an empty list, when the input is null or empty, so callers must check for
     * null. Otherwise the result holds one entity per POJO in the same order; three POJOs give a
     * list of three.
     */
    public static List<PaymentEntity> fromPOJO(List<PaymentPOJO> POJOList) {
        List<PaymentEntity> entityList = null;
        if (POJOList == null || POJOList.size() == 0) {
            entityList = null;
        } else {
            int listSize = POJOList.size();

            entityList = new ArrayList<PaymentEntity>(listSize);

            for (PaymentPOJO paymentPOJO : POJOList) {
                PaymentEntity paymentEntity = new PaymentEntity(paymentPOJO);
                entityList.add(paymentEntity);
            }
        }
        return entityList;
    }

    @Override
    public boolean equals(Object o) {
        boolean flag = false;
        if (o != null && o instanceof PaymentEntity) {
            PaymentEntity newPaymentEntity = (PaymentEntity) o;
            String newOrderId = newPaymentEntity.orderId;

            // Only orderId is compared, so two records with the same ID but different amounts are
            // equal. This entity's orderId must be non-null for the comparison to run.
            flag = orderId.equals(newOrderId);
        }
        return flag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must stay in step with the Parcel constructor above.
        dest.writeString(orderId);
        dest.writeString(createTime);
        dest.writeString(orderAmount);
        dest.writeString(actualAmount);
        dest.writeString(couponAmount);
        dest.writeString(channel);
        dest.writeString(transactionNo);
        dest.writeString(subject);
        dest.writeString(body);
    }

    /**
     * The Parcelable mechanism looks up this static CREATOR to rebuild single instances and arrays
     * from a Parcel.
     */
    public static final Creator<PaymentEntity> CREATOR = new Creator<PaymentEntity>() {
        @Override
        public PaymentEntity createFromParcel(Parcel in) {
            return new PaymentEntity(in);
        }

        @Override
        public PaymentEntity[] newArray(int size) {
            return new PaymentEntity[size];
        }
    };
}
