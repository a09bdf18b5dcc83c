/*
 * Hosts the app's main WebView, which loads the shop's main URL, tags requests with SMA_ cookies
 * and a user-agent suffix, exposes a SmartAppBridge object to page scripts and injects
 * shop-specific CSS and JS after each page finishes. Each window a page opens gets its own
 * WebView, pushed on webViewStack and layered into webWindow. Back, forward and openUrl act on the
 * top of that stack and fall back to the main view when it is empty. LocalWebViewClient routes
 * each URL: http(s) and about:blank load in place, app schemes and intent: URLs launch other apps
 * or their store pages, and .apk or .pdf links are downloaded. LocalWebChromeClient turns JS
 * dialogs, geolocation prompts, file choosers and fullscreen video into native UI, and the host
 * activity must hand chooser results back through callBackFileChooser. onAttach sets the context
 * fields that onCreate and onCreateView read, and setActivity must run before back navigation,
 * permission requests or tel: links reach smartAppActivity.
 */
package kr.co.mimetor.happynewyear.core.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Browser;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.mimetor.happynewyear.R;
import kr.co.mimetor.happynewyear.core.activitiy.SmartAppActivity;
import kr.co.mimetor.happynewyear.core.view.SmartWebView;
import kr.co.mimetor.happynewyear.util.SmartAppBridge;
import kr.co.mimetor.happynewyear.util.SmartDebugger;

public class WebViewFragment extends Fragment {
    /**
     * Toolbar buttons that live in the activity's layout, not the fragment's. onPageFinished tints
     * each one active or inactive from the main webView's history, so the tint does not follow
     * popup windows.
     */
    ImageButton btnGoBack;
    ImageButton btnGoFoward;
    /**
     * Both context fields hold the same activity, stored in onAttach. onCreate and onCreateView
     * read them, so the fragment must be attached before it is created, which the fragment
     * lifecycle provides.
     */
    Context mContext;
    Activity mActivity;
    CookieManager cookieManager;
    SmartWebView webView;
    View view;
    FrameLayout webWindow;
    /**
     * Windows opened by pages through onCreateWindow, with the newest on top. An empty stack means
     * the main webView is the window the user sees; onCloseWindow removes entries.
     */
    Stack<WebView> webViewStack;
    /**
     * Page-load progress bar taken from the activity's layout. onProgressChanged sets its value,
     * onPageStarted shows it and onPageFinished hides it.
     */
    ProgressBar dialogBar;
    SmartAppBridge callBackJSI;
    int reloadCnt = 0;
    CookieSyncManager cookieSyncManager;
    SharedPreferences pref;
    /**
     * Shared by the chrome and view clients of every window. Whichever of onProgressChanged (at 50
     * percent or more) or onPageFinished runs first sets it to true and schedules hideSplash, so
     * the splash is hidden only once per fragment instance.
     */
    Boolean flagSplashCode = false;
    /**
     * Set to true by callApp just before it opens a store page for an app that is not installed,
     * and set back to false at the end of each onPageFinished.
     */
    private Boolean callIntentStart = false;
    /**
     * Single-URI callback from the older openFileChooser overloads. callBackFileChooser answers it
     * for request code FILECHOOSER_RESULTCODE14 and then clears it.
     */
    public ValueCallback<Uri> mUploadMessage;
    /**
     * Multi-URI callback from onShowFileChooser. The WebView expects one answer per chooser, so
     * every path in callBackFileChooser for FILECHOOSER_RESULTCODE21 calls onReceiveValue and then
     * clears the field.
     */
    public ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Camera output target built in openFileChooser. It is returned to the page when the camera
     * activity comes back without data in its result intent.
     */
    Uri mCapturedImageURI; //for capturing camera
    private String mCameraPhotoPath;

    /**
     * Null until setActivity is called. onBackPressed, onShowFileChooser and the tel: route call
     * it without a null check.
     */
    private SmartAppActivity smartAppActivity;


