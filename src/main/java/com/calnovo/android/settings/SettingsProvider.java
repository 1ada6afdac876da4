/*
 * Serves five configuration strings, one per path under a single authority, as one-row, one-column
 * cursors. onCreate reads a debug flag from resources and opens a private preferences file. query
 * then picks the value either from that file (debug) or from a string resource (otherwise). update
 * writes into the same file only in debug mode, reading the ContentValues key that matches the
 * column name query returns, so a write followed by a query round-trips. insert and delete change
 * nothing.
 */
package com.calnovo.android.settings;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import javax.crypto.Cipher;

public class SettingsProvider extends ContentProvider {
	/**
	 * Set in onCreate and static, so it is shared by every instance and stays false until onCreate
	 * has run; it decides whether values come from preferences or resources and whether update
	 * writes at all.
	 */
	private static boolean isDebug; 
	
	/**
	 * Codes returned by uriMatcher.match; each must differ from the others and from NO_MATCH (-1),
	 * or the switches below would route paths wrongly.
	 */
	private static final int URI_DOWNLOADED_SERVICE_NAME = 1;
	private static final int URI_PRELOADED_SERVICE_NAME = 2;
	private static final int URI_BASE_URL = 3;
	private static final int URI_LIBRARY_LAYOUT = 4;
	private static final int URI_IGNORE_MINIMUM_REQUIREMENTS = 5;
	
	private static Uri authorityUri;
	private static Uri downloadedServiceUri;
	private static Uri preloadedServiceUri;
	private static Uri baseUrlUri;
	private static Uri libraryLayoutUri;
	private static Uri ignoreMinimumRequirementsUri;
	
	/**
	 * NO_MATCH is the result match() returns for unregistered paths, which sends them to the
	 * default branches that throw.
	 */
	private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		// Paths are matched exactly with no wildcard, so a URI such as .../BaseUrl/extra gets
		// NO_MATCH.
		uriMatcher.addURI("com.calnovo.android.settings.provider", "DownloadedService", URI_DOWNLOADED_SERVICE_NAME);
		uriMatcher.addURI("com.calnovo.android.settings.provider", "PreloadedService", URI_PRELOADED_SERVICE_NAME);
		uriMatcher.addURI("com.calnovo.android.settings.provider", "BaseUrl", URI_BASE_URL);
		uriMatcher.addURI("com.calnovo.android.settings.provider", "LibLayout", URI_LIBRARY_LAYOUT);
		uriMatcher.addURI("com.calnovo.android.settings.provider", "IgnoreMinReqs", URI_IGNORE_MINIMUM_REQUIREMENTS);

