/*
 * Shows the registration layout with a two-button SimpleDialog opened on top of it as soon as the
 * activity is created.
 */
package com.telreno.phone.other.ui;

import android.os.Bundle;

import com.telreno.phone.R;
import com.telreno.phone.other.widget.SimpleDialog;

public class RegistDialogActivity extends BaseActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_register);
		SimpleDialog dialog = new SimpleDialog(this, R.layout.dialog_2button);
		dialog.show();
	}

}
