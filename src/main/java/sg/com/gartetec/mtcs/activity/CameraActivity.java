/*
 * Captures a photo, either through the in-app CameraView or the system camera app, and hands the
 * JPEG bytes to a background task. The task rotates, mirrors or scales the image, writes it to
 * app-private storage and returns its file name. Both capture paths meet in onPictureTaken, which
 * starts CompressPictureAsyncTask. The task shows a non-cancellable progress dialog and does the
 * bitmap work off the UI thread. It then sets RESULT_OK with the EXTRA_PHOTO_FILE_NAME extra only
 * on success, and finishes the activity either way.
 */
package sg.com.gartetec.mtcs.activity;

import android.app.ProgressDialog;
import android.content.ContentResolver;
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

public class CameraActivity extends BaseActivity implements Camera.PictureCallback {
    public static final String EXTRA_PHOTO_FILE_NAME = "photo_filename";

    CameraView cameraView;
    Button btnSwitchCamera;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        cameraView = (CameraView) findViewById(R.id.cameraView);
        btnSwitchCamera = (Button) findViewById(R.id.btnSwitchCamera);
    }

    /**
     * Entry used by the system-camera path in onActivityResult, which has no Camera object to
     * pass.
     */
    public void onPictureTaken(byte[] data) {
        CompressPictureAsyncTask asyncTask = new CompressPictureAsyncTask(data);
        asyncTask.execute();
    }

    /**
     * Camera.PictureCallback entry, called with the JPEG data after cameraView.takePicture in
     * btnTakePhoto_onClick.
     */
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        CompressPictureAsyncTask asyncTask = new CompressPictureAsyncTask(data);
        asyncTask.execute();
    }

    public void btnTakePhoto_onClick(View v) {
        // Disabling the button stops a second capture while the first is being processed; a null
        // view is allowed. The activity finishes after the task, so the button is never
        // re-enabled.
        if (v != null) {
            v.setEnabled(false);
        }

        cameraView.takePicture(null, null, this);
    }

    public void btnSwitchCamera_onClick(View v) {
        cameraView.switchCamera();
    }

    public void btnCancel_onClick(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    //Launch the system camera application
    protected static final int REQUEST_CODE_TAKE_PICTURE = 1;
    protected Uri imageUri;

    /**
     * Alternative to the in-app preview: the system camera writes to temp.jpg on external storage,
     * and imageUri remembers that location for onActivityResult to read back.
     */
    public void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photo = new File(Environment.getExternalStorageDirectory(),  "temp.jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        imageUri = Uri.fromFile(photo);
        this.startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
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
                    try {
                        // Any failure while reading or converting the image ends the activity as
                        // cancelled instead of starting the compress task.
                        onPictureTaken(BitmapUtil.getBitmapAsBytes(MediaStore.Images.Media.getBitmap(cr, selectedImage), 60));
                    } catch (Exception e) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }

                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
        }
    }

    /**
     * Carries the outcome from doInBackground to onPostExecute; succeed stays false and fileName
     * null unless the file was fully written.
     */
    protected class CompressPictureResult {
        public boolean succeed;
        public String fileName;
    }

    protected class CompressPictureAsyncTask extends AsyncTask<Void, Byte[], CompressPictureResult> {
        protected byte[] data;
        protected ProgressDialog progressDialog;

        public CompressPictureAsyncTask(byte[] data) {
            this.data = data;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(CameraActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.msg_compressing_photo));
            progressDialog.setCancelable(false);

            progressDialog.show();
        }

        @Override
        protected CompressPictureResult doInBackground(Void... params) {
            CompressPictureResult compressPictureResult = new CompressPictureResult();
            compressPictureResult.succeed = false;

            // With null data the result is returned unchanged, so onPostExecute finishes without
            // setting RESULT_OK.
            if (data != null) {
                //Save the image to file
                String fileName = "temp" + DateUtil.dateToString(new Date(),
                        DateUtil.DATETIME_FORMAT_PHOTO_FILE_NAME) + ".jpg";

                //Convert byte array to Bitmap
                Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);

                //Rotate the photo to match the orientation
                Matrix matrix = new Matrix();
                // The rotation depends on which camera CameraView currently has open.
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraView.getCurrentCameraId(), cameraInfo);

                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    // Back camera: rotate 90 degrees here, then scale by 0.7 below. For example, a
                    // 1000x800 frame becomes 800x1000 after the rotation and about 560x700 after
                    // the scaling.
                    matrix.preRotate(90);
                } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    // Front camera: rotate the other way, shift by the width, then negate x with
                    // the mirror matrix, so the saved photo is also flipped left to right.
                    matrix.preRotate(-90);
                    matrix.postTranslate(bmp.getWidth(), 0);

                    Matrix matrixMirrorY = new Matrix();
                    matrixMirrorY.setValues(new float[]{-1, 0, 0, 0, 1, 0, 0, 0, 1});

                    matrix.postConcat(matrixMirrorY);
                }

                //Scale down photo if it is back camera
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    matrix.postScale(0.7f, 0.7f);
                }

                // createBitmap applies the whole matrix in one filtered pass, and bmp is replaced
                // by the transformed copy.
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

                FileOutputStream outStream = null;

                try {
                    // MODE_PRIVATE writes into the app's own files directory, where the file can
                    // later be opened by the same name.
                    outStream = openFileOutput(fileName, MODE_PRIVATE);
                    // JPEG at quality 75 out of 100.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 75, outStream);
                    outStream.flush();
                    outStream.close();

                    // Only reached after the stream is flushed and closed, so any exception above
                    // leaves succeed false.
                    compressPictureResult.succeed = true;
                    compressPictureResult.fileName = fileName;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e){
                    e.printStackTrace();
                }
            }

            return compressPictureResult;
        }

        @Override
        protected void onPostExecute(CompressPictureResult result) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            // When succeed is false no result is set, so the launching activity receives the
            // default RESULT_CANCELED.
            if (result.succeed) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra(EXTRA_PHOTO_FILE_NAME, result.fileName);
                setResult(RESULT_OK, returnIntent);
            }

            finish();
        }
    }
}
