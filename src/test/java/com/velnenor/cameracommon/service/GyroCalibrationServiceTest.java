/*
 * Starts GyroCalibrationService's job directly with hand-built JobParameters, on a shadow sensor
 * manager that has one uncalibrated gyroscope. The job works off the test thread, so tests poll
 * for listeners or pending jobs with waitFor. With the screen off, a gyro listener stays
 * registered for 10 s of system clock, or until onStopJob. The job then unregisters and
 * reschedules itself with retry_counter lowered by one. With the screen on it reschedules at once,
 * and at counter 1 it finishes with nothing pending.
 */
package com.velnenor.cameracommon.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PersistableBundle;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GyroCalibrationServiceTest {

    /**
     * Built through Robolectric, so the service's getSystemService returns the same shadowed
     * managers the test inspects.
     */
    private final GyroCalibrationService mService =
            Robolectric.buildService(GyroCalibrationService.class).create().get();
    private final ShadowSensorManager mSensors =
            shadowOf(mService.getSystemService(SensorManager.class));
    private final JobScheduler mScheduler = mService.getSystemService(JobScheduler.class);

    /**
     * Sets the interactive state before onStartJob so the job sees it. The id matches the one
     * CameraExtensionService schedules, and a true return means the work goes on after onStartJob
     * returns.
     */
    private JobParameters start(int retryCounter, boolean screenOn) {
        shadowOf(mService.getSystemService(PowerManager.class)).setIsInteractive(screenOn);
        mSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE_UNCALIBRATED));
        PersistableBundle extras = new PersistableBundle();
        extras.putInt("retry_counter", retryCounter);
        JobParameters params = new JobParameters(null, null, 0x448FDDB7, extras, null, null, 0,
                false, false, false, null, null, null);
        assertTrue(mService.onStartJob(params));
        return params;
    }

    /**
     * Polls up to 500 times at 10 ms, about 5 s, and then asserts, so a condition that never holds
     * fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The counter is expected to drop from the 20 that start is given to 19, with only one pending
     * job.
     */
    private void assertRescheduledWithoutListener() throws InterruptedException {
        waitFor(() -> !mScheduler.getAllPendingJobs().isEmpty());
        assertTrue(mSensors.getListeners().isEmpty());
        List<JobInfo> jobs = mScheduler.getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(19, jobs.get(0).getExtras().getInt("retry_counter"));
    }

    @Test
    public void screenOffKeepsGyroOnFor10sThenReschedules() throws Exception {
        start(20, false);
        waitFor(() -> !mSensors.getListeners().isEmpty());
        // 9900 ms of fake clock is just short of the 10 s window. The real 300 ms sleep gives the
        // worker thread time to notice, so the listener must still be present.
        ShadowSystemClock.advanceBy(Duration.ofMillis(9900));
        Thread.sleep(300);
        assertFalse(mSensors.getListeners().isEmpty());

        // The added 100 ms brings the total to 10000 ms, which ends the wait.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        assertRescheduledWithoutListener();
    }

    @Test
    public void onStopJobEndsTheWaitEarly() throws Exception {
        JobParameters params = start(20, false);
        waitFor(() -> !mSensors.getListeners().isEmpty());

        // Returning false tells the scheduler not to reschedule, but the service still reschedules
        // itself, as the next check shows.
        assertFalse(mService.onStopJob(params));
        assertRescheduledWithoutListener();
    }

    @Test
    public void screenOnRegistersNoListener() throws Exception {
        start(20, true);
        assertRescheduledWithoutListener();
    }

    @Test
    public void lastRetryFinishesTheJob() throws Exception {
        // The screen is on, so there is no 10 s wait. At counter 1 the job finishes and schedules
        // nothing further.
        start(1, true);
        waitFor(() -> shadowOf(mService).getIsJobFinished());
        assertTrue(mScheduler.getAllPendingJobs().isEmpty());
    }
}
