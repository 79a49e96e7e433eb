/*
 * Reaches the feedback screen as a user does, by tapping the feedback row in settings and building
 * the Intent that it started. Empty text is stopped on the device with a toast; whitespace-only
 * text gets past that check, and the server's refusal message is shown while the screen stays
 * open.
 */
package com.mc.mmbaihuo.ui.sub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.mc.mmbaihuo.AppTest;
import com.mc.mmbaihuo.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FeedbackTest extends AppTest {

	private FeedbackActivity fromSettings() {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.feedback_wrap).performClick();
		return Robolectric.buildActivity(FeedbackActivity.class, shadowOf(setting).getNextStartedActivity())
				.setup().get();
	}

	private static void send(FeedbackActivity feedback, String text) {
		((EditText) feedback.findViewById(R.id.et_feedback)).setText(text);
		feedback.findViewById(R.id.btn_send).performClick();
	}

	@Test
	public void emptyToastsThenSentShowsSuccessAndCloses() {
		FeedbackActivity feedback = fromSettings();
		send(feedback, "");
		assertEquals(string(R.string.feedback_not_empty), toast());
		send(feedback, "希望多一些零食");
		// Finishing the activity marks a successful send; the success toast is read only after
		// that.
		waitFor(() -> feedback.isFinishing());
		assertEquals(string(R.string.feedback_success), toast());
	}

	@Test
	public void refusedFeedbackShowsServerMessageAndStays() {
		FeedbackActivity feedback = fromSettings();
		send(feedback, "   ");
		waitFor(() -> "反馈内容不能为空".equals(toast()));
		assertFalse(feedback.isFinishing());
	}
}
