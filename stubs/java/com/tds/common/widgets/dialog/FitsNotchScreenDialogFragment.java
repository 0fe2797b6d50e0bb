/*
 * Stand-in for the common library (com.tds.common), which cannot be had here: only the members
 * this SDK calls, doing the real work.
 */
package com.tds.common.widgets.dialog;

import android.app.Dialog;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.tds.common.utils.UIUtils;

/** A dialog that may extend into the display cutout; subclasses size it in setupDialogSize. */
public class FitsNotchScreenDialogFragment extends SafeDialogFragment {
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog == null || dialog.getWindow() == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            dialog.getWindow().setAttributes(params);
        }
        setupDialogSize(UIUtils.getWindowWidth(getActivity()), UIUtils.getWindowHeight(getActivity()));
    }

    protected void setupDialogSize(int width, int height) {
        Window window = getDialog() == null ? null : getDialog().getWindow();
        if (window != null) {
            window.setLayout(width, height);
        }
    }
}
