/*
 * Each test gets a new instance, whose field runs Host.start, so told already holds the first
 * onPrepared at index 0 and the asserts skip it. The tests drive RecorderManager through
 * RDLiveSDK's static calls and read its private camera by reflection.
 */
package com.rd.live;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.*;
import android.hardware.Camera;
import android.view.*;

import com.rd.recorder.RecorderManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;

import tv.danmaku.ijk.media.player.pragma.Pragma;

import static android.os.Looper.getMainLooper;
import static com.rd.live.RDLiveSDK.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The jobs through RDLiveSDK, from the example's preview on two cameras. */
@RunWith(RobolectricTestRunner.class)
public class LiveSdkTest {
    private final Host.LiveActivity app = Host.start();
    private final List<Object> told = app.told;

    public static class Osd extends View {
        public Osd(Context context) {
            super(context);
            setBackgroundColor(Color.RED);
        }
    }

    private static Camera camera() {
        return ReflectionHelpers.getStaticField(RecorderManager.class, "camera");
    }

    @Test
    public void theCloudRefusesTheLicenceAndListsTheLives() throws Exception {
        // Port 1 is meant to have no listener, so this first list request fails; the assertion
        // below expects it to arrive as null.
        System.setProperty("rd.live.cloud", "http://localhost:1/");
        getLivingList(told::add);
        Host.await(() -> told.size() == 2);
        Host.startCloud();
        // CloudServer answers /auth with code 403, and getAuthType is expected below to give
        // AT_INVALID.
        init(app, "id", "key");
        getLivingList(told::add);
        getLivingUid("anchor01", told::add);
        // Idles the full 2 s so both answers can arrive.
        Host.await(() -> false);
        assertEquals(asList(null, Collections.singletonMap("error", "Uid直播功能已过期"), asList("anchor01")), told.subList(1, 4));
        enableDebug(true);
        assertFalse(getAuthType() != AT_INVALID || Pragma.ENABLE_VERBOSE);
        // Forces the uninitialised state, in which init and getOutSize are expected to throw.
        ReflectionHelpers.setStaticField(RDLiveSDK.class, "initialized", false);
        assertThrows(IllegalStateException.class, () -> init(null, "id", "key"));
        assertThrows(IllegalStateException.class, RDLiveSDK::getOutSize);
    }

    @Test
    public void previewAndCameraControls() {
        // The later asserts read p, so they rely on the shadow camera handing out this same
        // Parameters object.
        Camera.Parameters p = camera().getParameters();
        // Raw keys of the flattened parameters: one supported effect, mono, and a maximum zoom of
        // 1.
        p.set("effect-values", "mono");
        p.set("max-zoom", 1);
        setColorEffect(getSupportedColorEffects().get(0));
        setFlashMode(true);
        // (width / 4, height) maps to (-500, 900), hence the rect below.
        cameraFocus(app.rl.getWidth() / 4, app.rl.getHeight());
        assertTrue(getFlashMode() && shadowOf(camera()).hasRequestedAutoFocus() && "mono".equals(p.getColorEffect()));
        assertEquals(new Rect(-600, 800, -400, 1000), p.getFocusAreas().get(0).rect);
        setCameraZoomHandler((zoom, max) -> told.add(zoom + "/" + max));
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // Pointer 0 stays at the origin, so the distance goes 100, 200, 300: the down sets the
        // baseline and each move steps the zoom, clamped at 1, giving 1/1 twice.
        for (int x : new int[]{100, 200, 300}) {
            at[1].x = x;
            int action = x == 100 ? MotionEvent.ACTION_POINTER_2_DOWN : MotionEvent.ACTION_MOVE;
            app.rl.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, new int[]{0, 1}, at, 0, 1, 1, 0, 0, 0, 0));
        }
        shadowOf(app.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        onOrientationChanged();
        // Front sensor 270 at display 90: (720 - 270 - 90) % 360 = 0.
        assertEquals(0, shadowOf(camera()).getDisplayOrientation());
        assertTrue(isFaceFront() && switchCamera() && !isFaceFront() && shadowOf(camera()).isPreviewing());
        Host.addCameras(1);
        // With one camera, switchCamera returns false without reopening.
        assertFalse(switchCamera());
        Host.addCameras(0);
        // No cameras remain, so reopening reports prepared false No camera; the second prepared
        // true came from switchCamera.
        onPrepare(app.rl, app);
        assertEquals(asList("prepared true null", "1/1", "1/1", "prepared true null", "prepared false No camera"), told);
    }

    @Test
    public void settingsScreenshotOsdAndCustomData() {
        // A default ConfigurationInfo has reqGlEsVersion 0, so beautify is unsupported.
        shadowOf(app.getSystemService(ActivityManager.class)).setDeviceConfigurationInfo(new ConfigurationInfo());
        setEncoderConfig(40, 80, 25, 1200000, true);
        assertTrue(!isSupportBeautify() && isDeviceLowBeautify());
        registerOSDBuilder(Osd.class);
        shadowOf(getMainLooper()).idle();
        String shot = app.getCacheDir() + "/shot.jpg";
        screenshot(shot, getOutSize()[0], getOutSize()[1]);
        Bitmap bmp = BitmapFactory.decodeFile(shot);
        // The size follows the encoder config, and the red centre shows the OSD view was drawn
        // into the shot.
        assertTrue(80 == bmp.getHeight() && 40 == bmp.getWidth() && Color.red(bmp.getPixel(20, 40)) > 200);
        setICustomData((data, w, h) -> told.add(w + "x" + h));
        assertTrue(enableCustomData());
        shadowOf(camera()).invokePreviewCallback(new byte[3]);
        // 640x480 is expected as the preview size read at enableCustomData.
        assertEquals("640x480", told.get(1));
    }

    @Test
    public void publishAndKeepTheLive() {
        Camera camera = camera();
        startPublish("rtmp://a", "A");
        pasuePublish();
        onSaveInstanceState(app);
        stopPublish();
        // The saved live restores as living and paused, firing onLiveStart a second time.
        assertTrue(!isLiving() && onRestoreInstanceState(app) && isLiving() && isLivePaused(app));
        onInit(app);
        // Expected false, so onInit must clear the saved live.
        assertFalse(onRestoreInstanceState(app));
        onExit(app);
        // The camera was captured first, since releaseCamera nulls the field.
        assertFalse(isLiving() || !shadowOf(camera).isReleased());
        assertEquals(asList("start rtmp://a", "end", "start rtmp://a", "end"), told.subList(1, 5));
    }
}
