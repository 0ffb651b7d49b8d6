/*
 * Runs playlist loading, expansion and saving as an IntentService. Each incoming intent's action
 * string picks a branch on the worker thread, and results go out as local broadcasts. The service
 * writes every status change to shared preferences, so the static getStatus/isLoading/isSaving
 * queries can read progress from any component. The static currentPlaylist is shared between the
 * branches: the loaded and expanded broadcasts set it, and EXPAND and SAVE read it, so a playlist
 * must be loaded or set before those actions do anything useful. CANCEL is handled in
 * onStartCommand on the main thread by setting flags that the worker checks after each long step.
 */
package com.VeldeRel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio180592_PlaylistManager extends IntentService
{
	/**
	 * The returned string is the leading part of the LOAD, EXPAND, SAVE and CANCEL action strings
	 * below, for example prefix + "action.LOAD".
	 */
	static public String getActionPrefix()
	{
		return "com.VeldeRel.Radio180592.PlaylistManager.";
	}
	
	/**
	 * A plain static field with no locking; the worker thread replaces it inside
	 * broadcastPlaylistLoaded and broadcastPlaylistExpanded.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist( Playlist playlist )
	{
		Radio180592_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Intent createLoadIntent( Context context, String filename )
	{
		// The intent names this class explicitly, so it reaches this service once it is passed to
		// startService.
		Intent intent = new Intent( "com.VeldeRel.Radio180592.PlaylistManager.action.LOAD", null, context, Radio180592_PlaylistManager.class );
		intent.putExtra( "com.VeldeRel.PlaylistManager.extra.FILENAME", filename );
		// A max age of 0 turns the age test in loadPlaylist off, because that test only runs when
		// maxAgeMillis > 0.
		intent.putExtra( "com.VeldeRel.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L ); // never stale

		return intent;
	}

	/**
	 * Reads the value that setStatus stores under "STATUS" and falls back to UNKNOWN when the
	 * preferences or the key are absent; valueOf throws IllegalArgumentException if the stored
	 * name matches no enum constant.
	 */
	static PlaylistStatus getStatus( ContextWrapper contextWrapper )
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;		

		SharedPreferences preferences = contextWrapper.getSharedPreferences( "com.VeldeRel.Radio180592.PlaylistManager", MODE_PRIVATE );
		if ( preferences != null )
		{
			if ( preferences.contains( "STATUS" ) )
			{
				String statusName = preferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name()	); 
				result = PlaylistStatus.valueOf( statusName );
			}
		}
		
		return result;
	}
	
	static boolean isExpanding( ContextWrapper contextWrapper )
	{
		return getStatus( contextWrapper ) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as both loading and saving; for example SAVING gives isLoading false and
	 * isSaving true, while EXPANDING makes both true.
	 */
	static boolean isLoading( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = getStatus( contextWrapper );
	
		return ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING );
	}
	
	static boolean isSaving( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = getStatus( contextWrapper );
		
		return ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING );
	}
	
	public Radio180592_PlaylistManager()
	{
		// The name given to the IntentService worker thread.
		super( "Radio180592_PlaylistManager" );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper uses this manager, so it must be set before any intent is
		// handled.
		this.localBroadcastManager = LocalBroadcastManager.getInstance( this );
	}
	
	@Override
	public void onDestroy()
	{
		// While a save is running its loader is left alone, so a destroy during SAVING does not
		// mark the write cancelled; the expander is cancelled whenever it is running or pending.
		if ( ( this.status != PlaylistStatus.SAVING ) && ( this.loader != null ) )
		{
			if ( ( this.loader.isRunning() ) || ( this.loader.isPending() ) )
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}	
	
		if ( this.expander != null )
		{
			if ( ( this.expander.isRunning() ) || ( this.expander.isPending() ) )
			{
				this.expander.cancel();
			}
		}
	
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent( Intent intent )
	{		
		// A null intent returns without touching the stored status.
		if ( intent == null )
		{
			return;
		}
		
		final String action = intent.getAction();
	
		if ( "com.VeldeRel.Radio180592.PlaylistManager.action.LOAD".equals( action ) )
		{							
			// LOADING is set first so status queries report progress during the read; loadPlaylist
			// then overwrites it with FRESH, STALE, NOT_FOUND or ERROR_LOADING.
			setStatus( PlaylistStatus.LOADING );
		
			String filename = intent.getStringExtra( "com.VeldeRel.PlaylistManager.extra.FILENAME" );

			// When the extra is absent the default is 86,400,000 ms, which is 24 hours.
			final long maxAge = intent.getLongExtra( "com.VeldeRel.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
			
			// The error broadcast carries status ERROR_LOADING, and it has no filename extra when
			// the name is null.
			if ( ( filename == null ) || ( "".equals( filename ) ) )
			{
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null );
				return;
			}
			
			final Playlist playlist = loadPlaylist( filename, maxAge );
			
			// The cancelled flag is set from the main thread in onStartCommand; the loader and
			// expander flags are set there or in onDestroy, and here they are only read after
			// loading returns.
			if ( ( cancelled ) ||
				 ( ( loader != null ) && ( loader.isCancelled() ) ) ||
				 ( ( expander != null ) && ( expander.isCancelled() ) ) )
			{
				setStatus( PlaylistStatus.CANCELLED_LOADING );
				broadcastError( filename, null );
				return;
			}
		
			// The status is already FRESH here, and broadcastPlaylistLoaded also makes this
			// playlist the shared currentPlaylist.
			if ( playlist != null )
			{
				// Nofify clients we are done loading
				
				broadcastPlaylistLoaded( playlist, filename );
			}
			else
			{
				// The broadcast reports whatever status loadPlaylist left: STALE, NOT_FOUND or
				// ERROR_LOADING, or still LOADING when the loader reports failure without
				// throwing.
				broadcastPlaylistNotLoaded( filename );				
			}

			return;
		}

		if ( "com.VeldeRel.Radio180592.PlaylistManager.action.EXPAND".equals( action ) )
		{									
			setStatus( PlaylistStatus.EXPANDING );
			
			// Taken from the shared static field, so expansion works on whatever was last loaded,
			// expanded or set through setCurrentPlaylist.
			final Playlist unexpandedPlaylist = Radio180592_PlaylistManager.currentPlaylist;			
			
			Playlist expandedPlaylist = null;
			String playlistId = null;
			
			// All four ids must name string-array resources; resources.getStringArray throws
			// Resources.NotFoundException for an id that does not exist, and nothing here catches
			// it.
			final int storedFilesResId = intent.getIntExtra( "com.VeldeRel.PlaylistManager.extra.FILES_RES_ID", 0);
			final int storedTitlesResId = intent.getIntExtra( "com.VeldeRel.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int storedDescriptionsResId = intent.getIntExtra( "com.VeldeRel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int storedTrackTypesResId = intent.getIntExtra( "com.VeldeRel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			
			final String filename = intent.getStringExtra( "com.VeldeRel.PlaylistManager.extra.FILENAME" );
			// A null or empty filename turns saving off.
			final boolean saveAfterExpanding = ( ( ( filename == null ) || ( "".equals( filename ) ) ) ?
											false :
											intent.getBooleanExtra( "com.VeldeRel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false ) );

			if ( unexpandedPlaylist == null )
			{
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
				return;
			}
						
			// The id is kept so that the later error broadcasts can name the playlist even when
			// expansion yields nothing.
			playlistId = unexpandedPlaylist.id;
			
			// A cancel that arrived before expansion starts is reported with CANCELLED_EXPANDING
			// and the playlist id.
			if ( cancelled )
			{
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, unexpandedPlaylist.id );
				return;
			}
			else if ( unexpandedPlaylist != null )
			{
				final Resources resources = this.getResources();
				if ( resources != null )
				{
					// The expander is stored in a field so that onStartCommand and onDestroy can
					// cancel it from the main thread while expand runs.
					this.expander = new Playlist.PlaylistExpander( unexpandedPlaylist.id, unexpandedPlaylist.name );		
					if ( this.expander != null )
					{
						String[] storedFiles = resources.getStringArray( storedFilesResId );
						String[] storedTitles = resources.getStringArray( storedTitlesResId );
						String[] storedDescriptions = resources.getStringArray( storedDescriptionsResId );
						String[] storedTrackTypes = resources.getStringArray( storedTrackTypesResId );
					
						// The expander starts with the unexpanded playlist's four lists and is
						// then given the four resource arrays; build() produces the playlist that
						// becomes current on success.
						this.expander.files = unexpandedPlaylist.files;
						this.expander.titles = unexpandedPlaylist.titles;
						this.expander.descriptions = unexpandedPlaylist.descriptions;
						this.expander.trackTypes = unexpandedPlaylist.trackTypes;

						expandedPlaylist = this.expander.expand( storedFiles, storedTitles, storedDescriptions, storedTrackTypes ).build();
					}
				}
			}
			
			// Cancellation is checked only after expand returns, so a cancelled expansion is
			// reported even if it produced a playlist.
			if ( ( expander != null ) && ( expander.isCancelled() ) )
			{
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, playlistId );
				return;				
			}
	
			// The status goes EXPANDED and then, if saving is requested, SAVING and then SAVED or
			// ERROR_SAVING, because savePlaylist sets its own statuses after the broadcast.
			if ( expandedPlaylist != null )
			{
				// Notify clients we are done expanding
				setStatus( PlaylistStatus.EXPANDED );
				// AudioService gets the expanded playlist. currentPlaylist is replaced by the
				// expanded one only in the broadcast below.
				AudioService.onPlaylistExpanded( expandedPlaylist );
								
				if ( expandedPlaylist != null )
				{
					broadcastPlaylistExpanded( expandedPlaylist );
				}

				if ( saveAfterExpanding )
				{
					savePlaylist( expandedPlaylist, filename );
				}

				return;
			}
			
			// Reached when getResources returned null or build produced no playlist.
			setStatus( PlaylistStatus.ERROR_EXPANDING );
			broadcastError( null, playlistId );
			return;
		}
		
		if ( "com.VeldeRel.Radio180592.PlaylistManager.action.SAVE".equals( action ) )
		{						
			setStatus( PlaylistStatus.SAVING );

			// savePlaylist sets SAVING again and reports ERROR_SAVING itself when currentPlaylist
			// or the filename is missing.
			savePlaylist( Radio180592_PlaylistManager.currentPlaylist, intent.getStringExtra( "com.VeldeRel.PlaylistManager.extra.FILENAME" ) );
			return;
		}
		
		// The cancel work was already done in onStartCommand before this intent was queued, so
		// nothing is left to do here.
		if ( "com.VeldeRel.Radio180592.PlaylistManager.action.CANCEL".equals( action ) )
		{
			return;
		}
	}
	
	/**
	 * Returns null on every failure. The status is set to STALE, NOT_FOUND or ERROR_LOADING,
	 * except for a cancelled loader, which leaves it unchanged.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis )
	{
		this.loader = new Playlist.PlaylistLoader();
		if ( this.loader != null )
		{		
			try
			{			
				// The clock is read before loading, so the time spent reading the file does not
				// add to the computed age.
				long createdAt = System.currentTimeMillis();
			
				loader.load( this, filename );
			
				// don't go any further if the process has been cancelled
				
				if ( ( loader.isCancelled() ) || ( loader.hasFailed() ) )
				{
					return null;
				}
				
				// Example: createdAt 1,000,000 and timestamp 900,000 give an age of 100,000 ms,
				// which passes a 86,400,000 max age; a timestamp later than createdAt gives a
				// negative age and also counts as STALE.
				long ageMillis = createdAt - loader.timestamp;
				
				if ( ( maxAgeMillis > 0 ) && ( ( ageMillis < 0 ) || ( ageMillis > maxAgeMillis ) ) )
				{
					this.setStatus( PlaylistStatus.STALE );
					return null;
				}
				
				Playlist playlist = loader.createPlaylist( this );
				this.setStatus( PlaylistStatus.FRESH );
				
				// AudioService receives the playlist before the loaded broadcast makes it the
				// shared currentPlaylist.
				AudioService.onPlaylistLoaded( playlist );
								
				return playlist;
			}
			catch ( FileNotFoundException fnf )
			{
				this.setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				this.setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return null;
	}
	
	/**
	 * Checks the inputs, then writes through a new loader built from the playlist; the status ends
	 * as SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		if ( ( playlist == null ) || ( filename == null ) || ( "".equals( filename ) ) )
		{
			this.setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}

		this.setStatus( PlaylistStatus.SAVING );
		
		// This replaces the loader field, and onDestroy leaves that loader alone while the status
		// is SAVING.
		this.loader = new Playlist.PlaylistLoader( playlist );		
		if ( this.loader == null )
		{
			return;
		}

		try
		{
			this.loader.save( this, filename );
			setStatus( PlaylistStatus.SAVED );
			
			Intent intent = new Intent();
		
			intent.setAction( "com.VeldeRel.Radio180592.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
		
			intent.putExtra( "com.VeldeRel.PlaylistManager.extra.FILENAME", filename );
		
			this.localBroadcastManager.sendBroadcast( intent );
		}
		catch ( IOException e )
		{
			e.printStackTrace();
			this.setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// This runs on the main thread before the intent is queued, so a CANCEL takes effect at
		// once even while the worker is busy with an earlier intent.
		final String action = ( ( intent == null ) ? null : intent.getAction() );
		
		if ( ( intent != null ) && ( "com.VeldeRel.Radio180592.PlaylistManager.action.CANCEL".equals( action ) ) )
		{
			cancelled = true;
			
			if ( this.loader != null )
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if ( this.expander != null )
			{
				this.expander.cancel();
			}
			
			// stopSelf ends the service, which leads to onDestroy, and onDestroy cancels the
			// loader and expander again if they are still active.
			stopSelf();
		}
		
		return super.onStartCommand( intent, flags, startId );
	}

	/**
	 * Keeps the in-memory status for the broadcasts and persists it for the static queries; commit
	 * writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;

		SharedPreferences preferences = getSharedPreferences( "com.VeldeRel.Radio180592.PlaylistManager", MODE_PRIVATE );
		if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null )
			{
				editor.putString( "STATUS", status.name() );
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistNotLoaded( String filename )
	{
		Intent intent = new Intent();
		
		intent.setAction( "com.VeldeRel.Radio180592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		
		intent.putExtra( "com.VeldeRel.PlaylistManager.extra.STATUS", this.status.name() );
		intent.putExtra( "com.VeldeRel.PlaylistManager.extra.FILENAME", filename );

		localBroadcastManager.sendBroadcast( intent );
	}
	
	private void broadcastPlaylistLoaded( Playlist playlist, String filename )
	{
		if ( playlist == null )
		{
			return;
		}

		Intent intent = new Intent();
		
		intent.setAction( "com.VeldeRel.Radio180592.PlaylistManager.broadcast.PLAYLIST_LOADED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );

		// For LOAD, this is the only place where the loaded playlist becomes the shared
		// currentPlaylist.
		currentPlaylist = playlist;
		
		intent.putExtra( "com.VeldeRel.PlaylistManager.extra.FILENAME", filename );
		intent.putExtra( "com.VeldeRel.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		
		localBroadcastManager.sendBroadcast( intent );
	}
	
	private void broadcastPlaylistExpanded( Playlist playlist )
	{
		if ( playlist == null )
		{
			return;
		}

		Intent intent = new Intent();
		
		intent.setAction( "com.VeldeRel.Radio180592.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );

		currentPlaylist = playlist;
		
		intent.putExtra( "com.VeldeRel.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		
		localBroadcastManager.sendBroadcast( intent );
	}

	/**
	 * Every error broadcast carries the current status; the filename and playlist id are added
	 * only when they are non-null.
	 */
	private void broadcastError( String filename, String playlistId )
	{		
		Intent intent = new Intent();
		
		intent.setAction( "com.VeldeRel.Radio180592.PlaylistManager.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		
		intent.putExtra( "com.VeldeRel.PlaylistManager.extra.STATUS", this.status.name() );
		if ( filename != null )
		{
			intent.putExtra( "com.VeldeRel.PlaylistManager.extra.FILENAME", filename );
		}
		if ( playlistId != null )
		{
			intent.putExtra( "com.VeldeRel.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		}

		localBroadcastManager.sendBroadcast( intent );
	}
	
	private static Playlist currentPlaylist = null;
	
	private LocalBroadcastManager localBroadcastManager = null;
	
	/**
	 * These fields are volatile because the main thread (onStartCommand, onDestroy) and the worker
	 * thread (onHandleIntent) both read and write them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	private volatile boolean cancelled = false;
}
