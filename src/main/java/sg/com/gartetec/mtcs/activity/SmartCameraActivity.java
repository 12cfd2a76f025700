/*
 * Camera screen that takes one photo automatically, saves it as a JPEG in the app's private files
 * and returns the file name to its caller. onResume asks CameraView to switch camera after 500 ms
 * and takes the picture after 2500 ms. The picture bytes reach CompressPictureAsyncTask, which
 * rotates, mirrors or scales them off the UI thread, writes the file and finishes with the name in
 * EXTRA_PHOTO_FILE_NAME. takePhoto offers a second path through the system camera app that feeds
 * into the same task. Back is ignored, so the screen closes only through cancel or the task's
 * result.
 */
package sg.com.gartetec.mtcs.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import sg.com.gartetec.mtcs.BaseActivity;
import sg.com.gartetec.mtcs.R;
import sg.com.gartetec.mtcs.util.BitmapUtil;
import sg.com.gartetec.mtcs.util.DateUtil;
import sg.com.gartetec.mtcs.view.CameraView;

public class SmartCameraActivity extends BaseActivity implements Camera.PictureCallback {
    /**
     * Besides being the switch button, this view serves as the handler for both delayed runnables.
     */
    Button btnSwitchCamera;

    /**
     * Written by takePhoto and read in onActivityResult to load the captured image.
     */
    protected Uri imageUri;

    protected static final int REQUEST_CODE_TAKE_PICTURE = 1;

    CameraView cameraView;

    /**
     * Held so onPause can remove exactly the instances onResume posted.
     */
    private Runnable switchCameraRunnable;
    private Runnable takePhotoRunnable;

