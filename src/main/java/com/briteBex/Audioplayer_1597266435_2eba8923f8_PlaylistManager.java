/*
 * An IntentService that loads, expands and saves a playlist on its worker thread in answer to
 * LOAD, EXPAND and SAVE intents, and reports each outcome by local broadcast. onHandleIntent picks
 * the branch by action; loadPlaylist and savePlaylist do the file work through
 * Playlist.PlaylistLoader, and expansion appends tracks from four string-array resources through
 * Playlist.PlaylistExpander. The static currentPlaylist carries a playlist between steps:
 * successful LOAD and EXPAND replace it, while EXPAND and SAVE read it, so one of those or
 * setPlaylist must run first. Each setStatus call also writes the status to shared preferences,
 * where the static readStatus helpers find it. A CANCEL intent is caught on the main thread in
 * onStartCommand and flags the running loader and expander.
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

public class Audioplayer_1597266435_2eba8923f8_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance and is shared with callers of setPlaylist
     * and getPlaylist; the worker thread writes it.
     */
    private static Playlist currentPlaylist;

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * These fields are volatile because onDestroy and onStartCommand read or write them on the
     * main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast method can
     * rely on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent; the LOAD and EXPAND branches check it after their work returns.
     */
    private volatile boolean cancelled;

    public Audioplayer_1597266435_2eba8923f8_PlaylistManager() {
        super("Audioplayer_1597266435_2eba8923f8_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // The service is being killed. Stop a running load and a running expansion.
        // A loader that is saving is left to finish, and the status is left unchanged.

        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        // An expander that is running or pending is stopped through its own cancel method rather
        // than by setting a state field.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here, not in onHandleIntent, because queued intents run one at a time
        // on the worker thread, so a queued CANCEL would only be seen after the work it should
        // stop.
        if (intent != null && (getActionPrefix()+"action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued by super, but onHandleIntent matches no branch for it
        // and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix()+"action.LOAD").equals(action)) {
                // LOADING is stored before the filename is checked, so a missing filename moves
                // the status from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.briteBex.PlaylistManager.extra.FILENAME");
                // The default of 24*3600*1000 is 86,400,000 ms; createLoadIntent sends 0 instead,
                // which turns off the age check.
                final long maxAgeMillisecs = intent.getLongExtra(
                        "com.briteBex.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24*3600*1000L); // default is one day
                Playlist userPlaylist = null;
                if (filename != null && !"".equals(filename)) {
                    userPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist returns null for a cancelled load without setting a status, so
                // cancellation is detected and reported here as CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (userPlaylist != null) {
                    // Tell the listeners that the playlist has been loaded from the saved file.
                    if (userPlaylist != null) {
                        Intent broadcastLoaded =  new Intent();
                        broadcastLoaded.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
                        broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast goes out, so a receiver
                        // calling getPlaylist gets the loaded playlist.
                        currentPlaylist = userPlaylist;
                        broadcastLoaded.putExtra("com.briteBex.PlaylistManager.extra.FILENAME", filename);
                        broadcastLoaded.putExtra("com.briteBex.PlaylistManager.extra.PLAYLIST_ID", userPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastLoaded);
                    }
                } else {
                    Intent broadcastNotLoaded = new Intent();
                    broadcastNotLoaded.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
                    broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here status is STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastNotLoaded.putExtra("com.briteBex.PlaylistManager.extra.STATUS", status.name());
                    broadcastNotLoaded.putExtra("com.briteBex.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastNotLoaded);
                }
            } else if ((getActionPrefix()+"action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The most recently loaded, expanded or set playlist.
                final Playlist unexpandedPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (unexpandedPlaylist != null) {
                    String playlistId = unexpandedPlaylist.id;
                    // Resource ids default to 0, so all four extras must be supplied;
                    // getStringArray(0) throws Resources.NotFoundException, and nothing here
                    // catches it.
                    int filesResId = intent.getIntExtra("com.briteBex.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.briteBex.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.briteBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.briteBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.briteBex.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, since "".equals(null) is false; if the
                    // flag is set, savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(
                            "com.briteBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id,
                                    unexpandedPlaylist.name);
                            if (expander != null) {
                                String[] resourceFiles = resources.getStringArray(filesResId);
                                String[] resourceTitles = resources.getStringArray(titlesResId);
                                String[] resourceDescriptions = resources.getStringArray(descriptionsResId);
                                String[] resourceTrackTypes = resources.getStringArray(trackTypesResId);
                                // Shuffle, current index, repeat and position are copied so the
                                // expanded playlist resumes where the unexpanded one stood.
                                expander.shuffle = unexpandedPlaylist.shuffle;
                                expander.currentIndex = unexpandedPlaylist.currentIndex;
                                expander.repeat = unexpandedPlaylist.repeat;
                                expander.position = unexpandedPlaylist.position;
                                // Extend the playlist with the tracks listed in the resource arrays.
                                expandedPlaylist = expander.expand(resourceFiles, resourceTitles, resourceDescriptions, resourceTrackTypes).build();
                            }
                        }
                    }
                    // The main thread may have cancelled the expander while expand was running, in
                    // which case the result is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, before currentPlaylist
                        // switches to it.
                        AudioService.playlistExpanded(expandedPlaylist);

                        // Tell the listeners that the playlist has been expanded.
                        if (expandedPlaylist != null) {
                            Intent broadcastExpanded = new Intent();
                            broadcastExpanded.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Switched before the broadcast so receivers see the expanded playlist
                            // through getPlaylist.
                            currentPlaylist = expandedPlaylist;
                            broadcastExpanded.putExtra("com.briteBex.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastExpanded);
                        }

                        if (save) {
                            // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after an
                            // expand-and-save the stored status is not EXPANDED.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix()+"action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again; it has to, because the EXPAND branch calls it as
                // well.
                setStatus(PlaylistStatus.SAVING);
                // Saves the most recently loaded, expanded or set playlist.
                final Playlist unsavedPlaylist = currentPlaylist;
                final String filename = intent.getStringExtra("com.briteBex.PlaylistManager.extra.FILENAME");
                // If no playlist has been loaded, expanded or set, or the filename is missing,
                // savePlaylist stores ERROR_SAVING and broadcasts an error.
                savePlaylist(unsavedPlaylist, filename);
            }
        }
    }

    /**
     * <p>Load a playlist from the given file.</p>
     * Returns null if loading failed, was cancelled, or the saved playlist is older
     * than maxAgeMillisecs (when maxAgeMillisecs is positive).
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillisecs) {
        Playlist userPlaylist = null;
        // Kept in a field so onStartCommand and onDestroy can mark this loader cancelled from the
        // main thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the time spent reading the file does not
                // count toward the playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A failed load sets ERROR_LOADING; a cancelled one returns without setting a
                // status, and the caller reports cancellation.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }
                // Example: with maxAgeMillisecs 86,400,000 and a file saved 90,000,000 ms before
                // now, age exceeds the limit and the status becomes STALE; a timestamp in the
                // future gives a negative age, which is STALE too; a limit of 0 or less skips the
                // check.
                long age = now - loader.timestampMillis;
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    userPlaylist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist before the caller stores it in
                    // currentPlaylist and broadcasts PLAYLIST_LOADED.
                    AudioService.playlistLoaded(userPlaylist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return userPlaylist;
    }

    /**
     * <p>Save the playlist to a file.
     * The sending Activity should exist long enough that it can receive the
     * IntentService's broadcast.</p>
     */
    private void savePlaylist(Playlist userPlaylist,
                              String filename) {
        if (userPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader field now holds a saving loader, which onDestroy checks for when the status
        // is not SAVING.
        loader = new Playlist.PlaylistLoader(userPlaylist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * <p>Set the current status, and save it in the shared preferences,
     * so it's available to static methods.</p>
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it, and the preference copy follows
        // for the static readers.
        this.status = status;
        putStatusPref("STATUS", status);
    }

    /**
     * <p>Set the current status in the shared preferences,
     * so it's available to static methods.</p>
     */
    private void putStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                "com.briteBex.Audioplayer_1597266435_2eba8923f8.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(key, value.name());
                // commit writes synchronously, so a readStatus call from another component right
                // after this returns sees the new value.
                prefsEdit.commit();
            }
        }
    }

    /**
     *
     * @param contextWrapper for example, an Activity or Service
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preference file name must match the one in putStatusPref, or readStatus always
        // returns UNKNOWN.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.briteBex.Audioplayer_1597266435_2eba8923f8.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Service or Activity
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Return true if the PlaylistManager is currently LOADing or EXPANDing.
     *
     * @param contextWrapper for example, an Activity or Service
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * Return true if the PlaylistManager is currently SAVing or EXPANDing.
     *
     * @param contextWrapper for example, an Activity or Service
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * Supply an Intent (which must be started by the caller), to tell the PlaylistManager to
     * LOAD the playlist currently saved in the given file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent naming this class, so it starts this service; the caller still has to
        // pass it to startService.
        Intent intent = new Intent(getActionPrefix()+"action.LOAD",
                null, // Uri
                context, Audioplayer_1597266435_2eba8923f8_PlaylistManager.class);
        intent.putExtra("com.briteBex.PlaylistManager.extra.FILENAME", filename);
        // loadPlaylist checks age only when maxAgeMillisecs is positive, so 0 loads a playlist of
        // any age.
        intent.putExtra("com.briteBex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // no age limit
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent saved =  new Intent();
        saved.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra("com.briteBex.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(saved);
    }

    /**
     * Reads the status field rather than taking a status argument, so callers must call setStatus
     * before this.
     */
    private void broadcastError(String filename, String expandingPlaylistId) {
        Intent err =  new Intent();
        err.setAction(getActionPrefix()+"broadcast.ERROR");
        err.addCategory(Intent.CATEGORY_DEFAULT);
        // Tell the listeners the current status, e.g. cancelled or the error during saving or loading.
        err.putExtra("com.briteBex.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            err.putExtra("com.briteBex.PlaylistManager.extra.FILENAME", filename);
        }
        if (expandingPlaylistId != null) {
            err.putExtra("com.briteBex.PlaylistManager.extra.PLAYLIST_ID", expandingPlaylistId);
        }
        broadcastManager.sendBroadcast(err);
    }

    /**
     * Actions and broadcast names are built by appending to this prefix, so senders and receivers
     * must build the same strings with it.
     */
    public static String getActionPrefix() {
        return "com.briteBex.Audioplayer_1597266435_2eba8923f8.PlaylistManager.";
    }

}
