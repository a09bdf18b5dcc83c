package kr.co.mimetor.happynewyear;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import kr.co.mimetor.happynewyear.core.activitiy.SmartAppActivity;
import kr.co.mimetor.happynewyear.util.SmartAppBridge;
import shopservice.ShopServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as the launcher does, with the shop service's stand-in server as the http proxy. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    /**
     * Every field is replaced before each test and by every launch call.
     */
    protected ShopServer server;
    protected ActivityController<SmartAppActivity> controller;
    protected SmartAppActivity activity;

    @Before
    public void startServer() throws Exception {
        // Acting as the http proxy, the server receives all of the app's requests, whatever host
        // they name.
        server = new ShopServer().asHttpProxy();
        // Each test starts release-signed. sign("debug") switches the app to the debug
        // certificate.
        sign("release");
        // Robolectric's phone has no Play services advertising-id service to bind to (the Facebook SDK
        // would wait for it forever, holding one AsyncTask thread for each start)
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The signing certificate that a device gives every installed app (Robolectric gives none). */
    protected static void sign(String certificate) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Editing the internal package info changes what PackageManager returns for the app's
        // signatures.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature(Files.readAllBytes(Paths.get("src/test/certs/" + certificate + ".der")))};
    }

    protected static SharedPreferences pref() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("happynewyear", Context.MODE_PRIVATE);
    }

    protected SmartAppActivity launch() {
        // The same intent the home screen sends when the app icon is tapped.
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected SmartAppActivity launch(Intent intent) {
        // Setting the class name makes any intent start SmartAppActivity, whatever its action or
        // extras.
        intent.setClassName(RuntimeEnvironment.getApplication(), SmartAppActivity.class.getName());
        // setup() takes the activity through create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(SmartAppActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /** Runs the main looper until the condition holds, as background work and timers finish. */
    protected static void waitFor(BooleanSupplier condition) {
        // After 10 s the test fails instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // The main looper runs posted work only when idled. The sleep gives background threads
            // time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more idle runs anything that was posted just as the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity that the app started, from any of its contexts. */
    protected static Intent started() {
        // Each call takes the intent off the queue, so the next call returns the following one.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected boolean received(String url) {
        return server.requests.stream().anyMatch(r -> r.url.equals(url));
    }

    protected WebView mainWeb() {
        return activity.findViewById(R.id.webView);
    }

    protected WebView sideWeb() {
        return activity.findViewById(R.id.r_side_web);
    }

    protected String mainUrl() {
        return shadowOf(mainWeb()).getLastLoadedUrl();
    }

    /** The SmartAppBridge object that a WebView hands to its page. */
    protected static SmartAppBridge bridge(WebView webView) {
        // The name must match the one the app passes to addJavascriptInterface.
        return (SmartAppBridge) shadowOf(webView).getJavascriptInterface("SmartAppBridge");
    }

    /** The page finished loading, as the WebView engine reports it. */
    protected void finishPage(WebView webView, String url) {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        // A condition that is already true just idles the looper once, running the callbacks that
        // were posted.
        waitFor(() -> true);
    }

    protected boolean splashHidden() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.splash).isHidden();
    }

    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown or the latest one is no longer showing.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    /** Presses a button (android.R.id.button1 yes, button2 no, button3 neutral) of the dialog on screen. */
    protected static void answer(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        waitFor(() -> true);
    }

    /** The page calls window.open: the engine asks the WebChromeClient for a new window. */
    protected WebView openPopup() {
        WebView.WebViewTransport transport = mainWeb().new WebViewTransport();
        // The chrome client puts its new WebView into the transport and then sends this message.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        shadowOf(mainWeb()).getWebChromeClient().onCreateWindow(mainWeb(), false, true, message);
        waitFor(() -> true);
        // Null if the chrome client did not fill in the transport.
        return transport.getWebView();
    }
}
