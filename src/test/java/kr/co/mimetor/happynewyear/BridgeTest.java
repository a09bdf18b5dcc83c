/*
 * Tests of the SmartAppBridge object the app hands to its WebViews, calling its methods directly
 * as page JavaScript would and checking the effects: URLs loaded into the main or side WebView,
 * started activities, requests recorded by ShopServer, Facebook SDK log lines and stored
 * preferences. start stores BASE_PUSH_AGREE_ALERT as true so no push consent dialog appears,
 * launches the activity and keeps the main WebView's bridge in page. Bridge calls that touch a
 * WebView complete asynchronously on the main looper, so results are read through waitFor or
 * waitForMain rather than right after the call.
 */
package kr.co.mimetor.happynewyear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.provider.Settings;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kr.co.mimetor.happynewyear.core.fragment.WebViewFragment;
import kr.co.mimetor.happynewyear.util.SmartAppBridge;
import shopservice.ShopServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

public class BridgeTest extends Harness {
    private SmartAppBridge page;

    @Before
    public void start() {
        // commit writes synchronously, so the value is in place before launch reads it.
        pref().edit().putBoolean("BASE_PUSH_AGREE_ALERT", true).commit();
        launch();
        page = bridge(mainWeb());
    }

    private void waitForMain(String url) {
        waitFor(() -> url.equals(mainUrl()));
    }

    @Test
    public void navigationCalls() {
        page.openMainUrl("m.happynewyear.example/event");
        waitForMain("http://m.happynewyear.example/event");
        page.openTabUrl("http://service.shopapp.example/side_menu/cart");
        waitFor(() -> "http://service.shopapp.example/side_menu/cart".equals(shadowOf(sideWeb()).getLastLoadedUrl()));
        // getAdId returns what the background lookup stored under AD_ID, so the test waits until
        // that key exists.
        waitFor(() -> pref().contains("AD_ID"));
        assertEquals(pref().getString("AD_ID", ""), page.getAdId());

        // History entries are pushed so goBack and goForward have somewhere to go; each bridge
        // call is counted once on the shadow WebView.
        shadowOf(mainWeb()).pushEntryToHistory("http://m.happynewyear.example/");
        shadowOf(mainWeb()).pushEntryToHistory("http://m.happynewyear.example/event");
        page.goBack();
        waitFor(() -> shadowOf(mainWeb()).getGoBackInvocations() == 1);
        page.goForward();
        waitFor(() -> shadowOf(mainWeb()).getGoForwardInvocations() == 1);
        page.reload();
        waitFor(() -> shadowOf(mainWeb()).getReloadInvocations() == 1);
        page.goHome();
        waitForMain("http://m.happynewyear.example/");
        page.goPushList();
        waitForMain("http://service.shopapp.example/push_list/?shop_id=happynewyear");
        page.goShare();
        // peek waits without consuming the started intent, which started() then takes; the chooser
        // can be started from any of the app's contexts.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_CHOOSER, started().getAction());
    }

