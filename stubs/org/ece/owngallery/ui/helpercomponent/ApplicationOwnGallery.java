// Small replacement for ApplicationOwnGallery (org.ece.owngallery), written from its callers:
// the screen size in pixels and a dp-to-pixel conversion. displaySize fills itself from the
// system display metrics when the class loads, so it is never null.
package org.ece.owngallery.ui.helpercomponent;

import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;

public class ApplicationOwnGallery {

    public static Point displaySize;

    static {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        displaySize = new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static int dpToPx(float dp) {
        return (int) Math.ceil(Resources.getSystem().getDisplayMetrics().density * dp);
    }
}
