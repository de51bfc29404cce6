/*
 * Base for IntentService subclasses. In onCreate it caches the local broadcast manager, content
 * resolver and application context, and it offers helpers to broadcast an error message and to
 * fail fast when offline. Subclasses must call super.onCreate before using those fields.
 */
package cn.com.belvetor.engineer.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import cn.com.belvetor.engineer.R;
import cn.com.belvetor.engineer.api.ApiException;
import cn.com.belvetor.engineer.utils.Utils;

public abstract class ServiceBase extends IntentService {

    protected LocalBroadcastManager broadcastManager;
    protected ContentResolver contentResolver;
    protected Context context;

    public ServiceBase(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(getApplication());
        contentResolver = getContentResolver();
        context = getApplicationContext();
    }

    /**
     * Puts the text under the message extra of an intent with the caller's action, so each caller
     * chooses which receivers see it.
     */
    protected void sendErrorMessage(String errorMessage, String action) {
        Intent i = new Intent(action);
        i.putExtra("cn.com.belvetor.engineer.extra.message", errorMessage);
        broadcastManager.sendBroadcast(i);
    }

    protected void sendErrorMessage(int errorMessageResId, String action) {
        sendErrorMessage(getResources().getString(errorMessageResId), action);
    }

    /**
     * Throws ApiException with code 99999 and its string resource when Utils.isOnline reports no
     * connection. It reads the cached context, so it needs onCreate to have run first.
     */
    protected void requireNetwork() throws ApiException {
        if (!Utils.isOnline(getApplicationContext())) {
            throw new ApiException(99999, context.getResources().getString(R.string.error_message_99999));
        }
    }
}
