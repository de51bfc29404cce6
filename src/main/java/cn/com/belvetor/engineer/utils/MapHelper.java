/*
 * Keeps the last map position, the zoom level, and a location string with its city code in one
 * private SharedPreferences file, with a keep and a read method for each. Every write uses apply,
 * so it returns before the data reaches disk. When nothing is stored, each read method falls back
 * to a fixed default: null for the position, DEFAULT_LEVEL for the zoom, and an empty string for
 * the location and the city code. clear removes all five keys in a single edit.
 */
package cn.com.belvetor.engineer.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.amap.api.maps2d.model.LatLng;

/**
 * 存储个人上一次经纬度位置，上一次缩放级别，常用位置的地址，常用位置的城市编码
 */
public class MapHelper {

    /**
     * Zoom level that readRecentLevel returns when none has been kept.
     */
    public static final int DEFAULT_LEVEL = 15;

    private static final String SP_FILE = "cn_com_belvetor_engineer_map";
    private static final String SP_KEY_LAT = "lat";
    private static final String SP_KEY_LNG = "lng";
    private static final String SP_KEY_LEVEL = "level";
    private static final String SP_KEY_LOCATION = "address";
    private static final String SP_KEY_CITY_CODE = "cityCode";


    /**
     * 存储最近一次我的经纬度位置
     * @param context
     * @param position - 内含经纬度
     */
    public static void keepRecentPosition(Context context, LatLng position) {
        SharedPreferences sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Latitude and longitude are narrowed to float because SharedPreferences stores no double,
        // so about seven significant digits survive.
        editor.putFloat(SP_KEY_LAT, (float)position.latitude);
        editor.putFloat(SP_KEY_LNG, (float)position.longitude);
        editor.apply();
    }

    public static LatLng readRecentPosition(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        // -1000 lies outside every valid latitude and longitude, so it marks an unset value. A
        // position counts as missing only when both values are unset.
        double lat = sp.getFloat(SP_KEY_LAT, -1000);
        double lng = sp.getFloat(SP_KEY_LNG, -1000);
        if (lat == -1000 && lng == -1000) {
            return null;
        }
        return new LatLng(lat, lng);
    }


    /**
     * 存取最近一次地图缩放级别
     * @param context
     * @param level
     */
    public static void keepRecentLevel(Context context, int level) {
        SharedPreferences sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(SP_KEY_LEVEL, level);
        editor.apply();
    }

    public static int readRecentLevel(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        return sp.getInt(SP_KEY_LEVEL, DEFAULT_LEVEL);
    }


    /**
     * 存取最近一次地址
     * @param context
     * @param location
     */
    public static void keepRecentLocation(Context context, String location, String cityCode) {
        SharedPreferences sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Location and city code go into the same apply, so they are saved and replaced together.
        editor.putString(SP_KEY_LOCATION, location);
        editor.putString(SP_KEY_CITY_CODE, cityCode);
        editor.apply();
    }
    public static String readRecentLocation(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        return sp.getString(SP_KEY_LOCATION, "");
    }
    public static String readRecentCityCode(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        return sp.getString(SP_KEY_CITY_CODE, "");
    }


    public static void clear(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(SP_KEY_LAT);
        editor.remove(SP_KEY_LNG);
        editor.remove(SP_KEY_LEVEL);
        editor.remove(SP_KEY_LOCATION);
        editor.remove(SP_KEY_CITY_CODE);
        editor.apply();
    }

}
