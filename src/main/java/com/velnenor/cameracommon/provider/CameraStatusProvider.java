/*
 * Content provider that keeps camera status in a SQLite database holding one table, "status", with
 * a single row. The table has an autoincrement _id, a global built_in_camera_ids column, and each
 * per-camera column three times: without prefix, with "camera0_" and with "camera1_". The enums
 * produce both the CREATE TABLE text and the default values, so the two always list the same
 * columns. Only query, update and getType do work: update rewrites rows and notifies observers,
 * while insert and delete do nothing. The URI matcher built in the static block decides which URIs
 * reach a table.
 */
package com.velnenor.cameracommon.provider;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.SparseArray;

import com.velnenor.camera.addon.common.CameraLogger;

/**
 * Camera status provider.
 */
public class CameraStatusProvider extends ContentProvider {

    /** Logger tag */
    private static final String TAG = CameraStatusProvider.class.getSimpleName();

    /** Open helper for camera status database. */
    private SQLiteOpenHelper mOpenHelper;
    /**
     * Holds the receiver registered for ACTION_SCREEN_OFF in onCreate.
     */
    private BroadcastReceiver mScreenOffListener;

    /** Content:// style URL. */
    private static final Uri BASE_URI = Uri.parse("content://com.velnenor.camera.status.provider");

    /** URI for accessing the camera status. */
    public static final Uri STATUS_CONTENT_URI = Uri.withAppendedPath(BASE_URI, TableInfo.STATUS.mTableName);

    /**
     * Maps a UriMatcher code to its MIME type; getType looks codes up here, so an unmatched URI
     * yields null.
     */
    private static final SparseArray<String> MIMETYPE_LIST = new SparseArray<String>();
    /**
     * NO_MATCH is returned for URIs that none of the registered patterns fit.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * SQL type names used when the CREATE TABLE statement is built.
     */
    private enum ColumnType {
        TEXT ("TEXT"),
        INTEGER ("INTEGER");

        public final String stringExpression;
        private ColumnType(String expression) {
            this.stringExpression = expression;
        }
    }

    /**
     * Columns that appear once per table, not once per camera prefix.
     */
    private enum GlobalColumn {

        BUILT_IN_CAMERA_IDS ("built_in_camera_ids", "N/A", ColumnType.TEXT),
        ;

        private final String mKey;
        private final String mDefaultValue;
        private final String mType;

        private GlobalColumn(String key, String defaultValue, ColumnType type) {
            mKey = key;
            mDefaultValue = defaultValue;
            mType = type.stringExpression;
        }

        /**
         * Appends the column definitions to the sql statement.
         *
         * @param builder the builder of the sql statement.
         */
        public static void appendColumnDefinition(StringBuilder builder) {
            // Each definition starts with ", " because it follows the _id column already in the
            // statement; BUILT_IN_CAMERA_IDS adds ", built_in_camera_ids TEXT".
            for (GlobalColumn column : values()) {
                builder.append(", " + column.mKey + " " + column.mType);
            }
        }

        /**
         * Puts every global column's default, such as built_in_camera_ids = "N/A".
         */
        public static void putDefaultContentValues(ContentValues values) {
            for (GlobalColumn column : values()) {
                values.put(column.mKey, column.mDefaultValue);
            }
        }
    }

    /**
     * Columns repeated for each prefix; adding a constant here adds three table columns and three
     * default values.
     */
    private enum EachCameraColumn {

        // device status
        DEVICE_STATUS ("device_status", "power_off", ColumnType.TEXT),

        // preview resolution
        PREVIEW_RESOLUTION ("preview_resolution", "0x0", ColumnType.TEXT),

        // picture resolution
        PICTURE_RESOLUTION ("picture_resolution", "0x0", ColumnType.TEXT),

        // video resolution
        VIDEO_RESOLUTION ("video_resolution", "0x0", ColumnType.TEXT),

        // preview max fps
        PREVIEW_MAX_FPS ("preview_max_fps", "0", ColumnType.INTEGER),

        // video recording fps
        VIDEO_RECORDING_FPS ("video_recording_fps", "0", ColumnType.INTEGER),

        // video streaming fps
        VIDEO_STREAMING_FPS ("video_streaming_fps", "0", ColumnType.INTEGER),

        // burst shooting
        BURST_SHOOTING ("burst_shooting", "off", ColumnType.TEXT),

        // face identification
        FACE_IDENTIFICATION ("face_identification", "off", ColumnType.TEXT),

        // face detection
        FACE_DETECTION ("face_detection", "off", ColumnType.TEXT),

        // scene recognition
        SCENE_RECOGNITION ("scene_recognition", "off", ColumnType.TEXT),

