/*
 * Records video from the first back-facing camera while a LocationHelper collects the trip, then
 * hands the results to background save jobs and closes. Control runs from the texture view being
 * ready (or onResume) to openCamera, whose device callback starts a preview-only capture session.
 * The record button swaps that for a session feeding both the preview and a prepared
 * MediaRecorder, and recording and location tracking begin only once that session is configured.
 * Stopping passes the helper's figures to SaveTripTask and SaveThumbTask and finishes. The camera
 * device, session and recorder are shared fields, released together by closeCamera on every pause.
 */
package com.renmera.dashcam.activities;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.renmera.dashcam.Config;
import com.renmera.dashcam.R;
import com.renmera.dashcam.database.AppDatabase;
import com.renmera.dashcam.location.LocationHelper;
import com.renmera.dashcam.models.SaveTripParams;
import com.renmera.dashcam.tasks.SaveThumbTask;
import com.renmera.dashcam.tasks.SaveTripTask;
import com.renmera.dashcam.utils.CameraUtils;
import com.renmera.dashcam.utils.DiskUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Records a trip: the back camera's video with the route, top speed and events from
 * LocationHelper. Stopping saves the trip and its thumbnail and returns to the list.
 */
public class CameraActivity extends AppCompatActivity implements Config {
    /**
     * Camera, fine location and storage write are requested together at creation; the microphone
     * is handled separately by requestMicPermission.
     */
    private static final String[] REQUIRED_PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private SharedPreferences mPrefs;
    private TextureView mTextureView;
    /**
     * Kept from the last openCamera call even when the camera permission was missing, so the
     * permission result can open the camera on the same texture later.
     */
    private SurfaceTexture mSurfaceTexture;
    private Button mRecordButton;

    private CameraDevice mCameraDevice;
    /**
     * At most one capture session is held; startSession closes it before making the next.
     */
    private CameraCaptureSession mSession;
    private Size mPreviewSize;
    private Size mVideoSize;
    /**
     * Degrees from SENSOR_ORIENTATION, or 0 when the camera reports none; setUpMediaRecorder uses
     * it for the orientation hint.
     */
    private int mSensorOrientation;
    private MediaRecorder mMediaRecorder;
    /**
     * Set true only once the recording session has started, and cleared by stop or pause; the
     * record button reads it to choose start or stop.
     */
    private boolean mIsRecording = false;

    private LocationHelper mLocationHelper;
    /**
     * Timestamp name set by startRecording and shared by the video file, the thumbnail file and
     * the saved trip.
     */
    private String mTripName;
    private String mVidPath;
    private String mThumbPath;

