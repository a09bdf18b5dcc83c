// Replacement for the BadgeView library's BadgeFactory (com.allenliu.badgeview, served by no registry here).
package com.allenliu.badgeview;

import android.content.Context;

public class BadgeFactory {

    public static BadgeView create(Context context) {
        return new BadgeView(context);
    }
}
