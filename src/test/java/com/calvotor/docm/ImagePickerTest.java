/*
 * Runs the image picker activities against a fake media store registered under the "media"
 * authority. Media answers only the external images URI, filters on simple "column=?" selections,
 * and keeps every cursor it returns with a notification URI. Because of that, a notifyChange makes
 * the picker's loader requery, and change() can wait for the old cursor to close. The helpers open
 * the picker through DOCMUtil as Unity does, tap albums and images, and read back the image
 * dialog's texts and button. The five images fall into two buckets, with sizes at and just past
 * 1024 on each side.
 */
package com.calvotor.docm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The image picker: OpenFileDialogActivity11 (and the pre-11 OpenFileDialogActivity) on the device's media store. */
@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {
	private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

	/** The device's media store: image rows and the pictures' sizes. */
	public static class Media extends ContentProvider {
		/**
		 * Same order as the arrays built in add; indexOf maps a projection or selection column to
		 * its slot in a row.
		 */
		static final List<String> COLUMNS = Arrays.asList("_id", "bucket_id", "bucket_display_name", "_display_name");
		final List<Object[]> rows = new ArrayList<Object[]>();
		/**
		 * Every cursor query has returned, oldest first. change() uses the last one to tell when
		 * the picker has moved to a new cursor.
		 */
		final List<Cursor> cursors = new ArrayList<Cursor>();

		/** A row, and the picture's size for Robolectric's MediaStore.Images.Media.getBitmap, which reads no bytes. */
		void add(long id, long bucket, String name, int width, int height) {
			// The display name comes from the id, so id 3 becomes "img3.png", which the image
			// dialog shows as its title.
			rows.add(new Object[] { id, bucket, name, "img" + id + ".png" });
			// Size hints are keyed by the image's content URI, which is the URI the picker
			// decodes.
			ShadowBitmapFactory.provideWidthAndHeightHints(ContentUris.withAppendedId(IMAGES, id), width, height);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			if (!IMAGES.equals(uri)) {
				return null;
			}
			// A null projection means all four columns in COLUMNS order.
			String[] columns = projection == null ? COLUMNS.toArray(new String[0]) : projection;
			MatrixCursor cursor = new MatrixCursor(columns);
			// Registering the notification URI lets notifyChange on IMAGES reach whoever observes
			// this cursor.
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			cursors.add(cursor);
			for (Object[] row : rows) {
				// Selections are "column=?" with one argument.
				if (selection == null || row[COLUMNS.indexOf(selection.replace("=?", ""))].toString().equals(args[0])) {
					MatrixCursor.RowBuilder out = cursor.newRow();
					for (String column : columns) {
						// Each row is copied in projection order, not COLUMNS order.
						out.add(row[COLUMNS.indexOf(column)]);
					}
				}
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private Media media;

	@Before
	public void mediaStore() {
		// "media" is the authority of MediaStore URIs, so the app's queries on IMAGES reach this
		// provider.
		media = Robolectric.setupContentProvider(Media.class, "media");
		// Bucket 10, Camera, holds ids 1 and 3; bucket 20, Shots, holds 2, 4 and 5. Only 1024 x
		// 1024 and smaller may be used, so 1025 x 1 and 1 x 1025 cannot.
		media.add(1, 10, "Camera", 2, 3);
		media.add(2, 20, "Shots", 1025, 1);
		media.add(3, 10, "Camera", 1024, 1024);
		media.add(4, 20, "Shots", 1, 1025);
		media.add(5, 20, "Shots", 1, 1);
	}

	/** Unity opens the picker; the started activity runs until its bucket list is shown. */
	private static OpenFileDialogActivity11 open(DOCMPlayerActivity main, ShadowActivity.IntentForResult[] started) throws Exception {
		DOCMUtil.openPluginImagePicker(0);
		started[0] = shadowOf(main).getNextStartedActivityForResult();
		// The picker has to be started for a result with request code 1, which is what main later
		// receives the result under.
		assertEquals(1, started[0].requestCode);
		OpenFileDialogActivity11 picker = Robolectric.buildActivity(OpenFileDialogActivity11.class, started[0].intent).setup().get();
		// The album list is filled off the main thread, so setup alone is not enough; the test
		// waits until the list is attached.
		TestApp.waitFor(() -> picker.albumListView_ != null && picker.albumListView_.getParent() != null);
		return picker;
	}

	private static List<Object> rows(ListView list) {
		List<Object> rows = new ArrayList<Object>();
		for (int i = 0; i < list.getCount(); i++) {
			// Each row is built fresh with a null convertView, and each row is expected to be a
			// TextView.
			rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		}
		return rows;
	}

	private static List<Object> ids(GridView grid) {
		List<Object> ids = new ArrayList<Object>();
		for (int i = 0; i < grid.getCount(); i++) {
			// Grid item ids are the media row ids, so a gallery's ids show which rows it took.
			ids.add(grid.getItemIdAtPosition(i));
		}
		return ids;
	}

	private static void tap(AdapterView<?> view, int position) {
		// The item id is passed along because the picker's listeners may read it; there is no
		// clicked view.
		view.performItemClick(null, position, view.getItemIdAtPosition(position));
		TestApp.idle();
	}

	/** Taps an album and waits for its gallery. */
	private static void album(OpenFileDialogActivity11 picker, int position) throws Exception {
		tap(picker.albumListView_, position);
		TestApp.waitFor(() -> picker.galleryGridView_ != null);
	}

	/** The media store changes; returns once the picker's loader has taken the new rows. */
	private void change() throws Exception {
		// The newest cursor is the one the picker's loader holds. The loader closes it once the
		// requery after notifyChange delivers a new one, so closure marks the swap.
		Cursor last = media.cursors.get(media.cursors.size() - 1);
		TestApp.context().getContentResolver().notifyChange(IMAGES, null);
		TestApp.waitFor(last::isClosed);
	}

	/** Taps an image and checks its dialog: title, texts ("info (w x h)" and any warning), and the 使用 button. */
	private static Button use(GridView grid, int position, String title, String texts, boolean usable) {
		tap(grid, position);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		ViewGroup layout = (ViewGroup) shadowOf(dialog).getView();
		String shown = "";
		for (int i = 0; i < layout.getChildCount(); i++) {
			// Each TextView adds its text followed by "|", so `texts` must end in "|". An image of
			// 2 x 3 with no warning gives the info string, " (2 x 3)" and "|".
			shown += layout.getChildAt(i) instanceof TextView ? ((TextView) layout.getChildAt(i)).getText() + "|" : "";
		}
		assertEquals(TestApp.string("album_image_info") + " " + texts, shown);
		Button use = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		// Usable means the negative button is visible and labelled 使用; an image over the limit
		// fails either part.
		assertEquals(usable, use.getVisibility() == View.VISIBLE && use.getText().equals("使用"));
		return use;
	}

	@Test
	public void pickedImageReachesUnity() throws Exception {
		DOCMPlayerActivity main = TestApp.launch();
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		OpenFileDialogActivity11 picker = open(main, started);
		album(picker, 0);
		// Image 1 is the first in the Camera gallery, at 2 x 3.
		use(picker.galleryGridView_, 0, "img1.png", "(2 x 3)|", true).performClick();
		TestApp.idle();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals(ContentUris.withAppendedId(IMAGES, 1), result.getParcelableExtra("FILE_URL"));

		// The picked URI goes back to main under the original request, and main loads the image
		// and tells Unity "pick".
		shadowOf(main).receiveResult(started[0].intent, Activity.RESULT_OK, result);
		TestApp.waitFor(() -> TestApp.unity().contains("ImagePicker.handle(pick)"));
		assertEquals(2, DOCMUtil.getImageWidth());
		assertEquals(3, DOCMUtil.getImageHeight());
		// 8 row bytes for width 2 means 4 bytes per pixel, and 8 × height 3 gives the 24 raw
		// bytes.
		assertEquals(8, DOCMUtil.getImageRowBytes());
		assertEquals(24, DOCMUtil.getImageRawBytes().length);
		// The raw bytes can be taken once: a second call returns null, and width, height and row
		// bytes are all reset to 0.
		assertNull(DOCMUtil.getImageRawBytes());
		assertEquals(0, DOCMUtil.getImageWidth() + DOCMUtil.getImageHeight() + DOCMUtil.getImageRowBytes());
	}

	@Test
	public void listCountsBucketsStatusReturnsCloseCancels() throws Exception {
		DOCMPlayerActivity main = TestApp.launch();
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		OpenFileDialogActivity11 picker = open(main, started);
		// Each bucket appears once with its image count: 2 in Camera and 3 in Shots.
		assertEquals(Arrays.asList("Camera (2)", "Shots (3)"), rows(picker.albumListView_));
		album(picker, 0);
		assertEquals(Arrays.asList(1L, 3L), ids(picker.galleryGridView_));
		// A media store change adds no second gallery under the status bar, nor one under the list.
		change();
		// The layout keeps exactly two children, the status bar and the one current view, after a
		// requery in either mode.
		assertEquals(2, picker.linearLayout_.getChildCount());
		assertEquals("Camera", picker.title_.getText().toString());
		assertEquals(TestApp.string("album_return"), picker.statusButton_.getText().toString());

		// The status button leaves the gallery, puts the album list back under the layout, and
		// relabels itself.
		picker.statusButton_.performClick();
		TestApp.idle();
		assertNull(picker.galleryGridView_);
		assertSame(picker.linearLayout_, picker.albumListView_.getParent());
		assertEquals(TestApp.string("album_root"), picker.statusButton_.getText().toString());
		change();
		assertEquals(2, picker.linearLayout_.getChildCount());
		album(picker, 1);
		assertEquals(Arrays.asList(2L, 4L, 5L), ids(picker.galleryGridView_));

		picker.cancel_.performClick();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
		shadowOf(main).receiveResult(started[0].intent, Activity.RESULT_CANCELED, shadowOf(picker).getResultIntent());
		// A cancelled pick still reaches Unity, as "handle" with an empty message.
		assertTrue(TestApp.unity().contains("ImagePicker.handle()"));
	}

	@Test
	public void onlyImagesUpTo1024OnBothSidesCanBeUsed() throws Exception {
		OpenFileDialogActivity11 picker = open(TestApp.launch(), new ShadowActivity.IntentForResult[1]);
		album(picker, 0);
		// 1024 on both sides is still usable; 1025 on either side adds the warning text and
		// withdraws the 使用 button.
		use(picker.galleryGridView_, 1, "img3.png", "(1024 x 1024)|", true);
		picker.statusButton_.performClick();
		album(picker, 1);
		String warning = "|" + TestApp.string("album_image_warning") + "|";
		use(picker.galleryGridView_, 0, "img2.png", "(1025 x 1)" + warning, false);
		use(picker.galleryGridView_, 1, "img4.png", "(1 x 1025)" + warning, false);
	}

	@Test
	public void oldDevicePickerShowsTheSameListAndGrid() throws Exception {
		TestApp.launch();
		// The pre-11 picker is built without an intent, and a single idle is enough before its
		// list and grid can be read.
		OpenFileDialogActivity picker = Robolectric.buildActivity(OpenFileDialogActivity.class).setup().get();
		TestApp.idle();
		assertEquals(Arrays.asList("Camera (2)", "Shots (3)"), rows(picker.albumListView_));
		tap(picker.albumListView_, 1);
		assertEquals(Arrays.asList(2L, 4L, 5L), ids(picker.galleryGridView_));
		assertEquals("Shots", picker.title_.getText().toString());
		use(picker.galleryGridView_, 0, "img2.png", "(1025 x 1)|" + TestApp.string("album_image_warning") + "|", false);
		use(picker.galleryGridView_, 2, "img5.png", "(1 x 1)|", true).performClick();
		TestApp.idle();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(ContentUris.withAppendedId(IMAGES, 5), shadowOf(picker).getResultIntent().getParcelableExtra("FILE_URL"));
	}
}
