/*
 * Builds an About dialog that shows the version name and build number, plus three actions. Rate
 * opens the store listing, dismiss closes the dialog, and changelog reports an event and replaces
 * this dialog with DialogChangeLog. Everything is set up in the constructor, so callers only
 * create the dialog and call show.
 */
package com.belvolix.belvolix.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belvolix.belvolix.Belvolix;
import com.belvolix.belvolix.R;

public class DialogAbout extends AlertDialog {

	private static final String TAG = "AboutDialog";

	public DialogAbout(final Context context) {
		super(context);

		Context app = Belvolix.getAppContext();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);

		LayoutInflater li = getLayoutInflater();
		View v = li.inflate(R.layout.about_dialog, null);

		TextView vtext = (TextView)v.findViewById(R.id.about_version);

		// The about_version text holds the placeholders vvv and bbb for the version name and code.
		// If the package lookup fails, only vvv is replaced, with "???", and bbb is left as it is.
		String t = app.getText(R.string.about_version).toString();
		// Get the version info so we can add it
		try {
			String pn =  app.getPackageName();
			String vs = app.getPackageManager().getPackageInfo(pn, 0).versionName;
			int vi = app.getPackageManager().getPackageInfo(pn, 0).versionCode;
			vtext.setText(t.replace("vvv", vs).replace("bbb",  Integer.toString(vi)));
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, "getPackageInfo() failed. This should not have happened! Msg:" + e.getMessage());
			vtext.setText(t.replace("vvv", "???"));
		}

		Button rating = (Button)v.findViewById(R.id.about_rate);
		rating.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent;

				// Tries the store app's link first; if no activity can handle it, it falls back to
				// the store's web page. The caller's context is used to start either activity.
				try {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belvolix.belvolix"));
					context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.belvolix.belvolix"));
					context.startActivity(intent);
				}

				dismiss();
			}
		});

		setView(v);
		setIcon(R.drawable.belvolix_dialog);
		setButton(AlertDialog.BUTTON_POSITIVE,
				Belvolix.getAppContext().getText(R.string.about_dismiss),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dismiss();
					}
				});
		setButton(AlertDialog.BUTTON_NEUTRAL,
				Belvolix.getAppContext().getText(R.string.about_changelog),
				new DialogInterface.OnClickListener() {
					// Logs a ui_action event, then shows the changelog before closing this dialog.
					public void onClick(DialogInterface dialog, int whichButton) {
						Belvolix.reportEvent("ui_action", "changelog", null, 0L);
						DialogChangeLog dchglog = new DialogChangeLog(context);
						dchglog.show();
						dismiss();
					}
				});
	}
}
