/*
 * Lets the user pick a file from a list published by the test server and download it, or, when
 * started with the "fromAuto" extra, downloads a test file chosen by network type with no user
 * input. onCreate picks the path: loadFileList fills the list for manual use, while auto mode
 * calls startDownload at once. A tapped row stores its URL in downloadUrl, which the confirm
 * dialog and the download callback then read. startDownload hands the transfer to NetProgressTask
 * and, in its callback, shows a report and, in auto mode, writes pass/fail into shared appContext
 * fields before moving to the next activity.
 */
package com.rscja.ht.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.rscja.ht.AppConfig;
import com.rscja.ht.R;
import com.rscja.ht.UIHelper;
import com.rscja.ht.adapter.FileListAdapter;
import com.rscja.ht.listener.ResultListener;
import com.rscja.ht.model.FileEntry;
import com.rscja.ht.model.FileList;
import com.rscja.ht.model.Params;
import com.rscja.ht.model.Result;
import com.rscja.ht.net.NetProgressTask;
import com.rscja.ht.util.FileUtils;
import com.rscja.ht.util.NetworkUtil;
import com.rscja.ht.util.SimpleConfig;
import com.rscja.ht.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadActivity extends BaseActivity {
    private TextView loadingText;
    private ListView fileListView;
    private FileListAdapter adapter;
    /**
     * Starts empty so the adapter still gets a list when the server's list cannot be parsed.
     */
    private List<FileEntry> files = new ArrayList<FileEntry>();
    /**
     * Shared by the row click, the confirm dialog and the download callback, which copies it into
     * the auto-mode report.
     */
    private String downloadUrl;
    private AlertDialog confirmDialog;
    /**
     * True only when the intent carried "fromAuto"; it switches startDownload's callback to record
     * results and chain activities.
     */
    private boolean fromAuto = false;
    private boolean intranet = false;
    /**
     * Limit in seconds, compared with the download's repeat count; onCreate sets it to 10 or 30 in
     * auto mode.
     */
    private int autoTimeLimit = 10;

    /**
     * Bind view elements
     */
    private void initViews() {
        loadingText = (TextView) findViewById(R.id.tvLoding);
        fileListView = (ListView) findViewById(R.id.lvFiles);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        // The title is the download_title format filled with the inherited networkType.
        tvTitle.setText(String.format(getString(R.string.download_title), networkType));
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView titleView = (TextView) view.findViewById(R.id.tvTitle);
                // The URL comes from the tag on the row's title view, not from its visible text.
                downloadUrl = titleView.getTag().toString();
                Log.e("DownloadActivity", "" + downloadUrl);
                confirmDialog = new AlertDialog.Builder(DownloadActivity.this)
                        .setTitle(R.string.download_msg_down_file)
                        .setMessage(R.string.download_msg_down_confirm)
                        .setPositiveButton(R.string.download_msg_confirm, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The inherited netConnected flag is checked here; startDownload
                                // checks the network again itself.
                                if (StringUtils.isEmpty(downloadUrl)) {
                                    UIHelper.showToast(DownloadActivity.this, R.string.download_msg_file_path_not_exist);
                                    return;
                                }
                                if (!netConnected) {
                                    UIHelper.showToast(DownloadActivity.this, R.string.up_msg_net_not_conn);
                                    return;
                                }

                                startDownload(downloadUrl);
                            }
                        })
                        .setNegativeButton(R.string.download_msg_cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();

                confirmDialog.show();
            }
        });
    }

    /**
     * Start download from the server
     */
    private void startDownload(String url) {
        if (!NetworkUtil.isConnected(DownloadActivity.this)) {
            UIHelper.showToast(DownloadActivity.this, R.string.up_msg_net_not_conn);
            return;
        }

        // Creates the folder so the fixed save path below has an existing parent.
        File directory = new File(AppConfig.handsetDir + "Downloadtest/");
        if (!directory.exists()) {
            directory.mkdirs();
        }
        // Every download writes to this one file, so each run replaces the last.
        final String savePath = AppConfig.handsetDir + "Downloadtest/down.tmp";

        NetProgressTask downloadTask = new NetProgressTask(this);
        downloadTask.startDownloadToFile(getString(R.string.download_msg_downing), url, savePath,
                new ResultListener() {

                    @Override
                    public void onResult(Result result, Params params) {

                        if (result.isSuccess()) {
                            UIHelper.showToast(DownloadActivity.this, R.string.download_msg_down_succ);
                            // By the resource keys, startOffset is the file size, endOffset the
                            // downloaded size and repeatCount the total seconds; average speed is
                            // startOffset / repeatCount, e.g. 2,000,000 bytes over 4 s gives
                            // 500,000 per second for formatBitrate.
                            String reportMessage = getString(R.string.up_msg_file_size)
                                    + FileUtils.formatSize(params.getStartOffset()) + "\n"
                                    + getString(R.string.download_msg_down_file_size)
                                    + FileUtils.formatSize(params.getEndOffset()) + "\n"
                                    + getString(R.string.up_msg_start_time)
                                    + StringUtils.formatTime(params.getStartTime()) + "\n"
                                    + getString(R.string.up_msg_stop_time) + StringUtils.formatTime(params.getEndTime())
                                    + "\n" + getString(R.string.download_msg_total_time) + params.getRepeatCount()
                                    + "s\n" + getString(R.string.up_msg_avg_speed)
                                    + FileUtils.formatBitrate(params.getStartOffset() / params.getRepeatCount()) + "/s";
                            new AlertDialog.Builder(DownloadActivity.this)
                                    .setTitle(R.string.download_msg_down_report).setMessage(reportMessage)
                                    .setNegativeButton(R.string.download_msg_close, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).show();
                            // Manual downloads stop at the report; only auto mode records the
                            // result and moves on.
                            if (fromAuto) {
                                // A run passes when it takes no longer than the limit: with a
                                // limit of 10, 10 s passes and 11 s fails. Either way the chain
                                // goes on to UploadActivity.
                                if (params.getRepeatCount() > autoTimeLimit) {
                                    appContext.downloadOk = false;
                                } else {
                                    appContext.downloadOk = true;
                                }
                                // Later steps of the auto run read this URL plus report from the
                                // shared context.
                                appContext.downloadText = downloadUrl + "\n" + reportMessage;
                                Intent intent = new Intent(DownloadActivity.this, UploadActivity.class);
                                intent.putExtra("fromAuto", true);
                                intent.putExtra("intranet", intranet);
                                startActivity(intent);
                            }
                        } else {
                            // A failed manual download shows nothing here beyond what
                            // NetProgressTask shows itself.
                            if (fromAuto) {
                                appContext.downloadOk = false;
                                appContext.downloadText = downloadUrl + "\n"
                                        + getString(R.string.download_msg_down_fail);
                                // A failure ends the whole auto run: autoRun is cleared and
                                // control returns to AutoRunNetworkActivity instead of going on to
                                // upload.
                                appContext.autoRun = false;
                                appContext.failMessage = getString(R.string.download_msg_up_fail);
                                Intent intent = new Intent(DownloadActivity.this, AutoRunNetworkActivity.class);
                                intent.putExtra("fromAuto", true);
                                startActivity(intent);
                            }

                        }

                    }
                });
    }

    /**
     * Load file list of the server
     */
    private void loadFileList() {
        // Shows the loading text and hides the list until the request finishes.
        loadingText.setVisibility(View.VISIBLE);
        loadingText.setText(getString(R.string.msg_loding));
        fileListView.setVisibility(View.GONE);
        NetProgressTask task = new NetProgressTask(DownloadActivity.this);
        // The list is a text file at /Test/filelist.txt on the server address taken from
        // AppConfig.
        task.startDownload(getString(R.string.msg_loding), "http://" + AppConfig.getInstance(appContext).getServer("203.0.113.10:8032") + "/Test/filelist.txt", new ResultListener() {

            @Override
            public void onResult(Result result, Params params) {
                if (result.isSuccess()) {
                    FileList fileList = FileList.fromJson(result.getMessage());
                    Log.e("DownloadActivity", "");
                    // A null parse result keeps the previous list, so an unreadable response shows
                    // an empty list, not the no-data text.
                    if (fileList != null) {
                        files = fileList.getEntries();
                    }

                    adapter = new FileListAdapter(DownloadActivity.this, files, R.layout.file_list_item);
                    fileListView.setAdapter(adapter);
                    loadingText.setVisibility(View.GONE);
                    fileListView.setVisibility(View.VISIBLE);

                    scrollToBottom(fileListView);
                } else {
                    // Only a failed request shows the no-data message.
                    loadingText.setText(getString(R.string.msg_no_data));
                    fileListView.setVisibility(View.GONE);
                    loadingText.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);

        autoRunMode = true;
        initViews();

        // The extra decides between an unattended test download and the manual file list.
        fromAuto = getIntent().getBooleanExtra("fromAuto", false);
        if (fromAuto) {
            prepareAutoRun();

            // On Wi-Fi the 2M file is used and the limit is 30 s; the "intranet" extra switches to
            // a second configured server address.
            if (networkType.toUpperCase().contains("WIFI")) {
                downloadUrl = "http://" + AppConfig.getInstance(appContext).getServer("203.0.113.10:8032") + "/test/dfile/2M.rar";

                intranet = getIntent().getBooleanExtra("intranet", false);
                SimpleConfig.log("DownloadActivity", "isIntranet=" + intranet);
                if (intranet) {
                    downloadUrl = "http://" + AppConfig.getInstance(appContext).getServer("192.168.100.13:8032") + "/test/dfile/2M.rar";
                }

                autoTimeLimit = 30;
            } else {

                // On mobile networks slow links get 30 s and others 10 s; 2G downloads the 10kb
                // file and all other types the 100kb file.
                if (appContext.isSlowNetwork()) {
                    autoTimeLimit = 30;
                } else {
                    autoTimeLimit = 10;
                }

                if ("2G".equals(NetworkUtil.getNetworkType(this).toUpperCase())) {
                    downloadUrl = "http://" + AppConfig.getInstance(appContext).getServer("203.0.113.10:8032") + "/test/dfile/10kb.rar";
                } else {
                    downloadUrl = "http://" + AppConfig.getInstance(appContext).getServer("203.0.113.10:8032") + "/test/dfile/100kb.rar";
                }

                // An optional file may override the server address
                String testPathStr = AppConfig.handsetDir + "TestPath.txt";
                // The file's text is used as the host as it stands, joined with port 8032 and the
                // 100kb path, so it also overrides the 2G choice. A null or empty read leaves the
                // URL unchanged.
                File testPathFile = new File(testPathStr);
                if (testPathFile.exists()) {
                    String newIP = FileUtils.readFile(testPathStr);
                    if (newIP != null && !newIP.isEmpty()) {
                        Log.e("DownloadActivity", "---------newIP=" + newIP);
                        downloadUrl = "http://" + newIP + ":8032/test/dfile/100kb.rar";
                    }
                }
            }

            Log.e("DownloadActivity", "---------downPath=" + downloadUrl);
            // In auto mode the download starts at once and the server list is never loaded.
            startDownload(downloadUrl);
        } else {
            loadFileList();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a still-open confirm dialog so it does not outlive the activity's window.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.cancel();
        }
    }
}
