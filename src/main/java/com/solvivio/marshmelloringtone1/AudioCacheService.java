/*
 * The service keeps an in-memory map of cached audio items and drives separate worker services
 * that download files, save or load the map, and update other cache files, exchanging results with
 * them over local broadcasts. Requests arrive as start intents or as controller calls through the
 * binder; each launches a worker with an intent and records the work in flight in
 * currentSavingFile, currentLoadingFile, pendingFile, pendingDownloads and activeDownloads. Four
 * receivers registered in onCreate turn worker results into item states and app-level broadcasts,
 * and drop the foreground notification once the active download count falls to zero. Item state
 * changes stamp lastChangeTime, and hasChanged stays true until a confirmed save's start time
 * reaches it. A static registry maps cache file names to map instances, so a map outlives one
 * service instance within the process and can be merged into another.
 */
package com.solvivio.marshmelloringtone1;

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

import com.solvivio.marshmelloringtone1.CacheItem.ItemState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves AudioCacheController callers through the binder; the DOWNLOAD and DELETE start actions
 * call the same public methods.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    private static final String TAG = "AudioCacheService";
    /**
     * Name of the cache file whose save is running, or "" when none; startSaving refuses a second
     * save of this name, and each saver result for it clears it.
     */
    private String currentSavingFile;
    /**
     * Name of the cache file whose load is running, or ""; loadFile does not start a second loader
     * for it. Outside merge mode, CANCELLED, FILE_NOT_FOUND and ERROR results for it clear it, as
     * does a LOADED result when the name is also currentFile.
     */
    private String currentLoadingFile;
    /**
     * Built once by getNotificationBuilder and reused, so the first notice and every progress
     * update come from one builder under one notification id.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Start time of the last save the saver confirmed; hasChanged compares lastChangeTime against
     * it.
     */
    private long lastSaveTime;
    /**
     * Wall-clock time at which startSaving launched the current save; it becomes lastSaveTime only
     * when that save is confirmed.
     */
    private long savingStartTime;
    /**
     * Stamped on each item state change and after a load is adopted or merged.
     */
    private long lastChangeTime;

    /**
     * Name of the cache file the current map belongs to, "" until setCurrentFile runs. SAVE_CACHE
     * and LOAD_CACHE fall back to it, and it is sent with each download so the downloader receiver
     * can recognise downloads made for this cache.
     */
    String currentFile = "";
    /**
     * A load deferred while a save of the same name runs, or "" when none; each saver result
     * starts it through loadFile.
     */
    private String pendingFile = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Downloads sent by startDownload whose end has not been counted yet; the foreground
     * notification stays up while this is above zero.
     */
    private int activeDownloads;
    /**
     * Keys of downloads in flight, held as null rather than an empty set. It is used to ignore
     * repeat requests and to decide which results lower activeDownloads.
     */
    private Set<String> pendingDownloads;
    /**
     * Optional client listener, told of each item state change after the local broadcast has gone
     * out.
     */
    private AudioCacheController.StateListener controllerListener;

    /**
     * Turns the map's delete results into DELETED or ERROR broadcasts; it is reattached to any map
     * adopted from the registry.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The active map. setCurrentFile and mergeAndDelete replace it and onDestroy sets it to null,
     * which is why the public accessors check it for null.
     */
    AudioCacheMap currentMap = new AudioCacheMap(mapListener);
    /**
     * Attached as the map's state listener, so each state change the map reports reaches clients
     * as a STATUS_CHANGE broadcast carrying the enum name and the key.
     */
    private AudioCacheController.StateListener itemListener = new AudioCacheController.StateListener() {
        @Override
        public final void onStateChanged(String fileName, ItemState state) {
            // Marks the cache as changed, so hasChanged, and with it saveIfChanged, will start a
            // save.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

            final Intent local = new Intent();
            local.setAction("com.solvivio.marshmelloringtone1.AudioCache.broadcast.STATUS_CHANGE");
            local.addCategory(Intent.CATEGORY_DEFAULT);
            local.putExtra("com.solvivio.marshmelloringtone1.extra.STATUS", state.name());
            local.putExtra("com.solvivio.marshmelloringtone1.extra.FILE", fileName);

            AudioCacheService.this.broadcastManager.sendBroadcast(local);

            if (AudioCacheService.this.controllerListener != null) {
                AudioCacheService.this.controllerListener.onStateChanged(fileName, state);
            }
        }
    };

    public AudioCacheService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built from this service; because onUnbind returns
        // true, later binds go through onRebind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager must be set before any receiver below registers or any broadcast
        // is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // NetworkChecker gets this context before deleteFile and startDownload call its
        // isConnected.
        NetworkChecker.setContext(this);

        // Channels exist only from API 26, and the id "audio_cache" must match the one
        // getNotificationBuilder uses. Low importance, no lights, no vibration, no badge and no
        // lock-screen display keep the download notice quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(mapListener);
        }

        currentMap.stateListener = itemListener;

        //register for downloads from the Downloader service
        if (downloaderReceiver == null) {
            // Downloader broadcasts for every download reach this service; FileDownloaderReceiver
            // filters them by cache file name and by the current map's content.
            IntentFilter dlFilter = new IntentFilter("com.solvivio.marshmelloringtone1.FileDownloader.broadcast.DOWNLOADED");
            dlFilter.addAction("com.solvivio.marshmelloringtone1.FileDownloader.broadcast.DOWNLOADING");
            dlFilter.addAction("com.solvivio.marshmelloringtone1.FileDownloader.broadcast.PROGRESS");
            dlFilter.addAction("com.solvivio.marshmelloringtone1.FileDownloader.broadcast.CANCELLED");
            dlFilter.addAction("com.solvivio.marshmelloringtone1.FileDownloader.broadcast.ERROR");
            dlFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, dlFilter);
        }

        // Each receiver is registered only while its field is null, and onDestroy unregisters it
        // and nulls the field, so one instance never registers the same receiver twice.
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.solvivio.marshmelloringtone1.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.solvivio.marshmelloringtone1.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.solvivio.marshmelloringtone1.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            // No save is in flight right after registration.
            currentSavingFile = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.solvivio.marshmelloringtone1.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.solvivio.marshmelloringtone1.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.solvivio.marshmelloringtone1.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.solvivio.marshmelloringtone1.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            currentLoadingFile = "";
        }

        // Updater results concern downloads that were handed to AudioCacheUpdater because they
        // named another cache file.
        if (updaterReceiver == null) {
            IntentFilter updFilter = new IntentFilter("com.solvivio.marshmelloringtone1.AudioCacheUpdater.broadcast.SAVED");
            updFilter.addAction("com.solvivio.marshmelloringtone1.AudioCacheUpdater.broadcast.CANCELLED");
            updFilter.addAction("com.solvivio.marshmelloringtone1.AudioCacheUpdater.broadcast.ERROR");
            updFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save, so this instance never sees the saver's
        // result for that save.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            currentSavingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            currentLoadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This runs while currentMap is still set, because startSaving returns at once for a null
        // map.
        saveIfChanged();

        // Listeners are detached so a map kept in the static registry no longer calls into this
        // destroyed service.
        if (currentMap != null) {
            currentMap.stateListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action selects one branch; an action that matches none of them only reaches the
        // return.
        final String action = intent.getAction();
        if (action.equals("com.solvivio.marshmelloringtone1.AudioCache.action.START")) {
            //startup code
        } else {
            if (action.equals("com.solvivio.marshmelloringtone1.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.solvivio.marshmelloringtone1.extra.FILENAME");
                // An absent or empty FILENAME falls back to currentFile; if both are empty,
                // saveCache ends at startSaving's empty-name return.
                if ((fileName == null || fileName.length() == 0)
                        && currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }
                // With ONLY_IF_CHANGED false the save is always requested; with true it is
                // requested only when hasChanged.
                boolean onlyIfChanged = intent.getBooleanExtra("com.solvivio.marshmelloringtone1.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || hasChanged()) {
                    saveCache(fileName);
                }

            } else if (action.equals("com.solvivio.marshmelloringtone1.AudioCache.action.LOAD_CACHE")) {
                // Uses the same fallback as SAVE_CACHE; loadFile ignores a name that is still
                // empty.
                String fileName = intent.getStringExtra("com.solvivio.marshmelloringtone1.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0)
                        && currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }
                loadFile(fileName);

            } else if (action.equals("com.solvivio.marshmelloringtone1.AudioCache.action.SET_ITEM")) {

            } else if (action.equals("com.solvivio.marshmelloringtone1.AudioCache.action.DOWNLOAD")) {
                // The item key is the source URI carried in FROM_URI.
                String itemID = intent.getStringExtra("com.solvivio.marshmelloringtone1.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.solvivio.marshmelloringtone1.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.solvivio.marshmelloringtone1.extra.AUTOPLAY", false);
                // The autoplay PendingIntent travels with the download and is sent once the file
                // has arrived.
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.solvivio.marshmelloringtone1.extra.AUTOPLAY_INTENT");

                startDownload(itemID, overwrite, autoplay, autoplayIntent);

            } else if (action.equals("com.solvivio.marshmelloringtone1.AudioCache.action.DELETE")) {
                String itemID = intent.getStringExtra("com.solvivio.marshmelloringtone1.extra.FROM_URI");
                deleteFile(itemID);

            }
        }

        // After the system kills the service, it is not recreated unless start intents are still
        // waiting.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes later binds go through onRebind.
        return true;
    }

    //--- interface implementation ---

    public final void setStateListener(AudioCacheController.StateListener listener) {
        // Replaces any earlier listener; passing null stops the forwarding.
        controllerListener = listener;
    }

    /**
     * The setters forward to the map and do nothing once onDestroy has set it to null; the delete
     * callback in deleteFile relies on this.
     */
    public final void setProgress(String key, int percent) {
        if (currentMap != null) {
            currentMap.setProgress(key, percent);
        }
    }

    public final void setState(String key, ItemState state) {
        if (currentMap != null) {
            currentMap.setItemState(key, state);
        }
    }

    public final void setPinned(String key, boolean pinned) {
        if (currentMap != null) {
            currentMap.setPinned(key, pinned);
        }
    }

    public final boolean downloadFile(String fromKey) {
        // A plain download with no overwrite and no autoplay; startDownload decides the result.
        return startDownload(fromKey, false, false, null);
    }

    /**
     * Returns true when the delete was accepted: the key is non-empty, the network is connected
     * and the map reports the item available. An empty stored path still gives true, with nothing
     * changed. false means nothing was done.
     */
    public final boolean deleteFile(String fromKey) {
        if (currentMap != null && fromKey != null && fromKey.length() > 0
                && NetworkChecker.isConnected() && currentMap.isAvailable(fromKey)) {
            final String path = currentMap.getPath(fromKey);
            if (path != null && path.length() > 0) {
                final File file = new File(path);

                // An existing file is deleted in the background, and state changes only in the
                // callback, through the null-safe setters, as it may run after onDestroy. A
                // missing file is reset at once to unpinned and READY.
                if (file.exists()) {
                    // The callback gets the result of deleting path. Success unpins the item, sets
                    // it READY and broadcasts DELETED; failure sends an ERROR whose message names
                    // the path.
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success) {
                                setPinned(fromKey, false);
                                setState(fromKey, ItemState.READY);
                                broadcastDeleted(fromKey, path);
                            } else {
                                broadcastErrorMessage(fromKey, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleter.execute(path);
                    // true here means the delete has started, not that it has finished.
                    return true;
                }
                //else file does not exist...
                currentMap.setPinned(fromKey, false);
                currentMap.setItemState(fromKey, CacheItem.ItemState.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Starts or acknowledges a download of fromKey into the cache. It returns true when the key is
     * already pending, already on disk without overwrite, or has just been sent to FileDownloader;
     * it returns false for a missing map or key, or when there is no network.
     */
    public final boolean startDownload(String fromKey, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A repeated request for a key in flight is answered true without a second download.
        if (isPending(fromKey)) {
            return true; //already in progress...
        }

        if (currentMap != null && fromKey != null && fromKey.length() > 0) {
            // Without overwrite, an available item whose file exists is set READY and announced
            // with ALREADY_IN_CACHE, and no download starts. An item reported available whose file
            // is gone falls through and is downloaded again.
            if (!overwrite) {
                if (currentMap.isAvailable(fromKey)) {
                    final String toPath = currentMap.getPath(fromKey);
                    final File file = new File(toPath);
                    if (file.exists()) {
                        currentMap.setItemState(fromKey, CacheItem.ItemState.READY);
                        final Intent local = new Intent();
                        local.setAction("com.solvivio.marshmelloringtone1.AudioCache.broadcast.ALREADY_IN_CACHE");
                        local.addCategory(Intent.CATEGORY_DEFAULT);
                        local.putExtra("com.solvivio.marshmelloringtone1.extra.FROM_URI", fromKey);
                        local.putExtra("com.solvivio.marshmelloringtone1.extra.TO_PATH", toPath);

                        broadcastManager.sendBroadcast(local);

                        return true;
                    }
                }
            }

            if (NetworkChecker.isConnected()) {
                // The item is set QUEUED before the downloader starts; DOWNLOADING and the later
                // states come through the downloader receiver.
                currentMap.setItemState(fromKey, CacheItem.ItemState.QUEUED);

                final File dir = new File(currentMap.getDirectory());
                // Creates the cache directory so the downloader can write into it.
                dir.mkdirs();
                // The target path is built and stored in the map first, so the TO_PATH extra below
                // reads back the stored path.
                final String toPath = currentMap.buildPath(fromKey);
                currentMap.setPath(fromKey, toPath);

                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.solvivio.marshmelloringtone1.extra.FROM_URI", fromKey);
                intent.putExtra("com.solvivio.marshmelloringtone1.extra.TO_PATH", currentMap.getPath(fromKey));
                intent.putExtra("com.solvivio.marshmelloringtone1.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.solvivio.marshmelloringtone1.extra.AUTOPLAY", autoplay);
                // Names the cache this download is for; the receiver reads it from the
                // downloader's broadcasts and compares it with currentFile.
                intent.putExtra("com.solvivio.marshmelloringtone1.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.solvivio.marshmelloringtone1.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.solvivio.marshmelloringtone1.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.solvivio.marshmelloringtone1.extra.OVERWRITE", overwrite);

                final ArrayList<String> deny = new ArrayList<>();
                deny.add("text/html");
                intent.putStringArrayListExtra("com.solvivio.marshmelloringtone1.extra.UNACCEPTABLE_MIME_TYPES", deny);

                // The first notice has empty text; progress broadcasts fill in the file name and
                // the bar.
                final Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // The count is raised and the foreground notification posted only for a download
                // that is sent. onDownloadFinished is the only place that lowers it, and only at
                // zero is the notification dropped.
                activeDownloads++;
                // Keeps the service in the foreground while downloads run; later starts reuse the
                // same id and replace the notice.
                startForeground(R.id.audio_download_notification, notification);

                startService(intent);

                // Recorded after startService, so isPending turns true for this key only once the
                // request has been sent.
                addPendingDownload(fromKey);

                return true;
            }
        }

        return false;
    }

    /**
     * With no map, an empty item is returned instead of null.
     */
    public final CacheItem getItem(String key) {
        if (currentMap != null) {
            return currentMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (currentMap != null) {
            return currentMap.hasItem(key);
        }
        return false;
    }

    public final boolean isAvailable(String key) {
        if (currentMap != null) {
            return currentMap.isAvailable(key);
        }
        return false;
    }

    /**
     * Returns "" rather than null when there is no map.
     */
    public final String getPath(String key) {
        if (currentMap != null) {
            return currentMap.getPath(key);
        }
        return "";
    }

    //--- private helpers ---

    private NotificationCompat.Builder getNotificationBuilder() {
        // Created on first use as an ongoing, alert-once downloading notice on the "audio_cache"
        // channel; callers set the text and progress on this shared builder before each build.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    private boolean hasChanged() {
        // Both times are wall-clock milliseconds. With a change at 1000 and a confirmed save
        // started at 1500 this gives false; a change at 1600 makes it true. A change in the same
        // millisecond as the save's start counts as saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the current map under currentFile only when something changed after the last confirmed
     * save started; onDestroy calls it, and so does the end of the last counted download.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaving(currentFile, currentMap);
        }
    }

    /**
     * Saves without the change check; startSaving still drops an empty name, a null map or a name
     * whose save is already running.
     */
    final void saveCache(String fileName) {
        startSaving(fileName, currentMap);
    }

    final void loadFile(String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return;
        }
        // While a save of the same file is in flight, the load waits in pendingFile. The saver's
        // receiver starts it.
        if (fileName.equals(currentSavingFile)) {
            pendingFile = fileName;
            return;
        }
        // A load that is already running for this name is not restarted.
        if (!fileName.equals(currentLoadingFile)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.solvivio.marshmelloringtone1.extra.FILENAME", fileName);

            // Set before startService so that a second request for the same name is dropped.
            currentLoadingFile = fileName;
            startService(intent);
            // Clears a deferred load that this call has now started.
            if (fileName.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Starts AudioCacheSaver for the map under fileName. The map is first registered under that
     * name, so getCache can find it with the name sent in FILENAME. The start time recorded here
     * becomes lastSaveTime when the save is confirmed.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() == 0 || cache == null) {
            return;
        }
        // Only one save per name runs at a time; a second request while it runs is dropped, not
        // queued.
        if (fileName.equals(currentSavingFile)) {
            return;
        }

        final Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(fileName, cache);

        intent.putExtra("com.solvivio.marshmelloringtone1.extra.FILENAME", fileName);

        currentSavingFile = fileName;
        savingStartTime = System.currentTimeMillis();
        // Started with startForegroundService, so on API 26 and later the saver has to call
        // startForeground soon after it starts.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Folds a loaded cache file into the current one. The map registered under fileName receives
     * the current map's entries, becomes currentMap and is registered under currentFile; the file
     * is then deleted, marked not found and dropped from the registry. Returns false for an empty
     * name, for currentFile itself, or when no map is registered under the name.
     */
    private boolean mergeAndDelete(String fileName) {
        if (fileName == null || fileName.length() == 0 || fileName.equals(currentFile)) {
            return false;
        }

        AudioCacheMap cache = getCache(fileName);
        if (cache != null) {
            // The listeners move onto the adopted map so its deletes and state changes reach this
            // service.
            cache.deleteListener = mapListener;
            cache.stateListener = itemListener;
            // A map is never merged into itself; with no current map, the loaded map is adopted as
            // it is.
            if (cache != currentMap && currentMap != null) {
                cache.mergeFrom(currentMap);
            }
            currentMap = cache;

            // The merged map now stands for currentFile; when currentFile is "", registerCache
            // ignores the call.
            registerCache(currentFile, currentMap);

            // The file sits in the app's private files directory under its bare name.
            final File file = getFileStreamPath(fileName);
            final String path = file.getAbsolutePath();

            if (file.exists()) {
                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public final void onResult(boolean success) {
                        // the result is ignored
                    }
                });
                // The file is deleted asynchronously and the result is ignored; the merge above
                // stands either way.
                deleter.execute(path);
            }
            // The name is flagged whether or not a file existed.
            markNotFound(this, fileName);

            //forget
            registerCache(fileName, null);

            return true;
        }

        return false;
    }

    /**
     * Makes fileName the current cache. With no registered map, a fresh map is registered and a
     * load is started, and the map stays empty until the loader reports. Otherwise the registered
     * map is adopted, with the old current map merged into it when merge is true.
     */
    final void setCurrentFile(String fileName, boolean merge) {
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            //create a new one
            currentMap = new AudioCacheMap(mapListener);
            currentMap.stateListener = itemListener;
            registerCache(fileName, currentMap);
            // Runs before currentFile is set, so the load request uses fileName directly.
            loadFile(fileName);
        } else {
            cache.deleteListener = mapListener;
            cache.stateListener = itemListener;

            if (merge) {
                //merge current into new cache
                if (currentMap != null && cache != currentMap) {
                    // Entries of the outgoing map are merged into the map being adopted.
                    cache.mergeFrom(currentMap);
                }
            }
            currentMap = cache;
        }

        // Set last, once the map for this name is in place.
        currentFile = fileName;
    }

    /**
     * Adds the map for fileName or, given a null cache, removes it; a null or empty name is
     * ignored. The split is needed because ConcurrentHashMap accepts no null values.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() == 0) {
            return;
        }
        if (sCaches == null) {
            sCaches = new ConcurrentHashMap<>();
        }
        if (cache != null) {
            sCaches.put(fileName, cache);
        } else {
            sCaches.remove(fileName);
        }
    }

    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && sCaches != null) {
            return sCaches.get(fileName);
        }
        return null;
    }

    /**
     * Static, so every service instance in the process shares it and it outlives onDestroy; all
     * access goes through registerCache and getCache.
     */
    private static Map<String, AudioCacheMap> sCaches;

    /**
     * Sets a flag under "notfound_" plus the name in the private preferences file named after TAG;
     * apply writes it asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + fileName, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Reads the flag markNotFound sets and gives false when it is absent; fileName must not be
     * null, since its length is read before any other check.
     */
    static boolean isNotFound(Context context, String fileName) {
        if (fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }

    /**
     * Tells listeners that fileName has been adopted or merged as the current cache.
     */
    final void broadcastLoaded(String fileName) {
        final Intent local = new Intent();
        local.setAction("com.solvivio.marshmelloringtone1.AudioCache.broadcast.LOADED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.solvivio.marshmelloringtone1.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(local);
    }

    /**
     * Sent for a finished download, either by the downloader receiver for the current cache or
     * after the updater has saved a download for another cache.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        final Intent local = new Intent();
        local.setAction("com.solvivio.marshmelloringtone1.AudioCache.broadcast.DOWNLOADED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.solvivio.marshmelloringtone1.extra.FROM_URI", fromUri);
        local.putExtra("com.solvivio.marshmelloringtone1.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(local);
    }

    /**
     * Sent both by the map's delete listener and by deleteFile's callback.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        final Intent local = new Intent();
        local.setAction("com.solvivio.marshmelloringtone1.AudioCache.broadcast.DELETED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.solvivio.marshmelloringtone1.extra.FROM_URI", fromUri);
        local.putExtra("com.solvivio.marshmelloringtone1.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(local);
    }

    final void broadcastCancelled(String fileName) {
        final Intent local = new Intent();
        local.setAction("com.solvivio.marshmelloringtone1.AudioCache.broadcast.CANCELLED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.solvivio.marshmelloringtone1.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(local);
    }

    /**
     * A generic error with FILE set to "", used when no message is known.
     */
    final void broadcastError() {
        final Intent local = new Intent();
        local.setAction("com.solvivio.marshmelloringtone1.AudioCache.broadcast.ERROR");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.solvivio.marshmelloringtone1.extra.FILE", "");
        broadcastManager.sendBroadcast(local);
    }

    /**
     * An error carrying a readable message, with the key or file it concerns in FILE.
     */
    final void broadcastErrorMessage(String key, String message) {
        final Intent local = new Intent();
        local.setAction("com.solvivio.marshmelloringtone1.AudioCache.broadcast.ERROR");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.solvivio.marshmelloringtone1.extra.ERROR_MESSAGE", message);
        local.putExtra("com.solvivio.marshmelloringtone1.extra.FILE", key);
        broadcastManager.sendBroadcast(local);
    }

    //--- downloads ---

    final boolean isPending(String fromKey) {
        // A null key or an empty set gives false.
        return (pendingDownloads != null && fromKey != null
                && pendingDownloads.contains(fromKey));
    }

    /**
     * The ArraySet is created on the first add; a key that is already present is kept only once.
     */
    private void addPendingDownload(String fromKey) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromKey);
    }

    /**
     * The set goes back to null once empty, which is the state isPending checks for.
     */
    private void removePendingDownload(String fromKey) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromKey);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Example: two downloads raise the count to 2. The first end leaves 1 and the notice stays;
     * the second brings it to 0, saves if anything changed and removes the foreground notice. The
     * clamp stops extra calls from driving the count below zero.
     */
    private void onDownloadFinished() {
        activeDownloads--;

        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Example: "/data/cache/a.mp3" gives "a.mp3", "c:\x\b.mp3" gives "b.mp3", "song.mp3" comes
     * back unchanged and null gives "". A backslash is looked for only when the path has no
     * forward slash.
     */
    private static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        int pos = path.lastIndexOf('/');
        if (pos < 0) {
            pos = path.lastIndexOf('\\');
        }
        if (pos >= 0) {
            path = path.substring(pos + 1);
        }
        return path;
    }

    //--- broadcast receivers ---

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Each downloader broadcast is acted on only when it names currentFile as its cache or its
         * key is already in the current map. A DOWNLOADED result for any other cache file is also
         * passed on to the updater.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // --- downloads in progress ---

            String fileName = intent.getStringExtra("com.solvivio.marshmelloringtone1.extra.AUDIO_CACHE_FILENAME");
            // true when the download was started for the cache now in use.
            boolean caching = fileName != null && fileName.equals(currentFile);

            if ("com.solvivio.marshmelloringtone1.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.solvivio.marshmelloringtone1.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The result is ignored when neither test holds.
                    if (caching || currentMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.solvivio.marshmelloringtone1.extra.TO_PATH");
                        currentMap.setItemState(fromUri, ItemState.DOWNLOADING);

                        // Adding a key that is already present changes nothing, since the set
                        // holds each key once.
                        addPendingDownload(fromUri);

                        final Intent local = new Intent();
                        local.setAction("com.solvivio.marshmelloringtone1.AudioCache.broadcast.DOWNLOADING");
                        local.addCategory(Intent.CATEGORY_DEFAULT);
                        local.putExtra("com.solvivio.marshmelloringtone1.extra.FROM_URI", fromUri);
                        local.putExtra("com.solvivio.marshmelloringtone1.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(local);
                    }
                }
            }

            if ("com.solvivio.marshmelloringtone1.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.solvivio.marshmelloringtone1.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (caching || currentMap.hasItem(fromUri)) {

                        String toPath = intent.getStringExtra("com.solvivio.marshmelloringtone1.extra.TO_PATH");

                        // The downloaded item is pinned and set DOWNLOADED; each step reports
                        // through the map's listener.
                        currentMap.setPinned(fromUri, true);
                        currentMap.setItemState(fromUri, ItemState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.solvivio.marshmelloringtone1.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // A cancelled PendingIntent is ignored, and the download still counts
                            // as finished.
                            final PendingIntent pendingIntent = intent.getParcelableExtra("com.solvivio.marshmelloringtone1.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }

                        // Read before removePendingDownload clears the key.
                        boolean pending = caching || isPending(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (pending) {
                            onDownloadFinished();
                        }
                    }

                    // A download for another cache file is passed to AudioCacheUpdater with the
                    // SET_DOWNLOADED action, but only when the name, key and path are all
                    // non-empty.
                    if (!caching) {
                        //if not handled via cache, call updater
                        final String toPath = intent.getStringExtra("com.solvivio.marshmelloringtone1.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {

                            // The updater gets a copy of every downloader extra, AUTOPLAY and
                            // AUTOPLAY_INTENT included, unless the current map took the download in
                            // above and its autoplay intent has been sent. The three extras below
                            // are then set on top of that copy.
                            final Intent updaterIntent = new Intent("com.solvivio.marshmelloringtone1.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (null != intent) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            if (currentMap.hasItem(fromUri)) {
                                updaterIntent.removeExtra("com.solvivio.marshmelloringtone1.extra.AUTOPLAY");
                            }

                            updaterIntent.putExtra("com.solvivio.marshmelloringtone1.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.solvivio.marshmelloringtone1.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.solvivio.marshmelloringtone1.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.solvivio.marshmelloringtone1.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.solvivio.marshmelloringtone1.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (caching || currentMap.hasItem(fromUri)) {

                        // Byte counts default to 0 when absent and are narrowed to int for
                        // setProgress; with a max of 0 in determinate mode, no bar is shown.
                        long progress = intent.getLongExtra("com.solvivio.marshmelloringtone1.extra.PROGRESS_BYTES", 0L);
                        long max = intent.getLongExtra("com.solvivio.marshmelloringtone1.extra.TOTAL_BYTES", 0L);
                        // The notice shows only the target file's name, without its directory.
                        String filename = getFileName(intent.getStringExtra("com.solvivio.marshmelloringtone1.extra.TO_PATH"));

                        final Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) max, (int) progress, false)
                                .build();

                        // Uses the same id as startForeground, so this updates the foreground
                        // notice rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // --- downloads that stopped running ---

            if ("com.solvivio.marshmelloringtone1.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.solvivio.marshmelloringtone1.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (caching || currentMap.hasItem(fromUri)) {

                        currentMap.setItemState(fromUri, ItemState.CANCELLED);
                        // Only a download for this cache or one still pending lowers
                        // activeDownloads, and its key is removed first.
                        if (caching || isPending(fromUri)) {
                            removePendingDownload(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
            }

            if ("com.solvivio.marshmelloringtone1.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.solvivio.marshmelloringtone1.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (caching || currentMap.hasItem(fromUri)) {

                        currentMap.setItemState(fromUri, ItemState.ERROR);

                        // A non-empty ERROR_MESSAGE is sent with the key in FILE. Without one,
                        // the generic error with an empty FILE is sent.
                        String message = intent.getStringExtra("com.solvivio.marshmelloringtone1.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(fromUri, message);
                        } else {
                            broadcastError();
                        }
                        // Ends the download the same way as a cancellation.
                        if (caching || isPending(fromUri)) {
                            removePendingDownload(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    } // class FileDownloaderReceiver

    /**
     * Acts on saver results only for the name in currentSavingFile and ignores results for other
     * names. Each result it handles clears currentSavingFile and then starts any load deferred in
     * pendingFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solvivio.marshmelloringtone1.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.solvivio.marshmelloringtone1.extra.FILENAME");
                if (fileName != null && fileName.equals(currentSavingFile)) {
                    // lastSaveTime is set only here, on a confirmed save of the file in flight, to
                    // the time that save started, so changes made while it ran still count as
                    // unsaved. A cancelled or failed save leaves hasChanged true.
                    lastSaveTime = savingStartTime;
                    final Intent local = new Intent();
                    local.setAction("com.solvivio.marshmelloringtone1.AudioCache.broadcast.SAVED");
                    local.addCategory(Intent.CATEGORY_DEFAULT);
                    local.putExtra("com.solvivio.marshmelloringtone1.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(local);
                    // Cleared before the deferred load, or loadFile would defer that load again.
                    currentSavingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.solvivio.marshmelloringtone1.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.solvivio.marshmelloringtone1.extra.FILENAME");
                if (fileName != null && fileName.equals(currentSavingFile)) {
                    broadcastCancelled(fileName);
                    currentSavingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.solvivio.marshmelloringtone1.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.solvivio.marshmelloringtone1.extra.FILENAME");
                if (fileName != null && fileName.equals(currentSavingFile)) {
                    broadcastError();
                    currentSavingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }  // class AudioCacheSaverReceiver

    /**
     * Acts on loader results. In merge mode, a loaded file is folded into the current cache by
     * mergeAndDelete; otherwise only a load of currentFile is adopted.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.solvivio.marshmelloringtone1.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.solvivio.marshmelloringtone1.extra.FILENAME");
                if (fileName == null || fileName.length() == 0) {
                    return;
                }

                boolean isMergeAndDelete = intent.getBooleanExtra("com.solvivio.marshmelloringtone1.extra.MERGE_AND_DELETE", false);
                if (isMergeAndDelete) {
                    // LOADED is broadcast only when the merge took place, and the time stamp makes
                    // the merged map count as unsaved.
                    if (mergeAndDelete(fileName)) {
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                } else if (fileName.equals(currentFile)) {
                    // Adopts the map registered under the loaded name and merges the map in use
                    // into it.
                    setCurrentFile(fileName, true);
                    if (fileName.equals(pendingFile)) {
                        pendingFile = "";
                    }

                    // Stamped so that the merged result gets saved later.
                    AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    currentLoadingFile = "";
                }

            } else if ("com.solvivio.marshmelloringtone1.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.solvivio.marshmelloringtone1.extra.FILENAME");
                if (fileName != null && fileName.equals(currentLoadingFile)) {
                    broadcastCancelled(fileName);
                    currentLoadingFile = "";
                }
            } else if ("com.solvivio.marshmelloringtone1.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.solvivio.marshmelloringtone1.extra.FILENAME");

                boolean isMergeAndDelete = intent.getBooleanExtra("com.solvivio.marshmelloringtone1.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file only sets the not-found flag; nothing is broadcast
                // and currentLoadingFile is left as it is.
                if (isMergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(currentLoadingFile)) {
                        broadcastError();
                        currentLoadingFile = "";
                    }
                }
            } else if ("com.solvivio.marshmelloringtone1.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.solvivio.marshmelloringtone1.extra.FILENAME");

                boolean isMergeAndDelete = intent.getBooleanExtra("com.solvivio.marshmelloringtone1.extra.MERGE_AND_DELETE", false);
                // In merge mode a loader error is ignored.
                if (!isMergeAndDelete) {
                    if (fileName != null && fileName.equals(currentLoadingFile)) {
                        broadcastError();
                        currentLoadingFile = "";
                    }
                }
            }
        }
    }  // class AudioCacheLoaderReceiver

    /**
     * Acts on updater results for downloads passed on for another cache file. SAVED sends any
     * autoplay intent and broadcasts DOWNLOADED, and each action lowers activeDownloads only when
     * the key is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solvivio.marshmelloringtone1.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.solvivio.marshmelloringtone1.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.solvivio.marshmelloringtone1.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.solvivio.marshmelloringtone1.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent pendingIntent = intent.getParcelableExtra("com.solvivio.marshmelloringtone1.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }

                    // Both branches broadcast DOWNLOADED; only a pending key also ends a counted
                    // download.
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);

                        broadcastDownloaded(fromUri, toPath);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.solvivio.marshmelloringtone1.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.solvivio.marshmelloringtone1.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            } else if ("com.solvivio.marshmelloringtone1.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.solvivio.marshmelloringtone1.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            }
        }
    }  // class AudioCacheUpdaterReceiver

}
