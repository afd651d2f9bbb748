/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. onHandleIntent picks the
 * path from the intent's action: LOAD goes through loadPlaylist, EXPAND builds a new playlist from
 * four string-array resources with a PlaylistExpander, and SAVE, or EXPAND with a filename, goes
 * through savePlaylist. The static currentPlaylist is shared by these paths and by other package
 * code; LOAD and EXPAND replace it, while EXPAND and SAVE need it set first. Each step records a
 * PlaylistStatus in a field and in shared preferences, which the static readStatus helpers read
 * from any context.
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

/**
 *  This IntentService loads, expands and saves playlists, and keeps track of
 *  its current status in the shared preferences.
 */
public class Audioplayer_1597266435_2e1820c916_PlaylistManager extends IntentService {
    
    /**
     * Used only as the worker thread name passed to the superclass constructor.
     */
    private static final String TAG = "Audioplayer_1597266435_2e1820c916_PlaylistManager";
    
    private static final String PACKAGE_NAME = 
        "com.briteBex.Audioplayer_1597266435_2e1820c916" + ".PlaylistManager";
    
    /**
     * Same text as PACKAGE_NAME, but used as the name of the preferences file holding the status.
     */
    private static final String SHARED_PREFS_NAME =
            "com.briteBex.Audioplayer_1597266435_2e1820c916" + ".PlaylistManager";

    /* package protected (code within this package can call this field) */
    static final String BROADCAST_PREFIX = PACKAGE_NAME + ".broadcast.";

    /**
     * This is an intent that will load a playlist.
     * The name of the playlist to load will be passed using an intent extra
     * with the name
     * {@link #EXTRA_FILENAME}.
     */
    private static final String LOAD_PLAYLIST_ACTION = PACKAGE_NAME + ".action.LOAD";
    private static final String EXPAND_PLAYLIST_ACTION = PACKAGE_NAME + ".action.EXPAND";
    private static final String SAVE_PLAYLIST_ACTION = PACKAGE_NAME + ".action.SAVE";
    /**
     * Public so callers outside the package can build a cancel intent; it is acted on in
     * onStartCommand on the main thread, not on the worker thread.
     */
    public static final String CANCEL_ACTION = PACKAGE_NAME + ".action.CANCEL";

    /* package protected (code within this package can call this field) */
    static final String PLAYLIST_LOADED_BROADCAST =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /* package protected (code within this package can call this field) */
    static final String PLAYLIST_EXPANDED_BROADCAST =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /* package protected (code within this package can call this field) */
    static final String PLAYLIST_SAVED_BROADCAST =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Sent when loading ended without a playlist and was not cancelled; carries the status name
     * and the filename.
     */
    static final String PLAYLIST_NOT_LOADED_BROADCAST =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    /**
     * Sent for failures and cancellations; its status extra is copied from the status field when
     * broadcastError runs, so setStatus must be called first.
     */
    static final String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";

