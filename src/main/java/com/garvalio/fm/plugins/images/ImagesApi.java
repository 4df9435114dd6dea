/*
 * Runs image jobs on files named in a request: rotating, re-encoding at a chosen quality, scaling,
 * stamping text or a second image, and reading or writing EXIF tags. Each handler first asks for
 * Permission.STORAGE and, only once that is granted, does its file work inside an async block. It
 * answers either with the output path (or a JSON object from get) through response.onSuccess, or
 * with a short error string through response.onError. Pixel output always goes through
 * writeBitmap, which writes JPEG and recycles the bitmap it is given. Unless "to" is supplied, the
 * output path defaults to the source path, so the source file is overwritten. The "comment" tag is
 * stored as Base64 by set and decoded by get.
 */
package com.garvalio.fm.plugins.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.util.Base64;

import com.garvalio.fm.core.FmLog;
import com.garvalio.fm.core.Permission;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;
import com.garvalio.fm.core.PluginResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Image Module
 */
public final class ImagesApi extends PluginBase {

    @Override
    public String name() {
        return "fm.images";
    }

    /**
     * 图片旋转
     * [request]参数说明：
     * - from，原图片，包含路径
     * - to，目标图片，包含路径
     * - angle，旋转角度
     */
    private void rotate(final PluginRequest request, final PluginResponse response) {
        // The permission result arrives in a callback. Nothing after the request runs
        // synchronously, so every answer to the caller comes from inside
        // onRequestPermissionsResult.
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean isAllGranted) {
                // On denial the caller gets an error and the async block is never scheduled, so no
                // file is touched.
                if (!isAllGranted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }

                // run() declares Throwable, so decode, I/O and parse exceptions are not caught in
                // this block. The response object travels with the block into async.
                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        // When "to" is absent, the output defaults to this same path, so a
                        // rotation overwrites the source.
                        String path = request.getString("from", "");
                        // A missing source logs and answers an error.
                        if (!exist(path)) {
                            System.err.println("file not found");
                            response.onError("file not found");
                            return;
                        }

                        // decodeFile returns null for a file that exists but is not a decodable
                        // image. That case is separated here from the missing-file error above.
                        Bitmap bitmap = BitmapFactory.decodeFile(path);
                        if (bitmap == null) {
                            response.onError("image decode error");
                            return;
                        }

                        // 产生 Matrix
                        Matrix matrix = new Matrix();
                        // 原图信息
                        int width = bitmap.getWidth();
                        // The turn pivots on the image centre, and createBitmap sizes its result
                        // to the turned bounds. For example, 90 degrees on a 400x300 image yields
                        // a 300x400 bitmap. The default angle of 0 gives an identity matrix.
                        int height = bitmap.getHeight();

                        // 设置旋转，指定旋转角度
                        matrix.setRotate(request.getFloat("angle", 0), width / 2f, height / 2f);

                        // 按照矩阵所描述的变换，将图片转化为目标附图
                        Bitmap dst = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
                        // The source is freed as soon as dst exists, keeping only one full-size
                        // bitmap alive during encoding; with no turn createBitmap gives the source itself.
                        if (dst != bitmap) bitmap.recycle();

                        // 写入目标文件
                        String out = request.getString("to", path);
                        // createFile must succeed before writing. If it fails, the caller gets the
                        // same "image decode error" string as a failed decode.
                        if (dst != null && createFile(out)) {
                            // Written at full quality. writeBitmap recycles dst, which is the
                            // source bitmap itself when no turn was applied.
                            writeBitmap(dst, 100, out);
                            response.onSuccess(out);
                            return;
                        }

                        response.onError("image decode error");
                    }
                }, response);

            }
        });
    }

    /**
     * 图片压缩(质量维度)
     * [request]参数说明：
     * - from，原图片，包含路径
     * - to，目标图片，包含路径
     * - level，压缩品质，JPG格式有效，取值0.0-1.0（可选）
     */
    private void compress(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean isAllGranted) {
                if (!isAllGranted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }

                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        String path = request.getString("from", "");
                        if (!exist(path)) {
                            System.err.println("file not found");
                            response.onError("file not found");
                            return;
                        }

                        Bitmap bitmap = BitmapFactory.decodeFile(path);
                        // The output path is read before the decode result is checked, so a
                        // missing "to" again means writing over the source.
                        String out = request.getString("to", path);
                        if (bitmap != null && createFile(out)) {
                            // "level" is scaled from 0..1 to the 0..100 range Bitmap.compress
                            // takes, truncating. The default 0.75 gives 75, and 0.333 gives 33. A
                            // level above 1 or below 0 falls outside that range, which compress
                            // rejects with IllegalArgumentException.
                            int quality = ((int) (100 * request.getFloat("level", 0.75f)));
                            // The output is JPEG whatever the source format, so a PNG source loses
                            // its alpha channel here.
                            writeBitmap(bitmap, quality, out);
                            response.onSuccess(out);
                        } else {
                            response.onError("image decode error");
                        }
                    }
                }, response);
            }
        });
    }

    /**
     * 图片压缩（尺寸维度）/分辨率压缩
     * [request]参数说明：
     * - from，原图片，包含路径
     * - to，目标图片，包含路径
     * - ratio，缩放尺度
     * - width，压缩后的目标宽度（可选）
     * - height，压缩后的目标高度（可选）
     */
    private void scale(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean isAllGranted) {
                if (!isAllGranted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }

                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        String path = request.getString("from", "");
                        if (!exist(path)) {
                            System.err.println("file not found");
                            response.onError("file not found");
                            return;
                        }

                        Bitmap bitmap = BitmapFactory.decodeFile(path);
                        String out = request.getString("to", path);
                        // The output file is created before any scaling happens, so a later
                        // failure can leave an empty target file behind.
                        if (bitmap == null || !createFile(out)) {
                            response.onError("image decode error");
                            return;
                        }

                        // 产生 Matrix
                        Matrix matrix = new Matrix();
                        // 设置缩放
                        if (request.has("ratio")) {
                            // "ratio" wins whenever it is present, even if width and height are
                            // also given. A ratio of 0.5 halves both sides, so 1600x1200 becomes
                            // 800x600.
                            float ratio = request.getFloat("ratio", 1);
                            matrix.setScale(ratio, ratio);
                        } else if (request.has("width") && request.has("height")) {
                            // Both width and height are needed; if only one is given, the matrix
                            // stays identity and the image is rewritten at its own size. For
                            // example, width 400 on a 1600-wide image gives scaleX 400/1600 =
                            // 0.25. The two factors are independent, so the aspect ratio can
                            // change.
                            float scaleX = request.getInt("width", bitmap.getWidth()) * 1.0f / bitmap.getWidth();
                            float scaleY = request.getInt("height", bitmap.getHeight()) * 1.0f / bitmap.getHeight();
                            matrix.setScale(scaleX, scaleY);
                        }
                        // 按照矩阵所描述的变换，将图片转化为目标附图
                        Bitmap dst = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                        // 回收图片（未缩放时 dst 即原图）
                        if (dst != bitmap) bitmap.recycle();

                        // dst is the source bitmap itself when the matrix is identity. writeBitmap
                        // then recycles that one bitmap after writing.
                        if (dst != null) {
                            writeBitmap(dst, 100, out);
                            response.onSuccess(out);
                        } else {
                            response.onError("image decode error");
                        }
                    }
                }, response);
            }
        });
    }

    /**
     * 图片文字标注
     * [request]参数说明：
     * - from，原图片，包含路径
     * - to，目标图片，包含路径
     * - text，文本内容
     * - textSize，文本尺寸
     * - textColor，文本颜色（形如：#ff0808）
     * - x，文本起始点X坐标（左下角位置）
     * - y，文本起始点Y坐标
     */
    private void drawText(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean isAllGranted) {
                if (!isAllGranted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }

                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        String path = request.getString("from", "");
                        if (!exist(path)) {
                            System.err.println("file not found");
                            response.onError("file not found");
                            return;
                        }

                        Bitmap bitmap = BitmapFactory.decodeFile(path);
                        String out = request.getString("to", path);
                        if (bitmap == null || !createFile(out)) {
                            response.onError("image decode error");
                            return;
                        }

                        // Defaults: empty text, size 16, black, and origin 0,0. Drawing empty text
                        // leaves the image unchanged but still re-encodes it.
                        String text = request.getString("text", "");
                        float textSize = request.getFloat("textSize", 16);
                        String textColor = request.getString("textColor", "#000000");
                        int x = request.getInt("x", 0);
                        int y = request.getInt("y", 0);

                        // 加载原始图片到画布上
                        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                        // The decoded bitmap is immutable and a Canvas can only draw into a
                        // mutable bitmap. So a blank ARGB_8888 copy of the same size is made and
                        // the source is painted into it first.
                        Canvas canvas = new Canvas(newBitmap);
                        canvas.drawBitmap(bitmap, 0, 0, null);

                        // 创建文本画笔
                        Paint textPaint = new Paint();
                        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB". An
                        // unrecognised string throws IllegalArgumentException out of run() after
                        // the target file was already created.
                        textPaint.setColor(Color.parseColor(textColor));
                        textPaint.setTextSize(textSize);
                        // With default alignment, x is the left edge of the text and y is its
                        // baseline, not its top. Descenders therefore fall below y, and y = 0 puts
                        // the text almost entirely above the image.
                        canvas.drawText(text, x, y, textPaint);

                        // 回收图片
                        bitmap.recycle();
                        // 将画布输出到文件
                        writeBitmap(newBitmap, 100, out);
                        // The source was recycled only after its pixels were drawn into newBitmap,
                        // and writeBitmap has recycled newBitmap by this point.
                        response.onSuccess(out);

                    }
                }, response);
            }
        });
    }

    /**
     * 图片叠加
     * [request]参数说明：
     * - from，原图片，包含路径
     * - to，目标图片，包含路径
     * - imagePath，标记图片路径
     * - alpha，透明度，取值0~1
     * - x，图片起始点X坐标（左上角位置）
     * - y，图片起始点Y坐标
     * - width，标注图片宽度（压缩，可选）
     * - height，标注图片高度（压缩，可选）
     */
    private void drawImage(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean isAllGranted) {
                if (!isAllGranted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }

                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        String path = request.getString("from", "");
                        // Both the base image and the mark image must exist on disk before either
                        // one is decoded.
                        String imagePath = request.getString("imagePath", "");
                        if (!exist(path) || !exist(imagePath)) {
                            System.err.println("file not found");
                            response.onError("file not found");
                            return;
                        }

                        Bitmap bitmap = BitmapFactory.decodeFile(path);
                        Bitmap markBitmap = BitmapFactory.decodeFile(imagePath);
                        String out = request.getString("to", path);
                        if (bitmap == null || markBitmap == null || !createFile(out)) {
                            response.onError("image decode error");
                            return;
                        }

                        float alpha = request.getFloat("alpha", 1);
                        int x = request.getInt("x", 0);
                        int y = request.getInt("y", 0);
                        // A width or height left out falls back to the mark's own size on that
                        // axis, so the mark is drawn unscaled at x,y by default.
                        int width = request.getInt("width", markBitmap.getWidth());
                        int height = request.getInt("height", markBitmap.getHeight());

                        // 加载原始图片到画布上
                        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(newBitmap);
                        canvas.drawBitmap(bitmap, 0, 0, null);

                        // 创建图片画笔
                        Paint imagePaint = new Paint();
                        // alpha is mapped from 0..1 to the Paint's 0..255 and truncated. For
                        // example, 0.5 gives 127 and the default 1 gives 255.
                        imagePaint.setAlpha((int) (alpha * 255));
                        // 设置图片位置与尺寸
                        Rect rect = new Rect(x, y, x + width, y + height);
                        // The null source rectangle takes the whole mark, stretched into the
                        // rectangle at x,y sized width by height. With x=10, y=20, width=100 and
                        // height=50, the mark fills 10..110 horizontally and 20..70 vertically,
                        // and anything outside the base image is clipped.
                        canvas.drawBitmap(markBitmap, null, rect, imagePaint);

                        // 回收图片
                        bitmap.recycle();
                        // Both inputs are freed once newBitmap holds the composite, and
                        // writeBitmap frees newBitmap after encoding.
                        markBitmap.recycle();
                        // 将画布输出到文件
                        writeBitmap(newBitmap, 100, out);
                        response.onSuccess(out);

                    }
                }, response);
            }
        });
    }

    /**
     * 获取图片信息
     * [request]参数说明：
     * - path，原图片路径
     *
     * [response]说明： 返回值回调格式
     * - create，时间戳
     * - modify，修改时间，时间戳
     * - length, 文件大小
     * - width，图片宽度
     * - height，图片高度
     * - orientation，图片旋转角度
     * - comment，图片备注
     * - latitude，图片纬度
     * - longitude，图片经度
     */
    private void get(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean isAllGranted) {
                if (!isAllGranted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }

                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        // This handler reads the key "path", unlike the others, which read "from".
                        String path = request.getString("path", "");
                        if (!exist(path)) {
                            System.err.println("file not found");
                            response.onError("file not found");
                            return;
                        }

                        // 文件
                        File file = new File(path);
                        // 读取图片信息
                        ExifInterface exif = new ExifInterface(path);
                        // 创建时间
                        DateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.CHINA);

                        // 经纬度
                        float[] latLong = new float[2];
                        // The EXIF tags are read from the source path without decoding pixels. The
                        // date pattern matches the EXIF DateTime layout and is parsed in the
                        // device's default time zone. getLatLong fills latLong with latitude then
                        // longitude in signed decimal degrees, and returns false when the GPS tags
                        // are absent.
                        boolean hasLatLong = exif.getLatLong(latLong);
                        // 获取拍照时间
                        long createTime = file.lastModified();
                        // The creation time falls back to the file's modification time and is
                        // replaced only when a DateTime tag is present. A tag not in the expected
                        // layout makes parse throw ParseException out of run().
                        if (exif.getAttribute(ExifInterface.TAG_DATETIME) != null)
                            createTime = dateFormat.parse(exif.getAttribute(ExifInterface.TAG_DATETIME)).getTime();

                        String comment = exif.getAttribute(ExifInterface.TAG_USER_COMMENT);
                        comment = comment == null ? "" : comment;
                        // The stored comment is expected to be Base64 text, matching what set()
                        // writes. A comment written by another tool that is not valid Base64 is
                        // given as it is. An absent comment decodes from "" to "".
                        try {
                            // new String and set's getBytes both use the platform default charset,
                            // so text round-trips between set and get on the same device.
                            comment = new String(Base64.decode(comment, Base64.NO_WRAP));
                        } catch (IllegalArgumentException e) {
                            // not written by set()
                        }

                        // The key and value arrays are paired by position, so both must change
                        // together. Width, height and orientation are the raw tag strings, or null
                        // when a tag is missing. Latitude and longitude are null unless getLatLong
                        // succeeded.
                        response.onSuccess(getJSONObject(
                                new String[]{"create", "modify", "length", "width", "height", "orientation", "comment", "latitude", "longitude"},
                                new Object[]{createTime, file.lastModified(), file.length(), exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH),
                                        exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH), exif.getAttribute(ExifInterface.TAG_ORIENTATION), comment,
                                        hasLatLong ? latLong[0] : null, hasLatLong ? latLong[1] : null}));
                    }
                }, response);
            }
        });
    }

    /**
     * 设置图片信息
     * [request]参数说明：
     * - from，原图片，包含路径
     * - to，目标图片，包含路径
     * - orientation，图片旋转角度
     * - comment，图片备注
     * - latitude，图片纬度
     * - longitude，图片经度
     */
    private void set(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean isAllGranted) {
                if (!isAllGranted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }

                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        String path = request.getString("from", "");
                        if (!exist(path)) {
                            System.err.println("file not found");
                            response.onError("file not found");
                            return;
                        }

                        // The image is decoded even when "to" is absent, but it is only used for
                        // the re-encode below.
                        Bitmap bitmap = BitmapFactory.decodeFile(path);
                        String out = request.getString("to", path);
                        // The image is re-encoded only when "to" is given explicitly. Otherwise
                        // the EXIF tags are written in place on the source file.
                        if (request.has("to") && bitmap == null) {
                            response.onError("image decode error");
                            return;
                        }
                        // The re-encode must run before the ExifInterface is opened on out, so the
                        // tags land on the new file. Bitmap.compress carries no tags over from the
                        // source, so the new file's EXIF holds only what is set below. writeBitmap
                        // also recycles the bitmap here.
                        if (request.has("to") && createFile(out))
                            writeBitmap(bitmap, 100, out);

                        String comment = request.getString("comment", "");
                        // Encodes with the platform default charset and no line breaks, the mirror
                        // of the decode in get. An empty comment encodes to an empty string.
                        comment = Base64.encodeToString(comment.getBytes(), Base64.NO_WRAP);

                        // 写入图片信息
                        ExifInterface exif = new ExifInterface(out);
                        // Every tag is overwritten on each call, including with "" when a
                        // parameter is missing, so omitted fields are not preserved. Latitude and
                        // longitude in decimal degrees are converted to the EXIF rational format
                        // with their hemisphere references; any other form goes in as given.
                        exif.setAttribute(ExifInterface.TAG_ORIENTATION, request.getString("orientation", ""));
                        // Both values are parsed before any GPS tag is set, so a bad or missing
                        // longitude sends both coordinates down the fallback path together. For
                        // example, latitude "31.2" with no longitude stores the raw strings "31.2"
                        // and "".
                        exif.setAttribute(ExifInterface.TAG_USER_COMMENT, comment);
                        try {
                            double latitude = Double.parseDouble(request.getString("latitude", ""));
                            double longitude = Double.parseDouble(request.getString("longitude", ""));
                            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, rational(latitude));
                            // rational drops the sign, so the hemisphere is carried only by the
                            // reference tag. For example, -33.9 becomes "S" and 151.2 becomes "E",
                            // while zero counts as north and east.
                            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude < 0 ? "S" : "N");
                            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, rational(longitude));
                            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude < 0 ? "W" : "E");
                        } catch (NumberFormatException e) {
                            // The fallback writes no reference tags, so any existing latitude and
                            // longitude references stay as they were in the file.
                            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, request.getString("latitude", ""));
                            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, request.getString("longitude", ""));
                        }
                        // Nothing reaches the file until this call, which rewrites out in place.
                        // An IOException here propagates out of run() after any re-encode has
                        // already happened.
                        exif.saveAttributes();

                        // The reply is the output path, which is the source path itself when "to"
                        // was absent.
                        response.onSuccess(out);

                    }
                }, response);
            }
        });
    }

    /**
     * Always encodes JPEG regardless of the target file's extension, and recycles the passed
     * bitmap after writing, so callers must not use it afterwards. Returns compress()'s result,
     * which every caller ignores. If compress throws, the stream is still closed.
     */
    private boolean writeBitmap(Bitmap bitmap, int quality, String out) throws IOException {
        // 建立写入流，准备写入文件
        FileOutputStream outputStream = new FileOutputStream(out);
        boolean written;
        try {
            // 写入文件
            written = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
        } finally {
            outputStream.close();
        }
        // 回收图片
        bitmap.recycle();
        // This point is reached only when compress returned normally. An exception from compress
        // or close propagates without the bitmap being recycled here.
        return written;
    }

    /** Decimal degrees as EXIF degrees, minutes and seconds, e.g. 31.2083 as "31/1,12/1,29880/1000". */
    private String rational(double degrees) {
        // The sign is removed because set writes the hemisphere as a separate reference tag.
        degrees = Math.abs(degrees);
        // Whole minutes within the current degree. For 0.5 this gives (int)(30.0) % 60 = 30.
        int minutes = (int) (degrees * 60) % 60;
        // Seconds are kept to thousandths as a numerator over 1000. For example, -0.5 becomes
        // "0/1,30/1,0/1000".
        return (int) degrees + "/1," + minutes + "/1," + Math.round((degrees * 3600 - (int) degrees * 3600 - minutes * 60) * 1000) + "/1000";
    }

    private boolean createFile(String out) throws IOException {
        File f = new File(out);
        // Short-circuit order matters. An existing file passes at once. Otherwise, if mkdirs
        // creates the parent directories, createNewFile is skipped and FileOutputStream creates
        // the file later. createNewFile runs only when the parent already exists.
        return f.exists() || f.getParentFile().mkdirs() || f.createNewFile();
    }

    private boolean exist(String path) {
        // A directory at this path also counts as existing, and the decode that follows then
        // yields null rather than a missing-file error.
        return new File(path).exists();
    }

}
