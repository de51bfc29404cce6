/*
 * Signs in, goes on duty and keeps a map position, then opens settings from main's drawer and
 * signs out. It then checks that the session, the nickname, the duty flag and the position have
 * all been cleared, and that the sign-in screen was started with FLAG_ACTIVITY_CLEAR_TASK.
 */
package cn.com.belvetor.engineer;

import android.content.Intent;
import android.widget.TextView;

import cn.com.belvetor.engineer.api.UserApi;
import cn.com.belvetor.engineer.model.ClientToken;
import cn.com.belvetor.engineer.model.UserProfile;
import cn.com.belvetor.engineer.model.WorkState;
import cn.com.belvetor.engineer.ui.main.MainActivity;
import cn.com.belvetor.engineer.ui.settings.SettingsActivity;
import cn.com.belvetor.engineer.ui.user.LoginChoiceActivity;
import cn.com.belvetor.engineer.utils.MapHelper;

import com.amap.api.maps2d.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

    @Test
    public void signOutClearsTheSessionAndOpensSignIn() throws Exception {
        signIn();
        // The toggle returns the new duty state; true here makes the later false check show that
        // logout reset it.
        assertTrue(UserApi.getInstance(app).toggleWorkState());
        MapHelper.keepRecentPosition(app, new LatLng(23.1441, 113.3298));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final TextView name = (TextView) main.findViewById(R.id.text_username);
        // Waiting for the name makes sure the profile was loaded, so the empty nickname afterwards
        // shows logout cleared it.
        waitFor(() -> name.getText().length() > 0);

        main.findViewById(R.id.nav_settings).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        settings.findViewById(R.id.btn_logout).performClick();

        assertTrue(settings.isFinishing());
        assertFalse(ClientToken.read(app).isSessionValid());
        assertEquals("", UserProfile.read(app).getNickname());
        assertFalse(WorkState.read(app).isOnDuty());
        assertNull(MapHelper.readRecentPosition(app));
        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginChoiceActivity.class.getName(), login.getComponent().getClassName());
        // The flag clears the task, so going back from sign-in cannot reach the old main screen.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
