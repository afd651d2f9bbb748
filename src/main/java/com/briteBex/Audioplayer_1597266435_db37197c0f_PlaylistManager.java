/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread and
 * reports each outcome as a local broadcast. Each step is also written as a status name to shared
 * preferences, which the static readers below query from other components. A load accepts a stored
 * playlist only if it is not older than a given age. An expand builds a full playlist from the
 * current one plus string-array resources, and a save writes a playlist to a named file. Loaded or
 * expanded results become the static current playlist that later expand and save requests read,
 * and a cancel request flags the loader and expander so running work can stop early.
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

public class Audioplayer_1597266435_db37197c0f_PlaylistManager extends IntentService {
	/**
	 * Action names that clients put on request intents; the broadcast names below are what the
	 * service sends back, and the extra keys label intent data in both directions.
	 */
	private static final String LOAD = "com.briteBex.Audioplayer_1597266435_db37197c0f.PlaylistManager.action.LOAD";
	private static final String EXPAND = "com.briteBex.Audioplayer_1597266435_db37197c0f.PlaylistManager.action.EXPAND";
	private static final String SAVE = "com.briteBex.Audioplayer_1597266435_db37197c0f.PlaylistManager.action.SAVE";
	private static final String CANCEL = "com.briteBex.Audioplayer_1597266435_db37197c0f.PlaylistManager.action.CANCEL";
	private static final String PLAYLIST_LOADED = "com.briteBex.Audioplayer_1597266435_db37197c0f.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.briteBex.Audioplayer_1597266435_db37197c0f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.briteBex.Audioplayer_1597266435_db37197c0f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "com.briteBex.Audioplayer_1597266435_db37197c0f.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR = "com.briteBex.Audioplayer_1597266435_db37197c0f.PlaylistManager.broadcast.ERROR";
	private static final String FILENAME = "com.briteBex.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_MILLISECS = "com.briteBex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_ID = "com.briteBex.PlaylistManager.extra.PLAYLIST_ID";
	private static final String STATUS = "com.briteBex.PlaylistManager.extra.STATUS";
	private static final String FILES_RES_ID = "com.briteBex.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = "com.briteBex.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "com.briteBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "com.briteBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = "com.briteBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREFS_NAME = "com.briteBex.Audioplayer_1597266435_db37197c0f.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because these fields are written on the worker thread but read or changed on the
	 * main thread in onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so it outlives the service instance; expand and save requests read it, and the static
	 * accessors expose it to other components.
	 */
	private static Playlist currentPlaylist;
	
