/*
 * Final step of a password reset: takes the phone and code from the launch intent, asks for a new
 * password twice and sends all three through UserApi. onCreate calls onNewIntent first, so the
 * screen closes at once when either extra is missing. doRegister checks the inputs and starts
 * RegisterTask, and RegisterTask closes the screen only after the server accepts the reset.
 */
package cn.com.belvetor.engineer.ui.user;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import cn.com.belvetor.engineer.R;
import cn.com.belvetor.engineer.api.ApiException;
import cn.com.belvetor.engineer.api.UserApi;
import cn.com.belvetor.engineer.utils.ProgressBarHelper;
import cn.com.belvetor.engineer.utils.ToastHelper;

public class ResetPsdActivity extends AppCompatActivity {


    private EditText edit_password;
    private EditText text_password_repeat;

    private View view_content;
    private ProgressBar progressBar;

    /**
     * Set only from the intent extras in onNewIntent and read by RegisterTask on its worker
     * thread.
     */
    private String phone;
    private String code;

    /**
     * Both values are required; an empty phone or code makes onNewIntent show an error and finish.
     */
    public static void launch(Context context,String phone,String code) {
        Intent intent = new Intent(context,ResetPsdActivity.class);
        intent.putExtra("phone",phone);
        intent.putExtra("code",code);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_psd);
        // Called by hand because the system invokes onNewIntent only for later intents, not the
        // one that created the activity.
        onNewIntent(getIntent());

        view_content = findViewById(R.id.view_content);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        edit_password = (EditText) findViewById(R.id.edit_password);
        text_password_repeat = (EditText) findViewById(R.id.text_password_repeat);
        findViewById(R.id.btn_finish_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRegister();
            }
        });
        setupActionBar();
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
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

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        phone = intent.getStringExtra("phone");
        code = intent.getStringExtra("code");
        // TextUtils.isEmpty treats null and "" alike, so a missing extra and an empty one are both
        // rejected.
        if(TextUtils.isEmpty(phone) || TextUtils.isEmpty(code)){
            ToastHelper.makeText(this,"数据传输错误");
            finish();
        }
    }


    /**
     * The checks run in order and only the first failure is shown. Both fields are trimmed first,
     * so "abc " and "abc" both become "abc" and match.
     */
    private void doRegister() {
        String password = edit_password.getText().toString().trim();
        String passwordConfirm = text_password_repeat.getText().toString().trim();
        if(TextUtils.isEmpty(password)){
            ToastHelper.makeText(this,"请输入密码");
        } else if(TextUtils.isEmpty(passwordConfirm)){
            ToastHelper.makeText(this,"请输入确认密码");
        } else if(!password.equals(passwordConfirm)){
            ToastHelper.makeText(this,"密码与确认密码不一致");
        } else {
            new RegisterTask().execute(password);
        }




    }

    /**
     * Uses the result string as its status: null means success, and any other value is the
     * ApiException message to show.
     */
    private class RegisterTask extends AsyncTask<String,Void,String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the form behind the spinner until onPostExecute restores it, on both outcomes.
            ProgressBarHelper.showProgress(ResetPsdActivity.this,view_content,progressBar,true);
        }

        @Override
        protected String doInBackground(String... params) {
            String message = null;
            String password = params[0];
            try {
                UserApi api = UserApi.getInstance(ResetPsdActivity.this);
                // Uses the phone and code fields captured from the intent; only the password
                // arrives as a task parameter.
                api.resetPassword(phone,code,password);
            } catch (ApiException e) {
                e.printStackTrace();
                message = e.getMessage();
            }
            return message;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            ProgressBarHelper.showProgress(ResetPsdActivity.this,view_content,progressBar,false);
            if(!TextUtils.isEmpty(result)){
                ToastHelper.makeText(ResetPsdActivity.this,result);
            } else{
                // The screen closes only on success; on failure it stays open with the typed
                // passwords, so the user can retry.
                ToastHelper.makeText(ResetPsdActivity.this,"重置成功");
                finish();
            }
        }
    }
}
