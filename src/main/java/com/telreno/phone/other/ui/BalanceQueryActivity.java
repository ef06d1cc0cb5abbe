/*
 * Shows the user's account balance and the balance of their first function package, filling both
 * from two web-service calls started together in onCreate. Each AsyncTask fetches its response in
 * the background, then checks it through WebServiceHelper.parseWebServiceResult on the UI thread
 * and either fills its TextViews or shows a toast with the returned message. One loading dialog
 * covers both calls. Each task sets its own done flag, and whichever finishes second closes the
 * dialog.
 */
package com.telreno.phone.other.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telreno.phone.R;
import com.telreno.phone.other.util.ToastUtil;
import com.telreno.phone.other.widget.SimpleDialog;
import com.telreno.phone.other.ws.WebServiceHelper;
import com.telreno.phone.other.ws.WebServiceResult;
import com.telreno.phone.other.ws.response.SelectFunBalanceResponse;
import com.telreno.phone.other.ws.response.SelectUserBalanceResponse;

import java.util.List;

public class BalanceQueryActivity extends BaseActivity {
	
	private static final String TAG = "BalanceQueryActivity";
	
	private Button leftButton;
	private TextView userBalance;
	private TextView funBalance;
	private TextView userBalanceExpiryDate;
	private TextView funBalanceExpiryDate;
	private TextView funAutoRecharge;
	private TextView funName;
	
	private SimpleDialog dialog;
	
	/**
	 * Set by the tasks' onPostExecute, which runs on the UI thread, so both flags are read and
	 * written on one thread and need no locking.
	 */
	private boolean doneAsyncUserBalance;
	private boolean doneAsyncFunBalance;
	
	private TextView funBalanceUnit;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_balance_query);
        
		leftButton = (Button) findViewById(R.id.btn_left);
		userBalance = (TextView) findViewById(R.id.userBalance);
		userBalanceExpiryDate = (TextView) findViewById(R.id.userBalanceExpiryDate);
		funName = (TextView) findViewById(R.id.funName);
		funBalance = (TextView) findViewById(R.id.funBalance);
		funBalanceUnit = (TextView) findViewById(R.id.funBalanceUnit);
		funBalanceExpiryDate = (TextView) findViewById(R.id.funBalanceExpiryDate);
		funAutoRecharge = (TextView) findViewById(R.id.funAutoRecharge);
		
		// The dialog is shown before either task starts, so a fast reply can never try to close it
		// before it is open.
		showProgressDialog();
		new AsyncSelectUserBalance().execute();
		new AsyncSelectFunBalance().execute();
		
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
			
		});
	}
	
	/**
	 * Builds the dialog once and reuses it; a second call while it is showing does nothing.
	 */
	private void showProgressDialog() {
		if (dialog == null) {
			dialog = new SimpleDialog(this, R.layout.dialog_httping);
			dialog.setText(R.id.title, R.string.loading);
			dialog.setText(R.id.tv_content, "");
		}
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}
	
	private void dismissProgressDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
	private class AsyncSelectFunBalance extends AsyncTask<String, Void, SelectFunBalanceResponse> {

		@Override
		protected SelectFunBalanceResponse doInBackground(String... params) {
			// Only the user name is sent, while the user-balance call also sends the password.
			return WebServiceHelper.selectFunBalance(appSettings.getUserName());
		}
		
		@Override
		protected void onPostExecute(SelectFunBalanceResponse result) {
			super.onPostExecute(result);
			WebServiceResult wsResult = WebServiceHelper.parseWebServiceResult(result, getApplicationContext());
			if (!wsResult.hasError()) {
				// Only the first entry of the list is shown; an empty or null list leaves the
				// fields as the layout set them.
				List<SelectFunBalanceResponse.Fun> funList = result.getFun();
				if (funList != null && funList.size() > 0) {
					SelectFunBalanceResponse.Fun fun = funList.get(0);
					if (fun != null) {
						funName.setText(fun.getFunName());
						funBalance.setText(fun.getFunBalance());
						funBalanceUnit.setText(getFunBalanceUnit(fun.getTypeName()));
						funBalanceExpiryDate.setText(fun.getExpiryDate());
						funAutoRecharge.setText(getAutoRechargeText(fun.getAutoRecharge()));
					}
				}
			} else {
				ToastUtil.showToast(BalanceQueryActivity.this, wsResult.getReturnMessage());
			}
			
			// The dialog closes only when both flags are true: if the user balance is still
			// loading, it stays open until that task also finishes.
			doneAsyncFunBalance = true;
			if (doneAsyncUserBalance && doneAsyncFunBalance) {
				dismissProgressDialog();
			}
		}
		
		/**
		 * Maps the package type to a unit label: VOIP and CALLBACK use the minute string, SMS the
		 * item string, and any other type gives an empty unit. typeName must not be null, since
		 * equals is called on it.
		 */
		private String getFunBalanceUnit(String typeName) {
			String unit = "";
			if (typeName.equals(SelectFunBalanceResponse.TYPE_NAME_VOIP)) {
				unit = getString(R.string.fun_balance_unit_minute);
			} else if (typeName.equals(SelectFunBalanceResponse.TYPE_NAME_CALLBACK)) {
				unit = getString(R.string.fun_balance_unit_minute);
			} else if (typeName.equals(SelectFunBalanceResponse.TYPE_NAME_SMS)) {
				unit = getString(R.string.fun_balance_unit_item);
			}
			return unit;
		}
		
		/**
		 * Returns the yes or no string for the two known values and "-" for anything else;
		 * autoRecharge must be non-null.
		 */
		private String getAutoRechargeText(String autoRecharge) {
			String text = "-";
			if (autoRecharge.equals(SelectFunBalanceResponse.AUTO_RECHARGE_YES)) {
				text = getString(R.string.yes_string);
			} else if (autoRecharge.equals(SelectFunBalanceResponse.AUTO_RECHARGE_NO)) {
				text = getString(R.string.no_string);
			}
			return text;
		}
		
	}
	
	private class AsyncSelectUserBalance extends AsyncTask<String, Void, SelectUserBalanceResponse> {
		
		@Override
		protected SelectUserBalanceResponse doInBackground(String... params) {
			return WebServiceHelper.selectUserBalance(appSettings.getUserName(), appSettings.getUserPass());
		}
		
		@Override
		protected void onPostExecute(SelectUserBalanceResponse result) {
			super.onPostExecute(result);
			WebServiceResult wsResult = WebServiceHelper.parseWebServiceResult(result, getApplicationContext());
			if (!wsResult.hasError()) {
				// Joins the balance and the currency unit with one space, e.g. "12.50" becomes
				// "12.50 " followed by the unit.
				userBalance.setText(String.format("%s %s", result.getUserBalance(), getString(R.string.balance_currency_unit)));
				userBalanceExpiryDate.setText(result.getExpiryDate());
			} else {
				ToastUtil.showToast(BalanceQueryActivity.this, wsResult.getReturnMessage());
			}
			
			doneAsyncUserBalance = true;
			if (doneAsyncUserBalance && doneAsyncFunBalance) {
				dismissProgressDialog();
			}
		}
	}
	
}
