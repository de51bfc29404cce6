/*
 * Opening main without a session makes it finish and start the sign-in choice screen. There, an
 * empty phone is refused by a toast, and the fixture phone and password then sign in, keep a valid
 * token and start main.
 */
package cn.com.belvetor.engineer;

import android.content.Intent;
import android.widget.EditText;

import cn.com.belvetor.engineer.model.ClientToken;
import cn.com.belvetor.engineer.ui.main.MainActivity;
import cn.com.belvetor.engineer.ui.user.LoginChoiceActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTestBase {

    @Test
    public void launcherWithoutSessionSignsInAndOpensMain() throws Exception {
        // Only create() runs, and main is already finishing after it, so the redirect happens
        // before any later lifecycle step.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
        assertTrue(main.get().isFinishing());
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LoginChoiceActivity.class.getName(), next.getComponent().getClassName());

        final LoginChoiceActivity login = Robolectric.buildActivity(LoginChoiceActivity.class, next).setup().get();
        login.findViewById(R.id.btn_login).performClick();
        // With no phone entered, the login is refused locally; the toast is checked without
        // waiting.
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.edit_phone)).setText(PHONE);
        ((EditText) login.findViewById(R.id.edit_password)).setText(PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        // Login runs asynchronously, so the test waits for the screen to finish before checking
        // the kept token.
        waitFor(() -> login.isFinishing());
        assertTrue(ClientToken.read(app).isSessionValid());
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