    /**
     * Installed only when the texture is not ready at onResume; once it becomes available,
     * openCamera runs with its size.
     */
    private final TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
            openCamera(surface, width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
            // Returning true lets the view release the texture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
        }
    };

    /**
     * Device events for the camera opened in openCamera; onOpened must set mCameraDevice before
     * startPreview, which builds its request from it.
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            mCameraDevice = camera;
            startPreview();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            camera.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            camera.close();
            mCameraDevice = null;
            // On an error the camera is closed and the screen ends without going through
            // stopRecording.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mTextureView = findViewById(R.id.camera_preview);
        mRecordButton = findViewById(R.id.record_button);
        mRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button both starts and stops, chosen by mIsRecording.
                if (mIsRecording) stopRecording();
                else startRecording();
            }
        });
        mLocationHelper = new LocationHelper(this);

        // When a required permission is missing, the microphone request waits for that result, so
        // only one request is shown at a time.
        if (!hasPermissions(REQUIRED_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, REQUEST_REQUIRED_PERMISSIONS);
        } else {
            requestMicPermission();
        }
    }

    /** The microphone is asked for only when the audio setting is on. */
    private void requestMicPermission() {
        String[] mic = {Manifest.permission.RECORD_AUDIO};
        if (mPrefs.getBoolean(AUDIO_KEY, false) && !hasPermissions(mic)) {
            ActivityCompat.requestPermissions(this, mic, REQUEST_MIC_PERMISSIONS);
        }
    }

    /**
     * True when every listed permission is granted; an empty array gives true.
     */
    private boolean hasPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the required-permissions result reopens the camera: if the texture arrived while
        // the camera permission was missing, openCamera stored it and returned, leaving
        // mCameraDevice null.
        if (requestCode == REQUEST_REQUIRED_PERMISSIONS) {
            requestMicPermission();
            if (mCameraDevice == null && mSurfaceTexture != null)
                openCamera(mSurfaceTexture, mTextureView.getWidth(), mTextureView.getHeight());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a pause the texture may already exist and its listener would not fire again, so
        // the camera is opened directly.
        if (mTextureView.isAvailable()) {
            openCamera(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
        } else {
            mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        }
    }

    @Override
    protected void onPause() {
        // A pause during recording clears the flag and stops location tracking; the recorder is
        // released in closeCamera.
        if (mIsRecording) {
            mIsRecording = false;
            mLocationHelper.stop();
        }
        closeCamera();
        super.onPause();
    }

    /** Opens the back camera; the preview size fits the view and the video size the recorder. */
    private void openCamera(SurfaceTexture surface, int width, int height) {
        // Stored before the permission check so a later grant can reuse it.
        mSurfaceTexture = surface;
        if (!hasPermissions(new String[] {Manifest.permission.CAMERA})) return;

        CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
        try {
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // The first back camera found is used and the return below ends the search; a
                // device with none leaves the camera closed.
                if (facing == null || facing != CameraCharacteristics.LENS_FACING_BACK) continue;

                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                mSensorOrientation = sensorOrientation == null ? 0 : sensorOrientation;

                // Largest by pixel area, computed in long; Long.signum maps the difference to -1,
                // 0 or 1. With 3840x2160, 1920x1080 and 1280x720 it picks 3840x2160.
                Size largest = Collections.max(Arrays.asList(map.getOutputSizes(MediaRecorder.class)), new Comparator<Size>() {
                    @Override
                    public int compare(Size lhs, Size rhs) {
                        return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
                    }
                });
                mVideoSize = CameraUtils.getVideoSize(largest);
                mPreviewSize = CameraUtils.getPreviewSize(map.getOutputSizes(SurfaceTexture.class), width, height);

                // A null handler delivers mStateCallback on this thread's looper, here the main
                // thread.
                manager.openCamera(cameraId, mStateCallback, null);
                return;
            }
        } catch (CameraAccessException | SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Preview-only session shown before recording, with nothing run after it starts.
     */
    private void startPreview() {
        try {
            Surface previewSurface = previewSurface();
            CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(previewSurface);
            startSession(Collections.singletonList(previewSurface), builder, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * The buffer size is set before wrapping so the camera sends mPreviewSize frames; each call
     * makes a new Surface on the same texture.
     */
    private Surface previewSurface() {
        mSurfaceTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        return new Surface(mSurfaceTexture);
    }

    /** Replaces the capture session with one for the given surfaces, then runs onStarted. */
    private void startSession(List<Surface> surfaces, final CaptureRequest.Builder builder,
                              final Runnable onStarted) throws CameraAccessException {
        // The old session is closed first so mSession tracks only one.
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
        // Session callbacks are posted to the main looper, so onStarted may change views.
        mCameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(@NonNull CameraCaptureSession session) {
                // If the camera was closed meanwhile, for example by onPause, the new session is
                // ignored and onStarted is not run.
                if (mCameraDevice == null) return;
                mSession = session;
                try {
                    session.setRepeatingRequest(builder.build(), null, null);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
                // Runs after the repeating request is set, even when setting it threw; for
                // recording this is where the recorder starts.
                if (onStarted != null) onStarted.run();
            }

            @Override
            public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                // On failure onStarted never runs, so a recording that asked for this session does
                // not start.
                Toast.makeText(CameraActivity.this, R.string.default_error_message, Toast.LENGTH_SHORT).show();
            }
        }, new Handler(Looper.getMainLooper()));
    }

    private void startRecording() {
        if (mCameraDevice == null) return;
        // Checked before any name or file is made; when space is short nothing else changes.
        if (!DiskUtils.hasEnoughSpace(this)) {
            Toast.makeText(this, R.string.not_enough_space, Toast.LENGTH_LONG).show();
            return;
        }

        // Locale.US keeps the digits ASCII; the pattern yields only digits, dashes and one
        // underscore, and names sort by time.
        mTripName = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
        mVidPath = videoDir() + File.separator + mTripName + ".mp4";
        // The thumbnail always goes to the first app-specific external folder, whatever the SD
        // card setting.
        mThumbPath = getExternalFilesDirs(null)[0].getAbsolutePath() + File.separator + mTripName + ".webp";

        try {
            // The recorder is prepared first because MediaRecorder gives its input surface only
            // after prepare.
            setUpMediaRecorder();
            Surface previewSurface = previewSurface();
            Surface recorderSurface = mMediaRecorder.getSurface();
            CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            builder.addTarget(previewSurface);
            builder.addTarget(recorderSurface);
            // The new session feeds both surfaces; everything in run waits until it is configured.
            startSession(Arrays.asList(previewSurface, recorderSurface), builder, new Runnable() {
                @Override
                public void run() {
                    mMediaRecorder.start();
                    mLocationHelper.start();
                    mIsRecording = true;
                    mRecordButton.setSelected(true);
                    mRecordButton.setText(R.string.stop);
                    // With battery saver on the screen drops to 5% brightness; stopRecording
                    // restores it.
                    if (mPrefs.getBoolean(BATTERY_SAVER_KEY, false)) setBrightness(0.05f);
                }
            });
        } catch (IOException | CameraAccessException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.default_error_message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The folder the list's rename uses for videos: the SD card's app folder when that setting is
     * on and there is a card, else the public Pictures subfolder, else the app's own folder.
     */
    private String videoDir() {
        File[] storageDirs = getExternalFilesDirs(null);
        String dir;
        // storageDirs[1] is null when the second volume is unavailable, so the card is used only
        // when present.
        if (mPrefs.getBoolean(USE_SD_KEY, false) && storageDirs.length > 1 && storageDirs[1] != null) {
            dir = storageDirs[1].getAbsolutePath();
        } else {
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator + "Luna";
        }
        File folder = new File(dir);
        // If the folder cannot be made, the first app-specific folder is used instead.
        if (!folder.exists() && !folder.mkdirs()) dir = storageDirs[0].getAbsolutePath();
        return dir;
    }

    private void setUpMediaRecorder() throws IOException {
        // Audio needs both the setting and a granted RECORD_AUDIO; without either the file has
        // video only.
        boolean audio = mPrefs.getBoolean(AUDIO_KEY, false)
                && hasPermissions(new String[] {Manifest.permission.RECORD_AUDIO});

        mMediaRecorder = new MediaRecorder();
        // MediaRecorder needs sources before the output format, the format before encoders and
        // sizes, and prepare last.
        if (audio) mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setOutputFile(mVidPath);
        // Bitrate comes from the quality setting, with VIDEO_BITRATE_REC when none is stored;
        // frame rate is fixed at 30.
        mMediaRecorder.setVideoEncodingBitRate(mPrefs.getInt(VIDEO_QUALITY_KEY, VIDEO_BITRATE_REC));
        mMediaRecorder.setVideoFrameRate(30);
        mMediaRecorder.setVideoSize(mVideoSize.getWidth(), mVideoSize.getHeight());
        // HEVC when CameraUtils reports support for this video size, else H264.
        mMediaRecorder.setVideoEncoder(CameraUtils.checkForHEVCSupport(mVideoSize)
                ? MediaRecorder.VideoEncoder.HEVC : MediaRecorder.VideoEncoder.H264);
        if (audio) mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        // The video is turned by the sensor's angle less the display's rotation.
        int displayDegrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
        // Other sensor angles get no orientation hint.
        if (mSensorOrientation == SENSOR_ORIENTATION_DEFAULT_DEGREES
                || mSensorOrientation == SENSOR_ORIENTATION_INVERSE_DEGREES) {
            // getRotation gives 0 to 3 quarter turns, so times 90 is degrees. Sensor 90 with
            // display rotation 1 gives (90 - 90 + 360) % 360 = 0; at rotation 0 it gives 90;
            // adding 360 keeps the result non-negative.
            mMediaRecorder.setOrientationHint((mSensorOrientation - displayDegrees + 360) % 360);
        }
        mMediaRecorder.prepare();
    }

    /**
     * The flag is cleared first; stop then reset leaves the recorder object for closeCamera to
     * release.
     */
    private void stopRecording() {
        mIsRecording = false;
        mMediaRecorder.stop();
        mMediaRecorder.reset();
        // Location stops before its date, time, event, speeds and route are read below.
        mLocationHelper.stop();
        setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);

        // Ordered as name, date, time, event JSON, top speed, average speed, video path, thumbnail
        // path.
        List<String> args = Arrays.asList(mTripName, mLocationHelper.getDate(), mLocationHelper.getTime(),
                new Gson().toJson(mLocationHelper.getEvent()),
                String.valueOf(mLocationHelper.getMaxSpeed()), String.valueOf(mLocationHelper.getAvgSpeed()),
                mVidPath, mThumbPath);
        // The application context is passed because the activity finishes right after queueing the
        // saves.
        new SaveTripTask(AppDatabase.getInstance(getApplicationContext()), mLocationHelper.getRouteTaken())
                .execute(new SaveTripParams(getApplicationContext(), args, mLocationHelper.snapToRoadStringBuilder()));
        // Builds the thumbnail from the finished video file into mThumbPath.
        new SaveThumbTask().execute(mVidPath, mThumbPath);
        // Returns to the previous screen while the saves run in the background.
        finish();
    }

    private void setBrightness(float brightness) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system; values from 0 to 1
        // override it for this window.
        params.screenBrightness = brightness;
        getWindow().setAttributes(params);
    }

    /**
     * Closes session, device and recorder in that order and nulls each, so repeat calls do
     * nothing.
     */
    private void closeCamera() {
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }
}
