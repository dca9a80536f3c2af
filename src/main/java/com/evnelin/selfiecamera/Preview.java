/*
 * Shows one image, saves it and lets the user rotate, delete or share it. A camera capture arrives
 * as a file path in the intent extras; ProcessCaptureTask rotates it, may crop it square, mirrors
 * front-camera shots, applies the GPUImage filter held in MainActivity.filter and passes the
 * result to saveImage. With no capture path, the user picks a gallery image, edits it in the Adobe
 * editor, and onActivityResult decodes, shows and saves the edited file. Every save overwrites one
 * JPEG named by the per-instance UUID in the "selfie camera" folder, and saveImage recycles the
 * intermediate bitmap fields so only filteredBitmap stays alive.
 */
package com.evnelin.selfiecamera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.adobe.creativesdk.aviary.AdobeImageIntent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.UUID;

import jp.co.cyberagent.android.gpuimage.GPUImage;

public class Preview extends Activity {
	/**
	 * Shown after a gallery edit and by ShowAd; only ShowAd gives it a close listener.
	 */
	private InterstitialAd interstitial;
	ImageView cap_image;
	ImageButton share_button, delete_button, rotate_button;
	int currentapiVersion;
	Intent intent;
	int count = 0;
	/**
	 * The image on screen: the source for the rotate button and the bitmap handed to saveImage.
	 */
	Bitmap filteredBitmap;
	/**
	 * Picked once per activity instance, so every save, rotate, share and delete works on the same
	 * "<uuid>.jpg" and each save overwrites the last.
	 */
	String file = UUID.randomUUID().toString();
	LinearLayout share_layout;
	/**
	 * The capture pipeline's bitmaps, filled in order by ProcessCaptureTask and freed by
	 * saveImage, the delete button or back.
	 */
	Bitmap cap_bmp = null;
	Bitmap rotated_btmp = null;
	Bitmap finalBmp = null;
	Bitmap mutable = null;
	Bitmap flipped = null;
	private InterstitialAd shareInterstitial;
	DisplayMetrics displaymetrics;
	/**
	 * flag 1 asks for a centred square crop and 0 for the full frame; rotation is in degrees;
	 * cameraId 1 is rotated 270 and mirrored.
	 */
	int flag = 0, rotation = 0, cameraId = 0;
	private static final int ACTION_REQUEST_CREATIVESDK = 1;
	private static final int ACTION_REQUEST_GALLERY = 99;
	String file_camera = null, editedImagePath = null;

	/**
	 * Returns a mutable copy by copying the pixels into a memory-mapped temp file, recycling the
	 * input and then loading the pixels into a new bitmap of the same size and config. The caller
	 * must not use the argument afterwards, because it has been recycled.
	 */
	public static Bitmap convertToMutable(Bitmap imgIn) {
		File file = null;
		RandomAccessFile randomAccessFile = null;
		try {
			// this is the file going to use temporally to save the bytes.
			// This file will not be a image, it will store the raw image data.

			file = new File(Environment.getExternalStorageDirectory()
					+ File.separator + "temp.tmp");
			// Open an RandomAccessFile
			// Make sure you have added uses-permission
			// android:name="android.permission.WRITE_EXTERNAL_STORAGE"
			// into AndroidManifest.xml file
			randomAccessFile = new RandomAccessFile(file, "rw");

			// get the width and height of the source bitmap.
			int width = imgIn.getWidth();
			int height = imgIn.getHeight();
			Bitmap.Config type = imgIn.getConfig();

			// Copy the byte to the file
			FileChannel channel = randomAccessFile.getChannel();
			// The mapping must hold every pixel row; for example, ARGB_8888 at 1080 wide gives
			// 4320 bytes per row, so 1920 rows need 8,294,400 bytes.
			MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0,
					imgIn.getRowBytes() * height);
			imgIn.copyPixelsToBuffer(map);

			// recycle the source bitmap, this will be no longer used.
			imgIn.recycle();
			System.gc();
			// Create a new bitmap to load the bitmap again.
			// Make sure the dimension (width and height) is correct.
			imgIn = Bitmap.createBitmap(width, height, type);
			// copyPixelsToBuffer left the position at the end, so without this rewind
			// copyPixelsFromBuffer would find no data to read.
			map.position(0);
			// load it back from temporary
			imgIn.copyPixelsFromBuffer(map);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// close the temporary file and channel, then delete that also, on failure too
			if (randomAccessFile != null) {
				try {
					randomAccessFile.close();
				} catch (IOException e) {
				}
				// Runs only when the file was opened, and it removes the temp file whether or not
				// the copy succeeded.
				file.delete();
			}
		}

