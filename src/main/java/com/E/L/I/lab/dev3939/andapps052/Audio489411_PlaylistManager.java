/*
 * An IntentService that loads, saves and expands playlists on its worker thread and reports each
 * outcome as a local broadcast. onHandleIntent dispatches the load, save and expand actions, while
 * onStartCommand catches cancel requests on the main thread before they are queued. The static
 * currentPlaylist is shared state: a successful load or expand replaces it, and save and expand
 * read it. Every status change goes through setStatus, which mirrors the value into shared
 * preferences so the static isLoading, isSaving and isExpanding queries can read it from any
 * context.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio489411_PlaylistManager extends IntentService {

	/**
	 * ACTION_CANCEL never does work in onHandleIntent; onStartCommand acts on it as soon as it
	 * arrives.
	 */
	private static final String ACTION_LOAD_M3U = "com.E.L.I.lab.dev3939.andapps052.Audio489411.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE_M3U = "com.E.L.I.lab.dev3939.andapps052.Audio489411.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.E.L.I.lab.dev3939.andapps052.Audio489411.PlaylistManager.action.CANCEL";	
	private static final String ACTION_EXPAND_RADIO = "com.E.L.I.lab.dev3939.andapps052.Audio489411.PlaylistManager.action.EXPAND";

	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered in this process
	 * get them.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.E.L.I.lab.dev3939.andapps052.Audio489411.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.E.L.I.lab.dev3939.andapps052.Audio489411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.E.L.I.lab.dev3939.andapps052.Audio489411.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.E.L.I.lab.dev3939.andapps052.Audio489411.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_ERROR = "com.E.L.I.lab.dev3939.andapps052.Audio489411.PlaylistManager.broadcast.ERROR";

	/**
	 * EXTRA_PLAYLIST_ID and EXTRA_STATUS are package-visible so receivers can read them from the
	 * broadcasts; EXTRA_STATUS holds a PlaylistStatus name.
	 */
	static final String EXTRA_PLAYLIST_ID = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS";	
	static final String EXTRA_STATUS = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS";	
	private static final String EXTRA_FILES_RES_ID = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILES_RES_ID";	
	private static final String EXTRA_TITLES_RES_ID = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TITLES_RES_ID";	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.DESCRIPTIONS_RES_ID";	
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	

	/**
	 * The status is stored as an enum name under PREF_STATUS, and readStatus turns it back with
	 * valueOf.
	 */
	private static final String PREFS_NAME = "com.E.L.I.lab.dev3939.andapps052.Audio489411.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread and
	 * cancel the loader or expander that the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader playlistIo;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it outlives a single service instance and is reachable through getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Set only in onStartCommand, and never cleared for the rest of this instance, so every later
	 * load or expand request in the queue sees it.
	 */
	private volatile boolean cancelled;
		
	/**
	 * broadcastError reads this field for EXTRA_STATUS, so setStatus must be called before
	 * broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Matches the prefix of the action, broadcast and preference names, but not the extras, which
	 * omit the Audio489411 segment.
	 */
	public static String getPrefix() {		
		return "com.E.L.I.lab.dev3939.andapps052.Audio489411.PlaylistManager.";
	}
	
	public Audio489411_PlaylistManager() {
		super("Audio489411_PlaylistManager");
	}

	static Intent createLoadIntent(Context ctxt, String filename) {
		Intent intent = new Intent(ACTION_LOAD_M3U, null, ctxt, Audio489411_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
		// the max age is above 0; if the extra is missing, onHandleIntent uses one day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the file is
	 * recent enough; otherwise it returns null with the status set to STALE, NOT_FOUND or
	 * ERROR_LOADING, or left unchanged on cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		// A new loader is created for every request and kept in the field so that onStartCommand
		// and onDestroy can cancel it.
		playlistIo = new Playlist.PlaylistLoader();			
		
		Playlist pl = null;
		
		if(playlistIo != null) {
			
			try {
				long ts = System.currentTimeMillis();
				long elapsed = 0L;
				playlistIo.load(this, filename);
				
				// If the loader reports cancelled or failed, this returns null; a cancel leaves the
				// status unchanged, a failure sets ERROR_LOADING.
				if(!playlistIo.isCancelled() && !playlistIo.hasFailed()) {
					// Example: with a max age of 86,400,000 ms and a loader timestamp two days
					// old, elapsed is 172,800,000, so the result is STALE and null; a timestamp in
					// the future gives a negative elapsed, which is also STALE.
					elapsed = ts - playlistIo.timestamp;
					if(maxAgeMillisecs > 0L && (elapsed < 0L || elapsed > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return pl;
					}
					pl = playlistIo.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService learns of the playlist here, but currentPlaylist is assigned
					// only by the caller, onHandleIntent.
					AudioService.onPlaylistLoaded(pl);									
					return pl;
				}
				else if(playlistIo.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException fnfe) {
				// This catch must come before the IOException one, because FileNotFoundException
				// is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {	
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return pl;
	}	
	
	static PlaylistStatus readStatus(ContextWrapper ctxtWrapper) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctxtWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}	
			
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise it sends
	 * SAVED with the filename on success or an error broadcast on an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		// The loader wraps the playlist for writing; because the status is SAVING, onDestroy will
		// not cancel it.
		playlistIo = new Playlist.PlaylistLoader(playlist);

		if(playlistIo == null) 
			return;
		
		try {
			playlistIo.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);				
			Intent iok = new Intent();
			iok.setAction(BROADCAST_PLAYLIST_SAVED);
			iok.addCategory(Intent.CATEGORY_DEFAULT);
			iok.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(iok);
			
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}
		
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null) {
				edit.putString(PREF_STATUS, status.name());
				// commit() writes synchronously, so readStatus in other components sees the new
				// value once this returns.
				edit.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		// The filename and id extras are added only when they are non-null, so receivers must
		// allow for them to be absent.
		Intent ibad = new Intent();
		ibad.setAction(BROADCAST_PLAYLIST_ERROR);
		ibad.addCategory(Intent.CATEGORY_DEFAULT);
		ibad.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			ibad.putExtra(EXTRA_FILENAME, filename);		
		if(playlistId != null)
			ibad.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(ibad);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctxtWrapper) {
		return (readStatus(ctxtWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as both loading and saving, because an expand may end in a save.
	 */
	static boolean isLoading(ContextWrapper ctxtWrapper) {
		PlaylistStatus status = readStatus(ctxtWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper ctxtWrapper) {
		PlaylistStatus status = readStatus(ctxtWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// This must be set before any intent is handled, because every branch that broadcasts uses
		// it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// unless this is called while the playlist is being saved,
		// cancel a PlaylistLoader that is still loading or saving;
		// a PlaylistExpander that is still working is always cancelled...
		if(status != PlaylistStatus.SAVING) {
			if(playlistIo != null) {
				if(playlistIo.isPending() || playlistIo.isRunning()) {
					playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;					
				}
			}
		}
		if(expander != null) {
			if(expander.isRunning() || expander.isPending())
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {		
		
		// IntentService can deliver a null intent when the system restarts the service.
		if(intent == null)
			return;
		
		final String action = intent.getAction();
				
		if(ACTION_LOAD_M3U.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent, the default is one day, 86,400,000 ms.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);

				broadcastError(filename, null);
				return;				
			}
			Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation is checked before the result, so a cancel that arrives during the load
			// wins even if a playlist came back.
			if(cancelled || (playlistIo != null && playlistIo.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if(pl != null) {				
				Intent iok = new Intent();
				iok.setAction(BROADCAST_PLAYLIST_LOADED);
				iok.addCategory(Intent.CATEGORY_DEFAULT);
				// The new playlist is assigned before the broadcast, so receivers that call
				// getCurrentPlaylist already see it.
				currentPlaylist = pl;
				iok.putExtra(EXTRA_FILENAME, filename);
				iok.putExtra(EXTRA_PLAYLIST_ID, pl.id);
				localBroadcastManager.sendBroadcast(iok);
				return;
			}

			else {
				Intent inotloaded = new Intent();
				inotloaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				inotloaded.addCategory(Intent.CATEGORY_DEFAULT);
				// The status carried here is the one loadPlaylist left, for example STALE or
				// NOT_FOUND.
				inotloaded.putExtra(EXTRA_STATUS, status.name());
				inotloaded.putExtra(EXTRA_FILENAME, filename);				
				localBroadcastManager.sendBroadcast(inotloaded);
				return;
			}
		}
		
		else if(ACTION_SAVE_M3U.equals(action)) {
			// Setting SAVING first keeps onDestroy from cancelling the loader while the write
			// runs.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever the last load or expand, or setCurrentPlaylist, left in the static
			// field.
			savePlaylist(currentPlaylist, filename);
			return;
		}
		
		else if(ACTION_EXPAND_RADIO.equals(action)) {			
			setStatus(PlaylistStatus.EXPANDING);

			Playlist pl = null;
			
			// A local snapshot keeps a concurrent setCurrentPlaylist from changing the playlist
			// halfway through the expand.
			final Playlist current = currentPlaylist;
			
			if(current == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);				
				return;
			}
			
			final String playlistId = current.id;
			
			// The four ids name string-array resources, which are read in parallel and handed
			// together to expand.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// An empty filename turns off saving; a null filename passes this test but is then
			// rejected by savePlaylist with ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);						
			
			// A cancel seen before any work starts skips building the expander entirely.
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);				
			}
			else if(current != null) {				
				Resources res = getResources();
				if(res != null) {
					// The expander is stored in the field so onStartCommand can cancel it
					// mid-expansion; it copies the current playlist's id, name and metadata.
					expander = new Playlist.PlaylistExpander(current.id, current.name);
					if(expander != null) {
						final String[] urls = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.description = current.description;
						expander.author = current.author;
						expander.category = current.category;
						expander.options = current.options;
						pl = expander.expand(urls, titles, descriptions, trackTypes).build();
					}
				}
			}

			// A cancel during expansion takes priority over any playlist that was built.
			if(expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);			
				broadcastError(null, playlistId);				
				return;
			}
			
			if(pl != null) {
				// notice this may be overwritten if the playlist is saved after expanding...
				setStatus(PlaylistStatus.EXPANDED);

				// The service is told about the expanded playlist.
				// currentPlaylist is replaced only after this call.
				AudioService.onPlaylistExpanded(pl);
				
				if(pl != null) {
					Intent iok = new Intent();
					iok.setAction(BROADCAST_PLAYLIST_EXPANDED);
					iok.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced before the broadcast, so receivers read the
					// expanded playlist.
					currentPlaylist = pl;
					iok.putExtra(EXTRA_PLAYLIST_ID, pl.id);
					localBroadcastManager.sendBroadcast(iok);
				}

				// A failed save here sends an error broadcast after the expanded broadcast has
				// already gone out.
				if(saveAfterExpanding)
					savePlaylist(pl, filename);
				return;
			}

			// This is reached when no playlist was built.
			setStatus(PlaylistStatus.ERROR_EXPANDING);		
			broadcastError(null, playlistId);
			return;
		}
		
		else if(ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand()
			return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// This runs on the main thread as soon as the intent arrives, so a cancel reaches the
		// running loader or expander without waiting behind the queued work.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(playlistIo != null) 
				playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(expander != null) 
				expander.cancel();
			stopSelf();
		}

		// The cancel intent is still passed on and queued, and onHandleIntent later ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	
}
