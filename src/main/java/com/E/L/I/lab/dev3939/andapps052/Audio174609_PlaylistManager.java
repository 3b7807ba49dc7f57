/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a volatile
 * field and also in private shared preferences, so the static getStatus helpers can report
 * progress without a running instance. The static currentPlaylist is shared state: a successful
 * load or expand replaces it, and the expand and save requests read it, so it must be set by a
 * load or setCurrentPlaylist first. A cancel request is handled in onStartCommand on the main
 * thread, which sets a flag, cancels the active loader or expander and stops the service.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio174609_PlaylistManager extends IntentService
{
    /**
     * Actions and broadcasts are named with ACTION_PREFIX, while extra keys use EXTRA_PREFIX,
     * which lacks the "Audio174609." segment, so receivers must use these exact strings.
     */
    private static final String                   ACTION_PREFIX         = "com.E.L.I.lab.dev3939.andapps052.Audio174609.PlaylistManager.";
    private static final String                   EXTRA_PREFIX          = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.";
    private static final String                   ACTION_LOAD           = ACTION_PREFIX +   "action.LOAD"          ;     
    private static final String                   ACTION_SAVE           = ACTION_PREFIX +   "action.SAVE"          ;     
    private static final String                   ACTION_EXPAND         = ACTION_PREFIX +   "action.EXPAND"        ;     
    private static final String                   ACTION_CANCEL         = ACTION_PREFIX +   "action.CANCEL"        ;    
    private static final String                   BROADCAST_ERROR       = ACTION_PREFIX +   "broadcast.ERROR"      ;          
    private static final String                   BROADCAST_LOADED      = ACTION_PREFIX +   "broadcast.PLAYLIST_LOADED"    ;
    private static final String                   BROADCAST_LOAD_FAILED = ACTION_PREFIX +   "broadcast.PLAYLIST_NOT_LOADED";
    private static final String                   BROADCAST_EXPANDED    = ACTION_PREFIX +   "broadcast.PLAYLIST_EXPANDED"  ;
    private static final String                   BROADCAST_SAVED       = ACTION_PREFIX +   "broadcast.PLAYLIST_SAVED"     ;
    private static final String                   EXTRA_FILENAME        = EXTRA_PREFIX +    "extra.FILENAME"        ;        
    private static final String                   EXTRA_STATUS          = EXTRA_PREFIX +    "extra.STATUS"          ;          
    private static final String                   EXTRA_FILES_RES_ID    = EXTRA_PREFIX +    "extra.FILES_RES_ID"    ;        
    private static final String                   EXTRA_TITLES_RES_ID   = EXTRA_PREFIX +    "extra.TITLES_RES_ID"   ;       
    private static final String                   EXTRA_DESCRS_RES_ID   = EXTRA_PREFIX +    "extra.DESCRIPTIONS_RES_ID";       
    private static final String                   EXTRA_TYPES_RES_ID    = EXTRA_PREFIX +    "extra.TRACK_TYPES_RES_ID";       
    private static final String                   EXTRA_MAX_AGE         = EXTRA_PREFIX +    "extra.MAX_AGE_MILLISECS";
    private static final String                   EXTRA_PLAYLIST_ID     = EXTRA_PREFIX +    "extra.PLAYLIST_ID"     ;         
    private static final String                   EXTRA_SAVE_AFTER      = EXTRA_PREFIX +    "extra.SAVE_AFTER_EXPANDING";
    /**
     * Cuts ACTION_PREFIX at its trailing dot, giving
     * "com.E.L.I.lab.dev3939.andapps052.Audio174609.PlaylistManager" as the preferences file name.
     */
    private static final String                   DEFAULT_PREF_NAME     = ACTION_PREFIX.substring(0,ACTION_PREFIX.lastIndexOf('.')  );
    private static final String                   PREF_STATUS           = "STATUS" ;
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread.
     */
    private volatile PlaylistStatus                status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request in onStartCommand, and read by the worker after a load and
     * before an expand.
     */
    private volatile boolean                  	   cancelled;
    /**
     * Static, so it outlives each service instance and is reachable through getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist                        currentPlaylist;
    /**
     * Holds the loader of the running request so that onDestroy and a cancel request can mark it
     * cancelled.
     */
    private volatile Playlist.PlaylistLoader       loader  ;
    private volatile Playlist.PlaylistExpander     expander;
    private android.support.v4.content.LocalBroadcastManager  broadcastManager;

    public Audio174609_PlaylistManager()  { super("Audio174609_PlaylistManager");  }  // end constructor

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
     * gets a 24-hour limit in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context ctx, String filename)
    {
    	Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio174609_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE , 0L);
    	return intent;
    }
    
    /**
     * Returns null when the load is cancelled, fails, is stale or throws. On cancel the status
     * stays as the caller set it; on failure it becomes ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
    	Playlist newPlaylist = null;
    	loader = new Playlist.PlaylistLoader();
    	if(loader == null)  return newPlaylist;
    	try 
      	{  
			// The time is taken before loading, so the age is measured against the moment the
			// request began.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if(loader.isCancelled() || loader.hasFailed()) 
			{
				// A cancel leaves the status alone here; onHandleIntent then sets
				// CANCELLED_LOADING.
				if(!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
				return newPlaylist;
			}
			
			long age = (now - loader.timestamp);
			// Staleness is checked only when maxAgeMillisecs is positive. With the default of
			// 86,400,000 ms, a timestamp 90,000,000 ms old is STALE, and so is a timestamp later
			// than now, whose age is negative.
			if(maxAgeMillisecs>0 && (age<0 || age>maxAgeMillisecs)) 
			{ 
				setStatus(PlaylistStatus.STALE); 
				return null; 
			}
			newPlaylist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent publishes currentPlaylist and sends
			// BROADCAST_LOADED.
			AudioService.onPlaylistLoaded(newPlaylist);
      	} 
		catch (FileNotFoundException e)  
      	{ 
			// Catching this subclass before IOException gives a missing file its own NOT_FOUND
			// status.
			setStatus(PlaylistStatus.NOT_FOUND); 
		}
		catch (IOException e)  
      	{ 
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return newPlaylist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any context; a
     * missing key yields UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper ctxWrapper) 
    { 
    	PlaylistStatus currStatus = PlaylistStatus.UNKNOWN;
        android.content.SharedPreferences pref = ctxWrapper.getSharedPreferences(DEFAULT_PREF_NAME, Context.MODE_PRIVATE);
        if(pref!=null && pref.contains(PREF_STATUS))
           currStatus = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return currStatus;
    }
	
    public static String getActionPrefix() 
    { return ACTION_PREFIX; 
    }
    
    /**
     * Lets callers supply the playlist that expand and save requests work on, without a load.
     */
    static void setCurrentPlaylist(Playlist playlist) 
	{ 
	   currentPlaylist = playlist; 
	}

	private void savePlaylist(Playlist playlist, String filename) 
	{
		// A null playlist, or a null or empty filename, skips the save and falls through to
		// ERROR_SAVING.
		if(playlist!=null && filename!=null && !"".equals(filename)) 
		{
    		setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(playlist);
        	if(loader == null)  return;
        	try 
          	{  
        		loader.save(this, filename);
        		setStatus(PlaylistStatus.SAVED);
        		Intent saved = new Intent();
        		saved.setAction(BROADCAST_SAVED);
        		saved.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        		saved.putExtra(EXTRA_FILENAME, filename);        
        		broadcastManager.sendBroadcast(saved);
        		// Returning here keeps a successful save out of the error tail; an IOException
        		// reaches that tail instead.
        		return;
          	} 
        	catch (IOException e)  
          	{ 
				e.printStackTrace();
    		}
    	} 
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus newStatus) 
	{
		status = newStatus;
		android.content.SharedPreferences pref = getSharedPreferences(DEFAULT_PREF_NAME, Context.MODE_PRIVATE);
		if(pref!=null)
		{
			android.content.SharedPreferences.Editor prefEditor = pref.edit();
			if(prefEditor!=null) 
			{
				prefEditor.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously on the calling thread, so a getStatus call made
				// after setStatus returns sees the new value.
				prefEditor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status field, so callers set the status first; a null
	 * filename or playlistId is left out of the extras.
	 */
	private void broadcastError(String filename, String playlistId) 
	{
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(android.content.Intent.CATEGORY_DEFAULT);        
		error.putExtra(EXTRA_STATUS  , status.name());
		if(filename   !=null) error.putExtra(EXTRA_FILENAME, filename   );
		if(playlistId !=null) error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(error);
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static boolean isExpanding(ContextWrapper ctxWrapper) 
	{ return (getStatus(ctxWrapper)==PlaylistStatus.EXPANDING); }
	/**
	 * These predicates read the persisted status, so they reflect the last setStatus even from
	 * another component.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) 
	{ PlaylistStatus curStatus = getStatus(ctxWrapper);
	  return (curStatus==PlaylistStatus.LOADING ||  curStatus==PlaylistStatus.EXPANDING); }
	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper)
	{ PlaylistStatus curStatus = getStatus(ctxWrapper);
	  return (curStatus==PlaylistStatus.SAVING ||  curStatus==PlaylistStatus.EXPANDING);   }

    @Override public void onCreate() 
    {  super.onCreate();  broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);  }

    @Override public void onDestroy()
    {
    	// While the status is SAVING the loader is left alone, so a save in progress is not
    	// cancelled on destroy.
    	if(status!=PlaylistStatus.SAVING && loader!=null && (loader.isRunning() || loader.isPending() ))
           loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	if(expander!=null &&  (expander.isRunning() || expander.isPending()) ) 
    		expander.cancel();
		super.onDestroy();
    } // end method

    @Override protected void onHandleIntent(Intent intent)
    {
		// A restarted IntentService can deliver a null intent, which is ignored.
		if(intent == null)  return;
		final String action = intent.getAction();        
		if(ACTION_LOAD.equals(action)) 
		{
			// LOADING is recorded before the filename is checked, so even an invalid request
			// passes through LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent, the default is 24*60*60*1000 = 86,400,000 ms.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, (24*60*60*1000));
			if(filename != null && !"".equals(filename)) 
			{
				Playlist newPlaylist = loadPlaylist(filename, maxAge);
				// Once a cancel has set cancelled, every later load handled by this instance ends
				// here, even if the load itself succeeded.
				if(cancelled || ( loader!=null && loader.isCancelled()) 
	    		              || (expander!=null &&  expander.isCancelled())  ) 
	    		{
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null); 
					return;
	    		}
				if(newPlaylist !=null) 
				{
	                if(newPlaylist !=null) 
	                {
	        			Intent broadcast = new Intent();
	            		broadcast.setAction(BROADCAST_LOADED);
	            		broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
	            		// currentPlaylist is replaced before the broadcast, so receivers that call
	            		// getCurrentPlaylist see the new playlist.
	            		currentPlaylist = newPlaylist; 
	            		broadcast.putExtra(EXTRA_FILENAME   , filename);
	            		broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	            		broadcastManager.sendBroadcast(broadcast);
	                } 
	                return;
	            }	
				// A null playlist without a cancel means a status of STALE, NOT_FOUND or
				// ERROR_LOADING, which is sent in EXTRA_STATUS.
				Intent broadcast = new Intent();
        		broadcast.setAction(BROADCAST_LOAD_FAILED);
        		broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        		broadcast.putExtra(EXTRA_STATUS  , status.name()); 
        		broadcast.putExtra(EXTRA_FILENAME, filename    );
        		broadcastManager.sendBroadcast(broadcast);
			}
			else
			{
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null); 
			}
			return;
		}
		if(ACTION_EXPAND.equals(action)) 
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist newPlaylist = null;
			// Works on a snapshot of the shared playlist, so a concurrent setCurrentPlaylist does
			// not change the playlist being expanded.
			Playlist currPlaylist= currentPlaylist;
			if(currPlaylist == null)
			{
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
				return;
			}
			String currPlaylistId = currPlaylist.id;
			// Each of the four resource ids defaults to 0 when the extra is missing.
			int filesResId  = intent.getIntExtra(EXTRA_FILES_RES_ID , 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descrsResId = intent.getIntExtra(EXTRA_DESCRS_RES_ID, 0);
			int typesResId  = intent.getIntExtra(EXTRA_TYPES_RES_ID , 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns off saving. For any other value, including null, the extra
			// decides, and a null filename then reaches savePlaylist, which reports ERROR_SAVING.
			boolean saveAfterExpanding = true;
			if( "".equals(filename)) { saveAfterExpanding = false; }
			else saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);
			if(cancelled) 
			{ 
				setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
				broadcastError(null, currPlaylist.id); 
			}			
			else if(currPlaylist!=null) 
			{
				Resources res = getResources();
				if(res!=null) 
				{
					expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.name);
					if(expander!=null) 
					{
						String[] files   = res.getStringArray(filesResId ) ;
	            		String[] titles  = res.getStringArray(titlesResId) ;
	            		String[] descrs  = res.getStringArray(descrsResId) ;
	            		String[] types   = res.getStringArray(typesResId)  ;
	            		// The expander is built with only the id and name, so the other attributes
	            		// are copied over before expanding.
	            		expander.description = currPlaylist.description;  // copy the playlist's attributes to the expander
	            		expander.author= currPlaylist.author;

	            		expander.category  = currPlaylist.category;

	            		expander.options = currPlaylist.options  ;
	            		// The four arrays are passed in parallel, in the order files, titles,
	            		// descriptions, types.
	            		newPlaylist = expander.expand(files, titles, descrs, types).build();						
					} 
				} // end if res != null
				
			} // end if currPlaylist != null
            // A cancel that arrives during expand is detected only after expand returns.
            if(expander !=null && expander.isCancelled()) 
			{ 
				setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
				broadcastError(null, currPlaylistId);
				return; 
			}
			if(newPlaylist!=null) 
			{
				setStatus(PlaylistStatus.EXPANDED); 
				// Receives the expanded playlist, even though currentPlaylist is
				// replaced only below.
				AudioService.onPlaylistExpanded(newPlaylist);
                if(newPlaylist!=null) 
                {
        			Intent broadcast = new Intent();
            		broadcast.setAction(BROADCAST_EXPANDED);
            		broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            		currentPlaylist = newPlaylist; 
            		broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            		broadcastManager.sendBroadcast(broadcast);
                } 
                // A save after expanding moves the status on from EXPANDED to SAVING and then to
                // SAVED or ERROR_SAVING.
                if(saveAfterExpanding) 
                   savePlaylist(newPlaylist, filename);
			}
			else
			{
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currPlaylistId);
			}
			return;
		}
		if(ACTION_SAVE.equals(action)) 
		{
			setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; with none set, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		}		
		// The cancel has already taken effect in onStartCommand; the queued intent arrives here
		// afterwards.
		if(ACTION_CANCEL.equals(action))
		{ 
			// nothing to do	
		}
    } // end method

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the running loader
     * or expander while the worker is still busy. The super call still queues the cancel intent.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if(intent != null && ACTION_CANCEL.equals(intent.getAction())) 	
    	{
    		cancelled = true;
    		if(loader   !=null ) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;  } 
    		if(expander !=null ) { expander.cancel();  }
    		stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

} // end class Audio174609_PlaylistManager