    public static final String EXTRA_PHOTO_FILE_NAME = "photo_filename";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_smart_camera);

        this.cameraView = (CameraView) this.findViewById(R.id.cameraView);
        this.btnSwitchCamera = (Button) this.findViewById(R.id.btnSwitchCamera);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 500 ms after each resume, CameraView is asked to switch camera.
        this.btnSwitchCamera.postDelayed(switchCameraRunnable = new Runnable() {
            @Override
            public void run() {
                cameraView.switchCamera();
            }
        }, 500);

        // 2500 ms after resume the picture is taken by calling the click handler with a null view,
        // so no button gets disabled.
        this.btnSwitchCamera.postDelayed(takePhotoRunnable = new Runnable() {

            @Override
            public void run() {
                btnTakePhoto_onClick(null);

            }
        }, 2500);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume posts both again.
        this.btnSwitchCamera.removeCallbacks(switchCameraRunnable);
        this.btnSwitchCamera.removeCallbacks(takePhotoRunnable);
    }

    /**
     * Second capture path: asks the system camera app to write temp.jpg at the external storage
     * root and report back with REQUEST_CODE_TAKE_PICTURE.
     */
    public void takePhoto() {
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE"); // Create
                                                                          // Intent
                                                                          // to
                                                                          // take
                                                                          // picture
        File photo = new File(Environment.getExternalStorageDirectory(),
                "temp.jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo)); // Set
                                                                       // output
                                                                       // path
        imageUri = Uri.fromFile(photo); // Locate the uri for selecting image
        startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_TAKE_PICTURE:
                if (resultCode == RESULT_OK) {
                    Uri selectedImage = imageUri;
                    getContentResolver().notifyChange(selectedImage, null);
                    ContentResolver cr = getContentResolver();
                    Bitmap bitmap;
                    try {
                        // Loads the saved image and converts it to bytes with BitmapUtil, then
                        // sends them into the same path as a direct camera capture; any failure
                        // cancels and finishes.
                        bitmap = android.provider.MediaStore.Images.Media
                                .getBitmap(cr, selectedImage);
                        this.onPictureTaken(
                                BitmapUtil.getBitmapAsBytes(bitmap, 60));
                    } catch (Exception e) {
                        this.setResult(Activity.RESULT_CANCELED);
                        this.finish();
                    }
                } else {
                    this.setResult(Activity.RESULT_CANCELED);
                    this.finish();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Entry point for the system camera path; it runs the same background task as the Camera
     * callback.
     */
    public void onPictureTaken(byte[] data) {

        CompressPictureAsyncTask asyncTask = new CompressPictureAsyncTask(data);

        asyncTask.execute();
    }

    @SuppressWarnings("unused")
    public void btnTakePhoto_onClick(View v) {
        // v is null when the timer triggers the capture; a real button press disables the button
        // so it cannot start a second capture.
        if (v != null) {
            v.setEnabled(false);
        }

        // This activity is the picture callback, so the image bytes come back through
        // onPictureTaken(byte[], Camera).
        this.cameraView.takePicture(null, null, this);
    }

    @SuppressWarnings("unused")
    public void btnSwitchCamera_onClick(View v) {
        this.cameraView.switchCamera();
    }

    @SuppressWarnings("unused")
    public void btnCancel_onClick(View v) {
        this.setResult(Activity.RESULT_CANCELED);
        this.finish();
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        CompressPictureAsyncTask asyncTask = new CompressPictureAsyncTask(data);

        asyncTask.execute();
    }

    /**
     * Empty on purpose: the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread;
     * the task decodes, transforms and saves the picture.
     */
    protected class CompressPictureAsyncTask extends AsyncTask<Void, Byte[], CompressPictureResult> {

        protected ProgressDialog progressDialog;

        protected byte[] data;

        public CompressPictureAsyncTask(byte[] data) {
            this.data = data;
        }

        @Override
        protected void onPreExecute() {
            this.progressDialog = new ProgressDialog(SmartCameraActivity.this);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setMessage(SmartCameraActivity.this.getString(R.string.msg_please_wait));
            // Not cancelable, so the user cannot dismiss it while the file is being written.
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        protected CompressPictureResult doInBackground(Void... params) {
            CompressPictureResult compressPictureResult = new CompressPictureResult();

            // Stays false unless the file is written, which covers null data and write failures.
            compressPictureResult.succeed = false;

            if (this.data != null) {
                // The name includes the time down to milliseconds, so each capture gets its own
                // file unless two land in the same millisecond.
                String fileName = "temp"
                        + DateUtil.dateToString(new Date(), "yyyyMMddHHmmssS") + ".jpg";

                Bitmap bmp = BitmapFactory.decodeByteArray(this.data, 0, this.data.length);

                Matrix matrix = new Matrix();
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                // The facing of CameraView's current camera decides which transform is applied.
                Camera.getCameraInfo(cameraView.getCurrentCameraId(), cameraInfo);

                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    matrix.preRotate(90);
                } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    matrix.preRotate(-90);
                    // createBitmap positions its output by the transformed bounds, so this shift
                    // does not change the pixels; only rotation, mirroring and scaling do.
                    matrix.postTranslate(bmp.getWidth(), 0);

                    // The view would be mirrored if we do not mirror the
                    // picture
                    Matrix matrixMirrorY = new Matrix();
                    matrixMirrorY.setValues(new float[]{
                            -1.0f, 0.0f, 0.0f,
                            0.0f, 1.0f, 0.0f,
                            0.0f, 0.0f, 1.0f
                    });

                    matrix.postConcat(matrixMirrorY);
                }

                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    // Only the back camera is scaled: a 1000×750 capture is rotated to 750×1000
                    // and scaled to 525×700.
                    matrix.postScale(0.7f, 0.7f);
                }

                // Applies the matrix with filtering on, which gives smoother pixels after rotation
                // and scaling.
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
                        bmp.getHeight(), matrix, true);

                try {
                    // The file goes into the app's private files directory, and the caller can
                    // open it by the same name.
                    FileOutputStream outStream = openFileOutput(fileName, Context.MODE_PRIVATE);
                    // The bitmap is written to the file as a JPEG at quality 75.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 75, outStream);
                    outStream.flush();
                    outStream.close();

                    compressPictureResult.succeed = true;
                    compressPictureResult.fileName = fileName;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return compressPictureResult;
        }

        @Override
        protected void onPostExecute(CompressPictureResult result) {

            // The dialog is dismissed first, because the activity finishes right after.
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }

            // On failure no result is set, so the caller receives Android's default
            // RESULT_CANCELED.
            if (result.succeed) {
                // Return the photo file name to caller
                Intent returnIntent = new Intent();
                returnIntent.putExtra(EXTRA_PHOTO_FILE_NAME, result.fileName);
                SmartCameraActivity.this.setResult(Activity.RESULT_OK, returnIntent);
            }

            // The camera view is hidden before the activity finishes.
            cameraView.setVisibility(View.INVISIBLE);
            SmartCameraActivity.this.finish();
        }
    }

    /**
     * Carries the outcome from doInBackground to onPostExecute; fileName is set only when succeed
     * is true.
     */
    protected class CompressPictureResult {
        public String fileName;

        public boolean succeed;
    }
}
