/*
 * Stand-in for the external log-service app's provider (authority
 * "com.iflytek.edu.apm.hd.service.LogService", path "storage"): it tells the SDK that the service
 * app is installed, as EDUUploadHelper.isServiceExist reads it (first row "true", then the version
 * code and name). A test or host registers it under Robolectric.
 */
package com.iflytek.edu.apm.hd.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class LogServiceProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!"/storage".equals(uri.getPath())) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
        cursor.addRow(new Object[]{"true"});
        cursor.addRow(new Object[]{1});
        cursor.addRow(new Object[]{"1.0"});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
