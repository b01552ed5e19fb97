/*
 * Runs the example under Robolectric: start() gives the example two shadow cameras, launches it
 * and fires its surface callbacks by hand so the preview starts, and await() idles the main looper
 * so posted cloud answers arrive. example() first serves the cloud locally, then goes live and
 * waits until the activity finishes.
 */
package com.rd.live;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.*;
import android.widget.RelativeLayout;

import com.rd.cloud.CloudServer;
import com.rd.recorder.IRecorderListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.util.*;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** The host under Robolectric, for the tests and the example, which example() runs. */
@RunWith(RobolectricTestRunner.class)
public class Host {
    /** The example: an app's Activity going live through RDLiveSDK, printing what it is told. */
    public static class LiveActivity extends Activity implements IRecorderListener {
        /**
         * Everything printed, in order; LiveSdkTest asserts on it.
         */
        final List<Object> told = new ArrayList<>();
        RelativeLayout rl;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            setContentView(rl = new RelativeLayout(this));
            RDLiveSDK.init(this, "example-id", "example-key");
            RDLiveSDK.onPrepare(rl, this);
        }

        /** What its "go live" button does. */
        void goLive() {
            RDLiveSDK.startPublish("rtmp://localhost/live/example", "Example");
            File shot = new File(getCacheDir(), "shot.jpg");
            RDLiveSDK.screenshot(shot.getPath(), 180, 320);
            print("living " + RDLiveSDK.isLiving() + ", screenshot " + shot.length() + " bytes");
            // This chain ends in finish, which is what example() waits for.
            RDLiveSDK.getLivingList(uids -> {
                print("lives on " + uids + ", auth type " + RDLiveSDK.getAuthType());
                RDLiveSDK.stopPublish();
                RDLiveSDK.onExit(this);
                finish();
            });
        }

        void print(Object what) {
            System.out.println(what);
            told.add(what);
        }

        public void onPrepared(boolean success, String info) { print("prepared " + success + " " + info); }
        public void onLiveStart(String rtmp, String title) { print("start " + rtmp); }
        public void onLiveEnd() { print("end"); }
    }

    @Test
    public void example() throws Exception {
        // Started before the activity exists, so every request of the run, which reads the address
        // anew, reaches it.
        startCloud();
        LiveActivity app = start();
        app.goLive();
        await(app::isFinishing);
    }

    /** The example on a back and a front camera, its preview surface created. */
    static LiveActivity start() {
        addCameras(2);
        LiveActivity app = Robolectric.setupActivity(LiveActivity.class);
        SurfaceView sv = (SurfaceView) app.rl.getChildAt(0);
        // Calls each registered surfaceCreated by hand, RecorderManager's among them, so the
        // preview can start.
        for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(sv.getHolder());
        shadowOf(getMainLooper()).idle();
        return app;
    }

    static void addCameras(int count) {
        ShadowCamera.clearCameraInfo();
        for (int id = 0; id < count; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Facing equals id, so camera 0 faces back and camera 1 front, with sensor
            // orientations 90 and 270; clearing first makes count the total, and 0 leaves no
            // camera.
            info.facing = id;
            info.orientation = 90 + 180 * id;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    /** Runs the main looper until done, 2 s at most. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 100 rounds of 20 ms make the 2 s; each round idles the main looper so posted handler
        // answers run, and a timeout returns quietly, leaving failure to the asserts.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }

    static void startCloud() throws Exception {
        // Port 0 takes any free port; the trailing slash is needed because LiveUtils appends the
        // path to the base.
        int port = CloudServer.start(0).getAddress().getPort();
        System.setProperty("rd.live.cloud", "http://localhost:" + port + "/");
    }
}
