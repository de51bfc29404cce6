/*
 * Collects a phone number, asks the server to text a verification code to it, and then passes the
 * number and the typed code on to ResetPsdActivity. Pressing the get-code button checks the number
 * and runs SendVerifyCodeTask off the main thread. If the send succeeds, the task records the
 * number, marks a code as sent and starts a countdown. The countdown is a self-reposting Runnable
 * that messages TimeHandler each second, and TimeHandler counts down on the button and re-enables
 * it at the end. The next-step button only goes on after a successful send, and onDestroy clears
 * all pending handler work.
 */
package cn.com.belvetor.engineer.ui.user;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import cn.com.belvetor.engineer.R;
import cn.com.belvetor.engineer.api.ApiException;
import cn.com.belvetor.engineer.api.UserApi;
import cn.com.belvetor.engineer.model.UserProfile;
import cn.com.belvetor.engineer.utils.RegularHelper;
import cn.com.belvetor.engineer.utils.ToastHelper;

import java.lang.ref.WeakReference;

/**
 * Verifies the phone number with an SMS code before going on to reset the password.
 */
public class VerifyPhoneActivity extends AppCompatActivity {

    /**
     * Button label during the countdown; %d receives the seconds left, which run from 59 down to
     * 0.
     */
    private static final String STRING_VERIFY_TIME = "重新获取（%d）";

    private EditText edit_phone;
    private EditText edit_verify_code;
    private Button btn_get_verify_code;
    private ProgressBar progressBar_send_verify_code;

    /**
     * Seconds left in the countdown. startCountDown resets it to 60 and TimeHandler decrements it,
     * treating any value below zero as finished.
     */
    private int time = 60;

    /**
     * Set only in onPostExecute after the server accepts a send, and doNextStep refuses to
     * continue until then; no shown code sets it back to false.
     */
    private boolean isSendVerifyCode = false;

    /**
     * Captured when a send succeeds, not when the next step is taken, so editing the phone field
     * afterwards does not change the number passed on.
     */
    private String phone;

    /**
     * Created at the end of onCreate; the Runnable and onDestroy both dereference it.
     */
    private TimeHandler timeHandler;

    public static void launch(Context context) {
        Intent intent = new Intent(context, VerifyPhoneActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_verify);

        onNewIntent(getIntent());

        setupActionBar();

        initView();

        timeHandler = new TimeHandler(this);
    }


