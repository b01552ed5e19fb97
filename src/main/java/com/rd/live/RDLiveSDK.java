/*
 * Static facade over RecorderManager for a live-streaming publisher. init registers the id and key
 * with the recorder, applies a default encoder config and marks the SDK ready; most other calls
 * then pass through checkInit and forward to RecorderManager unchanged. All shared state is
 * static: the application context, the initialized flag and the debug flag. getAuthType asks
 * RdAuth which of two services are enabled and folds the two answers into one code. Two
 * asynchronous queries turn JSON replies from AsyncHttpResponseHandler callbacks into a map or a
 * list and hand it to a caller's callback.
 */
package com.rd.live;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import com.rd.auth.AsyncHttpResponseHandler;
import com.rd.auth.LiveUtils;
import com.rd.auth.RdAuth;
import com.rd.recorder.ICameraZoomHandler;
import com.rd.recorder.ICustomData;
import com.rd.recorder.IRecorderListener;
import com.rd.recorder.LiveConfig;
import com.rd.recorder.RecorderManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.pragma.Pragma;

public class RDLiveSDK {
    /**
     * Stored only after a successful init; enableDebug reads it, so calling enableDebug before
     * init throws NullPointerException.
     */
    private static Context appContext;
    private static final String versionName;
    /**
     * Set true only as the last step of init, so a failing init leaves it false and every later
     * checkInit keeps throwing.
     */
    private static boolean initialized = false;
    private static boolean debug;

    static {
        // The literal "1.0.1" does not contain "RD_LIVE_SDK_VERSION", so indexOf returns -1 and
        // versionName is "Android_RdLiveSDK-1.0.1".
        versionName = "Android_RdLiveSDK-" + ("1.0.1".indexOf("RD_LIVE_SDK_VERSION") >= 0 ? "1.0.0(beta)" : "1.0.1");
    }

    /**
     * 初始化
     */
    public static void init(Context context, String id, String key) {
        try {
            // The SDK version and a fixed "0" are passed along with id and key; if initialize
            // throws, none of the steps below run.
            RecorderManager.initialize(context, versionName, "0", id, key);
            // Default encoder settings are 360 by 640 output, 20 frames, 600000 bps (1000 * 600),
            // low-end beautify on and beautify level 3; a later setEncoderConfig call replaces
            // them.
            setEncoderConfig(new LiveConfig().setOutSize(360, 640).setFrame(20).setLiveBit(1000 * 600).setEnableLowBeautify(true).setBeautifyLevel(3));
            appContext = context.getApplicationContext();
            initialized = true;
        } catch (Exception ex) {
            // Any exception from the steps above, including a null context reaching
            // getApplicationContext, surfaces as this IllegalStateException with no cause
            // attached.
            throw new IllegalStateException("Rd live sdk can not initialize!");
        }
    }

