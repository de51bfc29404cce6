/*
 * Models a code-and-name pair. It converts lists of CityProvincePOJO into entities, converts
 * entities into string maps, and moves single instances through an Android Parcel. Identity rests
 * on code alone: equals and getPositionByCode both match on it and ignore name. The list helpers
 * return null rather than an empty list for null or empty input.
 */
package cn.com.belvetor.engineer.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.com.belvetor.engineer.model.pojo.CityProvincePOJO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CityProvinceEntity implements Parcelable {

    public String code;
    public String name;

    public CityProvinceEntity(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Reads code then name, the order writeToParcel writes them; changing one side without the
     * other swaps the two fields.
     */
    protected CityProvinceEntity(Parcel in) {
        setCode(in.readString());
        setName(in.readString());
    }

    public CityProvinceEntity(CityProvincePOJO cityProvincePOJO) {
        this(cityProvincePOJO.code, cityProvincePOJO.name);
    }

    /**
     * Each entity becomes a fresh map with the keys "code" and "name", in input order. A null or
     * empty input returns null, not an empty list.
     */
    public static List<Map<String, String>> fromList(List<CityProvinceEntity> cityProvinceEntities) {
        List<Map<String, String>> mapList = null;
        if (cityProvinceEntities != null && cityProvinceEntities.size() != 0) {
            mapList = new ArrayList<>();
            for (CityProvinceEntity cityProvinceEntity : cityProvinceEntities) {
                Map<String, String> map = new HashMap<>();
                map.put("code", cityProvinceEntity.getCode());
                map.put("name", cityProvinceEntity.getName());
                mapList.add(map);
            }
        }
        return mapList;
    }

    /**
     * Presizes the result to the input size and keeps input order; null or empty input yields
     * null.
     */
    public static List<CityProvinceEntity> fromPOJO(List<CityProvincePOJO> cityProvincePOJOs) {
        List<CityProvinceEntity> cityProvinceEntities = null;
        if (cityProvincePOJOs != null && cityProvincePOJOs.size() != 0) {
            final int size = cityProvincePOJOs.size();

            cityProvinceEntities = new ArrayList<>(size);
            for (CityProvincePOJO cityProvincePOJO : cityProvincePOJOs) {
                CityProvinceEntity cityProvinceEntity = new CityProvinceEntity(cityProvincePOJO);
                cityProvinceEntities.add(cityProvinceEntity);
            }
        }

        return cityProvinceEntities;
    }

    /**
     * Only code is compared, so two entries with the same code and different names are equal. This
     * entry's code must be non-null; an argument whose code is null is simply unequal.
     */
    @Override
    public boolean equals(Object o) {
        boolean equals = false;

        if (o != null && o instanceof CityProvinceEntity) {
            CityProvinceEntity another = (CityProvinceEntity) o;
            equals = this.getCode().equals(another.getCode());
        }

        return equals;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getCode());
        dest.writeString(getName());
    }

    public static final Creator<CityProvinceEntity> CREATOR = new Creator<CityProvinceEntity>() {
        @Override
        public CityProvinceEntity createFromParcel(Parcel in) {
            return new CityProvinceEntity(in);
        }

        @Override
        public CityProvinceEntity[] newArray(int size) {
            return new CityProvinceEntity[size];
        }
    };

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Linear scan returning the index of the first entry whose code equals cityCode, or -1 if
     * none: for codes ["A", "B", "C"] and "B" it returns 1. Both the list and cityCode must be
     * non-null.
     */
    public static int getPositionByCode(List<CityProvinceEntity> provinces, String cityCode) {
        int position = -1;
        for (int i = 0; i < provinces.size(); i++) {
            if (cityCode.equals(provinces.get(i).getCode())) {
                position = i;
                break;
            }
        }
        return position;
    }
}
