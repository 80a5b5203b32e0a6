/*
 * Runs the app's launch path under Robolectric and prints what each screen shows. start() brings
 * up the server and finds the launcher from the package's launch intent. It waits until the
 * launcher starts something, builds MainActivity from that, and waits until visible images have
 * pictures. print walks a view tree as indented text. save renders the main screen to a PNG only
 * when the graphics mode property says NATIVE.
 */
package com.ixdaza.atp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (mvn -Pstart test), not a test: starts stubs/server, launches the launcher LoadingActivity,
 * lets it load the configuration and go on to MainActivity, prints what the screen shows and saves a PNG of it
 * (the pom's start profile sets Robolectric's native graphics where the host has them).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		TestUtil.server();
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher class is read from the launch intent, so this follows whichever activity
		// the manifest marks as the launcher.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity loading = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println(launcher.getSimpleName() + " (the launcher) shows:");
		print(loading.getWindow().getDecorView(), "  ");
		if (!TestUtil.waitFor(() -> shadowOf(loading).peekNextStartedActivity() != null)) {
			throw new AssertionError(launcher.getSimpleName() + " started nothing within 20 s");
		}
		MainActivity main = TestUtil.next(loading, MainActivity.class);
		// The result is ignored: if pictures never arrive, the screen is printed and saved anyway.
		TestUtil.waitFor(() -> !waiting(main.getWindow().getDecorView()));
		View root = main.getWindow().getDecorView();
		System.out.println("MainActivity shows:");
		print(root, "  ");
		save(main, new File(System.getProperty("start.png", "target/start.png")));
	}

	/** true while an ImageView still waits for its picture (Glide loads in the background) */
	static boolean waiting(View view) {
		// Only a shown ImageView with neither a drawable nor a background counts as waiting. One
		// such view anywhere in the tree makes the whole tree wait.
		if (view instanceof ImageView && view.isShown() && ((ImageView) view).getDrawable() == null
				&& view.getBackground() == null) return true;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (waiting(group.getChildAt(i))) return true;
			}
		}
		return false;
	}

	static void print(View view, String indent) {
		// Hidden views and their whole subtrees are left out.
		if (!view.isShown()) return;
		String id = view.getId() > 0 && view.getResources() != null ? idName(view) : "";
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			System.out.println(indent + view.getClass().getSimpleName() + id + " \"" + text + "\"");
		} else if (view instanceof ImageView) {
			ImageView image = (ImageView) view;
			System.out.println(indent + view.getClass().getSimpleName() + id + " picture: "
					+ (image.getDrawable() == null ? "none" : image.getDrawable().getClass().getSimpleName()));
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			String next = indent;
			// A group without an id prints no line of its own and its children keep the same
			// indent, so unnamed wrappers don't deepen the output.
			if (!id.isEmpty()) {
				System.out.println(indent + view.getClass().getSimpleName() + id);
				next = indent + "  ";
			}
			for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), next);
		}
	}

	static String idName(View view) {
		try {
			return " #" + view.getResources().getResourceEntryName(view.getId());
		} catch (Exception e) {
			return "";
		}
	}

	static void save(Activity activity, File file) {
		// Any graphics mode other than NATIVE skips the PNG and prints why.
		if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
			System.out.println("No PNG: Robolectric has no native graphics for this host (" + System.getProperty("os.arch") + ")");
			return;
		}
		try {
			View root = activity.getWindow().getDecorView();
			// Each side is at least 1 because createBitmap rejects zero sizes, as happens when the
			// decor view was never laid out.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			file.getAbsoluteFile().getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen saved as " + file.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
		} catch (Throwable e) {
			System.out.println("No PNG: this host's native graphics failed (" + e + ")");
		}
	}
}
