/*
 * Exposes two actions that drive the picker instance returned by ImagePicker.getInstance().
 * pickPhoto lets the user choose images and answers with a JSON array of their paths. capture
 * opens the same grid activity with a TAKE extra and answers with one path. Each runs inside
 * async, sets up the instance (Glide loader, optional capture and crop paths, crop switch, a
 * rectangular crop box) and then starts ImageGridActivity through an ActivityReceiver. The
 * receiver answers on RESULT_CODE_ITEMS with data, and answers the error "cancelled" otherwise;
 * settings a method does not set keep whatever value the instance already held.
 */
package com.garvalio.fm.plugins.photo;

import android.content.Intent;

import com.garvalio.fm.core.ActivityEvent;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;
import com.garvalio.fm.core.PluginResponse;
import com.garvalio.fm.plugins.photo.imagepicker.ImagePicker;
import com.garvalio.fm.plugins.photo.imagepicker.bean.ImageItem;
import com.garvalio.fm.plugins.photo.imagepicker.imageloader.GlideImageLoader;
import com.garvalio.fm.plugins.photo.imagepicker.ui.ImageGridActivity;
import com.garvalio.fm.plugins.photo.imagepicker.view.CropImageView;

import java.util.ArrayList;

import org.json.JSONArray;

public final class PhotoApi extends PluginBase {
  /**
   * Request codes tag each launch, and each receiver answers only when the returned code matches
   * its own.
   */
  private final static int PICK_REQUEST_CODE = 32;
  private final static int CAPTURE_REQUEST_CODE = 33;

  @Override
  public String name() {
    return "fm.photo";
  }

  private void pickPhoto(final PluginRequest request, final PluginResponse response) {
    async(response, new AsyncBlock() {
      @Override
      public void run() throws Throwable {
        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.setImageLoader(new GlideImageLoader());

        // count defaults to 9, and any value above 1 turns on multi-select. So 1, 0 or a negative
        // count gives single mode, while the same value still becomes the select limit below.
        int count = request.getInt("count", 9);
        boolean isCrop = request.getBoolean("isCrop", false);
        imagePicker.setMultiMode(count > 1);
        /**
         * 设置拍照和裁剪图片的保存路径
         */
        if (request.has("path")) {
          // Unlike capture, a present but empty path is passed on as an empty string rather than
          // null, and cropPath("") gives "_crop.jpg".
          String path = request.getString("path", "");
          imagePicker.setCapturePath(path);
          imagePicker.setCropPath(cropPath(path));
        }
        /**
         * 是否裁剪
         */
        imagePicker.setCrop(isCrop);
        /**
         * 裁剪的宽度
         */
        int cropWidth = request.getInt("cropWidth", 200);
        /**
         * 裁剪的高度
         */
        int cropHeight = request.getInt("cropHeight", 200);
        // Both focus sizes default to 200, giving a 200 by 200 rectangle unless the request
        // overrides them.
        imagePicker.setFocusWidth(cropWidth);
        imagePicker.setFocusHeight(cropHeight);
        //裁剪框的形状
        imagePicker.setStyle(CropImageView.Style.RECTANGLE);
        //设置选中的图片数量
        imagePicker.setSelectLimit(count);
        //设置显示拍照按钮
        imagePicker.setShowCamera(true);

        Intent intent = new Intent(context, ImageGridActivity.class);
        startActivityForResult(new ActivityEvent.ActivityReceiver(intent, PICK_REQUEST_CODE) {
          @Override
          protected void onActivityResult(Integer requestCode, Integer resultCode, Intent data) {
            // RESULT_CODE_ITEMS with data carries the picked images; any other result (e.g. the
            // picker cancelled) answers an error.
            if (data != null && resultCode == ImagePicker.RESULT_CODE_ITEMS) {
              //返回多个图片选择的数据
              ArrayList<ImageItem> images = data.getParcelableArrayListExtra(ImagePicker.EXTRA_RESULT_ITEMS);

              // A matching code with items answers success; with any other code, a result with
              // items sends no answer at all.
              if (requestCode == PICK_REQUEST_CODE) {
                JSONArray imagePaths = new JSONArray();
                // Paths go into the array in the order the picker returned the items.
                for (ImageItem image : images) {
                  imagePaths.put(image.path);
                }
                response.onSuccess(imagePaths);
              }
            } else {
              response.onError("cancelled");
            }
          }
        });
      }
    });
  }

  private void capture(final PluginRequest request, final PluginResponse response) {
    async(response, new AsyncBlock() {
      @Override
      public void run() throws Throwable {
        // Without a path (an empty string) the picker writes files of its own; a path without an
        // extension gets "_crop.jpg" appended for the crop file.
        String path = request.getString("path", "");
        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.setImageLoader(new GlideImageLoader());
        imagePicker.setCapturePath(path.isEmpty() ? null : path);

        imagePicker.setCropPath(path.isEmpty() ? null : cropPath(path));

        boolean isCrop = request.getBoolean("isCrop", false);
        /**
         * 是否裁剪
         */
        imagePicker.setCrop(isCrop);

        /**
         * 裁剪的宽度
         */
        int cropWidth = request.getInt("cropWidth", 200);
        /**
         * 裁剪的高度
         */
        int cropHeight = request.getInt("cropHeight", 200);
        imagePicker.setFocusWidth(cropWidth);
        imagePicker.setFocusHeight(cropHeight);
        //裁剪框的形状
        imagePicker.setStyle(CropImageView.Style.RECTANGLE);
        //设置显示拍照按钮
        imagePicker.setShowCamera(true);

        Intent intent = new Intent(context, ImageGridActivity.class);
        // The TAKE extra is the only change to the launch intent. Multi mode and select limit are
        // not set here, so they keep the values left by earlier calls.
        intent.putExtra("TAKE", true);

        startActivityForResult(new ActivityEvent.ActivityReceiver(intent, CAPTURE_REQUEST_CODE) {
          @Override
          protected void onActivityResult(Integer requestCode, Integer resultCode, Intent data) {
            if (data != null && resultCode == ImagePicker.RESULT_CODE_ITEMS) {
              //返回拍照的图片数据
              ArrayList<ImageItem> images = data.getParcelableArrayListExtra(ImagePicker.EXTRA_RESULT_ITEMS);

              if (requestCode == CAPTURE_REQUEST_CODE) {
                // Only the first item's path is answered, as a plain string rather than an array.
                response.onSuccess(images.get(0).path);
              }
            } else {
              response.onError("cancelled");
            }
          }
        });


      }
    });
  }

  /** Crop output sits next to the capture file, e.g. "/a/b.png" and "/a/b" give "/a/b_crop.jpg". */
  private static String cropPath(String path) {
    // Only a dot after the last slash counts as an extension: in "/a.b/c" the dot at 2 comes
    // before the slash at 4, so the result is "/a.b/c_crop.jpg".
    int dot = path.lastIndexOf(".");
    return (dot > path.lastIndexOf("/") ? path.substring(0, dot) : path) + "_crop.jpg";
  }
}
