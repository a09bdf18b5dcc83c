package kr.co.mimetor.happynewyear.core.view;

import android.webkit.WebViewClient;

/**
 * 우측 메뉴 웹뷰의 WebViewClient
 * WebViewClient 의 기본 처리대로 메뉴의 링크는 모두 같은 웹뷰 안에서 열린다.
 */
public class SmartWebViewClient extends WebViewClient {
}
