/*
 * Runs the picking screen in two modes, and the crop view's visibility is the switch between them.
 * onCreate either builds the folder list from the media store and shows the first folder, or in
 * take mode goes straight to the camera. Grid taps toggle the shared selected list, or pass one
 * image to pick, which either returns it or loads it into the crop view. The done button then
 * finishes with the selection or with the crop. Every exit with images goes through finish(items),
 * which wraps the list in the result intent.
 */
package com.garvalio.fm.plugins.photo.imagepicker.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.garvalio.fm.plugins.photo.imagepicker.ImagePicker;
import com.garvalio.fm.plugins.photo.imagepicker.bean.ImageFolder;
import com.garvalio.fm.plugins.photo.imagepicker.bean.ImageItem;
import com.garvalio.fm.plugins.photo.imagepicker.view.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.telnotor.R;

/**
 * The picking screen: the media store's images in a grid, by folder (all images first), a first cell that takes
 * a photo when ImagePicker shows the camera; a tap selects up to the select limit, or in single mode picks at
 * once. With crop on, the single image is cropped to the focus size into the crop path. The extra "TAKE" opens
 * the camera at once. Returns ImagePicker.RESULT_CODE_ITEMS with the ImageItems in EXTRA_RESULT_ITEMS.
 */
public class ImageGridActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Matched in onActivityResult to pick out the camera's answer.
     */
    private static final int REQUEST_CAMERA = 1001;

    private final ImagePicker picker = ImagePicker.getInstance();
    private final ArrayList<ImageFolder> folders = new ArrayList<>();
    /**
     * Selections compare items by identity, since ImageItem defines no equals. loadFolders puts
     * the same object in both the all-images list and its directory's list, so a check stays in
     * place across folders.
     */
    private final ArrayList<ImageItem> selected = new ArrayList<>();
    /**
     * The folder on show; it stays null in take mode, which leaves the grid empty.
     */
    private ImageFolder folder;
    /**
     * The file handed to the camera, read back as the picked image when the camera returns OK.
     */
    private String capturePath;
    private boolean take;
    private GridView grid;
    private CropImageView cropView;
    private Button folderButton;
    private Button doneButton;
    private GridAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ip_activity_image_grid);
        grid = (GridView) findViewById(R.id.ip_grid);
        cropView = (CropImageView) findViewById(R.id.ip_crop);
        folderButton = (Button) findViewById(R.id.ip_folder);
        doneButton = (Button) findViewById(R.id.ip_done);
        folderButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        grid.setOnItemClickListener(this);
        adapter = new GridAdapter();
        grid.setAdapter(adapter);
        take = getIntent().getBooleanExtra("TAKE", false);
        // Take mode hides the grid and the folder button, so the camera's result is the only way
        // to pick.
        if (take) {
            grid.setVisibility(View.GONE);
            folderButton.setVisibility(View.INVISIBLE);
            takePicture();
        } else {
            loadFolders();
            // Index 0 is always the all-images folder, which is added first even when the store
            // has no images.
            showFolder(folders.get(0));
        }
        updateDone();
    }

    /** Groups the media store's images, newest first, into all images and one folder for each directory. */
    private void loadFolders() {
        ImageFolder all = new ImageFolder();
        all.name = getString(R.string.ip_all_images);
        all.path = "/";
        all.images = new ArrayList<>();
        folders.add(all);
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor skips the loop and leaves only the empty all-images folder.
        while (null != cursor && cursor.moveToNext()) {
            ImageItem item = new ImageItem(cursor.getString(0));
            File dir = new File(item.path).getParentFile();
            ImageFolder folder = new ImageFolder();
            folder.name = dir.getName();
            folder.path = dir.getAbsolutePath();
            // indexOf relies on ImageFolder's equals to find a directory already seen; the fresh
            // object is kept only when none matches.
            int index = folders.indexOf(folder);
            if (index < 0) {
                // Rows come newest first, so each folder's cover is its newest image.
                folder.cover = item;
                folder.images = new ArrayList<>();
                folders.add(folder);
            } else {
                folder = folders.get(index);
            }
            folder.images.add(item);
            all.images.add(item);
        }
        if (null != cursor) {
            cursor.close();
        }
        // The all-images cover is the newest image overall, or null when there are no images.
        all.cover = all.images.isEmpty() ? null : all.images.get(0);
    }

    private void showFolder(ImageFolder folder) {
        this.folder = folder;
        folderButton.setText(folder.name);
        adapter.notifyDataSetChanged();
    }

    private void updateDone() {
        boolean cropping = View.VISIBLE == cropView.getVisibility();
        // In single mode the button is hidden, since a tap already picks, except while cropping,
        // when it confirms the frame.
        doneButton.setVisibility(cropping || picker.isMultiMode() ? View.VISIBLE : View.INVISIBLE);
        doneButton.setEnabled(cropping || !selected.isEmpty());
        // With 3 of 9 selected, the multi-mode label is formatted from ip_done_count with 3 and 9.
        doneButton.setText(cropping || !picker.isMultiMode() ? getString(R.string.ip_done)
            : getString(R.string.ip_done_count, selected.size(), picker.getSelectLimit()));
    }

    @Override
    public void onClick(View v) {
        if (v == folderButton) {
            String[] names = new String[folders.size()];
            for (int i = 0; i < names.length; ++i) {
                // Each entry shows the folder's name followed by its image count in brackets, such
                // as (12).
                names[i] = folders.get(i).name + " (" + folders.get(i).images.size() + ")";
            }
            new AlertDialog.Builder(this).setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showFolder(folders.get(which));
                }
            }).show();
        } else if (View.VISIBLE == cropView.getVisibility()) {
            crop();
        } else {
            finish(selected);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A null item is the camera cell.
        ImageItem item = adapter.getItem(position);
        if (null == item) {
            takePicture();
        } else if (!picker.isMultiMode()) {
            pick(item);
        } else if (!selected.remove(item)) {
            if (selected.size() < picker.getSelectLimit()) {
                selected.add(item);
            } else {
                Toast.makeText(this, getString(R.string.ip_select_limit, picker.getSelectLimit()), Toast.LENGTH_SHORT).show();
            }
        }
        // Redraws the checks and the done label after any change.
        adapter.notifyDataSetChanged();
        updateDone();
    }

    /** Opens the camera, writing to the capture path (or a new file in the app's pictures). */
    private void takePicture() {
        File file = new File(null != picker.getCapturePath() ? picker.getCapturePath()
            : getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/IMG_" + System.currentTimeMillis() + ".jpg");
        // Creates the directory so the camera app can write the file.
        file.getParentFile().mkdirs();
        capturePath = file.getAbsolutePath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // getUriForFile needs a FileProvider declared with this authority whose paths cover the
        // file, or it throws.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file));
        // The flag lets the camera app write through the content URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQUEST_CAMERA == requestCode) {
            if (RESULT_OK == resultCode) {
                pick(new ImageItem(capturePath));
            } else if (take) {
                finish();
            }
        }
    }

    /** The single image: to the crop frame when crop is on, else returned. */
    private void pick(ImageItem item) {
        if (!picker.isCrop()) {
            selected.clear();
            selected.add(item);
            finish(selected);
            return;
        }
        // The first decode reads only the image size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(item.path, options);
        // The smaller ratio keeps both sides at least the focus size: a 4000 by 3000 photo with a
        // 200 by 200 focus gives min(20, 15) = 15, while the max keeps images smaller than the
        // focus at 1.
        options.inSampleSize = Math.max(1, Math.min(options.outWidth / picker.getFocusWidth(),
            options.outHeight / picker.getFocusHeight()));
        options.inJustDecodeBounds = false;
        cropView.setFocusStyle(picker.getStyle());
        cropView.setFocusWidth(picker.getFocusWidth());
        cropView.setFocusHeight(picker.getFocusHeight());
        cropView.setImageBitmap(BitmapFactory.decodeFile(item.path, options));
        cropView.setVisibility(View.VISIBLE);
        grid.setVisibility(View.GONE);
        folderButton.setVisibility(View.INVISIBLE);
        updateDone();
    }

    /** Writes the framed part to the crop path (or a new file in the cache) and returns it. */
    private void crop() {
        File file = new File(null != picker.getCropPath() ? picker.getCropPath()
            : getCacheDir() + "/crop_" + System.currentTimeMillis() + ".jpg");
        file.getParentFile().mkdirs();
        // On a write failure the crop screen stays open and nothing is returned.
        try (FileOutputStream out = new FileOutputStream(file)) {
            cropView.getCropBitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        selected.clear();
        selected.add(new ImageItem(file.getAbsolutePath()));
        finish(selected);
    }

    private void finish(ArrayList<ImageItem> items) {
        // The list travels as a parcelable extra, which ImageItem supports.
        setResult(ImagePicker.RESULT_CODE_ITEMS, new Intent().putParcelableArrayListExtra(ImagePicker.EXTRA_RESULT_ITEMS, items));
        finish();
    }

    /** The camera cell (when shown), then the folder's images, each with its check in multi mode. */
    private class GridAdapter extends BaseAdapter {
        /**
         * The position offset: 1 when the camera cell comes first.
         */
        private int first() {
            return picker.isShowCamera() ? 1 : 0;
        }

        @Override
        public int getCount() {
            // No folder yet means no cells, not even the camera cell.
            return null == folder ? 0 : folder.images.size() + first();
        }

        @Override
        public ImageItem getItem(int position) {
            // With the camera shown, position 3 maps to image index 2.
            return position < first() ? null : folder.images.get(position - first());
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Views are recycled, so every visibility below is set each time.
            if (null == view) {
                view = getLayoutInflater().inflate(R.layout.ip_item_image, parent, false);
            }
            ImageItem item = getItem(position);
            ImageView image = (ImageView) view.findViewById(R.id.ip_image);
            CheckBox check = (CheckBox) view.findViewById(R.id.ip_check);
            view.findViewById(R.id.ip_camera).setVisibility(null == item ? View.VISIBLE : View.GONE);
            image.setVisibility(null == item ? View.GONE : View.VISIBLE);
            check.setVisibility(null != item && picker.isMultiMode() ? View.VISIBLE : View.GONE);
            if (null != item) {
                check.setChecked(selected.contains(item));
                // The picker's image loader must be set before any image is shown.
                picker.getImageLoader().displayImage(ImageGridActivity.this, item.path, image);
            }
            return view;
        }
    }
}