    // The extras use a shorter prefix than the actions and broadcasts.
    private static final String EXTRA_PREFIX = "com.briteBex.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * When this extra is absent, onHandleIntent falls back to 86400000; a value of zero or less
     * turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    // Resource IDs to be used for playlist expansion

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Has no effect when the filename extra is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Extras carried by the broadcasts: STATUS holds a PlaylistStatus name, PLAYLIST_ID a
     * playlist's id.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // Key under which the status is stored in the shared preferences.
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives a single service instance and is the same object seen through
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Created in onCreate; every broadcast goes through it and so stays within this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns the prefix that starts every action string and, with "broadcast." added, every
     * broadcast action.
     */
    public static String getActionPrefix() {
        return PACKAGE_NAME + ".";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any intent is handled, since every handling path can broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader of the latest load or save; onStartCommand and onDestroy cancel it by setting its
     * state field.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent; LOAD checks it after loading and EXPAND before building.
     */
    private volatile boolean cancelled;

    public Audioplayer_1597266435_2e1820c916_PlaylistManager() {
        super(TAG);
    }

    @Override
    public void onDestroy() {
        // Tell the store that it has been cancelled and doesn't need to keep
        // working.
        // Unless the PlaylistLoader is in the middle of saving a new playlist.
        if ((status != PlaylistStatus.SAVING) && (store != null)) {
            // Only a loader that is still loading or saving is marked cancelled; a finished one
            // keeps its final state.
            if (store.isLoading() || store.isSaving()) {
                store.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        // Cancelled only while pending or running.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier intent is still being handled on the worker thread.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if ((intent != null) && (CANCEL_ACTION.equals(intent.getAction()))) {
            cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The cancel intent is still passed to super below and queued; onHandleIntent does
            // nothing with it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads, expands or saves a playlist, depending on the intent's action,
     * and broadcasts the result.
     *
     * @param intent The initialization parameters for loading, expanding or
     *            saving the playlist
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_PLAYLIST_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always supplies 0, so this default applies only to intents
                // built elsewhere.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A missing or empty filename fails at once without creating a loader;
                // broadcastError leaves out a null filename.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // If the loader was cancelled during load, loadPlaylist returns null without
                    // setting a status, and the check below turns that into CANCELLED_LOADING.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Three cancel sources are checked: the service flag, the loader's state, and
                    // an expander left over from an earlier EXPAND intent.
                    if (! cancelled 
                            && ! (store != null && store.isCancelled())
                            && ! (expander != null && expander.isCancelled())) {
                        // loadPlaylist has already set the status (STALE, NOT_FOUND or
                        // ERROR_LOADING), and the broadcast carries it.
                        if (playlist == null) {
                            Intent statusIntent = new Intent();
                            statusIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            statusIntent.putExtra(EXTRA_STATUS, status.name());
                            statusIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(statusIntent);
                        } else {
                            if (playlist != null) {
                                Intent statusIntent = new Intent();
                                statusIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast, so receivers
                                // calling getCurrentPlaylist get the new playlist; the status is
                                // already FRESH.
                                currentPlaylist = playlist;
                                statusIntent.putExtra(EXTRA_FILENAME, filename);
                                statusIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                                broadcastManager.sendBroadcast(statusIntent);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                }
            } else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the whole expansion works on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist expandingPlaylist = currentPlaylist;
                if (expandingPlaylist != null) {
                String currentPlaylistId = expandingPlaylist.id;
                Playlist playlist = null;
                // Each ID defaults to 0 when missing; getStringArray throws
                // Resources.NotFoundException for an ID that does not exist, so callers must
                // supply all four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // For example, a filename of "" gives false whatever the extra says; a null
                // filename passes this test and, with the extra true, reaches savePlaylist, which
                // reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel received before this point reports CANCELLED_EXPANDING with the
                // playlist id and builds nothing.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandingPlaylist.id);
                    return;
                } else {
                    if (expandingPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while expand is running.
                            expander = new Playlist.PlaylistExpander(expandingPlaylist.id,
                                    expandingPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander starts from the current playlist's shuffle, index,
                                // repeat and position.
                                expander.shuffle = expandingPlaylist.shuffle;
                                expander.currentIndex = expandingPlaylist.currentIndex;
                                expander.repeat = expandingPlaylist.repeat;
                                expander.position = expandingPlaylist.position;
                                playlist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                }
                // A cancelled expander is reported as cancelled even if it returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else {
                    if (playlist != null) {
                        // Order here: status EXPANDED is stored, AudioService is told, then
                        // currentPlaylist is replaced and the broadcast sent.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist, which replaces currentPlaylist below.
                        AudioService.playlistExpanded(playlist);
                        if (playlist != null) {
                            Intent statusIntent = new Intent();
                            statusIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            statusIntent
                                    .putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(statusIntent);
                        }
                        // Saving runs after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED first and PLAYLIST_SAVED or ERROR later, with the
                        // status moving on to SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                } else {
                    // No current playlist to expand, so the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_PLAYLIST_ACTION.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; null yields ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // Handle this in onStartCommand instead.
            }
        }
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the stored
     * timestamp passes the age check; otherwise returns null after setting ERROR_LOADING, STALE or
     * NOT_FOUND, or without changing the status if the load was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // Read before load, so time spent loading does not count toward the age.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (! store.isCancelled() && ! store.hasFailed()) {
                    // Example: now 10,000 and timestamp 4,000 give age 6,000, accepted with a
                    // maximum of 0 or 6,000 and STALE with 5,000; a timestamp after now gives a
                    // negative age, STALE unless the maximum is 0 or less.
                    long ageMillisecs = now - store.timestampMillis;
                    if ((maxAgeMillisecs <= 0)
                            || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs))) {
                        playlist = store.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent replaces currentPlaylist and
                        // broadcasts.
                        AudioService.playlistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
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
     * Success broadcasts PLAYLIST_SAVED; a null playlist, a missing filename or an IOException
     * sets ERROR_SAVING and broadcasts ERROR with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces store, so a later cancel targets this save; onDestroy leaves it alone while
            // the status is SAVING.
            store = new Playlist.PlaylistLoader(playlist);
            if (store == null) {
                return;
            } else {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Field and preferences are written together, so readStatus elsewhere matches this service
     * after each step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before the worker
                // broadcasts or moves on.
                prefsEditor.commit();
            }
        }
    }

    /* package protected (code within this package can call this method) */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN when no status was ever stored; a stored string that is not a PlaylistStatus
        // name makes valueOf throw IllegalArgumentException.
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                SHARED_PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(STATUS_KEY))) {
            value = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return value;
    }
    
    /* package protected (code within this package can call this method) */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These checks read the persisted status, not the running service, so they report the last
        // step stored by setStatus.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /* package protected (code within this package can call this method) */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }
    
    /* package protected (code within this package can call this method) */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }
    
    /* package protected (code within this package can call this method) */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent naming this class, with the LOAD action and no data URI.
        Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null,
                context, Audioplayer_1597266435_2e1820c916_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(PLAYLIST_SAVED_BROADCAST);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * A null filename or id is left out of the extras, while the status extra is always added.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(ERROR_BROADCAST);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            statusIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(statusIntent);
    }

}
