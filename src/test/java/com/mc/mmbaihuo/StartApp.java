/*
 * Gets the launch Intent from the package manager, loads the class of its component and drives it
 * through Robolectric's setup(), which creates, starts and resumes it. The decor view is then
 * measured and laid out at exactly 480×800 and drawn into a bitmap that NATIVE graphics mode
 * renders with real pixels. The bitmap is then written out as a PNG.
 */
package com.mc.mmbaihuo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import shopstub.ShopServer;

/**
 * The host's part of starting the app: the shop stand-in serves, the launcher Activity is found
 * through the manifest as Android finds it, started, and its screen saved as target/start.png.
 * Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		ShopServer.start();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.mc.mmbaihuo");
		// asSubclass fails at once with ClassCastException if the launcher component is not an
		// Activity.
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		View root = activity.getWindow().getDecorView();
		// EXACTLY specs force the whole window to 480×800 px, whatever the device configuration
		// is.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory; FileOutputStream fails if target/ does
		// not exist there.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + cls.getName() + "; its screen is in target/start.png");
	}
}