		return imgIn;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview);
		displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// Also passed the screen width when decoding the capture below.
		ResizeImage resizeImage = new ResizeImage(getApplicationContext());

		shareInterstitial = new InterstitialAd(Preview.this);
		shareInterstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		// Reloads after each close so that an ad can be ready for the next share.
		shareInterstitial.setAdListener(new AdListener() {

			@Override
			public void onAdClosed() {

				requestNewShareInterstitial();
			}
		});
		requestNewShareInterstitial();

		interstitial = new InterstitialAd(Preview.this);
		interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		requestNewInterstitial();

		cap_image = findViewById(R.id.cap_image);

		share_button = findViewById(R.id.share_button);
		delete_button = findViewById(R.id.delete_button);
		rotate_button = findViewById(R.id.rotate_button);
		share_layout = findViewById(R.id.share_layout);

		intent = getIntent();
		// Extras default to 0 and the fields already start at 0, so only nonzero values change
		// them.
		if (intent.getIntExtra("flag", 0) != 0) {
			flag = intent.getIntExtra("flag", 0);
		}
		if (intent.getIntExtra("rotation", 0) != 0) {
			rotation = intent.getIntExtra("rotation", 0);
		}
		if (intent.getIntExtra("cameraId", 0) != 0) {

			cameraId = intent.getIntExtra("cameraId", 0);
		}

		if (intent.getStringExtra("file_cap") != null) {
			file_camera = intent.getStringExtra("file_cap");
		}

		// Chooses the path: a capture file starts the background pipeline, and anything else opens
		// the gallery picker.
		if (file_camera != null) {
			share_layout.setVisibility(View.VISIBLE);
			cap_bmp = resizeImage.getBitmap(file_camera,
					displaymetrics.widthPixels);
			// Must run after cap_bmp is set, because doInBackground rotates it.
			new ProcessCaptureTask().execute();
		} else {
			pickFromGallery();
		}

		rotate_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				rotate_button.setImageResource(R.drawable.rotate_active);
				delete_button.setImageResource(R.drawable.delete);
				share_button.setImageResource(R.drawable.share);
				count = 1;

				// Each press turns the shown image 90 degrees clockwise and saves it again, so
				// four presses bring it back upright.
				filteredBitmap = rotateImage(filteredBitmap, 90);
				cap_image.setImageBitmap(filteredBitmap);

				// Overwrites the same UUID file, so the saved copy always matches the screen.
				saveImage(filteredBitmap);

				// Removes the editor's output after a rotate, so the UUID JPEG is the only copy
				// left.
				if (editedImagePath != null) {
					File dir = new File(editedImagePath);
					DeleteRecursive(dir);

				}

			}
		});

		delete_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The button stays disabled unless the press comes within 1000 ms of the last
				// accepted delete or share press; there it is re-enabled and ignored, and any
				// other press leaves the activity.
				delete_button.setEnabled(false);
				rotate_button.setImageResource(R.drawable.rotate);
				share_button.setImageResource(R.drawable.share);
				delete_button.setImageResource(R.drawable.delete_active);

				// mLastClickTime is a member of the containing class

				if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
					delete_button.setEnabled(true);
				} else {
					mLastClickTime = SystemClock.elapsedRealtime();

					// Removes the capture file, the editor output, the saved JPEG and the cache
					// folder, and drops each from the media store through DeleteRecursive.
					if (file_camera != null) {
						File dir1 = new File(file_camera);
						DeleteRecursive(dir1);
					}
					if (editedImagePath != null) {
						File dir = new File(editedImagePath);
						DeleteRecursive(dir);

					}

					String savepath = Environment.getExternalStorageDirectory()
							+ File.separator + "selfie camera" + File.separator
							+ file + ".jpg";

					File f = new File(savepath);

					DeleteRecursive(f);

					File cache = new File(
							"/data/data/com.newapp.selfie_expert/cache/");

					DeleteRecursive(cache);

					if (cap_bmp != null && !cap_bmp.isRecycled()) {
						cap_bmp.recycle();
						cap_bmp = null;
					}
					if (rotated_btmp != null && !rotated_btmp.isRecycled()) {
						rotated_btmp.recycle();
						rotated_btmp = null;
					}

					if (flipped != null && !flipped.isRecycled()) {
						flipped.recycle();
						flipped = null;
					}
					if (mutable != null && !mutable.isRecycled()) {
						mutable.recycle();
						mutable = null;
					}
					if (finalBmp != null && !finalBmp.isRecycled()) {
						finalBmp.recycle();
						finalBmp = null;
					}

					// Returns to MainActivity; finish() takes this preview off the back stack.
					Intent i = new Intent(Preview.this, MainActivity.class);
					startActivity(i);
					finish();

				}

			}
		});

		share_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				rotate_button.setImageResource(R.drawable.rotate);
				share_button.setImageResource(R.drawable.share_active);
				delete_button.setImageResource(R.drawable.delete);

				 // This cleanup runs on every press, before the debounce check, so the saved UUID
				 // JPEG is the only file left to share.
				 File cache = new File("/data/data/com.samplevendor.selfie_camera/cache/");
				  DeleteRecursive(cache);
				 
					if (file_camera != null) {
						File dir = new File(file_camera);
						DeleteRecursive(dir);
					}
					if (editedImagePath != null) {
						File dir = new File(editedImagePath);
						DeleteRecursive(dir);

					}
					
				// Presses within 2000 ms of the last accepted press do nothing.
				if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
				} else {
					mLastClickTime = SystemClock.elapsedRealtime();

					shareSavedImage();

				}

			}

			// Sends the JPEG through a chooser as an image/jpeg ACTION_SEND, with the subject and
			// sms_body extras set to the same text.
			private void shareImage(Uri uri) {
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.putExtra("sms_body", "Selfie Expert");
				intent.setType("image/jpeg");
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						"Selfie Expert");
				intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);

				Preview.this.startActivity(Intent.createChooser(intent,
						"Share image by..."));
				System.gc();

			}
			// Shares only if the saved JPEG exists; the share ad opens after the chooser starts,
			// if one has loaded.
			private void shareSavedImage() {

				String sharepath = Environment.getExternalStorageDirectory()
						+ File.separator + "selfie camera" + File.separator
						+ file + ".jpg";

				final File f = new File(sharepath);

				if (f.exists()) {
					Uri share_imageuri = Uri.fromFile(f);
					shareImage(share_imageuri);

					if (shareInterstitial.isLoaded()) {
						shareInterstitial.show();
					}

				}
			}
		});
	}

	/**
	 * Does the same cleanup as the delete button, except that it keeps the saved UUID JPEG, and
	 * then goes back to MainActivity.
	 */
	@Override
	public void onBackPressed() {
		
		 File cache = new File("/data/data/com.samplevendor.selfie_camera/cache/");
		  DeleteRecursive(cache);
		 
			if (editedImagePath != null) {
				File dir = new File(editedImagePath);
				DeleteRecursive(dir);

			}

		if (file_camera != null) {
			File dir = new File(file_camera);
			DeleteRecursive(dir);
		}
		if (cap_bmp != null && !cap_bmp.isRecycled()) {
			cap_bmp.recycle();
			cap_bmp = null;
		}
		if (rotated_btmp != null && !rotated_btmp.isRecycled()) {
			rotated_btmp.recycle();
			rotated_btmp = null;
		}

		if (flipped != null && !flipped.isRecycled()) {
			flipped.recycle();
			flipped = null;
		}
		if (mutable != null && !mutable.isRecycled()) {
			mutable.recycle();
			mutable = null;
		}
		if (finalBmp != null && !finalBmp.isRecycled()) {
			finalBmp.recycle();
			finalBmp = null;
		}

		// The explicit start and finish still run after the default back handling, so the user
		// always lands on MainActivity.
		super.onBackPressed();

		Intent i = new Intent(Preview.this, MainActivity.class);
		startActivity(i);
		finish();

	}

	private void requestNewShareInterstitial() {

		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID").build();

		shareInterstitial.loadAd(adRequest);
	}

	/**
	 * One timestamp shared by the delete and share debounces; at 0 the first press passes once the
	 * device has been up longer than the window.
	 */
	private long mLastClickTime = 0;

	private void requestNewInterstitial() {

		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID").build();

		interstitial.loadAd(adRequest);
	}
	/**
	 * Either way the activity is left: right away if no ad is ready, or when the ad closes, after
	 * a new ad is requested.
	 */
	public void ShowAd() {

		if (interstitial.isLoaded()) {
			interstitial.show();
			interstitial.setAdListener(new AdListener() {

				@Override
				public void onAdClosed() {

					requestNewInterstitial();

					Intent i = new Intent(Preview.this, MainActivity.class);
					startActivity(i);
					finish();

				}
			});

		} else {

			Intent i = new Intent(Preview.this, MainActivity.class);
			startActivity(i);
			finish();
		}

	}

	/**
	 * Deletes depth-first: each child is removed and then dropped from the media store, then the
	 * path itself, and finally a rescan is asked for so the gallery drops it. It also stores
	 * SDK_INT, which deleteFromGallery needs, so that method depends on being called from here.
	 */
	void DeleteRecursive(File fileOrDirectory) {

		currentapiVersion = android.os.Build.VERSION.SDK_INT;

		// A missing path is not a directory, so only the delete and the media-store steps below
		// run.
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				DeleteRecursive(child);

				deleteFromGallery(child.getPath());
			}
		}
		fileOrDirectory.delete();
		deleteFromGallery(fileOrDirectory.getPath());

		MediaScannerConnection.scanFile(getApplicationContext(),
				new String[] { fileOrDirectory.getPath() }, null,
				new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, Uri uri) {

					}
				});
	}

	/**
	 * Finds an image row whose DATA column equals the path and deletes it by ID, so the provider
	 * removes the file with the row. If no row matches, the file is deleted directly and ScanFile
	 * refreshes the gallery with the stored API level.
	 */
	private void deleteFromGallery(String filePath) {

		String[] projection = new String[] { MediaStore.Images.Media._ID };
		String selection = MediaStore.Images.Media.DATA + " = ?";

		String[] selectionArgs = new String[] { filePath };

		Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

		ContentResolver contentResolver = getContentResolver();

		Cursor c = contentResolver
				.query(queryUri, projection, selection, selectionArgs, null);
		// Only the first matching row is deleted.
		if (c.moveToFirst()) {
			// We found the ID. Deleting the item via the content provider will
			// also remove the file
			long id = c
					.getLong(c
							.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
			Uri deleteUri = ContentUris.withAppendedId(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
			contentResolver.delete(deleteUri, null, null);

		} else {
			// File not found in media store DB
			new File(filePath).delete();
			ScanFile scanFile = new ScanFile();
			scanFile.refreshGallery(getApplicationContext(), filePath,
					currentapiVersion);
		}
		c.close();
	}

	/**
	 * onPreExecute shows a dialog that can't be cancelled, doInBackground builds the transformed
	 * bitmap off the UI thread, and onPostExecute filters, shows and saves it on the UI thread.
	 */
	private class ProcessCaptureTask extends AsyncTask<Void, Void, Bitmap> {

		ProgressDialog dialog;

		@Override
		protected Bitmap doInBackground(Void... params) {

			// rotate the capture according to the device orientation and camera
			if (rotation <= 315 && rotation > 45) {
				// Rotations in (45,135] map to 180, (135,225] to 270 and (225,315] to 0. Values
				// near 0/360 fall to the camera branch: cameraId 1 gives 270, anything else 90.
				if (rotation > 45 && rotation <= 135) {
					rotated_btmp = rotateImage(cap_bmp, 180);
				} else if (rotation > 135 && rotation <= 225) {
					rotated_btmp = rotateImage(cap_bmp, 270);
				} else if (rotation > 225 && rotation <= 315) {
					rotated_btmp = rotateImage(cap_bmp, 0);
				}
			} else if (cameraId == 1) {
				// Front camera (cameraId 1) near 0 or 360 degrees.
				rotated_btmp = rotateImage(cap_bmp, 270);
			} else {
				rotated_btmp = rotateImage(cap_bmp, 90);
			}

			// The bitmap is drawn without density scaling.
			rotated_btmp.setDensity(Bitmap.DENSITY_NONE);

			// Centred square crop on the shorter side. For 1080x1920, y = (1920-1080)/2 = 420 and
			// the height is 1920-840 = 1080, which gives 1080x1080 from row 420; 1920x1080 gives x
			// = 420 in the same way.
			if (flag == 1 ){

				if (rotated_btmp.getWidth() > rotated_btmp.getHeight()) {

					finalBmp = Bitmap
							.createBitmap(
									rotated_btmp,
									(rotated_btmp.getWidth() - rotated_btmp
											.getHeight()) / 2,
									0,
									rotated_btmp.getWidth()
											- (rotated_btmp.getWidth() - rotated_btmp
													.getHeight()),
									rotated_btmp.getHeight());
				} else {
					finalBmp = Bitmap
							.createBitmap(
									rotated_btmp,
									0,
									(rotated_btmp.getHeight() - rotated_btmp
											.getWidth()) / 2,
									rotated_btmp.getWidth(),
									rotated_btmp.getHeight()
											- (rotated_btmp.getHeight() - rotated_btmp
													.getWidth()));
				}
			} else if (flag == 0) {

				// Full-size copy with no crop.
				finalBmp = Bitmap.createBitmap(rotated_btmp, 0, 0,
						rotated_btmp.getWidth(), rotated_btmp.getHeight());
			}

			// Front-camera shots are mirrored. With no_flip, flip returns finalBmp itself, so
			// convertToMutable recycles finalBmp too; the isRecycled checks in saveImage allow for
			// that.
			if (cameraId == 1) {
				flipped = flip(finalBmp, Direction.HORIZONTAL);
			} else {
				flipped = flip(finalBmp, Direction.no_flip);
			}
			// convertToMutable recycles flipped, so only the returned copy holds the pixels.
			mutable = convertToMutable(flipped);

			return mutable;
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			dialog = new ProgressDialog(Preview.this);
			dialog.setMessage("Please wait..");
			dialog.setCanceledOnTouchOutside(false);
			dialog.setIndeterminate(false);
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected void onPostExecute(Bitmap result) {

			GPUImage gpuImage = new GPUImage(Preview.this);
			gpuImage.setImage(result);
			// Uses the filter currently held in MainActivity.filter.
			gpuImage.setFilter(MainActivity.filter);

			filteredBitmap = gpuImage.getBitmapWithFilterApplied();

			cap_image.setImageBitmap(filteredBitmap);

			// saveImage then recycles mutable and the other intermediates, so they must not be
			// used after this call.
			saveImage(filteredBitmap);

			if (null != dialog && dialog.isShowing()) {
				dialog.dismiss();
			}

		}

	}

	/**
	 * Returns a new filtered bitmap and leaves the source alone; 90 or 270 swaps the sides, so
	 * 1920x1080 becomes 1080x1920.
	 */
	public Bitmap rotateImage(Bitmap src, float degree) {
		// create new matrix object
		Matrix matrix = new Matrix();
		// setup rotation degree
		matrix.postRotate(degree);
		// return new bitmap rotated using matrix
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(),
				matrix, true);
	}

	/**
	 * Writes a quality-100 JPEG to the per-instance name, overwriting any earlier save. It then
	 * recycles every intermediate bitmap, so call it only after the last use of those.
	 * filteredBitmap is left alive because it stays on screen and is rotated later.
	 */
	private void saveImage(Bitmap image) {

		String extStorageDirectory = Environment.getExternalStorageDirectory()
				+ File.separator + "selfie camera" + File.separator;

		File folder = new File(extStorageDirectory);
		// Creates the folder when it is missing; nothing happens when it already exists.
		folder.mkdirs();

		FileOutputStream fileOutputStream = null;

		try {

			String tempimagepath = extStorageDirectory + file + ".jpg";
			final File myfile = new File(tempimagepath);
			fileOutputStream = new FileOutputStream(myfile);
			BufferedOutputStream bos = new BufferedOutputStream(
					fileOutputStream);
			try {
				Log.i("save bitmap.......", "is....: " + image.getWidth() + "x"
						+ image.getHeight());
				// Quality 100; the flush and the close in finally push the buffered bytes to the
				// file.
				image.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				bos.flush();
			} catch (NullPointerException e) {
			} finally {
				bos.close();
			}

			// scan image
			MediaScannerConnection.scanFile(Preview.this, new String[] { myfile
					.toString() }, null,
					new MediaScannerConnection.OnScanCompletedListener() {

						@Override
						public void onScanCompleted(String path, Uri uri) {

						}
					});

		} catch (IOException e) {
			// On a write failure the user sees a toast, and the recycling below still runs.
			Toast.makeText(Preview.this, "Could not save the picture", Toast.LENGTH_SHORT).show();
		}

		if (cap_bmp != null && !cap_bmp.isRecycled()) {
			cap_bmp.recycle();
			cap_bmp = null;
		}
		if (rotated_btmp != null && !rotated_btmp.isRecycled()) {
			rotated_btmp.recycle();
			rotated_btmp = null;
		}

		if (flipped != null && !flipped.isRecycled()) {
			flipped.recycle();
			flipped = null;
		}
		if (mutable != null && !mutable.isRecycled()) {
			mutable.recycle();
			mutable = null;
		}
		if (finalBmp != null && !finalBmp.isRecycled()) {
			finalBmp.recycle();
			finalBmp = null;
		}

	}

	/**
	 * no_flip makes flip return its input unchanged.
	 */
	public enum Direction {
		no_flip, HORIZONTAL,
	}

	/**
	 * preScale(-1, 1) mirrors across the vertical axis; with no_flip the same bitmap object comes
	 * back and nothing is copied.
	 */
	public Bitmap flip(Bitmap src, Direction type) {
		// create new matrix for transformation
		Matrix matrix = new Matrix();
		if (type != Direction.no_flip) {
			if (type == Direction.HORIZONTAL) {
				matrix.preScale(-1, 1);
			}
			// create new bitmap from the original using the matrix to modify it
			return Bitmap.createBitmap(src, 0, 0, src.getWidth(),
					src.getHeight(), matrix, true);
		}
		return src;
	}

	/**
	 * Opens a chooser over local images in external storage, and its result comes back as
	 * ACTION_REQUEST_GALLERY.
	 */
	private void pickFromGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		}
		startActivityForResult(
				Intent.createChooser(intent, "Select Picture"),
				ACTION_REQUEST_GALLERY);
	}

	/**
	 * Chains the steps: a gallery pick starts the editor, the editor's result is decoded, shown
	 * and saved, and request code 3 goes through ShowAd whether it succeeded or was cancelled.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {

			if (requestCode == 3) {
				ShowAd();
			}

			if (requestCode == ACTION_REQUEST_GALLERY) {
				
				Uri imageUri = data.getData();

				Intent imageEditorIntent = new AdobeImageIntent.Builder(this)
						.setData(imageUri).build();
				startActivityForResult(imageEditorIntent,
						ACTION_REQUEST_CREATIVESDK);

			} else if (requestCode == ACTION_REQUEST_CREATIVESDK) {

				Uri imageCreativeUri = data.getData();

				// Below API 19 the path comes from RealImagePathUtil's API 11-18 helper, and
				// otherwise from its API 19 helper.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

					editedImagePath = RealImagePathUtil
							.getRealPathFromURI_API11to18(Preview.this,
									imageCreativeUri);

				} else {
					editedImagePath = RealImagePathUtil.getRealPathFromURI_API19(
							this, imageCreativeUri);

				}

				// If the path can't be resolved, nothing is shown or saved.
				if (editedImagePath != null) {

					BitmapFactory.Options options = new BitmapFactory.Options();
					// Decodes at full resolution in ARGB_8888.
					options.inSampleSize = 1;
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					options.inPurgeable = true;
					options.inInputShareable = true;
					filteredBitmap = BitmapFactory.decodeFile(editedImagePath,
							options);

					// Images wider than the screen are decoded again by ResizeImage with the
					// screen width; for example, a 3000 px wide edit on a 1080 px wide screen.
					if (filteredBitmap.getWidth() > displaymetrics.widthPixels) {
						ResizeImage resizeImage = new ResizeImage(
								getApplicationContext());
						filteredBitmap = resizeImage.getBitmap(editedImagePath,
								displaymetrics.widthPixels);

						share_layout.setVisibility(View.VISIBLE);
						cap_image.setImageBitmap(filteredBitmap);
						saveImage(filteredBitmap);
						if (interstitial.isLoaded()) {
							interstitial.show();
						}
					} else {

						share_layout.setVisibility(View.VISIBLE);
						cap_image.setImageBitmap(filteredBitmap);
						saveImage(filteredBitmap);
						if (interstitial.isLoaded()) {
							interstitial.show();
						}

					}

				}

			}
		}
		// Any other cancellation, including the picker or the editor, goes back to MainActivity.
		if (resultCode == Activity.RESULT_CANCELED) {

			if (requestCode == 3) {
				ShowAd();
			} else {
				Intent i = new Intent(Preview.this, MainActivity.class);
				startActivity(i);
				finish();
			}
		}
	}
}
