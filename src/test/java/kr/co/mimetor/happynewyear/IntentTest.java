/*
 * Tests of how SmartAppActivity handles the intent it starts with and later ones delivered through
 * the controller: push "link" and "option" extras, http(s) and happynewyear-scheme deep links, and
 * the install-referrer coupon question. Links to the shop's host are loaded into the main WebView,
 * and links to any other host leave it showing what it showed.
 */
package kr.co.mimetor.happynewyear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;

public class IntentTest extends Harness {

    @Before
    public void pushQuestionAnswered() {
        // Storing the push question as answered keeps its dialog from covering the coupon dialog
        // these tests read.
        pref().edit().putBoolean("BASE_PUSH_AGREE_ALERT", true).commit();
    }

    private void deliver(Intent intent, String expectedUrl) {
        controller.newIntent(intent);
        waitFor(() -> expectedUrl.equals(mainUrl()));
    }

    /** A link to another site than the shop's: the main WebView stays where it is. */
    private void refuse(Intent intent) throws InterruptedException {
        String shown = mainUrl();
        controller.newIntent(intent);
        // The 300 ms pause gives background work time to finish before the looper is idled and the
        // URL compared.
        Thread.sleep(300);
        waitFor(() -> true);
        assertEquals(shown, mainUrl());
    }

    @Test
    public void firstStartOpensTheLinkAfterTheSplash() {
        launch(new Intent().putExtra("link", "http://m.happynewyear.example/event"));
        // The first start loads the shop root and opens the link only after the splash.
        assertEquals("http://m.happynewyear.example/", mainUrl());
        waitFor(() -> "http://m.happynewyear.example/event".equals(mainUrl()));
    }

    @Test
    public void laterIntentsOpenPushListLinksAndDeepLinks() throws Exception {
        launch();
        // Option "1" opens the push list.
        deliver(new Intent().putExtra("option", "1"), "http://service.shopapp.example/push_list/?shop_id=happynewyear");
        deliver(new Intent().putExtra("link", "m.happynewyear.example/a"), "http://m.happynewyear.example/a");
        deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.happynewyear.example/sale")), "https://m.happynewyear.example/sale");
        // The URL query parameter of a happynewyear: link is decoded and loaded as given.
        deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("happynewyear://?URL=http%3A%2F%2Fm.happynewyear.example%2Fb%3Fno%3D2")),
                "http://m.happynewyear.example/b?no=2");
        deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("happynewyear://m.happynewyear.example/item?no=3")),
                "http://m.happynewyear.example/item?no=3");
        refuse(new Intent().putExtra("link", "other.example/a"));
        refuse(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/sale")));
        refuse(new Intent(Intent.ACTION_VIEW, Uri.parse("happynewyear://?URL=http%3A%2F%2Fother.example%2Fb")));
        refuse(new Intent(Intent.ACTION_VIEW, Uri.parse("happynewyear://other.example/item?no=3")));

        pref().edit().putBoolean("INSTALL_STATE", true).putString("REFERRER", "utm_source=fb").commit();
        controller.newIntent(new Intent("uneedcomms.intent.action.INSTALL_REFERRER"));
        // A delivered INSTALL_REFERRER action with INSTALL_STATE true asks whether to issue the
        // coupon.
        waitFor(() -> "쿠폰을 발급 받으시겠습니까?".equals(dialogMessage()));
    }

    @Test
    public void installCouponAnswers() {
        pref().edit().putBoolean("INSTALL_STATE", true).putString("REFERRER", "utm_source=fb").commit();
        launch();
        // No keeps INSTALL_STATE true, so the question comes back on the next launch; yes loads
        // the root with the stored referrer as the query and clears the flag; the neutral button
        // clears it without loading.
        answer(android.R.id.button2);
        assertTrue(pref().getBoolean("INSTALL_STATE", false));

        launch();
        answer(android.R.id.button1);
        assertEquals("http://m.happynewyear.example/?utm_source=fb", mainUrl());
        assertFalse(pref().getBoolean("INSTALL_STATE", true));

        pref().edit().putBoolean("INSTALL_STATE", true).commit();
        launch();
        answer(android.R.id.button3);
        assertFalse(pref().getBoolean("INSTALL_STATE", true));
    }
}
