/*
 * Queries the device's external MediaStore images, newest modification first, either as flat image
 * lists or grouped into buckets. getImagesByBucket and getImages build SQL selections and share
 * getImageEntries, which turns each row into a LocalImage from its ID and file path.
 * getImageBuckets counts images per bucket and puts a synthetic entry covering every photo at the
 * front. Each query method returns null rather than an empty list when no row matches.
 */
package cn.com.belvetor.engineer.model;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class LocalMediaSource {

    private static final String TAG = LocalMediaSource.class.getSimpleName();
    /**
     * MediaStore DATE_MODIFIED is in seconds, so this descending sort puts the newest first. The
     * bucket grouping below relies on that order.
     */
    private static final String ORDER = MediaStore.Images.Media.DATE_MODIFIED + " DESC";
    private static final String[] IMAGE_QUERY_PROJECTION = {
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.ORIENTATION
    };
    private static final String[] BUCKET_QUERY_PROJECTION = {
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATE_MODIFIED
    };
    protected Context context;

    public LocalMediaSource(Context context) {
        this.context = context;
    }

    public List<LocalImage> getImagesByBucket(String bucketId) {
        // The bucket ID is bound as a selection argument. Zero-size images are left out, as are
        // images whose modification time lies after now; now is the current milliseconds divided
        // by 1000 to match the seconds column.
        String selection = MediaStore.Images.Media.BUCKET_ID +
                " = ? AND " +
                MediaStore.Images.Media.SIZE + " > 0" + " and " +
                MediaStore.Images.Media.DATE_MODIFIED + " <= " + System.currentTimeMillis() / 1000;
        return getImageEntries(selection, new String[]{String.valueOf(bucketId)});
    }

    /**
     * Only the size filter applies here, so unlike the bucket queries, images with a future
     * modification time are included.
     */
    public List<LocalImage> getImages() {
        String selection = MediaStore.Images.Media.SIZE + " > 0";
        return getImageEntries(selection, null);
    }

    /**
     * Column indexes are looked up by name once, before the loop. The cursor is closed on both
     * paths, and a query with no rows returns null.
     */
    private List<LocalImage> getImageEntries(String selection, String[] selectionArgs) {
        List<LocalImage> foundImages = null;
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                IMAGE_QUERY_PROJECTION, selection, selectionArgs, ORDER);
        if (!cursor.moveToFirst()) {
            cursor.close();
        } else {

            int dataIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            foundImages = new ArrayList<>();
            do {
                LocalImage image = new LocalImage(
                        cursor.getString(idIndex),
                        cursor.getString(dataIndex)
                );
                foundImages.add(image);
            } while (cursor.moveToNext());
            cursor.close();
        }
        return foundImages;
    }

    public List<LocalImageBucket> getImageBuckets() {
        String selection = MediaStore.Images.Media.SIZE + " > 0" + " and " +
                MediaStore.Images.Media.DATE_MODIFIED + " <= " + System.currentTimeMillis() / 1000;
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                BUCKET_QUERY_PROJECTION, selection, null, ORDER);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        } else {
            int dataIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            int bucketIdIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
            int bucketNameIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int bucketDateIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);

            // Rows arrive newest first, so the first row seen for a bucket fixes its name,
            // thumbnail path and ModifiedTime from its newest image; later rows only raise the
            // count. For rows X at 300, Y at 200, X at 100, X ends with count 2 and time 300, and
            // Y with count 1 and time 200.
            HashMap<String, LocalImageBucket> foundBuckets = new HashMap<>();
            do {
                String bucketId = cursor.getString(bucketIdIndex);

                if (foundBuckets.containsKey(bucketId)) {
                    // 该bucket已存在
                    LocalImageBucket bucket = foundBuckets.get(bucketId);
                    bucket.ImageCount++;
                } else {
                    // 该bucket新创建
                    foundBuckets.put(bucketId, new LocalImageBucket(
                            bucketId,
                            cursor.getString(bucketNameIndex),
                            cursor.getString(dataIndex), 1,
                            cursor.getLong(bucketDateIndex)
                    ));
                }
            } while (cursor.moveToNext());
            cursor.close();

            List<LocalImageBucket> buckets = new ArrayList<>(foundBuckets.values()); //buckets的第一个为最新的图片
            // HashMap order is arbitrary, so this sort restores newest-first bucket order.
            Collections.sort(buckets, new LocalImageBucket.BucketComparator());

            // The cursor had at least one row, so buckets is non-empty and get(0) cannot fail. The
            // all-photos entry takes the newest bucket's thumbnail, keeps count and time at 0, and
            // goes first with ID -1.
            LocalImageBucket allPhoto = new LocalImageBucket("-1", "所有照片", buckets.get(0).ThumbnailPath);
            buckets.add(0, allPhoto);

            return buckets;
        }
    }
}
