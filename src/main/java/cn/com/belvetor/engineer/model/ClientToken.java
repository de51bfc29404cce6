/*
 * Holds a session token with its expiry as a Joda DateTime and persists the pair in a private
 * SharedPreferences file. keep writes both values, with the expiry as an ISO 8601 string. read
 * rebuilds a token from those two keys, and clear empties the whole file. A token counts as valid
 * only when it is non-empty and its expiry is not in the past.
 */
package cn.com.belvetor.engineer.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class ClientToken {

    private static final String TAG = ClientToken.class.getSimpleName();
    private static final String SP_FILE = "cn_com_belvetor_engineer_token";
    private static final String SP_KEY_TOKEN = "token";
    private static final String SP_KEY_EXPIRE_AT = "expire_at";

    private String token = "";
    private DateTime expireAt;

    public ClientToken() {
    }

    public ClientToken(String token, String expireAt) {
        this.setToken(token);
        this.setExpireAt(expireAt);
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public DateTime getExpireAt() {
        return expireAt;
    }

    public void setExpireAt(DateTime expireAt) {
        this.expireAt = expireAt;
    }

    //ISO 8601 date-time string
    public void setExpireAt(String expireAtString) {
        // An empty or null string leaves the current expiry unchanged, which is how read keeps
        // expireAt null when nothing was stored. A non-empty string must match
        // FORMAT_ISO_DATETIME, the same format keep writes.
        if (!TextUtils.isEmpty(expireAtString)) {
            this.setExpireAt(FORMAT_ISO_DATETIME.parseDateTime(expireAtString));
        }
    }

    /**
     * Needs expireAt to be set. An expiry exactly equal to now still counts as valid, since
     * isBeforeNow means strictly earlier.
     */
    public boolean isSessionValid() {
        return !TextUtils.isEmpty(token) && !expireAt.isBeforeNow();
    }

    private static DateTimeFormatter FORMAT_ISO_DATETIME = ISODateTimeFormat.dateTime();

    /**
     * Both token and expiry must be set because the expiry is formatted directly. apply commits in
     * the background but updates the in-memory preferences at once, so a following read sees the
     * new values.
     */
    public static void keep(Context context, ClientToken token) {
        SharedPreferences sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString(SP_KEY_TOKEN, token.getToken());
        editor.putString(SP_KEY_EXPIRE_AT, token.getExpireAt().toString(FORMAT_ISO_DATETIME));

        editor.apply();
    }

    /**
     * Missing keys fall back to empty strings, giving an empty token and a null expiry.
     */
    public static ClientToken read(Context context) {
        ClientToken token = new ClientToken();

        SharedPreferences sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        token.setToken(sp.getString(SP_KEY_TOKEN, ""));
        token.setExpireAt(sp.getString(SP_KEY_EXPIRE_AT, ""));

        return token;
    }

    /**
     * Removes every key in the token file, not just the two written by keep.
     */
    public static void clear(Context context) {
        SharedPreferences pref = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.apply();
    }
}
