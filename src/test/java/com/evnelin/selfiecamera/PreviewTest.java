/*
 * Drives Preview in Robolectric through its two ways in, a camera capture passed in extras and a
 * gallery pick answered by the test, then checks the saved JPEG, the shown bitmap and what gets
 * started. Background work queues on a paused executor, so camera() runs it and then idles the
 * main looper before asserting. Each picture has one colour per quadrant, so every turn, crop or
 * mirror can be read from where the colours end up. RealImagePathUtil, ResizeImage and
 * Preview.convertToMutable are also checked on their own.
 */
package com.evnelin.selfiecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Pictures are 640x480 with red, green, blue and white quadrants; the screen is 320 px wide. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
	/**
	 * Compared by colourAt; quadrants paints them top left, top right, bottom left, bottom right
	 * in that order.
	 */
	static final int RED = Color.RED, GREEN = Color.GREEN, BLUE = Color.BLUE, WHITE = Color.WHITE;
	/**
	 * Holds every AsyncTask until runAll, so a test can see the state while the work is still
	 * pending.
	 */
	final PausedExecutorService background = new PausedExecutorService();
	final File storage = Environment.getExternalStorageDirectory();
	/**
	 * Written by camera() and passed to Preview as file_cap; share and back are expected to delete
	 * it.
	 */
	final File capture = new File(storage, "capture.jpg");
	/**
	 * Both set by gallery(): the file behind the editor's output and that output's media store
	 * URI, which rotate and delete are expected to remove.
	 */
	File edited;
	Uri output;

	@Before
	public void setUp() {
		// Routes AsyncTask work to the paused executor; camera() relies on this to see the dialog
		// open before runAll and closed after.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	static Bitmap quadrants(int width, int height) {
		Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		Paint paint = new Paint();
		int[] colours = { RED, GREEN, BLUE, WHITE };
		for (int i = 0; i < 4; i++) {
			paint.setColor(colours[i]);
			// Quadrant i sits at column i % 2 and row i / 2: for 640x480, i 3 (white) spans x
			// 320..640 and y 240..480.
			int left = i % 2 * width / 2, top = i / 2 * height / 2;
			canvas.drawRect(left, top, left + width / 2, top + height / 2, paint);
		}
		return picture;
	}

	static void writeJpeg(Bitmap picture, OutputStream out) throws Exception {
		picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
	}

	/** The colour of the picture's quadrant at (x, y), as fractions of its size. */
	static int colourAt(Bitmap picture, double x, double y) {
		// Fractions let one probe work at any size: 0.25 of 240 is pixel 60.
		int pixel = picture.getPixel((int) (x * picture.getWidth()), (int) (y * picture.getHeight()));
		for (int colour : new int[] { RED, GREEN, BLUE, WHITE }) {
			// JPEG compression shifts colours, so each channel may be off by up to 39 from the
			// painted value.
			if (Math.abs(Color.red(pixel) - Color.red(colour)) < 40
					&& Math.abs(Color.green(pixel) - Color.green(colour)) < 40
					&& Math.abs(Color.blue(pixel) - Color.blue(colour)) < 40) {
				return colour;
			}
		}
		// No quadrant colour matched; the raw pixel goes back so a failing assertion shows what
		// was there.
		return pixel;
	}

	Preview camera(int flag, int rotation, int cameraId) throws Exception {
		writeJpeg(quadrants(640, 480), new FileOutputStream(capture));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Preview.class)
				.putExtra("file_cap", capture.getPath()).putExtra("flag", flag)
				.putExtra("rotation", rotation).putExtra("cameraId", cameraId);
		Preview preview = Robolectric.buildActivity(Preview.class, intent).setup().get();
		// The dialog is up while the background work waits on the executor.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The queued work runs first, then the main looper handles what it posted back; idling
		// first would find nothing to deliver.
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		return preview;
	}

	/** Starts Preview without a capture and answers the picker and the editor as the phone would. */
	Preview gallery(Bitmap picture) throws Exception {
		Preview preview = Robolectric.buildActivity(Preview.class).setup().get();
		ShadowActivity shadow = shadowOf(preview);
		// Without extras Preview starts a chooser around an ACTION_PICK request, which sits in
		// EXTRA_INTENT.
		ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
		Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/99");
		shadow.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));

		// Answering the pick starts the editor with request code 1 on the picked URI.
		ShadowActivity.IntentForResult editor = shadow.getNextStartedActivityForResult();
		assertEquals(1, editor.requestCode);
		assertEquals(picked, editor.intent.getData());
		// The editor's answer is stored as a new media store row; its file path is noted before
		// the result is delivered, so tests can later check that it was removed.
		output = insertPicture(picture);
		edited = new File(RealImagePathUtil.getRealPathFromURI_API11to18(preview, output));
		shadow.receiveResult(editor.intent, Activity.RESULT_OK, new Intent().setData(output));
		return preview;
	}

	Uri insertPicture(Bitmap picture) throws Exception {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "edited.jpg");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
				.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		writeJpeg(picture, RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(uri));
		return uri;
	}

	File savedFile() {
		File[] saved = new File(storage, "selfie camera").listFiles();
		// Null when the folder is missing or empty; only the first file is read, so each test
		// expects at most one saved JPEG at a time.
		return saved == null || saved.length == 0 ? null : saved[0];
	}

	Bitmap saved() {
		return BitmapFactory.decodeFile(savedFile().getPath());
	}

	static Bitmap shown(Preview preview) {
		return ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.cap_image)).getDrawable())
				.getBitmap();
	}

	static void assertReturnedToMainActivity(Preview preview) {
		// The most recent start must be MainActivity, and Preview must be finishing.
		assertEquals(MainActivity.class.getName(),
				shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
		assertTrue(preview.isFinishing());
	}

	static void tap(Preview preview, int button) {
		// Waits three seconds first, since tapsTooSoonAfterShareAreIgnored shows that taps 900 ms
		// after a share do nothing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		preview.findViewById(button).performClick();
	}

	@Test
	public void cameraCaptureIsTurnedCroppedMirroredShownAndSaved() throws Exception {
		Preview preview = camera(1, 0, 1);

		// 640x480 at the screen's width is 320x240, turned 270 degrees, cropped, mirrored.
		Bitmap saved = saved();
		assertEquals(240, saved.getWidth());
		assertEquals(240, saved.getHeight());
		// Turned 270 degrees, the 240x320 picture has green top left and white top right; the
		// centred crop keeps them, and the mirror swaps them.
		assertEquals(WHITE, colourAt(saved, 0.25, 0.25));
		assertEquals(GREEN, colourAt(saved, 0.75, 0.25));
		assertTrue(savedFile().getName().endsWith(".jpg"));
		assertEquals(240, shown(preview).getWidth());
		assertEquals(View.VISIBLE, preview.findViewById(R.id.share_layout).getVisibility());
	}

	@Test
	public void captureIsTurnedByOrientationAndCamera() throws Exception {
		// rotation, cameraId, colour then at the top left, width of the result
		int[][] cases = { { 0, 0, BLUE, 240 }, { 90, 0, WHITE, 320 }, { 180, 0, GREEN, 240 },
				{ 270, 0, RED, 320 } };
		// The cases fit a clockwise turn of rotation plus 90 degrees for cameraId 0: rotation 0
		// brings the blue bottom-left quadrant to the top left and leaves the picture 240x320.
		for (int[] c : cases) {
			camera(0, c[0], c[1]);
			Bitmap saved = saved();
			assertEquals("rotation " + c[0], c[2], colourAt(saved, 0.25, 0.25));
			assertEquals("rotation " + c[0], c[3], saved.getWidth());
			// Removed so that the next case's savedFile() finds the new JPEG.
			savedFile().delete();
		}
	}

	@Test
	public void squareCropIsCentred() throws Exception {
		// Rotation 270 with cameraId 0 turns the picture by 360 degrees, so the 320x240 picture is
		// only cropped.
		camera(1, 270, 0);
		Bitmap saved = saved();
		assertEquals(240, saved.getWidth());
		assertEquals(240, saved.getHeight());
		// The red and green halves meet at x 160 of 320, so at 120 once 40 is cut off each side.
		assertEquals(RED, colourAt(saved, 110 / 240.0, 0.25));
		assertEquals(GREEN, colourAt(saved, 130 / 240.0, 0.25));
	}

	@Test
	public void galleryPictureIsEditedBroughtToScreenWidthShownAndSaved() throws Exception {
		Preview preview = gallery(quadrants(640, 480));
		// 640 wide is brought to the screen's 320 with its aspect ratio kept and is not turned, so
		// red stays top left.
		assertEquals(320, saved().getWidth());
		assertEquals(240, saved().getHeight());
		assertEquals(RED, colourAt(saved(), 0.25, 0.25));
		assertEquals(320, shown(preview).getWidth());
		assertEquals(View.VISIBLE, preview.findViewById(R.id.share_layout).getVisibility());
	}

	@Test
	public void galleryPictureNarrowerThanScreenKeepsItsSize() throws Exception {
		// 200 is under the screen's 320, so nothing is scaled up.
		gallery(quadrants(200, 100));
		assertEquals(200, saved().getWidth());
		assertEquals(100, saved().getHeight());
	}

	@Test
	public void leavingThePickerReturnsToMainActivity() {
		Preview preview = Robolectric.buildActivity(Preview.class).setup().get();
		ShadowActivity shadow = shadowOf(preview);
		// Cancelling the chooser must leave nothing saved and go back.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent,
				Activity.RESULT_CANCELED, null);
		assertReturnedToMainActivity(preview);
		assertNull(savedFile());
	}

	@Test
	public void showAdReturnsToMainActivityWhenTheAdCloses() {
		Preview preview = Robolectric.buildActivity(Preview.class).setup().get();
		// Consumes the chooser started at setup, so the next check sees only what ShowAd starts.
		shadowOf(preview).getNextStartedActivity();
		preview.ShowAd();
		// The return waits for the ad's close, which arrives through the main looper.
		assertNull(shadowOf(preview).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idle();
		assertReturnedToMainActivity(preview);
		// Closing reloads the ad; while one is still showing, none is loaded and it returns at once.
		preview.ShowAd();
		preview.ShowAd();
		assertReturnedToMainActivity(preview);
		// Drains the close posted by the first of the two calls.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void rotateTurnsAndSavesAgainAndRemovesEditorOutput() throws Exception {
		Preview preview = gallery(quadrants(640, 480));
		// A quarter turn clockwise: 320x240 becomes 240x320, and blue from the bottom left comes
		// to the top left.
		tap(preview, R.id.rotate_button);
		assertEquals(240, shown(preview).getWidth());
		assertEquals(240, saved().getWidth());
		assertEquals(BLUE, colourAt(saved(), 0.25, 0.25));
		assertFalse(edited.exists());
		tap(preview, R.id.rotate_button);
		// The second tap turns another 90 degrees, bringing white from the bottom right to the top
		// left.
		assertEquals(WHITE, colourAt(saved(), 0.25, 0.25));
	}

	@Test
	public void shareSendsSavedJpegAndRemovesCapture() throws Exception {
		Preview preview = camera(0, 0, 0);
		tap(preview, R.id.share_button);
		assertFalse(capture.exists());
		Intent chooser = shadowOf(preview).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		// The shared stream is the saved JPEG's file URI, not the capture, which is already gone.
		assertEquals(Uri.fromFile(savedFile()), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void tapsTooSoonAfterShareAreIgnored() throws Exception {
		Preview preview = camera(0, 0, 0);
		tap(preview, R.id.share_button);
		shadowOf(preview).getNextStartedActivity();
		// 900 ms after the share, still inside the window in which taps are dropped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		preview.findViewById(R.id.share_button).performClick();
		preview.findViewById(R.id.delete_button).performClick();
		// Neither tap started anything, and delete did not remove the saved JPEG.
		assertNull(shadowOf(preview).getNextStartedActivity());
		assertTrue(savedFile().exists());
	}

	@Test
	public void deleteRemovesEverythingAndReturns() throws Exception {
		Preview preview = gallery(quadrants(640, 480));
		File saved = savedFile();
		tap(preview, R.id.delete_button);
		assertFalse(saved.exists());
		assertFalse(edited.exists());
		// output is not a document URI, so this falls through to a plain query on it; null means
		// its row is gone.
		assertNull(RealImagePathUtil.getRealPathFromURI_API19(preview, output));
		assertReturnedToMainActivity(preview);
	}

	@Test
	public void backKeepsSavedJpegAndRemovesCapture() throws Exception {
		Preview preview = camera(0, 0, 0);
		preview.onBackPressed();
		assertFalse(capture.exists());
		assertTrue(savedFile().exists());
		assertReturnedToMainActivity(preview);
	}

	@Test
	public void convertToMutableCopiesPixelsAndRecyclesArgument() {
		// copy with false makes the input immutable, so the result's mutability comes from
		// convertToMutable.
		Bitmap picture = quadrants(64, 48).copy(Bitmap.Config.ARGB_8888, false);
		Bitmap copy = Preview.convertToMutable(picture);
		assertTrue(picture.isRecycled());
		assertTrue(copy.isMutable());
		// Green top right and blue bottom left show that the pixels kept their places.
		assertEquals(GREEN, colourAt(copy, 0.75, 0.25));
		assertEquals(BLUE, colourAt(copy, 0.25, 0.75));
	}

	@Test
	public void realPathIsFoundForMediaAndDocumentUris() throws Exception {
		Uri media = insertPicture(quadrants(8, 8));
		String path = RealImagePathUtil.getRealPathFromURI_API11to18(RuntimeEnvironment.getApplication(), media);
		assertTrue(new File(path).exists());

		// DocumentsContract.isDocumentUri accepts only an authority that resolves as a documents
		// provider, so one is registered for the media documents authority.
		ResolveInfo documents = new ResolveInfo();
		documents.providerInfo = new ProviderInfo();
		documents.providerInfo.authority = "com.android.providers.media.documents";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(DocumentsContract.PROVIDER_INTERFACE), documents);
		// The document id "image:<id>" is split at the colon, and the id is looked up by _ID,
		// which must find the same row and path.
		Uri document = DocumentsContract.buildDocumentUri(documents.providerInfo.authority,
				"image:" + media.getLastPathSegment());
		assertEquals(path, RealImagePathUtil.getRealPathFromURI_API19(RuntimeEnvironment.getApplication(), document));
	}

	@Test
	public void resizeImageBringsWidePicturesToWidthOnly() throws Exception {
		File file = new File(storage, "wide.jpg");
		writeJpeg(quadrants(1000, 500), new FileOutputStream(file));
		// Sample size 2 decodes 1000x500 as 500x250, since 1000 / 4 = 250 is under 300; scaling
		// then gives 300 and round(250 * 300 / 500) = 150.
		Bitmap wide = new ResizeImage(RuntimeEnvironment.getApplication()).getBitmap(file.getPath(), 300);
		assertEquals(300, wide.getWidth());
		assertEquals(150, wide.getHeight());
		// 1000 / 2 = 500 is under 1200, so the sample size stays 1 and the 1000 px picture comes
		// back unscaled.
		Bitmap narrow = new ResizeImage(RuntimeEnvironment.getApplication()).getBitmap(file.getPath(), 1200);
		assertEquals(1000, narrow.getWidth());
	}
}
