package com.garvalio.fm.plugins.photo.imagepicker.imageloader;

import android.app.Activity;
import android.widget.ImageView;

/**
 * Shows an image file in an ImageView; the picker's grid uses the one that ImagePicker holds.
 */
public interface ImageLoader {
    /**
     * Called each time a grid cell is bound, with a view that may have shown another image before.
     */
    void displayImage(Activity activity, String path, ImageView imageView);
}
