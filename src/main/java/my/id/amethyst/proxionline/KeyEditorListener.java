package my.id.amethyst.proxionline;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * The keyboard's Go action submits the key.
 */
public final class KeyEditorListener implements TextView.OnEditorActionListener {
    public final MainActivity activity;

    public KeyEditorListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId != EditorInfo.IME_ACTION_GO && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) return false;
        activity.submitLicense();
        return true;
    }
}
