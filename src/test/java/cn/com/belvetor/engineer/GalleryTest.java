/*
 * Robolectric tests of the local photo picker, its bucket list, the chosen-photo preview and the
 * single-image viewer. Before each test, DevicePhotos is registered under the "media" authority so
 * media queries reach it. Its four photos are split into bucket 10 (Camera: c3, c2, c1) and bucket
 * 20 (Screenshots: s1), with modified times 400, 300, 200 and 100. That gives the expected order
 * c3, s1, c2, c1. The tests drive the UI with clicks and read state back from views, started
 * intents and result intents. They use waitFor and row to let asynchronous loads and layout finish
 * on the main looper.
 */
package cn.com.belvetor.engineer;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.belvetor.engineer.model.LocalImage;
import cn.com.belvetor.engineer.model.LocalImageBucket;
import cn.com.belvetor.engineer.model.LocalMediaSource;
import cn.com.belvetor.engineer.ui.gallery.ImageViewFragment;
import cn.com.belvetor.engineer.ui.gallery.LocalImageActivity;
import cn.com.belvetor.engineer.ui.gallery.LocalImagePreviewActivity;
import cn.com.belvetor.engineer.ui.gallery.SingleImageViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GalleryTest extends AppTestBase {

    /**
     * The newest photo, so it is expected first in every list and as the thumbnail of both the
     * all-photos and Camera buckets.
     */
    private static final String C3 = "/sdcard/DCIM/Camera/c3.jpg";
    /**
     * The only Screenshots photo, and the one left in the final picker result.
     */
    private static final String S1 = "/sdcard/Pictures/Screenshots/s1.png";

    /**
     * The phone's media store: two Camera photos around one screenshot, newest first.
     */
    public static class DevicePhotos extends ContentProvider {
        /**
         * Column names the provider can serve. A projected column picks its ROWS cell by its index
         * here, so every requested column must be in this list.
         */
        private static final List<String> COLUMNS = Arrays.asList(
                "_data", "_id", "orientation", "bucket_id", "bucket_display_name", "date_modified");
        /**
         * Rows are stored newest first by date_modified (the last cell). bucket_id 10 is Camera
         * and 20 is Screenshots.
         */
        private static final String[][] ROWS = {
                {C3, "3", "0", "10", "Camera", "400"},
                {S1, "4", "0", "20", "Screenshots", "300"},
                {"/sdcard/DCIM/Camera/c2.jpg", "2", "0", "10", "Camera", "200"},
                {"/sdcard/DCIM/Camera/c1.jpg", "1", "0", "10", "Camera", "100"}};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Ignores uri, selection and sortOrder, so rows come back in ROWS order. With
            // selection args, only args[0] is matched against bucket_id; for example, {"10"}
            // returns the three Camera rows.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : ROWS) {
                if (args == null || args[0].equals(row[3])) {
                    MatrixCursor.RowBuilder builder = cursor.newRow();
                    for (String column : projection) {
                        builder.add(row[COLUMNS.indexOf(column)]);
                    }
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining operations are inert: no type, no inserts, no rows deleted or changed.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void servePhotos() {
        // Runs after the base class's setup, so the app and the stub already exist when the
        // provider is created.
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        Robolectric.buildContentProvider(DevicePhotos.class).create(info);
    }

    @Test
    public void bucketsGroupPhotosNewestFirstAfterAllPhotos() {
        // Expected order: an all-photos bucket with ID -1, then Camera (newest 400), then
        // Screenshots (300).
        List<LocalImageBucket> buckets = new LocalMediaSource(app).getImageBuckets();
        assertEquals(3, buckets.size());
        assertEquals("-1", buckets.get(0).ID);
        assertEquals("所有照片", buckets.get(0).Name);
        assertEquals(C3, buckets.get(0).ThumbnailPath);
        LocalImageBucket camera = buckets.get(1);
        assertEquals("Camera", camera.Name);
        // Camera counts c1, c2 and c3, and takes its thumbnail and modified time from c3.
        assertEquals(3, camera.ImageCount);
        assertEquals(C3, camera.ThumbnailPath);
        assertEquals(400, camera.ModifiedTime);
        assertEquals("Screenshots", buckets.get(2).Name);
        assertEquals(1, buckets.get(2).ImageCount);
    }

    @Test
    public void picksPhotosUpToMaxFiltersByBucketAndReturnsThem() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Allows at most 2 choices (the "/2" in the preview label) and starts with none chosen.
        // The picker is then built from the intent the host started for a result.
        LocalImageActivity.launch(host, 7, 2, new ArrayList<LocalImage>());
        Intent start = shadowOf(host).getNextStartedActivityForResult().intent;
        LocalImageActivity picker = Robolectric.buildActivity(LocalImageActivity.class, start).setup().get();
        final RecyclerView grid = (RecyclerView) picker.findViewById(R.id.grid_image);
        // The grid loads asynchronously; 4 items means every photo is listed, as in the all-photos
        // bucket.
        waitFor(() -> grid.getAdapter().getItemCount() == 4);
        // Ticks c3, s1 and c2. The third tick is refused because the limit of 2 is reached, so the
        // label reads 2/2 and c2's mask stays hidden.
        for (int i = 0; i < 3; i++) {
            row(grid, i).findViewById(R.id.checkbox).performClick();
        }
        TextView preview = (TextView) picker.findViewById(R.id.btn_preview);
        assertEquals("预览(2/2)", preview.getText().toString());
        assertEquals(View.GONE, row(grid, 2).findViewById(R.id.mask).getVisibility());

        row(grid, 3).performClick();
        Intent full = shadowOf(picker).getNextStartedActivity();
        assertEquals("file:///sdcard/DCIM/Camera/c1.jpg", full.getStringExtra(SingleImageViewActivity.EXTRA_IMAGE));
        SingleImageViewActivity single = Robolectric.buildActivity(SingleImageViewActivity.class, full).setup().get();
        assertTrue(single.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ImageViewFragment);

        // The bucket chooser is a fragment tagged selectBucket; idling the looper commits it so
        // its view exists.
        picker.findViewById(R.id.btn_bucket).performClick();
        ShadowLooper.idleMainLooper();
        View sheet = picker.getSupportFragmentManager().findFragmentByTag("selectBucket").getView();
        final RecyclerView buckets = (RecyclerView) sheet.findViewById(R.id.list);
        waitFor(() -> buckets.getAdapter().getItemCount() == 3);
        // The all-photos row counts all 4 photos.
        assertEquals("4张", text(row(buckets, 0), R.id.text_count));
        // Switching to Camera reloads the grid with 3 photos. c3 at row 0 keeps its mask, so the
        // choices survive the bucket switch.
        row(buckets, 1).performClick();
        waitFor(() -> grid.getAdapter().getItemCount() == 3);
        assertEquals("Camera", text(picker, R.id.btn_bucket));
        assertEquals(View.VISIBLE, row(grid, 0).findViewById(R.id.mask).getVisibility());

        // The preview's remove button drops c3, the first chosen photo. The picker's label and
        // mask reflect this once the looper runs.
        preview.performClick();
        Intent chosen = shadowOf(picker).getNextStartedActivity();
        LocalImagePreviewActivity pages = Robolectric.buildActivity(LocalImagePreviewActivity.class, chosen).setup().get();
        pages.findViewById(R.id.btn_remove).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("预览(1/2)", preview.getText().toString());
        assertEquals(View.GONE, row(grid, 0).findViewById(R.id.mask).getVisibility());

        // Done returns RESULT_OK with the remaining choices under the local_image extra: only S1.
        shadowOf(picker).clickMenuItem(R.id.action_done);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        List<LocalImage> result = shadowOf(picker).getResultIntent()
                .getParcelableArrayListExtra("cn.com.belvetor.engineer.extra.local_image");
        assertEquals(1, result.size());
        assertEquals(S1, result.get(0).getFileName());
    }

    @Test
    public void choicesOutliveARecreation() throws Exception {
        // Launched without extras, so the default limit shows as 9 in the label.
        ActivityController<LocalImageActivity> controller = Robolectric.buildActivity(LocalImageActivity.class).setup();
        RecyclerView grid = (RecyclerView) controller.get().findViewById(R.id.grid_image);
        waitFor(() -> grid.getAdapter().getItemCount() == 4);
        // Chooses s1, which is row 1 of the all-photos grid.
        row(grid, 1).findViewById(R.id.checkbox).performClick();

        // recreate destroys the activity and rebuilds it from saved state. The new grid must
        // reload and still show s1 as chosen.
        LocalImageActivity picker = controller.recreate().get();
        final RecyclerView again = (RecyclerView) picker.findViewById(R.id.grid_image);
        waitFor(() -> again.getAdapter().getItemCount() == 4);
        assertEquals("预览(1/9)", text(picker, R.id.btn_preview));
        assertEquals(View.VISIBLE, row(again, 1).findViewById(R.id.mask).getVisibility());
    }

    @Test
    public void fullViewFitsThePhotoOnceItLoads() throws Exception {
        File photo = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", photo);
        Intent intent = new Intent(app, SingleImageViewActivity.class)
                .putExtra(SingleImageViewActivity.EXTRA_IMAGE, "file://" + photo.getPath());
        SingleImageViewActivity single = Robolectric.buildActivity(SingleImageViewActivity.class, intent).setup().get();
        final ImageView image = (ImageView) single.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container).getView().findViewById(android.R.id.content);
        // The image loads asynchronously, so the test waits until a drawable is set.
        waitFor(() -> image.getDrawable() != null);
        // A non-identity matrix means the viewer scaled or moved the 200x100 image to fit the
        // view.
        assertFalse(image.getImageMatrix().isIdentity());
    }

    /**
     * Idles the looper first so pending layout binds the holder. The position must be laid out, or
     * the holder lookup yields null and this throws.
     */
    private static View row(RecyclerView list, int position) {
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
