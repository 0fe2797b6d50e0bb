/*
 * Stand-in for the common library (com.tds.common), which cannot be had here: only the members
 * this SDK calls, doing the real work.
 */
package com.tds.common.widgets;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;

public class HoloThemeHelper {
    /** Hides the blue divider that Holo themes draw under a dialog's title. */
    public static void fixHoloDialogBlueLine(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        int dividerId = dialog.getContext().getResources().getIdentifier("titleDivider", "id", "android");
        View divider = dividerId == 0 ? null : dialog.findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
