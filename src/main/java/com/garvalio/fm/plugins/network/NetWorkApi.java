/*
 * Bridges script-side network calls to the xUtils HTTP client under the plugin name "fm.network",
 * handling plain requests, multipart uploads, file downloads, cookie storage and lookup, URL
 * encoding and cancellation. The constructor hooks activity creation to initialise xUtils and
 * start a network status listener, and hooks destruction to stop it. request builds its
 * RequestParams off the calling thread, chooses the HTTP method and a callback, appends any stored
 * cookie JSON as query parameters, then issues the call and files its Cancelable in a map under
 * the response's callback key. The callbacks remove that entry when the request finishes, and
 * cancelRequest looks requests up by the same key. saveCookie and getCookie share one URL
 * reduction so that a value saved for a page is found again for requests under the same host and
 * first path segment.
 */
package com.garvalio.fm.plugins.network;

import com.garvalio.fm.core.ActivityEvent;
import com.garvalio.fm.core.FmLog;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;
import com.garvalio.fm.core.PluginResponse;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.HttpMethod;
import org.xutils.http.RequestParams;
import org.xutils.http.cookie.DbCookieStore;
import org.xutils.x;

public final class NetWorkApi extends PluginBase {
    /**
     * Static, so one status monitor is shared by every instance; its receiver is registered in
     * onCreate and unregistered in onDestroy with the same context.
     */
    private static NetStatus netStatus = new NetStatus();
    /**
     * Keys are the strings from response.getCallback(), which request also returns to the caller
     * as the request key; entries leave the map in the callbacks' onFinished or in cancelRequest.
     */
    private ConcurrentHashMap<String, Callback.Cancelable> requests = new ConcurrentHashMap<String, Callback.Cancelable>();  // 保存当前请求

    //获取应用支持的mime类型
    private static HashMap<String, String> mimeTypes = getMimes();

    public NetWorkApi() {
        // The anonymous ActivityEvent carries lifecycle hooks, so xUtils setup and the status
        // receiver are tied to the activity's create and destroy rather than to plugin
        // construction.
        new ActivityEvent() {
            public void onCreate() {
                super.onCreate();
                // x.http() in request depends on this initialisation, so requests can only be
                // issued after the activity's onCreate has run.
                initSDK();
                // Each connectivity change is forwarded to the script side as a "netStatusChanged"
                // result carrying the integer status.
                netStatus.setNetStatusResult(new NetStatus.NetStatusResult() {
                    public void statusChanged(int status) {
                        onResult("netStatusChanged", status);
                    }
                });
                netStatus.registerReceiver(context);
            }

            public void onDestroy() {
                super.onDestroy();
                // Pairs with the registerReceiver call in onCreate so the receiver is released
                // with the activity.
                netStatus.unRegisterReceiver(context);
            }
        };
    }

    @Override
    public String name() {
        return "fm.network";
    }

    /**
     * Initialises xUtils against the application object and turns off its debug output; called
     * from the activity onCreate hook.
     */
    private void initSDK() {
        x.Ext.init(context.getApplication()); // 初始化xUtils
        x.Ext.setDebug(false);
    }

