/*
 * Resolves a Uri to a local file path according to its scheme. File and scheme-less Uris return
 * their path directly, while content Uris are resolved per document provider or by querying the
 * MediaStore data column. getFilePath picks the route, and queryDataColumn runs a one-column query
 * and closes its cursor. Every content result then passes through existing, so only a non-empty
 * path to an existing file comes back.
 */
package com.lorsavio.lib.tool.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;

/**
 * Turns a Uri handed back by a system picker into a file path the app can open.
 */
public class UriUtil {

    /**
     * The file path behind uri: a file Uri's own path; for a content Uri the path the provider
     * records (external-storage and download documents, media documents and media Uris). Null
     * when the Uri maps to no readable file.
     */
    public static String getFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // A null scheme is handled like a file Uri, so a bare path parsed as a Uri comes back as
        // its path without an existence check.
        if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(scheme)) {
            return null;
        }
        // The shape of a document id depends on the provider authority, and an unknown authority
        // gives null instead of reaching the plain query below.
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                // "primary:Download/a.pdf"
                String[] split = docId.split(":", 2);
                // The split limit of 2 keeps later colons inside the path, and only the primary
                // volume maps to external storage; "primary:Download/a.pdf" becomes the storage
                // directory plus "Download/a.pdf".
                if (split.length == 2 && "primary".equalsIgnoreCase(split[0])) {
                    return existing(new File(Environment.getExternalStorageDirectory(), split[1]).getPath());
                }
                return null;
            }
            if ("com.android.providers.downloads.documents".equals(authority)) {
                // A "raw:" id already holds an absolute path after its four-character prefix.
                if (docId.startsWith("raw:")) {
                    return existing(docId.substring(4));
                }
                // Any other id must be a numeric download id, and a non-numeric one makes
                // parseLong throw, which yields null.
                try {
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    return existing(queryDataColumn(context, contentUri, null, null));
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            if ("com.android.providers.media.documents".equals(authority)) {
                // "image:1234"
                String[] split = docId.split(":", 2);
                // An id without a colon has no type and row id to look up.
                if (split.length != 2) {
                    return null;
                }
                Uri contentUri;
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    // Types other than image, video and audio are looked up in the external files
                    // table.
                    contentUri = MediaStore.Files.getContentUri("external");
                }
                // The text after the colon is bound as the _id argument, so "image:1234" reads the
                // image row whose _id is 1234.
                return existing(queryDataColumn(context, contentUri, "_id=?", new String[]{split[1]}));
            }
            return null;
        }
        // Other content Uris, such as media Uris, are queried directly.
        return existing(queryDataColumn(context, uri, null, null));
    }

    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                    selection, selectionArgs, null);
            // Only the first row is read, and a missing data column (index -1) falls through to
            // null.
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            // Any exception from the query is printed and turns into a null result.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private static String existing(String path) {
        // A null or empty path, or one naming nothing on disk, gives null.
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return null;
        }
        return path;
    }
}
