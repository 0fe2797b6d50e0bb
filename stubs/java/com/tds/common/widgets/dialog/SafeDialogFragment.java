/*
 * Stand-in for the common library (com.tds.common), which cannot be had here: only the members
 * this SDK calls, doing the real work.
 */
package com.tds.common.widgets.dialog;

import android.app.DialogFragment;
import android.app.FragmentManager;

/** A DialogFragment whose show does not throw once the host has saved its state. */
public class SafeDialogFragment extends DialogFragment {
    @Override
    public void show(FragmentManager manager, String tag) {
        manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
    }
}