	public Audioplayer_1597266435_db37197c0f_PlaylistManager() {
		super("Audioplayer_1597266435_db37197c0f_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Every action and broadcast name above starts with exactly this string, so it can be used to
	 * recognise them.
	 */
	public static String getActionPrefix() {
		return "com.briteBex.Audioplayer_1597266435_db37197c0f.PlaylistManager.";
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it has to be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left untouched; otherwise a loader still loading or
		// saving is marked cancelled.
		if (status != PlaylistStatus.SAVING && store != null) {
			if (store.isLoading() || store.isSaving()) {
				store.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL reaches the loader
		// and expander while an earlier request is still being handled; the intent is still passed
		// on and queued, where onHandleIntent does nothing with it.
		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		
		if (LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			Playlist playlist = null;
			String filename = intent.getStringExtra(FILENAME);
			// Defaults to one day (24 × 60 × 60 × 1000 = 86400000 ms) when the extra is absent;
			// createLoadIntent always passes 0, which turns the age check off.
			long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
			 if (filename == null || "".equals(filename)) {
				 setStatus(PlaylistStatus.ERROR_LOADING);
				 sendErrorBroadcast(filename, null);
				 return;
			 }
			 
			playlist = loadPlaylist(filename, maxAgeMilliSecs);
			// Checked after loading so that a cancel arriving during the load gives a
			// CANCELLED_LOADING error broadcast instead of a loaded one.
			if (cancelled || (store != null && store.isCancelled()) 
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			if (playlist != null) {
				 
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist becomes current before the broadcast is sent, so receivers
					// calling getCurrentPlaylist see it.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(FILENAME, filename);
					broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}					
				return;
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here carries the reason that loadPlaylist recorded: NOT_FOUND, STALE
				// or ERROR_LOADING.
				broadcastIntent.putExtra(STATUS, status.name());
				broadcastIntent.putExtra(FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			String playlistID = null;
			// Expansion works on the static current playlist, so a load must have set it first;
			// with none, the request ends as ERROR_EXPANDING with no playlist ID.
			Playlist unexpandedPlaylist = currentPlaylist;
			if (unexpandedPlaylist != null) {
				playlistID = unexpandedPlaylist.id;
				int filesResID = intent.getIntExtra(FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(TITLES_RES_ID, 0);
				int descriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(FILENAME);
				// Saving happens only when the flag is true and the filename is not empty; a null
				// filename lets the flag through, and savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean save = 
					"".equals(filename) == false ?
							intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false) : 
								false;
				// A cancelled expansion ends here, reported as cancelled
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, unexpandedPlaylist.id);
					return;
				} else if (unexpandedPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name); 
						if (expander != null) {
							// The four resource arrays are passed to expand in this order: files,
							// titles, descriptions, track types.
							String[] files = res.getStringArray(filesResID);
							String[] titles = res.getStringArray(titlesResID);
							String[] descriptions = res.getStringArray(descriptionsResID);
							String[] trackTypes = res.getStringArray(trackTypesResID);
							// Playback state (shuffle, current index, repeat, position) is copied
							// from the unexpanded playlist onto the expander before it builds.
							expander.shuffle = unexpandedPlaylist.shuffle;
							expander.currentIndex = unexpandedPlaylist.currentIndex;
							expander.repeat = unexpandedPlaylist.repeat;
							expander.position = unexpandedPlaylist.position;
							playlist = expander.expand(
									files, 
									titles, 
									descriptions, 
									trackTypes).build();
						}
					}
				}
				
				// A cancel from onStartCommand can land while expand runs; the built playlist is
				// then discarded and reported as cancelled.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistID);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService receives the expanded playlist, and it does so before
					// currentPlaylist is replaced.
					AudioService.playlistExpanded(playlist);
					
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
						
					// The save reuses the expanded playlist and filename, so the final persisted
					// status is SAVED or ERROR_SAVING rather than EXPANDED.
					if (save == true) {
						savePlaylist(playlist, filename);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistID);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, playlistID);
				return;
			}
		} else if (SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever is current; if nothing has been loaded or expanded yet this is null
			// and ends as ERROR_SAVING.
			savePlaylist(currentPlaylist , intent.getStringExtra(FILENAME));
		} else if (CANCEL.equals(action)) {
			
		}
	}
	/**
	 * Returns null on cancel, loader failure, missing file, I/O error or a stale file, with the
	 * status recording which case occurred. The loader is kept in store so that cancel and
	 * onDestroy can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {		
		store = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (store != null) {
			try {
				long currentMilliSecs = System.currentTimeMillis();
				store.load(this, filename);
				if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (store.isCancelled() || store.hasFailed()) {
					return playlist;
				}
				// The current time is taken before the load, so age is measured from the start of
				// the request.
				final long playlistAge = 
					currentMilliSecs - store.timestampMillis;
				
				// Example: with maxAge 86400000 and a file stamped 90000000 ms before now, age
				// 90000000 is over the limit, so the result is STALE and null. A stamp in the
				// future gives a negative age and is also stale, while maxAge 0 or below accepts
				// any age.
				if ((maxAgeMilliSecs > 0 &&
						(playlistAge < 0 || (playlistAge > maxAgeMilliSecs)))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = store.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
					// broadcast.
					AudioService.playlistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Rejects a null playlist or a null or empty filename; otherwise wraps the playlist in a new
	 * loader held in store, so cancel and onDestroy can see it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) { 
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		store = new Playlist.PlaylistLoader(playlist);
		 if (store == null) {
			 return;
		 }
		 try {
			 store.save(this, filename);
			 setStatus(PlaylistStatus.SAVED);
			 sendSavedBroadcast(filename);
		 } catch (IOException e) {
			 e.printStackTrace();
			 setStatus(PlaylistStatus.ERROR_SAVING);
			 sendErrorBroadcast(filename, null);
		 }
		 
	}
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Every status change is written at once with commit, so readStatus in other components
		// sees it immediately; the write blocks the worker thread until it is done.
		persistStatus(STATUS_KEY, status);
	}

	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = 
			getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}	

	/**
	 * Returns UNKNOWN when no status has ever been written; otherwise returns the last status
	 * recorded, which stays in preferences after the service stops.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = 
			contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (settings != null) {
			if (settings.contains(STATUS_KEY)) {
				savedStatus = 
					PlaylistStatus.valueOf(
						settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name())
					); 
			}
		}
		
		return savedStatus;
	}
	
	/**
	 * These helpers read the persisted status rather than the service fields, so they work from
	 * any component without a running service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		if (status != null) {
			if (status == PlaylistStatus.EXPANDING) {
				return true;
			}
		}
		return false;
		
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		if (status != null) {
			if (status == PlaylistStatus.LOADING ||
					status == PlaylistStatus.EXPANDING) {
				return true;
			}
		}
		return false;
		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		if (status != null) {
			if (status == PlaylistStatus.SAVING ||
					status == PlaylistStatus.EXPANDING) {
				return true;
			}
		}
		return false;
		
	}
	
	/**
	 * A max age of 0 turns off the staleness check, so any stored playlist that loads is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD, null, context, Audioplayer_1597266435_db37197c0f_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void sendSavedBroadcast(String filename) {
		Intent broadCastIntent = new Intent();
		broadCastIntent.setAction(PLAYLIST_SAVED);
		broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadCastIntent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(broadCastIntent);
	}
	
	/**
	 * The STATUS extra is the name of the status each caller sets just before calling; filename
	 * and playlist ID are added only when non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistID) {
		Intent broadCastIntent = new Intent();
		broadCastIntent.setAction(ERROR);
		broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadCastIntent.putExtra(STATUS, status.name());
		if (filename != null) {
			broadCastIntent.putExtra(FILENAME, filename);
		}
		if (playlistID != null) {
			broadCastIntent.putExtra(PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadCastIntent);
	}

}
