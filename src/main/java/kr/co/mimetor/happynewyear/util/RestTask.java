package kr.co.mimetor.happynewyear.util;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 서버에 값을 form 형식(UTF-8)으로 보내고 JSON 응답을 콜백에 넘긴다
 */
public class RestTask extends AsyncTask<Void, Void, Void> {

    /**
     * POST is the only constant, and its name goes straight to setRequestMethod.
     */
    public enum RestType {
        POST
    }

    /** HTTP 상태를 받지 못한 오류 (통신 실패) */
    public static final int ERROR_NO_RESPONSE = -1;

    private final String url;
    private final Map<String, String> values;
    private final RestType type;
    private final CallBackInterface callback;

    public RestTask(String url, Map<String, String> values, RestType type, CallBackInterface callback) {
        this.url = url;
        this.values = values;
        this.type = type;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        HttpURLConnection conn = null;
        // Stays -1 if the failure happens before a response code is read, so error callbacks can
        // tell a failed connection from an HTTP error.
        int status = ERROR_NO_RESPONSE;
        try {
            String body = new SmartDw().getPostDataString(new JSONObject(values));

            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(type.name());
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            os.write(body.getBytes("UTF-8"));
            os.close();

            status = conn.getResponseCode();
            // Any status other than 200, even another 2xx, is reported as an error and the body is
            // not read.
            if (status != HttpURLConnection.HTTP_OK) {
                callback.onErrorCodefind(status, "HTTP " + status);
                return null;
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder reply = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Line breaks are dropped while joining, and JSON parsing does not need them.
                reply.append(line);
            }
            reader.close();
            callback.toDoInBackground(new JSONObject(reply.toString()));
        } catch (JSONException e) {
            callback.onErrorCodefind(status, "not a JSON reply: " + e.getMessage());
        } catch (Exception e) {
            callback.onErrorCodefind(status, e.toString());
        } finally {
            // Runs on every path, including the early return for a non-200 status.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }
}
