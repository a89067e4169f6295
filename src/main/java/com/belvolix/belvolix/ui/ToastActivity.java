/*
 * Shows a short startup toast, then finishes this activity after a posted 100 ms delay, so it
 * never stays on screen.
 */
package com.belvolix.belvolix.ui;

import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

// An activity that shows a toast
public class ToastActivity extends AppCompatActivity {

	private static final boolean  LOCAL_LOGV    = false;
	private static final String   TAG           = ToastActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context lets the toast outlive this activity, which finishes almost at
		// once.
		Toast.makeText(getApplicationContext(), "Starting Belvolix...", Toast.LENGTH_SHORT)
				.show();

		// Handler that finishes this activity after a short delay
		Handler handler = new Handler();

		// Created in onCreate, the Handler posts to the main thread.
		handler.postDelayed(new Runnable() { 
		     @Override
		     public void run() { 
				  ToastActivity.this.finish();
		     } 
		}, 100); 
	}

}