    @Test
    public void locationCheckOpensSettingsOnlyWhenBothProvidersAreOff() {
        LocationManager location = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Both providers off: the call returns false and opens the location settings screen.
        assertFalse(page.checkLocationService());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started().getAction());

        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // One enabled provider, here the network one, is enough for true.
        assertTrue(page.checkLocationService());
    }

    @Test
    public void chosenFileIsUploadedThenTheCallbackRuns() throws Exception {
        // Arguments are the upload URL, the multipart field name and the name of the page function
        // to call after a successful upload.
        page.openFileChooser("http://service.shopapp.example/upload", "photo", "uploaded");
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(101, chooser.requestCode);
        File photo = File.createTempFile("photo", ".jpg");
        Files.writeString(photo.toPath(), "JPEG-BYTES");
        // A file: URI result is read from disk and posted to the upload URL.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // After a successful upload the callback name is run in the main WebView as
        // javascript:uploaded().
        waitForMain("javascript:uploaded()");
        ShopServer.Request upload = server.requests.get(server.requests.size() - 1);
        assertEquals("http://service.shopapp.example/upload", upload.url);
        // The part carries the field name and the file's own name, then a blank line, the bytes
        // and CRLF.
        assertTrue(upload.body, upload.body.contains("name=\"photo\";filename=\"" + photo.getName() + "\"\r\n\r\nJPEG-BYTES\r\n"));

        // the camera answers with an intent that has no data: the photo is where the app asked it to be
        page.openFileChooser("http://service.shopapp.example/upload", "photo", "captured");
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser's first initial intent is the camera intent; its EXTRA_OUTPUT URI is where
        // the test writes the captured bytes before answering with an empty intent.
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Files.writeString(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), "CAMERA-BYTES");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
        waitForMain("javascript:captured()");
        assertTrue(server.requests.get(server.requests.size() - 1).body.contains("CAMERA-BYTES"));

        // the gallery answers with a content: URI
        Uri picked = Uri.parse("content://media/external/images/media/42");
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("GALLERY-BYTES".getBytes()));
        page.openFileChooser("http://service.shopapp.example/upload", "photo", "picked");
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        waitForMain("javascript:picked()");
        // For the content: URI the file name sent is "42", the last segment of
        // media/external/images/media/42, and the bytes come from the content resolver.
        assertTrue(server.requests.get(server.requests.size() - 1).body.contains("filename=\"42\"\r\n\r\nGALLERY-BYTES\r\n"));
    }

    @Test
    public void aFailedUploadDoesNotRunTheCallback() throws Exception {
        // Every reply from the server is now a 500.
        server.answer(500, "error");
        page.openFileChooser("http://service.shopapp.example/upload", "photo", "uploaded");
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        File photo = File.createTempFile("photo", ".jpg");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // the upload runs on AsyncTask's serial executor: once this runs after it, its callback would be posted
        CountDownLatch uploaded = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(uploaded::countDown);
        uploaded.await();
        // One idle after the latch runs anything the upload posted; the upload must have reached
        // the server while the main URL stays at the shop root, so no javascript:uploaded() was
        // loaded.
        waitFor(() -> true);
        assertTrue(received("http://service.shopapp.example/upload"));
        assertEquals("http://m.happynewyear.example/", mainUrl());
    }

    @Test
    public void trackerEventsAreSentOnlyWithAnAuthKey() {
        // An event whose JSON has no smart_dw_auth_key is never posted; the keyed one is POSTed to
        // tracker.example/stream/pixel/ followed by the code.
        page.sendDwEvent("NOKEY", "{\"item\":\"a\"}");
        page.sendDwEvent("CODE", "{\"smart_dw_auth_key\":\"k\",\"item\":\"a b\"}");
        waitFor(() -> received("http://tracker.example/stream/pixel/CODE"));
        ShopServer.Request event = server.requests.stream().filter(r -> r.url.endsWith("/CODE")).findFirst().get();
        assertEquals("POST", event.method);
        // JSON fields are sent form-encoded, so "a b" becomes a+b, and ad_id and push_token fields
        // are added to the body.
        for (String field : new String[]{"item=a+b", "smart_dw_auth_key=k", "ad_id=", "push_token="}) {
            assertTrue(event.body, event.body.contains(field));
        }
        // NOKEY is checked only after the keyed event has arrived.
        assertFalse(received("http://tracker.example/stream/pixel/NOKEY"));
    }

    @Test
    public void facebookEventsAreLoggedWithTheirParameters() {
        // With SDK debug and the APP_EVENTS behaviour on, each logged event appears in ShadowLog
        // under FacebookSDK.AppEvents, which is where the assertions read them.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        page.viewContent("KRW", "product", "p1", "1000");
        page.addToCart("KRW", "product", "p1", "1000");
        page.purchase("KRW", "product", "p1", "15000", "2");
        page.addToPaymentInfo("KRW", "product", "p1", "15000");
        page.addToWishList("KRW", "product", "p1", "1000");
        page.completeRegistration("", "", "", "");
        page.initateCheckout("KRW", "product", "p1", "15000", "2");
        page.search("KRW", "product", "", "", "socks");
        page.sendFbEvent("shop_visit", "", "");
        // A null currency still logs the content view, as the fb_content_id p2 check below shows.
        page.viewContent(null, "product", "p2", "1000");

        String log = ShadowLog.getLogsForTag("FacebookSDK.AppEvents").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
        for (String event : new String[]{"fb_mobile_content_view", "fb_mobile_add_to_cart", "fb_mobile_purchase", "fb_mobile_add_payment_info",
                "fb_mobile_add_to_wishlist", "fb_mobile_complete_registration", "fb_mobile_initiated_checkout", "fb_mobile_search", "shop_visit"}) {
            assertTrue(event, log.contains("\"_eventName\":\"" + event + "\""));
        }
        String purchase = log.lines().filter(l -> l.contains("\"fb_mobile_purchase\"")).findFirst().get();
        // The purchase price "15000" becomes the numeric value to sum, while the item count stays
        // the string "2".
        for (String value : new String[]{"\"_valueToSum\":15000", "\"fb_currency\":\"KRW\"", "\"fb_num_items\":\"2\""}) {
            assertTrue(purchase, purchase.contains(value));
        }
        assertTrue(log, log.contains("\"fb_search_string\":\"socks\""));
        assertTrue(log, log.contains("\"fb_content_id\":\"p2\""));
    }

    @Test
    public void autoLoginSubmitsSavedCredentialsEscaped() {
        // The ID and password are stored, then cafe24AutoLogin loads a javascript: URL into the
        // main WebView that fills the memberInfo1 and memberInfo2 fields.
        page.saveAutoLoginID("kim");
        page.saveAutoLoginPW("pa'ss");
        page.cafe24AutoLogin();
        waitFor(() -> mainUrl().startsWith("javascript:"));
        assertTrue(mainUrl().contains("memberInfo1.setAttribute( 'value', 'kim');"));
        // The apostrophe in the password is escaped as \' so it cannot end the JavaScript string
        // literal early.
        assertTrue(mainUrl().contains("memberInfo2.setAttribute( 'value', 'pa\\'ss');"));
    }

    @Test
    public void autoLoginWithACredentialMissingClearsBoth() {
        page.saveAutoLoginID("kim");
        // With only the ID saved, auto login blanks both stored values to "" and loads nothing
        // into the main WebView.
        page.cafe24AutoLogin();
        waitFor(() -> "".equals(pref().getString(SmartAppBridge.SMA_ID_FOR_AUTO_LOGIN, null)));
        assertEquals("", pref().getString(SmartAppBridge.SMA_PW_FOR_AUTO_LOGIN, null));
        assertEquals("http://m.happynewyear.example/", mainUrl());
    }

    @Test
    public void scanResultCallsTheMarkedMethod() {
        // markMethod records the fragment and the page function to call; a result with request
        // code 801 then passes SCAN_RESULT and SCAN_RESULT_FORMAT as quoted arguments.
        activity.markMethod((WebViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.web), "onScan");
        shadowOf(activity).callOnActivityResult(801, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "8801234").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        waitForMain("javascript:onScan('8801234','EAN_13')");
    }
}
