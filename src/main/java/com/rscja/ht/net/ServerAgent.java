/*
 * Sends GET requests through Apache Commons HttpClient with a cookie read from app settings and a
 * user-agent string built from app and device details, both cached in static fields. httpGet
 * delegates to fetchWithRetry, which builds a fresh client and GetMethod for each attempt.
 * Transport failures are retried for up to three attempts, one second apart. A non-200 status or
 * the final failure becomes an AppException, and the returned body has control characters removed.
 */
package com.rscja.ht.net;

import android.os.Build;
import android.util.Log;

import com.rscja.ht.AppContext;
import com.rscja.ht.AppException;

import java.io.IOException;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

public class ServerAgent {
    /**
     * Static caches shared by all callers in the process; each is filled on first use.
     */
    private static String cookie;
    private static String userAgent;

    /**
     * The "cookie" setting is read again only while the cache is null or empty, so an empty stored
     * value is fetched on every call.
     */
    private static String getCookie(AppContext appContext) {
        if (cookie == null || cookie.isEmpty())
        {
            cookie = appContext.readSetting("cookie");
        }
        return cookie;
    }

    /**
     * An AppException from fetchWithRetry passes through unchanged; any other exception, runtime
     * ones included, is wrapped by AppException.fromException.
     */
    public static String httpGet(final AppContext appContext, String url) throws AppException {

        try {
            return fetchWithRetry(appContext, url);
        } catch (Exception e) {
            if (e instanceof AppException) {
                throw (AppException) e;
            }
            throw AppException.fromException(e);
        }
    }

    /**
     * Browser-compatible cookie handling, the library's default retry handler, 20 s connect and
     * socket timeouts, and a UTF-8 content charset.
     */
    private static HttpClient createClient() {
        HttpClient httpClient = new HttpClient();
        httpClient.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
        httpClient.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
                new DefaultHttpMethodRetryHandler());
        httpClient.getHttpConnectionManager().getParams()
                .setConnectionTimeout(20 * 1000);
        httpClient.getHttpConnectionManager().getParams()
                .setSoTimeout(20 * 1000);
        httpClient.getParams().setContentCharset("UTF-8");
        return httpClient;
    }

    /**
     * Sets a fixed Host header, keep-alive, and the given cookie and user agent; the 20 s socket
     * timeout is also set on the method itself.
     */
    private static GetMethod createGetMethod(String url, String xcookie, String userAgent) {
        GetMethod getMethod = new GetMethod(url);
        getMethod.getParams().setSoTimeout(20 * 1000);
        getMethod.setRequestHeader("Host", "203.0.113.10:8032");
        getMethod.setRequestHeader("Connection", "Keep-Alive");
        getMethod.setRequestHeader("Cookie", xcookie);
        getMethod.setRequestHeader("User-Agent", userAgent);
        return getMethod;
    }

    /**
     * Joins a fixed prefix, version name_code, "Android", the OS release, the device model and the
     * app's unique id with slashes, then caches the result.
     */
    private static String getUserAgent(final AppContext appContext) {

        if (userAgent == null || userAgent == "")
            {
            StringBuilder sb = new StringBuilder();
            sb.append("client.example");
            sb.append("/" + appContext.getPackageInfo().versionName + "_"
                    + appContext.getPackageInfo().versionCode);
            sb.append("/" + "Android");
            sb.append("/" + Build.VERSION.RELEASE);
            sb.append("/" + Build.MODEL);
            sb.append("/" + appContext.getUniqueId());
            userAgent = sb.toString();
        }
        return userAgent;
    }

    /**
     * time counts failed attempts: failures one and two sleep 1000 ms and retry, and the third
     * rethrows. So fail, sleep, fail, sleep, fail leaves time at 3 and throws.
     */
    private static String fetchWithRetry(final AppContext appContext, String url) throws AppException {
        final int RETRY_NUMBER = 3;
        final int RETRY_TIME_INTERVER = 1000;
        String cookie = getCookie(appContext);
        String userAgent = getUserAgent(appContext);
        Log.i("ServerAgent", "http_get() url=" + url);
        int time = 0;
        String responseBody = "";
        GetMethod getMethod = null;
        do {
            try {
                HttpClient httpClient = createClient();
                getMethod = createGetMethod(url, cookie, userAgent);

                int statusCode = httpClient.executeMethod(getMethod);
                Log.i("ServerAgent", "http_get statusCode" + statusCode);
                if (statusCode != 200) {
                    throw AppException.forCode(statusCode);
                }
                responseBody = getMethod.getResponseBodyAsString();

                Log.i("ServerAgent", "http_get " + responseBody);
                break;
            } catch (HttpException e) {
                // HttpException is a subclass of IOException in this library, so its catch must
                // come first; it is wrapped with fromGeneric rather than fromException.
                time++;
                if (time < RETRY_NUMBER) {
                    try {
                        Thread.sleep(RETRY_TIME_INTERVER);
                    } catch (InterruptedException e1) {
                        // Restores the interrupt flag before giving up, so code further up the
                        // stack can still see the interrupt.
                        Thread.currentThread().interrupt();
                        throw AppException.fromGeneric(e);
                    }
                    continue;
                }
                e.printStackTrace();

                throw AppException.fromGeneric(e);
            } catch (IOException e) {
                // Same retry rule for other I/O failures, wrapped with fromException on the last
                // attempt.
                time++;
                if (time < RETRY_NUMBER) {
                    try {
                        Thread.sleep(RETRY_TIME_INTERVER);
                    } catch (InterruptedException e1) {
                        Thread.currentThread().interrupt();
                        throw AppException.fromException(e);
                    }
                    continue;
                }
                e.printStackTrace();
                throw AppException.fromException(e);
            } finally {
                // Releases the connection after every attempt, whether it succeeded or failed.
                if (getMethod != null) {
                    getMethod.releaseConnection();
                }
            }
        } while (time < RETRY_NUMBER);
        // The loop ends only through the break after a successful attempt. \p{Cntrl} matches ASCII
        // codes 0–31 and 127, so line breaks and tabs in the body are removed too.
        return responseBody.replaceAll("\\p{Cntrl}", "");
    }
}
