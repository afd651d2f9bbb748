/*
 * Runs the FileDownloader IntentService against a local HttpServer and checks the file it writes
 * and the local broadcasts it sends. Every path answers with a declared length of 10 and a body of
 * "hello" then "world". /page sends text/html, /missing sends a 404, and /hold pauses between the
 * two halves on a pair of latches so a cancel can arrive mid-transfer. Tests call onHandleIntent
 * directly on the test thread, and actions() idles the main looper to deliver the broadcasts
 * before listing them. It also checks that each broadcast echoes the caller's tag.
 */
package com.briteBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Filled on the main looper as broadcasts are delivered, so it is only complete after
	 * ShadowLooper.idleMainLooper().
	 */
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	/**
	 * held is counted down by the server once "hello" is flushed on /hold; release lets the
	 * handler write the rest, and tearDown also counts it down so a held handler never waits out
	 * its full 10 s.
	 */
	private final CountDownLatch held = new CountDownLatch(1);
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * volatile because the server's thread writes it and the test thread reads it.
	 */
	private volatile String accept;
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; url() reads the chosen port back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			accept = exchange.getRequestHeaders().getFirst("Accept");
			exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
			// The length 10 matches "hello" plus "world" (5 + 5), which the success test sees as
			// EXTRA_TOTAL_BYTES.
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, 10);
			// Any exception while writing or waiting is swallowed, so the handler simply returns,
			// for example after a cancel closes the connection.
			try (OutputStream out = exchange.getResponseBody()) {
				out.write("hello".getBytes());
				out.flush();
				if (path.equals("/hold")) {
					held.countDown();
					release.await(10, TimeUnit.SECONDS);
				}
				out.write("world".getBytes());
			} catch (Exception ignored) {
			}
		});
		server.start();
		IntentFilter filter = new IntentFilter();
		// An intent's categories must all appear in the filter, so adding CATEGORY_DEFAULT lets
		// broadcasts that carry it still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : Arrays.asList(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
				FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED)) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		// Counting down release before stopping the server lets a handler still held on /hold
		// finish.
		release.countDown();
		server.stop(0);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private Intent request(String path, File to) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
		// The downloader must copy this extra into every broadcast; actions() asserts it for each
		// one.
		intent.putExtra("caller.TAG", "mine");
		// A null path leaves out EXTRA_FROM_URI, which the invalid-parameters test relies on.
		if (path != null) {
			intent.putExtra(FileDownloader.EXTRA_FROM_URI, url(path));
		}
		intent.putExtra(FileDownloader.EXTRA_TO_PATH, to.getPath());
		intent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
		// Refusing text/html is what turns the /page response into an error.
		intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
		return intent;
	}

	private List<String> run(Intent intent) {
		// create() attaches the service to the application; calling onHandleIntent here runs the
		// whole download synchronously, before the broadcasts are read.
		Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
		return actions();
	}

	private List<String> actions() {
		ShadowLooper.idleMainLooper();
		List<String> actions = new ArrayList<>();
		for (Intent broadcast : received) {
			actions.add(broadcast.getAction());
			assertEquals("mine", broadcast.getStringExtra("caller.TAG"));
		}
		return actions;
	}

	@Test
	public void downloadWritesFileAndBroadcastsProgress() throws Exception {
		File to = new File(tmp.getRoot(), "out.mp3");
		// A 10-byte body yields exactly one progress broadcast between downloading and downloaded.
		assertEquals(Arrays.asList(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
				FileDownloader.BROADCAST_DOWNLOADED), run(request("/files/track.mp3", to)));
		assertEquals("helloworld", new String(Files.readAllBytes(to.toPath())));
		assertEquals("audio/*", accept);
		// Index 1 is the progress broadcast in the order asserted above.
		assertEquals(10, received.get(1).getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
		assertEquals(to.getAbsolutePath(), received.get(2).getStringExtra(FileDownloader.EXTRA_TO_PATH));
	}

	@Test
	public void folderTargetNamesFileFromUrl() throws Exception {
		// The target is a folder, so the file takes the URL's last segment, track.mp3, and the
		// downloaded broadcast at index 2 reports that full path.
		run(request("/files/track.mp3", tmp.getRoot()));
		File named = new File(tmp.getRoot(), "track.mp3");
		assertEquals(named.getAbsolutePath(), received.get(2).getStringExtra(FileDownloader.EXTRA_TO_PATH));
		assertEquals("helloworld", new String(Files.readAllBytes(named.toPath())));
	}

	@Test
	public void httpErrorAndRefusedMimeTypeEndInError() {
		for (String path : Arrays.asList("/missing", "/page")) {
			// received collects across runs, so it is cleared each round to keep the indexes below
			// relative to this path only.
			received.clear();
			List<String> actions = run(request(path, new File(tmp.getRoot(), "out")));
			assertEquals(FileDownloader.BROADCAST_ERROR, actions.get(actions.size() - 1));
			assertFalse(actions.contains(FileDownloader.BROADCAST_DOWNLOADED));
			assertNotNull(received.get(actions.size() - 1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
		}
	}

	@Test
	public void missingFromUriEndsInInvalidParameters() {
		// Without a source URI, nothing is fetched and the only broadcast is an error with the
		// invalid-parameters message.
		assertEquals(Arrays.asList(FileDownloader.BROADCAST_ERROR), run(request(null, tmp.getRoot())));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters),
				received.get(0).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
	}

	@Test
	public void cancelEndsRunningDownload() throws Exception {
		File to = new File(tmp.getRoot(), "out.mp3");
		Intent download = request("/hold", to);
		FileDownloader service = Robolectric.buildService(FileDownloader.class, download).create().get();
		// Runs the download as the IntentService's worker would, so the cancel can arrive mid-transfer.
		Thread worker = new Thread(() -> service.onHandleIntent(download));
		worker.start();
		// Waits until the server has sent "hello", so the download is running when the cancel is
		// sent.
		assertTrue(held.await(10, TimeUnit.SECONDS));
		Intent cancel = new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, url("/hold"));
		// The cancel goes through onStartCommand on the test thread while the worker is still
		// inside onHandleIntent; it names the same URI and carries the tag that actions() checks.
		service.onStartCommand(cancel.putExtra("caller.TAG", "mine"), 0, 2);
		// Releasing the server lets the worker's read finish so that join returns.
		release.countDown();
		worker.join(10000);
		List<String> actions = actions();
		assertTrue(actions.contains(FileDownloader.BROADCAST_CANCELLED));
		assertFalse(actions.contains(FileDownloader.BROADCAST_DOWNLOADED));
		// The partly written file must not be left at the target path.
		assertFalse(to.exists());
		// the same service then completes the next download
		received.clear();
		service.onHandleIntent(request("/files/next.mp3", to));
		assertTrue(actions().contains(FileDownloader.BROADCAST_DOWNLOADED));
	}
}
