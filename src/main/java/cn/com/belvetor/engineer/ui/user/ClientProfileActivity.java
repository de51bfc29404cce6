/*
 * Shows one client's profile, fetched by the id passed in through the launch intent, and lets the
 * engineer save a text remark about that client. onCreate reads the id through onNewIntent, binds
 * the row views in initView, then starts LoadClientProfileTask. That task calls FixApi off the
 * main thread and hands the result to initData, which fills the rows, the avatar, the title and
 * any existing remark. The save button runs SaveMarkTask with the trimmed remark for the same
 * clientId. Both tasks read the clientId field, so it must be set before either one runs.
 */
package cn.com.belvetor.engineer.ui.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.belvetor.engineer.R;
import cn.com.belvetor.engineer.api.ApiException;
import cn.com.belvetor.engineer.api.FixApi;
import cn.com.belvetor.engineer.model.ClientEntity;
import cn.com.belvetor.engineer.model.ClientProfileEntity;
import cn.com.belvetor.engineer.model.pojo.ClientRemarkPOJO;
import cn.com.belvetor.engineer.utils.ProgressBarHelper;
import cn.com.belvetor.engineer.utils.ToastHelper;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class ClientProfileActivity extends AppCompatActivity {
    /**
     * Id of the client shown here, read from the "clientId" extra; -1 means the extra was absent
     * and the activity finishes.
     */
    private long clientId;

    private View view_content;
    private ProgressBar progressBar;

    private ImageView avatar_image;
    private TextView textNickname;
    private TextView textGender;
    private TextView textPhone;
    private View rowPhone;
    private TextView textAddress;
    private TextView textSignature;

    private EditText edit_mark;
    private ProgressBar progressBar_save;
    private Button btn_save;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayAvatarOptions;




    /**
     * Starts this screen for one client; the "clientId" key must match the key read in
     * onNewIntent.
     */
    public static void launch(Context context, long clientId) {
        Intent intent = new Intent(context,ClientProfileActivity.class);
        intent.putExtra("clientId", clientId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_profile);

        setupActionBar();

        // Shared by every avatar load: a corner radius of 1000 px is far larger than an avatar, so
        // the image is drawn fully rounded. RGB_565 stores 2 bytes per pixel instead of 4 for
        // ARGB_8888, with no alpha. An empty URI or a failed load falls back to default_avatar.
        displayAvatarOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(1000))
                .showImageForEmptyUri(R.drawable.default_avatar)
                .showImageOnFail(R.drawable.default_avatar)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.NONE)
                .build();
        // Runs the intent parsing here because onNewIntent is not called by the system for the
        // first launch, so clientId is set before the load task reads it.
        onNewIntent(getIntent());

        initView();
        // Must follow initView, since the task's callbacks use view_content, progressBar and the
        // row TextViews that initView binds.
        loadClientData();
    }

    private void loadClientData() {
        // A new task object on each call, because an AsyncTask instance can be executed only once.
        new LoadClientProfileTask().execute();
    }

    private void initView() {
        view_content = findViewById(R.id.view_content);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        avatar_image = (ImageView) findViewById(R.id.avatar_image);
        View rowName = findViewById(R.id.row_name);
        // Each row shares one layout; the returned content TextView is kept so initData can fill
        // it once the profile arrives.
        textNickname = initRowData(rowName,"昵称",false);
        View rowGender = findViewById(R.id.row_gender);
        textGender = initRowData(rowGender,"性别",false);
        rowPhone = findViewById(R.id.row_phone);
        // Only the phone row gets the arrow shown, matching the click listener that initData
        // attaches to it.
        textPhone = initRowData(rowPhone,"联系电话",true);
        View rowAddress = findViewById(R.id.row_address);
        textAddress = initRowData(rowAddress,"地址",false);
        View rowSignature = findViewById(R.id.row_signature);
        textSignature = initRowData(rowSignature,"个性签名",false);

        edit_mark = (EditText) findViewById(R.id.edit_mark);
        progressBar_save = (ProgressBar) findViewById(R.id.progressBar_save);
        btn_save = (Button) findViewById(R.id.btn_save);

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveRemark();
            }
        });
    }


    private void saveRemark() {
        // Whitespace is trimmed first, so a remark of only spaces counts as empty and no request
        // is sent.
        String remark = edit_mark.getText().toString().trim();
        if(TextUtils.isEmpty(remark)){
            ToastHelper.makeText(this,"备注不能为空！");
        } else{
            new SaveMarkTask().execute(remark);
        }


    }

    /**
     * Runs on the main thread from LoadClientProfileTask.onPostExecute. An empty avatar URL skips
     * the loader and sets the default image directly.
     */
    private void initData(final ClientEntity client, ClientRemarkPOJO clientRemark) {
        if (!TextUtils.isEmpty(client.getAvatar())) {
            imageLoader.displayImage(client.getAvatar(), avatar_image, displayAvatarOptions);
        } else {
            avatar_image.setImageResource(R.drawable.default_avatar);
        }

        setActionBarTitle(client.getNickname());

        textNickname.setText(client.getNickname());
        textGender.setText(client.getGenderString());
        textPhone.setText(client.getMobileNumber());
        textAddress.setText(client.getAddress());
        textSignature.setText(client.getSignature());

        // The remark field keeps whatever it holds when there is no saved remark or its content is
        // empty.
        if(clientRemark != null){
            if(!TextUtils.isEmpty(clientRemark.content)){
                edit_mark.setText(clientRemark.content);
            }
        }

        // The listener captures client, so a tap sends that client's mobile number as the extra of
        // a local broadcast. Only receivers registered with LocalBroadcastManager in this app
        // process for that action get it.
        rowPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("cn.com.belvetor.engineer.action.call_tel");
                broadcastIntent.putExtra("cn.com.belvetor.engineer.extra.message",client.getMobileNumber());

                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(ClientProfileActivity.this);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        });

    }

    /**
     * Sets the row label, shows the arrow only when clickEnable is true, and returns the row's
     * content TextView without setting any text on it.
     */
    private TextView initRowData(View rowView,String rowName,boolean clickEnable){
        TextView row_name = (TextView) rowView.findViewById(R.id.row_title);
        TextView row_content = (TextView) rowView.findViewById(R.id.row_content);
        View image_arrow_right = rowView.findViewById(R.id.image_arrow_right);
        image_arrow_right.setVisibility(clickEnable ? View.VISIBLE : View.GONE);

        row_name.setText(rowName);
        return row_content;
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // -1 is the default when the extra is missing.
        clientId = intent.getLongExtra("clientId",-1);
        if(clientId == -1){
            finish();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The action bar's up arrow, enabled in setupActionBar, just closes this screen.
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

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setActionBarTitle(String title){
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }


    private class LoadClientProfileTask extends AsyncTask<Void,Void,ClientProfileEntity> {

        /**
         * Stays null unless the API call throws; onPostExecute uses a non-empty value to choose
         * the error path.
         */
        private String message = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the content and shows the spinner until onPostExecute reverses it.
            ProgressBarHelper.showProgress(ClientProfileActivity.this,view_content,progressBar,true);
        }

        @Override
        protected ClientProfileEntity doInBackground(Void... params) {
            ClientProfileEntity clientProfile = null;
            try {
                FixApi api = FixApi.getInstance(ClientProfileActivity.this);
                clientProfile = api.getClientProfile(clientId);
            } catch (ApiException e) {
                e.printStackTrace();
                message = e.getMessage();
            }
            return clientProfile;
        }

        @Override
        protected void onPostExecute(ClientProfileEntity clientEntity) {
            super.onPostExecute(clientEntity);
            ProgressBarHelper.showProgress(ClientProfileActivity.this,view_content,progressBar,false);
            // An error message wins: show it and leave the views unfilled; otherwise the returned
            // entity supplies both the client and its remark.
            if(!TextUtils.isEmpty(message)){
                ToastHelper.makeText(ClientProfileActivity.this,message);
            } else{
                initData(clientEntity.clientProfile,clientEntity.clientRemark);
            }

        }
    }

    /**
     * Sends the remark as params[0] for the current clientId. The returned entity is not read;
     * success is judged only by the absence of an error message.
     */
    private class SaveMarkTask extends AsyncTask<String,Void,ClientProfileEntity> {

        private String message = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabling the button while the request runs stops a second tap from starting another
            // save.
            btn_save.setEnabled(false);
            progressBar_save.setVisibility(View.VISIBLE);
        }

        @Override
        protected ClientProfileEntity doInBackground(String... params) {
            ClientProfileEntity clientProfile = null;
            try {
                FixApi api = FixApi.getInstance(ClientProfileActivity.this);
                clientProfile = api.editClientProfileRemark(clientId,params[0]);
            } catch (ApiException e) {
                e.printStackTrace();
                message = e.getMessage();
            }
            return clientProfile;
        }

        @Override
        protected void onPostExecute(ClientProfileEntity clientEntity) {
            super.onPostExecute(clientEntity);
            // The button and spinner are restored on both outcomes, so a failed save can be
            // retried.
            btn_save.setEnabled(true);
            progressBar_save.setVisibility(View.GONE);
            if(!TextUtils.isEmpty(message)){
                ToastHelper.makeText(ClientProfileActivity.this,message);
            } else{
                ToastHelper.makeText(ClientProfileActivity.this,"保存成功！");
            }

        }
    }
}
