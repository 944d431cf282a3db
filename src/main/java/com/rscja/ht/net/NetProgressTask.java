/*
 * Runs one HttpUtils operation (GET, file download or multipart upload) on an AsyncTask background
 * thread while a ProgressDialog is shown, then hands the Result to a ResultListener. Each start
 * method calls setup, which creates fresh stats, HttpUtils and dialog, then sets the mode and
 * calls execute. onPreExecute styles the dialog for that mode. During transfers this task is the
 * progress listener: onValuesChanged turns offsets into a percentage and a speed text and
 * publishes them to the UI thread. Since an AsyncTask executes only once, each instance serves a
 * single start call.
 */
package com.rscja.ht.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.rscja.ht.listener.ResultListener;
import com.rscja.ht.listener.TripleIntCallback;
import com.rscja.ht.listener.TripleIntListener;
import com.rscja.ht.model.Params;
import com.rscja.ht.model.Result;
import com.rscja.ht.util.FileUtils;
import com.rscja.ht.util.SimpleConfig;

import java.math.BigDecimal;

public class NetProgressTask extends AsyncTask implements TripleIntListener, TripleIntCallback {

    private final int MODE_DOWNLOAD = 0;
    private final int MODE_UPLOAD = 1;
    private final int MODE_GET = 2;

    private ProgressDialog progressDialog;
    private ResultListener callback;
    private Context context;
    /**
     * Each start method overwrites this after setup and before execute, because onPreExecute and
     * doInBackground both read it.
     */
    private int mode = MODE_GET;
    private String speedText = "";
    private String url = "";
    private String filePath = "";

    private long startTime = 0;
    private long lastTime = 0;
    private long endTime = 0;
    /**
     * Created in setup, so execute must not run before setup or doInBackground fails on null.
     */
    private Params stats = null;

    /**
     * Runs the HttpUtils call for the current mode on the background thread and records start and
     * end times into stats; an unknown mode returns null.
     */
    protected Result doInBackground(String... params) {
        Result result = null;

        startTime = System.currentTimeMillis();
        lastTime = System.currentTimeMillis();
        stats.setStartTime(startTime);

        switch (mode) {
            case MODE_DOWNLOAD:
                result = httpUtils.downloadFile(url, filePath, this);
                break;
            case MODE_UPLOAD:
                result = httpUtils.uploadFile(url, filePath, this);
                break;
            case MODE_GET:
                result = httpUtils.httpGet(url);
                break;
            default:
                break;
        }

        endTime = System.currentTimeMillis();
        stats.setEndTime(endTime);

        // Duration in whole seconds, at least 1: 2,750 ms gives 2, and 400 ms gives 0, which is
        // raised to 1.
        int repeatCount = (int) (endTime - startTime) / 1000;
        if (0 == repeatCount) {
            repeatCount = 1;
        }
        stats.setRepeatCount(repeatCount);

        return result;
    }

    /**
     * Runs on the UI thread for each publishProgress; a negative percentage updates only the speed
     * text.
     */
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        int intProgress = progress[0];
        progressDialog.setMessage(speedText);
        if (intProgress >= 0) {
            progressDialog.setProgress(intProgress);
        }
    }

    /**
     * Downloads and uploads pass stats to the listener and GET passes null. Dialog.cancel() also
     * fires the cancel listener set in setup, which cancels this run's HttpUtils and drops the
     * reference to it.
     */
    protected void onPostExecute(final Result result) {
        super.onPostExecute(result);
        if (callback != null) {
            switch (mode) {
                case MODE_DOWNLOAD:
                case MODE_UPLOAD:
                    callback.onResult(result, stats);
                    break;
                case MODE_GET:
                    callback.onResult(result, null);
                    break;
            }
        }

        progressDialog.cancel();

    }

    /**
     * AsyncTask is used as a raw type, so these Object overrides are what the framework calls; the
     * casts hold because execute and publishProgress are given String[] and Integer[] arrays.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        return doInBackground((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        onPostExecute((Result) result);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        onProgressUpdate((Integer[]) values);
    }

    /**
     * Runs on the UI thread before the background work: transfers get a 0–100 horizontal bar and
     * GET gets a spinner; a touch outside the dialog does not cancel it.
     */
    protected void onPreExecute() {
        super.onPreExecute();
        switch (mode) {
            case MODE_DOWNLOAD:
            case MODE_UPLOAD:
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setProgress(0);
                progressDialog.setMax(100);
                break;
            case MODE_GET:
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                break;
        }

        progressDialog.setMessage(speedText);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private final String logTag = "NetProgressDialog";
    private HttpUtils httpUtils = null;

    public NetProgressTask(Context context) {
        this.context = context;
    }

    /**
     * Divides with BigDecimal, rounding half up to scale decimal places: 512 of 1024 gives 0.50,
     * and 1 of 3 gives 0.33. A zero divisor throws ArithmeticException.
     */
    private static float divide2(float x, float y, int scale) {
        BigDecimal b1 = new BigDecimal(Float.toString(x));
        BigDecimal b2 = new BigDecimal(Float.toString(y));
        return b1.divide(b2, scale, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    /**
     * Runs in GET mode, so the body text goes to the listener and nothing is written to a file.
     */
    public void startDownload(String title, String download_url,
                                ResultListener callback) {
        SimpleConfig.log(logTag, "startDownloadFile  url=" + download_url);
        setup(title, download_url, callback, "");
        mode = MODE_GET;
        execute(new String[0]);
    }

    public void startDownloadToFile(String title, String download_url,
                                    String savePath, ResultListener callback) {
        SimpleConfig.log(logTag, "startDownloadFile  url=" + download_url
                + "  savePath=" + savePath);
        setup(title, download_url, callback, savePath);
        mode = MODE_DOWNLOAD;
        execute(new String[0]);
    }


    /**
     * Builds a new HttpUtils and dialog for each run; cancelling the dialog tells that HttpUtils
     * to stop its transfer loop.
     */
    private void setup(String title, String url, ResultListener callback,
                       String filePath) {
        stats = new Params();
        this.url = url;
        this.callback = callback;
        this.filePath = filePath;

        httpUtils = new HttpUtils();
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(title);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                SimpleConfig.log(logTag, "-----onCancel-------");

                httpUtils.cancel();
                httpUtils = null;
            }
        });
    }



    public void startUpload(String title, String urlString, String upFilePath,
                                ResultListener callback) {
        SimpleConfig.log(logTag, "statrUploadFile  url=" + urlString + "  upFilePath="
                + upFilePath);
        setup(title, urlString, callback, upFilePath);
        mode = MODE_UPLOAD;
        execute(new String[0]);
    }

    /**
     * Called on the background thread. startOffset receives the total length and endOffset the
     * bytes done, e.g. 3,000,000 of 10,000,000 gives 0.30, shown as 30. Speed divides the bytes
     * since the last report by the whole seconds since the last call, at least 1, so 1,200 ms
     * counts as 1 s.
     */
    @Override
    public void onValuesChanged(int allLen, int totalLen, int curCount) {
        stats.setEndOffset(totalLen);
        stats.setStartOffset(allLen);
        int nowPro = (int) (divide2(totalLen, allLen, 2) * 100);
        long endTime = System.currentTimeMillis();
        long bTime = (endTime - lastTime) / 1000;
        if (0 == bTime) {
            bTime = 1;
        }
        lastTime = endTime;

        // publishProgress delivers the value to onProgressUpdate on the UI thread, which also
        // reads speedText.
        speedText = FileUtils.formatBitrate(curCount / bTime) + "/s";
        publishProgress(new Integer[]{nowPro});
    }
}
