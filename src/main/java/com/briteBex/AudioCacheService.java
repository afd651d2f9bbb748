/*
 * Keeps the download-tracking metadata maps for audio files and coordinates the background
 * services that load, save, update and download them. Clients either send action intents through
 * onStartCommand or bind and call the public methods, and each request becomes an intent to
 * FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater. Four inner receivers
 * take those services' local broadcasts back, update the current map and rebroadcast results under
 * AudioCache actions. One map is current at a time, tied to currentFileName, and a static table
 * holds maps by file name: startSaver publishes a map there before passing only the name to the
 * saver, and LOADED handling reads maps back from it. Change and save timestamps decide whether a
 * save is due, and a pending-key set with a counter keeps the service in the foreground while
 * downloads run.
 */
package com.briteBex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Repository controller class.
 *
 * - Maintains caches of audio files tracked and stored in files.
 * - Current file's metadata is kept in memory.
 * - Metadata files are saved and loaded by background services.
 * - Download requests are delegated to a background service.
 */
public class AudioCacheService extends Service implements CacheStatusObserver {
    /**
     * Initial capacity passed to every AudioCacheMap this service creates, in the field
     * initializer, in onCreate and in setCurrentFile; getDefaultCapacity exposes it to the rest of
     * the package.
     */
    private static final int defaultCapacity = 1024;

    // notification builder
    private NotificationCompat.Builder notificationBuilder;

    // notification manager
    private NotificationManager notificationManager;

    // local broadcast manager instance
    LocalBroadcastManager localBroadcaster;

    // file downloader broadcast receiver
    private FileDownloaderReceiver downloaderReceiver;

    // AudioCacheSaver broadcast receiver
    private AudioCacheSaverReceiver saverReceiver;

    // AudioCacheLoader broadcast receiver
    private AudioCacheLoaderReceiver loaderReceiver;

    // AudioCacheUpdater broadcast receiver
    private AudioCacheUpdaterReceiver updaterReceiver;

    // name of file currently being saved
    private String savingFileName;

    // name of file currently being loaded
    private String loadingFileName;

    // name of file pending load
    private String pendingLoadFileName = "";

    // AudioCacheMap objects by file name
    private static Map<String, AudioCacheMap> cacheMaps;

    // file name of the current metadata map
    private String currentFileName = "";

