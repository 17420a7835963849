/*
 * Starts the app under Robolectric and plays a camera app against it: pushes a status over the
 * service's Binder, then unbinds and turns the screen off, printing the status row after each step.
 * Run it with: mvn -q test -Dtest=CameraStatusExample -Dstatus=device_status=power_on,hdr=on
 */
package com.velnenor.cameracommon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.os.Parcel;

import com.velnenor.cameracommon.provider.CameraStatusProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Prints results rather than asserting on them, so it shows what happens to the row instead of
 * checking it.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraStatusExample {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Holds the parsed -Dstatus pairs; its keys also decide which columns printStatus shows.
     */
    private final ContentValues mStatus = new ContentValues();

    @Test
    public void run() throws Exception {
        // Echoes the app's own log lines to the console, between the printed rows.
        ShadowLog.stream = System.out;
        for (String pair : System.getProperty("status",
                "device_status=power_on,camera0_preview_resolution=1920x1080,hdr=on").split(",")) {
            // The limit of 2 keeps any further '=' in the value; a pair with no '=' makes
            // keyValue[1] throw ArrayIndexOutOfBoundsException.
            String[] keyValue = pair.split("=", 2);
            mStatus.put(keyValue[0], keyValue[1]);
        }
        // Without this grant the update is silently ignored and the first print shows defaults.
        shadowOf(mApp).grantPermissions("com.velnenor.permission.CAMERA_STATUS_PROVIDER");
        ServiceController<CameraExtensionService> controller =
                Robolectric.buildService(CameraExtensionService.class).create();
        IBinder binder = controller.get().onBind(new Intent());

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.velnenor.cameracommon.ICameraExtensionService");
        data.writeTypedObject(mStatus, 0);
        // The call has the same shape as send in CameraExtensionServiceTest, but here transact's
        // result is not checked.
        binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
        reply.readException();
        printStatus("After updateCameraStatus");

        controller.unbind();
        printStatus("After unbind");
        // getPendingJob returns null when nothing with this id was scheduled, and the next line
        // would then throw.
        JobInfo job = mApp.getSystemService(JobScheduler.class).getPendingJob(0x448FDDB7);
        System.out.println("Pending job: " + job + " retry_counter=" + job.getExtras().getInt("retry_counter"));

        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The broadcast is only delivered when the main looper runs, so it must be idled before
        // the reset can show.
        ShadowLooper.idleMainLooper();
        printStatus("After screen off");
    }

    /**
     * Reads only the first row, since the provider keeps a single one, and prints just the columns
     * named in mStatus. A key that is not a column makes getColumnIndexOrThrow throw
     * IllegalArgumentException.
     */
    private void printStatus(String title) {
        System.out.println(title + ":");
        try (Cursor cursor = mApp.getContentResolver().query(
                CameraStatusProvider.STATUS_CONTENT_URI, null, null, null, null)) {
            cursor.moveToFirst();
            for (String key : mStatus.keySet()) {
                System.out.println("  " + key + " = " + cursor.getString(cursor.getColumnIndexOrThrow(key)));
            }
        }
    }
}
