/*
 * Shows progress on one game card and must run on the UI thread. It does nothing if the activity
 * is destroyed or if activity.cards no longer maps the game id to this exact card, so a card that
 * has been replaced is left alone.
 */
package my.id.amethyst.proxionline;

import android.view.View;

public final class ProgressUpdater implements Runnable { public final MainActivity activity; public final CardViews row; public final String text; public final boolean indeterminate; public final int progress;
    public ProgressUpdater(MainActivity activity, CardViews row, String text, boolean indeterminate, int progress) { this.activity = activity; this.row = row; this.text = text; this.indeterminate = indeterminate; this.progress = progress; }
    @Override public final void run() {
            if (activity.destroyed || activity.cards.get(row.game.id) != row) return;
            row.progressRow.setVisibility(View.VISIBLE);
            row.messageView.setText(text);
            row.messageView.setTextColor(indeterminate ? 0xffa49cbe : progress == 100 ? 0xff68e8aa : 0xffff8d9a);
            row.percentView.setText(progress < 0 ? "" : progress + "%");
            // The bar shows only while indeterminate or at 100, and spins only when indeterminate
            // with a negative progress: (true, 40) shows a fixed 40% bar, while (false, 60) hides
            // the bar and shows "60%".
            row.progressBar.setVisibility(indeterminate || progress == 100 ? View.VISIBLE : View.GONE);
            row.progressBar.setIndeterminate(indeterminate && progress < 0);
            if (progress >= 0) row.progressBar.setProgress(progress, true);
    }
}
