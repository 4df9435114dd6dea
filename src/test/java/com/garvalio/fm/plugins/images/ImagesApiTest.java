/*
 * Checks the "fm.images" page plugin with real bitmaps, drawn and decoded in Robolectric's native
 * graphics mode. Each test starts its own page and writes a 32x16 picture, red on the left half
 * and blue on the right, into a temporary folder. It sends a job through runNative under a fresh
 * callback name and waits for that answer. written() adds the output path "to", checks that the
 * answer echoes it, and decodes the result, so tests can check its size and sample colours at
 * known points. Failure tests read status -1 and the error text instead.
 */
package com.garvalio.fm.plugins.images;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;

import com.garvalio.fm.core.Model;
import com.garvalio.fm.plugins.PageAnswers;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.telnotor.Page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesApiTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private Page page;
    /**
     * Counts the jobs sent, so each one gets its own callback name and answers within one test are
     * not confused.
     */
    private int calls;

    /** Writes a 32x16 picture, left half red, right half blue, in the given format. */
    private String picture(String name, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        // The rectangle spans x 16 to 32 over the full height, so columns 0 to 15 stay red and 16
        // to 31 turn blue.
        new Canvas(bitmap).drawRect(16, 0, 32, 16, paint);
        File file = new File(dir.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 matters for the JPEG photos; PNG compression ignores it.
            bitmap.compress(format, 100, out);
        }
        return file.getPath();
    }

    private String out(String name) {
        return new File(dir.getRoot(), name).getPath();
    }

    private String send(String method, String args) {
        // Pre-increment makes the first callback jsCallback_1.
        String callback = "jsCallback_" + (++calls);
        page.runNative("{\"class\":\"fm.images\",\"method\":\"" + method + "\",\"args\":" + args
            + ",\"callback\":\"" + callback + "\"}");
        return callback;
    }

    /** Waits for the page's answer to the callback and gives its JSON. */
    private JSONObject answer(String callback) throws Exception {
        return PageAnswers.await(page, callback);
    }

    /** Runs a job that writes "to" and gives the written image, after checking the answer names it. */
    private Bitmap written(String method, String args, String to) throws Exception {
        // The "to" pair is spliced in by replacing "}", so args must be a flat object whose only
        // "}" is its closing one.
        JSONObject answer = answer(send(method, args.replace("}", ",\"to\":\"" + to + "\"}")));
        assertEquals(answer.toString(), to, answer.getString("data"));
        return BitmapFactory.decodeFile(to);
    }

    private static void assertColor(int expected, Bitmap bitmap, int x, int y) {
        int actual = bitmap.getPixel(x, y);
        // Each channel may differ by less than 40, enough to absorb JPEG loss and blending at
        // colour edges.
        assertTrue(String.format("%08x at %d,%d, not %08x", actual, x, y, expected),
            Math.abs(Color.red(actual) - Color.red(expected)) < 40
                && Math.abs(Color.green(actual) - Color.green(expected)) < 40
                && Math.abs(Color.blue(actual) - Color.blue(expected)) < 40);
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Test
    public void rotateTurnsThePicture() throws Exception {
        // Each test starts its own page, because the refusal test needs a page started with false.
        page = Page.start("http://localhost/", true);
        String from = "{\"from\":\"" + picture("in.png", Bitmap.CompressFormat.PNG) + "\"";
        // A 90-degree turn swaps width and height, so 32x16 becomes 16x32, the red half lands on
        // top and the blue half at the bottom.
        Bitmap turned = written("rotate", from + ",\"angle\":90}", out("turned.jpg"));
        assertSize(16, 32, turned);
        assertColor(Color.RED, turned, 8, 4);
        assertColor(Color.BLUE, turned, 8, 28);
        // no angle: no turn, the picture is written as it was
        assertColor(Color.BLUE, written("rotate", from + "}", out("same.jpg")), 24, 8);
    }

    @Test
    public void compressLevelSetsTheJpegQuality() throws Exception {
        page = Page.start("http://localhost/", true);
        String from = "{\"from\":\"" + picture("in.png", Bitmap.CompressFormat.PNG) + "\",\"level\":";
        // level is a fraction: 0.05 gives a low JPEG quality and 1 the highest. Both outputs keep
        // the 32x16 size, and the low one must be the smaller file.
        Bitmap low = written("compress", from + "0.05}", out("low.jpg"));
        Bitmap high = written("compress", from + "1}", out("high.jpg"));
        assertSize(32, 16, low);
        assertSize(32, 16, high);
        assertColor(Color.BLUE, high, 24, 8);
        assertTrue(new File(out("low.jpg")).length() < new File(out("high.jpg")).length());
    }

    @Test
    public void scaleByRatioOrByWidthAndHeight() throws Exception {
        page = Page.start("http://localhost/", true);
        String from = "{\"from\":\"" + picture("in.png", Bitmap.CompressFormat.PNG) + "\",";
        // A ratio of 0.5 gives 16x8, with red now over x 0 to 7 and blue over 8 to 15, so x 3 and
        // x 12 sample each half.
        Bitmap half = written("scale", from + "\"ratio\":0.5}", out("half.jpg"));
        assertSize(16, 8, half);
        assertColor(Color.RED, half, 3, 4);
        assertColor(Color.BLUE, half, 12, 4);
        // width and height scale apart: the aspect ratio is not kept
        assertSize(8, 32, written("scale", from + "\"width\":8,\"height\":32}", out("tall.jpg")));
        // a width alone leaves the size as it was
        assertSize(32, 16, written("scale", from + "\"width\":8}", out("same.jpg")));
    }

    @Test
    public void drawTextWritesInTheColourAtTheBaseline() throws Exception {
        page = Page.start("http://localhost/", true);
        // 14-pixel white text is drawn from x 0 with its baseline at y 14, the bottom of the text
        // near the picture's lower edge.
        Bitmap text = written("drawText", "{\"from\":\"" + picture("in.png", Bitmap.CompressFormat.PNG)
            + "\",\"text\":\"WW\",\"textSize\":14,\"textColor\":\"#ffffff\",\"x\":0,\"y\":14}", out("text.jpg"));
        assertSize(32, 16, text);
        // Red and blue both have almost no green, so counting strongly green pixels in the left
        // half counts only the white of the text.
        int white = 0;
        for (int x = 0; x < 16; ++x) {
            for (int y = 0; y < 16; ++y) {
                int pixel = text.getPixel(x, y);
                white += Color.green(pixel) > 100 ? 1 : 0;
            }
        }
        assertTrue("white pixels: " + white, white > 10);
        // The two letters at this size must not reach x 28, which stays blue.
        assertColor(Color.BLUE, text, 28, 8);
    }

    @Test
    public void drawImageBlendsTheMarkAtItsSize() throws Exception {
        page = Page.start("http://localhost/", true);
        // A 2x2 green mark is stretched to 12x12 at (2,2), covering x and y 2 to 13.
        Bitmap mark = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        mark.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(out("mark.png"))) {
            mark.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bitmap marked = written("drawImage", "{\"from\":\"" + picture("in.png", Bitmap.CompressFormat.PNG)
            + "\",\"imagePath\":\"" + out("mark.png") + "\",\"alpha\":0.5,\"x\":2,\"y\":2,\"width\":12,\"height\":12}",
            out("marked.jpg"));
        assertSize(32, 16, marked);
        // Green blended at alpha 0.5 over red gives about half of each, (128,127,0). Row 15 lies
        // below the mark and x 24 lies right of it, so those pixels keep their colours.
        assertColor(Color.rgb(128, 127, 0), marked, 8, 8);
        assertColor(Color.RED, marked, 8, 15);
        assertColor(Color.BLUE, marked, 24, 8);
    }

    @Test
    public void setExifThenGetIt() throws Exception {
        page = Page.start("http://localhost/", true);
        // a camera's photo: GPS references set
        String photo = picture("photo.jpg", Bitmap.CompressFormat.JPEG);
        // The photo gets GPS reference tags N and E before set writes the coordinates, so the
        // rationals below carry no sign of their own.
        ExifInterface exif = new ExifInterface(photo);
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        // The comment holds a comma and single quotes to check that it is stored as given.
        // Latitude 31/1,12/1,30/1 is 31 + 12/60 + 30/3600 = 31.2083 degrees, and longitude
        // 121/1,28/1,0/1 is 121 + 28/60 = 121.4667.
        JSONObject set = answer(send("set", "{\"from\":\"" + photo + "\",\"comment\":\"Tea at 5, 'ok'\","
            + "\"latitude\":\"31/1,12/1,30/1\",\"longitude\":\"121/1,28/1,0/1\"}"));
        assertEquals(photo, set.getString("data"));
        JSONObject got = answer(send("get", "{\"path\":\"" + photo + "\"}")).getJSONObject("data");
        assertEquals("Tea at 5, 'ok'", got.getString("comment"));
        assertEquals(31.2083, got.getDouble("latitude"), 1e-3);
        assertEquals(121.4667, got.getDouble("longitude"), 1e-3);
        // width and height come back as strings, and length is the file's size in bytes.
        assertEquals("32", got.getString("width"));
        assertEquals("16", got.getString("height"));
        assertEquals(new File(photo).length(), got.getLong("length"));
        // with "to" the picture is written anew, with the comment
        written("set", "{\"from\":\"" + photo + "\",\"comment\":\"copy\"}", out("copy.jpg"));
        assertEquals("copy", answer(send("get", "{\"path\":\"" + out("copy.jpg") + "\"}"))
            .getJSONObject("data").getString("comment"));
    }

    @Test
    public void setDecimalDegreesThenGetThem() throws Exception {
        page = Page.start("http://localhost/", true);
        String photo = picture("photo.jpg", Bitmap.CompressFormat.JPEG);
        // Decimal degrees are accepted as well as rationals. A negative latitude must read back
        // with its sign, as -33.8688.
        answer(send("set", "{\"from\":\"" + photo + "\",\"latitude\":\"-33.8688\",\"longitude\":\"151.2093\"}"));
        JSONObject got = answer(send("get", "{\"path\":\"" + photo + "\"}")).getJSONObject("data");
        assertEquals(-33.8688, got.getDouble("latitude"), 1e-3);
        assertEquals(151.2093, got.getDouble("longitude"), 1e-3);
    }

    @Test
    public void getGivesAnotherToolsCommentAsItIs() throws Exception {
        page = Page.start("http://localhost/", true);
        String photo = picture("photo.jpg", Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(photo);
        // A user comment written by ExifInterface directly, not by set, must be returned unchanged
        // by get.
        exif.setAttribute(ExifInterface.TAG_USER_COMMENT, "Taken by camera");
        exif.saveAttributes();
        assertEquals("Taken by camera", answer(send("get", "{\"path\":\"" + photo + "\"}"))
            .getJSONObject("data").getString("comment"));
    }

    @Test
    public void missingSourceAnswersFileNotFound() throws Exception {
        page = Page.start("http://localhost/", true);
        JSONObject answer = answer(send("rotate", "{\"from\":\"" + out("none.png") + "\",\"angle\":90}"));
        assertEquals(-1, answer.getInt("status"));
        assertEquals("file not found", answer.getString("data"));
    }

    @Test
    public void noImageAnswersDecodeError() throws Exception {
        page = Page.start("http://localhost/", true);
        File text = dir.newFile("note.txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("no picture".getBytes());
        }
        // The text file exists, so the job gets past the file check and fails when decoding it as
        // an image.
        JSONObject answer = answer(send("scale", "{\"from\":\"" + text + "\",\"ratio\":2}"));
        assertEquals(-1, answer.getInt("status"));
        assertEquals("image decode error", answer.getString("data"));
    }

    @Test
    public void refusedPermissionAnswersPermissionDenied() throws Exception {
        // Started with false, unlike every other test here. The rotate job then waits for a
        // permission result, which the test supplies as a denial under request code 17 with no
        // permission names.
        page = Page.start("http://localhost/", false);
        String callback = send("rotate", "{\"from\":\"" + picture("in.png", Bitmap.CompressFormat.PNG) + "\"}");
        ((Model.LifeFragment) page.activity.getFragmentManager().findFragmentByTag(Model.LifeFragment.TAG))
            .onRequestPermissionsResult(17, new String[]{}, new int[]{PackageManager.PERMISSION_DENIED});
        // settle lets the denied job send its answer before answer() waits for the callback.
        page.settle();
        JSONObject answer = answer(callback);
        assertEquals(-1, answer.getInt("status"));
        assertEquals("permission denied", answer.getString("data"));
    }
}
