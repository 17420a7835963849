/*
 * Keeps the uncalibrated gyroscope sensor active for short spells while the device is charging,
 * idle and its screen is off, with JobScheduler deciding when each spell runs. The public schedule
 * call queues the job and stores a retry budget in the job's extras. onStartJob sets a shared idle
 * flag and hands the work to a background thread, and onStopJob clears that flag so the thread's
 * wait loop ends. After each spell the thread either reschedules the job with one fewer retry or
 * reports the job finished.
 */
package com.velnenor.cameracommon.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Performs gyro calibration automatically.
 *
 * Runs while the device is charging, idle and its screen is off.
 */
public class GyroCalibrationService extends JobService {
    private static final ComponentName JOB_NAME = new ComponentName(
            "com.velnenor.cameracommon",
            "com.velnenor.cameracommon.service.GyroCalibrationService");

    /**
     * Written by the job callbacks and read by the worker thread, so it is atomic to keep changes
     * visible across threads; once it is false, the worker's wait loop stops.
     */
    private final AtomicBoolean mIdleTime = new AtomicBoolean(false);

    /**
     * Start scheduling.
     *
     * @param context Application context.
     */
    public static void schedule(Context context) {
        // Starts the retry budget at 20, so the job runs at most 20 times before it is reported
        // finished.
        schedule(context, 20);
    }

    /**
     * Schedule retry if it needed.
     *
     * @param context      Application context.
     * @param retryCounter A number of retry times.
     */
    private synchronized static void schedule(Context context, int retryCounter) {
        PersistableBundle extras = new PersistableBundle();
        extras.putInt("retry_counter", retryCounter);
        // Because the job id is fixed, each schedule call replaces any pending job with that id
        // instead of adding another one.
        JobInfo job = new JobInfo.Builder(0x448FDDB7, JOB_NAME)
                .setRequiresCharging(true)
                .setRequiresDeviceIdle(true)
                .setMinimumLatency(10 * 60 * 1000) // 10 min
                .setExtras(extras)
                .build();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        scheduler.schedule(job);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        mIdleTime.set(true);
        // Returning true below tells the scheduler that the work goes on after this method
        // returns, on the new thread.
        new GyroCalibrationThread(params).start();
        return true; // As we create thread here
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Clearing the flag makes isIdle false, so the worker leaves its loop within about 100 ms,
        // unregisters the listener and then takes the retry step.
        mIdleTime.set(false);
        return false; // As caller thread will finish soon
    }

    private class GyroCalibrationThread extends Thread {
        private final JobParameters mJobParams;
        private final PowerManager mPowerManager;
        private boolean mIsFirstSensorChanged = false;
        private boolean mIsAccuracyChanged = false;
        /**
         * Both callbacks do nothing, so registering this listener only keeps the sensor active.
         */
        private SensorEventListener mSensorEventListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };

        public GyroCalibrationThread(JobParameters jobParams) {
            super("GyroCalibrationThread");
            mJobParams = jobParams;
            mPowerManager =
                    (PowerManager) GyroCalibrationService.this.getSystemService(POWER_SERVICE);
        }

        /**
         * Counts as idle only while the job has not been stopped and the screen is not
         * interactive.
         */
        private boolean isIdle() {
            return (mIdleTime.get()
                    && !mPowerManager.isInteractive());
        }

        @Override
        public void run() {
            // Trigger gyro calibration processing
            if (isIdle()) {
                SensorManager sensorManager = (SensorManager) GyroCalibrationService.this
                        .getSystemService(SENSOR_SERVICE);
                sensorManager.registerListener(mSensorEventListener,
                        sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED),
                        SensorManager.SENSOR_DELAY_FASTEST);

                // Keep the sensor active for up to the timeout while the device stays idle.
                final long timeout = 10000; // 10s
                final long startTime = SystemClock.elapsedRealtime();
                // Polling every 100 ms keeps the sensor on for at most 10 s and turns it off soon
                // after the device leaves idle.
                while (SystemClock.elapsedRealtime() - startTime < timeout && isIdle()) {
                    try {
                        Thread.sleep(100); // Wait on this thread
                    } catch (InterruptedException e) {
                        // Nothing can be done here
                    }
                }

                sensorManager.unregisterListener(mSensorEventListener);
            }

            // Retry if it is needed
            int retryCounter = mJobParams.getExtras().getInt("retry_counter") - 1;
            // Example: the first run reads 20 and reschedules with 19, and the run that reads 1
            // gets 0 here and finishes. If the key is missing, getInt gives 0, which becomes -1
            // and also finishes.
            if (retryCounter <= 0) {
                GyroCalibrationService.this.jobFinished(mJobParams, false);
            } else {
                // Schedules a new job instead of calling jobFinished, and that job again waits at
                // least 10 minutes for charging and idle.
                GyroCalibrationService.schedule(GyroCalibrationService.this, retryCounter);
            }
        }
    }
}
