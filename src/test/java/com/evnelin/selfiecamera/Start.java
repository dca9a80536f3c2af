/*
 * Runs Preview in Robolectric from command-line words: the first picks camera or gallery mode,
 * which sets up the capture extras or answers the picker and editor, and the rest are taps done in
 * order. After the start and after each tap, report prints what is shown, saved, kept and started,
 * and copies the saved JPEG into target/start. The run ends with a picture of the window. main
 * runs this class as a JUnit test and exits with 1 if it fails.
 */
package com.evnelin.selfiecamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start: runs Preview in Robolectric on the user's own picture, doing the phone's part (the
 * camera screen's extras, the gallery and the editor), taps the buttons given, prints what a person
 * would see and copies the saved JPEGs and a picture of the screen into target/start.
 * Run through the README's command; the arguments come in the system property run.args.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Start {
	static final String USAGE = "camera PICTURE [flag] [rotation] [cameraId] | gallery [PICTURE],"
			+ " then any of rotate, share, delete, back";
	/**
	 * Emptied at each run, so only this run's copies remain.
	 */
	final File out = new File("target/start");
	/**
	 * Stay null unless their mode sets them; report prints a line only for those that are set.
	 */
	File capture, edited;
	Preview preview;
	/**
	 * Numbers the copies in report order.
	 */
	int step;

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println("The run failed: " + failure.getMessage());
		}
		// The exit status tells a calling script whether the run passed.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		// An empty or missing property gives the single word "", which matches no mode and ends in
		// the usage error.
		List<String> args = Arrays.asList(System.getProperty("run.args", "").trim().split("\\s+"));
		// Index of the first tap word; with gallery and no picture, the taps start right after the
		// mode.
		int taps = 1;
		out.mkdirs();
		for (File old : out.listFiles()) {
			old.delete();
		}
		PausedExecutorService background = new PausedExecutorService();
		// AsyncTask work waits here until runAll.
		ShadowPausedAsyncTask.overrideExecutor(background);
		if (args.get(0).equals("camera") && args.size() > 1) {
			capture = new File(Environment.getExternalStorageDirectory(), "DCIM/capture.jpg");
			capture.getParentFile().mkdirs();
			Files.copy(picture(args.get(1)).toPath(), capture.toPath());
			Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.evnelin.selfiecamera",
					Preview.class.getName()).putExtra("file_cap", capture.getPath());
			String[] extras = { "flag", "rotation", "cameraId" };
			// Reads up to three integer extras in order and leaves taps at the first other word:
			// "camera me.jpg 1 90 rotate" sets flag 1 and rotation 90, then taps rotate.
			for (taps = 2; taps < 5 && taps < args.size() && args.get(taps).matches("-?\\d+"); taps++) {
				intent.putExtra(extras[taps - 2], Integer.parseInt(args.get(taps)));
			}
			preview = Robolectric.buildActivity(Preview.class, intent).setup().get();
			// The queued work runs first, then the main looper handles what it posted back.
			background.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		} else if (args.get(0).equals("gallery")) {
			preview = Robolectric.buildActivity(Preview.class).setup().get();
			ShadowActivity shadow = shadowOf(preview);
			ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
			if (args.size() < 2) {
				// No picture given: the picker is cancelled, and Preview is expected to go back to
				// MainActivity.
				shadow.receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
			} else {
				taps = 2;
				// The given picture becomes the gallery item that the picker returns.
				Uri picked = savePicture(Files.newInputStream(picture(args.get(1)).toPath()));
				shadow.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
				// An editor that changes nothing: the picture saved as a new image, its URI returned.
				ShadowActivity.IntentForResult editor = shadow.getNextStartedActivityForResult();
				// Reads the picture from the URI in the editor's request and saves it unchanged as
				// the editor's output.
				Uri output = savePicture(preview.getContentResolver().openInputStream(editor.intent.getData()));
				// The file behind the editor output, so report can tell whether Preview removed
				// it.
				edited = new File(RealImagePathUtil.getRealPathFromURI_API19(preview, output));
				shadow.receiveResult(editor.intent, Activity.RESULT_OK, new Intent().setData(output));
			}
		} else {
			throw new IllegalArgumentException("usage: " + USAGE);
		}
		report("start");
		for (String tap : args.subList(taps, args.size())) {
			// Three idle seconds before each tap, since taps soon after a share are ignored.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			if (tap.equals("back")) {
				// Both down and up are dispatched, as a real key press sends them.
				preview.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				preview.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			} else if (Arrays.asList("rotate", "share", "delete").contains(tap)) {
				// The button's id is found by name, so share resolves to share_button.
				preview.findViewById(preview.getResources().getIdentifier(tap + "_button", "id",
						preview.getPackageName())).performClick();
			} else {
				throw new IllegalArgumentException("unknown tap " + tap + "; usage: " + USAGE);
			}
			report(tap);
		}
		View screen = preview.getWindow().getDecorView();
		// Drawn at the decor view's size; the class's qualifiers set a 360x640 dp screen at
		// xxhdpi, three pixels per dp.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		try (OutputStream png = new FileOutputStream(new File(out, "screen.png"))) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("Copies and the screen: " + out.getAbsolutePath());
	}

	static File picture(String path) {
		File file = new File(path);
		// A file that does not decode is rejected here, so a wrong path fails with a clear message
		// before Preview starts.
		if (!file.isFile() || BitmapFactory.decodeFile(path) == null) {
			throw new IllegalArgumentException("no picture at " + file.getAbsolutePath());
		}
		return file;
	}

	/** Saves a picture as a new image in the phone's media store, as the gallery and editor do. */
	Uri savePicture(InputStream in) throws Exception {
		ContentResolver resolver = preview.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "picture.jpg");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		// Both streams are closed after the copy, including the store's output stream.
		try (InputStream from = in; OutputStream to = resolver.openOutputStream(uri)) {
			from.transferTo(to);
		}
		return uri;
	}

	void report(String what) throws Exception {
		System.out.println("== " + what);
		ImageView shown = preview.findViewById(R.id.cap_image);
		// Anything but a BitmapDrawable, including no drawable, prints as nothing.
		System.out.println("shown: " + (shown.getDrawable() instanceof BitmapDrawable
				? size(((BitmapDrawable) shown.getDrawable()).getBitmap()) : "nothing"));
		File[] saved = new File(Environment.getExternalStorageDirectory(), "selfie camera").listFiles();
		if (saved == null || saved.length == 0) {
			System.out.println("saved: none");
		} else {
			System.out.println("saved: selfie camera/" + saved[0].getName() + ", "
					+ size(BitmapFactory.decodeFile(saved[0].getPath())));
			// Each copy is named by step and tap, so the second report, after rotate, writes
			// 2-rotate.jpg.
			Files.copy(saved[0].toPath(), new File(out, ++step + "-" + what + ".jpg").toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}
		for (File source : new File[] { capture, edited }) {
			if (source != null) {
				System.out.println((source == capture ? "capture " : "editor output ")
						+ (source.exists() ? "kept" : "removed"));
			}
		}
		LinkedList<String> started = new LinkedList<>();
		// Robolectric hands back the most recent start first, so addFirst restores the order in
		// which they were started.
		for (Intent next; (next = shadowOf(preview).getNextStartedActivity()) != null;) {
			Intent inner = next.getParcelableExtra(Intent.EXTRA_INTENT);
			// A chooser prints its inner action, type and stream, an explicit start its short
			// class name, and anything else its action and data.
			started.addFirst(inner != null ? "chooser of " + inner.getAction() + ", type "
					+ inner.getType() + ", stream " + inner.getParcelableExtra(Intent.EXTRA_STREAM)
					: next.getComponent() != null ? next.getComponent().getShortClassName()
							: next.getAction() + " " + next.getData());
		}
		for (String activity : started) {
			System.out.println("started: " + activity);
		}
		System.out.println("finished: " + (preview.isFinishing() ? "yes" : "no"));
	}

	static String size(Bitmap bitmap) {
		// Width by height, for example 320x240.
		return bitmap.getWidth() + "x" + bitmap.getHeight();
	}
}
