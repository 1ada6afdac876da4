/*
 * Robolectric tests for the settings content provider, driven through five path URIs whose answers
 * are one-row, one-column cursors. Release checks go through the application's ContentResolver,
 * which serves shipped strings and refuses every change. Debug checks build their own provider on
 * a context whose resources report app_debug true, where update stores per-setting overrides.
 * Unknown paths are rejected by query and getType, and by update in debug.
 */
package com.calnovo.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsProviderTest {
	private static final String AUTHORITY = "content://com.calnovo.android.settings.provider/";
	/**
	 * PATHS and COLUMNS are paired by index: querying path i must yield column i. Index 2
	 * (BaseUrl, BaseURL) is used directly by later tests.
	 */
	private static final String[] PATHS = { "DownloadedService", "PreloadedService", "BaseUrl", "LibLayout", "IgnoreMinReqs" };
	private static final String[] COLUMNS = { "DownloadedServiceName", "PreloadedServiceName", "BaseURL", "LibraryLayout", "IgnoreMinimumRequirements" };
	private static final Uri OTHER = Uri.parse(AUTHORITY + "Other");

	private final Context app = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = app.getContentResolver();

	private static Uri uri(int i) {
		return Uri.parse(AUTHORITY + PATHS[i]);
	}

	// The single cell of a one-row, one-column cursor, checked to carry the given column.
	private static String cell(Cursor cursor, String column) {
		// Try-with-resources on the passed cursor closes it even when an assertion fails.
		try (cursor) {
			assertEquals(1, cursor.getCount());
			assertEquals(1, cursor.getColumnCount());
			assertEquals(column, cursor.getColumnName(0));
			// A fresh cursor sits before its first row, so getString(0) needs this move first.
			cursor.moveToFirst();
			return cursor.getString(0);
		}
	}

	// A provider of a debug build: the application's context, with app_debug answered true.
	private SettingsProvider debugProvider() {
		Resources real = app.getResources();
		Resources debug = new Resources(app.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
			@Override
			public boolean getBoolean(int id) {
				// Only app_debug is forced true; every other id falls through to the real
				// resources.
				return id == R.bool.app_debug || super.getBoolean(id);
			}
		};
		SettingsProvider provider = new SettingsProvider();
		// attachInfo runs the provider's onCreate, so the provider reads the wrapped debug
		// resources from the start.
		provider.attachInfo(new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return debug;
			}
		}, null);
		return provider;
	}

	@Test
	public void releaseBuildServesShippedStrings() {
		// Shipped values in PATHS order; null means no shipped string.
		String[] shipped = { null, null, "http://localhost/", null, "false" };
		for (int i = 0; i < PATHS.length; i++) {
			// PATHS[i] is the assertion message, so a failure names its path.
			assertEquals(PATHS[i], shipped[i], cell(resolver.query(uri(i), null, null, null, null), COLUMNS[i]));
		}
	}

	@Test
	public void debugBuildStoresOverrides() {
		SettingsProvider provider = debugProvider();
		for (int i = 0; i < PATHS.length; i++) {
			assertNull(cell(provider.query(uri(i), null, null, null, null), COLUMNS[i]));
			ContentValues values = new ContentValues();
			values.put(COLUMNS[i], "value " + i);
			assertEquals(1, provider.update(uri(i), values, null, null));
			assertEquals("value " + i, cell(provider.query(uri(i), null, null, null, null), COLUMNS[i]));
		}
		// An empty string and the literal "null" both read back as null. For example, storing ""
		// under BaseURL and querying uri(2) gives null.
		for (String blank : new String[] { "", "null" }) {
			ContentValues values = new ContentValues();
			values.put("BaseURL", blank);
			assertEquals(1, provider.update(uri(2), values, null, null));
			assertNull(cell(provider.query(uri(2), null, null, null, null), "BaseURL"));
		}
	}

	@Test
	public void everySettingIsASingleItem() {
		for (int i = 0; i < PATHS.length; i++) {
			assertEquals("vnd.android.cursor.item/vnd.calnovo", resolver.getType(uri(i)));
		}
	}

	@Test
	public void releaseBuildRefusesChanges() {
		ContentValues values = new ContentValues();
		values.put("BaseURL", "http://example.invalid/");
		// A refused update returns 0, and the shipped value stays in place.
		assertEquals(0, resolver.update(uri(2), values, null, null));
		assertEquals("http://localhost/", cell(resolver.query(uri(2), null, null, null, null), "BaseURL"));
		assertNull(resolver.insert(uri(2), values));
		assertEquals(0, resolver.delete(uri(2), null, null));
	}

	@Test
	public void unknownPathsAreRejected() {
		// Release update on an unknown path returns 0 rather than throwing, unlike query and
		// getType.
		assertEquals(0, resolver.update(OTHER, new ContentValues(), null, null));
		assertThrows(IllegalArgumentException.class, () -> resolver.query(OTHER, null, null, null, null));
		assertThrows(IllegalArgumentException.class, () -> resolver.getType(OTHER));
		// isDebug is per process: the debug provider's onCreate comes after the release calls.
		SettingsProvider debug = debugProvider();
		assertThrows(IllegalArgumentException.class, () -> debug.update(OTHER, new ContentValues(), null, null));
	}
}
