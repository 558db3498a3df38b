/*
 * Lets other apps open two gzip dump files in this app's private files directory through content
 * URIs under one fixed authority. The static UriMatcher maps each file-name path to a code.
 * openFile turns that code into a File from getFileStreamPath and returns a ParcelFileDescriptor
 * for it. openFile is the only method that serves data; query, insert, update, delete and getType
 * return null or 0. A dump file must already exist when openFile is called, otherwise the call
 * fails.
 */
package com.samsung.android.knox.kpu.agent.policy.model.auditlog;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import app.common.AppLog;

import java.io.File;
import java.io.FileNotFoundException;

public class AuditLogContentProvider extends ContentProvider {
    private static final String TAG = "AuditLogContentProvider";

    public static final String URI_PREFIX = "content://";

    public static final String AUDIT_LOG_AUTHORITY = "com.samsung.android.knox.kpu.ProvisioningContentProvider";
    /**
     * The leading slash lets these names be appended straight after URI_PREFIX plus the authority
     * to form a full URI.
     */
    public static final String AUDIT_LOG_FILE_NAME_DEVICE = "/dump-device.gz";
    public static final String AUDIT_LOG_FILE_NAME_WORK_PROFILE = "/dump-workProfile.gz";

    private static final UriMatcher MATCHER;
    private static final int AUDIT_LOG_CODE_DEVICE = 1;
    private static final int AUDIT_LOG_CODE_WORK_PROFILE = 2;

    static {
        // With NO_MATCH as the root code, any path not registered below matches -1 and falls
        // through to the final throw in openFile.
        MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        MATCHER.addURI(AUDIT_LOG_AUTHORITY, "dump-device.gz", AUDIT_LOG_CODE_DEVICE);
        MATCHER.addURI(AUDIT_LOG_AUTHORITY, "dump-workProfile.gz", AUDIT_LOG_CODE_WORK_PROFILE);
    }

    @Override
    public int delete(Uri uri, String str, String[] sArr) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public boolean onCreate() {
        // Returns true with no setup because the matcher is already built in the static block.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = MATCHER.match(uri);

        // Defaults to read-only. Any mode other than exactly "r", such as "w" or "rw", becomes
        // write-only with create and truncate, so opening for writing empties the existing dump.
        int accessMode = ParcelFileDescriptor.MODE_READ_ONLY;
        File file = null;
        switch (match) {
            case AUDIT_LOG_CODE_DEVICE: {
                file = this.getContext().getFileStreamPath("dump-device.gz");
                if (!TextUtils.equals(mode, "r"))
                    accessMode = ParcelFileDescriptor.MODE_WRITE_ONLY |
                            ParcelFileDescriptor.MODE_CREATE |
                            ParcelFileDescriptor.MODE_TRUNCATE;
                // The existence check runs before open, so a missing dump throws
                // FileNotFoundException carrying the URI path, even in write modes.
                if (file.exists()) {
                    AppLog.info(TAG, "file exists");
                } else {
                    AppLog.info(TAG, "file does not exist!");
                    throw new FileNotFoundException(uri.getPath());
                }

                return ParcelFileDescriptor.open(file, accessMode);
            }
            case AUDIT_LOG_CODE_WORK_PROFILE: {
                file = this.getContext().getFileStreamPath("dump-workProfile.gz");
                if (!TextUtils.equals(mode, "r"))
                    accessMode = ParcelFileDescriptor.MODE_WRITE_ONLY |
                            ParcelFileDescriptor.MODE_CREATE |
                            ParcelFileDescriptor.MODE_TRUNCATE;
                if (file.exists()) {
                    AppLog.info(TAG, "file exists");
                } else {
                    AppLog.info(TAG, "file does not exist!");
                    throw new FileNotFoundException(uri.getPath());
                }

                return ParcelFileDescriptor.open(file, accessMode);
            }
        }

        // Reached by URIs the matcher did not recognise, such as a different file name under the
        // same authority.
        throw new FileNotFoundException(uri.getPath());
    }

    @Override
    public Cursor query(Uri uri, String[] strArr, String str, String[] strArr2, String str2) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String str, String[] strArr) {
        return 0;
    }
}
