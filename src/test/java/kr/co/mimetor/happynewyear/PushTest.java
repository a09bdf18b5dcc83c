/*
 * Tests of push token registration, the push consent answers, the push list button, and two
 * helpers: RestTask reporting through CallBackInterface, and BaseUtils.betweenDate. Registration
 * and consent are form POSTs to push/reg and push/update that ShopServer records; request waits
 * for a URL and returns its latest request. Preferences hold the token under
 * registration_id_ver_1, the app version it was registered for under appVersion, the registration
 * date and the badge count.
 */
package kr.co.mimetor.happynewyear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.allenliu.badgeview.BadgeView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import kr.co.mimetor.happynewyear.core.activitiy.SmartAppActivity;
import kr.co.mimetor.happynewyear.util.BaseUtils;
import kr.co.mimetor.happynewyear.util.CallBackInterface;
import kr.co.mimetor.happynewyear.util.RestTask;
import shopservice.ShopServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PushTest extends Harness {
    static final String REG_URL = "http://service.shopapp.example/push/reg";
    static final String UPDATE_URL = "http://service.shopapp.example/push/update";

    private ShopServer.Request request(String url) {
        waitFor(() -> received(url));
        // Reducing to the second element keeps the last matching request.
        return server.requests.stream().filter(r -> r.url.equals(url)).reduce((a, b) -> b).get();
    }

    @Test
    public void registrationPostsTokenWithAdIdAndStoresItOn200() {
        launch();
        ShopServer.Request reg = request(REG_URL);
        waitFor(() -> !pref().getString("registration_id_ver_1", "").isEmpty());
        String token = pref().getString("registration_id_ver_1", "");
        assertEquals("POST", reg.method);
        for (String field : new String[]{"shop_id=happynewyear", "ad_id=" + pref().getString("AD_ID", ""), "push_os=1", "push_token=" + token, "send_status=1"}) {
            // The body is wrapped in & so each field must match whole, e.g. push_os=1 would not
            // match inside push_os=10.
            assertTrue(reg.body, ("&" + reg.body + "&").contains("&" + field + "&"));
        }
        assertEquals(1, pref().getInt("appVersion", 0));
        assertEquals(BaseUtils.getCurrentDate(), pref().getString("PROPERTY_PUSH_REG_DATE", ""));
    }

    @Test
    public void staleTokenIsRegisteredAgainAndClearedOnAnErrorStatus() {
        // A stored token for appVersion 0, older than version 1, is registered again; the 500
        // reply then blanks the stored token.
        pref().edit().putString("registration_id_ver_1", "old").putInt("appVersion", 0).commit();
        server.answer(500, "{\"status\":\"500\"}");
        launch();
        request(REG_URL);
        waitFor(() -> pref().getString("registration_id_ver_1", null).isEmpty());
    }

    @Test
    public void restTaskReportsStatusAndRepliesThatAreNotJson() throws Exception {
        server.answer(404, "{\"status\":\"404\"}");
        assertEquals("404 HTTP 404", post());
        server.answer(200, "<html>busy</html>");
        assertTrue(post().startsWith("200 not a JSON reply"));
        server.answer(200, "{\"status\":\"200\",\"id\":\"7\"}");
        assertEquals("{\"status\":\"200\",\"id\":\"7\"}", post());
    }

    private String post() throws Exception {
        // The callback runs on a background thread, so the result is handed over through a future
        // read with a 10 s limit.
        CompletableFuture<String> result = new CompletableFuture<>();
        new RestTask(REG_URL, new HashMap<>(), RestTask.RestType.POST, new CallBackInterface() {
            public void toDoInBackground(JSONObject jsonObject) {
                result.complete(jsonObject.toString());
            }

            public void onErrorCodefind(int errorCode, String message) {
                result.complete(errorCode + " " + message);
            }
        }).execute();
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void dayCountRunsAcrossMonthEnds() {
        // Days are counted across month ends: Jan 29 to Feb 5 is 2 days left in January plus 5,
        // giving 7; 2024 has Feb 29, so Feb 26 to Mar 1 is 4.
        assertEquals(7, BaseUtils.betweenDate("2024-01-29", "2024-02-05"));
        assertEquals(4, BaseUtils.betweenDate("2024-02-26", "2024-03-01"));
        assertEquals(1, BaseUtils.betweenDate("2024-03-30", "2024-03-31"));
    }

    @Test
    public void consentAnswersPostTheirSendBlockAndAreNotAskedAgain() {
        launch();
        waitFor(() -> pref().contains("AD_ID"));
        // Yes to push opens a second question about advertising information; yes there posts
        // send_block=0 and shows the consent toast.
        answer(android.R.id.button1);
        assertTrue(dialogMessage().contains("광고성 정보"));
        answer(android.R.id.button1);
        assertTrue(request(UPDATE_URL).body.contains("send_block=0"));
        assertEquals("광고성 푸시알림 수신 동의", ShadowToast.getTextOfLatestToast());

        launch();
        // Both answers are stored, so a new launch asks nothing.
        assertNull(dialogMessage());
    }

    @Test
    public void refusingPushPostsSendBlock1() {
        launch();
        waitFor(() -> pref().contains("AD_ID"));
        answer(android.R.id.button2);
        ShopServer.Request update = request(UPDATE_URL);
        // Refusing posts send_block=1 with push_os=1 and shows the refusal toast.
        assertTrue(update.body, update.body.contains("send_block=1") && update.body.contains("push_os=1"));
        assertEquals("푸시알림 수신 거절", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushListOpensClearsBadgeAndNotificationsAndRenewsAWeekOldToken() {
        pref().edit().putInt("BADGE_CNT", 2).commit();
        launch();
        ViewGroup badged = (ViewGroup) activity.findViewById(R.id.btn_push_list).getParent();
        // A stored BADGE_CNT of 2 wraps the push list button in a FrameLayout whose second child
        // is the BadgeView.
        assertTrue(badged instanceof FrameLayout && badged.getChildAt(1) instanceof BadgeView);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(1, new Notification());
        nm.notify(2, new Notification());
        request(REG_URL);
        waitFor(() -> pref().contains("PROPERTY_PUSH_REG_DATE"));
        // A date 8 days back (8 × 86400000 ms) makes the token more than a week old, so opening
        // the push list registers it again.
        String weekAgo = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() - 8 * 86400000L));
        pref().edit().putString("PROPERTY_PUSH_REG_DATE", weekAgo).commit();

        activity.findViewById(R.id.btn_push_list).performClick();
        assertEquals("http://service.shopapp.example/push_list/?shop_id=happynewyear", mainUrl());
        assertEquals(0, pref().getInt("BADGE_CNT", -1));
        // After the click the button sits directly under webViewTab again, the count is 0 and both
        // notifications are cleared.
        assertEquals(R.id.webViewTab, ((ViewGroup) activity.findViewById(R.id.btn_push_list).getParent()).getId());
        assertEquals(0, shadowOf(nm).size());
        Intent badge = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())).reduce((a, b) -> b).get();
        // The latest badge broadcast sets the launcher badge to 0 for SmartAppActivity.
        assertEquals(0, badge.getIntExtra("badge_count", -1));
        assertEquals(SmartAppActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
        waitFor(() -> server.requests.stream().filter(r -> r.url.equals(REG_URL)).count() == 2);
    }
}
