/*
 * Tracks whether the user is on duty, together with the latitude and longitude, both kept as
 * strings. The state is saved in a private SharedPreferences file: keep writes all three values,
 * read loads them with defaults, and clear removes them. The state can also be built from a
 * WorkStatePOJO and sent through a Parcel, with the flag stored as an int.
 */
package cn.com.belvetor.engineer.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import cn.com.belvetor.engineer.model.pojo.WorkStatePOJO;

import java.util.ArrayList;
import java.util.List;

public class WorkState implements Parcelable {

    /**
     * keep, read and clear all share this file name. Changing it would leave previously saved
     * state unreachable.
     */
    private static final String SP_FILE = "cn_com_belvetor_engineer_work_state";

    private static final String SP_KEY_WORK_LAT = "work_lat";
    private static final String SP_KEY_WORK_LNG = "work_lng";
    private static final String SP_KEY_WORK_STATE = "work_state";

    /**
     * Leaves lat and lng null and onDuty false. read fills the fields in afterwards.
     */
    public WorkState() {
    }

    public WorkState(String lat, String lng, boolean onDuty) {
        this.lat = lat;
        this.lng = lng;
        this.onDuty = onDuty;
    }

    public WorkState(WorkStatePOJO workStatePOJO) {
        this(workStatePOJO.lat, workStatePOJO.lng, workStatePOJO.onDuty);
    }

    /**
     * onDuty travels as an int because writeToParcel writes 1 for true and 0 for false. Any value
     * other than 1 reads back as false.
     */
    public WorkState(Parcel in) {
        setLat(in.readString());
        setLng(in.readString());
        setOnDuty(in.readInt() == 1);
    }

    /**
     * Returns null for null or empty input. Otherwise it keeps one WorkState per POJO, in order.
     */
    public static List<WorkState> fromPOJO(List<WorkStatePOJO> POJOList) {
        List<WorkState> entityList = null;
        if (POJOList == null || POJOList.size() == 0) {
            entityList = null;
        } else {
            int listSize = POJOList.size();

            entityList = new ArrayList<WorkState>(listSize);

            for (WorkStatePOJO workStatePOJO : POJOList) {
                WorkState workState = new WorkState(workStatePOJO);
                entityList.add(workState);
            }
        }
        return entityList;
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof WorkState) {
            WorkState workState = (WorkState) o;
            String lat = workState.getLat();
            String lng = workState.getLng();
            boolean onDuty = workState.isOnDuty();
            // All three fields must match. This object's lat and lng must be non-null; objects
            // from read() hold "" rather than null when nothing is stored.
            return getLat().equals(lat) && getLng().equals(lng) && isOnDuty() == onDuty;
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getLat());
        dest.writeString(getLng());
        dest.writeInt(isOnDuty() ? 1 : 0);
    }

    private String lat;//上班时的纬度
    private String lng;//上班时的经度
    private boolean onDuty;//是否上班

    public static final Creator<WorkState> CREATOR = new Creator<WorkState>() {
        @Override
        public WorkState createFromParcel(Parcel in) {
            return new WorkState(in);
        }

        @Override
        public WorkState[] newArray(int size) {
            return new WorkState[size];
        }
    };

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public boolean isOnDuty() {
        return onDuty;
    }

    public void setOnDuty(boolean onDuty) {
        this.onDuty = onDuty;
    }

    /**
     * Puts all three keys in one editor, so they are applied together. apply() updates the
     * in-memory preferences at once and writes to disk in the background, so a read right after
     * this call sees the new values. workState must not be null.
     */
    public static void keep(Context context, WorkState workState) {
        SharedPreferences sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString(SP_KEY_WORK_LAT, workState.getLat());
        editor.putString(SP_KEY_WORK_LNG, workState.getLng());
        editor.putBoolean(SP_KEY_WORK_STATE, workState.isOnDuty());

        editor.apply();
    }

    /**
     * Missing keys fall back to "" for the coordinates and false for the flag. A state that was
     * never saved, or was cleared, therefore reads as off duty with empty coordinates rather than
     * nulls.
     */
    public static WorkState read(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        WorkState workState = new WorkState();

        workState.setLat(sp.getString(SP_KEY_WORK_LAT, ""));
        workState.setLng(sp.getString(SP_KEY_WORK_LNG, ""));
        workState.setOnDuty(sp.getBoolean(SP_KEY_WORK_STATE, false));

        return workState;
    }

    /**
     * Removes every key in the preferences file and applies the change asynchronously. A later
     * read returns the defaults.
     */
    public static void clear(Context context) {
        SharedPreferences pref = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.apply();
    }

}
