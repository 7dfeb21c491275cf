/*
 * Answers the media authority in tests from an in-memory list of image rows. insert numbers each
 * row and fills in a file path, and query, openFile, update and delete all pick their rows through
 * rowsOf, by the id at the end of the URI. A URI whose last segment is not all digits, such as a
 * collection URI, matches every row, and any path containing "thumbnails" queries as empty.
 */
package com.ralleno.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store ("media"): image rows and their files. Thumbnails are not kept, so
 * their query answers no rows.
 */
public class DeviceMediaStore extends ContentProvider {
	private final List<ContentValues> rows = new ArrayList<>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		// Ids run from 1 in insert order, and the returned URI carries the same number, so a later
		// call on that URI finds this row.
		row.put(MediaStore.Images.Media._ID, rows.size() + 1);
		// A DATA key that is present, even holding null, is kept as it is, so a row can be made
		// with no file path.
		if (!row.containsKey(MediaStore.Images.Media.DATA)) {
			row.put(MediaStore.Images.Media.DATA, new File(getContext().getExternalCacheDir(), "media" + (rows.size() + 1) + ".jpg").getPath());
		}
		rows.add(row);
		return ContentUris.withAppendedId(uri, rows.size());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// The cursor has exactly the asked columns, each taken from the row by name, with absent
		// ones null; selection, arguments and order are ignored.
		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues row : uri.getPath().contains("thumbnails") ? new ArrayList<ContentValues>() : rowsOf(uri)) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				values[i] = row.get(projection[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Opens the file of the first matching row; with no matching row, get(0) throws
		// IndexOutOfBoundsException.
		return ParcelFileDescriptor.open(new File(rowsOf(uri).get(0).getAsString(MediaStore.Images.Media.DATA)),
				ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		for (ContentValues row : rowsOf(uri)) {
			row.putAll(values);
		}
		return rowsOf(uri).size();
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		List<ContentValues> gone = rowsOf(uri);
		rows.removeAll(gone);
		return gone.size();
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	private List<ContentValues> rowsOf(Uri uri) {
		List<ContentValues> found = new ArrayList<>();
		for (ContentValues row : rows) {
			// Example: ".../media/2" gives only the row whose _ID is 2, while ".../media" gives
			// all rows.
			if (!uri.getLastPathSegment().matches("\\d+") || row.getAsString(MediaStore.Images.Media._ID).equals(uri.getLastPathSegment())) {
				found.add(row);
			}
		}
		return found;
	}
}
