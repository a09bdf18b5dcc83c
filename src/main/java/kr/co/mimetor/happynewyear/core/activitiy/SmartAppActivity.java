/*
 * Hosts a shop's web app: a splash fragment covers a main web view fragment until hideSplash runs,
 * and a drawer holds a second web view wired to the main one through a JavaScript bridge. Launch
 * and new intents go through processIntent, which waits three seconds on a cold start and runs at
 * once after flagHideSplash is set; it then routes notification taps, links and referrer events
 * into the main page. One preferences file named by the shop_id resource holds everything shared:
 * advertising id, badge count, push registration id with its app version and date, consent flags
 * and the install-coupon state. Push registration, server status updates and the advertising-id
 * lookup run off the main thread. Dialogs, permission requests and activity results bring their
 * answers back to the web view or to a registered listener.
 */
package kr.co.mimetor.happynewyear.core.activitiy;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.allenliu.badgeview.BadgeFactory;
import com.allenliu.badgeview.BadgeView;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.mimetor.happynewyear.R;
import kr.co.mimetor.happynewyear.core.fragment.SplashFragment;
import kr.co.mimetor.happynewyear.core.fragment.WebViewFragment;
import kr.co.mimetor.happynewyear.core.view.BlurView;
import kr.co.mimetor.happynewyear.core.view.FullDrawerLayout;
import kr.co.mimetor.happynewyear.core.view.SmartWebViewClient;
import kr.co.mimetor.happynewyear.util.BaseUtils;
import kr.co.mimetor.happynewyear.util.CallBackInterface;
import kr.co.mimetor.happynewyear.util.RestTask;
import kr.co.mimetor.happynewyear.util.SmartAppBridge;
import kr.co.mimetor.happynewyear.util.SmartDebugger;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartAppActivity extends AppCompatActivity {


    /**
     * Callback run when the phone-call permission is available, either already granted in
     * checkPermission or granted later in onRequestPermissionsResult.
     */
    public interface AgreePermissionListener {
        void agreePermission();
    }

    /**
     * Created once in setFragments; most navigation methods delegate to it, so they rely on
     * onCreate having reached setFragments.
     */
    WebViewFragment webViewFragment = null;
    /**
     * Tracks which fragment is in front: the splash until hideSplash switches it to
     * webViewFragment. onBackPressed compares identity against it to pick the back behaviour.
     */
    Fragment contentMain = null;
    private SplashFragment splashFragment = null;

    private FullDrawerLayout drawerLayout;
    private View drawerView = null;

    /**
     * Per-shop preferences, always opened with the same name and MODE_PRIVATE | MODE_MULTI_PROCESS
     * flags; several methods reopen it before reading flags.
     */
    private SharedPreferences pref = null;

    /**
     * Request code for a scan activity; its result extras are forwarded to the fragment and method
     * recorded by markMethod.
     */
    public static int FLAG_ACTION_SCAN_INT = 801;

    Context mContext;

    private WebView rightWebView;

    private AlertDialog dialog = null;

    /**
     * Makes installCupone build its dialog at most once per activity instance, although both
     * onCreate and processIntent may call it.
     */
    private Boolean flagEvtLoaded = false;

    /**
     * Once true, processIntent runs its routing task with no delay instead of waiting for the
     * splash; set by hideSplashLater and onNewIntent.
     */
    boolean flagHideSplash = false;

    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Stores the versionCode that was current when the registration id was saved; a mismatch makes
     * getRegistrationId treat the id as stale.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";

    GoogleCloudMessaging gcm;
    String regid;
    /**
     * Preference key for the push registration id; an empty stored value means no usable
     * registration.
     */
    public static final String PROPERTY_REG_ID = "registration_id_ver_1";
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Set true after the advertising-push dialog in pushAgree is answered either way.
     */
    public static final String PUSH_AGREE_ALERT = "PUSH_AGREE_ALERT";
    /**
     * Set true once the first push-consent dialog is answered; getRegistrationId resets it to
     * false when the app version changes, so the dialog shows again.
     */
    public static final String BASE_PUSH_AGREE_ALERT = "BASE_PUSH_AGREE_ALERT";
    /**
     * Preference key name for a push save date.
     */
    public static final String PUSH_SAVE_DATE = "PUSH_SAVE_DATE";


    public final static String tagName = "SMART_APP";

    /**
     * Time in milliseconds of the last back press that showed the exit warning; starting at 0
     * means the first press always warns.
     */
    long lastPress = 0;

    private ImageButton btnPushList = null;
    /**
     * Non-null only while a badge is bound to btnPushList; setPushBadge unbinds and clears it when
     * the count drops to zero.
     */
    private BadgeView pushBadge = null;

    private ImageView mBlurImage; // 블러 이미지
    /**
     * Blurred snapshot of the main layout, captured when the drawer starts to open and rescaled
     * for each later slide offset.
     */
    private Bitmap blurred;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // The same file name and mode flags are used everywhere the preferences are reopened, so
        // all readers see one store.
        pref = getSharedPreferences(getResources().getString(R.string.shop_id), Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

        // Facebook SDK start-up and the activation event are best effort: any exception is only
        // logged, so the rest of onCreate still runs.
        try {
            FacebookSdk.sdkInitialize(getApplicationContext());
            AppEventsLogger.activateApp(getApplication());
            AppEventsLogger logger = AppEventsLogger.newLogger(this);
            logger.logEvent(AppEventsConstants.EVENT_NAME_ACTIVATED_APP);
        } catch (Exception e) {
            Log.d("SKIP", "fbsdk init bug event");
        }


        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        setContentView(R.layout.activity_smart_app);
        // Must be looked up before setPushBadge, which binds the badge view to this button.
        btnPushList = findViewById(R.id.btn_push_list);

        setPushBadge();

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerView = findViewById(R.id.drawer);
        // Creates mainDrawerListener; it must run before setDrawerListener or a null listener
        // would be installed.
        setMainDrawer();
        drawerLayout.setDrawerListener(mainDrawerListener);
        drawerLayout.setAnimationCacheEnabled(true);
        // Alpha 00 makes the scrim fully transparent, so the blur image drawn in onDrawerSlide is
        // the only dimming effect.
        drawerLayout.setScrimColor(Color.parseColor("#00FFFFFF"));

        // Consumes every touch on the drawer panel so taps there never fall through to the web
        // content underneath.
        drawerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mBlurImage = findViewById(R.id.blur_image);


        // Loaded with side_url followed by shop_id. It must exist before setFragments, which adds
        // the SmartAppBridge interface to it.
        rightWebView = findViewById(R.id.r_side_web);
        rightWebView.setBackgroundColor(Color.TRANSPARENT);
        rightWebView.setWebViewClient(new SmartWebViewClient());
        rightWebView.loadUrl(getString(R.string.side_url) + getString(R.string.shop_id));

        // checkPlayServices may show an error dialog or finish the activity; when it returns
        // false, registration is skipped and the rest of onCreate still runs.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            // Called before the consent check further down, so a version change that resets
            // BASE_PUSH_AGREE_ALERT makes the consent dialog show in this same launch.
            regid = getRegistrationId(mContext);
            if (regid.isEmpty()) {
                registerInBackground();
            }

        } else {
            Log.i("SMART_APP", "No valid Google Play Services APK found.");
        }

        // The advertising id lookup blocks and may not run on the main thread, so it goes to an
        // AsyncTask; it stores AD_ID for later use by pushStatusUpdate.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                getIdThread();
                return null;
            }
        }.execute();

        setFragments();

        // The launch intent is handled after a delay by processIntent, normally three seconds
        // while the splash is up.
        processIntent(getIntent());

        // Controlled by a boolean resource; isIconCreated keeps the shortcut broadcast to one per
        // app data lifetime.
        if (getResources().getBoolean(R.bool.install_short_cut)) {
            if (!pref.getBoolean("isIconCreated", false)) {
                addShortcut();
                pref.edit().putBoolean("isIconCreated", true).commit();
            }
        }

        // INSTALL_STATE true means a referrer coupon has not yet been claimed or dismissed, so the
        // coupon dialog is offered again.
        if (pref.getBoolean("INSTALL_STATE", false)) {
            installCupone(pref.getString("REFERRER", ""));
        }


        // First-run push consent; it shows again after a version change because getRegistrationId
        // clears the flag.
        if (!pref.getBoolean(BASE_PUSH_AGREE_ALERT, false)) {
            basePushAgree();
        }
    }


    /**
     * 광고 아이디  생성
     */
    public void getIdThread() {

        // AD_ID is written only when the user has not limited ad tracking. Any failure is
        // swallowed and leaves the previous value, and with no stored id pushStatusUpdate sends
        // nothing.
        try {
            AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);

            String myId = idInfo.getId();
            boolean isLAT = idInfo.isLimitAdTrackingEnabled();

            if (!isLAT) {
                SharedPreferences.Editor ed = pref.edit();
                ed.putString("AD_ID", myId);
                ed.commit();
            }
        } catch (Exception e) {
        }
    }


    /**
     * 초기 화면 프래그먼트 배치
     */
    private void setFragments() {
        // The splash is placed with replace and a fade, and contentMain points at it until
        // hideSplash switches to the web view. The null checks mean repeated calls create nothing
        // new.
        if (splashFragment == null) {
            splashFragment = new SplashFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out);
            fragmentTransaction.replace(R.id.splash, splashFragment).commit();
        }
        contentMain = splashFragment;

        if (webViewFragment == null) {
            webViewFragment = new WebViewFragment();
            // The side web view's bridge receives the main fragment, so script in the drawer page
            // can drive the main page.
            rightWebView.addJavascriptInterface(new SmartAppBridge(this, webViewFragment), "SmartAppBridge");
            webViewFragment.setActivity(this);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.web, webViewFragment).commit();
        }
    }


    /**
     * 스플래쉬 화면 숨기기
     */
    public void hideSplash() {
        // Posted to the UI thread because hideSplashLater calls this from a Timer thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.avloadingIndicatorView).setVisibility(View.GONE);

                // Hides the splash only if the fragment manager is alive and still lists the
                // splash fragment; lookup or commit failures are ignored.
                if (splashFragment != null && !getSupportFragmentManager().isDestroyed()) {
                    List<Fragment> list = getSupportFragmentManager().getFragments();
                    boolean flag = false;
                    try {
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i) == splashFragment) flag = true;
                        }
                    } catch (Exception e) {
                    }
                    if (flag) {
                        try {
                            FragmentTransaction t = getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out);
                            t.hide(splashFragment).commit();
                        } catch (Exception e) {
                        }
                    }
                }
                // Switched even when the splash was not found, so back presses go to the web view
                // from now on.
                contentMain = webViewFragment;
            }
        });
    }

    /**
     * 스플래쉬 화면 2초뒤 숨기기
     */
    public void hideSplashLater() {

        // The flag is set before the delay so intents that arrive during the two-second wait are
        // routed immediately.
        flagHideSplash = true;
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                hideSplash();
            }
        };

        Timer timer = new Timer();
        timer.schedule(tt, 2000);
    }


    /**
     * 뒤로가기 이벤트
     */
    public void onBackListener() {

        // Double-press exit with a 5-second window: the first press at time t shows the warning
        // and sets lastPress to t; a second press at t+3000 gives a difference of 3000, not over
        // 5000, so default back handling runs; a press at t+6000 warns again.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastPress > 5000) {
            Toast.makeText(((Activity) mContext)
                    .getBaseContext(), "'뒤로' 버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_LONG).show();
            lastPress = currentTime;
        } else {
            super.onBackPressed();
        }

    }


    /**
     * 메인 웹페이지 현재 URL 가져오기
     */
    public String getCurrentUrl() {
        // Depends on setFragments having created webViewFragment.
        return webViewFragment.getCurrentUrl();
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
    }


    /**
     * 우측 메뉴 웹뷰 URL 이동
     * @param url
     */
    public void openTabUrl(String url) {
        // Loads the URL into the drawer web view, not the main page.
        rightWebView.loadUrl(url);
    }

    String rtnMethod = null;
    WebViewFragment cameraRecieverFragment = null;

    /**
     * Records where the next scan result goes; only the latest call is kept, and onActivityResult
     * reads both fields for FLAG_ACTION_SCAN_INT.
     */
    public void markMethod(WebViewFragment wvf, String rtnM) {
        cameraRecieverFragment = wvf;
        rtnMethod = rtnM;
    }

    SmartAppBridge callBackJSI;

    /**
     * Bridge used for FILECHOOSER_RESULTCODE_01 results; if none was set, onActivityResult asks
     * webViewFragment for one.
     */
    public void setCallBackJSInterface(SmartAppBridge cb) {
        callBackJSI = cb;
    }


    /**
     * Back order: close an open drawer first; otherwise let the web fragment handle back once the
     * splash is gone, or apply the double-press exit rule while the splash is still in front.
     */
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(drawerView)) {
            drawerLayout.closeDrawer(drawerView);
        } else {
            if (contentMain == webViewFragment) {
                webViewFragment.onBackPressed();
            } else {
                onBackListener();
            }
        }
    }


    /**
     * Same five-second double-press rule as onBackListener and shares lastPress with it, so a
     * warning shown by either counts for both.
     */
    public void onWebBackListener() {

        long currentTime = System.currentTimeMillis();
        if (currentTime - lastPress > 5000) {
            Toast.makeText(((Activity) mContext)
                    .getBaseContext(), "'뒤로' 버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_LONG).show();
            lastPress = currentTime;
        } else {
            super.onBackPressed();
        }
    }


    public void goBack(View v) {
        webViewFragment.goBack(v);
    }

    public void goForward(View v) {
        webViewFragment.goForward(v);
    }

    public void goReload(View v) {
        // Empties the app cache directory recursively before the page reload.
        clearApplicationCache(mContext, null);
        webViewFragment.goReload(v);
    }

    public void goHome(View v) {
        webViewFragment.goHome(v);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Marks the splash as done so the new intent is routed at once rather than after the
        // three-second start-up delay.
        flagHideSplash = true;
        processIntent(intent);

    }


    /**
     * 하드웨어 메뉴버튼 입력 무시
     *
     * @param keyCode
     * @param event
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {


        // Returning true consumes the hardware menu key, so nothing reacts to it.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 알림 목록으로 이동
     *
     * @param v
     */
    public void goPushList(View v) {

        // 을림아이콘 카운팅 리셋
        NotificationManager nm = null;
        // Cancels notification ids 1 through the stored BADGE_CNT; for example a count of 3
        // cancels ids 1, 2 and 3. Then the count is reset and the badge refreshed.
        int cnt = pref.getInt("BADGE_CNT", 0);
        try {
            nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (cnt > 0) {
                for (int i = 1; i <= cnt; i++) nm.cancel(i);
            }
        } catch (Exception e) {

        }
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("BADGE_CNT", 0);
        editor.commit();
        setPushBadge();

        String beforeDate = pref.getString("PROPERTY_PUSH_REG_DATE", "2018-01-01");
        // storeRegistrationId writes this date; when betweenDate reports seven or more days since
        // it, the device registers again in the background.
        long day = BaseUtils.betweenDate(beforeDate, BaseUtils.getCurrentDate());
        if (day >= 7) {
            //  regid 7일 지단 재 등록
            registerInBackground();
        }

        // Opens the push list page (push_url followed by shop_id) in the main web view; the View
        // argument is unused, so null is accepted.
        webViewFragment.openUrl(getString(R.string.push_url) + getString(R.string.shop_id));
    }


    /**
     * 외부 url, 쿠폰 , 푸시 , 광고 아이디 , 일 때 처리하기
     *
     * @param intent 처리할 intent
     */
    private void processIntent(Intent intent) {
        // Runs on a Timer thread and hops to the UI thread. Checks go in order and the first match
        // returns: option "1" opens the push list, then a link extra, then the referrer action,
        // then VIEW intents.
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {

                        // 알림탭에서 푸시 클릭으로 들어왔을때
                        if (intent.hasExtra("option")) {
                            if (intent.getStringExtra("option").equals("1")) {
                                goPushList(null);
                                return;
                            }
                        }

                        // link intent 로 들어온게 있을 때
                        if (intent.hasExtra("link")) {
                            // Link extras go through openShopUrl, so only URLs on the shop's main
                            // host are opened.
                            String linkData = intent.getStringExtra("link");
                            openShopUrl(linkData);
                            return;
                        }

                        // 광고 리시버에서 들어왔을때 (플레이 스토어 캠페인)
                        if ("uneedcomms.intent.action.INSTALL_REFERRER".equals(intent.getAction())) {
                            // Preferences are reopened before INSTALL_STATE is read; installCupone
                            // still shows its dialog only once per activity.
                            pref = getSharedPreferences(getResources().getString(R.string.shop_id), Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
                            if (pref.getBoolean("INSTALL_STATE", false)) {
                                String ref = pref.getString("REFERRER", "");
                                installCupone(ref);  // 설치 쿠폰 이벤트 팝업
                            }
                        }

                        if (intent.hasExtra("push")) {
                        }

                        // custom Uri , 웹페이지 주소로 들어온 경우
                        String action = intent.getAction();
                        // Intents with no action stop here after the extras checks.
                        if (action == null) return;
                        if (action.equalsIgnoreCase(Intent.ACTION_VIEW)) {
                            // http and https VIEW links open only if the main fragment exists and
                            // the host matches main_uri.
                            if (intent.getScheme().equalsIgnoreCase("http") || intent.getScheme().equalsIgnoreCase("https")) {
                                if (webViewFragment != null) {
                                    openShopUrl(intent.getDataString());
                                }

                            } else if (intent.getScheme().equalsIgnoreCase(getResources().getString(R.string.custom_scheme))) {

                                // 이전버젼 하위호환성 URL 주소만 있는 경우
                                if (intent.getData().getHost().isEmpty()) {
                                    String path = intent.getData().getQueryParameter("URL");
                                    if (path != null) {
                                        try {
                                            openShopUrl(URLDecoder.decode(path, "UTF-8"));
                                        } catch (UnsupportedEncodingException e) {
                                            SmartDebugger.log(e, mContext);
                                        }
                                    }
                                }
                                // host 가 있는 경우
                                else {
                                    String host = intent.getData().getHost();
                                    if (host != null && host.length() > 0) {
                                        String path = intent.getData().getPath();
                                        String query = intent.getData().getQuery();
                                        openShopUrl("http://" + host + path + "?" + query);
                                    }
                                }
                            }
                        }
                    }
                });
            }
        };

        // 처음 또는 스플레시가 있을 경우
        Timer timer = new Timer();
        // Zero delay once the splash is done; otherwise three seconds, so routing waits for the
        // cold-start splash.
        if (flagHideSplash) {
            timer.schedule(tt, 0);
        } else {
            timer.schedule(tt, 1000 * 3);
        }
    }

    /**
     * 밖에서 들어온 url 은 쇼핑몰(main_uri) 주소일 때만 연다
     *
     * @param url 열 url
     */
    private void openShopUrl(String url) {
        Uri uri = Uri.parse(url.startsWith("http://") || url.startsWith("https://") ? url : "http://" + url);
        if (Uri.parse(getString(R.string.main_uri)).getHost().equalsIgnoreCase(uri.getHost())) {
            webViewFragment.openUrl(url);
        }
    }


    /**
     * 좌측메뉴 열기
     *
     * @param v
     */
    public void openSlide(View v) {
        drawerLayout.openDrawer(drawerView);
    }

    /**
     * 좌측메뉴 닫기
     *
     * @param v
     */
    public void closeSlide(View v) {
        drawerLayout.closeDrawer(drawerView);
    }

    private DrawerLayout.DrawerListener mainDrawerListener;

    public void setMainDrawer() {
        // Logging aside, only onDrawerSlide changes state: it drives the blur overlay behind the
        // drawer.
        mainDrawerListener = new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerClosed(View closedView) {
                SmartDebugger.message("onDrawerClosed");
            }

            @Override
            public void onDrawerOpened(View openedView) {
                SmartDebugger.message("onDrawerOpened");
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Logs the offset to two decimals; the offset runs from 0 when closed to 1 when
                // fully open.
                SmartDebugger.message("onDrawerSlide: " + String.format("%.2f", slideOffset));

                // At the first non-zero offset while the overlay is hidden, a radius-25 blur of
                // the major layout is captured once; later offsets only rescale that bitmap. An
                // offset of 0 hides the overlay and drops the bitmap, so the next opening takes a
                // fresh snapshot. Any exception is ignored.
                try {
                    BlurView bv = new BlurView(mContext);
                    if (slideOffset > 0.0f) {
                        if (mBlurImage.getVisibility() != View.VISIBLE) {
                            blurred = bv.fastblur(findViewById(R.id.major), 25);
                        }
                        mBlurImage.setVisibility(View.VISIBLE);
                        mBlurImage.setAlpha(1f);
                        mBlurImage.setImageBitmap(bv.getResizeBlurImage(blurred, slideOffset));
                    } else {
                        mBlurImage.setVisibility(View.GONE);
                        clearBlurImage();
                    }
                } catch (Exception e) {
                }
            }

            // Removes the bitmap from the view; the blurred field keeps its reference until the
            // next capture replaces it.
            public void clearBlurImage() {
                mBlurImage.setVisibility(View.GONE);
                mBlurImage.setImageBitmap(null);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // State names are used only for the debug message.
                String stateName;
                switch (newState) {
                    case DrawerLayout.STATE_IDLE:
                        stateName = "STATE_IDLE";
                        break;

                    case DrawerLayout.STATE_DRAGGING:
                        stateName = "STATE_DRAGGING";
                        break;

                    case DrawerLayout.STATE_SETTLING:
                        stateName = "STATE_SETTLING";
                        break;

                    default:
                        stateName = "unknown!";
                }

                SmartDebugger.message(stateName);
            }
        };
    }


    /**
     * 구글 플레이 서비스 사용 가능 여부 확인
     */
    private boolean checkPlayServices() {
        // Three outcomes: success returns true; a user-resolvable error shows the Play Services
        // dialog with request code 9000 and returns false; any other error logs, requests finish()
        // and returns false.
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(tagName, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Returns an empty string both when no id is stored and when the stored id belongs to another
     * versionCode; onCreate then registers again.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(tagName, "Registration not found.");
            return "";
        }
        // Integer.MIN_VALUE as the default makes an id stored without a version count as stale.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);


        if (registeredVersion != currentVersion) {
            Log.i(tagName, "App version changed.");
            // Clearing the consent flag makes onCreate show the push consent dialog again after an
            // update.
            pref.edit().putBoolean(BASE_PUSH_AGREE_ALERT, false).commit();
            return "";
        }

        return registrationId;
    }

    private SharedPreferences getGCMPreferences(Context context) {
        // The Context argument is ignored; registration data lives in the same per-shop
        // preferences as every other flag.
        return pref;
    }

    private static int getAppVersion(Context context) {
        try {
            // Reads this package's own versionCode; NameNotFoundException is rethrown as a
            // RuntimeException.
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);

            SmartDebugger.message("appVer=" + packageInfo.versionCode);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Writes the id, app version and current date together; the date drives the seven-day
     * re-registration in goPushList.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(tagName, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.putString("PROPERTY_PUSH_REG_DATE", BaseUtils.getCurrentDate());
        editor.commit();
    }

    /**
     * Lazily creates the GCM instance, because callers such as goPushList can reach this when
     * onCreate skipped it. The blocking register call runs on the AsyncTask thread.
     */
    private void registerInBackground() {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                String mresult;
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(mContext);
                    }
                    // The new id is saved locally only after the server answers with status 200 in
                    // sendRegistrationIdToBackend; failures while sending are swallowed.
                    regid = gcm.register(SENDER_ID);
                    mresult = "Device registered, registration ID=" + regid;
                    try {
                        sendRegistrationIdToBackend(regid);
                    } catch (Exception e) {
                    }
                } catch (IOException e) {
                    mresult = "Error :" + e.getMessage();
                }
                return mresult;
            }
        }.execute(null, null, null);

    }

    /**
     * Needs the advertising id and returns without sending when it is empty. It blocks on the
     * lookup, so it must be called from a background thread, as registerInBackground does.
     */
    private void sendRegistrationIdToBackend(final String regid) throws Exception {
        AdvertisingIdClient.Info idInfo = null;
        try {
            idInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
        } catch (GooglePlayServicesRepairableException e) {
            // Encountered a recoverable error connecting to Google Play services.
        } catch (GooglePlayServicesNotAvailableException e) {
            // Google Play services is not available entirely.
        } catch (IOException e) {
        }
        String myId = idInfo.getId();

        if (myId == null || myId.length() <= 0) return;

        // regId와 광고 아이디를 서버로 전송한다.
        String hostUrl = mContext.getResources().getString(R.string.reg_url);
        String shopId = mContext.getResources().getString(R.string.shop_id);
        // Form fields for the registration POST: shop id, advertising id, the push token and fixed
        // push_os and send_status values.
        Map<String, String> values = new HashMap<String, String>();
        values.put("shop_id", shopId);

        values.put("ad_id", myId);
        values.put("push_os", "1");
        values.put("push_token", regid);
        values.put("send_status", "1");

        // On an error the stored id is blanked but the current version is kept, so the next
        // getRegistrationId returns empty and registration is tried again.
        RestTask task = new RestTask(hostUrl, values, RestTask.RestType.POST, new CallBackInterface() {
            public void onErrorCodefind(int errorCode, String message) {
                final SharedPreferences prefs = getGCMPreferences(mContext);
                int appVersion = getAppVersion(mContext);
                Log.i(tagName, "Saving regId on app version " + appVersion);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(PROPERTY_REG_ID, "");
                editor.putInt(PROPERTY_APP_VERSION, appVersion);
                editor.commit();
                Log.d(tagName, message == null ? "error Cdoe = " + errorCode : message);
            }

            @Override
            public void toDoInBackground(JSONObject jsonObj) throws JSONException {
                // Only a JSON status of "200" persists the id; a missing status key throws
                // JSONException from getString.
                if (jsonObj.getString("status").equalsIgnoreCase("200")) {
                    storeRegistrationId(mContext, regid);
                }
                Log.d(tagName, jsonObj.toString());
            }
        });
        task.execute();
    }


    /**
     * 우측메뉴의 공유하기 버튼
     *
     * @param v
     */
    public void goShare(View v) {

        // Shares the main page's current URL as text, with its title as subject and as the chooser
        // title.
        String weburl = webViewFragment.getCurrentUrl();
        String webTitle = webViewFragment.getCurrentTitle();


        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        // 기록안남기는 세팅
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, webTitle); //건너전달 되는 데이터의 제목 입력
        shareIntent.putExtra(Intent.EXTRA_TEXT, weburl); //웹주소 or text 보내기

        startActivity(Intent.createChooser(shareIntent, webTitle)); //원하는 메세지를 전달에 보여주기
    }


    /**
     * Request codes 1 and 2 go to the main fragment's file chooser callback; 101 goes to the
     * SmartAppBridge callback.
     */
    public static final int FILECHOOSER_RESULTCODE14 = 1;
    public static final int FILECHOOSER_RESULTCODE21 = 2;
    public static final int FILECHOOSER_RESULTCODE_01 = 101;

    /**
     * file chooser 콜백 함수
     *
     * @param requestCode
     * @param resultCode
     * @param intent
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        {
            // The request-code checks are separate ifs, but each code matches only one branch.
            if (requestCode == FILECHOOSER_RESULTCODE_01) {

                // Falls back to the fragment's bridge when setCallBackJSInterface was never
                // called.
                if (callBackJSI == null) callBackJSI = webViewFragment.getCallBackJSI();
                if (callBackJSI != null) {
                    callBackJSI.callBackFileChooser(requestCode, resultCode, intent);
                }
            }
        }
        if (requestCode == FILECHOOSER_RESULTCODE14 || requestCode == FILECHOOSER_RESULTCODE21) {
            webViewFragment.callBackFileChooser(requestCode, resultCode, intent);
        }
        if (requestCode == FLAG_ACTION_SCAN_INT) {
            // Only RESULT_OK results are forwarded; runOnUiThread runs the block right away
            // because onActivityResult is already called on the main thread.
            if (resultCode == RESULT_OK) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String contents = intent.getStringExtra("SCAN_RESULT");
                        String format = intent.getStringExtra("SCAN_RESULT_FORMAT");

                        // Passes the scanned text and its format to the script method recorded by
                        // markMethod; with no recorded fragment the result is dropped.
                        if (cameraRecieverFragment != null) {
                            cameraRecieverFragment.callScript(rtnMethod, contents, format);
                        }
                    }
                });
            }
        }


    }


    /**
     * 홈화면 숏컷 생성
     */
    private void addShortcut() {

        //Adding shortcut for this activity
        //on Home screen
        Intent shortcutIntent = new Intent(getApplicationContext(),
                getClass());

        // The shortcut intent targets this activity class with ACTION_MAIN, labelled with app_name
        // and using the launcher icon resource.
        shortcutIntent.setAction(Intent.ACTION_MAIN);

        Intent addIntent = new Intent();
        addIntent
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name));
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(
                        getApplicationContext(),
                        R.drawable.ic_launcher));

        // Sent as the launcher install-shortcut broadcast from the application context.
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        getApplicationContext().sendBroadcast(addIntent);

    }

    /**
     * 홈화면 숏컷 제거
     */
    private void removeShortCut() {
        // Builds the same shortcut intent and name as addShortcut so the launcher can match the
        // shortcut it should remove.
        Intent shortcutIntent = new Intent(getApplicationContext(),
                getClass());

        shortcutIntent.setAction(Intent.ACTION_MAIN);

        Intent addIntent = new Intent();
        addIntent
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name));

        addIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");

        getApplicationContext().sendBroadcast(addIntent);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Only permissions not yet granted are requested: if CAMERA is granted but storage is not,
     * IMAGE_UPLOAD asks for the two storage permissions. ADDRESS requests directly, IMAGE_UPLOAD
     * and CALL first show an explanation dialog, and only CALL invokes the listener when nothing
     * is missing. Unknown names do nothing.
     */
    public void checkPermission(String name) {

        List<String> neededPermissions = new ArrayList<String>();
        switch (name) {

            case "ADDRESS":

                String[] permissions = new String[]{
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.GET_ACCOUNTS
                };
                for (String permission : permissions) {
                    if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                        neededPermissions.add(permission);
                    }
                }
                if (!neededPermissions.isEmpty()) {
                    ActivityCompat.requestPermissions(this, neededPermissions.toArray(new String[neededPermissions.size()]), PERMISSION_CODE_ADDRESS);
                }
                break;

            case "IMAGE_UPLOAD":
                String[] uploadPermissions = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                };

                for (String permission : uploadPermissions) {
                    if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                        neededPermissions.add(permission);
                    }
                }
                String msg = "업로드기능을 사용하기 위해 [저장공간], [카메라] 권한이 필요합니다. \n계속 진행하시겠습니까?\n[설정 > 앱 또는 어플리케이션 관리 > 권한]에서 변경가능합니다.";
                if (!neededPermissions.isEmpty()) {
                    permissionCommentDialog(msg, neededPermissions.toArray(new String[neededPermissions.size()]), PERMISSION_IMAGE_UPLOAD);
                }

                break;


            case "CALL":

                if (ContextCompat.checkSelfPermission(SmartAppActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    msg = "전화기능을 사용하기 위해 [전화]권한이 필요합니다. \n계속 진행하시겠습니까?\n[설정 > 앱 또는 어플리케이션 관리 > 권한]에서 변경가능합니다.";
                    String[] callPermissions = new String[]{Manifest.permission.CALL_PHONE};
                    permissionCommentDialog(msg, callPermissions, PERMISSION_CODE_CALL);

                } else {
                    if (agreePermissionListener != null) agreePermissionListener.agreePermission();
                }

                break;
        }
    }

    final public static int PERMISSION_CODE_ADDRESS = 1212;
    final public static int PERMISSION_CODE_CALL = 1213;
    final public static int PERMISSION_IMAGE_UPLOAD = 1214;

    /**
     * Yes starts the system request under the given code; No only shows a toast, so
     * onRequestPermissionsResult is not called.
     */
    public void permissionCommentDialog(String msg, final String[] permissions, final int code) {
        new AlertDialog.Builder(this)
                .setTitle("권한요청")
                .setMessage(msg)
                .setPositiveButton("yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(SmartAppActivity.this, permissions, code);
                    }
                })
                .setNegativeButton("no", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(mContext, "취소하셨습니다.", Toast.LENGTH_LONG).show();
                    }
                }).create().show();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty grantResults array makes ADDRESS and IMAGE_UPLOAD do nothing, while CALL falls
        // into its denial toast.
        switch (requestCode) {
            case PERMISSION_CODE_ADDRESS:
                if (grantResults.length > 0) {
                    Boolean flag = true;
                    // Any single denied permission turns the flag false and shows the denial
                    // toast; all granted does nothing further.
                    for (int i = 0; i < permissions.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) flag = false;
                    }
                    if (flag) {

                    } else {
                        Toast.makeText(mContext, "주소록권한을 동의하셔야 이용 할 수 있습니다.", Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case PERMISSION_CODE_CALL:
                // CALL requests a single permission, so only the first result is checked; a grant
                // runs the listener set through setAgreePermissionListener.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (agreePermissionListener != null) agreePermissionListener.agreePermission();
                } else {
                    Toast.makeText(mContext, "전화 권한을 동의하셔야 이용 할 수 있습니다.", Toast.LENGTH_LONG).show();
                }
                break;

            case PERMISSION_IMAGE_UPLOAD:
                if (grantResults.length > 0) {
                    Boolean flag = true;
                    for (int i = 0; i < permissions.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) flag = false;
                    }
                    if (flag) {

                    } else {
                        Toast.makeText(mContext, "업로드관련 권한들을 동의하셔야 이용 할 수 있습니다.", Toast.LENGTH_LONG).show();
                    }
                }

                break;
            default:


                break;


        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Only one listener at a time; the setter replaces any earlier one.
     */
    public AgreePermissionListener agreePermissionListener;

    public void setAgreePermissionListener(AgreePermissionListener agreePermissionListener) {
        this.agreePermissionListener = agreePermissionListener;
    }



    /**
     * 설치 쿠폰 이밴트
     *
     * @param ref
     */
    private void installCupone(final String ref) {
        try {

            // The flag is set before the dialog is built, so a later failure still blocks a second
            // attempt in this activity.
            if (flagEvtLoaded) return;
            flagEvtLoaded = true;
            pref = getSharedPreferences(getResources().getString(R.string.shop_id), Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Cancels any earlier dialog held in the field before a new one replaces it.
            if (dialog != null) dialog.cancel();

            builder.setTitle("앱 설치 쿠폰 이벤트")
                    .setMessage("쿠폰을 발급 받으시겠습니까?")
                    .setCancelable(false)
                    .setPositiveButton("확인", new DialogInterface.OnClickListener() {

                        // 확인 버튼을 눌렀을 때의 리스너 정의
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // Appends the stored referrer as the query: a referrer of utm_source=x
                            // opens main_uri?utm_source=x. Confirming clears INSTALL_STATE; Cancel
                            // leaves it set so the offer returns on the next launch; the neutral
                            // button clears it without opening anything.
                            String url = getResources().getString(R.string.main_uri) + "?" + ref;
                            pref.edit().putBoolean("INSTALL_STATE", false).commit();
                            webViewFragment.openUrl(url);
                        }
                    }).
                    setNegativeButton("취소", new DialogInterface.OnClickListener() {
                        // 취소 버튼을 눌렀을 때의 리스너 정의
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();   //다이얼로그를 취소한다
                        }
                    })
                    .setNeutralButton("다시보지않기", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            pref.edit().putBoolean("INSTALL_STATE", false).commit();
                            dialog.cancel();
                        }
                    });
            dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
        }
    }


    /**
     * 푸시 뱃지 값 설정
     */
    private void setPushBadge() {

        // Broadcasts the stored count with this package and class name for launchers that show
        // icon badges, then shows a small red dot on the push list button while the count is above
        // zero, or unbinds it at zero. Failures are ignored.
        try {
            // 서비스를 실행하여 뱃지 카운트 변화를 서비스에 알린다.
            Intent badgeCountIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            badgeCountIntent.putExtra("badge_count", pref.getInt("BADGE_CNT", 0));
            badgeCountIntent.putExtra("badge_count_package_name", mContext.getPackageName());// 실행할 패키지명
            badgeCountIntent.putExtra("badge_count_class_name", "kr.co.mimetor.happynewyear.core.activitiy.SmartAppActivity");// 실행할 클래스명
            sendBroadcast(badgeCountIntent);


            if (pref.getInt("BADGE_CNT", 0) > 0) {
                pushBadge = BadgeFactory.create(this)
                        .setBadgeBackground(Color.RED)
                        .setBadgeGravity(Gravity.TOP | Gravity.RIGHT)
                        .setShape(1)
                        .setWidthAndHeight(8, 8)
                        .setSpace(1, 1)
                        .bind(btnPushList);
            } else {
                if (pushBadge != null) {
                    pushBadge.unbind();
                    pushBadge = null;
                }
            }

        } catch (Exception e) {
        }
    }


    /**
     * 캐시 제거
     *
     * @param context
     * @param dir
     */
    public void clearApplicationCache(Context context, File dir) {
        // Walks the tree depth first, deleting files and leaving the directories themselves; an
        // exception ends the current directory's loop silently.
        if (dir == null)
            dir = context.getCacheDir();
        if (dir == null)
            return;

        File[] children = dir.listFiles();
        try {
            for (int i = 0; i < children.length; i++) {
                if (children[i].isDirectory()) {
                    clearApplicationCache(context, children[i]);
                } else children[i].delete();
            }
        } catch (Exception e) {
        }
    }


    /**
     * 푸시 수신동의 팝업
     */
    public void basePushAgree() {
        // Non-cancelable, so one button must be pressed. No sends send_block "1"; Yes only marks
        // the dialog answered and opens the advertising-push dialog, whose answer decides the
        // status sent.
        pref = getSharedPreferences(getResources().getString(R.string.shop_id), Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("푸시알림 서비스")
                .setMessage("해당기기로 푸시 알림을\n받아보시겠습니까?")
                .setCancelable(false)
                .setNegativeButton("아니요", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        pushStatusUpdate("1");
                        Toast.makeText(mContext, "푸시알림 수신 거절", Toast.LENGTH_LONG).show();
                        pref.edit().putBoolean(BASE_PUSH_AGREE_ALERT, true).commit();
                        dialog.cancel();
                    }
                })
                .setPositiveButton("예", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Toast.makeText(mContext, "푸시알림 수신 동의", Toast.LENGTH_LONG).show();
                        pref.edit().putBoolean(BASE_PUSH_AGREE_ALERT, true).commit();
                        pushAgree();
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * send_block 값
     *  0 : 동의
     *  1 : 거부
     */

    /**
     * 광고성 푸시 수신동의 팝업
     */
    public void pushAgree() {
        // Either answer sets PUSH_AGREE_ALERT: Yes sends send_block "0" and No sends "1".
        pref = getSharedPreferences(getResources().getString(R.string.shop_id), Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("광고성 푸시알림 서비스")
                .setMessage("앱에서 제공되는 특가상품, 이벤트 등 \n다양한 광고성 정보를 푸시 알림으로 \n받아보시겠습니까?")
                .setCancelable(false)
                .setNegativeButton("아니요", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        pushStatusUpdate("1");
                        Toast.makeText(mContext, "광고성 푸시알림 수신 거절", Toast.LENGTH_LONG).show();
                        pref.edit().putBoolean(PUSH_AGREE_ALERT, true).commit();
                        dialog.cancel();
                    }
                })
                .setPositiveButton("예", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        pushStatusUpdate("0");
                        Toast.makeText(mContext, "광고성 푸시알림 수신 동의", Toast.LENGTH_LONG).show();
                        pref.edit().putBoolean(PUSH_AGREE_ALERT, true).commit();
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * 푸시 수신동의 상태 업데이트 [send_block]
     */
    private void pushStatusUpdate(String code) {
        try {

            // AD_ID is read at click time, so it holds whatever getIdThread has stored by then;
            // with no registration id the token sent is "_".
            String adId = pref.getString("AD_ID", "");
            String regId = pref.getString(PROPERTY_REG_ID, "_");

            if (adId == null || "".equals(adId)) return;
            // 구분값이 동의(0) 또는 거부(1) 인 경우만 처리
            if ("1".equals(code) || "0".equals(code)) {
            } else return;

            if (adId.length() <= 0) return;

            // POSTs shop id, advertising id, token and send_block to push_update_url; the response
            // is only logged, and every exception is swallowed.
            String hostUrl = mContext.getResources().getString(R.string.push_update_url);
            String shopId = mContext.getResources().getString(R.string.shop_id);
            Map<String, String> values = new HashMap<String, String>();
            values.put("shop_id", shopId);
            values.put("ad_id", adId);
            values.put("push_os", "1");
            values.put("push_token", regId);
            values.put("send_block", code);

            RestTask task = new RestTask(hostUrl, values, RestTask.RestType.POST, new CallBackInterface() {
                public void onErrorCodefind(int errorCode, String message) {
                    Log.d(tagName, message);
                }

                @Override
                public void toDoInBackground(JSONObject jsonObj) throws JSONException {
                    if (jsonObj.getString("status").equalsIgnoreCase("200")) {
                        Log.d("push status update", "success");
                    }
                    Log.d(tagName, jsonObj.toString());
                }
            });
            task.execute();

        } catch (Exception e) {
        }
    }


}