    // delete listener callback notifies broadcaster on completion of file delete
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        // Receives the outcome of a delete carried out by an AudioCacheMap holding this listener,
        // and turns it into a DELETED broadcast with key and path on success, or an ERROR
        // broadcast whose message is the unable_to_delete_file string filled with the path.
        @Override
        public final void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, path);
                return;
            }
            AudioCacheService.this.broadcastErrorMessage(key,
                    AudioCacheService.this.getString(
                            R.string.unable_to_delete_file, path));
        }
    };

    // metadata map for the current file
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCapacity, deleteListener);

    // status listener callback notifies broadcaster on CacheItem status change
    private StatusListener cacheStatusListener = new StatusListener() {
        // Each status change reported by a map holding this listener does three things in order:
        // it stamps lastChangeTime so needsSave turns true, it sends a STATUS_CHANGE broadcast,
        // and it forwards the change to statusListener when one is set.
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            AudioCacheService.this.markChanged();
            AudioCacheService.this.broadcastStatusChange(key, status);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, status);
            }
        }
    };

    // optional listener notified on status changes
    private StatusListener statusListener;

    // timestamp of last change in cache
    private long lastChangeTime;

    // timestamp of last save of cache
    private long lastSaveTime;

    // timestamp of the start of the save in progress
    private long savingTime;

    // keys of files pending download
    private Set<String> pendingUrls;

    // counts notifications added with foreground, set to zero when all downloads
    // are terminated
    private int foregroundCount;

    // constructor
    public AudioCacheService() {
        super();
    }

    // default capacity of a cache map
    static int getDefaultCapacity() {
        return defaultCapacity;
    }

    // called when the service is created
    @Override
    public void onCreate() {
        super.onCreate();
        // The cache maps and the network checker read the app's context from here.
        NetworkChecker.context = AudioCacheMap.context = this.getApplicationContext();
        this.localBroadcaster = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this
                .getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The id audio_cache must match the one
        // getNotificationBuilder passes. Low importance, secret lockscreen visibility and no
        // badge, lights or vibration keep the download progress notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache", this
                            .getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already made a map, so this replaces it only when it is
        // missing or is the shared EMPTY_MAP, which keeps the listeners below from being attached
        // to that shared instance.
        if (this.currentCache == null
                || this.currentCache == AudioCacheMap.EMPTY_MAP) {
            this.currentCache = new AudioCacheMap(defaultCapacity, this.deleteListener);
        }
        // Attaching the status listener here lets status changes in the first map, used before any
        // file is chosen, mark it changed and reach the broadcasts.
        this.currentCache.statusListener = this.cacheStatusListener;
        // Each receiver is created and registered only while its field is null, and onDestroy
        // unregisters it and sets the field back to null, so a receiver is registered at most once
        // per live instance.
        if (this.downloaderReceiver == null) {
            // The downloader's five result actions all go to FileDownloaderReceiver through
            // LocalBroadcastManager, which delivers only broadcasts sent inside this app's
            // process.
            IntentFilter ifilter = new IntentFilter(
                    "com.briteBex.FileDownloader.broadcast.DOWNLOADED");
            ifilter.addAction("com.briteBex.FileDownloader.broadcast.DOWNLOADING");
            ifilter.addAction("com.briteBex.FileDownloader.broadcast.PROGRESS");
            ifilter.addAction("com.briteBex.FileDownloader.broadcast.CANCELLED");
            ifilter.addAction("com.briteBex.FileDownloader.broadcast.ERROR");
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = this.new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcaster.registerReceiver(this.downloaderReceiver, ifilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter ifilter = new IntentFilter(
                    "com.briteBex.AudioCacheSaver.broadcast.SAVED");
            ifilter.addAction("com.briteBex.AudioCacheSaver.broadcast.CANCELLED");
            ifilter.addAction("com.briteBex.AudioCacheSaver.broadcast.ERROR");
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = this.new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcaster.registerReceiver(this.saverReceiver, ifilter);
                // The saving and loading names start empty so that no real file name matches them,
                // and the duplicate guards in startSaver and startLoader let the first request for
                // any file through.
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter ifilter = new IntentFilter(
                    "com.briteBex.AudioCacheLoader.broadcast.LOADED");
            ifilter.addAction("com.briteBex.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            ifilter.addAction("com.briteBex.AudioCacheLoader.broadcast.CANCELLED");
            ifilter.addAction("com.briteBex.AudioCacheLoader.broadcast.ERROR");
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = this.new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcaster.registerReceiver(this.loaderReceiver, ifilter);
                this.loadingFileName = "";
            }
        }
        // The updater reports on keys of cache files other than the current one; its replies go to
        // AudioCacheUpdaterReceiver.
        if (this.updaterReceiver == null) {
            IntentFilter ifilter = new IntentFilter(
                    "com.briteBex.AudioCacheUpdater.broadcast.SAVED");
            ifilter.addAction("com.briteBex.AudioCacheUpdater.broadcast.CANCELLED");
            ifilter.addAction("com.briteBex.AudioCacheUpdater.broadcast.ERROR");
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = this.new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcaster.registerReceiver(this.updaterReceiver, ifilter);
            }
        }
    }

    // called in response to startService
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. Every branch returns START_NOT_STICKY, so the system
        // does not recreate the service to redeliver a command after killing it.
        String action = intent.getAction();
        // START only brings the service up, which runs onCreate on first start, and does nothing
        // more.
        if (action.equals("com.briteBex.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.briteBex.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent
                    .getStringExtra("com.briteBex.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFileName; with neither there is
            // nothing to save and the command is dropped.
            if (fileName == null || fileName.length() == 0) {
                if (this.currentFileName != null
                        && this.currentFileName.length() > 0) {
                    fileName = this.currentFileName;
                } else {
                    return START_NOT_STICKY;
                }
            }
            boolean onlyIfChanged = intent
                    .getBooleanExtra(
                            "com.briteBex.extra.ONLY_IF_CHANGED",
                            false);
            // With ONLY_IF_CHANGED the save is skipped unless a change was marked after the last
            // completed save; without it the current map is written under the given name even when
            // unchanged.
            if (onlyIfChanged) {
                if (!this.needsSave()) {
                    return START_NOT_STICKY;
                }
                this.saveCache(fileName);
            } else {
                this.saveCache(fileName);
            }
        } else if (action
                .equals("com.briteBex.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent
                    .getStringExtra("com.briteBex.extra.FILENAME");
            // Same fallback as for SAVE_CACHE, so a LOAD_CACHE without a name reloads the current
            // file; startLoader then refuses it if that file is already loading.
            if (fileName == null || fileName.length() == 0) {
                if (this.currentFileName != null
                        && this.currentFileName.length() > 0) {
                    fileName = this.currentFileName;
                } else {
                    return START_NOT_STICKY;
                }
            }
            this.startLoader(fileName);
        } else if (action
                .equals("com.briteBex.AudioCache.action.SET_ITEM")) {
            // nothing to do for this action
        } else if (action
                .equals("com.briteBex.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent
                    .getStringExtra("com.briteBex.extra.FROM_URI");
            boolean overwrite = intent
                    .getBooleanExtra(
                            "com.briteBex.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(
                    "com.briteBex.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent
                    .getParcelableExtra("com.briteBex.extra.AUTOPLAY_INTENT");
            // fromUri may be null here; downloadFile then gives back the foreground count it took
            // and returns false.
            this.downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action
                .equals("com.briteBex.AudioCache.action.DELETE")) {
            String fromUri = intent
                    .getStringExtra("com.briteBex.extra.FROM_URI");
            // The returned flag is not used here; when a file is really deleted, the outcome
            // arrives later as a DELETED or ERROR broadcast.
            this.deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    // starts foreground service
    private void showForeground(Notification notification) {
        // Each call counts one foreground user and reposts the same notification id.
        // decrementForeground undoes one count, so every showForeground needs one matching
        // decrement: without it the notification stays up, and an extra one removes it while
        // downloads still run.
        this.foregroundCount++;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    // updates metadata map in file if metadata has changed
    private void saveIfChanged() {
        // Saves under currentFileName; when no file has been chosen yet the name is empty and
        // startSaver does nothing.
        if (this.needsSave()) {
            this.startSaver(this.currentFileName, this.currentCache);
        }
    }

    // starts service to save current cache map to its file
    private void saveCache(String fileName) {
        this.startSaver(fileName, this.currentCache);
    }

    // starts an AudioCacheSaver service to write a metadata map to a file
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        // A save needs a non-empty name and a map. A second save for the name already being saved
        // is dropped, not queued, until the saver's reply clears savingFileName. A save for a
        // different name replaces savingFileName, so the earlier save's reply is then ignored.
        if (fileName != null && fileName.length() > 0 && cacheMap != null) {
            if (fileName.equals(this.savingFileName)) {
                return;
            }
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // Only the file name travels in the intent, so the map is published in the static
            // table under that name before the saver starts.
            AudioCacheService.putCacheMap(fileName, cacheMap);
            saverIntent.putExtra("com.briteBex.extra.FILENAME", fileName);
            this.savingFileName = fileName;
            // savingTime is taken when the save starts, and markSaved copies it into lastSaveTime
            // when SAVED arrives, so a change made while the save runs is newer and still needs a
            // save.
            this.savingTime = System.currentTimeMillis();
            // ContextCompat uses startForegroundService on Android O and later and startService
            // before that.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    // starts an AudioCacheLoader service to read a metadata map from a file
    final void startLoader(String fileName) {
        // Skips an empty name and the name already loading. loadingFileName is cleared by the
        // loader receiver on LOADED for the current or loading file, and on CANCELLED,
        // FILE_NOT_FOUND and ERROR for the loading file.
        if (fileName != null && fileName.length() > 0
                && !fileName.equals(this.loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.briteBex.extra.FILENAME", fileName);
            this.loadingFileName = fileName;
            this.startService(loaderIntent);
            // The waiting load is being started now, so its name is cleared and the saver receiver
            // does not start it a second time.
            if (fileName.equals(this.pendingLoadFileName)) {
                this.pendingLoadFileName = "";
            }
        }
    }

    // updates cache of metadata map
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        // Null or empty names are ignored, and a null map removes the entry, which lets callers
        // unpublish a name. ConcurrentHashMap rejects null keys and values, which these checks and
        // the remove branch keep out of it. The table is static, so it outlives any one service
        // instance.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    // gets cached metadata map by filename
    public static AudioCacheMap getCacheMap(String fileName) {
        // Returns null for an empty name or before any map was published, the same as for an
        // unknown name.
        if (fileName == null || fileName.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(fileName);
    }

    // starts loading a metadata file to be merged into the current map and deleted
    public final void mergeAndDeleteLoad(String fileName) {
        // The notfound_ flag in the AudioCacheService preferences is set by markNotFound once a
        // merge-and-delete file has been merged or reported missing, so later calls for that name
        // start no loader. The current file is never merged into itself.
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences sprefs = this.getSharedPreferences(
                        "AudioCacheService", MODE_PRIVATE);
                if (sprefs != null) {
                    notFound = sprefs.getBoolean("notfound_" + fileName,
                            false);
                }
            }
            if (!notFound && !fileName.equals(this.currentFileName)) {
                // MERGE_AND_DELETE sends the loader's reply to mergeCacheMap or markNotFound
                // instead of making the file current. loadingFileName is not set here, so these
                // loads bypass the duplicate-load guard.
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.briteBex.extra.FILENAME",
                        fileName);
                loaderIntent.putExtra(
                        "com.briteBex.extra.MERGE_AND_DELETE", true);
                this.startService(loaderIntent);
            }
        }
    }

    // makes the cache map of a file current, loading it if not cached yet
    private void setCurrentFile(String fileName, boolean merge) {
        // Either adopts a map already published under the name, or publishes a placeholder and
        // starts a load. With merge, the entries of the outgoing current map are carried into the
        // new one.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        // There is no map for this file yet. An empty one, or with merge the current one, becomes
        // current and is published under the name while the loader reads the file. The LOADED
        // reply calls back here with merge set.
        if (cacheMap == null) {
            // Without merge a fresh empty map replaces the current one, so entries of the previous
            // file are not mixed in; with merge the current map object itself is reused and
            // published under the new name.
            if (!merge || this.currentCache == null) {
                this.currentCache = new AudioCacheMap(defaultCapacity,
                        this.deleteListener);
            }
            this.currentCache.statusListener = this.cacheStatusListener;
            AudioCacheService.putCacheMap(fileName, this.currentCache);
            this.startLoader(fileName);
        } else {
            // A map taken from the table gets this service's listeners before it becomes current,
            // so its deletes and status changes reach the broadcasts and mark changes.
            cacheMap.deleteListener = this.deleteListener;
            cacheMap.statusListener = this.cacheStatusListener;
            // Merging copies from the outgoing map into the adopted one; when both are the same
            // object, which happens if the name still maps to the placeholder, the merge is
            // skipped so a map is not merged into itself.
            if (merge && this.currentCache != null
                    && cacheMap != this.currentCache) {
                cacheMap.mergeFrom(this.currentCache);
            }
            this.currentCache = cacheMap;
        }
        // currentFileName is set on both paths only after the map is chosen. Downloads and cancels
        // carry this name, and the downloader broadcasts return it for comparison.
        this.currentFileName = fileName;
    }

    // switches to another metadata file as current
    public final void switchFile(String fileName) {
        // Four cases. The same name as current returns at once. With a current name, the outgoing
        // map is published and saved, then the new name's map becomes current without merge. With
        // no current name yet, the map built before any file was chosen is merged into the new
        // file's map, so early items are kept. An empty name does nothing.
        if (fileName.length() > 0) {
            if (this.currentCache != null) {
                if (fileName.equals(this.currentFileName)) {
                    return;
                }
                if (this.currentFileName != null
                        && this.currentFileName.length() > 0) {
                    // make sure current cache is cached in static
                    AudioCacheService.putCacheMap(this.currentFileName,
                            this.currentCache);
                    // save current cache
                    this.saveCache(this.currentFileName);
                } else {
                    this.setCurrentFile(fileName, true);
                    return;
                }
            }
            // switch current map
            this.setCurrentFile(fileName, false);
        }
    }

    // returns true if metadata map changed since last save
    private boolean needsSave() {
        // Both values come from System.currentTimeMillis. For example, a change at 1500 after a
        // save at 1200 needs a save. Both start at 0, so nothing needs saving before the first
        // change. A change in the same millisecond as the start of a save is not seen.
        return this.lastChangeTime > this.lastSaveTime;
    }

    // adds a key to the set of pending downloads
    private void addPending(String key) {
        // The set is created on first use and removePending drops it again once it empties, so a
        // null set means nothing is pending.
        if (this.pendingUrls == null) {
            this.pendingUrls = new ArraySet<String>();
        }
        // ArraySet ignores a duplicate, so a key added by both downloadFile and the DOWNLOADING
        // broadcast is held once.
        this.pendingUrls.add(key);
    }

    // returns true if key is pending download
    final boolean isPending(String fromUri) {
        // A null key or a missing set both count as not pending.
        return this.pendingUrls != null && fromUri != null
                && this.pendingUrls.contains(fromUri);
    }

    // adds file to metadata map if not already there, and downloads file if
    // not already in cache
    public final boolean download(String fromUri) {
        // Uses the defaults: no overwrite, no autoplay and no autoplay intent.
        return this.downloadFile(fromUri, false, false, null);
    }

    /**
     * @return the shared builder of the download notification
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused by every foreground start and progress update, so values set on it
        // stay for later builds; for example the progress set in the PROGRESS branch still shows
        // when downloadFile builds the next notification.
        if (this.notificationBuilder == null) {
            // The channel id audio_cache matches the channel created in onCreate. The notification
            // is ongoing, alerts only once and shows no time.
            this.notificationBuilder = new NotificationCompat.Builder(
                    this.getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true).setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Adds file to metadata map if not already there, and downloads file if
     * not already in cache
     *
     * @param fromUri the audio file uri to download
     * @param overwrite true to download even if the file is already in cache
     * @param autoplay true if autoplayIntent is to be sent after download complete
     * @param autoplayIntent the intent sent for autoplay
     * @return true if the file is already pending, already in cache or its download was started
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already pending returns true before the foreground count is raised, so a repeated
        // request adds no second count.
        if (this.isPending(fromUri)) {
            return true;
        }
        // The foreground count is raised before any other check. Each path below that leaves no
        // download pending calls decrementForeground to give it back: the already-in-cache return
        // and the not-added case.
        this.showForeground(this.getNotificationBuilder()
                .setContentText("")
                .build());
        boolean added = false;
        if (this.currentCache != null && fromUri != null && fromUri.length() > 0) {
            // Unless overwrite is set, a key marked stored whose file still exists is reported as
            // ALREADY_IN_CACHE with READY status. A stored key whose file is gone falls through to
            // a new download.
            if (!overwrite && this.currentCache.isStored(fromUri)) {
                String filePath = this.currentCache.getFilePath(fromUri);
                File localFile = new File(filePath);
                if (localFile.exists()) {
                    this.currentCache.setStatus(fromUri, CacheItem.Status.READY);
                    this.broadcastAlreadyInCache(fromUri, filePath);
                    this.decrementForeground();
                    return true;
                }
            }
            // Without a network connection no download starts and false is returned, and the
            // item's status is left as it was.
            if (NetworkChecker.isConnected()) {
                this.currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);
                File fileDir = new File(this.currentCache.getDirectory());
                // ensure dir exists
                fileDir.mkdirs();
                // The name from createFileName is recorded for the key by setFileName, and TO_PATH
                // is read back through getFilePath, so the downloader writes to the path the map
                // reports for the key.
                String tempPath = this.currentCache.createFileName(fromUri);
                this.currentCache.setFileName(fromUri, tempPath);
                Intent downloaderIntent = new Intent(this,
                        FileDownloader.class);
                downloaderIntent
                        .putExtra("com.briteBex.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("com.briteBex.extra.TO_PATH",
                        this.currentCache.getFilePath(fromUri));
                downloaderIntent.putExtra(
                        "com.briteBex.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.briteBex.extra.AUTOPLAY",
                        autoplay);
                // The current file name travels with the download and comes back in each
                // downloader broadcast, where FileDownloaderReceiver compares it with
                // currentFileName to tell downloads of the current map from those of a file
                // switched away from.
                downloaderIntent
                        .putExtra(
                                "com.briteBex.extra.AUDIO_CACHE_FILENAME",
                                this.currentFileName);
                downloaderIntent.putExtra(
                        "com.briteBex.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloaderIntent
                            .putExtra(
                                    "com.briteBex.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                }
                // The downloader gets OVERWRITE false on every request; the overwrite argument
                // acts only through the cache check above.
                downloaderIntent.putExtra(
                        "com.briteBex.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                downloaderIntent
                        .putStringArrayListExtra(
                                "com.briteBex.extra.UNACCEPTABLE_MIME_TYPES",
                                mimeTypes);
                this.startService(downloaderIntent);
                // The key stays pending until a DOWNLOADED, CANCELLED or ERROR broadcast, or an
                // updater reply, removes it and releases the foreground count taken above.
                this.addPending(fromUri);
                added = true;
            }
        }
        if (!added) {
            this.decrementForeground();
        }
        return added;
    }

    // asks the downloader to cancel a queued or running download
    public final void cancelDownload(String key) {
        // Only an item whose status is QUEUED or DOWNLOADING is cancelled; for any other status
        // the call does nothing. The downloader's CANCELLED broadcast then sets the status and
        // releases the foreground count.
        if (this.currentCache != null && key != null && key.length() > 0) {
            CacheItem.Status prevStatus = this.currentCache.getStatus(key);
            if (prevStatus != CacheItem.Status.QUEUED
                    && prevStatus != CacheItem.Status.DOWNLOADING) {
                return;
            }
            Intent intent = new Intent(
                    "com.briteBex.FileDownloader.action.CANCEL", null,
                    this.getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.briteBex.extra.FROM_URI", key);
            intent.putExtra("com.briteBex.extra.TIMESTAMP",
                    System.currentTimeMillis());
            // The file name lets the downloader's reply be matched to the current map, as for
            // downloads.
            intent.putExtra(
                    "com.briteBex.extra.AUDIO_CACHE_FILENAME",
                    this.currentFileName);
            this.startService(intent);
        }
    }

    // deletes cached file and leaves in tracking map
    public final boolean deleteCachedFile(String key) {
        // Returns false only when there is no map or key, or the key is not stored. Otherwise it
        // returns true at once, before any delete has finished, so true means the delete was
        // started or the file was already gone. An empty path also returns true and changes
        // nothing.
        if (this.currentCache == null || key == null || key.length() <= 0
                || !this.currentCache.isStored(key)) {
            return false;
        }
        String filePath = this.currentCache.getFilePath(key);
        if (filePath != null && filePath.length() > 0) {
            File localFile = new File(filePath);
            if (localFile.exists()) {
                // The item changes only in the callback: on success it is marked not stored and
                // READY and a DELETED broadcast is sent; on failure it stays stored and an ERROR
                // broadcast names the path.
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onResult(boolean success) {
                        if (success) {
                            AudioCacheService.this.currentCache
                                    .setStored(key, false);
                            AudioCacheService.this.currentCache
                                    .setStatus(key,
                                            CacheItem.Status.READY);
                            AudioCacheService.this
                                    .broadcastDeleted(key, filePath);
                        } else {
                            AudioCacheService.this
                                    .broadcastErrorMessage(
                                            key,
                                            AudioCacheService.this
                                                    .getString(R.string.unable_to_delete_file,
                                                            filePath));
                        }
                    }
                }).execute(filePath);
            } else {
                // A file already missing from disk only brings the map in line, and no DELETED
                // broadcast is sent.
                this.currentCache.setStored(key, false);
                this.currentCache.setStatus(key, CacheItem.Status.READY);
            }
        }
        return true;
    }

    // returns current file's cache directory
    public final String getCurrentDir() {
        // Falls back to an empty string when there is no current map, which in this class happens
        // only after onDestroy.
        if (this.currentCache != null) {
            return this.currentCache.getDirectory();
        }
        return "";
    }

    // get cache item from current cache map
    public final CacheItem getItem(String key) {
        if (this.currentCache != null) {
            return this.currentCache.getItem(key);
        }
        // CacheItem.empty is returned in place of null when there is no current map.
        return CacheItem.empty();
    }

    // checks if item is added to current cache map
    public final boolean isTracked(String key) {
        if (this.currentCache != null) {
            return this.currentCache.isTracked(key);
        }
        return false;
    }

    // checks if item in current cache map is stored
    public final boolean contains(String key) {
        if (this.currentCache != null) {
            return this.currentCache.isStored(key);
        }
        return false;
    }

    // marks item in current cache map as stored or not stored
    public final void setStored(String key, boolean stored) {
        if (this.currentCache != null) {
            this.currentCache.setStored(key, stored);
        }
    }

    // sets progress in current cache map
    public final void setProgress(String key, int percentDone) {
        if (this.currentCache != null) {
            this.currentCache.setProgress(key, percentDone);
        }
    }

    // sets status in current cache map
    public final void setStatus(String key, CacheItem.Status status) {
        if (this.currentCache != null) {
            this.currentCache.setStatus(key, status);
        }
    }

    // sets both progress and status in current cache map
    public final void setProgressStatus(String key, int percentDone,
            CacheItem.Status status) {
        if (this.currentCache != null) {
            this.currentCache.setProgressAndStatus(key, percentDone, status);
        }
    }

    // gets path of a downloaded file
    public final String getFilePath(String key) {
        if (this.currentCache != null) {
            return this.currentCache.getFilePath(key);
        }
        return "";
    }

    // gets temporary file path when downloading
    public final String getTempPath(String key) {
        if (this.currentCache != null) {
            return this.currentCache.getTempPath(key);
        }
        return "";
    }

    // called when the service is destroyed
    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so replies from the downloader, saver, loader and
        // updater no longer reach this instance during or after teardown.
        if (this.downloaderReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // The save starts after savingFileName was cleared above, so it runs even if an earlier
        // save of the same file is still running, and its reply is no longer received.
        this.saveIfChanged();
        if (this.currentCache != null) {
            // The map can stay reachable from the static table, for example once startSaver has
            // published it, so the listeners are detached to stop it calling into this destroyed
            // service.
            this.currentCache.statusListener = null;
            this.currentCache.deleteListener = null;
        }
        this.currentCache = null;
        super.onDestroy();
    }

    // called when a task of the app is removed
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    // called by system when available memory low
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // called by client binding with context.bindService
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    // called by client unbinding with context.unbindService
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients had unbound.
        return true;
    }

    // broadcast message that a file has been downloaded
    final void broadcastDownloaded(String key, String path) {
        // DOWNLOADED carries the key as FROM_URI and the local path as TO_PATH. It is sent for
        // downloads handled in the current map and for updater replies about other files.
        Intent updateIntent = new Intent();
        updateIntent
                .setAction("com.briteBex.AudioCache.broadcast.DOWNLOADED");
        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        updateIntent.putExtra("com.briteBex.extra.FROM_URI", key);
        updateIntent.putExtra("com.briteBex.extra.TO_PATH", path);
        this.localBroadcaster.sendBroadcast(updateIntent);
    }

    // broadcast message that a file is already in cache
    private void broadcastAlreadyInCache(String key, String path) {
        // Sent in place of DOWNLOADED when downloadFile finds the file already on disk, with the
        // same two extras.
        Intent updateIntent = new Intent();
        updateIntent
                .setAction("com.briteBex.AudioCache.broadcast.ALREADY_IN_CACHE");
        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        updateIntent.putExtra("com.briteBex.extra.FROM_URI", key);
        updateIntent.putExtra("com.briteBex.extra.TO_PATH", path);
        this.localBroadcaster.sendBroadcast(updateIntent);
    }

    // broadcast message that a file was loaded
    final void broadcastLoaded(String fileName) {
        // LOADED carries only the file name and is sent both when a file becomes current and after
        // a merge-and-delete load.
        Intent updateIntent = new Intent();
        updateIntent
                .setAction("com.briteBex.AudioCache.broadcast.LOADED");
        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        updateIntent.putExtra("com.briteBex.extra.FILENAME",
                fileName);
        this.localBroadcaster.sendBroadcast(updateIntent);
    }

    // broadcast message that loading or saving a file was cancelled
    final void broadcastCancelled(String fileName) {
        // Used for both saver and loader cancellations, so the FILENAME extra names the file but
        // not which operation was cancelled.
        Intent updateIntent = new Intent();
        updateIntent
                .setAction("com.briteBex.AudioCache.broadcast.CANCELLED");
        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        updateIntent.putExtra("com.briteBex.extra.FILENAME",
                fileName);
        this.localBroadcaster.sendBroadcast(updateIntent);
    }

    // broadcast message that a file has been deleted
    final void broadcastDeleted(String key, String path) {
        // Sent from both the delete listener and the deleteCachedFile callback with the same
        // extras.
        Intent updateIntent = new Intent();
        updateIntent
                .setAction("com.briteBex.AudioCache.broadcast.DELETED");
        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        updateIntent.putExtra("com.briteBex.extra.FROM_URI", key);
        updateIntent.putExtra("com.briteBex.extra.TO_PATH", path);
        this.localBroadcaster.sendBroadcast(updateIntent);
    }

    // broadcast message that an unexpected error has occurred
    final void broadcastError() {
        // The generic error has an empty FILE extra and no ERROR_MESSAGE, unlike
        // broadcastErrorMessage, so a receiver finds neither a key nor a message in it.
        Intent broadcastIntent = new Intent();
        broadcastIntent
                .setAction("com.briteBex.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.briteBex.extra.FILE", "");
        this.localBroadcaster.sendBroadcast(broadcastIntent);
    }

    // broadcast message for current status of cache item
    private void broadcastStatusChange(String key, CacheItem.Status status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.briteBex.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name and can be turned back with
        // CacheItem.Status.valueOf. The key goes in FILE, not in FROM_URI as in the download
        // broadcasts.
        broadcastIntent.putExtra("com.briteBex.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.briteBex.extra.FILE", key);
        this.localBroadcaster.sendBroadcast(broadcastIntent);
    }

    // broadcast message that an error has occurred concerning an url
    final void broadcastErrorMessage(String key, String msg) {
        Intent broadcastIntent = new Intent();
        broadcastIntent
                .setAction("com.briteBex.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.briteBex.extra.ERROR_MESSAGE", msg);
        broadcastIntent.putExtra("com.briteBex.extra.FILE", key);
        this.localBroadcaster.sendBroadcast(broadcastIntent);
    }

    // flags a metadata file as not found on device
    private static void markNotFound(Context ctx, String fileName) {
        // Static, so it needs only a context. The flag key is notfound_ plus the file name in the
        // private AudioCacheService preferences, which mergeAndDeleteLoad reads. apply writes to
        // disk in the background but updates the in-memory preferences at once, so a read right
        // after sees the flag. No code in this class clears it.
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sprefs = ctx.getSharedPreferences(
                    "AudioCacheService", MODE_PRIVATE);
            if (sprefs != null) {
                SharedPreferences.Editor sprefsEd = sprefs.edit();
                if (sprefsEd != null) {
                    sprefsEd.putBoolean("notfound_" + fileName, true);
                    sprefsEd.apply();
                }
            }
        }
    }

    // notice audio cache map has changed since last save
    private void markChanged() {
        // Called on each status change and after a load or merge, so the map counts as unsaved
        // from that moment.
        this.lastChangeTime = System.currentTimeMillis();
    }

    // notice audio cache map has been saved as it stood when the save started
    private void markSaved() {
        // For example, a save starting at 1000 and a change at 1100 during it leave lastSaveTime
        // at 1000 after SAVED, so needsSave is still true.
        this.lastSaveTime = this.savingTime;
    }

    // merges cache map in static into current selected
    private boolean mergeCacheMap(String fileName) {
        // Runs on a merge-and-delete LOADED reply. The loaded map, found in the table under its
        // own name, adopts this service's listeners, receives the current map's entries and
        // becomes current. The old file is then deleted, flagged not found and unpublished.
        // Returns false, changing nothing, when the name is empty, is the current file or has no
        // published map.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.currentFileName)) {
            AudioCacheMap cacheMap = getCacheMap(fileName);
            if (cacheMap != null) {
                if (cacheMap != null) {
                    cacheMap.deleteListener = this.deleteListener;
                    cacheMap.statusListener = this.cacheStatusListener;
                    if (cacheMap != this.currentCache && this.currentCache != null) {
                        cacheMap.mergeFrom(this.currentCache);
                    }
                    this.currentCache = cacheMap;
                    // The merged map is published under the current file name, so it takes the
                    // place of the old current map for later saves and lookups.
                    putCacheMap(this.currentFileName, this.currentCache);
                }
                // delete the cache map file
                File file = this.getFileStreamPath(fileName);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    // The delete result is not used; the not-found flag set next stops further
                    // merges of this name either way.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean success) { }
                    }).execute(path);
                }
                // mark as not found on device
                markNotFound(this, fileName);
                // disconnect map from static map
                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(fileName);
                }
                return true;
            }
        }
        return false;
    }

    // removes key from pending download set
    private void removePending(String key) {
        if (this.pendingUrls != null) {
            this.pendingUrls.remove(key);
            if (this.pendingUrls.isEmpty()) {
                this.pendingUrls = null;
            }
        }
    }

    // decrements foreground count, leaves foreground when none is left
    private void decrementForeground() {
        // Clamping at zero keeps an extra decrement from driving the count negative, so the next
        // showForeground brings it back to one. For example, two downloads make the count 2; the
        // first finishing leaves 1 and the notification stays; the second gives 0, which saves a
        // changed map and removes the notification through stopForeground(true).
        this.foregroundCount--;
        if (this.foregroundCount <= 0) {
            this.foregroundCount = 0;
            this.saveIfChanged();
            this.stopForeground(true);
        }
    }

    // starts AudioCacheUpdater to mark a key as downloaded in a cache file
    // that is not the current one
    private void startUpdater(String fileName, String key, String path,
            Intent intent) {
        // The file name, key and path must all be non-empty, or no update starts. The downloader's
        // extras are copied first so AUTOPLAY and AUTOPLAY_INTENT travel with the request; the
        // three explicit extras are put afterwards and replace any copies under the same names.
        if (fileName == null || fileName.isEmpty() || key == null
                || key.isEmpty() || path == null || path.isEmpty()) {
            return;
        }
        Intent updaterIntent = new Intent(
                "com.briteBex.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, this.getApplicationContext(), AudioCacheUpdater.class);
        if (intent != null) {
            updaterIntent.putExtras(intent.getExtras());
        }
        updaterIntent
                .putExtra("com.briteBex.extra.AUDIO_CACHE_FILENAME",
                        fileName);
        updaterIntent.putExtra("com.briteBex.extra.KEY", key);
        updaterIntent.putExtra("com.briteBex.extra.PATH", path);
        ContextCompat.startForegroundService(this,
                updaterIntent);
    }

    // gets last element of a file's path
    private static String getFileName(String fromUri) {
        // For example a/b/song.mp3 gives song.mp3. A backslash is looked for only when there is no
        // forward slash, a name with neither is returned whole, and null gives an empty string.
        if (fromUri == null) {
            return "";
        }
        int i = fromUri.lastIndexOf('/');
        if (i < 0) {
            i = fromUri.lastIndexOf('\\');
        }
        if (i >= 0) {
            return fromUri.substring(i + 1);
        }
        return fromUri;
    }

    /**
     * FileDownloader broadcast receiver
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        // constructor
        public FileDownloaderReceiver() {
            super();
        }

        // called when FileDownloader sends a broadcast
        @Override
        public void onReceive(Context context, Intent intent) {
            // The AUDIO_CACHE_FILENAME extra, set by downloadFile and cancelDownload, tells
            // whether the broadcast concerns the current map. An item of another file is still
            // handled in the current map when that map also tracks the key.
            String action = intent.getAction();
            String fileName = intent
                    .getStringExtra("com.briteBex.extra.AUDIO_CACHE_FILENAME");
            boolean current = (fileName != null && fileName
                    .equals(AudioCacheService.this.currentFileName));
            if ("com.briteBex.FileDownloader.broadcast.DOWNLOADING"
                    .equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.briteBex.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0
                        && (current || AudioCacheService.this.currentCache
                                .isTracked(fromUri))) {
                    String path = intent
                            .getStringExtra("com.briteBex.extra.TO_PATH");
                    AudioCacheService.this.currentCache.setStatus(fromUri,
                            CacheItem.Status.DOWNLOADING);
                    // addPending leaves an already pending key unchanged, so this matters only for
                    // a key not yet in the set; no foreground count is taken here.
                    AudioCacheService.this.addPending(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent
                            .setAction("com.briteBex.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.briteBex.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.briteBex.extra.TO_PATH", path);
                    AudioCacheService.this.localBroadcaster.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.briteBex.FileDownloader.broadcast.DOWNLOADED"
                    .equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.briteBex.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The item is marked stored and DOWNLOADED only when the broadcast is for the
                    // current file or the current map tracks the key.
                    if (current || AudioCacheService.this.currentCache.isTracked(fromUri)) {
                        String path = intent
                                .getStringExtra("com.briteBex.extra.TO_PATH");
                        AudioCacheService.this.currentCache.setStored(fromUri,
                                true);
                        AudioCacheService.this.currentCache.setStatus(fromUri,
                                CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(
                                "com.briteBex.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent
                                    .getParcelableExtra("com.briteBex.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                // A cancelled PendingIntent is ignored, and the download still
                                // counts as finished.
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // wasPending is read before removePending clears it. For the current file
                        // the foreground count is released even if the key was not in the set.
                        boolean wasPending = (current || AudioCacheService.this
                                .isPending(fromUri));
                        AudioCacheService.this.removePending(fromUri);
                        AudioCacheService.this.broadcastDownloaded(fromUri, path);
                        if (wasPending) {
                            AudioCacheService.this.decrementForeground();
                        }
                    }
                    // For another file, the updater records the download in that file's map, and
                    // its SAVED reply sends DOWNLOADED and releases the count if the key is still
                    // pending. When the current map also tracks that key, both this branch and the
                    // one above run.
                    if (!current) {
                        String path = intent
                                .getStringExtra("com.briteBex.extra.TO_PATH");
                        AudioCacheService.this.startUpdater(fileName, fromUri,
                                path, intent);
                    }
                }
            } else if ("com.briteBex.FileDownloader.broadcast.PROGRESS"
                    .equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.briteBex.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0
                        && (current || AudioCacheService.this.currentCache
                                .isTracked(fromUri))) {
                    // Missing byte counts default to 0, which shows an empty bar. For example,
                    // 2,500,000 of 5,000,000 bytes shows a half-full bar with the last element of
                    // TO_PATH as text.
                    long progressBytes = intent.getLongExtra(
                            "com.briteBex.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra(
                            "com.briteBex.extra.TOTAL_BYTES", 0L);
                    String path = intent
                            .getStringExtra("com.briteBex.extra.TO_PATH");
                    String downloadName = "";
                    if (path != null) {
                        downloadName = AudioCacheService.getFileName(path);
                    }
                    // notification builder reused
                    Notification notification = AudioCacheService.this
                            .getNotificationBuilder()
                            .setContentText(downloadName)
                            .setProgress((int) totalBytes, (int) progressBytes,
                                    false)
                            .build();

                    // Posting with the id passed to startForeground updates the foreground
                    // notification in place instead of adding a second one.
                    AudioCacheService.this.notificationManager.notify(
                            R.id.audio_download_notification, notification);
                }
            } else if ("com.briteBex.FileDownloader.broadcast.CANCELLED"
                    .equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.briteBex.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0
                        && (current || AudioCacheService.this.currentCache
                                .isTracked(fromUri))) {
                    AudioCacheService.this.currentCache.setStatus(fromUri,
                            CacheItem.Status.CANCELLED);
                    // The count is released once per key: for the current file unconditionally,
                    // otherwise only when the key was pending.
                    if (current || AudioCacheService.this.isPending(fromUri)) {
                        AudioCacheService.this.removePending(fromUri);
                        AudioCacheService.this.decrementForeground();
                    }
                } else if (AudioCacheService.this.isPending(fromUri)) {
                    // A download for a file switched away from still releases its slot.
                    AudioCacheService.this.removePending(fromUri);
                    AudioCacheService.this.decrementForeground();
                }
            } else if ("com.briteBex.FileDownloader.broadcast.ERROR"
                    .equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.briteBex.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0
                        && (current || AudioCacheService.this.currentCache
                                .isTracked(fromUri))) {
                    AudioCacheService.this.currentCache.setStatus(fromUri,
                            CacheItem.Status.ERROR);
                    String errMsg = intent
                            .getStringExtra("com.briteBex.extra.ERROR_MESSAGE");
                    // A non-empty ERROR_MESSAGE is forwarded with the key as FILE; otherwise the
                    // generic error is sent, which carries an empty FILE and so drops the key.
                    if (errMsg != null && errMsg.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent
                                .setAction("com.briteBex.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.briteBex.extra.ERROR_MESSAGE", errMsg);
                        errorIntent.putExtra("com.briteBex.extra.FILE", fromUri);
                        AudioCacheService.this.localBroadcaster.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    if (current || AudioCacheService.this.isPending(fromUri)) {
                        AudioCacheService.this.removePending(fromUri);
                        AudioCacheService.this.decrementForeground();
                    }
                } else if (AudioCacheService.this.isPending(fromUri)) {
                    // A download for a file switched away from still releases its slot.
                    AudioCacheService.this.removePending(fromUri);
                    AudioCacheService.this.decrementForeground();
                }
            }
        }
    }

    /**
     * AudioCacheSaver broadcast receiver
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        // constructor
        public AudioCacheSaverReceiver() {
            super();
        }

        // processes broadcast from AudioCacheSaver service
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each reply is acted on only when its file name equals savingFileName, so a reply for
            // an earlier save whose name was replaced by a newer save is ignored.
            String action = intent.getAction();
            if ("com.briteBex.AudioCacheSaver.broadcast.SAVED"
                    .equals(action)) {
                String fileName = intent
                        .getStringExtra("com.briteBex.extra.FILENAME");
                if (fileName != null
                        && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // Only a successful save moves lastSaveTime, to the time the save started, so
                    // after CANCELLED or ERROR, or a change made during the save, the map still
                    // counts as changed.
                    AudioCacheService.this.markSaved();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.briteBex.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.briteBex.extra.FILENAME", fileName);
                    AudioCacheService.this.localBroadcaster.sendBroadcast(savedIntent);
                    // Clearing savingFileName lets startSaver accept this name again.
                    AudioCacheService.this.savingFileName = "";
                    // A load waiting in pendingLoadFileName is started once the save ends, whether
                    // it succeeded, was cancelled or failed, so the loader reads the file only
                    // after the write has stopped.
                    if (AudioCacheService.this.pendingLoadFileName != null
                            && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this
                                .startLoader(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
            } else if ("com.briteBex.AudioCacheSaver.broadcast.CANCELLED"
                    .equals(action)) {
                String fileName = intent
                        .getStringExtra("com.briteBex.extra.FILENAME");
                if (fileName != null
                        && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadFileName != null
                            && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this
                                .startLoader(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
            } else if ("com.briteBex.AudioCacheSaver.broadcast.ERROR"
                    .equals(action)) {
                String fileName = intent
                        .getStringExtra("com.briteBex.extra.FILENAME");
                if (fileName != null
                        && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // The generic error is used here, so the broadcast does not name the file
                    // whose save failed.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadFileName != null
                            && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this
                                .startLoader(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * AudioCacheLoader broadcast receiver
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        // constructor
        public AudioCacheLoaderReceiver() {
            super();
        }

        // processes broadcast from AudioCacheLoader service
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.briteBex.AudioCacheLoader.broadcast.LOADED"
                    .equals(action)) {
                String fileName = intent
                        .getStringExtra("com.briteBex.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent
                            .getBooleanExtra(
                                    "com.briteBex.extra.MERGE_AND_DELETE",
                                    false);
                    // Merge-and-delete loads never set loadingFileName, so they skip that check
                    // and go to mergeCacheMap, which refuses the name if it has become the current
                    // file.
                    if (mergeAndDelete) {
                        boolean ok = AudioCacheService.this.mergeCacheMap(fileName);
                        if (ok) {
                            // markChanged after a merge makes the merged map due for the next
                            // saveIfChanged.
                            AudioCacheService.this.markChanged();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    } else {
                        // A load for a file that is no longer current is ignored, but it ends the
                        // duplicate-load guard for that file.
                        if (fileName.equals(AudioCacheService.this.currentFileName)) {
                            // With merge, this adopts the map found under the name and merges the
                            // placeholder used during the load into it, or keeps the placeholder
                            // when the name still maps to it.
                            AudioCacheService.this.setCurrentFile(fileName, true);
                            if (fileName
                                    .equals(AudioCacheService.this.pendingLoadFileName)) {
                                AudioCacheService.this.pendingLoadFileName = "";
                            }
                            // A freshly loaded map is marked changed as well, so the next
                            // saveIfChanged writes it back.
                            AudioCacheService.this.markChanged();
                            AudioCacheService.this.broadcastLoaded(fileName);
                            AudioCacheService.this.loadingFileName = "";
                        } else if (fileName.equals(AudioCacheService.this.loadingFileName)) {
                            AudioCacheService.this.loadingFileName = "";
                        }
                    }
                }
            } else if ("com.briteBex.AudioCacheLoader.broadcast.CANCELLED"
                    .equals(action)) {
                String fileName = intent
                        .getStringExtra("com.briteBex.extra.FILENAME");
                // Only the load in progress is reported as cancelled; a cancel for any other name
                // is ignored and loadingFileName is kept.
                if (fileName != null
                        && fileName
                                .equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.briteBex.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                    .equals(action)) {
                String fileName = intent
                        .getStringExtra("com.briteBex.extra.FILENAME");
                boolean mergeAndDelete = intent
                        .getBooleanExtra(
                                "com.briteBex.extra.MERGE_AND_DELETE",
                                false);
                // A missing merge-and-delete file is flagged so mergeAndDeleteLoad does not try it
                // again. For a normal load only the file being loaded produces an error, and the
                // placeholder map stays current.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(
                            AudioCacheService.this, fileName);
                } else {
                    if (fileName != null
                            && fileName
                                    .equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.briteBex.AudioCacheLoader.broadcast.ERROR"
                    .equals(action)) {
                String fileName = intent
                        .getStringExtra("com.briteBex.extra.FILENAME");
                boolean mergeAndDelete = intent
                        .getBooleanExtra(
                                "com.briteBex.extra.MERGE_AND_DELETE",
                                false);
                // Errors of merge-and-delete loads are dropped without setting the not-found flag,
                // so mergeAndDeleteLoad will try that file again.
                if (!mergeAndDelete) {
                    if (fileName != null
                            && fileName
                                    .equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * AudioCacheUpdater broadcast receiver
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        // constructor
        public AudioCacheUpdaterReceiver() {
            super();
        }

        // processes broadcast from AudioCacheUpdater service
        @Override
        public void onReceive(Context context, Intent intent) {
            // Replies concern a cache file other than the current one, and the current map is not
            // touched. SAVED runs the autoplay intent and sends DOWNLOADED; CANCELLED and ERROR
            // only release a pending key and send nothing.
            String action = intent.getAction();
            if ("com.briteBex.AudioCacheUpdater.broadcast.SAVED"
                    .equals(action)) {
                String key = intent
                        .getStringExtra("com.briteBex.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent
                            .getStringExtra("com.briteBex.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra(
                            "com.briteBex.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoplayIntent = intent
                                .getParcelableExtra("com.briteBex.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }
                    // The key may already have left the set when the current map tracked it too
                    // and the DOWNLOADED handler released it, so both cases send DOWNLOADED but
                    // only a pending key releases the foreground count.
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removePending(key);
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.decrementForeground();
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.briteBex.AudioCacheUpdater.broadcast.CANCELLED"
                    .equals(action)) {
                String key = intent
                        .getStringExtra("com.briteBex.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A key that is no longer pending needs no release, since its count was
                    // already given back.
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removePending(key);
                        AudioCacheService.this.decrementForeground();
                    }
                }
            } else if ("com.briteBex.AudioCacheUpdater.broadcast.ERROR"
                    .equals(action)) {
                String key = intent
                        .getStringExtra("com.briteBex.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removePending(key);
                        AudioCacheService.this.decrementForeground();
                    }
                }
            }
        }
    }
}
