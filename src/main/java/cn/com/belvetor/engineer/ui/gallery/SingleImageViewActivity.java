package cn.com.belvetor.engineer.ui.gallery;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import cn.com.belvetor.engineer.R;

/**
 * One image full size, from the extra "cn.com.belvetor.engineer.extra.image"; a tap closes it.
 */
public class SingleImageViewActivity extends AppCompatActivity implements ImageViewFragment.ImageClickListener {

    public static final String EXTRA_IMAGE = "cn.com.belvetor.engineer.extra.image";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_image_view);
        // A missing extra gives a null URL, which is passed on unchanged.
        String imageUrl = getIntent().getStringExtra(EXTRA_IMAGE);
        // Replaced on every create, because a fragment restored by the system has lost its listener.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, ImageViewFragment.newInstance(imageUrl, this))
                .commit();
    }

    @Override
    public void onImageClicked() {
        finish();
    }
}
