package com.garvalio.fm.plugins.photo.imagepicker.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A picked image, found by its file path; Parcelable, as the picked images travel in an Intent's extra.
 */
public class ImageItem implements Serializable, Parcelable {

    /**
     * No equals of its own: two items with the same path differ, so the grid's selection matches
     * only the same object.
     */
    public String path;//图片的路径

    public ImageItem(String path) {
        this.path = path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
    }

    public static final Creator<ImageItem> CREATOR = new Creator<ImageItem>() {
        @Override
        public ImageItem createFromParcel(Parcel source) {
            // Read back just as writeToParcel wrote it, the path alone.
            return new ImageItem(source.readString());
        }

        @Override
        public ImageItem[] newArray(int size) {
            return new ImageItem[size];
        }
    };
}
