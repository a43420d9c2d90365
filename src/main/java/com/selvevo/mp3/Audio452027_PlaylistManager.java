/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each request first records a PlaylistStatus
 * through setStatus, which keeps it in a volatile field and also commits it to private shared
 * preferences. The static getStatus, isLoading, isSaving and isExpanding helpers read that stored
 * value from other components. The active playlist lives in a static field: a successful load or
 * expansion replaces it, and SAVE and EXPAND read it. CANCEL intents are caught in onStartCommand
 * on the main thread, which sets the stopped flag and aborts the current loader or builder; the
 * worker checks for this after its work.
 */
package com.selvevo.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio452027_PlaylistManager extends IntentService
{
  /**
   * Passed to the IntentService constructor as the worker thread's name.
   */
  private static final String NAME = "Audio452027_PlaylistManager";
  
  /**
   * Requests use the suffixes "action.LOAD", "action.EXPAND", "action.SAVE" and "action.CANCEL",
   * and notifications use "broadcast.*". Senders and receivers must match these exact strings.
   */
  private static final String ACTION_PREFIX = "com.selvevo.mp3.Audio452027.PlaylistManager.";
  
  /**
   * Preference file in which only the key "STATUS" is ever written.
   */
  private static final String PREFERENCES_NAME = "com.selvevo.mp3.Audio452027.PlaylistManager";
  
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  
  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  
  /**
   * Error broadcasts always carry a STATUS extra, and carry FILENAME or PLAYLIST_ID only when
   * those are known.
   */
  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  
  /**
    Currently loaded ("active") playlist.
  */
  private static Playlist loadedPlaylist; 
  
  /**
   * Extras use this prefix, which lacks the "Audio452027" segment found in ACTION_PREFIX, so
   * senders must build extra keys from this string.
   */
  private static final String ACTION_PARAMETER_PREFIX = "com.selvevo.mp3.PlaylistManager.extra.";
  
  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Holds whichever loader is loading or saving at the moment, so that onStartCommand and
   * onDestroy can abort it.
   */
  private volatile  Playlist.Loader loader;
  private volatile  Playlist.Builder expander;
  /**
   * Set to true only by a CANCEL intent and never cleared, so any later LOAD or EXPAND in this
   * instance ends as cancelled.
   */
  private volatile  boolean stopped;
  
  private LocalBroadcastManager broadcaster;
  
  
  /*
    Builds the intent that asks this service to load a playlist.
  */
  static Intent buildLoadIntent(Context context, String playlistFilename)
  { 
    Intent intent = null; 
    
    // The action is built from getActionPrefix so that it equals the string onHandleIntent
    // compares against.
    intent = new Intent(getActionPrefix() + "action.LOAD", null, 
                        context, 
                        Audio452027_PlaylistManager.class);
    intent.putExtra(ACTION_PARAMETER_PREFIX + "FILENAME", playlistFilename);
    // A value of 0 turns off the age check in loadPlaylist. Without this extra, onHandleIntent
    // would fall back to its one-day default.
    intent.putExtra(ACTION_PARAMETER_PREFIX + "MAX_AGE_MILLISECS", 0L); 
    return intent;
  }
    
 
  /** 
    Subclasses of IntentService must also have a no-arg constructor.
  */
  public Audio452027_PlaylistManager()
  {
    super(NAME);
  }
  
  
  /**
    Reads the last persisted status from the shared preferences.
  */
  static PlaylistStatus getStatus(ContextWrapper context)
  { 
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Preferences outlive the service, so this can return the status left by an earlier instance.
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    if(prefs != null && prefs.contains("STATUS"))
    {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /** 
  * Prefix shared by the actions and broadcasts of this service.
  */
  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }
  
  /**
   * Replaces the active playlist directly, with no broadcast, unlike broadcastResult.
   */
  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }
  
 /**
  Loads a playlist file given its filename.
  If maxAgeMilliseconds > 0 and the file is older than that age (or dated in the
  future), the status becomes STALE and null is returned.
  If maxAgeMilliseconds <= 0, the file date is not checked for freshness. A missing
  file sets the status NOT_FOUND, any other error while loading ERROR_LOADING.
  */
  private Playlist loadPlaylist(String playlistFilename, 
                                long maxAgeMilliseconds)
  {
    Playlist playlist = null;
    
    // Stored in the field before open runs, so that a cancel arriving meanwhile can set its abort
    // mode.
    loader = new Playlist.Loader();
    if(loader != null)
    {
      try
      {
        // The time is taken before opening the file, so the time spent opening does not add to the
        // age.
        long now = System.currentTimeMillis();
        loader.open(this, playlistFilename);
        // If open was cancelled without failing, no status is set here; LOADING stays and the
        // playlist stays null, and onHandleIntent reports CANCELLED_LOADING.
        if(!loader.isCancelled() && !loader.hasFailed())
        {
          // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms old, the age exceeds the
          // limit, so the status is STALE. A timestamp 5,000 ms ahead of now gives an age of
          // -5,000, which is also STALE.
          long age = now - loader.timestamp;
          if(maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = loader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before the static active playlist is set; that happens later, in
          // broadcastResult.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if(loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch(java.io.FileNotFoundException ffe)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch(IOException ie)
      {
        ie.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  
  /**
    Returns the currently loaded playlist.
  */
  static Playlist getLoadedPlaylist()
  { 
    return loadedPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper parent)
  {
    return (getStatus(parent) == PlaylistStatus.EXPANDING);
  }  
  
  static boolean isLoading(ContextWrapper parent)
  {
    PlaylistStatus status = getStatus(parent);
    // EXPANDING counts as loading here and as saving in isSaving.
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper parent)
  {
    PlaylistStatus status= getStatus(parent);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }  
  
  @Override 
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast goes through this instance, so broadcasts work only after onCreate.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override 
  public void onDestroy()
  { 
    // While the status is SAVING, the loader is writing a file and is not aborted on destroy.
    if(status != PlaylistStatus.SAVING)
    { 
      if(loader != null && (loader.isRunning() || loader.isPending()))
      { 
        loader.abortMode = Playlist.Loader.LoaderAbortMode.ABORT;
      }
    }
    if(expander != null && (expander.isExpanding() || expander.isPending()))
    { 
      expander.cancel();
    }
    super.onDestroy();
  }
  
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if(intent != null)
    {
      final String action = intent.getAction();
      
      // Each branch sets its status first, so getStatus reports the work while it runs.
      if((ACTION_PREFIX + "action.LOAD").equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        Playlist result = null;
        String filename = intent.getStringExtra(ACTION_PARAMETER_PREFIX + "FILENAME");
        // This default applies only when the extra is absent; buildLoadIntent always sends 0.
        long maxAgeMilliSecs = intent.getLongExtra(ACTION_PARAMETER_PREFIX + "MAX_AGE_MILLISECS",
                                                   // Default: 1 day-old
                                                   24 * 60 * 60 * 1000);
        // A null or empty filename skips loading and sends an ERROR_LOADING broadcast.
        if(filename != null && !"".equals(filename))
        {
          result = loadPlaylist(filename, maxAgeMilliSecs);
          
          // Cancellation is checked before the result, so even a playlist that loaded is dropped.
          // A cancelled builder left over from an earlier expand also makes this load count as
          // cancelled.
          if(stopped || (loader != null && loader.isCancelled()) ||                                       
                       (expander != null && expander.isCancelled())) 
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          if(result != null)
          {
            broadcastResult(result, filename);
          }
          else
          {
            // The STATUS extra holds what loadPlaylist set, for example STALE, NOT_FOUND or
            // ERROR_LOADING.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra(ACTION_PARAMETER_PREFIX + "STATUS", status.name());
            notLoadedIntent.putExtra(ACTION_PARAMETER_PREFIX + "FILENAME", filename);  
            broadcaster.sendBroadcast(notLoadedIntent);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if((ACTION_PREFIX + "action.EXPAND").equals(action)) 
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion starts from the static active playlist. If there is none, the result is
        // ERROR_EXPANDING with an error broadcast that carries no id.
        Playlist expanding = Audio452027_PlaylistManager.loadedPlaylist;
        if(expanding != null)
        {
          String expandingId = expanding.id;
          // A missing resource id defaults to 0 and is passed unchecked to getStringArray.
          int filesResId = intent.getIntExtra(ACTION_PARAMETER_PREFIX + "FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra(ACTION_PARAMETER_PREFIX + "TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra(ACTION_PARAMETER_PREFIX + "DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra(ACTION_PARAMETER_PREFIX + "TRACK_TYPES_RES_ID", 0);
          String expandedPlaylistFilename = intent.getStringExtra(ACTION_PARAMETER_PREFIX + "FILENAME");
          // Example: a null filename with the flag true still gives true here, and savePlaylist
          // then reports ERROR_SAVING.
          boolean saveAfterExpanding = ("".equals(expandedPlaylistFilename) ? 
                                     false :
                                     intent.getBooleanExtra(ACTION_PARAMETER_PREFIX + "SAVE_AFTER_EXPANDING", false));
          Playlist expandedPlaylist = null;
          Resources resources = null;
          
          if(stopped)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, expanding.id);
            return;
          }
          else if((resources = getResources()) != null)
          { 
            // The builder takes the id and name, the metadata is copied below, and tracks are
            // added from the four resource arrays, passed as parallel arrays.
            expander = new Playlist.Builder(expanding.id, expanding.name);
            if(expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              expander.author = expanding.author;
              expander.description = expanding.description;
              expander.genre = expanding.genre;
              expander.artwork = expanding.artwork;
              expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                 .build();
            }
          }
          // Builder cancellation is tested first, so a cancelled build is reported as cancelled
          // even if build returned a playlist.
          if((expander != null && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, expandingId);
          }
          else if(expandedPlaylist != null)
          {  
            // AudioService is notified before the static playlist is replaced and the expanded
            // broadcast is sent.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if(expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              Audio452027_PlaylistManager.loadedPlaylist = expandedPlaylist;
              expandedIntent.putExtra(ACTION_PARAMETER_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
              broadcaster.sendBroadcast(expandedIntent);
            }
            if(saveAfterExpanding)
            {
              // Saving moves the status on to SAVING and then to SAVED or ERROR_SAVING, so
              // EXPANDED does not remain the stored status.
              savePlaylist(expandedPlaylist, expandedPlaylistFilename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, expandingId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if((ACTION_PREFIX + "action.SAVE").equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves the static active playlist; if it is null, the result is ERROR_SAVING.
        savePlaylist(Audio452027_PlaylistManager.loadedPlaylist,
                     intent.getStringExtra(ACTION_PARAMETER_PREFIX + "FILENAME"));
      }
      else if((ACTION_PREFIX + "action.CANCEL").equals(action))
      {
        // Handled in onStartCommand.
      }
    }
  }
  
  
  /*
  * Cancel requests are handled here, before they reach the worker queue.
  */
  @Override 
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread while the worker may be busy, so cancellation can reach a job that
    // is in progress.
    if(intent != null)
    {
      final String action = intent.getAction();
      if((ACTION_PREFIX + "action.CANCEL").equals(action))
      {
        stopped = true;
        if(loader != null)
        {
          loader.abortMode = Playlist.Loader.LoaderAbortMode.ABORT;
        }
        if(expander != null)
        {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The CANCEL intent is still passed to super and queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
  

  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    // Every change is committed to preferences, so static readers see each step.
    persistStatus("STATUS", status);
  }
  
  
  private void savePlaylist(Playlist playlist,
                            String filename)
  {
    if(playlist == null ||
      filename == null || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }    
    else
    {
      setStatus(PlaylistStatus.SAVING);
      // The new loader wraps the playlist for writing and replaces the field, so a cancel now
      // targets this save.
      loader = new Playlist.Loader(playlist);
      if(loader != null)
      {
        try
        {         
          loader.save(this, filename);    
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        }
        catch(IOException ie)
        {
          ie.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }
  
  
  private void broadcastPlaylistSaved(String savedPlaylistFilename)
  {
    Intent savedIntent = new Intent();
    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    savedIntent.putExtra(ACTION_PARAMETER_PREFIX + "FILENAME", savedPlaylistFilename);
    broadcaster.sendBroadcast(savedIntent);
  }
  
  
  private void broadcastResult(Playlist result,
                               String filename)
  {
    if(result != null)
    {
      Intent loadedIntent = new Intent();
      loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
      loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The active playlist is replaced just before the broadcast, so receivers can read it
      // through getLoadedPlaylist.
      Audio452027_PlaylistManager.loadedPlaylist = result;
      loadedIntent.putExtra(ACTION_PARAMETER_PREFIX + "FILENAME", filename);
      loadedIntent.putExtra(ACTION_PARAMETER_PREFIX + "PLAYLIST_ID", result.id);
      broadcaster.sendBroadcast(loadedIntent);
    }
  }
  
  
  private void broadcastError(String filename, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name tells receivers the cause, for example CANCELLED_LOADING or ERROR_SAVING.
    errorIntent.putExtra(ACTION_PARAMETER_PREFIX + "STATUS", status.name());
    if(filename != null)
    {
      errorIntent.putExtra(ACTION_PARAMETER_PREFIX + "FILENAME", filename);
    }
    if(playlistId != null)
    {
      errorIntent.putExtra(ACTION_PARAMETER_PREFIX + "PLAYLIST_ID", playlistId);
    }
    broadcaster.sendBroadcast(errorIntent);
  }
  
  
  private void persistStatus(String key, 
                             PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    if(prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously, so a getStatus call made right afterwards sees the new
        // value.
        editor.commit();
      }
    } 
  }
}
