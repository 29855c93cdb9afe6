// Stand-in for dmax.dialog.SpotsDialog (the spots-dialog library): an AlertDialog showing a plain progress indicator.
package dmax.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A waiting dialog: one indeterminate ProgressBar, nothing else.
 */
public class SpotsDialog extends AlertDialog {

    public SpotsDialog(Context context, int theme) {
        super(context, theme);
        FrameLayout frame = new FrameLayout(context);
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        frame.setPadding(padding, padding, padding, padding);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        frame.addView(progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        setView(frame);
    }
}
