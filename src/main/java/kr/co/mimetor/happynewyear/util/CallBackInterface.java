package kr.co.mimetor.happynewyear.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RestTask 의 결과를 받는 콜백
 */
public interface CallBackInterface {

    /** HTTP 200 의 JSON 응답 (백그라운드 스레드에서 호출) */
    void toDoInBackground(JSONObject jsonObject) throws JSONException;

    /** 200 이 아닌 상태, JSON 이 아닌 응답, 통신 오류 */
    void onErrorCodefind(int errorCode, String message);
}
