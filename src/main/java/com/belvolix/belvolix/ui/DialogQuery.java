/*
 * Builds a confirmation dialog from caller-given title, message and button labels, and reports
 * button presses to an optional ClickListener. A button is added only when its label is non-null,
 * so a null label gives a one-button dialog. Each button calls its listener method and then
 * dismisses the dialog.
 */
package com.belvolix.belvolix.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belvolix.belvolix.R;

public class DialogQuery extends AlertDialog {

    public interface ClickListener {
        void onYesClick();
        void onNoClick();
    }

    /**
     * listener may be null; the buttons then only dismiss the dialog.
     */
    public DialogQuery(ClickListener listener, Context context, String title, String message, String positiveText, String negativeText) {
        super(context);

        setTitle(title);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.query_dialog, null);

        TextView t = view.findViewById(R.id.query_text);
        t.setText(message);

        setView(view);

        if( positiveText != null ) {
            setButton(DialogInterface.BUTTON_POSITIVE, positiveText,
                    (dialog, which) -> {
                        // The listener runs before dismiss, so it sees the dialog still showing.
                        if (listener != null)
                            listener.onYesClick();
                        DialogQuery.this.dismiss();
                    }
            );
        }

        if( negativeText != null ) {
            setButton(DialogInterface.BUTTON_NEGATIVE, negativeText,
                    (dialog, which) -> {
                        if (listener != null)
                            listener.onNoClick();
                        DialogQuery.this.dismiss();
                    }
            );
        }
    }
}
