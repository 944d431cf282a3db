/*
 * Wraps HttpURLConnection in three blocking operations that return a Result holding a success flag
 * and a message instead of throwing. A GET reads up to 4 MiB of body into a string. A download
 * streams a response into a file, and an upload posts one file as a multipart body. Download and
 * upload report progress to a listener about once per second. Between buffers they poll a volatile
 * cancelled flag, so cancel() called from another thread stops the transfer in progress.
 */
package com.rscja.ht.net;

import android.util.Log;

import com.rscja.ht.listener.TripleIntCallback;
import com.rscja.ht.listener.TripleIntListener;
import com.rscja.ht.model.Result;
import com.rscja.ht.util.SimpleConfig;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.UUID;

public class HttpUtils {
    private final String tag = "HttpUtils";
    /**
     * Written by cancel() on another thread and read inside the transfer loops; volatile makes
     * that write visible to the looping thread without locking.
     */
    private volatile boolean cancelled = false;

    public Result httpGet(String url) {
        // The default of 5000 ms applies to both the connect timeout and the read timeout.
        return httpGet(url, 5000);
    }

    public Result httpGet(String url, int timeout) {
        Result result = null;
        try {
            URL requestUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod("GET");
            // Redirects are handled by hand below, so only a 302 is followed, and only once; any
            // other 3xx code reaches the failure branch and is returned as its number.
            conn.setInstanceFollowRedirects(false);
            conn.connect();
            int resCode = conn.getResponseCode();
            conn.getResponseMessage();
            if (resCode == 302) {
                // The Location value must be an absolute URL; a relative or missing header makes
                // new URL throw MalformedURLException, which is reported as that failure.
                String location = conn.getHeaderField("Location");
                URL redirectUrl = new URL(location);
                // The redirect target gets the same timeouts and method, and its status code
                // replaces the first one for the checks below.
                conn = (HttpURLConnection) redirectUrl.openConnection();
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
                conn.setRequestMethod("GET");
                conn.connect();
                resCode = conn.getResponseCode();
                conn.getResponseMessage();
            }
            if (resCode == 200) {
                InputStream is = conn.getInputStream();
                // Fixed 4 MiB buffer, so a longer body is cut at 4,194,304 bytes.
                byte[] bytes = new byte[1024 * 1024 * 4];
                int count = 0;
                int n;
                // Each read asks only for the space still free, e.g. after 49,152 bytes the next
                // read may take at most 4,194,304 - 49,152; the loop ends at end of stream or when
                // the buffer is full. The bytes are decoded with the platform default charset.
                while (count < bytes.length && (n = is.read(bytes, count, bytes.length - count)) != -1) {
                    count += n;
                }
                if (is != null) {
                    is.close();
                }
                // count stays 0 for an empty body
                String data = new String(bytes, 0, Math.max(count, 0));
                Log.e("HttpUtils", "data=" + data);
                result = new Result(true, data);

            } else {
                // A status of 0 is mapped to -10, and other codes are returned as text, e.g. 404
                // gives Result(false, "404").
                if (resCode == 0) {
                    resCode = -10;
                }
                result = new Result(false, "" + resCode);
            }
        } catch (MalformedURLException e) {
            // MalformedURLException, ConnectException and SocketTimeoutException are subclasses of
            // IOException, so their catches must come before the IOException one.
            result = new Result(false, "MalformedURLException");
        } catch (ConnectException e) {
            result = new Result(false, "连接服务器失败");
        } catch (SocketTimeoutException e) {
            result = new Result(false, "服务器响应超时");
        } catch (IOException e) {
            result = new Result(false, "IOException");
        }

        // result is non-null here because the try and every catch assign it; runtime exceptions
        // propagate and never reach this line.
        SimpleConfig.log(tag, result.getMessage());

        return result;
    }

