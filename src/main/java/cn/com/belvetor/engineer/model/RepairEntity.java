/*
 * Describes one repair item on an order: its ID, its category, its content, a unit price kept as a
 * string, and a count. Items are built from a RepairPOJO, one at a time or as a list, and sent
 * through a Parcel using the getters and setters. Two static helpers total a list as count times
 * unit price, either as a raw double or as a string with two decimals. Equality depends only on
 * the item ID.
 */
package cn.com.belvetor.engineer.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cn.com.belvetor.engineer.model.pojo.RepairPOJO;

import java.util.ArrayList;

/**
 * 维修项目
 */
public class RepairEntity implements Parcelable {
    public String itemId;//项目ID
    public int categoryCode;//项目目录编码
    public String categoryLabel;//项目目录描述
    public String content ;//项目内容
    public String price ;//单价
    public int count;//项目个数

    /**
     * Copies the POJO's fields one to one, so repairPOJO must not be null.
     */
    public RepairEntity(RepairPOJO repairPOJO) {
        this(repairPOJO.itemId, repairPOJO.categoryCode, repairPOJO.categoryLabel,
                repairPOJO.content, repairPOJO.price, repairPOJO.count);
    }

    public RepairEntity(String itemId, int categoryCode, String categoryLabel, String content, String price, int count) {
        this.itemId = itemId;
        this.categoryCode = categoryCode;
        this.categoryLabel = categoryLabel;
        this.content = content;
        this.price = price;
        this.count = count;
    }

    /**
     * Returns null rather than an empty list for null or empty input. Otherwise each POJO maps to
     * one entity in the same order.
     */
    public static ArrayList<RepairEntity> fromPOJO(ArrayList<RepairPOJO> POJOList) {
        ArrayList<RepairEntity> entityList = null;
        if (POJOList == null || POJOList.size() == 0) {
            entityList = null;
        } else {
            int listSize = POJOList.size();

            entityList = new ArrayList<RepairEntity>(listSize);

            for (RepairPOJO repairPOJO : POJOList) {
                RepairEntity repairEntity = new RepairEntity(repairPOJO);
                entityList.add(repairEntity);
            }
        }
        return entityList;
    }

    @Override
    public boolean equals(Object o) {
        boolean flag = false;
        if (o != null && o instanceof RepairEntity) {
            RepairEntity newRepairEntity = (RepairEntity) o;
            String newItemId = newRepairEntity.getItemId();

            // Items with the same ID are equal even if price or count differ. This item's ID must
            // be non-null.
            flag = getItemId().equals(newItemId);
        }
        return flag;
    }

    /**
     * Reads string, int, string, string, string, int, the same sequence writeToParcel writes. The
     * two ints, categoryCode and count, must use readInt to match writeInt.
     */
    protected RepairEntity(Parcel in) {
        setItemId(in.readString());
        setCategoryCode(in.readInt());
        setCategoryLabel(in.readString());
        setContent(in.readString());
        setPrice(in.readString());
        setCount(in.readInt());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must keep the field order and types of the Parcel constructor.
        dest.writeString(getItemId());
        dest.writeInt(getCategoryCode());
        dest.writeString(getCategoryLabel());
        dest.writeString(getContent());
        dest.writeString(getPrice());
        dest.writeInt(getCount());
    }

    public static final Creator<RepairEntity> CREATOR = new Creator<RepairEntity>() {
        @Override
        public RepairEntity createFromParcel(Parcel in) {
            return new RepairEntity(in);
        }

        @Override
        public RepairEntity[] newArray(int size) {
            return new RepairEntity[size];
        }
    };

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public int getCategoryCode() {
        return categoryCode;
    }

    public void setCategoryCode(int categoryCode) {
        this.categoryCode = categoryCode;
    }

    public String getCategoryLabel() {
        return categoryLabel;
    }

    public void setCategoryLabel(String categoryLabel) {
        this.categoryLabel = categoryLabel;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Returns "0.00" for a null or empty list without summing anything. Otherwise it formats the
     * summed double to two decimals. For example, price "12.5" with count 2 plus price "3" with
     * count 1 gives 25.0 + 3.0 = 28.0, which becomes "28.00".
     */
    public static String getRepairTotalPrice(ArrayList<RepairEntity> list) {
        String totalPrice = "0.00";
        if (list != null && list.size() != 0) {
            double priceDouble = getRepairTotalPriceDouble(list);
            totalPrice = String.format("%.2f", priceDouble);
        }
        return totalPrice;
    }

    /**
     * Returns the unrounded sum of count times unit price. Items whose price is null or empty add
     * nothing. Any other price must parse as a double, or Double.valueOf throws
     * NumberFormatException. The list must not be null, since this method does not check for that
     * the way getRepairTotalPrice does.
     */
    public static double getRepairTotalPriceDouble(ArrayList<RepairEntity> list) {
        double price = 0;
        for (RepairEntity entity : list) {
            if (!TextUtils.isEmpty(entity.getPrice())) {
                double priceDouble = Double.valueOf(entity.getPrice());
                // A count of 0 makes the line total 0 whatever the price.
                double totalPrice = entity.getCount() * priceDouble;
                price += totalPrice;
            }
        }
        return price;
    }
}
