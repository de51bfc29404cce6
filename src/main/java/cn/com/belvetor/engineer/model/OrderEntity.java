/*
 * Models a service order: its ID, state code, creation time, location, address and commented flag,
 * plus nested repair items, client, payment and comment. An order is built from an OrderPOJO,
 * converting each nested POJO to its entity type, or rebuilt from an Android Parcel whose read
 * order must mirror writeToParcel exactly. firstActive picks the first order in one of two
 * in-progress states. getOrderStatusString turns the state code into display text. Identity is
 * orderId only.
 */
package cn.com.belvetor.engineer.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cn.com.belvetor.engineer.model.pojo.OrderPOJO;

import java.util.ArrayList;
import java.util.List;

public class OrderEntity implements Parcelable {

    public String orderId;
    public String createTime;
    public String state;
    public String cityCode;
    public double lat;
    public double lng;
    public String address;
    public boolean hasCommented;

    public ClientEntity clientProfile;
    /**
     * Starting non-null matters for the Parcel constructor, whose readTypedList fills this
     * existing list. The main constructor replaces it with whatever list it is given.
     */
    public ArrayList<RepairEntity> repairItems = new ArrayList<>();
    public PaymentEntity orderPayment;
    public CommentEntity orderComment;

    public OrderEntity(String orderId,
                       String createTime,
                       String state,
                       double lat,
                       double lng,
                       String address,
                       String cityCode,
                       boolean hasCommented,
                       ArrayList<RepairEntity> repairItems,
                       ClientEntity clientProfile,
                       PaymentEntity orderPayment,
                       CommentEntity orderComment) {
        this.orderId = orderId;
        this.createTime = createTime;
        this.state = state;
        this.lat = lat;
        this.lng = lng;
        this.address = address;
        this.cityCode = cityCode;
        this.hasCommented = hasCommented;

        this.repairItems = repairItems;
        this.clientProfile = clientProfile;
        this.orderPayment = orderPayment;
        this.orderComment = orderComment;
    }

    /**
     * Nested client, payment and comment are converted only when present and stay null otherwise.
     * Repair items go through RepairEntity.fromPOJO.
     */
    public OrderEntity(OrderPOJO orderPOJO) {
        this(orderPOJO.orderId,
                orderPOJO.createTime,
                orderPOJO.state,
                orderPOJO.lat,
                orderPOJO.lng,
                orderPOJO.address,
                orderPOJO.cityCode,
                orderPOJO.hasCommented,
                RepairEntity.fromPOJO(orderPOJO.repairItems),
                orderPOJO.clientProfile == null ? null : new ClientEntity(orderPOJO.clientProfile),
                orderPOJO.orderPayment == null ? null : new PaymentEntity(orderPOJO.orderPayment),
                orderPOJO.orderComment == null ? null : new CommentEntity(orderPOJO.orderComment));
    }

    /**
     * Returns one entity per POJO in input order; null or empty input gives null, not an empty
     * list.
     */
    public static List<OrderEntity> fromPOJO(List<OrderPOJO> orderPOJOs) {
        List<OrderEntity> orderEntities = null;
        if (orderPOJOs != null && orderPOJOs.size() != 0) {
            final int size = orderPOJOs.size();
            orderEntities = new ArrayList<>(size);
            for (OrderPOJO orderPOJO : orderPOJOs) {
                OrderEntity orderEntity = new OrderEntity(orderPOJO);
                orderEntities.add(orderEntity);
            }
        }
        return orderEntities;
    }