    public static void enableDebug(boolean enable) {
        debug = enable;
        if (debug) {
            // Recorder debugging is turned on only when the host app's manifest marks it
            // debuggable, so asking for debug in a non-debuggable build still passes false.
            RecorderManager.setDebuggable(0 != (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } else RecorderManager.setDebuggable(false);
        // Verbose player logging is only ever switched off here, never on, and it follows the
        // recorder's final debuggable state rather than the requested flag.
        if (!RecorderManager.isDebuggable())
            Pragma.ENABLE_VERBOSE = false;
    }

    /**
     * Return codes of getAuthType; AT_INVALID means neither service is enabled.
     */
    public static final int AT_INVALID = -1;
    public static final int AT_URL_OR_UID = 1;
    public static final int AT_UID = 2;
    public static final int AT_URL = 3;

    /**
     * 获取认证方式
     */
    public static int getAuthType() {
        // Both checks go through checkInit, so this throws before init.
        int ret = AT_INVALID;
        // Both set gives AT_URL_OR_UID, only Yun gives AT_UID, only Base gives AT_URL, and
        // neither gives AT_INVALID.
        final boolean yun = isLiveYunEnabled(), base = isLiveBaseEnabled();
        if (yun) {
            if (base) {
                ret = AT_URL_OR_UID;
            } else {
                ret = AT_UID;
            }
        } else {
            if (base) {
                ret = AT_URL;
            } else {
                ret = AT_INVALID;
            }
        }
        return ret;
    }

    public static void onPrepare(RelativeLayout rlCap, IRecorderListener l) {
        checkInit();
        RecorderManager.onPrepare(rlCap, l);
    }

    public static boolean switchCamera() {
        checkInit();
        return RecorderManager.switchCamera();
    }

    /**
     * 允许美颜
     */
    public static void enableBeautify(boolean enable) {
        checkInit();
        RecorderManager.enableBeautify(enable);
    }

    /**
     * 美颜是否可用
     */
    public static boolean isBeautifyEnabled() {
        checkInit();
        return RecorderManager.isBeautifyEnabled();
    }

    /**
     * Guard at the top of most public methods; it throws until init has completed.
     */
    private static void checkInit() {
        if (!initialized) {
            throw new IllegalStateException("Rd live sdk can not initialize!!");
        }
    }

    public static boolean isSupportBeautify() {
        checkInit();
        return RecorderManager.isSupportBeautify();
    }

    public static void setCameraZoomHandler(ICameraZoomHandler handler) {
        checkInit();
        RecorderManager.setCameraZoomHandler(handler);
    }

    public static boolean isFaceFront() {
        checkInit();
        return RecorderManager.isFaceFront();
    }

    public static void setApiLiveSetRtmpUploadPacketTimeout(int apiLiveSetRtmpUploadPacketTimeout) {
        checkInit();
        RecorderManager.setApiLiveSetRtmpUploadPacketTimeout(apiLiveSetRtmpUploadPacketTimeout);
    }

    public static boolean getFlashMode() {
        checkInit();
        return RecorderManager.getFlashMode();
    }

    public static boolean setFlashMode(boolean enable) {
        checkInit();
        return RecorderManager.setFlashMode(enable);
    }

    public static void cameraAutoFocus() {
        checkInit();
        RecorderManager.cameraAutoFocus();
    }

    public static void cameraFocus(int x, int y) {
        checkInit();
        RecorderManager.cameraFocus(x, y);
    }

    public static void onOrientationChanged() {
        checkInit();
        RecorderManager.onOrientationChanged();
    }

    /**
     * 截图
     */
    public static void screenshot(String path, int width, int height) {
        checkInit();
        RecorderManager.screenshot(true, path, width, height, 100);
    }

    public static void setMute(boolean mute) {
        checkInit();
        RecorderManager.setMute(mute);
    }

    /**
     * Unlike its setter, this skips checkInit and reads RecorderManager directly, even before
     * init.
     */
    public static boolean isMute() {
        return RecorderManager.isMute();
    }

    public interface ILivingCallBack {
        void getLivingList(ArrayList<String> data);
    }

    public interface ILivingListener {
        void getLiving(HashMap<String, String> data);
    }

    /**
     * Package-private; both helpers throw before init because of checkInit, and getAuthType and
     * getLivingUid rely on them.
     */
    static boolean isLiveBaseEnabled() {
        checkInit();
        return RdAuth.enableLiveBase();
    }

    static boolean isLiveYunEnabled() {
        checkInit();
        return RdAuth.enableLiveYun();
    }

    /**
     * startPublish, stopPublish, both setEncoderConfig overloads, the color-effect methods, onInit
     * and onExit all skip checkInit and forward straight to RecorderManager.
     */
    public static void startPublish(String rtmp, String title) {
        RecorderManager.startLive(rtmp, title);
    }

    public static void stopPublish() {
        RecorderManager.stopRecord();
    }

    /**
     * init calls this before initialized becomes true, so a checkInit here would make every init
     * throw.
     */
    public static void setEncoderConfig(LiveConfig config) {
        RecorderManager.setEncoderConfig(config);
    }

    public static void setEncoderConfig(int w, int h, int frame, int liveBps, boolean lowBeautify) {
        // Unlike the defaults in init, this overload sets no beautify level, leaving whatever a
        // new LiveConfig starts with.
        setEncoderConfig(new LiveConfig().setOutSize(w, h).setFrame(frame).setLiveBit(liveBps).setEnableLowBeautify(lowBeautify));
    }

    public static List<String> getSupportedColorEffects() {
        return RecorderManager.getSupportedColorEffects();
    }

    /**
     * 颜色滤镜
     */
    public static void setColorEffect(String effect) {
        RecorderManager.setColorEffect(effect);
    }

    /**
     * 设置重连时间
     */
    public static void setReconnectionTimeOut(int timeOut) {
        checkInit();
        RecorderManager.setReconnectionTimeOut(timeOut);
    }

    public static void onSaveInstanceState(Context context) {
        checkInit();
        RecorderManager.onSaveInstanceState(context);
    }

    public static void pausePublish() {
        checkInit();
        RecorderManager.pauseRecord();
    }

    @Deprecated
    public static void pasuePublish() {
        checkInit();
        // Deprecated alias; checkInit runs twice, once here and again inside pausePublish.
        pausePublish();

    }

    /**
     * 直播是否暂停
     */
    public static boolean isLivePaused(Context context) {
        checkInit();
        return RecorderManager.isLivePausing(context);
    }

    public static boolean onRestoreInstanceState(Context context) {
        checkInit();
        return RecorderManager.onRestoreInstanceState(context);
    }

    public static void onInit(Context context) {
        // Clears recorder data through onClearData; with no checkInit, this can run before init.
        RecorderManager.onClearData(context);
    }

    /**
     * 是否正在直播
     */
    public static boolean isLiving() {
        checkInit();
        return RecorderManager.isLiving();
    }

    /**
     * 允许打开低端机磨皮
     */
    public static boolean enableDeviceLowBeautify(boolean enable) {
        checkInit();
        return RecorderManager.enableDeviceLowBeautify(enable);
    }

    public static boolean isDeviceLowBeautify() {
        checkInit();
        return RecorderManager.isDeviceLowBeautifyEnabled();
    }

    /**
     * 允许混音
     */
    public static void enableMixAudio(boolean enable) {
        checkInit();
        RecorderManager.enableMixAudio(enable);
    }

    public static boolean isEnableMixAudio() {
        checkInit();
        return RecorderManager.isEnableMixAudio();
    }

    /**
     * 设置混音比重
     */
    public static void setMixFactor(int value) {
        checkInit();
        RecorderManager.setMixFactor(value);
    }

    public static int getMixFactor() {
        checkInit();
        return RecorderManager.getMixFactor();
    }

    /**
     * 设置美颜度
     */
    public static void setBeautifyLevel(int value) {
        checkInit();
        RecorderManager.setBeautifyLevel(value);
    }

    public static int getBeautifyLevel() {
        checkInit();
        return RecorderManager.getBeautifyLevel();
    }

    public static boolean enableCustomData() {
        checkInit();
        return RecorderManager.enableCustomData();
    }

    public static void setICustomData(ICustomData customData) {
        checkInit();
        RecorderManager.setCustomData(customData);
    }

    /**
     * 注册osdBuilder
     */
    public static void registerOSDBuilder(Class<?> cls) {
        checkInit();
        RecorderManager.registerOSDBuilder(cls);
    }

    /**
     * 获取直播中的uid
     */
    public static void getLivingUid(String uid, final ILivingListener l) {
        checkInit();
        // A uid lookup needs the Yun service; without it the listener gets a single "error" entry
        // at once, on the calling thread, and no request is made.
        if (RDLiveSDK.isLiveYunEnabled()) {
            // The handler is built on the main Looper, and uid goes to the request as its last
            // argument.
            RecorderManager.getLivingUid(new AsyncHttpResponseHandler(Looper.getMainLooper()) {
                @Override
                public void onSuccess(String content) {
                    HashMap<String, String> m = new HashMap<String, String>();
                    try {
                        JSONObject o = new JSONObject(content);
                        // A code of 200 gives a map with the keys rtmp, thumb, m3u8, title and
                        // liveId; any other code gives only "error", taken from the reply's
                        // message or a default text.
                        if (200 == o.getInt("code")) {
                            JSONObject d = o.getJSONObject("data");
                            // getString throws JSONException when a field is missing, which jumps
                            // to the catch; liveid alone is optional and becomes "".
                            String urlRtmp = d.getString("url_rtmp");
                            String urlM3u8 = d.getString("url_m3u8");
                            String thumbUrl = d.getString("thumbimg");
                            String title = d.getString("title");
                            String liveID = d.optString("liveid", "");


                            m.put("rtmp", urlRtmp);
                            m.put("thumb", thumbUrl);
                            m.put("m3u8", urlM3u8);
                            m.put("title", title);
                            m.put("liveId", liveID);
                        } else {
                            m.clear();
                            m.put("error", o.optString("message", "获取直播中的数据失败!"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        m.clear();
                        // On a parse failure the raw reply text itself becomes the error value, so
                        // a non-JSON body reaches the listener verbatim.
                        m.put("error", content);
                    }
                    // Callers tell success from failure by whether the map holds an "error" key; a
                    // null listener drops the result.
                    if (null != l) {
                        l.getLiving(m);
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    // A transport failure yields a fresh map with only the default error text; the
                    // Throwable is not passed on.
                    super.onFailure(error);
                    if (null != l) {
                        HashMap<String, String> m = new HashMap<String, String>();
                        m.put("error", "获取直播中的数据失败!");
                        l.getLiving(m);
                    }
                }
            }, uid);
        } else if (null != l) {
            HashMap<String, String> m = new HashMap<String, String>();
            m.put("error", "Uid直播功能已过期");
            l.getLiving(m);
        }
    }

    /**
     * 获取直播中的列表
     */
    public static void getLivingList(final ILivingCallBack l) {
        checkInit();
        // Unlike getLivingUid, no service check is made before this request.
        LiveUtils.getLiveUser(new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onSuccess(String content) {
                ArrayList<String> al = new ArrayList<String>();
                // An empty body, a code other than 200 or a JSON error all leave the list empty,
                // so an empty list does not tell "nobody live" apart from a bad reply.
                if (!TextUtils.isEmpty(content)) {
                    try {
                        JSONObject jo = new JSONObject(content);
                        if (200 == jo.getInt("code")) {
                            JSONArray ja = jo.getJSONArray("data");
                            int loop = ja.length();
                            for (int i = 0; i < loop; i++) {
                                al.add(ja.getString(i));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (null != l) {
                    l.getLivingList(al);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                if (null != l) {
                    // A failure is reported as null rather than an empty list, so callbacks must
                    // check for null.
                    l.getLivingList(null);
                }
            }
        });
    }

    public static void onExit(Context context) {
        // With no checkInit, onExit can run before init or after a failed init.
        RecorderManager.onExit(context);

    }

    /**
     * @return w,h
     */
    public static int[] getOutSize() {
        checkInit();
        return RecorderManager.getOutSize();
    }
}