    /**
     * 网络请求
     *
     * @param request 请求参数
     *                  url  ：请求地址
     *                  method(请求类型)：get post put delete upload download
     *                  data :请求参数，json类型（对象形式{key:value}）
     *                  header:Http Head存储请求数据，json类型{key:value}
     *                  path  :本地文件路径（upload必备参数，download未指定时保存到应用目录）
     *                  fileField:上传key值（upload使用，默认files[]）
     *                  timeout:请求超时时间
     *                  charset : 编码
     *                  useCookie:是否将Cookie添加到Url中默认为true
     * @return 请求key
     */
    private String request(final PluginRequest request, final PluginResponse response) {
        // The whole build-and-send runs in an AsyncBlock, so the key at the end of the method is
        // returned before the HTTP call has been issued.
        async(new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                String url = request.getString("url", "").replaceAll("\\\\", "");
                RequestParams requestParams = new RequestParams(); // 请求参数
                requestParams.setUri(url); // 请求Uri
                // Missing "timeout" or "charset" fall back to whatever defaults a fresh
                // RequestParams already holds.
                requestParams.setConnectTimeout(request.getInt("timeout", requestParams.getConnectTimeout())); //请求连接时间
                requestParams.setCharset(request.getString("charset", requestParams.getCharset()));// 设置返回的字符编码
                // Response caching is disabled and xUtils' own cookie handling is switched off;
                // stored cookies are sent as query parameters further down instead.
                requestParams.setCacheSize(0);//缓存大小为0，不使用缓存
                requestParams.setUseCookie(false); //不使用cookie

                HttpMethod httpMethod = HttpMethod.GET; // 请求方式
                Callback.ProgressCallback<?> callback = null;
                String method = request.getString("method", "get"); // 获取请求方式
                // For every method other than upload, including get and download, a "data" field
                // is sent as a JSON body.
                if (request.has("data") && !method.equals("upload")) {
                    requestParams.setAsJsonContent(true);
                    requestParams.setBodyContent(request.getString("data", ""));
                }
                // Upload: multipart body with the file part, an optional JSON body from "data",
                // sent as POST with a RequestCallBack.
                if (method.equals("upload")) { // 上传文件
                    requestParams.setMultipart(true);// 使用multipart表单
                    callback = new RequestCallBack(response);
                    if (request.has("data")) {
                        requestParams.setAsJsonContent(true);
                        requestParams.setBodyContent(request.getString("data", ""));
                    }
                    String path = request.getString("path", "");
                    // The content type comes from the text after the last dot, e.g.
                    // "dir/photo.jpg" gives "jpg" and "image/jpeg"; a suffix not in the table, or
                    // a path with no dot, gives "application/octet-stream".
                    String suffix = path.contains(".") ? path.substring(path.lastIndexOf(".") + 1) : "";
                    String fileType = mimeTypes.get(suffix);// 获取文件类型
                    if (fileType == null) {
                        fileType = "application/octet-stream";
                    }
                    // Lower-casing applies to the MIME value only, not to the suffix used for the
                    // lookup.
                    fileType = fileType.toLowerCase();
                    // The multipart field name defaults to "files[]" when the request gives none.
                    String fileField = request.getString("fileField", "files[]"); // 获取文件字段
                    requestParams.addBodyParameter(fileField, new File(path), fileType);
                    httpMethod = HttpMethod.POST;

                } else if (method.equals("download")) { // 下载文件
                    // Without a "path", the file is saved in the app's files directory under a
                    // random UUID name, so each such download writes a new file.
                    String path = request.getString("path", new File(context.getFilesDir(), UUID.randomUUID().toString()).toString());
                    requestParams.setMultipart(true);
                    File file = new File(path);
                    requestParams.setSaveFilePath(file.getAbsolutePath());
                    httpMethod = HttpMethod.GET;
                    callback = new DownloadCallBack(response);
                } else if ("post".equals(method)) { // 上传信息
                    httpMethod = HttpMethod.POST;
                    callback = new RequestCallBack(response);
                } else if ("put".equals(method)) { // 上传信息
                    httpMethod = HttpMethod.PUT;
                    callback = new RequestCallBack(response);
                } else if ("delete".equals(method)) { // 删除
                    httpMethod = HttpMethod.DELETE;
                    callback = new RequestCallBack(response);
                } else {
                    callback = new RequestCallBack(response);
                }
                // 日志中不输出cookie参数
                String logUrl = url;
                // Cookie appending is on unless the request sets useCookie to false.
                if (request.getBoolean("useCookie", true)) {
                    // An empty string means no cookie was stored for this URL, and the URL is then
                    // left unchanged.
                    String cookies = getCookie(request);
                    if (cookies.length() > 0) {
                        JSONObject cookie = new JSONObject(cookies);
                        url += url.contains("?") ? "&" : "?";
                        Iterator<String> keys = cookie.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            url += key + "=" + URLEncoder.encode(String.valueOf(cookie.get(key)), "UTF-8") + "&";
                        }
                        // Drops the trailing "&"; with an empty object "{}" it removes the "?" or
                        // "&" just added, so the URL returns to its original form.
                        url = url.substring(0, url.length() - 1);
                        requestParams.setUri(url);
                    }
                }
                FmLog.i("url:" + logUrl);
                // Header values are read as strings and set one by one; a repeated key in later
                // setHeader calls replaces the earlier value.
                if (request.has("header")) { // 判断请求中是否包含请求头
                    JSONObject header = request.getJSONObject("header", new JSONObject());
                    Iterator<?> keys = header.keys();
                    while (keys.hasNext()) {
                        String key = keys.next().toString();
                        requestParams.setHeader(key, header.getString(key));
                    }
                }
                // Every branch above assigns one of the two callback types, so the cast below
                // covers both possibilities.
                Callback.Cancelable cancelable = x.http().request(httpMethod, requestParams, callback);
                // Stored under the same key that is returned to the caller, which cancelRequest
                // later receives as "key".
                requests.put(response.getCallback(), cancelable);
                // The callback gets the Cancelable so progress, success and error reports can pass
                // it back with the response.
                if (callback instanceof RequestCallBack) {
                    ((RequestCallBack) callback).setCancelable(cancelable);
                } else {
                    ((DownloadCallBack) callback).setCancelable(cancelable);
                }
            }
        }, null);
        return response.getCallback();
    }


    /**
     * 设置Cookie
     *
     * @param request 请求参数
     *                  url    ：地址
     *                  其余参数整体作为cookie值保存
     */
    private void saveCookie(final PluginRequest request) {
        // Runs synchronously and returns nothing useful; the cookie is written to xUtils'
        // database-backed cookie store.
        sync(null, new SyncBlock() {
            @Override
            public String run() throws Throwable {
                DbCookieStore cookieStore = DbCookieStore.INSTANCE; //获取cookie保存位置
                String url = request.getString("url", "");

                url = "http://" + url.replaceAll(".*//([^/]*/[^/]*/?).*", "$1");
                // Removing "url" from the request object itself means the remaining fields,
                // serialised as JSON, become the cookie value.
                request.remove("url");
                // The reduced URL is used as the cookie name and the JSON text as its value.
                HttpCookie cookie = new HttpCookie(url, request.toString());
                cookieStore.add(URI.create(url), cookie);
                return "";
            }
        });
    }


    /**
     * 获取Cookie
     *
     * @param request 请求参数
     *                  url    ：地址
     * @return 返回cookie
     */
    private String getCookie(final PluginRequest request) {
        // Returns the value of the last cookie stored under the reduced URL, or an empty string
        // when there is none.
        return sync(null, new SyncBlock() {
            @Override
            public String run() throws Throwable {
                String url = request.getString("url", "");
                String stUrl = "http://" + url.replaceAll(".*//([^/]*/[^/]*/?).*", "$1");
                DbCookieStore cookieStore = DbCookieStore.INSTANCE; //获取cookie保存位置
                List<HttpCookie> cookies = cookieStore.get(URI.create(stUrl));
                String value = "";
                if (!cookies.isEmpty()) {
                    // When several cookies match, the last one in the store's list is used.
                    HttpCookie cookie = cookies.get(cookies.size() - 1);
                    value = cookie.getValue();
                }
                return value;
            }
        });
    }

    /**
     * 对url进行URL编码
     *
     * @param request 请求参数
     *                  url    ：地址
     * @return 编码后的url
     */
    private String encode(final PluginRequest request) {
        return sync(new SyncBlock() {
            @Override
            public String run() throws Throwable {
                String url = request.getString("url", "");
                try {
                    url = URLEncoder.encode(url, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // On an encoding failure the method falls through and returns the URL
                    // unencoded.
                    e.printStackTrace();
                }
                return url;
            }
        }, null);
    }

    /**
     * 取消当前请求
     *
     * @param request 请求参数
     *                  key    ：请求key
     */
    private void cancelRequest(final PluginRequest request) {
        sync(new SyncBlock() {
            @Override
            public String run() throws Throwable {
                // The key is the value request returned; an unknown or empty key finds nothing and
                // the call does nothing.
                String key = request.getString("key", "");
                Callback.Cancelable cancelable = requests.get(key);
                // Only requests not already cancelled are cancelled and removed here; an entry
                // already cancelled stays until its callback's onFinished removes it.
                if (cancelable != null && !cancelable.isCancelled()) {
                    cancelable.cancel();
                    requests.remove(key);
                }
                return "";
            }
        }, null);
    }

    /**
     * Gathers the response text of non-download requests and reports success only once, in
     * onFinished, and only if no error or cancellation happened; errors go out as soon as they
     * occur.
     */
    private class RequestCallBack implements Callback.ProgressCallback<String> {
        private boolean hasError = false;
        private PluginResponse response;
        private Cancelable cancelable;
        private String data;

        RequestCallBack(PluginResponse response) {
            this.response = response;
        }

        public void setCancelable(Cancelable cancelable) {
            this.cancelable = cancelable;
        }

        @Override
        public void onWaiting() {
        }

        @Override
        public void onStarted() {
            // Reset at start so the buffer and error flag describe only this request.
            data = "";
            hasError = false;
        }

        @Override
        public void onLoading(long total, long current, boolean isDownloading) {
            // Progress is sent as {total, current, isLoading}; isLoading is current < total, e.g.
            // 40 of 100 gives true and 100 of 100 gives false.
            response.onProgress(getJSONObject(new String[]{"total", "current", "isLoading"}, new Object[]{
                    total,
                    current,
                    current < total
            }), cancelable);
        }

        @Override
        public void onSuccess(String result) {
            // Appends to the buffer, so the text is delivered in full from onFinished rather than
            // here.
            data += result;
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            // The error message goes out at once; setting hasError stops onFinished from also
            // reporting success.
            response.onError(ex.getMessage(), cancelable);
            hasError = true;
        }

        @Override
        public void onCancelled(Callback.CancelledException cex) {
            // Cancellation only sets the flag: the response gets neither success nor error for a
            // cancelled request.
            hasError = true;
        }

        @Override
        public void onFinished() {
            // Removing the entry here makes a later cancelRequest with this key a no-op.
            requests.remove(response.getCallback());
            if (!hasError) {
                response.onSuccess(data, cancelable);
            }
        }
    }

    /**
     * Download counterpart of RequestCallBack: same progress and error handling, but success
     * carries the absolute path of the saved file.
     */
    private class DownloadCallBack implements Callback.ProgressCallback<File> {
        private boolean hasError = false;
        private PluginResponse response;
        private Cancelable cancelable;
        private String data;

        DownloadCallBack(PluginResponse response) {
            this.response = response;
        }

        public void setCancelable(Cancelable cancelable) {
            this.cancelable = cancelable;
        }

        @Override
        public void onWaiting() {
        }

        @Override
        public void onStarted() {
            // Reset at start so a previous path or error flag does not leak into this download.
            data = "";
            hasError = false;
        }

        @Override
        public void onLoading(long total, long current, boolean isDownloading) {
            // Same {total, current, isLoading} progress payload as RequestCallBack, with isLoading
            // true while current is below total.
            response.onProgress(getJSONObject(new String[]{"total", "current", "isLoading"}, new Object[]{
                    total,
                    current,
                    current < total
            }), cancelable);
        }

        @Override
        public void onSuccess(File result) {
            // Stores the saved file's absolute path; it is reported from onFinished if no error or
            // cancel occurred.
            data = result.getAbsolutePath();
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            // Reported immediately; hasError keeps onFinished from also sending the path as
            // success.
            response.onError(ex.getMessage(), cancelable);
            hasError = true;
        }

        @Override
        public void onCancelled(Callback.CancelledException cex) {
            // A cancelled download sends no success or error to the response.
            hasError = true;
        }

        @Override
        public void onFinished() {
            // Clears the map entry whether or not the download succeeded.
            requests.remove(response.getCallback());
            if (!hasError) {
                response.onSuccess(data, cancelable);
            }
        }
    }


    /**
     * Keys are lower-case suffixes without the dot; a key put twice keeps its last value, and
     * suffixes not listed fall back to "application/octet-stream" in request.
     */
    private static HashMap<String, String> getMimes() {
        HashMap<String, String> mimes = new HashMap<String, String>();
        mimes.put("ez", "application/andrew-inset"); // Andrew Inset files
        mimes.put("hqx", "application/mac-binhex40"); // Macintosh Binhex 4
        mimes.put("cpt", "application/mac-compactpro"); // Macintosh Compactpro
        mimes.put("doc", "application/msword"); // Microsoft Word
        mimes.put("docx", "application/msword"); // Microsoft Word
        mimes.put("bin", "application/octet-stream"); // a binary stream
        mimes.put("dms", "application/octet-stream"); // Self-extracting
        // Amiga
        mimes.put("lha", "application/octet-stream"); // Archive online
        mimes.put("lzh", "application/octet-stream"); // Archive online
        mimes.put("exe", "application/octet-stream"); // Executable
        mimes.put("class", "application/octet-stream"); // Java class file
        mimes.put("so", "application/octet-stream"); // Shared library file
        mimes.put("dll", "application/octet-stream"); // Dynamic linked library
        // file
        mimes.put("oda", "application/oda"); // ODA (CALS Raster) image file
        mimes.put("pdf", "application/pdf"); // PDF文档格式
        mimes.put("ai", "application/postscript"); // Postscript文件
        mimes.put("eps", "application/postscript"); // Postscript文件
        mimes.put("ps", "application/postscript"); // Postscript文件
        mimes.put("smi", "application/smil"); // Synch. Multimedia文件
        mimes.put("smil", "application/smil"); // Synch. Multimedia文件
        mimes.put("mif", "application/vnd.mif"); // Frame Maker文件Interchange
        // Fmt.
        mimes.put("xls", "application/vnd.ms-excel"); // Microsoft Excel
        mimes.put("xlsx", "application/vnd.ms-excel"); // Microsoft Excel
        mimes.put("ppt", "application/vnd.ms-powerpoint"); // Microsoft Powerpoint
        mimes.put("pptx", "application/vnd.ms-powerpoint"); // Microsoft
        // Powerpoint
        mimes.put("wbxml", "application/vnd.wap.wbxml"); // WAP二进制可扩展的标识语言格式
        mimes.put("wmlc", "application/vnd.wap.wmlc"); // WAP无线通信标识语言编译格式
        mimes.put("wmlsc", "application/vnd.wap.wmlscriptc"); // 无线语言脚本编译格式
        mimes.put("bcpio", "application/x-bcpio"); // Binary CPIO 归档 格式
        mimes.put("vcd", "application/x-cdlink"); // Video 压缩 CD文件格式
        mimes.put("pgn", "application/x-chess-pgn"); // Portable Game Notation
        // (国际象棋)
        mimes.put("cpio", "application/x-cpio"); // CPIO Archive 格式
        mimes.put("csh", "application/x-csh"); // csh格式
        mimes.put("dcr", "application/x-director"); // Macromedia Shockwave
        // 电影文档格式
        mimes.put("dir", "application/x-director"); // Macromedia Director
        mimes.put("dxr", "application/x-director"); // Macromedia Launch
        mimes.put("dvi", "application/x-dvi"); // Tex 设备独立 文件
        mimes.put("spl", "application/x-futuresplash"); // Future Splash 电影
        mimes.put("gtar", "application/x-gtar"); // GNU tar归档文件
        mimes.put("hdf", "application/x-hdf"); // HDF数据文件
        mimes.put("js", "application/x-javascript"); // JavaScript源文件
        mimes.put("skp", "application/x-koan"); // Koan 音乐文件
        mimes.put("skd", "application/x-koan"); // Koan 音乐文件
        mimes.put("skt", "application/x-koan"); // Koan 音乐文件
        mimes.put("skm", "application/x-koan"); // Koan 音乐文件
        mimes.put("latex", "application/x-latex"); // Latex 源文件
        mimes.put("nc", "application/x-netcdf"); // Unidata
        mimes.put("cdf", "application/x-netcdf"); // Unidata通用的数据
        mimes.put("sh", "application/x-sh"); // Shell archive文件
        mimes.put("shar", "application/x-shar"); // Shell文件
        mimes.put("swf", "application/x-shockwave-flash"); // Shockwave Flash文件
        mimes.put("sit", "application/x-stuffit"); // Stuffit归档成
        mimes.put("sv4cpio", "application/x-sv4cpio"); // System V 释放3 CPIO档案
        mimes.put("sv4crc", "application/x-sv4crc"); // System V 释放3 CPIO
        // 档案带CRC
        mimes.put("tar", "application/x-tar"); // 4.3BSD tar档案格式
        mimes.put("tcl", "application/x-tcl"); // Tcl 语言文件
        mimes.put("tex", "application/x-tex"); // Tex源文档文件
        mimes.put("texinfo", "application/x-texinfo"); // Texinfo文件
        mimes.put("texi", "application/x-texinfo"); // 同上
        mimes.put("t", "application/x-troff"); // Troff文件
        mimes.put("tr", "application/x-troff"); // 同上
        mimes.put("roff", "application/x-troff"); // 同上
        mimes.put("man", "application/x-troff-man"); // Troff Man文件
        mimes.put("me", "application/x-troff-me"); // Troff Me文件
        mimes.put("ms", "application/x-troff-ms"); // Troff Ms文件
        mimes.put("ustar", "application/x-ustar"); // Ustar（4.3BSD tar格式）
        mimes.put("src", "application/x-wais-source"); // Wais 源文件
        mimes.put("xhtml", "application/xhtml+xml"); // XHTML Files
        mimes.put("xht", "application/xhtml+xml"); // XHTML Files
        mimes.put("zip", "application/zip"); // ZIP files
        mimes.put("au", "audio/basic"); // 音频/.au文件
        mimes.put("snd", "audio/basic"); // 同上
        mimes.put("mid", "audio/midi"); // MIDI音乐文件
        mimes.put("midi", "audio/midi"); // 同上
        mimes.put("kar", "audio/midi"); // 同上
        mimes.put("mpga", "audio/mpeg"); // MPEG音频文件
        mimes.put("mp2", "audio/mp2"); // MPEG2 音频文件
        mimes.put("mp3", "audio/mp3"); // MPEG3 音频文件
        mimes.put("aif", "audio/x-aiff"); // AIFF音频文件
        mimes.put("aiff", "audio/x-aiff"); // 同上
        mimes.put("aifc", "audio/x-aiff"); // 同上
        mimes.put("m3u", "audio/x-mpegurl"); // MP3 URL文件
        mimes.put("ram", "audio/x-pn-realaudio"); // Real音频文件
        mimes.put("rm", "audio/x-pn-realaudio"); // 同上
        mimes.put("rpm", "audio/x-pn-realaudio-plugin"); // RealAudio插件文件
        mimes.put("ra", "audio/x-realaudio"); // Realaudio文件
        mimes.put("wav", "audio/wav"); // 波形音频文件
        mimes.put("pdb", "chemical/x-pdb"); // Brookhaven蛋白数据库文件
        mimes.put("xyz", "chemical/x-xyz"); // XYZ文件
        mimes.put("bmp", "image/bmp"); // Microsoft Windows位图
        mimes.put("gif", "image/gif"); // GIF格式文件
        mimes.put("ief", "image/ief"); // IEF图像文件
        mimes.put("jpeg", "image/jpeg"); // JPEG图像文件
        mimes.put("jpg", "image/jpeg"); // 同上
        mimes.put("jpe", "image/jpeg"); // 同上
        mimes.put("png", "image/png"); // PNG图像文件
        mimes.put("tiff", "image/tiff"); // TIFF图像文件
        mimes.put("tif", "image/tiff"); // 同上
        mimes.put("djvu", "image/vnd.djvu"); // DJVU图像文件
        mimes.put("djv", "image/vnd.djvu"); // 同上
        mimes.put("wbmp", "image/vnd.wap.wbmp"); // WAP位图 WAP的位图格式
        mimes.put("ras", "image/x-cmu-raster"); // CMU图像文件
        mimes.put("pnm", "image/x-portable-anymap"); // 便携式任意图像文件
        mimes.put("pbm", "image/x-portable-bitmap"); // 便携式位图文件
        mimes.put("pgm", "image/x-portable-graymap"); // 便携式灰度图像文件
        mimes.put("ppm", "image/x-portable-pixmap"); // 便携式像素图像文件
        mimes.put("rgb", "image/x-rgb"); // RGB图像文件
        mimes.put("xbm", "image/x-xbitmap"); // X11x位图图像文件
        mimes.put("xpm", "image/x-xpixmap"); // X11x位图图形文件
        mimes.put("xwd", "image/x-xwindowdump"); // X11x窗口抓取文件
        mimes.put("igs", "model/iges"); // IGES图像文件
        mimes.put("iges", "model/iges"); // 同上
        mimes.put("msh", "model/mesh"); // 网格文件
        mimes.put("mesh", "model/mesh"); // 同上
        mimes.put("silo", "model/mesh"); // 同上
        mimes.put("wrl", "model/vrml"); // 虚拟现实造型语言文件
        mimes.put("vrml", "model/vrml"); // 同上
        mimes.put("css", "text/css"); // 层叠样式表
        mimes.put("html", "text/html"); // HTML文件
        mimes.put("htm", "text/html"); // 同上
        mimes.put("asc", "text/plain"); // ASCII文本文件
        mimes.put("txt", "text/plain"); // 同上
        mimes.put("rtx", "text/richtext"); // 富文本文件
        mimes.put("rtf", "text/rtf"); // RTF文本文件
        mimes.put("sgml", "text/sgml"); // SGML文本文件
        mimes.put("sgm", "text/sgml"); // 同上
        mimes.put("tsv", "text/tab-separated-values"); // 制表符分开文本文件
        mimes.put("wml", "text/vnd.wap.wml"); // 无线标识语言文件
        mimes.put("wmls", "text/vnd.wap.wmlscript"); // 无线脚本文件
        mimes.put("etx", "text/x-setext"); // Setext文本文件
        mimes.put("xsl", "text/xml"); // XSL样式表文件
        mimes.put("xml", "text/xml"); // XML文件
        mimes.put("mpeg", "video/mpg"); // MPEG视频文件
        mimes.put("mpg", "video/mpg"); // 同上
        mimes.put("mpe", "video/x-mpeg"); // 同上
        mimes.put("qt", "video/quicktime"); // QuickTime视频文件
        mimes.put("mov", "video/quicktime"); // 同上
        mimes.put("mxu", "video/vnd.mpegurl"); // MPEG URL
        mimes.put("avi", "video/x-msvideo"); // Microsoft Windows Media
        mimes.put("movie", "video/x-sgi-movie"); // SGI电影文件
        mimes.put("ice", "x-conference/x-cooltalk");// 会议格式
        mimes.put("3gp", "video/3gpp");// 3gp 视频文件
        mimes.put("mp4", "video/mp4");// mp4 视频文件
        mimes.put("rp", "image/vnd.rn-realpix");// rp 文件
        mimes.put("qml", "application/octet-stream");// qml 文件
        mimes.put("xmind", "application/octet-stream");// xmind 文件
        return mimes;
    }
}
