/*
 * Saves one PNG or JPEG image into the shared Pictures/Seer album and reports the outcome to a
 * Cordova callback. Each instance handles one save: prepare validates the arguments, copies the
 * source into a temp file in the cache directory and sniffs its type, and write publishes it only
 * after prepare has returned true. On Android Q and later, write goes through a MediaStore insert.
 * Earlier versions write a file directly and then have the media scanner index it. The static
 * permission helpers report storage-permission state before a save, and every path ends in succeed
 * or fail, which both delete the temp file.
 */
package com.seltavex.seer;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaResourceApi;
import org.json.JSONException;
import org.json.JSONObject;

final class SeerImageAlbum {

    /**
     * Both are checked together. On versions before Q, saving counts as possible only when the
     * manifest declares both and both are granted.
     */
    static final String[] LEGACY_PERMISSIONS = {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final String PERMISSION_PREFS = "seer_album_permission";

    /**
     * A stored flag that lets permissionStatus tell an app that never asked apart from one whose
     * request was refused.
     */
    private static final String REQUESTED = "write_requested";

    private final CordovaResourceApi resources;

    private final Context context;

    private final CallbackContext callback;

    /**
     * The temp copy made by prepare. write reads from it, and cleanup deletes it.
     */
    private File staged;

    private String fileName;

    /**
     * Set from the decoder's sniffed type, not from the source or name, so it is always
     * "image/png" or "image/jpeg" once prepare succeeds.
     */
    private String mimeType;

    SeerImageAlbum(Context context, CordovaResourceApi resources, CallbackContext callback) {
        this.context = context;
        this.resources = resources;
        this.callback = callback;
    }

    static JSONObject permissionStatus(CordovaInterface cordova) throws JSONException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return status("notRequired", true, false, null);
        }
        Context appContext = cordova.getContext();
        Set<String> declared = new HashSet<>();
        try {
            PackageInfo packageInfo = appContext
                .getPackageManager()
                .getPackageInfo(appContext.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (packageInfo.requestedPermissions != null) {
                for (String permission : packageInfo.requestedPermissions) {
                    declared.add(permission);
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        for (String permission : LEGACY_PERMISSIONS) {
            if (!declared.contains(permission)) {
                return status("unavailable", false, false, "MISSING_PERMISSION");
            }
        }
        if (hasLegacyPermissions(cordova)) {
            return status("granted", true, false, null);
        }
        SharedPreferences preferences = appContext.getSharedPreferences(PERMISSION_PREFS, Context.MODE_PRIVATE);
        // With the rationale flag this splits four cases. Never requested and no rationale gives
        // "unknown" while the request stays possible. Requested and no rationale gives "denied"
        // with canRequest false. A rationale shown gives "denied" with canRequest still true.
        boolean requested = preferences.getBoolean(REQUESTED, false);
        boolean unknown = false;
        boolean canRequest = true;
        for (String permission : LEGACY_PERMISSIONS) {
            if (!cordova.hasPermission(permission)) {
                boolean rationale = cordova
                    .getActivity()
                    .shouldShowRequestPermissionRationale(permission);
                if (!requested && !rationale) {
                    unknown = true;
                }
                if (requested && !rationale) {
                    canRequest = false;
                }
            }
        }
        return status(unknown ? "unknown" : "denied", false, canRequest, null);
    }

    static boolean hasLegacyPermissions(CordovaInterface cordova) {
        for (String permission : LEGACY_PERMISSIONS) {
            if (!cordova.hasPermission(permission)) return false;
        }
        return true;
    }

    private static JSONObject status(
        String status,
        boolean canSave,
        boolean canRequest,
        String reason
    ) throws JSONException {
        JSONObject result = new JSONObject()
            .put("status", status)
            .put("canSave", canSave)
            .put("canRequest", canRequest);
        if (reason != null) result.put("reason", reason);
        return result;
    }

    /**
     * Call this when the permission request is launched. Without it, permissionStatus keeps
     * reporting "unknown" instead of detecting a refusal without rationale.
     */
    static void markPermissionRequested(Context context) {
        context
            .getSharedPreferences(PERMISSION_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(REQUESTED, true)
            .apply();
    }

    /**
     * Returns false after already sending the error through fail, so the caller must not call
     * write or report anything else.
     */
    boolean prepare(String source, String requestedName) {
        // Rejects path separators and control characters so the name cannot leave Pictures/Seer,
        // and names made only of dots such as "." or "..". DOTALL lets the dots span line breaks,
        // so a name holding several of them is still searched whole.
        if (source == null || source.isEmpty()
            || requestedName == null
            || requestedName.length() > 120
            || requestedName.matches("(?s).*[\\\\/\\x00-\\x1f].*")
            || requestedName.matches("\\.+")) {
            fail("INVALID_ARGUMENT", "source 或 fileName 无效");
            return false;
        }
        try {
            // The temp file lives in the cache directory under a unique name, so concurrent saves
            // do not clash.
            staged = File.createTempFile("seer-album-", ".tmp", context.getCacheDir());
            try (InputStream input = openSource(source); OutputStream output = new FileOutputStream(staged)) {
                copy(input, output);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the header, so no pixels are allocated. An unreadable file leaves
            // outMimeType null and the sizes non-positive, which the next check rejects.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(staged.getAbsolutePath(), options);
            mimeType = options.outMimeType;
            if (options.outWidth <= 0 || options.outHeight <= 0
                || (!"image/png".equals(mimeType) && !"image/jpeg".equals(mimeType))) {
                fail("INVALID_IMAGE", "文件不是有效的 PNG/JPEG 图片");
                return false;
            }
            // Trims the name and drops one trailing image extension, ignoring case, so that the
            // extension always matches the real content. For example, " Photo.JPEG " for PNG data
            // becomes "Photo.png".
            String name = requestedName.trim().replaceFirst("(?i)\\.(png|jpe?g)$", "");
            // Covers names such as "   " or ".png" that pass validation but trim to nothing.
            if (name.isEmpty()) name = "seer-" + UUID.randomUUID();
            String extension = "image/png".equals(mimeType) ? ".png" : ".jpg";
            fileName = name + extension;
            return true;
        } catch (IllegalArgumentException error) {
            fail("INVALID_SOURCE", error.getMessage());
        } catch (FileNotFoundException error) {
            fail("FILE_NOT_FOUND", "本地图片不存在或不可读取");
        } catch (SecurityException error) {
            fail("PERMISSION_DENIED", "没有读取该本地图片的权限");
        } catch (Exception error) {
            fail("SAVE_FAILED", "读取图片失败：" + error.getMessage());
        }
        return false;
    }

    private InputStream openSource(String source) throws Exception {
        if (source.startsWith("data:")) {
            // A missing comma yields an empty header, which fails the match and is reported as an
            // invalid source instead of an index error.
            int comma = source.indexOf(',');
            String header = comma < 0 ? "" : source.substring(0, comma).toLowerCase(Locale.ROOT);
            // The header is lowercased first, so "DATA:IMAGE/JPG;BASE64" is accepted. The data is
            // still re-checked by decoding in prepare.
            if (!header.matches("data:image/(png|jpe?g);base64")) {
                throw new IllegalArgumentException("仅支持 PNG/JPEG base64 dataURL");
            }
            return new ByteArrayInputStream(Base64.decode(source.substring(comma + 1), Base64.DEFAULT));
        }

        // Bare absolute paths become file URIs. Anything else must already carry a file or content
        // scheme, so http and similar schemes are refused.
        Uri uri = source.startsWith("/") ? Uri.fromFile(new File(source)) : Uri.parse(source);
        if (!"file".equals(uri.getScheme()) && !"content".equals(uri.getScheme())) {
            throw new IllegalArgumentException("仅支持本地文件，不下载远程图片");
        }
        // remapUri gives Cordova the chance to map the URI before it is opened. A missing file
        // surfaces as FileNotFoundException, which prepare reports as FILE_NOT_FOUND.
        return resources.openForRead(resources.remapUri(uri)).inputStream;
    }

    void write() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            writeMediaStore();
        } else {
            writeLegacy();
        }
    }

    private void writeMediaStore() {
        Uri itemUri = null;
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
            values.put(
                MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/Seer"
            );
            // The row stays pending, and hidden from other apps, until its bytes are fully
            // written. It is published by the update below.
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
            itemUri = context.getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (itemUri == null) {
                throw new IOException("无法创建相册记录");
            }
            try (InputStream input = new FileInputStream(staged);
                 OutputStream output = context.getContentResolver().openOutputStream(itemUri)) {
                if (output == null) {
                    throw new IOException("无法打开相册文件");
                }
                copy(input, output);
            }
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            // Anything other than exactly one updated row is treated as a failure, so the catch
            // removes the half-made entry.
            if (context.getContentResolver().update(itemUri, values, null, null) != 1) {
                throw new IOException("无法发布相册记录");
            }
            // Reads back the stored display name so the fileName reported to the caller matches
            // the album entry, not just the requested name.
            try (Cursor cursor = context.getContentResolver().query(
                itemUri, new String[] { MediaStore.Images.Media.DISPLAY_NAME },
                null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    fileName = cursor.getString(0);
                }
            }
            succeed(itemUri);
        } catch (Exception error) {
            // Deletes the inserted row on any later failure, so no pending or empty entry is left
            // behind.
            if (itemUri != null) {
                try { context.getContentResolver().delete(itemUri, null, null); } catch (Exception ignored) {}
            }
            fail(error instanceof SecurityException ? "PERMISSION_DENIED" : "SAVE_FAILED",
                "保存相册失败：" + error.getMessage());
        }
    }

    private void writeLegacy() {
        File target = null;
        try {
            File directory = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Seer");
            // Re-checks isDirectory after mkdirs fails, because the directory may have been
            // created concurrently between the two calls.
            if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
                throw new IOException("无法创建图片目录");
            }
            File preferred = new File(directory, fileName);
            // createNewFile reserves the name atomically and never overwrites an existing picture.
            // If "cat.png" exists, createTempFile produces a name such as "seer-cat-<digits>.png".
            // The "seer-" prefix also keeps the prefix at least three characters long.
            if (preferred.createNewFile()) {
                target = preferred;
            } else {
                // The dot is always present, because prepare always appends ".png" or ".jpg".
                int dot = fileName.lastIndexOf('.');
                target = File.createTempFile("seer-" + fileName.substring(0, dot) + "-",
                    fileName.substring(dot), directory);
            }
            fileName = target.getName();
            try (InputStream input = new FileInputStream(staged);
                 OutputStream output = new FileOutputStream(target)) {
                copy(input, output);
            }
            // A final copy so the callback lambda can capture it, since target is reassigned.
            File saved = target;
            MediaScannerConnection.scanFile(
                context, new String[] { target.getAbsolutePath() }, new String[] { mimeType },
                (path, uri) -> {
                    // The callback runs later, after this method has returned. A file the scanner
                    // could not index is removed, and the failure is reported from here rather
                    // than from the catch below.
                    if (uri == null) {
                        saved.delete();
                        fail("SAVE_FAILED", "图片未被系统相册索引，请重试");
                    } else {
                        succeed(uri);
                    }
                });
        } catch (Exception error) {
            if (target != null) target.delete();
            fail(error instanceof SecurityException ? "PERMISSION_DENIED" : "SAVE_FAILED",
                "保存相册失败：" + error.getMessage());
        }
    }

    /**
     * Does not close either stream. Callers own them through try-with-resources.
     */
    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[65536];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
    }

    /**
     * Cleans up before answering, so the temp file is gone on every path. A JSON error falls back
     * to fail, which deletes again harmlessly.
     */
    private void succeed(Uri uri) {
        cleanup();
        try {
            callback.success(new JSONObject()
                .put("uri", uri.toString())
                .put("fileName", fileName)
                .put("mimeType", mimeType));
        } catch (JSONException error) {
            fail("SAVE_FAILED", error.getMessage());
        }
    }

    void fail(String code, String message) {
        cleanup();
        try {
            callback.error(new JSONObject()
                .put("code", code)
                .put("message", message == null ? code : message));
        } catch (JSONException error) {
            // If even the JSON object cannot be built, the bare code string is sent so the caller
            // still gets an error.
            callback.error(code);
        }
    }

    private void cleanup() {
        if (staged != null) staged.delete();
    }
}
