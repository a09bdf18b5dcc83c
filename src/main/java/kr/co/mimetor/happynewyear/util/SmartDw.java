/*
 * Sends tracking events. send posts a JSON object's top-level fields as a URL-encoded form body to
 * the pixel endpoint for the given tracker code on a background task. Only the response code is
 * logged, and failures are logged and dropped without any retry.
 */
package kr.co.mimetor.happynewyear.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONObject;

public class SmartDw {
    public void send(final String eventTrackerCode, final JSONObject jsonObject) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                HttpURLConnection conn = null;
                try{
                    // The tracker code becomes the last path segment of the URL.
                    conn = (HttpURLConnection)new URL("http://tracker.example/stream/pixel/" + eventTrackerCode).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Accept-Charset", "UTF-8");
                    conn.setRequestProperty("Context_Type", "application/json; charset=UTF-8");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));

                    writer.write(getPostDataString(jsonObject));
                    writer.flush();

                    os.close();
                    // Reading the response code completes the exchange; the status is only logged
                    // and not acted on.
                    int responseCode=conn.getResponseCode();
                    Log.d("res status == ", responseCode + "");
                } catch (Exception e) {
                    Log.d("SKIP", "dw send fail == " + e.toString());
                }finally {
                    if(conn != null) {
                        conn.disconnect();
                    }
                }
                return null;
            }
        };
        task.execute();
    }

    /**
     * Flattens the top-level keys into key=value pairs joined by "&", with both sides URL-encoded
     * as UTF-8. For example {"a":"x y","n":2} gives a=x+y&n=2, in the order keys() returns them.
     * Nested objects are sent as their JSON text, and an empty object gives "".
     */
    public String getPostDataString(JSONObject params) throws Exception {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while(itr.hasNext()){

            String key= itr.next();
            Object value = params.get(key);

            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));

        }
        return result.toString();
    }
}
