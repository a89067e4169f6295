/*
 * Builds a dialog that reads the bundled changelog raw resource, shows it rendered as HTML, and
 * offers a single dismiss button. If reading fails, the changelog_error string is shown instead.
 */
package com.belvolix.belvolix.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belvolix.belvolix.Belvolix;
import com.belvolix.belvolix.R;

import java.io.InputStream;

public class DialogChangeLog extends AlertDialog {

	public static interface ClickListener {
		public void onNoClick();
		public void onYesClick();
	}

	public DialogChangeLog(final Context context) {
		super(context);

		Context app = Belvolix.getAppContext();

		String text;

		// The buffer is sized from available() and decoded with the platform default charset. Any
		// exception, including the stream failing to open, falls back to the error text.
		try (InputStream is = context.getResources().openRawResource(R.raw.changelog)) {
			byte[] rtext = new byte[is.available()];
			is.read(rtext);
			text = new String(rtext);
		} catch (Exception e) {
			text = app.getText(R.string.changelog_error).toString();
		}

		setTitle(context.getText(R.string.changelog_title).toString());

		LayoutInflater li = getLayoutInflater();
		View v = li.inflate(R.layout.changelog_dialog, null);
		TextView tv = ((TextView)v.findViewById(R.id.changelog_text));
		// The changelog is treated as HTML, so its markup is rendered rather than shown as plain
		// text.
		tv.setText(Html.fromHtml(text));
		setView(v);
		setIcon(R.drawable.belvolix_dialog);
		setButton(AlertDialog.BUTTON_POSITIVE, context.getText(R.string.changelog_dismiss).toString(),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dismiss();
					}
				});
	}

}
