package com.mp.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone's photo album for the tests: JPEG files on the external storage, listed by the system
 * media store (a ContentProvider of authority "media" answering the images query as MediaStore's
 * does) and opened through the ContentResolver by the URI a gallery hands back.
 */
public final class Album {
	private Album() {
	}

	private static final List<Object[]> rows = new ArrayList<Object[]>();
	/** The application (one per test) whose media store holds the rows. */
	private static Object app;

	/** Writes a 640×480 photo of one colour into the album folder "Camera" and lists it; returns its path. */
	public static String photo(String name, int color) {
		Bitmap bm = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		return add(name, bm, null);
	}

	/** Lists a file of the album that holds no picture (a broken download); returns its path. */
	public static String broken(String name) {
		return add(name, null, "not a picture".getBytes());
	}

	private static String add(String name, Bitmap bm, byte[] bytes) {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		dir.mkdirs();
		File file = new File(dir, name + ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			if (bm != null) {
				bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} else {
				out.write(bytes);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		if (app != RuntimeEnvironment.getApplication()) {
			app = RuntimeEnvironment.getApplication();
			rows.clear();
			Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
		}
		long id = rows.size() + 1;
		rows.add(new Object[] { id, "1", "Camera", file.getPath() });
		Uri uri = uri(file.getPath());
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
			try {
				return new FileInputStream(file);
			} catch (FileNotFoundException e) {
				throw new UncheckedIOException(e);
			}
		});
		return file.getPath();
	}

	/** The content URI a gallery hands back for a photo of the album. */
	public static Uri uri(String path) {
		for (Object[] row : rows) {
			if (row[3].equals(path)) {
				return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, (Long) row[0]);
			}
		}
		throw new IllegalArgumentException(path);
	}

	/** The media store: the images query, with the columns asked for. */
	public static final class MediaProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			String[] all = { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA };
			String[] columns = projection == null ? all : projection;
			MatrixCursor c = new MatrixCursor(columns);
			for (Object[] row : rows) {
				Object[] values = new Object[columns.length];
				for (int i = 0; i < columns.length; i++) {
					for (int j = 0; j < all.length; j++) {
						if (all[j].equals(columns[i])) {
							values[i] = row[j];
						}
					}
				}
				c.addRow(values);
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			throw new UnsupportedOperationException();
		}
	}
}
