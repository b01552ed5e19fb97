/*
 * Keeps all its state in static fields: one layout, one camera and one live per process.
 * initialize stores the application context and starts the licence check; onPrepare puts a
 * SurfaceView, any OSD view and a pinch listener on the layout and opens the camera. The preview
 * starts once both an open camera and a created surface exist, whichever comes second, and every
 * start or failure goes to onPrepared. A live's url, title and pause flag can be saved to the
 * private preferences file rd_live and restored later.
 */
package com.rd.recorder;

import android.app.ActivityManager;
import android.content.*;
import android.graphics.*;
import android.hardware.Camera;
import android.net.Uri;
import android.view.*;
import android.widget.RelativeLayout;

import com.rd.auth.*;

import java.io.*;
import java.util.*;
import java.util.function.Consumer;

/**
 * Drives the camera preview and keeps the live's state. The media engine (GPU beautify, mixing,
 * encoding, the RTMP push) is not rebuilt: its settings are kept here, no frame is sent.
 */
public class RecorderManager {
    private static final int MATCH = RelativeLayout.LayoutParams.MATCH_PARENT;
    /**
     * Scratch filled by each Camera.getCameraInfo call; after openCamera it holds the opened
     * camera's data, which onOrientationChanged reads.
     */
    private static final Camera.CameraInfo info = new Camera.CameraInfo();
    private static Context appContext;
    private static LiveConfig config;
    private static RelativeLayout rlCap;
    private static IRecorderListener listener;
    private static ICameraZoomHandler zoomHandler;
    private static ICustomData customData;
    private static Class<?> osdClass;
    private static Camera camera;
    private static SurfaceHolder holder;
    /**
     * faceFront starts true, so the first onPrepare asks for a front camera; customDataEnabled,
     * once set, makes every later openCamera install the frame callback again, since that callback
     * belongs to one Camera object.
     */
    private static boolean faceFront = true, customDataEnabled, debuggable;
    private static boolean beautify, lowBeautify, mute, mixAudio, living, paused;
    private static int beautifyLevel, mixFactor, reconnectionTimeOut, uploadPacketTimeout;
    private static String rtmp, title;
    private static double pinch;

    /**
     * Must come before the preview starts and before isSupportBeautify, as both read appContext.
     */
    public static void initialize(Context context, String version, String type, String id, String key) {
        appContext = context.getApplicationContext();
        RdAuth.check(id, key, version);
    }

    public static void setDebuggable(boolean enable) { debuggable = enable; }
    public static boolean isDebuggable() { return debuggable; }

    public static void onPrepare(RelativeLayout layout, IRecorderListener l) {
        rlCap = layout;
        listener = l;
        // Cleared so openCamera below cannot start a preview on an earlier layout's surface; this
        // surface's surfaceCreated starts it instead.
        holder = null;
        SurfaceView sv = new SurfaceView(layout.getContext());
        sv.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder h) {
                holder = h;
                startPreview();
            }

            @Override
            public void surfaceChanged(SurfaceHolder h, int format, int w, int ht) { }

