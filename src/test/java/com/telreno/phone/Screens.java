/*
 * Drives activities in Robolectric tests the way a user's screen would. show builds an activity
 * from an intent through its lifecycle and prints its visible texts. followStarts drains the queue
 * of intents the app has started and shows each one. returnResult passes a finished activity's
 * result back to its caller. The remaining helpers simulate clicks and typing, and read texts and
 * toasts.
 */
package com.telreno.phone;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's screen: brings each activity the app starts to the front and prints it with the
 * texts it shows.
 */
public class Screens {

	@SuppressWarnings("unchecked")
	public static Activity show(Intent intent) throws Exception {
		// The class comes from the intent's explicit component; an intent with a null component
		// throws here.
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup drives create, start, post-create, resume and visible, so the returned activity is
		// fully laid out.
		Activity activity = Robolectric.buildActivity(c, intent).setup().get();
		System.out.println("== " + c.getSimpleName() + ": " + String.join(" | ", texts(activity)));
		return activity;
	}

	/** Shows, in order, every activity started since the last call; returns the last (or null). */
	public static Activity followStarts() throws Exception {
		Activity last = null;
		Intent next;
		// Each call removes one intent from the application's queue, so intents are handled in
		// start order and never seen twice.
		while ((next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			// Intents without a component are consumed but not shown, and they do not change the
			// value returned.
			if (next.getComponent() != null) {
				last = show(next);
			}
		}
		return last;
	}

	/** Hands the result the finished callee set back to the caller that started it for a result. */
	public static void returnResult(Activity caller, Activity callee) {
		ShadowActivity shadow = Shadows.shadowOf(callee);
		// The caller's pending request is matched on the callee's own intent, which is the one the
		// caller started for a result.
		Shadows.shadowOf(caller).receiveResult(callee.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
	}

	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	public static String toast() {
		// Returns the text of the latest toast in the run, so an older toast is still returned if
		// no new one has appeared.
		return ShadowToast.getTextOfLatestToast();
	}

	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// A view that is not visible hides its whole subtree, so none of its texts are collected.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and edit fields are TextViews too, so their labels and typed text are collected;
		// empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
