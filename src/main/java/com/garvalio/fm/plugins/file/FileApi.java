/*
 * Exposes file-system operations as request/response methods on a plugin: existence and type
 * checks, create and delete, text read and write, Base64 encoding of file contents, zip and unzip,
 * copy, move, directory listing and file metadata. Each public method reads its arguments by key
 * from a PluginRequest. It does the work inside an AsyncBlock handed to async together with the
 * response, and reports back through onSuccess or onError. Most methods first call
 * requestPermissions for storage and go on only once the receiver reports a grant; getPackageName,
 * getFilesDir, getStorageDir, exists and base64Decode skip that step. Private helpers at the end
 * do recursive copy and delete, and create a file along with its missing parent directories.
 */
package com.garvalio.fm.plugins.file;

import android.os.Environment;
import android.util.Base64;

import com.garvalio.fm.core.FmLog;
import com.garvalio.fm.core.Permission;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;
import com.garvalio.fm.core.PluginResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;

/**
 * No fields are declared here, so each call works only from its request, its response and the
 * context inherited from PluginBase.
 */
final public class FileApi extends PluginBase {

    @Override
    public String name() {
        return "fm.file";
    }

    // --- info --- //
    public void getPackageName(final PluginResponse response) {
        // Needs no request argument and no permission; the package name comes straight from the
        // Android context.
        async(new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                response.onSuccess(context.getPackageName());
            }
        }, response);
    }

    public void getFilesDir(final PluginResponse response) {
        async(new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                // Absolute path of the app's private internal files directory; resolving it needs
                // no storage permission.
                response.onSuccess(context.getFilesDir().getAbsolutePath());
            }
        }, response);
    }

    public void getStorageDir(final PluginResponse response) {
        async(new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                // Returns the path of the primary shared storage root; only resolving the path
                // happens here, no file under it is opened.
                response.onSuccess(Environment.getExternalStorageDirectory().getAbsolutePath());
            }
        }, response);
    }

    // --- create --- //
    public void exists(final PluginRequest request, final PluginResponse response) {
        async(new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                // Checked without a permission request, unlike isFile and isDirectory below.
                String path = request.getString("path", "");
                response.onSuccess(new File(path).exists());
            }
        }, response);
    }

    public void isFile(final PluginRequest request, final PluginResponse response) {
        // The permission is asked for first, and the async work is scheduled only from inside the
        // receiver, so nothing touches the file until the grant arrives; every storage-gated
        // method below repeats this pattern with the same request code 0x11.
        requestPermissions(Permission.STORAGE, 0x11, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean isGranted) {
                if (!isGranted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }
                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        String path = request.getString("path", "");
                        // isFile is false both for directories and for paths that don't exist, so
                        // false alone doesn't tell which case applies.
                        response.onSuccess(new File(path).isFile());
                    }
                }, response);
            }
        });
    }

    public void isDirectory(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 0x11, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean isGranted) {
                if (!isGranted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }
                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        String path = request.getString("path", "");
                        // Likewise false for regular files and for missing paths.
                        response.onSuccess(new File(path).isDirectory());
                    }
                }, response);
            }
        });
    }

    public void create(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 0x11, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean isGranted) {
                if (!isGranted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }
                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        String path = request.getString("path", "");
                        // createNewFile yields false when the file already exists and true only
                        // when it was newly made; a missing parent directory makes it throw an
                        // IOException, which leaves run through the block's throws clause instead
                        // of becoming a false result.
                        response.onSuccess(new File(path).createNewFile());
                    }
                }, response);
            }
        });
    }

    public void delete(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 0x11, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean isGranted) {
                if (!isGranted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }
                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        String path = request.getString("path", "");
                        // Uses the recursive helper, so a directory is removed with all its
                        // contents; false means some entry could not be deleted, and anything
                        // removed before that point stays removed.
                        response.onSuccess(delete(new File(path)));
                    }
                }, response);

            }
        });
    }

    public void mkdirs(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 0x11, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean isGranted) {
                if (!isGranted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }
                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        String path = request.getString("path", "");
                        // mkdirs creates every missing ancestor, and answers false when the
                        // directory already existed as well as when creation failed.
                        response.onSuccess(new File(path).mkdirs());
                    }
                }, response);
            }
        });
    }

    public void rmdirs(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 0x11, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean isGranted) {
                if (!isGranted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }
                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        String path = request.getString("path", "");
                        // Same effect as delete: the recursive helper removes the directory tree,
                        // or a single file if the path names one.
                        response.onSuccess(delete(new File(path)));
                    }
                }, response);
            }
        });
    }

    public void read(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 0x11, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean isGranted) {
                if (!isGranted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }
                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        String path = request.getString("path", "");
                        File file = new File(path);
                        // A missing file is answered with an error message instead of letting
                        // FileInputStream throw.
                        if (file.exists()) {
                            FileInputStream fis = new FileInputStream(file);
                            byte[] buf = new byte[8192];
                            int len;
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            try {
                                // Copies in 8 KB chunks until read signals end of stream; the
                                // finally block closes the input even if a read throws.
                                while ((len = fis.read(buf)) > 0) {
                                    baos.write(buf, 0, len);
                                }
                            } finally {
                                fis.close();
                            }

                            // The collected bytes are decoded with the platform default charset,
                            // so the result is text; base64Encode returns file contents as Base64
                            // instead.
                            response.onSuccess(baos.toString());
                        } else {
                            response.onError("file not found");
                        }
                    }
                }, response);
            }
        });
    }

    public void write(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 0x11, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean isGranted) {
                if (!isGranted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }
                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        String path = request.getString("path", "");
                        String data = request.getString("data", "");
                        File file = new File(path);
                        File pFile = file.getParentFile();
                        // Missing parent directories are created first so the output stream below
                        // can open the path.
                        if (!pFile.exists()) {
                            pFile.mkdirs();
                        }
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                        // Opening without append mode truncates, so existing content is replaced,
                        // not added to.
                        FileOutputStream fos = new FileOutputStream(file);
                        try {
                            // The string is encoded with the platform default charset.
                            fos.write(data.getBytes());
                        } finally {
                            fos.close();
                        }

                        // Success is sent only after the finally block has closed the stream, so
                        // the bytes have been handed to the file by the time the caller hears
                        // back.
                        response.onSuccess(true);
                    }
                }, response);
            }
        });
    }

    // --- base64 --- //
    public void base64Encode(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 0x11, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean isGranted) {
                if (!isGranted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }
                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        String path = request.getString("path", "");
                        File f = new File(path);
                        // The existence check gives the caller a plain message instead of an
                        // exception from opening a missing path.
                        if (f.exists()) {
                            FileInputStream is = new FileInputStream(f);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // The buffer is sized to the whole file, so one read usually fills it,
                            // and the loop still covers short reads. Example: a 3000-byte file
                            // gets a 3000-byte buffer; a zero-length file gets an empty buffer,
                            // read returns 0, and the loop ends at once with an empty result.
                            byte[] buf = new byte[(int) f.length()];
                            int len;
                            while ((len = is.read(buf)) > 0) {
                                baos.write(buf, 0, len);
                            }
                            is.close();
                            // NO_WRAP keeps the output on one line, with no line breaks inserted.
                            String base64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
                            baos.close();
                            response.onSuccess(base64);
                        } else {
                            response.onError("file not found");
                        }
                    }
                }, response);
            }
        });
    }

    public void base64Decode(final PluginRequest request, final PluginResponse response) {
        // No permission is requested because no file is touched; the decoded bytes become a String
        // through the platform default charset, so this suits text payloads.
        async(new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                String base64 = request.getString("base64", "");
                response.onSuccess(new String(Base64.decode(base64, Base64.NO_WRAP)));
            }
        }, response);
    }

    // --- zip --- //
    public void zip(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 0x11, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean isGranted) {
                if (!isGranted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }
                async(new AsyncBlock() {
                    // Recursively writes one entry per regular file, naming each with the path
                    // built so far. Example: zipping directory docs that holds a.txt and sub/b.txt
                    // yields entries docs/a.txt and docs/sub/b.txt where the separator is '/'.
                    // Directories get no entry of their own, so an empty directory leaves nothing
                    // in the archive.
                    private void zipFile(File inFile, String fileName, ZipOutputStream out) throws IOException {
                        if (!inFile.isDirectory()) {
                            byte[] buf = new byte[8192];
                            int len;
                            FileInputStream in = new FileInputStream(inFile);
                            try {
                                ZipEntry entry = new ZipEntry(fileName);
                                out.putNextEntry(entry);
                                while ((len = in.read(buf)) > 0) {
                                    out.write(buf, 0, len);
                                }
                            } finally {
                                in.close();
                            }
                            // The entry is closed after the input is released, finishing its
                            // compressed data before the next putNextEntry.
                            out.flush();
                            out.closeEntry();

                        } else {
                            File[] files = inFile.listFiles();
                            for (File file : files) {
                                zipFile(file, fileName + File.separator + file.getName(), out);
                            }
                        }

                    }

                    @Override
                    public void run() {
                        // Unlike the other blocks, this run declares no throws and catches
                        // everything itself, so any error goes to onError and the method returns
                        // before onSuccess.
                        boolean isOK = false;
                        try {
                            String to = request.getString("to", "");
                            String from = request.getString("from", "");
                            File fromFile = new File(from);
                            // A missing source ends the call with an error before the target file
                            // is created.
                            if (fromFile.exists()) {
                                String comment = request.getString("comment", "");
                                // Example of the clamp below: level 12 becomes 9
                                // (BEST_COMPRESSION), -3 becomes 0 (NO_COMPRESSION), and an absent
                                // level defaults to 9.
                                int level = request.getInt("level", Deflater.BEST_COMPRESSION); // 0->9
                                if (level < Deflater.NO_COMPRESSION) {
                                    level = Deflater.NO_COMPRESSION;
                                } else if (level > Deflater.BEST_COMPRESSION) {
                                    level = Deflater.BEST_COMPRESSION;
                                }
                                // The target is opened before any entry is written and is
                                // overwritten if it exists; closing the zip stream in the finally
                                // writes the archive's central directory and closes fos as well.
                                FileOutputStream fos = new FileOutputStream(to);
                                ZipOutputStream zos = new ZipOutputStream(fos);
                                try {
                                    zos.setMethod(ZipOutputStream.DEFLATED);
                                    zos.setLevel(level);
                                    zos.setComment(comment);
                                    // The top entry name is the source's own name, not its full
                                    // path, so entries are stored relative to the source's parent
                                    // directory.
                                    zipFile(fromFile, fromFile.getName(), zos);
                                } finally {
                                    zos.close();
                                }
                                // Reached only when close succeeded; any exception jumps to the
                                // catch and skips this.
                                isOK = true;
                            } else {
                                response.onError("file not found");
                                return;
                            }
                        } catch (Throwable tr) {
                            tr.printStackTrace();
                            response.onError(tr);
                            return;
                        }
                        response.onSuccess(isOK);
                    }
                }, response);
            }
        });
    }

    public void unZip(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 0x11, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean isGranted) {
                if (!isGranted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }
                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        boolean isOK = false;
                        String from = request.getString("from", "");
                        String to = request.getString("to", "");
                        File fromFile = new File(from);
                        if (fromFile.exists()) {
                            File toFile = new File(to);
                            // The target directory is made up front so entries are written beneath
                            // an existing folder.
                            if (!toFile.exists()) {
                                toFile.mkdirs();
                            }
                            ZipFile zipFile = new ZipFile(fromFile);
                            Enumeration<? extends ZipEntry> entries = zipFile.entries();
                            while (entries.hasMoreElements()) {
                                ZipEntry entry = entries.nextElement();
                                InputStream in = zipFile.getInputStream(entry);
                                // Entry names are appended to the raw to string, so separators and
                                // any .. segments in the name carry into the path until
                                // canonicalization resolves them.
                                String outName = to + File.separator + entry.getName();
                                File out = new File(outName);
                                // skip entries that would land outside the target directory
                                if (!out.getCanonicalPath().startsWith(toFile.getCanonicalPath() + File.separator)) {
                                    // Example: with to /sdcard/out, an entry ../x.txt resolves to
                                    // /sdcard/x.txt, which lacks the /sdcard/out/ prefix and is
                                    // skipped; the trailing separator in the prefix also rejects a
                                    // sibling such as /sdcard/outside/y.txt.
                                    in.close();
                                    continue;
                                }
                                // Directory entries only create the folder; a file entry listed
                                // before its directory still works, because createFile makes
                                // missing parents.
                                if (entry.isDirectory()) {
                                    out.mkdirs();
                                    continue;
                                }
                                // createFile prepares parents and an empty file; the stream then
                                // overwrites any existing file of the same name.
                                createFile(out);
                                FileOutputStream fos = new FileOutputStream(out);
                                byte[] buf = new byte[8192];
                                int len;
                                while ((len = in.read(buf)) > 0) {
                                    fos.write(buf, 0, len);
                                }
                                fos.close();
                                in.close();
                            }
                            // isOK turns true only after every entry has been processed and the
                            // archive closed; an exception from any entry leaves run through its
                            // throws clause instead.
                            zipFile.close();
                            isOK = true;
                        } else {
                            response.onError("file not found");
                            return;
                        }
                        response.onSuccess(isOK);
                    }
                }, response);
            }
        });
    }


    // --- operate --- //
    public void move(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 0x11, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean isGranted) {
                if (!isGranted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }
                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        boolean isOK = false;
                        String from = request.getString("from", "");
                        String to = request.getString("to", "");
                        File fromFile = new File(from);
                        if (fromFile.exists()) {
                            File toFile = new File(to);
                            // Destination handling matches copy: a trailing / means a directory to
                            // place the source in, otherwise the exact target path.
                            if (to.endsWith("/")) {
                                toFile.mkdirs();
                            } else {
                                createFile(toFile);
                            }
                            copy(fromFile, toFile);
                            isOK = true;

                            // The source is deleted only after copy has returned, so an exception
                            // during copying leaves the source in place.
                            delete(fromFile);
                        } else {
                            response.onError("file not found");
                            return;
                        }
                        response.onSuccess(isOK);
                    }
                }, response);
            }
        });
    }

    public void copy(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 0x11, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean isGranted) {
                if (!isGranted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }
                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        boolean isOK = false;
                        String from = request.getString("from", "");
                        String to = request.getString("to", "");
                        File fromFile = new File(from);
                        if (fromFile.exists()) {
                            File toFile = new File(to);
                            // A to path ending in / is treated as a destination directory and
                            // created; otherwise it names the target file, which createFile
                            // prepares along with its parents. Example: from /a/b.txt to /c/
                            // writes /c/b.txt, while to /c/d.txt writes /c/d.txt.
                            if (to.endsWith("/")) {
                                toFile.mkdirs();
                            } else {
                                createFile(toFile);
                            }
                            copy(fromFile, toFile);
                            isOK = true;
                        } else {
                            response.onError("file not found");
                            return;
                        }
                        response.onSuccess(isOK);
                    }
                }, response);
            }
        });
    }

    // --- info --- //
    public void list(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 0x11, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean isGranted) {
                if (!isGranted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }
                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        String path = request.getString("path", "");
                        File f = new File(path);
                        // A path that exists but is a regular file gets the same "file not found"
                        // message as a missing path.
                        if (f.exists() && f.isDirectory()) {
                            JSONArray jsonArray = new JSONArray();
                            File[] files = f.listFiles();
                            for (File file : files) {
                                // Each item is the child's File string, with a trailing separator
                                // on directories, e.g. /sdcard/Music/, so the caller can tell the
                                // two apart without another call; listFiles gives no guaranteed
                                // order.
                                jsonArray.put(file.isDirectory() ? (file.toString() + File.separator) : file.toString());
                            }
                            response.onSuccess(jsonArray);
                        } else {
                            response.onError("file not found");
                        }
                    }
                }, response);
            }
        });
    }

    public void info(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 0x11, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean isGranted) {
                if (!isGranted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }
                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        String path = request.getString("path", "");
                        File f = new File(path);
                        if (f.exists()) {
                            // Names and values are parallel arrays: position i of one pairs with
                            // position i of the other, so a new field must go into both at the
                            // same index. length is in bytes and lastModified is milliseconds
                            // since the epoch.
                            response.onSuccess(getJSONObject(
                                    new String[]{"name", "path", "length", "isDirectory", "isFile", "lastModified"},
                                    new Object[]{f.getName(), f.getAbsolutePath(), f.length(), f.isDirectory(), f.isFile(), f.lastModified()}
                            ));
                        } else {
                            response.onError("file not found");
                        }
                    }
                }, response);
            }
        });
    }

    /**
     * Creates the chain of missing parent directories; the result of mkdirs is not checked, so a
     * failure shows up later, when the file itself is created or opened.
     */
    private void mkParentFile(File file) {
        File pFile = file.getParentFile();
        if (!pFile.exists()) {
            pFile.mkdirs();
        }
    }

    /**
     * Recursively copies a file or directory tree; a missing source does nothing. Files are copied
     * byte for byte in 8 KB chunks, and when the destination is an existing directory the file
     * lands inside it under its own name.
     */
    private void copy(File fromFile, File toFile) throws IOException {
        if (fromFile.exists()) {
            if (!fromFile.isDirectory()) {
                if (toFile.isDirectory()) {
                    toFile = new File(toFile, fromFile.getName());
                }
                // try-with-resources closes both streams, the output first, even when a read or
                // write throws.
                try (FileInputStream fis = new FileInputStream(fromFile);
                     FileOutputStream fos = new FileOutputStream(toFile)) {
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = fis.read(buf)) > 0) {
                        fos.write(buf, 0, len);
                    }
                }
            } else {
                // For a directory, the destination directory is created and each child is copied
                // to a same-named path beneath it, recursing into subdirectories.
                toFile.mkdirs();
                File[] files = fromFile.listFiles();
                for (File file : files) {
                    copy(file, new File(toFile, file.getName()));
                }
            }
        }
    }

    /**
     * Depth-first removal: children go before their directory, because File.delete refuses a
     * non-empty directory. The first child that fails stops the walk and returns false, leaving
     * the directory and any unvisited siblings in place.
     */
    private boolean delete(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File f : files) {
                boolean isOK = delete(f);
                if (!isOK) {
                    return false;
                }
            }
        }
        return file.delete();
    }

    /**
     * Accepts null and does nothing for an existing path; otherwise it creates the parents and an
     * empty file. An IOException is swallowed, so the caller carries on, and a later open of the
     * same path raises its own error if the file is still unusable.
     */
    private void createFile(File file) {
        if (file != null && !file.exists()) {
            try {
                mkParentFile(file);
                file.createNewFile();
            } catch (IOException e) {
            }
        }
    }
}
