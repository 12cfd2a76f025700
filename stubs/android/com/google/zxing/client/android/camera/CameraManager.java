/*
 * Stand-in for the barcode scanner app's camera.CameraManager (the app kept a modified copy of
 * that scanner under com.google.zxing.client.android). Written for this project from its callers.
 */
package com.google.zxing.client.android.camera;

import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * Holds the (old API) camera for the scanner screen: opens it, shows the preview on a surface,
 * hands every preview frame to a callback, and switches the torch.
 */
@SuppressWarnings("deprecation")
public final class CameraManager {

    private static final String TAG = CameraManager.class.getSimpleName();

    private Camera camera;
    private boolean previewing;
    private boolean torch;

    public CameraManager() {
    }

    /**
     * Opens the back camera if it is not open yet and shows its preview on the holder's surface
     * (tried at once; {@link #setPreviewDisplay} may be called again once the surface exists).
     *
     * @throws IOException when there is no camera to open
     */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            Camera opened = Camera.open();
            if (opened == null) {
                throw new IOException("No camera to open");
            }
            camera = opened;
        }
        if (holder != null) {
            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException | RuntimeException e) {
                // The surface may not exist yet: surfaceCreated sets it again.
                Log.d(TAG, "Preview display not set yet: " + e);
            }
        }
        applyTorch();
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    /** The open camera, or null. */
    public synchronized Camera getCamera() {
        return camera;
    }

    /** Shows the preview on this holder's surface (for when the surface was created late). */
    public synchronized void setPreviewDisplay(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        boolean wasPreviewing = previewing;
        try {
            if (wasPreviewing) {
                camera.stopPreview();
            }
            camera.setPreviewDisplay(holder);
            if (wasPreviewing) {
                camera.startPreview();
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Cannot show the preview", e);
        }
    }

    /** Starts the preview; every preview frame (NV21) goes to the callback. */
    public synchronized void startPreview(Camera.PreviewCallback callback) {
        if (camera == null) {
            return;
        }
        camera.setPreviewCallback(callback);
        if (!previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
        previewing = false;
    }

    /** Stops the preview and releases the camera. */
    public synchronized void closeDriver() {
        stopPreview();
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * Switches the torch. Remembered while the camera is closed and applied when it opens.
     */
    public synchronized void setTorch(boolean newSetting) {
        torch = newSetting;
        applyTorch();
    }

    private void applyTorch() {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            String mode = torchMode(parameters.getSupportedFlashModes());
            if (mode == null || mode.equals(parameters.getFlashMode())) {
                return;
            }
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            // No flash on this camera.
            Log.d(TAG, "Cannot set the torch: " + e);
        }
    }

    /** "torch" (else "on") to light, "off" to darken; null when the camera cannot. */
    private String torchMode(List<String> supported) {
        String[] wanted = torch
                ? new String[] {Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_ON}
                : new String[] {Camera.Parameters.FLASH_MODE_OFF};
        if (supported == null || supported.isEmpty()) {
            return wanted[0];
        }
        for (String mode : wanted) {
            if (supported.contains(mode)) {
                return mode;
            }
        }
        return null;
    }
}
