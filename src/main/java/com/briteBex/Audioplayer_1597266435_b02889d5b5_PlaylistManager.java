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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class
Audioplayer_1597266435_b02889d5b5_PlaylistManager
extends IntentService
{
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
   * runs on the worker thread that creates and uses these objects.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;

  /**
   * The in-memory copy is used for EXTRA_STATUS in broadcasts. setStatus also writes it to shared
   * preferences so getStatus can read it from other components.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Static, so the playlist outlives each service instance. ACTION_EXPAND and ACTION_SAVE both act
   * on it, so ACTION_LOAD must place it first.
   */
  private static Playlist currentPlaylist;
  static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
  static Playlist getCurrentPlaylist() { return currentPlaylist; }

  public
  Audioplayer_1597266435_b02889d5b5_PlaylistManager()
  {
    super("Audioplayer_1597266435_b02889d5b5_PlaylistManager");
  }

  @Override
  public void
  onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void
  onDestroy()
  {
    // A store that is writing during ACTION_SAVE is left alone, so a save in progress is not
    // marked cancelled.
    if (status != PlaylistStatus.SAVING)
    {
      if ((loader != null) && (loader.isLoading() || loader.isSaving()))
      {
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
    }
    if ((expander != null) && (expander.isRunning() || expander.isPending()))
    {
      expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * ACTION_CANCEL is handled here, on the main thread, so it takes effect while an earlier intent
   * is still running on the worker thread. Waiting its turn in the queue would be too late.
   */
  @Override
  public int
  onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();

      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;
        if (loader != null) { loader.state = Playlist.PlaylistLoader.State.CANCELLED; }
        if (expander != null) { expander.cancel(); }

        // Stopping the service also runs onDestroy, which cancels any loader or expander still
        // active.
        stopSelf();
      }
    }

    // The cancel intent is still queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void
  onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms. This fits in an int before
        // it is widened to long.
        final long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
        if ((filename == null) || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          final Playlist loadedPlaylist = loadPlaylist(filename, max_age);
          // A cancel can arrive while loading, so it is checked afterwards. A cancel wins even
          // when a playlist was read.
          if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else
          {
            if (loadedPlaylist != null)
            {
              if (loadedPlaylist != null)
              {
                final Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The current playlist is replaced before the broadcast, so receivers calling
                // getCurrentPlaylist see the new one.
                currentPlaylist = loadedPlaylist;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                broadcastManager.sendBroadcast(loadedIntent);
              }
            }
            else
            {
              // A null result covers stale, not found and IO errors. EXTRA_STATUS tells receivers
              // which one happened.
              final Intent notFoundIntent = new Intent();
              notFoundIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
              notFoundIntent.putExtra(EXTRA_STATUS, status.name());
              notFoundIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(notFoundIntent);
            }
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // The static field is read once, so a change made elsewhere during this expand does not
        // affect it.
        final Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          String playlistID = playlist.id;
          Playlist expandedPlaylist = null;
          // All four array ids must be passed. The default 0 names no resource.
          int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descrsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A save happens only when the flag is set and the filename is not empty. A missing
          // filename passes this check but ends in ERROR_SAVING inside savePlaylist.
          boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
            return;
          }
          else if (playlist != null)
          {
            final Resources resources = getResources();
            if (resources != null)
            {
              // Held in a field so onStartCommand and onDestroy can cancel it while build() runs.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (expander != null)
              {
                final String[] fileTracks = resources.getStringArray(filesResID);
                final String[] titleTracks = resources.getStringArray(titlesResID);
                final String[] descrTracks = resources.getStringArray(descrsResID);
                final String[] trackTypes = resources.getStringArray(typesResID);
                // These settings are copied from the rough playlist so the expanded one keeps
                // them.
                expander.shuffle = playlist.shuffle;
                expander.currentIndex = playlist.currentIndex;
                expander.repeat = playlist.repeat;
                expander.position = playlist.position;
                expandedPlaylist = expander.expand(fileTracks, titleTracks, descrTracks, trackTypes).build();
              }
            }
          }

          if ((expander != null) && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
          }
          else
          {
            if (expandedPlaylist != null)
            {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService is given the expanded playlist, before it replaces currentPlaylist.
              AudioService.playlistExpanded(expandedPlaylist);
              if (expandedPlaylist != null)
              {
                final Intent expandedIntent = new Intent();
                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expandedPlaylist;
                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(expandedIntent);
              }

              // The save runs after PLAYLIST_EXPANDED has been sent. A failed save sends its own
              // ERROR broadcast.
              if (saveAfterExpanding) { savePlaylist(expandedPlaylist, filename); }
            }
            else
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistID);
            }
          }
        }
        else
        {
          // Expanding with no current playlist is an error; ACTION_LOAD must run first.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // A null current playlist or a missing or empty filename ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Returns null when the file is stale, not found, failed or cancelled. The status set here says
   * which.
   */
  private Playlist
  loadPlaylist(String filename, long max_age_milliseconds)
  {
    Playlist result = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        final long now = System.currentTimeMillis();
        loader.load(this, filename);

        if (loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        if (! loader.isCancelled() && ! loader.hasFailed())
        {
          // Example with the default max age: now 100,000,000 minus lastModified 10,000,000 gives
          // an age of 90,000,000. That exceeds 86,400,000, so the result is STALE.
          final long age = now - loader.timestampMillis;

          // A max age of zero or less turns the check off. A negative age, meaning a file dated
          // after now, counts as stale.
          if ((max_age_milliseconds > 0) && ((age < 0) || (age > max_age_milliseconds)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            result = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent makes this the current playlist.
            AudioService.playlistLoaded(result);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        // FileNotFoundException is an IOException, so its catch must stay first to get NOT_FOUND.
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return result;
  }

  /**
   * Broadcasts PLAYLIST_SAVED on success. Any bad input or write failure falls through to
   * ERROR_SAVING and an ERROR broadcast.
   */
  private void
  savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replacing loader matters: onDestroy checks the SAVING status so it does not cancel this
      // store.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
      {
        return;
      }
      try
      {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Every status change is persisted, not only the final one.
   */
  private void
  setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    saveStatus(PM_STATUS, newStatus);
  }

  private void
  saveStatus(String key, PlaylistStatus value)
  {
    final SharedPreferences prefs = getSharedPreferences("com.briteBex.Audioplayer_1597266435_b02889d5b5.PlaylistManager", MODE_PRIVATE);
    if (prefs != null)
    {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously, so getStatus callers see the value once this returns.
        editor.commit();
      }
    }
  }

  static PlaylistStatus
  getStatus(ContextWrapper context)
  {
    // The result is UNKNOWN until any status has been stored.
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences("com.briteBex.Audioplayer_1597266435_b02889d5b5.PlaylistManager", MODE_PRIVATE);
    if ((prefs != null) && prefs.contains(PM_STATUS))
    {
      result = PlaylistStatus.valueOf(prefs.getString(PM_STATUS, PlaylistStatus.UNKNOWN.name())) ;
    }

    return result;
  }

  static boolean
  isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean
  isLoadingOrExpanding(ContextWrapper context)
  {
    final PlaylistStatus status = getStatus(context);

    // EXPANDING also counts as loading.
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean
  isSavingOrExpanding(ContextWrapper context)
  {
    final PlaylistStatus status = getStatus(context);

    // EXPANDING also counts as saving, since an expand may end in a save.
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  static Intent
  createLoadIntent(Context context, String filename)
  {
    Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1597266435_b02889d5b5_PlaylistManager.class);
    result.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check, so an existing file is always read.
    result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return result;
  }

  private static final String PM_STATUS = "STATUS";

  private void
  broadcastSaved(String filename)
  {
    final Intent saveIntent = new Intent();
    saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
    saveIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(saveIntent);
  }

  private void
  broadcastError(String filename, String playlist_id)
  {
    final Intent error_intent = new Intent();
    error_intent.setAction(BROADCAST_ERROR);
    error_intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status lets receivers tell a cancel from a failure. Filename and id are added only when
    // non-null.
    error_intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
    {
      error_intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlist_id != null)
    {
      error_intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
    }
    broadcastManager.sendBroadcast(error_intent);
  }

  /**
   * Actions and broadcasts share this prefix. Receivers match on the full strings, so changing it
   * breaks their filters.
   */
  private static final String ACTION_PREFIX = "com.briteBex.Audioplayer_1597266435_b02889d5b5.PlaylistManager.";

  // The extras use a shorter prefix than the actions and broadcasts
  private static final String EXTRA_PREFIX = "com.briteBex.PlaylistManager.";

  public static String
  getActionPrefix() { return ACTION_PREFIX; }

  /**
   *  The Action included in the Intent used for loading a Playlist from a file and making it
   *  the current one.
   *
   *  You can control how long the Playlist is cached with EXTRA_MAX_AGE_MILLISECS.
   *
   *  Values of 0 will always load the Playlist from the file, values &lt; 0 will
   *  disregard the file modification time (no cache) and values &gt; 0 will only load
   *  if the file was modified in the specified period.
   *
   * @see #EXTRA_FILENAME
   * @see #EXTRA_MAX_AGE_MILLISECS
   * @see #ACTION_SAVE
   * @see #ACTION_EXPAND
   */
  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

  /**
   *  The Action included in the Intent used for saving a Playlist to a file.
   *  Use EXTRA_FILENAME to specify the file you want to save the current Playlist to.
   *
   * @see #EXTRA_FILENAME
   * @see #ACTION_LOAD
   * @see #ACTION_EXPAND
   */
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

  /**
   *  The Action included in the Intent used for expanding a rough Playlist and making
   *  it the current one.
   *
   *  This Action only affects the current Playlist, placed by a previous use of ACTION_LOAD.
   *
   *  Use EXTRA_FILES_RES_ID to pass a String array with file entry names, EXTRA_TITLES_RES_ID
   *  for short Track titles, EXTRA_DESCRIPTIONS_RES_ID for Track Descriptions and
   *  EXTRA_TRACK_TYPES_RES_ID for a list of String identifying the type of Track
   *  that's in the file at the same position in the files Array.
   *
   * @see #EXTRA_FILES_RES_ID
   * @see #EXTRA_TITLES_RES_ID
   * @see #EXTRA_DESCRIPTIONS_RES_ID
   * @see #EXTRA_TRACK_TYPES_RES_ID
   * @see #ACTION_LOAD
   * @see #ACTION_SAVE
   *
   */
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

  /**
   *  The Action included in the Intent used for canceling any previous Load/Save/Expand actions.
   *
   * @see #ACTION_LOAD
   * @see #ACTION_EXPAND
   * @see #ACTION_SAVE
   */
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  /**
   *  The Broadcast Action broadcast to the applications when a Playlist is successfully loaded.
   *
   * @see #EXTRA_PLAYLIST_ID
   * @see #BROADCAST_PLAYLIST_NOT_LOADED
   * @see #ACTION_LOAD
   */
  public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

  /**
   *  The Broadcast Action broadcast to the applications when a Playlist could not be loaded.
   *
   * @see #EXTRA_FILENAME
   * @see #EXTRA_STATUS
   * @see #BROADCAST_PLAYLIST_LOADED
   * @see #ACTION_LOAD
   */
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

  /**
   *  The Broadcast Action broadcast to the applications when the current Playlist is expanded.
   *
   * @see #EXTRA_PLAYLIST_ID
   * @see #ACTION_EXPAND
   */
  public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

  /**
   *  The Broadcast Action broadcast to the applications when a Playlist is saved.
   *
   * @see #ACTION_SAVE
   */
  public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

  /**
   *  The Broadcast Action broadcast to the applications when there is an error loading,
   *  expanding or saving a Playlist.
   *
   * @see #EXTRA_FILENAME
   * @see #BROADCAST_PLAYLIST_LOADED
   * @see #BROADCAST_PLAYLIST_SAVED
   * @see #BROADCAST_PLAYLIST_EXPANDED
   */
  public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  /**
   *  The "extra" data included in broadcasts with the name of the current status.
   */
  public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

  /**
   *  The "extra" data included in Intents with the file naming the Playlist you want to
   *  load/save/expand.
   *
   * @see #ACTION_LOAD
   * @see #ACTION_SAVE
   * @see #ACTION_EXPAND
   * @see #BROADCAST_PLAYLIST_LOADED
   * @see #BROADCAST_PLAYLIST_SAVED
   * @see #BROADCAST_ERROR
   */
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

  /**
   *  The "extra" data included in Intents with the milliseconds a Playlist file is considered
   *  up to date.
   *
   * @see #ACTION_LOAD
   */
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

  /**
   *  The "extra" data included in broadcasts with the identifier of the loaded or
   *  expanded Playlist.
   *
   * @see #BROADCAST_PLAYLIST_LOADED
   * @see #BROADCAST_PLAYLIST_EXPANDED
   * @see #BROADCAST_ERROR
   */
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

  /**
   * The "extra" data included in an Intent with the resource identifier of the String array
   * used to build the list of File names for a new Playlist.
   *
   * @see #EXTRA_TITLES_RES_ID
   * @see #EXTRA_DESCRIPTIONS_RES_ID
   * @see #EXTRA_TRACK_TYPES_RES_ID
   */
  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

  /**
   * The "extra" data included in an Intent with the resource identifier of the String array
   * used to build the list of Track titles for a new Playlist.
   *
   * @see #EXTRA_FILES_RES_ID
   * @see #EXTRA_DESCRIPTIONS_RES_ID
   * @see #EXTRA_TRACK_TYPES_RES_ID
   */
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

  /**
   * The "extra" data included in an Intent with the resource identifier of the String array
   * used to build the list of Track descriptions for a new Playlist.
   *
   * @see #EXTRA_FILES_RES_ID
   * @see #EXTRA_TITLES_RES_ID
   * @see #EXTRA_TRACK_TYPES_RES_ID
   */
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

  /**
   * The "extra" data included in an Intent with the resource identifier of the String array
   * used to build the list of Track types for a new Playlist.
   *
   * @see #EXTRA_FILES_RES_ID
   * @see #EXTRA_TITLES_RES_ID
   * @see #EXTRA_DESCRIPTIONS_RES_ID
   */
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

  /**
   * Used with ACTION_EXPAND. When true and EXTRA_FILENAME is not empty, the expanded playlist is
   * saved to that file.
   */
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

}
