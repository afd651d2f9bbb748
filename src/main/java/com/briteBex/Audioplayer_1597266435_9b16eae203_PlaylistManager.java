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
 * IntentService that loads, expands and saves the current playlist, one request at a time on a
 * worker thread, and reports each outcome by local broadcast.
 */
public class Audioplayer_1597266435_9b16eae203_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance. It is replaced only after a successful load or
	 * expand.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because these are written on the worker thread and read on the main thread by
	 * onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Only ever set to true, so once cancelled, every later LOAD or EXPAND handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	public static final String ACTION_PREFIX = "com.briteBex.Audioplayer_1597266435_9b16eae203.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Parameters for Load
	private static final String EXTRA_PREFIX = "com.briteBex.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	// Parameters for Expand
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// Results from Load and Expand
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String PREFS_FILE = "com.briteBex.Audioplayer_1597266435_9b16eae203.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	public Audioplayer_1597266435_9b16eae203_PlaylistManager()
	{
		super("Audioplayer_1597266435_9b16eae203_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Get a handle for the local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancels the loading or expanding process if one is in progress, but doesn't
		// cancel the saving process
		if (status != PlaylistStatus.SAVING && loader != null && 
			(loader.isLoading() || loader.isSaving()))
		{
			// loader is also the store savePlaylist writes with, so the status test is what keeps
			// a running save from being marked cancelled.
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}

	@Override 
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// Check for a cancel request and, if one is received, process it here,
			// otherwise let onHandleIntent process it.
			String action = intent.getAction();
			// Cancel is handled here, on the main thread, because onHandleIntent runs one request
			// at a time. A CANCEL queued there would only be seen after the request it should stop
			// had finished.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expander != null) expander.cancel();
				// stopSelf() without a start id stops the service regardless of requests still
				// queued.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it when it comes up.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86,400,000 ms is 24 hours, used only when the extra is absent. createLoadIntent
				// always passes 0, which turns the age check off.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename))
				{
					// The load can be cancelled from the main thread while it runs, so the check
					// below must come after it.
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// If the service, the loader or the expander has been cancelled, then quit. 
					if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
						return;
					}
					if (playlist != null)
					{
						if (playlist != null)
						{
							// Broadcast an intent to show that the playlist has been successfully loaded.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending so a receiver calling getCurrentPlaylist gets
							// this playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);						
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			}

			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				// Expansion works on the playlist left by an earlier load. With none, it fails and
				// the error carries no playlist id.
				Playlist original = currentPlaylist;
				if (original == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}

				// Kept so every error broadcast below names the playlist being expanded.
				final String playlistId = original.id;

				// All four ids must be supplied: 0 is not a valid resource id, and getStringArray
				// throws Resources.NotFoundException for it.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so the flag is still read, and savePlaylist
				// then reports ERROR_SAVING.
				if (!"".equals(filename))
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expanded = null;
				// Check the cancelled flag again before starting
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				}
				else if (original != null)
				{
					Resources r = getResources();
					if (r != null)
					{
						expander = new  Playlist.PlaylistExpander(original.id, original.name);
						if (expander != null)
						{
							String[] filenames = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypeNames = r.getStringArray(trackTypesResId);
							expander.shuffle = original.shuffle;
							expander.currentIndex = original.currentIndex;
							expander.repeat = original.repeat;
							expander.position = original.position;
							expanded = expander.expand
								(filenames, titles, descriptions, trackTypeNames).build();
						}
					}
				}

				// If the expander has been cancelled, then quit. 
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				}
				if (expanded != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					// Store the track details of the expanded playlist
					AudioService.playlistExpanded(expanded);

					if (expanded != null)
					{
						// Set the expanded playlist as the playlist to be played.
						// Broadcast an intent to show that the playlist has been successfully expanded
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(broadcast);
					}

					// If requested, save the playlist before exiting.
					if (saveAfterExpanding)
					{
						// Runs after the EXPANDED broadcast, so the status moves on to SAVING and
						// then to SAVED or ERROR_SAVING.
						savePlaylist(expanded, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			}

			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// currentPlaylist may be null here, which savePlaylist reports as ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Do nothing - the action is handled by onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		// A new store per load, kept in the field so a cancel from onStartCommand reaches the one
		// now running.
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Taken before loading so the time spent reading the file does not count toward
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// Quit if the loading operation has been cancelled or has failed
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed()) return null;

				// A positive maximum age marks the playlist as stale when it is older
				// than that age or its timestamp lies in the future.
				long age = now - loader.timestampMillis;
				// Example: with a maximum of 86,400,000 ms (24 h), a file stamped 25 h ago has an
				// age of 90,000,000 ms and is STALE. A timestamp ahead of the clock gives a
				// negative age and is STALE too.
				if (maxAgeMillisecs > 0L && (age < 0 || age > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{

					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Track details are stored only for a fresh playlist. A stale one yields null.
					AudioService.playlistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Always ends in exactly one broadcast. SAVED on success; otherwise ERROR_SAVING with an error
	 * broadcast, whether the playlist was null, the filename null or empty, or writing threw.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	// Sets the processing status and also writes it to shared preferences so it
	// can be checked from any thread.
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		persistStatus(PREFS_STATUS, status);
	}

	private void persistStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) 
			{
				editor.putString(key, value.name());
				// commit() writes synchronously, unlike apply(), so the status is stored before
				// the caller goes on.
				editor.commit();
			}
		}
	}

	/**
	 * Returns the last status written by any instance, even after the service has stopped. A
	 * missing key gives UNKNOWN; a stored name that is not a PlaylistStatus constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS))
		{
			status = PlaylistStatus.valueOf
				(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		boolean expanding = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING) expanding = true;
		return expanding;
	}

	// Checks if the current processing status is LOADING or EXPANDING
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean loadingOrExpanding = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			loadingOrExpanding = true;
		return loadingOrExpanding;
	}

	// Checks if the current processing status is SAVING or EXPANDING
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean savingOrExpanding = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			savingOrExpanding = true;
		return savingOrExpanding;
	}

	static Intent createLoadIntent(Context packageContext, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audioplayer_1597266435_9b16eae203_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of zero means the cached playlist is never treated as stale
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void sendSavedBroadcast(String filename)
	{
		// Broadcast an intent to show that the playlist has been successfully saved
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The status extra is read from the field at send time, so setStatus must be called first.
	 */
	private void sendErrorBroadcast(String filename, String playlistId)
	{
		// Broadcast an intent carrying the current status to report the error
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
