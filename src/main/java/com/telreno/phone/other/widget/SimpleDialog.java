/*
 * Thin Dialog wrapper that inflates a caller-given layout in its constructor and then lets callers
 * fill TextViews, relabel Buttons and attach click listeners by view id. Because setContentView
 * runs at construction, the helpers work before show().
 */
package com.telreno.phone.other.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telreno.phone.R;

/**
 * base dialog view
 */

public final class SimpleDialog extends Dialog {

    /**
     * Uses the app's SimpleDialog style; the three-argument constructor takes any style resource
     * instead.
     */
    public SimpleDialog(Context context, int contentView) {
        super(context, R.style.SimpleDialog);
        setContentView(contentView);
    }

    public SimpleDialog(Context context, int styleID, int contentView) {
        super(context, styleID);
        setContentView(contentView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public final void setText(int id, String msg) {
        TextView tv = (TextView) findViewById(id);
        tv.setText(msg);
    }

    public final void setText(int id, int msgID) {
        TextView tv = (TextView) findViewById(id);
        tv.setText(msgID);
    }

    /**
     * One listener is shared by every given id, so it must tell views apart with View.getId();
     * each id must exist in the inflated layout, or findViewById returns null.
     */
    public final void addListener(int[] listener_ids,
            View.OnClickListener listener) {

        for (int id : listener_ids) {
            View v = findViewById(id);
            v.setOnClickListener(listener);
        }

    }

    public final void addListener(int listener_ids,
            View.OnClickListener listener) {

        View v = findViewById(listener_ids);
        v.setOnClickListener(listener);
    }

    public final void setButtonText(int id, int text) {
        Button btn = (Button) findViewById(id);
        btn.setText(text);
    }
}
