/*
 * Describes a group of local images: an ID, a display name, a thumbnail path, an image count, a
 * modification time and a selection flag. Instances can travel through an Android Parcel.
 * BucketComparator orders groups by ModifiedTime, newest first. LocalMediaSource fills these from
 * MediaStore rows and builds its all-photos entry with the three-argument constructor.
 */
package cn.com.belvetor.engineer.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class LocalImageBucket implements Parcelable {

    public String ID;
    public String Name;
    //其原始路径
    public String ThumbnailPath;
    public int ImageCount;
    //时间
    public long ModifiedTime;
    public boolean selected; //是否选中

    /**
     * Leaves ImageCount and ModifiedTime at 0 and selected false.
     */
    public LocalImageBucket(String id, String name, String thumbnailPath) {
        this(id, name, thumbnailPath, 0, 0);
    }

    public LocalImageBucket(String id, String name, String thumbnailPath, int imageCount, long modifiedTime) {
        ID = id;
        Name = name;
        ThumbnailPath = thumbnailPath;
        ImageCount = imageCount;
        ModifiedTime = modifiedTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.ID);
        dest.writeString(this.Name);
        dest.writeString(this.ThumbnailPath);
        dest.writeInt(this.ImageCount);
        dest.writeLong(this.ModifiedTime);
        dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
    }

    public static final Parcelable.Creator<LocalImageBucket> CREATOR = new Parcelable.Creator<LocalImageBucket>() {
        @Override
        public LocalImageBucket createFromParcel(Parcel source) {
            return new LocalImageBucket(source);
        }

        @Override
        public LocalImageBucket[] newArray(int size) {
            return new LocalImageBucket[size];
        }
    };

    public LocalImageBucket(Parcel source) {
        this.ID = source.readString();
        this.Name = source.readString();
        this.ThumbnailPath = source.readString();
        this.ImageCount = source.readInt();
        this.ModifiedTime = source.readLong();
        this.selected = source.readByte() != 0;
    }


    public static class BucketComparator implements Comparator<LocalImageBucket> {
        //时间戳降序排列
        @Override
        public int compare(LocalImageBucket lhs, LocalImageBucket rhs) {
            long lhsModifiedDate = lhs.ModifiedTime;
            long rhsModifiedDate = rhs.ModifiedTime;
            // A larger ModifiedTime sorts first: 300 against 100 gives -1, so the 300 bucket comes
            // before the 100 one, and equal times give 0.
            return lhsModifiedDate > rhsModifiedDate ? -1 : lhsModifiedDate == rhsModifiedDate ? 0 : 1;
        }
    }
}
