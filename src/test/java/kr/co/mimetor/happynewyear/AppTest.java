/*
 * Robolectric tests of the shop app's main screen, each starting SmartAppActivity through
 * Harness.launch and then acting as the WebView engine, the user or the page would: calling the
 * WebViewClient and WebChromeClient the WebViews hold, clicking toolbar buttons, pressing back, or
 * calling the SmartAppBridge registered on a WebView. Assertions read the shadow WebViews' last
 * loaded URL and invocation counters, shared preferences, dialogs, toasts and broadcast intents.
 * Work such as hiding the splash or storing the ad id finishes later, so those checks go through
 * waitFor, which idles the main looper until the condition holds; settle is used where the
 * drawer's animation has to advance frame by frame.
 */
package kr.co.mimetor.happynewyear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import kr.co.mimetor.happynewyear.util.SmartDebugger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class AppTest extends Harness {

    @Test
    public void launchLoadsShopShowsSplashAndAsksForPush() {
        launch();
        assertEquals("http://m.happynewyear.example/", mainUrl());
        assertTrue(mainWeb().getSettings().getJavaScriptEnabled());
        // Only the end of the agent string is checked, so the platform's default agent text in
        // front of the SMA_VER and SMA_SCHEME suffix may be anything.
        assertTrue(mainWeb().getSettings().getUserAgentString().endsWith(" mimetor SmartApp;(SMA_VER=1.0);(SMA_SCHEME=happynewyear)"));
        assertEquals("http://service.shopapp.example/side_menu/?shop_id=happynewyear", shadowOf(sideWeb()).getLastLoadedUrl());
        // Nothing under BASE_PUSH_AGREE_ALERT is stored on a first launch, so the push consent
        // question is on screen; the other test classes store true first to skip it.
        assertTrue(dialogMessage().contains("푸시 알림"));

        assertFalse(splashHidden());
        // Reporting page progress (50 here) is what lets the splash go; it hides asynchronously,
        // hence waitFor rather than an immediate assert.
        shadowOf(mainWeb()).getWebChromeClient().onProgressChanged(mainWeb(), 50);
        waitFor(this::splashHidden);
        // AD_ID is written from background work, so its presence is polled.
        waitFor(() -> pref().getString("AD_ID", "").length() > 0);

        launch();
        // The application shadow keeps broadcasts from both launches, so a count of exactly 1
        // shows the second launch asked for no further shortcut.
        long shortcuts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).count();
        assertEquals(1, shortcuts);
    }

    @Test
    public void toolbarButtonsDriveTheMainWebView() throws Exception {
        launch();
        // Two history entries with the second one current give a WebView that can go back but not
        // forward, which the toolbar tints read once onPageFinished is reported.
        shadowOf(mainWeb()).pushEntryToHistory("http://m.happynewyear.example/");
        shadowOf(mainWeb()).pushEntryToHistory("http://m.happynewyear.example/item");
        finishPage(mainWeb(), "http://m.happynewyear.example/item");
        int active = activity.getResources().getColor(R.color.toolbar_btn_active);
        int inactive = activity.getResources().getColor(R.color.toolbar_btn);
        assertEquals(new PorterDuffColorFilter(active, PorterDuff.Mode.SRC_ATOP), ((ImageView) activity.findViewById(R.id.btn_goback)).getColorFilter());
        assertEquals(new PorterDuffColorFilter(inactive, PorterDuff.Mode.SRC_ATOP), ((ImageView) activity.findViewById(R.id.btn_gofoward)).getColorFilter());

        activity.findViewById(R.id.btn_goback).performClick();
        assertEquals(1, shadowOf(mainWeb()).getGoBackInvocations());
        activity.findViewById(R.id.btn_gofoward).performClick();
        assertEquals(1, shadowOf(mainWeb()).getGoForwardInvocations());

        // A file placed in the cache directory must be gone after reload, showing the reload
        // button clears the cache before reloading.
        File cached = new File(activity.getCacheDir(), "page.cache");
        assertTrue(cached.createNewFile());
        activity.findViewById(R.id.btn_reload).performClick();
        assertEquals(1, shadowOf(mainWeb()).getReloadInvocations());
        assertFalse(cached.exists());

        mainWeb().loadUrl("http://m.happynewyear.example/other");
        // Home reloads the shop root whatever page is showing.
        activity.findViewById(R.id.btn_home).performClick();
        assertEquals("http://m.happynewyear.example/", mainUrl());
    }

    @Test
    public void backClosesDrawerThenHistoryThenPopupThenAsksTwiceToLeave() {
        launch();
        // The splash must be hidden first so back presses reach the drawer and WebView logic.
        finishPage(mainWeb(), "http://m.happynewyear.example/");
        waitFor(this::splashHidden);

        activity.findViewById(R.id.btn_menu).performClick();
        settle();
        activity.onBackPressed();
        settle();
        assertFalse(drawerOpen());

        // With the drawer closed and back history present, back is handled by the main WebView
        // instead of the activity.
        shadowOf(mainWeb()).pushEntryToHistory("http://m.happynewyear.example/");
        shadowOf(mainWeb()).pushEntryToHistory("http://m.happynewyear.example/item");
        activity.onBackPressed();
        assertEquals(1, shadowOf(mainWeb()).getGoBackInvocations());

        WebView popup = openPopup();
        activity.onBackPressed();
        // Back in a popup asks the popup's page to close itself; the popup is only removed once
        // the engine reports onCloseWindow, simulated on the next line.
        assertEquals("javascript:window.close()", shadowOf(popup).getLastLoadedUrl());
        shadowOf(mainWeb()).getWebChromeClient().onCloseWindow(popup);
        waitFor(() -> popup.getParent() == null);

        // With nothing left to close or go back to, the first back only shows the toast and the
        // second, right after, finishes the activity.
        activity.onBackPressed();
        assertEquals("'뒤로' 버튼을 한번 더 누르시면 종료됩니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuKeyIsSwallowed() {
        launch();
        // A true return means the menu key is consumed and reaches no default handling.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
    }

    @Test
    public void sideMenuOpensOverABlurredCopyOfTheContent() {
        launch();
        activity.findViewById(R.id.btn_menu).performClick();
        settle();
        assertTrue(drawerOpen());
        View drawer = activity.findViewById(R.id.drawer);
        // The drawer opens at the full width of the drawer layout, covering the whole content.
        assertEquals(activity.findViewById(R.id.drawer_layout).getWidth(), drawer.getWidth());
        ImageView blur = activity.findViewById(R.id.blur_image);
        assertEquals(View.VISIBLE, blur.getVisibility());
        // The blurred image is a bitmap copy of the content shown behind the open drawer.
        assertNotNull(((BitmapDrawable) blur.getDrawable()).getBitmap());

        activity.findViewById(R.id.btn_close).performClick();
        settle();
        assertFalse(drawerOpen());
        assertEquals(View.GONE, blur.getVisibility());

        // openTab from the main page's bridge and closeTab from the side menu's bridge act on the
        // drawer later, so settle runs inside each wait to let posted work and the animation
        // progress.
        bridge(mainWeb()).openTab();
        waitFor(() -> {
            settle();
            return drawerOpen();
        });
        bridge(sideWeb()).closeTab();
        waitFor(() -> {
            settle();
            return !drawerOpen();
        });
    }

    @Test
    public void shareSendsTitleAndUrlToAChooser() {
        launch();
        mainWeb().loadUrl("http://m.happynewyear.example/item");
        activity.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the main WebView's current URL, wrapped in ACTION_SEND inside a
        // chooser.
        assertEquals("http://m.happynewyear.example/item", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void debugFlagFollowsTheSigningCertificate() throws Exception {
        // Harness signs the app with the release certificate before each test, so it starts as not
        // debuggable.
        assertFalse(SmartDebugger.isDebuggable(RuntimeEnvironment.getApplication()));
        SmartDebugger.log(new Exception("in a release build"), RuntimeEnvironment.getApplication());
        sign("debug");
        assertTrue(SmartDebugger.isDebuggable(RuntimeEnvironment.getApplication()));
        SmartDebugger.log(new Exception("in a debug build"), RuntimeEnvironment.getApplication());
        // Only the message logged after signing with the debug certificate is in the SmartAppDebug
        // tag, showing the earlier log call wrote nothing.
        assertEquals(List.of("in a debug build"), ShadowLog.getLogsForTag("SmartAppDebug").stream().map(l -> l.msg).collect(Collectors.toList()));

        launch();
        // A page start in a debuggable build sets the SMA_debug_mode=1 cookie for that URL.
        shadowOf(mainWeb()).getWebViewClient().onPageStarted(mainWeb(), "http://m.happynewyear.example/", null);
        assertTrue(CookieManager.getInstance().getCookie("http://m.happynewyear.example/").contains("SMA_debug_mode=1"));
    }

    private boolean drawerOpen() {
        return ((android.support.v4.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(activity.findViewById(R.id.drawer));
    }

    /** Lets the drawer's animation run: the frames that a device draws while time passes. */
    private void settle() {
        // The canvas matches the decor view's size so each frame draws the whole window.
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Sixty frames of 16 ms advance the main looper clock by 960 ms, drawing after each step
        // as a device would.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }
}
