/*
 * A device image with a chosen flag, for the picker screens. Equality and hashing use only id, so
 * objects from separate media queries for the same image compare equal. The object, chosen flag
 * included, survives a Parcel round trip.
 */
package cn.com.belvetor.engineer.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 本地图片，id 为媒体库中的 _ID，fileName 为文件路径
 */
public class LocalImage implements Parcelable {

    private String id;
    private String fileName;
    private boolean chosen;

    public LocalImage(String id, String fileName) {
        this.id = id;
        this.fileName = fileName;
    }

    protected LocalImage(Parcel in) {
        id = in.readString();
        fileName = in.readString();
        // chosen travels as an int, 1 for true and 0 for false, matching writeToParcel.
        chosen = in.readInt() == 1;
    }

    /**
     * Images are equal when their media id matches, so a chosen image is found again in a fresh
     * query. hashCode follows the id too.
     */
    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof LocalImage) {
            LocalImage another = (LocalImage) o;
            // fileName and chosen are ignored, so a chosen copy equals an unchosen one with the
            // same id. Two null ids are equal.
            return id == null ? another.id == null : id.equals(another.id);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, consistent with equals treating two null ids as equal.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(fileName);
        dest.writeInt(chosen ? 1 : 0);
    }

    public static final Creator<LocalImage> CREATOR = new Creator<LocalImage>() {
        @Override
        public LocalImage createFromParcel(Parcel in) {
            return new LocalImage(in);
        }

        @Override
        public LocalImage[] newArray(int size) {
            return new LocalImage[size];
        }
    };

    public String getFileName() {
        return fileName;
    }

    public boolean isChosen() {
        return chosen;
    }

    public void setChosen(boolean chosen) {
        this.chosen = chosen;
    }
}
