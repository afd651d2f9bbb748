package com.briteBex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles the loading, expanding and saving of the current playlist.
 * <p>All methods take place in a background thread using an {@link IntentService IntentService}.</p>
 * <p>Calling code should usually:</p>
 * <p>1. Register a {@link BroadcastReceiver BroadcastReceiver} to listen for
 * the broadcasts sent by this service.</p>
 * <p>2. Start an {@link Intent Intent} for the action they want to perform.</p>
 * <p>3. Respond to broadcasts as appropriate.</p>
 * <p></p>
 * <p>To load a playlist from a saved playlist file, send an {@link Intent Intent}
 * with an action of ACTION_LOAD to this PlaylistManager "service" with the following extras:</p>
 * <p>EXTRA_FILENAME: (required) The filename of the playlist to load.
 * </p><p>EXTRA_MAX_AGE_MILLISECS: (optional) Ignore the playlist if the file was
 * not generated within this number of milliseconds. Defaults to oneDay. Set to 0 if you
 * really want to load the playlist regardless of its age.</p>
 * <p>When finished, PlaylistManager will broadcast an intent with an action of
 * ACTION_BROADCAST_PLAYLIST_LOADED (if successful), or ACTION_BROADCAST_PLAYLIST_NOT_LOADED
 * (if unsuccessful) or ACTION_BROADCAST_ERROR.</p>
 * <p></p>
 * <p>To inflate an inflatable playlist, send an {@link Intent Intent} with
 * an action of ACTION_EXPAND and the following extras:</p>
 * <p>EXTRA_FILES_RES_ID: The id of a static string array of filenames to be expanded.</p>
 * <p>EXTRA_TITLES_RES_ID: The id of a static string array of titles.</p>
 * <p>EXTRA_DESCRIPTIONS_RES_ID: The id of a static string array of descriptions.</p>
 * <p>EXTRA_TRACK_TYPES_RES_ID: The id of a static string array of types.</p>
 * <p>EXTRA_FILENAME: (optional) The file to save the inflated playlist to.</p>
 * <p>EXTRA_SAVE_AFTER_EXPANDING: (optional) If set, save the playlist once it has been expanded.</p>
 * <p>When finished, PlaylistManager will broadcast an intent with an action of
 * ACTION_BROADCAST_PLAYLIST_EXPANDED (if successful), or ACTION_BROADCAST_ERROR.</p>
 * <p></p>
 * <p>To save a playlist, send an {@link Intent Intent} with
 * an action of ACTION_SAVE and the following extras:</p>
 * <p>EXTRA_FILENAME: (required) The file to save the inflated playlist to.</p>
 * <p>When finished, PlaylistManager will broadcast an intent with an action of
 * ACTION_BROADCAST_PLAYLIST_SAVED (if successful), or ACTION_BROADCAST_ERROR.</p>
 * <p></p>
 * <p>The current {@link Playlist Playlist} is accessible via the
 * static 'getCurrentPlaylist()" method.</p>
 * <p></p>
 * <p>At any point, to CANCEL the current operation send an {@link Intent Intent}
 * with an action of ACTION_CANCEL.</p>
 * <p></p>
 */
public class Audioplayer_1597266436_cd32d8cad6_PlaylistManager extends IntentService {