    /**
     * The first order in ea or rs, the states the main screen shows and the order service follows;
     * null when there is none or the list is null.
     */
    public static OrderEntity firstActive(List<OrderEntity> orderEntities) {
        if (orderEntities != null) {
            for (OrderEntity orderEntity : orderEntities) {
                if ("ea".equals(orderEntity.state) || "rs".equals(orderEntity.state)) {
                    return orderEntity;
                }
            }
        }
        return null;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. The commented flag is stored
     * inverted, true as 0, so reading 0 as true makes the pair round-trip; changing either side
     * alone flips the flag.
     */
    protected OrderEntity(Parcel in) {
        this.setOrderId(in.readString());
        this.setCreateTime(in.readString());
        this.setState(in.readString());
        this.setLat(in.readDouble());
        this.setLng(in.readDouble());
        this.setAddress(in.readString());
        this.setCityCode(in.readString());
        this.setHasCommented(in.readInt() == 0);

        // Appends into the list the field initializer created.
        in.readTypedList(repairItems, RepairEntity.CREATOR);

        // Each nested object is read with its own class's loader, and a null written by
        // writeParcelable comes back as null.
        this.setClientProfile(in.<ClientEntity>readParcelable(ClientEntity.class.getClassLoader()));
        this.setOrderPayment(in.<PaymentEntity>readParcelable(PaymentEntity.class.getClassLoader()));
        this.setOrderComment(in.<CommentEntity>readParcelable(CommentEntity.class.getClassLoader()));
    }

    /**
     * Orders are equal, and hash alike, when their orderId matches; every other field is ignored.
     * This object's orderId must be non-null.
     */
    @Override
    public boolean equals(Object o) {
        boolean equals = false;

        if (o != null && o instanceof OrderEntity) {
            OrderEntity another = (OrderEntity) o;
            equals = this.getOrderId().equals(another.getOrderId());
        }
        return equals;
    }

    @Override
    public int hashCode() {
        return getOrderId().hashCode();
    }
    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getOrderId());
        dest.writeString(getCreateTime());
        dest.writeString(getState());
        dest.writeDouble(getLat());
        dest.writeDouble(getLng());
        dest.writeString(getAddress());
        dest.writeString(getCityCode());
        // Inverted encoding: true is written as 0 and false as 1, matching the read in the Parcel
        // constructor.
        dest.writeInt(isHasCommented() ? 0 : 1);

        // Nested objects follow the scalar fields in the order the Parcel constructor reads them:
        // repair list, client, payment, comment. ClientEntity and PaymentEntity must therefore be
        // Parcelable.
        dest.writeTypedList(getRepairItems());
        dest.writeParcelable(getClientProfile(), flags);
        dest.writeParcelable(getOrderPayment(), flags);
        dest.writeParcelable(getOrderComment(), flags);
    }

    public static final Creator<OrderEntity> CREATOR = new Creator<OrderEntity>() {
        @Override
        public OrderEntity createFromParcel(Parcel in) {
            return new OrderEntity(in);
        }

        @Override
        public OrderEntity[] newArray(int size) {
            return new OrderEntity[size];
        }
    };

    /**
     * Maps the two-letter state code to display text.
     */
    public String getOrderStatusString() {

        String status;

        // This emptiness check must come before the switch, since switching on a null string
        // throws NullPointerException. Empty, null and unknown codes all give an empty string, so
        // the result is never null. The two states firstActive accepts, ea and rs, map to the
        // en-route and on-site repair texts.
        if (TextUtils.isEmpty(state)) {
            status = "";
        } else {
            switch (state) {
                case "wa":
                    status = "等待分配工程师";
                    break;
                case "ea":
                    status = "工程师正在路上";
                    break;
                case "rs":
                    status = "正在现场维修";
                    break;
                case "rf":
                    status = "正在返场维修";
                    break;
                case "oc":
                    status = "订单已完成";
                    break;
                case "wp":
                    status = "等待付款";
                    break;
                case "cc":
                    status = "订单已取消";
                    break;
                default:
                    status = "";
            }
        }
        return status;

    }

    @Override
    public String toString() {
        // The repair list and the nested entities print through their own toString.
        return "OrderEntity{" +
                "orderId='" + orderId + '\'' +
                ", createTime='" + createTime + '\'' +
                ", state='" + state + '\'' +
                ", lat=" + lat +
                ", lng=" + lng +
                ", address='" + address + '\'' +
                ", cityCode='" + cityCode + '\'' +
                ", hasCommented=" + hasCommented +
                ", repairItems=" + repairItems +
                ", clientProfile=" + clientProfile +
                ", orderPayment=" + orderPayment +
                ", orderComment=" + orderComment +
                '}';
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isHasCommented() {
        return hasCommented;
    }

    public void setHasCommented(boolean hasCommented) {
        this.hasCommented = hasCommented;
    }

    public ArrayList<RepairEntity> getRepairItems() {
        return repairItems;
    }

    public void setRepairItems(ArrayList<RepairEntity> repairItems) {
        this.repairItems = repairItems;
    }

    public ClientEntity getClientProfile() {
        return clientProfile;
    }

    public void setClientProfile(ClientEntity clientProfile) {
        this.clientProfile = clientProfile;
    }

    public PaymentEntity getOrderPayment() {
        return orderPayment;
    }

    public void setOrderPayment(PaymentEntity orderPayment) {
        this.orderPayment = orderPayment;
    }

    public CommentEntity getOrderComment() {
        return orderComment;
    }

    public void setOrderComment(CommentEntity orderComment) {
        this.orderComment = orderComment;
    }
}
