/*
 * Runs playlist jobs one at a time on the IntentService worker thread: it loads a playlist file,
 * expands the last playlist with track lists from string array resources, and saves a playlist to
 * a file. Each job sets a status that goes into a field and into private shared preferences, where
 * the static query helpers read it. Each outcome is sent as a local broadcast carrying the status,
 * filename or playlist id. The last loaded or expanded playlist is kept in a static field that
 * expand and save read, so a successful load or expansion must come before them. Cancel requests
 * skip the queue in onStartCommand and flag the running loader and expander.
 */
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

public class Audioplayer_1597266436_2ec280a27d_PlaylistManager extends IntentService
{
	// Loads and saves playlists.
	private volatile Playlist.PlaylistLoader playlistLoader; 

	// Expands a playlist with the track data held in string array resources.
	private volatile Playlist.PlaylistExpander playlistExpander; 

	// Convenience instance for sending Broadcasts locally.
	private LocalBroadcastManager localBroadcastManager;
	
	// Flag to indicate the current action has been cancelled. 
	private volatile boolean cancelled;

	// Status for the current operation (if any).
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	
	// The last playlist loaded or expanded.
	private static Playlist lastPlaylist; 

	/**
	 * The name passed to the IntentService constructor names its worker thread.
	 */
	public Audioplayer_1597266436_2ec280a27d_PlaylistManager() 
	{
		super("Audioplayer_1597266436_2ec280a27d_PlaylistManager");
	}

	/** Modifies the static {@link #lastPlaylist} field. */
	static void setLastPlaylist(Playlist playlist)
	{
		// The field is static so the playlist outlives this service instance, which IntentService
		// stops once its queue is empty.
		lastPlaylist = playlist;
	}

	/** Accesses the static {@link #lastPlaylist} field.  */
	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();

		// Every outcome path below broadcasts through this instance, so it must be set before any
		// intent is handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{
		// Interrupt the current operation for quick exit.
		// NOTE: This does NOT change the status or cause an error broadcast. 
		if ( status != PlaylistStatus.SAVING )
		{
			// A save in progress is not cancelled, so it can finish writing the file, while a load
			// is cut short.
			if ( (playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isSaving()) )
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}

		if ( (playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()) )
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Cancel current action in case of user defined cancel.
		if (intent != null)
		{
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while an earlier job is still running on the worker thread.
			final String action = intent.getAction();

			if ( ACTION_CANCEL.equals(action) )
			{
				// Nothing in this class clears the flag, so it stays set for the life of this
				// service instance.
				cancelled = true;

				if ( playlistLoader != null )
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;

				if ( playlistExpander != null )
					playlistExpander.cancel();
				
				stopSelf();
			}
		}

