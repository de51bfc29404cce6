/*
 * Lets the user pick up to a maximum number of images from device storage, in a three-column grid
 * filtered by media bucket. launch starts it for a result with that maximum and any images already
 * chosen, and the menu's done action returns the chosen list. chosenLocalImages holds the picks,
 * while each LocalImage in localImages carries a chosen flag that drives its checkbox and mask.
 * onCheckboxClicked, onLocalImageRefreshed and onLocalImageRemoved keep the two in step. Each
 * refresh loads images on an AsyncTask, and a local broadcast lets other screens remove an image
 * from the picks.
 */
package cn.com.belvetor.engineer.ui.gallery;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import cn.com.belvetor.engineer.R;
import cn.com.belvetor.engineer.model.LocalImage;
import cn.com.belvetor.engineer.model.LocalImageBucket;
import cn.com.belvetor.engineer.model.LocalMediaSource;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

public class LocalImageActivity extends AppCompatActivity implements View.OnClickListener,
        SelectBucketBottomSheet.SelectListener {

    public static final String EXTRA_SELECTED_IMAGE = "extra_select_image";
    public static final String EXTRA_MAX_COUNT = "extra_max_count";
    /**
     * Used when the intent lacks EXTRA_MAX_COUNT or there is no intent at all.
     */
    private static final int DEFAULT_MAX_COUNT = 9;
    protected BroadcastReceiver broadcastReceiver;
    private int maxCount;

    /**
     * Starts empty so a null intent still leaves a usable list. onCreate may replace it with the
     * launch or saved list.
     */
    private ArrayList<LocalImage> chosenLocalImages = new ArrayList<>();
    private ImageAdapter imageAdapter;
    private Button btnBucket;
    private Button btnPreview;
    private LocalMediaSource mediaSource;
    /**
     * Images of the current bucket, which is the same list object the adapter shows. It stays null
     * until the first background result arrives.
     */
    private List<LocalImage> localImages;
    private LocalImageBucket currentBucket;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayImageOptions;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The given list seeds the picks, so reopening the picker keeps earlier choices checked.
     */
    public static void launch(Activity activity,
                              int requestCode,
                              int maxCount,
                              ArrayList<LocalImage> localImages) {
        Intent intent = new Intent(activity, LocalImageActivity.class);
        intent.putExtra(EXTRA_MAX_COUNT, maxCount);
        intent.putParcelableArrayListExtra(EXTRA_SELECTED_IMAGE, localImages);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            maxCount = intent.getIntExtra(EXTRA_MAX_COUNT, DEFAULT_MAX_COUNT);
            // A missing list becomes empty so later add/remove calls never see null. A recreated
            // activity takes the list it saved, with the choices made here.
            chosenLocalImages = savedInstanceState != null
                    ? savedInstanceState.<LocalImage>getParcelableArrayList(EXTRA_SELECTED_IMAGE)
                    : intent.<LocalImage>getParcelableArrayListExtra(EXTRA_SELECTED_IMAGE);
            if (chosenLocalImages == null) {
                chosenLocalImages = new ArrayList<>();
            }
        } else {
            maxCount = DEFAULT_MAX_COUNT;
        }
        setContentView(R.layout.activity_image_local);
        // Must be set before initView, whose first refreshImage call reads this bucket in the
        // background.
        currentBucket = new LocalImageBucket("-1", "All photo", "");

        initView();
        // Registered here and unregistered in onDestroy, so removal broadcasts arrive for the
        // whole life of the activity, including while another screen is on top.
        registerLocalBroadcast();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current picks so onCreate restores them after recreation instead of the launch
        // list.
        outState.putParcelableArrayList(EXTRA_SELECTED_IMAGE, chosenLocalImages);
    }

    @Override
    protected void onDestroy() {
        unregisterLocalBroadcast();
        super.onDestroy();
    }

    private void initView() {
        // Grid thumbnails show a placeholder for an empty URI and an error drawable on failure.
        // They are cached in memory only and decoded scaled to exactly the cell size.
        displayImageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.placeholder)
                .showImageOnFail(R.drawable.error)
                .cacheInMemory(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
        setupActionBar();
        RecyclerView gridImage = (RecyclerView) findViewById(R.id.grid_image);
        gridImage.setLayoutManager(new GridLayoutManager(this, 3));
        ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(this, R.dimen.spacing_tiny);
        gridImage.addItemDecoration(itemDecoration);
        imageAdapter = new ImageAdapter(this);
        gridImage.setAdapter(imageAdapter);
        View bottombar = findViewById(R.id.bottombar);
        btnBucket = (Button) bottombar.findViewById(R.id.btn_bucket);
        btnBucket.setOnClickListener(this);
        btnPreview = (Button) bottombar.findViewById(R.id.btn_preview);
        btnPreview.setOnClickListener(this);
        // Must exist before refreshImage, because the background task reads it.
        mediaSource = new LocalMediaSource(this);

        refreshImage();
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_done) {
            Intent intent = new Intent();
            // Done returns the picks under this extra key with RESULT_OK. Home finishes without
            // calling setResult, so the caller gets RESULT_CANCELED.
            intent.putParcelableArrayListExtra("cn.com.belvetor.engineer.extra.local_image", chosenLocalImages);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_local_image, menu);
        return true;
    }

    private void refreshImage() {
        // Queries the media source off the main thread. onPostExecute runs back on the main
        // thread, where it is safe to touch the adapter and the preview button.
        new AsyncTask<Void, Void, List<LocalImage>>() {

            @Override
            protected List<LocalImage> doInBackground(Void... params) {
                // Bucket "-1" stands for all photos
                return (currentBucket != null && !currentBucket.ID.equals("-1")
                ) ? mediaSource.getImagesByBucket(currentBucket.ID) : mediaSource.getImages();
            }

            @Override
            protected void onPostExecute(List<LocalImage> result) {
                onLocalImageRefreshed(result);
            }
        }.execute();
    }

    /**
     * A null result shows an empty grid and leaves the preview button as it was. Otherwise every
     * pick found in the new list, matched through indexOf and so by LocalImage.equals, has its
     * flag set before the adapter redraws. For example, a pick found at index 4 marks
     * localImages[4] as chosen.
     */
    private void onLocalImageRefreshed(List<LocalImage> result) {
        if (result == null) {
            localImages = new ArrayList<>();
            imageAdapter.setData(localImages);
        } else {
            localImages = result;
            for (LocalImage image : chosenLocalImages) {
                int index = localImages.indexOf(image);
                if (index > -1) {
                    localImages.get(index).setChosen(true);
                }
            }
            imageAdapter.setData(result);
            refreshPreview();
        }
    }

    /**
     * LocalBroadcastManager only delivers intents sent within this app's process.
     */
    private void registerLocalBroadcast() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.com.belvetor.engineer.action.local_image_removed");

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "cn.com.belvetor.engineer.action.local_image_removed":
                        LocalImage removedItem = intent.getParcelableExtra("cn.com.belvetor.engineer.extra.local_image");
                        onLocalImageRemoved(removedItem);
                        break;
                    default:
                        break;
                }
            }
        };

        localBroadcastManager.registerReceiver(broadcastReceiver, filter);
    }

    private void unregisterLocalBroadcast() {
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
        }
        // Clearing the manager makes a second call do nothing.
        localBroadcastManager = null;
    }

    /**
     * Drops the pick by equals and updates the button. If the image is in the current bucket, its
     * flag is cleared and only that cell is redrawn. An image from another bucket is only removed
     * from the picks.
     */
    private void onLocalImageRemoved(LocalImage removedItem) {
        chosenLocalImages.remove(removedItem);
        refreshPreview();

        int index = localImages.indexOf(removedItem);
        if (index > -1) {
            localImages.get(index).setChosen(false);
            imageAdapter.notifyItemChanged(index);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_bucket:
                onSelectBucket();
                break;
            case R.id.btn_preview:
                onPreview();
                break;
            default:
                break;
        }
    }

    /**
     * Hands the current picks to the preview screen as an extra.
     */
    private void onPreview() {
        Intent intent = new Intent(this, LocalImagePreviewActivity.class);
        intent.putParcelableArrayListExtra("extra_local_images", chosenLocalImages);
        startActivity(intent);
    }

    /**
     * Any bottom sheet still tagged "selectBucket" is removed in the same transaction before a new
     * one is shown. addToBackStack lets the back key undo the transaction.
     */
    private void onSelectBucket() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("selectBucket");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        SelectBucketBottomSheet.newInstance(currentBucket, this).show(ft, "selectBucket");
    }

    @Override
    public void onBucketSelected(LocalImageBucket bucket) {
        currentBucket = bucket;
        btnBucket.setText(currentBucket.Name);
        refreshImage();
    }

    private void onImageClicked(LocalImage image) {
        Intent intent = new Intent(this, SingleImageViewActivity.class);
        intent.putExtra("cn.com.belvetor.engineer.extra.image", "file://" + image.getFileName());
        startActivity(intent);
    }

    private void onCheckboxClicked(LocalImage clickedImage) {
        // Unchecking is always allowed, but checking is only allowed below the limit. For example,
        // with maxCount 9 and 9 picks, tapping an unchosen image does nothing, while tapping a
        // chosen one removes it.
        if (clickedImage.isChosen() || (chosenLocalImages.size() < maxCount)) {
            int index = localImages.indexOf(clickedImage);
            if (index > -1) {
                LocalImage image = localImages.get(index);
                if (image.isChosen()) {
                    image.setChosen(false);
                    // ArrayList.remove matches by equals, so a pick restored from the intent or
                    // saved state, which is a separate unparcelled object, is still found and
                    // removed.
                    chosenLocalImages.remove(image);
                } else {
                    image.setChosen(true);
                    chosenLocalImages.add(image);
                }
                // Redraws only the tapped cell, so its checkbox and mask follow the new flag.
                imageAdapter.notifyItemChanged(index);
                refreshPreview();
            }
        }
    }

    /**
     * With picks, the label is followed by the count over the limit, e.g. 3 picks of 9 give
     * "(3/9)". With none, the button is disabled and shows the bare label.
     */
    private void refreshPreview() {
        if (chosenLocalImages.size() > 0) {
            btnPreview.setEnabled(true);
            btnPreview.setText(String.format("预览(%d/%d)", chosenLocalImages.size(), maxCount));
        } else {
            btnPreview.setEnabled(false);
            btnPreview.setText("预览");
        }
    }

    private class ImageHolder extends RecyclerView.ViewHolder {
        final SquareImageView image;
        final View mask;
        final ImageView checkbox;

        public ImageHolder(View itemView) {
            super(itemView);
            image = (SquareImageView) itemView.findViewById(R.id.image);
            mask = itemView.findViewById(R.id.mask);
            checkbox = (ImageView) itemView.findViewById(R.id.checkbox);
        }
    }

    /**
     * Backed by the same list object as localImages, so flags changed there show after
     * notifyItemChanged.
     */
    private class ImageAdapter extends RecyclerView.Adapter<ImageHolder> {

        private final Context context;
        private List<LocalImage> data;

        public ImageAdapter(Context context) {
            this.context = context;
        }

        public void setData(List<LocalImage> data) {
            this.data = data;
            notifyDataSetChanged();
        }

        @Override
        public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ImageHolder(LayoutInflater.from(context)
                    .inflate(R.layout.row_local_image, parent, false));
        }

        @Override
        public void onBindViewHolder(ImageHolder holder, int position) {
            final LocalImage image = data.get(position);
            imageLoader.displayImage("file://" + image.getFileName(),
                    holder.image, displayImageOptions);
            holder.checkbox.setImageResource(image.isChosen() ? android.R.drawable.checkbox_on_background :
                    android.R.drawable.checkbox_off_background);
            // Listeners are rebound on every bind, so a recycled cell acts on the image it now
            // shows. The checkbox toggles the pick, while the rest of the cell opens the full-size
            // view.
            holder.checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCheckboxClicked(image);
                }
            });
            // Both the mask and the checkbox follow the chosen flag, so one notifyItemChanged
            // redraws both.
            holder.mask.setVisibility(image.isChosen() ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onImageClicked(image);
                }
            });
        }

        @Override
        public int getItemCount() {
            return data == null ? 0 : data.size();
        }
    }
}
