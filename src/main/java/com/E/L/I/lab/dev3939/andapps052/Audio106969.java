/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, seek, skip and mode commands to a bound AudioService through start intents
 * and direct calls. State comes back through local broadcasts: AudioServiceReceiver updates the
 * seek bar, title and play/pause buttons, and PlaylistManagerReceiver swaps in playlists that the
 * playlist manager service has loaded or expanded. The activity's playlist field and the service's
 * playlist are kept in step through matches() checks, which is why many UI paths first ask
 * isPlayingPlaylist(). onStart binds the service and registers the receivers, and onStop unbinds
 * and unregisters them, so broadcasts are handled only between those two calls. Repeat and shuffle
 * modes are stored in shared preferences and copied onto both playlists and the mode indicators.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Template main audio activity 
 */
public class Audio106969 extends AndromoActivity 
		implements View.OnClickListener, 
		           PlaylistAdapter.ItemClickListener,
		           PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;

	/** Handle to the audio playback service */
	private AudioService audioService = null;
	/**
	 * Set true in onServiceConnected and false in onServiceDisconnected and onStop; it decides
	 * whether playTrackAt can refresh the UI directly or must bind first.
	 */
	private boolean serviceBound = false;
	/**
	 * Set true as soon as a bind is requested from onStart or playTrackAt and cleared in onStop;
	 * together with serviceBound it keeps onStart from issuing a second bind while the first
	 * connection is still pending.
	 */
	private boolean serviceStarted = false;

	/** Handle to the audio cache service */
	private AudioCacheService cacheService = null;
	/**
	 * Set on cache service connection and cleared on disconnection; cacheService itself is checked
	 * for null at each use, so this flag does not guard calls.
	 */
	private boolean cacheBound = false;
	
	/** Track info specifications and results */
	private static final String NO_INFO = "";

	/**
	 * True while the track info dialog is on screen; cleared by its OK button or by cancelling it.
	 * Saved in the instance state, and onCreate uses it to pass a zero max age to loadPlaylist
	 * instead of one day.
	 */
	boolean showingTrackInfo = false;
	private static final int DIALOG_TRACK_INFO = 2;

	/**
	 * The track info fields hold the text the info dialog shows. showTrackInfoDialog or the tag
	 * listener in onPrepareDialog fills them, onPrepareDialog reads them, and
	 * onSaveInstanceState/onCreate carry them across recreation so a rotated dialog shows the same
	 * text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. Several paths
	 * compare it with the no_track string to decide whether a new title may overwrite it.
	 */
	private String statusText = null;
	
	private View trackInfoView = null;
	
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	/**
	 * Item whose track info is being fetched. It is set before the progress dialog is shown, read
	 * by onPrepareDialog to start the fetch, and cleared when the result arrives or the dialog is
	 * cancelled. It is parcelled into the instance state so a recreated activity knows a fetch was
	 * running.
	 */
	AudioItem gettingTrackItem = null;
	TrackInfoTask trackInfoTask = null;

	/**
	 * Compared with a live stream's URI by isNewBadHtml; when they are equal the progress dialog
	 * skips the metadata fetch and shows empty info. Saved and restored under the key
	 * LastBad7Html.
	 */
	volatile String lastBadHtml = null;

	/**
	 * -1 means the name resource has not been looked up; onCreate fills it once, and the share
	 * paths use it for the fallback text.
	 */
	int appNameResId = -1;

	// Playlists
	private boolean playlistExpandable = false;
	/**
	 * Set in onCreate only for a fresh launch that did not come from a notification. It is
	 * consumed once, by the service connection or refreshPlaylistView, to play the first track
	 * when the service is idle.
	 */
	private boolean autoPlayPending = false;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. When set, it
	 * wins over autoPlayPending, and both are cleared once acted on.
	 */
	private int autoPlayTrack = -1;	
	protected RecyclerView recyclerView = null;
	protected LinearLayoutManager layoutManager = null;
	private Playlist playlist = null;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaylistLoader cacheTask = null;
	private CacheSyncTask cacheSyncTask = null;
	/**
	 * These two hold a ringtone, notification or alarm request while a permission dialog or the
	 * system settings screen is open. -1 means nothing is pending, and every outcome (grant,
	 * denial, cancel) resets both so a later result cannot replay an old request.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/** Broadcast receiver for current track status */
	private AudioServiceReceiver audioServiceReceiver = null;
	/**
	 * Each receiver is created and registered in onStart only when null, and unregistered and
	 * nulled in onStop, so at most one instance of each is registered at a time.
	 */
	private PlaylistManagerReceiver playlistReceiver = null;
	private SetRingtoneReceiver ringtoneReceiver = null;
	
	/** Master broadcast receiver manager */
	private LocalBroadcastManager broadcastManager = null;

	/** Toolbar color */
	 private int toolbarColor;

	/** Toast */
	private Toast toast = null;

	/** Icons and colors */
	private int activeColor = -1 ^ (1 << 29);
	/**
	 * Both colors are overwritten by applyThemeColors, which runs at the end of onCreate and again
	 * from onToolbarSwatchReady, before the indicators are tinted with them.
	 */
	private int inactiveColor = -1 ^ (1 << 29);

	/** Settings, cached for performance */
	private boolean ringtoneAllowed = false;
	/**
	 * These flags gate which items onCreateContextMenu adds and which selections
	 * onContextItemSelected acts on; a selection is checked again on its own flag, so a stale menu
	 * item does nothing when its flag is off.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	/**
	 * Decides in onCreateOptionsMenu whether the share item stays in the options menu and is shown
	 * as an action.
	 */
	private boolean shareInMenu = false;

	/** Used to blink the current time while paused */
	private boolean blinkVisible = false;
	/**
	 * Main-thread handler; the track info listeners run on background tasks and post through it
	 * before touching dialogs or fields the UI reads.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick flips the current-time view between visible and invisible, making the time blink
	 * while playback is paused. It is started on the Paused state and stopped by stopBlinking,
	 * which also forces the view visible so a stop mid-blink never leaves the time hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if(currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/** Progress spinner support */
	private MenuItem refreshMenuItem = null;
	/**
	 * progressWhenReady records a spinner request made before the options menu exists;
	 * onCreateOptionsMenu starts the spinner once refreshMenuItem has been found.
	 */
	private boolean progressWhenReady = false;
	/**
	 * Whether the refresh item stays in the options menu; it is true for expandable playlists and
	 * saved in the instance state.
	 */
	private boolean refreshActionNeeded = false;

	/**
	 * Display rotation read once in onCreate.
	 */
	private int displayRotation = -1;

	/** Cached UI */
    private SeekBar seekBar = null;
    /**
     * Cached views are looked up lazily by the setters. onStop nulls titleView and seekBar so the
     * next use fetches them again, and playTrackAt nulls titleView so refreshPlaybackUi rewrites
     * the title.
     */
    private TextView currentTimeView = null;
    private TextView totalTimeView = null;
    private TextView titleView = null;
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;

    /** Timer task to update the progress bar */
    private Runnable progressUpdater = new Runnable() {
    	@Override
    	public final void run() {
	        // Polls the service once a second and moves the seek bar and time text. A position of
	        // -1 means the service has none, so the text shows 0:00. The runnable reposts itself
	        // only while the service reports playing, so the chain ends by itself on pause or
	        // stop.
	        if(Audio106969.this.audioService != null) {
	        	if(seekBar != null) {
	        		int position = Audio106969.this.audioService.getCurrentPosition();
	        		if(position != -1) {
	        			seekBar.setProgress(position);
	        			setCurrentTime(TimeFormatter.format(position));
	        		} else {
	        			seekBar.setProgress(position);
	        			setCurrentTime("0:00");
	        		}
	        		if(audioService.isPlaying()) {
	        			// Posting on the seek bar schedules the runnable on the UI thread;
	        			// refreshPlaybackUi posts the same runnable to restart the chain after
	        			// playback resumes.
	        			seekBar.postDelayed(progressUpdater, 1000);
	        		}
	        	}
	        }
    	}
    };
	/** Service connection */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
        	// The binder carries a reference to the service; its get() can yield null, which is
        	// why the code below checks audioService before use.
        	Audio106969.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
        	Audio106969.this.serviceBound = true;
	
            // The UI is refreshed before the playlist is reconciled, so it first reflects whatever
            // the service was already doing.
            refreshPlaybackUi();
        	
        	if(Audio106969.this.audioService != null) { 
        		if(isPlayingPlaylist()) { 
	        		if(audioService.getState() == AudioService.PlayerState.Paused) {
	        			if(blinker != null) {
	        				blinker.start();
	        			}
	        		}
        		}
	        }
	    	// Reconciles the two playlists. If the service already holds a non-empty playlist that
	    	// matches ours, the activity adopts the service's instance (and the adapter is pointed
	    	// at it) so both share one current index and player state. If the service has none,
	    	// ours is handed over with auto play off and start position 0.
	    	if(playlist != null && Audio106969.this.audioService != null) {
	    		Playlist servicePlaylist = Audio106969.this.audioService.getPlaylist();
	    		if(servicePlaylist != null && servicePlaylist.size() != 0) {
	    			if(playlist.matches(servicePlaylist)) {
	    				playlist = servicePlaylist;
	            		Audio106969.this.audioService.startPosition = 0;
	            		Audio106969.this.audioService.setAutoPlay(false);

	    				// Make sure the adapter uses the new playlist copy
	    		        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	    		        if(adapter != null) {
	    		        	adapter.setPlaylist(servicePlaylist);
	    		        }
	    			}
	    		} else {
	    			// Service has no playlist. Set the playlist, which may or may not start play
	    			audioService.setPlaylist(playlist);
            		audioService.startPosition = 0;
            		audioService.setAutoPlay(false);
	    		}
	    		
	    		// If auto play is pending, play the requested track or otherwise the first track
	            boolean serviceIsOnThisPlaylist = playlist.matches(audioService.getPlaylist());
	            if(autoPlayTrack >= 0) {
	            	if(audioService.isStopped() || (audioService.isPaused() && !serviceIsOnThisPlaylist)) {
	            		playTrackAt(autoPlayTrack);
	            	}
	            	autoPlayTrack = -1;
	            	autoPlayPending = false;
	    		} else if(autoPlayPending) {
	    			if(audioService.isStopped() || (audioService.isPaused() && !serviceIsOnThisPlaylist)) {
	    				playTrackAt(0);
	    			}
	    			autoPlayPending = false;
	    		}
	    	}
            // Indicators are read from the saved preferences, not from either playlist.
            updateModeIndicators();
		}
	
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			Audio106969.this.serviceBound = false;
		}
	};

	/** Service connection */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
        	// Selects the shared cache file first, then asks the service to merge and delete the
        	// cache named by OLD_DEFAULT_CACHE_NAME, so the merge happens after the default cache
        	// is selected.
        	cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        	cacheBound = true;
        	cacheService.selectCache(DEFAULT_CACHE_NAME);
        	cacheService.mergeAndDeleteCache(OLD_DEFAULT_CACHE_NAME);
		}
	
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// The cache task is dropped with the connection it depended on.
			cacheTask = null;
		}
	};

    /**
     * Handles the playlist manager's broadcasts: loaded and expanded playlists replace the current
     * one, a failed load falls back to expanding from resources, and expand errors stop the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.E.L.I.lab.dev3939.andapps052.Audio106969.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, because afterwards the
				// comparison would be against the new playlist. It is also true when the service
				// has no playlist at all.
				boolean serviceIsPlayingThisPlaylist = (audioService != null &&
						(audioService.getPlaylist() == null ||
						 audioService.getPlaylist().matches(playlist)));
				// The saved modes are applied to the loaded playlist so the user's repeat and
				// shuffle choice wins over whatever the file contained.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

            	Playlist loadedPlaylist = Audio106969_PlaylistManager.getLoadedPlaylist();
				if(loadedPlaylist != null) {
					// Switch to loaded playlist
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The playlist field is assigned before this call because
					// updateServicePlaylist compares the service playlist with that field.
					updateServicePlaylist(playlist);
					
					// Highlight the appropriate track
					refreshPlaylistView();
					updateModeIndicators();

					// Save the playlist as the new default
					savePlaylist();

					// If the service was on the old playlist (or had none), the new instance is
					// handed over directly so playback continues on it.
					if(serviceIsPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					refreshPlaybackUi();
		            if(audioService != null) { 
		            	if(isPlayingPlaylist()) { 
		            		if(audioService.getState() == AudioService.PlayerState.Paused) {
		            			if(blinker != null) {
			            			blinker.start();
		            			}
		            		}
		            	}
		            }
				}
			} else if("com.E.L.I.lab.dev3939.andapps052.Audio106969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so the playlist is rebuilt from the resource
				// arrays; the manager answers with PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if("com.E.L.I.lab.dev3939.andapps052.Audio106969.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceIsPlayingThisPlaylist = (audioService != null &&
						(audioService.getPlaylist() == null ||
						 audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

            	Playlist loadedPlaylist = Audio106969_PlaylistManager.getLoadedPlaylist();
				if(loadedPlaylist != null) {
					// Switch to loaded playlist
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					
					// Highlight the appropriate track
					refreshPlaylistView();
					updateModeIndicators();

					if(serviceIsPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Stops the spinner that expandPlaylist started, whether or not a playlist came
				// back.
				stopRefreshSpinner();
			} else if("com.E.L.I.lab.dev3939.andapps052.Audio106969.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if("com.E.L.I.lab.dev3939.andapps052.Audio106969.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS");
				if(statusString != null) {
					// Enum.valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status) {
					case ERROR_SAVING:
						break;

					case ERROR_LOADING:
						break;

					// Only an expand error stops the spinner, since only expanding starts one.
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;

					default:
						break;
					}
				}
			}
        }
   	}

	/**
	 * Hand the given playlist to the audio service, positioned on the service's current track.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		// Does nothing when either the service or the new playlist is null. When the service
		// playlist differs from the activity's playlist field but still matches newPlaylist,
		// newPlaylist is positioned on the service's current track before the hand-over; when it
		// does not match, the method returns and the service keeps its own playlist.
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.prepare();
				if(!servicePlaylist.isEqualTo((Object) playlist)) {
					if(!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// Position the new playlist on the old service playlist current track
					int servicePosition = servicePlaylist.getCurrentIndex();
					if(servicePosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePosition), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							servicePosition = newPlaylist.indexOf(currentItem);
							if(servicePosition == -1) {
								servicePosition = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							servicePosition = -1;
						}
					}
					if(newPlaylist.isValidIndex(servicePosition)) {
						newPlaylist.setCurrentIndex(servicePosition);
					}
				}
				// Copies the service's player state so the UI and the saved state describe the new
				// playlist correctly.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/** Refresh the shuffle and repeat indicators from the saved modes */
	private void updateModeIndicators() {
		// Reads from preferences so the indicators agree with what the options menu checks in
		// onPrepareOptionsMenu.
		updateShuffleIndicator(getSavedShuffleMode());
		updateRepeatIndicator(getSavedRepeatMode());
	}
   	
    /**
	 * Refresh the playback UI with current service state.
	 */
	private void refreshPlaybackUi() {
        // Re-fetches the seek bar on each call, because onStop nulls it. With a service playing
        // this playlist it restores duration, position, title and buttons and restarts the
        // progress updater; otherwise it disables the bar, zeroes the times, shows no_track and
        // stops blinking.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
			// Restore the user interface
	    	if(audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if(audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					
					// Update UI status
					if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					// Position seekbar and time text
					int position = audioService.getCurrentPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					// Position total time
					int duration = audioService.getDuration();
					// A duration of -1 means unknown and shows as 0:00.
					setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");
					
					// Start progress updater if playing
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
		        // The listener is set again on each refresh. Only user drags seek, and only when
		        // the service is on this playlist, but the time text follows the drag in every
		        // case.
		        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
						if(fromUser && audioService != null) {
							if(isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					
					@Override
					public final void onStartTrackingTouch(SeekBar arg0) { }
					
					@Override
					public final void onStopTrackingTouch(SeekBar arg0) { }
				});
	    		updatePlayPauseButtons(audioService.isPlaying());
	    	} else {	// No service or not playing this playlist
			    seekBar.setEnabled(false);
			    seekBar.setProgress(0);
			    updatePlayPauseButtons(false);

				// Set the position view(s)
			    setCurrentTime("0:00");
			    setTotalTime("0:00");
			    setTrackTitle(getString(R.string.no_track));
			    stopBlinking();
			    // Update the adapter now, so the user sees the change immediately
			    RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    if(adapter != null) {
				    adapter.notifyDataSetChanged();
			    }
		    }
		}
	}

	/**
	 * Reset the seek bar and the current time text.
	 */
	private void resetSeekBar() {
		// Used on the Stopped broadcast, when the bar may have been nulled by onStop and not yet
		// refreshed.
		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Save the list position and the playlist's player state and current track.
	 */
	private void savePlaybackState() {
		// Stores the first fully visible row under listIndex in the activity-private preferences
		// (a different file from getPrefs); NO_POSITION, as in an empty list, is stored as 0.
		// refreshPlaylistView scrolls back to this row. Nothing is saved when the layout manager
		// is missing.
		if(layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
			    // Set the preferences
			    SharedPreferences.Editor ed = prefs.edit();
			    if(ed != null) {
			        ed.putInt("listIndex", position);
			        if(this.playlist != null) {
			        	ed.putString("playerState", this.playlist.playerState.name());
			        	ed.putInt("currentTrack", this.playlist.getCurrentIndex());
			        }
			        // commit writes synchronously, so the values are stored before onPause or the
			        // refresh action continues.
			        ed.commit();
			    }
			}
		}
	}

	/**
	 * Indicate if a playlist is playing on the service
	 */
	private boolean isPlayingPlaylist() {
		// True only when the service is bound and its playlist matches the activity's playlist; a
		// null service playlist is passed to matches as it is.
		return (this.audioService != null) && (this.playlist != null) && this.playlist.matches(this.audioService.getPlaylist());
	}

	/**
	 * Begin playing the player at the indicated index.
	 */
	private void playTrackAt(int pos) {
		// Make sure the playlist cursor is at pos
		if(this.playlist != null) {
			// Moves the playlist cursor first, even if nothing can be played. The item is then
			// taken from the adapter at pos; when it is missing or the service is not bound, no
			// play intent is sent.
			this.playlist.setCurrentIndex(pos);
		}

		// Update the current track item
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	    AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(pos) : null;
		if(item != null && audioService != null) {
			// The service gets this playlist with auto play off, then a play intent carrying the
			// track index, so it plays exactly the chosen row.
			audioService.setPlaylist(this.playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			
			Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			svc.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", pos);
			startService(svc);
			
			// Update the UI to reflect the new selection
			titleView = null;
			
			// When not yet bound, the play intent is reused to bind; onServiceConnected then
			// refreshes the UI.
			if(!serviceBound) {
				serviceStarted = true;
				bindService(svc, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Update the playback and pause button state.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button is shown only when playing and the service is on this playlist; every
		// other case shows play, so another screen's playback never shows pause here.
		if(playing && isPlayingPlaylist()) {
	    	if(playButton == null) {
	    		playButton = (ImageButton)findViewById(R.id.play);
	    	}
	    	if(playButton != null) {
				playButton.setVisibility(View.GONE);
	    	}
	    	if(pauseButton == null) {
	    		pauseButton = (ImageButton)findViewById(R.id.pause);
	    	}
	    	if(pauseButton != null) {
	    		pauseButton.setVisibility(View.VISIBLE);
	    	}
		} else {
	    	if(playButton == null) {
	    		playButton = (ImageButton)findViewById(R.id.play);
	    	}
	    	if(playButton != null) {
				playButton.setVisibility(View.VISIBLE);
	    	}
	    	if(pauseButton == null) {
	    		pauseButton = (ImageButton)findViewById(R.id.pause);
	    	}
	    	if(pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
	    	}
		}
	}

	/**
	 * Create the appropriate content text for the selected item.
	 */
	private String describeTrack(AudioItem item) {
        // Builds share text from the item. Example: title Song, artist A, no album, year 1999
        // gives Song (A, 1999); title Song with only album B gives Song (B). Without any of
        // artist, album or year the title stands alone. Without a title the URI is used. The
        // result is passed into the listening_to format string.
        String content = "";
		if(item != null) {
			String title = item.title;
        	if(title != null && title.length() > 0) {
        	    String artist = item.artist;
        	    String album = item.album;
        	    String year = item.year;
        	    boolean haveArtist = artist != null && artist.length() > 0;
        	    boolean haveAlbum = album != null && album.length() > 0;
        	    boolean haveYear = year != null && year.length() > 0;
        	    if(haveArtist || haveAlbum || haveYear) {
        	        content = title + " (";
        	        if(haveArtist) {
        	            content += artist;
        	            if(haveAlbum) {
        	                content += ", " + album;
        	                if(haveYear) {
        	                    content += ", " + year;
        	                }
        	            } else if(haveYear) {
        	                    content += ", " + year;
        	            }
        	        } else if(haveAlbum) {
    	                content += album;
        	            if(haveYear) {
        	                content += ", " + year;
        	            }
        	        } else if(haveYear) { 
    	                content += year;
    	            }
        	        content += ")";
        	    } else {
                	content = title;
        	    }

        	    // Only include the URI if it is sharable
        	    if(item.isStream()) {
                	if(content.length() > 0) {
                		content += " ";
                	}
        	    	content += item.uri;
        	    }
        	} else {
	            String uri = item.uri;
	            if(uri != null && uri.length() > 0) {
	            	content = item.uri;
	            }
        	}
	    }
    	return getString(R.string.listening_to, content);
	}

	/**
	 * Check the current permission for writing to external storage and set the item
	 * as the default sound for the specified request (REQUEST_SET_RINGTONE, etc).
	 */
    private void setTrackAsWithPermission(int trackSoundType, int trackItemPosition) {
		// The request is stored first because the dialog callback and onRequestPermissionsResult
		// read it later. The sound-type constant doubles as the permission request code, so
		// onRequestPermissionsResult can switch on it. With the permission already granted the
		// sound is set at once and the pending values are cleared.
		pendingRequestCode = trackSoundType;
		pendingTrackIndex = trackItemPosition;
	    int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	    if(permission != PackageManager.PERMISSION_GRANTED) {
	        if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
						    switch (which) {
						    case DialogInterface.BUTTON_POSITIVE:
						    	// Ask for permission
						    	ActivityCompat.requestPermissions(Audio106969.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
						        break;

						    case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
						    	break;

						    default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
						        break;
						    }
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
	        } else {
		    	// Ask for permission
		    	ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, trackSoundType);
	        }
	    } else {
			// A type outside the three constants sets nothing but still clears the pending
			// request.
			switch(trackSoundType) {
				case REQUEST_SET_RINGTONE:
					setTrackAs(trackItemPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION:
					setTrackAs(trackItemPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM:
					setTrackAs(trackItemPosition, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
	    }
	}
	
	/**
	 * Set the current track as the default sound for the specified type of sound (e.g., RingtoneManager.TYPE_RINGTONE, etc).
	 */
	private void setTrackAs(int index, int type) {
        // Check if external storage is available
        String state = Environment.getExternalStorageState();
        // Requires mounted external storage. Live streams are refused, and ringtones are refused
        // on devices without telephony; otherwise the item, the playlist's folder and the sound
        // type go to SetRingtoneService, whose outcome is broadcast to SetRingtoneReceiver.
        if(Environment.MEDIA_MOUNTED.equals(state)) {
        	// External storage can be written
        	if(playlist != null) {
            	AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        		if(item != null) {
                	if(item.type.isLiveStream()) {
                    	Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    	return;
                	}
                	if(!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    	return;
                	}
                	Intent rngtoneIntent = new Intent(this, SetRingtoneService.class);
                	rngtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_ITEM", item);
                	rngtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                	rngtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_TYPE", type);
                	startService(rngtoneIntent);
        		} else {
                	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        		}
        	} else {
            	// No playlist!
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
        } else {
        	// Not able to set ringtone. Notify user.
        	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
	}

	/**
	 * Return the name of the ring tone type.
	 */
	private String getSoundTypeName(int type) {
		// Throws IllegalArgumentException for any type other than ringtone, notification or alarm;
		// setTrackAs passes only those three.
		switch(type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);

		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);

		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/** Name of the analytics event of this activity */
	private static String getEventName() {
		// Lower-cases the literal, giving audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Ask the playlist manager to load the saved playlist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// The manager reads the named JSON file with the given max age and answers with
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 0 while track info is shown or
		// being fetched and 86400000 ms (one day) otherwise; onRestart passes one day.
		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio106969.PlaylistManager.action.LOAD", null, this, Audio106969_PlaylistManager.class);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio106969_playlist.json");
		intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Expand the playlist that was set up in the resources.
	 */
	private void expandPlaylist() {
		// The empty template built here is stored in the manager's static slot before the service
		// is started, so the manager finds it when it handles the EXPAND action. The intent
		// carries the four resource array ids and asks for a save after expanding. The spinner
		// started here is stopped by PLAYLIST_EXPANDED or an expand error.
		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio106969.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio106969_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio106969/playlist_520699_57219_106969";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.className = getClass().getName();
		Audio106969_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILES_RES_ID", R.array.Audio106969_track_files);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio106969_track_titles);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio106969_track_descriptions);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio106969_track_types);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio106969_playlist.json");
		intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
        startRefreshSpinner();	// Stops when playlist has been loaded after expanding
	}
	
	/**
	 * Update the playlist view and handle any pending auto play.
	 */
	void refreshPlaylistView() {
		// Does nothing without a recycler view. The adapter is created on the first call and given
		// the new playlist on later calls.
		if(recyclerView == null) {
			return;
		}

		if(recyclerView.getAdapter() == null) {
	        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio106969));
		} else {
	        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	        if(adapter != null) {
	        	adapter.setPlaylist(this.playlist);
	        }
		}
	
        // Restore the top position (no animation is needed)
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int index = prefs.getInt("listIndex", 0);
        	if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
        	}
        }

		// Handle pending tasks
		if(playlist != null && audioService != null) {
			if(autoPlayTrack >= 0) {
	    		boolean serviceIsOnThisPlaylist = playlist.matches(audioService.getPlaylist());
		    	if(audioService.isStopped() || (audioService.isPaused() && !serviceIsOnThisPlaylist)) {
        			playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if(autoPlayPending) {	// Used when playlist changed
	    		boolean serviceIsOnThisPlaylist = playlist.matches(audioService.getPlaylist());
		    	if(audioService.isStopped() || (audioService.isPaused() && !serviceIsOnThisPlaylist)) {
        			playTrackAt(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/** Preferences */
	private SharedPreferences getPrefs() {
		// Named preferences file shared by the repeat and shuffle settings.
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/** Get the active repeat mode */
	private Playlist.RepeatMode getSavedRepeatMode() {
		// The default name is OFF. valueOf either returns a constant or throws on an unknown
		// stored name, so the fallback to playlist, service and then OFF applies only when no
		// preferences object is returned.
		Playlist.RepeatMode repeat = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			repeat = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
		}
		if(repeat == null) {
			if(playlist != null) {
				repeat = playlist.repeatMode;
			} else if(audioService != null) {
				repeat = audioService.getRepeatMode();
			} else {
				repeat = Playlist.RepeatMode.OFF;
			}
		}
		return repeat;
	}

	/** Get the active shuffle mode */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		// Same scheme as getSavedRepeatMode, with SEQUENTIAL as the default and the key
		// PLAYLIST_MODE.
		Playlist.ShuffleMode shuffle = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			shuffle = Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if(shuffle == null) {
			if(playlist != null) {
				shuffle = playlist.shuffleMode;
			} else if(audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}

	/** Set the active repeat mode */
	private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
		// Pushes the mode to the service, the playlist, the indicator and the preferences, in that
		// order. A null or empty message, as sent by the options menu, shows no toast.
		if(audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if(playlist != null) {
			playlist.repeatMode = repeat;
		}
		updateRepeatIndicator(repeat);

		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			// Set the preferences
			SharedPreferences.Editor ed = prefs.edit();
			if(ed != null) {
				ed.putString(REPEAT_MODE_PREF, repeat.name());
				ed.commit();
			}
		}

		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/** Set the active shuffle mode */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
		// Switching to SHUFFLE reshuffles the activity playlist. The service playlist is
		// reshuffled only when its order differs from ours; when the two are the same instance
		// (adopted in onServiceConnected) the order already matches, so it is not shuffled twice.
		if(playlist != null) {
			playlist.shuffleMode = shuffle;
			if(shuffle == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffle;
			if(shuffle == Playlist.ShuffleMode.SHUFFLE) {
				if(playlist != null) {
					if(!servicePlaylist.hasSameOrder(playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffle);

		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			// Set the preferences
			SharedPreferences.Editor ed = prefs.edit();
			if(ed != null) {
				ed.putString(SHUFFLE_MODE_PREF, shuffle.name());
				ed.commit();
			}
		}

		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Stores the current playlist in the manager's static slot before starting the SAVE action,
	 * which writes it to the same JSON file that loadPlaylist reads.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio106969.PlaylistManager.action.SAVE", null, this, Audio106969_PlaylistManager.class);
    	intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio106969_playlist.json");
    	Audio106969_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/** Indicator support */
	private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        // The repeat-one icon marks ONE_TRACK; OFF and unknown modes get the plain icon in the
        // inactive color, ALL_TRACKS the plain icon in the active color.
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatIndicator == null) {
			return;
		}
		switch(repeat) {
        case OFF:
        	repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        	repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        	break;
        case ALL_TRACKS:
        	repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        	repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        	repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        	break;
        case ONE_TRACK:
        	repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        	repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        	break;
        default:
        	repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        	repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        	break;
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator == null) {
			return;
		}

		int color;
		// SHUFFLE keeps the current drawable and changes only the tint; the other modes reset the
		// icon and use the inactive color.
		switch(shuffle) {
        case SEQUENTIAL:
        	shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        	color = inactiveColor;
        	break;

        case SHUFFLE:
        	color = activeColor;
        	break;

        default:
        	shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        	color = inactiveColor;
        	break;
		}
		shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/** Determine if a phone is present */
	private boolean hasPhone() {
		// A missing telephony manager is treated as a phone being present; otherwise any phone
		// type other than NONE counts.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/** Progress spinner support */
	void startRefreshSpinner() {
		// With the menu item present, expanding its action view shows the spinner; without it the
		// request is remembered and onCreateOptionsMenu replays it.
		if(refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Also drops any deferred request, so a later menu creation does not start a spinner.
	 */
	private void stopRefreshSpinner() {
		if(refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Indicate whether the write settings permission is granted or not.
	 */
	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23 (Android 6.0) on.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			// Always permitted on Android versions prior to 6.0
			return true;
		}
	}

	/**
	 * Ask for permission from the user to write settings.
	 * If yes, open the system settings screen. If no, clear the pending request.
	 */
	private void requestWriteSettingsPermission(int trackSoundType, final int trackItemPosition) {
		// Opens the system write-settings screen for this package. The answer comes back in
		// onActivityResult with WRITE_SETTINGS_REQUEST_CODE, which re-checks the permission and
		// continues with the pending request.
		pendingRequestCode = trackSoundType;
		pendingTrackIndex = trackItemPosition;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
				    switch (which) {
				    case DialogInterface.BUTTON_POSITIVE:
				    	// Ask for permission
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + WRITE_SETTINGS_PACKAGE));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
				        break;

				    case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
				    	break;

				    default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
				        break;
				    }
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}
	
	/**
	 * Show an alert of the indicated construction that requires confirmation.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
	    // One listener serves both buttons, so each caller's listener switches on which button was
	    // pressed; a back press or outside tap goes to the cancel listener instead.
	    new AlertDialog.Builder(this)
	    	.setMessage(message)
        	.setPositiveButton(android.R.string.ok, listener)
        	.setNegativeButton(android.R.string.cancel, listener)
        	.setOnCancelListener(cancelListener)
    		.create()
    		.show();
	}

	/**
	 * Apply theme colors.
	 * A color of -1 means the active color is taken from the toolbar theme.
	 */
	private void applyThemeColors(int color) {
		// Example: with -1 and a toolbar theme attribute present, the active color becomes that
		// theme's primary color; without the attribute activeColor keeps its previous value. The
		// inactive color starts equal to the active one and is replaced by the theme's secondary
		// color when the theme exists. Transport buttons and time text then take the active color,
		// and the shuffle and repeat indicators the inactive one.
		if(color == -1) {
			int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if(toolbarThemeRes != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;

		int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if(toolbarThemeRes != 0) {
			color = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), activeColor);
			inactiveColor = color;
		}

        ImageView indicator = (ImageView)findViewById(R.id.play);
        if(indicator != null) {
        	indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView)findViewById(R.id.pause);
        if(indicator != null) {
        	indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    	TextView text = (TextView)findViewById(R.id.track_title);
    	if(text != null) {
    		text.setTextColor(activeColor);
    	}
		text = (TextView)findViewById(R.id.time_current);
    	if(text != null) {
    		text.setTextColor(activeColor);
    	}
        indicator = (ImageView)findViewById(R.id.prev);
        if(indicator != null) {
        	indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView)findViewById(R.id.next);
        if(indicator != null) {
        	indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if(indicator != null) {
        	indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(indicator != null) {
        	indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView)findViewById(R.id.time_total);
    	if(text != null) {
    		text.setTextColor(activeColor);
    	}
	}

	/**
	 * Set the current time text.
	 */
    private void setCurrentTime(String text) {
    	// The current-time view is looked up once and reused; a missing view makes this a no-op.
    	if(currentTimeView == null) {
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	}
    	if(currentTimeView != null) {
    		currentTimeView.setText(text);
    	}
	}
    
	/**
	 * Set the total time text.
	 */
    private void setTotalTime(String text) {
    	if(totalTimeView == null) {
    		totalTimeView = (TextView)findViewById(R.id.time_total);
    	}
    	if(totalTimeView != null) {
    		totalTimeView.setText(text);
    	}
	}
    
	/**
	 * Set the track title text.
	 */
    private void setTrackTitle(String text) {
    	// statusText is recorded even when the view is missing, so later comparisons against
    	// no_track still work.
    	statusText = text;
    	if(titleView == null) {
    		titleView = (TextView)findViewById(R.id.track_title);
    	}
    	if(titleView != null) {
    		titleView.setText(text);
    	}
	}
    
	/**
	 * Stop the blink timer and show the current time.
	 */
	void stopBlinking() {
		// Forces the view visible after stopping, so a stop during the hidden phase does not leave
		// the time invisible.
		if(blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
    
	/**
	 * Show a toast.
	 */
	private void showToast(String message) {
		// One toast is reused, so a new message replaces the one on screen instead of queueing
		// behind it.
		if(message != null && message.length() > 0) {
	    	if(toast == null) {
	    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    	}
	    	if(toast != null) {
	    		toast.setText(message);
	        	toast.show();
	    	}
		}
	}

	/**
	 * Check whether the named cache file exists.
	 */
	private boolean cacheFileExists(String fileName) {
		// False when the cache service is unbound or the name is null or empty; otherwise checks
		// the file at the path the service reports.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}
    
	/**
	 * Show the track info dialog for the item and its stream info.
	 */
	void showTrackInfoDialog(final AudioItem item, final TrackInfo2 trackInfo) {
    	// May be called from a background listener, so the task and item references are cleared at
    	// once and the dialog work is posted to the main thread. Empty info gives just the item
    	// title and an empty stream text, which onPrepareDialog hides. Otherwise the song title is
    	// appended after two line separators, and the stream text lists online status (status not
    	// 0), listeners, peak, maximum and bitrate, one per line.
    	trackInfoTask = null;
		gettingTrackItem = null;
        if(handler != null) {
	        handler.post(new Runnable() { 
	        	@Override
		        public final void run() { 
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
		    		String shoutcast = null;
		    		// Compared by reference with the instance TrackInfo2.empty() returns.
		    		if(trackInfo == null || trackInfo == TrackInfo2.empty()) {
		    			trackInfoTitle = item.title;
		    	    	shoutcast = "";
		    		} else {
				    	String ls = System.getProperty("line.separator");
				    	trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ?
						    	item.title + ls + ls +
									trackInfo.getSongTitle() :
								item.title;
		    	    	shoutcast =
		    	    		getString((trackInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + ls +
		    	    		getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + ls +
		    	    		getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + ls +
		    	    		getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + ls +
		    	    		getString(R.string.metadata_bitrate, trackInfo.bitrate);
		    		}
					trackInfoShoutcast = shoutcast;
					// Stream info carries no artist, album or year, so those sections are cleared
					// and hidden.
					trackInfoArtist = NO_INFO;
					trackInfoAlbum = NO_INFO;
					trackInfoYear = NO_INFO;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
		        } 
	        });
        }
    }

	/**
	 * Determine if this bad html source is a new one.
	 */
    private boolean isNewBadHtml(String html) {
    	// True for a non-null URI that differs from lastBadHtml.
    	return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Registered in onStart for the ringtone service's result broadcasts; both actions are
	 * accepted and need no UI change.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
    		if("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_SET".equals(action)) {
    			// Nothing to do
    		} else if("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.ERROR".equals(action)) {
    			// Nothing to do
    		}
        }
	}

	/**
	 * Ignores every broadcast unless the service is on this playlist, so another screen's playback
	 * never changes this UI. After any state change the adapter is notified so row highlighting
	 * follows the player.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingPlaylist()) {
            	return;
            }
    		if("com.E.L.I.lab.dev3939.andapps052.broadcast.STATE_CHANGED".equals(action)) {
	            String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.STATE");
	            intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws for a state name that is not an AudioService.PlayerState
				// constant.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
		        switch(playerState) {
	            // Preparing already shows pause and a zeroed time, so the controls react before
	            // playback starts.
	            case Preparing:
	            	if(audioService != null) {
	                	setTrackTitle(audioService.getNowPlayingText());
	            	}
	    			updatePlayPauseButtons(true);
					stopBlinking();
    				if(seekBar != null) {
    					seekBar.setProgress(0);
    				}
                	setCurrentTime("0:00");
	            	break;

	            case Stopped:
	            	resetSeekBar();
	    			updatePlayPauseButtons(false);
					stopBlinking();
					// Clear the shoutcast title
	            	if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
	                	setTrackTitle("");
	            	}
        	        break;

	            case Playing:
	            	// refreshPlaybackUi reposts the progress updater, whose chain ended when
	            	// playback paused or stopped.
	            	refreshPlaybackUi();
        			updatePlayPauseButtons(true);
					stopBlinking();
        	        break;

	            case Paused:
        			updatePlayPauseButtons(false);
	        		// Blinking the current time is the paused indicator.
	        		if(blinker != null) {
	        			blinker.start();
	        		}
        	        break;

		        default:
		        	break;
		        }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
    	        if(adapter != null) {
		            adapter.notifyDataSetChanged();
    	        }
            } else if("com.E.L.I.lab.dev3939.andapps052.broadcast.POSITION_CHANGED".equals(action)) { 
	        	if(seekBar != null) {
					// A missing position extra moves the bar to 0.
					int seekPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.extra.SEEK_POSITION", 0);
		        	seekBar.setProgress(seekPosition);
		        	setCurrentTime(TimeFormatter.format(seekPosition));
	        	}
            } else if("com.E.L.I.lab.dev3939.andapps052.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) { 
            	String nowPlayingText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.NOW_PLAYING_TEXT");
            	// Empty text becomes no_track. When the service is stopped and the title is not
            	// no_track the text is blanked, matching the Stopped branch above.
            	if(nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
            	} else if(audioService != null) {
            		if(audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            			nowPlayingText = "";
            		}
            	}
            	setTrackTitle(nowPlayingText);
    		} else if("com.E.L.I.lab.dev3939.andapps052.broadcast.TRACK_CHANGED".equals(action)) {
    			// Nothing to do
    		} else if("com.E.L.I.lab.dev3939.andapps052.broadcast.ERROR".equals(action)) {
	            // Errors are shown in the title line; a missing message leaves the title
	            // unchanged.
	            String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.ERROR_MESSAGE");
    			if(errorMessage != null) {
	            	setTrackTitle(errorMessage);
			    }
            }
        }
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
	}

	/**
	 * Bring the cache states of the playlist items up to date.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio106969 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if(currentPlaylist != null && activity.cacheService != null) {
				boolean storageAvailable = NetworkUtils.isCacheEnabled();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				if(activity.audioService != null) {
					boolean onServicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// isCurrent is used only together with onServicePlaylist, so off the service
					// playlist an empty item is compared instead of the service's current one.
					AudioItem currentItem = onServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if(trackItem != null) {
							String uri = trackItem.uri;
							boolean isCurrent = trackItem.matches(currentItem);
							if(activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if(cacheItem.cached) {
									// A cached flag is cleared when storage is off or the file is
									// gone, so the row no longer claims a local copy.
									if(!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued downloads start only when downloads are allowed and the
								// item is downloadable and not a live stream.
								if(downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if(trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
										activity.cacheService.download(trackItem.uri);
									}
								} else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!onServicePlaylist || !isCurrent)) {
									activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if(onServicePlaylist && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newStatus;
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										service = activity.cacheService;
										newStatus = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.cacheService;
										newStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A current item on a stopped player keeps its state and does
									// not count as a change.
									if(!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.cacheService;
									newStatus = CacheItem.CacheState.PAUSED;
								}
								// Reaching this line marks a change even when the state was
								// already the same, so the list is redrawn.
								service.setItemState(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					changed = false;
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if(trackItem != null) {
							String uri = trackItem.uri;
							if(activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if(cacheItem.cached) {
									// Without a service, a cached flag with a present file needs
									// nothing; a missing file clears the flag.
									if(storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(uri, false);
								} else {
									// Only DOWNLOADED entries are re-checked here; other states
									// are left as they are.
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if(storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if(activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task or an unchanged cache leaves the list alone.
			if(!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Preferences file name used by getPrefs.
	 */
	private static final String 	PREFS_NAME = "com.E.L.I.lab.dev3939.andapps052.AudioActivity";
    
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
	/**
	 * The shuffle mode is stored under the key PLAYLIST_MODE.
	 */
	private static final String SHUFFLE_MODE_PREF = "PLAYLIST_MODE";

	private static final String PLAY_ACTION = "com.E.L.I.lab.dev3939.andapps052.audio.action.PLAY";

    /**
     * These codes serve as both the pending request code and the runtime permission request code;
     * they differ from WRITE_SETTINGS_REQUEST_CODE, so onRequestPermissionsResult and
     * onActivityResult can tell the flows apart.
     */
    private static final int	REQUEST_SET_ALARM = 3;
    private static final int	REQUEST_SET_NOTIFICATION = 2;
    private static final int	REQUEST_SET_RINGTONE = 1;

    /** Context menu groups */
    private static final int	MENU_GROUP_RINGTONE = 1;
    /**
     * The group id selects the action and the item id carries the playlist row, which is how
     * onContextItemSelected recovers both from one MenuItem.
     */
    private static final int	MENU_GROUP_NOTIFICATION = 2;
    private static final int	MENU_GROUP_ALARM = 3;
    private static final int	MENU_GROUP_SHARE = 4;
    private static final int	MENU_GROUP_TRACK_INFO = 6;

	private static final int	WRITE_SETTINGS_REQUEST_CODE = 50;
	/**
	 * Used to build the package: Uri for the write-settings screen.
	 */
	private static final String	WRITE_SETTINGS_PACKAGE = "com.E.L.I.lab.dev3939.andapps052";

	/**
	 * Set when the non-configuration instance is retained and cleared in onPause.
	 */
	private boolean configurationRetained = false;
    
	/**
	 * Shared checker used by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

	/** Cache file names */
	private static final String OLD_DEFAULT_CACHE_NAME = "Audio106969_cache.dat";
	/**
	 * The shared cache name is selected on cache service connection, and the older per-activity
	 * name is merged into it.
	 */
	private static final String DEFAULT_CACHE_NAME = "audio_cache.dat";

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a click on a row no longer bound, are ignored.
		if(position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Handle the back pressed event. 
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		if(v != null) {
			int id = v.getId();
			// Plays the playlist's current track, or track 0 without a playlist, after handing the
			// playlist to the service; nothing happens while the service is unbound.
			if(id == R.id.play) {
				if(audioService != null) {
					// Set the service playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					
					Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					svc.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					svc.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
					startService(svc);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if(id == R.id.pause) {
				// Pause and stop go through start intents and need a bound service to know the
				// action names.
				if(audioService != null) {
					Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(svc);
				}
			} else if(id == R.id.stop) {
				if(audioService != null) {
					Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(svc);
				}
			} else if(id == R.id.prev) {
				// On the service's playlist the service moves to the previous track; otherwise
				// only the activity's cursor moves and the list is redrawn, so the next play
				// starts from there.
				if(isPlayingPlaylist()) {
					Intent svc = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(svc);
				} else {
					if(playlist != null) {
						playlist.previous();
					    RecyclerView.Adapter adapter = recyclerView.getAdapter();
					    if(adapter != null) {
					    	adapter.notifyDataSetChanged();
					    }
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if(id == R.id.next) {
				if(isPlayingPlaylist()) {
					Intent svc = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(svc);
				} else {
					if(playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
					    RecyclerView.Adapter adapter = recyclerView.getAdapter();
					    if(adapter != null) {
					    	adapter.notifyDataSetChanged();
					    }
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if(id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes, starting from the saved mode.
				Playlist.ShuffleMode shuffle = getSavedShuffleMode();
				if(shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
				Playlist.RepeatMode repeat = getSavedRepeatMode();
				switch(repeat) {
	            case OFF:
	                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	                break;
	            case ONE_TRACK:
	                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	                break;
	            case ALL_TRACKS:
	                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
	                break;
	            default:
	            	break;
				}
			}
		}
	}
	
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Create the list context menu  
		if(playlist != null && playlist.isValidIndex(position)) {
		    AudioItem item = playlist.getItem(position);
		    if(item != null) {
			    menu.setHeaderTitle(item.title);
			    menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		    } else {
		        menu.setHeaderTitle(R.string.audio_context_menu_title);
		    }

		    if(ringtoneAllowed && hasPhone()) {
	            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		    }
		    if(notificationAllowed) {
	            menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		    }
		    if(alarmAllowed) {
	            menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		    }
		    if(shareAllowed) { 
	            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		    }
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// An item id of -1 carries no row, so the base class handles it.
		int position = menuItem.getItemId();
		if(position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		// The progress dialog is shown first; its onPrepareDialog starts the fetch for
		// gettingTrackItem.
		if(groupId == MENU_GROUP_TRACK_INFO) {
			if(playlist != null) {
				AudioItem item = playlist.getItem(position);
				if(item != null) {
					item.type.isLiveStream();
					gettingTrackItem = item;
					showDialog(DIALOG_TRACK_INFO_PROGRESS);
				}
			}
			return true;
		}
		switch(groupId) {
		case MENU_GROUP_RINGTONE:
			if(ringtoneAllowed) {
				// Without write-settings permission the user is sent to the settings screen first;
				// with it, the storage permission check follows.
				if(canWriteSettings()) {
					setTrackAsWithPermission(REQUEST_SET_RINGTONE, position);
				} else {
					requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
				}
			}
			return true;

		case MENU_GROUP_NOTIFICATION:
			if(notificationAllowed) {
				if(canWriteSettings()) {
					setTrackAsWithPermission(REQUEST_SET_NOTIFICATION, position);
				} else {
					requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, position);
				}
			}
			return true;

		case MENU_GROUP_ALARM:
			if(alarmAllowed) {
				if(canWriteSettings()) {
					setTrackAsWithPermission(REQUEST_SET_ALARM, position);
				} else {
					requestWriteSettingsPermission(REQUEST_SET_ALARM, position);
				}
			}
			return true;

		case MENU_GROUP_SHARE:
			if(shareAllowed) {
				Intent shareIntent = null;
				if(playlist != null) {
					AudioItem item = playlist.getItem(position);
					if(item != null) {
						String content = describeTrack(item);
						// An empty description falls back to a listening-to line with the app
						// name.
						if(content.length() == 0) {
							content = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, content);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if(shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			return true;

		// Downloads the row and plays it when done. The play intent carries the track index,
		// playlist id, manager prefix, title and a pending intent that reloads the playlist file,
		// and is wrapped in a PendingIntent with a fresh request code so it does not reuse an
		// earlier one. With the cache service bound the download is queued directly, otherwise
		// through a DOWNLOAD intent.
		case 11:
			// Download the track and play it when done
			if(playlist != null) {
				AudioItem item = playlist.getItem(position);
				if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = item.title;
					Intent playIntent = new Intent(PLAY_ACTION, null, this, AudioService.class);
					playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
					if(currentPlaylist != null) {
						playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_MANAGER_PREFIX", Audio106969_PlaylistManager.getActionPrefix());
					if(title != null && !title.isEmpty()) {
						playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TITLE", title);
					}
					Intent loadIntent = Audio106969_PlaylistManager.createLoadIntent(this, "Audio106969_playlist.json");
					playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
					if(service == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					if(cacheService != null) {
						cacheService.enqueueDownload(item.uri, false, true, service);
					} else {
						Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", item.uri);
						downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY_INTENT", service);
						startService(downloadIntent);
					}
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}
			}
			return true;

		// Plain download without auto play; live streams and non-downloadable items are skipped.
		case 12:
			// Download the track
			if(playlist != null) {
				AudioItem item = playlist.getItem(position);
				if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					if(cacheService != null) {
						cacheService.download(item.uri);
						return true;
					}
					Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", item.uri);
					downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", false);
					startService(downloadIntent);
					return true;
				}
			}
			return true;

		// Cancelling needs the bound cache service; without it the selection does nothing.
		case 13:
			// Cancel the download
			if(playlist != null && cacheService != null) {
				AudioItem item = playlist.getItem(position);
				if(item != null) {
					cacheService.cancelDownload(item.uri);
					return true;
				}
			}
			return true;

		case 14:
		case 15:
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
			return true;

		case 16:
			// Pause the current track
			if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				return true;
			}
			return true;

		case 17:
			// Stop the current track
			if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				return true;
			}
			return true;

		case 18:
			// Rewind the track
			if(audioService != null && playlist != null) {
				// For the current row the player seeks to 0 and the stored progress is reset; for
				// any other row only the stored progress is reset, which needs the cache service.
				boolean changed = false;
				if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if(cacheService != null) {
						cacheService.updateProgress(playlist.getUri(position), 0);
					}
					changed = true;
				} else if(cacheService != null) {
					cacheService.updateProgress(playlist.getUri(position), 0);
					changed = true;
				}
				if(changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			return true;

		case 19:
			// Delete the cached file
			if(playlist != null) {
				AudioItem item = playlist.getItem(position);
				if(item != null) {
					if(cacheService != null) {
						cacheService.deleteCache(item.uri);
						return true;
					}
					Intent deleteIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", item.uri);
					startService(deleteIntent);
					return true;
				}
			}
			return true;

		default:
			return super.onContextItemSelected(menuItem);
		}
	}

	/** Return the analytics title of this activity class */
	@Override
	protected String getActivityTitleForAnalytics() {
		// Title reported to analytics, taken from the same string as the toolbar title.
		return getString(R.string.Audio106969_activity_title);
	}

	/** Return the analytics type of this activity class */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/** Handle custom (colored) windows. */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** Return the parent class names array */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/** Indicate whether this activity is a detail activity. */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/** Return true if the parent is reachable */
	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker whether the parent is reachable for the "material" key.
		return helper.isReachable(this, "material");
	}
	
	/** Show a toolbar */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/** Handle activity results */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the settings screen: when writing is now allowed and a request is
		// pending, it continues into the storage permission step; otherwise the pending request is
		// dropped.
		if(requestCode == WRITE_SETTINGS_REQUEST_CODE) {
	        if(canWriteSettings()) {
		        if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
		        	setTrackAsWithPermission(pendingRequestCode, pendingTrackIndex);
		        }
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: the controls stub is inflated before the buttons are looked up because
		// they live in it, the recycler view is set up before any playlist is shown, the saved
		// state is restored before the auto-play flags are computed, and colors are applied last,
		// once every tinted view exists.
		super.onCreate(savedInstanceState);

	    broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the title as early as possible (do it after calling super.onCreate() or it is overridden
		setToolbarTitle(R.string.Audio106969_activity_title);

		// Inflate the additional content
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if(viewStub != null) {
	        viewStub.setLayoutResource(R.layout.music_controls);
	        // NO_ID keeps the inflated layout's own id, so the music_controls lookup in
	        // onToolbarSwatchReady finds it.
	        viewStub.setInflatedId(View.NO_ID);
	        View inflatedView = viewStub.inflate();
	        if(inflatedView == null) {
	        	viewStub.setVisibility(View.GONE);
	        }
        }
        
		// Set click listeners
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if(button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if(button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if(button != null) {
			button.setOnClickListener(this);
		}

		// Set up list view adapters
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		
        if(appNameResId == -1) {
    	    appNameResId = AppUtils.getAppNameResId(this);
    	}
        
		boolean gettingTrackInfo = false;
		// Restores dialog text, status line, spinner and playlist flags; a parcelled item means a
		// track info fetch was running.
		if(savedInstanceState != null) {
		    showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		    lastBadHtml = savedInstanceState.getString("LastBad7Html");
		    gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
		    if(gettingTrackItem != null) {
		    	gettingTrackInfo = true;
		    }
	    	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	    	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	    	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	    	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	    	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	    	statusText = savedInstanceState.getString("StatusText");
	    	if(statusText != null) {
				setTrackTitle(statusText);
	    	}

	    	progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

	    Intent intent = getIntent();
	    boolean fromNotification = false;
	    if(intent != null) {
	    	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
	    	fromNotification = intent.getBooleanExtra("fromNotification", false);
	    }
		// Auto play is armed only for a fresh launch that did not come from a notification, so
		// rotation or a notification tap never restarts playback.
		autoPlayPending = (savedInstanceState == null && !fromNotification);
		
		// When the manager is not already working, an expandable playlist is loaded from its saved
		// file; otherwise one is built directly from the resource arrays and shown. When it is
		// working, the broadcast will deliver the playlist, so only the flags are set (on a fresh
		// start) and the spinner is shown while expanding.
		if(!Audio106969_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio106969_track_types, R.array.Audio106969_track_files);
			if(playlistExpandable) {
				refreshActionNeeded = true;
				// Reload a fresh playlist unless track info is being shown
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = "Audio106969/playlist_520699_57219_106969";
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
						R.array.Audio106969_track_files,
						R.array.Audio106969_track_titles,
						R.array.Audio106969_track_descriptions,
						R.array.Audio106969_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getSavedShuffleMode();
				resourceBuilder.repeatMode = getSavedRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			if(savedInstanceState == null) {
				refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio106969_track_types, R.array.Audio106969_track_files);
			}
			if(Audio106969_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		
		// Indicate that audio volume is controlled by the device controls and not the application
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	
    	AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The display may be unavailable, leaving displayRotation at -1.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    if(display != null) {
	    	displayRotation = display.getRotation();
	    }
		
		// Initialize colors to default
		applyThemeColors(-1);
	}

	/**
	 * Create a custom dialog.
	 */
    @Override
	protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and filled in onPrepareDialog; trackInfoView is
        // kept so onPrepareDialog can reach the inflated views.
        switch (id) {
	    case DIALOG_TRACK_INFO: {
	        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
            	.setTitle(R.string.track_info_dialog_title)
            	.setView(trackInfoView)
	            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            	@Override
	                public final void onClick(DialogInterface dialog, int whichButton) {
	        			showingTrackInfo = false;
	                }
	    		})
	    		.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    			@Override
					public final void onCancel(DialogInterface dialog) {
	        			showingTrackInfo = false;
					}
	    		})
	    		.create();
        }
        case DIALOG_TRACK_INFO_PROGRESS: {
        	ProgressDialog dialog = new ProgressDialog(this);
        	dialog.setMessage(getString(R.string.getting_track_info));
        	dialog.setIndeterminate(true);
        	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        		@Override
                public final void onCancel(DialogInterface dialog) {
        			// Cancelling the progress dialog cancels the running fetch and removes the
        			// dialog, so it is created afresh next time.
        			if(trackInfoTask != null) {
        				trackInfoTask.cancel(true);
        				trackInfoTask = null;
        				gettingTrackItem = null;
        				removeDialog(DIALOG_TRACK_INFO_PROGRESS);
        			}
                }
        	});
        	return dialog;
        }
        }
	    return super.onCreateDialog(id);
    }
    
    /** 
     * Create the options menu
	 */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is kept only when shareInMenu is set. The refresh item is kept only when
        // refreshActionNeeded is set, and a spinner requested before the menu existed is started
        // now.
        MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
	    if(shareInMenu) {
	        MenuItem shareMenuItem = menu.findItem(R.id.share);
	        if(shareMenuItem != null) {
	    		shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        }
	        if(shareMenuItem != null) {
	        	shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
	        }
	    } else {
	        menu.removeItem(R.id.share);
	    }
		
	    // Get refresh button
		if(refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
		    menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    
	@Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
    	AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected void onDestroy() {
		// Cancels a running track info fetch so its listener does not post into a finished
		// activity.
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
	
    	audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
    	int id = item.getItemId();
        switch(id) {
        // Shows a toast only.
        case R.id.goto_current_track:
		    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	handled = true;
        	break;

        // Repeat choices need a playlist and are otherwise left to the base class; shuffle choices
        // apply even without one.
        case R.id.repeat_mode_single:
        	if(playlist != null) {
        		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
        		handled = true;
        	}
        	break;

        case R.id.repeat_mode_all:
        	if(playlist != null) {
        		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
        		handled = true;
        	}
        	break;

        case R.id.repeat_mode_off:
        	if(playlist != null) {
        		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
        		handled = true;
        	}
        	break;

        case R.id.shuffle_mode_on: {
        		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
        	}
        	break;

        case R.id.shuffle_mode_off: {
        		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
        	}
        	break;

        case R.id.refresh:
        	// The scroll position is saved before re-expanding so the rebuilt list returns to the
        	// same row.
        	savePlaybackState();
        	expandPlaylist();
        	getEventName();
        	getActivityTitleForAnalytics();
		    handled = true;
		    break;

        case R.id.share:
            {
	    		// Share what is playing using text
	    		String content = "";
	    		// Prefers the service's now-playing text, skipping no_track, and appends the URI
	    		// for stream items. Without a track it describes the playlist's current item; if
	    		// the text is still empty it falls back to the app name.
	    		if(audioService != null && audioService.hasTrack()) {
    	            String title = audioService.getNowPlayingText();
        	        if(title != null && title.length() > 0) {
        	        	if(!title.equals(getString(R.string.no_track))) {
        	        		content = getString(R.string.listening_to, title);
        	        	}
        	        }
		    		AudioItem currentItem = audioService.getCurrentItem();
		    		if(currentItem != null) {
		    			if(currentItem.isStream()) {
	                    	if(content.length() > 0) {
	                    		content += " ";
	                    	}
			    			content += currentItem.uri;
		    			}
		    		}
	    		} else if(playlist != null && playlist.getCurrentIndex() != -1) {
	    			content = describeTrack(playlist.getCurrentItem());
	    		}
            	if(content.length() == 0) {
                    content = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
            	}
        		Intent shareIntent = new Intent(Intent.ACTION_SEND);
        		shareIntent.setType("text/plain");
        		shareIntent.putExtra(Intent.EXTRA_TEXT, content);
        		startActivity(shareIntent);
		        handled = true;
		        break;
            }
        case R.id.stop:
			if(audioService != null) {
				Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(svc);
			}
		    handled = true;
		    break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position and playback state each time the activity leaves the foreground.
		savePlaybackState();
		configurationRetained = false;
	}

    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	    super.onPrepareDialog(id, dialog);
	    // Each of the five sections (title aside) is shown only when its text is non-empty;
	    // heading, divider and text are hidden together otherwise.
	    if(id == DIALOG_TRACK_INFO) {
	    	if(showingTrackInfo && trackInfoView != null) {
	    		TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
	    		if(title != null) {
	    			title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
	    		}
	    		
	    		View heading = trackInfoView.findViewById(R.id.artist_heading);
	    		View line = trackInfoView.findViewById(R.id.artist_line);
	    		TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
	    		if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
		    		if(heading != null) {
		    			heading.setVisibility(View.VISIBLE);
		    		}
		    		if(line != null) {
		    			line.setVisibility(View.VISIBLE);
		    		}
		    		if(text != null) {
		    			text.setText(trackInfoArtist);
		    			text.setVisibility(View.VISIBLE);
		    		}
		    	} else {
		    		if(heading != null) {
		    			heading.setVisibility(View.GONE);
		    		}
		    		if(line != null) {
		    			line.setVisibility(View.GONE);
		    		}
		    		if(text != null) {
		    			text.setVisibility(View.GONE);
		    		}
		    	}

	    		heading = trackInfoView.findViewById(R.id.album_heading);
	    		line = trackInfoView.findViewById(R.id.album_line);
	    		text = (TextView)trackInfoView.findViewById(R.id.album_text);
	    		if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		    		if(heading != null) {
		    			heading.setVisibility(View.VISIBLE);
		    		}
		    		if(line != null) {
		    			line.setVisibility(View.VISIBLE);
		    		}
		    		if(text != null) {
		    			text.setText(trackInfoAlbum);
		    			text.setVisibility(View.VISIBLE);
		    		}
		    	} else {
		    		if(heading != null) {
		    			heading.setVisibility(View.GONE);
		    		}
		    		if(line != null) {
		    			line.setVisibility(View.GONE);
		    		}
		    		if(text != null) {
		    			text.setVisibility(View.GONE);
		    		}
		    	}

	    		heading = trackInfoView.findViewById(R.id.year_heading);
	    		line = trackInfoView.findViewById(R.id.year_line);
	    		text = (TextView)trackInfoView.findViewById(R.id.year_text);
	    		if(trackInfoYear != null && trackInfoYear.length() > 0) {
		    		if(heading != null) {
		    			heading.setVisibility(View.VISIBLE);
		    		}
		    		if(line != null) {
		    			line.setVisibility(View.VISIBLE);
		    		}
		    		if(text != null) {
		    			text.setText(trackInfoYear);
		    			text.setVisibility(View.VISIBLE);
		    		}
		    	} else {
		    		if(heading != null) {
		    			heading.setVisibility(View.GONE);
		    		}
		    		if(line != null) {
		    			line.setVisibility(View.GONE);
		    		}
		    		if(text != null) {
		    			text.setVisibility(View.GONE);
		    		}
		    	}

	    		heading = trackInfoView.findViewById(R.id.shoutcast_heading);
	    		line = trackInfoView.findViewById(R.id.shoutcast_line);
	    		text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	    		if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		    		if(heading != null) {
		    			heading.setVisibility(View.VISIBLE);
		    		}
		    		if(line != null) {
		    			line.setVisibility(View.VISIBLE);
		    		}
		    		if(text != null) {
		    			text.setText(trackInfoShoutcast);
		    			text.setVisibility(View.VISIBLE);
		    		}
		    	} else {
		    		if(heading != null) {
		    			heading.setVisibility(View.GONE);
		    		}
		    		if(line != null) {
		    			line.setVisibility(View.GONE);
		    		}
		    		if(text != null) {
		    			text.setVisibility(View.GONE);
		    		}
		    	}

	    		heading = trackInfoView.findViewById(R.id.description_heading);
	    		line = trackInfoView.findViewById(R.id.description_line);
	    		text = (TextView)trackInfoView.findViewById(R.id.description_text);
	    		if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
		    		if(heading != null) {
		    			heading.setVisibility(View.VISIBLE);
		    		}
		    		if(line != null) {
		    			line.setVisibility(View.VISIBLE);
		    		}
		    		if(text != null) {
		    			text.setText(trackInfoDescription);
		    			text.setVisibility(View.VISIBLE);
		    			final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
		    			if(scroll != null) {
							// Posted so the scroll runs after layout, when the content height is
							// known and scrollTo can reach the saved offset.
							scroll.post(new Runnable() {
								@Override
								public final void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
		    			}
	    			}
		    	} else {
		    		if(heading != null) {
		    			heading.setVisibility(View.GONE);
		    		}
		    		if(line != null) {
		    			line.setVisibility(View.GONE);
		    		}
		    		if(text != null) {
		    			text.setVisibility(View.GONE);
		    		}
		    	}
	    	}
	    } else if(id == DIALOG_TRACK_INFO_PROGRESS) {
	    	// Asynchronously load the track info
	    	final AudioItem item = gettingTrackItem;
	    	// A live stream's metadata is fetched only when isNewBadHtml is true; otherwise empty
	    	// info is shown at once. Other items have their tags read through TrackInfoListener,
	    	// from an asset descriptor or from the URL.
	    	if(item != null) {
				// Handle according to the source type
				if(item.type.isLiveStream()) {
					boolean isNew = isNewBadHtml(item.uri);
					if(isNew) {
				    	gettingTrackItem = item;
				    	MetadataFetchTask.DownloadListener listener = new Audio106969TrackInfoDownloadListener(this, item);
					    MetadataFetchTask task = new MetadataFetchTask(listener);
					    trackInfoTask = task;
				    	task.execute(item.uri);
					} else {
						showTrackInfoDialog(item, TrackInfo2.empty());
					}
				} else {
					// Render the asset, file, URL, etc
					gettingTrackItem = item;
				    TrackInfoListener listener = new TrackInfoListener() { 
				    		@Override
				    		public void onTrackInfo(TrackInfo info) { 
						        // Null info becomes an empty TrackInfo, so missing tags leave
						        // empty sections and the title falls back to the item title.
						        final TrackInfo tags = info != null ? info : new TrackInfo();
						        final String title = tags.title, artist = tags.artist, album = tags.album, year = tags.year;
						        handler.post(new Runnable() { 
						        	@Override
							        public final void run() { 
							        	removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							        	trackInfoTask = null;
							        	gettingTrackItem = null;
							        	trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
							        	trackInfoArtist = artist;
							        	trackInfoAlbum = album;
							        	trackInfoYear = year;
							        	trackInfoShoutcast = NO_INFO;
							        	trackInfoDescription = item.description;
							        	trackInfoScrollY = 0;
							        	showingTrackInfo = true;
							        	showDialog(DIALOG_TRACK_INFO);
							        }
						        });
					        }
					    };
					if(item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
	            		try {
	            			String filename = item.uri;
	            			// Asset paths are prefixed with the playlist's folder when it is
	            			// non-empty.
	            			String folder = playlist != null ? playlist.folder : null;
	            			if(folder != null && !"".equals(folder)) {
	            				filename = folder + "/" + filename;
	            			}
		        	    	AssetFileDescriptor afd = getAssets().openFd(filename);
		        	    	task.execute(afd);
	            		} catch(IOException e) {
	            			// When the asset cannot be opened, the fetch state is cleared and the
	            			// progress dialog removed, so the user is not left waiting.
	            			e.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;
	            			if(handler != null) {
					            handler.post(new Runnable() { 
					            	@Override
					            	public final void run() { 
					            		removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					            	}
					            });
	            			}
	            		}
					} else {
						UrlMetadataTask task = new UrlMetadataTask(listener);
						trackInfoTask = task;
		        	    task.execute(item.uri);
					}
				}
	    	} else {
        		// No item, as after recreation without a pending fetch, just removes the dialog.
        		if(handler != null) {
		            handler.post(new Runnable() { 
		            	@Override
		            	public final void run() { 
		            		removeDialog(DIALOG_TRACK_INFO_PROGRESS);
		            	}
		            });
        		}
        	}
	    }
	}
	
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
    	// Update the play modes
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if(item != null) {
	        SubMenu subMenu = item.getSubMenu();
			if(subMenu != null) {
				// Check the current mode and enable the corresponding item
				Playlist.ShuffleMode shuffle = getSavedShuffleMode();
				item = subMenu.findItem((shuffle == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if(item != null) {
	        SubMenu subMenu = item.getSubMenu();
			if(subMenu != null) {
				// Check the current mode and enable the corresponding item
				Playlist.RepeatMode repeat = getSavedRepeatMode();

				int id = R.id.repeat_mode_off;
				switch(repeat) {
	            case ONE_TRACK:
	    			id = R.id.repeat_mode_single;
	                break;
	            case ALL_TRACKS:
	    			id = R.id.repeat_mode_all;
	                break;
	            default:
	                break;
				}
				item = subMenu.findItem(id);
				if(item != null) {
					item.setChecked(true);
				}
			}
		}
    	return super.onPrepareOptionsMenu(menu);
    }
    
	/** Handle permissions */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    // Each sound type sets the sound only when the first result is a grant. The pending
	    // request is cleared afterwards for every request code, including those passed to the base
	    // class.
	    switch(requestCode) {
		    case REQUEST_SET_RINGTONE: {
		        // If request is cancelled, the result arrays are empty.
		        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
		        }
				break;
		    }
			case REQUEST_SET_NOTIFICATION: {
		        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
		        }
				break;
		    }
	
		    case REQUEST_SET_ALARM: {
		        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
		        }
				break;
		    }
	
		    default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		    }
	    }
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		// For expandable playlists, a playlist left in the EXPANDED status is expanded again, and
		// a SAVED one is reloaded, being accepted when at most one day old.
		super.onRestart();
		if(playlistExpandable) {
			AdHelper.refresh();
	    
			// Check the playlist expander status
			PlaylistStatus status = Audio106969_PlaylistManager.readStatus(this); 
			if(status == PlaylistStatus.EXPANDED) {
	        	expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
	    		loadPlaylist(24 * 60 * 60 * 1000L);	// 1 day
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that the instance is being retained across a configuration change.
		configurationRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
   	public void onSaveInstanceState(Bundle outState) {
		// The dialog's scroll offset is read from the live view so onPrepareDialog can restore it
		// after recreation.
		super.onSaveInstanceState(outState);
		if(gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if(v != null) {
			    trackInfoScrollY = v.getScrollY();
			    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		// Binds the service once and registers the three receivers; onStop nulls them, which lets
		// the next onStart register fresh ones. The closing refreshPlaybackUi shows the disabled
		// controls until the connection arrives.
		super.onStart();
		
    	playerType = PodcastPreferences.getPlayerType(this);
		
		if(!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent svc = new Intent("com.E.L.I.lab.dev3939.andapps052.audio.action.START", null, this, AudioService.class);
			svc.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
        	bindService(svc, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if(audioServiceReceiver == null) {
	        // Set up an intent filter for playback status updates
	        IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.broadcast.STATE_CHANGED");
	        filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.POSITION_CHANGED");
	        filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.TRACK_CHANGED");
	        filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        audioServiceReceiver = new AudioServiceReceiver();
	        if(audioServiceReceiver != null) {
	            broadcastManager.registerReceiver(audioServiceReceiver, filter);
	        }
		}
		if(ringtoneReceiver == null) {
	        // Set up an intent filter for ringtone updates
	        IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        ringtoneReceiver = new SetRingtoneReceiver();
	        if(ringtoneReceiver != null) {
	            broadcastManager.registerReceiver(ringtoneReceiver, filter);
	        }
		}
		if(playlistReceiver == null) {
	        // Set up an intent filter for playlist updates
	        IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.Audio106969.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106969.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106969.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        playlistReceiver = new PlaylistManagerReceiver();
	        if(playlistReceiver != null) {
	            broadcastManager.registerReceiver(playlistReceiver, filter);
	        }
		}
		refreshPlaybackUi();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved only when the manager is neither saving nor expanding,
		// so the save does not overlap its own work.
		if(playlistExpandable && !Audio106969_PlaylistManager.isSavingOrExpanding(this)) {
	        savePlaylist();
		}

		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding resets both flags so the next onStart binds again.
		if(serviceBound) {
    		unbindService(serviceConnection);
    		serviceBound = false;
    		serviceStarted = false;
		}
		if(audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// These views are fetched again on next use; the blink is stopped so the time is visible
		// when the screen returns.
		titleView = null;
		seekBar = null;
		stopBlinking();
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(final int color, final int swatch) {
		// A color of -1 leaves the controls background unchanged; the swatch goes to
		// applyThemeColors, where -1 means the color is derived from the toolbar theme.
		if(color != -1) {
			toolbarColor = color;
	        LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
	        if(musicControls != null) {
            	musicControls.setBackgroundColor(toolbarColor);
	        }
		}
    	applyThemeColors(swatch);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		// Inflates the main audio layout that the view lookups in onCreate expect.
		setContentView(R.layout.audio_main);
	}
}
