/*
 * Tests the profile edit screen: the nickname, gender and ruxue fields, saving them to the login
 * record, and avatar uploads from the camera or the gallery. The field edit holds the screen from
 * the latest open(), and text() and choose() act on it, so a second open() in a test moves them to
 * the new screen. NATIVE graphics mode gives real bitmap encoding and decoding, which the camera
 * test needs to read the uploaded photo's width back. wheelDown turns the dialog's NumberPicker
 * wheels with D-pad keys, running the scroll frames that make each step take effect.
 */
package com.mc.mmbaihuo.ui.sub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.mc.mmbaihuo.AppTest;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.domain.UserInfo;
import com.mc.mmbaihuo.utils.Utils;
import com.mc.mmbaihuo.widget.CacheHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Calendar;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserInfoEditTest extends AppTest {

	private UserInfoEditActivity edit;

	private UserInfoEditActivity open() {
		return edit = Robolectric.buildActivity(UserInfoEditActivity.class).setup().get();
	}

	private String text(int id) {
		return ((TextView) edit.findViewById(id)).getText().toString();
	}

	/** Moves the picker's wheel down by D-pad, one row a key, drawing the frames that turn it. */
	private static void wheelDown(NumberPicker picker, int rows) {
		// Pending main-looper work runs before the first key is sent.
		idle();
		for (int i = 0; i < rows; i++) {
			picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
			picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
			// Each key starts a scroll; three 400 ms steps of the looper, each followed by
			// computeScroll(), carry it to its end, so the value has changed before the next key.
			for (int frame = 0; frame < 3; frame++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
				picker.computeScroll();
			}
		}
	}

	/** Taps the avatar, then the dialog's button; returns the Intent that asks for the picture. */
	private Intent choose(int button) {
		edit.findViewById(R.id.avatar).performClick();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		// The picture is asked for with startActivityForResult, so the Intent comes from
		// Robolectric's record of started activities.
		return shadowOf(edit).getNextStartedActivityForResult().intent;
	}

	private static byte[] avatar(UserInfo user) throws Exception {
		// Reads the stored avatar back from the server's URL for the uid, so the test checks what
		// was uploaded rather than what the screen shows.
		try (InputStream in = new URL(Utils.getAvatarUrl(user.getUid())).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void editedProfileIsSavedAndShownAgain() throws Exception {
		UserInfo user = loggedIn();
		open();
		((EditText) edit.findViewById(R.id.et_nickname)).setText(" ");
		edit.findViewById(R.id.btn_submit).performClick();
		assertEquals(string(R.string.nickname_not_empty), toast());
		((EditText) edit.findViewById(R.id.et_nickname)).setText("小王");
		edit.findViewById(R.id.gender_wrap).performClick();
		// Item 1 of the gender list shows 女 and is saved as gender 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("女", text(R.id.tv_gender));
		edit.findViewById(R.id.ruxue_wrap).performClick();
		Dialog ruxue = ShadowDialog.getLatestDialog();
		// Two rows down on each wheel: the test expects last year as the ruxue year and xueli 2,
		// shown as 本科.
		wheelDown(ruxue.findViewById(R.id.ruxue_picker), 2);
		wheelDown(ruxue.findViewById(R.id.xueli_picker), 2);
		ruxue.findViewById(R.id.btn_ok).performClick();
		String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1);
		assertEquals(year + " 本科", text(R.id.tv_ruxue));
		edit.findViewById(R.id.btn_submit).performClick();
		// Pins this screen in a local so the wait keeps checking it even though open() later
		// reassigns edit.
		UserInfoEditActivity first = edit;
		waitFor(() -> first.isFinishing());
		assertEquals(string(R.string.save_success), toast());
		UserInfo saved = CacheHelper.getInstance().getLoginInfo();
		assertEquals(user.getUid(), saved.getUid());
		assertEquals("小王", saved.getNickname());
		assertEquals(1, saved.getGender());
		assertEquals(year, String.valueOf(saved.getRuxue_year()));
		assertEquals(2, saved.getXueli());
		// A new screen fills its fields from the saved record.
		open();
		assertEquals("小王", text(R.id.et_nickname));
		assertEquals("女", text(R.id.tv_gender));
		assertEquals(year + " 本科", text(R.id.tv_ruxue));
	}

	@Test
	public void ruxueNeedsYearAndEducation() throws Exception {
		loggedIn();
		open().findViewById(R.id.ruxue_wrap).performClick();
		Dialog ruxue = ShadowDialog.getLatestDialog();
		wheelDown(ruxue.findViewById(R.id.ruxue_picker), 1);
		ruxue.findViewById(R.id.btn_ok).performClick();
		// With only the year wheel moved, xueli stays unchosen, so OK is refused and nothing is
		// written to the screen.
		assertEquals(string(R.string.no_select), toast());
		assertTrue(ruxue.isShowing());
		assertEquals("", text(R.id.tv_ruxue));
	}

	@Test
	public void cameraPhotoAndPickedPictureAreUploaded() throws Exception {
		UserInfo user = loggedIn();
		open();
		Intent camera = choose(R.id.btn_camera);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888)));
		assertEquals(string(R.string.avatar_uploading), toast());
		waitFor(() -> string(R.string.avatar_upload_success).equals(toast()));
		byte[] photo = avatar(user);
		assertEquals(7, BitmapFactory.decodeByteArray(photo, 0, photo.length).getWidth());

		Intent pick = choose(R.id.btn_file);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri uri = Uri.parse("content://media/external/images/media/7");
		byte[] picture = "picked picture".getBytes("UTF-8");
		// The resolver shadow serves these bytes for the uri; they are not an image, so
		// assertArrayEquals shows that the upload sends the picked file's bytes unchanged.
		shadowOf(edit.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(picture));
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals(string(R.string.avatar_uploading), toast());
		waitFor(() -> string(R.string.avatar_upload_success).equals(toast()));
		assertArrayEquals(picture, avatar(user));
	}

	@Test
	public void emptyAnswersToastAndCancelDoesNothing() throws Exception {
		loggedIn();
		open();
		// A cancelled result with null data is ignored without any toast.
		shadowOf(edit).receiveResult(choose(R.id.btn_camera), Activity.RESULT_CANCELED, null);
		assertNull(toast());
		// RESULT_OK with neither a data extra nor a uri is reported as a failure, with a different
		// toast for each source.
		shadowOf(edit).receiveResult(choose(R.id.btn_camera), Activity.RESULT_OK, new Intent());
		assertEquals(string(R.string.take_photo_failure), toast());
		shadowOf(edit).receiveResult(choose(R.id.btn_file), Activity.RESULT_OK, new Intent());
		assertEquals(string(R.string.pic_acqiure_failure), toast());
	}
}
