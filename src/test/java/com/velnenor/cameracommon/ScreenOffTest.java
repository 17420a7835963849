package com.velnenor.cameracommon;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import com.velnenor.cameracommon.provider.CameraStatusProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreenOffTest {

    @Test
    public void screenOffResetsStatus() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("device_status", "power_on");
        assertEquals(1, resolver.update(CameraStatusProvider.STATUS_CONTENT_URI, values, null, null));

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();

        try (Cursor cursor = resolver.query(CameraStatusProvider.STATUS_CONTENT_URI, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("power_off", cursor.getString(cursor.getColumnIndexOrThrow("device_status")));
        }
    }
}
