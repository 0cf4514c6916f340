/*
 * Hosts the app's web front end in a single WebView and bridges it to native features: a
 * JavaScript interface, camera and file picking, runtime permissions, location and push
 * registration. Page requests pass through a WebViewClient that can answer GET requests from an
 * on-disk cache keyed by a cache version, while a WebChromeClient handles alerts, file choosers
 * and page permission requests. File picking spans several callbacks that share the callback and
 * fileAcceptType fields: the chooser dialog stores them, then either the permission result or the
 * activity result delivers the chosen URIs. Lifecycle events are forwarded to page functions such
 * as window.onResume and window.onPause, and a changed server version clears the cache and reloads
 * the home page.
 */
package com.welnemex.crm.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.welnemex.crm.Application;
import com.welnemex.crm.R;
import com.welnemex.crm.cache.CacheManager;
import com.welnemex.crm.file.FileManager;
import com.welnemex.crm.javascript.JavascriptContext;
import com.welnemex.crm.location.Location;
import com.welnemex.crm.location.LocationListener;
import com.welnemex.crm.location.LocationService;
import com.welnemex.crm.notification.PushManager;
import com.welnemex.crm.preferences.SharedPreferencesManager;
import com.welnemex.crm.util.CollectionUtils;
import com.welnemex.crm.util.JsonUtil;
import com.welnemex.crm.util.StatusBarUtils;
import com.welnemex.crm.util.StringUtils;
import com.welnemex.crm.util.SystemUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPostHC4;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends Activity implements LocationListener {

    private static final int PHOTO_RESOULT = 3;
    private static final int PHOTO_ZOOM = 2;

    public static final int REQUEST_CODE_INIT = 0;
    public static final int REQUEST_CODE_CAMERA = 1;
    public static final int REQUEST_CODE_SELECT_FILE = 2;
    public static final int REQUEST_CODE_LOCATION = 3;
    public static final int REQUEST_CODE_LOCATION_BACKGROUND = 4;
    public static final int REQUEST_INSTALL_APK = 5;

    /**
     * Static handle to the live activity, set in onCreate and cleared in onDestroy; the file
     * chooser dialog and the login-code script in onResume reach the activity through it.
     */
    public static MainActivity instance;
    public Map<String, Object> userInfo;

    Logger log = LoggerFactory.getLogger(getClass());

    private LocationService locationService;
    private long lastLocationTime;

    public Map<String, Object> userDeviceProfile;

    private Application application;
    public JavascriptContext javascriptContext;

    public WebView webView;
    /**
     * True between onResume and onPause, so other code can tell whether the activity is in the
     * foreground.
     */
    public boolean active = false;
    public String weixinLoginCode = null;
    private boolean alarmSet = false;
    /**
     * One-shot accept type for the next file selection: selectFile uses it only when no accept
     * type was passed, and then resets it to null.
     */
    public static String accept;

    /**
     * Pending result callback of the current file chooser; openFileChooser stores it, and the
     * permission result or activity result later completes it.
     */
    private ValueCallback<Uri[]> callback;
    private String fileAcceptType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.warn("onCreate. savedInstanceState: {}", savedInstanceState);

        if (savedInstanceState != null) {
            for (String s : savedInstanceState.keySet()) {
                Object value = savedInstanceState.get(s);
                log.warn("key: {}, value: {}", s, value);
            }
        }

        SystemUtil.isHuawei();

        // Set before the WebView is built, so handlers that go through MainActivity.instance find
        // this activity.
        instance = this;

        log.warn("creating main widgets ...");
        application = (Application) getApplication();

        locationService = application.locationService;
        setContentView(R.layout.activity_main);
        StatusBarUtils.setWindowStatusBarColor(this, R.color.colorToolbar);

        // The setting is static, so remote debugging of page contents is off for every WebView in
        // the process.
        WebView.setWebContentsDebuggingEnabled(false);

        webView = findViewById(R.id.webview);
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        // Appends a marker with the device manufacturer and the app's version name to the stock
        // user agent, which the pages and server then receive on every request.
        settings.setUserAgentString(settings.getUserAgentString() + " VendorApp(" + SystemUtil.getManufacturer() + "/" + SystemUtil.getPackageInfo(this).versionName + "/xiaomi_market/1.0)");

        javascriptContext = new JavascriptContext(this, webView);
        // Exposed to page scripts as the global object android; JavaScript must stay enabled for
        // page code to reach it.
        webView.addJavascriptInterface(javascriptContext, "android");

        // Clears the WebView cache and loads the home page; clearCache also starts its own
        // version-check thread, in addition to the one started just below.
        clearCache();

        // Version checking and push registration do network or disk work, so they run off the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                CacheManager.checkVersion(MainActivity.this, false);
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // force true makes registration run even when a push token is already stored,
                // still subject to the 30-second guard in registerPush.
                registerPush(true);
            }
        }).start();

    }

    /**
     * Marks the alarm as set on the first call; every later call returns at once, so the flag only
     * ever goes from false to true.
     */
    public void setupAlarm() {
        if (alarmSet) {
            return;
        }

        alarmSet = true;
    }

    public String getHost() {
        SharedPreferences sp = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String location = sp.getString("location", "");
        log.warn("location from preferences: {}", location);
        if (StringUtils.isEmpty(location)) {
            return "service.example";
        }

        if (location.contains("://")) {
            location = location.substring(location.indexOf("://") + 3);
            if (location.contains("/")) {
                location = location.substring(0, location.indexOf("/"));
            }
        } else {
            location = "service.example";
        }
        return location;
    }

    private WebViewClient webViewClient = new WebViewClient() {
        // Keys are file extensions including the leading dot, matched against what getMimeType
        // cuts from the file name.
        public Map mimeTypes = CollectionUtils.asMap(".html", "text/html", ".js", "text/javascript", ".jpg", "image/jpeg", ".gif", "image/gif", ".png", "image/png", ".css", "text/css", "woff2", "application/octet-stream");

        // Takes the text from the last dot to the end of the name, so "app.min.js" gives ".js" and
        // maps to text/javascript. Names without a dot, or with an extension missing from the
        // table, are served as application/octet-stream.
        public String getMimeType(File file) {
            String mimeType;
            if (file.getName().contains(".")) {
                mimeType = file.getName().substring(file.getName().lastIndexOf("."));
                mimeType = (String) mimeTypes.get(mimeType);
                if (mimeType != null) {
                    return mimeType;
                }
            }
            return "application/octet-stream";
        }

        // Serves GET requests from the locally cached copy of the current cache version, if present.
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Returning null at any of these checks lets WebView fetch the resource from the
            // network as usual; WebView calls this method off the main thread.
            if (!request.getMethod().equalsIgnoreCase("GET")) {
                return null;
            }

            if (!CacheManager.isCacheEnabled(MainActivity.this)) {
                return null;
            }

            String version = CacheManager.getCacheVersion(MainActivity.this);
            if (StringUtils.isEmpty(version)) {
                return null;
            }

            File dirMrcrm = FileManager.getDirMrcrm(MainActivity.this);
            if (dirMrcrm == null) {
                return null;
            }

            if (!dirMrcrm.exists()) {
                return null;
            }

            Uri url = request.getUrl();
            // Cached files sit under cache/<version>/ inside the app directory and mirror the URL
            // path, so a request for /crm/js/a.js maps to cache/<version>/crm/js/a.js. Host and
            // query string play no part in the lookup.
            File fileCacheRoot = new File(dirMrcrm, "cache/" + version);
            File fileCache = new File(fileCacheRoot, url.getPath());
            if (fileCache.isDirectory()) {
                return null;
            }

            if (!fileCache.exists()) {
                log.warn("cache not found. url: {}, path: {}", url, url.getPath());
                return null;
            }

            try {
                // Resolves both paths canonically and refuses any file outside the version root,
                // so a URL path whose .. segments climb above cache/<version> gets no local file.
                // The appended separator stops a sibling directory such as cache/<version>x from
                // matching the prefix.
                if (!fileCache.getCanonicalPath().startsWith(fileCacheRoot.getCanonicalPath() + File.separator)) {
                    return null;
                }
                // The opened stream is handed to the response and is not closed here.
                return new WebResourceResponse(getMimeType(fileCache), "UTF-8", new FileInputStream(fileCache));
            } catch (IOException e) {
                log.error("", e);
            }

            return null;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            // tel: links are passed to the system through ACTION_VIEW instead of being loaded in
            // the WebView; returning true stops the navigation.
            if (url != null && url.getScheme().equalsIgnoreCase("tel")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                startActivity(intent);
                return true;
            }

            return super.shouldOverrideUrlLoading(view, request);
        }

        // Failures for paths containing /upload/, /images/ or /temp/ count as non-fatal, so a
        // missing picture does not replace the whole page with the error page. For example,
        // "/crm/upload/a.png" returns true, while an empty path returns false.
        public boolean shouldIgnoreErrors(String path) {
            if (StringUtils.isEmpty(path)) {
                return false;
            }

            if (path.contains("/upload/")) {
                return true;
            }

            if (path.contains("/images/")) {
                return true;
            }

            if (path.contains("/temp/")) {
                return true;
            }

            return false;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            log.error("onReceivedError. request: {}, error: {}", request, error);

            if (shouldIgnoreErrors(request.getUrl().getPath())) {
                return;
            }

            // A failed GET replaces the page with the bundled error page; other methods keep the
            // default handling.
            if ("GET".equalsIgnoreCase(request.getMethod())) {
                view.loadUrl("file:///android_asset/error.html");
            } else {
                super.onReceivedError(view, request, error);
            }
        }

        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        public void onPageFinished(WebView view, String url) {
        }

    };

    /**
     * Loads the location stored in preferences; clearCache calls this so the app page restarts
     * after the cache is dropped.
     */
    public void home() {
        log.warn("home. ");
        webView.loadUrl(SharedPreferencesManager.getLocation(this));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        log.warn("onNewIntent: {}", intent);
        // Replaces the stored intent so that onResume, which runs next, reads the new action and
        // extras.
        setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        log.warn("on destroy. ");
        instance = null;
    }

    /**
     * Back is consumed here and sends the whole task to the background, instead of navigating the
     * WebView history or closing the activity.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        log.warn("onKeyDown. keyCode: " + keyCode);

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(false);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        log.warn("onBackPressed. ");
        moveTaskToBack(false);
    }

    @Override
    protected void onPostResume() {
        log.warn("on post resume. ");
        super.onPostResume();
    }

    /**
     * Fixed path under the app's external files directory; capture() deletes it before each shot,
     * so onActivityResult can use its existence to tell whether the camera wrote a picture.
     */
    public File getCaptureFile() {
        File file = new File(getExternalFilesDir(null), "mrcrm/capture.jpg");
        file.getParentFile().mkdirs();
        return file;
    }

    /**
     * From Android N this returns a FileProvider content URI whose authority is the package name,
     * which needs a provider declared with that authority; older versions get a plain file URI.
     */
    public Uri getUrlByFile(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(this, getApplicationContext().getPackageName(), file);
        }

        return Uri.fromFile(file);
    }


    /**
     * dateLastRegistered holds the time of the last registerPush call that passed the 30-second
     * guard. notificationId holds an id taken from the intent until the page's onResume has run.
     */
    private long dateLastRegistered = 0;
    private String notificationId;

    @Override
    protected void onResume() {
        super.onResume();

        active = true;

        Intent intent = getIntent();
        String action = intent.getAction();

        Bundle bundle = intent == null ? null : intent.getExtras();
        log.warn("onResume. action: {}, bundle: ", action, bundle);

        // A phone action passes its number to window.onPhone; JSONObject.quote turns the number
        // into a quoted, escaped JavaScript string literal, so quote characters in it cannot break
        // the script.
        if ("com.welnemex.crm.phone".equals(action)) {
            String phone = intent.getStringExtra("phone");
            log.warn("on phone: {}", phone);

            if (!StringUtils.isEmpty(phone)) {
                webView.evaluateJavascript("javascript:if (window.onPhone) {window.onPhone(" + JSONObject.quote(phone) + "); }", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        log.warn("on phone phone: {}", value);
                    }
                });
            }

            // Removing the extra keeps the same number from being delivered again on a later
            // resume with the same intent.
            intent.removeExtra("phone");
        } else if (bundle != null) {
            Set<String> keys = bundle.keySet();
            if (keys != null) {
                for (String key : keys) {
                    log.warn("bundle.{}: {}", key, bundle.get(key));
                }
            }
        }

        // Stored and removed from the intent here, but opened only from onResumeCallback once the
        // page's onResume has finished, so the page runs its own resume logic first.
        if (intent.hasExtra("notificationId")) {
            notificationId = intent.getStringExtra("notificationId");
            intent.removeExtra("notificationId");
        }

        log.warn("call onResume of webView. ");
        webView.evaluateJavascript("javascript:if (window.onResume) {window.onResume(); }", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                log.warn("on resume value: {}", value);
                onResumeCallback();
            }
        });

        // A pending login code is handed to the page once and then cleared; if the page has no
        // handler function, an alert is shown instead.
        if (!StringUtils.isEmpty(weixinLoginCode)) {
            try {
                String javascript = "javascript:onWeixinLoginCode ? onWeixinLoginCode('YOUR_WEIXIN_APP_ID', '" + weixinLoginCode + "') : alert('onWeixinLoginCode(YOUR_WEIXIN_APP_ID, " + weixinLoginCode + ") not implemented'); ";
                log.warn("script: {}", javascript);
                instance.webView.evaluateJavascript(javascript, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
            } catch (Throwable e) {
                log.error("", e);
            }

            weixinLoginCode = null;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        log.warn("onPause. ");
        active = false;
        webView.evaluateJavascript("javascript:if (window.onPause) {window.onPause(); }", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                log.warn("on resume value: {}", value);
            }
        });
    }

    private String notificationIdIgnored;

    /**
     * The same id twice in a row is ignored, because notificationIdIgnored remembers the last id
     * opened; a different id in between lets it through again. The script runs through the
     * WebView's handler, so it executes on the thread that owns the view.
     */
    public void openNotificationById(final String notificationId) {
        log.info("openNotificationById: {}", notificationId);

        if (StringUtils.isEmpty(notificationId)) {
            return;
        }

        if (notificationId.equals(notificationIdIgnored)) {
            return;
        }

        notificationIdIgnored = notificationId;

        webView.getHandler().post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:openNotificationById('" + notificationId + "'); ");
            }
        });
    }

    /**
     * Drops the WebView's cache including disk files, reloads home, then checks the cache version
     * on a background thread. setServerVersion calls this through runOnUiThread because WebView
     * calls must run on the main thread.
     */
    public void clearCache() {
        log.warn("clear cache. ");
        webView.clearCache(true);

        home();

        new Thread(new Runnable() {
            @Override
            public void run() {
                CacheManager.checkVersion(MainActivity.this, false);
            }
        }).start();
    }

    /**
     * Can be called from any thread; the toast itself is posted to the main thread.
     */
    public void toast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public String getServerVersion() {
        SharedPreferences sp = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        return sp.getString("server-version", "");
    }


    /**
     * Stores the new version and compares it with the previous one. With "1.0" stored and "1.1"
     * passed, it stores "1.1", schedules clearCache on the main thread and returns "1.0". With
     * nothing stored, or the same value ignoring case, it just returns the argument, so the first
     * version ever seen never triggers a clear.
     */
    public String setServerVersion(String serverVersion) {
        SharedPreferences sp = getSharedPreferences("preferences", Context.MODE_PRIVATE);

        String v = sp.getString("server-version", "");
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("server-version", serverVersion);
        editor.commit();

        if (!StringUtils.isEmpty(v) && !v.equalsIgnoreCase(serverVersion)) {
            log.warn("server version changed: {} -> {}. clear cache and reload. ", v, serverVersion);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    clearCache();
                }
            });
            return v;
        }

        return serverVersion;
    }

    private WebChromeClient webChromeClient = new WebChromeClient() {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setMessage(message).setPositiveButton("确定", null);
            builder.setCancelable(false);

            AlertDialog dialog = builder.create();
            dialog.show();

            result.confirm();

            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        // Returning true tells WebView that this code will call filePathCallback; the dialog,
        // permission and activity-result paths each end in onReceiveValue, with null on cancel or
        // denial.
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            boolean capture = false;
            if (fileChooserParams != null) {
                try {
                    // Read inside a catch so that any failure leaves capture false and both
                    // options are offered.
                    capture = fileChooserParams.isCaptureEnabled();
                } catch (Throwable e) {
                    log.error("", e);
                }
            }
            // No accept type is passed here, so selectFile falls back to the static accept value
            // or to any type.
            openFileChooser(filePathCallback, null, capture);

            return true;
        }

        public void openFileChooser(ValueCallback<Uri[]> valueCallback) {
            openFileChooser(valueCallback, null, null);
        }

        public void openFileChooser(ValueCallback<Uri[]> valueCallback, String fileChooserParam) {
            openFileChooser(valueCallback, fileChooserParam, false);
        }

        // A capture value of "camera", in any case, limits the dialog to the camera entry;
        // anything else, including null, offers both entries.
        public void openFileChooser(final ValueCallback valueCallback, final String acceptType, final String capture) {
            openFileChooser(valueCallback, acceptType, "camera".equalsIgnoreCase(capture));
        }

        public void openFileChooser(final ValueCallback<Uri[]> valueCallback, final String acceptType, final boolean capture) {
            log.warn("valueCallback: {}, acceptType: {}, capture: {}", valueCallback, acceptType, capture);

            // These fields outlive the dialog, because onRequestPermissionsResult and
            // onActivityResult read them after the user has chosen.
            callback = valueCallback;
            fileAcceptType = acceptType;

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.instance);
            // With capture true only the camera entry is shown, so index 1 can occur only when
            // both entries are listed.
            String[] items = capture ? new String[]{"拍照"} : new String[]{"拍照", "选择"};
            alertDialog.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int index) {
                    switch (index) {

                        case 0: // 拍照
                            // From Android M the permissions are requested first, and the capture
                            // or selection starts from onRequestPermissionsResult; earlier
                            // versions start at once.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA);
                            } else {
                                capture();
                            }
                            break;

                        case 1: // 选择
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_SELECT_FILE);
                            } else {
                                selectFile(acceptType);
                            }
                            break;

                        default:
                            valueCallback.onReceiveValue(null);
                            break;


                    }
                }
            });
            // Cancelling the dialog completes the callback with null, which releases the page's
            // file input.
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {
                    valueCallback.onReceiveValue(null);
                }
            });
            alertDialog.show();
        }

        // Grants every requested resource only to pages from the app's own host or the user's
        // domain server; all other origins are denied.
        public void onPermissionRequest(PermissionRequest request) {
            if (!isAppOrigin(request.getOrigin())) {
                log.warn("permission request denied. origin: {}", request.getOrigin());
                request.deny();
                return;
            }
            String[] resources = request.getResources();
            request.grant(resources);
            return;
        }

        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            ConsoleMessage.MessageLevel messageLevel = consoleMessage.messageLevel();
            // Only ERROR-level console messages are logged, with source and line number; all
            // messages still go on to the default handler.
            switch (messageLevel) {

                case ERROR:
                    log.error("chrome console[" + messageLevel.name() + "][" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + "]: " + consoleMessage.message());
                    break;

                default:
                    break;


            }

            return super.onConsoleMessage(consoleMessage);
        }
    };

    /**
     * Deletes any earlier capture first, so a file that exists afterwards must come from this
     * shot; the output URI is handed to the camera app together with read permission.
     */
    private void capture() {
        File file = getCaptureFile();
        file.delete();

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getUrlByFile(file));
        startActivityForResult(Intent.createChooser(intent, "拍照"), REQUEST_CODE_CAMERA);
    }

    /**
     * Falls back to the static accept value once; with no type at all, any file type is allowed.
     * Multiple selection is enabled, and onActivityResult reads the picked files from ClipData.
     */
    private void selectFile(String acceptType) {
        try {
            log.warn("get content. accept type: {}", acceptType);
            if (StringUtils.isEmpty(acceptType)) {
                acceptType = accept;
                log.warn("use the specified accept type: {}", acceptType);
                accept = null;
            }

            Intent intent = new Intent();
            if (StringUtils.isEmpty(acceptType)) {
                intent.setType("*/*");
            } else {
                intent.setType(acceptType);
            }
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(Intent.createChooser(intent, "选择(长按选择多个文件)"), REQUEST_CODE_SELECT_FILE);
            log.warn("get content ended. ");
        } catch (Throwable e) {
            log.warn("", e);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        log.warn("onRequestPermissionsResult. requestCode: {}, permissions: {}, grantResult: {}", requestCode, permissions, grantResult);

        // Request codes of 1000 and above are not handled natively: the code, permissions and
        // results are sent as a JSON string to window.onRequestPermissionsResult.
        if (requestCode >= 1000) {
            final String json = JsonUtil.write(CollectionUtils.asMap("requestCode", requestCode, "permissions", permissions, "grantResults", grantResult));

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        webView.evaluateJavascript("javascript:if (window.onRequestPermissionsResult) {window.onRequestPermissionsResult('" + json + "'); }", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                log.warn("on phone phone: {}", value);
                            }
                        });
                    } catch (Throwable e) {
                        log.error("", e);
                    }
                }
            });

            return;
        }

        // A single denial makes granted false; an empty result array leaves it true.
        boolean granted = true;
        for (int i = 0; i < grantResult.length; i++) {
            if (grantResult[i] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }

        switch (requestCode) {

            case REQUEST_CODE_INIT:
                SharedPreferencesManager.setString(this, "request_code_init", "done");
                break;

            // Foreground location starts through javascriptContext, while the background request
            // code below starts this activity's own location service; both record the outcome with
            // savePermission.
            case REQUEST_CODE_LOCATION:
                if (granted) {
                    savePermission("location", "启用");
                    javascriptContext.startLocationService();
                } else {
                    savePermission("location", "禁用");
                    toast("没有定位权限");
                }
                break;

            case REQUEST_CODE_LOCATION_BACKGROUND:
                if (granted) {
                    savePermission("location", "启用");
                    startLocationService();
                } else {
                    savePermission("location", "禁用");
                }
                break;

            // A denial completes the pending file callback with null, so the page is not left
            // waiting.
            case REQUEST_CODE_CAMERA:
                if (granted) {
                    capture();
                } else {
                    toast("没有拍照权限");
                    callback.onReceiveValue(null);
                }
                break;

            case REQUEST_CODE_SELECT_FILE:
                if (granted) {
                    selectFile(fileAcceptType);
                } else {
                    toast("没有相册或者文件权限");
                    callback.onReceiveValue(null);
                }
                break;

            default:
                break;

        }
    }

    /**
     * Reports a permission state to the user's domain server on a background thread. It is skipped
     * while no user info is set, so nothing is sent before setUserInfo, and failures are only
     * logged.
     */
    private void savePermission(final String name, final String value) {
        if (userInfo == null) {
            log.warn("can't save permission. user info not found. ");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String domain = (String) userInfo.get("domain");
                    String sessionId = (String) userInfo.get("sessionId");
                    CloseableHttpClient client = HttpClients.createDefault();
                    // The target host comes from getServerName, so domain "crm" uses the default
                    // host and any other domain becomes a subdomain of it.
                    HttpPostHC4 httpPost = new HttpPostHC4("https://" + getServerName(domain) + "/crm/app.action");

                    List<NameValuePair> kvs = new ArrayList<NameValuePair>();
                    kvs.add(new BasicNameValuePair("action", "savePermission"));
                    kvs.add(new BasicNameValuePair("token", javascriptContext.getToken()));
                    kvs.add(new BasicNameValuePair("domain", domain));
                    kvs.add(new BasicNameValuePair("sessionId", sessionId));
                    kvs.add(new BasicNameValuePair("name", name));
                    kvs.add(new BasicNameValuePair("value", value));
                    httpPost.setEntity(new UrlEncodedFormEntity(kvs, "UTF-8"));
                    CloseableHttpResponse resp = client.execute(httpPost);
                    int statusCode = resp.getStatusLine().getStatusCode();
                    String responseContent = IOUtils.toString(resp.getEntity().getContent(), "UTF-8");
                    resp.close();
                    client.close();
                    log.warn("status code: {}", statusCode);
                    log.warn("response content: {}", responseContent);
                } catch (Throwable e) {
                    log.error("", e);
                }
            }
        }).start();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        log.warn("onActivityResult(" + requestCode + ", " + resultCode + ", " + intent + "); ");

        super.onActivityResult(requestCode, resultCode, intent);

        // The camera result is judged only by whether the capture file exists, not by resultCode;
        // a cancelled shot leaves no file because capture() deleted it beforehand.
        if (requestCode == REQUEST_CODE_CAMERA) { // 拍照
            File file = getCaptureFile();
            log.warn("file: " + file + ", exists: " + file.exists() + ", length: " + file.length());

            if (file.exists()) {
                callback.onReceiveValue(new Uri[]{
                        getUrlByFile(file)
                });
            } else {
                callback.onReceiveValue(null);
            }
        } else if (requestCode == REQUEST_CODE_SELECT_FILE) { // 选择
            // A null intent means nothing was picked.
            if (intent == null) {
                callback.onReceiveValue(null);
                return;
            }

            log.warn("invoke onReceiveValue: " + intent.getData());

            try {

                ClipData clipData = intent.getClipData();
                // Several picked files arrive in ClipData; a single pick may arrive only through
                // getData.
                if (clipData != null) {
                    Uri[] uris = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        uris[i] = clipData.getItemAt(i).getUri();
                    }
                    callback.onReceiveValue(uris);
                } else {
                    Uri uri = intent.getData();

                    String uriPath = uri.getPath();
                    log.warn("uri.path: {}", uriPath);
                    // A single picked .jpg or .jpeg is copied into the app's external files as
                    // mrcrm-capture.jpg, overwriting the previous copy, and its FileProvider URI
                    // is returned; other files pass through with their original URI.
                    if (uriPath.endsWith(".jpg") || uriPath.endsWith(".jpeg")) {
                        File file = new File(getExternalFilesDir(null), "mrcrm-capture.jpg");

                        copy(this, uri, file);

                        callback.onReceiveValue(new Uri[]{
                                getUrlByFile(file)
                        });
                    } else {
                        callback.onReceiveValue(new Uri[]{
                                uri
                        });
                    }
                }

            } catch (Exception e) {
                Log.e("dialog", "exception when select image: ", e);
                callback.onReceiveValue(null);
            }
        } else {
            // For any other request code, the callback is completed with null only when no intent
            // came back.
            if (intent == null && callback != null) {
                callback.onReceiveValue(null);
            }
        }
    }

    /**
     * Copies in 1 KB chunks, and try-with-resources closes both streams. When the resolver returns
     * no stream, no output file is opened and nothing is written; I/O errors are only logged and
     * can leave a partial file.
     */
    public void copy(Context context, Uri sourceUri, File destFile) {
        try (InputStream is = context.getContentResolver().openInputStream(sourceUri);
             OutputStream os = is == null ? null : new FileOutputStream(destFile)) {
            if (is == null) return;
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }
        } catch (IOException e) {
            log.error("Failed to copy files from " + sourceUri + " to " + destFile, e);
        }
    }

    /**
     * Requests location and storage permissions under REQUEST_CODE_LOCATION_BACKGROUND, whose
     * result starts this activity's location service; before Android M the service starts
     * directly.
     */
    private void getCurrentPosition() {
        log.warn("get current position ...");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            log.warn("requesting permissions ... ");
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_LOCATION_BACKGROUND);

        } else {
            startLocationService();
        }
    }

    @Override
    public void onLocationError(String errorDescription) {
        log.warn("on location error: {}", errorDescription);
    }

    @Override
    public void onLocation(final Location location) {
        log.warn("on location: {}", location);
        // Fixes with accuracy above 200 are ignored and the service keeps running; the first fix
        // at 200 or better stops it.
        if (location.accuracy > 200.0) return;

        stopLocationService();
    }

    /**
     * The listener is registered before start, and stopLocationService reverses that order.
     */
    private void startLocationService() {
        log.warn("start location service ...");
        locationService.registerListener(MainActivity.this);
        locationService.start();
    }

    private void stopLocationService() {
        log.info("stop location service");
        locationService.unregisterListener(MainActivity.this);
        locationService.stop();
    }

    /**
     * Sends a message with the JavaScript context token to the default host on a new thread; the
     * client and response are closed on success, and failures are only logged.
     */
    public void logToServer(final String message) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    log.warn("log to server. message: {}", message);
                    CloseableHttpClient client = HttpClients.createDefault();
                    HttpPostHC4 httpPost = new HttpPostHC4("https://service.example/crm/app.action");

                    List<NameValuePair> kvs = new ArrayList<NameValuePair>();
                    kvs.add(new BasicNameValuePair("action", "log"));
                    kvs.add(new BasicNameValuePair("token", javascriptContext.getToken()));
                    kvs.add(new BasicNameValuePair("message", message));
                    httpPost.setEntity(new UrlEncodedFormEntity(kvs, "UTF-8"));
                    CloseableHttpResponse resp = client.execute(httpPost);
                    int statusCode = resp.getStatusLine().getStatusCode();
                    String responseContent = IOUtils.toString(resp.getEntity().getContent(), "UTF-8");
                    resp.close();
                    client.close();
                    log.warn("status code: {}", statusCode);
                    log.warn("response content: {}", responseContent);
                } catch (Throwable e) {
                    log.error("", e);
                }
            }
        }).start();
    }

    /**
     * synchronized plus the 30-second window drops repeated calls: after a call at time t, a call
     * at t+10 s returns early, while one at t+31 s proceeds. The time is recorded before the token
     * check, so a call that skips registration still restarts the window.
     */
    public synchronized void registerPush(boolean force) {

        log.warn("registerPush. force: {}", force);

        if (System.currentTimeMillis() - dateLastRegistered < 30000) {
            log.warn("ignore duplicated registerPush. ");
            return;
        }
        dateLastRegistered = System.currentTimeMillis();

        if (force || StringUtils.isEmpty(PushManager.getToken(MainActivity.this))) {
            PushManager.beforeRegisterPush(this);
            PushManager.register(MainActivity.this);
        }
    }

    /**
     * Runs from the window.onResume callback; it opens the notification saved in onResume once and
     * then clears it.
     */
    public void onResumeCallback() {
        if (!StringUtils.isEmpty(notificationId)) {
            openNotificationById(notificationId);
            notificationId = null;
        }
    }

    /**
     * An origin counts as the app's own when its host equals the stored host, when the stored host
     * (which can keep a port) equals the origin's host:port authority, or when its host equals the
     * server of the user's domain. A null origin, or one without a host, is never accepted.
     */
    private boolean isAppOrigin(Uri origin) {
        if (origin == null || StringUtils.isEmpty(origin.getHost())) {
            return false;
        }
        String host = origin.getHost();
        String appHost = getHost();
        if (host.equalsIgnoreCase(appHost) || appHost.equalsIgnoreCase(origin.getAuthority())) {
            return true;
        }
        Map<String, Object> info = userInfo;
        if (info != null && info.get("domain") instanceof String) {
            return host.equalsIgnoreCase(getServerName((String) info.get("domain")));
        }
        return false;
    }

    /**
     * "crm" in any case maps to the default host; any other domain d becomes d followed by a dot
     * and the default host.
     */
    public String getServerName(String domain) {
        if ("crm".equalsIgnoreCase(domain)) {
            return "service.example";
        } else {
            return domain + ".service.example";
        }
    }

    public Map<String, Object> getUserInfo() {
        return userInfo;
    }

    /**
     * Keeps the map for later server calls and origin checks, and saves the domain and user id to
     * preferences.
     */
    public void setUserInfo(Map<String, Object> userInfo) {
        this.userInfo = userInfo;

        String domain = (String) userInfo.get("domain");
        String userId = (String) userInfo.get("id");
        String userName = (String) userInfo.get("name");
        String account = (String) userInfo.get("account");
        String sessionId = (String) userInfo.get("sessionId");

        SharedPreferencesManager.setDomain(this, domain);
        SharedPreferencesManager.setUserId(this, userId);
    }

}
