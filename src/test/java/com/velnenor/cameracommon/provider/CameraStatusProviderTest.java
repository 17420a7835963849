/*
 * Exercises CameraStatusProvider through the application's ContentResolver. The provider always
 * returns a single row of defaults, update rewrites that row and notifies observers, and a
 * screen-off broadcast resets it. Item and unknown URIs are rejected, getType answers dir and item
 * types, insert and delete do nothing, and an older database file is rebuilt. readStatus is public
 * and static so the service test can reuse it.
 */
package com.velnenor.cameracommon.provider;

import static com.velnenor.cameracommon.provider.CameraStatusProvider.STATUS_CONTENT_URI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class CameraStatusProviderTest {

    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    /** Reads one column of the single status row through the content resolver. */
    public static String readStatus(String column) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(STATUS_CONTENT_URI, null, null, null, null)) {
            // Every caller of readStatus also re-checks the single-row rule, and an unknown column
            // name throws IllegalArgumentException.
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndexOrThrow(column));
        }
    }

    @Test
    public void queryGivesOneDefaultRow() {
        try (Cursor cursor = mResolver.query(STATUS_CONTENT_URI, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            // The count of 71 includes _id, so adding or removing a column breaks this line.
            assertEquals(71, cursor.getColumnCount());
        }
        // _id comes back as the text "1" because getString converts the integer column.
        assertEquals("1", readStatus("_id"));
        assertEquals("N/A", readStatus("built_in_camera_ids"));
        assertEquals("power_off", readStatus("device_status"));
        assertEquals("0x0", readStatus("camera0_preview_resolution"));
        assertEquals("mid", readStatus("camera1_streaming_quality"));
    }

    @Test
    public void updateRewritesRowAndTellsObservers() {
        AtomicBoolean changed = new AtomicBoolean();
        // With a null handler, onChange runs right away in the notifying thread, so the flag can
        // be read after update without idling a looper.
        mResolver.registerContentObserver(STATUS_CONTENT_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed.set(true);
            }
        });
        ContentValues values = new ContentValues();
        values.put("camera0_hdr", "on");

        // 1 is the number of rows changed; there is only the one row, and no selection is given.
        assertEquals(1, mResolver.update(STATUS_CONTENT_URI, values, null, null));
        assertEquals("on", readStatus("camera0_hdr"));
        assertTrue(changed.get());
    }

    @Test
    public void screenOffResetsStatus() {
        ContentValues values = new ContentValues();
        values.put("device_status", "power_on");
        assertEquals(1, mResolver.update(STATUS_CONTENT_URI, values, null, null));

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The reset happens only once the main looper delivers the broadcast.
        ShadowLooper.idleMainLooper();
        assertEquals("power_off", readStatus("device_status"));
    }

    @Test
    public void itemAndUnknownUrisThrow() {
        ContentValues values = new ContentValues();
        values.put("hdr", "on");
        // Both the item URI, which getType does recognize, and an unknown path must throw
        // SQLException on query and on update. The final check shows the rejected updates wrote
        // nothing.
        for (Uri uri : new Uri[] {Uri.withAppendedPath(STATUS_CONTENT_URI, "1"),
                Uri.parse("content://com.velnenor.camera.status.provider/unknown")}) {
            assertThrows(SQLException.class, () -> mResolver.query(uri, null, null, null, null));
            assertThrows(SQLException.class, () -> mResolver.update(uri, values, null, null));
        }
        assertEquals("off", readStatus("hdr"));
    }

    @Test
    public void getTypeGivesDirAndItemTypes() {
        assertEquals("vnd.android.cursor.dir/status", mResolver.getType(STATUS_CONTENT_URI));
        assertEquals("vnd.android.cursor.item/status",
                mResolver.getType(Uri.withAppendedPath(STATUS_CONTENT_URI, "1")));
        // Unlike query and update, getType answers an unknown URI with null rather than throwing.
        assertNull(mResolver.getType(Uri.parse("content://com.velnenor.camera.status.provider/unknown")));
    }

    @Test
    public void insertAndDeleteDoNothing() {
        ContentValues values = new ContentValues();
        values.put("device_status", "power_on");

        // insert returns null and delete returns 0, and neither touches the row.
        assertNull(mResolver.insert(STATUS_CONTENT_URI, values));
        assertEquals(0, mResolver.delete(STATUS_CONTENT_URI, null, null));
        assertEquals("power_off", readStatus("device_status"));
    }

    @Test
    public void olderDatabaseIsRebuiltWithDefaultRow() {
        // Puts a two-column table with two rows, at version 6, at the provider's database path
        // before any query in this test opens it.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("camera_status.db"), null);
        db.execSQL("CREATE TABLE status (_id INTEGER PRIMARY KEY AUTOINCREMENT, device_status TEXT)");
        db.execSQL("INSERT INTO status (device_status) VALUES (?), (?)", new Object[] {"power_on", "power_on"});
        db.setVersion(6);
        db.close();

        // The old table is replaced, not migrated: both power_on rows are gone, readStatus sees
        // one row with _id 1, and a column the old table lacked holds its default.
        assertEquals("power_off", readStatus("device_status"));
        assertEquals("1", readStatus("_id"));
        assertEquals("mid", readStatus("camera1_streaming_quality"));
    }
}
