/*
 * Lets a drawer fill the whole width. After DrawerLayout's normal measure pass, each child with a
 * gravity and MATCH_PARENT width is measured again at exactly the layout size minus its margins.
 */
package kr.co.mimetor.happynewyear.core.view;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

/**
 * 메뉴(drawer)가 화면 전체 너비를 쓸 수 있는 DrawerLayout
 * (DrawerLayout 은 drawer 옆에 여백을 남긴다)
 */
public class FullDrawerLayout extends DrawerLayout {

    public FullDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent pass must run first: it sets the measured size read below, and the second
        // measure here overrides its drawer sizing.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // gravity 가 있는 자식이 drawer
            if (lp.gravity != Gravity.NO_GRAVITY && lp.width == LayoutParams.MATCH_PARENT) {
                // EXACTLY specs force the size. A 1080-wide layout with no margins gives the
                // drawer all 1080 pixels.
                child.measure(MeasureSpec.makeMeasureSpec(width - lp.leftMargin - lp.rightMargin, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height - lp.topMargin - lp.bottomMargin, MeasureSpec.EXACTLY));
            }
        }
    }
}
