package cn.com.belvetor.engineer.ui.gallery;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cn.com.belvetor.engineer.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.lang.ref.WeakReference;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageViewFragment extends Fragment {

    /**
     * Key for the URL in the arguments bundle, which survives fragment recreation where plain
     * fields do not.
     */
    private static final String EXTRA_IMAGE_URL = "EXTRA_IMAGE_URL";
    private static final String TAG = ImageViewFragment.class.getSimpleName();
    private String imageUrl;
    PhotoViewAttacher photoViewAttacher;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private ProgressBar progressBar;
    private ImageView imageContent;

    private DisplayImageOptions displayLocalMediaOptions;
    private DisplayImageOptions displayRemoteMediaOptions;
    /**
     * Weak so the fragment does not keep the listener alive, and null when none was given. Only
     * newInstance sets it, so a fragment rebuilt through the no-argument constructor has no
     * listener.
     */
    private WeakReference<ImageClickListener> listener;

    public static ImageViewFragment newInstance(String imageUrl) {
        return newInstance(imageUrl, null);
    }

    public static ImageViewFragment newInstance(String imageUrl, ImageClickListener listener) {
        ImageViewFragment fragment = new ImageViewFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_IMAGE_URL, imageUrl);
        Log.d(TAG, "uri: " + imageUrl);
        fragment.setArguments(args);
        fragment.setListener(listener);
        return fragment;
    }

    /**
     * A null listener leaves the field null instead of wrapping null, which the tap handler checks
     * for.
     */
    private void setListener(ImageClickListener listener) {
        if (listener != null) {
            this.listener = new WeakReference<>(listener);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty string replaces a missing or null URL, so isLocal's startsWith never receives
        // null.
        imageUrl = getArguments().getString(EXTRA_IMAGE_URL, "");

        // Remote images are cached in memory and on disk and shown at their own size. RGB_565 uses
        // two bytes per pixel instead of four.
        displayRemoteMediaOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.NONE)
                .build();

        // Local files are also rotated by their EXIF orientation and decoded scaled to exactly the
        // target view size.
        displayLocalMediaOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .considerExifParams(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image_view, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The layout's image and progress views use the framework ids android.R.id.content and
        // android.R.id.progress.
        imageContent = (ImageView) view.findViewById(android.R.id.content);
        photoViewAttacher = new PhotoViewAttacher(imageContent);
        photoViewAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                // Both checks are needed: the field is null when no listener was given, and get()
                // returns null once the listener has been garbage-collected.
                if (listener != null) {
                    ImageClickListener imageClickListener = listener.get();
                    if (imageClickListener != null) {
                        imageClickListener.onImageClicked();
                    }
                }
            }
        });
        progressBar = (ProgressBar) view.findViewById(android.R.id.progress);

        // The attacher recomputes its matrix once the drawable is set, which for a load that is not
        // in the memory cache happens after this method returns.
        ImageLoadingListener updateAttacher = new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                photoViewAttacher.update();
            }
        };
        if (isLocal(imageUrl)) {
            imageLoader.displayImage(imageUrl, imageContent, displayLocalMediaOptions, updateAttacher);
        } else {
            imageLoader.displayImage(imageUrl, imageContent, displayRemoteMediaOptions, updateAttacher);
        }
    }

    private boolean isLocal(String imageUrl) {
        return imageUrl.startsWith("file://");
    }

    /**
     * Implemented by a host that wants to react to single taps on the image.
     */
    public interface ImageClickListener {
        public void onImageClicked();
    }

}