        // Object Tracking
        OBJECT_TRACKING ("object_tracking", "off", ColumnType.TEXT),

        // video stabilizer
        VIDEO_STABILIZER ("video_stabilizer", "off", ColumnType.TEXT),

        // photo light
        PHOTO_LIGHT ("photo_light", "off", ColumnType.TEXT),

        // slow motion
        SLOW_MOTION ("slow_motion", "off", ColumnType.TEXT),

        // hdr
        HDR ("hdr", "off", ColumnType.TEXT),

        // bokeh
        BOKEH ("bokeh", "off", ColumnType.TEXT),

        // beauty
        BEAUTY ("beauty", "off", ColumnType.TEXT),

        // dynamic range
        DYNAMIC_RANGE ("dynamic_range", "off", ColumnType.TEXT),

        // Streaming Quality
        STREAMING_QUALITY ("streaming_quality", "mid", ColumnType.TEXT),

        // Camera orientation
        ORIENTATION ("orientation", "portrait", ColumnType.TEXT),

        // Eye detection
        EYE_DETECTION ("eye_detection", "off", ColumnType.TEXT),

        // Hybrid zoom
        HYBRID_ZOOM ("hybrid_zoom", "off", ColumnType.TEXT),
        ;

        private final String mKey;
        private final String mDefaultValue;
        private final String mType;

        private EachCameraColumn(String key, String defaultValue, ColumnType type) {
            mKey = key;
            mDefaultValue = defaultValue;
            mType = type.stringExpression;
        }

        /**
         * Appends the column definitions to the sql statement.
         *
         * @param builder the builder of the sql statement.
         * @param prefix the prefix of each column name.
         */
        public static void appendColumnDefinition(StringBuilder builder, String prefix) {
            for (EachCameraColumn column : values()) {
                // With prefix "camera0_", DEVICE_STATUS becomes ", camera0_device_status TEXT".
                builder.append(", " + prefix + column.mKey + " " + column.mType);
            }
        }

        /**
         * INTEGER columns get string defaults such as "0"; SQLite's column affinity stores them as
         * integers.
         */
        public static void putDefaultContentValues(ContentValues values, String prefix) {
            for (EachCameraColumn column : values()) {
                String columnName = prefix + column.mKey;
                values.put(columnName, column.mDefaultValue);
            }
        }
    }

    /**
     * One constant per table: the table name, its URI path, and the matcher codes for the
     * directory URI and the "/#" single-row URI.
     */
    private enum TableInfo {
        STATUS ("status", "status", 1, 2);

        public final String mTableName;
        public final String mDirPath;
        public final int mDirCode;
        public final String mDirType;
        public final String mItemPath;
        public final int mItemCode;
        public final String mItemType;

        private TableInfo(String tableName, String path, int dirCode, int itemCode) {
            mTableName = tableName;

            mDirPath = path;
            mDirCode = dirCode;
            // The MIME types are fixed strings, not built from the table name.
            mDirType = "vnd.android.cursor.dir/status";

            mItemPath = mDirPath + "/#";
            mItemCode = itemCode;
            mItemType = "vnd.android.cursor.item/status";
        }
    }

    static {
        // Runs once at class load, so the matcher and MIME list are filled before any provider
        // call; STATUS registers "status" as code 1 and "status/#" as code 2.
        for (TableInfo table : TableInfo.values()) {
            // add each table to the matcher
            URI_MATCHER.addURI("com.velnenor.camera.status.provider", table.mDirPath, table.mDirCode);
            URI_MATCHER.addURI("com.velnenor.camera.status.provider", table.mItemPath, table.mItemCode);

            // append each MIME type to the list
            MIMETYPE_LIST.put(table.mDirCode, table.mDirType);
            MIMETYPE_LIST.put(table.mItemCode, table.mItemType);
        }
    }

    @Override
    public boolean onCreate() {
        // The helper opens nothing yet; the database is created or upgraded on the first
        // getReadableDatabase or getWritableDatabase call.
        mOpenHelper = new MyOpenHelper(getContext());

        registerScreenOffListener();
        return true;
    }

