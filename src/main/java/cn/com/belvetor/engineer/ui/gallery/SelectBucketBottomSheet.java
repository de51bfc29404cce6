/*
 * Bottom sheet listing the device's image buckets. When its view is created, a background
 * AsyncTask loads the buckets from LocalMediaSource and folds every bucket's count into the first
 * entry. The list then reaches the adapter on the main thread. Each row shows a thumbnail through
 * Universal Image Loader, the name, the count, and a check mark when its ID equals the bucket
 * passed in. A tap reports the bucket to the listener, if one is set, and closes the sheet.
 */
package cn.com.belvetor.engineer.ui.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.belvetor.engineer.R;
import cn.com.belvetor.engineer.model.LocalImageBucket;
import cn.com.belvetor.engineer.model.LocalMediaSource;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the image buckets, the current one marked; a tap hands the bucket to the listener.
 */
public class SelectBucketBottomSheet extends BottomSheetDialogFragment {

    /**
     * The current bucket travels in the arguments bundle, so unlike the listener it survives
     * recreation.
     */
    private static final String EXTRA_CURRENT_BUCKET = "extra_current_bucket";
    private LocalImageBucket currentBucket;
    /**
     * Not kept in the arguments: a sheet recreated by the system has no listener.
     */
    private SelectListener listener;
    private BucketAdapter bucketAdapter;
    /**
     * The shared loader that EngineerApplication initialises in onCreate.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayImageOptions;

    public static SelectBucketBottomSheet newInstance(LocalImageBucket current, SelectListener listener) {
        SelectBucketBottomSheet fragment = new SelectBucketBottomSheet();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_CURRENT_BUCKET, current);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentBucket = getArguments().getParcelable(EXTRA_CURRENT_BUCKET);
        // Built once and reused by every row. RGB_565 keeps thumbnails at two bytes per pixel
        // instead of four. resetViewBeforeLoading blanks a recycled row so the previous bucket's
        // thumbnail does not show while loading. EXACTLY scales the decoded image to the target
        // size. EXIF orientation is applied, and a null or empty path shows the placeholder while
        // a failed load shows the error drawable.
        displayImageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.placeholder)
                .showImageOnFail(R.drawable.error)
                .cacheInMemory(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_bucket, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        RecyclerView list = (RecyclerView) view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter starts with no data and reports zero rows until the load finishes.
        bucketAdapter = new BucketAdapter(getContext());
        list.setAdapter(bucketAdapter);
        // Started from onViewCreated, so the buckets are queried again each time the sheet's view
        // is created.
        loadBuckets();
    }

    private void loadBuckets() {
        // Created on the main thread while getContext is valid; the background task uses only this
        // captured source.
        final LocalMediaSource mediaSource = new LocalMediaSource(getContext());
        new AsyncTask<Void, Void, List<LocalImageBucket>>() {

            @Override
            protected List<LocalImageBucket> doInBackground(Void... params) {
                List<LocalImageBucket> buckets = mediaSource.getImageBuckets();
                // A null result becomes an empty list, so onPostExecute and the adapter never
                // receive null.
                if (buckets == null) {
                    return new ArrayList<>();
                }
                // The "all" entry at index 0 comes with a count of 0; it holds every image.
                LocalImageBucket all = buckets.get(0);
                // With entries all (0), A (5) and B (3), the loop adds 5 and 3, so all shows 8;
                // the other counts stay as they are.
                for (int i = 1; i < buckets.size(); i++) {
                    all.ImageCount += buckets.get(i).ImageCount;
                }
                return buckets;
            }

            @Override
            protected void onPostExecute(List<LocalImageBucket> result) {
                // onPostExecute runs on the main thread, so updating the adapter here is allowed.
                bucketAdapter.setData(result);
            }
        }.execute();
    }

    /**
     * With no listener, as after the system recreates the sheet, a tap only dismisses it.
     */
    private void onBucketClicked(LocalImageBucket bucket) {
        if (listener != null) {
            listener.onBucketSelected(bucket);
        }
        dismiss();
    }

    private boolean isCurrent(LocalImageBucket bucket) {
        // Buckets match by ID, not by identity, because currentBucket is a copy unpacked from the
        // arguments. With no current bucket, nothing is marked.
        return currentBucket != null && currentBucket.ID.equals(bucket.ID);
    }

    public interface SelectListener {
        void onBucketSelected(LocalImageBucket bucket);
    }

    /**
     * Holds a row's views so each is looked up once per created view, not on every bind.
     */
    private class BucketHolder extends RecyclerView.ViewHolder {
        final ImageView imageThumbnail;
        final TextView textName;
        final TextView textCount;
        final ImageView imageChecked;

        public BucketHolder(View itemView) {
            super(itemView);
            imageThumbnail = (ImageView) itemView.findViewById(R.id.image_thumbnail);
            textName = (TextView) itemView.findViewById(R.id.text_name);
            textCount = (TextView) itemView.findViewById(R.id.text_count);
            imageChecked = (ImageView) itemView.findViewById(R.id.image_checked);
        }
    }

    private class BucketAdapter extends RecyclerView.Adapter<BucketHolder> {

        private final Context context;
        private List<LocalImageBucket> data;

        public BucketAdapter(Context context) {
            this.context = context;
        }

        public void setData(List<LocalImageBucket> data) {
            this.data = data;
            notifyDataSetChanged();
        }

        @Override
        public BucketHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BucketHolder(LayoutInflater.from(context)
                    .inflate(R.layout.row_bucket, parent, false));
        }

        @Override
        public void onBindViewHolder(BucketHolder holder, int position) {
            final LocalImageBucket bucket = data.get(position);
            // The bucket's thumbnail path is turned into a file URI for the loader.
            imageLoader.displayImage("file://" + bucket.ThumbnailPath, holder.imageThumbnail, displayImageOptions);
            holder.textName.setText(bucket.Name);
            // Shows the count with a suffix, so the first entry shows the summed total from
            // loadBuckets.
            holder.textCount.setText(String.format("%d张", bucket.ImageCount));
            // INVISIBLE instead of GONE keeps the mark's space reserved, so row content lines up
            // whether or not it shows.
            holder.imageChecked.setVisibility(isCurrent(bucket) ? View.VISIBLE : View.INVISIBLE);
            // A new listener on each bind captures this row's bucket, so a recycled view never
            // reports the bucket it showed before.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBucketClicked(bucket);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Zero until setData runs, so the list is empty while the buckets load.
            return data == null ? 0 : data.size();
        }
    }
}
