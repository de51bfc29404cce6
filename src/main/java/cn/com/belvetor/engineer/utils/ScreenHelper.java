/*
 * Reports screen and window sizes in pixels. Width and height come from the default display and
 * are cached in static fields after the first nonzero result, so later calls ignore their context
 * and any rotation. getScreenAppBar subtracts the visible window frame height from the display
 * height.
 */
package cn.com.belvetor.engineer.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.WindowManager;

/**
 * 屏幕大小信息
 */
public class ScreenHelper {

    private static int width;
    private static int height;

    public static int getScreenWidth(Context context) {
        if (width != 0) {
            return width;
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        width = display.getWidth();
        return width;
    }

    public static int getScreenHeight(Context context) {
        if (height != 0) {
            return height;
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        height = display.getHeight();
        return height;
    }

    public static int getScreenAppHeight(Activity activity) {
        Rect rect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        return rect.height();
    }

    public static int getScreenAppBar(Activity activity) {
        Display disp = activity.getWindowManager().getDefaultDisplay();
        Point outP = new Point();
        disp.getSize(outP);
        return outP.y - getScreenAppHeight(activity);
    }

}
