/*
 * Shows the signed-in user's own profile from UserProfile.read: avatar, name, job number and
 * phone. It also offers a password row that opens VerifyPhoneActivity. Nothing is fetched from the
 * network, and no row is filled when read returns null.
 */
package cn.com.belvetor.engineer.ui.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.belvetor.engineer.R;
import cn.com.belvetor.engineer.model.UserProfile;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class MyProfileActivity extends AppCompatActivity {

    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Same rounded, RGB_565, cached avatar settings as the client profile screen, with
     * default_avatar for an empty or failed URI.
     */
    private DisplayImageOptions displayAvatarOptions;


    public static void launch(Context context) {
        context.startActivity(new Intent(context,MyProfileActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);

        // Built before initView, because initView may pass these options to the image loader
        // straight away.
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

        initView();

        setupActionBar();

    }

    private void initView() {
        UserProfile userProfile = UserProfile.read(this);
        // With no stored profile, every row keeps its layout defaults and the password row gets no
        // click listener.
        if(userProfile != null){

            ImageView avatar_image = (ImageView) findViewById(R.id.avatar_image);
            // An empty avatar URL skips the loader and shows the default image directly.
            if (!TextUtils.isEmpty(userProfile.getAvatar())) {
                imageLoader.displayImage(userProfile.getAvatar(), avatar_image, displayAvatarOptions);
            } else {
                avatar_image.setImageResource(R.drawable.default_avatar);
            }

            View rowName = findViewById(R.id.row_name);
            initRowData(rowName,"姓名",userProfile.getNickname(),false);
            View rowJobNumber = findViewById(R.id.row_job_number);
            initRowData(rowJobNumber,"工号",userProfile.getJobNumber(),false);
            View rowPhone = findViewById(R.id.row_phone);
            initRowData(rowPhone,"联系电话",userProfile.getMobileNumber(),false);

            View rowPsd = findViewById(R.id.row_psd);
            // null content gives a blank value; the arrow is shown because only this row is
            // clickable.
            initRowData(rowPsd,"修改密码",null,true);


            rowPsd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Password change starts with phone verification; from this screen it goes
                    // only to VerifyPhoneActivity.
                    VerifyPhoneActivity.launch(MyProfileActivity.this);
                }
            });


        }
    }

    /**
     * Unlike the client screen's version, this one also writes the value: null or empty becomes
     * "", which clears any placeholder text in the shared row layout.
     */
    private TextView initRowData(View rowView,String rowName,String rowContent,boolean clickEnable){
        TextView row_name = (TextView) rowView.findViewById(R.id.row_title);
        TextView row_content = (TextView) rowView.findViewById(R.id.row_content);
        View image_arrow_right = rowView.findViewById(R.id.image_arrow_right);
        image_arrow_right.setVisibility(clickEnable ? View.VISIBLE : View.GONE);

        row_name.setText(rowName);
        if(!TextUtils.isEmpty(rowContent)){
            row_content.setText(rowContent);
        } else{
            row_content.setText("");
        }
        return row_content;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The up arrow enabled in setupActionBar closes this screen.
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
}
