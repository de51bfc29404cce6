/*
 * The login screen. doLogin requires a non-empty phone and password after trimming. LoginTask then
 * sends them to UserApi.login off the main thread while the progress bar covers the form. On
 * success it opens MainActivity and finishes this screen. On an ApiException it shows the
 * exception's message as a toast and leaves the form as it was.
 */
package cn.com.belvetor.engineer.ui.user;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import cn.com.belvetor.engineer.R;
import cn.com.belvetor.engineer.api.ApiException;
import cn.com.belvetor.engineer.api.UserApi;
import cn.com.belvetor.engineer.ui.main.MainActivity;
import cn.com.belvetor.engineer.utils.ProgressBarHelper;
import cn.com.belvetor.engineer.utils.ToastHelper;

public class LoginChoiceActivity extends AppCompatActivity {
    private EditText edit_phone;
    private EditText edit_password;

    private View view_content;
    private ProgressBar progressBar;

    public static void launchWithFlags(Context context) {
        Intent intent = new Intent(context, LoginChoiceActivity.class);
        // CLEAR_TASK with NEW_TASK drops every other activity in the task, so Back cannot return
        // to screens of the previous session. NEW_TASK also lets a non-activity context start this
        // screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_choice);

        view_content = findViewById(R.id.view_content);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        edit_phone = (EditText) findViewById(R.id.edit_phone);
        edit_password = (EditText) findViewById(R.id.edit_password);
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });
    }

    private void doLogin() {
        // Both values are trimmed, so a password made only of spaces counts as empty, and
        // surrounding spaces are never sent.
        String phone = edit_phone.getText().toString().trim();
        String password = edit_password.getText().toString().trim();
        // The phone is checked before the password, so at most one toast shows per tap.
        if (TextUtils.isEmpty(phone)) {
            ToastHelper.makeText(this, "请输入手机号");
        } else if (TextUtils.isEmpty(password)) {
            ToastHelper.makeText(this, "请输入密码");
        } else {
            // doInBackground reads params[0] as the phone and params[1] as the password.
            new LoginTask().execute(phone, password);
        }
    }

    private class LoginTask extends AsyncTask<String, Void, Void> {
        /**
         * Set only when login throws. A null or empty value is read as success in onPostExecute.
         */
        private String message;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressBarHelper.showProgress(LoginChoiceActivity.this, view_content, progressBar, true);
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // Nothing is returned here; success is inferred only from the absence of an
                // exception.
                UserApi.getInstance(LoginChoiceActivity.this).login(params[0], params[1]);
            } catch (ApiException e) {
                e.printStackTrace();
                message = e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ProgressBarHelper.showProgress(LoginChoiceActivity.this, view_content, progressBar, false);
            if (!TextUtils.isEmpty(message)) {
                ToastHelper.makeText(LoginChoiceActivity.this, message);
            } else {
                MainActivity.launch(LoginChoiceActivity.this);
                // Finishing removes the login screen, so Back from MainActivity does not return to
                // it.
                finish();
            }
        }
    }
}
