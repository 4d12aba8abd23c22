/*
 * Stand-in for the QQ Connect SDK's HTTP helper (com.tencent.open.utils), which no package
 * registry serves. The app only names its two nested exception types (as IRequestListener
 * parameters), so only those are here.
 */
package com.tencent.open.utils;

public class HttpUtils {
    private HttpUtils() {
    }

    public static class NetworkUnavailableException extends Exception {
        public NetworkUnavailableException(String message) {
            super(message);
        }
    }

    public static class HttpStatusException extends Exception {
        public HttpStatusException(String message) {
            super(message);
        }
    }
}
