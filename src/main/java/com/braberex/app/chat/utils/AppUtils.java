/*
 * Shows a toast right away, long when isLong is true and short otherwise, using the context passed
 * in.
 */
package com.braberex.app.chat.utils;

import android.content.Context;
import android.widget.Toast;

public class AppUtils {

    public static void showToast(Context context, String text, boolean isLong) {
        Toast.makeText(context, text, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
