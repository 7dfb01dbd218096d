package my.id.amethyst.proxionline;

import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Views and state of one game card. busy holds whether the game's package is installed.
 */
public final class CardViews {
    public GameConfig state;
    public boolean busy;
    public OperationType panelState;
    public IconButton primaryButton, secondaryButton;
    public LinearLayout buttonRow;
    public TextView titleView, statusView;
    public ProgressBar progressBar;
}
