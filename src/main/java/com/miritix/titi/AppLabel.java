/*
 * Gives the screens their app-label text: a given string resource when there is one, otherwise the
 * application label from the package manager.
 */
package com.miritix.titi;

import android.content.Context;

/** The app's label, which the screens share when a track gives no text. */
public class AppLabel {

    /** The string resource of the app's label (0 when the label is not a resource). */
    public static int getDefaultId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The text of the label resource id; the app's label when id is not one. */
    public static String getText(Context context, int id) {
        // An id of 0, which getDefaultId returns for a plain-text label, takes the loadLabel path.
        if (id > 0) {
            return context.getString(id);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
