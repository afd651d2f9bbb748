/*
 * Runs each of seven playlist manager classes, with the test name turned into the class name and
 * the part after the underscore used as an id for resource names and expected data. setUp gets the
 * action prefix from the class's static getActionPrefix, registers a receiver for five broadcast
 * names under that prefix, and creates the service. handle() calls onHandleIntent by reflection
 * and then idles the main looper, so each broadcast can be read by index. The managers' static
 * current-playlist and status helpers have different names, so staticMethod finds them by
 * signature. The stored status is also read and written straight through SharedPreferences.
 */
package com.briteBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs each of the seven playlist managers as Android does: intents handed to the service.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra keys share this one prefix for every manager, unlike actions and broadcasts, which use
	 * each class's own prefix.
	 */
	private static final String EXTRA = "com.briteBex.PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		// Each row is one constructor argument; {0} puts it in the test's display name.
		return Arrays.asList(new Object[][] {{"1597266435_2e1820c916"}, {"1597266435_2eba8923f8"},
				{"1597266435_9b16eae203"}, {"1597266435_b02889d5b5"}, {"1597266435_db37197c0f"},
				{"1597266436_2ec280a27d"}, {"1597266436_cd32d8cad6"}});
	}

	private final Class<? extends IntentService> cls;
	private final String id;
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	private Application app;
	private String prefix;
	private ServiceController<? extends IntentService> controller;

	public PlaylistManagerTest(String name) throws Exception {
		// asSubclass fails at construction if the named class is not an IntentService.
		cls = Class.forName("com.briteBex.Audioplayer_" + name + "_PlaylistManager")
				.asSubclass(IntentService.class);
		// Each listed name has exactly one underscore, so index 1 is everything after it.
		id = name.split("_")[1];
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// invoke(null) because getActionPrefix is static.
		prefix = (String) cls.getMethod("getActionPrefix").invoke(null);
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + b);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// Only create() is run; intents go in through handle(), except the cancel, which uses
		// onStartCommand.
		controller = Robolectric.buildService(cls).create();
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		controller.destroy();
	}

	/** The manager's static method with this signature (their names differ). */
	private Method staticMethod(Class<?> returns, Class<?>... params) {
		// Returns the first match, and getDeclaredMethods has no fixed order, so each signature
		// must belong to one static method only.
		for (Method m : cls.getDeclaredMethods()) {
			if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == returns
					&& Arrays.equals(m.getParameterTypes(), params)) {
				m.setAccessible(true);
				return m;
			}
		}
		throw new AssertionError("no such method");
	}

	private void setCurrent(Playlist playlist) throws Exception {
		// Setter: the static void method taking a Playlist, which a later intent reads as the
		// current playlist.
		staticMethod(void.class, Playlist.class).invoke(null, playlist);
	}

	private Playlist getCurrent() throws Exception {
		return (Playlist) staticMethod(Playlist.class).invoke(null);
	}

	private PlaylistStatus readStatus() throws Exception {
		// The status reader takes a ContextWrapper, so the application is passed.
		return (PlaylistStatus) staticMethod(PlaylistStatus.class, ContextWrapper.class).invoke(null, app);
	}

	private Intent intent(String action, String filename) {
		return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", filename);
	}

	private void handle(Intent intent) throws Exception {
		// Clearing first makes index 0 the first broadcast sent for this intent.
		received.clear();
		Method m = cls.getDeclaredMethod("onHandleIntent", Intent.class);
		m.setAccessible(true);
		m.invoke(controller.get(), intent);
		ShadowLooper.idleMainLooper();
	}

	private void assertBroadcast(int index, String name, PlaylistStatus status) {
		Intent b = received.get(index);
		assertEquals(prefix + "broadcast." + name, b.getAction());
		// A null status means the broadcast must carry no STATUS extra, since getStringExtra then
		// returns null.
		assertEquals(status == null ? null : status.name(), b.getStringExtra(EXTRA + "STATUS"));
	}

	private Playlist playlist() {
		// Every setting has a non-default value (shuffle, repeat, index 2, position 1234) so that
		// carrying it over is visible in describe().
		Playlist p = new Playlist("pl-" + id, "Playlist " + id);
		p.shuffle = true;
		p.repeat = true;
		p.currentIndex = 2;
		p.position = 1234L;
		// The single old track must be gone after expansion.
		p.tracks.add(new AudioItem("http://localhost:8765/" + id + "/old.mp3", "Old " + id, "Before", "audio"));
		return p;
	}

	/**
	 * Joins every field with "|" so two playlists compare by value; an unset path prints as an
	 * empty string after the last comma.
	 */
	private static String describe(Playlist p) {
		StringBuilder s = new StringBuilder(p.id + "|" + p.name + "|" + p.shuffle + "|" + p.repeat
				+ "|" + p.currentIndex + "|" + p.position);
		for (AudioItem t : p.tracks) {
			s.append("|").append(t.uri).append(",").append(t.title).append(",")
					.append(t.description).append(",").append(t.type).append(",").append(t.path);
		}
		return s.toString();
	}

	private int array(String kind) {
		// Builds a name such as audioplayer_<id>_files; getIdentifier returns 0 when no such array
		// exists.
		return app.getResources().getIdentifier("audioplayer_" + id + "_" + kind, "array",
				app.getPackageName());
	}

	@Test
	public void loadOfUnsavedFileIsNotFound() throws Exception {
		handle(intent("LOAD", "unsaved"));
		assertBroadcast(0, "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
	}

	@Test
	public void expandCarriesSettingsOverHandsExpandedAndSaves() throws Exception {
		Playlist original = playlist();
		setCurrent(original);
		// The four arrays supply the uris, titles, descriptions and types of the new tracks, and
		// the flag asks for a save after expanding.
		handle(intent("EXPAND", "expanded").putExtra(EXTRA + "FILES_RES_ID", array("files"))
				.putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("track_types"))
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		// Expanded comes first and carries the original's id, then saved follows.
		assertBroadcast(0, "PLAYLIST_EXPANDED", null);
		assertEquals(original.id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertBroadcast(1, "PLAYLIST_SAVED", null);
		Playlist expanded = getCurrent();
		// Expansion yields a new Playlist object rather than changing the original.
		assertNotSame(original, expanded);
		String url = "http://localhost:8765/" + id + "/track";
		// The header keeps the original's settings (true, true, 2, 1234), the old track is
		// replaced by three tracks from the arrays, and each path is empty.
		assertEquals("pl-" + id + "|Playlist " + id + "|true|true|2|1234"
				+ "|" + url + "1.mp3," + id + " track 1,Track 1 of playlist " + id + ",audio,"
				+ "|" + url + "2.mp3," + id + " track 2,Track 2 of playlist " + id + ",audio,"
				+ "|" + url + "3.mp3," + id + " track 3,Track 3 of playlist " + id + ",audio,",
				describe(expanded));
		// AudioService hands back the same AudioItem instance for the first track's URI.
		assertSame(expanded.tracks.get(0), AudioService.getTrackDetails(url + "1.mp3"));

		setCurrent(null);
		// No current playlist and no extras: expansion fails with ERROR_EXPANDING.
		handle(new Intent(prefix + "action.EXPAND"));
		assertBroadcast(0, "ERROR", PlaylistStatus.ERROR_EXPANDING);
	}

	@Test
	public void loadOfSavedFileIsFreshUntilOlderThanMaxAge() throws Exception {
		Playlist saved = playlist();
		setCurrent(saved);
		handle(intent("SAVE", "saved"));
		assertBroadcast(0, "PLAYLIST_SAVED", null);
		setCurrent(null);

		// The file was just saved, so with a 60000 ms limit it loads as fresh.
		handle(intent("LOAD", "saved").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
		assertBroadcast(0, "PLAYLIST_LOADED", null);
		assertEquals(saved.id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, readStatus());
		assertEquals(describe(saved), describe(getCurrent()));

		// Sleeping 20 ms makes the save older than the 10 ms limit below, so the load reports
		// STALE.
		Thread.sleep(20);
		handle(intent("LOAD", "saved").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		assertBroadcast(0, "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
	}

	@Test
	public void saveWithoutPlaylistOrFilenameFails() throws Exception {
		setCurrent(null);
		// No current playlist gives ERROR_SAVING, and so does an empty filename with a playlist
		// set.
		handle(intent("SAVE", "saved"));
		assertBroadcast(0, "ERROR", PlaylistStatus.ERROR_SAVING);
		setCurrent(playlist());
		handle(intent("SAVE", ""));
		assertBroadcast(0, "ERROR", PlaylistStatus.ERROR_SAVING);
	}

	@Test
	public void cancelEndsLaterLoadAndExpandCancelled() throws Exception {
		setCurrent(playlist());
		handle(intent("SAVE", "saved"));
		// The cancel is handled before the next intent, so the LOAD that follows ends with
		// CANCELLED_LOADING.
		controller.get().onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
		handle(intent("LOAD", "saved"));
		assertBroadcast(0, "ERROR", PlaylistStatus.CANCELLED_LOADING);
		handle(new Intent(prefix + "action.EXPAND"));
		// Expanding after the cancel sends exactly one broadcast and stores CANCELLED_EXPANDING.
		assertEquals(1, received.size());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus());
	}

	@Test
	public void statusHelpersAnswerFromStoredStatus() throws Exception {
		// Before any intent has stored a status, the reader returns UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, readStatus());
		handle(intent("LOAD", "unsaved"));
		assertEquals(PlaylistStatus.NOT_FOUND, readStatus());
		// The preferences file is named by the action prefix without its last character.
		String prefsName = prefix.substring(0, prefix.length() - 1);
		for (PlaylistStatus s : new PlaylistStatus[] {PlaylistStatus.LOADING, PlaylistStatus.EXPANDING,
				PlaylistStatus.SAVING, PlaylistStatus.FRESH}) {
			// commit() writes synchronously, so readStatus sees the value straight away.
			app.getSharedPreferences(prefsName, 0).edit().putString("STATUS", s.name()).commit();
			assertEquals(s, readStatus());
			int helpers = 0;
			for (Method m : cls.getDeclaredMethods()) {
				// Every static method returning boolean is taken as a status helper; the count
				// below must come to exactly 3.
				if (m.getReturnType() != boolean.class || !Modifier.isStatic(m.getModifiers())) {
					continue;
				}
				// isExpanding, isLoadingOrExpanding and isSavingOrExpanding
				boolean expected = s == PlaylistStatus.EXPANDING || (m.getName().contains("Loading")
						? s == PlaylistStatus.LOADING
						: !m.getName().equals("isExpanding") && s == PlaylistStatus.SAVING);
				assertEquals(m.getName() + " " + s, expected, m.invoke(null, app));
				helpers++;
			}
			assertEquals(3, helpers);
		}
	}
}
