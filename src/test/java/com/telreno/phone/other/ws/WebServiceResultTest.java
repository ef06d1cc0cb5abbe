/*
 * Checks how WebServiceHelper turns a server's result string into a return code and message. parse
 * wraps the text in a BaseResponse as a reply would carry it, so each case differs only in that
 * string.
 */
package com.telreno.phone.other.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.telreno.phone.R;
import com.telreno.phone.other.ws.response.BaseResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebServiceResultTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private WebServiceResult parse(String result) {
		BaseResponse response = new BaseResponse();
		response.setResult(result);
		return WebServiceHelper.parseWebServiceResult(response, context);
	}

	@Test
	public void resultCodesGiveTheirMessages() {
		// The code is the part before '|'. "0|done" gives 0 with no error. "-1|wrong" gives an
		// error whose message comes from the app's resources, not from the text after '|'.
		WebServiceResult ok = parse("0|done");
		assertFalse(ok.hasError());
		assertEquals(0, ok.getReturnCode());

		WebServiceResult wrongPassword = parse("-1|wrong");
		assertTrue(wrongPassword.hasError());
		assertEquals(context.getString(R.string.ws_message_incorrect_username_password),
				wrongPassword.getReturnMessage());

		// An empty result gives -9. A null response gives 9999 with the network-error message.
		assertEquals(-9, parse("").getReturnCode());

		WebServiceResult none = WebServiceHelper.parseWebServiceResult(null, context);
		assertEquals(9999, none.getReturnCode());
		assertEquals(context.getString(R.string.neterror), none.getReturnMessage());
	}
}