    /**
     * Binds the views and wires both buttons. When a saved UserProfile has a mobile number, it
     * fills the phone field with it and puts the cursor after the trimmed text.
     */
    private void initView(){
        edit_phone = (EditText)findViewById(R.id.edit_phone);
        edit_verify_code = (EditText)findViewById(R.id.edit_verify_code);
        btn_get_verify_code = (Button)findViewById(R.id.btn_get_verify_code);
        progressBar_send_verify_code = (ProgressBar) findViewById(R.id.progressBar_send_verify_code);

        UserProfile user = UserProfile.read(this);
        if (user != null && !TextUtils.isEmpty(user.mobileNumber)) {
            edit_phone.setText(user.mobileNumber);
            edit_phone.setSelection(edit_phone.getText().toString().trim().length());
        }

        findViewById(R.id.btn_next_step).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doNextStep();
            }
        });
        btn_get_verify_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVerifyCode();
            }
        });
    }

    /**
     * Runs three checks in order: a code was sent, the code field is not empty, and RegularHelper
     * accepts the code. The first check that fails shows a toast and stops. If all pass, it hands
     * over the number captured at send time, not the current field text, and finishes so this
     * screen leaves the back stack.
     */
    private void doNextStep() {
        String code = edit_verify_code.getText().toString().trim();
        if (!isSendVerifyCode) {
            ToastHelper.makeText(this, "请先发送验证码");
        } else if (TextUtils.isEmpty(code)) {
            ToastHelper.makeText(this, "请输入验证码");
        } else if (!RegularHelper.verifyCode(code)) {
            ToastHelper.makeText(this, "必须输入6位验证码");
        } else {
            ResetPsdActivity.launch(this, phone, code);
            finish();
        }
    }

    /**
     * send verify code to the mobile phone
     */
    private void sendVerifyCode() {
        // This local shadows the phone field, which is only assigned once the server accepts the
        // send.
        String phone = edit_phone.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            ToastHelper.makeText(this, "请输入手机号码");
        } else if (!RegularHelper.verifyPhone(phone)) {
            ToastHelper.makeText(this, "您输入的手机号码格式不正确");
        } else {
            // A new task starts on each click; onPreExecute disables the button first, so a second
            // click cannot start another send while one is running.
            new SendVerifyCodeTask().execute(phone);
        }
    }

    /**
     * Posting the Runnable right away makes the first tick show 59 at once, and later ticks follow
     * every 1000 ms.
     */
    private void startCountDown() {
        time = 60;
        timeHandler.post(runnable);
    }

    /**
     * Ticks once per second by reposting itself; the handler stops it, by removing these callbacks
     * once time drops below zero, and so does onDestroy.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Message message = Message.obtain();
            message.what = 1;
            timeHandler.sendMessage(message);
            // The message is handled after run returns, so when that message takes time below
            // zero, its removeCallbacks also cancels this just-posted repeat.
            timeHandler.postDelayed(runnable, 1000);
        }
    };

    /**
     * Holds the activity only through a WeakReference, so queued messages do not keep the activity
     * reachable by themselves.
     */
    private static class TimeHandler extends Handler {
        private WeakReference<VerifyPhoneActivity> activityWeakReference;

        public TimeHandler(VerifyPhoneActivity verifyPhoneActivity) {
            activityWeakReference = new WeakReference<VerifyPhoneActivity>(verifyPhoneActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            VerifyPhoneActivity activity = activityWeakReference.get();
            // Only what == 1 is acted on. Example: time 0 becomes -1, so the button gets its
            // default label back, is enabled, and the Runnable is removed. Time 5 becomes 4, and
            // the button shows 4 and stays disabled.
            switch (msg.what) {
                case 1:
                    activity.time --;
                    if (activity.time < 0) {
                        activity.btn_get_verify_code.setText(R.string.action_verify_code);
                        activity.btn_get_verify_code.setEnabled(true);
                        activity.timeHandler.removeCallbacks(activity.runnable);
                    } else {
                        activity.btn_get_verify_code.setText(String.format(STRING_VERIFY_TIME, activity.time));
                        activity.btn_get_verify_code.setEnabled(false);
                    }
                    break;
            }
        }
    }

    /**
     * Returns null on success or the ApiException message on failure. onPostExecute tells the two
     * apart only by emptiness, so a failure with an empty message is handled as a success.
     */
    private class SendVerifyCodeTask extends AsyncTask<String, Void, String> {
        /**
         * Number being sent, kept so that onPostExecute can copy it onto the activity after a
         * successful send.
         */
        private String phone;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            btn_get_verify_code.setEnabled(false);
            progressBar_send_verify_code.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... args) {
            phone = args[0];
            String result = null;
            try {
                UserApi.getInstance(VerifyPhoneActivity.this).sendVerifyCode(phone);
            } catch (ApiException e) {
                e.printStackTrace();
                result = e.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // On failure the button is re-enabled so the user can retry. On success it stays
            // disabled until the countdown re-enables it.
            progressBar_send_verify_code.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(result)) {
                ToastHelper.makeText(VerifyPhoneActivity.this, result);
                btn_get_verify_code.setEnabled(true);
            } else {
                ToastHelper.makeText(VerifyPhoneActivity.this, "短信验证码已发送");
                isSendVerifyCode = true;
                VerifyPhoneActivity.this.phone = phone;
                startCountDown();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the pending Runnable and tick messages so that no tick reaches the views after
        // destruction.
        timeHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Shows the up arrow when an action bar exists; onOptionsItemSelected finishes on its
     * android.R.id.home click.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
