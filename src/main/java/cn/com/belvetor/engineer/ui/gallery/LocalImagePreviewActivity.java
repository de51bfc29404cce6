/*
 * Full-screen preview of a list of LocalImage objects passed in the intent. A ViewPager shows one
 * ImageViewFragment per image, and the title tracks the position and count. The remove button
 * takes the current image out of the list, announces it with a local broadcast and rebuilds the
 * pages. Removing the last image closes the activity. The list goes into the instance state, so
 * removals survive recreation.
 */
package cn.com.belvetor.engineer.ui.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import cn.com.belvetor.engineer.R;
import cn.com.belvetor.engineer.model.LocalImage;

import java.util.ArrayList;

/**
 * Pages through the chosen images; removing one tells LocalImageActivity with a local broadcast.
 */
public class LocalImagePreviewActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Used both as the intent extra key and as the saved-state key.
     */
    public static final String EXTRA_LOCAL_IMAGES = "extra_local_images";
    public static final String ACTION_LOCAL_IMAGE_REMOVED = "cn.com.belvetor.engineer.action.local_image_removed";
    public static final String EXTRA_LOCAL_IMAGE = "cn.com.belvetor.engineer.extra.local_image";

    private ArrayList<LocalImage> images;
    private ViewPager pager;
    private PreviewAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a restart the list already lacks the images removed before it.
        images = savedInstanceState != null
                ? savedInstanceState.<LocalImage>getParcelableArrayList(EXTRA_LOCAL_IMAGES)
                : getIntent().<LocalImage>getParcelableArrayListExtra(EXTRA_LOCAL_IMAGES);
        // With nothing to show, the activity closes before inflating a layout, so pager and
        // adapter stay unset.
        if (images == null || images.isEmpty()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_local_image_preview);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        pager = (ViewPager) findViewById(R.id.pager);
        adapter = new PreviewAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                refreshTitle();
            }
        });
        findViewById(R.id.btn_remove).setOnClickListener(this);
        // Called here as well because onPageSelected does not fire for the page shown first.
        refreshTitle();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the current list instead of the original extra lets onCreate restore with
        // removals already applied.
        outState.putParcelableArrayList(EXTRA_LOCAL_IMAGES, images);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_remove) {
            onRemove();
        }
    }

    private void onRemove() {
        // getCurrentItem indexes the same list the adapter reads, so the image removed is the one
        // on screen.
        LocalImage removed = images.remove(pager.getCurrentItem());
        Intent intent = new Intent(ACTION_LOCAL_IMAGE_REMOVED);
        // The removed image travels as a Parcelable; a receiver matching it with equals compares
        // only its id.
        intent.putExtra(EXTRA_LOCAL_IMAGE, removed);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // Closing on an empty list keeps getItem and the title from reading a list with no
        // entries.
        if (images.isEmpty()) {
            finish();
        } else {
            // With A, B and C showing B at index 1, removing B leaves A and C. Rebuilding every
            // page makes index 1 show C, and the title then counts 2 of 2.
            adapter.notifyDataSetChanged();
            refreshTitle();
        }
    }

    private void refreshTitle() {
        // The page index is zero-based, hence the +1: the first of three images shows (1/3).
        setTitle(String.format("预览(%d/%d)", pager.getCurrentItem() + 1, images.size()));
    }

    /**
     * The state adapter drops fragments for pages away from the current one and recreates them
     * through getItem, so memory stays bounded for long lists.
     */
    private class PreviewAdapter extends FragmentStatePagerAdapter {

        public PreviewAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The fragment gets a file URI built from the stored path.
            return ImageViewFragment.newInstance("file://" + images.get(position).getFileName());
        }

        @Override
        public int getCount() {
            return images.size();
        }

        /**
         * Every page is rebuilt after a removal, so the pages after it move back by one.
         */
        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }
    }
}
