package my.id.amethyst.proxionline;

import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Views and state of one game card.
 */
public final class CardViews {
    public GameConfig game;
    public boolean installed;
    public OperationType panelState;
    public IconButton primaryButton, secondaryButton;
    public LinearLayout progressRow;
    public TextView messageView, percentView;
    public ProgressBar progressBar;
}