            @Override
            public void surfaceDestroyed(SurfaceHolder h) {
                holder = null;
            }
        });
        // Added first, so an OSD view added later draws on top of the preview.
        layout.addView(sv, MATCH, MATCH);
        addOsd();
        layout.setOnTouchListener(RecorderManager::onTouch);
        openCamera(faceFront);
    }

    private static boolean openCamera(boolean front) {
        releaseCamera();
        // The loop runs downward and keeps the last match, so id ends as the lowest index facing
        // the asked way, or 0 if none does; with back at 0 and front at 1, asking for front gives
        // 1.
        int n = Camera.getNumberOfCameras(), id = 0;
        for (int i = n - 1; i >= 0; i--) {
            Camera.getCameraInfo(i, info);
            if ((info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) == front) id = i;
        }
        try {
            // Thrown here so having no camera takes the same path as a failing Camera.open:
            // onPrepared(false, message) and no camera left open.
            if (n == 0) throw new RuntimeException("No camera");
            camera = Camera.open(id);
        } catch (RuntimeException ex) {
            prepared(false, ex.getMessage());
            return false;
        }
        // Re-read because the loop left info holding camera 0; faceFront then records what really
        // opened, which differs from front when no camera faces that way.
        Camera.getCameraInfo(id, info);
        faceFront = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        if (customDataEnabled) enableCustomData();
        startPreview();
        return true;
    }

    private static void startPreview() {
        if (null == camera || null == holder) return;
        try {
            camera.setPreviewDisplay(holder);
            // onPrepared(true) follows every successful start, so the listener can hear it more
            // than once.
            onOrientationChanged();
            camera.startPreview();
            prepared(true, null);
        } catch (IOException | RuntimeException ex) {
            prepared(false, ex.getMessage());
        }
    }

    private static void prepared(boolean success, String why) { if (null != listener) listener.onPrepared(success, why); }

    private static void releaseCamera() {
        if (null == camera) return;
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    /**
     * With one camera it returns false and keeps the current one open; otherwise a failed reopen
     * returns false with no camera left open.
     */
    public static boolean switchCamera() { return Camera.getNumberOfCameras() > 1 && openCamera(!faceFront); }
    public static boolean isFaceFront() { return faceFront; }
    public static void setCameraZoomHandler(ICameraZoomHandler handler) { zoomHandler = handler; }

    private static boolean onTouch(View v, MotionEvent e) {
        if (e.getPointerCount() < 2 || null == camera) return true;
        double d = Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
        if (e.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            pinch = d;
        } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(d - pinch) > 10) {
            Camera.Parameters p = camera.getParameters();
            // A move that changes the finger distance by more than 10 px steps the zoom one index
            // and resets the baseline; at maximum zoom the clamp keeps the index, yet onZoom is
            // still called.
            int zoom = Math.max(0, Math.min(p.getMaxZoom(), p.getZoom() + (d > pinch ? 1 : -1)));
            p.setZoom(zoom);
            camera.setParameters(p);
            pinch = d;
            if (null != zoomHandler) zoomHandler.onZoom(zoom, p.getMaxZoom());
        }
        return true;
    }

    private static boolean setParameters(Consumer<Camera.Parameters> change) {
        // With no camera the change is dropped, not kept for later, and false is returned.
        if (null == camera) return false;
        Camera.Parameters p = camera.getParameters();
        change.accept(p);
        camera.setParameters(p);
        return true;
    }

    public static boolean getFlashMode() {
        return null != camera && Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
    }

    public static boolean setFlashMode(boolean enable) {
        return setParameters(p -> p.setFlashMode(enable ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF));
    }

    public static void cameraAutoFocus() { if (null != camera) camera.autoFocus(null); }

    /** Focuses on 200 x 200 around (x, y), in the camera's -1000..1000. */
    public static void cameraFocus(int x, int y) {
        // x and y are pixels in the layout; rlCap must be set and laid out, since a zero size
        // makes toArea divide by zero.
        int cx = toArea(x, rlCap.getWidth()), cy = toArea(y, rlCap.getHeight());
        Rect area = new Rect(cx - 100, cy - 100, cx + 100, cy + 100);
        if (setParameters(p -> p.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000))))) cameraAutoFocus();
    }

    /**
     * Maps 0..size to -1000..1000 and clamps to ±900 so the 200-wide area stays inside; x = width
     * / 4 gives -500, and y = height gives 1000, clamped to 900.
     */
    private static int toArea(int v, int size) { return Math.max(-900, Math.min(900, v * 2000 / size - 1000)); }

    public static void onOrientationChanged() {
        if (null == camera) return;
        int degrees = 90 * ((WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // 720 keeps the dividend positive; a front sensor at 270 on a display at 90 gives (720 -
        // 270 - 90) % 360 = 0.
        camera.setDisplayOrientation(faceFront ? (720 - info.orientation - degrees) % 360 : (360 + info.orientation - degrees) % 360);
    }

    public static List<String> getSupportedColorEffects() { return null == camera ? null : camera.getParameters().getSupportedColorEffects(); }
    public static void setColorEffect(String effect) { setParameters(p -> p.setColorEffect(effect)); }

    /** The beautify filter needs OpenGL ES 2.0. */
    public static boolean isSupportBeautify() {
        return ((ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    public static void enableBeautify(boolean enable) { beautify = enable; }
    public static boolean isBeautifyEnabled() { return beautify; }
    public static void setBeautifyLevel(int level) { beautifyLevel = level; }
    public static int getBeautifyLevel() { return beautifyLevel; }
    public static boolean enableDeviceLowBeautify(boolean enable) { return lowBeautify = enable; }
    public static boolean isDeviceLowBeautifyEnabled() { return lowBeautify; }
    public static void setMute(boolean enable) { mute = enable; }
    public static boolean isMute() { return mute; }
    public static void enableMixAudio(boolean enable) { mixAudio = enable; }
    public static boolean isEnableMixAudio() { return mixAudio; }
    public static void setMixFactor(int value) { mixFactor = value; }
    public static int getMixFactor() { return mixFactor; }
    public static void setReconnectionTimeOut(int timeOut) { reconnectionTimeOut = timeOut; }
    public static void setApiLiveSetRtmpUploadPacketTimeout(int timeOut) { uploadPacketTimeout = timeOut; }
    /**
     * Needs setEncoderConfig first, since config starts null.
     */
    public static int[] getOutSize() { return new int[]{config.width, config.height}; }

    /**
     * Keeps c itself, so later setOutSize calls on it show in getOutSize, while the beautify level
     * and low beautify are copied now and overwrite the separate setters' values.
     */
    public static void setEncoderConfig(LiveConfig c) {
        config = c;
        beautifyLevel = c.beautifyLevel;
        lowBeautify = c.lowBeautify;
    }

    public static void screenshot(boolean withOsd, String path, int width, int height, int quality) {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // A 360 x 640 layout drawn into 180 x 320 is scaled by 0.5.
        canvas.scale(width / (float) rlCap.getWidth(), height / (float) rlCap.getHeight());
        rlCap.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException ex) {
            // A failed write is only printed; the caller gets no sign of it.
            ex.printStackTrace();
        }
    }

    /**
     * Only records the live and tells the listener; a second call overwrites url and title and
     * fires onLiveStart again.
     */
    public static void startLive(String url, String name) {
        rtmp = url;
        title = name;
        living = true;
        paused = false;
        if (null != listener) listener.onLiveStart(url, name);
    }

    public static void pauseRecord() { paused = living; }
    public static boolean isLiving() { return living; }

    public static void stopRecord() {
        if (!living) return;
        living = paused = false;
        if (null != listener) listener.onLiveEnd();
    }

    private static SharedPreferences prefs(Context context) { return context.getSharedPreferences("rd_live", Context.MODE_PRIVATE); }

    public static void onSaveInstanceState(Context context) {
        // Cleared first, so after a stopped live nothing is stored and onRestoreInstanceState
        // returns false; commit writes before returning.
        SharedPreferences.Editor e = prefs(context).edit().clear();
        if (living) e.putString("rtmp", rtmp).putString("title", title).putBoolean("paused", paused);
        e.commit();
    }

    public static boolean onRestoreInstanceState(Context context) {
        SharedPreferences p = prefs(context);
        if (!p.contains("rtmp")) return false;
        startLive(p.getString("rtmp", null), p.getString("title", null));
        // Set after startLive, which resets paused to false.
        paused = p.getBoolean("paused", false);
        return true;
    }

    /**
     * The saved flag counts too, and it stays until the preferences are cleared or saved again,
     * even after stopRecord.
     */
    public static boolean isLivePausing(Context context) { return paused || prefs(context).getBoolean("paused", false); }
    public static void onClearData(Context context) { prefs(context).edit().clear().commit(); }

    public static void onExit(Context context) {
        // Stops first so the listener hears onLiveEnd, then frees the camera and drops the saved
        // live.
        stopRecord();
        releaseCamera();
        onClearData(context);
    }

    public static boolean enableCustomData() {
        if (null == camera) return false;
        customDataEnabled = true;
        // The size is read once here, so every frame reports it even if the preview size later
        // changes.
        Camera.Size s = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback((data, cam) -> {
            if (null != customData) customData.onFrame(data, s.width, s.height);
        });
        return true;
    }

    public static void setCustomData(ICustomData c) { customData = c; }

    public static void registerOSDBuilder(Class<?> cls) {
        osdClass = cls;
        // Adds the view now if onPrepare already ran, else onPrepare adds it; each further call or
        // onPrepare stacks another instance.
        addOsd();
    }

    private static void addOsd() {
        if (null == osdClass || null == rlCap) return;
        try {
            // cls must be a View with a public constructor taking a Context; reflective failures
            // surface as IllegalArgumentException, a non-View class as ClassCastException.
            rlCap.addView((View) osdClass.getConstructor(Context.class).newInstance(rlCap.getContext()), MATCH, MATCH);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    public static void getLivingUid(AsyncHttpResponseHandler handler, String uid) { LiveUtils.get("live/uid?uid=" + Uri.encode(uid), handler); }
}
