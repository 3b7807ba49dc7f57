/*
 * Shows an audio playlist in a RecyclerView with play, pause, seek, previous, next, shuffle and
 * repeat controls. It drives a bound AudioService by sending it start-service intents and reads
 * the service's state directly. The playlist is either built at once from resource arrays or
 * loaded, expanded and saved by the Audio106972_PlaylistManager service, whose results come back
 * as local broadcasts that PlaylistManagerReceiver merges with the list the player already holds.
 * onCreate sets up views and starts loading, onStart binds the player and registers the receivers,
 * and onStop saves, unbinds and unregisters, so the playback UI is live only between onStart and
 * onStop. Context menu actions set a track as ringtone, notification or alarm sound after a
 * settings and storage permission flow, share text, manage cached downloads, or fetch track
 * metadata into a dialog.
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every control button, and as the item click and context menu
 * listener passed to each PlaylistAdapter it creates.
 */
public class Audio106972 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * True when the track arrays can be expanded by the playlist manager. It decides whether
	 * onStop saves the list and whether onRestart reloads or re-expands it, and it survives
	 * recreation through the saved state.
	 */
	private boolean playlistExpandable;

	/**
	 * Set in onCreate only for a fresh start that did not come from a notification. It is cleared
	 * once refreshPlaylistAdapter or the service connection acts on it, so the first track
	 * auto-starts at most once per creation.
	 */
	private boolean autoPlay;

	// display rotation when the activity was created
	private int rotation = -1;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false on every onPause, so
	 * it reports only a configuration change in progress.
	 */
	private boolean retainedInstance;

	/**
	 * One file name shared by the load, save and expand requests, so all three act on the same
	 * stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio106972_playlist.json";
	/**
	 * Launch intent extra naming the track index to play; a missing extra gives INVALID_POSITION.
	 */
	private static final String AUTO_PLAY_TRACK_EXTRA = "AutoPlayTrack";
	/**
	 * When this extra is true the activity was opened from a notification, and no autoplay is
	 * done.
	 */
	private static final String STARTED_FROM_NOTIFICATION_EXTRA = "fromNotification";

	/**
	 * -1 means not yet looked up. onCreate fills it from AppUtils, and the share fallbacks use it
	 * to name the app.
	 */
	int appNameResId = -1;
	private int toolbarColor;
	/**
	 * Starting tint values; applyToolbarColors replaces both before the controls are tinted.
	 */
	private int colorActive = -536870913;
	private int colorInactive = -536870913;

	// view models
	protected RecyclerView recyclerView;
	/**
	 * Kept so the scroll position can be saved with findFirstCompletelyVisibleItemPosition and
	 * restored with scrollToPosition.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Created in onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState;
	 * null until that dialog is first created.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog. It is captured in onSaveInstanceState and applied by a
	 * posted scrollTo after the description is laid out.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Multiline online status, listener counts and bitrate, built by showTrackInfo from real fetch
	 * results. It is empty otherwise, which hides its section in the dialog.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	// Support for getting track info
	AudioItem pendingItem;
	/**
	 * currentTask is the running metadata fetch and pendingItem the track it is for. Both are
	 * cleared when showTrackInfo runs or the progress dialog is cancelled, and pendingItem is also
	 * saved across recreation.
	 */
	TrackInfoTask currentTask;
	/**
	 * Volatile because it may be written from a fetch thread and read on the UI thread. isNewHtml
	 * compares a stream URI with it, so a stream recorded here is not fetched again.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog is meant to be open. Its OK button or a cancel clears it, and it
	 * is saved so a recreated activity knows to repopulate the dialog.
	 */
	boolean showingTrackInfo;

	/**
	 * The toolbar refresh item, or null when the menu has not been built or refresh is not
	 * offered.
	 */
	private MenuItem refreshItem;
	/**
	 * Whether the refresh action is put into the menu; set when the playlist is expandable.
	 */
	private boolean refreshAvailable;
	/**
	 * Records that the spinner was requested while refreshItem was still null, so
	 * onCreateOptionsMenu starts it once the item exists. It is also kept in the saved state.
	 */
	private boolean refreshSpinning;

	// Player controls state
	private Playlist playlist;
	/**
	 * These views are looked up lazily with findViewById and cached. onStop nulls seekBar and
	 * titleView so they are found again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Local Broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver field is non-null exactly while it is registered with localBroadcasts: onStart
	 * creates and registers it, and onStop unregisters it and sets it to null.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// Pending permission request and the list position it is for
	private int pendingPermissionType = -1;
	/**
	 * -1 means no request is pending. The type is 1, 2 or 3 for ringtone, notification or alarm
	 * and doubles as the permission request code; the id is the playlist position to act on after
	 * the grant.
	 */
	private int pendingPermissionId = -1;

	// Track index to play once the playlist and the service are ready
	private int autoPlayTrack = ListView.INVALID_POSITION;	
	
	/**
	 * Obtained in onCreate; every receiver registration and removal goes through this instance.
	 */
	private LocalBroadcastManager localBroadcasts;
	/**
	 * Null until cacheConnection connects. Several cache actions fall back to starting
	 * AudioCacheService with an intent while it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private PlaylistLoader pendingCacheRef;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * playerBound is true from onServiceConnected until onStop unbinds or the service disconnects.
	 * playerBinding is set when bindService is called, so onStart does not bind a second time
	 * while a connection is still pending.
	 */
	private boolean playerBound;
	private boolean playerBinding;
	
	/**
	 * Taken from the binder in onServiceConnected and nulled in onDestroy; most actions do nothing
	 * while it is null.
	 */
	private AudioService audioService;
	/**
	 * A single Toast reused by showToast, so each call updates the text of the same toast.
	 */
	private Toast toast;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The last text passed to setTitle. Several places compare it with the no_track string to tell
	 * a real title from the placeholder, and it is saved across recreation.
	 */
	private String statusText;

	/**
	 * All feature switches start false. The context menu adds an entry, and onContextItemSelected
	 * acts on it, only when its switch is true.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean showShareAction = false;

	// so we can blink the position display to indicate the player is paused
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it run on the main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each run toggles the current-time view between visible and invisible, which produces the
	 * paused blink. It is started on a Paused state and stopped through stopBlink.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private static boolean defaultEnabled = true;
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	/**
	 * Keys in the activity's own getPreferences file. That file is separate from the named file
	 * returned by getPrefs, which holds the shuffle and repeat modes.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String PLAYLIST_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";

	public Audio106972()
	{
		super();
	}

	/**
	 * Builds the share and display text: the title, then any artist, album and year in
	 * parentheses, with the stream URI appended for streams. With no title it falls back to the
	 * URI. Whatever is built, even an empty string for a null item, is passed through the
	 * listening_to format.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String msg = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				// Then append artist/album/year info if present
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean paren = false;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Each part is preceded by ", " only when an earlier part exists. Example: title
				// "Song", no artist, album "B" and year "2001" give "Song (B, 2001)"; title "Song"
				// with only artist "A" gives "Song (A)".
				if (hasArtist || hasAlbum || hasYear)
				{
						title += " (";
						paren = true;

						if (hasArtist)
						{
							// we have a track name and an artist
							title += artist;
						}

						if (hasAlbum)
						{
							// we have album
							if (hasArtist)
							{
								title += ", ";
							}

							title += album;
						}

						if (hasYear)
						{
							// we have year
							if (hasArtist || hasAlbum)
							{
								title += ", ";
							}

							title += year;
						}
				}

				if (paren)
				{
					title += ")";
				}

				// For a stream with title "Radio", artist "A" and uri "u", the text becomes "Radio
				// (A) u".
				msg = item.isStream() ? title + " " + item.uri : title;
			}
			else
			{
				// no valid title so show the file path if we have one
				String path = item.uri;
				if (path != null && path.length() > 0)
				{
					msg = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, msg);
	}

	// Setting a sound needs write access to external storage.
	private void checkStoragePermission(final int actionType, final int position)
	{
		// Stores the request first so the grant callback or the rationale dialog can resume it.
		// Without the permission it either shows a rationale dialog, whose OK requests the
		// permission, or requests it directly. Both requests use the action type as the request
		// code, so onRequestPermissionsResult can map 1, 2 or 3 back to a sound type. With the
		// permission already held it acts at once and clears the pending state.
		pendingPermissionType = actionType;
		pendingPermissionId = position;

		// Checking if permission is not granted
		if (ContextCompat.checkSelfPermission(Audio106972.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// After an earlier denial the rationale dialog is shown first. Cancel or dismissing it
			// clears the pending request, so nothing resumes later.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio106972.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio106972.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionId = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionId = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
			{
				// Asking request Permissions
				ActivityCompat.requestPermissions(Audio106972.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, actionType);
			}
		}
		else
		{
			// Types outside 1 to 3 do nothing, and the pending state is cleared either way.
			switch (actionType)
			{
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingPermissionType = -1;
			pendingPermissionId = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved list if it is no older than
	 * maxAgeMilliSecs. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 * Callers pass either 0 or one day, 24 * 60 * 60 * 1000 = 86,400,000 ms.
	 */
	private void startPlaylistLoad(long maxAgeMilliSecs)
	{
		// Start the playlist loader to load the file
		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio106972.PlaylistManager.action.LOAD", null, this, Audio106972_PlaylistManager.class);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Shows gathered info in dialog 2. It clears the running task and pending item at once, then
	 * posts the UI work to the main-thread handler, so it can be called from a background
	 * listener. onPrepareDialog also calls it with TrackInfo2.empty() when no fetch is made or the
	 * asset cannot be opened.
	 */
	void showTrackInfo(AudioItem item, TrackInfo2 info)
	{
		currentTask = null;
		pendingItem = null;
		if (handler != null)
		{
			final AudioItem i = item;
			final TrackInfo2 trackInfo = info;

			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Closes the progress dialog before opening the info dialog. onPrepareDialog
					// fills that dialog from the trackInfo fields set here.
					removeDialog(3);

					String status = "";
					String metadata = "";
					String separator = System.getProperty("line.separator");

					// Show the details
					if (trackInfo != null && trackInfo != TrackInfo2.empty())
					{
						// The value is compared by reference with what TrackInfo2.empty() returns,
						// so only real results reach this branch. With item title "Station" and
						// song title "Live Set", the title becomes "Station", two line separators,
						// then "Live Set"; an empty song title leaves just the item title.
						trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ? i.title + separator + separator + trackInfo.getSongTitle() : i.title;

						// A nonzero status counts as online.
						int strId = (trackInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
						status = getString(strId);

						strId = R.string.metadata_current_listeners;
						status += separator + getString(strId, trackInfo.currentListeners, trackInfo.uniqueListeners);

						strId = R.string.metadata_peak_listeners;
						status += separator + getString(strId, trackInfo.peakListeners);

						strId = R.string.metadata_max_listeners;
						status += separator + getString(strId, trackInfo.maxListeners);

						strId = R.string.metadata_bitrate;
						status += separator + getString(strId, trackInfo.bitrate);
					}
					else
					{
						trackInfoTitle = i.title;
					}

					// Artist, album and year are always set empty here, so onPrepareDialog hides
					// those three sections.
					trackInfoShoutcast = status;
					trackInfoArtist = metadata;

					// Tags
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = i.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showingTrackInfo must be set before showDialog, because onPrepareDialog
					// fills the views only while it is true.
					showDialog(2);

					isNewHtml(i.uri);
				}
			});
		}
	}

	/**
	 * Tints the shuffle button with the active color in SHUFFLE mode. Any other mode resets its
	 * drawable and tints it inactive. It returns quietly when the controls layout has no such
	 * view.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		// Update the shuffle indicator
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		// may be null if the media controls are not shown
		if (indicator != null)
		{
			int tint;

			switch (shuffleMode)
			{
				case SHUFFLE:
				{
					tint = colorActive;
					break;
				}

				case SEQUENTIAL:
				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = colorInactive;
					break;
				}
			}

			indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local list, then to the service's list, then updates the button. The
	 * mode name is stored under PLAYLIST_MODE with a synchronous commit. A toast is shown only
	 * when text is given, so the options menu path, which passes null, is silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		if (audioService != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				serviceList.shuffleMode = shuffleMode;
				if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				{
					// The service list is shuffled only when there is no local list or its order
					// differs from the freshly shuffled local one, so a list that already has that
					// order is not shuffled a second time.
					if ((playlist == null ? true : !serviceList.hasSameOrder(playlist)))
					{
						serviceList.shuffle();
					}
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null)
			{
				prefsEdit.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEdit.commit();
			}
		}

		if (toastString != null && toastString.length() > 0)
		{
			showToast(toastString);
		}
	}

	/**
	 * Picks the drawable and tint for each mode: repeat-one for ONE_TRACK, the plain repeat
	 * drawable for ALL_TRACKS and OFF, and the active tint unless the mode is OFF. The final
	 * setColorFilter call decides the tint shown.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		// Update the repeat indicator
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		// may be null if the media controls are not shown
		if (indicator != null)
		{
			int tint;

			switch (repeatMode)
			{
				case ONE_TRACK:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tint = colorActive;
					break;
				}

				case ALL_TRACKS:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					tint = colorActive;
					break;
				}

				case OFF:
				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = colorInactive;
					break;
				}
			}

			indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the service first so playback follows at once, then the local list, then the indicator.
	 * The mode name is stored under REPEAT_MODE, which getRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null)
			{
				prefsEdit.putString("REPEAT_MODE", repeatMode.name());
				prefsEdit.commit();
			}
		}

		if (toastString != null && toastString.length() > 0)
		{
			showToast(toastString);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument. The
	 * cancel listener covers back-press and outside-touch dismissal, which do not reach the click
	 * listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayControls(boolean playing)
	{
		// A playing service counts only when it holds this activity's list, so when another list
		// is playing the controls show Play. Exactly one of Play and Pause is visible.
		playing = playing && isPlayingCurrentPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isCachedFileAvailable(String fileName)
	{
		// Needs a bound cache service and a nonempty name, then checks the disk path the service
		// gives. CacheSyncTask calls this from its background thread.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	private boolean isNewHtml(String html)
	{
		// A null lastBadHtml makes every non-null URI new; a null URI is never new.
		return html != null && !html.equals(lastBadHtml);
	}

	// WRITE_SETTINGS permission is required to set the ringtone.
	private void requestSettingsPermission(final int actionType, final int position)
	{
		// Records the request, then asks the user to open the system write-settings screen for
		// this package with request code 50; onActivityResult continues from there. Cancel or
		// dismissal clears the pending request.
		pendingPermissionType = actionType;
		pendingPermissionId = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps052"));
						startActivityForResult(intent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingPermissionType = -1;
						pendingPermissionId = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingPermissionId = -1;
			}
		});
	}

	/**
	 * Ignores null or empty text. The Toast is created once and reused, with its text updated
	 * before each show.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyToolbarColors(int color)
	{
		// -1 means no explicit color: the active color then comes from the primary color of the
		// toolbar theme, and if the theme attribute is unset colorActive keeps its previous value.
		// An accent passed from onToolbarSwatchReady is used as given.
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				int textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				colorActive = textColor;
			}
		}
		else
		{
			colorActive = color;
		}

		// The inactive color defaults to the active one and is replaced by the theme's secondary
		// color when a toolbar theme exists. Buttons, title and time text take the active color;
		// the shuffle and repeat indicators take the inactive one.
		colorInactive = colorActive;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			colorInactive = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), colorActive);
		}

		// configure controls

		// use the active color for the tint for the ImageButton
		ImageView imageBtn = (ImageView)findViewById(R.id.play);
		if (imageBtn != null)
		{
			imageBtn.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
		}

		imageBtn = (ImageView)findViewById(R.id.pause);
		if (imageBtn != null)
		{
			imageBtn.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null)
		{
			text.setTextColor(colorActive);
		}

		text = (TextView)findViewById(R.id.time_current);
		if (text != null)
		{
			text.setTextColor(colorActive);
		}

		// use the active color for the tint for the ImageButton
		imageBtn = (ImageView)findViewById(R.id.prev);
		if (imageBtn != null)
		{
			imageBtn.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
		}

		imageBtn = (ImageView)findViewById(R.id.next);
		if (imageBtn != null)
		{
			imageBtn.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
		}

		// use the inactive color for the tint for the indicators
		imageBtn = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageBtn != null)
		{
			imageBtn.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
		}

		imageBtn = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageBtn != null)
		{
			imageBtn.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView)findViewById(R.id.time_total);
		if (text != null)
		{
			text.setTextColor(colorActive);
		}
	}

	/**
	 * Checks, in order: external storage mounted, playlist present, valid position, not a live
	 * stream, and for ringtones a phone radio. Each failure shows a toast, naming the sound type
	 * where the message takes one. On success SetRingtoneService does the work, and its result
	 * comes back as a broadcast to SetRingtoneReceiver.
	 */
	private void setAsSound(int pos, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			AudioItem item = null;
			if (playlist != null)
			{
				item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// Can't download and set a ringtone from a live stream
						String errorMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					}
					else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						// Ringtones need a phone radio
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneIntent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the view up once and keeps it; nothing happens when the layout lacks it.
	 */
	private void setTotalTime(String posString)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(posString);
		}
	}

	/**
	 * Makes pos the local list's current index, hands the list to the service and sends a play
	 * intent carrying the index. The adapter item only confirms that the position exists. Nothing
	 * is sent while the service is unbound.
	 */
	private void playTrackAt(int pos)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(pos);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(pos) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", pos);
				startService(intent);
				// Clearing titleView makes refreshPlaybackState treat the title as unset and
				// replace it with the service's now-playing text.
				titleView = null;
				// When not yet bound, the same intent is used to bind, and onServiceConnected
				// refreshes the controls; otherwise the controls are refreshed right away.
				if (!playerBound)
				{
					playerBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlaybackState();
				}
			}
		}
	}

	/**
	 * Cached title view. It is nulled after a track is started and in onStop, so it is looked up
	 * again.
	 */
	private TextView titleView;

	private void setCurrentTime(String posString)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(posString);
		}
	}

	private static String getEventName()
	{
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other type, so callers must pass only those three.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		int strId = R.string.ringtone;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				strId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				strId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				strId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(strId);
	}

	/**
	 * statusText is updated even when the view is missing, so later comparisons and the saved
	 * state still see the latest title.
	 */
	private void setTitle(String title)
	{
		statusText = title;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager service. A playlist built
	 * with the current shuffle and repeat modes is placed in the manager with setLoadedPlaylist
	 * before the EXPAND request is sent. SAVE_AFTER_EXPANDING is passed as true. The reply is a
	 * PLAYLIST_EXPANDED or ERROR broadcast, and the refresh spinner is started here.
	 */
	private void expandPlaylist()
	{
		// start the expander service
		Intent expansionIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio106972.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio106972_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.key = "Audio106972/playlist_520699_57219_106972";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();

		Playlist playlist = expander.build();
		Audio106972_PlaylistManager.setLoadedPlaylist(playlist);

		expansionIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILES_RES_ID", R.array.Audio106972_track_files);
		expansionIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio106972_track_titles);
		expansionIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio106972_track_descriptions);
		expansionIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio106972_track_types);
		expansionIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expansionIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expansionIntent);

		// show the refresh progress while expanding
		updateRefreshIcon();
	}

	/**
	 * Installs or updates the adapter for the current playlist, restores the saved scroll
	 * position, and then may consume an autoplay request. It returns early when called before
	 * onCreate has created the RecyclerView.
	 */
	void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
		{
			// not initialized yet
			return;
		}

		// The first call creates the adapter with this activity as click and context menu
		// listener; later calls only swap in the new playlist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio106972));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// restore the scroll position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// The index comes from savePlaylistState; with nothing saved, the list scrolls to position
		// 0.
		if (prefs != null)
		{
			int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// With either the playlist or the service missing, nothing is consumed, so
		// onServiceConnected can still start playback later.
		if (playlist != null && audioService != null)
		{
			boolean playNewList = false;
			if (autoPlayTrack >= 0)
			{
				// play the requested track if the player is stopped, or paused on another list
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// Plays only when the player is stopped, or paused on a different list. Example:
				// launched with AutoPlayTrack 3 while the service is paused on this same list,
				// samePlaylist is true and isStopped is false, so track 3 is not started, yet the
				// request is still dropped below.
				playNewList = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
				if (playNewList)
				{
					playTrackAt(autoPlayTrack);
				}

				// A specific track request is used once, whether or not it played.
				autoPlayTrack = ListView.INVALID_POSITION;
			}
			else if (autoPlay)
			{
				// play the first track if the player is stopped, or paused on another list
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				playNewList = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
				if (playNewList)
				{
					playTrackAt(0);
				}
			}
			else
			{
				// With no request at all, autoPlay stays as it is.
				return;
			}

			// Reached after either request was handled, so automatic play of the first track
			// cannot happen again in this instance.
			autoPlay = false;
		}
	}

	/**
	 * Named preference file holding the shuffle and repeat modes; distinct from the getPreferences
	 * file used for scroll and player state.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.E.L.I.lab.dev3939.andapps052.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// get the repeat mode from the preferences
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// valueOf either returns a constant or throws IllegalArgumentException for an unknown
			// stored name, so the fallbacks below run only when getPrefs returns null. With
			// nothing stored, the default OFF is used.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else
			{
				if (audioService != null)
				{
					repeatMode = audioService.getRepeatMode();
				}
				else
				{
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, but for the PLAYLIST_MODE key and with SEQUENTIAL as the
	 * default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		// get the shuffle mode from the preferences
		Playlist.ShuffleMode playerMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			playerMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (playerMode == null)
		{
			if (playlist != null)
			{
				playerMode = playlist.shuffleMode;
			}
			else
			{
				if (audioService != null)
				{
					playerMode = audioService.getShuffleMode();
				}
				else
				{
					playerMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return playerMode;
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible. With a playlist it
	 * also stores the player state name and current index. Nothing is stored before the layout
	 * manager exists. It is called from onPause and before a refresh.
	 */
	private void savePlaylistState()
	{
		int index = 0;
		if (layoutManager != null)
		{
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == ListView.INVALID_POSITION)
			{
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt(LIST_INDEX_KEY, index);
					if (playlist != null)
					{
						prefsEditor.putString(PLAYLIST_STATE_KEY, playlist.playerState.name());
						prefsEditor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// Compares with matches rather than identity, so a reloaded copy of the same list still
		// counts as current.
		boolean result = (audioService != null && playlist != null);
		if (result)
		{
			// See if the player's playlist is the same as ours
			result = playlist.matches(audioService.getPlaylist());
		}

		return result;
	}

	private boolean canWriteSettings()
	{
		// Settings.System.canWrite exists only from API level 23; earlier versions are treated as
		// allowed.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	private boolean hasCellularRadio()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as having a radio; only PHONE_TYPE_NONE rules one
		// out.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view. When the menu is not built yet, refreshSpinning is
	 * left true and onCreateOptionsMenu calls this again once refreshItem exists.
	 */
	void updateRefreshIcon()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}

		refreshSpinning = (refreshItem == null);
	}

	/**
	 * Collapses the action view and clears the pending flag, so a later menu rebuild does not
	 * restart the spinner.
	 */
	private void stopRefreshSpin()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		refreshSpinning = false;
	}

	/**
	 * Polls the service once a second while it plays, moving the seek bar and the current-time
	 * text. It reposts itself only while isPlaying is true, and it stops once seekBar or the
	 * service is gone. onStop nulls seekBar, which ends the loop at its next run.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int newPosition = audioService.getCurrentPosition();

					// INVALID_POSITION means the service reports no position; the time text then
					// shows 0:00.
					if (newPosition != ListView.INVALID_POSITION)
					{
						seekBar.setProgress(newPosition);
						setCurrentTime(TimeFormatter.format(newPosition));
					}
					else
					{
						seekBar.setProgress(newPosition);
						setCurrentTime("0:00");
					}

					// call ourselves again a bit later if we are still playing
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Brings every control in line with the service. It is called from onStart, on service
	 * connection, after a track is started, on a Playing state and after a playlist load.
	 */
	private void refreshPlaybackState()
	{
		// Looked up on every call because onStop clears it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// With the service playing our list, the bar is enabled and scaled to the track
			// duration; otherwise every control is reset to the no-track state.
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					int total = audioService.getDuration();
					seekBar.setMax(total);
					// The service's text replaces the title only when no title is shown yet or it
					// is the no_track placeholder, so an error message or a title cleared
					// elsewhere is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTitle(audioService.getNowPlayingText());
					}

					int newPosition = audioService.getCurrentPosition();
					String posString = "0:00";

					if (newPosition != ListView.INVALID_POSITION)
					{
						seekBar.setProgress(newPosition);
						posString = TimeFormatter.format(newPosition);
					}
					else
					{
						seekBar.setProgress(0);
					}

					setCurrentTime(posString);

					posString = "0:00";
					total = audioService.getDuration();
					// An INVALID_POSITION duration leaves the total time at 0:00.
					if (total != ListView.INVALID_POSITION)
					{
						posString = TimeFormatter.format(total);
					}

					setTotalTime(posString);

					if (audioService.isPlaying())
					{
						// Starts the once-a-second progress loop, which keeps itself going while
						// playback lasts.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags act here. The service seeks only if it still holds our
						// list, while the time text follows the thumb in every case.
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingCurrentPlaylist())
								{
									audioService.seekTo(progress);
								}

								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayControls(audioService.isPlaying());
			}
			else
			{
				// The list is also redrawn so its rows reflect the stopped state.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayControls(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio106972.PlaylistManager.action.SAVE", null, this, Audio106972_PlaylistManager.class);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The list is handed to the manager with setLoadedPlaylist before the SAVE request starts.
		// The reply is a PLAYLIST_SAVED or ERROR broadcast.
		Audio106972_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	void stopBlink()
	{
		// Stopping the timer alone could leave the time hidden mid-blink, so the view is forced
		// visible. Nothing happens before the view has been found.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Hands the loaded playlist to the service, keeping the service's current track
	private void mergeServicePlaylist(Playlist mergedList)
	{
		// Works only with a bound service and a non-null list. When the service list isEqualTo the
		// shown list, the index search is skipped and only the state copy and the hand-over run.
		if (audioService != null && mergedList != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				// Playlist.prepare() runs before the comparisons below.
				Playlist.prepare();

				// check if this is different from the list we are showing
				if (!serviceList.isEqualTo(playlist))
				{
					// When the service holds another list entirely, it keeps that list and the
					// loaded one is not handed over.
					if (!serviceList.matches(mergedList))
					{
						return;
					}

					// Set the index of the current list to point to the correct item
					int serviceIndex = serviceList.getCurrentIndex();

					// see if the current item matches the saved item
					if (serviceIndex == ListView.INVALID_POSITION || !AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem()))
					{
						// they don't match so find the correct track
						AudioItem lastItem = audioService.getCurrentItem();
						// When the service's index no longer points at its current item, that item
						// is looked up in the merged list, first as an item and then by URI.
						// Example: the service index is 4 but the playing item sits at index 2 of
						// the merged list, so indexOf gives 2 and the merged list's current index
						// becomes 2.
						if (lastItem != null)
						{
							// Try to find the saved item
							serviceIndex = mergedList.indexOf(lastItem);
							if (serviceIndex == ListView.INVALID_POSITION)
							{
								// Try to find the current file
								serviceIndex = mergedList.indexOfUri(lastItem.uri);
							}
						}
						else
						{
							// No current item leaves the index invalid, so the merged list keeps
							// its own current index.
							serviceIndex = ListView.INVALID_POSITION;
						}
					}

					if (mergedList.isValidIndex(serviceIndex))
					{
						mergedList.setCurrentIndex(serviceIndex);
					}
				}

				// Copying the service state keeps the list's player state in step with the player.
				mergedList.playerState = audioService.getState();
			}

			// Also reached when the service had no list; the merged list is then handed over
			// without a state copy. startPosition is reset to 0 each time a list is handed over.
			audioService.setPlaylist(mergedList);
			audioService.startPosition = 0;
		}
	}

	// ------------------------------------------------------------------------
	// Start of overrides
	// ------------------------------------------------------------------------

	@Override
	public void onItemClick(int index)
	{
		// Negative positions are ignored; any other index starts that track.
		if (index < 0)
		{
			return; // just in case the adapter prevents this
		}

		playTrackAt(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Adds one entry per enabled action. Each entry has the row position as its item id and a
	 * group id naming the action: 6 info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
	 * share. onContextItemSelected switches on that group and uses the id as the playlist index.
	 * The ringtone entry also needs a phone radio, and the info entry appears only when the item
	 * exists.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasCellularRadio())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio106972_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestSettingsPermission. Its result
	 * code is not used; canWriteSettings is checked instead. On success the stored request
	 * continues with the storage check; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1 && pendingPermissionId != -1)
				{
					// resume the operation
					checkStoragePermission(pendingPermissionType, pendingPermissionId);
				}
			}
			else
			{
				// canceled
				pendingPermissionType = -1;
				pendingPermissionId = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches the control buttons. Play hands the local list to the service and plays its
	 * current index, or index 0 with no list. Pause and stop go to the service only. Previous and
	 * next go to the service when it holds our list; otherwise they just move the local current
	 * index and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back
	 * to OFF.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int viewId = v.getId();
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// PLAYER_TYPE 0 goes with this request, with the bind in onStart and with the
					// download-then-play intent.
					int pos = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", pos);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// isPlayingCurrentPlaylist also guarantees that audioService is non-null here.
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				// Each tap advances one step, and the toast names the mode just chosen.
				switch (mode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	// Playlist context menu items
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Item ids carry playlist positions, so -1 cannot be one and is passed to the superclass.
		// Every group handled below returns true, even when nothing was done.
		int selectedItem = item.getItemId();
		if (selectedItem == ListView.INVALID_POSITION)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		switch (groupId)
		{
			// track info
			case 6:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(selectedItem);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();

						// pendingItem must be set before showDialog, because onPrepareDialog for
						// dialog 3 starts the fetch for that item.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;

			// ringtone
			case 1:
				if (ringtoneEnabled)
				{
					// On API level 23 and later, system settings access comes first. The storage
					// check runs once it is granted, either at once here or from onActivityResult.
					if (canWriteSettings())
					{
						checkStoragePermission(1, selectedItem);
					}
					else
					{
						requestSettingsPermission(1, selectedItem);
					}
				}
				break;

			// notification sound
			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermission(2, selectedItem);
					}
					else
					{
						requestSettingsPermission(2, selectedItem);
					}
				}
				break;

			// alarm sound
			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermission(3, selectedItem);
					}
					else
					{
						requestSettingsPermission(3, selectedItem);
					}
				}
				break;

			// share
			case 4:
				if (shareEnabled)
				{
					// Share text comes from getNowPlayingText. An empty result is replaced by the
					// app name in the listening_to format.
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem track = playlist.getItem(selectedItem);
						if (track != null)
						{
							String shareStr = getNowPlayingText(track);
							if (shareStr.length() == 0)
							{
								String msg = AppUtils.getAppName(this, appNameResId);
								shareStr = getString(R.string.listening_to, msg);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareStr);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;

			// play track
			case 14:
			case 15:
				playTrackAt(selectedItem);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			// pause
			case 16:
				// Pause, stop and reset act only when the row is the current track of the list the
				// service holds; otherwise nothing is sent.
				if (audioService != null)
				{
					boolean handled = false;
					if (playlist != null)
					{
						boolean isCurrent = playlist.matches(audioService.getPlaylist());
						handled = isCurrent && playlist.isCurrentIndex(selectedItem);
					}

					if (handled)
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// stop
			case 17:
				if (audioService != null)
				{
					boolean handled = false;
					if (playlist != null)
					{
						boolean isCurrent = playlist.matches(audioService.getPlaylist());
						handled = isCurrent && playlist.isCurrentIndex(selectedItem);
					}

					if (handled)
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// reset the playback position
			case 18:
				// Resetting the current track seeks the player to 0 and zeroes its cached
				// progress. For any other track only the cached progress is zeroed, which needs a
				// bound cache service.
				if (audioService != null)
				{
					boolean handled = false;
					if (playlist != null)
					{
						boolean isCurrent = playlist.matches(audioService.getPlaylist());
						handled = isCurrent && playlist.isCurrentIndex(selectedItem);
						if (handled)
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								String cacheEntry = playlist.getUri(selectedItem);
								cacheService.updateProgress(cacheEntry, 0);
							}
						}
						else
						{
							if (cacheService != null)
							{
								String cacheEntry = playlist.getUri(selectedItem);
								cacheService.updateProgress(cacheEntry, 0);
								handled = true;
							}
						}

						// The list redraws, and true is returned here, only when something changed
						// and the adapter exists; other paths fall through to the shared return
						// true.
						if (handled)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
				}
				break;

			// download to the cache
			case 12:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(selectedItem);
					if (track != null)
					{
						// Live streams and non-downloadable tracks are skipped. A bound cache
						// service downloads directly; otherwise the same request goes to
						// AudioCacheService as an intent with AUTOPLAY false.
						if (track.isDownloadable() && !track.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(track.uri);
							}
							else
							{
								Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", track.uri);
								intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", false);
								startService(intent);
							}

							return true;
						}
					}
				}
				break;

			// download and play when done
			case 11:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(selectedItem);
					if (track != null)
					{
						if (track.isDownloadable() && !track.type.isLiveStream())
						{
							// Builds a play intent for the selected track and wraps it in a
							// PendingIntent for the cache to run when the download completes. Each
							// PendingIntent gets a fresh IdGenerator request code, so requests for
							// different tracks stay distinct rather than replacing each other.
							int notificationId = IdGenerator.next();

							Playlist selectedPlaylist = playlist;

							String title = track.title;
							Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", selectedItem);
							playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
							if (selectedPlaylist != null)
							{
								playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_ID", selectedPlaylist.id);
							}

							playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_MANAGER_PREFIX", Audio106972_PlaylistManager.getPreferencesName());
							if (title != null && !(title.isEmpty()))
							{
								playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TITLE", title);
							}

							// The play intent also carries a PendingIntent that loads this
							// activity's playlist file.
							Intent loadIntent = Audio106972_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
							playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

							PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
							if (pendingIntent != null)
							{
								// With a bound cache the request is queued directly; otherwise the
								// intent fallback sets AUTOPLAY true and carries the same
								// PendingIntent.
								if (cacheService != null)
								{
									cacheService.enqueueDownload(track.uri, false, true, pendingIntent);
								}
								else
								{
									Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", track.uri);
									// autoplay on download complete
									intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", true);
									intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY_INTENT", pendingIntent);

									startService(intent);
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;

			// delete from the cache
			case 19:
				// Delete works with or without a bound cache service; cancel below needs one.
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(selectedItem);
					if (track != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCache(track.uri);
						}
						else
						{
							Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", track.uri);
							startService(intent);
						}

						return true;
					}
				}
				break;

			// cancel the download
			case 13:
				if (playlist != null && cacheService != null)
				{
					AudioItem track = playlist.getItem(selectedItem);
					if (track != null)
					{
						cacheService.cancelDownload(track.uri);
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Order matters: the controls stub is inflated before any button lookup, and the
		// RecyclerView and layout manager exist before the first refreshPlaylistAdapter call.
		super.onCreate(savedInstanceState);

		localBroadcasts = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio106972_activity_title);
		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// INVALID_POSITION is -1, the value of View.NO_ID, so the inflated root keeps the id
			// from its own layout.
			stub.setInflatedId(ListView.INVALID_POSITION);
			View view = stub.inflate();
			if (view == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		// Set up our button listeners
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		// The layout must provide this view; later code uses recyclerView without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
		{
			appNameResId = AppUtils.getAppNameResId(this);
		}

		// examine the saved instance state if we are restarting
		boolean startPlaying = false;
		// Restores track-info and refresh state after a recreation. A pending track-info item
		// means a fetch was in progress, which also makes the playlist load below use a maximum
		// age of 0.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			startPlaying = (pendingItem != null);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTitle(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// store the autoplay track
		Intent intent = getIntent();
		boolean startedFromNotification = false;
		if (intent != null)
		{
			// get the index of the track to autoplay
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_EXTRA, ListView.INVALID_POSITION);

			startedFromNotification = intent.getBooleanExtra(STARTED_FROM_NOTIFICATION_EXTRA, false);
		}

		// Autoplay is only for a fresh start: a recreation or a launch from a notification leaves
		// the player as it is.
		autoPlay = (savedInstanceState == null && !startedFromNotification);

		// A load that is already running is not started again.
		boolean needToLoad = !Audio106972_PlaylistManager.isLoading(this);
		if (needToLoad)
		{
			// see if we have a playlist that we can expand
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio106972_track_types, R.array.Audio106972_track_files);
			if (playlistExpandable)
			{
				refreshAvailable = true;
				// A maximum age of 0 is used when the info dialog or a pending fetch is being
				// restored; otherwise a saved list up to one day old is accepted.
				startPlaylistLoad((showingTrackInfo || startPlaying) ? 0L : (24 * 60 * 60 * 1000));
			}
			else
			{
				// Lists that cannot be expanded are built synchronously from the resource arrays
				// and shown at once, with no round trip to the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio106972/playlist_520699_57219_106972";

				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio106972_track_files, R.array.Audio106972_track_titles, R.array.Audio106972_track_descriptions, R.array.Audio106972_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = getClass().getName();

				playlist = resourceExpander.build();

				refreshPlaylistAdapter();
			}
		}
		else
		{
			// While a load is running, only a fresh start works out whether refresh is offered;
			// after a recreation the restored flags stand. The spinner is resumed if an expansion
			// is under way.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio106972_track_types, R.array.Audio106972_track_files);
				refreshAvailable = playlistExpandable && savedInstanceState == null;
			}

			if (Audio106972_PlaylistManager.isExpanding(this))
			{
				updateRefreshIcon();
			}
		}

		// Volume adjust should control music, not ringtone.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdLayout);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 makes applyToolbarColors take its colors from the toolbar theme until
		// onToolbarSwatchReady supplies an accent.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 shows track info, and dialog 3 is the progress dialog shown while it is
		// fetched. Both are managed dialogs: created once here and refilled by onPrepareDialog on
		// each showDialog.
		Dialog dialog = null;
		switch (id)
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});

				dialog = builder.create();
				break;
			}

			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface di)
					{
						// Cancelling during a fetch stops the task and removes the dialog, so the
						// next showDialog(3) creates it anew. With no task running, only the
						// dialog closes.
						if (currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});

				dialog = progressDialog;
				break;
			}

			default:
				return super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is shown as an action only when showShareAction is set; otherwise it is removed
		// from the menu.
		if (showShareAction)
		{
			MenuItem actionShare = menu.findItem(R.id.share);
			if (actionShare != null)
			{
				actionShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (actionShare != null)
				{
					actionShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					actionShare.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// get the refresh item
		if (refreshAvailable)
		{
			// Once the item exists, a spin requested earlier through refreshSpinning is started.
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
			{
				updateRefreshIcon();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdLayout);
	}

	@Override
	protected void onDestroy()
	{
		// cancel any running background tasks
		if (currentTask != null)
		{
			// The fetch is cancelled and the service reference dropped; unbinding is done in
			// onStop.
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Returns true for items handled here and passes the rest to the superclass. The shuffle items
	 * leave handled false, so they are passed on as well. Repeat items count as handled only when
	 * a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					handled = true;
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					handled = true;
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					handled = true;
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				}
				break;
			}

			case R.id.share:
			{
				handled = true;
				String msg = "";
				// When the service holds a track, the text is its now-playing text unless that is
				// the no_track placeholder, followed by the URI when the current item is a stream.
				// Otherwise the local current item is described. An empty result falls back to the
				// app name.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0)
					{
						if (!title.equals(getString(R.string.no_track)))
						{
							msg = getString(R.string.listening_to, title);
						}
					}

					// append the link of the current track if it should be shared
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isStream())
					{
						if (msg.length() > 0)
						{
							msg += " ";
						}

						msg += audioItem.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != ListView.INVALID_POSITION)
					{
						msg = getNowPlayingText(playlist.getCurrentItem());
					}
				}

				if (msg.length() == 0)
				{
					String appTitle = AppUtils.getAppName(this, appNameResId);
					msg = getString(R.string.listening_to, appTitle);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(shareIntent);
				break;
			}

			case R.id.refresh:
			{
				handled = true;
				// The scroll position is saved first, so refreshPlaylistAdapter can restore it
				// when the expanded list arrives.
				savePlaylistState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case R.id.goto_current_track:
			{
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.stop:
			{
				handled = true;
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
		}

		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onPause()
	{
		// Saving on every pause keeps the stored scroll position current for
		// refreshPlaylistAdapter.
		super.onPause();

		// update the preferences for this list
		savePlaylistState();

		// reset the retained instance, we will set this again in
		// onRetainCustomNonConfigurationInstance if necessary
		retainedInstance = false;

	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// For dialog 2, the title is filled, then five sections: artist, album, year, stream
		// status and description. Each section shows its heading, divider and text only when its
		// value is nonempty, and hides all three otherwise. Nothing is filled unless
		// showingTrackInfo is true.
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
			{
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null)
					{
						// An empty or missing title shows the track_has_no_title text.
						tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					// Hide or show the divider and artist heading views
					View artistHead = trackInfoView.findViewById(R.id.artist_heading);
					View artistDiv = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHead != null)
						{
							artistHead.setVisibility(View.VISIBLE);
						}

						if (artistDiv != null)
						{
							artistDiv.setVisibility(View.VISIBLE);
						}

						if (artistView != null)
						{
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHead != null)
						{
							artistHead.setVisibility(View.GONE);
						}

						if (artistDiv != null)
						{
							artistDiv.setVisibility(View.GONE);
						}

						if (artistView != null)
						{
							artistView.setVisibility(View.GONE);
						}
					}

					// Hide or show the divider and album heading views
					View albumHead = trackInfoView.findViewById(R.id.album_heading);
					View albumDiv = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHead != null)
						{
							albumHead.setVisibility(View.VISIBLE);
						}

						if (albumDiv != null)
						{
							albumDiv.setVisibility(View.VISIBLE);
						}

						if (albumView != null)
						{
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHead != null)
						{
							albumHead.setVisibility(View.GONE);
						}

						if (albumDiv != null)
						{
							albumDiv.setVisibility(View.GONE);
						}

						if (albumView != null)
						{
							albumView.setVisibility(View.GONE);
						}
					}

					// Hide or show the divider and year heading views
					View yearHead = trackInfoView.findViewById(R.id.year_heading);
					View yearDiv = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHead != null)
						{
							yearHead.setVisibility(View.VISIBLE);
						}

						if (yearDiv != null)
						{
							yearDiv.setVisibility(View.VISIBLE);
						}

						if (yearView != null)
						{
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHead != null)
						{
							yearHead.setVisibility(View.GONE);
						}

						if (yearDiv != null)
						{
							yearDiv.setVisibility(View.GONE);
						}

						if (yearView != null)
						{
							yearView.setVisibility(View.GONE);
						}
					}

					// Hide or show the divider and shoutcast heading views
					View scHead = trackInfoView.findViewById(R.id.shoutcast_heading);
					View scDiv = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView scView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (scHead != null)
						{
							scHead.setVisibility(View.VISIBLE);
						}

						if (scDiv != null)
						{
							scDiv.setVisibility(View.VISIBLE);
						}

						if (scView != null)
						{
							scView.setText(trackInfoShoutcast);
							scView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (scHead != null)
						{
							scHead.setVisibility(View.GONE);
						}

						if (scDiv != null)
						{
							scDiv.setVisibility(View.GONE);
						}

						if (scView != null)
						{
							scView.setVisibility(View.GONE);
						}
					}

					// Hide or show the divider and description heading views
					View desHead = trackInfoView.findViewById(R.id.description_heading);
					View desDiv = trackInfoView.findViewById(R.id.description_line);
					TextView desText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (desHead != null)
						{
							desHead.setVisibility(View.VISIBLE);
						}

						if (desDiv != null)
						{
							desDiv.setVisibility(View.VISIBLE);
						}

						if (desText != null)
						{
							desText.setText(trackInfoDescription);
							desText.setVisibility(View.VISIBLE);

							// Scroll to the correct position
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the newly set text has
								// been laid out.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (desHead != null)
						{
							desHead.setVisibility(View.GONE);
						}

						if (desDiv != null)
						{
							desDiv.setVisibility(View.GONE);
						}

						if (desText != null)
						{
							desText.setVisibility(View.GONE);
						}
					}
				}

				break;
			}

			case 3:
			{
				// Dialog 3 starts the fetch for pendingItem. Live streams use MetadataFetchTask
				// unless their URI is in lastBadHtml, assets are read through an asset file
				// descriptor, and any other track uses UrlMetadataTask. Each listener is given
				// this activity and the item.
				AudioItem item = pendingItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// fetch the stream info unless this stream already failed
						if (isNewHtml(item.uri))
						{
							pendingItem = item;
							MetadataFetchTask.DownloadListener responder = new Audio106972DownloadListener(this, item);

							MetadataFetchTask task = new MetadataFetchTask(responder);
							currentTask = task;
							task.execute(new String[] { item.uri });
						}
						else
						{
							// A stream recorded in lastBadHtml gets the dialog with empty info
							// instead of a second fetch.
							showTrackInfo(item, TrackInfo2.empty());
						}
					}
					else
					{
						// try to pull metadata
						pendingItem = item;
						// Final copy for the posted Runnable below, which still needs the item
						// after the catch block has nulled the field.
						final AudioItem pendingItem = item;
						TrackInfoListener responder = new Audio106972TrackInfoListener(this, item);

						if (item.isAsset())
						{
							// try to pull metadata from the asset file
							AssetInfoTask task = new AssetInfoTask(responder);
							currentTask = task;
							AssetFileDescriptor afd = null;
							try
							{
								String filename = pendingItem.uri;
								// Assets sit under the playlist's folder when one is set, so
								// "a.mp3" in folder "music" opens "music/a.mp3".
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder))
								{
									filename = folder + "/" + filename;
								}

								afd = getAssets().openFd(filename);
								task.execute(new AssetFileDescriptor[] { afd });
							}
							catch (IOException e)
							{
								e.printStackTrace();

								// When the asset cannot be opened, the dialog is closed and empty
								// info is shown on a later main-thread turn.
								currentTask = null;
								this.pendingItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
											showTrackInfo(pendingItem, TrackInfo2.empty());
										}
									});
								}
							}
						}
						else
						{
							// try to pull metadata from the url
							UrlMetadataTask task = new UrlMetadataTask(responder);
							currentTask = task;
							task.execute(new String[] { item.uri });
						}
					}
				}
				else
				{
					// Dismiss the dialog
					if (handler != null)
					{
						// With nothing to fetch, the progress dialog is removed on a later turn,
						// after this prepare call returns.
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// checking the shuffle mode
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				int checkedItem = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem mi = submenu.findItem(checkedItem);
				if (mi != null)
				{
					mi.setChecked(true);
				}
			}
		}

		// checking the repeat mode
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int checkedItem = R.id.repeat_mode_off;
				switch (mode)
				{
					case OFF:
						checkedItem = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						checkedItem = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						checkedItem = R.id.repeat_mode_all;
						break;
				}

				MenuItem mi = submenu.findItem(checkedItem);
				if (mi != null)
				{
					mi.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from checkStoragePermission and map to ringtone, notification and alarm
	 * sounds. A granted result applies the sound to the stored position. An empty result array
	 * means the request was cancelled.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionId, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionId, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionId, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared after every result: granted, denied or for another code.
		pendingPermissionType = -1;
		pendingPermissionId = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable lists are refreshed here. An EXPANDED status expands again, a SAVED one
		// reloads with a one-day maximum age, and any other status does nothing.
		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus state = Audio106972_PlaylistManager.getStatus(this);
			if (state == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (state == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change; onPause resets the flag.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Saved so a recreated activity restarts the fetch and shows its dialog.
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is left out and restore defaults to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Maintain the refresh state
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshAvailable);

		// Maintain whether the playlist is expandable
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Binds once per start: not while bound, nor while a bind is still pending.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!playerBound)
		{
			if (!playerBinding)
			{
				playerBinding = true;
				Intent bindIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.audio.action.START", null, this, AudioService.class);
				bindIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
				bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Receivers are created and registered only when absent, matching onStop, which
		// unregisters them and sets the fields to null.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcasts.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcasts.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.Audio106972.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106972.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106972.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106972.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcasts.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Until the service connects, this shows the no-track state.
		refreshPlaybackState();

	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The list is saved unless the manager is already saving it.
		if (playlistExpandable)
		{
			if (!Audio106972_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both binding flags are reset so the next onStart binds again.
		if (playerBound)
		{
			unbindService(playerConnection);
			playerBound = false;
			playerBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcasts.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcasts.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcasts.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing these views makes later code look them up afresh; clearing seekBar also ends
		// the progress loop.
		titleView = null;
		seekBar = null;
		stopBlink();
		stopRefreshSpin();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int accent)
	{
		// -1 means no swatch, so the control area background is left unchanged; the accent is
		// still applied.
		if (swatch != -1)
		{
			toolbarColor = swatch;

			// set the color of the control area's background
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		// make sure the button and icons colors are set
		applyToolbarColors(accent);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Updates the controls from player broadcasts. Every broadcast is ignored while the service is
	 * unbound or holds another list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ignore these messages if we aren't playing our current list
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			// The state name is mapped with valueOf, so a missing or unknown name throws.
			if ("com.E.L.I.lab.dev3939.andapps052.broadcast.STATE_CHANGED".equals(action))
			{
				// What string did we get?
				String stateString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.STATE");
				intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);

				// Map this to a state and update the controls
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateString);
				switch (playerState)
				{
					// Preparing shows the service's title and the Pause button, resets the
					// position to 0:00 and stops any blink.
					case Preparing:
					{
						// Show the service's now playing text as the title
						if (audioService != null)
						{
							String title = audioService.getNowPlayingText();
							setTitle(title);
						}

						updatePlayControls(true);
						stopBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;
					}

					// Stopped resets the position and controls, and blanks the title unless it
					// already shows the no_track text.
					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayControls(false);
						stopBlink();

						// Clear the title unless it shows "no track"
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTitle("");
						}

						break;
					}

					// Playing reloads everything from the service, which also restarts the
					// progress loop.
					case Playing:
					{
						refreshPlaybackState();
						updatePlayControls(true);
						stopBlink(); // just in case we are seeking
						break;
					}

					// Paused shows Play and blinks the current time until another state arrives.
					case Paused:
					{
						updatePlayControls(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}

						break;
					}

					default:
					{
						break;
					}
				}

				// in case the current track changed
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// The list is redrawn after every state change so its rows follow the player.
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.POSITION_CHANGED".equals(action))
			{
				// update the progress bar
				if (seekBar != null)
				{
					// A missing position extra counts as 0.
					int newPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTime(TimeFormatter.format(newPosition));
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.NOW_PLAYING_TEXT");
				// Empty text shows the placeholder. While stopped, new text is dropped when a real
				// title is already shown.
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							// don't show when stopped when there is a good title
							title = "";
						}
					}
				}

				setTitle(title);
			}
			else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.ERROR".equals(action))
			{
				// get the error message
				String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.ERROR_MESSAGE");
				// Errors replace the title; a missing message changes nothing.
				if (errorMessage != null)
				{
					setTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Applies playlist manager results. A loaded or expanded list replaces the local one, takes
	 * back the stored shuffle and repeat modes, is merged into the player and is shown. A missing
	 * saved list triggers expansion from the resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps052.Audio106972.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the local list is replaced, so it compares the player with the
				// list that was on screen. A player with no list counts as ours.
				boolean playerIsMine = audioService != null && (audioService.getPlaylist() == null ? true : audioService.getPlaylist().matches(playlist));

				// save the repeatMode and shuffle mode so we can
				// restore them after the merge
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The loaded list may carry other modes, so the stored ones are put back on it.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist mergedList = Audio106972_PlaylistManager.getLoadedPlaylist();
				if (mergedList != null)
				{
					playlist = mergedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Merging before the adapter refresh gives the list the player's current index
					// and state before the rows are drawn.
					mergeServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateRepeatIndicator(getRepeatMode());
					updateShuffleIndicator(getShuffleMode());

					// Save the merged list
					savePlaylist();

					// When the player held our list or no list, it is given the new one outright.
					if (playerIsMine)
					{
						// reset the main playlist
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// update the player controls
					refreshPlaybackState();
					// A player paused on our list starts the blink, as onServiceConnected does.
					if (audioService != null && isPlayingCurrentPlaylist())
					{
						if (audioService.getState() == AudioService.PlayerState.Paused)
						{
							// blink the position display while paused
							if (blinkTimer != null)
							{
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps052.Audio106972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// we expand now
				// start the expander service
				expandPlaylist();
			}
			else if ("com.E.L.I.lab.dev3939.andapps052.Audio106972.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as for a loaded list, but without the save, since the expand request
				// asked for SAVE_AFTER_EXPANDING. The spinner stops once the expansion has been
				// applied.
				boolean playerIsMine = audioService != null && (audioService.getPlaylist() == null ? true : audioService.getPlaylist().matches(playlist));

				// save the repeatMode and shuffle mode so we can
				// restore them after the merge
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist mergedList = Audio106972_PlaylistManager.getLoadedPlaylist();
				if (mergedList != null)
				{
					playlist = mergedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playerIsMine)
					{
						// reset the main playlist
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshSpin();
			}
			else if ("com.E.L.I.lab.dev3939.andapps052.Audio106972.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// we saved the playlist so there is nothing to do
			}
			else if ("com.E.L.I.lab.dev3939.andapps052.Audio106972.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status is mapped with valueOf; only an expansion error has an effect here,
				// stopping the spinner.
				String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus checker = PlaylistStatus.valueOf(status);
					switch (checker)
					{
						case ERROR_EXPANDING:
							stopRefreshSpin();
							break;

						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Reconciles the cache entry of every track with the files on disk and with the player state,
	 * off the main thread. owner must be set before execute, because there is no constructor and
	 * doInBackground dereferences it. It returns whether any entry changed, and onPostExecute then
	 * redraws the list unless the task was cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object>
	{
		Audio106972 owner;

		@Override
		protected final java.lang.Object doInBackground(java.lang.Object[] params)
		{
			boolean playlistChanged = false;
			if (owner.playlist != null && owner.cacheService != null)
			{
				// Read once, so the whole pass uses the same network and cache settings.
				boolean wantCacheDirectory = NetworkUtils.isCacheEnabled();
				boolean canDownload = NetworkUtils.isDownloadAllowed();
				if (owner.audioService != null)
				{
					boolean playingCurrentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
					// When the player holds another list, playingCurrentPlaylist is false, so the
					// currentItem checks below have no effect whatever matches returns.
					AudioItem currentAudioItem = playingCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					// cache the count because getting it is synchronized
					int count = owner.playlist.size();

					// Checks isCancelled for each track, so the cancel in onStop ends the pass
					// early.
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String path = item.uri;
							boolean currentItem = item.matches(currentAudioItem);

							if (owner.cacheService.hasItem(path))
							{
								CacheItem entry = owner.cacheService.getCacheItem(path);
								// A cached entry whose file is missing, or whose cache directory
								// is turned off, loses its flag so it can be downloaded again.
								if (entry.cached)
								{
									boolean haveCache = wantCacheDirectory && owner.isCachedFileAvailable(entry.fileName);
									if (!haveCache)
									{
										// clear the flag so we can try again
										owner.cacheService.setItemFlag(path, false);
										playlistChanged = true;
									}
								}
								else
								{
									// A downloaded but unflagged entry becomes cached when its
									// file exists; otherwise it goes back to NONE.
									if (entry.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean haveCache = wantCacheDirectory && owner.isCachedFileAvailable(entry.fileName);

										if (haveCache)
										{
											owner.cacheService.setItemFlag(path, true);
										}
										else
										{
											// set to none
											owner.cacheService.setItemState(path, CacheItem.CacheState.NONE);
										}

										playlistChanged = true;
									}
								}

								CacheItem.CacheState state = entry.state;
								// Queued downloads start once downloading is allowed. A PLAYING or
								// STREAMING mark becomes STOPPED on any track that is not the
								// current item of a player holding our list.
								if (canDownload && state == CacheItem.CacheState.QUEUED)
								{
									// downloads are allowed so start the queued download
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										owner.cacheService.download(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									if (!playingCurrentPlaylist || !currentItem)
									{
										owner.cacheService.setItemState(path, CacheItem.CacheState.STOPPED);
										playlistChanged = true;
									}
								}
							}

							// The current track is then marked STREAMING, PLAYING or PAUSED from
							// the player; a stopped player leaves its mark unchanged.
							if (playingCurrentPlaylist && currentItem)
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										owner.cacheService.setItemState(path, CacheItem.CacheState.STREAMING);
										playlistChanged = true;
									}
									else
									{
										owner.cacheService.setItemState(path, CacheItem.CacheState.PLAYING);
										playlistChanged = true;
									}
								}
								else if (owner.audioService.isPaused())
								{
									owner.cacheService.setItemState(path, CacheItem.CacheState.PAUSED);
									playlistChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// cache the count because getting it is synchronized
					int count = owner.playlist.size();
					// Without a player only the file checks run.
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String path = item.uri;
							if (owner.cacheService.hasItem(path))
							{
								CacheItem entry = owner.cacheService.getCacheItem(path);
								if (entry.cached)
								{
									boolean haveCache = wantCacheDirectory && owner.isCachedFileAvailable(entry.fileName);
									if (!haveCache)
									{
										// clear the flag so we can try again
										owner.cacheService.setItemFlag(path, false);
										playlistChanged = true;
									}
								}
								else
								{
									if (entry.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean haveCache = wantCacheDirectory && owner.isCachedFileAvailable(entry.fileName);

										if (haveCache)
										{
											owner.cacheService.setItemFlag(path, true);
										}
										else
										{
											// set to none
											owner.cacheService.setItemState(path, CacheItem.CacheState.NONE);
										}

										playlistChanged = true;
									}
								}
							}
						}
					}
				}
			}
			else
			{
				if (owner.playlist != null)
				{
					AudioCacheService cacheService = owner.cacheService;
				}
			}

			// Boxed so onPostExecute can unbox it.
			return new Boolean(playlistChanged);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(java.lang.Object result)
		{
			boolean playlistChanged = ((Boolean)result).booleanValue();
			if (!isCancelled())
			{
				if (playlistChanged)
				{
					if (owner.recyclerView != null)
					{
						RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * On connect, stores the service and refreshes the controls, and starts the blink if the
	 * service is paused on our list. It then either adopts the service's copy of our list or hands
	 * the service ours, and finally consumes any autoplay request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// We've bound to the service, cast the IBinder and get
			// the service instance
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			playerBound = true;

			refreshPlaybackState();

			if (audioService != null)
			{
				if (isPlayingCurrentPlaylist())
				{
					if (audioService.getState() == AudioService.PlayerState.Paused)
					{
						// blink the position display while paused
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();

				// A service holding a matching, non-empty list keeps it, and the activity and
				// adapter switch to the object it returned. A service with no list or an empty one
				// is given the local list. A non-matching list stays with the service.
				if (serviceList != null && serviceList.size() != 0)
				{
					if (playlist.matches(serviceList))
					{
						// the service has our list, so use its copy
						playlist = serviceList;

						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else
				{
					// The service has no list yet so give it ours
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// The autoplay request is consumed here, the same way as in
				// refreshPlaylistAdapter. Whichever of the two runs with both the playlist and the
				// service available starts it if the player is stopped or paused on another list.
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// Example: launched with AutoPlayTrack 2 while the service is stopped, playNewList
				// is true, so track 2 plays and both requests are cleared.
				boolean playNewList = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
				if (autoPlayTrack >= 0)
				{
					if (playNewList)
					{
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = ListView.INVALID_POSITION;
					autoPlay = false;
				}
				else
				{
					if (autoPlay)
					{
						if (playNewList)
						{
							playTrackAt(0);
						}
						autoPlay = false;
					}
				}
			}

			// ensure the shuffle and repeat mode indicators are set
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its last value.
			playerBound = false;
		}
	};

	/**
	 * On connect, stores the service and marks it bound, then calls selectCache with
	 * "audio_cache.dat" before mergeAndDeleteCache with this activity's cache file name. On
	 * disconnect, clears the bound flag and pendingCacheRef.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// We've bound to the service, cast the IBinder and get
			// the service instance
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();

			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio106972_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingCacheRef = null;
		}
	};
}
