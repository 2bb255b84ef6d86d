/*
 * Lists a set of audio tracks, plays them through a bound AudioService, and offers actions on each
 * track: a track info dialog, setting a track as ringtone, notification or alarm sound, sharing,
 * and cache downloads. onCreate either builds the playlist straight from resource arrays or asks
 * Audio337649_PlaylistManager to load or expand it. The manager's answer arrives as a broadcast
 * that replaces the playlist field and syncs it into the service. onStart binds the player and
 * cache services and registers three receivers, and onStop saves, unbinds and unregisters them, so
 * every bind and register has a matching release. Player broadcasts drive the seek bar, time
 * labels, title line and play/pause buttons. Only broadcasts for the playlist the service is
 * actually playing have any effect. The permission flows keep the requested sound type and track
 * index in two fields until the system answers, and clear them afterwards.
 */
package com.pelberix.soundeffects;

import android.Manifest;
import android.app.Dialog;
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
import android.support.v4.view.MenuItemCompat;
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

public class Audio337649 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener 
{
	/**
	 * Legacy managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. Showing the
	 * progress dialog (3) is what starts a track info lookup, and the lookup's result then opens
	 * the info dialog (2). These values overlap the context menu group constants below, but the
	 * two sets are used on separate call paths.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Context menu groups, also used as permission request codes
	private static final int DIALOG_ALERT_RINGTONE = 1;
	private static final int DIALOG_ALERT_NOTIFICATION = 2;
	private static final int DIALOG_ALERT_ALARM = 3;
	private static final int DIALOG_ALERT_SHARE = 4;
	/**
	 * Context menu group for the track info entry. Its value is kept apart from groups 1 to 4, so
	 * the group switch in onContextItemSelected can tell the entries apart.
	 */
	private static final int MENU_TRACK_INFO = 6;

	/**
	 * Request code for startActivityForResult when opening the system write-settings screen. The
	 * answer comes back through onActivityResult, not through onRequestPermissionsResult.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
	
	  // [ANALYTICS] LOCAL ANALYTICS EVENT NAME
	  private static String Audio_getEventName() 
	  {
	    // "Audio".toLowerCase() gives "audio", so the event name is "audio_event".
	    return "Audio".toLowerCase() + "_event";
	  }
	

	  // [ANALYTICS] ACTIVITY TITLE
	  @Override
	  protected String getActivityTitleForAnalytics()
	  {  
	    return getString(R.string.Audio337649_activity_title);
	  }

	  // [ANALYTICS] FRAGMENT TYPE
	  @Override
	  protected String getActivityTypeForAnalytics()
	  {  
	    return "Audio";
	  }
	

	static private boolean defaultFlag = true;
	
	// Parent Activity Methods and Constants
	private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();

	@Override
	public String [] getParentClassNamesArray() 
	{
	    // The names of the parent activity classes come from a string array resource rather than
	    // being fixed in code.
	    String [] classNames = getResources().getStringArray(R.array.activity_000_classes);
	    return classNames;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates the reachability check to the static helper that all instances share.
		return parentHelper.isReachable(this, "material");
	}
	
    
    @Override
    protected boolean isToolbarEnabled() 
    {
        return true;
    }
    
    @Override
    protected boolean isDetailActivity()
    {
    	return false;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
    	return false;
    }

	/**
	 * The last toolbar swatch colour that was not -1. It is written only in onToolbarSwatchReady
	 * and is then applied to the controls bar.
	 */
	private int toolbarColor;
	
	@Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
    {
    	// A value of -1 means no swatch colour, so the controls bar keeps its background. Text and
    	// icon colours are still refreshed, because applyColorTheme treats -1 as a request to use
    	// the toolbar theme.
    	if (swatchColor != -1)
    	{
    		toolbarColor = swatchColor;
    		
            // Once onCreate has inflated the stub, this id finds the inflated controls layout. The
            // null check covers a layout that has no view with this id.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
    	}
    	applyColorTheme(swatchTextColor);
    }
	
	//Ad Banner code
	@Override
	public void onDelayedAdLoad()
    {
    	// The base class runs first and then the ad banner is loaded into this screen.
    	super.onDelayedAdLoad();
    	
		findViewById(R.id.contentAdLayout);
    	AdManager.loadAds();	            
    }

	// Track info state
	private View trackInfoView;
	/**
	 * State for the track info dialog. onSaveInstanceState writes it and onCreate reads it back,
	 * so an open dialog and its scroll offset survive a recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. When it is non-null at save time, onCreate sees a
	 * pending lookup and loads the playlist with a zero age limit.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup task, kept so that cancelling the progress dialog or destroying the
	 * activity can stop it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live stream's uri in isDifferentFromLastError. When the two are equal, no
	 * status fetch runs and the dialog opens with empty metadata. Being volatile, a write from
	 * another thread is visible to the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog should be on screen. onPrepareDialog fills the dialog only when
	 * this is set, and both the OK button and cancelling clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * True when Audio337649_PlaylistManager owns the playlist, and false when it was built
	 * directly from resources. It decides whether onStop saves the playlist and whether onRestart
	 * resumes ads.
	 */
	private boolean playlistExpandable;
	/**
	 * Created when the activity is constructed on the main thread, so the runnables posted to it
	 * run on the main looper after the current callback has returned.
	 */
	private final Handler handler = new Handler();
    
