/*
 * Runs each cloud GET on its own new thread and hands the whole body, or the exception, to the
 * handler's send, which moves it to the handler's looper.
 */
package com.rd.auth;

import java.net.URL;
import java.util.Scanner;

/** Requests to the SDK's cloud, whose base address is the setting "rd.live.cloud". */
public class LiveUtils {
    /** GETs base + path off the main thread; h gets the body or the error. */
    public static void get(String path, AsyncHttpResponseHandler h) {
        new Thread(() -> {
            try (Scanner in = new Scanner(new URL(System.getProperty("rd.live.cloud", "http://localhost:8090/") + path).openStream(), "UTF-8")) {
                // With the \\A delimiter the whole body is one token; an empty body gives ""
                // rather than no answer.
                h.send(in.useDelimiter("\\A").hasNext() ? in.next() : "", null);
            } catch (Exception ex) {
                h.send(null, ex);
            }
        }).start();
    }

    public static void getLiveUser(AsyncHttpResponseHandler h) {
        get("live/list", h);
    }
}
