/*
 * Represents a comment on an order: a star value and text tied to order, client and engineer IDs.
 * It is built from a CommentPOJO, singly or in lists, and moved through an Android Parcel. The
 * Parcel constructor and writeToParcel must handle the six fields in the same order. Equality
 * rests on orderId alone.
 */
package cn.com.belvetor.engineer.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.com.belvetor.engineer.model.pojo.CommentPOJO;

import java.util.ArrayList;
import java.util.List;

public class CommentEntity implements Parcelable {
    public String orderId;
    public long clientId;
    public long engineerId;
    public String createTime;
    public int star;
    public String content;

    public CommentEntity(String orderId,
                         long clientId,
                         long engineerId,
                         String createTime,
                         int star,
                         String content) {
        this.orderId = orderId;
        this.clientId = clientId;
        this.engineerId = engineerId;
        this.createTime = createTime;
        this.star = star;
        this.content = content;
    }

    /**
     * Copies each POJO field as is; the POJO itself must be non-null.
     */
    public CommentEntity(CommentPOJO commentPOJO) {
        this(commentPOJO.orderId, commentPOJO.clientId, commentPOJO.engineerId, commentPOJO.createTime, commentPOJO.star, commentPOJO.content);
    }

    /**
     * Returns one entity per POJO in input order, or null, not an empty list, for null or empty
     * input.
     */
    public static List<CommentEntity> fromPOJO(List<CommentPOJO> commentPOJOs) {
        List<CommentEntity> orderCommentEntities = null;
        if (commentPOJOs != null && commentPOJOs.size() != 0) {
            final int size = commentPOJOs.size();
            orderCommentEntities = new ArrayList<>(size);
            for (CommentPOJO commentPOJO : commentPOJOs) {
                CommentEntity orderCommentEntity = new CommentEntity(commentPOJO);
                orderCommentEntities.add(orderCommentEntity);
            }
        }
        return orderCommentEntities;
    }

    /**
     * Reads orderId, clientId, engineerId, createTime, star, content in the exact sequence
     * writeToParcel writes them. Any mismatch would read a long where a string was written and
     * misread every later field.
     */
    public CommentEntity(Parcel in) {
        this.setOrderId(in.readString());
        this.setClientId(in.readLong());
        this.setEngineerId(in.readLong());
        this.setCreateTime(in.readString());
        this.setStar(in.readInt());
        this.setContent(in.readString());
    }

    /**
     * Compares orderId only, so comments on the same order with different text or stars are equal.
     * This comment's orderId must be non-null.
     */
    @Override
    public boolean equals(Object o) {
        boolean equals = false;

        if (o != null && o instanceof CommentEntity) {
            CommentEntity another = (CommentEntity) o;
            equals = this.getOrderId().equals(another.getOrderId());
        }

        return equals;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public long getClientId() {
        return clientId;
    }

    public void setClientId(long clientId) {
        this.clientId = clientId;
    }

    public long getEngineerId() {
        return engineerId;
    }

    public void setEngineerId(long engineerId) {
        this.engineerId = engineerId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public int getStar() {
        return star;
    }

    public void setStar(int star) {
        this.star = star;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    //Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This field order is the contract with the Parcel constructor, and the two must change
     * together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flag) {
        dest.writeString(getOrderId());
        dest.writeLong(getClientId());
        dest.writeLong(getEngineerId());
        dest.writeString(getCreateTime());
        dest.writeInt(getStar());
        dest.writeString(getContent());
    }

    /**
     * The framework uses this to rebuild instances, including when OrderEntity reads its nested
     * comment back with readParcelable.
     */
    public static final Creator<CommentEntity> CREATOR = new Creator<CommentEntity>() {
        @Override
        public CommentEntity createFromParcel(Parcel in) {
            return new CommentEntity(in);
        }

        @Override
        public CommentEntity[] newArray(int size) {
            return new CommentEntity[size];
        }
    };
}