	/**
	 * Tint colours for the control icons. applyColorTheme replaces both. Mode indicators use
	 * activeColor when their mode is on and inactiveColor when it is off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Gets activeColor from the swatch text colour, or, when that is -1, from the text colour of
	 * the toolbar theme. inactiveColor is derived from activeColor through the same theme, and
	 * equals it when no toolbar theme attribute resolves. Transport icons and time texts get
	 * activeColor. The shuffle and repeat indicators get inactiveColor here, and updateShuffleIcon
	 * and updateRepeatIcon later recolour them according to the mode.
	 */
	private void applyColorTheme(int swatchTextColor)
	{
		if (swatchTextColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			// With a swatch of -1 and no toolbar theme, activeColor keeps its previous value.
			if (toolbarTheme != 0)
			{
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			activeColor = swatchTextColor;
		}
		inactiveColor = activeColor;
		
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}
		{
			ImageView playIcon = (ImageView) findViewById(R.id.play);
			if (playIcon != null) playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN) ;
	        
	        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
	        if (pauseIcon != null) pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

	        TextView trackTitle = (TextView) findViewById(R.id.track_title);
	        if (trackTitle != null) trackTitle.setTextColor(activeColor);

	        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
	        if (timeCurrent != null) timeCurrent.setTextColor(activeColor);
	        
	        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
	        if (prevIcon != null) prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

	        ImageView nextIcon = (ImageView) findViewById(R.id.next);
	        if (nextIcon != null) nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	        
			ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
			if (shuffleIcon != null) shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

			ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
			if (repeatIcon != null) repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	        
	        TextView timeRemaining = (TextView) findViewById(R.id.time_total);
	        if (timeRemaining != null) timeRemaining.setTextColor(activeColor);
		}
	}
	
	
    /**
     * Order of steps: inflate the controls, wire the buttons, set up the list, restore the saved
     * state, then get a playlist by one of three routes. The routes are waiting for a manager that
     * is already busy, asking the manager to load, or building the list from resources. Ads, the
     * volume stream and the colours come last.
     */
    @Override
	public void onCreate(Bundle bundle) 
    {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio337649_activity_title);

        // The controls start out as a ViewStub. Inflating it with NO_ID keeps the id declared by
        // the inflated layout's root, which is what onToolbarSwatchReady later looks up. If
        // inflation yields nothing, the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
        	viewStub.setLayoutResource(R.layout.music_controls);
        	viewStub.setInflatedId(ViewStub.NO_ID);
        	View view = viewStub.inflate();
        	if (view == null) viewStub.setVisibility(View.GONE);
        }
        
        // The play and pause buttons are kept in fields so that updateControls can switch their
        // visibility without looking them up every time.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);
        
        // Used without a null check here and in several handlers, so the layout must contain the
        // recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        
        // Rows are added or changed without changing the size of the RecyclerView, so adapter
        // updates skip a full relayout.
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
                 
        // -1 means no source has been chosen yet. The default source's name is used as share text
        // when nothing better is available.
        if (listeningSourceId == -1)
        {
        	listeningSourceId = StationNames.getDefaultId(this);
        }
        
        boolean restoringInfo = false;
        // Each key read here must match a key written in onSaveInstanceState. The key
        // "LastBad7Html" is used as it stands on both sides.
        if (bundle != null) 
        {
        	
        	showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
        	lastBadHtml = bundle.getString("LastBad7Html");
        	
        	// A non-null item means a lookup was running when the state was saved. restoringInfo
        	// then forces a zero playlist age below.
        	trackInfoItem = bundle.getParcelable("GettingTrackInfo");
        	if (trackInfoItem != null) 
        	restoringInfo = true;
        	
        	trackInfoTitle = bundle.getString("TrackInfoTitle");
        	trackInfoAlbum = bundle.getString("TrackInfoAlbum");
        	trackInfoArtist = bundle.getString("TrackInfoArtist");
        	trackInfoYear = bundle.getString("TrackInfoYear");
        	trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
        	trackInfoDescription = bundle.getString("TrackInfoDescription");
        	trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
        	
        	statusText = bundle.getString("StatusText");
        	if (statusText != null)
        	{
        		// setTrackTitle stores statusText again and shows it, if the title view already
        		// exists.
        		setTrackTitle(statusText);
        	}

        	// A spinner request that was restored before the options menu existed.
        	// onCreateOptionsMenu starts it once the refresh item is found.
        	refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
        	refreshNeeded = bundle.getBoolean("NeedRefreshAction");
        	playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        
    	// True only on a fresh creation. The first time both a playlist and a bound service are
    	// present, track 0 may start, and the flag is then cleared. This happens in
    	// refreshPlaylistView or in onServiceConnected, whichever comes second.
    	startupPending = (bundle == null);

        // A second load is not started while the manager is busy, for example after a rotation.
        // Its result arrives through PlaylistManagerReceiver, which onStart registers.
        if (Audio337649_PlaylistManager.isLoadingOrExpanding(this))
        {
        	// Service is loading the playlist already, just keep track of when we want to refresh it
        	if (bundle == null)
        	{
        		// Computed only on a fresh start. On recreation the saved flags are kept.
        		playlistExpandable = Playlist.isExpandable(this, R.array.Audio337649_track_types, R.array.Audio337649_track_files);
        		refreshNeeded = playlistExpandable;	
        	}        	
        	
        	// The manager is expanding, so the spinner is requested now and starts once the menu
        	// exists.
        	if (Audio337649_PlaylistManager.isExpanding(this))
        	{
        		// Service is expanding the playlist, show progress bar
        		startRefreshAnimation();
        	}
        }
        else
        {
			// Not loading yet: load a saved one or build it from resources
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio337649_track_types, R.array.Audio337649_track_files);
			// The manager route: a LOAD request with the JSON file name and an age limit. The
			// loaded playlist comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// 24 h × 60 min × 60 s × 1000 ms = 86400000 ms, sent as the maximum age extra.
				long maxPlaylistAge = 86400000L;
				// The limit drops to 0 when the saved state shows the info dialog open or a lookup
				// still pending.
				if (showingTrackInfo || restoringInfo) 
				{
					maxPlaylistAge = 0;
				}
				
				Intent intent = new Intent(
						"com.pelberix.soundeffects.Audio337649.PlaylistManager.action.LOAD", null, this,
						Audio337649_PlaylistManager.class);
				intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME",
						"Audio337649_playlist.json");
				intent.putExtra(
						"com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxPlaylistAge);
				startService(intent);
			}
			else
			{
		        // The direct route: the playlist is built synchronously from the four resource
		        // arrays, using the saved shuffle and repeat modes, and shown at once.
		        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		        // The same id that expandPlaylist gives the seed playlist, so lists from both
		        // routes carry one id.
		        builder.id = "Audio337649/playlist_815366_686137_337649";
		        builder = builder.fromResources(this, R.array.Audio337649_track_files, R.array.Audio337649_track_titles, R.array.Audio337649_track_descriptions, R.array.Audio337649_track_types);
		        builder.source = Playlist.PlaylistSource.AUTOMATIC;
		        builder.shuffleMode = getPlaylistMode();
		        builder.repeatMode = getRepeatMode();
		        
		        builder.activityClassName = getClass().getName();
		        
		        playlist = builder.build();

		        refreshPlaylistView();
			}
        }
        
        // The volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
       
		findViewById(R.id.contentAdLayout);
    	AdManager.loadAds();	             
        
        // Records the display rotation at creation time.
        Display display = ((WindowManager) (getSystemService(WINDOW_SERVICE))).getDefaultDisplay();
        if (display != null)
        {
        	displayRotation = display.getRotation();
        }      	
        // The theme colours apply until a swatch arrives through onToolbarSwatchReady.
        applyColorTheme(-1);
    }
    
    
    private int displayRotation = -1;
    
    
	/**
	 * Managed dialogs are created once per id and reused. onPrepareDialog runs on each showDialog,
	 * so per-track content is filled there and not here.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		switch (id) 
		{
		case DIALOG_TRACK_INFO:
			// The view is kept in trackInfoView so that onPrepareDialog can fill its fields and
			// onSaveInstanceState can read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this).setCancelable(true);
			trackInfoBuilder.setView(trackInfoView);
			trackInfoBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Clearing the flag keeps a later recreation from showing the dialog again.
					showingTrackInfo = false;
				}
			});
			trackInfoBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			AlertDialog trackInfoDialog = trackInfoBuilder.create();
			return trackInfoDialog;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the lookup, forgets the pending item
					// and removes the managed dialog, so the next request builds a fresh one.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Any running lookup is cancelled and the pending item and service reference are dropped. The
	 * service is not unbound here, because onStop already did that.
	 */
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
	       // Stores the first visible row, the player state and the current track in the
	       // activity's private preferences, so refreshPlaylistView can restore the scroll
	       // position.
	       saveListPosition();
	       
		// Reset here and set in onRetainCustomNonConfigurationInstance.
		configChanging = false;
	}

	/**
	 * Runs on every showDialog. For the info dialog it copies the stored strings into the view.
	 * For the progress dialog it picks and starts a lookup that suits the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{

		super.onPrepareDialog(id, dialog);

		// get the values that will be displayed in the dialog

		switch (id) 
		{
		case DIALOG_TRACK_INFO:
			// Returns without filling the view when the flag is clear or the dialog view does not
			// exist yet.
			if (!showingTrackInfo || trackInfoView == null)
			{
				return;
			}
			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) 
			{
				// A null or empty title shows the track_has_no_title text.
				if (trackInfoTitle != null	&& trackInfoTitle.length() > 0) 
				{
					titleText.setText(trackInfoTitle);
				} 
				else 
				{
					titleText.setText(getString(R.string.track_has_no_title));
				}
			}
			
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Each optional field has a heading, a divider line and a text view. All three are
			// shown when the string is non-empty and all three are set to GONE otherwise, so an
			// empty artist leaves no gap.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
				if (artistText != null) 
				{
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} 
			else
			{
				if (artistHeading != null) artistHeading.setVisibility(View.GONE);
				if (artistLine != null) artistLine.setVisibility(View.GONE);
				if (artistText != null) artistText.setVisibility(View.GONE);
			} 
			
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
				if (albumText != null) 
				{
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} 
			else
			{
				if (albumHeading != null) albumHeading.setVisibility(View.GONE);
				if (albumLine != null) albumLine.setVisibility(View.GONE);
				if (albumText != null) albumText.setVisibility(View.GONE);
			} 
			
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
				if (yearText != null) 
				{
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} 
			else
			{
				if (yearHeading != null) yearHeading.setVisibility(View.GONE);
				if (yearLine != null) yearLine.setVisibility(View.GONE);
				if (yearText != null) yearText.setVisibility(View.GONE);
			} 
			
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null) 
				{
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} 
			else
			{
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
			} 
		
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null) 
				{
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					
	 				final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
		            	// The scroll is posted so that it runs after layout. Otherwise the scroll
		            	// view would have no content height yet, and the offset restored from
		            	// onSaveInstanceState would be clamped to the top.
		            	scrollView.post(new Runnable() { 
		                    @Override
		                    public void run() { 
		                        scrollView.scrollTo(0, trackInfoScrollY); 
		                    } 
		                    }); 
					}
				}
			} 
			else
			{
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null) descriptionText.setVisibility(View.GONE);
			} 
			break;
			
		case DIALOG_GETTING_TRACK_INFO:
			// Lookups: a live stream fetches the stream's status page, unless its uri equals
			// lastBadHtml. An asset reads tags from an asset file descriptor. Anything else reads
			// stream metadata from its uri. Each route stores the task in trackInfoTask so it can
			// be cancelled.
			final AudioItem selectedItem = trackInfoItem;
			if (selectedItem != null)
			{
				if (selectedItem.type.isLiveStream())
				{
					if (isDifferentFromLastError(selectedItem.uri))
					{
						// Kept while the fetch runs, so onSaveInstanceState can save the pending
						// item.
						this.trackInfoItem = selectedItem;

						// Shoutcast status page of the stream
						MetadataFetchTask.ActionCallback shoutcastCallback = new Audio337649MetadataResultListener(this, selectedItem);

						MetadataFetchTask shoutcastInfoTask = new MetadataFetchTask(shoutcastCallback);
						trackInfoTask = shoutcastInfoTask;
						shoutcastInfoTask.execute(selectedItem.uri);
						return;
					}
					// The same uri as lastBadHtml: the dialog opens straight away with empty
					// metadata and no fetch.
					showTrackInfo(this, selectedItem, TrackMetadata.empty());
					return;
				}

				this.trackInfoItem = selectedItem;
				TrackInfoListener trackInfoCallback = new Audio337649TrackInfoLoadedListener(this, selectedItem);

				if (selectedItem.isAsset())
				{
					// task takes a single FileDescriptor
					AssetInfoTask assetInfoTask = new AssetInfoTask(
							trackInfoCallback);
					trackInfoTask = assetInfoTask;	
					try 
					{
						String filename = selectedItem.uri;
						// A non-empty playlist folder is placed in front of the file name. For
						// example, folder "sounds" and uri "bell.mp3" give "sounds/bell.mp3".
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder))
			            {
							filename = folder + "/" + filename;
			            }

						// openFd throws an IOException when the asset is missing or is stored
						// compressed, and the catch block below handles both cases.
						assetInfoTask.execute(getAssets().openFd(filename));
					} 
					catch (IOException exc) 
					{
						// The task and the item are cleared first, so the fallback dialog does not
						// leave a lookup recorded as pending.
						exc.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						// The dialog without tags is posted through the handler, so it runs after
						// the current prepare call has returned.
						if (handler != null)
						{
							handler.post(new Audio337649ShowTrackInfoRunnable(this, selectedItem));
						}				        	
					}
					return;
				}

				StreamMetadataTask streamMetadataTask = new StreamMetadataTask(
						trackInfoCallback);
				trackInfoTask = streamMetadataTask;
				// Remote non-live items: metadata is read from the uri by a task that reports back
				// through the same listener type the asset route uses.
				streamMetadataTask.execute(selectedItem.uri);
				return;
			}
			// With no item to describe, the dialog is dropped with an error toast on a later pass
			// of the message loop.
			if (handler != null)
			{
				handler.post(new Audio337649TrackInfoErrorRunnable(this));
			}				
			break;
		}
	}

	/**
	 * Static so that the lookup callbacks can call it with an activity reference. The task and the
	 * item are cleared on the calling thread. The dialog work is posted to handler, so it runs on
	 * the main thread: it removes the progress dialog, builds the title and status summary, blanks
	 * artist, album and year so their rows hide, resets the scroll and shows the info dialog.
	 */
	static void showTrackInfo(final Audio337649 activity, final AudioItem trackInfoItem, final TrackMetadata metadata) 
	{		
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;

		if (activity.handler != null)
		{
			activity.handler.post(new Runnable() 
			{
				@Override
				public void run() 
				{
					activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					String shoutcastSummary = "";
					
					// A null metadata object or the empty() value used by the no-fetch route gives
					// the item title alone and an empty summary, which hides the status section.
					if (metadata != null && metadata != TrackMetadata.empty()) 
					{
						String sep = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) 
						{
							// A song title is appended after a blank line. With item title "Radio"
							// and song title "Song" the title reads "Radio", an empty line, then
							// "Song".
							activity.trackInfoTitle = trackInfoItem.title + sep	+ sep
									+ metadata.getSongTitle();
						} 
						else 
						{
							activity.trackInfoTitle = trackInfoItem.title;
						}

						// The summary has five lines joined with the platform line separator:
						// online or offline (any non-zero status counts as online), current and
						// unique listeners, peak listeners, maximum listeners and bitrate.
						shoutcastSummary = activity.getString(metadata.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ sep
								+ activity.getString(R.string.metadata_current_listeners, 
										metadata.currentListeners, metadata.uniqueListeners)
								+ sep
								+ activity.getString(R.string.metadata_peak_listeners, 
										metadata.peakListeners)
								+ sep
								+ activity.getString(R.string.metadata_max_listeners, 
										metadata.maxListeners)
								+ sep
								+ activity.getString(R.string.metadata_bitrate,
										metadata.bitrate);

					} 
					else 
					{
						activity.trackInfoTitle = trackInfoItem.title;
					}

					activity.trackInfoShoutcast = shoutcastSummary;
					activity.trackInfoArtist = "";
					activity.trackInfoAlbum = "";
					activity.trackInfoYear = "";
					activity.trackInfoDescription = trackInfoItem.description;
					activity.trackInfoScrollY = 0;	

					activity.showingTrackInfo = true;
					activity.showDialog(DIALOG_TRACK_INFO);
					
					activity.isDifferentFromLastError(trackInfoItem.uri);
				}
			});
		}		
	}

	/**
	 * Called by the track-info helpers before they fill the dialog: the lookup is over, so it is
	 * no longer kept for cancelling.
	 */
	static void clearTrackInfoTask(Audio337649 activity)
	{
		activity.trackInfoTask = null;
	}

	/**
	 * Called by the track-info helpers before dialog 2 opens: new info starts scrolled to the top.
	 */
	static void resetTrackInfoScroll(Audio337649 activity)
	{
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Called by the track-info helpers: no item waits for info any more, so a recreated screen
	 * does not fetch again.
	 */
	static void clearPendingTrackInfoItem(Audio337649 activity)
	{
		activity.trackInfoItem = null;
	}

	/**
	 * True only when uri is non-null and differs from lastBadHtml. A null uri gives false, so a
	 * live item without a uri opens the dialog with empty metadata and no fetch.
	 */
	private boolean isDifferentFromLastError(String uri) 
	{
		if (uri != null && !uri.equals(lastBadHtml)) 
		{
			return true;
		}
		return false;
	}

	/**
	 * With title "T", artist "A", album "B" and year "Y" the result is "T (A, B, Y)". Album and
	 * year only gives "T (B, Y)", and year only gives "T (Y)". Remote items get a space and the
	 * uri appended. With no title, the uri stands alone. The result goes through listening_to,
	 * or is empty when there is no text, as for a null item.
	 */
	private String formatTrackText(AudioItem item)
	{
		String trackText = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details += artist;
						if (hasAlbum) details += ", " + album;
						if (hasYear) details += ", " + year;
					}
					else if (hasAlbum)
					{
						details += album;
						if (hasYear) details += ", " + year;
					}
					else
					{
						if (hasYear) details += year;
					}
					title = details + ")";
				}
				if (item.shareWithUri())
				{
					trackText = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else
				{
					trackText = title;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				trackText = item.uri;
			}
		}
		return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
	}
    
    /**
     * The type and index are stored before anything else, because the rationale dialog listeners
     * and onRequestPermissionsResult read them back later. Without storage permission the request
     * is made, after an explanation when the system asks for one, and the result continues in
     * onRequestPermissionsResult. With permission, the sound is set at once and both fields are
     * cleared.
     */
    private void requestSetAsSound(int ringtoneType, int trackIndex)
    {
    	permissionRequestCode = ringtoneType;
    	pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, 
        		Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) 
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
            {
            	showPermissionDialog(getString(R.string.file_save_permission_request),
                		new DialogInterface.OnClickListener() {
        	                @Override
        	                public void onClick(DialogInterface dialog, int which) 
        	                {
        	                    switch (which) 
        	                    {
        	                        case DialogInterface.BUTTON_POSITIVE:
        	                            // The request code is read from the field at the moment of
        	                            // the click, and ends up as one of 1 to 3 in
        	                            // onRequestPermissionsResult.
        	                            ActivityCompat.requestPermissions(Audio337649.this,
        	                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
        	                                    permissionRequestCode);
        	                            break;

        	                        case DialogInterface.BUTTON_NEGATIVE:
        	                        default:
        	                        	// Declining or pressing back abandons the request, so no
        	                        	// stale index is used later.
        	                        	permissionRequestCode = -1;
        	                        	pendingTrackIndex = -1;
        	                            return;
        	                    }
        	                }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) 
                            {
                            	permissionRequestCode = -1;
                            	pendingTrackIndex = -1;
                            }
                        });
            } 
            else 
            {
	            // No explanation needed, we can request the permission.
	            ActivityCompat.requestPermissions(this,
	                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                    ringtoneType);
            }
        } 
        else 
        {
			// Maps the menu group to a RingtoneManager type. Only groups 1 to 3 reach this point,
			// so share (4) is never mapped.
			switch (ringtoneType) 
			{
			case DIALOG_ALERT_RINGTONE:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case DIALOG_ALERT_NOTIFICATION:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case DIALOG_ALERT_ALARM:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			
        	permissionRequestCode = -1;
        	pendingTrackIndex = -1;
        }        		
    }

    /**
     * Checks in this order, each with its own toast on failure: external storage mounted, playlist
     * present, valid index, not a live stream, and telephony present when a ringtone is requested.
     * The work itself is handed to SetRingtoneService as the item, the playlist folder and the
     * sound type. Its result comes back as a broadcast that SetRingtoneReceiver receives.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
    	if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    	{
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
    				Toast.LENGTH_LONG).show();
    		return;
    	}
    	if (playlist == null)
    	{
    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		return;
    	}
    	AudioItem item = null;
    	if (playlist.isValidIndex(trackIndex))
    	{
    		item = playlist.getItem(trackIndex);
    	}
    	if (item == null)
    	{
    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    		return;
    	}
    	if (item.type.isLiveStream())
    	{
    		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
    				Toast.LENGTH_LONG).show();
    		return;
    	}
    	if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
    	{
    		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    		return;
    	}
    	Intent intent = new Intent(this, SetRingtoneService.class);
    	intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_ITEM", item);
    	intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    	intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_TYPE", soundType);
    	startService(intent);
    }

    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager constants
     * used by setAsSound.
     */
    private String getSoundTypeName(int soundType)
    {
    	int nameId;
    	switch (soundType)
    	{
    	case RingtoneManager.TYPE_RINGTONE:
    		nameId = R.string.ringtone;
    		break;
    	case RingtoneManager.TYPE_NOTIFICATION:
    		nameId = R.string.notification_sound;
    		break;
    	case RingtoneManager.TYPE_ALARM:
    		nameId = R.string.alarm_sound;
    		break;
    	default:
    		throw new IllegalArgumentException("Invalid type: " + soundType);
    	}
    	return getString(nameId);
    }
    

    private void showPermissionDialog(String msg, 
    		DialogInterface.OnClickListener listener,
    		DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by its which argument. Back or a
        // tap outside goes to cancelListener instead.
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    
    
	//Menu code
 
	private boolean ringtoneMenuEnabled = true;
	/**
	 * These flags decide both whether onCreateItemContextMenu adds an entry and whether
	 * onContextItemSelected acts on it.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * When true, share is a toolbar action with its own icon. When false, it is removed from the
	 * menu.
	 */
	private boolean shareActionEnabled = true;
	/**
	 * Set only when onCreateOptionsMenu keeps the refresh entry. startRefreshAnimation and
	 * stopRefreshAnimation act on it only when it is non-null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True while a spinner was requested before the refresh item existed. onCreateOptionsMenu then
	 * starts it, and startRefreshAnimation clears the flag once the item has been expanded.
	 */
	private boolean refreshAnimating;	
	/**
	 * Whether the refresh entry stays in the menu. It is set only for manager-owned playlists.
	 */
	private boolean refreshNeeded;
	
	    
    /**
     * The share and refresh entries depend on flags, so they are adjusted before the base class
     * adds its own items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	boolean createdMenu = false;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
    			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                	shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }        		
            }     
        }
        else
        {
        	menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
	        refreshMenuItem = menu.findItem(R.id.refresh);	    	
	        // The item was just found, so startRefreshAnimation expands it and clears the pending
	        // flag.
	        if (refreshAnimating)
	        {
	        	startRefreshAnimation();
	        }
        }
        else
        {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        // The base class gets the inflater it already used, so it can add its own entries to this
        // menu.
        createdMenu = super.onCreateOptionsMenu(menuInflater, menu, false);
        
        return createdMenu;
    }

	/**
	 * Request codes 1 to 3 come from requestSetAsSound and map to ringtone, notification and
	 * alarm. A denied request, or an empty result from a cancelled one, leaves the sound
	 * unchanged.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions,
			int[] grantResults) 
	{
		 switch (requestCode) 
		 {
		 	case DIALOG_ALERT_RINGTONE:
		 	{
		 		// If request is cancelled, the result arrays are empty.
		 		if (grantResults.length > 0
		 				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) 
		 		{
		 			setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE); 
		 		}
		 		break;
		 	}
		 	
		 	case DIALOG_ALERT_NOTIFICATION:
		 	{
		 		// If request is cancelled, the result arrays are empty.
		 		if (grantResults.length > 0
		 				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) 
		 		{
		 			setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION); 
		 		}
		 		break;
		 	}
		 	
		 	case DIALOG_ALERT_ALARM:
		 	{
		 		// If request is cancelled, the result arrays are empty.
		 		if (grantResults.length > 0
		 				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) 
		 		{
		 			setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM); 
		 		}
		 		break;
		 	}
		 
		 	default:
		 		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		 }

		 // The pending values are cleared after every request code, including codes passed on to
		 // the base class.
		 permissionRequestCode = -1;
		 pendingTrackIndex = -1;
	}
    
    @Override
    protected void onRestart() 
    {
    	super.onRestart();
    	// Ads resume on restart only for manager-owned playlists.
    	if (playlistExpandable)
    	{
    		AdManager.resume();
    	}
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle inState) 
    {
    	super.onRestoreInstanceState(inState);
    }
    
    @Override
    protected void onResume() 
    {
    	super.onResume();
    }
    
	@Override
	public Object onRetainCustomNonConfigurationInstance() 
	{
		// Marks that the activity is being recreated for a configuration change. onPause resets
		// the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
    
    /**
     * Writes the keys that onCreate reads back. The pending item is written only when a lookup is
     * running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
    	super.onSaveInstanceState(outState);
    	
    	if (trackInfoItem != null) 
        {
        	outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
    	
    	outState.putString("LastBad7Html", lastBadHtml);
    	
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The scroll offset is read from the live dialog only while it is showing. Otherwise no
    	// key is written, and onCreate falls back to 0.
    	if (showingTrackInfo && trackInfoView != null)
    	{
    		View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null)
    		{
    			trackInfoScrollY = scrollView.getScrollY();
    			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
    	}
    	
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
    	
    	outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    	outState.putBoolean("NeedRefreshAction", refreshNeeded);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	
    	outState.putString("StatusText", statusText);
    }
    
    /**
     * The player type is read from the preferences first. The services are then bound and the
     * receivers registered, each guarded, so a repeated onStart does not duplicate them. The
     * controls are refreshed last, which disables the seek bar until a service for this playlist
     * is known.
     */
    @Override
    protected void onStart() 
    {
    	super.onStart();
    	
        playerType = PodcastPreferences.getPlayerType(this);

    	// bindRequested covers the gap before onServiceConnected sets serviceBound, so a second
    	// onStart during that gap does not bind twice.
    	if (!serviceBound && !bindRequested)
    	{
	    	bindRequested = true;
			Intent bindIntent = new Intent("com.pelberix.soundeffects.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
	        bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
    	}
		// The cache service is bound through cacheConnection, which opens this screen's index.
		if (!cacheBound)
		{
			// bindService reports whether the binding was requested. That value is stored at once,
			// so onStop can unbind even before the connection arrives.
			cacheBound = bindService(new Intent("com.pelberix.soundeffects.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (playerReceiver == null)
		{
	    	// Player broadcasts: the state, now-playing text, position, track change and errors.
	    	// AudioServiceReceiver ignores all of them unless this screen's playlist is the active
	    	// one.
	    	IntentFilter playerFilter = new IntentFilter("com.pelberix.soundeffects.broadcast.STATE_CHANGED");
	    	playerFilter.addAction("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	playerFilter.addAction("com.pelberix.soundeffects.broadcast.POSITION_CHANGED");
	    	playerFilter.addAction("com.pelberix.soundeffects.broadcast.TRACK_CHANGED");
	    	playerFilter.addAction("com.pelberix.soundeffects.broadcast.ERROR");		        
	      	playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
			playerReceiver = new AudioServiceReceiver();
	    	if (playerReceiver != null) registerReceiver(playerReceiver, playerFilter);
		}
		
		if (ringtoneReceiver == null)
		{
	    	IntentFilter ringtoneFilter = new IntentFilter("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET");
	    	ringtoneFilter.addAction("com.pelberix.soundeffects.SetRingtoneService.ERROR");		        
	    	ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		
		if (playlistManagerReceiver == null)
		{	        
			IntentFilter filter = new IntentFilter("com.pelberix.soundeffects.Audio337649.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pelberix.soundeffects.Audio337649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelberix.soundeffects.Audio337649.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelberix.soundeffects.Audio337649.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelberix.soundeffects.Audio337649.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, filter);
		}
		
        // audioService is not cleared in onStop. After a restart the controls reflect the previous
        // service reference until the new connection arrives.
        updatePlayerControls();
    }
    
    @Override
    protected void onStop()
    {
    	super.onStop();
    	
    	// A manager-owned playlist is saved unless the manager is already saving or expanding. An
    	// expand request in this class asks the manager to save afterwards.
    	if (playlistExpandable && 
    		!Audio337649_PlaylistManager.isSavingOrExpanding(this)) 
    	{
			savePlaylist();
		}
		
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// The player connection is released after a bind request or a completed bind, and both
		// flags are reset for the next onStart.
		if (serviceBound || bindRequested)
        {
        	unbindService(playerConnection);
        	serviceBound = false;
        	bindRequested = false;
        }	
        if (cacheBound)
        {
        	unbindService(cacheConnection);
        	cacheBound = false;
        }
        if (playerReceiver != null)
        {
        	unregisterReceiver(playerReceiver);
        	playerReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
        	unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
        	unregisterReceiver(playlistManagerReceiver);
        	playlistManagerReceiver = null;
        }
        if (blinkHelper != null)
        {
        	// The blink timer is stopped and the time is made visible again, so the label is not
        	// left invisible halfway through a blink.
        	blinkHelper.stop();
        	if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
        }
        
        // The cached views are dropped. The next setTrackTitle and updatePlayerControls look them
        // up again, and a null trackTitleView also makes updatePlayerControls reapply the
        // now-playing text.
        trackTitleView = null;
        seekBar = null;
        
		// Collapses the spinner and clears any pending spinner request.
		stopRefreshAnimation();
    }
    
    @Override
    protected void onUserLeaveHint() 
    {
    }
    
	@Override
	protected void setContentView() 
	{
		// Supplies this screen's layout to the base activity.
		setContentView(R.layout.audio_main);
	}
    
	/**
	 * Repeat entries act only when a playlist exists. Shuffle entries leave handled false, so the
	 * item also goes to the base class. Any entry not handled here falls through to
	 * super.onOptionsItemSelected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
    {    	
    	boolean handled = false;
    	Playlist.RepeatMode repeatMode = null;
    	Playlist.ShuffleMode shuffleMode = null;
    	
    	int id = item.getItemId();
    	switch (id)
    	{
    	
   	        case R.id.repeat_mode_off:
   	        	if (playlist != null)
   	        	{
   	        		repeatMode = Playlist.RepeatMode.OFF;
       	    		setRepeatMode(repeatMode,
       	    				null);
       	    		handled = true;
   	        	}
   				break;
   	        	
   	        case R.id.repeat_mode_single:    				
	        	if (playlist != null)
	        	{
	        		repeatMode = Playlist.RepeatMode.ONE_TRACK;
        	   		setRepeatMode(repeatMode,
				    		null);
        	   		handled = true;
	        	}
				break;
   	        	
   	        case R.id.repeat_mode_all:    				
	        	if (playlist != null)
	        	{
	        		repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			        setRepeatMode(repeatMode,
				    		null);
			        handled = true;
	        	}
				break;
   			
   	         case R.id.shuffle_mode_off:
   	        	 shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
   	        	 setShuffleMode(shuffleMode,
  	        			null);
   	        	 break;
   	        	
   	          case R.id.shuffle_mode_on:      
   	        	  shuffleMode = Playlist.ShuffleMode.SHUFFLE;
   	        	  setShuffleMode(shuffleMode,
			        		null);
   	        	 break;

    			
    		case R.id.goto_current_track:
    			handled = true;
    			
    			// This entry only shows the no_current_track message.
    			Toast.makeText(this, R.string.no_current_track,
    					Toast.LENGTH_LONG).show();

    			break;
    		case R.id.stop:
    			
    			handled = true;
    			
    			if (audioService != null)
    			{
	    			// Stop is sent as an intent to the service's own class, using the action name
	    			// the service reports.
	    			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	    			startService(stopIntent);
    			}
    			break;

    		case R.id.refresh:
    			
    			handled = true;
    			
    			// The list position is saved before the playlist is replaced, so
    			// refreshPlaylistView can scroll back to it after the expand finishes.
    			saveListPosition();
    			
				expandPlaylist();
						
				Audio_getEventName();
				getActivityTitleForAnalytics();
	        				
    			break;
    			
    		case R.id.share:
    			
	        	// Share text: when the service has a track, the now-playing text wrapped in
	        	// listening_to, unless it equals no_track, with a space and the uri appended when
	        	// the item shares its uri. Without a service track, formatTrackText of the
	        	// playlist's current item is used. For example, now playing "Bell" with a shared
	        	// uri U gives listening_to("Bell") + " " + U. When all of these are empty, the
	        	// default source name is used.
	        	String trackInfo = "";
	        	
	        	if (audioService != null && audioService.hasTrack())
	            {
	            	String titleText = audioService.getNowPlayingText();
	            	if (titleText != null && titleText.length() > 0)
	            	{
	            		if (!titleText.equals(getString(R.string.no_track)))
	            		{
	            			trackInfo = getString(R.string.listening_to, titleText);
	            		}
	            	}
	            	
	                AudioItem currentItem = audioService.getCurrentItem();
	                if (currentItem != null)
	                {
	            		if (currentItem.shareWithUri())
	            		{
	            			if (trackInfo.length() > 0)
	            			{
	            				trackInfo += " ";
	            			}
	            			trackInfo += currentItem.uri;
	            		}
	                }
	            }
	        	else if (playlist != null)
	        	{
		        	int index = playlist.getCurrentIndex();
		        	if (index != -1)
		        	{
		        		AudioItem currentItem = playlist.getCurrentItem();
		        		trackInfo = formatTrackText(currentItem); 
		        	}
	        	}
	            
	    		if (trackInfo.length() == 0)
	    		{
	            	trackInfo = getString(R.string.listening_to, StationNames.getName(this, listeningSourceId));
	    		}
	        	
    			Intent shareIntent = new Intent(Intent.ACTION_SEND);
    			shareIntent.setType("text/plain");
    			shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
    			startActivity(shareIntent);

    			handled = true;
    			break;
    	
    	}
    	

    	// Other menu item has been selected but not yet handled    	
        if (!handled)
        {
        	handled = super.onOptionsItemSelected(item);
        }
    	
    	if (!handled)
    	{
        	return false;
    	}
    	else
    	{
            return true;
    	}
    }
    
    /**
     * The checked radio entry in each submenu follows the saved preferences each time the menu is
     * shown. An unknown shuffle mode checks "on" and an unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
    	
    	boolean returnValue = false;
    	
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
        	SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                MenuItem shuffleModeItem = null; 
                switch (shuffleMode)
                {	
                	case SEQUENTIAL:
               			shuffleModeItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
	       				if (shuffleModeItem != null)
	       				{
	       					shuffleModeItem.setChecked(true);
	       				}
                		break;
                		
                	case SHUFFLE:
                	default:               			
               			shuffleModeItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
	       				if (shuffleModeItem != null)
	       				{
	       					shuffleModeItem.setChecked(true);
	       				}
                		break;
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
        	SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                MenuItem repeatModeItem = null; 
                switch (repeatMode)
                {
                	case OFF:
                	default:                            
                		repeatModeItem = repeatMenu.findItem(R.id.repeat_mode_off);
	       				if (repeatModeItem != null)
	       				{
	       					repeatModeItem.setChecked(true);
	       				}
                		break;
                	
                	case ONE_TRACK:                            
                		repeatModeItem = repeatMenu.findItem(R.id.repeat_mode_single);
	       				if (repeatModeItem != null)
	       				{
	       					repeatModeItem.setChecked(true);
	       				}
                		break;
                		
                	case ALL_TRACKS:
                		repeatModeItem = repeatMenu.findItem(R.id.repeat_mode_all);
	       				if (repeatModeItem != null)
	       				{
	       					repeatModeItem.setChecked(true);
	       				}
                		break;
                }      
            }
        }
	    returnValue = super.onPrepareOptionsMenu(menu);	        
    	return returnValue;
    }            
    
    /**
     * Reads PLAYLIST_MODE from the shared preferences file that setShuffleMode writes, defaulting
     * to SEQUENTIAL. valueOf either returns a constant or throws IllegalArgumentException for an
     * unknown stored name, so shuffleMode is null afterwards only when prefs is null.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
    	Playlist.ShuffleMode shuffleMode = null;
    	SharedPreferences prefs = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
        {
        	if (playlist != null) shuffleMode = playlist.shuffleMode;
        	else if (audioService != null) shuffleMode = audioService.getShuffleMode();
        	else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
		return shuffleMode;
    }
    
    /**
     * The same lookup as getPlaylistMode, for REPEAT_MODE with OFF as the default, in the same
     * preferences file.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
    	Playlist.RepeatMode repeatMode = null;
    	SharedPreferences prefs = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) 
        {
        	if (playlist != null) repeatMode = playlist.repeatMode;
        	else if (audioService != null) repeatMode = audioService.getRepeatMode();
        	else repeatMode = Playlist.RepeatMode.OFF;
        }
		return repeatMode;
    }

    /**
     * The mode is applied to the local playlist, which is shuffled right away for SHUFFLE. The
     * service's playlist gets the same mode, but is shuffled only when its order does not already
     * match the local one. When the service holds the same list object, for example, it is not
     * shuffled a second time. The icon and the stored preference follow, and then the optional
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
    	if (playlist != null)
    	{
    		playlist.shuffleMode = shuffleMode;
    		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
    		{
    			playlist.shuffle();
    		}
    	}
    	Playlist servicePlaylist = null;
    	if (audioService != null)
    	{
    		servicePlaylist = audioService.getPlaylist();
    	}
    	if (servicePlaylist != null)
    	{
    		servicePlaylist.shuffleMode = shuffleMode;
    		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && 
    				(playlist == null || !servicePlaylist.hasSameOrder(playlist)))
    		{
    			servicePlaylist.shuffle();
    		}
    	}
    	updateShuffleIcon(shuffleMode);
    	SharedPreferences prefs = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
    	if (prefs != null)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null)
    		{
    			editor.putString("PLAYLIST_MODE", shuffleMode.name());
    			// commit writes synchronously, so the next getPlaylistMode call already sees the
    			// new value.
    			editor.commit();
    		}
    	}
    	if (message != null && message.length() > 0)
    	{
    		showToast(message);
    	}
    }

    /**
     * The service receives the mode through its own setter rather than through its playlist field.
     * The local playlist, the icon and the stored preference then follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
    	if (audioService != null)
    	{
    		audioService.setRepeatMode(repeatMode);
    	}
    	if (playlist != null)
    	{
    		playlist.repeatMode = repeatMode;
    	}
    	updateRepeatIcon(repeatMode);
    	SharedPreferences prefs = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
    	if (prefs != null)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null)
    		{
    			editor.putString("REPEAT_MODE", repeatMode.name());
    			editor.commit();
    		}
    	}
    	if (message != null && message.length() > 0)
    	{
    		showToast(message);
    	}
    }

    /**
     * SEQUENTIAL restores the plain shuffle drawable with the inactive tint. SHUFFLE keeps the
     * current drawable and uses the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
    	ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    	if (shuffleButton == null)
    	{
    		return;
    	}
    	int color;
    	switch (shuffleMode)
    	{
    		case SEQUENTIAL:
    			shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    			color = inactiveColor;
    			break;
    		case SHUFFLE:
    			color = activeColor;
    			break;
    		default:
    			shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    			return;
    	}
    	shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * OFF uses the plain repeat drawable with the inactive tint. ONE_TRACK uses the repeat-one
     * drawable with the active tint. ALL_TRACKS uses the plain drawable and ends up with the
     * active tint, so only the tint tells it apart from OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
    	ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    	if (repeatIcon == null)
    	{
    		return;
    	}
    	int color;
    	switch (repeatMode)
    	{
    		case OFF:
    			repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    			color = inactiveColor;
    			break;
    		case ONE_TRACK:
    			repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
    			color = activeColor;
    			break;
    		case ALL_TRACKS:
    			repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    			repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
    			color = activeColor;
    			break;
    		default:
    			repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    			return;
    	}
    	repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void updateModeIcons()
    {
    	// Both icons follow the stored preferences, not the modes held by the playlist objects.
    	updateShuffleIcon(getPlaylistMode());
    	updateRepeatIcon(getRepeatMode());
    }
    
    /**
     * See onCreate: set on a fresh creation and cleared once the startup playback decision has
     * been made.
     */
    private boolean startupPending;
    private boolean configChanging;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * The first completely visible row is stored under listIndex. -1, which means no row is fully
     * visible (for example an empty list), becomes 0. The player state and current index are
     * stored only when a playlist exists.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int index = 0;
        	index = layoutManager.findFirstCompletelyVisibleItemPosition();
        	if (index == -1)
        	{
        		index = 0;
        	}
        	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        	if (prefs != null)
        	{
	        	SharedPreferences.Editor editor = prefs.edit();
	        	if (editor != null)
	        	{
	        		editor.putInt("listIndex", index);

	        		if (playlist != null)
	        		{
	    	        	editor.putString("playerState", playlist.playerState.name());
	    	        	editor.putInt("currentTrack", playlist.getCurrentIndex());
	        		}
	
	    			editor.commit();
	        	}
        	}
        }
    }
    
    /**
     * The adapter is created once, with this activity as click and context menu listener. Later
     * calls only swap its playlist. The saved row is then scrolled into view, and the startup
     * playback decision runs if onServiceConnected has not already made it.
     */
    private void refreshPlaylistView()
    {
    	if (recyclerView == null)
    	{
    		return;
    	}
    	
    	if (recyclerView.getAdapter() == null)
    	{    		
	    	recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio337649));
    	}
    	else
    	{
    		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    		if (adapter != null)
    		{
    			adapter.setPlaylist(playlist);
    		}
    	}
        
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	    if (prefs != null)
	    {
	        int index = prefs.getInt("listIndex", 0);
	        
	        if (layoutManager != null) layoutManager.scrollToPosition(index);
	    } 
	    if (startupPending && playlist != null && audioService != null)
        {
        	boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
        	
        	// Track 0 starts when the service is stopped, or when it is paused on a different
        	// playlist. A paused session on this playlist is left for the user to resume.
        	if (audioService.isStopped() || 
        			(audioService.isPaused() && !isPlaylistActive))
        	{
        		playTrack(0);
        	}
        	
        	startupPending = false;
        }
    }

    // Hands the loaded playlist to the service, keeping its current track and state
    private void syncServicePlaylist(Playlist newPlaylist)
    {
    	// Does nothing until the service is bound. Both callers assign playlist = newPlaylist
    	// first, so the isEquivalentTo check below compares the service's list with the incoming one.
    	if (audioService != null && newPlaylist != null)
    	{
    		Playlist oldPlaylist = audioService.getPlaylist();
    		if (oldPlaylist != null)
    		{
    			// Keep sync directly ahead of the isEquivalentTo and isSameAs calls that
    			// follow.
    			Playlist.sync();
    			if (!oldPlaylist.isEquivalentTo(playlist))
    			{
    				// A list that is neither equivalent to nor the same as the service's one
    				// returns before setPlaylist, so the service keeps playing its own list.
    				if (!oldPlaylist.isSameAs(newPlaylist))
    				{
    					return;
    				}
    				// Carries the playing position across. The old index is kept while it points
    				// at the service's current item in newPlaylist too. Otherwise newPlaylist is
    				// searched for that item, first as an item and then by uri. Example: the old
    				// list reports index 4 but newPlaylist holds another item there, so the played
    				// item's position in newPlaylist, say 7, is used.
    				int index = oldPlaylist.getCurrentIndex();
    				if (index == -1 || 
    					!AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
    				{
    					AudioItem currentItem = audioService.getCurrentItem();
    					if (currentItem != null)
    					{
    						index = newPlaylist.indexOf(currentItem);
    						if (index == -1)
    						{
    							index = newPlaylist.indexOfUri(currentItem.uri);
    						}
    					}
    					else
    					{
    						index = -1;
    					}
    				}
    				// An index of -1, or one outside newPlaylist, leaves newPlaylist's current
    				// index as it was.
    				if (newPlaylist.isValidIndex(index))
    				{
    					newPlaylist.setCurrentIndex(index);
    				}
    			}
    			// The incoming list takes over the service's playback state, even when no current
    			// index was carried across.
    			newPlaylist.playerState = audioService.getState();
    		}
    		// Every setPlaylist call in this class is followed by resetting startPosition to 0.
    		audioService.setPlaylist(newPlaylist);
    		audioService.startPosition = 0;
    	}
    }

	/**
	 * Registered in onStart and unregistered in onStop, so the manager's answers are lost while
	 * the screen is stopped.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
    
	/**
	 * Handles the manager's answers. A loaded or expanded playlist replaces the playlist field,
	 * takes the saved modes and is synced into the service. NOT_LOADED falls back to expanding
	 * from resources. Only an expand error has an effect, which is to stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver 
	{

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String intentAction = intent.getAction();
			if ("com.pelberix.soundeffects.Audio337649.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(intentAction)) 
			{
				// done loading
				boolean playlistChanged = audioService != null
						&& (audioService.getPlaylist() == null || 
								audioService.getPlaylist().isSameAs(playlist));
				
				// Keep track of current repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The modes come from the preferences, so the user's choices override whatever the
				// loaded file held.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// Load playlist created by the manager service
				Playlist loadedPlaylist = Audio337649_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
			
					// Apply saved player settings
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
			
					refreshPlaylistView();
					updateModeIcons();
					
					// A freshly loaded list is written back through a SAVE request.
					savePlaylist();
					
					if (playlistChanged)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayerControls();
					
					// Adjust blinker on time if paused
					if (audioService != null && isCurrentPlaylistActive()) 
					{
						// A paused session on this list starts the blinking time label.
						if (audioService.getState() == AudioService.PlaybackState.Paused) 
						{
							if (blinkHelper != null) blinkHelper.start();
						}
					}
				}
			} 
			else if ("com.pelberix.soundeffects.Audio337649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(intentAction)) 
			{
				// Let manager know we want to (re)load the playlist
				expandPlaylist();
			}
			else if ("com.pelberix.soundeffects.Audio337649.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(intentAction)) 
			{
				boolean playlistChanged = audioService != null
						&& (audioService.getPlaylist() == null || 
						audioService.getPlaylist().isSameAs(playlist));
				
				// Keep track of current repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// Load expanded playlist created by the manager service
				Playlist expandedPlaylist = Audio337649_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
			
					// Apply saved player settings
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
			
					refreshPlaylistView();
					updateModeIcons();
					
					// The expand request already asked the manager to save, so this branch skips
					// savePlaylist. It stops the spinner even when the manager returned no
					// playlist.
					if (playlistChanged)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}	
				
		        stopRefreshAnimation();		        
			} 
			else if ("com.pelberix.soundeffects.Audio337649.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(intentAction)) 
			{
			} 
			else if ("com.pelberix.soundeffects.Audio337649.PlaylistManager.broadcast.ERROR"
					.equals(intentAction)) 
			{
				String statusTypeString = intent
						.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS");
				if (statusTypeString != null)
				{
					// valueOf throws IllegalArgumentException for a status name that
					// PlaylistStatus does not define.
					PlaylistStatus statusType = PlaylistStatus
							.valueOf(statusTypeString);
					switch (statusType) 
					{		
					case ERROR_EXPANDING:
				        stopRefreshAnimation();		        
						break;

					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Binding result for AudioService. On connect it refreshes the controls, reconciles the
	 * playlists and makes the startup playback decision.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName name,
				IBinder service) 
		{
			// serviceBound is set only here. onStop unbinds when it or bindRequested is true.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
	        // The service object is taken from the binder's reference. All later calls on
	        // audioService go through this instance.
	        serviceBound = true;
	        
			updatePlayerControls();
			if (audioService.getState() == AudioService.PlaybackState.Paused && isCurrentPlaylistActive())
			{
				if (blinkHelper != null) blinkHelper.start();
			}
			
	        if (playlist != null && audioService != null) 
	        {
	        	Playlist servicePlaylist = audioService.getPlaylist();
	        	// A service without a list, or with an empty one, gets this screen's list without
	        	// autoplay.
	        	if (servicePlaylist == null || servicePlaylist.size() == 0)
	        	{        
	        		audioService.setPlaylist(Audio337649.this.playlist);
	            	audioService.startPosition = 0;
	            	audioService.setAutoPlay(false);
	        	}
	        	else if (playlist.isSameAs(servicePlaylist))
	        	{        	
	        		// The same list as the service's: the service's instance is adopted, so the
	        		// current index and state come from the player. The adapter is pointed at that
	        		// instance too, so rows show its current track.
	        		playlist = servicePlaylist;
	            	audioService.startPosition = 0;
	            	audioService.setAutoPlay(false);

	            	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	            	if (adapter != null)
	            	{
	            		adapter.setPlaylist(servicePlaylist);
	            	}
	        	}
	        	
	        	// First start only: track 0 plays once the service is available, when it is stopped
	        	// or paused on a different list. The flag is then cleared so refreshPlaylistView does
	        	// not start it again.
	        	if (startupPending)
	        	{
	        		boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
	        		if (audioService.isStopped() || 
	        				(audioService.isPaused() && !isPlaylistActive))
	        		{
	        			playTrack(0);
	        		}
	        		startupPending = false;
	        	}
	        }
	        
	        updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			// Only the bound flag is cleared. audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};
	
	/**
	 * Receives the two result broadcasts of SetRingtoneService, which setAsSound starts. It is
	 * registered in onStart.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver 
	{

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String intentAction = intent.getAction();
			if (("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET")
					.equals(intentAction)) 
			{
			} 
			else if (("com.pelberix.soundeffects.SetRingtoneService.ERROR")
					.equals(intentAction)) 
			{
			}
		}
	}
	
	// Cache helpers

	private boolean isCached(String uri)
	{
		// True only when the cache service is bound, the uri is non-empty and the file at the
		// service's cache path exists on disk.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getCacheFilePath(uri)).exists();
	}

	/**
	 * A background reconciliation of the cache records with the files on disk and the player's
	 * state. It returns whether any record changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask 
	{
		/**
		 * The activity whose playlist and services are read. doInBackground reads these fields
		 * from the worker thread.
		 */
		Audio337649 activity;

		@Override
		protected final Object doInBackground(Object... params) 
		{
			boolean changed = false;
			Playlist playlist = activity.playlist;
			
			if (playlist != null && activity.audioCacheService != null)
			{	
				boolean isCachingEnabled = CacheSettings.isCacheEnabled();
				boolean isAutoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				
				if (activity.audioService != null)
				{
					boolean currentIsPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// isCurrent matters only together with currentIsPlaylist in the checks below.
					// When another list is active, comparing with AudioItem.empty() cannot mark a
					// row as current.
					AudioItem currentItem = currentIsPlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
								
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							
							boolean isCurrent = item.matches(currentItem);
							if (activity.audioCacheService.contains(uri))
							{
								CacheItem cacheItem = activity.audioCacheService
										.getItem(uri);
								// A record marked cached loses the mark when caching is off or its
								// file is gone.
								if (cacheItem.cached && !(isCachingEnabled && activity.isCached(uri)))
								{
									activity.audioCacheService.setCached(uri,
											false);
									changed = true;
								}
								
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, queued cacheable non-live items start
								// downloading, with the same call form as the download-to-cache
								// context entry.
								if (isAutoDownloadEnabled &&
										cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.download(
											item.uri, false, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!currentIsPlaylist || !isCurrent))
								{
									activity.audioCacheService
										.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (currentIsPlaylist && isCurrent)
							{	
								CacheItem.CacheState cacheState;
								// The current item's record mirrors the player: STREAMING or
								// PLAYING while playing, PAUSED while paused. Any other state
								// skips the update through continue, so changed stays as it was.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										cacheState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										cacheState = CacheItem.CacheState.PLAYING;
									}
								}
								else if (activity.audioService.isPaused())
								{
									cacheState = CacheItem.CacheState.PAUSED;
								}
								else
								{
									continue;
								}
								activity.audioCacheService
									.setState(uri, cacheState);
								changed = true;
							}
						}
					}
				}
				else
				{
	    			// Without a bound player only the cached-flag check runs, because the play
	    			// states cannot be known.
	    			int n = activity.playlist.size();
	    			for (int i = 0; i < n && !isCancelled(); i++)
	    			{					
	    				AudioItem item = activity.playlist.getItem(i);
	    				if (item != null)
	    				{
	    					String uri = item.uri;								
	    					if (activity.audioCacheService.contains(uri)
	    							&& activity.audioCacheService.getItem(uri).cached
	    							&& !(isCachingEnabled && activity.isCached(uri)))
	    					{
	    						activity.audioCacheService.setCached(uri, false);
	    						changed = true;
	    					}
	    				}
	    			}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() 
		{
		}

		@Override
		protected final void onPostExecute(Object result) 
		{
			Boolean changed = (Boolean) result;

			// A cancelled task does not redraw, even when some records had already changed.
			if (!isCancelled() && changed && activity.recyclerView != null) 
			{
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null) 
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

		@Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    
	/**
	 * On connect, the cache service loads this screen's cache file and cacheBound is confirmed.
	 * Disconnecting clears the bound flag, but audioCacheService keeps its reference.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) 
	    {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
	        cacheBound = true;
	        
	        // The file name is specific to this screen, so other screens' caches stay separate.
	        audioCacheService.loadCache("Audio337649_cache.dat");
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className) 
	    {
	    	cacheBound = false;
	    	cacheManager = null;
	    }

	};
	
	private AudioServiceReceiver playerReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	
	/**
	 * Every action is ignored unless the service is bound and playing this screen's playlist, so
	 * another screen's playback does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String intentAction = intent.getAction();
		    if (isCurrentPlaylistActive())
		    {
	          if ("com.pelberix.soundeffects.broadcast.STATE_CHANGED".equals(intentAction))
	          {
	            String status = intent.getStringExtra("com.pelberix.soundeffects.extra.STATE");
	            intent.getIntExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
	            
	            // valueOf throws IllegalArgumentException for a missing or unknown state name.
	            switch (AudioService.PlaybackState.valueOf(status))
	            {
	                case Playing:
	                	updatePlayerControls();
			        	// updateControls(true) hides play and shows pause, because this list is
			        	// active.
			        	updateControls(true);
			            if (Audio337649.this.blinkHelper != null)
			            {
			              if (Audio337649.this.currentTimeView != null)
			              {
			            	Audio337649.this.blinkHelper.stop();
			            	Audio337649.this.currentTimeView.setVisibility(View.VISIBLE);
			              }
			            }
	                	break;
	                // Paused shows the play button and starts the blinking time label.
	                case Paused: {
	            		updateControls(false);
	            		if (Audio337649.this.blinkHelper != null) 
	            		{
	            			Audio337649.this.blinkHelper.start();
	            		}
	            		break;
	                }
	                // A new track is being prepared: the title is taken from the service, and the
	                // seek bar and time are reset to zero.
	                case Preparing: 
	                	if (Audio337649.this.audioService != null)
	                	{
	                		Audio337649.this.setTrackTitle(Audio337649.this.audioService.getNowPlayingText());
	                	}
	                	Audio337649.this.updateControls(true);
	                    if (blinkHelper != null && currentTimeView != null)
	                    {
	                    	Audio337649.this.blinkHelper.stop();
	                    	Audio337649.this.currentTimeView.setVisibility(View.VISIBLE);
	                    }
	                    if (Audio337649.this.seekBar != null)
	                    {
	                      Audio337649.this.seekBar.setProgress(0);
	                    }
       	                Audio337649.this.setCurrentTime("0:00");
	                  break;
	                case Stopped:
	                	// The seek bar is looked up again, because onStop may have dropped the
	                	// field.
	                	if (Audio337649.this.seekBar == null)
	                	{
	                		Audio337649.this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
	                	}
	                	if (Audio337649.this.seekBar != null)
	                	{
	                		Audio337649.this.seekBar.setProgress(0);
	                	}
	                	Audio337649.this.setCurrentTime("0:00");
	                	Audio337649.this.updateControls(false);
	                    if (blinkHelper != null && currentTimeView != null)
	                    {
	                    	Audio337649.this.blinkHelper.stop();
	                    	Audio337649.this.currentTimeView.setVisibility(View.VISIBLE);
	                    }
	                  // The title line is cleared on stop unless it already shows the no_track
	                  // text.
	                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
	                  {
	                	  setTrackTitle("");
	                  }
	                  break;
	                default:
	                  break;
	            }
	            // Rows show the play state, so every state change redraws the list.
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            	if (adapter != null) adapter.notifyDataSetChanged();      
	          }
	          else if ("com.pelberix.soundeffects.broadcast.POSITION_CHANGED".equals(intentAction))
	          {
	          	if (Audio337649.this.seekBar != null)
	          	{
               		// The position extra feeds both the seek bar and the formatted time label, in
               		// the same units the service uses for getDuration.
               		int position = intent.getIntExtra("com.pelberix.soundeffects.extra.SEEK_POSITION", 0);
                  Audio337649.this.seekBar.setProgress(position);            
                  Audio337649.this.setCurrentTime(TimeFormatter.format(position));
                }
          	    	        
	          }
	          else if ("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
	          {              
	            String nowPlaying = intent.getStringExtra("com.pelberix.soundeffects.extra.NOW_PLAYING_TEXT");
	            // An empty text shows no_track. A non-empty text that arrives while stopped blanks
	            // the title, unless no_track is showing.
	            if (nowPlaying == null || nowPlaying.length() == 0)
	            {
	            	nowPlaying = getString(R.string.no_track);
	            }
	            else if (Audio337649.this.audioService != null && Audio337649.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
	                	statusText != null &&
	                	!statusText.equals(getString(R.string.no_track)))
                {
              	  nowPlaying = "";
                }
           		Audio337649.this.setTrackTitle(nowPlaying);
	          }
	          else if ("com.pelberix.soundeffects.broadcast.TRACK_CHANGED".equals(intentAction))
	          {
	        	  
	          }
	          else if ("com.pelberix.soundeffects.broadcast.ERROR".equals(intentAction))
	          {
	            // Errors are shown in the title line instead of as a toast.
	            String errorMessage = intent.getStringExtra("com.pelberix.soundeffects.extra.ERROR_MESSAGE");
	            if (errorMessage != null)
	            {
	              Audio337649.this.setTrackTitle(errorMessage);
	            }
	          }
	          return;
	        }
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{		
		// Each entry added in onCreateItemContextMenu uses the track index as item id and the action as
		// group id. An id of -1 is left to the base class.
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
		// Showing the progress dialog starts the lookup in onPrepareDialog, which reads
		// trackInfoItem, so the item must be set first.
		case MENU_TRACK_INFO:
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null)
				{
					selectedItem.type.isLiveStream();
					trackInfoItem = selectedItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;

		// Settings write access is checked first (API 23 and later). The storage permission is
		// then handled inside requestSetAsSound. If settings access is missing, the user is sent
		// to the system screen, and onActivityResult continues the flow.
		case DIALOG_ALERT_RINGTONE:
			if (ringtoneMenuEnabled)
			{
				if (canWriteSettings())
				{
					requestSetAsSound(DIALOG_ALERT_RINGTONE, trackIndex);
				} 
				else
				{
					requestWriteSettingsPermission(DIALOG_ALERT_RINGTONE, trackIndex);
				}
			}
			break;
		
		case DIALOG_ALERT_NOTIFICATION:
			if (notificationMenuEnabled)
			{
				if (canWriteSettings())
				{
					requestSetAsSound(DIALOG_ALERT_NOTIFICATION, trackIndex);
				} 
				else
				{
					requestWriteSettingsPermission(DIALOG_ALERT_NOTIFICATION, trackIndex);
				}
			}
			break;

		case DIALOG_ALERT_ALARM:
			if (alarmMenuEnabled)
			{
				if (canWriteSettings())
				{
					requestSetAsSound(DIALOG_ALERT_ALARM, trackIndex);
				} 
				else
				{
					requestWriteSettingsPermission(DIALOG_ALERT_ALARM, trackIndex);
				}
			}
			break;
		
		// Share text comes from formatTrackText, falling back to the default source name. A
		// missing playlist or item shows a toast and no share sheet.
		case DIALOG_ALERT_SHARE:
			if (shareMenuEnabled)
			{
			 	Intent shareIntent = null;
			 	if (playlist != null)
			 	{
		 			AudioItem selectedItem = playlist.getItem(trackIndex);
		 			if (selectedItem != null)
		 			{
		 				String trackText = formatTrackText(selectedItem);
		 				if (trackText.length() == 0)
		 				{
		 					trackText = getString(R.string.listening_to, StationNames.getName(this, listeningSourceId));
		 				}
		    			shareIntent = new Intent(Intent.ACTION_SEND);
		    			shareIntent.setType("text/plain");
		    			shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
		 			}
		 			else
		 			{
		 				Toast.makeText(this, R.string.error_could_not_get_selected_item,
		 						Toast.LENGTH_LONG).show(); 
		 			}
			 	}
			 	else
			 	{
 					Toast.makeText(this, R.string.error_no_playlist,
 							Toast.LENGTH_LONG).show(); 
			 	}
			 	
    			if (shareIntent != null)
    			{
    				startActivity(shareIntent);
    			}
			}
			break;
		
		case 11: // download to cache, play when done
		 	if (playlist != null)
		 	{
	 			AudioItem selectedItem = playlist.getItem(trackIndex);
	 			if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
	 			{
	 				if (audioCacheService != null)
	 				{
	 					audioCacheService.download(selectedItem.uri, false, true);
	 				}
	 				else
	 				{
		    			// Without a bound cache service, the download is requested by a DOWNLOAD
		    			// intent with the autoplay extra set. The intent uses the application
		    			// context, so it does not depend on this activity.
		    			Intent intent = new Intent(
		    					"com.pelberix.soundeffects.AudioCache.action.DOWNLOAD",
		    					null,
		    					getApplicationContext(), AudioCacheService.class);
		    			intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI",
		    					selectedItem.uri);
		    			intent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY",
		    					true);
		    			startService(intent);
	 				}
	 				Audio_getEventName();
	 				getActivityTitleForAnalytics();
	 			}
		 	}
		 	break;
	
		case 12: // download to cache
		 	if (playlist != null)
		 	{
	 			AudioItem selectedItem = playlist.getItem(trackIndex);
	 			if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
	 			{
 					if (audioCacheService != null)
 					{
 						audioCacheService.download(selectedItem.uri, false, false);
 					}
 					else
 					{
		    			Intent intent = new Intent(
		    					"com.pelberix.soundeffects.AudioCache.action.DOWNLOAD",
		    					null,
		    					getApplicationContext(), AudioCacheService.class);
		    			intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI",
		    					selectedItem.uri);
		    			intent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY",
		    					false);
		    			startService(intent);
 					}
	 			}
		 	}
		 	break;
	
		// Cancelling a download needs the bound cache service. There is no intent fallback.
		case 13:
		 	if (playlist != null && audioCacheService != null)
		 	{
	 			AudioItem selectedItem = playlist.getItem(trackIndex);
	 			if (selectedItem != null)
	 			{
	 				audioCacheService.cancelDownload(selectedItem.uri);
	 			}
		 	}
		 	break;

		case 14:
		case 15: // play
			playTrack(trackIndex);
			Audio_getEventName();
			getActivityTitleForAnalytics();
			break;

		case 16: // pause
			// Pause acts only on the row that is the service's current track in this active list.
			// Other rows do nothing.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
			{
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;

		case 17: // stop
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
			{
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;

		// On the current track of the active list the player seeks to 0 and the cache position is
		// stored as 0. For any other track only the cache position is reset. The list is redrawn
		// whenever one of these happens.
		case 18: // reset position
			if (audioService != null && playlist != null)
			{
				boolean reset = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
					{
						audioCacheService.setPosition(playlist.getUri(trackIndex), 0);
					}
					reset = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setPosition(playlist.getUri(trackIndex), 0);
					reset = true;
				}
				if (reset)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
	
		// Without a bound cache service, the delete is sent as a DELETE intent carrying the uri.
		case 19: // delete from cache
		 	if (playlist != null)
		 	{
	 			AudioItem selectedItem = playlist.getItem(trackIndex);
	 			if (selectedItem != null)
	 			{
	 				if (audioCacheService != null)
	 				{
	 					audioCacheService.delete(selectedItem.uri);
	 				}
	 				else
	 				{
			    		Intent intent = new Intent(
			    				"com.pelberix.soundeffects.AudioCache.action.DELETE",
								null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI",
								selectedItem.uri);
			    		startService(intent);									 			
	 				}
	 			}
		 	}
		 	break;

		default:
			return super.onContextItemSelected(item);
		}
		
		return true;		
	}
		
	/**
	 * Below API 23 no special grant exists, so the result is true. From API 23 it is
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		
		return canWrite;
	}
	
	/**
	 * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE gives false,
	 * which hides the ringtone entry and makes setAsSound refuse ringtones.
	 */
	private boolean hasTelephony()
	{
        TelephonyManager telephonyManager =
                ((TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE));  
		
        boolean hasTelephony = telephonyManager == null 
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasTelephony;
	}
	
	/**
	 * Stores the pending request, then explains why settings access is needed. OK opens the system
	 * write-settings screen for the package named in the literal below, and the answer arrives in
	 * onActivityResult under PERMISSION_REQUEST_WRITE_SETTINGS. Declining or cancelling clears the
	 * pending values.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
	{
    	permissionRequestCode = ringtoneType;
    	pendingTrackIndex = trackIndex;
    	
    	showPermissionDialog(getString(R.string.write_settings_permission_request),
    		new DialogInterface.OnClickListener() 
    		{
                @Override
                public void onClick(DialogInterface dialog, int which) 
                {
                    switch (which) 
                    {
                        case DialogInterface.BUTTON_POSITIVE:
			        		// Go to the write settings UI
			        		Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			        		String packageUri = "package:com.pelberix.soundeffects";
				    		intent.setData(Uri.parse(packageUri));  
				    		startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        	permissionRequestCode = -1;
                        	pendingTrackIndex = -1;
                            return;
                    }
                }
            },
            new DialogInterface.OnCancelListener() 
            {
                @Override
                public void onCancel(DialogInterface dialogInterface) 
                {
                	permissionRequestCode = -1;
                	pendingTrackIndex = -1;
                }
            });
	}
		
	/**
	 * The result code is not used. Access is checked again, because the settings screen gives no
	 * explicit answer. When it is granted, the stored request continues to the storage permission
	 * step. Otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	switch (requestCode)
    	{
	        case PERMISSION_REQUEST_WRITE_SETTINGS:
	        {
	        	if (canWriteSettings())
	        	{
	        		if (permissionRequestCode != -1 && pendingTrackIndex != -1)
	        		{
	        			requestSetAsSound(permissionRequestCode, pendingTrackIndex);
	        		}
	        	}
	        	else
	        	{
	            	permissionRequestCode = -1;
	            	pendingTrackIndex = -1;
	        	}
	        	break;
	        }
    	}
    	
		super.onActivityResult(requestCode, resultCode, data);
    }
    
	@Override
	public void onBackPressed()
    {
		super.onBackPressed();
    }



	
	//MusicPlayerService code

    private AudioService audioService;
    /**
     * Set only in onServiceConnected. It is cleared on disconnect and in onStop.
     */
    private boolean serviceBound;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * The current index of the local list is set first. The item then comes from the adapter, so
     * the adapter must exist. Without an item or a service nothing plays. Otherwise the service
     * gets this list and a PLAY intent with the index, and a lost binding is requested again with
     * that same intent.
     */
    private void playTrack(int index)
	{
    	if (playlist != null)
    	{
    		playlist.setCurrentIndex(index);
    	}
    		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = (AudioItem) adapter.getItem(index);
		}

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", index);
            startService(playIntent);

            // A null view makes updatePlayerControls reapply the now-playing text.
            trackTitleView = null;
            
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);    				
			}
			else
			{
				updatePlayerControls();
			}
        }
	}
    
	/**
	 * Set just before each bind request and cleared in onStop, together with serviceBound.
	 */
	private boolean bindRequested;

    /**
     * One Toast is reused, so rapid messages replace each other instead of queueing.
     */
    private Toast toast = null;
    
    private void showToast(String text)
    {
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
		        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
		        toast.setText(text);
		        toast.show();
			}
		}    	
    }
    
    @Override
    public void onClick(View view) 
    {
    	if (view == null)
    	{
    		return;
    	}
    	switch (view.getId()) 
    	{
	    	case R.id.play:
	    		if (audioService != null)
	    		{
	                // Play always hands the service this screen's list and starts from its current
	                // index, or from 0 when there is no list.
	                audioService.setPlaylist(playlist);
	            	audioService.startPosition = 0;
	            	
	    			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    			int index = (playlist != null) ?
	    					playlist.getCurrentIndex() : 0;
	    			playIntent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", index);
	    			playIntent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
	    			startService(playIntent);
	
					Audio_getEventName();
					getActivityTitleForAnalytics();
	    		}
	    		break;
	    	case R.id.pause:
	    		if (audioService != null)
	    		{	    		
	    			Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	    			
	    			startService(pauseIntent);   			
				}
	    		break;
				    			    		
	    	case R.id.stop:
	    		if (audioService != null)
	    		{
	    			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	    			
	    			startService(stopIntent);   			
				}
	    		break;
				    			    		
	    	case R.id.prev:
	    		// When this list is active, the service moves to the previous track. Otherwise
	    		// only the local index moves and the rows are redrawn, without starting playback.
	    		if (isCurrentPlaylistActive())
				{
	                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
	                startService(prevIntent);
				}
	    		else if (playlist != null)
	    		{
			        playlist.previous();
		        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            	if (adapter != null) adapter.notifyDataSetChanged();
	    		}
	    		else
	    		{
 					Toast.makeText(this, R.string.error_no_playlist,
 						Toast.LENGTH_LONG).show();         					
	    		}
	    		break;
	    			    		
	    	case R.id.next:
	    		if (isCurrentPlaylistActive())
				{
	                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	                startService(nextIntent);
				}
	    		else if (playlist != null)
	    		{
			        playlist.next(Playlist.AdvanceReason.MANUAL);
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            	if (adapter != null) adapter.notifyDataSetChanged();
	    		}
	    		else
	    		{
 					Toast.makeText(this, R.string.error_no_playlist,
 						Toast.LENGTH_LONG).show();         					
	    		}
	    		break;
	    	  	
    		case R.id.indicator_shuffle:
    		{
    			// Toggles the shuffle mode read from the preferences and shows a toast with the
    			// new state.
    			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
    			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
    			{
    				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,					
    						getString(R.string.audio_shuffle_is_on));
    			}
    			else
    			{
    				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,				
    						getString(R.string.audio_shuffle_is_off));
    			}
    			break;
    		}
    				
    		case R.id.indicator_repeat:
    		{
    			// Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF. For example, a tap in ONE_TRACK
    			// selects ALL_TRACKS and shows the repeating_all_songs message.
    			Playlist.RepeatMode repeatMode = getRepeatMode();
    			switch (repeatMode)
    			{
    				case OFF:
    	    	        repeatMode = Playlist.RepeatMode.ONE_TRACK;
    	    	        setRepeatMode(repeatMode,					
    	    	        		getString(R.string.repeating_current_song));
    					break;
    	    	
    				case ONE_TRACK:
    	    	        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    	    	        setRepeatMode(repeatMode,					
    	    	        		getString(R.string.repeating_all_songs));
    					break;
    					
    				case ALL_TRACKS:
    	    	        repeatMode = Playlist.RepeatMode.OFF;
    	    	        setRepeatMode(repeatMode,					
    	    	        		getString(R.string.repeat_is_off));
    					break;

    				default:
    					break;
    			}

    			break;
    		}
    	}    	
    }
    
    @Override
    public final void onItemClick(int index)
    {
    	// Negative positions, such as -1 for a row without a position, are ignored.
    	if (index < 0) 
    	{
    		return;
    	}
    	
        playTrack(index);

		Audio_getEventName();
		getActivityTitleForAnalytics();
    }
    
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
    	// Each entry uses the action as its group and the track index as its item id, and
    	// onContextItemSelected reads both back. Invalid indexes get no menu entries at all.
    	if (playlist != null && playlist.isValidIndex(index))
    	{
    		AudioItem currentItem = playlist.getItem(index);
    		
    		if (currentItem != null)
 			{
				menu.setHeaderTitle(currentItem.title);
				// Track info menu
				menu.add(MENU_TRACK_INFO, index, 0, 
						R.string.audio_context_menu_track_info);
			}
    		else
    		{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}
    			
			// Ringtone menu
			if (ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(DIALOG_ALERT_RINGTONE, index, 0, 
						R.string.audio_context_menu_ringtone);
			}
			
			// Notification menu
			if (notificationMenuEnabled)
			{
				menu.add(DIALOG_ALERT_NOTIFICATION, index, 0, 
						R.string.audio_context_menu_notification_sound);
			}
			
			// Alarm menu
			if (alarmMenuEnabled)
			{
				menu.add(DIALOG_ALERT_ALARM, index, 0, 
						R.string.audio_context_menu_alarm_sound);
			}
			
			// Share menu
			if (shareMenuEnabled)
			{
				menu.add(DIALOG_ALERT_SHARE, index, 0, 
						R.string.audio_context_menu_share);
			}						
    	}
    }
    
	private void expandPlaylist()
	{
		
		Intent intent = new Intent("com.pelberix.soundeffects.Audio337649.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio337649_PlaylistManager.class);
		
		// The manager is seeded with a list carrying id, modes and activity name. setCurrentPlaylist
		// must come before startService.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio337649/playlist_815366_686137_337649";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio337649_PlaylistManager.setCurrentPlaylist(builder.build());

		// The manager receives the resource ids of the same four arrays the direct route uses,
		// plus the file name and a request to save after expanding.
		intent.putExtra(
				"com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio337649_track_files);
		intent.putExtra(
				"com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio337649_track_titles);		
		intent.putExtra(
				"com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio337649_track_descriptions);	
		intent.putExtra(
				"com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio337649_track_types);
    	intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337649_playlist.json");		
		intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		// The spinner stays until the EXPANDED broadcast arrives, or an ERROR broadcast with
		// ERROR_EXPANDING.
		startRefreshAnimation();
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.pelberix.soundeffects.Audio337649.PlaylistManager.action.SAVE", null,
				this, Audio337649_PlaylistManager.class);
    	intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337649_playlist.json");
    	
    	// The manager reads the playlist from its static slot, so the slot must be set before
    	// startService.
    	Audio337649_PlaylistManager.setCurrentPlaylist(playlist);
    	
		startService(intent);
	}
    
	/**
	 * With the refresh item present, the action view expands now. Otherwise the request is
	 * remembered in refreshAnimating for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
		else
		{
			refreshAnimating = true;
		}
	}
	
	/**
	 * Clears the pending request even when there is no item, so a later menu creation does not
	 * start the spinner.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}
	
    
    /**
     * The seek bar is looked up again on every call. It is enabled only when the service is bound
     * and plays this list. With a track loaded, it takes the duration as maximum and the current
     * position as progress, with 0:00 shown for an unknown position or duration, and a progress
     * update is scheduled while playing. Dragging the bar seeks only when this list is active.
     */
    private void updatePlayerControls()
    {
    	seekBar = ((SeekBar)findViewById(R.id.seekbar));
    	
    	if (seekBar != null)
    	{
	    	if (audioService != null && isCurrentPlaylistActive())
	    	{
	    		seekBar.setEnabled(true);
	    		
	    		if (audioService.hasTrack())
	    		{
		        	seekBar.setMax(audioService.getDuration());
		        	
		        	if (trackTitleView == null)
		        	{
		            	setTrackTitle(audioService.getNowPlayingText());
		        	}
	
		        	int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
				        setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{		
						seekBar.setProgress(0);
				        setCurrentTime("0:00");		
					}
					
					int duration = audioService.getDuration();
					if (duration != -1)
					{
				        setTotalTime(TimeFormatter.format(duration));
					}
					else
					{		
				        setTotalTime("0:00");		
					}
		            
		            if (audioService.isPlaying())
		            {
		                // The first progress update runs after 1000 ms, and progressUpdater then
		                // reschedules itself while playback continues.
		                seekBar.postDelayed(progressUpdater, 1000);
		            } 
	    		}
	    		else
	    		{
	    			seekBar.setProgress(0);
	    		}
	    		
	            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
	            {
	                @Override
	                public void onProgressChanged(SeekBar seekBar, int progress, 
	                        boolean fromUser) 
	                {
	                    if (fromUser && audioService != null) 
	                    {
	                    	if (isCurrentPlaylistActive())
	                    	{
	                    		audioService.seekTo(progress);
	                    	}
	                        setCurrentTime(TimeFormatter.format(progress));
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
	            
	            updateControls(audioService.isPlaying());
	            
	    	} 
	    	else
	        {
	        	seekBar.setEnabled(false);
	        }
    	}
    }
    
    private boolean isCurrentPlaylistActive()
    {
    	// Compares with isSameAs, so a different instance of the same playlist still counts as
    	// active.
    	return audioService != null && 
	    		playlist != null &&
	                    		playlist.isSameAs(audioService.getPlaylist());
    }
    
	/**
	 * Dropped in onStop and found again by updatePlayerControls or by the Stopped branch of the
	 * receiver.
	 */
	private SeekBar seekBar;
	/**
	 * Replaced in onStart by the player type stored in the preferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

    private void setCurrentTime(String timeText)
    {
    	// Looked up lazily and kept. The blink timer and onStop use the same field.
    	if (currentTimeView == null)
    	{
    		currentTimeView = (TextView) findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null)
    	{
    		currentTimeView.setText(timeText);
    	}    	
    }
    
    private TextView currentTimeView;

    private void setTotalTime(String timeText)
    {
    	if (totalTimeView == null)
    	{
    		totalTimeView = (TextView) findViewById(R.id.time_total);
    	}
    	if (totalTimeView != null)
    	{
    		totalTimeView.setText(timeText);
    	}    	
    }
    
    private TextView totalTimeView;
    
    private void setTrackTitle(String text)
    {
    	// statusText is stored even when the view is missing, so it is saved to the bundle and
    	// compared with no_track by the receiver.
    	statusText = text;
    	
    	if (trackTitleView == null)
    	{
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	}

    	if (trackTitleView != null)
    	{
    		trackTitleView.setText(text);
    	}
    }
    
    private TextView trackTitleView;
  
    /**
     * -1 until onCreate picks the default source.
     */
    int listeningSourceId = -1;
    
 	/**
 	 * Play and pause are shown one at a time. Pause is visible only when playing is true and this
 	 * list is the active one. For example, when the service plays another screen's list, play
 	 * stays visible here.
 	 */
 	private void updateControls(boolean playing)
 	{
 		boolean thisStationPlaying = false;
 		if (playing)
 		{
 			thisStationPlaying = isCurrentPlaylistActive();
 		}
 		
 		if (playButton == null)
 		{
 			playButton = (ImageButton) findViewById(R.id.play);
 		}
 		if (playButton != null)
 		{
	 		if (thisStationPlaying)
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
 			pauseButton = (ImageButton) findViewById(R.id.pause);
 		}
 		if (pauseButton != null)
 		{
	 		if (thisStationPlaying)
	 		{
	 			pauseButton.setVisibility(View.VISIBLE);
	 		} 		
	 		else
	 		{
	 			pauseButton.setVisibility(View.GONE);
	 		}
 		}
 	}
 	
    private ImageButton playButton;
    private ImageButton pauseButton;

    private String statusText;

    private Playlist playlist;
    
 	/**
 	 * Updates the seek bar and time once per second while playing. A position of -1 is passed to
 	 * setProgress unchanged and the label shows 0:00, and the chain stops once the service is no
 	 * longer playing.
 	 */
 	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() 
		{
			if (audioService != null && seekBar != null)
			{
		    	int progress = audioService.getCurrentPosition();
		    	if (progress != -1)
		    	{
		        	seekBar.setProgress(progress);
			        setCurrentTime(TimeFormatter.format(progress));
		    	}
		    	else
		    	{
		    		seekBar.setProgress(progress);
			        setCurrentTime("0:00");
		    	}
		    	if (audioService.isPlaying())
		    	{
		    		seekBar.postDelayed(progressUpdater, 1000);
		    	}
	    	}
		}
 	};

    
    //BlinkHelper code
 	
 	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
 	{
 		@Override
 		public void run()
 		{
 			// Each tick shows or hides the time label and then flips timeBlinkOn, so the label
 			// alternates between visible and invisible while paused.
 			if (currentTimeView != null)
 			{
 				if (timeBlinkOn)
 				{
 					currentTimeView.setVisibility(View.VISIBLE);
 				} 		
 				else
 				{
 					currentTimeView.setVisibility(View.INVISIBLE);
 				}
 				timeBlinkOn = !timeBlinkOn;
 			}
 		}
 	});
    /**
     * The visibility applied on the next blink tick.
     */
    private boolean timeBlinkOn = false;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

	private CacheSession cacheManager;
	
	/**
	 * -1 means no request is pending. Both values are set together before a permission or settings
	 * request, and cleared together when it ends or is declined.
	 */
	private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

}