    public WebViewFragment() {
        // Required empty public constructor
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            // A failure while creating the app-events logger is only logged, so analytics cannot
            // stop the fragment from being created.
            AppEventsLogger.newLogger(this.getActivity());
        }catch(Exception e){
            Log.d("SKIP","fbsdk init bug event");
        }

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Before Lollipop, CookieSyncManager must be created before getInstance can be used.
            // mContext is already set here because onAttach runs before onCreate.
            cookieSyncManager = CookieSyncManager.createInstance(mContext.getApplicationContext());
            CookieSyncManager.getInstance().startSync();
        }
        // Built in onCreate rather than onCreateView, so onPause, onResume and the navigation
        // methods never find it null once the fragment exists.
        webViewStack = new Stack<WebView>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without attaching; the fragment manager adds the returned view to the container
        // itself.
        view =  inflater.inflate(R.layout.fragment_smart_web, container, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of web contents is switched on only when SmartDebugger reports the
            // app as debuggable. This setting is global for every WebView in the process.
            WebView.setWebContentsDebuggingEnabled(SmartDebugger.isDebuggable(mContext));
        }

        // Preferences file named after the shop_id string, opened with MODE_MULTI_PROCESS so other
        // processes of the app can read the same file.
        pref = getActivity().getSharedPreferences(getResources().getString(R.string.shop_id), Activity.MODE_MULTI_PROCESS);
        webView = view.findViewById(R.id.webView);
        // Casts the attached context to SmartAppActivity, so the fragment can only be hosted by
        // that activity class. The same bridge object is also given to every popup window in
        // onCreateWindow.
        callBackJSI = new SmartAppBridge((SmartAppActivity)mContext, this);
        webView.addJavascriptInterface(callBackJSI, "SmartAppBridge");
        webWindow = view.findViewById(R.id.webWindow);
        // Taken from the activity's views rather than this fragment's, so the activity layout must
        // already contain the progress bar and both toolbar buttons when this runs.
        dialogBar = getActivity().findViewById(R.id.progressBar);
        btnGoBack = getActivity().findViewById(R.id.btn_goback);
        btnGoFoward = getActivity().findViewById(R.id.btn_gofoward);
        btnGoBack.setColorFilter(getResources().getColor(R.color.toolbar_btn));
        btnGoFoward.setColorFilter(getResources().getColor(R.color.toolbar_btn));

        // Hands downloads that pages start to the system DownloadManager. The page's cookies and
        // user agent are copied onto the request so the server sees the same session as the
        // WebView. Any exception, such as a missing storage permission, triggers
        // storagePermissionCheck and the download is dropped; the user has to start it again.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                try {
                    DownloadManager.Request request = new DownloadManager.Request(
                            Uri.parse(url));
                    request.setMimeType(mimetype);
                    String cookies = CookieManager.getInstance().getCookie(url);
                    request.addRequestHeader("cookie", cookies);
                    request.addRequestHeader("User-Agent", userAgent);


                    request.setDescription("Downloading file...");
                    // URLUtil.guessFileName is called twice with the same arguments, so the
                    // notification title and the saved file name match.
                    request.setTitle(URLUtil.guessFileName(url, contentDisposition,
                            mimetype));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(
                                    url, contentDisposition, mimetype));
                    DownloadManager dm = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                    Toast.makeText(mContext, "Downloading File",Toast.LENGTH_LONG).show();
                }catch (Exception e){
                    storagePermissionCheck();
                    SmartDebugger.log(e ,mContext);
                }

            }
        });

        // Cookies, clients and settings are set before the first load, so the first request
        // already carries the cookie flags and the extended user agent.
        createWebViewClient();
        loadDefaultUrl();

        return view;
    }

    private void loadDefaultUrl() {

        // Does nothing when the fragment is not attached or the view is not inflated yet. goHome
        // reuses it, so the home button always targets the main view, even while a popup is on
        // top.
        if(mContext != null && webView != null){
            webView.loadUrl(mContext.getString(R.string.main_uri));
        }
    }

    /**
     * Configures cookies, clients and settings on the main webView only; onCreateWindow repeats
     * most of these settings for each popup.
     */
    private void createWebViewClient() {
        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, third-party cookies are off by default and must be enabled for
            // each WebView. Popups do the same in onCreateWindow.
            cookieManager.setAcceptThirdPartyCookies(webView,true);
        }
        flushCookies();

        LocalWebViewClient webViewClient = new LocalWebViewClient();
        // The chrome client takes the activity so it can reach the window, decor view and
        // orientation for fullscreen video.
        LocalWebChromeClient webChromeClient = new LocalWebChromeClient(mActivity);

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        webView.setHorizontalScrollBarEnabled(true);
        webView.setVerticalScrollBarEnabled(true);
        webView.setOverScrollMode(WebView.OVER_SCROLL_IF_CONTENT_SCROLLS);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);
        // The geolocation database path is set only here; popups in onCreateWindow enable
        // geolocation without setting a path.
        webSettings.setGeolocationDatabasePath( getActivity().getApplicationContext().getFilesDir().getPath());
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);


        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setUseWideViewPort(true);
        // Together with setJavaScriptCanOpenWindowsAutomatically, this makes window.open and
        // target=_blank reach onCreateWindow instead of replacing the current page.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an https page load some http subresources, such as images,
            // instead of blocking all mixed content.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // Must run after the other settings and only once per WebSettings, because it appends to
        // the current user-agent string; a second call would append the suffix again.
        injectUserAgent(webSettings);
    }



    /**
     * Older Activity-based overload; it stores the activity as both the general context and the
     * activity reference.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        mActivity = activity;
    }



    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Closes windows from the top down. When a popup is open, its own history is used first; with
     * no history left, window.close() is run in it, which leads to onCloseWindow removing it from
     * the stack. With no popups, the main view goes back, and only when it has no history left is
     * the press handed to the activity, so setActivity must have been called.
     */
    public void onBackPressed() {
        if(webViewStack.empty()) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                smartAppActivity.onWebBackListener();
            }
        }else{
            WebView lastWindow = webViewStack.peek();
            if (lastWindow.canGoBack()) {
                lastWindow.goBack();
            } else {
                lastWindow.loadUrl("javascript:window.close()");
            }
        }

    }


    /**
     * Same order as onBackPressed, except that an empty history in the main view does nothing, so
     * the toolbar button never leaves the web content.
     */
    public void goBack(View view) {

        if(webViewStack.empty()) {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        }else{
            WebView lastWindow = webViewStack.peek();
            if(lastWindow.canGoBack()) {
                lastWindow.goBack();
            }else{
                lastWindow.loadUrl("javascript:window.close()");
            }
        }


    }

    /**
     * Moves forward in the top window only; unlike goBack there is no close fallback, so a popup
     * without forward history ignores the press.
     */
    public void goForward(View view) {

        if(webViewStack.empty()) {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        }else{
            WebView lastWindow = webViewStack.peek();
            if(lastWindow.canGoForward()) {
                lastWindow.goForward();
            }
        }
    }

    /**
     * Reloads the main view even while a popup is on top.
     */
    public void goReload(View view) {

        webView.reload();
    }

    public void goHome(View view) {
        loadDefaultUrl();
    }

    /**
     * Returns the main view's URL, not the URL of a popup on top.
     */
    public String getCurrentUrl(){
        return webView.getUrl();
    }

    public void openUrl(String uri){
        // Any URI starting with javascript is run in the main view, even while a popup is on top.
        if (uri.startsWith("javascript")) {
            webView.loadUrl(uri);
        }else {
            if (uri.startsWith("http://") || uri.startsWith("https://") ) {
            }else {
                uri = "http://" + uri;
            }

            // With a popup open, the URI goes to the top popup, and only while it is attached to a
            // window (KitKat and up) or visible (older versions). Otherwise the URI is dropped
            // without notice.
            if(webViewStack.empty()) {
                webView.loadUrl(uri);
            }else{
                WebView lastWindow = webViewStack.peek();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                    if(lastWindow.isAttachedToWindow()) {
                        lastWindow.loadUrl(uri);
                    }
                }else{
                    if(lastWindow.getVisibility() == View.VISIBLE) {
                        lastWindow.loadUrl(uri);
                    }
                }
            }
        }
    }

    // 작은따옴표 JS 문자열 안에 넣을 값을 이스케이프
    private static String escapeJsString(String value) {
        // Null is returned as null, which string concatenation turns into the text null inside the
        // script. Backslashes are escaped first so the backslashes added for quotes and line
        // breaks are not doubled: it's becomes it\'s, whereas quotes first would give it\\'s, and
        // that would end the literal early.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Builds a hidden form in the current page, fills member_id, member_passwd,
     * use_login_keeping=T and returnUrl=document.referrer, and posts it as multipart to
     * /exec/front/Member/login/. The action is relative, so it goes to the origin of the page then
     * loaded in the main view. Both values pass through escapeJsString because they sit inside
     * single-quoted literals; any failure is only logged.
     */
    public void cafeAutoLogin(String autoLoginId, String token){
        try {
            String script = "javascript:(function() { " +
                    "var memberForm, memberInfo1, memberInfo2, returnURL, loginKeep;" +
                    "memberForm = document.createElement( 'form' );" +
                    "memberInfo1 = document.createElement( 'input' );" +
                    "memberInfo2 = document.createElement( 'input' );" +
                    "loginKeep = document.createElement( 'input' );" +
                    "returnURL = document.createElement( 'input' );" +
                    "memberForm.setAttribute( 'style', 'display: none;' );" +
                    "memberForm.setAttribute( 'action', '/exec/front/Member/login/' );" +
                    "memberForm.setAttribute( 'method', 'post' );" +
                    "memberForm.setAttribute( 'enctype', 'multipart/form-data' );" +
                    "memberInfo1.setAttribute( 'id', 'member_id' );" +
                    "memberInfo1.setAttribute( 'name', 'member_id' );" +
                    "memberInfo1.setAttribute( 'value', '" + escapeJsString(autoLoginId) + "');" +
                    "memberInfo1.setAttribute( 'type', 'hidden' );" +
                    "memberInfo2.setAttribute( 'id', 'member_passwd' );" +
                    "memberInfo2.setAttribute( 'name', 'member_passwd' );" +
                    "memberInfo2.setAttribute( 'value', '" + escapeJsString(token) + "');" +
                    "memberInfo2.setAttribute( 'type', 'hidden' );" +
                    "loginKeep.setAttribute( 'id', 'use_login_keeping0' );" +
                    "loginKeep.setAttribute( 'name', 'use_login_keeping' );" +
                    "loginKeep.setAttribute( 'value', 'T' );" +
                    "loginKeep.setAttribute( 'type', 'hidden' );" +
                    "returnURL.setAttribute( 'id', 'returnUrl' );" +
                    "returnURL.setAttribute( 'name', 'returnUrl' );" +
                    "returnURL.setAttribute( 'value', document.referrer );" +
                    "returnURL.setAttribute( 'type', 'hidden' );" +
                    "memberForm.append( memberInfo1 );" +
                    "memberForm.append( memberInfo2 );" +
                    "memberForm.append( loginKeep );" +
                    "memberForm.append( returnURL );" +
                    "document.body.append( memberForm );" +
                    "memberForm.submit();" +
                    "})()";
            webView.loadUrl(script);
        }catch(Exception e){
            Log.d("nonoonno = ", e.toString());
        }
    }

    @Override
    public void onPause() {
        if(webView != null) {
            // WebView.pauseTimers pauses layout, parsing and JavaScript timers for every WebView
            // in the process, so the main view and the top popup are both covered by either call.
            webView.pauseTimers();
        }
        if(!webViewStack.empty()) {
            WebView currentWebView = webViewStack.peek();
            currentWebView.pauseTimers();
        }
        super.onPause();

        // Requests transient focus on the music stream with a listener that ignores every change.
        // Any exception is swallowed, so onPause cannot fail at this step.
        try{
            AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            am.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(int focusChange) { }
            }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }catch(Exception e){


        }
    }

    @Override
    public void onResume() {
        // Timers are resumed after super.onResume, mirroring onPause, which pauses them before
        // super.onPause.
        super.onResume();


        if(webView != null) {
            webView.resumeTimers();
        }

        if(!webViewStack.empty()) {
            WebView currentWebView = webViewStack.peek();
            currentWebView.resumeTimers();
        }

    }

    public void setActivity(SmartAppActivity smartAppActivity){
        this.smartAppActivity = smartAppActivity;
    }

    public String getCurrentTitle(){
        return webView.getTitle();
    }

    /**
     * Builds a call of the form javascript:method('params','xml'); for example method f with
     * params a and xml b gives javascript:f('a','b'). It always runs in the main view, and the two
     * values are inserted without escaping.
     */
    public void callScript(String method, String params, String xml){
        String shCode = "javascript:"+method+"('"+params+"','"+xml+"')";
        webView.loadUrl(shCode);
    }

    @SuppressWarnings("deprecation")
    public void callBackFileChooser(int requestCode, int resultCode, Intent intent) {
        // Gives focus back to the main view after the chooser activity closes.
        webView.requestFocus();
        if(requestCode == SmartAppActivity.FILECHOOSER_RESULTCODE21) {
            // No pending callback means the chooser was never opened from this fragment or was
            // already answered, so the result is ignored.
            if (null == mFilePathCallback) {
                return;
            }
            Uri[] results = null;
            try {
                // A cancelled or failed chooser still answers with null, because the WebView waits
                // for an answer before it lets the page open another chooser.
                if (resultCode != Activity.RESULT_OK) {
                    mFilePathCallback.onReceiveValue(null);
                } else {
                    String dataString = intent.getDataString();
                    ClipData clipData = intent.getClipData();

                    if (clipData != null) {
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            results[i] = item.getUri();
                        }
                    }
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};

                        mFilePathCallback.onReceiveValue(results);
                    } else {
                        mFilePathCallback.onReceiveValue(null);
                    }
                }

                // Cleared after answering, so onShowFileChooser starts fresh next time and this
                // callback is never answered twice.
                mFilePathCallback = null;

            } catch (Exception e) {
                // An exception still answers the page with null, then clears the callback.
                mFilePathCallback.onReceiveValue(null);
                mFilePathCallback = null;
            }
        }else if(requestCode == SmartAppActivity.FILECHOOSER_RESULTCODE14){
            if (null == mUploadMessage) return;
            try {
                Uri result=null;
                if (resultCode != Activity.RESULT_OK) {
                    mUploadMessage.onReceiveValue(null);
                } else {
                    // retrieve from the private variable if the intent or its data is null
                    result = intent == null || intent.getData() == null ? mCapturedImageURI : intent.getData();
                    mUploadMessage.onReceiveValue(result);
                }
            }catch(Exception e){
                Toast.makeText(getActivity().getApplicationContext(), "activity :" + e,
                        Toast.LENGTH_LONG).show();
            }
            // Cleared whether the pick succeeded, was cancelled or threw, so the next legacy
            // chooser gets a new callback.
            mUploadMessage = null;
            Log.d("MainActivity", "onActivityResult");
        }
    }

    /**
     * Returns the most recent popup, or the main view when the stack is empty, the same rule the
     * navigation methods use.
     */
    public WebView getTopWebView() {
        if(webViewStack.isEmpty()) {
            return webView;
        }else{
            return webViewStack.peek();
        }
    }

    public SmartAppBridge getCallBackJSI() {
        return callBackJSI;
    }

    /**
     * Shows a two-button dialog on the current activity. A null listener still lets its button
     * close the dialog, since AlertDialog dismisses on any button click.
     */
    public void showAlert(String msg,String label1, DialogInterface.OnClickListener event1, String label2, DialogInterface.OnClickListener event2) {
        AlertDialog.Builder alertBox = new AlertDialog.Builder(getActivity());
        alertBox.setMessage(msg);
        alertBox.setPositiveButton(label1, event1);
        alertBox.setNegativeButton(label2, event2);
        alertBox.show();
    }

    //Sync for Old Than LOLLIPOP
    //Flush for LOLLIPOP
    void flushCookies() {
        // Before Lollipop, cookies are written by syncing the CookieSyncManager created in
        // onCreate; from Lollipop on, CookieManager.flush writes them to storage. Both null checks
        // cover calls made before the matching object exists, for example from createWebViewClient
        // or writeCookieFlags.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if(cookieSyncManager != null) {
                cookieSyncManager.sync();
            }
        }else{
            if(cookieManager != null) {
                cookieManager.flush();
            }
        }
    }

    private File createImageFile() throws IOException {
        // The name is JPEG_, a yyyyMMdd_HHmmss timestamp and an underscore. createTempFile adds
        // random digits and .jpg, so two calls in the same second still get different files in the
        // public Pictures folder.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName,".jpg",storageDir);
    }

    /**
     * One instance is made for the main view and one for each popup. Every instance shares the
     * outer fragment's stack, callbacks and splash flag; only the fullscreen fields below belong
     * to the instance.
     */
    class LocalWebChromeClient extends WebChromeClient{

        /**
         * Fullscreen video state: the holder added to the decor view, the page's video view, its
         * callback and the orientation to restore when it closes.
         */
        private FrameLayout mFullscreenContainer;
        private View mCustomView;
        private WebChromeClient.CustomViewCallback mCustomViewCallback;
        private int mOriginalOrientation;
        private Activity mActivity = null;
        /**
         * Match-parent parameters, used both for the video inside the holder and for the holder
         * inside the decor view.
         */
        private FrameLayout.LayoutParams COVER_SCREEN_PARAMS =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        public LocalWebChromeClient(Activity activity) {
            mActivity = activity;
        }

        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                // if a view already exists then immediately terminate the new one
                if (mCustomView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                mOriginalOrientation = mActivity.getRequestedOrientation();
                FrameLayout decor = (FrameLayout)mActivity.getWindow().getDecorView();
                mFullscreenContainer = new FullscreenHolder(mActivity);
                mFullscreenContainer.addView(view, COVER_SCREEN_PARAMS);
                decor.addView(mFullscreenContainer, COVER_SCREEN_PARAMS);
                mCustomView = view;

                setFullscreen(true);
                mCustomViewCallback = callback;
            }
            super.onShowCustomView(view, callback);
        }

        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        @Override
        public void onShowCustomView(View view,int requestedOrientation, WebChromeClient.CustomViewCallback callback)
        {
            // The older overload ignores the requested orientation and uses the same path.
            onShowCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            // Returns early when no custom view is shown, so repeated hide calls are harmless.
            if (mCustomView == null) {
                return;
            }

            // setFullscreen(false) runs while mCustomView is still set, so the system UI reset
            // inside it reaches the video view before the reference is cleared.
            setFullscreen(false);
            FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
            decor.removeView(mFullscreenContainer);
            mFullscreenContainer = null;
            mCustomView = null;
            mCustomViewCallback.onCustomViewHidden();
            mActivity.setRequestedOrientation(mOriginalOrientation);
        }

        /**
         * FLAG_FULLSCREEN is set or cleared with bit operations so the window's other flags are
         * kept; the changed attributes only take effect when setAttributes is called.
         */
        private void setFullscreen(boolean enabled) {
            Window window = mActivity.getWindow();
            WindowManager.LayoutParams winParams = window.getAttributes();
            if (enabled) {
                winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            } else {
                winParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                if (mCustomView != null) {
                    mCustomView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
            window.setAttributes(winParams);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            try {
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                new AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage("사용자의 위치 정보를 사용하고자 합니다.").setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                                boolean gps = false, network = false;
                                try { gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);    } catch (Exception e) {}
                                try { network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);  } catch (Exception e) {}
                                if (gps || network) {
                                    callback.invoke(origin, true, true);
                                } else {
                                    callback.invoke(origin, true, true);
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(intent);
                                }

                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(origin, false, true);
                    }
                }).setCancelable(false).create().show();
            }catch(Exception e) {
                Log.d("SMART_APP_DEBUG", "onJsConfirm Error");
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            try {
                if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        smartAppActivity.checkPermission("IMAGE_UPLOAD");
                    }
                    return false;
                } else if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        smartAppActivity.checkPermission("IMAGE_UPLOAD");
                    }
                    return false;
                } else if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        smartAppActivity.checkPermission("IMAGE_UPLOAD");
                    }
                    return false;
                }

                // Double check that we don't have any existing callbacks
                if(mFilePathCallback != null) {
                    // A chooser left unanswered is answered with null before being replaced, so
                    // the earlier file input is released.
                    mFilePathCallback.onReceiveValue(null);
                    mFilePathCallback = null;
                }
                mFilePathCallback = filePathCallback;

                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("image/*");

                Intent[] intentArray;
                // The list of extra chooser entries is empty, so only the content picker is
                // offered here; unlike the older path, no camera entry is added.
                intentArray = new Intent[0];

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                getActivity().startActivityForResult(chooserIntent, SmartAppActivity.FILECHOOSER_RESULTCODE21);
            }catch(Exception e){

            }

            return true;
        }

        /**
         * Older WebView versions find this method by signature and call it in place of
         * onShowFileChooser. It offers a camera entry next to a gallery picker. The camera writes
         * to IMG_ followed by the current milliseconds and .jpg inside a Pictures subfolder, and
         * its URI is kept in mCapturedImageURI for callBackFileChooser. acceptType is not used.
         */
        public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType ) {
            // Update message
            mUploadMessage = uploadMsg;
            try{
                // Create AndroidExampleFolder at sdcard
                File imageStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AndroidExampleFolder");
                // mkdirs creates any missing parent folders as well; its result is not checked, so
                // a failed create shows up only when the camera tries to write.
                if (!imageStorageDir.exists()) {
                    // Create AndroidExampleFolder at sdcard
                    imageStorageDir.mkdirs();
                }
                // Create camera captured image file path and name
                File file = new File(imageStorageDir + File.separator + "IMG_"+ String.valueOf(System.currentTimeMillis()) + ".jpg");
                mCapturedImageURI = Uri.fromFile(file);

                // Camera capture image intent
                final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);

                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");

                // Create file chooser intent
                Intent chooserIntent = Intent.createChooser(i, "Image Chooser");
                // Set camera intent to file chooser
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS
                        , new Parcelable[] { captureIntent });
                // On select image call onActivityResult method of activity
                getActivity().startActivityForResult(chooserIntent, SmartAppActivity.FILECHOOSER_RESULTCODE14);
            }catch(Exception e){
                SmartDebugger.log(e ,mContext);
            }
        }

        public void openFileChooser( ValueCallback<Uri> uploadMsg ) {
            // Overload for WebView versions that pass no accept type; it forwards an empty one.
            openFileChooser( uploadMsg, "" );
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            // Overload for WebView versions that also pass a capture hint; the hint is dropped.
            openFileChooser(uploadMsg, acceptType);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            try {
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return false;
                }
                new AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage(message).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                                reOrderWindows();
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                        reOrderWindows();
                    }
                }).setCancelable(false).create().show();
            }catch (Exception e) {
                Log.d("SMART_APP_DEBUG", "onJsConfirm Error");
            }
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            try {
                boolean isTopWindow = false;

                // 스택의 첫 번째 창만 비교
                Iterator<WebView> iterator = webViewStack.iterator();
                if (iterator.hasNext() && iterator.next() == view) {
                    isTopWindow = true;
                }
                if (view != webView && !isTopWindow) {//투명영역 이 발생되니 뷰가 아닌 경우에는 띄우지 않음
                    // Cancelling the result answers the page's alert call, so its script continues
                    // without a dialog being shown.
                    result.cancel();
                    return true;
                }
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return false;
                }
                new AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage(message).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                                reOrderWindows();
                            }
                        }).setCancelable(false).create().show();
            }catch(Exception e) {
                Log.d("SMART_APP_DEBUG", "onJsAlert Error");
                return false;
            }
            return true;
        }
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Every window's chrome client writes to the same progress bar, so a popup's progress
            // also moves it.
            dialogBar.setProgress(newProgress);
            if(newProgress >= 50 && flagSplashCode == false){ // 50 이상이면 스플래시 제거
                flagSplashCode = true;
                final TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        SmartAppActivity activity = (SmartAppActivity)getActivity();
                        if (activity != null) {
                            activity.hideSplash();
                        }
                    }
                };
                Timer timer = new Timer();
                // The Timer runs the task 500 ms later on its own background thread, and
                // getActivity is checked then, in case the fragment was detached in the meantime.
                timer.schedule(timerTask, 500);
            }

        }

        //웹브라우저에서 document.openWindow를 실행하여 새창을 띄울경우 처리됨
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Creates the popup view with the fragment's context.
            final WebView newWebView = new WebView(mContext, null);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if(cookieManager == null){
                    cookieManager = CookieManager.getInstance();
                }
                cookieManager.setAcceptThirdPartyCookies(newWebView, true);
            }


            try {
                // The hit-test result describes the last element the user touched. When its link
                // contains ___target=_blank, the link is sent to an outside app through
                // ACTION_VIEW and no popup is attached.
                WebView.HitTestResult hr = view.getHitTestResult();
                if (hr != null) {
                    String targetUrl = hr.getExtra();
                    if( targetUrl != null && targetUrl.indexOf("___target=_blank")>-1) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(targetUrl));
                        mContext.startActivity(intent);
                        return true;
                    }
                }
            }catch(Exception e){
                Log.d("SMART_APP_DEBUG", "onCreateWindow Error");
            }

            newWebView.addJavascriptInterface(callBackJSI, "SmartAppBridge");

            // Pushed before the view is added on the UI thread, so getTopWebView and the
            // navigation methods already treat the new window as the top one.
            webViewStack.push(newWebView);
            newWebView.setHorizontalScrollBarEnabled(true);
            newWebView.setVerticalScrollBarEnabled(true);
            newWebView.setOverScrollMode(WebView.OVER_SCROLL_IF_CONTENT_SCROLLS);
            // Repeats the main view's settings except the geolocation database path and the
            // mixed-content mode.
            WebSettings webSettings = newWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setGeolocationEnabled(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setSupportZoom(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setAppCacheEnabled(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setSupportMultipleWindows(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);


            // Each popup gets the same user-agent suffix as the main view, so the server can
            // recognise requests from both.
            injectUserAgent(webSettings);

            // Every popup gets its own view and chrome clients, so its URLs and dialogs go through
            // the same routing as the main view.
            newWebView.setWebViewClient(new LocalWebViewClient());
            newWebView.setWebChromeClient(new LocalWebChromeClient(mActivity));
            newWebView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Adding and raising the popup runs on the UI thread. bringChildToFront keeps
                    // the newest window drawn above earlier ones in webWindow.
                    webWindow.addView(newWebView);
                    webWindow.bringChildToFront(newWebView);
                }
            });
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            // Hands the new view back to the WebView that asked for the window. sendToTarget lets
            // it load the requested page into the popup.
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
        }
        // 창 영역을 다시 그리도록 invalidate 요청
        public void reOrderWindows(){
            // Posted to the UI thread because dialog buttons and onCloseWindow call it. It
            // invalidates the window container and the activity's webViewTab view so both are
            // redrawn.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webWindow.invalidate();
                    View ftab = getActivity().findViewById(R.id.webViewTab);
                    ftab.invalidate();
                }
            });
        }
        @Override
        public void onCloseWindow( final WebView webViewTop) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread. The contains check ignores windows that are not in
                    // the stack, so a repeated close request does nothing. The popup is stopped,
                    // cleared and detached from webWindow before it is destroyed, because a
                    // WebView still attached to a parent should not be destroyed. The main view is
                    // then enabled again and its timers resumed, since pauseTimers acts on every
                    // WebView in the process.
                    if (webViewStack.contains(webViewTop)) {
                        webViewTop.stopLoading();
                        webViewTop.setEnabled(false);
                        webViewTop.clearHistory();
                        webViewTop.clearCache(true);
                        webViewTop.pauseTimers();
                        webWindow.removeView(webViewTop);
                        webViewStack.remove(webViewTop);
                        webViewTop.destroy();
                        webView.setEnabled(true);
                        webView.resumeTimers();
                        reOrderWindows();
                    }
                }
            });
        }
    }

    /**
     * Decides which URLs stay in the WebView and which go to other apps or downloads, and tags
     * pages with cookies and injected shop assets. One instance is made for the main view and one
     * for each popup.
     */
    class LocalWebViewClient extends WebViewClient {
        /**
         * Markers for the intent:...#Intent;...;end URL form that the intent: branch of
         * shouldOverrideUrlLoading parses.
         */
        public static final String INTENT_PROTOCOL_START = "intent:";
        public static final String INTENT_PROTOCOL_INTENT = "#Intent;";
        public static final String INTENT_PROTOCOL_END = ";end;";
        public static final String GOOGLE_PLAY_STORE_PREFIX = "market://details?id=";

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // Routes the starting URL through shouldOverrideUrlLoading again. When that reports
            // the URL as handled, loading stops and the view steps back one history entry, so the
            // page behind the external launch stays on screen.
            if (shouldOverrideUrlLoading(view, url)) {
                view.stopLoading();
                view.goBack();
            }
            // Cookie flags are written for the starting URL so requests made while the page loads
            // can carry them.
            writeCookieFlags(url);

            dialogBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setTitle("보안경고").setMessage("사이트의 보안 인증서에 문제가 있습니다.\n계속 진행 하시겠습니까?").setCancelable(false)
                            .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handler.proceed();
                                }
                            }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                    });
                    builder.create().show();
                }
            });
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Same one-time splash hiding as onProgressChanged, sharing its flag, so only one of
            // the two schedules it.
            if(flagSplashCode == false){
                flagSplashCode = true;
                final TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        SmartAppActivity activity = (SmartAppActivity)getActivity();
                        if (activity != null) {
                            activity.hideSplash();
                        }
                    }
                };
                Timer timer = new Timer();
                timer.schedule(timerTask, 500);
            }

            //PG , 결제, 암호화 부분예외처리 START
            if(url.contains("xpay.lgdacom.net") || url.contains("pg1.makeshop.co.kr")){
                Log.d("SmartApp", "lgdacom find");
                return;
            }

            //PG , 결제, 암호화 부분예외처리 END



            writeCookieFlags(url);
            dialogBar.setVisibility(View.INVISIBLE);

            // The identity-verification page gets its cookie flags and a hidden progress bar, but
            // returns before any CSS or JS is injected.
            if (url.contains("mobile-ok.com")) {//본인인증 CSS,JS 로직 삽입 패스
            		return;
            }

            flushCookies();
            injectCssJs();
            // Tints follow the main webView's history, even when the page that finished belongs to
            // a popup.
            if(!webView.canGoBack()) {
                btnGoBack.setColorFilter(getResources().getColor(R.color.toolbar_btn));
            }else{
                btnGoBack.setColorFilter(getResources().getColor(R.color.toolbar_btn_active));
            }

            if(!webView.canGoForward()) {
                btnGoFoward.setColorFilter(getResources().getColor(R.color.toolbar_btn));
            }else{
                btnGoFoward.setColorFilter(getResources().getColor(R.color.toolbar_btn_active));
            }

            view.zoomOut();
            flushCookies();

            dialogBar.setVisibility(View.INVISIBLE);
            // callIntentStart is reset only here, so it stays true from a store launch in callApp
            // until the next page that gets this far finishes.
            callIntentStart = false;
        }

        public void injectCssJs(){
            try {
                // Reads the app's versionCode and versionName so each build can receive its own
                // assets alongside the shop-wide ones.
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String VersionCode = String.valueOf(pInfo.versionCode);
                String VersionName = pInfo.versionName;
                String shopId = getResources().getString(R.string.shop_id);


                // The URLs start with //, so the page resolves them with its own scheme. With
                // versionName 1.2 and versionCode 12, the files requested are shop_common,
                // version-1.2 and build-12, each as .css and .js.
                String shopCommonCssUrl = "//service.shopapp.example/plugins/sma_css/"+shopId+"/shop_common.css";
                String shopCommonJsUrl = "//service.shopapp.example/plugins/sma_js/"+shopId+"/shop_common.js";
                String VersionCssUrl = "//service.shopapp.example/plugins/sma_css/"+shopId+"/version-"+VersionName+".css";
                String VersionJsUrl = "//service.shopapp.example/plugins/sma_js/"+shopId+"/version-"+VersionName+".js";
                String buildCssUrl = "//service.shopapp.example/plugins/sma_css/"+shopId+"/build-"+VersionCode+".css";
                String builJsUrl = "//service.shopapp.example/plugins/sma_js/"+shopId+"/build-"+VersionCode+".js";

                // Stylesheets are appended in the order common, version, build, so for rules of
                // equal specificity the build file wins over the other two. Injection always
                // targets the main view.
                injectCss(webView,shopCommonCssUrl);
                injectCss(webView,VersionCssUrl);
                injectCss(webView,buildCssUrl);

                // Scripts added with createElement run asynchronously by default, so the three
                // files may run in any order.
                injectJs(webView,shopCommonJsUrl);
                injectJs(webView,VersionJsUrl);
                injectJs(webView,builJsUrl);
            }catch(Exception e){

            }
        }

        public void injectCss(SmartWebView webView, String url){
            // Skips the empty string. Any other URL is inserted into a single-quoted href as it is
            // and appended to the first head element.
            if(!"".equalsIgnoreCase(url)) {
                try {
                    String jsCode = "(function() {" +
                            " var sma_css = document.createElement('link');" +
                            " sma_css.rel = 'stylesheet';" +
                            " sma_css.type = 'text/css';" +
                            " sma_css.href = '" + url + "';" +
                            " document.getElementsByTagName('head')[0].appendChild(sma_css)" +
                            "})()";
                    webView.loadUrl("javascript:"+jsCode);
                } catch (Exception e) {
                }
            }
        }
        public void injectJs(SmartWebView webView, String url){
            // Same guard as injectCss; the script element is appended to the first body element,
            // so the body must already exist.
            if(!"".equalsIgnoreCase(url)) {
                try {
                    String jsCode = "(function() {" +
                            " var sma_js = document.createElement('script');" +
                            " sma_js.type = 'text/javascript';" +
                            " sma_js.src = '" + url + "';" +
                            " document.getElementsByTagName('body')[0].appendChild(sma_js)" +
                            "})()";
                    webView.loadUrl("javascript:" + jsCode);
                } catch (Exception e) {

                }
            }
        }
        /**
         * Sets the SMA_ cookies on the given URL: shop id, in-app marker, OS, debug mode (1 when
         * SmartDebugger reports the app as debuggable, 0 otherwise) and both version values. A
         * missing package entry skips only the version cookies; any other failure is logged. The
         * cookies are flushed at the end so they are stored.
         */
        void writeCookieFlags(String url){
            try {
                cookieManager.setCookie(url, "SMA_shop_id=" + getResources().getString(R.string.shop_id));
                cookieManager.setCookie(url, "SMA_in_app=smartapp");
                cookieManager.setCookie(url, "SMA_os=android");
                if(SmartDebugger.isDebuggable(mContext)){
                    cookieManager.setCookie(url, "SMA_debug_mode=1");
                }else{
                    cookieManager.setCookie(url, "SMA_debug_mode=0");
                }
                try{
                    PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                    cookieManager.setCookie(url, "SMA_version_code="+pInfo.versionCode);
                    cookieManager.setCookie(url, "SMA_version_name="+pInfo.versionName);
                }catch (PackageManager.NameNotFoundException e){}
                flushCookies();
            } catch (Exception e) {
                SmartDebugger.log(e, mContext);
            }
        }
        @SuppressWarnings("unused")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            boolean flagIntent = true;
            // http(s) links ending in .apk go to DownloadFileTask. The result of super, false for
            // this overload, still lets the WebView handle the same URL.
            if( (url.startsWith("http://") || url.startsWith("https://")) && url.endsWith(".apk") ) {
                downloadFile(url);
                return super.shouldOverrideUrlLoading(view, url);
            }else if( (url.startsWith("http://") || url.startsWith("https://")) && url.endsWith(".pdf") ) {
                // http(s) links ending in .pdf go to DownloadManager under a fixed name and never
                // load in the view.
                fileDownoad(url, ".pdf");
                return true;
            }else if( (url.startsWith("http://") || url.startsWith("https://")) && (
                    url.contains("market.android.com")
                            || url.contains("m.ahnlab.com/kr/site/download")
            )) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Timers are paused before handing the link to another app; if no app can open it,
                // false lets the WebView load it itself.
                try {
                    view.pauseTimers();
                    startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException anfe) {
                    return false;
                }
            }else if(url != null && (url.contains("vguard")
                        || url.contains("droidxantivirus")
                        || url.contains("smhyundaiansimclick://")
                        || url.contains("smshinhanansimclick://")
                        || url.contains("smshinhancardusim://")
                        || url.contains("smartwall://")
                        || url.contains("appfree://")
                        || url.contains("v3mobile")
                        || url.endsWith(".apk")
                        || url.contains("market://")
                        || (url.contains("ansimclick") && !url.startsWith("https"))
                        || url.contains("market://details?id=com.shcard.smartpay")
                        || url.contains("shinhan-sr-ansimclick://")
            )){
                // URLs matching any of these app-scheme or store patterns are handed to callApp.
                // An ansimclick URL counts only when it does not start with https, and any URL
                // ending in .apk lands here when it was not caught by the http(s) .apk branch
                // above.
                return callApp(url);
            }else if (url.startsWith("smartxpay-transfer://")) {
                // Launches the payment app when its package is installed; BROWSABLE and
                // EXTRA_APPLICATION_ID mark the intent as coming from a browser. If the package is
                // missing, a dialog offers its store page.
                boolean isapp = isPackageInstalled(getActivity().getApplicationContext(), "kr.co.uplus.ecredit");
                if (isapp) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());
                    try {
                        view.pauseTimers();
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        flagIntent = false;
                    }
                    return flagIntent;
                }else{
                    showAlert("확인버튼을 누르시면 구글플레이로 이동합니다.", "확인", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=kr.co.uplus.ecredit"));
                                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                    intent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());
                                    view.pauseTimers();
                                    startActivity(intent);
                                    getActivity().overridePendingTransition(0, 0);
                                }
                            },
                            "취소",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    return true;
                }
            }else if (url.startsWith("ispmobile://")) {
                // Same pattern as the branch above; when the app is missing, confirming the dialog
                // loads an install page in this view instead of opening the store.
                boolean isapp = isPackageInstalled(getActivity().getApplicationContext(), "kvp.jjy.MispAndroid320");
                if (isapp) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());
                    try {
                        view.pauseTimers();
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        flagIntent = false;
                    }
                    return flagIntent;
                }else{
                    showAlert("확인버튼을 누르시면 구글플레이로 이동합니다.", "확인", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    view.loadUrl("http://mobile.vpay.co.kr/jsp/MISP/andown.jsp");
                                }
                    },
                            "취소",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }
                    );
                    return true;
                }
            }else if (url.startsWith("paypin://")) {
                // When this app is missing, its store page opens at once without a dialog;
                // overridePendingTransition(0, 0) removes the switch animation.
                boolean isapp = isPackageInstalled(getActivity().getApplicationContext(), "com.skp.android.paypin");
                if (isapp) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());
                    try {
                        view.pauseTimers();
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        flagIntent = false;
                    }
                    return flagIntent;
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.skp.android.paypin&feature=search_result#?t=W251bGwsMSwxLDEsImNvbS5za3AuYW5kcm9pZC5wYXlwaW4iXQ.."));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());
                    view.pauseTimers();
                    startActivity(intent);
                    getActivity().overridePendingTransition(0, 0);
                    return true;
                }
            }else if (url.startsWith("lguthepay://")) {
                boolean isapp = isPackageInstalled(getActivity().getApplicationContext(), "com.lguplus.paynow");
                if (isapp) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());
                    try {
                        view.pauseTimers();
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        flagIntent = false;
                    }
                    return flagIntent;
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lguplus.paynow"));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());
                    view.pauseTimers();
                    startActivity(intent);
                    getActivity().overridePendingTransition(0, 0);
                    return true;
                }
            }else if (url.startsWith("tel:")) {
                // From Android M on, the dialer is opened only after the activity reports the CALL
                // permission as granted, through the listener registered just before. ACTION_DIAL
                // only fills in the number; the user still places the call.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    smartAppActivity.setAgreePermissionListener(new SmartAppActivity.AgreePermissionListener() {
                        @Override
                        public void agreePermission() {
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            startActivity(intent);
                        }
                    });
                    smartAppActivity.checkPermission("CALL");
                }else{
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                }
                return true;
            }else if (url.indexOf("___target=_blank")>-1) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                mContext.startActivity(intent);
                return true;
            }else if (url.startsWith(INTENT_PROTOCOL_START)) {
                String[] splits = url.split(";");

                int customUrlStartIndex = INTENT_PROTOCOL_START.length();
                final int customUrlEndIndex = url.indexOf(INTENT_PROTOCOL_INTENT);
                if (customUrlEndIndex < 0) {
                    writeCookieFlags(url);

                    reloadCnt = 0;
                    return false;
                } else {
                    final String customUrl = url.substring(customUrlStartIndex, customUrlEndIndex);
                    String scheme = null;
                    try {
                        for (int i=0; i < splits.length; i++) {
                            if (splits[i].contains("scheme")) {
                                // Each segment's text after the first = is taken, and a later
                                // matching segment overrides an earlier one.
                                scheme = splits[i].split("=")[1];
                            }
                        }

                        Intent intent = new Intent();
                        String action = null;
                        for (int i=0; i < splits.length; i++) {
                            if (splits[i].startsWith("action=")) {
                                action = splits[i].split("=")[1];
                            }
                        }

                        if(action != null) {
                            intent.setAction(action);
                        }else{
                            intent.setAction(Intent.ACTION_VIEW);
                        }

                        if (scheme == null) {
                            intent.setData(Uri.parse(customUrl));
                        } else {
                            intent.setData(Uri.parse(scheme + ":" + customUrl));
                        }
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        String packageName = null;
                        for (int i=0; i < splits.length; i++) {
                            if (splits[i].contains("package")) {
                                packageName = splits[i].split("=")[1];
                            }
                        }

                        if(packageName != null) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                            mContext.startActivity(intent);
                        }
                    }
                    writeCookieFlags(url);
                    return true;
                }
            }else{
                if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")) {
                    reloadCnt = 0;
                    return false;
                }else if (url.toLowerCase().startsWith("about:blank")) {
                    reloadCnt = 0;
                    return false;
                }else {
                    // 기타 intent 정상 처리
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        if (url.toLowerCase().startsWith("ispmobile://")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=kvp.jjy.MispAndroid320"));
                            view.pauseTimers();
                            startActivity(intent);
                        }
                    }
                    return true;
                }
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

    }

    /**
     * Parses the URL with Intent.parseUri and returns false when it is not a valid intent URI.
     * URLs that do not start with intent are opened with a plain ACTION_VIEW on the raw URI. For
     * intent URLs with no matching activity, the store page of the intent's package opens, the web
     * store page being the fallback, and true is returned even without a package. Otherwise the
     * intent is started, and false is returned if no activity takes it.
     */
    public boolean callApp(String url) {
        boolean flagIntent = true;
        Intent intent = null;
        //------------------------------------------------------
        //인텐트 파싱
        //------------------------------------------------------
        try {
            intent = Intent.parseUri( url , Intent.URI_INTENT_SCHEME );
        } catch (URISyntaxException ex) {
            Log.e("Browser", "Bad URI " + url + ":" + ex.getMessage());
            return false;
        }

        try {
            //------------------------------------------------------
            // intent 스킴이 아니면 일반 VIEW 인텐트로 실행
            //------------------------------------------------------

            if(!url.startsWith("intent")){
                Uri uri = Uri.parse(url);
                final Intent phoneintent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(phoneintent);
                // This path ignores the parsed intent and hands the raw URL to ACTION_VIEW.
                return true;
            }

            //------------------------------------------------------
            //실행될 앱이 단말기에 설치되어 있는지 체크
            //------------------------------------------------------
            if(getActivity().getPackageManager().resolveActivity( intent, 0 ) == null) {
                //------------------------------------------------------
                //미 설치시 해당 앱 설치 페이지 열기
                //------------------------------------------------------
                String packagename = intent.getPackage();
                if (packagename != null) {
                    //------------------------------------------------------
                    //  구글 플레이 설치 URL
                    //------------------------------------------------------
                    Uri uri = Uri.parse("market://details?id=" + packagename);
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW,uri);
                    callIntentStart = true;
                    try{
                        startActivity(marketIntent);
                    }catch(ActivityNotFoundException f){
                        //------------------------------------------------------
                        //  웹 플레이 설치 URL
                        //------------------------------------------------------
                        startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id="+packagename)));
                    }
                    return true;
                }
                return true;
            }

            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // With the component removed, the activity is chosen by intent filters that accept the
            // BROWSABLE category, not by a class named in the URL.
            intent.setComponent(null);
        } catch (ActivityNotFoundException e) {
            Log.e("error ===>" ,e.getMessage());
            return false;
        }

        try {
            // startActivityIfNeeded with request code -1 starts the intent only when it would not
            // resolve to the current activity, and expects no result.
            getActivity().startActivityIfNeeded(intent, -1);
        } catch (ActivityNotFoundException ex) {
            flagIntent = false;
        }

        return flagIntent;
    }

    private void downloadFile(String fileUrl) {
        new DownloadFileTask().execute(fileUrl);
    }

    /**
     * Fetches an .apk on a background thread and, in onPostExecute, opens the package installer on
     * it. doInBackground returns the fixed file name v3mobile.apk on success, or an empty string
     * after any exception.
     */
    private class DownloadFileTask extends
            AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... params) {
            URL myFileUrl =null;
            try {
                myFileUrl = new URL(params[0]);
            } catch (MalformedURLException e) {
                // A malformed URL is only logged here; myFileUrl stays null, so the next block
                // throws and returns the empty string.
                SmartDebugger.log(e ,mContext);

            }
            try {
                HttpURLConnection conn = (HttpURLConnection) myFileUrl
                        .openConnection();
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                File file = new File("sdcard/"+"v3mobile.apk");
                // Deleting first lets createNewFile succeed on a repeat download; when it still
                // returns false, nothing is written but the name is returned anyway.
                file.delete();
                boolean created = file.createNewFile();
                if (created) {
                    FileOutputStream fos = new FileOutputStream("sdcard/"+"v3mobile.apk");
                    int read;
                    // Copies one byte per read and write call with no buffering.
                    while ((read = is.read()) != -1) {
                        fos.write(read);
                    }
                    fos.close();
                }

                return "v3mobile.apk";
            } catch (Exception e) {
                // Error
                storagePermissionCheck();
                SmartDebugger.log(e ,mContext);
                return "";
            }

        }

        protected void onPostExecute(String file_name) {
            // The empty string marks a failed download, so the installer is opened only when
            // doInBackground finished without an exception.
            if(!"".equals(file_name)) {
                Toast.makeText(mContext.getApplicationContext(), "download complete",
                        Toast.LENGTH_SHORT).show();
                File file = new File(Environment.getExternalStorageDirectory() + "/"+file_name);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
                mContext.startActivity(intent);
            }
        }

    }
    /**
     * getPackageInfo throws NameNotFoundException when the package is not installed, which becomes
     * false; any other outcome counts as installed.
     */
    public static boolean isPackageInstalled(Context context, String package_name) {
        try {
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo(package_name, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }
    /**
     * Appends a SmartApp marker with the app's versionName and, when the custom_scheme string is
     * not empty, the scheme. With versionName 1.2 and scheme abc the string ends in
     * SmartApp;(SMA_VER=1.2);(SMA_SCHEME=abc). An empty user agent or versionName leaves the
     * string unchanged, and any exception is swallowed.
     */
    private void injectUserAgent(WebSettings webSettings)
    {
        try {
            String ua = webSettings.getUserAgentString();
            if (ua != null && !"".equals(ua)) {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String VersionCode = pInfo.versionName;
                if (VersionCode != null && !"".equals(VersionCode)) {
                    ua += " mimetor SmartApp;(SMA_VER=" + VersionCode + ")";
                    // UserAgent에 스키마 정보 추가하는 처리

                    String customScheme = getString(R.string.custom_scheme);
                    if (customScheme != null && !"".equals(customScheme)) {
                        ua += ";(SMA_SCHEME=" + customScheme + ")";
                    }
                }
                webSettings.setUserAgentString(ua);
            }
        }catch(Exception e){}
    }

    /**
     * Saves the file in the public Downloads folder as download plus the extension, for example
     * download.pdf, whatever the URL's own file name is. Unlike the download listener, no cookies
     * or user agent are sent with the request. Any exception leads to storagePermissionCheck.
     */
    private void fileDownoad(String url, String file_extension) {
        try{
            DownloadManager.Request request = new DownloadManager.Request(
                    Uri.parse(url));
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS, "download" + file_extension);
            DownloadManager dm = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(request);
            Toast.makeText(mContext, "Downloading File",
                    Toast.LENGTH_SHORT).show();
        }catch (Exception e){
            storagePermissionCheck();
        }
    }

    private void storagePermissionCheck() {
        // Both branches show the same toast and request WRITE_EXTERNAL_STORAGE with request code
        // 110. The answer goes to the activity's permission callback, and the failed download is
        // not retried here.
        if(ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED){
            if(ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                Toast.makeText(mContext, "Permission is required to download.", Toast.LENGTH_LONG).show();
                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 110);
            }else{
                Toast.makeText(mContext, "Permission is required to download.", Toast.LENGTH_LONG).show();
                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 110);
            }
        }
    }
    /**
     * Black container for fullscreen video. onTouchEvent returns true so touches that reach it are
     * consumed and do not pass through to the web view behind it.
     */
    private static class FullscreenHolder extends FrameLayout {

        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ContextCompat.getColor(ctx, android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            return true;
        }
    }
}
