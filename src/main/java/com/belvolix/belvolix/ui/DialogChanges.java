/*
 * Shows a dialog whose body is HTML read from a raw resource, with tappable links and one button
 * that closes it. The constructor reads the resource, falls back to a localized error text if
 * anything throws, then inflates the layout and sets the text, title, icon and button.
 */
package com.belvolix.belvolix.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belvolix.belvolix.Belvolix;
import com.belvolix.belvolix.R;

import java.io.InputStream;

public class DialogChanges extends AlertDialog {

    public interface ClickListener {
        void onYesClick();
        void onNoClick();
    }

    public DialogChanges(Context context) {
        super (context);

        String text = "";

        //get resource file
        try (InputStream is = context.getResources().openRawResource(R.raw.changes)) {
            // The buffer is sized from the count available() reports and filled by one read; the
            // bytes are decoded with the platform default charset.
            int size = is.available();

            // get file content
            byte[] buffer = new byte[size];
            is.read(buffer);
            text = new String(buffer);
        } catch (Exception e) {
            dismiss();
            // Any failure, including opening the resource, leaves this error text as the body, so
            // the dialog still has content to show.
            text = Belvolix.getAppContext().getText(R.string.changes_error).toString();
        }

        // Set up dialog
        setTitle(context.getText(R.string.changes_title).toString());
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.changes_dialog, null);

        TextView t = view.findViewById(R.id.changes_text);
        t.setText(Html.fromHtml(text));
        t.setMovementMethod(LinkMovementMethod.getInstance());

        setView(view);
        setIcon(R.drawable.belvolix_dialog);

        setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.changes_dismiss).toString(),
                (dialog, which) -> DialogChanges.this.dismiss());
    }
}
