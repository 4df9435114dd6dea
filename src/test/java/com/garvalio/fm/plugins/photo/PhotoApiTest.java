/*
 * Tests fm.photo picking and capture by driving the picker screen under Robolectric, with native
 * graphics so JPEGs are really encoded and decoded. image writes a JPEG into a temp folder and
 * inserts it into the media provider registered in setUp. open sends the page's message, takes the
 * intent that was started for a result and builds ImageGridActivity from it. Tests then tap grid
 * cells and buttons. answer hands the finished screen's result back to the page activity and
 * returns what the page emitted, and js builds the exact escaped string expected.
 */
package com.garvalio.fm.plugins.photo;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import com.garvalio.fm.plugins.photo.imagepicker.ui.ImageGridActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.telnotor.Media;
import org.telnotor.Page;
import org.telnotor.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoApiTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Page page;
    /**
     * The intent that open captured, which answer must return with the result.
     */
    private Intent opened;
    /**
     * A counter that gives both the file name and DATE_ADDED, so each later image is the newest.
     */
    private int added;

    @Before
    public void setUp() throws Exception {
        // Registers the Media provider under the authority "media", so that inserts and the
        // picker's queries resolve.
        Robolectric.setupContentProvider(Media.class, "media");
        page = Page.start("http://localhost/index.html", true);
        page.drain();
    }

    /** A width x height JPEG in dir, added to the media store as the newest image. */
    private String image(String dir, int width, int height) throws Exception {
        File file = new File(tmp.getRoot(), dir + "/" + (++added) + ".jpg");
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The colour differs per image and is kept opaque; for example, added=1 gives 0xFF406020.
        bitmap.eraseColor(0xFF000000 | added * 0x406020);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        values.put(MediaStore.Images.Media.DATE_ADDED, added);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file.getPath();
    }

    /** The page's message, then the screen that PhotoApi started, as Android opens it. */
    private ImageGridActivity open(String method, String args) {
        page.runNative("{\"class\":\"fm.photo\",\"method\":\"" + method + "\",\"args\":" + args + ",\"callback\":\"jsCallback_1\"}");
        // peek leaves the started intent queued; only its intent is kept.
        opened = shadowOf(page.activity).peekNextStartedActivityForResult().intent;
        ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class, opened).setup().get();
        page.settle();
        return grid;
    }

    private void tap(ImageGridActivity grid, int position) {
        GridView view = grid.findViewById(R.id.ip_grid);
        view.performItemClick(null, position, position);
    }

    /** What the page receives once the finished screen's result reaches PhoneQActivity. */
    private List<String> answer(Activity grid) {
        assertTrue(grid.isFinishing());
        ShadowActivity shadow = shadowOf(grid);
        // Passes the grid's result code and data back with the original intent, as Android would.
        shadowOf(page.activity).receiveResult(opened, shadow.getResultCode(), shadow.getResultIntent());
        page.settle();
        return page.drain();
    }

    /** The answer that the page receives, data as JSON. */
    private static String js(int status, String data) {
        // Slashes become \\/ and quotes become \". For example, js(-1, "\"cancelled\"") gives
        // try{fmhtml['jsCallback_1']('{\"status\":-1,\"data\":\"cancelled\"}')}catch(e){}.
        return "try{fmhtml['jsCallback_1']('{\\\"status\\\":" + status + ",\\\"data\\\":"
            + data.replace("/", "\\\\/").replace("\"", "\\\"") + "}')}catch(e){}";
    }

    private static String list(String... paths) {
        // For example, list("x", "y") gives ["x","y"].
        return "[\"" + String.join("\",\"", paths) + "\"]";
    }

    @Test
    public void pickTwoOfThreeInTwoFolders() throws Exception {
        String a1 = image("a", 40, 30);
        image("a", 40, 30);
        String b3 = image("b", 40, 30);
        ImageGridActivity grid = open("pickPhoto", "{\"count\":9}");
        grid.findViewById(R.id.ip_folder).performClick();
        ShadowAlertDialog folders = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("All images (3)", folders.getItems()[0].toString());
        // Menu item 0 covers all three images, and item 2 is folder a with its two.
        assertEquals("a (2)", folders.getItems()[2].toString());
        folders.clickOnItem(2);
        tap(grid, 2); // the camera cell first, then a's newest first: 2.jpg, 1.jpg
        grid.findViewById(R.id.ip_folder).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Back in All images, position 1 is the newest image overall, b/3.jpg.
        tap(grid, 1);
        grid.findViewById(R.id.ip_done).performClick();
        // The paths come back in the order they were picked, a1 and then b3.
        assertEquals(Arrays.asList(js(1, list(a1, b3))), answer(grid));
    }

    @Test
    public void singlePickWithCropGivesTheFocusSize() throws Exception {
        image("a", 300, 200);
        String path = tmp.getRoot() + "/out/pick.jpg";
        ImageGridActivity grid = open("pickPhoto", "{\"count\":1,\"isCrop\":true,\"cropWidth\":60,\"cropHeight\":40,"
            + "\"path\":\"" + path + "\"}");
        // Position 1 is the only image, after the camera cell.
        tap(grid, 1);
        assertEquals(View.VISIBLE, grid.findViewById(R.id.ip_crop).getVisibility());
        grid.findViewById(R.id.ip_done).performClick();
        // The crop is written beside the given path, with _crop before the extension.
        String crop = tmp.getRoot() + "/out/pick_crop.jpg";
        assertEquals(Arrays.asList(js(1, list(crop))), answer(grid));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header, so just the size is decoded.
        options.inJustDecodeBounds = true;
        try (FileInputStream in = new FileInputStream(crop)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        // The 300x200 source is cut to exactly cropWidth by cropHeight.
        assertEquals(60, options.outWidth);
        assertEquals(40, options.outHeight);
    }

    @Test
    public void captureWithAPath() throws Exception {
        String path = tmp.getRoot() + "/camera/c.jpg";
        ImageGridActivity grid = open("capture", "{\"path\":\"" + path + "\"}");
        // Capture opens the camera from the grid screen.
        ShadowActivity.IntentForResult camera = shadowOf(grid).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        try (FileOutputStream out = new FileOutputStream(path)) { // what the camera writes
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera answers OK with an empty intent, so the answer is the path that was passed
        // in.
        shadowOf(grid).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        assertEquals(Arrays.asList(js(1, "\"" + path + "\"")), answer(grid));
    }

    @Test
    public void cancelledPickAnswersAnError() throws Exception {
        image("a", 40, 30);
        ImageGridActivity grid = open("pickPhoto", "{}");
        // Back sets RESULT_CANCELED, which reaches the page as -1 "cancelled".
        grid.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(grid).getResultCode());
        assertEquals(Arrays.asList(js(-1, "\"cancelled\"")), answer(grid));
    }

    @Test
    public void cancelledCaptureAnswersAnError() throws Exception {
        ImageGridActivity grid = open("capture", "{\"path\":\"" + tmp.getRoot() + "/c.jpg\"}");
        ShadowActivity.IntentForResult camera = shadowOf(grid).getNextStartedActivityForResult();
        shadowOf(grid).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(js(-1, "\"cancelled\"")), answer(grid));
    }

    @Test
    public void captureWithoutAPathOpensTheCamera() {
        ImageGridActivity grid = open("capture", "{}");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(grid).getNextStartedActivityForResult().intent.getAction());
        // No answer is sent while the camera is still open.
        assertTrue(page.drain().isEmpty());
    }

    @Test
    public void theSelectLimitHolds() throws Exception {
        image("a", 40, 30);
        String second = image("a", 40, 30);
        String third = image("a", 40, 30);
        ImageGridActivity grid = open("pickPhoto", "{\"count\":2}");
        tap(grid, 1);
        tap(grid, 2);
        // The third tap is over the limit of 2 and is refused with a toast, leaving Done at 2/2.
        tap(grid, 3);
        assertEquals("You can select up to 2 images", ShadowToast.getTextOfLatestToast());
        assertEquals("Done (2/2)", ((Button) grid.findViewById(R.id.ip_done)).getText().toString());
        grid.findViewById(R.id.ip_done).performClick();
        // Positions 1 and 2 are the two newest images, so the answer lists third and then second,
        // in tap order.
        assertEquals(Arrays.asList(js(1, list(third, second))), answer(grid));
    }
}
