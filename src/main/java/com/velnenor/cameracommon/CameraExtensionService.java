/*
 * Bound service that lets other components push camera status into CameraStatusProvider over
 * Binder. onBind always returns the same CameraExtensionServiceImpl instance. Its
 * updateCameraStatus rejects null values and callers without the permission, then writes the
 * values to the status URI through the content resolver. When clients unbind, onUnbind passes the
 * provider's default values through that same method and then schedules GyroCalibrationService.
 * Failures are only logged, and only when debug output is on.
 */
package com.velnenor.cameracommon;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;

import com.velnenor.camera.addon.common.CameraLogger2;
import com.velnenor.cameracommon.provider.CameraStatusProvider;
import com.velnenor.cameracommon.service.GyroCalibrationService;

/**
 * Service for delivering camera status.
 */
public class CameraExtensionService extends Service {

    private static final CameraLogger2 sLog = CameraLogger2.create(CameraExtensionService.class);
    private CameraExtensionServiceImpl mCameraExtensionServiceImpl = new CameraExtensionServiceImpl();

    @Override
    public IBinder onBind(Intent intent) {
        if (sLog.debug) {
            sLog.d("onBind()");
        }
        return mCameraExtensionServiceImpl;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (sLog.debug) {
            sLog.d("onUnbind schedule GyroCalibrationService");
        }

        try {
            mCameraExtensionServiceImpl.updateCameraStatus(CameraStatusProvider.createDefaultContentValues());
        } catch (RemoteException e) {
            if (sLog.debug) {
                sLog.e("Fail to update the camera status.", e);
            }
        }

        GyroCalibrationService.schedule(this);
        // Returning false means onRebind will not be called when a client binds again.
        return false;
    }

    /**
     * Service implementation.
     */
    public class CameraExtensionServiceImpl extends ICameraExtensionService.Stub {

        @Override
        public void updateCameraStatus(ContentValues values) throws RemoteException {
            if (sLog.debug) {
                sLog.d("updateCameraStatus() values = " + values);
            }
            if (values == null) {
                if (sLog.debug) {
                    sLog.e("Recieved intent has no ContentValues.");
                }
                return;
            }

            // The check uses the Binder caller's identity, or this app's own outside a Binder call
            // (onUnbind); a caller lacking this permission is ignored silently apart from a debug log.
            if (CameraExtensionService.this.checkCallingOrSelfPermission("com.velnenor.permission.CAMERA_STATUS_PROVIDER") != PackageManager.PERMISSION_GRANTED) {
                if (sLog.debug) {
                    sLog.e("Requires CAMERA_STATUS_PROVIDER permission.");
                }
                return;
            }
            try {
                // No selection is passed, so every row of the status table takes the given
                // columns; the provider keeps a single default row.
                int updateCount = CameraExtensionService.this.getContentResolver().update(CameraStatusProvider.STATUS_CONTENT_URI, values, null,
                        null);
                // Zero updated rows is only logged; nothing is reported back to the caller.
                if (updateCount == 0) {
                    if (sLog.debug) {
                        sLog.d("Fail to update the camera status.");
                    }
                }
                if (sLog.debug) {
                    sLog.d("### ### ### update complete");
                }
            } catch (IllegalArgumentException e) {
                if (sLog.debug) {
                    sLog.e("Fail to update the camera status.", e);
                }
            } catch (SecurityException e) {
                if (sLog.debug) {
                    sLog.e("Fail to update the camera status.", e);
                }
            }
            if (sLog.debug) {
                sLog.d("updateIntoProvider complete");
            }
        }
    }
}
