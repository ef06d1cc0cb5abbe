/*
 * Dialog built on a fixed three-button layout: the constructor looks up the title, message and
 * button views and stores the caller's strings, and onCreate copies them onto the views when the
 * dialog is first created. One listener from addListener serves all three buttons, so it must
 * branch on the clicked view's id.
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

public class ThreeButtonDialog extends Dialog {

    private TextView msg, title;
    private String smsg, stitle, sbtn1Msg, sbtn2Msg, sbtn3Msg;
    private Button leftButton, middleButton, rightButton;

    public ThreeButtonDialog(Context context, int theme, String title,
            String msg, String sbtn1, String sbtn2, String sbtn3) {
        super(context, theme);
        setContentView(R.layout.dialog_3button);

        leftButton = (Button) findViewById(R.id.btn_3left);
        middleButton = (Button) findViewById(R.id.btn_3middle);
        rightButton = (Button) findViewById(R.id.btn_3right);
        this.title = (TextView) findViewById(R.id.title);
        this.msg = (TextView) findViewById(R.id.content);

        stitle = title;
        smsg = msg;
        sbtn1Msg = sbtn1;
        sbtn2Msg = sbtn2;
        sbtn3Msg = sbtn3;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        msg.setText(smsg);
        title.setText(stitle);
        leftButton.setText(sbtn1Msg);
        // The middle button gets the constructor's sbtn3 and the right button gets sbtn2, so the
        // arguments ("A", "B", "C") read A, C, B from left to right.
        middleButton.setText(sbtn3Msg);
        rightButton.setText(sbtn2Msg);
    }

    public void addListener(View.OnClickListener click) {
        leftButton.setOnClickListener(click);
        rightButton.setOnClickListener(click);
        middleButton.setOnClickListener(click);
    }
}
