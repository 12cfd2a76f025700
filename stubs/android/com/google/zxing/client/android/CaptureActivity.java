/*
 * Stand-in for the barcode scanner app's CaptureActivity (the app kept a modified copy of that
 * scanner under com.google.zxing.client.android, built on this app's BaseActivity and R).
 * Written for this project from its callers; frames are decoded with the core decoding library
 * (com.google.zxing).
 */
package com.google.zxing.client.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

import sg.com.gartetec.mtcs.BaseActivity;
import sg.com.gartetec.mtcs.R;

/**
 * Scanner screen. Shows the camera preview in {@code R.id.preview_view}, decodes each preview
 * frame, beeps on a decode and hands the result to {@link #handleDecodeExternally}, which by
 * default returns it to the caller ({@link Intents.Scan#RESULT}, {@link Intents.Scan#RESULT_FORMAT}
 * and "flashOn") and finishes. The "flashOn" extra switches the torch; the volume keys switch it
 * too.
 */
@SuppressWarnings("deprecation")
public class CaptureActivity extends BaseActivity {

    private static final String TAG = CaptureActivity.class.getSimpleName();

    /** Name of the extra (in and out) that carries the torch state. */
    private static final String EXTRA_FLASH_ON = "flashOn";

    /** After a decode, frames are ignored for this long (or until the screen resumes again). */
    private static final long DECODE_PAUSE_MS = 1500L;

    protected boolean flashOn;

    protected CameraManager cameraManager;

    protected ViewfinderView viewfinderView;

    protected IntentSource source = IntentSource.NONE;

    private final MultiFormatReader reader = new MultiFormatReader();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SurfaceHolder surfaceHolder;
    private boolean decoding;
    private boolean resumed;

    private final Runnable resumeDecoding = new Runnable() {
        @Override
        public void run() {
            decoding = resumed;
            if (viewfinderView != null) {
                viewfinderView.drawViewfinder();
            }
        }
    };

    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            decodeFrame(data, camera);
        }
    };

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (resumed) {
                if (cameraManager.isOpen()) {
                    cameraManager.setPreviewDisplay(holder);
                } else {
                    openCamera(holder);
                }
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    };

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_capture);

        cameraManager = new CameraManager();
        flashOn = getIntent() != null && getIntent().getBooleanExtra(EXTRA_FLASH_ON, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        source = sourceOf(getIntent());

        View finder = findViewById(R.id.viewfinder_view);
        viewfinderView = finder instanceof ViewfinderView ? (ViewfinderView) finder : null;
        if (viewfinderView != null) {
            viewfinderView.drawViewfinder();
        }

        View preview = findViewById(R.id.preview_view);
        surfaceHolder = preview instanceof SurfaceView ? ((SurfaceView) preview).getHolder() : null;
        if (surfaceHolder != null) {
            surfaceHolder.addCallback(surfaceCallback);
        }
        // Started at once: the surface is set again in surfaceCreated if it did not exist yet.
        openCamera(surfaceHolder);
    }

    @Override
    protected void onPause() {
        resumed = false;
        decoding = false;
        handler.removeCallbacks(resumeDecoding);
        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(surfaceCallback);
        }
        cameraManager.closeDriver();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(resumeDecoding);
        if (cameraManager != null) {
            cameraManager.closeDriver();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                flashOn = true;
                cameraManager.setTorch(true);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                flashOn = false;
                cameraManager.setTorch(false);
                return true;
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Called on a decode when the screen was started by this app: shows the code, returns the
     * text, its format and the torch state with RESULT_OK, and finishes.
     *
     * @param rawResult the decode
     * @param barcode   a grey picture of the frame, or null
     */
    protected void handleDecodeExternally(Result rawResult, Bitmap barcode) {
        if (barcode != null && viewfinderView != null) {
            viewfinderView.drawResultBitmap(barcode);
        }
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.putExtra(Intents.Scan.RESULT, rawResult.getText());
        intent.putExtra(Intents.Scan.RESULT_FORMAT, rawResult.getBarcodeFormat().toString());
        intent.putExtra(EXTRA_FLASH_ON, flashOn);
        setResult(RESULT_OK, intent);
        finish();
    }

    private static IntentSource sourceOf(Intent intent) {
        if (intent == null) {
            return IntentSource.NONE;
        }
        // All launches in this app name the class; one without a component or action is ours too.
        if (intent.getComponent() != null || intent.getAction() == null) {
            return IntentSource.NATIVE_APP_INTENT;
        }
        return IntentSource.NONE;
    }

    private void openCamera(SurfaceHolder holder) {
        try {
            cameraManager.openDriver(holder);
            cameraManager.setTorch(flashOn);
            cameraManager.startPreview(previewCallback);
            decoding = true;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Cannot open the camera", e);
        }
    }

    private void decodeFrame(byte[] data, Camera camera) {
        if (!decoding || data == null) {
            return;
        }
        Camera.Size size;
        try {
            Camera current = camera != null ? camera : cameraManager.getCamera();
            size = current == null ? null : current.getParameters().getPreviewSize();
        } catch (RuntimeException e) {
            size = null;
        }
        if (size == null || size.width <= 0 || size.height <= 0
                || data.length < size.width * size.height) {
            return;
        }

        PlanarYUVLuminanceSource luminance = new PlanarYUVLuminanceSource(data, size.width,
                size.height, 0, 0, size.width, size.height, false);
        Result result;
        try {
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(luminance)));
        } catch (ReaderException e) {
            return;
        } finally {
            reader.reset();
        }

        decoding = false;
        handler.postDelayed(resumeDecoding, DECODE_PAUSE_MS);
        handleDecode(result, viewfinderView == null ? null : thumbnail(luminance));
    }

    private void handleDecode(Result rawResult, Bitmap barcode) {
        playSoundEffect(true);
        if (source == IntentSource.NATIVE_APP_INTENT) {
            handleDecodeExternally(rawResult, barcode);
        }
    }

    private static Bitmap thumbnail(PlanarYUVLuminanceSource luminance) {
        try {
            int width = luminance.getThumbnailWidth();
            int height = luminance.getThumbnailHeight();
            int[] pixels = luminance.renderThumbnail();
            return Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.ARGB_8888);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
