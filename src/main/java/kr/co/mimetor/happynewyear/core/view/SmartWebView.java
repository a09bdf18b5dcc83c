package kr.co.mimetor.happynewyear.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 레이아웃에서 생성되는 앱의 웹뷰 (메인, 우측 메뉴)
 */
public class SmartWebView extends WebView {

    public SmartWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
