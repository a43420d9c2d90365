/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static helpers can check progress from
 * any ContextWrapper. A loaded or expanded playlist is kept in the static sharedPlaylist, which
 * later EXPAND and SAVE requests read, so those need an earlier LOAD, EXPAND or setSharedPlaylist.
 * A CANCEL intent acts at once in onStartCommand on the main thread, and the worker checks the
 * resulting flags after each step finishes.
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

public class Audio452031_PlaylistManager extends IntentService {
   /**
    * Latest status, also written to preferences by setStatus. broadcastError and the not-loaded
    * broadcast read it, so it describes the step that just ended. It is volatile because onDestroy
    * reads it on the main thread while the worker writes it.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private LocalBroadcastManager broadcastManager;
   /**
    * Static, so it outlives a single service instance. LOAD and EXPAND replace it, EXPAND uses it
    * as its source, and SAVE writes it out.
    */
   private static Playlist sharedPlaylist;
   /**
    * Set on the worker thread but aborted from onStartCommand and onDestroy on the main thread,
    * hence volatile.
    */
   private volatile Playlist.Loader fileTask;
   private volatile Playlist.Builder expander;
   /**
    * Set by a CANCEL intent. LOAD and EXPAND check it after their work and report a cancelled
    * status instead of a result.
    */
   private volatile boolean cancelled;

   public Audio452031_PlaylistManager() {
      super("Audio452031_PlaylistManager");
   }

