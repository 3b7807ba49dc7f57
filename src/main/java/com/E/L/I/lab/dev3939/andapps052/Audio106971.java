/*
 * Activity screen for a list of audio tracks that drives a bound AudioService by sending it play,
 * pause, stop, previous and next intents, and mirrors its state in buttons, a seek bar, time
 * labels and a title line. The playlist is either built directly from string-array resources or,
 * when expandable, loaded, expanded and saved by Audio106971_PlaylistManager, whose broadcasts
 * swap in the new playlist and sync it with the service. Service broadcasts arrive through
 * AudioServiceReceiver, which onStart registers and onStop removes together with the binding.
 * Context menu entries fetch track metadata into dialogs, share text, manage cached downloads and
 * set ringtones after two permission steps.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public
class
Audio106971
	extends	AndromoActivity
	implements	View.OnClickListener,
				PlaylistAdapter.ItemClickListener,
				PlaylistAdapter.ContextMenuListener
{
	// ===========================================================
	// Constants
	// ===========================================================
	
	private		static	final	String	PREFS_NAME	=	"com.E.L.I.lab.dev3939.andapps052.AudioActivity";
	/**
	 * On connecting to AudioCacheService, this file is merged into the shared cache file
	 * "audio_cache.dat" and then deleted, so entries recorded under this name end up in the shared
	 * cache.
	 */
	private		static	final	String	CACHE_FILENAME	=	"Audio106971_cache.dat";
	/**
	 * Single file name used for every playlist load, save and expand request sent to the playlist
	 * manager, and for the load intent attached to cache-driven playback, so all of them read and
	 * write the same stored playlist.
	 */
	private		static	final	String	PLAYLIST_FILENAME	=	"Audio106971_playlist.json";
	
	/**
	 * Milliseconds between seek bar refreshes; progressRunnable reposts itself with this delay
	 * only while the service reports it is playing, which gives one update per second.
	 */
	private		static final	int		SEEK_BAR_UPDATE_DELAY	=	1000;
	
	/**
	 * Bundle key for the title line text; onSaveInstanceState writes it and onCreate reads it and
	 * puts the text back into the title view.
	 */
	private static	final	String	STATUS_TEXT_KEY	=	"StatusText";
	
	/**
	 * Bundle keys for the track info dialog contents and its scroll offset, so a recreated
	 * activity can reopen the dialog with the same text and scroll position.
	 */
	private		static final	String	TRACK_INFO_TITLE_KEY	=	"TrackInfoTitle";
	private		static final	String	TRACK_INFO_ALBUM_KEY	=	"TrackInfoAlbum";
	private		static final	String	TRACK_INFO_ARTIST_KEY	=	"TrackInfoArtist";
	private		static final	String	TRACK_INFO_YEAR_KEY	=	"TrackInfoYear";
	private		static final	String	TRACK_INFO_SHOUTCAST_KEY	=	"TrackInfoShoutcast";
	private		static final	String	TRACK_INFO_DESCRIPTION_KEY	=	"TrackInfoDescription";
	private		static final	String	TRACK_INFO_SCROLL_Y_KEY	=	"TrackInfoScrollY";

	/**
	 * Bundle keys for the dialog and refresh flags; GETTING_TRACK_INFO carries the parcelled item
	 * whose metadata fetch was in progress, and in onCreate its presence alone marks a fetch as
	 * pending.
	 */
	private		static	final	String	SHOWING_TRACK_INFO	=	"ShowingTrackInfo";
	private		static	final	String	GETTING_TRACK_INFO	=	"GettingTrackInfo";
	private		static	final	String	LAST_BAD_HTML	=	"LastBad7Html";
	private		static	final	String	START_PROGRESS	=	"StartProgressWhenActionReady";
	private		static	final	String	NEED_REFRESH_ACTION	=	"NeedRefreshAction";
	private		static	final	String	PLAYLIST_IS_EXPANDABLE	=	"PlaylistIsExpandable";

	/**
	 * Dialog ids for showDialog: DIALOG_GETTING_INFO shows an indeterminate progress dialog whose
	 * prepare step starts the metadata fetch, and DIALOG_TRACK_INFO shows the fetched result that
	 * onPrepareDialog fills in.
	 */
	private		static	final	int		DIALOG_TRACK_INFO	=	2;
	private		static	final	int		DIALOG_GETTING_INFO	=	3;
	
	// ===========================================================
	// Fields
	// ===========================================================
	
	private	static	boolean	initialFlag	=	true;
	/**
	 * Shared by every instance; only isParentReachable consults it.
	 */
	private static ParentChecker helper = new ParentChecker();

	/**
	 * Obtained in onCreate; onStart registers the three receivers through it, so onCreate must
	 * have run first.
	 */
	private	LocalBroadcastManager	localBroadcastManager;
	protected	RecyclerView	recyclerView;
	protected	LinearLayoutManager	layoutManager;

	private	ImageButton	playButton;
	private	ImageButton	pauseButton;
	
	private	SeekBar	seekBar;
	
	/**
	 * The activity's own playlist, replaced wholesale when the playlist manager broadcasts a
	 * loaded or expanded one. Comparing it with the service's playlist through matches() decides
	 * whether service events and controls apply to this screen.
	 */
	private	Playlist	playlist;
	
	/**
	 * Set when the activity is retained across a configuration change and cleared again in
	 * onPause.
	 */
	private	boolean	configChanging;
	
	private	TextView	titleView;
	private	TextView	currentTimeView;
	private	TextView	totalTimeView;
	
	/**
	 * Each receiver is non-null exactly while it is registered: onStart creates and registers one
	 * only when the field is null, and onStop unregisters it and sets it back to null, so a
	 * receiver is never registered twice.
	 */
	private	SetRingtoneReceiver	ringtoneReceiver;
	private	AudioServiceReceiver	audioServiceReceiver;
	private	PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * -1 works as "not chosen yet": onCreate replaces it with the app name's string id only while
	 * it is still -1.
	 */
	int	appNameResId	=	-1;
	private	int		toolbarColor;
	/**
	 * Default tints use alpha 0xDF over white until applyThemeColors replaces them; activeTint
	 * colors the enabled controls and inactiveTint the shuffle and repeat indicators in their off
	 * state.
	 */
	private	int		activeTint	=	0xDFFFFFFF;
	private	int		inactiveTint	=	0xDFFFFFFF;
	
	/**
	 * Remember which sound type (1 ringtone, 2 notification, 3 alarm) and which playlist position
	 * a permission request is for, across the settings screen and the runtime permission prompt.
	 * -1 in either means nothing is pending, and every success, refusal or cancel sets both back
	 * to -1.
	 */
	private	int		pendingRequestCode	=	-1;
	private	int		pendingRequestIndex	=	-1;

	/**
	 * Read again from PodcastPreferences at every onStart.
	 */
	private	PlayerType	playerType	=	PlayerType.STREAM;
	
	/**
	 * shareVisible decides in onCreateOptionsMenu whether the toolbar share action is kept with
	 * its icon or removed; shareEnabled gates both adding the share entry to the context menu and
	 * acting on it.
	 */
	private boolean	shareEnabled	=	false;
	private boolean	shareVisible	=	false;
	
	/**
	 * True while the track info dialog is meant to be up; the dialog's OK button or cancel clears
	 * it. It is saved in the instance state, and onCreate also uses it to choose the playlist load
	 * age.
	 */
	boolean	showingTrackInfo;

	/**
	 * Inflated once in onCreateDialog and filled on each onPrepareDialog; onSaveInstanceState
	 * reads its scroll view to keep the scroll offset.
	 */
	private	View	trackInfoView;
	
	/**
	 * Text for the track info dialog sections; a null or empty value hides that section's heading,
	 * divider and text. The title is the exception: it falls back to a fixed string.
	 */
	String	trackInfoTitle;
	String	trackInfoAlbum;
	String	trackInfoArtist;
	String	trackInfoYear;
	String	trackInfoShoutcast;
	String	trackInfoDescription;
	int		trackInfoScrollY;
	
	/**
	 * Item whose metadata fetch is under way; non-null while the getting-info dialog is working.
	 * It is cleared when the result is shown, when the asset cannot be opened, or when the dialog
	 * is cancelled.
	 */
	AudioItem	pendingItem;
	/**
	 * The running fetch task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask	currentTask;
			
	/**
	 * Set from the fetch listener when a stream fetch fails with code -1 or -3. hasNewBadHtml
	 * compares a stream's uri with it, and a match skips the network fetch. It is saved in the
	 * instance state.
	 */
	volatile String	lastBadHtml;
	
	/**
	 * True when the track resources need the playlist manager; the playlist is then loaded or
	 * expanded by that service and saved on stop, otherwise onCreate builds it directly.
	 */
	private boolean	playlistExpandable;
	
	/**
	 * The refresh action shows progress by expanding its action view. When progress is requested
	 * before the menu exists, progressPending records the request and onCreateOptionsMenu starts
	 * the progress once the item is found.
	 */
	private MenuItem	refreshMenuItem;
	private boolean	progressPending;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item; it is only set true when the playlist is
	 * expandable.
	 */
	private boolean	needRefreshAction;
	
	/**
	 * Together these stop onStart from binding a second time while a bind is still pending:
	 * bindRequested is set when bindService is called, serviceBound when the connection arrives,
	 * and onStop clears both after unbinding.
	 */
	private boolean	serviceBound	=	false;		// set when connected
	private boolean	bindRequested	=	false;		// set when requested
	
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. Whichever
	 * runs first with both a service and a playlist, the service connection or refreshList,
	 * consumes it and resets it to -1.
	 */
	private	int		autoPlayTrack	=	-1;
	/**
	 * True only for a fresh launch that did not come from a notification; it asks once for track 0
	 * to start, unless the service is already busy with this playlist.
	 */
	private	boolean	autoPlayOnStart;
	
	/**
	 * Each flag gates both adding its context menu entry and handling its selection, so an entry
	 * that is not offered is also ignored if it is selected.
	 */
	private	boolean	ringtoneEnabled	=	false;
	private	boolean	notificationEnabled	=	false;
	private	boolean	alarmEnabled	=	false;

	/**
	 * Phase of the paused-time blink; every BlinkTimer tick flips it.
	 */
	private	boolean	marqueeVisible	=	false;

	/**
	 * Created lazily by showToast and reused for every message.
	 */
	private	Toast	toast	=	null;
	
	/**
	 * Created with the activity, so its posts run on the main thread; it defers dialog changes out
	 * of the current callback.
	 */
	private	final	Handler	handler	=	new Handler();
	
	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private	int		displayRotation	=	-1;
	
	/**
	 * Set when the binding connects and cleared in onDestroy; it is null before that, so every use
	 * checks it first.
	 */
	private AudioService	audioService;
	private AudioCacheService	audioCacheService;
	
	/**
	 * Cancelled and dropped in onStop.
	 */
	private	CacheSyncTask	cacheSyncTask;
	private	PlaylistLoader	cacheMonitor;
	
	private	boolean	cacheBound;
	
	/**
	 * Last text put in the title line. It is saved and restored with the instance state, and
	 * compared with the no_track string to decide whether the service's text may overwrite it.
	 */
	private	String	statusText;
	
	// blinks the current time while playback is paused
	private BlinkTimer	progressTimer	=	new BlinkTimer(new Runnable()
	{
		@Override
		public
		void
		run()
		{
			// Each tick shows the label when marqueeVisible is true and hides it otherwise, then
			// flips the flag, so the current time alternates between visible and invisible.
			// showCurrentTimeView stops the timer and forces the label visible.
			if	(
					null	!=	currentTimeView
				)
			{
				currentTimeView.setVisibility((true	==	marqueeVisible)	?	View.VISIBLE	:	View.INVISIBLE);
				
				marqueeVisible	=	(false	==	marqueeVisible);
			}
		}
	});
	
	private	Runnable	progressRunnable	=	new Runnable()
	{
		@Override
		public
		void
		run()
		{
			// Polls the service position into the seek bar and label. The repost happens only
			// while isPlaying is true, so the loop stops by itself after pause or stop, and
			// refreshPlaybackUi starts it again.
			if	(
					null	!=	audioService
					&&
					null	!=	seekBar
				)
			{
				int	timeInMsecs	=	audioService.getCurrentPosition();
				// -1 is the service's value for no known position; the label then shows 0:00.
				if	(
						-1	!=	timeInMsecs
					)
				{
					seekBar.setProgress(timeInMsecs);

					setCurrentTimeText(TimeFormatter.format(timeInMsecs));
				}
				else
				{
					seekBar.setProgress(timeInMsecs);

					setCurrentTimeText("0:00");
				}
				
				if	(
						true	==	audioService.isPlaying()
					)
				{
					seekBar.postDelayed
					(
						progressRunnable,
						SEEK_BAR_UPDATE_DELAY
					);
				}
			}
		}
	};
	
	private	ServiceConnection	audioServiceConnection	=	new ServiceConnection()
	{
		@Override
		public
		void
		onServiceConnected
		(
			ComponentName className,
			IBinder service
		)
		{
			// The binder is the app's ServiceBinder, and the service instance is taken from its
			// serviceRef.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) ( binder.serviceRef.get() );
			
			serviceBound	=	true;
			
			// The UI is refreshed first, so the seek bar, buttons and title reflect the service
			// before the playlists are reconciled.
			refreshPlaybackUi();
			
			// A service already paused on this playlist restarts the blinking time display, which
			// a fresh activity would otherwise not show.
			if	(
					null	!=	audioService
					&&
					true	==	isServicePlayingPlaylist()
					&&
					AudioService.PlayerState.Paused		==	audioService.getState()
				)
			{
				if	(
						null	!=	progressTimer
					)
				{
					progressTimer.start();
				}
			}
			
			// Reconciles the two playlists. If the service holds a non-empty playlist that matches
			// this one, the activity adopts the service's object, so both share the current index
			// and order, and points the adapter at it. If the service holds none or an empty one,
			// this playlist is handed over. A non-matching service playlist is left alone.
			if	(
					null	!=	playlist
					&&
					null	!=	audioService
				)
			{
				Playlist	playlist	=	audioService.getPlaylist();
				if	(
						null	!=	playlist
						&&
						0	!=	playlist.size()
					)
				{
					if	(
							Audio106971.this.playlist.matches(playlist)
						)
					{
						Audio106971.this.playlist	=	playlist;
						// Start position 0 and autoplay off make this a hand-over only; playback
						// starts only through an explicit play intent.
						audioService.startPosition	=	0;
						audioService.setAutoPlay(false);
						
						// reset the adapter
						PlaylistAdapter adapter	=	(PlaylistAdapter)	recyclerView.getAdapter();
						if	(
								null	!=	adapter
							)
						{
							adapter.setPlaylist(playlist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(Audio106971.this.playlist);
					audioService.startPosition	=	0;
					audioService.setAutoPlay(false);
				}
				
				// Autoplay only takes over a stopped service, or one paused on a different
				// playlist, so an active session is never interrupted. Example: launched with
				// AutoPlayTrack 3 while the service is paused on the same playlist, samePlaylist
				// is true and isStopped is false, so nothing plays, yet both flags are still
				// cleared. autoPlayTrack takes precedence over autoPlayOnStart.
				boolean	samePlaylist	=	Audio106971.this.playlist.matches(audioService.getPlaylist());
				if	(
						autoPlayTrack	>=	0
					)
				{
					if (audioService.isStopped() || (audioService.isPaused() && false == samePlaylist))
					{
						playTrack(autoPlayTrack);
					}
					
					autoPlayTrack	=	-1;
					autoPlayOnStart	=	false;
				}
				else if	(
							autoPlayOnStart
						)
				{
					if (audioService.isStopped() || (audioService.isPaused() && false == samePlaylist))
					{
						playTrack(0);
					}
					
					autoPlayOnStart	=	false;
				}
			}

			// Modes are read back after the connection because getShuffleMode and getRepeatMode
			// can fall back to the service's values.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public
		void
		onServiceDisconnected
		(
			ComponentName className
		)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound	=	false;
		}
	};
	
	private	ServiceConnection	cacheServiceConnection	=	new ServiceConnection()
	{
		@Override
		public
		void
		onServiceConnected
		(
			ComponentName className,
			IBinder service
		)
		{
			// Selects the shared cache file, then merges this activity's own cache file into it
			// and deletes that file.
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) ( binder.serviceRef.get() );
			
			cacheBound	=	true;
			
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache(CACHE_FILENAME);
		}

		@Override
		public
		void
		onServiceDisconnected
		(
			ComponentName className
		)
		{
			cacheBound	=	false;
			
			// cacheMonitor depends on the cache service and is dropped with it.
			cacheMonitor	=	null;
		}
	};
	
	// ===========================================================
	// Getter & Setter
	// ===========================================================
	
	@Override	protected	boolean	getHandleCustomWindowColor()
	{
		return	false;
	}
	
	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================
	
	@Override
	public
	void
	onClick
	(	
		View	view
	)
	{
		if	(
				null	!=	view
			)
		{
			// Dispatches on the view id; ids with no branch are ignored.
			int		id	=	view.getId();
		
			if	(
					id	==	R.id.play
				)
			{
				// Play hands the current playlist to the service with start position 0. It then
				// sends the service's play action with the playlist's current index, or 0 when
				// there is no playlist, and player type 0.
				if	(
						null	!=	audioService
					)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition	=	0;

					Intent	intent	=	new Intent
					(
						audioService.getPlayAction(), null, this, audioService.getClass()
					);
					
					intent.putExtra
					(
						"com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX",
						(null	!=	playlist)	?	playlist.getCurrentIndex()	:	0
					);
					intent.putExtra
					(
						"com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE",
						0
					);
					
					startService	(	intent	);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if	(
						id	==	R.id.pause
					)
			{
				if	(
						null	!=	audioService
					)
				{
					Intent	intent	=	new Intent
					(
						audioService.getPauseAction(), null, this, audioService.getClass()
					);
					
					startService	(	intent	);
				}
			}
			else if	(
						id	==	R.id.stop
					)
			{
				if	(
						null	!=	audioService
					)
				{
					Intent	intent	=	new Intent
					(
						audioService.getStopAction(), null, this, audioService.getClass()
					);
					
					startService	(	intent	);
				}
			}
			else if	(
						id	==	R.id.prev
					)
			{
				// When the service is on this playlist, the step is left to the service. Otherwise
				// only the local selection moves and the list is redrawn to show the new current
				// row, without starting playback. With no playlist at all an error toast appears.
				if	(
						true	==	isServicePlayingPlaylist()
					)
				{
					Intent	intent	=	new Intent
					(
						audioService.getPrevAction(), null, this, audioService.getClass()
					);
					
					startService	(	intent	);
				}
				else if	(
				            null	!=	playlist
				        )
				{
					playlist.previous();

					RecyclerView.Adapter adapter	=	recyclerView.getAdapter();
					if	(
							null	!=	adapter
						)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText
					(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
					)
					.show();
				}
			}
			else if	(
						id	==	R.id.next
					)
			{
				// Same three-way choice as for previous; when the service is elsewhere, the local
				// selection advances with MANUAL as the reason.
				if	(
						true	==	isServicePlayingPlaylist()
					)
				{
					Intent	intent	=	new Intent
					(
						audioService.getNextAction(), null, this, audioService.getClass()
					);
					
					startService	(	intent	);
				}
				else if	(
				            null	!=	playlist
				        )
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter	=	recyclerView.getAdapter();
					if	(
							null	!=	adapter
						)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText
					(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
					)
					.show();
				}
			}
			else if	(
			            id	==	R.id.indicator_shuffle
			        )
			{
				// Toggles between SEQUENTIAL and SHUFFLE; setShuffleMode applies the mode, stores
				// it and shows the given toast.
				if	(
						Playlist.ShuffleMode.SEQUENTIAL	==	getShuffleMode()
					)
				{
					setShuffleMode
					(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on)
					);
				}
				else
				{
					setShuffleMode
					(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off)
					);
				}
			}
			else if	(
			            id	==	R.id.indicator_repeat
			        )
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step is stored and
				// announced by a toast.
				Playlist.RepeatMode repeatMode	=	getRepeatMode();
				
				switch	(	repeatMode	)
				{
					case	OFF:
					{
						setRepeatMode
						(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song)
						);
						
						break;
					}
					
					case	ONE_TRACK:
					{
						setRepeatMode
						(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs)
						);
						
						break;
					}
					
					case	ALL_TRACKS:
					{
						setRepeatMode
						(
							Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off)
						);
						
						break;
					}

					default:
					{
						break;
					}
				}
			}
		}
	}

	@Override
	public
	boolean
	onCreateOptionsMenu
	(
		Menu	menu
	)
	{
		// Menu contents depend on flags: the share action is pinned with its icon or removed, and
		// the refresh action is kept only when needRefreshAction is set.
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate
		(
			R.menu.audio_list_options_menu,
			menu
		);

		if	(
				true	==	shareVisible
			)
		{
			MenuItem	item	=	menu.findItem(R.id.share);

			if	(
				    null	!=	item
				)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if	(
						null	!=	item
					)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if	(
				true	==	needRefreshAction
			)
		{
				// The refresh item is kept in refreshMenuItem so updateRefreshMenu and
				// hideRefreshProgress can expand and collapse it, and progress requested before
				// the menu existed starts here. When the item is removed the field becomes null,
				// so later progress requests are deferred instead.
				refreshMenuItem	=	menu.findItem
				(
					R.id.refresh
				);
				
				if	(
						true	==	progressPending
					)
				{
					updateRefreshMenu();
				}
		}
		else
		{
			refreshMenuItem	=	null;
			menu.removeItem
			(
				R.id.refresh
			);
		}
		
		return	super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public
	boolean
	onOptionsItemSelected
	(
		MenuItem	item
	)
	{
		// handled starts true; cases that do not consume the item set it false so the superclass
		// still sees the selection.
		boolean	handled	=	true;
		
		switch	(	item.getItemId()	)
		{
			case	R.id.goto_current_track:
			{
				Toast.makeText
				(
					this,
					R.string.no_current_track,
					Toast.LENGTH_LONG
				)
				.show();
				
				break;
			}

			case	R.id.refresh:
			{
				// The list position and player state are saved before the playlist is rebuilt
				// through the playlist manager, which also shows refresh progress.
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				
				break;
			}
			
			case	R.id.repeat_mode_all:
			{
				// Repeat submenu choices need a playlist; without one the selection goes to the
				// superclass. No toast appears because the message is null.
				if	(
						null	!=	playlist
					)
				{
					setRepeatMode
					(
						Playlist.RepeatMode.ALL_TRACKS,
						null
					);
				}
				else
				{
					handled	=	false;
				}
				
				break;
			}
			
			case	R.id.repeat_mode_off:
			{
				if	(
						null	!=	playlist
					)
				{
					setRepeatMode
					(
						Playlist.RepeatMode.OFF,
						null
					);
				}
				else
				{
					handled	=	false;
				}
				
				break;
			}
			
			case	R.id.repeat_mode_single:
			{
				if	(
						null	!=	playlist
					)
				{
					setRepeatMode
					(
						Playlist.RepeatMode.ONE_TRACK,
						null
					);
				}
				else
				{
					handled	=	false;
				}
				
				break;
			}

			case	R.id.share:
			{
				// Builds the share text. With a service track it uses the now-playing text wrapped
				// in listening_to, unless that text is empty or equals no_track, and for a stream
				// it appends the uri. Without a service track it describes the playlist's current
				// item. Any empty result falls back to listening_to with the app name. Example:
				// "Song A" playing from stream uri u gives listening_to("Song A") + " " + u.
				String	trackName	=	"";

				if	(
						null	!=	audioService
						&&
						true	==	audioService.hasTrack()
					)
				{
					trackName	=	audioService.getNowPlayingText();
					if	(
							null	!=	trackName
							&&
							trackName.length()	>	0
							&&
							!trackName.equals(getString(R.string.no_track))
						)
					{
						trackName	=	getString(R.string.listening_to, trackName);
					}
					else
					{
						trackName	=	"";
					}

					AudioItem	currentItem	=	audioService.getCurrentItem();
					if	(
						    null	!=	currentItem
							&&
						    true	==	currentItem.isStream()
					    )
					{
						if	(
							    trackName.length()	>	0
						    )
						{
							trackName	+=	" ";
						}

						trackName	+=	currentItem.uri;
					}
				}
				else if	(
						null	!=	playlist
						&&
						playlist.getCurrentIndex()	!=	-1
					)
				{
					trackName	=	describeTrack(playlist.getCurrentItem());
				}
				if	(
					    0	==	trackName.length()
					)
				{
					trackName	=	getString	(	R.string.listening_to,
													AppUtils.getAppName(this, appNameResId)	);
				}

				Intent intent	=	new Intent(Intent.ACTION_SEND);

				intent.setType("text/plain");
				intent.putExtra
				(
					Intent.EXTRA_TEXT,
					trackName
				);

				startActivity(intent);

				break;
			}
			
			case	R.id.shuffle_mode_off:
			{
				// The mode is applied and stored, yet handled is set false so the superclass also
				// receives the selection.
				setShuffleMode
				(
					Playlist.ShuffleMode.SEQUENTIAL,
					null
				);
				
				handled	=	false;
				
				break;
			}
			
			case	R.id.shuffle_mode_on:
			{
				setShuffleMode
				(
					Playlist.ShuffleMode.SHUFFLE,
					null
				);
				
				handled	=	false;
				
				break;
			}
			
			case	R.id.stop:
			{
				if	(
						null	!=	audioService
					)
				{
					Intent	intent	=	new Intent
					(
						audioService.getStopAction(), null, this, audioService.getClass()
					);
					
					startService	(	intent	);
				}
				
				break;
			}
			
			default:
			{
				handled	=	false;
				
				break;
			}
		}
		
		if	(
				false	==	handled
			)
		{
			handled	=	super.onOptionsItemSelected(item);
		}
		
		return	handled;
	}

	@Override
	protected
	void
	onPrepareDialog
	(
		int				id,
		Dialog			dialog
	)
	{
		// Runs before each showing of a managed dialog, so the sections are filled from the
		// current trackInfo fields every time, not only when the dialog is created.
		super.onPrepareDialog(id, dialog);
		
		switch	(	id	)
		{
			case	DIALOG_TRACK_INFO:
			{
				if	(
						true	==	showingTrackInfo
						&&
						null	!=	trackInfoView
					)
				{
					// The title always shows; track_has_no_title replaces a null or empty
					// trackInfoTitle.
					TextView	textView	=	(TextView)	trackInfoView.findViewById(R.id.title_text);
					String		text	=	null;
					
					if	(
							null	!=	textView
						)
					{
						text	=	trackInfoTitle;
						if	(
								null	==	text
								||
								text.length()	==	0
							)
						{
							text	=	getString(R.string.track_has_no_title);
						}
						
						textView.setText(text);
					}
					
	        		// Artist, album, year, status and description follow the same pattern: a
	        		// non-empty value shows the heading, divider and text, while an empty or null
	        		// one hides all three with GONE so no blank gap is left.
	        		View	heading	=	trackInfoView.findViewById(R.id.artist_heading);
					View	line	=	trackInfoView.findViewById(R.id.artist_line);
					textView		=	(TextView)	trackInfoView.findViewById(R.id.artist_text);
					
					if	(
							null	!=	trackInfoArtist
							&&
							trackInfoArtist.length()	>	0
						)
					{
						if	(
								null
								!=
								heading
							)
						{
							heading.setVisibility(View.VISIBLE);
						}
						
						if	(
								null	!=	line
							)
						{
							line.setVisibility(View.VISIBLE);
						}
						
						if	(
								null	!=	textView
							)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if	(
								null
								!=
								heading
							)
						{
							heading.setVisibility(View.GONE);
						}
						
						if	(
								null	!=	line
							)
						{
							line.setVisibility(View.GONE);
						}
						
						if	(
								null	!=	textView
							)
						{
							textView.setVisibility(View.GONE);
						}
					}
					
	        		heading		=	trackInfoView.findViewById(R.id.album_heading);
					line		=	trackInfoView.findViewById(R.id.album_line);
					textView	=	(TextView)	trackInfoView.findViewById(R.id.album_text);
					
					if	(
							null	!=	trackInfoAlbum
							&&
							trackInfoAlbum.length()	>	0
						)
					{
						if	(
								null
								!=
								heading
							)
						{
							heading.setVisibility(View.VISIBLE);
						}
						
						if	(
								null	!=	line
							)
						{
							line.setVisibility(View.VISIBLE);
						}
						
						if	(
								null	!=	textView
							)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if	(
								null
								!=
								heading
							)
						{
							heading.setVisibility(View.GONE);
						}
						
						if	(
								null	!=	line
							)
						{
							line.setVisibility(View.GONE);
						}
						
						if	(
								null	!=	textView
							)
						{
							textView.setVisibility(View.GONE);
						}
					}
					
					heading		=	trackInfoView.findViewById(R.id.year_heading);
					line		=	trackInfoView.findViewById(R.id.year_line);
					textView	=	(TextView)	trackInfoView.findViewById(R.id.year_text);
					
					if	(
							null	!=	trackInfoYear
							&&
							trackInfoYear.length()	>	0
						)
					{
						if	(
								null
								!=
								heading
							)
						{
							heading.setVisibility(View.VISIBLE);
						}
						
						if	(
								null	!=	line
							)
						{
							line.setVisibility(View.VISIBLE);
						}
						
						if	(
								null	!=	textView
							)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if	(
								null
								!=
								heading
							)
						{
							heading.setVisibility(View.GONE);
						}
						
						if	(
								null	!=	line
							)
						{
							line.setVisibility(View.GONE);
						}
						
						if	(
								null	!=	textView
							)
						{
							textView.setVisibility(View.GONE);
						}
					}
					
					heading		=	trackInfoView.findViewById(R.id.shoutcast_heading);
					line		=	trackInfoView.findViewById(R.id.shoutcast_line);
					textView	=	(TextView)	trackInfoView.findViewById(R.id.shoutcast_text);
					
					if	(
							null	!=	trackInfoShoutcast
							&&
							trackInfoShoutcast.length()	>	0
						)
					{
						if	(
								null
								!=
								heading
							)
						{
							heading.setVisibility(View.VISIBLE);
						}
						
						if	(
								null	!=	line
							)
						{
							line.setVisibility(View.VISIBLE);
						}
						
						if	(
								null	!=	textView
							)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if	(
								null
								!=
								heading
							)
						{
							heading.setVisibility(View.GONE);
						}
						
						if	(
								null	!=	line
							)
						{
							line.setVisibility(View.GONE);
						}
						
						if	(
								null	!=	textView
							)
						{
							textView.setVisibility(View.GONE);
						}
					}
					
	        		heading		=	trackInfoView.findViewById(R.id.description_heading);
					line		=	trackInfoView.findViewById(R.id.description_line);
					textView	=	(TextView)	trackInfoView.findViewById(R.id.description_text);
					
					if	(
							null	!=	trackInfoDescription
							&&
							trackInfoDescription.length()	>	0
						)
					{
						if	(
								null
								!=
								heading
							)
						{
							heading.setVisibility(View.VISIBLE);
						}
						
						if	(
								null	!=	line
							)
						{
							line.setVisibility(View.VISIBLE);
						}
						
						if	(
								null	!=	textView
							)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// trackInfoScrollY is the offset restored from the instance state, or
							// 0 after showTrackInfo fills the dialog anew.
							final	ScrollView	scrollView	=	(ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
			    			
			    			if	(
			    					null	!=	scrollView
			    				)
			    			{
			    				// restore the saved scroll position once laid out
			    				scrollView.post
			    				(
			    					new Runnable()
			    		        	{
			    						@Override
			    		        		public
			    		        		void
			    		        		run()
			    		        		{
			    		        			scrollView.scrollTo	(	0,
			    		        								trackInfoScrollY	);
			    		        		}
			    		        	}
			    				);
			    			}
						}
					}
					else
					{
						if	(
								null
								!=
								heading
							)
						{
							heading.setVisibility(View.GONE);
						}
						
						if	(
								null	!=	line
							)
						{
							line.setVisibility(View.GONE);
						}
						
						if	(
								null	!=	textView
							)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}

				break;
			}
			
			case	DIALOG_GETTING_INFO:
			{
				// Preparing the progress dialog is what starts the fetch for pendingItem. The item
				// is captured in a final local so the listeners keep it even after the field is
				// cleared.
				final AudioItem	item	=	pendingItem;
				
				if	(
						null	!=	item
					)
				{
					// Stream fetch results: success goes to showTrackInfo; on error codes -3 and
					// -1 the returned page is kept in lastBadHtml, and other codes are ignored.
					MetadataFetchTask.DownloadListener	listener	=
		    		new MetadataFetchTask.DownloadListener()
		    		{
		    			@Override
		    			public
		    			void
		    			onTrackInfo
		    			(
		    				TrackInfo2	info
		    			)
		    			{
		    				showTrackInfo	(	item,
		    									info	);
		    			}
	    				
		    			@Override
		    			public
		    			void
		    			onError
		    			(
		    				String	html, int code
		    			)
		    			{
		    				if (code == -3 || code == -1)
		    					lastBadHtml	=	html;
		    			}
			    	};

			    	TrackInfoListener	tagListener	=
			    	new Audio106971TrackInfoListener(this, item);

					// The task type depends on the item: live streams use StreamInfoTask, assets
					// use AssetInfoTask, everything else uses UrlMetadataTask. The stream result
					// ends in showTrackInfo, the asset and URL results in Audio106971TrackInfoListener.
					if	(
							true	==	item.type.isLiveStream()
						)
					{
						//	only ask the stream again if its page differs from the last bad one
						if	(
								hasNewBadHtml(item.uri)
							)
						{
							pendingItem	=	item;
							
							MetadataFetchTask	task	=	new MetadataFetchTask
							(
								listener
							);

							currentTask	=	task;

							task.execute
							(
								new String[] { item.uri }
							);
						}
						else
						{
							// The stream's uri equals lastBadHtml, so no fetch is made and the
							// dialog opens with only the item's own title and description.
							showTrackInfo(item, TrackInfo2.empty());
						}
					}
					else
					{
						pendingItem	=	item;

				    	if	(
			        			true	==	item.isAsset()
			        		)
			        	{
			        		AssetInfoTask	task	=	new AssetInfoTask
							(
								tagListener
							);

							currentTask	=	task;
			            	
			        		try
			        		{
				        		// Asset paths are relative to the playlist's folder when it is set
				        		// and non-empty. Example: folder "music" and uri "a.mp3" open
				        		// "music/a.mp3"; a null or empty folder opens "a.mp3" as given.
				        		String folder	=	playlist != null ? playlist.folder : null;
				        		String	fullPath	=	item.uri;
				        		
				        		if	(
	    								null	!=
	    								folder	&&
	    								false == "".equals(folder)
	    							)
	    						{
	    			        		fullPath	=	folder + "/"	+	item.uri;    
	    						}

		        				task.execute(	new AssetFileDescriptor[] { getAssets().openFd(fullPath) }	);
			        		}
			        		catch	(	IOException	e	)
			        		{
			        			// If the asset cannot be opened, the fetch state is cleared and
			        			// the dialog switch is posted to the handler with empty info, so
			        			// the user still sees the title and description.
			        			e.printStackTrace();
			        			
			        			currentTask	=	null;
			        			pendingItem	=	null;
						        if (null != handler)
						        {
						            handler.post
						            (
						               new Runnable()
						               {
						            	  @Override
						                  public
						                  void
						                  run()
						                  {
			        					showTrackInfo(item, TrackInfo2.empty());
						                  }
						               }
						            );
						        }
			        		}
			        	}
			        	else
			        	{
				        	UrlMetadataTask	task	=	new UrlMetadataTask
							(
								tagListener
							);

							currentTask	=	task;

			        		task.execute
		        			(
	        					new String[] { item.uri }
        					);
			        	}
					}
				}
				else if	(
							null	!=	handler
						)
				{
	                // Without a pending item there is nothing to fetch, so the progress dialog is
	                // removed once the current prepare call has returned.
	                handler.post
	                (
	                   new Runnable()
	                   {
	                	  @Override
	                      public
	                      void
	                      run()
	                      {
	                    	  removeDialog(DIALOG_GETTING_INFO);
	                      }
	                   }
	                );
				}
				
				break;
			}

			default:
			{
				break;
			}
		}
	}
	
	@Override
	public
	void
	onSaveInstanceState
	(
		Bundle	state
	)
	{
		super.onSaveInstanceState(state);
		
		// pendingItem is saved only while a fetch is in progress; in onCreate its presence marks a
		// fetch as still pending.
		if	(
				null	!=	pendingItem
			)
		{
			state.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}
		
		state.putString(LAST_BAD_HTML, lastBadHtml);

		state.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		
		// The scroll offset is read from the live dialog view only while the dialog is showing;
		// otherwise the key is absent and onCreate falls back to 0.
		if	(
				true	==	showingTrackInfo
				&&
				null	!=	trackInfoView
			)
		{
			View	view	=	trackInfoView.findViewById(R.id.scrollview);
					
			if	(
					null	!=	view
				)
			{
				trackInfoScrollY	=	view.getScrollY();
				
				state.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		
		state.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		state.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		state.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		state.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		state.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		state.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

		state.putBoolean(START_PROGRESS, progressPending);
		state.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		state.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		state.putString(STATUS_TEXT_KEY, statusText);
	}
	
	@Override
	public
	Object
	onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears it
		// again.
		configChanging	=	true;
		
		return	super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected
	void
	onRestoreInstanceState
	(
		Bundle	state
	)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	protected
	void
	onStart()
	{
		super.onStart();

		// The player type is read again on each start.
		playerType	=	PodcastPreferences.getPlayerType(this);
		
		// bindRequested is set before the connection exists, so a repeated onStart before
		// onServiceConnected does not bind again. BIND_AUTO_CREATE creates the service if needed;
		// the intent carries the START action and player type 0.
		if (false == serviceBound && false == bindRequested) 
		{
			bindRequested = true;

			Intent	intent	=	new Intent
			(
				"com.E.L.I.lab.dev3939.andapps052.audio.action.START", null, this,
				AudioService.class
			);

			intent.putExtra
			(
					"com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE",
					0
			);

			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if	(
				null	==	audioServiceReceiver
			)
		{
			// Local broadcasts only reach receivers in this process; the filter covers the five
			// service events that AudioServiceReceiver handles.
			IntentFilter intentFilter	=	new IntentFilter("com.E.L.I.lab.dev3939.andapps052.broadcast.STATE_CHANGED");

			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver	=	new AudioServiceReceiver();

			if	(
					null	!=	audioServiceReceiver
				)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if	(
				null	==	ringtoneReceiver
			)
		{
			// Ringtone results from SetRingtoneService arrive on these two actions.
			IntentFilter intentFilter	=	new IntentFilter("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_SET");

			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver	=	new SetRingtoneReceiver();

			if	(
					null	!=	ringtoneReceiver
				)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if	(
				null	==	playlistManagerReceiver
			)
		{
			// Receives all five playlist manager outcomes: loaded, not loaded, saved, expanded and
			// error.
			IntentFilter intentFilter	=	new IntentFilter("com.E.L.I.lab.dev3939.andapps052.Audio106971.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106971.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106971.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106971.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver	=	new PlaylistManagerReceiver();

			if	(
					null	!=	playlistManagerReceiver
				)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Runs even before the service connects; with no service it shows the idle state with 0:00
		// times and the no_track title.
		refreshPlaybackUi();
	}

	@Override
	protected
	void
	onStop()
	{
		super.onStop();
		
		// The playlist is saved on stop only when it is expandable and the manager is not already
		// saving or expanding, so a save never overlaps a running operation.
		if	(
				true	==	playlistExpandable
				&&
				false	==	Audio106971_PlaylistManager.isSavingOrExpanding(this)
			)
		{
			savePlaylist();
		}
		
		if	(
				null	!=	cacheSyncTask
			)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask	=	null;
		}
		
		// Unbinding clears both flags so the next onStart binds afresh.
		if	(
				serviceBound
			)
		{
			unbindService(audioServiceConnection);
			
			serviceBound	=	false;
			bindRequested	=	false;
		}
		
		if	(
				null	!=	audioServiceReceiver
			)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver	=	null;
		}
		
		if	(
				null	!=	ringtoneReceiver
			)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver	=	null;
		}
		
		if	(
				null	!=	playlistManagerReceiver
			)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver	=	null;
		}
		
		// The title view and seek bar are dropped so they are looked up again later. The time
		// label is left visible with blinking stopped, and any refresh progress is hidden.
		titleView	=	null;
		seekBar		=	null;
		showCurrentTimeView();

		hideRefreshProgress();
	}

	@Override
	protected
	void
	onActivityResult
	(
		int	requestCode,
		int	resultCode,
		Intent	data
	)
	{
		//	50 is the request code of the write-settings screen
		if	(
				50	==	requestCode
			)
		{
			// Back from the write-settings screen: if writing is now allowed and a request is
			// pending, the second step, the storage permission check, continues with the stored
			// code and position. Otherwise the pending request is dropped.
			if	(
					canWriteSettings()
				)
			{
				if	(
						-1	!=	pendingRequestCode
						&&
						-1	!=	pendingRequestIndex
					)
				{
					ensureWritePermission	(	pendingRequestCode,
												pendingRequestIndex	);
				}
			}
			else
			{
				pendingRequestCode	=	-1;
				pendingRequestIndex	=	-1;
			}
		}
		
		super.onActivityResult	(	requestCode,
									resultCode,
									data	);
	}

	@Override
	protected
	void
	onDestroy()
	{
		// Cancels any metadata fetch and drops the service reference, so later callbacks find
		// nothing to update.
		if	(
				null	!=	currentTask
			)
		{
			currentTask.cancel(true);
			currentTask	=	null;
		}

		pendingItem	=	null;
		
		audioService	=	null;

		super.onDestroy();
	}

	@Override
	protected
	void
	onRestart()
	{
		super.onRestart();
		
		// On return to the activity, the manager's status decides the next step: EXPANDED starts a
		// new expansion, SAVED reloads the stored playlist with a one-day age limit, and any other
		// status does nothing.
		if	(
				true	==	playlistExpandable
			)
		{
			AdHelper.refresh();
			
			PlaylistStatus	status = Audio106971_PlaylistManager.readStatus(this);	
			
			if	(
					PlaylistStatus.EXPANDED	==	status
				)
			{
				expandPlaylist();
			}
			else if	(
					PlaylistStatus.SAVED	==	status
				)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected
	void
	onPause()
	{
		super.onPause();
		
		// List scroll position and player state are saved on every pause, so refreshList can
		// restore the scroll position later.
		savePlaybackState();

		configChanging	=	false;
	}

	@Override
	protected
	void
	onResume()
	{
		super.onResume();
	}

	@Override
	public
	void
	onCreateContextMenu
	(
		ContextMenu menu,
		int	position
	)
	{
		// The group id names the action and the item id carries the playlist position: 6 track
		// info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected
		// decodes both.
		if	(
				null	!=	playlist	&&
				playlist.isValidIndex(position)
			)
		{
			AudioItem item	=	playlist.getItem(position);

			if	(
					null	!=
					item
				)
			{
				menu.setHeaderTitle(item.title);

				menu.add
				(
					6,
					position,
					0,
					R.string.audio_context_menu_track_info
				);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
		
			// The ringtone entry needs a phone radio as well as ringtoneEnabled.
			if	(
					true	==	ringtoneEnabled
					&&
					true	==	hasPhoneRadio()
				)
			{
				menu.add
				(
					1,
					position,
					0,
					R.string.audio_context_menu_ringtone
				);
			}
			
			if	(
					true	==	notificationEnabled
				)
			{
				menu.add
				(
					2,
					position,
					0,
					R.string.audio_context_menu_notification_sound
				);
			}
			
			if	(
					true	==	alarmEnabled
				)
			{
				menu.add
				(
					3,
					position,
					0,
					R.string.audio_context_menu_alarm_sound
				);
			}
			
			if	(
					true	==	shareEnabled
				)
			{
				menu.add
				(
					4,
					position,
					0,
					R.string.audio_context_menu_share
				);
			}
		}
	}

	@Override
	public
	void
	onItemClick
	(
		int position
	)
	{
		// Negative positions, such as an adapter reporting no position, are ignored.
		if	(0 > position)
		{
			return;
		}
		
		playTrack(position);
		
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public
	boolean
	onContextItemSelected(MenuItem item)
	{
		// The item id carries the playlist position set in onCreateContextMenu; -1 means the item
		// is not one of these entries, so it goes to the superclass.
		int position = item.getItemId();
		if	(
				position == -1
			)
		{
			return super.onContextItemSelected(item);
		}
		
		int group = item.getGroupId();

		switch (group)
		{
			case 1:
			{
				// Sound requests need two grants: write-settings first, through the system screen
				// if not yet given, and then the storage permission in ensureWritePermission. Both
				// paths record the code and position for later.
				if (true == ringtoneEnabled)
				{
					if	(
							canWriteSettings()
						)
					{
						ensureWritePermission(1, position);
					}
					else
					{
						requestWriteSettingsPermission(1, position);
					}
				}
				
				break;
			}

			case 2:
			{
				if (true == notificationEnabled)
				{
					if	(
							canWriteSettings()
						)
					{
						ensureWritePermission(2, position);
					}
					else
					{
						requestWriteSettingsPermission(2, position);
					}
				}
				
				break;
			}

			case 3:
			{
				if (true == alarmEnabled)
				{
					if	(
							canWriteSettings()
						)
					{
						ensureWritePermission(3, position);
					}
					else
					{
						requestWriteSettingsPermission(3, position);
					}
				}
				
				break;
			}
			
			case 4:
			{
				if (true == shareEnabled)
				{
					// Shares the description of the chosen item; when that text is empty, the
					// app-name text is used instead.
					String trackName = "";
					if (null != playlist)
					{
						AudioItem	audioItem	=	playlist.getItem(position);
						
						if	(
								null	!=	audioItem
							)
						{
							trackName	=	describeTrack(audioItem);
							
							if	(
									0	==	trackName.length()
								)
							{
								trackName	=	getString	(	R.string.listening_to,
																AppUtils.getAppName(this, appNameResId)	);
							}
							
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackName);
							startActivity(intent);
						}
						else
						{
							Toast.makeText
							(
								this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG
							)
							.show();
						}
					}
					else
					{
						Toast.makeText
						(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG
						)
						.show();
					}
				}
				
				break;
			}
			
			case	6:
			{
				if	(
						playlist	!=	null
					)
				{
					AudioItem	audioItem	=	playlist.getItem(position);
				
					if	(
							null	!=	audioItem
						)
					{
						audioItem.type.isLiveStream();
						
						// pendingItem is set before showDialog so that onPrepareDialog finds it
						// and starts the fetch.
						pendingItem	=	audioItem;
						
						showDialog(DIALOG_GETTING_INFO);
					}
				}
				
				break;
			}
							
			case	11:	//	play through the cache
			{
				if	(
						playlist	!=	null
					)
				{
					AudioItem	audioItem	=	playlist.getItem(position);
					
					if	(
							null	!=	audioItem	&&
							audioItem.isDownloadable()	&&
							false	==	audioItem.type.isLiveStream()
						)
					{
						// Plays a track through the cache. A PLAY intent for the service carries
						// the track index, player type, playlist id, manager prefix, title and a
						// pending load intent for the stored playlist. It is wrapped in a
						// PendingIntent and handed over with the download request, directly when
						// the cache service is bound, otherwise through a DOWNLOAD intent with
						// AUTOPLAY true. Fresh request codes from IdGenerator keep these
						// PendingIntents distinct from earlier ones.
						int requestCode = IdGenerator.next();

						Playlist	currentPlaylist	=	playlist;
						String trackName	=	audioItem.title;
						
						Intent	intent	=	new Intent
						(
							"com.E.L.I.lab.dev3939.andapps052.audio.action.PLAY", null, this,
							AudioService.class
						);
						
						intent.putExtra
						(
							"com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX",
							position
						);
						intent.putExtra
						(
							"com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE",
							0
						);
						
						if	(
								null	!=	currentPlaylist
							)
						{
							intent.putExtra
							(
								"com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_ID",
								currentPlaylist.id
							);
						}
						
						intent.putExtra
						(
							"com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_MANAGER_PREFIX",
							Audio106971_PlaylistManager.getActionPrefix()
						);
						
						if	(
								null	!=	trackName	&&
								false	==	trackName.isEmpty()
							)
						{
							intent.putExtra
							(
								"com.E.L.I.lab.dev3939.andapps052.extra.TITLE",
								trackName
							);
						}
						
						Intent	loadIntent	=	Audio106971_PlaylistManager.createLoadIntent
						(
							this,
							PLAYLIST_FILENAME
						);
						
						intent.putExtra
						(
							"com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService
							(
								this,
								IdGenerator.next(),
								loadIntent,
								0
							)
						);
						
						PendingIntent	play	=	PendingIntent.getService
						(
							this,
							requestCode,
							intent,
							0
						);
						
						if	(
								null	!=	play
							)
						{
							if	(
									null	!=	audioCacheService
								)
							{
								audioCacheService.enqueueDownload(audioItem.uri, false, true, play);
							}
							else
							{
								Intent	downloadIntent	=	new Intent
								(
									"com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class
								);
								
								downloadIntent.putExtra
								(
									"com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI",
									audioItem.uri
								);
								
								downloadIntent.putExtra
								(
									"com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY",
									true
								);
								
								downloadIntent.putExtra
								(
									"com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY_INTENT",
									play
								);
								
								startService
								(
									downloadIntent
								);
							}
							
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText
							(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG
							)
							.show();
						}
					}
				}
				
				break;
			}
			
			case	12:	//	download
			{
				if	(
						playlist	!=	null
					)
				{
					AudioItem	audioItem	=	playlist.getItem(position);
					
					if	(
							null	!=	audioItem	&&
							audioItem.isDownloadable()	&&
							false	==	audioItem.type.isLiveStream()
						)
					{
						// Plain download without autoplay, through the bound cache service when
						// available, otherwise through a DOWNLOAD intent with AUTOPLAY false.
						if	(
								null	!=	audioCacheService
							)
						{
							audioCacheService.download(audioItem.uri);
						}
						else
						{
							Intent	intent	=	new Intent
							(
								"com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class
							);
							
							intent.putExtra
							(
								"com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI",
								audioItem.uri
							);
							
							intent.putExtra
							(
								"com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY",
								false
							);
							
							startService(intent);
						}
					}
				}
				
				break;
			}
			
			case	13:	//	reset to downloadable
			{
				// Cancelling a download needs the bound cache service; without it the selection
				// does nothing.
				if	(
						playlist	!=	null	&&
						audioCacheService	!=	null
					)
				{
					AudioItem	audioItem	=	playlist.getItem(position);
					
					if	(
							null	!=	audioItem
						)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				
				break;
			}
			
			case	14:
			case	15:
			{
				playTrack(position);
				
				getEventName();
				getActivityTitleForAnalytics();
				
				break;
			}
			
			case	16:	//	pause
			{
				// Pause applies only when the service is on this playlist and the chosen position
				// is its current track; any other position is ignored.
				if	(
						null	!=	audioService	&&
						null	!=	playlist	&&
						playlist.matches(audioService.getPlaylist())	&&
						playlist.isCurrentIndex(position)
					)
				{
					audioService.startPosition	=	0;
					audioService.setAutoPlay(false);
					
					Intent	intent	=	new Intent
                		(
                			audioService.getPauseAction(), null, this,
                			audioService.getClass()
            			);
                		
                	startService(	intent	);
				}
				
				break;
			}
			
			case	17:	//	stop
			{
				if	(
						null	!=	audioService	&&
						null	!=	playlist	&&
						playlist.matches(audioService.getPlaylist())	&&
						playlist.isCurrentIndex(position)
					)
				{
					audioService.startPosition	=	0;
					audioService.setAutoPlay(false);
					
					Intent	intent	=	new Intent
                		(
                			audioService.getStopAction(), null, this,
                			audioService.getClass()
            			);
                		
                	startService(	intent	);
				}
				
				break;
			}
			
			case	18:	//	stop and cut
			{
				// Rewinds the saved position. For the service's current track it also seeks
				// playback to 0. For other tracks only the cache's progress is reset, which needs
				// the bound cache service. The list is redrawn only when something changed.
				if	(
						null	!=	audioService	&&
						null	!=	playlist
					)
				{
					boolean	refreshList	=	false;
					
					if	(
							playlist.matches(audioService.getPlaylist())	&&
							playlist.isCurrentIndex(position)
						)
					{
						audioService.startPosition	=	0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						
						if	(
								null	!=	audioCacheService
							)
						{
							audioCacheService.updateProgress(playlist.getUri(position), 0);
						}
						
						refreshList	=	true;
					}
					else if	(
								null	!=	audioCacheService
							)
					{
						audioCacheService.updateProgress(playlist.getUri(position), 0);
						
						refreshList	=	true;
					}

					if	(
							true	==	refreshList
						)
					{
						RecyclerView.Adapter adapter	=	recyclerView.getAdapter();
						
						if	(
								null	!=	adapter
							)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				
				break;
			}
			
			case	19:	//	delete
			{
				if	(
						playlist	!=	null
					)
				{
					AudioItem	audioItem	=	playlist.getItem(position);
					
					if	(
							null	!=	audioItem
						)
					{
						// Deletes the cached file, through the bound cache service or, when it is
						// not bound, through a DELETE intent.
						if	(
								null	!=	audioCacheService
							)
						{
							audioCacheService.deleteCache(audioItem.uri);
						}
						else
						{
							Intent	intent	=	new Intent
							(
								"com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class
							);
							
							intent.putExtra
							(
								"com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI",
								audioItem.uri
							);
							
							startService(intent);
						}
					}
				}
				
				break;
			}
			
			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	@Override
	public
	boolean
	onPrepareOptionsMenu	(
								Menu	menu
							)
	{
		// Checks the submenu entries that match the stored modes; any repeat mode other than
		// ALL_TRACKS or ONE_TRACK checks the off entry.
		MenuItem	menuItem	=	menu.findItem(R.id.shuffle_mode);
		
		if	(
				null	!=	menuItem
			)
		{
			SubMenu	subMenu	=	menuItem.getSubMenu();
			
			if	(
					null	!=	subMenu
				)
			{
				int	itemId	=	(
									Playlist.ShuffleMode.SEQUENTIAL	==	getShuffleMode()
								)	?
										R.id.shuffle_mode_off	:	R.id.shuffle_mode_on;
				
				menuItem	=	subMenu.findItem(itemId);
				
				if	(
						null	!=	menuItem
					)
				{
					menuItem.setChecked(true);
				}
			}
		}
		
		menuItem	=	menu.findItem(R.id.repeat_mode);

		if	(
				null	!=	menuItem
			)
		{
			SubMenu	subMenu	=	menuItem.getSubMenu();
			
			if	(
					null	!=	subMenu
				)
			{
				Playlist.RepeatMode	repeatMode	=	getRepeatMode();
				int					itemId;

				switch	(	repeatMode	)
				{
					case	ALL_TRACKS:
					{
						itemId	=	R.id.repeat_mode_all;
						
						break;
					}
					
					case	ONE_TRACK:
					{
						itemId	=	R.id.repeat_mode_single;
						
						break;
					}
					
					default:
					{
						itemId	=	R.id.repeat_mode_off;
						
						break;
					}
				}
				
				menuItem	=	subMenu.findItem(itemId);

				if	(
						null	!=	menuItem
					)
				{
					menuItem.setChecked(true);
				}
			}
		}
		
		return	super.onPrepareOptionsMenu(menu);
	}

	@Override
	public
	void
	onRequestPermissionsResult
	(
		int requestCode,
		String[] permissions,
		int[] grantResults
	)
	{
		// Request codes map to sound types 1, 2 and 4, so the alarm request 3 is passed on as type
		// 4, the value getRingtoneTypeName accepts for alarms. Whatever the outcome, the pending
		// request is cleared.
		switch (requestCode)
		{
			case 1:
			{
				if	(
						grantResults.length > 0	&&
						grantResults[0] == PackageManager.PERMISSION_GRANTED
					)
				{
					setRingtoneOrSound
					(
						pendingRequestIndex,
						1	//	ringtone
					);
				}

				break;
			}

			case 2:
			{
				if	(
						grantResults.length > 0	&&
						grantResults[0] == PackageManager.PERMISSION_GRANTED
					)
				{
					setRingtoneOrSound
					(
						pendingRequestIndex,
						2	//	notification sound
					);
				}

				break;
			}

			case 3:
			{
				if	(
						grantResults.length > 0	&&
						grantResults[0] == PackageManager.PERMISSION_GRANTED
					)
				{
					setRingtoneOrSound
					(
						pendingRequestIndex,
						4	//	alarm sound
					);
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult	(	requestCode,
														permissions,
														grantResults	);
				
				break;
			}
		}
		
		pendingRequestCode	=	-1;
		pendingRequestIndex	=	-1;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio106971_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// The "material" check goes through the shared helper.
		return (helper.isReachable(this, "material"));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public	void	onCreate	(	Bundle savedInstanceState	)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager	=	LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio106971_activity_title);
		
		// The music controls layout is inflated in the stub's place; if inflation yields nothing,
		// the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		
		if	(
				null	!=	stub
			)
		{
			stub.setLayoutResource	(	R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if	(
					null	==	inflated
				)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if	(
				null	==	playButton
			)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if	(
				null	!=	playButton
			)
		{
			playButton.setOnClickListener(this);
		}

		if	(
				null	==	pauseButton
			)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if	(
				null	!=	pauseButton
			)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if	(
				null	!=	prevButton
		)
		{
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if	(
				null	!=	nextButton
			)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if	(
				null	!=	shuffleButton
			)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if	(
				null	!=	repeatButton
			)
		{
			repeatButton.setOnClickListener(this);
		}
		
		// Several methods use the recycler view without null checks, so the layout must contain
		// it.
		recyclerView = (RecyclerView) 	findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);
		
		// appNameResId is filled from AppUtils only while it still holds -1.
		if	(
				appNameResId == -1
			)
		{
			appNameResId = AppUtils.getAppNameResId(this);
		}
		
		boolean	gettingTrackInfo	=	false;
		
	    if	(
		   		savedInstanceState	!=	null
		   	)
		{
	    	// gettingTrackInfo starts as showingTrackInfo and becomes true when a pending item was
	    	// saved; its only use is choosing the playlist load age below.
	    	showingTrackInfo		=	savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
	    	gettingTrackInfo		=	showingTrackInfo;
		    lastBadHtml				=	savedInstanceState.getString(LAST_BAD_HTML);
		    
			pendingItem				=	(AudioItem)
				savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			
			if	(
					null	!=	pendingItem
				)
			{
				gettingTrackInfo	=	true;
			}
			
	    	trackInfoTitle			=	savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
	    	trackInfoAlbum			=	savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
	    	trackInfoArtist			=	savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
	    	trackInfoYear			=	savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
	    	trackInfoShoutcast		=	savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
	    	trackInfoDescription	=	savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			
			trackInfoScrollY		=	savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			
			statusText	=	savedInstanceState.getString(STATUS_TEXT_KEY);
			
			// The saved title text is put back at once, before the service connects.
			if	(
					null	!=	statusText
				)
			{
				setTrackTitle(statusText);
			}
			
		    progressPending	=	savedInstanceState.getBoolean(START_PROGRESS);
		    
			needRefreshAction	=	savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable	=	savedInstanceState.getBoolean	(	PLAYLIST_IS_EXPANDABLE	);
	    }
		
		Intent	intent	=	getIntent();
		
		boolean	fromNotification	=	false;
		
		if	(
				intent	!=	null
			)
		{
			autoPlayTrack	=	intent.getIntExtra("AutoPlayTrack", -1);
			
			fromNotification	=	intent.getBooleanExtra("fromNotification", false);
		}
		
		// Autoplay is only for a fresh launch not started from a notification, so a rotation or a
		// notification tap does not restart playback.
		autoPlayOnStart	=	(	savedInstanceState	==	null	&&
								false				==	fromNotification	);
		
		// If the playlist manager is already loading or expanding, no new request is sent and the
		// result arrives later as a broadcast. A fresh launch still decides expandability and the
		// refresh action, and an expansion in progress shows its progress.
		if	(
				true	==
				Audio106971_PlaylistManager.isLoadingOrExpanding(this)
			)
		{
			if	(
					savedInstanceState	==	null
				)
			{
				playlistExpandable	=	Playlist.isExpandable(
													this,
													R.array.Audio106971_track_types,
													R.array.Audio106971_track_files
												);
				
				needRefreshAction	=	playlistExpandable;
			}
			
			if	(
					Audio106971_PlaylistManager.isExpanding(this)
				)
			{
				updateRefreshMenu();
			}
		}
		else
		{
			playlistExpandable	=	Playlist.isExpandable(
												this,
												R.array.Audio106971_track_types,
												R.array.Audio106971_track_files
											);
			
			// An expandable playlist is loaded through the manager with a one-day age limit, or
			// with 0 while the info dialog is shown or being fetched. Otherwise the playlist is
			// built right away from the track arrays with the stored modes and shown.
			if	(
					true	==	playlistExpandable
				)
			{
				needRefreshAction	=	true;
				
				loadPlaylist
				(
					(
						(	false	==	showingTrackInfo	) &&
					    (	false	==	gettingTrackInfo	)
				    )	?
							DateUtils.DAY_IN_MILLIS	:	0
				);
			}
			else
			{
				Playlist.PlaylistExpander	expander	=	new Playlist.PlaylistExpander(this);
				
				expander.key	= "Audio106971/playlist_520699_57219_106971";
				
				Playlist.PlaylistExpander	resources	=	expander.withResources
				(
						this,
						R.array.Audio106971_track_files,
						R.array.Audio106971_track_titles,
						R.array.Audio106971_track_descriptions,
						R.array.Audio106971_track_types
			    );
				
				resources.source				=	Playlist.PlaylistSource.AUTOMATIC;
				resources.shuffleMode		=	getShuffleMode();
				resources.repeatMode		=	getRepeatMode();
				resources.className	=	getClass().getName();
				
				playlist	=	resources.build();

				refreshList();
			}
		}
		
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		
		AdHelper.loadAd(this, layout);

		Display	display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if	(
				null	!=	display
			)
		{
			displayRotation	=	display.getRotation();
		}
		
		// -1 is 0xFFFFFFFF, the same int as Color.WHITE, so this call takes the branch that uses
		// the toolbar theme's primary color.
		applyThemeColors	(	-1	);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog	dialog	=	null;

		switch	(	id	)
		{
			case	DIALOG_TRACK_INFO:
			{
				// The inflated view is kept in trackInfoView for onPrepareDialog. OK and cancel
				// both clear showingTrackInfo, so a restored activity does not reopen the dialog.
				trackInfoView = LayoutInflater.from(this).inflate
				(
					R.layout.audio_track_info, null
				);

				dialog	=
					new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton
					(
						android.R.string.ok,
						new DialogInterface.OnClickListener()
						{	
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo	=	false;
							}
						}
					)
					.setOnCancelListener
					(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo	=	false;
							}
						}
					)
					.create();
				
				break;
			}
			
			case	DIALOG_GETTING_INFO:
			{
				ProgressDialog	progressDialog	=  new ProgressDialog(this);
				
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				
				// Cancelling the progress dialog stops the fetch, drops the item and removes the
				// dialog, so the next showDialog creates and prepares it anew. It is returned at
				// once rather than through the shared return.
				progressDialog.setOnCancelListener
				(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if	(
									null	!=	currentTask
								)
							{
								currentTask.cancel(true);
								currentTask	=	null;
								pendingItem	=	null;
								
								removeDialog(DIALOG_GETTING_INFO);
							}
						}
					}
				);
				
				return	progressDialog;
			}
			
			default:
			{
				dialog	=	super.onCreateDialog(id);
				
				break;
			}
		}
		
		return dialog;
	}

	@Override
	protected
	void
	onToolbarSwatchReady
	(
		int tileColor,
		int textColor
	)
	{
		// A white tile color is ignored and the controls keep their background; the text color is
		// applied either way.
		if	(
			    	tileColor != Color.WHITE
		    	)
		{
			toolbarColor	=	tileColor;
			
			LinearLayout	layout	=	(LinearLayout)	findViewById(R.id.music_controls);

			if	(
					null	!=	layout
				)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors	(	textColor	);
	}

	@Override
	protected void onUserLeaveHint	(	)
	{
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

      	LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);
	}

	private
	void
	applyThemeColors
	(
		int textColor
	)
	{
		// A white text color is replaced by the toolbar theme's primary color when that theme
		// attribute exists; with no theme attribute, activeTint keeps its previous value. Any
		// other color becomes activeTint directly.
		if	(
				textColor	==	Color.WHITE
			)
		{
			int	aTheme	=	ThemeUtils.getAttrResourceId	(	this,
															R.attr.toolbar_theme	);

			if	(
					0	!=	aTheme
				)
			{
				textColor	=	ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, aTheme));
				
				activeTint	=	textColor;
			}
		}
		else
		{
			activeTint	=	textColor;
		}

		// inactiveTint equals activeTint unless the toolbar theme supplies a secondary color,
		// which is derived from activeTint.
		inactiveTint	=	activeTint;

		int	aTheme	=	ThemeUtils.getAttrResourceId	(	this,
														R.attr.toolbar_theme	);
		
		if	(
				aTheme	!=	0
			)
		{
			inactiveTint	=	ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, aTheme), activeTint);
		}

		// Playback buttons, title and times take activeTint; the shuffle and repeat indicators
		// start with inactiveTint until updateShuffleIcon and updateRepeatIcon recolor them.
		ImageView	imageView	=	(ImageView)	findViewById	(	R.id.play	);

		if	(
				null	!=	imageView
			)
		{	
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		imageView	=	(ImageView)	findViewById	(	R.id.pause	);

		if	(
				null	!=	imageView
			)
		{	
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		TextView	textView	=	(TextView)	findViewById	(	R.id.track_title	);
		
		if	(
				null	!=	textView
			)
		{	
			textView.setTextColor(activeTint);
		}

		textView	=	(TextView)	findViewById	(	R.id.time_current	);
		
		if	(
				null	!=	textView
			)
		{	
			textView.setTextColor(activeTint);
		}

		imageView	=	(ImageView)	findViewById	(	R.id.prev	);

		if	(
				null	!=	imageView
			)
		{	
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		imageView	=	(ImageView)	findViewById	(	R.id.next	);

		if	(
				null	!=	imageView
			)
		{	
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		imageView	=	(ImageView)	findViewById	(	R.id.indicator_shuffle	);

		if	(
				null	!=	imageView
			)
		{	
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		imageView	=	(ImageView)	findViewById	(	R.id.indicator_repeat	);

		if	(
				null	!=	imageView
			)
		{	
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		textView	=	(TextView)	findViewById	(	R.id.time_total	);
		
		if	(
				null	!=	textView
			)
		{	
			textView.setTextColor(activeTint);
		}
	}

	private
	boolean	canWriteSettings	()
	{
		// Below API 23, write-settings access needs no runtime grant, so the answer is true.
		boolean	result	=	true;

		if	(
				Build.VERSION.SDK_INT	>=	Build.VERSION_CODES.M
			)
		{
			result	=	Settings.System.canWrite(this);
		}

		return	result;
	}

	private
	void	ensureWritePermission	(	int	requestCode,
										int	index	)
	{
		// Second step of setting a sound. The code and position are stored first because the
		// storage prompt answers later, in onRequestPermissionsResult. When a rationale is due, a
		// dialog explains first and its OK sends the request; otherwise the request goes out
		// directly. With the permission already held, the sound is set at once and the pending
		// values are cleared.
		pendingRequestCode	=	requestCode;
		pendingRequestIndex	=	index;
		
        if	(
				ContextCompat.checkSelfPermission	(	this,
			                                            	Manifest.permission.WRITE_EXTERNAL_STORAGE	)
				!=
				PackageManager.PERMISSION_GRANTED
			)
		{
			if	(
					ActivityCompat.shouldShowRequestPermissionRationale	(
										                          		this,
										                          		Manifest.permission.WRITE_EXTERNAL_STORAGE
										    					)
				)
			{
			    //	Show an explanation to the user *asynchronously* -- don't block
			    //	this thread waiting for the user's response! After the user
			    //	sees the explanation, try again to request the permission.
			        
		    	String	message	=	getString(R.string.file_save_permission_request);
		    	
		    	DialogInterface.OnClickListener	clickListener	=
				new DialogInterface.OnClickListener()
			    {
		    		@Override
			    	public
					void
					onClick
					(
						DialogInterface dialog,
						int to
					)
					{
			    		// The positive button requests the permission under the stored code; any
			    		// other button drops the pending request.
			    		switch	(	to	)
			    		{
			    			case	DialogInterface.BUTTON_POSITIVE:
			    			{
			    	            ActivityCompat.requestPermissions	(
												                          Audio106971.this,
												                          new String[]
												                         {
												                        		 Manifest.permission.WRITE_EXTERNAL_STORAGE
												                          },
												                          pendingRequestCode
													    					);
			    	            
			    				break;
			    			}

			    			default:
			    			{
			    				pendingRequestCode	=	-1;
			    				pendingRequestIndex	=	-1;

			    				break;
			    			}
			    		}
			        }
			    };

			    DialogInterface.OnCancelListener	onCancelListener	=
			    new DialogInterface.OnCancelListener()
			    {
			    	@Override
			        public
			    	void
			    	onCancel
			    	(
			    		DialogInterface	dialog
			    	)
			        {
			            pendingRequestCode	=	-1;
			            pendingRequestIndex	=	-1;
			        }
			    };
			    
			    showConfirmDialog	(	message,
							    		clickListener,
							    		onCancelListener	);
			}
			else
			{
			    // No explanation needed, we can request the permission.

				ActivityCompat	.requestPermissions	(
				                          this,
				                          new String[]
				                         {
				                        		 Manifest.permission.WRITE_EXTERNAL_STORAGE
				                          },
				        				  requestCode
									    );
			}
		}
        else
        {
        	// Codes 1, 2 and 3 map to sound types 1, 2 and 4; unknown codes do nothing.
        	switch	(	requestCode	)
        	{
        		case	1:
        		{
        			setRingtoneOrSound	(	index,
        									1	);	//	ringtone
        			
        			break;
        		}
        		
        		case	2:
        		{
        			setRingtoneOrSound	(	index,
        									2	);	//	notification sound
        			
        			break;
        		}
        		
        		case	3:
        		{
        			setRingtoneOrSound	(	index,
        									4	);	//	alarm sound
        			
        			break;
        		}

        		default:
        		{
        			break;
        		}
        	}

			pendingRequestCode	=	-1;
			pendingRequestIndex	=	-1;
        }
	}

	private
	void
	requestWriteSettingsPermission
	(
		int	requestCode,
		int	index
	)
	{
		// First step: the dialog's OK opens the system write-settings screen for this package with
		// request code 50, and onActivityResult handles the return. Negative or cancel clears the
		// pending request.
		pendingRequestCode	=	requestCode;
		pendingRequestIndex	=	index;

		String	message	=	getString(R.string.write_settings_permission_request);
		
		DialogInterface.OnClickListener	clickListener	=	new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int to)
			{
				switch	(	to	)
				{	
					case	DialogInterface.BUTTON_POSITIVE:
					{
						Intent	intent	=	new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps052"));
						startActivityForResult(intent, 50);
						
						break;
					}

					default:
					{
						pendingRequestCode	=	-1;
						pendingRequestIndex	=	-1;
		
						break;
					}
				}
			}
		};
		
		DialogInterface.OnCancelListener	onCancelListener	=	new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode	=	-1;
				pendingRequestIndex	=	-1;
			}
		};

		showConfirmDialog	(	message,
					    		clickListener,
					    		onCancelListener	);
	}

	private	boolean	hasPhoneRadio()
    {
    	// Assumes a phone radio unless the telephony service reports PHONE_TYPE_NONE; a missing
    	// TelephonyManager also counts as having one.
    	boolean	has	=	true;
    	
		TelephonyManager	manager	=	(TelephonyManager)	getSystemService	(	TELEPHONY_SERVICE	);
				
		if	(
				null	!=	manager
			)
		{
			int	phoneType	=	manager.getPhoneType();
			
			if	(
					TelephonyManager.PHONE_TYPE_NONE	==	phoneType
				)
			{
				has	=	false;
			}
		}

    	return	has;
    }
    
	private
	void
	showConfirmDialog
	(
		String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener
	)
	{
       // The same click listener serves both buttons; it tells them apart by the button value it
       // receives.
       new android.support.v7.app.AlertDialog.Builder(this)
       		.setMessage(message)
       		.setPositiveButton(android.R.string.ok, clickListener)
       		.setNegativeButton(android.R.string.cancel, clickListener)
       		.setOnCancelListener(cancelListener)
       		.create()
       		.show();
	}

	void
	showTrackInfo
	(
		final AudioItem	item,
		final TrackInfo2	info
	)
	{
		// Fetch state is cleared immediately, while the dialog changes are posted to the handler
		// to run on the main thread after the current callback.
		currentTask	=	null;
		pendingItem	=	null;
		
        if (null != handler)
        {
            handler.post
            (
               new Runnable()
               {
            	  @Override
                  public
                  void
                  run()
                  {
          			removeDialog(DIALOG_GETTING_INFO);

       				String status;
                    String lineFeed	=	System.getProperty("line.separator");
                   
       				// With no info, or the shared empty instance, only the item title is shown and
       				// the status section stays empty. Otherwise the song title follows after a
       				// blank line, and the status lists online state, current and unique listeners,
       				// peak, maximum and bitrate, one per line. Example: status 0 and bitrate 128
       				// give the offline line first and the bitrate line last.
       				if	(
       						null	==	info	||
       						info	==	TrackInfo2.empty()
       					)
       				{
       					trackInfoTitle			=	item.title;
       					status					=	"";
       				}
       				else
       				{
       	    			if	(
       							info.getSongTitle().length()	>	0
       						)
       	    			{
       	    				trackInfoTitle	=	item.title			+
       	    							lineFeed								+
       	    							lineFeed								+
       	    							info.getSongTitle();
       	    			}
       	    			else
       	    			{
       	    				trackInfoTitle	=	item.title;
       	    			}
       	    			
   	        			status	=	getString(
       				    				(
       				    					0	!=	info.status
       				    				)	?
       					        					R.string.metadata_status_online	:
       					        					R.string.metadata_status_offline
       						  				)										+
       											lineFeed							+
       											getString
       											(
       												R.string.metadata_current_listeners,
       												Integer.valueOf(info.currentListeners),
       												Integer.valueOf(info.uniqueListeners)
       											)										+
       											lineFeed							+
       											getString
       											(
       												R.string.metadata_peak_listeners,
       												Integer.valueOf(info.peakListeners)
       											)										+
       											lineFeed							+
       											getString
       											(
       												R.string.metadata_max_listeners,
       												Integer.valueOf(info.maxListeners)
       											)										+
       											lineFeed							+
       											getString
       											(
       												R.string.metadata_bitrate,
       												Integer.valueOf(info.bitrate)
       											)										;
       				}

       				// Artist, album and year are cleared so their sections hide; the description
       				// comes from the playlist item, and scrolling restarts at the top.
       				trackInfoShoutcast		=	status;
       				trackInfoArtist			=	"";
       				trackInfoAlbum			=	"";
       				trackInfoYear			=	"";
       				trackInfoDescription	=	item.description;
       				trackInfoScrollY		=	0;
       				showingTrackInfo		=	true;

        			showDialog(DIALOG_TRACK_INFO);
        			
        			hasNewBadHtml(item.uri);
        		}
        	}
        	);
	     }
	 }

	private static String getEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	private
	boolean
	hasNewBadHtml
	(
		String newHtml
	)
	{
        // True for a non-null value that differs from lastBadHtml; null gives false. Example: with
        // lastBadHtml null, any non-null uri gives true, so the first stream fetch always runs.
        return
        (
            null	!=	newHtml	&&
            !(newHtml.equals(lastBadHtml))
        );
	}

	private
	boolean
	isCachedFileAvailable
	(
		String fileName
	)
	{
		// True only when the cache service is bound, the name is non-empty and the file at the
		// service's path exists.
		return
		(
			null	!=	audioCacheService	&&
			null	!=	fileName	&&
			fileName.length()	>	0	&&
			new File(audioCacheService.getFilePath(fileName)).exists()
		);
	}

	private
	void
	savePlaybackState()
	{
		// Stores the first fully visible row as listIndex (0 when no row is fully visible and the
		// call returns -1), plus the playlist's player state and current track. These go to the
		// activity's own preferences, not to PREFS_NAME, and commit writes them synchronously.
		// Nothing is stored when the layout manager is absent.
		if	(
				layoutManager	!=	null
			)
		{
			int index	=	layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if	(
			        index	==	-1
			    )
			{
				index	=	0;
			}
			
			SharedPreferences prefs	=	getPreferences(MODE_PRIVATE);
			
			if	(
			        null	!=	prefs
			    )
			{
				// get the private pref editor
				SharedPreferences.Editor	editor	=	prefs.edit();
				
				if	(
				        null	!=	editor
				    )
				{
					editor.putInt("listIndex", index);
					
					if	(
					        null	!=	playlist
					    )
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	private	SharedPreferences
	getPrefs()
	{
		// These named preferences hold REPEAT_MODE and PLAYLIST_MODE, shared by every instance of
		// this screen.
		SharedPreferences	result	=
		getSharedPreferences
		(
			PREFS_NAME,
			MODE_PRIVATE
		);

		return	result;
	}

	private
	void
	loadPlaylist
	(
		long maxAgeInMillis
	)
	{
		// Asks the manager to load PLAYLIST_FILENAME with maxAgeInMillis as its age limit. The
		// outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an
		// expansion.
		Intent	intent	=	new Intent
		(
			"com.E.L.I.lab.dev3939.andapps052.Audio106971.PlaylistManager.action.LOAD", null,
			this, Audio106971_PlaylistManager.class
		);
		
		intent.putExtra
		(
			"com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME
		);
		intent.putExtra
		(
			"com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeInMillis
		);
		
		startService	(	intent	);
	}

	void
	updateRefreshMenu()
	{
		// Expands the refresh action view when the item exists; otherwise progressPending records
		// the request for onCreateOptionsMenu.
		boolean	startProgress;
		
		if	(
				null	!=	refreshMenuItem
			)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			
			startProgress	=	false;
		}
		else
		{
			// no menu item yet; start once the menu is created
			startProgress	=	true;
		}
		
		progressPending	=	startProgress;
	}
	
	private
	void
	hideRefreshProgress()
	{
		// Collapses the refresh action view if there is one, and clears the pending request either
		// way.
		if	(
				null	!=	refreshMenuItem
			)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		progressPending	=	false;
	}
	
	private
	void
	expandPlaylist()
	{
		// rebuild playlist via service
		Intent intent	=	new Intent
		(
			"com.E.L.I.lab.dev3939.andapps052.Audio106971.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio106971_PlaylistManager.class
		);
		
		// The manager is seeded through setLoadedPlaylist with a playlist built from the same key,
		// modes and class name. It then gets the four track array ids, the file name and a
		// save-after flag. The outcome arrives as PLAYLIST_EXPANDED or ERROR, and either one hides
		// the progress started here.
		Playlist.PlaylistExpander	expander	=	new Playlist.PlaylistExpander(this);
		
		expander.key			= "Audio106971/playlist_520699_57219_106971";
		expander.source				=	Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode		=	getShuffleMode();
		expander.repeatMode			=	getRepeatMode();
		expander.className	=	getClass().getName();

		Audio106971_PlaylistManager.setLoadedPlaylist(expander.build());
		
		intent.putExtra
		(
			"com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio106971_track_files
		);
		
		intent.putExtra
		(
			"com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio106971_track_titles
		);
		
		intent.putExtra
		(
			"com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio106971_track_descriptions
		);
		
		intent.putExtra
		(
			"com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio106971_track_types
		);
		
		intent.putExtra
		(
			"com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME
		);
		
		intent.putExtra
		(
			"com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true
		);
		
		startService(intent);
		
		updateRefreshMenu();
	}

	private
	void
	savePlaylist()
	{
		Intent	intent	=	new Intent
		(
			"com.E.L.I.lab.dev3939.andapps052.Audio106971.PlaylistManager.action.SAVE", null,
			this, Audio106971_PlaylistManager.class
		);
		
		intent.putExtra
		(
			"com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME
		);
		
		// The playlist to save is handed over through the manager's static slot before the SAVE
		// intent starts it.
		Audio106971_PlaylistManager.setLoadedPlaylist(playlist);
		
		startService	(	intent	);
	}

	/*
	 * Sync a newly loaded playlist with the audio service's playlist,
	 * so the playing track keeps its slot.
	 */
	private
	void
	syncServicePlaylist
	(
		Playlist newPlaylist
	)
	{
		if	(
				null	!=	audioService
				&&
				null	!=	newPlaylist
			)
		{
			// If the service's playlist is neither equal to the activity's playlist nor matching
			// the new one, nothing is handed over. When it differs but matches, the new playlist
			// takes the index of the playing track: the service's current index if that still
			// points at the playing item, else the item's position in the new list, found by item
			// and then by uri. Example: service index 4 no longer points at the playing item,
			// which sits at 2 in the new list, so the new index is 2; if the item is not found,
			// the index stays unchanged.
			Playlist	servicePlaylist	=	audioService.getPlaylist();

			if	(
					null	!=	servicePlaylist
				)
			{
				Playlist.prepare();
				
				if	(
						false	==	servicePlaylist.isEqualTo(playlist)
					)
				{
					if	(
							false	==	servicePlaylist.matches(newPlaylist)
						)
					{
						return;
					}
					
					int index	=	servicePlaylist.getCurrentIndex();
					
					if	(
							-1	==	index	||
							false	==	AudioItem.areSame
														(
															servicePlaylist.getItem(index),
															audioService.getCurrentItem()
														)
						)
					{
						AudioItem	playingItem	=
						audioService.getCurrentItem();

						if	(
								null	!=	playingItem
							)
						{
							index	=	newPlaylist.indexOf(playingItem);
							
							if	(
									-1	==	index
								)
							{
								index	=	newPlaylist.indexOfUri(playingItem.uri);
							}
						}
						else
						{
							index	=	-1;
						}
					}
					
					if	(
							newPlaylist.isValidIndex(index)
						)
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The player state is copied only when the service had a playlist; without one,
				// the new playlist is handed over as it is.
				newPlaylist.playerState	=	audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition	=	0;
		}
	}

	private
	String
	describeTrack
	(
		AudioItem audioItem
	)
	{
		// Builds "title (album, artist, year)" and leaves out empty parts; with none of them, just
		// the title. Example: title "T", no album, artist "A", year "1999" gives "T (A, 1999)".
		// Streams append their uri after a space, and a missing title falls back to the uri. The
		// result is always wrapped in listening_to.
		String	result	=	"";
		
		if	(
				null	!=	audioItem	&&
				null	!=	audioItem.title	&&
				audioItem.title.length() > 0
			)
		{
			String	title	=	audioItem.title;

			String	album		=	audioItem.album;
			String	artist		=	audioItem.artist;
			String	year		=	audioItem.year;

			boolean	workingAlbum	=	(
											null	!=	album	&&
											album.length() > 0
										);
			
			boolean	workingArtist	=	(
											null	!=	artist	&&
											artist.length() > 0
										);
			
			boolean	workingYear	=	(
											null	!=	year	&&
											year.length() > 0
										);
			
			if	(
					workingAlbum	||
					workingArtist	||
					workingYear
				)
			{
				result	=	title	+
							" (";

				if	(
						workingAlbum
					)
				{
					result		+=	album;

					if	(
							workingArtist
						)
					{
						result	+=	", "	+	artist;
			        }

					if	(
							workingYear
						)
					{
						result	+=	", "	+	year;
			        }
				}
				else
				{
					if	(
							workingArtist
						)
					{
						result	+=	artist;
	
						if	(
								workingYear
							)
						{
							result	+=	", "	+	year;
				        }
					}
					else
					{
						if	(
								workingYear
							)
						{
							result	+=	year;
				        }
					}
				}
				
				result	+=	")";
			}
			else
			{
				result	=	title;
			}

			if	(
					audioItem.isStream()
				)
			{
				if	(
						result.length() > 0
					)
				{
					result	+=	" ";
				}
				
				result	+=	audioItem.uri;
			}
		}
		else if	(
					null	!=	audioItem	&&
					null	!=	audioItem.uri	&&
					audioItem.uri.length() > 0
				)
		{
			result	=	audioItem.uri;
		}
		
		result	=	getString	(	R.string.listening_to,
									result	);
		
		return	result;
	}

	void
	refreshList()
	{
		// Creates the adapter on the first call and afterwards only swaps the playlist, then
		// scrolls to the saved listIndex.
		if	(
				null	==	recyclerView
			)
		{
			return;
		}
		
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter
			(
				new PlaylistAdapter
				(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio106971
				)
			);
		}
		else
		{
			PlaylistAdapter adapter	=
			(PlaylistAdapter)	recyclerView.getAdapter();
			
			if	(
					null	!=	adapter
				)
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		SharedPreferences prefs	=	getPreferences(MODE_PRIVATE);
		
		if	(
				null	!=	prefs
			)
		{
			int	index	=	prefs.getInt("listIndex", 0);
			
			if	(
					null	!=	layoutManager
				)
			{
				layoutManager.scrollToPosition(index);
			}
		}
		
		// Same autoplay rule as the service connection: only a stopped service, or one paused on
		// another playlist, is started. Whichever of the two runs first with both a service and a
		// playlist consumes the requests.
		if	(
		        null	!=	playlist	&&
		        null	!=	audioService
	        )
		{
			if	(
			        autoPlayTrack	>=	0
		        )
			{
				boolean	samePlaylist	=
				playlist.matches(audioService.getPlaylist());
					        
				if	(
				        audioService.isStopped()
				        ||
				        (
				        	audioService.isPaused()	&&
					        false	==	samePlaylist
				        )
			        )
				{
					playTrack(autoPlayTrack);
				}
				
		        autoPlayTrack	=	-1;
			}
			else
			{
				if	(
						false	==	autoPlayOnStart
					)
				{
					return;
				}
				
				boolean	samePlaylist	=
				playlist.matches(audioService.getPlaylist());
				
		        if	(
				        audioService.isStopped()
				        ||
				        (
				        	audioService.isPaused()	&&
					        false	==	samePlaylist
				        )
			        )
				{
			        playTrack(0);
				}
			}
			
	        autoPlayOnStart	=	false;
		}
	}

	private
	void
	playTrack
	(
		int	index
	)
	{
		// The playlist's current index is set first, then the item is taken from the adapter, so
		// adapter positions must equal playlist indexes. Nothing is sent without a service or
		// without an item at that position.
		if	(
		        null	!=	playlist
			)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter	=	(PlaylistAdapter)	recyclerView.getAdapter();
		
		final AudioItem item	=
			(adapter	!=	null)	?
					(AudioItem) adapter.getItem(index)	:
					null;

		if	(
		        null	!=	item	&&
		        null	!=	audioService
	        )
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition	=	0;
			audioService.setAutoPlay(false);

			Intent	intent	=	new Intent
									(
										audioService.getPlayAction(), null, this,
										audioService.getClass()
									);
			
			intent.putExtra(	"com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", index	);

			startService	(	intent	);
			
			// titleView is dropped so the next setTrackTitle looks it up again. When unbound, the
			// play intent also serves to bind; when bound, the UI is refreshed at once.
			titleView	=	null;
			
			if	(
					false	==	serviceBound
				)
			{
				bindRequested	=	true;
				
				bindService	(	intent, audioServiceConnection,
								Context.BIND_AUTO_CREATE	);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	private
	void
	setCurrentTimeText
	(
		String text
	)
	{
		// The view is looked up on first use and cached; onStop does not clear it.
		if	(
				null	==	currentTimeView
			)
		{
			currentTimeView	=	(TextView)	findViewById	(	R.id.time_current	);
		}
		
		if	(
				null	!=	currentTimeView
			)
		{
			currentTimeView.setText(text);
		}
	}

	private
	void
	setTotalTimeText
	(
		String text
	)
	{
		if	(
				null	==	totalTimeView
			)
		{
			totalTimeView	=	(TextView)	findViewById	(	R.id.time_total	);
		}
		
		if	(
				null	!=	totalTimeView
			)
		{
			totalTimeView.setText(text);
		}
	}

	private
	void
	setTrackTitle
	(
		String text
	)
	{
		// statusText is updated even when the view cannot be found, so the text is still saved and
		// compared later.
		statusText	=	text;
		
		if	(
				null	==	titleView
			)
		{
			titleView	=	(TextView)	findViewById	(	R.id.track_title	);
		}
		
		if	(
				null	!=	titleView
			)
		{
			titleView.setText(text);
		}
	}

	private
	void
	updatePlayButtons
	(
		boolean	playing
	)
	{
		// The pause button shows only when playing is true and the service is on this playlist;
		// otherwise the play button shows. Exactly one of the two is visible when both exist.
		boolean	whatToShow	=	(
									playing	&&
									true	==	isServicePlayingPlaylist()
								)	?	true	:	false;
				
		if	(
				null	==	playButton
			)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if	(
				null	!=	playButton
			)
		{
			if	(
					whatToShow
				)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if	(
				null	==	pauseButton
			)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if	(
				null	!=	pauseButton
			)
		{
			if	(
					whatToShow
				)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private
	void
	updateShuffleIcon
	(
		Playlist.ShuffleMode mode
	)
	{
		ImageButton	imageButton		=	(ImageButton)	findViewById	(
																			R.id.indicator_shuffle
																		);

		if	(
			    	null	!=	imageButton
		    	)
		{
			int color = 0;

			// SHUFFLE takes activeTint; SEQUENTIAL and any other value show the shuffle icon with
			// inactiveTint.
			switch	(	mode	)
			{
			   	case SEQUENTIAL:
				{
					imageButton.setImageDrawable
				    (
					    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
				    );

					color	=	inactiveTint;
					
			   		break;
				}
			   	case SHUFFLE:
				{
					color	=	activeTint;
					
					break;
				}
			   	default:
				{
				    imageButton.setImageDrawable
					(
				    	getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
					);
				    
				    imageButton.setColorFilter	(	inactiveTint,
														PorterDuff	.	Mode	.
														SRC_IN			);		

			   		return;
				}
			}

			imageButton.setColorFilter	(	color,
											PorterDuff.Mode.SRC_IN	);		
		}
	}

	private
	void
	updateRepeatIcon
	(
		Playlist.RepeatMode mode
	)
	{
		ImageView	imageView		=	(ImageView)		findViewById	(
																			R.id.indicator_repeat
																		);

		if	(
				null	!=	imageView
			)
		{
			int color = 0;

			// OFF shows the repeat icon in inactiveTint. ONE_TRACK shows the repeat-one icon and
			// ALL_TRACKS the repeat icon, and both end with activeTint applied after the switch.
			switch	(	mode	)
			{
			   	case OFF:
				{
				    imageView.setImageDrawable
					(
				    	getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
					);
				    
				    imageView.setColorFilter	(	inactiveTint,
												PorterDuff	.	Mode	.
												SRC_IN			);		

			   		return;
				}
			   	case ONE_TRACK:
				{
					imageView.setImageDrawable
				    (
					    getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
				    );

					color	=	activeTint;
					
			   		break;
				}
			   	case ALL_TRACKS:
				{
					imageView.setImageDrawable
				    (
					    getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
				    );
					
					color	=	ThemeUtils.resolveColor	(	Audio106971.this,
						                            	R.attr.colorPrimary	);
					
					imageView.setColorFilter(color);
					
					color	=	activeTint;

					break;
				}
			   	default:
				{
				    imageView.setImageDrawable
					(
				    	getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
					);
				    
				    imageView.setColorFilter	(	inactiveTint,
													PorterDuff	.	Mode	.
													SRC_IN			);		
				    
			   		return;
				}
			}

			imageView.setColorFilter	(	color,
											PorterDuff.Mode.SRC_IN	);		
		}
	}

	private
	void
	refreshPlaybackUi()
	{
		// The seek bar is looked up on every call because onStop clears the field.
		seekBar	=	(SeekBar)	findViewById(R.id.seekbar);
		
		if	(
				null	!=	seekBar
			)
		{
			// Idle state when there is no service or it is on another playlist: seek bar disabled
			// at 0, play button, 0:00 times, the no_track title, no blinking, and the list
			// redrawn.
			if (audioService == null || false == isServicePlayingPlaylist())
			{
				seekBar.setEnabled(false);
			
				seekBar.setProgress(0);

				updatePlayButtons(false);
				
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				showCurrentTimeView();
				
				RecyclerView.Adapter adapter	=	recyclerView.getAdapter();
				
				if	(
						null	!=	adapter
					)
				{
					adapter.notifyDataSetChanged();
				}

				return;
			}
			
			seekBar.setEnabled(true);
			
			if	(
					audioService.hasTrack()
				)
			{
				seekBar.setMax	(	audioService.getDuration()	);
			
				// The service's now-playing text replaces the title only when no title is shown
				// yet or it reads no_track, so error messages and newer text already set are not
				// overwritten.
				if	(
			    	    null	==	titleView	||
			    	    null	==	statusText	||
			    	    statusText.equals(getString(R.string.no_track))
			    	)
			    {
					setTrackTitle(	audioService.getNowPlayingText()	);
			    }
			    
				int	timeInMsecs	=	audioService.getCurrentPosition();
	
				if	(
						-1	!=	timeInMsecs
					)
				{
					seekBar.setProgress(timeInMsecs);
					
					setCurrentTimeText(TimeFormatter.format(timeInMsecs));
				}
				else
				{
					seekBar.setProgress(0);
	
					setCurrentTimeText("0:00");
				}
				
				int	len	=	audioService.getDuration();
				
				if	(
						-1	!=	len
					)
				{
					String str	=	TimeFormatter.format(len);
					
					setTotalTimeText(str);
				}
				else
				{
					setTotalTimeText("0:00");
				}
				
				// A playing service starts the position polling, which progressRunnable then keeps
				// going.
				if	(
						true	==	audioService.isPlaying()
					   )
				{   		
					seekBar.postDelayed
					(
						progressRunnable,
						SEEK_BAR_UPDATE_DELAY
					);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}
			
			seekBar.setOnSeekBarChangeListener
			(
				new SeekBar.OnSeekBarChangeListener()
				{
					@Override
			        public
			        void
			        onStartTrackingTouch(SeekBar seekBar)
			        {
			        }
	
					@Override
			        public
			        void
			        onStopTrackingTouch(SeekBar seekBar)
			        {
			        }
	
					@Override
			        public
			        void
			        onProgressChanged
			        (
			        	SeekBar seekBar,
			        	int progress,
			        	boolean fromUser
			        )
			        {
			        	// Only user drags seek, and only when the service is on this playlist;
			        	// setProgress calls from polling report fromUser false, so they never seek
			        	// back. The label follows the drag either way.
			        	if	(
			        	        fromUser	&&
			        	        null	!=	audioService
			        	    )
			        	{
			        		if	(
			        		        true	==	isServicePlayingPlaylist()
			        		    )
			        		{
			        			audioService.seekTo	(	progress	);
			        		}
			        		
			        		setCurrentTimeText	(	TimeFormatter.format(progress)	);
			        	}
			        }
				}
			);
	
			updatePlayButtons(audioService.isPlaying());
		}
	}

	void	showCurrentTimeView()
	{
		// Stops the blink and makes the label visible; nothing happens until the label has been
		// looked up once.
		if	(
				null	!=	progressTimer	&&
				null	!=	currentTimeView
			)
		{
			progressTimer.stop();
			
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private
	boolean	isServicePlayingPlaylist()
	{
		// "Playing" here means the service holds a playlist that matches this one, whatever its
		// player state.
		return
		(
			null	!=	audioService	&&
			null	!=	playlist		&&
			playlist.matches(audioService.getPlaylist())
		);
	}

	private
	Playlist.RepeatMode
	getRepeatMode
	(	)
	{
		// Reads REPEAT_MODE and defaults to OFF's name; an unrecognised stored name makes valueOf
		// throw IllegalArgumentException. The playlist, service and OFF fallbacks apply only when
		// no preferences object is returned.
		Playlist.RepeatMode	aRepeatMode	=	null;
		
		SharedPreferences prefs	=
		getPrefs();

		if	(
				null	!=	prefs
			)
		{
			String str	=	prefs
				.getString	(	"REPEAT_MODE",
								Playlist.RepeatMode.OFF	.	name()	);

			aRepeatMode	=	Playlist.RepeatMode.valueOf(str);
		}
		
		if	(
				aRepeatMode	==	null
			)
		{
			if	(
					playlist	!=	null
				)
			{
				aRepeatMode	=	playlist.repeatMode;
			}
			else
			{
				if	(
						audioService	!=	null
					)
				{
					aRepeatMode	=	audioService.getRepeatMode();
				}
				else
				{
					aRepeatMode	=	Playlist.RepeatMode.OFF;
				}
			}
		}
		
		return	aRepeatMode;
	}

	private
	Playlist.ShuffleMode
	getShuffleMode
	(	)
	{
		// Same scheme as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the
		// default.
		Playlist.ShuffleMode	aShuffleMode	=	null;

		SharedPreferences prefs	=
		getPrefs();

		if	(
				null	!=	prefs
			)
		{
			String str	=	prefs
				.getString
				(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL	.	name()
				);

			aShuffleMode	=	Playlist.ShuffleMode.valueOf(str);
		}
		
		if	(
				aShuffleMode	==	null
			)
		{
			if	(
					playlist	!=	null
				)
			{
				aShuffleMode	=	playlist.shuffleMode;
			}
			else
			{
				if	(
						audioService	!=	null
					)
				{
					aShuffleMode	=	audioService.getShuffleMode();
				}
				else
				{
					aShuffleMode	=	Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return	aShuffleMode;
	}

	private
	void
	setRepeatMode
	(
		Playlist.RepeatMode	repeatMode,
		String toastMessage
	)
	{
		// Applies the mode to the service and the playlist, updates the icon, stores the mode, and
		// shows the toast when the message is non-empty; menu callers pass null for no toast.
		if	(
				audioService	!=	null
			)
		{
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null)
		{
			playlist.repeatMode	=	repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences	prefs	=	getPrefs();

		if	(
				null	!=	prefs
			)
		{
			// get the private pref editor
			SharedPreferences.Editor	editor	=	prefs.edit();
			
			if	(
					null	!=	editor
				)
			{
				String str	=	repeatMode	.	name();
				
				editor.putString("REPEAT_MODE", str);
				
				editor.commit();
			}
		}
		
		if	(
		        null	!=	toastMessage	&&
		        toastMessage.length()	>	0
		    )
		{
		    showToast	(	toastMessage	);
		}
	}

	private
	void
	setShuffleMode
	(
		Playlist.ShuffleMode	mode,
		String toastMessage
	)
	{
		// The local playlist is reshuffled whenever SHUFFLE is chosen. The service's playlist is
		// shuffled separately only if it does not already have the same order as this one, so a
		// service sharing the reshuffled order is not shuffled a second time.
		if	(
				playlist	!=	null
			)
		{
			playlist.shuffleMode	=	mode;

			if	(
					mode	==	Playlist.ShuffleMode.SHUFFLE
				)
			{
				playlist.shuffle();
			}
		}

		Playlist	aPlaylist	=	(
										audioService	!=	null
									)	?
											audioService.getPlaylist()	:	null;

		if	(
				aPlaylist	!=	null
			)
		{
			aPlaylist.shuffleMode	=	mode;

			if	(
					mode	==	Playlist.ShuffleMode.SHUFFLE	&&
					(
						(
							playlist		==	null	||
							aPlaylist.hasSameOrder(playlist)	==	false
						)
					)
				)
			{
				aPlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences	prefs	=	getPrefs();

		if	(
				null	!=	prefs
			)
		{
			// get the private pref editor
			SharedPreferences.Editor	editor	=	prefs.edit();

			if	(
					null	!=	editor
				)
			{
				String str	=	mode	.	name();

				editor.putString("PLAYLIST_MODE", str);

				editor.commit();
			}
		}

		if	(
				null	!=	toastMessage	&&
				toastMessage.length()	>	0
			)
		{
		    showToast	(	toastMessage	);
		}
	}

	private
	void
	showToast
	(
		String toastText
	)
	{
		if	(
				null	!=	toastText	&&
				toastText.length() > 0
			)
		{
			if	(
					null	==	toast
				)
			{
				// one toast is reused so messages replace each other
				toast	=	Toast.makeText
				(	
					this,
					"",
			   		Toast.LENGTH_SHORT
				);
			}

			if	(
					null	!=	toast
				)
			{
				toast.setText	(	toastText	);
				
				toast.show();
			}
       	}
	}

	private
	void
	setRingtoneOrSound
	(
		int	index,
		int	type
	)
	{
		// Needs mounted external storage, a playlist and a valid index. Live streams are refused,
		// and so are ringtones (type 1) on a device without a phone radio. Otherwise
		// SetRingtoneService gets the item, the playlist folder and the type, and reports back
		// through the broadcasts ringtoneReceiver listens for.
		String	state	=	Environment.getExternalStorageState();
		if	(
				true	==
				(
					Environment.MEDIA_MOUNTED.equals(state)
				)
			)
		{
			if	(
					null	!=	playlist
				)
			{
				AudioItem	item	=	null;
	
				if	(
						playlist.isValidIndex(index)
					)
				{
					item	=	playlist.getItem(index);
				}
	
				if	(
						null	!=	item
					)
				{
					//	live streams can't be used as a sound
					if	(
							item.type.isLiveStream()
						)
					{
						Toast.makeText
						(
							this,
							getString
							(
								R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)
							),
							Toast.LENGTH_LONG
						)
						.show();
					}
					else
					{
						boolean	sayNo	=	false;
						
						if	(
								false		==	hasPhoneRadio()	&&
								type	==	1	//	ringtone
							)
						{
							sayNo	=	true;
						}
						
						if	(
								false	==	sayNo
							)
						{
							Intent	intent	=	new Intent
						    (
						    	this,
						    	SetRingtoneService.class
						    );
						    
							intent.putExtra
							(
								"com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_ITEM",
								item
							);
							
							intent.putExtra
							(
								"com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder
							);
							
							intent.putExtra
							(
								"com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_TYPE",
								type
							);
				            
							startService(intent);
						}
						else
						{
							Toast.makeText
							(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG
							)
							.show();
						}
					}
				}
				else
				{
				    Toast.makeText
				    (
				        this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG
					)
					.show();
				}
			}
			else
			{
			    Toast.makeText
			    (
			        this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG
				)
				.show();
			}
		}
		else
		{
		    Toast.makeText
		    (
		        this,
				getString
				(
					R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)
				),
				Toast.LENGTH_LONG
			)
			.show();
		}
	}

	private
	String
	getRingtoneTypeName
	(
		int type
	)
	{
		// Only types 1, 2 and 4 have names and any other value throws, which is why the alarm
		// request 3 is converted to 4 beforehand.
		int strId;

		switch (type)
		{
			case 1:
			{
				strId	=	R.string.ringtone;
				
				break;
			}

			case 2:
			{
				strId	=	R.string.notification_sound;
				
				break;
			}

			case 4:
			{
				strId	=	R.string.alarm_sound;
				
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return	getString(strId);
	}

	/**
	 * Receives cache broadcasts and ignores each one.
	 */
	public
	class
	AudioCacheServiceReceiver
		extends	BroadcastReceiver
	{
		@Override
		public
		void
		onReceive
		(
			Context	context,
			Intent	intent
		)
		{
		}
	}

	public
	class
	AudioServiceReceiver
		extends	BroadcastReceiver
	{
		@Override
		public
		void
		onReceive
		(
			Context	context,
			Intent	intent
		)
		{
			// Broadcasts are ignored unless the service is on this playlist, so events for other
			// playlists never touch this screen.
			String action	=
			intent	.	getAction();

			if	(
					false	==	isServicePlayingPlaylist()
				)
			{
				return;
			}

			if	(
					"com.E.L.I.lab.dev3939.andapps052.broadcast.STATE_CHANGED".equals(action)
				)
			{
				String state	=	intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.STATE");

				intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
				
				// The state extra holds a PlayerState name; valueOf throws for an unknown name and
				// for a missing extra.
				AudioService.PlayerState aState	=	AudioService.PlayerState.valueOf(state);
							
				switch	(	aState	)
				{
					// Preparing shows the new title, the pause button and a reset position.
					case	Preparing:
					{
						if	(
								audioService	!=	null
							)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						
						updatePlayButtons(true);
						showCurrentTimeView();
						if	(
								null	!=	seekBar
							)
						{
							seekBar.setProgress(0);
						}
				
						setCurrentTimeText("0:00");
						break;
					}
					
					// Stopped resets the position and shows play; the title is blanked unless it
					// already reads no_track.
					case	Stopped:
					{
						if	(
								null	==	seekBar
							)
						{
							seekBar	=	(SeekBar)	findViewById(R.id.seekbar);
						}
						if	(
								null	!=	seekBar
							)
						{
							seekBar.setProgress(0);
						}
						
						setCurrentTimeText("0:00");
						updatePlayButtons(false);
						showCurrentTimeView();

						if	(
								statusText	!=	null	&&
								statusText.equals(getString(R.string.no_track)) == false
							)
						{
							setTrackTitle("");
						}
						
						break;
					}
					
					// Playing refreshes everything, which also restarts the polling.
					case	Playing:
					{
						refreshPlaybackUi();
						updatePlayButtons(true);
						showCurrentTimeView();
						
						break;
					}
					
					// Paused shows play and starts the blinking time.
					case	Paused:
					{
						updatePlayButtons(false);

						if	(
								null	!=	progressTimer
							)
						{
							progressTimer.start();
						}
						
						break;
					}
					
					default:
					{
						break;
					}
				}
				
				// The list is redrawn after every state change so the row indicators follow the
				// player.
				RecyclerView.Adapter adapter	=	recyclerView.getAdapter();
				
				if	(
						null	!=	adapter
					)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if	(
					 "com.E.L.I.lab.dev3939.andapps052.broadcast.POSITION_CHANGED".equals(action)
				)
			{
				if	(
						null	!=	seekBar
					)
				{
					int	progress	=	intent.getIntExtra	(	"com.E.L.I.lab.dev3939.andapps052.extra.SEEK_POSITION",
															0	);
					
					seekBar.setProgress(progress);

					String	posTime	=	TimeFormatter.format(progress);

					setCurrentTimeText(posTime);
				}
			}
			else if	(
					 "com.E.L.I.lab.dev3939.andapps052.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
				)
			{
				// An empty text shows no_track. While the service is stopped and the title reads
				// something other than no_track, new text is blanked instead.
				String	text	=	intent.getStringExtra	(	"com.E.L.I.lab.dev3939.andapps052.extra.NOW_PLAYING_TEXT"	);
				
				if	(
						null	==	text	||
						text.length() == 0
					)
				{
					text	=	getString(R.string.no_track);
				}
				else
				{
					if	(
							audioService	!=	null	&&
							audioService.getState()
							==
							AudioService.PlayerState.Stopped		&&
							statusText	!=	null	&&
							statusText.equals(getString(R.string.no_track)) == false
						)
					{
						text	=	"";
					}
				}
				
				setTrackTitle(text);
			}
			else if	(
					 "com.E.L.I.lab.dev3939.andapps052.broadcast.TRACK_CHANGED".equals(action)
				)
			{
			}
			else if	(
					 "com.E.L.I.lab.dev3939.andapps052.broadcast.ERROR".equals(action)
				)
			{
				// Error messages from the service replace the title.
				String	message	=	intent.getStringExtra	(	"com.E.L.I.lab.dev3939.andapps052.extra.ERROR_MESSAGE" ) ;
				
				if	(
						null	!=	message
					)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public
	class
	PlaylistManagerReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action	=	intent	.	getAction();
			
			if	(
					"com.E.L.I.lab.dev3939.andapps052.Audio106971.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)
				)
			{
				// samePlaylist is computed before the swap: it is true when the service exists and
				// holds either no playlist or one matching the old local playlist. In that case
				// the loaded playlist is also handed to the service.
				boolean	samePlaylist	=	audioService != null	&&
						(
							audioService.getPlaylist() == null	||
							audioService.getPlaylist().matches(
									playlist
											  )
						);
				Playlist.RepeatMode	repeatMode	=	getRepeatMode();
				Playlist.ShuffleMode	shuffleMode	=	getShuffleMode();

				Playlist	aPlaylist	=
				Audio106971_PlaylistManager.getLoadedPlaylist();

				if	(
						null	!=	aPlaylist
					)
				{
					// The loaded playlist takes the stored modes, is synced with the service,
					// shown and saved again. The UI is then refreshed, and blinking resumes if the
					// service is paused on it.
					playlist	=	aPlaylist;

					playlist.repeatMode	=	repeatMode;
					playlist.shuffleMode	=	shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					savePlaylist();

					if	(
							true	==	samePlaylist
						)
					{
						audioService.setPlaylist	(	playlist	);
						audioService.startPosition	=	0;
					}
					
					refreshPlaybackUi();
	
					if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
					{
						if	(
								null	!=	progressTimer
							)
						{
							progressTimer.start();
						}
					}
				}
			}
			else if	(
					"com.E.L.I.lab.dev3939.andapps052.Audio106971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)
					)
			{
				// No stored playlist could be loaded, so it is rebuilt from the resources.
				expandPlaylist();
			}
			else if	(
					"com.E.L.I.lab.dev3939.andapps052.Audio106971.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)
					)
			{
				// Same swap as for a loaded playlist but without saving, since the expansion was
				// asked to save afterwards; refresh progress is hidden even when no playlist came
				// back.
				boolean	samePlaylist	=	audioService != null	&&
						(
							audioService.getPlaylist() == null	||
							audioService.getPlaylist().matches(
									playlist
											  )
						);
				Playlist.RepeatMode	repeatMode	=	getRepeatMode();
				Playlist.ShuffleMode	shuffleMode	=	getShuffleMode();
				
				Playlist	aPlaylist	=
				Audio106971_PlaylistManager.getLoadedPlaylist();
				
				if	(
						null	!=	aPlaylist
					)
				{
					playlist	=	aPlaylist;

					playlist.repeatMode	=	repeatMode;
					playlist.shuffleMode	=	shuffleMode;

					syncServicePlaylist(playlist);
					
					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if	(
							true	==	samePlaylist
						)
					{
						audioService.setPlaylist	(	playlist	);
						audioService.startPosition	=	0;
					}
				}
				hideRefreshProgress();
			}
			else if	(
						"com.E.L.I.lab.dev3939.andapps052.Audio106971.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					)
			{
			}
			else if	(
						"com.E.L.I.lab.dev3939.andapps052.Audio106971.PlaylistManager.broadcast.ERROR".equals(action)
					)
			{
				String	sCode	=	intent.getStringExtra	(	"com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS"	);
				
				if	(
				        sCode	!=	null
				    )
				{
					// The status extra holds a PlaylistStatus name; only ERROR_EXPANDING needs
					// action, which is hiding the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(sCode);	
					
					switch (status)
					{
						case	ERROR_EXPANDING:
						{
							hideRefreshProgress();
							
							break;
						}
						
						case	ERROR_LOADING:
						case	ERROR_SAVING:
						{
							break;
						}
						
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	public
	class	SetRingtoneReceiver	extends	BroadcastReceiver
	{
		@Override
		public
		void
		onReceive
		(
			Context	context,
			Intent	intent
		)
		{
			String action	=
			intent	.	getAction();
			
			if	(
					false	==	"com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_SET".equals(action)
				)
			{
				"com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reconciles the cache records of the playlist's items with the files on disk and with
	 * playback, off the main thread. It returns whether anything changed so onPostExecute redraws
	 * the list. Each loop checks isCancelled, so cancellation from onStop ends it early.
	 */
	final
	class
	CacheSyncTask
	extends	AsyncTask<Void, Void, Boolean>
	{
		/**
		 * The activity whose playlist and services are read; it must be set before the task runs.
		 */
		Audio106971	owner;
		
		@Override
		protected
		void
		onCancelled()
		{
		}

		@Override
		protected
		Boolean
		doInBackground	(	Void[]	params	)
		{
			boolean	anyChanges	=	false;
			
			if	(
					owner.playlist	!=	null	&&
					owner.audioCacheService	!=	null
				)
			{
		    	// Network conditions are read once per run and apply to every item.
		    	boolean
				connected		=	NetworkUtils.isCacheEnabled(),
				downloadAllowed	=	NetworkUtils.isDownloadAllowed();

				if	(
						owner.audioService	!=	null
					)
				{
					// playingItem is the service's current item only when this playlist is the
					// service's; otherwise AudioItem.empty() is used.
					boolean isThisPlaylistCurrent	=
						owner.playlist	.	matches(owner.audioService.getPlaylist())	;

					AudioItem	playingItem		=
						(
							isThisPlaylistCurrent
						)	?	owner.audioService.getCurrentItem()	:	AudioItem.empty();

					int	count	=	owner.playlist.size();

					for	(int i	=	0;
						 (
						 	i	<	count
						 )		&&
						 (
						 	false	==	isCancelled()
						 )
						 ;
						 i	++
						)
					{
						AudioItem		item	=	owner.playlist.getItem(i);
						
						if	(
								null	!=	item
							)
						{
							String		uri		=	item.uri;
							boolean		match	=	item.matches(playingItem);
		
			    			if	(
			    					owner.audioCacheService.hasItem(uri)
			    				)
			    			{
			    				CacheItem	cacheItem	=
			    				owner.audioCacheService.getCacheItem(uri);
		
					        	// A cached item whose file is unusable, because caching is off or
					        	// the file is gone, loses its cached flag. A DOWNLOADED item is
					        	// flagged as cached when its file is usable, otherwise reset to
					        	// NONE.
					        	if	(
					        			cacheItem.cached
			    					)
								{
					        		//	drop the download if its file can't be used
					        		if	(
					        				false	==
			    							(
			    							    connected	&&
			    							    owner.isCachedFileAvailable(cacheItem.fileName)
			    							)
			    						)
					            	{
				    	        		owner.audioCacheService.setItemFlag	(
				    				    							uri,
				    				    							false
				    				    						);
					            		
				    	        		anyChanges	=	true;
					            	}
					        	}
					        	else if	(
					        	            	cacheItem.state	==
					        		            CacheItem.CacheState.DOWNLOADED
						            		)
					        	{
				            		if	(
				            				connected	&&
				            				owner.isCachedFileAvailable(cacheItem.fileName)
				            			) 
		        					{
			    	        			owner.audioCacheService.setItemFlag	(	uri,	true	);
		        					}
			    	            	else
			    	            	{
			    	        			owner.audioCacheService.setItemState	(	uri,	CacheItem.CacheState.NONE	);
			    	            	}
				            		
				            		anyChanges	=	true;
					        	}
					        	
					        	CacheItem.CacheState	state	=	cacheItem.state;
					        	
					        	// A QUEUED item starts downloading when downloads are allowed and
					        	// it is downloadable and not live. An item marked PLAYING or
					        	// STREAMING that is not the current track becomes STOPPED.
					        	if	(
					        			downloadAllowed	&&
					        			state	==	CacheItem.CacheState.QUEUED
						            )
						        {
				    				if	(
				    						item.isDownloadable()	&&
				    						false	==	item.type.isLiveStream() 
						        		)
				    				{
				        				//	go ahead and queue download
				        				owner.audioCacheService.download	(	item.uri	);
				    				}
						        }
					        	else if	(
					        				(
				            					state	==
				            						CacheItem.CacheState.PLAYING	||
				            					state	==
				            						CacheItem.CacheState.STREAMING
				            				)
				            				&&
				            				(
				            					false	==	isThisPlaylistCurrent	||
				            					false	==	match
				            				)
				            			)
					        	{
				        			//	mark it as stopped
				        			owner.audioCacheService.setItemState	(	uri,	CacheItem.CacheState.STOPPED	);

				        			anyChanges	=	true;
					        	}
							}
					    	
			    			//	if we're playing this playlist
			    			if	(
			    					isThisPlaylistCurrent	&&
			    					match
			    				)
			    			{
			    				// The current track's record follows the service: STREAMING or
			    				// PLAYING while playing, PAUSED when paused; in any other state
			    				// the item is skipped.
			    				CacheItem.CacheState	newState;
			    				
			    				//	if we're playing
			    				if	(
			    				        owner.audioService.isPlaying()
			    				    )
			    				{
			    					//	is it a stream?
			    					if	(
			    					        owner.audioService.isStreaming()
			    					    )
			    					{
					    	            newState	=	CacheItem.CacheState.STREAMING;
			    					}
			    					else
			    					{
				            			newState	=	CacheItem.CacheState.PLAYING;
			    					}
			    				}
			    				else
			    				{
			    					if	(
			    							false	==	owner.audioService.isPaused()
			    						)
			    					{
			    						continue;
			    					}
			    					
			    	        		newState	=	CacheItem.CacheState.PAUSED;
			    		    	}
			    				
			    				owner.audioCacheService.setItemState	(	uri,	newState	);

			    				anyChanges	=	true;
			    			}
						}
		            }
				}
				else
				{
					// Without a service only the file checks run. Items whose files are fine, and
					// items that are neither cached nor DOWNLOADED, are skipped without counting
					// as a change.
					int	count	=	owner.playlist.size();

					for	(int i	=	0;
						 (
						 	i	<	count
						 )		&&
						 (
						 	false	==	isCancelled()
						 )
						 ;
						 i	++
						)
					{
						AudioItem		item	=	owner.playlist.getItem(i);
						
						if	(
								null	!=	item
							)
						{
							String		uri		=	item.uri;
							
			    			if	(
			    					owner.audioCacheService.hasItem(uri)
			    				)
			    			{
			    				CacheItem	cacheItem	=
			    				owner.audioCacheService.getCacheItem(uri);
			    				
			    				if	(
			    						cacheItem.cached
			    					)
			    				{
			    					if	(
			    							connected	&&
			    							owner.isCachedFileAvailable(cacheItem.fileName)
			    						)
			    					{
			    						continue;
			    					}
			    					
			    					owner.audioCacheService.setItemFlag	(	uri,	false	);
			    				}
			    				else
			    				{
			    					if	(
			    							cacheItem.state	!=	CacheItem.CacheState.DOWNLOADED
			    						)
			    					{
			    						continue;
			    					}
			    					
			    					if	(
			    							connected	&&
			    							owner.isCachedFileAvailable(cacheItem.fileName)
			    						)
			    					{
			    						owner.audioCacheService.setItemFlag	(	uri,	true	);
			    					}
			    					else
			    					{
			    						owner.audioCacheService.setItemState	(	uri,	CacheItem.CacheState.NONE	);
			    					}
			    				}
			    				
			    				anyChanges	=	true;
			    			}
						}
					}
				}
			}
			else if	(
						owner.playlist	!=	null
					)
			{
				AudioCacheService	audioCacheService	=	owner.audioCacheService;
			}
	        
	    	return	anyChanges;
	    }

		@Override
        protected
        void
        onPostExecute	(	Boolean	value	)
        {
        	// Redraws only when the task finished uncancelled with changes and the list still
        	// exists.
        	if	(
        	    	false	==	isCancelled()	&&
        	    	value	&&
        	    	null	!=	owner.recyclerView
        	    )
        	{
    			RecyclerView.Adapter	adapter	=
    				owner.recyclerView.getAdapter();
    			
    			if	(
    			        null	!=	adapter
    			    )
    			{
    				adapter.notifyDataSetChanged();
    			}
        	}
        }
   }
}
