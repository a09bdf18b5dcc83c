/*
 * Shows a static start screen: the fragment only inflates the splash layout and keeps no state or
 * logic of its own.
 */
package kr.co.mimetor.happynewyear.core.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kr.co.mimetor.happynewyear.R;

/**
 * 시작 화면 (웹페이지가 준비되면 SmartAppActivity 가 숨긴다)
 */
public class SplashFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }
}