		// The cancel intent is still queued by super, but onHandleIntent matches no action for it
		// and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
    protected void onHandleIntent(Intent intent) 
    {
    	if (intent != null)
    	{
    		final String action = intent.getAction();

			if ( ACTION_LOAD.equals(action) )
			{
				// LOADING is persisted before the filename check, so isLoadingOrExpanding reports
				// true from the very start of the job.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A null or empty filename fails at once with ERROR_LOADING; for null, the error
				// broadcast carries no filename extra.
				if ( (filename == null) || "".equals(filename) )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The method returns null for a stale, missing, failed or cancelled load, and the
				// status field then tells which of these happened.
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Only report the result if cancellation did not occur.
				if ( (!cancelled) && ( ((playlistLoader == null) || !playlistLoader.isCancelled()) &&
									   ((playlistExpander == null) || !playlistExpander.isCancelled()) ) )
				{
					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Broadcast_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast is sent, so a receiver
							// that calls getLastPlaylist gets this playlist.
							setLastPlaylist(playlist);

							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// The not-loaded broadcast carries the status left by loadPlaylist, such
						// as STALE, NOT_FOUND or ERROR_LOADING, so a receiver can tell a stale
						// file from a missing one.
						final Intent broadcastIntent = new Intent();
						
						broadcastIntent.setAction(Broadcast_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else
			if ( ACTION_EXPAND.equals(action) )
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;

				// Expansion works on the playlist from the last successful load or expansion; if
				// there is none, it fails at once with ERROR_EXPANDING.
				final Playlist lastPlaylist = getLastPlaylist();

				if (lastPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String lastPlaylistId = lastPlaylist.id;

				// Pull settings for expanding from the command intent.
				final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String targetFilename = intent.getStringExtra(EXTRA_FILENAME);

				final boolean saveAfterExpanding;
				{
					// Saving after expansion needs both the flag and a filename that is not empty;
					// savePlaylist still rejects a null name with ERROR_SAVING.
					final boolean hasFilename = !"".equals(targetFilename);
					saveAfterExpanding = hasFilename && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				// Stop if the action was cancelled.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, lastPlaylist.id);
					return;
				}
				else
				if (lastPlaylist != null)
				{
					final Resources res = getResources();

					if (res != null)
					{
						// Create the expander.
						playlistExpander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.name);

						// Expand using the string arrays from resources.
						if (playlistExpander != null)
						{
							final String[] files = res.getStringArray(fileResId);
							final String[] titles = res.getStringArray(titleResId);
							final String[] descriptions = res.getStringArray(descriptionResId);
							final String[] trackTypes = res.getStringArray(trackTypeResId);
							
							// Pull settings for expanding from the existing playlist.
							playlistExpander.position = lastPlaylist.position;
							playlistExpander.repeat = lastPlaylist.repeat;
							playlistExpander.shuffle = lastPlaylist.shuffle;
							playlistExpander.currentIndex = lastPlaylist.currentIndex;

							// expand and build run here on the worker thread, and a cancel sent
							// through onStartCommand can reach the expander while they run.
							playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Report cancellation of the expansion.
				if ( (playlistExpander != null) && playlistExpander.isCancelled() )
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, lastPlaylistId);
				}
				else
				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					// Receives the expanded playlist, which replaces lastPlaylist only below.
					AudioService.playlistExpanded(playlist);

					// Broadcast the expanded playlist without a filename, since it was not loaded from a file.
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Broadcast_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setLastPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}

					// Persist the file, if requested.
					if (saveAfterExpanding)
						savePlaylist(playlist, targetFilename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, lastPlaylistId);
				}
			}
			else
			if ( ACTION_SAVE.equals(action) )
			{
				setStatus(PlaylistStatus.SAVING);
				// This saves whatever getLastPlaylist holds; if there is no playlist or no
				// filename, savePlaylist broadcasts an error.
				savePlaylist(getLastPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			// ACTION_CANCEL is handled in onStartCommand().
    	}
    }
    
	/**
	 * The loader is kept in the field so onStartCommand and onDestroy can cancel it. The method
	 * returns a playlist only when the load neither failed nor was cancelled and, when
	 * maxAgeMillisecs is above zero, the file's timestamp is neither in the future nor older than
	 * the limit. Otherwise it returns null with the status set to STALE, NOT_FOUND or
	 * ERROR_LOADING; a cancel leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		try
		{
			if (playlistLoader != null)
			{
				// The current time is read before the load, so the file's age is measured from
				// when the job started reading.
				final long currentTimeMillis = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				if ( playlistLoader.hasFailed() )
					setStatus(PlaylistStatus.ERROR_LOADING);

				if ( !playlistLoader.isCancelled() && !playlistLoader.hasFailed() )
				{
					if (maxAgeMillisecs > 0) // Only check age if a non-zero age limit was specified. 
					{
						// With a limit of 86400000 and a timestamp 90000000 ms before now, the age
						// of 90000000 exceeds the limit and the file is stale. A timestamp later
						// than now gives a negative age, which also counts as stale.
						final long fileAgeMillisecs = currentTimeMillis - playlistLoader.timestampMillis;
						final boolean fileStale = (fileAgeMillisecs < 0) || (fileAgeMillisecs > maxAgeMillisecs);

						// The stored playlist is too old to be used.
						if (fileStale)
						{
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}

					playlist = playlistLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the new playlist before onHandleIntent sends the
					// loaded broadcast.
					AudioService.playlistLoaded(playlist);
				}
			}
		}
		catch (FileNotFoundException exc)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException exc)
		{
			exc.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * The playlist is written through a new loader built from it. On success the status becomes
	 * SAVED and a saved broadcast is sent. A null playlist, a null or empty filename, or an
	 * IOException all lead to ERROR_SAVING and an error broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			if ( (filename != null) && !"".equals(filename) )
			{
				setStatus(PlaylistStatus.SAVING);
				playlistLoader = new Playlist.PlaylistLoader(playlist);

				if (playlistLoader == null)
					return;
				
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					// Returning here skips the shared error path at the end, which every other
					// branch falls through to.
					return;
				}
				catch (IOException exc)
				{
					exc.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Each status change goes both to the volatile field, which broadcastError and onDestroy read,
	 * and to shared preferences, which the static helpers read.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		persistStatus(PREF_STATUS, newStatus);
	}

	private void persistStatus(String name, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(name, value.name());
				// commit writes synchronously, which is acceptable here because this runs on the
				// worker thread, and the stored status is current before the job continues.
				editor.commit();
			}
		}
	}

	/**
	 * The method returns UNKNOWN when no status has been stored; valueOf throws if the stored
	 * string matches no constant.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			final String preferenceName = PREF_STATUS;

			if ( prefs.contains(preferenceName) )
				status = PlaylistStatus.valueOf( prefs.getString(preferenceName, PlaylistStatus.UNKNOWN.name()) );
		}

		return status;
	}

	/**
	 * These helpers read the persisted status, not the field, so any context can query them
	 * without a service instance.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return ( loadStatus(context) == PlaylistStatus.EXPANDING );
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = loadStatus(context);

		return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = loadStatus(context);

		return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
	}

	// Action to execute.
	
	/** Loads a playlist from a file. */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	
	/** Saves the last playlist to a file. */
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	/** Cancels the current action. */
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/**
	 * This action expands the last playlist with the resource arrays named by the RES_ID extras
	 * and can save it afterwards.
	 */
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	// Extra parameters for action.
	
	/** Name of file to load */
	public static final String EXTRA_FILENAME = "com.briteBex.PlaylistManager.extra.FILENAME";
	
	/** Maximum age of a loaded playlist; zero or less disables the age check. */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.briteBex.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * This extra and the three below give the resource ids of the string arrays that ACTION_EXPAND
	 * reads.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.briteBex.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.briteBex.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.briteBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.briteBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * When true and EXTRA_FILENAME is not empty, the expanded playlist is saved to that file.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.briteBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcast actions.
	public static final String Broadcast_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String Broadcast_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String Broadcast_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String Broadcast_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Error broadcasts always carry EXTRA_STATUS, and carry EXTRA_FILENAME and EXTRA_PLAYLIST_ID
	 * when they are known.
	 */
	public static final String Broadcast_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/** status name found as an extra */
	public static final String EXTRA_STATUS = "com.briteBex.PlaylistManager.extra.STATUS";
	
	/** playlist id found as an extra */
	public static final String EXTRA_PLAYLIST_ID = "com.briteBex.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * This is the key under which the status name is stored in PREFERENCE_FILE.
	 */
	public static final String PREF_STATUS = "STATUS";

	private static final String PREFERENCE_FILE = "com.briteBex.Audioplayer_1597266436_2ec280a27d.PlaylistManager";
	
	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(Broadcast_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status is read from the field, so it must be set first; every caller sets an ERROR_ or
	 * CANCELLED_ status just before calling this.
	 */
	private void broadcastError(String causeFile, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(Broadcast_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (causeFile != null)
			intent.putExtra(EXTRA_FILENAME, causeFile);

		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597266436_2ec280a27d_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * This is the shared prefix of all action and broadcast strings, and the static initializers
	 * above call it.
	 */
	public static String getActionPrefix()
	{
		return "com.briteBex.Audioplayer_1597266436_2ec280a27d.PlaylistManager.";
	}
}
