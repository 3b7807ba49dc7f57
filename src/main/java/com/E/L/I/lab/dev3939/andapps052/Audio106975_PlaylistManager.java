/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. LOAD reads a stored playlist through
 * Playlist.PlaylistLoader and keeps it only if its timestamp is within the requested maximum age.
 * EXPAND rebuilds the current playlist from four string-array resources through
 * Playlist.PlaylistExpander and can then save the result, while SAVE writes the current playlist.
 * The loaded or expanded playlist goes into a static field that later requests and other classes
 * read, and AudioService is notified before that field is replaced. Each setStatus call is written
 * to private SharedPreferences so other components can poll it through the static status queries,
 * and CANCEL is acted on in onStartCommand on the main thread by raising a flag and cancelling the
 * loader or expander.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio106975_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance and is shared with the static accessors;
     * LOAD and EXPAND replace it, EXPAND and SAVE read it, and setCurrentPlaylist lets other code
     * set it directly.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onHandleIntent assigns it on the worker thread while onStartCommand and
     * onDestroy read it on the main thread to cancel it. It holds the loader from loadPlaylist or
     * the saver built by savePlaylist, whichever ran last.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Same threading as playlistStore; assigned only by EXPAND and cancelled from onStartCommand
     * or onDestroy.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent on the main thread and checked by LOAD and EXPAND before they report
     * success; no method in this class sets it back to false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status passed to setStatus, read when building ERROR and
     * PLAYLIST_NOT_LOADED broadcasts; getStatus returns the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio106975_PlaylistManager() {
        super( "Audio106975_PlaylistManager" );
    }

    /**
     * Builds a LOAD intent for the given file with a max age of 0, which loadPlaylist treats as
     * accepting data of any age; without that extra, onHandleIntent would fall back to 86400000.
     */
    static Intent createLoadIntent( Context parContext,
                                    String parDataFilename ) {
        final Intent grabLoadIntent =
            new Intent( "com.E.L.I.lab.dev3939.andapps052.Audio106975.PlaylistManager.action.LOAD", null,
                parContext, Audio106975_PlaylistManager.class );

        grabLoadIntent.putExtra(
            "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", parDataFilename );
        grabLoadIntent.putExtra(
            "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );

        return grabLoadIntent;
    }

    /**
     * Returns null when the data is stale, missing or unreadable, or when the loader ends
     * cancelled or with an error. When cancelled the status stays as the caller set it
     * (LOADING); with an error it is set to ERROR_LOADING.
     */
    private Playlist loadPlaylist( String parDataFilename,
                                   long parMaxAgeMillis ) {
        this.playlistStore = new Playlist.PlaylistLoader();
        Playlist tempPlaylist = null;

        if( this.playlistStore != null ) {
            try {
                // Taken before load, so the time spent reading the file does not count toward the
                // data's age.
                final long grabCurrentMillis = System.currentTimeMillis();

                this.playlistStore.load( this, parDataFilename );

                if( !this.playlistStore.isCancelled() && !this.playlistStore.hasFailed() ) {
                    final long grabDataAgeMillis = grabCurrentMillis
                        - this.playlistStore.timestamp;

                    // A max age of 0 or less accepts any data; otherwise the age must lie between
                    // 0 and the max. With a max of 5000: data stamped 3000 ms ago gives FRESH,
                    // 6000 ms ago gives STALE, and a stamp 100 ms in the future gives an age of
                    // -100 and STALE.
                    if( (parMaxAgeMillis <= 0)
                            || (!(grabDataAgeMillis < 0)
                                && grabDataAgeMillis <= parMaxAgeMillis) ) {
                        tempPlaylist = this.playlistStore.getPlaylist( this );
                        this.setStatus( PlaylistStatus.FRESH );
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // as currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(tempPlaylist);
                    } else {
                        this.setStatus( PlaylistStatus.STALE );
                    }
                } else if( this.playlistStore.hasFailed() ) {
                    this.setStatus( PlaylistStatus.ERROR_LOADING );
                }
            } catch( final FileNotFoundException fnfe ) {
                this.setStatus( PlaylistStatus.NOT_FOUND );
            } catch( final IOException e ) {
                e.printStackTrace();
                this.setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        return tempPlaylist;
    }

    /**
     * Reads the status persisted by setStatus, so it works from any component with a context even
     * when no service instance is alive. With nothing stored it returns UNKNOWN, and Enum.valueOf
     * throws IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus getStatus( ContextWrapper parContext ) {
        PlaylistStatus tempStatus = PlaylistStatus.UNKNOWN;
        final android.content.SharedPreferences grabPrefs =
            parContext.getSharedPreferences(
                "com.E.L.I.lab.dev3939.andapps052.Audio106975.PlaylistManager",
                    android.content.ContextWrapper.MODE_PRIVATE );

        if( (grabPrefs != null)
                && grabPrefs
                    .contains( "STATUS" ) ) {
            tempStatus =
                PlaylistStatus
                    .valueOf( grabPrefs.getString(
                            "STATUS",
                                tempStatus.name() ) );
        }

        return tempStatus;
    }

    /**
     * The action and broadcast names in this class begin with this string; the extra keys use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.E.L.I.lab.dev3939.andapps052.Audio106975.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves through a new PlaylistLoader that wraps the playlist and replaces playlistStore. A
     * null playlist or a null or empty filename skips saving and goes straight to ERROR_SAVING, as
     * does an IOException; success sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist( Playlist parPlaylist, String parDataFilename ) {
        boolean flagError = false;

        if( (parPlaylist != null) && (parDataFilename != null)
                && !"".equals( parDataFilename ) ) {
            this.setStatus( PlaylistStatus.SAVING );
            this.playlistStore =
                new Playlist.PlaylistLoader( parPlaylist );

            if( playlistStore != null ) {
                try {
                    playlistStore.save( this, parDataFilename );
                    this.setStatus( PlaylistStatus.SAVED );

                    final Intent grabSavedIntent = new Intent();
                    grabSavedIntent
                        .setAction(
                            "com.E.L.I.lab.dev3939.andapps052.Audio106975.PlaylistManager.broadcast.PLAYLIST_SAVED" );
                    grabSavedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    grabSavedIntent.putExtra(
                        "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", parDataFilename );
                    this.broadcastManager.sendBroadcast(
                        grabSavedIntent );
                } catch( final IOException ioe ) {
                    ioe.printStackTrace();

                    flagError = true;
                }
            }
        } else {
            flagError = true;
        }

        if( flagError ) {
            this.setStatus( PlaylistStatus.ERROR_SAVING );
            // The ERROR broadcast carries the filename, which may be null on this path.
            this.broadcastError( parDataFilename, null );
        }
    }

    /**
     * Updates the field and persists the name with commit, which writes synchronously, so a
     * getStatus call made after this returns sees the new value.
     */
    private void setStatus( PlaylistStatus parStatus ) {
        this.status = parStatus;
        final android.content.SharedPreferences grabPrefs =
            this
                .getSharedPreferences(
                    "com.E.L.I.lab.dev3939.andapps052.Audio106975.PlaylistManager",
                        android.content.ContextWrapper.MODE_PRIVATE );
        if( grabPrefs != null ) {
            final android.content.SharedPreferences.Editor grabEditor =
                grabPrefs.edit();

            if( grabEditor != null ) {
                grabEditor.putString(
                    "STATUS", parStatus.name() );
                grabEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so each caller sets the failure status first;
     * the filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError( String parDataFilename,
                                 String parPlaylistId ) {
        final Intent sendBroadcastIntent = new Intent();

        sendBroadcastIntent
            .setAction( "com.E.L.I.lab.dev3939.andapps052.Audio106975.PlaylistManager.broadcast.ERROR" );
        sendBroadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        sendBroadcastIntent.putExtra(
            "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS", this.status.name() );

        if( parDataFilename != null ) {
            sendBroadcastIntent.putExtra(
                "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", parDataFilename );
        }

        if( parPlaylistId != null ) {
            sendBroadcastIntent.putExtra(
                "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.PLAYLIST_ID", parPlaylistId );
        }

        this.broadcastManager.sendBroadcast( sendBroadcastIntent );
    }

    static Playlist getCurrentPlaylist() {
        return Audio106975_PlaylistManager.currentPlaylist;
    }

    /**
     * The static queries read the persisted status, letting code outside the service see what it
     * is doing.
     */
    static boolean isExpanding( ContextWrapper parContext ) {
        final PlaylistStatus grabStatus =
            Audio106975_PlaylistManager
                .getStatus( parContext );

        return grabStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding( ContextWrapper parContext ) {
        final PlaylistStatus grabStatus =
            Audio106975_PlaylistManager
                .getStatus( parContext );

        return ((grabStatus == PlaylistStatus.LOADING) || (grabStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding( ContextWrapper parContext ) {
        final PlaylistStatus grabStatus =
            Audio106975_PlaylistManager
                .getStatus( parContext );

        return ((grabStatus == PlaylistStatus.SAVING) || (grabStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here so it is ready before any request is handled.
        this.broadcastManager = LocalBroadcastManager
            .getInstance( this );
    }

    @Override
    public void onDestroy() {
        // While saving, playlistStore holds the saver, so it is left alone; otherwise a pending or
        // running loader is marked CANCELLED when the service is destroyed.
        if( this.status != PlaylistStatus.SAVING ) {
            if( (this.playlistStore != null)
                    && (this.playlistStore.isPending() || this.playlistStore.isRunning()) ) {
                this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if( (this.playlistExpander != null)
                && (this.playlistExpander.isPending() || this.playlistExpander.isRunning()) ) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent parIntent ) {
        // Runs on the IntentService worker thread, one intent at a time, in arrival order.
        if( parIntent != null ) {
            final String action = parIntent.getAction();

            if( "com.E.L.I.lab.dev3939.andapps052.Audio106975.PlaylistManager.action.LOAD"
                .equals( action ) ) {
                // Set first, so isLoadingOrExpanding reports true for the whole load.
                this.setStatus( PlaylistStatus.LOADING );
                final String grabDataFilename =
                    parIntent.getStringExtra(
                        "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME" );
                // The default applies only when the extra is absent; createLoadIntent always puts
                // 0.
                final long grabMaxAgeMillis =
                    parIntent.getLongExtra(
                        "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            86400000L );

                if( (grabDataFilename != null)
                        && !"".equals( grabDataFilename ) ) {
                    final Playlist grabStoredPlaylist =
                        this
                            .loadPlaylist( grabDataFilename, grabMaxAgeMillis );

                    // There are two cancellation checks: first the flag from onStartCommand, then
                    // the cancelled state of the loader or expander, because a CANCEL can land
                    // while loadPlaylist is running. A cancelled loader leaves the status at
                    // LOADING, and both paths end as CANCELLED_LOADING with an ERROR broadcast.
                    if( !cancelled ) {
                        if( ((this.playlistStore == null) || !this.playlistStore
                                .isCancelled())
                                && ((this.playlistExpander == null) || !this.playlistExpander
                                    .isCancelled()) ) {
                            if( grabStoredPlaylist != null ) {// not stale
                                if( grabStoredPlaylist != null ) {
                                    final Intent loadedIntent =
                                        new Intent();

                                    loadedIntent
                                        .setAction(
                                            "com.E.L.I.lab.dev3939.andapps052.Audio106975.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                                    loadedIntent
                                        .addCategory( Intent.CATEGORY_DEFAULT );
                                    // Stored before the broadcast so that receivers calling
                                    // getCurrentPlaylist get the new playlist.
                                    Audio106975_PlaylistManager.currentPlaylist =
                                        grabStoredPlaylist;

                                    loadedIntent
                                        .putExtra(
                                            "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", grabDataFilename );
                                    loadedIntent
                                        .putExtra(
                                            "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.PLAYLIST_ID", grabStoredPlaylist.id );
                                    this.broadcastManager
                                        .sendBroadcast( loadedIntent );
                                }
                            } else { // stale or not found or error?
                                // The STATUS extra lets receivers tell STALE, NOT_FOUND or
                                // ERROR_LOADING apart.
                                final Intent notLoadedIntent =
                                    new Intent();

                                notLoadedIntent
                                    .setAction(
                                        "com.E.L.I.lab.dev3939.andapps052.Audio106975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                                notLoadedIntent
                                    .addCategory( Intent.CATEGORY_DEFAULT );
                                notLoadedIntent
                                    .putExtra(
                                        "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS", this.status.name() );
                                notLoadedIntent
                                    .putExtra(
                                        "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", grabDataFilename );
                                this.broadcastManager
                                    .sendBroadcast( notLoadedIntent );
                            }
                        } else {
                            this
                                .setStatus( PlaylistStatus.CANCELLED_LOADING );
                            this.broadcastError(
                                grabDataFilename, null );
                        }
                    } else { // cancelled
                        this.setStatus( PlaylistStatus.CANCELLED_LOADING );
                        this.broadcastError(
                            grabDataFilename, null );
                    }
                } else { // no filename
                    this.setStatus( PlaylistStatus.ERROR_LOADING );
                    this.broadcastError(
                        grabDataFilename, null );
                }
            } else if( "com.E.L.I.lab.dev3939.andapps052.Audio106975.PlaylistManager.action.EXPAND"
                .equals( action ) ) {
                this.setStatus( PlaylistStatus.EXPANDING );
                // EXPAND works on the playlist left by an earlier LOAD or by setCurrentPlaylist;
                // when there is none, it ends as ERROR_EXPANDING with an ERROR broadcast that
                // carries no filename or id.
                final Playlist tempPlaylist = Audio106975_PlaylistManager.currentPlaylist;

                if( tempPlaylist != null ) {
                    final String grabPlaylistId = tempPlaylist.id;
                    // Each resource id extra defaults to 0 when absent.
                    final int grabFilesResId =
                        parIntent.getIntExtra(
                            "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILES_RES_ID", 0 );
                    final int grabTitlesResId =
                        parIntent.getIntExtra(
                            "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TITLES_RES_ID", 0 );
                    final int grabDescriptionsResId =
                        parIntent.getIntExtra(
                            "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
                    final int grabTrackTypesResId =
                        parIntent.getIntExtra(
                            "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
                    final String grabDataFilename =
                        parIntent.getStringExtra(
                            "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME" );
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist is still called and then reports ERROR_SAVING.
                    final boolean grabFlagSaveAfterExpanding =
                        (!"".equals( grabDataFilename ))
                            && parIntent
                                .getBooleanExtra(
                                    "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
                    Playlist expandedPlaylist = null;

                    if( !cancelled ) {
                        if( tempPlaylist != null ) {
                            final Resources grabResources = this.getResources();

                            if( grabResources != null ) {
                                // A new expander is made for each request and seeded with the id
                                // and name; the remaining metadata is copied next so the expanded
                                // playlist keeps it.
                                this.playlistExpander =
                                    new Playlist.PlaylistExpander( tempPlaylist.id, tempPlaylist.name );

                                if( this.playlistExpander != null ) {
                                    final String[] grabFiles =
                                        grabResources
                                            .getStringArray( grabFilesResId );
                                    final String[] grabTitles =
                                        grabResources
                                            .getStringArray( grabTitlesResId );
                                    final String[] grabDescriptions =
                                        grabResources
                                            .getStringArray( grabDescriptionsResId );
                                    final String[] grabTrackTypes =
                                        grabResources
                                            .getStringArray( grabTrackTypesResId );
                                    this.playlistExpander.description =
                                        tempPlaylist.description;
                                    this.playlistExpander.author =
                                        tempPlaylist.author;
                                    this.playlistExpander.category =
                                        tempPlaylist.category;
                                    this.playlistExpander.options =
                                        tempPlaylist.options;

                                    // The arrays are passed in the order files, titles,
                                    // descriptions, track types, and build produces the new
                                    // Playlist.
                                    expandedPlaylist =
                                        this.playlistExpander
                                            .expand( grabFiles, grabTitles, grabDescriptions,
                                                    grabTrackTypes )
                                            .build();
                                }
                            }
                        }
                    } else { // cancelled
                        this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        this.broadcastError( null, tempPlaylist.id );
                    }

                    // Checked after expand, so a CANCEL that arrives during expansion is reported
                    // as CANCELLED_EXPANDING rather than EXPANDED; a null result without
                    // cancellation becomes ERROR_EXPANDING.
                    if( (this.playlistExpander != null)
                            && this.playlistExpander.isCancelled() ) {
                        this
                            .setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        this.broadcastError( null, grabPlaylistId );
                    } else if( expandedPlaylist != null ) {
                        this
                            .setStatus( PlaylistStatus.EXPANDED );
                        // Called before currentPlaylist is replaced, with the expanded
                        // playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if( expandedPlaylist != null ) {// not failure
                            final Intent expandedIntent =
                                new Intent();

                            expandedIntent
                                .setAction(
                                    "com.E.L.I.lab.dev3939.andapps052.Audio106975.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                            expandedIntent
                                .addCategory( Intent.CATEGORY_DEFAULT );
                            // Replaced before the broadcast, for the same reason as after LOAD.
                            Audio106975_PlaylistManager.currentPlaylist =
                                expandedPlaylist;

                            expandedIntent
                                .putExtra(
                                    "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id );
                            this.broadcastManager
                                .sendBroadcast( expandedIntent );
                        }

                        // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if( grabFlagSaveAfterExpanding ) {
                            savePlaylist( expandedPlaylist, grabDataFilename );
                        }
                    } else {
                        this.setStatus( PlaylistStatus.ERROR_EXPANDING );
                        this.broadcastError( null, grabPlaylistId );
                    }
                } else { // nothing to expand
                    this.setStatus( PlaylistStatus.ERROR_EXPANDING );
                    this.broadcastError( null, null );
                }
            } else if( "com.E.L.I.lab.dev3939.andapps052.Audio106975.PlaylistManager.action.SAVE"
                .equals( action ) ) {
                // Saves whatever currentPlaylist holds; a null playlist or a missing filename ends
                // as ERROR_SAVING.
                this.setStatus( PlaylistStatus.SAVING );
                final Playlist tempPlaylist = Audio106975_PlaylistManager.currentPlaylist;
                final String grabDataFilename =
                    parIntent.getStringExtra(
                        "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME" );

                savePlaylist( tempPlaylist, grabDataFilename );
            } else if( "com.E.L.I.lab.dev3939.andapps052.Audio106975.PlaylistManager.action.CANCEL"
                .equals( action ) ) {
                // cancelling is handled in onStartCommand
            }
        } // if passed
    }

    @Override
    public int onStartCommand( Intent parIntent, int parFlags, int parStartId ) {
        // Runs on the main thread before the intent is queued, which is why CANCEL can reach work
        // that onHandleIntent is still doing.
        if( parIntent != null ) {
            final String action = parIntent.getAction();

            if( "com.E.L.I.lab.dev3939.andapps052.Audio106975.PlaylistManager.action.CANCEL"
                .equals( action ) ) {
                this.cancelled = true;
                if( this.playlistStore != null ) {
                    // The loader's state is set directly, while the expander has its own cancel
                    // method.
                    this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if( this.playlistExpander != null ) {
                    this.playlistExpander.cancel();
                }
                // The CANCEL intent still goes to super below and is queued, and onHandleIntent
                // does nothing with it.
                this.stopSelf();
            }
        }
        return super.onStartCommand( parIntent, parFlags, parStartId );
    }
}
