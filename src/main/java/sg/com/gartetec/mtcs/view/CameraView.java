/*
 * Ties one camera to the time the view spends in a window: attaching opens the camera at
 * currentCameraId, detaching releases it, and the surface callbacks start and stop the preview.
 * The camera and the surface can be ready in either order, so openCamera and the surface callbacks
 * both call startPreview, which waits for an open camera. switchCamera releases the held camera
 * before opening the other, since a camera can be opened by one client at a time.
 */
package sg.com.gartetec.mtcs.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import sg.com.gartetec.mtcs.Constants;

/**
 * Shows the preview of one camera, the back one first, and takes its pictures. The camera is held
 * while the view is attached to a window.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {
    private Camera camera;
    /**
     * An index below Camera.getNumberOfCameras: the back camera's, or 0.
     */
    private int currentCameraId;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        currentCameraId = findCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public int getCurrentCameraId() {
        return currentCameraId;
    }

    public void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                            Camera.PictureCallback jpeg) {
        // Needs an open camera, so it works only while the view is attached.
        camera.takePicture(shutter, raw, jpeg);
    }

    /**
     * Moves the preview to the camera facing the other way, where the device has one.
     */
    public void switchCamera() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(currentCameraId, cameraInfo);
        int facing = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        int cameraId = findCamera(facing);
        // On a device with only a back camera at index 0, the search for a front camera also
        // returns 0, so nothing changes.
        if (cameraId != currentCameraId) {
            releaseCamera();
            currentCameraId = cameraId;
            openCamera();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        openCamera();
    }

    @Override
    protected void onDetachedFromWindow() {
        releaseCamera();
        super.onDetachedFromWindow();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    private int findCamera(int facing) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                return i;
            }
        }
        // The fallback when no camera faces that way, so switchCamera sees no change.
        return 0;
    }

    private void openCamera() {
        camera = Camera.open(currentCameraId);
        // A quarter turn clockwise of the preview only; picture bytes are not rotated by it.
        camera.setDisplayOrientation(90);
        startPreview();
    }

    private void startPreview() {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
        } catch (IOException e) {
            Log.e(Constants.APPLICATION_TAG, "Camera preview failed", e);
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            // Set to null so that startPreview and surfaceDestroyed skip it and a second release
            // does nothing.
            camera = null;
        }
    }
}