		// Built from the same authority and path strings as the matcher registrations; changing
		// one set without the other makes these URIs stop matching.
		authorityUri = Uri.parse("content://com.calnovo.android.settings.provider");
		downloadedServiceUri = Uri.withAppendedPath(authorityUri, "DownloadedService");
		preloadedServiceUri = Uri.withAppendedPath(authorityUri, "PreloadedService");
		baseUrlUri = Uri.withAppendedPath(authorityUri, "BaseUrl");
		libraryLayoutUri = Uri.withAppendedPath(authorityUri, "LibLayout");
		ignoreMinimumRequirementsUri = Uri.withAppendedPath(authorityUri, "IgnoreMinReqs");
	}
	
	private Cipher cipher = null;
	private SharedPreferences preferences;
		
	@Override
	public boolean onCreate() {
		isDebug = getContext().getResources().getBoolean(R.bool.app_debug);
		// Holds the debug overrides: update writes this file and query reads it, using the same
		// keys.
		preferences  = getContext().getSharedPreferences("DebugFile", Context.MODE_PRIVATE);
		return true;
	}

	// Adds a single-column row; the literal "null" and empty strings are stored as null.
	private static void addValueRow(String value, MatrixCursor cursor) {
		// Example: "null" gives null, "" gives null and "abc" gives "abc"; the cursor always gets
		// exactly one row, so callers check the value, not the row count.
		if ("null".equals(value)) {
			value = null;
		}
		cursor.addRow(new Object[] { (value != null && value.length() > 0) ? value : null });
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String value = null;
		String column;
		MatrixCursor matrixCursor;
		
		Log.i("Settings Provider", "SettingProvider being queried: " + uri.toString());
		
		switch (uriMatcher.match(uri)) {
		case URI_DOWNLOADED_SERVICE_NAME:
			column = "DownloadedServiceName";
			
			// Projection, selection and sortOrder are ignored. In debug a key never written yields
			// the default "", which addValueRow turns into null.
			value = isDebug ? preferences.getString("downloaded.app.service.name", "") : getContext().getResources().getString(R.string.downloaded_app_service_name);
			// The capacity of 1 matches the single row addValueRow adds.
			matrixCursor = new MatrixCursor(new String[] { column }, 1);
			
			addValueRow(value, matrixCursor);
			return matrixCursor;
			
		case URI_PRELOADED_SERVICE_NAME:			
			column = "PreloadedServiceName";
			
			value = isDebug ? preferences.getString("preloaded.app.service.name", "") : getContext().getResources().getString(R.string.preloaded_app_service_name);
			matrixCursor = new MatrixCursor(new String[] { column}, 1);
			
			addValueRow(value, matrixCursor);			
			return matrixCursor;
			
		case URI_BASE_URL:
			column = "BaseURL";
			
			value = isDebug ? preferences.getString("base.url", "") : getContext().getResources().getString(R.string.base_url);
			matrixCursor = new MatrixCursor(new String[] { column }, 1);
			
			addValueRow(value, matrixCursor);
			return matrixCursor;
			
		case URI_LIBRARY_LAYOUT:
			column = "LibraryLayout";
			
			value = isDebug ? preferences.getString("library.layout", "") : getContext().getResources().getString(R.string.library_layout);
			matrixCursor = new MatrixCursor(new String[] { column }, 1);
			
			addValueRow(value, matrixCursor);
			return matrixCursor;
			
		case URI_IGNORE_MINIMUM_REQUIREMENTS:
			column = "IgnoreMinimumRequirements";
			
			value = isDebug ? preferences.getString("ignore.minimum.requirements", "") : getContext().getResources().getString(R.string.ignore_minimum_requirements);
			matrixCursor = new MatrixCursor(new String[] { column }, 1);
			
			addValueRow(value, matrixCursor);
			return matrixCursor;
			
		default:
			throw new IllegalArgumentException("Uri IllegalArgument:" + uri);
		}		
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		boolean updated = false;

		// Outside debug the switch is skipped, so even an unknown URI returns 0 instead of
		// throwing.
		if (isDebug) {
			SharedPreferences.Editor editor = preferences.edit();
			
			switch (uriMatcher.match(uri)) {
			case URI_DOWNLOADED_SERVICE_NAME:	
				// If values lacks the column key, getAsString yields null, and putString with null
				// removes the preference, so a later debug query returns null.
				editor.putString("downloaded.app.service.name", 
						 values.getAsString("DownloadedServiceName"));
				// commit writes synchronously and returns whether the write succeeded, which
				// becomes the row count of 1 or 0.
				updated = editor.commit();
				break;
				
			case URI_PRELOADED_SERVICE_NAME:
				editor.putString("preloaded.app.service.name", 
						 values.getAsString("PreloadedServiceName"));
				updated = editor.commit();
				break;
				
			case URI_BASE_URL:
				editor.putString("base.url",
						 values.getAsString("BaseURL"));			
				updated = editor.commit();
				break;
				
			case URI_LIBRARY_LAYOUT:
				editor.putString("library.layout", 
								 values.getAsString("LibraryLayout"));
				updated = editor.commit();
				break;
				
			case URI_IGNORE_MINIMUM_REQUIREMENTS:
				editor.putString("ignore.minimum.requirements", 
						 		 values.getAsString("IgnoreMinimumRequirements"));
				updated = editor.commit();
				break;
				
			default:
				throw new IllegalArgumentException("Uri IllegalArgument:" + uri);
			}
		}

		return updated ? 1 : 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Nothing can be deleted, so the row count is 0.
		return 0;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Insert creates nothing and returns null instead of a new row URI.
		return null;
	}

	@Override
	public String getType(Uri uri) {
		String mimeType;

		switch (uriMatcher.match(uri)) {
		case URI_DOWNLOADED_SERVICE_NAME:
		case URI_PRELOADED_SERVICE_NAME:
		case URI_BASE_URL:
		case URI_LIBRARY_LAYOUT:
		case URI_IGNORE_MINIMUM_REQUIREMENTS:
			// Every matched path yields a single row, hence the same item (not directory) type for
			// all five.
			mimeType = "vnd.android.cursor.item/vnd.calnovo";
			break;
			
		default:
			throw new IllegalArgumentException("Uri IllegalArgument:" + uri);
		}

		return mimeType;
	}

}
