/*
 * Lets page script in the app's web views call native actions. Each @JavascriptInterface method is
 * called from script, and the ones that touch views move onto the UI thread through asyncRun
 * before calling the activity or fragment. A preferences file named by the shop_id string resource
 * holds the advertising id, the push token and the saved auto-login values, and several methods
 * read from it. Image upload takes two calls: openFileChooser stores the target URL, field name
 * and callback name in fields and starts a chooser, and callBackFileChooser later uses those
 * fields to post the file and call the named script function. Tracking calls either build a JSON
 * payload for SmartDw or turn their parameters into a Bundle for the app-events logger.
 */
package kr.co.mimetor.happynewyear.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.facebook.appevents.AppEventsLogger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;

import kr.co.mimetor.happynewyear.R;
import kr.co.mimetor.happynewyear.core.activitiy.SmartAppActivity;
import kr.co.mimetor.happynewyear.core.fragment.WebViewFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartAppBridge {
    SmartAppActivity activity;
    WebViewFragment fragment;
    SharedPreferences pref;
    /**
     * Replaced with a new SmartDw each time sendDwEvent finds a usable smart_dw_auth_key, so one
     * instance is created per event.
     */
    SmartDw dw;
    /**
     * Stays null if creating the logger throws in the constructor; sendFbEvent catches the
     * exceptions that calls on it then raise, and drops the event.
     */
    AppEventsLogger logger;

    /**
     * Preference keys under which saveAutoLoginID and saveAutoLoginPW store values that
     * cafe24AutoLogin reads back and may clear.
     */
    public static final String SMA_ID_FOR_AUTO_LOGIN = "SMA_ID_FOR_AUTO_LOGIN";
    public static final String SMA_PW_FOR_AUTO_LOGIN = "SMA_PW_FOR_AUTO_LOGIN";

    public SmartAppBridge(SmartAppActivity activity, WebViewFragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
        // The preferences file is named by the shop_id string resource, and the AD_ID and
        // registration_id_ver_1 values read below come from this file.
        this.pref = this.activity.getSharedPreferences(
                this.activity.getResources().getString(R.string.shop_id), Context.MODE_MULTI_PROCESS);
        // A failure while creating the logger is only logged, so the bridge can still be built
        // without event logging.
        try{
            this.logger = AppEventsLogger.newLogger(this.activity);
        }catch (Exception e){
            Log.d("SKIP", "fbsdk init bug event");
        }
    }

    @JavascriptInterface
    public void openTab() {
        // Bridge methods are called on a thread the WebView owns, not the UI thread, so the slide
        // change goes through asyncRun; a new View fills the View parameter these activity methods
        // take.
        asyncRun(new AsyncRunner() {
            public void run() {
                activity.openSlide(new View(activity));
            }
        });
    }

    @JavascriptInterface
    public void closeTab() {
        asyncRun(new AsyncRunner() {
            public void run() {
                activity.closeSlide(new View(activity));
            }
        });
    }

    @JavascriptInterface
    public void openMainUrl(final String url) {
        asyncRun(new AsyncRunner() {
            public void run() {
                fragment.openUrl(url);
            }
        });
    }

    @JavascriptInterface
    public void openTabUrl(final String url) {
        asyncRun(new AsyncRunner() {
            public void run() {
                activity.openTabUrl(url);
            }
        });
    }

    /**
     * Returns "_" when no advertising id has been stored.
     */
    @JavascriptInterface
    public String getAdId() {
        return pref.getString("AD_ID", "_");
    }

    /**
     * A single action that asyncRun executes on the UI thread.
     */
    interface AsyncRunner {
        public void run();
    }
    /**
     * The AsyncTask's background step only posts the action with runOnUiThread and returns, so the
     * action runs later on the UI thread and never inside the caller's call. Running view
     * operations directly on the bridge thread would fail because views may only be touched from
     * the UI thread.
     */
    public void asyncRun(final AsyncRunner asyncRunner) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        asyncRunner.run();
                    }
                });
                return null;
            }
        };

        task.execute();
    }

    /**
     * These fields hold a single pending upload, filled by openFileChooser and read by
     * callBackFileChooser; a second openFileChooser before the result arrives overwrites the first
     * request.
     */
    String fileUploadTarget;
    String paramName;
    String fileCallRtnMethod;
    /**
     * File URI the camera app is asked to write to. It becomes the upload source when the returned
     * Intent carries no data, which is the case for a capture made through EXTRA_OUTPUT.
     */
    Uri mCapturedImageURI;
    /**
     * Handles the chooser result. Any result other than RESULT_OK is ignored, so neither the
     * upload nor the script callback runs after a cancel.
     */
    public void callBackFileChooser(int requestCode, int resultCode, Intent data) {
        final WebView webView = fragment.getTopWebView();

        if(resultCode == Activity.RESULT_OK) {
            try {
                // A gallery pick returns its URI in data, while a camera capture returns null data
                // or null getData, so the capture URI prepared in openFileChooser is used instead.
                Uri result = data == null || data.getData() == null ? mCapturedImageURI : data.getData();
                sendResult(fileUploadTarget, paramName, result, webView, fileCallRtnMethod);
            }catch(Exception e) {
                SmartDebugger.log(e, activity);
            }
        }
    }

    /**
     * Posts the file in a background task and invokes the callback function only after the whole
     * request succeeds; on any exception the error is logged for debug-signed builds and the
     * callback is skipped.
     */
    private void sendResult(final String fileUploadTarget, final String paramName, final Uri result, final WebView webView, final String fileCallRtnMethod) {
        new AsyncTask<Void, Void, Void>() {
            final String attachmentName = paramName;
            final String crlf = "\r\n";
            final String twoHyphens = "--";
            // The boundary in the Content-Type header must match the delimiter lines written
            // below: the part opens with "--*****" and the body closes with "--*****--".
            final String boundary =  "*****";

            @Override
            protected Void doInBackground(Void... voids) {
                DataOutputStream outputStream;

                try
                {
                    URL connectUrl = new URL(fileUploadTarget);
                    HttpURLConnection conn = (HttpURLConnection)connectUrl.openConnection();
                    conn.setUseCaches(false);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("Cache-Control", "no-cache");
                    conn.setRequestProperty(
                            "Content-Type", "multipart/form-data;boundary=" + boundary);

                    // single-part multipart body carrying the chosen file
                    outputStream = new DataOutputStream(conn.getOutputStream());
                    outputStream.writeBytes(twoHyphens + boundary + crlf);
                    // The filename sent is the URI's last path segment, for example
                    // IMG_1700000000000.jpg for a camera capture.
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"" +  attachmentName + "\";filename=\"" + result.getLastPathSegment() +"\"" + crlf);
                    outputStream.writeBytes(crlf);

                    // The content resolver opens both content URIs from the gallery and file URIs
                    // from the camera.
                    InputStream fileInputStream = activity.getContentResolver().openInputStream(result);
                    // The file is copied in chunks of up to 65535 bytes; the loop ends when read
                    // returns -1 at end of stream.
                    byte[] buffer = new byte[65535];
                    int bytesRead;
                    while( ( bytesRead = fileInputStream.read( buffer ) ) > 0 )
                    {
                        outputStream.write(buffer, 0, bytesRead);
                    }

                    outputStream.writeBytes(crlf);
                    outputStream.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
                    outputStream.flush();
                    outputStream.close();

                    // Reading the response completes the request; the response body is only
                    // collected into one string and logged.
                    BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
                    BufferedReader br = new BufferedReader(new InputStreamReader(bis));

                    String line = "";
                    StringBuilder stringBuilder = new StringBuilder();
                    while((line = br.readLine()) != null) {
                        stringBuilder.append(line);
                        stringBuilder.append("\n");
                    }
                    br.close();
                    SmartDebugger.message(stringBuilder.toString());

                    bis.close();
                    conn.disconnect();
                }catch (Exception e){
                    SmartDebugger.log(e, activity);
                    return null;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Calls a page function by the name the page passed, with no arguments, so
                        // "onUploadDone" becomes javascript:onUploadDone(). This runs on the UI
                        // thread because loadUrl touches the WebView.
                        webView.loadUrl("javascript:"+fileCallRtnMethod+"()");
                    }
                });

                return null;
            }
        }.execute();
    }

    @JavascriptInterface
    public boolean checkLocationService() {
        // Returns true if either the GPS or the network provider is enabled. If both are off it
        // opens the system location settings screen and returns false; an exception from either
        // provider check counts as disabled.
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // getting GPS status
        boolean isGPSEnabled;
        boolean isNetworkEnabled;


        try {
            isGPSEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception e) {
            isGPSEnabled = false;
        }

        // getting network status
        try {
            isNetworkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception e) {
            isNetworkEnabled = false;
        }

        if(!isGPSEnabled && !isNetworkEnabled) {
            activity.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            return false;
        }
        return true;
    }

    @JavascriptInterface
    public void openFileChooser(String fileUploadTarget, String paramName, String fileCallRtnMethod) {
        // Stores the upload request for callBackFileChooser, then shows a chooser built around a
        // gallery image picker with a camera capture added as an extra choice. The bridge
        // registers itself with the activity before starting the chooser with
        // FILECHOOSER_RESULTCODE_01.
        this.fileUploadTarget = fileUploadTarget;
        this.paramName = paramName;
        this.fileCallRtnMethod = fileCallRtnMethod;
        try{
            // Camera output goes to a subfolder of the public Pictures directory, created if it
            // does not exist yet.
            File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SampleCacheFolder");
            if (!f.exists()) {
                f.mkdirs();
            }

            // The millisecond timestamp gives each capture its own name, for example
            // IMG_1700000000000.jpg.
            mCapturedImageURI = Uri.fromFile(new File(f + File.separator + "IMG_"+ String.valueOf(System.currentTimeMillis()) + ".jpg"));

            final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);

            final Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
            galleryIntent.addCategory( Intent.CATEGORY_OPENABLE);
            galleryIntent.setType("image/*");

            Intent chooserIntent = Intent.createChooser(galleryIntent, "Image Chooser");
            // EXTRA_INITIAL_INTENTS shows the camera capture next to the targets that can handle
            // the gallery request.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] {
                    captureIntent });

            activity.setCallBackJSInterface(this);
            activity.startActivityForResult(chooserIntent, SmartAppActivity.FILECHOOSER_RESULTCODE_01);
        }catch(Exception e){
            // On failure the upload fields stay set but no chooser appears, and only a debug line
            // is logged.
            Log.d("SMART_APP_DEBUG", "openFileChooser Error");
        }
    }

    @JavascriptInterface
    public void sendDwEvent(String eventTrackerCode, String input) {
        // Merges the page's JSON with the stored ad id and push token and sends it through
        // SmartDw, but only when the object has a non-empty smart_dw_auth_key. A blank or
        // malformed input becomes an empty object, which lacks the key, so nothing is sent.
        JSONObject jsonObject = new JSONObject();
        if(input != null && !"".equals(input.trim()) && input.length() != 0) {
            try{
                jsonObject = new JSONObject(input);
            }catch(Exception e){
                jsonObject = new JSONObject();
            }
        }
        try{
            // The stored values overwrite any ad_id or push_token keys in the input, and "_" is
            // used when a value was never stored.
            jsonObject.put("ad_id", pref.getString("AD_ID", "_"));
            jsonObject.put("push_token", pref.getString("registration_id_ver_1", "_"));

            if(jsonObject.has("smart_dw_auth_key") && !"".equals(jsonObject.getString("smart_dw_auth_key"))) {
                this.dw = new SmartDw();
                this.dw.send(eventTrackerCode, jsonObject);
            }
        }catch (Exception e){
            Log.d("SMART-DW", e.toString());
        }
    }

    @JavascriptInterface
    public void sendFbEvent(String txt, String doubleVal, String input) {
        Bundle params = new Bundle();
        if(input == null || "".equals(input)) {
            try{
                if("fb_mobile_purchase".equals(txt)) {
                    logger.logPurchase(new BigDecimal(Double.parseDouble(doubleVal)), Currency.getInstance("KRW"));
                }else{
                    if("".equals(doubleVal) || doubleVal == null) {
                        logger.logEvent(txt);
                    }else{
                        logger.logEvent(txt, Double.parseDouble(doubleVal));
                    }
                }
            }catch (Exception e){
                Log.d("SKIP", "fbsdk init bug event");
            }
        }else{
            try{
                JSONObject jsonObject = new JSONObject(input);
                Iterator<String> keysIterator = jsonObject.keys();
                while(keysIterator.hasNext()) {
                    String key = keysIterator.next();
                    Object valueAsObject = jsonObject.get(key);
                    // Integer and Double values keep their type in the Bundle, and everything
                    // else, including booleans, longs and nested objects, becomes a string; for
                    // example {"fb_success":1,"fb_currency":"KRW"} yields putInt and putString.
                    if(valueAsObject instanceof Integer) {
                        params.putInt(key, (Integer)valueAsObject);
                    }else if(valueAsObject instanceof Double) {
                        params.putDouble(key, (Double)valueAsObject);
                    }else{
                        params.putString(key, valueAsObject.toString());
                    }
                }
                try{
                    if("fb_mobile_purchase".equals(txt)) {
                        logger.logPurchase(new BigDecimal(Double.parseDouble(doubleVal)), Currency.getInstance("KRW"), params);
                    }else{
                        if("".equals(doubleVal) || doubleVal == null) {
                            logger.logEvent(txt, params);
                        }else{
                            logger.logEvent(txt, Double.parseDouble(doubleVal), params);
                        }
                    }
                }catch (Exception e){
                    Log.d("SKIP", "fbsdk init bug event");
                }
            }catch (Exception e){
            }
        }
    }

    /**
     * Turns each non-null Bundle value into a string with backslashes removed and returns a JSON
     * object string, leaving out null values. Numbers become strings too, so putInt("fb_success",
     * 1) yields {"fb_success":"1"}, which sendFbEvent then stores with putString.
     */
    public String bundleToJsonStr(Bundle bundle) {
        JSONObject jsonObject = new JSONObject();
        for (String key : bundle.keySet()) {
            try {
                Object value = bundle.get(key);
                if (value != null) {
                    jsonObject.put(key, value.toString().replaceAll("\\\\", ""));
                }
            } catch (JSONException e) {

            }
        }
        return jsonObject.toString();
    }

    /**
     * Each wrapper builds its fb_ parameters, serializes them with bundleToJsonStr and passes
     * value to sendFbEvent as the event value; the currency here is only a parameter and does not
     * change how the value is logged.
     */
    @JavascriptInterface
    public void viewContent(String currency, String contentType, String contentId, String value){
        Bundle params = new Bundle();
        params.putString("fb_currency", currency);
        params.putString("fb_content_type", contentType);
        params.putString("fb_content_id", contentId);
        sendFbEvent("fb_mobile_content_view", value, bundleToJsonStr(params));
    }

    @JavascriptInterface
    public void addToCart(String currency, String contentType, String contentId, String value) {
        Bundle params = new Bundle();
        params.putString("fb_currency", currency);
        params.putString("fb_content_type", contentType);
        params.putString("fb_content_id", contentId);
        sendFbEvent("fb_mobile_add_to_cart", value, bundleToJsonStr(params));
    }

    /**
     * The purchase value is always logged in KRW whatever currency is passed, and it must parse as
     * a number for the event to be recorded.
     */
    @JavascriptInterface
    public void purchase(String currency, String contentType, String contentId, String value, String numItem) {
        Bundle params = new Bundle();
        params.putString("fb_currency", currency);
        params.putString("fb_content_type", contentType);
        params.putString("fb_content_id", contentId);
        params.putString("fb_num_items", numItem);
        sendFbEvent("fb_mobile_purchase", value, bundleToJsonStr(params));
    }

    /**
     * currency, contentType and contentId are not used; the only parameter sent is fb_success=1.
     */
    @JavascriptInterface
    public void addToPaymentInfo(String currency, String contentType, String contentId, String value) {
        Bundle params = new Bundle();
        params.putInt("fb_success", 1);
        sendFbEvent("fb_mobile_add_payment_info", value, bundleToJsonStr(params));
    }

    @JavascriptInterface
    public void addToWishList(String currency, String contentType, String contentId, String value) {
        Bundle params = new Bundle();
        params.putString("fb_currency", currency);
        params.putString("fb_content_type", contentType);
        params.putString("fb_content_id", contentId);
        sendFbEvent("fb_mobile_add_to_wishlist", value, bundleToJsonStr(params));
    }

    /**
     * Only the registration method parameter is sent; the other arguments are not used.
     */
    @JavascriptInterface
    public void completeRegistration(String currency, String contentType, String contentId, String value) {
        Bundle params = new Bundle();
        params.putString("fb_registration_method", "mobile_app");
        sendFbEvent("fb_mobile_complete_registration", value, bundleToJsonStr(params));
    }

    /**
     * fb_payment_info_available is always sent as 1, and bundleToJsonStr turns it into the string
     * "1".
     */
    @JavascriptInterface
    public void initateCheckout(String currency, String contentType, String contentId, String value, String numItem) {
        Bundle params = new Bundle();
        params.putString("fb_currency", currency);
        params.putString("fb_content_type", contentType);
        params.putString("fb_content_id", contentId);
        params.putString("fb_num_items", numItem);
        params.putInt("fb_payment_info_available", 1);
        sendFbEvent("fb_mobile_initiated_checkout", value, bundleToJsonStr(params));
    }

    /**
     * currency and contentId are not used; the search string and content type are sent with
     * fb_success=1.
     */
    @JavascriptInterface
    public void search(String currency, String contentType, String contentId, String value, String searchString) {
        Bundle params = new Bundle();
        params.putString("fb_content_type", contentType);
        params.putString("fb_search_string", searchString);
        params.putInt("fb_success", 1);
        sendFbEvent("fb_mobile_search", value, bundleToJsonStr(params));
    }

    @JavascriptInterface
    private void pushInfoReSend() {
        try{
            String adId = pref.getString("AD_ID", "");
            String pushToken = pref.getString("registration_id_ver_1", "_");
            if(adId != null && !"".equals(adId) && adId.length() > 0) {
                String pushUpdateUrl = this.activity.getResources().getString(R.string.push_update_url);
                String shopId = this.activity.getResources().getString(R.string.shop_id);
                HashMap<String, String> requestParameter = new HashMap<String, String>();
                requestParameter.put("shop_id", shopId);
                requestParameter.put("ad_id", adId);
                requestParameter.put("push_os", "1");
                requestParameter.put("push_token", pushToken);
                requestParameter.put("send_block", "0");

                new RestTask(pushUpdateUrl, requestParameter, RestTask.RestType.POST, new CallBackInterface() {
                    @Override
                    public void toDoInBackground(JSONObject jsonObject) throws JSONException {
                        // Compares "status" to "200" ignoring case; a response without a status
                        // throws JSONException out of the callback.
                        if(jsonObject.getString("status").equalsIgnoreCase("200")) {
                            Log.d("push status update", "success");
                        }
                        Log.d("SMART_APP", jsonObject.toString());
                    }

                    @Override
                    public void onErrorCodefind(int errorCode, String message) {
                        Log.d("SMART_APP", message);
                    }
                }).execute();
            }
        }catch(Exception e){

        }
    }
    /**
     * These navigation calls each run the matching activity handler on the UI thread through
     * asyncRun and return before it runs.
     */
    @JavascriptInterface
    public void goPushList(){
        asyncRun(new AsyncRunner() {
            public void run() {
                activity.goPushList(new View(activity));
            }
        });
    }

    @JavascriptInterface
    public void goShare(){
        asyncRun(new AsyncRunner() {
            public void run() {
                activity.goShare(new View(activity));
            }
        });
    }

    @JavascriptInterface
    public void reload(){
        asyncRun(new AsyncRunner() {
            public void run() {
                activity.goReload(new View(activity));
            }
        });
    }

    @JavascriptInterface
    public void goBack(){
        asyncRun(new AsyncRunner() {
            public void run() {
                activity.goBack(new View(activity));
            }
        });
    }

    @JavascriptInterface
    public void goForward(){
        asyncRun(new AsyncRunner() {
            public void run() {
                activity.goForward(new View(activity));
            }
        });
    }

    @JavascriptInterface
    public void goHome(){
        asyncRun(new AsyncRunner() {
            public void run() {
                activity.goHome(new View(activity));
            }
        });
    }

    /**
     * A null id is ignored; an empty string is stored and cafe24AutoLogin treats it as absent.
     * commit writes synchronously.
     */
    @JavascriptInterface
    public void saveAutoLoginID(String id) {
        if(id != null) {
            try{
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(SMA_ID_FOR_AUTO_LOGIN, id);
                editor.commit();
            }catch(Exception e){

            }
        }
    }

    @JavascriptInterface
    public void saveAutoLoginPW(String pw) {
        if(pw != null) {
            try{
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(SMA_PW_FOR_AUTO_LOGIN, pw);
                editor.commit();
            }catch(Exception e){

            }
        }
    }

    /**
     * Reads both saved values and, on the UI thread, passes them to the fragment only if both are
     * non-empty; if either one is empty, both keys are cleared so a half-saved pair is not kept.
     */
    @JavascriptInterface
    public void cafe24AutoLogin() {
        final SharedPreferences.Editor editor = pref.edit();
        try {
            final String id = pref.getString(SMA_ID_FOR_AUTO_LOGIN, "");
            final String pw = pref.getString(SMA_PW_FOR_AUTO_LOGIN, "");

            asyncRun(new AsyncRunner() {
                public void run() {
                    if (!"".equals(id) && !"".equals(pw)) {
                        fragment.cafeAutoLogin(id, pw);
                    }else{
                        editor.putString(SMA_ID_FOR_AUTO_LOGIN, "");
                        editor.putString(SMA_PW_FOR_AUTO_LOGIN, "");
                        editor.commit();
                    }
                }
            });
        } catch (Exception e){
                // Reached if reading the preferences throws, for example a ClassCastException when
                // a key holds a non-string value; both keys are then cleared.
                editor.putString(SMA_ID_FOR_AUTO_LOGIN, "");
                editor.putString(SMA_PW_FOR_AUTO_LOGIN, "");
                editor.commit();
        }
    }
}
