/*
 * Scans a barcode with the legacy android.hardware.Camera API. onCreate limits the
 * MultiFormatReader to the enabled formats, and onResume opens and configures the camera. Preview
 * needs both a camera and a SurfaceHolder, so whichever arrives second (onResume or
 * surfaceCreated) calls startPreview. onPreviewFrame decodes each frame, and the first successful
 * decode returns the text under "qr_code" with result code 1 and finishes. In auto focus mode,
 * focusing repeats through mHandler and mFocus until releaseCamera removes the pending runnable;
 * onPause, onDestroy and a successful decode all call releaseCamera.
 */
package com.pridelix.schoolbus;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.android.Contant;
import com.google.zxing.client.android.camera.FrontLightMode;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 二维码扫描：打开相机预览，逐帧用 zxing 解码，解出后以结果码 1 和 "qr_code" 返回文本。
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "CaptureActivity";
    private Camera mCamera;
    private SurfaceHolder mHolder;
    /**
     * One reader serves every frame. onCreate sets its hints once, and decodeWithState reuses
     * those hints instead of taking them on each call.
     */
    private final MultiFormatReader mReader = new MultiFormatReader();
    private final Handler mHandler = new Handler();
    /**
     * The same Runnable instance is posted and later removed, so removeCallbacks in releaseCamera
     * can cancel a pending refocus; a fresh lambda on each post could not be cancelled this way.
     */
    private final Runnable mFocus = this::autoFocus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        ((SurfaceView) findViewById(R.id.capture_preview)).getHolder().addCallback(this);
        // 解码格式由 Contant 的 KEY_DECODE_* 开关决定
        Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        if (Contant.KEY_DECODE_1D_PRODUCT) formats.addAll(EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
                BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED));
        if (Contant.KEY_DECODE_1D_INDUSTRIAL) formats.addAll(EnumSet.of(BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
                BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR));
        if (Contant.KEY_DECODE_QR) formats.add(BarcodeFormat.QR_CODE);
        if (Contant.KEY_DECODE_DATA_MATRIX) formats.add(BarcodeFormat.DATA_MATRIX);
        if (Contant.KEY_DECODE_AZTEC) formats.add(BarcodeFormat.AZTEC);
        if (Contant.KEY_DECODE_PDF417) formats.add(BarcodeFormat.PDF_417);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        mReader.setHints(hints);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open() throws when the camera is busy or access is refused, and returns null
            // on a device without a back-facing camera; both cases end the activity just below.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "onResume: camera can not open", e);
        }
        if (mCamera == null) {
            finish();
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Auto focus is set only when the config flag is on and the device lists that mode;
        // otherwise the camera keeps its default mode and autoFocus() does nothing.
        if (Contant.KEY_AUTO_FOCUS && focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        // 没有光线传感器逻辑，AUTO 与 OFF 一样关灯
        String flash = FrontLightMode.valueOf(Contant.KEY_FRONT_LIGHT_MODE) == FrontLightMode.ON
                ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        // Only a flash mode the camera lists is applied, since setParameters throws on an
        // unsupported value; a camera without flash returns null here, so nothing is set.
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes != null && flashModes.contains(flash)) {
            parameters.setFlashMode(flash);
        }
        mCamera.setParameters(parameters);
        // The callback is registered before preview starts, so frames reach onPreviewFrame as soon
        // as the preview is running.
        mCamera.setPreviewCallback(this);
        // If the surface already exists, preview starts here; otherwise surfaceCreated starts it
        // once the surface appears.
        if (mHolder != null) {
            startPreview();
        }
    }

    /**
     * Expects both mCamera and mHolder to be non-null, which both callers check before calling.
     */
    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
            // Starts the first focus cycle; the callback of each cycle schedules the next.
            autoFocus();
        } catch (IOException e) {
            Log.e(TAG, "startPreview: ", e);
        }
    }

    // 自动对焦模式下每 2 秒重新对焦一次
    private void autoFocus() {
        // Runs only while a camera is open and set to auto focus. Each finished focus, successful
        // or not, posts mFocus again after 2000 ms, which makes a continuous refocus loop.
        if (mCamera != null && Camera.Parameters.FOCUS_MODE_AUTO.equals(mCamera.getParameters().getFocusMode())) {
            mCamera.autoFocus((success, camera) -> mHandler.postDelayed(mFocus, 2000));
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The default preview format (NV21) stores the luminance plane first, width by height
        // bytes. The source therefore reads the whole frame from offset (0, 0) at full size,
        // without mirroring.
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        Result result = null;
        try {
            result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // 本帧没有可识别的码，等下一帧
        } finally {
            // Runs after every attempt, hit or miss, so state from one frame does not carry into
            // the next.
            mReader.reset();
        }
        // The camera is released before finish, so no further frames arrive once a result has been
        // set.
        if (result != null) {
            Intent intent = new Intent();
            intent.putExtra("qr_code", result.getText());
            setResult(1, intent);
            releaseCamera();
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Stored so that onResume can start preview if the camera opens after the surface exists.
        mHolder = holder;
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // With the holder cleared, the next onResume waits for surfaceCreated instead of pointing
        // the camera at a surface that is gone.
        mHolder = null;
    }

    /**
     * Can run several times (decode, then onPause, then onDestroy). After the first run mCamera is
     * null, so later runs only remove the handler callback.
     */
    private void releaseCamera() {
        mHandler.removeCallbacks(mFocus);
        if (mCamera != null) {
            // The preview callback is cleared before stopPreview and release, so no frame is
            // delivered for a released camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    protected void onPause() {
        releaseCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        releaseCamera();
        super.onDestroy();
    }
}
