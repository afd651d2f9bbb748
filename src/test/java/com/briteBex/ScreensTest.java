/*
 * Runs the same four Robolectric tests once for each of the six AudioplayerScreen subclasses
 * listed in screens(), building a fresh test instance per class. Before every test, setUp resets
 * Host and makes every shadow MediaPlayer report a fixed duration. It also starts a local HTTP
 * server on a free port, and url() turns paths into links to that server. The tests compare the
 * listed titles with the screen's own string array and launcher label, follow a tapped track
 * through download and AudioService playback, check the toast after a failed download, and check
 * the three outcomes of the info button.
 */
package com.briteBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Each screen as Android starts it. A later screen joins by its row in screens().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * The name pattern labels each run with its screen class, so a failure names the screen that
	 * broke.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{Audioplayer_1597266435_2eba8923f8.class},
				{Audioplayer_1597266436_cd32d8cad6.class},
				{Audioplayer_1597266435_9b16eae203.class},
				{Audioplayer_1597266435_b02889d5b5.class},
				{Audioplayer_1597266435_db37197c0f.class},
				{Audioplayer_1597266436_2ec280a27d.class}});
	}

	/**
	 * Set once per parameter row by the constructor and read by every test to start that screen.
	 */
	private final Class<? extends AudioplayerScreen> screen;
	/**
	 * A new server is created in setUp and stopped in tearDown, so each test gets its own port.
	 */
	private HttpServer server;

	public ScreensTest(Class<? extends AudioplayerScreen> screen) {
		this.screen = screen;
	}

	@Before
	public void setUp() throws Exception {
		Host.reset();
		// Whatever their source, players report a duration of 1000 and prepare with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Serves /track.mp3 only; anything else is 404.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Port 0 above lets the system choose a free port, which url() reads back.
		server.createContext("/", exchange -> {
			byte[] body = "audio".getBytes();
			boolean found = exchange.getRequestURI().getPath().equals("/track.mp3");
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// A length of -1 sends a 404 with no body; a 200 carries the five bytes of "audio",
			// which the download test later reads back from the saved file.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(found ? body : new byte[0]);
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		// A delay of 0 closes the server at once, without waiting for open exchanges.
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Test
	public void listsItsArraysThenItsSavedFile() throws Exception {
		ActivityController<? extends AudioplayerScreen> start = Host.start(screen);
		AudioplayerScreen first = start.get();
		// The text after the last underscore names the array, e.g.
		// Audioplayer_1597266435_2eba8923f8 gives 2eba8923f8 and so audioplayer_2eba8923f8_titles.
		String id = screen.getSimpleName().substring(screen.getSimpleName().lastIndexOf('_') + 1);
		List<String> titles = Arrays.asList(first.getResources().getStringArray(first.getResources()
				.getIdentifier("audioplayer_" + id + "_titles", "array", first.getPackageName())));
		String expand = first.actionPrefix() + "action.EXPAND";
		assertEquals(titles, Host.titles(first));
		// The first start must list the whole array and leave the EXPAND action, under the
		// screen's own prefix, in Host.ran.
		assertTrue(Host.ran.contains(expand));
		// A launcher entry of its own, told apart from the other five by its label.
		PackageManager pm = first.getPackageManager();
		Map<String, String> labels = new HashMap<>();
		for (ResolveInfo entry : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(first.getPackageName()), 0)) {
			labels.put(entry.activityInfo.name, entry.loadLabel(pm).toString());
		}
		// After its own entry is removed, exactly five launcher entries must remain, and none may
		// share its label; the rest are printed if this fails.
		String label = labels.remove(screen.getName());
		assertTrue(labels.toString(), label != null && labels.size() == 5 && !labels.containsValue(label));
		// The first screen is destroyed and Host.ran emptied, so the second start is judged alone:
		// same titles, and no EXPAND this time.
		start.pause().stop().destroy();
		Host.ran.clear();

		AudioplayerScreen second = Host.start(screen).get();
		assertEquals(titles, Host.titles(second));
		assertFalse(Host.ran.contains(expand));
	}

	@Test
	public void tappingATrackDownloadsItAndAudioServicePlaysIt() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Each created player's shadow is recorded in order, so players.get(0) is the first one
		// made.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		AudioplayerScreen s = Host.start(screen).get();
		AudioItem item = s.tracks.get(0);
		item.uri = url("/track.mp3");
		// As a load of the playlist would, hands AudioService the track's details.
		AudioService.playlistLoaded(s.playlist());
		// Tapping the first row and then running the services must save "audio" at item.path. The
		// first player must have that path as its source and be STARTED, and the same item object
		// must be what AudioService is playing.
		Host.rows(s).get(0).performClick();
		Host.runServices();
		assertEquals("audio", new String(Files.readAllBytes(Paths.get(item.path))));
		assertEquals(DataSource.toDataSource(item.path), players.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertSame(item, Host.service(AudioService.class).playing);
	}

	@Test
	public void aFailedDownloadShowsTheKeptMessage() throws Exception {
		AudioplayerScreen s = Host.start(screen).get();
		AudioItem item = s.tracks.get(0);
		// Any path other than /track.mp3 gets a 404 from the server.
		item.uri = url("/missing.mp3");
		Host.rows(s).get(0).performClick();
		Host.runServices();
		// The path stays empty and the toast carries the HTTP status.
		assertEquals("", item.path);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("HTTP 404"));
	}

	@Test
	public void infoShowsTheTagsOrTheTrackOrTheToast() throws Exception {
		AudioplayerScreen s = Host.start(screen).get();
		List<View> rows = Host.rows(s);
		// The retriever's tags are registered for this path only.
		s.tracks.get(0).path = "/tagged.mp3";
		ShadowMediaMetadataRetriever.addMetadata("/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
		ShadowMediaMetadataRetriever.addMetadata("/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
		rows.get(0).findViewById(R.id.track_info).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		// A ProgressDialog shows first; once the latest dialog is no longer it, info() reads the
		// result.
		Host.await(() -> ShadowDialog.getLatestDialog() != progress);
		String text = info();
		assertTrue(text, text.contains("An Artist") && text.contains("An Album"));

		// No local file: the track alone, nothing left of the track before.
		AudioItem plain = s.tracks.get(1);
		rows.get(1).findViewById(R.id.track_info).performClick();
		text = info();
		// Either the title or the uri counts, and the previous track's artist must be gone.
		assertTrue(text, (text.contains(plain.title) || text.contains(plain.uri)) && !text.contains("An Artist"));

		s.tracks.get(2).path = "/unreadable.mp3";
		// Reading this path throws, so the screen must show the unable_to_get_track_info toast
		// instead of a dialog.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/unreadable.mp3"), new IllegalArgumentException());
		rows.get(2).findViewById(R.id.track_info).performClick();
		Host.await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(s.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	/** What the showing dialog 2 shows. */
	private static String info() {
		// Fails unless the latest dialog is still showing, then returns the text of its
		// track_info_text view.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return ((TextView) dialog.findViewById(R.id.track_info_text)).getText().toString();
	}
}
