/*
 * A settings screen whose logout button wipes the stored token, profile, work state and map data.
 * It then broadcasts an exit action for the order service and reopens the login screen as a fresh
 * task.
 */
package cn.com.belvetor.engineer.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import cn.com.belvetor.engineer.R;
import cn.com.belvetor.engineer.model.ClientToken;
import cn.com.belvetor.engineer.model.UserProfile;
import cn.com.belvetor.engineer.model.WorkState;
import cn.com.belvetor.engineer.ui.user.LoginChoiceActivity;
import cn.com.belvetor.engineer.utils.MapHelper;

public class SettingsActivity extends AppCompatActivity {

    public static void launch(Context context) {
        context.startActivity(new Intent(context, SettingsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });
        setupActionBar();
    }

    private void logout() {
        Context context = getApplicationContext();
        // Every piece of stored session data is cleared before the login screen is launched.
        ClientToken.clear(context);
        UserProfile.clear(context);
        WorkState.clear(context);
        MapHelper.clear(context);
        // A local broadcast reaches only receivers registered through LocalBroadcastManager for
        // this exact action string.
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent("cn.com.belvetor.engineer.action.exit_order_service"));
        // That launch uses NEW_TASK together with CLEAR_TASK, which removes every activity in the
        // task, this one included. finish() ends this screen as well.
        LoginChoiceActivity.launchWithFlags(this);
        finish();
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // The Up arrow is handled below by finishing this screen.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