   /**
    * A maximum age of 0 makes loadPlaylist accept the file at any age. An intent without this
    * extra gets the one-day default in onHandleIntent instead.
    */
   static Intent buildLoadIntent(Context context, String loadFileName) {
       Intent loadIntent = new Intent("com.selvevo.mp3.Audio452031.PlaylistManager.action.LOAD", null, context, Audio452031_PlaylistManager.class);
       loadIntent.putExtra("com.selvevo.mp3.PlaylistManager.extra.FILENAME", loadFileName);
       loadIntent.putExtra("com.selvevo.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
       return loadIntent;
   }

   /**
    * Returns null when the file is stale, missing, unreadable, cancelled or reports an error;
    * every outcome except a cancelled read records a status first.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
      Playlist result = null;
      PlaylistStatus newStatus = PlaylistStatus.ERROR_LOADING;

      // Stored in the field before open, so a CANCEL arriving during the read can set its
      // abortMode.
      this.fileTask = new Playlist.Loader();
      if(this.fileTask != null) {
          try {
              // The time is taken before open, so time spent reading does not add to the file's
              // age.
              long timeNow = System.currentTimeMillis();
              this.fileTask.open(this, fileName);
              if(!this.fileTask.isCancelled() && !this.fileTask.hasFailed()) {
                  // For example, timeNow 10,000, timestamp 4,000 and a maximum of 5,000 give an
                  // age of 6,000, which is STALE. A timestamp later than now gives a negative age,
                  // which is also STALE.
                  long age = timeNow - this.fileTask.timestamp;
                  // A non-positive maximum age accepts a file of any age
                  if(maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds)) {
                      newStatus = PlaylistStatus.STALE;
                      this.setStatus(newStatus);
                      return result;
                  }

                  // Only AudioService is notified here. Storing sharedPlaylist and broadcasting
                  // the result are left to onHandleIntent, which first checks for cancellation.
                  result = this.fileTask.toPlaylist(this);
                  newStatus = PlaylistStatus.FRESH;
                  this.setStatus(newStatus);
                  AudioService.onPlaylistLoaded(result);
              } else if(this.fileTask.hasFailed()) {
                  this.setStatus(PlaylistStatus.ERROR_LOADING);
              }
          } catch (FileNotFoundException e) {
              newStatus = PlaylistStatus.NOT_FOUND;
              this.setStatus(newStatus);
          } catch (IOException e) {
              e.printStackTrace();
              newStatus = PlaylistStatus.ERROR_LOADING;
              this.setStatus(newStatus);
          }
      }

      return result;
   }

   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = wrapper.getSharedPreferences("com.selvevo.mp3.Audio452031.PlaylistManager", MODE_PRIVATE);
      // writeStatus is the only writer shown and stores enum names, so valueOf gets a valid name.
      // A missing key gives UNKNOWN.
      return prefs != null && prefs.contains("STATUS")?PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())):defaultStatus;
   }

   public static String getPrefix() {
      return "com.selvevo.mp3.Audio452031.PlaylistManager.";
   }

   static void setSharedPlaylist(Playlist playlist) {
      sharedPlaylist = playlist;
   }

   private void savePlaylist(Playlist playlist, String fileName) {
       // A null playlist, or a null or empty name, skips the write and reports ERROR_SAVING with
       // an error broadcast.
       if (playlist != null && !"".equals(fileName) && fileName != null) {
           this.setStatus(PlaylistStatus.SAVING);
           // Kept in fileTask; onDestroy leaves the loader running while status is SAVING, so a
           // save in progress is not aborted.
           this.fileTask = new Playlist.Loader(playlist);
           if (this.fileTask != null) {
               try {
                   this.fileTask.save(this, fileName);
                   this.setStatus(PlaylistStatus.SAVED);
                   // SAVED is stored before the broadcast, so a receiver calling readStatus sees
                   // the final state.
                   this.broadcastPlaylistSaved(fileName);
               } catch (IOException e) {
                   e.printStackTrace();
                   this.setStatus(PlaylistStatus.ERROR_SAVING);
                   this.broadcastError(fileName, null);
               }

           }
       } else {
           this.setStatus(PlaylistStatus.ERROR_SAVING);
           this.broadcastError(fileName, null);
       }
   }

   /**
    * Updates the field and preferences together. commit writes synchronously, so the stored status
    * is current before any broadcast that follows.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      this.writeStatus("STATUS", status);
   }

   private void broadcastPlaylistSaved(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.selvevo.mp3.Audio452031.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.selvevo.mp3.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(intent);
   }

   private void writeStatus(String key, PlaylistStatus status) {
      SharedPreferences prefs = this.getSharedPreferences("com.selvevo.mp3.Audio452031.PlaylistManager", MODE_PRIVATE);
      if(prefs != null) {
          SharedPreferences.Editor editor = prefs.edit();
          if (editor != null) {
              editor.putString(key, status.name());
              editor.commit();
          }
      }

   }

   private void broadcastError(String fileName, String playlistID) {
      Intent intent = new Intent();
      intent.setAction("com.selvevo.mp3.Audio452031.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      // Carries the current status field, so each caller sets the failing status before calling
      // this method.
      intent.putExtra("com.selvevo.mp3.PlaylistManager.extra.STATUS", status.name());
      if(fileName != null) {
         intent.putExtra("com.selvevo.mp3.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistID != null) {
         intent.putExtra("com.selvevo.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistID);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   static Playlist getSharedPlaylist() {
      return sharedPlaylist;
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      return readStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A running or pending load is aborted, but a save is left to finish.
      if(this.status != PlaylistStatus.SAVING && this.fileTask != null && (this.fileTask.isRunning() || this.fileTask.isPending())) {
         this.fileTask.abortMode = Playlist.Loader.LoaderAbortMode.ABORT;
      }

      if(this.expander != null && (this.expander.isExpanding() || this.expander.isPending())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         int filesResId;
         int titlesResId;
         int descriptionsResId;
         int trackTypesResId;
         if("com.selvevo.mp3.Audio452031.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.selvevo.mp3.PlaylistManager.extra.FILENAME");
            // Without this extra, a file older than 86,400,000 ms (one day) is treated as stale.
            long maxAgeMilliseconds = intent.getLongExtra("com.selvevo.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            Playlist list = null;
            if(fileName != null && !"".equals(fileName)) {
               list = this.loadPlaylist(fileName, maxAgeMilliseconds);
               // A cancel wins even when loadPlaylist returned a list: the result is dropped,
               // although loadPlaylist may already have recorded FRESH and notified AudioService.
               if(this.cancelled || this.fileTask != null && this.fileTask.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, null);
                  return;
               }

               if(list != null) {
                  Playlist loaded = list;
                  if(loaded != null) {
                     Intent loadedIntent = new Intent();
                     loadedIntent.setAction("com.selvevo.mp3.Audio452031.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     loadedIntent.addCategory("android.intent.category.DEFAULT");
                     // Set before the broadcast, so receivers calling getSharedPlaylist get this
                     // list.
                     sharedPlaylist = loaded;
                     loadedIntent.putExtra("com.selvevo.mp3.PlaylistManager.extra.FILENAME", fileName);
                     loadedIntent.putExtra("com.selvevo.mp3.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                     this.broadcastManager.sendBroadcast(loadedIntent);
                  }
                  return;
               }

               // The status sent here is whatever loadPlaylist recorded: STALE, NOT_FOUND or
               // ERROR_LOADING.
               Intent notLoadedIntent = new Intent();
               notLoadedIntent.setAction("com.selvevo.mp3.Audio452031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               notLoadedIntent.addCategory("android.intent.category.DEFAULT");
               notLoadedIntent.putExtra("com.selvevo.mp3.PlaylistManager.extra.STATUS", this.status.name());
               notLoadedIntent.putExtra("com.selvevo.mp3.PlaylistManager.extra.FILENAME", fileName);
               this.broadcastManager.sendBroadcast(notLoadedIntent);
               return;
            }

            // A null or empty file name is reported as a loading error, with no read attempted.
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(fileName, null);
            return;
         }

         if("com.selvevo.mp3.Audio452031.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = sharedPlaylist;
            Playlist list = null;
            if(playlist != null) {
               // A missing id stays 0, which getStringArray rejects with
               // Resources.NotFoundException, so callers supply all four ids.
               filesResId = intent.getIntExtra("com.selvevo.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
               titlesResId = intent.getIntExtra("com.selvevo.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
               descriptionsResId = intent.getIntExtra("com.selvevo.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               trackTypesResId = intent.getIntExtra("com.selvevo.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String saveFileName = intent.getStringExtra("com.selvevo.mp3.PlaylistManager.extra.FILENAME");
               // A null name still passes the empty check, so with the flag set, savePlaylist is
               // called and reports ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra("com.selvevo.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               // A cancel that arrived before this request skips the build entirely.
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlist.id);
                  return;
               } else {
                  if(playlist != null) {
                     Resources resources = this.getResources();
                     if(resources != null) {
                        // The new builder keeps the source's id and name, and the lines below copy
                        // its sort, repeat, shuffle and position settings so playback state
                        // survives the expansion.
                        this.expander = new Playlist.Builder(playlist.id, playlist.name);
                        if(this.expander != null) {
                           String[] files = resources.getStringArray(filesResId);
                           String[] titles = resources.getStringArray(titlesResId);
                           String[] descriptions = resources.getStringArray(descriptionsResId);
                           String[] trackTypes = resources.getStringArray(trackTypesResId);
                           this.expander.sortOrder = playlist.sortOrder;
                           this.expander.repeatMode = playlist.repeatMode;
                           this.expander.shuffleMode = playlist.shuffleMode;
                           this.expander.position = playlist.position;
                           list = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                     }
                  }
               }

               // Catches a cancel that arrived while tracks were being added.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlist.id);
                  return;
               }

               if(list != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // Passes the expanded playlist, as the broadcast and sharedPlaylist
                  // get it.
                  AudioService.onPlaylistExpanded(list);
                  Playlist expanded = list;
                  if(expanded != null) {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction("com.selvevo.mp3.Audio452031.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory("android.intent.category.DEFAULT");
                     sharedPlaylist = expanded;
                     expandedIntent.putExtra("com.selvevo.mp3.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     this.broadcastManager.sendBroadcast(expandedIntent);
                  }

                  // The save runs after the EXPANDED broadcast and moves the status on to SAVING,
                  // then SAVED or ERROR_SAVING.
                  if(saveAfterExpanding) {
                     this.savePlaylist(list, saveFileName);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlist.id);
               }
               return;
            }

            // With no shared playlist there is nothing to expand, and neither a file name nor an
            // id is available for the error broadcast.
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
         }

         String fileName;
         if("com.selvevo.mp3.Audio452031.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            fileName = intent.getStringExtra("com.selvevo.mp3.PlaylistManager.extra.FILENAME");
            // Saves whatever sharedPlaylist holds; if it is null, savePlaylist reports
            // ERROR_SAVING.
            this.savePlaylist(sharedPlaylist, fileName);
            return;
         }

         if("com.selvevo.mp3.Audio452031.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.selvevo.mp3.Audio452031.PlaylistManager.action.CANCEL".equals(action)) {
            this.cancelled = true;
            if(this.fileTask != null) {
               this.fileTask.abortMode = Playlist.Loader.LoaderAbortMode.ABORT;
            }

            if(this.expander != null) {
               this.expander.cancel();
            }

            // Stopping the service also triggers onDestroy, which aborts any pending loader or
            // builder again.
            this.stopSelf();
         }
      }

      // The CANCEL intent is still queued, so onHandleIntent also receives it and does nothing
      // with it.
      return super.onStartCommand(intent, flags, startId);
   }
}
