package app.scheduling;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class BackKeyListener implements DialogInterface.OnKeyListener {
    public final InfoScreenDialog fragment;

    public BackKeyListener(InfoScreenDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onKey(DialogInterface iface, int keyCode, KeyEvent keyEvent) {
        // Action 0 is ACTION_DOWN; key code 37 is KEYCODE_I.
        if (keyEvent.getAction() == 0 && keyCode == 37) {
            fragment.dismiss();
        }
        // Returning false leaves the key unconsumed, so the dialog's default key handling still
        // runs.
        return false;
    }
}