    /**
     * Streams a GET response into savePath, emptying any existing file first. The listener
     * receives (content length, bytes written so far, bytes since the last report).
     */
    public Result downloadFile(String download_url, String savePath, TripleIntListener callback) {
        RandomAccessFile randomFile = null;
        InputStream is = null;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(download_url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);

            // getResponseCode() opens the connection implicitly, so no connect() call is needed.
            final int resCode = conn.getResponseCode();
            SimpleConfig.log(tag,
                    "DownloadThread==> conn.getResponseCode()==" + resCode);
            if (resCode == 200) {
                // Returns -1 when the length is unknown or exceeds Integer.MAX_VALUE; in that case
                // the fileLen == writeLen check on cancel cannot succeed.
                int fileLen = conn.getContentLength();
                is = conn.getInputStream();
                byte[] buffer = new byte[1024 * 4];
                int writeLen = 0;
                int curr;
                SimpleConfig.log(tag, "---开始下载---");
                randomFile = new RandomAccessFile(savePath, "rw");
                // setLength(0) drops the contents of an older, longer file, so writing from offset
                // 0 leaves no stale tail.
                randomFile.setLength(0);
                long startTime = System.currentTimeMillis();
                // Bytes since the last report, reset after each one so the listener can derive a
                // rate; e.g. 307,200 bytes read in the 1.2 s window gives curCount 307200.
                int curCount = 0;
                while ((curr = is.read(buffer)) != -1) {

                    writeLen += curr;
                    curCount += curr;
                    SimpleConfig.log(tag, "总长度:" + fileLen + ",已经完成的文件downLen="
                            + writeLen);
                    randomFile.write(buffer, 0, curr);

                    // Reports happen only after a buffer arrives and at least 1000 ms after the
                    // previous report, so a stalled stream produces no reports.
                    if (callback != null && (System.currentTimeMillis() - startTime) > 1000) {
                        startTime = System.currentTimeMillis();
                        callback.onValuesChanged(fileLen, writeLen, curCount);
                        curCount = 0;
                    }
                    // Cancellation is checked after each buffer is written, so the file keeps
                    // everything read up to that point.
                    if (cancelled) {
                        try {
                            randomFile.close();
                            is.close();
                            conn.disconnect();
                        } catch (Exception e) {
                        }
                        if (callback != null) {
                            callback.onValuesChanged(fileLen, writeLen, curCount);
                        }
                        // A cancel that lands after the last buffer still counts as success when
                        // every announced byte was written.
                        if (fileLen == writeLen) {
                            return new Result(true, "下载完成");
                        }

                        return new Result(false, "下载失败");
                    }
                }
                // This final report covers the bytes since the last timed report, so the listener
                // sees the final total.
                if (callback != null) {
                    callback.onValuesChanged(fileLen, writeLen, curCount);
                }
                SimpleConfig.log(tag, "下载完成 len=" + writeLen);

                try {
                    randomFile.close();
                    is.close();
                    conn.disconnect();
                } catch (Exception e) {
                }
                return new Result(true, "下载完成");

            } else {
                SimpleConfig.log(tag, "请求下载服务器失败!");
                try {
                    conn.disconnect();
                } catch (Exception e1) {
                }
                return new Result(false, "下载失败,连接服务器出错! conn.getResponseCode():" + resCode);
            }

        } catch (Exception e) {
            // Any exception, including a failure to open the file or a runtime error, closes
            // whatever was opened and returns the exception message, so nothing is thrown to the
            // caller.
            closeQuietly(randomFile);
            closeQuietly(is);
            if (conn != null) {
                conn.disconnect();
            }
            SimpleConfig.log(tag, "DownloadAPKThread 下载失败!Exception:" + e.getMessage());
            return new Result(false, "DownloadAPKThread 下载失败!Exception:" + e.getMessage());
        }

    }

    /**
     * Posts one file as a multipart/form-data body with a single part named "file", then reads a
     * 200 reply as text. It succeeds only on status 200 with every byte of the file sent. A
     * cancelled upload still closes the body, reads the reply and returns false.
     */
    public Result uploadFile(String urlString, String filePath, TripleIntCallback callback) {
        Log.e(tag, "------uploadFile--------");
        File uploadFile = new File(filePath);
        if (!uploadFile.exists())
            return new Result(false, "Not found file!");
        // The random UUID serves as the multipart boundary, which makes it very unlikely to occur
        // in the file's bytes.
        String newName = UUID.randomUUID().toString();
        String fileName = uploadFile.getName();
        int fileLen = (int) uploadFile.length();
        FileInputStream fis = null;
        FileInputStream fis2 = null;
        OutputStream output = null;
        HttpURLConnection httpUrlConnection = null;
        try {
            File srcFile = new File(filePath);
            fis = new FileInputStream(srcFile);

            httpUrlConnection = (HttpURLConnection) new URL(urlString)
                    .openConnection();
            // Chunked streaming sends the body in 256 KiB chunks as it is written, instead of
            // buffering the whole file to compute Content-Length.
            httpUrlConnection.setChunkedStreamingMode(256 * 1024);
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setUseCaches(false);
            httpUrlConnection.setRequestMethod("POST");
            httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
            httpUrlConnection.setRequestProperty("Charset", "UTF-8");
            httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary="
                    + newName);
            output = httpUrlConnection.getOutputStream();
            // Part header: the opening boundary line, the disposition with the file's own name,
            // the content type, then a blank line before the raw bytes.
            output.write(("--" + newName + "\r\n")
                    .getBytes());
            output.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n")
                    .getBytes());
            output.write("Content-Type:application/octet-stream \r\n".getBytes());
            output.write("\r\n".getBytes());
            byte[] buffer = new byte[8192];
            int upTotal = 0;
            int curr = 0;
            SimpleConfig.log(tag, "开始上传");
            int count = 0;
            fis2 = new FileInputStream(filePath);
            long startTime = System.currentTimeMillis();
            while ((count = fis2.read(buffer)) != -1) {
                output.write(buffer, 0, count);
                upTotal += count;
                curr += count;
                SimpleConfig.log(tag, "fileLen=" + fileLen + " upTotal=" + upTotal
                        + " curr=" + count);
                // Same one-second throttle as the download; the timer restarts only when a
                // callback exists.
                if (System.currentTimeMillis() - startTime > 1000) {
                    if (callback != null) {
                        startTime = System.currentTimeMillis();
                        callback.onValuesChanged(fileLen, upTotal, curr);
                        curr = 0;
                    }
                }
                // A cancel only leaves the loop; the closing boundary is still written and the
                // reply awaited, so the server receives a complete but shorter body.
                if (cancelled) {
                    SimpleConfig.log(tag, "停止上传");
                    break;
                }

            }

            if (callback != null) {
                callback.onValuesChanged(fileLen, upTotal, curr);
            }

            // A CRLF ends the file data, and the boundary followed by -- closes the multipart
            // body; both must be written before the response is requested.
            output.write("\r\n".getBytes());
            output.write(("--" + newName + "--\r\n").getBytes());
            fis.close();
            output.flush();
            output.close();
            // Closing the chunked output writes the terminating chunk, and getResponseCode() then
            // waits for the server's reply.
            int resCode = httpUrlConnection.getResponseCode();
            String resMessage = httpUrlConnection.getResponseMessage();
            Log.e(tag, "上传:" + resCode + "  msg:" + resMessage);
            if (resCode == 200) {
                InputStream ins = httpUrlConnection.getInputStream();
                InputStreamReader isr = new InputStreamReader(ins);
                BufferedReader in = new BufferedReader(isr);
                StringBuilder sbRsult = new StringBuilder();
                String line;
                // Lines are joined without separators, so a multi-line reply comes back as one
                // line.
                while ((line = in.readLine()) != null)
                    sbRsult.append(line);
                in.close();
                isr.close();
                ins.close();
                httpUrlConnection.disconnect();
                SimpleConfig.log(tag, "上传  fileLen=" + fileLen + "  upTotal:"
                        + upTotal + " sbRsult=" + sbRsult);
                // A 200 reply still yields false when fewer bytes were sent than the file length,
                // as after a cancel.
                if (fileLen == upTotal) {
                    return new Result(true, sbRsult.toString());
                }
                return new Result(false, sbRsult.toString());
            }
            httpUrlConnection.disconnect();
            return new Result(false, resMessage);
        } catch (MalformedURLException e) {
            // Same exception-to-message mapping as httpGet, plus a catch-all that returns the
            // exception's own message.
            return new Result(false, "MalformedURLException");
        } catch (ConnectException e) {
            return new Result(false, "连接服务器失败");
        } catch (SocketTimeoutException e) {
            return new Result(false, "服务器响应超时");
        } catch (IOException e) {
            return new Result(false, "IOException");
        } catch (Exception e) {
            return new Result(false, "Exception:" + e.getMessage());
        } finally {
            // Runs after every return above, closing the streams and connection again; closing an
            // already-closed stream has no effect.
            closeQuietly(fis);
            closeQuietly(fis2);
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
            closeQuietly(output);
        }
    }

    /**
     * Sets the shared flag; nothing clears it, so every later download or upload on this instance
     * stops after its first buffer.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * Closes c if it is non-null and ignores IOException, so a close failure during cleanup cannot
     * replace the result being returned.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }
}
