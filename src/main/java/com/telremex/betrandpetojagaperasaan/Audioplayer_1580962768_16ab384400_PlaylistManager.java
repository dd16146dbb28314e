/*
 * Runs playlist work on a background queue. LOAD reads a playlist file and checks its age. EXPAND
 * builds a larger playlist from the cached one plus four string-array resources. SAVE writes the
 * cached playlist, and CANCEL stops loading or expansion. Intents first pass through
 * onStartCommand on the main thread, where CANCEL flags the current loader and expander at once;
 * they are then handled one at a time in onHandleIntent. The last loaded or expanded playlist is
 * kept in a static field that EXPAND and SAVE read, so a LOAD must succeed first. Each status
 * change is written to shared preferences and reported by local broadcast.
 */
package com.telremex.betrandpetojagaperasaan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1580962768_16ab384400_PlaylistManager extends IntentService
{
    /**
     * Intent extra keys. These are instance fields, so each lookup creates a throwaway instance to
     * read one key.
     */
    private static final class PlaylistManagerExtras
    {
        final String FILENAME = "com.appdev.betrandpetojagaperasaan.PlaylistManager.extra.FILENAME";
        final String PLAYLIST_ID = "com.appdev.betrandpetojagaperasaan.PlaylistManager.extra.PLAYLIST_ID";
        final String STATUS = "com.appdev.betrandpetojagaperasaan.PlaylistManager.extra.STATUS";
        final String SAVE_AFTER_EXPANDING = "com.appdev.betrandpetojagaperasaan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        final String FILES_RES_ID = "com.appdev.betrandpetojagaperasaan.PlaylistManager.extra.FILES_RES_ID";
        final String TITLES_RES_ID = "com.appdev.betrandpetojagaperasaan.PlaylistManager.extra.TITLES_RES_ID";
        final String DESCRIPTIONS_RES_ID = "com.appdev.betrandpetojagaperasaan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        final String TRACK_TYPES_RES_ID = "com.appdev.betrandpetojagaperasaan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        final String MAX_AGE_MILLISECS = "com.appdev.betrandpetojagaperasaan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    }
    
    /**
     * Local broadcast actions, all built from getActionPrefix(). Senders set CATEGORY_DEFAULT on
     * each one.
     */
    private static final class PlaylistManagerBroadcasts
    {
        final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
        final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
        final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
        final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
        final String ERROR = getActionPrefix() + "broadcast.ERROR";
    }
    
    /**
     * Actions accepted by this service. CANCEL is acted on in onStartCommand as well as being
     * queued like the others.
     */
    private static final class PlaylistManagerActions
    {
        final String LOAD = getActionPrefix() + "action.LOAD";
        final String EXPAND = getActionPrefix() + "action.EXPAND";
        final String SAVE = getActionPrefix() + "action.SAVE";
        final String CANCEL = getActionPrefix() + "action.CANCEL";
    }
    
    // Constants
    private static final String SHARED_PREFS_KEY = "com.appdev.betrandpetojagaperasaan.Audioplayer_1580962768_16ab384400.PlaylistManager";
    /**
     * Key under which setStatus stores the status name in the SHARED_PREFS_KEY preferences file.
     * The static status queries read that same key.
     */
    private static final String STATUS_KEY = "STATUS";
    
    // Data
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read or cancel this
     * object. Meanwhile the worker thread running onHandleIntent replaces it in loadPlaylist and
     * savePlaylist.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Cached in memory for broadcasts and onDestroy. The copy other components see is the one
     * setStatus writes to shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and never cleared, so once set, later intents handled by this instance report
     * cancellation.
     */
    private volatile boolean cancelled;
    
    // Helpers
    private LocalBroadcastManager broadcaster;
    
    // Don't forget to update the "Android Manifest" when renaming, etc.
    public Audioplayer_1580962768_16ab384400_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1580962768_16ab384400_PlaylistManager.class.getSimpleName());
    }
    
    @Override
    public void onCreate()
    {
        // Every broadcast helper sends through this manager. onCreate runs before any intent is
        // handled, so it is set by the time onHandleIntent needs it.
        super.onCreate();
        
        // Get the local broadcast manager
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action;
        String filename;
        String playlistID;
        long   maxAgeMillis;
        Playlist  playlist;
        
        // Stays null unless a load or expansion produces a playlist. The result checks below
        // depend on that.
        playlist = null;
        
        // Verify arguments
        if (intent != null)
        {
            // Get the action
            action = intent.getAction();
            
            // Load playlist action?
            if ((new PlaylistManagerActions()).LOAD.equals(action))
            {
                // Set load status
                setStatus(PlaylistStatus.LOADING);

                // Get filename of the playlist to load and max age
                filename = intent.getStringExtra((new PlaylistManagerExtras()).FILENAME);
                // Without the extra, the age limit is 24 h (24 × 60 × 60 × 1000 ms).
                // createLoadIntent always sends 0, which switches the age check off in
                // loadPlaylist.
                maxAgeMillis = intent.getLongExtra((new PlaylistManagerExtras()).MAX_AGE_MILLISECS, 86400000L);
                
                // Validate the filename
                if (filename == null || "".equals(filename))
                {
                    // set status
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // broadcast the error
                    broadcastError(filename, null);
                }
                else
                {
                    // Load the playlist
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    
                    // Did user cancel load or expansion(in case it happened during load)?
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        // Set status
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        
                        // broadcast the error
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        // broadcast the availability of the playlist
                        broadcastPlaylistLoaded(filename, playlist);
                    }
                    else
                    {
                        // broadcast that the playlist was not loaded
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            }
            
            // Expand playlist action?
            else if ((new PlaylistManagerActions()).EXPAND.equals(action))
            {
                // Expansion needs the four resource-id extras to name string arrays. An absent
                // extra yields id 0, which getStringArray rejects with
                // Resources.NotFoundException.
                boolean        saveAfterExpanding;
                int            filesResId;
                int            titlesResId;
                int            descriptionsResId;
                int            trackTypesResId;
                Resources      resources;
                String[]       filenames;
                String[]       titles;
                String[]       descriptions;
                String[]       trackTypes;
                Playlist       basePlaylist;

                // Set load status
                setStatus(PlaylistStatus.EXPANDING);
                
                // Take the currently loaded playlist
                basePlaylist = loadedPlaylist;
                
                // Expansion only works if the playlist was loaded already
                if (basePlaylist == null)
                {
                    // set status
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    
                    // broadcast the error
                    broadcastError(null, null);
                }
                else
                {
                    // Get the playlist id
                    playlistID = basePlaylist.id;
                    
                    // Get the resource ids
                    filesResId        = intent.getIntExtra((new PlaylistManagerExtras()).FILES_RES_ID, 0);
                    titlesResId       = intent.getIntExtra((new PlaylistManagerExtras()).TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra((new PlaylistManagerExtras()).DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId   = intent.getIntExtra((new PlaylistManagerExtras()).TRACK_TYPES_RES_ID, 0);
                    
                    // Get whether to save the playlist and the filename to save it to after finished with expansion
                    filename          = intent.getStringExtra((new PlaylistManagerExtras()).FILENAME);
                    // Saving happens only if the SAVE_AFTER_EXPANDING extra is true and the
                    // filename is not the empty string. A null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING for it.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra((new PlaylistManagerExtras()).SAVE_AFTER_EXPANDING, false);
                    
                    // Did user cancel before Expansion can start?
                    if (cancelled)
                    {
                        // Set status
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        
                        // broadcast the error
                        broadcastError(null, basePlaylist.id);
                    }
                    
                    // Otherwise expand the loaded playlist
                    else
                    {
                        // Get resources
                        resources = getResources();

                        // Does the app resources exist?
                        if (resources != null)
                        {
                            // Create the expander instance
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            
                            // Get the expansion data
                            filenames    = resources.getStringArray(filesResId);
                            // The four arrays go to addTracks together. Their element-wise pairing
                            // is decided by the expander.
                            titles       = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes   = resources.getStringArray(trackTypesResId);
                            
                            // Assign the expander fields based on the previously loaded playlist
                            expander.startIndex = basePlaylist.startIndex;
                            // Copying these settings keeps the expanded playlist's start point,
                            // shuffle and repeat the same as the playlist it extends.
                            expander.startPosition = basePlaylist.startPosition;
                            expander.shuffleMode = basePlaylist.shuffleMode;
                            expander.repeatMode = basePlaylist.repeatMode;
                            
                            // Expand the playlist
                            playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                    
                    // Did user cancel during Expansion?
                    if (expander != null && expander.isCancelled())
                    {
                        // set status
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // broadcast the error
                        broadcastError(null, playlistID);
                    }
                    
                    // if the playlist was expanded
                    else if (playlist != null)
                    {
                        // Set status
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // Notify the service
                        AudioService.onPlaylistExpanded(playlist);
                        
                        // broadcast the availability of the playlist
                        broadcastPlaylistExpanded(playlist);

                        // Check if we should save the playlist
                        if (saveAfterExpanding)
                        {
                            // Save the playlist to disk
                            savePlaylist(playlist, filename);
                        }
                    }
                    else if (!cancelled)
                    {
                        // set status
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        // broadcast the error
                        broadcastError(null, playlistID);
                    }
                }
            }
            
            // Save playlist action?
            else if ((new PlaylistManagerActions()).SAVE.equals(action))
            {
                // Set status
                setStatus(PlaylistStatus.SAVING);
                
                // Save the playlist to disk
                savePlaylist(loadedPlaylist, intent.getStringExtra((new PlaylistManagerExtras()).FILENAME));
            }

            // Cancel playlist action?
            else if ((new PlaylistManagerActions()).CANCEL.equals(action))
            {
                // Nothing to do. User requested cancellation
            }            
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action;
        
        // Listen for the cancellation intent and process it
        if (intent != null)
        {
            // Get the action
            action = intent.getAction();
            
            // Cancel loading/expansion?
            if ((new PlaylistManagerActions()).CANCEL.equals(action))
            {
                // Set cancelled flag
                cancelled = true;

                // Cancel loading
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                // Cancel expanding
                if (expander != null)
                    expander.cancel();
                
                // Stop the service
                stopSelf();
            }
        }
        
        // The CANCEL intent is still queued here, so onHandleIntent later receives it and does
        // nothing. The real cancellation already happened above, before any queued work resumes.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // Cancel loading unless saving
        if (status != PlaylistStatus.SAVING)
        {
            // A pending or running loader is marked CANCELLED by setting its state directly.
            // During SAVING the loader holds the write, so it is left alone to let the save
            // finish.
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Cancel expanding
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        
        // Cancellation is requested before the superclass teardown so the worker can see the
        // cancelled state.
        super.onDestroy();
    }

    /**
     * Static so the nested constant classes can call it in their field initializers.
     */
    public static String getActionPrefix()
    {
        return "com.appdev.betrandpetojagaperasaan.Audioplayer_1580962768_16ab384400.PlaylistManager.";
    }

    static Intent createLoadIntent(Context ctx, String filename)
    {
        Intent intent;
        
        // Explicit intent aimed at this service class, carrying the LOAD action.
        intent = new Intent((new PlaylistManagerActions()).LOAD, null, ctx, Audioplayer_1580962768_16ab384400_PlaylistManager.class);
        intent.putExtra((new PlaylistManagerExtras()).FILENAME, filename);
        // A max age of 0 means loadPlaylist accepts the file whatever its timestamp.
        intent.putExtra((new PlaylistManagerExtras()).MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the summary opens, is neither cancelled nor failed, and
     * passes the age check. Every other path returns null with a status already set (STALE,
     * ERROR_LOADING or NOT_FOUND), or with LOADING left for the caller to resolve. For example,
     * with a max age of 86400000 and a summary timestamp 90000000 ms old, the status becomes STALE
     * and null is returned. A timestamp in the future gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeAllowedMillis)
    {
        Playlist       playlist;
        long            playlistAge;        
        long            currentTimeMillis;

        // Set defaults
        playlist = null;
        
        // Published in the field before open() so a CANCEL arriving during the read can reach it.
        loader = new Playlist.PlaylistLoader();
        try
        {         
            // Get the current time
            currentTimeMillis = System.currentTimeMillis();
            
            // Load the playlist summary
            loader.open(this, filename);

            // Not cancelled and not failed?
            if (!loader.isCancelled() && !loader.isFailed())
            {
                // Get the age of the playlist
                playlistAge = currentTimeMillis - loader.timestamp;

                // Check the playlist's age
                if (maxAgeAllowedMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeAllowedMillis))
                {
                    // Set stale status
                    setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    // Load the playlist
                    playlist = loader.read(this);

                    // Set fresh status
                    setStatus(PlaylistStatus.FRESH);

                    // Notify the service of the loaded playlist
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            else if (loader.isFailed())
            {
                // An unreadable summary is a loading error
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException ei)
        {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to be
            // reported as NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ei)
        {
            ei.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. On success it broadcasts PLAYLIST_SAVED;
     * every other outcome ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Is there a valid playlist and filename?
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // Set status
            setStatus(PlaylistStatus.SAVING);
            
            // Set defaults
            loader = new Playlist.PlaylistLoader(playlist);
            
            // The new loader wraps the playlist to write. It replaces any load loader, and
            // onDestroy will not cancel it while the status is SAVING.
            try
            {
                // Save it
                loader.write(this, filename);           
 
                // Set saved status
                setStatus(PlaylistStatus.SAVED);
                
                // broadcast the new playlist
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save from reaching the error path below.
                return;
            }
            catch (IOException ei)
            {
                ei.printStackTrace();                    
            }
        }
        
        // Set error
        setStatus(PlaylistStatus.ERROR_SAVING);
        
        // broadcast the error
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status and persists it. Because saveStatus uses commit(), the
     * preference is on disk before the broadcast that usually follows.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        
        // Persist the status in shared preferences
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist)
    {
        Intent intent;
        
        intent = new Intent();
        
        intent.setAction((new PlaylistManagerBroadcasts()).PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // The loaded playlist is cached only when it is non-null and the LOAD was not cancelled.
        // AudioService was already notified inside loadPlaylist.
        if (playlist != null)
        {
            // Cache the playlist
            loadedPlaylist = playlist;
            
            intent.putExtra((new PlaylistManagerExtras()).FILENAME, filename);
            intent.putExtra((new PlaylistManagerExtras()).PLAYLIST_ID, playlist.id);
        }
        
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns the playlist cached by the last successful load or expansion, or by
     * setLoadedPlaylist.
     */
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Replaces the cached playlist that EXPAND and SAVE read.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    private void broadcastPlaylistNotLoaded(String filename)
    {
        Intent intent;
        
        intent = new Intent();
        
        intent.setAction((new PlaylistManagerBroadcasts()).PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn why nothing loaded from the status name, such as STALE, NOT_FOUND or
        // ERROR_LOADING.
        intent.putExtra((new PlaylistManagerExtras()).STATUS, status.name());
        intent.putExtra((new PlaylistManagerExtras()).FILENAME, filename);
        
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        Intent intent;

        intent = new Intent();
        
        intent.setAction((new PlaylistManagerBroadcasts()).PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Caching the expanded playlist means a following EXPAND or SAVE works on it, not on the
        // original.
        if (playlist != null)
        {
            // Cache the playlist
            loadedPlaylist = playlist;

            intent.putExtra((new PlaylistManagerExtras()).PLAYLIST_ID, playlist.id);
        }
        
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent;

        intent = new Intent();
        
        intent.setAction((new PlaylistManagerBroadcasts()).PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra((new PlaylistManagerExtras()).FILENAME, filename);
        
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistID)
    {
        Intent intent;
        
        intent = new Intent();
        
        intent.setAction((new PlaylistManagerBroadcasts()).ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status carries the failure kind; filename and playlist ID are added only when the
        // caller has them.
        intent.putExtra((new PlaylistManagerExtras()).STATUS, status.name());
        
        if (filename != null)
        {
            intent.putExtra((new PlaylistManagerExtras()).FILENAME, filename);
        }
        
        if (playlistID != null)
        {
            intent.putExtra((new PlaylistManagerExtras()).PLAYLIST_ID, playlistID);
        }
        
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String statusKey, PlaylistStatus status)
    {
        SharedPreferences sPrefs;

        // A private preferences file under a fixed name, which the static getStatus reads from any
        // ContextWrapper.
        if ((sPrefs = getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE)) != null)
        {
            SharedPreferences.Editor ePrefs;            
            
            if ((ePrefs = sPrefs.edit()) != null)
            {        
                ePrefs.putString(statusKey, status.name());
                // commit() writes synchronously and returns only after the write completes, unlike
                // apply().
                ePrefs.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. A stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus  status;
        SharedPreferences sPrefs;
        
        // Set default return value
        status = PlaylistStatus.UNKNOWN;
        
        if ((sPrefs = contextWrapper.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE)) != null)
        {
            if (sPrefs.contains(STATUS_KEY))
            {
                status = PlaylistStatus.valueOf(sPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return status;
    }

    static boolean isLoading(ContextWrapper contextWrapper)
    {
        boolean        isLoading;
        PlaylistStatus  status;
        
        status = getStatus(contextWrapper);
        
        // True for both LOADING and EXPANDING, so an expansion counts as loading to callers.
        isLoading = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
        
        return isLoading;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        boolean        isExpanding;
        
        isExpanding = (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
        
        return isExpanding;
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        boolean        isSaving;
        PlaylistStatus  status;
        
        status = getStatus(contextWrapper);
        
        // True for SAVING and also for EXPANDING.
        isSaving = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
        
        return isSaving;
    }
}
