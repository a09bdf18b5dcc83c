/*
 * Robolectric tests that feed URLs and callbacks straight into the main WebView's WebViewClient,
 * WebChromeClient and download listener of the launched activity, then check what follows: dialogs
 * and their answers, toasts, permission requests with their request codes, started intents,
 * download requests and requests reaching the test server. Every test first stores
 * BASE_PUSH_AGREE_ALERT as true and then calls launch(). link() is the common entry for URL
 * handling, and install and installHandler add fake apps to Robolectric's package manager so the
 * app's installed-or-not branches can be chosen. The answers list gathers callback outcomes in
 * order, so tests check both values and sequence.
 */
package kr.co.mimetor.happynewyear;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class WebPageTest extends Harness {
    /**
     * Outcomes recorded by JsResult receivers, geolocation callbacks, the SSL handler and the
     * custom-view callback; JUnit makes a new instance per test, so indexes such as answers.get(2)
     * count from that test's first event.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void start() {
        // Written with commit() before launch(), so the value is already stored when the activity
        // starts.
        pref().edit().putBoolean("BASE_PUSH_AGREE_ALERT", true).commit();
        launch();
    }

    private WebViewClient client() {
        return shadowOf(mainWeb()).getWebViewClient();
    }

    private WebChromeClient chrome() {
        return shadowOf(mainWeb()).getWebChromeClient();
    }

    /**
     * The returned flag follows WebViewClient's meaning: true means the app took the URL itself,
     * false means the WebView goes on to load it.
     */
    private boolean link(String url) {
        boolean handled = client().shouldOverrideUrlLoading(mainWeb(), url);
        waitFor(() -> true);
        return handled;
    }

    /**
     * Only a PackageInfo is added, with no activity or intent filter, so the package counts as
     * installed but resolves no intents; the payment test relies on this for kr.co.uplus.ecredit.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** An app on the phone that opens links of this scheme. */
    private static void installHandler(String packageName, String scheme) {
        // The activity is named packageName + ".Main" and gets a VIEW filter with DEFAULT and
        // BROWSABLE plus the scheme, so a browsable VIEW intent for that scheme resolves to it.
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        // The component is registered first because the filter is attached to an activity the
        // shadow package manager must already know.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private JsResult jsResult() {
        // When the dialog settles the result, the receiver records getResult() as text, so a
        // confirmed alert adds "true".
        return new JsResult(result -> answers.add(String.valueOf(result.getResult())));
    }

    @Test
    public void telLinkDialsOnceCallIsGranted() {
        assertTrue(link("tel:0212345678"));
        assertTrue(dialogMessage().contains("[전화]권한"));
        answer(android.R.id.button1);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 1213 is the phone permission's request code, the same one the test passes back to
        // onRequestPermissionsResult.
        assertEquals(1213, request.requestCode);
        shadowOf(activity).grantPermissions(Manifest.permission.CALL_PHONE);
        // Robolectric records the request but never answers it, so the test grants CALL_PHONE in
        // the shadow and delivers the result itself.
        activity.onRequestPermissionsResult(1213, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0212345678", dial.getDataString());

        // With the permission now granted, a second tel link is expected to dial at once, with no
        // explanation dialog.
        assertTrue(link("tel:0311112222"));
        assertEquals("tel:0311112222", started().getDataString());
    }

    @Test
    public void permissionRequestsExplainAskAndReportRefusals() {
        // No storage or camera permission is granted here, so instead of a chooser the explanation
        // dialog naming both appears, and the negative button gives the cancel toast.
        chrome().onShowFileChooser(mainWeb(), values -> { }, null);
        assertTrue(dialogMessage().contains("[저장공간], [카메라]"));
        answer(android.R.id.button2);
        assertEquals("취소하셨습니다.", ShadowToast.getTextOfLatestToast());

        // Refusals are told apart by request code: 1214 gives the upload message and 1213 the
        // phone message.
        activity.onRequestPermissionsResult(1214, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("업로드관련 권한들을 동의하셔야 이용 할 수 있습니다.", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(1213, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("전화 권한을 동의하셔야 이용 할 수 있습니다.", ShadowToast.getTextOfLatestToast());

        String shown = dialogMessage();
        // For ADDRESS the dialog message stays the same, meaning no new explanation is shown, and
        // request 1212 asks for READ_CONTACTS and GET_ACCOUNTS directly.
        activity.checkPermission("ADDRESS");
        assertEquals(shown, dialogMessage());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1212, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS}, request.requestedPermissions);
    }

    @Test
    public void webLinksStayInTheAppAndOthersLeave() {
        // Plain web URLs and about:blank return false and start nothing, so they stay in the
        // WebView.
        assertFalse(link("http://m.happynewyear.example/item"));
        assertFalse(link("https://m.happynewyear.example/item"));
        assertFalse(link("about:blank"));
        assertNull(started());

        // A ___target=_blank query makes even a web URL open outside the app with the URL
        // unchanged.
        assertTrue(link("http://m.happynewyear.example/notice?___target=_blank"));
        assertEquals("http://m.happynewyear.example/notice?___target=_blank", started().getDataString());
        assertTrue(link("mailto:shop@happynewyear.example"));
        assertEquals(Intent.ACTION_VIEW, started().getAction());
    }

    @Test
    public void filesAreDownloadedAndAnApkIsOpened() throws Exception {
        // Makes Environment.isExternalStorageLegacy() report true for the rest of the test.
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        File sdcard = new File("sdcard");
        sdcard.mkdir();
        try {
            // Seeding the file with other text lets the later content check prove that the
            // download replaced it with the server's reply.
            Files.writeString(new File(sdcard, "v3mobile.apk").toPath(), "an earlier download");
            // An .apk link returns false, yet the file is still fetched over http, which reaches
            // the test server, and then the installer is opened with the package-archive type.
            assertFalse(link("http://m.happynewyear.example/v3mobile.apk"));
            waitFor(() -> received("http://m.happynewyear.example/v3mobile.apk"));
            waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            assertEquals("application/vnd.android.package-archive", started().getType());
            assertEquals("{\"status\":\"200\"}", Files.readString(new File(sdcard, "v3mobile.apk").toPath()));
        } finally {
            new File(sdcard, "v3mobile.apk").delete();
            sdcard.delete();
        }

        // A .pdf link is taken by the app and handed to DownloadManager as request 0; the
        // listener's zip download adds a second, giving a count of 2.
        assertTrue(link("http://m.happynewyear.example/guide.pdf"));
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(Uri.parse("http://m.happynewyear.example/guide.pdf"), shadowOf(shadowOf(dm).getRequest(0)).getUri());
        shadowOf(mainWeb()).getDownloadListener().onDownloadStart("http://m.happynewyear.example/a.zip", "ua", "", "application/zip", 10);
        assertEquals(2, shadowOf(dm).getRequestCount());
    }

    @Test
    public void storeAndCardAppLinksGoThroughCallApp() {
        assertTrue(link("market://details?id=com.shcard.smartpay"));
        assertEquals("market://details?id=com.shcard.smartpay", started().getDataString());

        // The intent URL names a package whose scheme no app handles, so the store page for that
        // package is opened instead.
        String card = "intent://pay?no=1#Intent;scheme=hdcardappcardansimclick;package=com.hyundaicard.appcard;end";
        assertTrue(link(card));
        assertEquals("market://details?id=com.hyundaicard.appcard", started().getDataString());

        installHandler("com.hyundaicard.appcard", "hdcardappcardansimclick");
        // Once a handler for the scheme exists, the link is still taken, and started() is expected
        // to hold no activity.
        assertTrue(link(card));
        assertNull(started());
    }

    @Test
    public void paymentAppsOpenWhenInstalledElseTheStoreOrADialog() {
        install("kr.co.uplus.ecredit");
        // Because kr.co.uplus.ecredit counts as installed, the payment URL is opened as given.
        assertTrue(link("smartxpay-transfer://pay?id=1"));
        assertEquals("smartxpay-transfer://pay?id=1", started().getDataString());

        assertTrue(link("paypin://pay"));
        // paypin and lguthepay with no app installed go to store pages; the paypin check only
        // looks at the start of the store URL.
        assertTrue(started().getDataString().startsWith("market://details?id=com.skp.android.paypin"));
        assertTrue(link("lguthepay://pay"));
        assertEquals("market://details?id=com.lguplus.paynow", started().getDataString());

        // ispmobile asks first, and confirming loads the vpay download page in the main WebView
        // rather than starting an intent.
        assertTrue(link("ispmobile://TID=1"));
        assertEquals("확인버튼을 누르시면 구글플레이로 이동합니다.", dialogMessage());
        answer(android.R.id.button1);
        assertEquals("http://mobile.vpay.co.kr/jsp/MISP/andown.jsp", mainUrl());
    }

    @Test
    public void intentUrlsAreParsedWithSchemeActionAndPackageFallback() {
        assertTrue(link("intent://chat?id=7#Intent;scheme=kakaotalk;action=android.intent.action.SEND;package=com.kakao.talk;end"));
        Intent opened = started();
        assertEquals("android.intent.action.SEND", opened.getAction());
        assertEquals("kakaotalk://chat?id=7", opened.getDataString());

        // checkActivities(true) makes startActivity throw ActivityNotFoundException when nothing
        // resolves, so the kakaotalk intent fails and the fallback is exercised.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // A market handler is installed so the store fallback itself resolves and does not throw
        // too.
        installHandler("com.android.vending", "market");
        assertTrue(link("intent://chat?id=7#Intent;scheme=kakaotalk;package=com.kakao.talk;end"));
        assertEquals("market://details?id=com.kakao.talk", started().getDataString());

        // Without the #Intent;...;end part the URL is not taken, and the WebView is left to load
        // it.
        assertFalse(link("intent://chat?id=7"));
    }

    @Test
    public void pagesGetCookiesAndShopCssAndJs() {
        String url = "http://m.happynewyear.example/item";
        client().onPageStarted(mainWeb(), url, null);
        String cookies = CookieManager.getInstance().getCookie(url);
        for (String cookie : new String[]{"SMA_shop_id=happynewyear", "SMA_in_app=smartapp", "SMA_os=android", "SMA_debug_mode=0", "SMA_version_code=1", "SMA_version_name=1.0"}) {
            // Each of the six cookies must be present after onPageStarted; the full cookie string
            // is the failure message.
            assertTrue(cookies, cookies.contains(cookie));
        }
        finishPage(mainWeb(), url);
        // After the page finishes, the main WebView's latest URL is expected to carry the script
        // tag pointing at the shop's build-1.js.
        assertTrue(mainUrl().contains("sma_js.src = '//service.shopapp.example/plugins/sma_js/happynewyear/build-1.js'"));
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, mainWeb().getSettings().getMixedContentMode());
    }

    @Test
    public void alertsConfirmsLocationAndSslQuestionsAreDialogs() {
        assertTrue(chrome().onJsAlert(mainWeb(), "", "sold out", jsResult()));
        assertEquals("sold out", dialogMessage());
        answer(android.R.id.button1);
        JsResult confirm = jsResult();
        assertTrue(chrome().onJsConfirm(mainWeb(), "", "delete?", confirm));
        assertEquals("delete?", dialogMessage());
        answer(android.R.id.button2);
        assertTrue(shadowOf(confirm).wasCancelled());
        // The cancelled confirm is checked through its shadow; answers holds only the alert's
        // "true".
        assertEquals(List.of("true"), answers);

        chrome().onGeolocationPermissionsShowPrompt("http://m.happynewyear.example", (origin, allow, retain) -> answers.add(origin + allow));
        assertEquals("사용자의 위치 정보를 사용하고자 합니다.", dialogMessage());
        answer(android.R.id.button1);
        // The callback joins origin and allow, so a granted prompt records the origin followed by
        // "true" at index 1.
        assertEquals("http://m.happynewyear.exampletrue", answers.get(1));

        client().onReceivedSslError(mainWeb(), new SslErrorHandler() {
            public void proceed() {
                answers.add("proceed");
            }
        }, null);
        waitFor(() -> true);
        assertTrue(dialogMessage().contains("보안 인증서"));
        // Back does not dismiss the SSL dialog, so the question stays until a button is pressed,
        // and the positive one calls proceed().
        ShadowDialog.getLatestDialog().onBackPressed();
        assertTrue(dialogMessage().contains("보안 인증서"));
        answer(android.R.id.button1);
        assertEquals("proceed", answers.get(2));
    }

    @Test
    public void windowOpenStacksAWebViewAndWindowCloseRemovesIt() {
        ViewGroup window = activity.findViewById(R.id.webWindow);
        WebView popup = openPopup();
        // The main WebView is child 0 of webWindow and the popup is stacked at index 1 with its
        // own bridge object.
        assertEquals(popup, window.getChildAt(1));
        assertTrue(bridge(popup) != null);
        chrome().onCloseWindow(popup);
        // Removal is awaited because the window is expected to return to one child only after
        // onCloseWindow's work runs.
        waitFor(() -> window.getChildCount() == 1);
    }

    @Test
    public void videoGoesFullscreenAndBack() {
        View video = new View(activity);
        chrome().onShowCustomView(video, () -> answers.add("hidden"));
        assertTrue(video.getParent() != null);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        chrome().onHideCustomView();
        // Hiding detaches the fullscreen container from the window while the video stays inside
        // it, and the custom-view callback runs exactly once.
        assertNull(video.getParent().getParent());
        assertEquals(List.of("hidden"), answers);
    }

    @Test
    public void fileInputGetsTheChosenFile() throws Exception {
        shadowOf(activity).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        List<Uri> chosen = new ArrayList<>();
        // All three permissions are granted beforehand, so a chooser is started instead of the
        // explanation dialog.
        assertTrue(chrome().onShowFileChooser(mainWeb(), values -> chosen.addAll(List.of(values)), null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(activity).receiveResult(chooser.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertEquals(List.of(Uri.parse("content://media/1")), chosen);

        activity.checkPermission("IMAGE_UPLOAD");
        // With the permissions held, IMAGE_UPLOAD shows no dialog.
        assertNull(dialogMessage());

        // the file input of older WebViews, answered by the camera with an intent that has no data
        Method openFileChooser = chrome().getClass().getMethod("openFileChooser", ValueCallback.class, String.class);
        // openFileChooser is not part of the current WebChromeClient API and the client's class
        // may not be public, so the method is found and called by reflection with access forced.
        openFileChooser.setAccessible(true);
        openFileChooser.invoke(chrome(), (ValueCallback<Uri>) chosen::add, "image/*");
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        shadowOf(activity).receiveResult(chooser.intent, android.app.Activity.RESULT_OK, new Intent());
        // A result intent with no data is taken as a camera shot, so the callback gets the camera
        // intent's EXTRA_OUTPUT uri as the second entry after the first chooser's.
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), chosen.get(1));
    }
}
