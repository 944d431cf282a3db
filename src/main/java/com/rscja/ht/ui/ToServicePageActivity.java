/*
 * Hosts a WebView page from the configured server and gives it a JavaScript bridge that reports
 * device identifiers and starts two network requests, "bind" and "upload". A bridge call stores
 * the page's nid in a field and posts a message to the handler. The handler starts a worker thread
 * that sends an HTTP GET, and the worker posts the result back to the handler as a toast message.
 * onCreate must load serverConfig before initUrls rebuilds every endpoint from it, and initUrls
 * must run before initWebView loads the page.
 */
package com.rscja.ht.ui;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rscja.ht.AppConfig;
import com.rscja.ht.R;
import com.rscja.ht.UIHelper;
import com.rscja.ht.net.ServerAgent;
import com.rscja.ht.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ToServicePageActivity extends BaseActivity {
    /**
     * Message codes that the handler switches on: show a toast, start the bind request, start the
     * upload request.
     */
    private final int msgShowToast = 0;
    private final int msgBindMac = 1;
    private final int msgUpMac = 2;


    /**
     * These are start-up defaults only; initUrls replaces every URL from the configured endpoint
     * in onCreate. Most URLs end in "mac=" so that callers can append the device id and then
     * further query parameters.
     */
    private String serverHost = "192.168.100.16:9099";
    private String backupHost = "203.0.113.1:9099";
    private String apiHost = "192.168.100.16:9099";
    private String upMacUrl = "http://" + serverHost + "/Android_Client/ashx/pda/up_pda_mac.ashx?mac=";
    private String bindMacUrl = "http://" + serverHost + "/Android_Client/ashx/pda/bindmac.ashx?mac=";
    private String bindMacNewUrl = "http://" + serverHost + "/Android_Client/ashx/pda/bindmacNew.ashx?mac=";
    private String openMacUrl = "http://" + serverHost + "/Android_Client/ashx/pda/openmacstr.ashx?mac=";
    private String getTaskUrl = "http://" + serverHost + "/Android_Client/ashx/pda/get_Task.ashx?mac=";
    private String deleteKaweiUrl = "http://" + serverHost + "/Android_Client/ashx/pda/delete_kawei.ashx?mac=";
    private String addLogUrl = "http://" + serverHost + "/Android_Client/ashx/pda/add_log.ashx";
    private String sysTimeUrl = "http://" + apiHost + "/Android_Client/ashx/pda/getSysTime.ashx";
    private String setKaweiUrl = "http://" + serverHost + "/Android_Client/ashx/pda/set_kawei.ashx?mac=";
    private String apkUrl = "http://" + apiHost + "/Android_Client/ashx/pda/apk.ashx";
    private String sysInfoUrl = "http://" + apiHost + "/Android_Client/ashx/pda/up_sys_info.ashx";
    private Thread bindThread;
    private Thread uploadThread;
    /**
     * The JavaScript bridge writes these and the worker threads read them, so each must be set
     * before its message is posted.
     */
    private String bindNid = "";
    private String upMacNid = "";

    private AppConfig serverConfig;
    /**
     * A one-element array that is passed to appContext.getImei. A non-empty imeiList[0] selects
     * the longer URL form and the four-field getMac output.
     */
    String[] imeiList = new String[]{
            ""
    };

    /**
     * The handler is created together with the activity, so it runs messages on the main thread.
     * That is why toasts are shown here while the HTTP calls are moved onto new threads.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case msgShowToast: {
                    String tipMessage = (String) msg.obj;
                    UIHelper.showToastMessage(ToServicePageActivity.this, tipMessage);
                }
                break;

                case msgBindMac: {

                    bindThread = new Thread() {
                        @Override
                        public void run() {
                            String tempMac = getDeviceMac();
                            String msg = "网络错误";

                            try {
                                String url;
                                // With a second id in imeiList[0], the bindmacNew endpoint is used
                                // and also gets imei2; otherwise the plain bindmac endpoint is
                                // used.
                                if (imeiList.length > 0 && ! imeiList[0].isEmpty()) {

                                    url = bindMacNewUrl + tempMac + "&imei2=" + imeiList[0] + "&nid=" + bindNid;
                                } else {
                                    url = bindMacUrl + tempMac + "&nid=" + bindNid;
                                }
                                String result = ServerAgent.httpGet(appContext, url);
                                // Only a body of exactly "true" counts as success. Any exception,
                                // including one from a null result, leaves msg at its initial
                                // network-error text.
                                if (!result.equals("") && result.equals("true")) {
                                    msg = "绑定成功";
                                } else {
                                    msg = "绑定失败";
                                }

                            } catch (Exception e) {

                            }
                            // The outcome goes back through the handler so that the toast is shown
                            // on the main thread and not on this worker.
                            Message message = new Message();
                            message.what = msgShowToast;
                            message.obj = msg;

                            handler.sendMessage(message);
                        }
                    };
                    bindThread.start();
                }
                break;

                case msgUpMac:{
                    uploadMac();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Formats the current local time. initWebView uses it as the t query value, so the page URL
     * changes with each load time.
     */
    private String getCurrentTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        Date curDate = new Date();
        return formatter.format(curDate);
    }

    /**
     * Returns the first usable id in this order: the IMEI from getImei, then the MAC unless it is
     * empty or the literal "NULL", then the unique id, and finally the fixed string "UNKNOW".
     */
    private String getDeviceMac() {
        String mac;
        String result = appContext.getImei(imeiList);
        if(!StringUtils.isEmpty(result)) return result;

        mac = appContext.getMac();
        if(!StringUtils.isEmpty(mac) && !"NULL".equals(mac)) return mac;

        String tempMac = appContext.getUniqueId();

        if(!StringUtils.isEmpty(tempMac)) return tempMac;

        return "UNKNOW";
    }

    /**
     * Rebuilds each URL from serverConfig's endpoint, so serverConfig must already be set.
     * backupHost keeps its fixed value.
     */
    private void initUrls()
    {
        serverHost = serverConfig.getServerEndpoint();
        backupHost = "203.0.113.1:9099";
        apiHost = serverConfig.getServerEndpoint();
        upMacUrl = "http://" + serverHost + "/Android_Client/ashx/pda/up_pda_mac.ashx?mac=";
        bindMacUrl = "http://" + serverHost + "/Android_Client/ashx/pda/bindmac.ashx?mac=";
        bindMacNewUrl = "http://" + serverHost + "/Android_Client/ashx/pda/bindmacNew.ashx?mac=";
        openMacUrl = "http://" + serverHost + "/Android_Client/ashx/pda/openmacstr.ashx?mac=";
        getTaskUrl = "http://" + serverHost + "/Android_Client/ashx/pda/get_Task.ashx?mac=";
        deleteKaweiUrl = "http://" + serverHost + "/Android_Client/ashx/pda/delete_kawei.ashx?mac=";
        addLogUrl = "http://" + serverHost + "/Android_Client/ashx/pda/add_log.ashx";
        sysTimeUrl = "http://" + apiHost + "/Android_Client/ashx/pda/getSysTime.ashx";
        setKaweiUrl = "http://" + serverHost + "/Android_Client/ashx/pda/set_kawei.ashx?mac=";
        apkUrl = "http://" + apiHost + "/Android_Client/ashx/pda/apk.ashx";
        sysInfoUrl = "http://" + apiHost + "/Android_Client/ashx/pda/up_sys_info.ashx";
    }

    private void initWebView()
    {
        WebView web = (WebView) findViewById(R.id.webview);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebChromeClient(new WebChromeClient());
        // Exposes the bridge to page scripts as the global object "dictionary". Only its
        // @JavascriptInterface methods can be called from the page.
        web.addJavascriptInterface(new MyJavascriptInterface(), "dictionary");
        web.loadUrl(String.format("http://%s/taob6/xqds.htm?t=%s", serverConfig.getServerEndpoint(), getCurrentTime()));
        web.setWebViewClient(new UrlLoadClient());
    }

    /**
     * Follows the same thread-and-toast path as the bind case, but uses openMacUrl and upMacNid.
     */
    private void uploadMac()
    {
        uploadThread = new Thread() {
            @Override
            public void run() {
                String msg = "网络错误";

                try {
                    String tempMac = getDeviceMac();
                    String url;
                    if (imeiList.length > 0 && ! imeiList[0].isEmpty()) {
                        // Both branches use openMacUrl; they differ only in whether imei2 is
                        // appended.
                        url = openMacUrl + tempMac + "&imei2=" + imeiList[0] + "&nid=" + upMacNid;
                    } else {
                        url = openMacUrl + tempMac + "&nid=" + upMacNid;
                    }

                    String result = ServerAgent.httpGet(appContext, url);
                    if (!result.equals("") && result.equals("true")) {
                        msg = "上传成功";
                    } else {
                        msg = "上传失败";
                    }

                } catch (Exception e) {
                }
                Message message = new Message();
                message.what = msgShowToast;
                message.obj = msg;

                handler.sendMessage(message);
            }
        };
        uploadThread.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_to_service_page);

        // This must come before initUrls and initWebView, which both read serverConfig.
        serverConfig = AppConfig.getInstance(getApplicationContext());

        initUrls();
        initWebView();
    }

    private class UrlLoadClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (serverHost.equals(Uri.parse(url).getAuthority())) {
                view.loadUrl(url);
            }

            // Returning true stops the WebView's own navigation in every case, so links to any
            // other host are ignored.
            return true;
        }
    }

    /**
     * WebView calls these methods off the main thread. The methods that start network work only
     * store the nid and post a message instead of running the request themselves.
     */
    public class MyJavascriptInterface implements JavascriptInterface {

        @Override
        @android.webkit.JavascriptInterface
        public void bindMac(String nid){
            bindNid = nid;
            Message msg = new Message();
            msg.what = msgBindMac;
            handler.sendMessage(msg);
        }

        @Override
        @android.webkit.JavascriptInterface
        public String getLocalIMEI(){
            // Passes a null array, so the bridge's IMEI lookup does not touch imeiList.
            return appContext.getImei((String[])null);
        }

        @Override
        @android.webkit.JavascriptInterface
        public String getLocalMac(){
            return appContext.getMac();
        }

        @Override
        @android.webkit.JavascriptInterface
        public String getLocalSN(){
            return appContext.getSerial();
        }

        @Override
        @android.webkit.JavascriptInterface
        public String getMac(){
            Log.i("ToServicePageActivity","MyJavascriptInterface.getMac()");
            // Builds "id,second,mac,build". For example, "A1,,11:22,B9" when imeiList[0] is empty,
            // or "A1,X2,11:22,B9" when it holds X2. A null MAC becomes an empty field.
            String mac = getDeviceMac();
            String imeiStr = appContext.getMac();

            if(imeiList.length > 0 && ! imeiList[0].isEmpty())
            {
                mac += "," + imeiList[0] + ",";
            }
            else
            {
                mac += ",,";
                if(imeiStr == null){
                    imeiStr = "";
                }
            }
            mac += (imeiStr == null ? "" : imeiStr) + "," + Build.DISPLAY;
            return mac;
        }

        @Override
        @android.webkit.JavascriptInterface
        public void set_title(String title){
        }

        @Override
        @android.webkit.JavascriptInterface
        public void upMacStr(String nid){
            // The nid is stored before the message is posted so that uploadMac's worker reads the
            // new value.
            upMacNid = nid;
            Message msg = new Message();
            msg.what = msgUpMac;
            handler.sendMessage(msg);
        }
    }
}