	/**
	 * Static, so the current playlist is shared with callers through getCurrentPlaylist() and
	 * outlives each service instance.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
	 * IntentService worker thread. Both read these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	private volatile Playlist.PlaylistExpander expander;

	private volatile Playlist.PlaylistLoader loader;


	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1597266436_cd32d8cad6_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getActionPrefix() {
		return "com.briteBex.Audioplayer_1597266436_cd32d8cad6.PlaylistManager.";
	}


	public Audioplayer_1597266436_cd32d8cad6_PlaylistManager() {
		super("Audioplayer_1597266436_cd32d8cad6_PlaylistManager");
	}


	/**
	 * @see IntentService IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * @see IntentService IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A store that is loading or saving is marked cancelled unless the status is SAVING, so an
		// explicit save is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * @see IntentService IntentService#onStartCommand(Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService runs queued intents one at a time, so a cancel sent to onHandleIntent
		// would only run after the current job. Handling it here reaches the running load or
		// expand at once.
		if (intent != null && Audioplayer_1597266436_cd32d8cad6_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			// Nothing shown resets this flag. Once set, later loads and expands queued to this
			// instance also report cancellation.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * @see IntentService IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (Audioplayer_1597266436_cd32d8cad6_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the age limit is oneDay. A value of 0 or less turns the age check
				// off.
				long maxLoadAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, oneDay);

				// A null or empty filename gives ERROR_LOADING without touching storage.
				if (filename != null && !"".equals(filename)) {
					Playlist pl = loadPlaylist(filename, maxLoadAge);

					// A set cancel flag, a cancelled store or a cancelled expander all give
					// CANCELLED_LOADING and an error broadcast, not a not-loaded broadcast.
					if (cancelled || (loader != null && loader.isCancelled())
								   || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (pl != null) {
						broadcastLoadSuccess(pl, filename);
					} else {
							broadcastLoadFailure(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Audioplayer_1597266436_cd32d8cad6_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist savedPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				// Error broadcasts after this point carry this id. The no-playlist branch below
				// sends none.
				String savedPlaylistId = "";

				if (savedPlaylist != null) {
					savedPlaylistId = savedPlaylist.id;

					// All four ids are required. getStringArray throws Resources.NotFoundException
					// for an id that does not exist, such as the default 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancelled run ends here, reported as cancelled
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, savedPlaylist.id);
						return;
					} else if (savedPlaylist != null) {

						Resources res = getResources();

						if (res != null) {
							expander = new Playlist.PlaylistExpander(
								savedPlaylist.id, savedPlaylist.name);

							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(trackTypesResId);

								expander.shuffle = savedPlaylist.shuffle;
								expander.currentIndex = savedPlaylist.currentIndex;
								expander.repeat = savedPlaylist.repeat;
								expander.position = savedPlaylist.position;

								expandedPlaylist = expander
										.expand(files, titles, descriptions, types)
										.build();
							}
						}
					}

					// A cancel seen here wins even when expand() returned a playlist.
					if (expander != null && expander.isCancelled()) {
									setStatus(PlaylistStatus.CANCELLED_EXPANDING);
									broadcastError(null, savedPlaylistId);
									return;
								}

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist. The broadcast below carries it
						// and makes it current.
						AudioService.playlistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);

						// The save runs after the expanded broadcast, so listeners get EXPANDED
						// before SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, savedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Audioplayer_1597266436_cd32d8cad6_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a null or empty filename gives ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (Audioplayer_1597266436_cd32d8cad6_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// NO ACTION... See flag set in onStartCommand()
			}
		}
	}


	/**
	 * Attempts to load a playlist from a saved file.
	 * @param filename Name of one of our saved playlist definition files.
	 * @param maxLoadAge the maximum age (in ms) that the saved playlist is allowed to be.
	 *                   Otherwise it is considered to be stale and is not returned.
	 *                   Set to 0 if you really want to load the playlist regardless of age.
	 * @return the loaded playlist, or null.
	 */
	private Playlist loadPlaylist(String filename, long maxLoadAge) {

		Playlist pl = null;

		// Stored in the field so onStartCommand and onDestroy can mark this load cancelled.
		if ((loader = new Playlist.PlaylistLoader()) != null) {
			try {
				// Taken before the load, so time spent loading does not add to the file's age.
				long now = System.currentTimeMillis();
				long fileAge;

				loader.load(this, filename);

				// A failed load returns null with ERROR_LOADING; a cancelled one returns null and
				// leaves the status at LOADING for the caller to report.
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.hasFailed() && !loader.isCancelled()) {
					fileAge = now - loader.timestampMillis;

					// With maxLoadAge 86,400,000 (oneDay), a file modified 25 hours earlier has
					// fileAge 90,000,000 and is STALE. A negative age, meaning lastModified is
					// after now, is also stale.
					if (maxLoadAge > 0 && (fileAge < 0 || fileAge > maxLoadAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(pl);
					}
				}
			} catch (FileNotFoundException ignored) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}


	/**
	 * Writes the given playlist to a file.
	 * @param pl A {@link Playlist Playlist}
	 * @param filename name of the saved playlist definition file.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the load store, so a cancel during the save marks this store instead.
			if ((loader = new Playlist.PlaylistLoader(pl)) == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for any missing argument or a failed write. The broadcast carries the filename
		// even when it is null or empty.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * Set the status of the current or last attempt to manage a playlist.
	 * Persists to shared preferences so the status can be checked at any time
	 * by this or other components, regardless of whether or not a change to a run
	 * state is broadcast.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// Set before any broadcast, because the error and not-loaded broadcasts copy the status
		// into EXTRA_STATUS.
		status = newStatus;
		storeStatus("STATUS", status);
	}


	/**
	 * Store the status to shared preferences.
	 */
	private void storeStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences("com.briteBex.Audioplayer_1597266436_cd32d8cad6.PlaylistManager",
					Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit() writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}


	/**
	 * Retrieve the status from shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(
				"com.briteBex.Audioplayer_1597266436_cd32d8cad6.PlaylistManager",
					Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusStr = prefs.getString("STATUS", status.name());
				// valueOf throws IllegalArgumentException for a name with no matching constant.
				// Renaming a PlaylistStatus constant breaks values stored under the old name.
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}


	/**
	 * Retrieve whether the playlist is currently being expanded.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		// Reads the persisted status, so it reflects the last recorded state even after this
		// service has stopped.
		return PlaylistStatus.EXPANDING == readStatus(ctx);
	}


	/**
	 * Retrieve whether the playlist is currently loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return PlaylistStatus.LOADING == status
				|| PlaylistStatus.EXPANDING == status;
	}


	/**
	 * Retrieve whether the playlist is currently saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return PlaylistStatus.SAVING == status
				|| PlaylistStatus.EXPANDING == status;
	}


	/**
	 * Passes a max age of 0, so the file loads whatever its age.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent i = new Intent(
				getActionPrefix() + "action.LOAD",
				null, ctx, Audioplayer_1597266436_cd32d8cad6_PlaylistManager.class);

		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return i;
	}


	// BROADCASTS

	private void broadcastLoadSuccess(Playlist pl, String filename) {
		if (pl != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// Set before broadcasting, so receivers calling getCurrentPlaylist() see the new
			// playlist.
			currentPlaylist = pl;

			broadcastIntent.putExtra(
					EXTRA_FILENAME,
					filename);

			broadcastIntent.putExtra(
					EXTRA_PLAYLIST_ID,
					pl.id);

			broadcaster.sendBroadcast(broadcastIntent);
		}
	}


	private void broadcastLoadFailure(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(
				EXTRA_STATUS,
				status.name());

		broadcastIntent.putExtra(
				EXTRA_FILENAME,
				filename);

		broadcaster.sendBroadcast(broadcastIntent);
	}


	private void broadcastPlaylistExpanded(Playlist pl) {
		if (pl != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// Set before broadcasting, so receivers see the expanded playlist as current.
			currentPlaylist = pl;

			broadcastIntent.putExtra(
					EXTRA_PLAYLIST_ID,
					pl.id);

			broadcaster.sendBroadcast(broadcastIntent);
		}
	}


	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(
				EXTRA_FILENAME,
				filename);

		broadcaster.sendBroadcast(broadcastIntent);
	}


	private void broadcastError(String filename, String playlistId) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcastIntent.putExtra(
					EXTRA_FILENAME,
					filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra(
					EXTRA_PLAYLIST_ID,
					playlistId);
		}

		broadcaster.sendBroadcast(broadcastIntent);
	}


	/**
	 * Actions this service will respond to.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";



	/**
	 * Broadcasts sent by this service.
	 */
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = getActionPrefix() +
			"broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() +
			"broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() +
			"broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = getActionPrefix() +
			"broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = getActionPrefix() +
			"broadcast.ERROR";

	/**
	 * Intent extras.
	 */
	static final String EXTRA_FILENAME = "com.briteBex.PlaylistManager" +
			".extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.briteBex" +
			".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.briteBex" +
			".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.briteBex" +
			".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.briteBex" +
			".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.briteBex" +
			".PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.briteBex" +
			".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.briteBex" +
			".PlaylistManager.extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.briteBex" +
			".PlaylistManager.extra.MAX_AGE_MILLISECS";


	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000. This fits in int arithmetic before widening to long.
	 */
	private static final long oneDay = 1000 * 60 * 60 * 24;

}