    private void registerScreenOffListener() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mScreenOffListener = new ScreenOffListener();
        getContext().registerReceiver(mScreenOffListener, filter);
    }

    /**
     * Resets the status to the defaults when the screen goes off.
     */
    private class ScreenOffListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            update(STATUS_CONTENT_URI, createDefaultContentValues(), null, null);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        // getTableName throws SQLException for any URI other than the directory URI, so "status/5"
        // fails here; the selection alone decides which rows come back.
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        return db.query(getTableName(uri),
                projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rowCount = 0;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        try {
            // Observers are told only when at least one row changed; a constraint failure is
            // logged and 0 is returned, while other exceptions, including the SQLException from
            // getTableName, reach the caller.
            rowCount = db.update(getTableName(uri), values, selection, selectionArgs);
            if (0 < rowCount) {
                onCompleteOperation(uri);
            }
        } catch(SQLiteConstraintException e) {
            CameraLogger.e("Failed to update the record. Message : " + e.getMessage());
        }
        return rowCount;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // NOP
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // NOP
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return MIMETYPE_LIST.get(URI_MATCHER.match(uri));
    }

    /**
     * Gets the table name for specified uri. Only directory uris are accepted.
     *
     * @param uri URI to get the table name.
     * @return table name
     */
    private String getTableName(Uri uri) {
        // Only directory codes are compared, so an item URI matched as code 2 still leaves
        // tableName null and throws.
        String tableName = null;
        int match = URI_MATCHER.match(uri);
        for (TableInfo table : TableInfo.values()) {
            if (match == table.mDirCode) {
                tableName = table.mTableName;
                break;
            }
        }

        if (tableName == null) {
            throw new SQLException("Invalid uri for this content provider. uri:" + uri);
        }
        return tableName;
    }

    private void onCompleteOperation(Uri uri) {
        if (null == uri) {
            return;
        }
        // The null observer means no observer is treated as the source of this change.
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /**
     * A Helper class to manage database creation and version management.
     */
    static class MyOpenHelper extends SQLiteOpenHelper {
        /**
         * Constructor
         *
         * @param context the context.
         */
        public MyOpenHelper(Context context) {
            // Version 7; raising it makes onUpgrade drop and rebuild the table, which is the only
            // way an existing database gets columns newly added to the enums.
            super(context, "camera_status.db", null, 7);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (TableInfo table : TableInfo.values()) {
                // Skips a table already present, so the default row is inserted only together with
                // a new table.
                if (!existTable(db, table.mTableName)) {
                    createCameraStatusTable(db, table.mTableName);
                    insertDefaultRecord(db, table.mTableName);
                }
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any upgrade discards the stored status and leaves a fresh default row, whatever
            // oldVersion was.
            for (TableInfo table : TableInfo.values()) {
                deleteTable(db, table.mTableName);
                createCameraStatusTable(db, table.mTableName);
                insertDefaultRecord(db, table.mTableName);
            }
        }

        private static void createCameraStatusTable(SQLiteDatabase db, String table) {
            StringBuilder sql = new StringBuilder();
            // Builds "CREATE TABLE status (_id INTEGER PRIMARY KEY AUTOINCREMENT,
            // built_in_camera_ids TEXT, device_status TEXT, ..., camera1_hybrid_zoom TEXT);", 71
            // columns in all.
            sql.append("CREATE TABLE " + table + " (");
            sql.append("_id INTEGER PRIMARY KEY AUTOINCREMENT");
            GlobalColumn.appendColumnDefinition(sql);
            EachCameraColumn.appendColumnDefinition(sql, "");
            EachCameraColumn.appendColumnDefinition(sql, "camera0_");
            EachCameraColumn.appendColumnDefinition(sql, "camera1_");
            sql.append(");");
            db.execSQL(sql.toString());
        }

        private static void insertDefaultRecord(SQLiteDatabase db, String table) {
            // The values omit _id, so SQLite assigns it; in a freshly created table the row gets
            // _id 1.
            db.insert(table, null, createDefaultContentValues());
        }

        private static void deleteTable(SQLiteDatabase db, String table) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }

        private static boolean existTable(SQLiteDatabase db, String table) {
            Cursor cursor = null;
            try {
                // Counts matching entries in sqlite_master; the cursor is closed in finally on
                // both return paths.
                cursor = db.rawQuery(
                        "SELECT name FROM sqlite_master "
                                + "WHERE type='table' AND name='" + table + "'", null);
                if (null != cursor && 0 < cursor.getCount()) {
                    return true;
                }
                return false;
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Builds one value per column except _id, 70 in all: the global column plus 23 per-camera
     * columns for each of the three prefixes; CameraExtensionService.onUnbind uses it to reset the
     * row.
     */
    public static ContentValues createDefaultContentValues() {
        ContentValues values = new ContentValues();
        GlobalColumn.putDefaultContentValues(values);
        EachCameraColumn.putDefaultContentValues(values, "");
        EachCameraColumn.putDefaultContentValues(values, "camera0_");
        EachCameraColumn.putDefaultContentValues(values, "camera1_");

        return values;
    }
}
