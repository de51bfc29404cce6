/*
 * Walks the profile and password-reset screens against the fixture service. The first test signs
 * in, waits for the drawer name, opens the profile from the drawer header, checks its rows, and
 * checks that the password row leads to phone verification. The second test goes through
 * verification. It covers a badly formed phone, the next step before any code is sent, an
 * unregistered number, the 60-second resend countdown, and a code of the wrong length before the
 * real code, which it reads back with lastVerifyCode. The reset screen then refuses a wrong code
 * and mismatched passwords and accepts a matching pair, after which the new password signs in.
 */
package cn.com.belvetor.engineer;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.belvetor.engineer.api.UserApi;
import cn.com.belvetor.engineer.model.ClientToken;
import cn.com.belvetor.engineer.ui.main.MainActivity;
import cn.com.belvetor.engineer.ui.user.MyProfileActivity;
import cn.com.belvetor.engineer.ui.user.ResetPsdActivity;
import cn.com.belvetor.engineer.ui.user.VerifyPhoneActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTestBase {

    @Test
    public void drawerHeaderOpensMyProfileWhosePasswordRowVerifiesThePhone() throws Exception {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final TextView username = (TextView) main.findViewById(R.id.text_username);
        // The drawer name arrives after an asynchronous profile load, so it is polled rather than
        // read once.
        waitFor(() -> "张师傅".equals(username.getText().toString()));

        main.findViewById(R.id.nav_head_view).performClick();
        // The intent that main started is reused to build the profile screen, so any extras it
        // carries reach that screen.
        Intent next = shadowOf(main).getNextStartedActivity();
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class, next).setup().get();
        assertEquals("张师傅", rowContent(profile, R.id.row_name));
        assertEquals("GZ0001", rowContent(profile, R.id.row_job_number));
        assertEquals(PHONE, rowContent(profile, R.id.row_phone));

        profile.findViewById(R.id.row_psd).performClick();
        assertEquals(VerifyPhoneActivity.class.getName(),
                shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void verifiedPhoneGetsANewPasswordThatSignsIn() throws Exception {
        VerifyPhoneActivity verify = Robolectric.buildActivity(VerifyPhoneActivity.class).setup().get();
        EditText phone = (EditText) verify.findViewById(R.id.edit_phone);
        EditText code = (EditText) verify.findViewById(R.id.edit_verify_code);
        final Button send = (Button) verify.findViewById(R.id.btn_get_verify_code);
        // Ten digits fail the local format check; the toast appears at once, with no waitFor, so
        // no request is made.
        phone.setText("1380013800");
        send.performClick();
        assertEquals("您输入的手机号码格式不正确", ShadowToast.getTextOfLatestToast());
        // Next step is refused locally while no code has been sent yet.
        verify.findViewById(R.id.btn_next_step).performClick();
        assertEquals("请先发送验证码", ShadowToast.getTextOfLatestToast());
        phone.setText("13900000000");
        send.performClick();
        // Waits for both the refusal toast and the button being enabled again, so a refused send
        // must not leave the countdown running.
        waitFor(() -> "该手机号未注册".equals(ShadowToast.getTextOfLatestToast()) && send.isEnabled());

        phone.setText(PHONE);
        send.performClick();
        waitFor(() -> "短信验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        // Reads the code the fixture service issued for PHONE; it is needed later to pass the
        // check.
        String sent = stub.lastVerifyCode(PHONE);
        assertNotNull(sent);
        // One idle of the main looper runs the first countdown tick: the label shows 59 and the
        // button stays disabled.
        ShadowLooper.idleMainLooper();
        assertEquals("重新获取（59）", send.getText().toString());
        assertFalse(send.isEnabled());
        // Advancing the looper clock by 60 seconds ends the countdown, restoring the original
        // label and enabling the button.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(verify.getString(R.string.action_verify_code), send.getText().toString());
        assertTrue(send.isEnabled());

        // Five digits are refused locally before the real code is tried.
        code.setText("12345");
        verify.findViewById(R.id.btn_next_step).performClick();
        assertEquals("必须输入6位验证码", ShadowToast.getTextOfLatestToast());
        code.setText(sent);
        verify.findViewById(R.id.btn_next_step).performClick();
        assertTrue(verify.isFinishing());
        Intent next = shadowOf(verify).getNextStartedActivity();

        // Copies the started intent but puts a different six-digit code in the "code" extra; it
        // picks 111111 only when the sent code is 000000, so the two never match.
        Intent wrongCode = new Intent(next).putExtra("code", sent.equals("000000") ? "111111" : "000000");
        ResetPsdActivity refused = Robolectric.buildActivity(ResetPsdActivity.class, wrongCode).setup().get();
        submit(refused, "654321", "654321");
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A refused reset keeps the screen open.
        assertFalse(refused.isFinishing());

        final ResetPsdActivity reset = Robolectric.buildActivity(ResetPsdActivity.class, next).setup().get();
        // The mismatched repeat is refused locally; the toast is checked without waiting.
        submit(reset, "654321", "65432");
        assertEquals("密码与确认密码不一致", ShadowToast.getTextOfLatestToast());
        submit(reset, "654321", "654321");
        waitFor(() -> reset.isFinishing());
        assertEquals("重置成功", ShadowToast.getTextOfLatestToast());
        // Signing in with the new password yields a valid session, which shows the reset reached
        // the service.
        UserApi.getInstance(app).login(PHONE, "654321");
        assertTrue(ClientToken.read(app).isSessionValid());
    }

    /**
     * Each profile row is a layout whose row_content child holds the value; text() comes from the
     * base class.
     */
    private static String rowContent(Activity activity, int row) {
        return text(activity.findViewById(row), R.id.row_content);
    }

    /**
     * The reset screen's confirm button has the id btn_finish_register.
     */
    private static void submit(Activity reset, String password, String repeat) {
        ((EditText) reset.findViewById(R.id.edit_password)).setText(password);
        ((EditText) reset.findViewById(R.id.text_password_repeat)).setText(repeat);
        reset.findViewById(R.id.btn_finish_register).performClick();
    }
}
