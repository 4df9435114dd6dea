/*
 * A single instance, built eagerly, holds the picker's settings. ImageGridActivity reads them from
 * it at each use, so a change shows on the next screen, and values stay from one pick to the next
 * unless they are set again.
 */
package com.garvalio.fm.plugins.photo.imagepicker;

import com.garvalio.fm.plugins.photo.imagepicker.imageloader.ImageLoader;
import com.garvalio.fm.plugins.photo.imagepicker.view.CropImageView;

/**
 * The picker's settings, one shared instance: PhotoApi sets them before it opens ImageGridActivity, which
 * reads them. The picked images come back with result code RESULT_CODE_ITEMS in the extra EXTRA_RESULT_ITEMS.
 */
public class ImagePicker {
    /**
     * Sent as the result code in place of RESULT_OK, so the caller must check for this value.
     */
    public static final int RESULT_CODE_ITEMS = 1004;
    public static final String EXTRA_RESULT_ITEMS = "extra_result_items";

    private static final ImagePicker instance = new ImagePicker();

    private ImageLoader imageLoader;
    private boolean multiMode = true;
    /**
     * Null lets the grid write each photo to a new timestamped file in the app's pictures
     * directory; a set path is reused, so each photo overwrites the last one.
     */
    private String capturePath;
    /**
     * Null gives a new timestamped file in the cache directory.
     */
    private String cropPath;
    /**
     * Cropping applies only to a single picked image: a tap in single mode, or a photo just taken.
     */
    private boolean crop;
    /**
     * The focus width and height are the crop output in pixels and the divisors for the decode
     * sample size, so they must be positive.
     */
    private int focusWidth = 200;
    private int focusHeight = 200;
    private CropImageView.Style style = CropImageView.Style.RECTANGLE;
    /**
     * In multi mode, taps beyond this many selected images are refused with a toast.
     */
    private int selectLimit = 9;
    /**
     * The camera cell takes position 0 of the grid and shifts every image one place along.
     */
    private boolean showCamera = true;

    public static ImagePicker getInstance() {
        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public boolean isMultiMode() {
        return multiMode;
    }

    public void setMultiMode(boolean multiMode) {
        this.multiMode = multiMode;
    }

    public String getCapturePath() {
        return capturePath;
    }

    public void setCapturePath(String capturePath) {
        this.capturePath = capturePath;
    }

    public String getCropPath() {
        return cropPath;
    }

    public void setCropPath(String cropPath) {
        this.cropPath = cropPath;
    }

    public boolean isCrop() {
        return crop;
    }

    public void setCrop(boolean crop) {
        this.crop = crop;
    }

    public int getFocusWidth() {
        return focusWidth;
    }

    public void setFocusWidth(int focusWidth) {
        this.focusWidth = focusWidth;
    }

    public int getFocusHeight() {
        return focusHeight;
    }

    public void setFocusHeight(int focusHeight) {
        this.focusHeight = focusHeight;
    }

    public CropImageView.Style getStyle() {
        return style;
    }

    public void setStyle(CropImageView.Style style) {
        this.style = style;
    }

    public int getSelectLimit() {
        return selectLimit;
    }

    public void setSelectLimit(int selectLimit) {
        this.selectLimit = selectLimit;
    }

    public boolean isShowCamera() {
        return showCamera;
    }

    public void setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
    }
}
