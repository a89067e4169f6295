/*
 * Shows an indeterminate progress dialog with a caller-given message and runs an optional callback
 * when the user cancels it. newInstance stores the message under "msg", onCreateDialog reads it
 * back, and the callback must be set before the cancel happens.
 */
package com.belvolix.belvolix.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class DialogProgress extends DialogFragment {

    private static final String TAG = "DialogProgress";
    private static final boolean LOCAL_LOGV = false;

    private Runnable onCancelRunnable = null;

    public static DialogProgress newInstance(String msg) {
        DialogProgress f = new DialogProgress();

        Bundle args = new Bundle();
        args.putString("msg", msg);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String msg = getArguments().getString("msg");
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(msg);
        dialog.setIndeterminate(true);

        return dialog;
    }

    @Override
    public void onDestroyView() {
        // For a retained fragment, clearing the dismiss message stops the dialog's teardown with
        // the view from dismissing the fragment itself.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // With no runnable set, a cancel triggers nothing beyond the dialog closing.
        if (onCancelRunnable != null)
            onCancelRunnable.run();
    }

    public void setOnCancelRunnable(Runnable r) {
        this.onCancelRunnable = r;
    }
}
