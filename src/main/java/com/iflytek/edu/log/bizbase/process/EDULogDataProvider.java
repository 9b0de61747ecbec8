/*
 * Serves SP values to other processes. onCreate lets EDULogSPHelper register the URI in the
 * matcher, and query and insert then route matched requests to that helper's getSp and setSP. An
 * unmatched URI gets null from both methods. delete and update do nothing and report 0 rows.
 */
package com.iflytek.edu.log.bizbase.process;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * 跨进程 SP 的 ContentProvider，authority 为 "&lt;包名&gt;.EDULogDataProvider"，路径 spData。
 * insert 读 SP_KEY / SP_VAL 写入；query 的 projection 为 [类型名, 默认值文本]，selection 为 key，
 * 返回一行一列的值。供 EDUProcessSyncManager 调用。
 */
public class EDULogDataProvider extends ContentProvider {
    private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private final EDULogSPHelper mSPHelper = new EDULogSPHelper();

    @Override
    public boolean onCreate() {
        // Registration must happen here, before any query or insert; without it match returns
        // NO_MATCH and every request gets null.
        mSPHelper.addUriMatcher(getContext(), mUriMatcher);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (mUriMatcher.match(uri) != DataSource.SP.val || projection == null || projection.length < 2) {
            return null;
        }
        // The arguments are reordered for the helper: selection becomes the key, projection[1] the
        // default text and projection[0] the type name.
        Object value = mSPHelper.getSp(getContext(), selection, projection[1], projection[0]);
        // One column and one row, so a caller reads column 0 of the first row.
        MatrixCursor cursor = new MatrixCursor(new String[]{"SP_VAL"}, 1);
        cursor.addRow(new Object[]{value});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (mUriMatcher.match(uri) != DataSource.SP.val || values == null) {
            return null;
        }
        mSPHelper.setSP(getContext(), values.getAsString("SP_KEY"), values.get("SP_VAL"));
        // Returning the request URI itself marks the insert as done.
        return uri;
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
