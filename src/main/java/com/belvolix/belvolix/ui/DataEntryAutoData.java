/*
 * Data entry method with no typed value. parsePoint returns null, so addPoint would only show its
 * parse-failure toast, and preSubmit and cleanup do nothing. Instead, the fetch button in its
 * layout asks the host activity to start a sync.
 */
package com.belvolix.belvolix.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belvolix.belvolix.R;
import com.belvolix.belvolix.util.DataPoint;

public class DataEntryAutoData extends DataEntry {
    private static final boolean LOCAL_LOGV = false;
    private final String TAG = getClass().getSimpleName();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dataentryautodata_view, container, false);
    }
    protected DataPoint parsePoint() {
        return null;
    }
    protected void preSubmit() {
    }
    protected void cleanup(int result) {
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView works here because onCreateView has already built the view; a layout without the
        // button simply gets no listener.
        Button button = getView().findViewById(R.id.dead_fetch);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.startSync();
                    } else {
                        Log.w(TAG, "No activity listener when trying to start sync!");
                    }
                }
            });
        }
    }
}
