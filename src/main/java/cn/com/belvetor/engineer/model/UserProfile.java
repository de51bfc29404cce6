/*
 * Stores the signed-in engineer's profile in a private SharedPreferences file, one key per field.
 * A profile is built from the service's UserPOJO, saved with keep, read back with read and wiped
 * with clear. All three reach the same file through SP_FILE, so every caller in the process shares
 * the stored data. keep writes every field in one editor batch, so a later read sees a whole
 * profile, not a mix of old and new values.
 */
package cn.com.belvetor.engineer.model;

import android.content.Context;
import android.content.SharedPreferences;

import cn.com.belvetor.engineer.model.pojo.UserPOJO;

/**
 * 登录工程师的个人资料，保存在独立的私有配置文件中
 */
public class UserProfile {

    /**
     * Renaming this file orphans whatever was stored under the old name, and read would then
     * return the empty profile.
     */
    private static final String SP_FILE = "cn_com_belvetor_engineer_user_profile";
    private static final String SP_KEY_ENGINEER_ID = "engineer_id";
    private static final String SP_KEY_ADDRESS = "address";
    private static final String SP_KEY_AVATAR = "avatar";
    private static final String SP_KEY_CITY_CODE = "city_code";
    private static final String SP_KEY_CITY_NAME = "city_name";
    private static final String SP_KEY_GENDER = "gender";
    private static final String SP_KEY_JOB_NUMBER = "job_number";
    private static final String SP_KEY_MOBILE_NUMBER = "mobile_number";
    private static final String SP_KEY_NICKNAME = "nickname";
    private static final String SP_KEY_PROVINCE_CODE = "province_code";
    private static final String SP_KEY_SIGNATURE = "signature";

    /**
     * 0 is also what read returns when no profile is stored.
     */
    public long engineerId;
    public String address;//地址
    public String avatar;//头像
    public String cityCode;//城市编码
    public String cityName;//城市名称
    public String gender;//性别
    public String jobNumber;//工号
    public String mobileNumber;//手机号码
    public String nickname;//姓名
    public String provinceCode;//省份编码
    public String signature;//签名

    /**
     * Used only by read, which then fills every field from preferences itself.
     */
    private UserProfile() {
    }

    public UserProfile(UserPOJO userPOJO) {
        this.engineerId = userPOJO.engineerId;
        this.address = userPOJO.address;
        this.avatar = userPOJO.avatar;
        this.cityCode = userPOJO.cityCode;
        this.cityName = userPOJO.cityName;
        this.gender = userPOJO.gender;
        this.jobNumber = userPOJO.jobNumber;
        this.mobileNumber = userPOJO.mobileNumber;
        this.nickname = userPOJO.nickname;
        this.provinceCode = userPOJO.provinceCode;
        this.signature = userPOJO.signature;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getNickname() {
        return nickname;
    }

    public String getJobNumber() {
        return jobNumber;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    /**
     * Every put goes into one editor, so the file never holds half a profile. A null string counts
     * as removing its key, so a field null in the UserPOJO reads back as an empty string, not
     * null.
     */
    public static void keep(Context context, UserProfile userProfile) {
        SharedPreferences sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putLong(SP_KEY_ENGINEER_ID, userProfile.engineerId);
        editor.putString(SP_KEY_ADDRESS, userProfile.address);
        editor.putString(SP_KEY_AVATAR, userProfile.avatar);
        editor.putString(SP_KEY_CITY_CODE, userProfile.cityCode);
        editor.putString(SP_KEY_CITY_NAME, userProfile.cityName);
        editor.putString(SP_KEY_GENDER, userProfile.gender);
        editor.putString(SP_KEY_JOB_NUMBER, userProfile.jobNumber);
        editor.putString(SP_KEY_MOBILE_NUMBER, userProfile.mobileNumber);
        editor.putString(SP_KEY_NICKNAME, userProfile.nickname);
        editor.putString(SP_KEY_PROVINCE_CODE, userProfile.provinceCode);
        editor.putString(SP_KEY_SIGNATURE, userProfile.signature);

        // apply updates the in-memory preferences at once and writes the file in the background,
        // so a read right after keep already sees the new values.
        editor.apply();
    }

    /**
     * Never null: with nothing kept, every string is empty and engineerId is 0.
     */
    public static UserProfile read(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        UserProfile userProfile = new UserProfile();

        // Each default applies to its own key, so a file missing some keys gives stored values
        // mixed with empty ones.
        userProfile.engineerId = sp.getLong(SP_KEY_ENGINEER_ID, 0);
        userProfile.address = sp.getString(SP_KEY_ADDRESS, "");
        userProfile.avatar = sp.getString(SP_KEY_AVATAR, "");
        userProfile.cityCode = sp.getString(SP_KEY_CITY_CODE, "");
        userProfile.cityName = sp.getString(SP_KEY_CITY_NAME, "");
        userProfile.gender = sp.getString(SP_KEY_GENDER, "");
        userProfile.jobNumber = sp.getString(SP_KEY_JOB_NUMBER, "");
        userProfile.mobileNumber = sp.getString(SP_KEY_MOBILE_NUMBER, "");
        userProfile.nickname = sp.getString(SP_KEY_NICKNAME, "");
        userProfile.provinceCode = sp.getString(SP_KEY_PROVINCE_CODE, "");
        userProfile.signature = sp.getString(SP_KEY_SIGNATURE, "");

        return userProfile;
    }

    /**
     * Removes only the keys in this file; afterwards read returns an empty profile with engineerId
     * 0.
     */
    public static void clear(Context context) {
        SharedPreferences pref = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.apply();
    }
}
