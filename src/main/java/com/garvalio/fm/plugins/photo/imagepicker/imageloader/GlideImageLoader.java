package com.garvalio.fm.plugins.photo.imagepicker.imageloader;

import android.app.Activity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;

import org.telnotor.R;

/**
 * Shows an image file with Glide, the placeholder while it loads or when it can't be read.
 */
public class GlideImageLoader implements ImageLoader {
    @Override
    public void displayImage(Activity activity, String path, ImageView imageView) {
        // The same placeholder covers loading and a failed read; centerCrop fills the view,
        // cutting off what overflows.
        Glide.with(activity).load(new File(path)).placeholder(R.drawable.ip_placeholder)
            .error(R.drawable.ip_placeholder).centerCrop().into(imageView);
    }
}
