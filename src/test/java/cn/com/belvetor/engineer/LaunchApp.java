package cn.com.belvetor.engineer;

import android.app.Activity;
import android.content.Intent;
import android.widget.ProgressBar;

import cn.com.belvetor.engineer.api.UserApi;
import cn.com.belvetor.engineer.stub.FixServiceStub;
import cn.com.belvetor.engineer.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app's launcher activity in Robolectric against the fix-service stand-in and prints
 * the screen it lands on. With -Dphone= and -Dpassword= it signs in first.
 * mvn -B test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        FixServiceStub stub = FixServiceStub.start(18080,
                new String(Files.readAllBytes(Paths.get("stubs/fixservice/fixservice-data.json")), "UTF-8"));
        // As in AppTestBase: cache the sandbox's framework drawable classes first.
        new ProgressBar(RuntimeEnvironment.getApplication());
        try {
            String phone = System.getProperty("phone");
            if (phone != null) {
                UserApi.getInstance(RuntimeEnvironment.getApplication()).login(phone, System.getProperty("password"));
            }
            // A launcher that finishes in onCreate goes no further, as on a device.
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
            if (!controller.get().isFinishing()) {
                controller.start().postCreate(null).resume().visible();
            }
            Activity activity = controller.get();
            ShadowLooper.idleMainLooper();
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            System.out.println("Landed on: " + (next != null ? next.getComponent().getClassName()
                    : activity.getClass().getName() + " (" + activity.getTitle() + ")"));
        } finally {
            stub.stop();
        }
    }
}
