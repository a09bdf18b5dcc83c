// Replacement for the BadgeView library's BadgeView (com.allenliu.badgeview, served by no registry here):
// bind(view) wraps the view in a FrameLayout and shows a badge of the given colour, shape and size (dp)
// at the given gravity and spacing over it; unbind() puts the view back as it was.
package com.allenliu.badgeview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BadgeView extends View {
    public static final int SHAPE_CIRCLE = 1;

    private final GradientDrawable badge = new GradientDrawable();
    private final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0);
    private FrameLayout container;

    public BadgeView(Context context) {
        super(context);
        setBackground(badge);
    }

    public BadgeView setBadgeBackground(int color) {
        badge.setColor(color);
        return this;
    }

    public BadgeView setBadgeGravity(int gravity) {
        params.gravity = gravity;
        return this;
    }

    public BadgeView setShape(int shape) {
        badge.setShape(shape == SHAPE_CIRCLE ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
        return this;
    }

    public BadgeView setWidthAndHeight(int width, int height) {
        params.width = dp(width);
        params.height = dp(height);
        return this;
    }

    public BadgeView setSpace(int horizontal, int vertical) {
        params.setMargins(dp(horizontal), dp(vertical), dp(horizontal), dp(vertical));
        return this;
    }

    public BadgeView bind(View target) {
        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        parent.removeView(target);
        container = new FrameLayout(getContext());
        parent.addView(container, index, target.getLayoutParams());
        container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(this, params);
        return this;
    }

    public void unbind() {
        if (container == null) return;
        View target = container.getChildAt(0);
        ViewGroup parent = (ViewGroup) container.getParent();
        int index = parent.indexOfChild(container);
        container.removeAllViews();
        parent.removeView(container);
        parent.addView(target, index, container.getLayoutParams());
        container = null;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
