/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * through local broadcasts. A LOAD request reads a file into a Playlist. An EXPAND request
 * rebuilds the current playlist from four string-array resources and can then save it. A SAVE
 * request writes the current playlist to a path. Every step records a PlaylistStatus in
 * SharedPreferences so that other components can poll it with readStatus. A CANCEL request is
 * handled on the main thread in onStartCommand: it flags the running loader or expander, and
 * onHandleIntent checks those flags after the work returns. The static currentPlaylist is shared
 * state: LOAD and EXPAND replace it, while EXPAND and SAVE read it.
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

public class Audio106981_PlaylistManager
extends IntentService {

	// Action types:
	private static final String
	    A_L = "com.E.L.I.lab.dev3939.andapps052.Audio106981.PlaylistManager.action.LOAD";

	// Parameters:
	private static final String extra = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME";

	/**
	 * SharedPreferences file that holds the single "STATUS" entry written by setStatus and read by
	 * readStatus.
	 */
	private static final String prefs = "com.E.L.I.lab.dev3939.andapps052.Audio106981.PlaylistManager";

	/**
	 * Volatile because the worker thread writes these fields, while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only the CANCEL branch sets this, and nothing in this class resets it, so it stays true for
	 * the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance and is seen by every later request in the
	 * same process.
	 */
	private static Playlist currentPlaylist; // Not saved between runs.
	private LocalBroadcastManager broadcastManager;

	// Construction:
	/**
	 * Names the worker thread.
	 */
	public Audio106981_PlaylistManager() {
		super("Audio106981_PlaylistManager");
	}

	// Creating intent methods.
	static
	Intent createLoadIntent(final Context context, final String filepath) {
		Intent intent = new Intent(A_L, null, context,
				Audio106981_PlaylistManager.class);
		intent.putExtra(extra, filepath);
	    // A max age of 0 turns off the timestamp check in loadPlaylist, so a file of any age is
	    // accepted.
	    intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * @param maxAgeInMillisecs
	 *          Zero means ignore time-stamps.
	 */
	private Playlist loadPlaylist(final String filepath, final long maxAgeInMillisecs) {
		Playlist p = null;

		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before load runs, so the time spent loading is not counted in the age.
				final long currentTimestamp = System.currentTimeMillis();
				this.loader.load(this, filepath);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					final long age = currentTimestamp - this.loader.timestamp;
          if (maxAgeInMillisecs > 0 &&
              (age < 0 || age > maxAgeInMillisecs)) {
            this.setStatus(PlaylistStatus.STALE);
            p = null;
          }
          else {
  					p = this.loader.getPlaylist(this);
  					this.setStatus(PlaylistStatus.FRESH);
  					// AudioService gets the playlist here, before onHandleIntent stores it in
  					// currentPlaylist and broadcasts it.
  					AudioService.onPlaylistLoaded(p);
          }
				}
				else if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}

	static
	PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

    final SharedPreferences p =
          contextWrapper.getSharedPreferences(prefs,
              Context.MODE_PRIVATE);

    // valueOf accepts the stored text because setStatus only ever stores status.name().
    if (p != null && p.contains("STATUS")) {
      playlistStatus = PlaylistStatus.valueOf(
          p.getString("STATUS",
              PlaylistStatus.UNKNOWN.name()));
    }

    return playlistStatus;
	}

	static
	public
	String getActionPrefix() {
	  // Every action and broadcast string used by this class begins with this prefix.
	  return "com.E.L.I.lab.dev3939.andapps052.Audio106981.PlaylistManager.";
	}

	static
	void setCurrentPlaylist(final Playlist playlist) {
	  Audio106981_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty path. Any other input, or an IOException, ends in
	 * ERROR_SAVING plus an ERROR broadcast. Success sets SAVED and broadcasts PLAYLIST_SAVED with
	 * the path.
	 */
	private void savePlaylist(final Playlist notExpandedPlaylist,
			final String filepath) {
		boolean handled = false;

		if (notExpandedPlaylist != null && filepath != null
				&& !"".equals(filepath)) {
			this.setStatus(PlaylistStatus.SAVING);

			this.loader = new Playlist.PlaylistLoader(notExpandedPlaylist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filepath);
				handled = true;
				this.setStatus(PlaylistStatus.SAVED);
				final Intent broadcast2 = new Intent();
				broadcast2.setAction("com.E.L.I.lab.dev3939.andapps052.Audio106981.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast2.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast2.putExtra(extra, filepath);
				this.broadcastManager.sendBroadcast(broadcast2);
			}
			catch (final IOException e) {
				e.printStackTrace();
			}
		}

		if (!handled) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filepath, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call from another component sees the new value
	 * as soon as this method returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		SharedPreferences p;
		SharedPreferences.Editor editor;

		this.status = status;
		p = this.getSharedPreferences(prefs, Context.MODE_PRIVATE);
		if (p != null) {
			editor = p.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name goes with the error so receivers can tell which step failed; the
	 * path and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filepath, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.E.L.I.lab.dev3939.andapps052.Audio106981.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS", this.status.name());
		if (filepath != null) {
			broadcast.putExtra(extra, filepath);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
	  return Audio106981_PlaylistManager.currentPlaylist;
	}

	static
	boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static
	boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static
	boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	// Service life-cycle:
  @Override
  public
  void onCreate() {
    super.onCreate();

    // Created here because onCreate runs before any onHandleIntent, and every broadcast in this
    // class goes through it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
	public
	void onDestroy() {
		// The loader is not cancelled while the status is SAVING, so a save in progress can
		// finish.
		if (this.status != PlaylistStatus.SAVING && this.loader != null
				&& (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	// Intent processing:

	@Override
	protected
	void onHandleIntent(final Intent intent) {
		String filepath;
		Playlist p;
		long maxAge;
		int saveAfterExpanding;
		String playlistId;

		if (intent != null) {
			final String action = intent.getAction();
			if (A_L.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				filepath = intent.getStringExtra(extra);
				// When the extra is absent this non-zero default applies, so the age check is on;
				// createLoadIntent always passes 0.
				maxAge = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS",
				    86400000L);
				if (filepath != null && !"".equals(filepath)) {
					p = this.loadPlaylist(filepath, maxAge);
					// Cancellation is checked only after loadPlaylist returns. A CANCEL that
					// arrived meanwhile turns even a loaded playlist into CANCELLED_LOADING.
					if (!this.cancelled
							&& (this.loader == null || !this.loader.isCancelled())
							&& (this.expander == null || !this.expander.isCancelled())) {
						if (p != null) {
							if (p != null) {
								final Intent broadcast2 = new Intent();
								broadcast2.setAction("com.E.L.I.lab.dev3939.andapps052.Audio106981.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast2.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = p;
								broadcast2.putExtra(extra, filepath);
								broadcast2.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.PLAYLIST_ID", p.id);
								this.broadcastManager.sendBroadcast(broadcast2);
							}
						}
						else {
							final Intent broadcast2 = new Intent();
							broadcast2.setAction("com.E.L.I.lab.dev3939.andapps052.Audio106981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast2.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded, for example STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcast2.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS", this.status.name());
							broadcast2.putExtra(extra, filepath);
							 this.broadcastManager.sendBroadcast(broadcast2);
						}
					}
					else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filepath, null);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filepath, null);
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps052.Audio106981.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever LOAD or an earlier EXPAND left in currentPlaylist; with
				// none, it reports ERROR_EXPANDING with no id.
				final Playlist original = currentPlaylist;
				if (original != null) {
					playlistId = original.id;
					saveAfterExpanding = 0;
					// The sender must supply all four array ids; an absent extra leaves 0.
					final int filesArrayId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesArrayId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsArrayId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesArrayId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filepath = intent.getStringExtra(extra);
					// A null path passes this test, but savePlaylist then rejects it and reports
					// ERROR_SAVING.
					if (!"".equals(filepath)
							&& intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						saveAfterExpanding = 1;
					}

					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, original.id);
						p = null;
					}
					else if (original != null) {
						final Resources r = this.getResources();
						if (r != null) {
							this.expander = new Playlist.PlaylistExpander(original.id, original.name);
							if (this.expander != null) {
								final String[] originalUris = r.getStringArray(filesArrayId);
								final String[] originalTitles = r.getStringArray(titlesArrayId);
								final String[] originalDescriptions = r.getStringArray(descriptionsArrayId);
								final String[] trackTypes = r.getStringArray(trackTypesArrayId);
								// The expanded playlist keeps the original id, name, description,
								// author, category and options.
								final Playlist.PlaylistExpander playlistExpander = this.expander;
								playlistExpander.description = original.description;
								playlistExpander.author = original.author;
								playlistExpander.category = original.category;
								playlistExpander.options = original.options;
								p = playlistExpander.expand(originalUris, originalTitles, originalDescriptions, trackTypes).build();
							}
							else {
								p = null;
							}
						}
						else {
							p = null;
						}
					}
					else {
						p = null;
					}

					// Cancellation takes precedence over a built playlist, so a cancelled
					// expansion is never published.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (p != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, not the original one.
						AudioService.onPlaylistExpanded(p);

						if (p != null) {
							final Intent broadcast2 = new Intent();
							broadcast2.setAction("com.E.L.I.lab.dev3939.andapps052.Audio106981.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast2.addCategory(Intent.CATEGORY_DEFAULT);
							// From here on, later EXPAND and SAVE requests use the expanded
							// playlist.
							currentPlaylist = p;
							broadcast2.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.PLAYLIST_ID", p.id);
							this.broadcastManager.sendBroadcast(broadcast2);
						}
						if (saveAfterExpanding != 0) {
							this.savePlaylist(p, filepath);
						}
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps052.Audio106981.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				this.savePlaylist(currentPlaylist, intent.getStringExtra(extra));
			}
		}
	}

	// Command processing:

	/**
	 * The cancel action is handled here, as soon as it arrives, so that it can
	 * stop work running in {@link #onHandleIntent(Intent)}. All other intents
	 * are handled in {@link #onHandleIntent(Intent)}.
	 */
	@Override
	public
	int onStartCommand(final Intent intent, final int flags, final int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps052.Audio106981.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;

				if (this.loader != null) {
					// These only mark the work as cancelled; onHandleIntent sees the marks once
					// the current load or expand returns.
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}

				this.stopSelf();
			}
		}

		// The superclass call still queues this intent, CANCEL included; onHandleIntent matches no
		// branch for CANCEL and ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
