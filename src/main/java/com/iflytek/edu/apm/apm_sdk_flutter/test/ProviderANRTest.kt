/*
 * A content provider whose insert blocks the calling thread for 100 seconds, so a process
 * inserting through it stalls long enough for an ANR. onCreate succeeds, and every other operation
 * returns null or 0 without doing anything.
 */
package com.iflytek.edu.apm.apm_sdk_flutter.test

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

class ProviderANRTest : ContentProvider() {
    override fun onCreate(): Boolean {
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        try {
            // Blocks the calling thread for 100 seconds to provoke an ANR.
            Thread.sleep((100 * 1000).toLong())
        } catch (e: InterruptedException) {
            // An interrupted sleep only prints the trace and still returns null.
            e.printStackTrace()
        }
        return null
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }
}
