/*
 * Drives CameraExtensionService through its raw Binder with hand-built parcels and checks the
 * outcome in the status provider row through CameraStatusProviderTest.readStatus. Each test gets a
 * newly created service, bound once in the field initializers with an empty intent. The tests
 * cover the permission gate, null and empty values being ignored, the interface descriptor reply,
 * and the cleanup on unbind that resets the row and schedules the gyro calibration job.
 */
package com.velnenor.cameracommon;

import static com.velnenor.cameracommon.provider.CameraStatusProviderTest.readStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraExtensionServiceTest {

    /**
     * Must equal the interface token the service expects; both send and the INTERFACE_TRANSACTION
     * test depend on it.
     */
    private static final String DESCRIPTOR = "com.velnenor.cameracommon.ICameraExtensionService";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ServiceController<CameraExtensionService> mController =
            Robolectric.buildService(CameraExtensionService.class).create();
    /**
     * The binder comes straight from onBind, so transact runs onTransact in the test thread and
     * results are visible as soon as send returns.
     */
    private final IBinder mBinder = mController.get().onBind(new Intent());

    /**
     * Makes one first-code call: the token, then the values as a typed object, so a null argument
     * is encoded as a marker and reaches the service as null. transact must return true, and
     * readException rethrows anything the service wrote into the reply.
     */
    private void send(ContentValues values) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        data.writeTypedObject(values, 0);
        assertTrue(mBinder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0));
        reply.readException();
    }

    private static ContentValues hdrOn() {
        ContentValues values = new ContentValues();
        values.put("hdr", "on");
        return values;
    }

    @Test
    public void updateCameraStatusWritesTheRow() throws Exception {
        // The app is granted the permission itself because the Binder caller here is the app's own
        // process.
        shadowOf(mApp).grantPermissions("com.velnenor.permission.CAMERA_STATUS_PROVIDER");
        send(hdrOn());
        assertEquals("on", readStatus("hdr"));
    }

    @Test
    public void callerWithoutPermissionNullAndEmptyValuesAreIgnored() throws Exception {
        // Without the grant the call still returns normally, but the row keeps its default "off".
        send(hdrOn());
        assertEquals("off", readStatus("hdr"));

        shadowOf(mApp).grantPermissions("com.velnenor.permission.CAMERA_STATUS_PROVIDER");
        // Null and empty values must neither throw nor change the row.
        send(null);
        send(new ContentValues());
        assertEquals("off", readStatus("hdr"));
    }

    @Test
    public void interfaceTransactionAnswersDescriptor() throws Exception {
        Parcel reply = Parcel.obtain();
        // An empty data parcel is enough; the reply holds only the descriptor string.
        assertTrue(mBinder.transact(IBinder.INTERFACE_TRANSACTION, Parcel.obtain(), reply, 0));
        assertEquals(DESCRIPTOR, reply.readString());
    }

    @Test
    public void unbindResetsRowAndSchedulesGyroCalibration() throws Exception {
        shadowOf(mApp).grantPermissions("com.velnenor.permission.CAMERA_STATUS_PROVIDER");
        send(hdrOn());
        // Unbinding must undo the earlier "on" and leave exactly one pending job.
        mController.unbind();

        assertEquals("off", readStatus("hdr"));
        List<JobInfo> jobs = mApp.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        JobInfo job = jobs.get(0);
        // The job's id, target service, retry_counter of 20, charging and idle requirements, and
        // 10 × 60 × 1000 = 600000 ms minimum delay are also what GyroCalibrationServiceTest and
        // CameraStatusExample assume.
        assertEquals(0x448FDDB7, job.getId());
        assertEquals("com.velnenor.cameracommon.service.GyroCalibrationService", job.getService().getClassName());
        assertEquals(20, job.getExtras().getInt("retry_counter"));
        assertTrue(job.isRequireCharging());
        assertTrue(job.isRequireDeviceIdle());
        assertEquals(10 * 60 * 1000, job.getMinLatencyMillis());
    }
}
