/*
 * Shows live flights and airports as markers on a Google map inside a fragment, and drives the
 * selected-flight info panel and track line. Flight JSON passed in from outside is merged into the
 * flights TreeMap on a background thread by processNewFlights, which tags each entity with change
 * flags. refreshVisibleFlights then runs on the main thread, culls and clusters entities against
 * the visible region, and processFlightChanges turns the flags into marker creations, icon swaps,
 * moves and rotations. A repeating timer moves markers forward between updates and keeps a map
 * snapshot for the screenshot helpers. Selecting a marker asks two controllers for the route and
 * the details, and their callbacks draw the track and slide in the panel.
 */
package com.draritia.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.draritia.android.customap.CustomMapFragment;
import com.draritia.android.customap.UpdateMapAfterUserInteraction;
import com.draritia.android.entity.AirportEntity;
import com.draritia.android.entity.FlightEntity;
import com.draritia.android.entity.IconData;
import com.draritia.android.entity.TrackEntity;
import com.draritia.android.interfaces.ILogonDialogResponse;
import com.draritia.android.interfaces.IMapController;
import com.draritia.android.interfaces.IProcessComplete;
import com.draritia.android.interfaces.IServerCallbackListener;
import com.draritia.android.interfaces.ITrackInfoCallbackListener;
import com.draritia.android.server.DataRequestHelper;
import com.draritia.android.server.InfoRequestController;
import com.draritia.android.server.TrackRequestController;
import com.draritia.android.utils.AppConstants;
import com.draritia.android.utils.AppSettings;
import com.draritia.android.utils.BallonHelper;
import com.draritia.android.utils.FreeHelper;
import com.draritia.android.utils.GeoUtils;
import com.draritia.android.utils.HttpManager;
import com.draritia.android.utils.ImageManager;
import com.draritia.android.utils.LocationHelper;
import com.draritia.android.utils.Logger;
import com.draritia.android.utils.NotificationHelper;
import com.draritia.android.utils.NumericUtils;
import com.draritia.android.utils.StringUtils;
import com.draritia.android.utils.TimerHelper;
import com.draritia.android.utils.TrackHelper;
import com.draritia.android.utils.ViewHolder;
import com.draritia.android.web.DownloadImageLogoTask;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that acts as map controller for outside callers and receives the track and info
 * responses. CustomMapFragment reports the start and end of user drags to it through
 * onStartMapDrag and onUpdateMapAfterUserInteraction.
 */
public class BasicMapActivity extends Fragment implements IMapController, ITrackInfoCallbackListener, UpdateMapAfterUserInteraction
{
	private ImageView customLocationButton;
	/**
	 * Width in degrees of one clustering grid cell. The two refresh methods share it and recompute
	 * it only when the zoom changes; it is null until the first refresh.
	 */
	private Double dLon;
	private Double dLat;
	private InfoRequestController infoRequestController; 
	private AppSettings appSettings;
	private DataRequestHelper dataRequestHelper;
	/**
	 * Flights keyed by unique id. The map object is also the lock for every read and write,
	 * because the background merge and the main-thread refresh both walk it.
	 */
	private TreeMap<Integer, FlightEntity> flights;
	/**
	 * Airports keyed by string id, with the map object used as its own lock in the same way as
	 * flights.
	 */
	private TreeMap<String, AirportEntity> airports;
	private TrackHelper trackHelper;
	/**
	 * processNewFlights replaces entities with new objects on each update, so most code compares
	 * this by getUniqueId and looks up the current entity in flights instead of trusting this
	 * reference.
	 */
	private FlightEntity selectedFlight;
	
	private GoogleMap map;
	
	private RelativeLayout mapLayer;
	/**
	 * Number of flights found visible in the last refresh. Icon tiers compare it with 50 (tiny
	 * icons) and MAX_AIRCRAFTS_WITH_LABEL (labels), and animation compares it with 100.
	 */
	private Integer lastProcessedCount;
	/**
	 * Set true only at the end of refreshVisibleFlights when the zoom is 5 or more and fewer than
	 * 100 flights are visible. Every flight or airport merge clears it until the next refresh sets
	 * it again.
	 */
	private boolean animationEnabled;
	private static CustomMapFragment fragment;
	/**
	 * Id passed to selectFlightById before that flight existed in flights. Each refresh with no
	 * current selection retries it until the flight shows up.
	 */
	private Integer postSelectedFlightId;
	/**
	 * Main-thread handler that runs updateFlightsData. Callers remove any pending post before
	 * posting again, so at most one redraw is queued.
	 */
	private Handler postUpdateFlightsHandler;
	private View slideInfo;
	private LinearLayout layoutBar;
	private RelativeLayout searchFilter;
	private ImageView searchFilterImage;
	private Animation out;
	private TextView onLabel;
	private View slideInfo2;
	/**
	 * Zoom used for the last grid computation. doUpdateAllImages also takes a non-null value as
	 * proof that a refresh has already run.
	 */
	private Float prevZoom;
	private LocationHelper locationHelper;
	/**
	 * True between onStartMapDrag and onUpdateMapAfterUserInteraction. The refresh methods and the
	 * update-cycle requests do nothing while it is set.
	 */
	private boolean mapIsDragging;
	private BallonHelper ballonHelper;
	private TrackRequestController trackRequestController;
	/**
	 * Static latest map snapshot, written by the timer and by the map-loaded callback. It is null
	 * until the first snapshot arrives and is read by takeScreenShot, overlay and getSnap.
	 */
	private static Bitmap bitmap=null;
	private IServerCallbackListener listener;
	private LogonDialogFrame logonDialogFrame;
	private View splashImage;
	private View buttonsLayout;	
	/**
	 * Becomes true once finishMapInitialization has configured the map and positioned the camera.
	 * requestUpdateCycle does nothing until then.
	 */
	private boolean mapLoadedInternal;
	private SeekBar brightness;
	private ImageView customBrightness;
	/**
	 * Countdown of timer callbacks while the map has not finished loading. onResume sets it to 10
	 * when the map is first obtained.
	 */
	private int mapLoadTimeout;
	/**
	 * True while a filter set through setFilterFlight is on. onInfoReceived then also refreshes
	 * the airline logo in the filter indicator.
	 */
	private boolean searchRes=false;
	private boolean process=false;
	
	
	
	/**
	 * The listener gets map-loaded, favourite, splash and free-limit events, and it is also handed
	 * to DataRequestHelper in onCreateView.
	 */
	public BasicMapActivity(IServerCallbackListener listener)
	{
		Logger.debug("MAP", "BasicMapActivity constructor");
		this.listener = listener;
	}
	
	public BasicMapActivity()
	{
	}
	
	public FlightEntity getSelectedFlight() {
		return selectedFlight;
	}

	/**
	 * Runs on the main thread. It stores the current camera target and zoom in settings, where
	 * finishMapInitialization reads them at the next start, and then redraws airports before
	 * flights. Both redraws share the grid fields dLon, dLat and prevZoom, so the airport pass
	 * usually recomputes them and the flight pass finds the zoom unchanged.
	 */
	private Runnable updateFlightsData = new Runnable(){
		@Override
		public void run()
		{
			appSettings.setMapPositionZoom((float)map.getCameraPosition().target.latitude, (float)map.getCameraPosition().target.longitude, map.getCameraPosition().zoom);
			refreshVisibleAirports(map.getCameraPosition().zoom);
			refreshVisibleFlights(map.getCameraPosition().zoom);
		}	
	};

	/**
	 * Created in onActivityCreated, started in onResume and stopped in pauseFragment.
	 */
	private TimerHelper mapUpdateTimer;

	/**
	 * Applies ALLOW_PREVENT_SLEEP to the host window by adding or clearing the keep-screen-on
	 * flag. It needs an attached activity.
	 */
	public void setDeviceSleepOption()
	{
		if(AppConstants.ALLOW_PREVENT_SLEEP)
		{
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else
		{
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	/**
	 * Resets every field to its starting value, including the static fragment reference, before
	 * onCreateView allocates fresh helpers. It also stores the display density in
	 * AppConstants.DENSITY for other code that reads it.
	 */
	private void initialize()
	{
		mapLoadedInternal = false;
		appSettings = null;
		flights = null;
		airports = null;
		prevZoom = null;
		trackHelper = null;
		selectedFlight = null;
		lastProcessedCount = 0;
		map = null;
		fragment = null;
		animationEnabled = false;
		postSelectedFlightId = null;
		postUpdateFlightsHandler = null;
		locationHelper = null;
		mapIsDragging = false;
		dataRequestHelper = null;
		logonDialogFrame = null;
		AppConstants.DENSITY = getResources().getDisplayMetrics().density;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Logger.debug("MAP","Map onCreateView");
		View view = inflater.inflate(R.layout.basic_demo,  container, false);
		
		AdView adView = (AdView) view.findViewById(R.id.adView);
		// Free builds load a banner ad; other builds remove the ad view from the layout.
		if(AppConstants.isFREE)
		{
			Logger.debug("ADS", "Run ADS");
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
		else
		{
			adView.setVisibility(View.GONE);
		}
		
		// Must run before the allocations below, because it sets these same fields to null.
		initialize();
		flights = new TreeMap<Integer, FlightEntity>();
		airports = new TreeMap<String, AirportEntity>();
		appSettings = new AppSettings(getActivity());
		trackHelper = new TrackHelper();
		locationHelper = new LocationHelper(getActivity());
		postUpdateFlightsHandler = new Handler();
		trackRequestController = new TrackRequestController(this);
		infoRequestController = new InfoRequestController(this);
		dataRequestHelper = new DataRequestHelper(listener, AppConstants.DATA_REQUEST_TIMEOUT);
		
        splashImage = view.findViewById(R.id.customSplashId); 
        
        buttonsLayout = view.findViewById(R.id.buttonsLayout); 
        
        customLocationButton = (ImageView) view.findViewById(R.id.customLocationId);
        customLocationButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				goToMyLocation();
			}
		});
        
        mapLayer = (RelativeLayout) view.findViewById( R.id.mapLayer);
        // mapLayer starts fully transparent. Its alpha is later driven by the slider as 0.5 -
        // progress/200.
        mapLayer.setAlpha(0.0F);
        
        slideInfo = view.findViewById(R.id.flightInfoSlideId);
		slideInfo.setVisibility(View.INVISIBLE);
		slideInfo2 = view.findViewById(R.id.flightInfoSlideId2);
		slideInfo2.setVisibility(View.INVISIBLE);
		// Starts with the flight info panel slid out of view.
		ViewHolder.slideView(slideInfo, slideInfo2, false);	
		
		layoutBar = (LinearLayout) view.findViewById(R.id.layoutBar);
		layoutBar.setVisibility(View.INVISIBLE);
		layoutBar.setAlpha(0.75f);
		
		brightness= (SeekBar)view.findViewById(R.id.seekBarBrightness);
		// With the default maximum of 100, a progress of 50 gives mapLayer an alpha of 0.5 -
		// 50/200 = 0.25. Progress 0 gives 0.5 and progress 100 gives 0.
		brightness.setProgress(50);
		
		searchFilter = (RelativeLayout) view.findViewById(R.id.searchFilter);
		onLabel= (TextView)view.findViewById(R.id.onLabel);
		searchFilterImage = (ImageView) view.findViewById(R.id.searchFilterImage);
		
		// Fade from opaque to transparent that starts after a 1000 ms offset and lasts 1000 ms.
		// When it ends, its listener hides the slider bar and re-applies the alpha for the current
		// slider value.
		out = new AlphaAnimation(1.0f, 0.0f);
		out.setStartOffset(1000);
	    out.setDuration(1000);
	    out.setAnimationListener(new Animation.AnimationListener() {
	  		
	  		@Override
	  		public void onAnimationStart(Animation animation) 
	  		{
	  		}
	  		
	  		@Override
	  		public void onAnimationRepeat(Animation animation) 
	  		{
	  		}
	  		
	  		@Override
	  		public void onAnimationEnd(Animation animation) 
	  		{
	  			layoutBar.setAlpha(0.0f);
	  			// Same formula as the slider listener, so the layer keeps the slider's setting
	  			// after the fade.
	  			Float  effect = 0.5f-(float)brightness.getProgress()/200;
	  			mapLayer.setAlpha(effect);	
	  			layoutBar.setVisibility(View.INVISIBLE);
	  		}
	  	});
	        
		// Touching the slider shows the bar, moving it changes the layer alpha live, and letting
		// go sets the alpha once more and makes the bar fully opaque.
		brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
		{
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) 
			{
		        Float effect = 0.5f-(float)brightness.getProgress()/200;
		    	mapLayer.setAlpha(effect);	
				layoutBar.setAlpha(1.0f);
			}
			
			@Override
		    public void onStartTrackingTouch(SeekBar seekBar) {
					layoutBar.setVisibility(View.VISIBLE);
		    }

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			{
				Float effect = 0.5f-(float)brightness.getProgress()/200;
		    	mapLayer.setAlpha(effect);	
			}
		});
			
		customBrightness= (ImageView)view.findViewById(R.id.customBrightnessId);
		
		// The brightness button only reveals the slider bar at full opacity. The bar is faded out
		// again by selection or deselection.
		customBrightness.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				layoutBar.setVisibility(View.VISIBLE);
				layoutBar.setAlpha(1.0f);
			}
		});
		
		setDeviceSleepOption();
		
		// Detailed icons stay on only if FreeHelper.doUse grants the feature. Once turned off
		// here, this code does not turn them back on.
		if(AppConstants.ALLOW_DETAILED_ICONS)
		{
			AppConstants.ALLOW_DETAILED_ICONS = FreeHelper.doUse(FreeHelper.FunctionEnum.DETAILED_ICONS);
		}
		
		return view;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		// Only logs while the splash image is still showing. All configuration changes go on to
		// the default handling.
		if(splashImage.getVisibility()==View.VISIBLE)
		{
			Logger.debug("CON","Config changed");
		}
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Tries the device location first and moves there at zoom 7.5. With no fix it falls back to
	 * the given point at the same zoom, and it shows a toast only when there is no point either.
	 */
	private void goToMyLocation(LatLng point)
	{
		Location location = getMyLocation();
		if(location != null)
		{
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 7.5f));
		}
		else if(point == null)
		{
			Toast.makeText(getActivity(), R.string.unable_to_locate, Toast.LENGTH_SHORT).show();
		}
		else
		{
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 7.5f));
		}
	}
	
	public Location getMyLocation()
	{
		// Prefers the fix from LocationHelper, falls back to the map's own location layer when
		// that layer is enabled and has a fix, and returns null otherwise.
		return (locationHelper.getMyLocation() != null) ? locationHelper.getMyLocation() : (map.isMyLocationEnabled() && map.getMyLocation() != null) ? map.getMyLocation() : null;
	}
	
	/**
	 * Turns the search filter on or off through the shared MainActivity.FILTERS string and updates
	 * the filter indicator. On with a null flightid filters by airline, for example coicao "ABC"
	 * gives "airline=ABC"; on with an id gives "flightid=" plus that id. The airline logo comes
	 * from MainActivity's image cache or is downloaded into searchFilterImage. Both paths end with
	 * a fast update cycle so the server data reflects the filter.
	 */
	public void setFilterFlight(boolean on, String coiata, String coicao, String flightid)
	{
				
		if(on)
		{
			if(flightid == null)
			{
				MainActivity.FILTERS = "airline="+coicao;
			}	
			else
			{
				MainActivity.FILTERS = "flightid="+flightid;
			}
			
			process=true;	
			searchFilter.animate().alpha(1.0f).setDuration(250).setListener(null);
			onLabel.animate().alpha(1.0f).setDuration(250).setListener(null);
			
			String url = "http://www.gstatic.com/flights/airline_logos/70px/"+coiata+".png";
			Bitmap b = ((MainActivity) getActivity()).getImage(url);
				
			if(b == null){
					new DownloadImageLogoTask((MainActivity)getActivity(), searchFilterImage).execute(url);
				}
						
			else
				{
					searchFilterImage.setImageBitmap(b);
				}			
			searchRes=true;	
		}
		else
		{
			// Turning the filter off also deselects the current flight.
			MainActivity.FILTERS = "";
			process=false;	
			deselectCurrentFlight();
			searchRes=false;	
				
			// Passing "ref" as coicao clears the filter but leaves the indicator visible; any
			// other value, or null, fades it out.
			if(coicao==null|| !coicao.equals("ref"))
			{
				searchFilter.animate().alpha(0.0f).setDuration(250).setListener(null);
				onLabel.animate().alpha(0.0f).setDuration(250).setListener(null);	
			}						
		}
		requestUpdateCycleNow();	
	}
	
	/**
	 * Passes no fallback point, so a toast appears when no location fix exists.
	 */
	private void goToMyLocation()
	{
		goToMyLocation(null);
		mapLayer.setDrawingCacheEnabled(true);
	}
	
	/**
	 * Builds a bitmap the size of the view with id wholething. It draws the last map snapshot
	 * first and the view's drawing cache on top, so the captured views sit over the map image. It
	 * needs a snapshot to have been taken before it is called.
	 */
	public static Bitmap takeScreenShot(Activity activity)
	{
        View mView = activity.findViewById(R.id.wholething);
        mView.setDrawingCacheEnabled(true);
        
        Bitmap backBitmap = mView.getDrawingCache();
        
        Bitmap bmOverlay = Bitmap.createBitmap(backBitmap.getWidth(), backBitmap.getHeight(), backBitmap.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bitmap, new Matrix(), null);
        canvas.drawBitmap(backBitmap, 0, 0, null);
        return bmOverlay;
	}
	/**
	 * Draws in the opposite order to takeScreenShot: the given screenshot goes underneath and the
	 * latest map snapshot goes on top, in a bitmap sized to the screenshot.
	 */
	public static Bitmap overlay(Bitmap ss)
	{
        Bitmap bmOverlay = Bitmap.createBitmap(ss.getWidth(), ss.getHeight(), ss.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(ss, new Matrix(), null);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return bmOverlay;
	}
	
	/**
	 * Always leaves a fresh CustomMapFragment in R.id.mapX. Any one already attached there is
	 * removed and replaced, and the new one reports drag ends back to this fragment.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		Logger.debug("MAP","Map onActivityCreated");
		FragmentManager fm = getFragmentManager();
		fragment = (CustomMapFragment) fm.findFragmentById(R.id.mapX);

		if (fragment == null) 
		{
			Logger.debug("MAP", "CustomMapFragment created");
			fragment = new CustomMapFragment(this);
			fm.beginTransaction().replace(R.id.mapX,fragment).commit();
		}
		else
		{
			Logger.debug("MAP", "Found previous CustomMapFragment - reinit");
			fm.beginTransaction().remove(fragment).commit();
			fragment = new CustomMapFragment(this);
			fm.beginTransaction().replace(R.id.mapX, fragment).commit();
		}

		fragment.setUpdateMapAfterUserInteraction(this);		
		
		// The timer callback does three things on each tick: it counts down the load timeout,
		// moves flight markers forward when animation is on, and takes a new map snapshot.
		mapUpdateTimer = new TimerHelper(
				new IProcessComplete()
				{
					@Override
					public void onProcessComplete() 
					{
						if(!mapLoadedInternal)
						{
							// The post-decrement compares before lowering the value. Starting from
							// 10, the test sees 10, 9, … 0, so the toast and forced initialization
							// happen on the eleventh callback. After that the value is negative
							// and the test never matches again.
							if( mapLoadTimeout-- == 0)
							{
								Toast.makeText(getActivity(), "Problem loading Google Maps. Check your internet connection", Toast.LENGTH_LONG).show();
								finishMapInitialization();
							}
						}
						
						// Markers move only when the last refresh allowed it and the user setting
						// permits animation.
						if(animationEnabled  && AppConstants.ALLOW_ANIMATION)
						{
							animateFlightsMove();
						}
						map.snapshot(new GoogleMap.SnapshotReadyCallback() 
						{
							 
							@Override
							public void onSnapshotReady(Bitmap snapshot) {
								bitmap = snapshot;
							}
						});
					}
				}
				, 1000, 1000);
		
		if(AppConstants.ALLOW_LOCATION)
		{
			locationHelper.setupLocationRequest();
		}
	}

	/**
	 * Called from both onPause and onStop. It stops the timer, location updates, the location
	 * layer and data requests, and then deselects, which hides the panel and clears the track. It
	 * relies on onStart having created ballonHelper; onResume undoes each step.
	 */
	private void pauseFragment()
	{
		mapUpdateTimer.stopMoveTimer();
		if(AppConstants.ALLOW_LOCATION)
		{
			locationHelper.stopLocationRequest();
		}
		if(map != null)
		{
			map.setMyLocationEnabled(false);
		}
		if(slideInfo != null)
		{
			ViewHolder.slideView(slideInfo, slideInfo2, false);	
		}
		dataRequestHelper.stop();
		deselectCurrentFlight();	
		ballonHelper.stopTimer();
	}
	
	@Override
	public void onPause() 
	{
		Logger.debug("MAP", "Map onPause");
		pauseFragment();
		super.onPause();
	}

	@Override
	public void onStop() 
	{
		Logger.debug("MAP", "Map onStop");
		pauseFragment();
		super.onStop();
	}

	/**
	 * Starts a NotificationHelper built with 9000 on its own thread and then blocks the calling
	 * thread for 20 seconds.
	 */
	private void startNotifications()
	{
		NotificationHelper server = new NotificationHelper(9000);
		new Thread(server).start();
		try
		{
			Thread.sleep(20000);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
		
	/**
	 * Starts location updates, obtains the map on the first successful resume and installs its
	 * listeners once, then restarts the timer and asks for an update cycle.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		Logger.debug("MAP", "Map onResume");
		
		if(AppConstants.ALLOW_LOCATION)
		{
			locationHelper.startLocationRequest();
		}

		if (map == null)
		{
			map = fragment.getMap();
			// With no map yet, this returns before the timer starts and before any listener is
			// set; the next resume tries again.
			if(map == null)
			{
				Logger.debug("LOG", "MAP IS NULL");
				return;
			}
			else
			{
				Logger.debug("LOG", "Map found - init");
				// Ten timer callbacks of grace before the load-failure toast; see the timer
				// callback for the exact count.
				mapLoadTimeout = 10;
				map.setOnCameraChangeListener(
					new GoogleMap.OnCameraChangeListener() 
					{
		                @Override
		                public void onCameraChange(CameraPosition position) 
		                {
		                	// The first camera change can complete initialization if the
		                	// map-loaded callback has not fired yet. Later changes only schedule a
		                	// debounced update.
		                	if (!mapLoadedInternal)
		                	{
		                		finishMapInitialization();
		                	}
		                	else
		                	{
		                		requestUpdateCycle();
		                	}
		                }
		            }
				);
				
				map.setOnMapLongClickListener(
			       new GoogleMap.OnMapLongClickListener() 
			      {
					  @Override
					  public void onMapLongClick(LatLng point) 
					  {
				          // Long presses are ignored while the splash shows. Otherwise a dialog
				          // asks for a name and passes the name, the pressed point and the current
				          // zoom to the listener as a favourite.
				          if (splashImage.getVisibility()==View.GONE)
				          {
					        final LatLng pt = point; 
					            
					        final EditText input = new EditText(getActivity());
				            new AlertDialog.Builder(getActivity())
				            .setTitle(R.string.fav_add)
				            .setMessage(R.string.fav_name)
				            .setView(input)
				            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
				            {
				                public void onClick(DialogInterface dialog, int whichButton)
				                {
				                	Editable value = input.getText();
				                	listener.onAppendFavourite(value.toString(), pt, map.getCameraPosition().zoom);
				                }
				            }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() 
				            {
				                public void onClick(DialogInterface dialog, int whichButton)
				                {
				                    // Do nothing.
				                }
				      }).show();  
			       }
				  }
				});
				
				// When the tiles finish loading, initialization completes, or only re-runs the
				// deep link step if it already happened, and the first snapshot is taken.
				map.setOnMapLoadedCallback(
						new GoogleMap.OnMapLoadedCallback()
						{
							@Override
							public void onMapLoaded() 
							{
								Logger.debug("RB24", "Map Loaded - call load complete");
		    					finishMapInitialization();
		    					map.snapshot(new GoogleMap.SnapshotReadyCallback() 
								{
									 
									@Override
									public void onSnapshotReady(Bitmap snapshot) 
									{
										bitmap = snapshot;
									}
								});
							}
						}
				);
				
				map.setOnMapClickListener(
						new GoogleMap.OnMapClickListener()
						{
							@Override
							public void onMapClick(LatLng point)
							{
								// A tap on empty map deselects. The lock is needed because
								// deselecting reads the flights map.
								synchronized (flights)
								{
									deselectCurrentFlight();
								}
							}
						}
				);
				// Finds the flight that owns the tapped marker with a linear scan. Returning true
				// consumes the tap, so the map shows no default info window and does not move the
				// camera, even for airport markers, which match no flight.
				map.setOnMarkerClickListener(
						new GoogleMap.OnMarkerClickListener()
						{
							@Override
							public boolean onMarkerClick(Marker marker)
							{
								FlightEntity selFlight = null;
								synchronized (flights)
								{
									for(FlightEntity entity : flights.values())
									{
										if(entity.getMarker() != null && entity.getMarker().equals(marker))
										{
											selFlight = entity;
											break;
										}
									}
									if(selFlight!=null)
									{
										flightClicked(selFlight);
									}
							        return true;
								}
							}
						}
				);
			}
		}
		
		if(map != null)
		{
			// Applies the current location setting on every resume, since pauseFragment turned the
			// layer off.
			map.setMyLocationEnabled(AppConstants.ALLOW_LOCATION);
		}
		mapUpdateTimer.startMoveTimer();			
		// pauseFragment stopped the data requests.
		requestUpdateCycle();
		
		// The &= only ever clears the flag, so detailed icons stay off once FreeHelper stops
		// allowing them.
		AppConstants.ALLOW_DETAILED_ICONS &= FreeHelper.canUse(FreeHelper.FunctionEnum.DETAILED_ICONS);
	}
	
	/**
	 * Creates a new BallonHelper on each start; pauseFragment and deselectCurrentFlight both use
	 * it. Tapping the filter logo clears the filter, and because coicao is "" rather than "ref",
	 * the indicator also fades.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		ballonHelper =  new BallonHelper(getActivity());
		
		searchFilterImage.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				setFilterFlight(false, "", "", "");
			}
		});	
	}
	/**
	 * Returns the latest map snapshot, which is null until one has arrived.
	 */
	public Bitmap getSnap() throws InterruptedException{
		return bitmap;
	}

	/**
	 * Reached from the map-loaded callback, the first camera change or the load timeout. The first
	 * successful call sets map type and options and positions the camera. It then either shows the
	 * elite logon dialog or reports the map as loaded. Later calls only re-run the deep link step.
	 * If HttpManager is shut, it returns without setting the loaded flag, so a later call can
	 * still do the work.
	 */
	private void finishMapInitialization()
	{
		if(mapLoadedInternal)
		{
			Logger.debug("MAP", "finishMapInitialization already initialized");
			if(MainActivity.DEEP_LINK)
			{
				((MainActivity)getActivity()).initDataLink();
			}
		}
		else
		{
			Logger.debug("MAP", "finishMapInitialization called");
			if(HttpManager.isShut())
			{
				Logger.debug("MAP", "finishMapInitialization called after http manager shutdown");
				return;
			}
			ImageManager.initialize(getActivity());
			doMapTypeChange();
			map.setIndoorEnabled(false);
			map.setMyLocationEnabled(AppConstants.ALLOW_LOCATION);
			map.getUiSettings().setMyLocationButtonEnabled(false);
			map.getUiSettings().setRotateGesturesEnabled(false);
			
			// A saved position of exactly 0,0 counts as no saved position. The camera then goes to
			// the device location, or to this fixed point when there is no fix.
			if(appSettings.getMapLat().equals(0.0f) && appSettings.getMapLon().equals(0.0f))
			{
				LatLng point = new LatLng(51.507222, -0.1275);
				goToMyLocation(point);
			}
			else
			{
				LatLng point = new LatLng(appSettings.getMapLat(), appSettings.getMapLon());
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, appSettings.getMapZoom()));
			}
			
			mapLoadedInternal = true;
			// In elite builds, listener.onMapLoaded is held back until the logon dialog closes
			// with a connected user.
			if(AppConstants.isELITE)
			{
				doEliteLogonDialog();
			}
			else
			{
				listener.onMapLoaded();
			}
			
			if(MainActivity.DEEP_LINK)
			{
				((MainActivity)getActivity()).initDataLink();
			}
		}
	}
	
	/**
	 * Returns a map point shifted down the screen by half of 180 dp. Centering the camera there
	 * puts the original location that many pixels above the screen centre. If dpToPx(180) gives
	 * 360 px, for example, the target moves 180 px down.
	 */
	protected LatLng getNewCenter(LatLng location)
	{
		int offset = NumericUtils.dpToPx(180)/2;
		Projection prj = map.getProjection();
		Point pt = prj.toScreenLocation(location);
		pt.y = pt.y + offset;
		return prj.fromScreenLocation(pt);
	}
	
	/**
	 * Hides the panel and stops the balloon timer. If a flight is selected, it also removes its
	 * track and redraws its icon. selectedFlight must be cleared before setFlightIcon runs,
	 * otherwise isSelected would still return true and the selected icon would be drawn again.
	 * Both branches bring back the location and brightness buttons and fade out the slider bar.
	 */
	private void deselectCurrentFlight()
	{
		ballonHelper.stopTimer();
		ViewHolder.slideView(slideInfo, slideInfo2, false);
		if(selectedFlight == null)
		{
			customLocationButton.setVisibility(View.VISIBLE);
			customBrightness.setVisibility(View.VISIBLE);
			layoutBar.animate().alpha(0.0f).setDuration(1000).setListener(new AnimatorListenerAdapter() 
			{
			    @Override
			    public void onAnimationEnd(Animator animation) 
			    {
			    	layoutBar.setAlpha(0.0f);
					layoutBar.setVisibility(View.INVISIBLE);	
			    }
			});			
		}
		else
		{
			trackHelper.removeTracks();
			FlightEntity flight = flights.get(selectedFlight.getUniqueId());
			selectedFlight = null;
			if(flight != null && flight.getMarker() != null)
			{
				Logger.debug("LOG", "Unselect " + flight.getUniqueId());
				setFlightIcon(flight);
			}
			customLocationButton.setVisibility(View.VISIBLE);
			
			customBrightness.setVisibility(View.VISIBLE);
			layoutBar.animate().alpha(0.0f).setDuration(1000).setListener(new AnimatorListenerAdapter() 
			{
			    @Override
			    public void onAnimationEnd(Animator animation) 
			    {
			    	layoutBar.setAlpha(0.0f);
					layoutBar.setVisibility(View.INVISIBLE);	
			    }
			});			
		}
	}

	/**
	 * Tapping the flight that is already selected, when the balloon already holds its details,
	 * only reopens the panel. Any other tap deselects the old flight, selects the new one and
	 * redraws its icon as selected. It draws whatever track is cached, then requests a fresh route
	 * and, if the free quota allows, the details. Those answers arrive in onTrackReceived and
	 * onInfoReceived.
	 */
	protected void flightClicked(FlightEntity flightEntity)
	{
		if(selectedFlight != null)
		{
			Integer selectedId = selectedFlight.getUniqueId(); 
			if(selectedId.equals(flightEntity.getUniqueId()) && ballonHelper.getFlightId()!= null && selectedId.equals(ballonHelper.getFlightId()))
			{
				ViewHolder.slideView(slideInfo, slideInfo2, true);
				customLocationButton.setVisibility(View.INVISIBLE);
				customBrightness.setVisibility(View.INVISIBLE);
				mapLayer.requestFocus();
				return;
			}
			deselectCurrentFlight();
		}
		
		layoutBar.animate().alpha(0.0f).setDuration(1000).setListener(new AnimatorListenerAdapter() 
		{
		    @Override
		    public void onAnimationEnd(Animator animation) 
		    {
		    	layoutBar.setAlpha(0.0f);
				layoutBar.setVisibility(View.INVISIBLE);	
		    }
		});	
		
		selectedFlight = flightEntity;
		Logger.debug("LOG", "Select " + selectedFlight.getUniqueId() + " FHD: " + selectedFlight.getFHD());
		setFlightIcon(flightEntity);	
		updateSelectedTrack(flightEntity.getUniqueId());
		Logger.debug("LOG", "[1]request route for " + flightEntity.getUniqueId());
		trackRequestController.run(flightEntity.getUniqueId());
		
		if(FreeHelper.doUse(FreeHelper.FunctionEnum.FLIGHT_DETAILS))
		{
			Logger.debug("LOG", "request info for " + flightEntity.getUniqueId());
			infoRequestController.run(flightEntity.getUniqueId());
		}
		else
		{
			listener.showNoMoreFreeDialog("Flight Details");
		}
	}

	public boolean isMapReady()
	{
		return (map!=null);
	}
	
	/**
	 * Hides the panel and animates the camera over 250 ms. A null zoom keeps the current zoom, and
	 * useOffset shifts the target through getNewCenter.
	 */
	public void navigateMap(LatLng point, Float zoom, boolean useOffset)
	{
		if(useOffset)
		{
			point = getNewCenter(point);
		} 
		Logger.debug("RB24", "Navigate map " + point);
		ViewHolder.slideView(slideInfo, slideInfo2, false);
		if(zoom != null)
		{
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(point, zoom), 250, null);
		}
		else
		{
			map.animateCamera(CameraUpdateFactory.newLatLng(point), 250, null);
		}
	}
	
	public String getMapBoundary() throws Exception
	{
		return GeoUtils.getMapBoundary(map);
	}

	/**
	 * Runs in three stages. On the calling thread it re-requests the selected flight's route and
	 * reschedules the next data request 2000 ms ahead. On a worker thread it merges the JSON. Back
	 * on the main thread it posts an immediate redraw unless a drag is in progress, and then
	 * reports completion.
	 */
	public void updateFragmentView(final JSONObject flightsArray, final IProcessComplete processComplete)
	{
		new AsyncTask<String, String, String>()
		{
			@Override
			protected void onPreExecute()
			{
				if(selectedFlight != null)
				{
					Logger.debug("LOG", "[3]request route for " + selectedFlight.getUniqueId());
					trackRequestController.run(selectedFlight.getUniqueId());
				}
				dataRequestHelper.stop();
				dataRequestHelper.requestDataDelay(2000);
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(String... params)
			{
				processNewFlights(flightsArray);
				return null;
			}

			@Override
			protected void onPostExecute (String result)
			{
				if(!mapIsDragging)
				{
					postUpdateFlightsHandler.removeCallbacks(updateFlightsData);
					postUpdateFlightsHandler.postDelayed(updateFlightsData, 0);
				}
				processComplete.onProcessComplete();
			}

		}.execute();
	}
	
	/**
	 * Merges airports on a worker thread and reports completion without redrawing. The new
	 * airports appear at the next updateFlightsData run.
	 */
	public void updateAirports(final JSONArray flightsArray, final IProcessComplete processComplete)
	{
		new AsyncTask<String, String, String>()
		{
			@Override
			protected void onPreExecute()
			{
				if(selectedFlight != null)
				{
					Logger.debug("LOG", "[3]request route for " + selectedFlight.getUniqueId());
					trackRequestController.run(selectedFlight.getUniqueId());
				}			
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(String... params)
			{
				processNewAirports(flightsArray);
				return null;
			}

			@Override
			protected void onPostExecute (String result)
			{
				processComplete.onProcessComplete();
			}

		}.execute();
	}
	
	/**
	 * Each element must itself be a JSON array that AirportEntity can parse. An airport whose id
	 * is already stored is replaced, and the new entity takes over the old marker so no second
	 * marker is made. Records that fail to parse are logged and skipped. The return value is the
	 * input length, skipped records included.
	 */
	public int processNewAirports(JSONArray airportsArray)
	{
		Logger.debug("RB24", "processNewFlights begin for " + airportsArray.length());
		int arraySize = airportsArray.length();
		AirportEntity newAirportEntity;
		AirportEntity aiportsEntity;
		synchronized (airports)
		{
			animationEnabled = false;
			for (int i = 0; i < arraySize; i++)
			{
				try
				{
					newAirportEntity = new AirportEntity(airportsArray.getJSONArray(i));
					aiportsEntity = airports.get(newAirportEntity.getUniqueId());
					airports.put(newAirportEntity.getUniqueId(), newAirportEntity);
					if(aiportsEntity != null)
					{
						newAirportEntity.setMarker(aiportsEntity.getMarker());
					}
				}
				catch (Exception e)
				{
					Logger.debug("RB24","Invalid flight record " + i);
					e.printStackTrace();
					continue;
				}
			}
		}
		Logger.debug("RB24", "processNewFlights done.");
		return arraySize;
	}

	/**
	 * Walks the values of the JSON object and turns each JSON object value into a FlightEntity. A
	 * record is skipped when the stored entity has the same FCH value or when it has no heading.
	 * Otherwise it replaces the stored entity, and for an existing flight it takes over the
	 * marker, flags, tracks and previous location and gains change flags. The return value is the
	 * number of keys, skipped ones included.
	 */
	public int processNewFlights(JSONObject flightsArray)
	{
		Logger.debug("RB24", "processNewFlights begin for " + flightsArray.length());
		int arraySize = flightsArray.length();
		FlightEntity flightEntity;
		FlightEntity newFlightEntity = null;
		synchronized (flights)
		{
			animationEnabled = false;
			for ( Iterator<String> iter = flightsArray.keys(); iter.hasNext(); ) 
			{
				try
				{
			        Object value = flightsArray.get(iter.next());
			        if(value instanceof JSONObject)
			        {
			        	try
			        	{
			        		newFlightEntity = new FlightEntity((JSONObject)value);
					    }
					    catch (Exception e)
					    {
					    	e.printStackTrace();
					    }
			        }

					flightEntity = flights.get(newFlightEntity.getUniqueId());
					// Matching FCH means the stored entity, with its marker and lastSeen time, is
					// kept as it is.
					if(flightEntity != null && flightEntity.getFCH().equals(newFlightEntity.getFCH()))
					{
						continue;
					}
					if(newFlightEntity.getFHD() == null)
					{
						continue;
					}

					Double heading = newFlightEntity.getFHD();
					// Headings are kept in 0–360, so -90 is stored as 270.
					if(heading < 0)
					{
						heading += 360;
						newFlightEntity.setFHD(heading);
					}

					flights.put(newFlightEntity.getUniqueId(), newFlightEntity);

					if(flightEntity != null)
					{
						newFlightEntity.setMarker(flightEntity.getMarker());
						newFlightEntity.setFlags(flightEntity.getFlags());
						// 8: position changed, 32: rotation changed, 2: heading changed, 16: details changed
						if (!GeoUtils.sameLocation(newFlightEntity.getLocation(), flightEntity.getLocation()))
						{
							newFlightEntity.addFlag(8);
						}
						if(!NumericUtils.isEqual(newFlightEntity.getFHD(), flightEntity.getFHD()))
						{
							newFlightEntity.addFlag(32);
						}
						if(!NumericUtils.isEqualHeading(newFlightEntity.getFHD(), flightEntity.getFHD()))
						{
							newFlightEntity.addFlag(2);
						}
						if(!NumericUtils.isEqual(newFlightEntity.getFGS(), flightEntity.getFGS()) ||
						   !NumericUtils.isEqual(newFlightEntity.getFAL(), flightEntity.getFAL()))
						{
							newFlightEntity.addFlag(16);
						}
						newFlightEntity.setTracks(flightEntity.getTracks());
						newFlightEntity.setPrevLocation(flightEntity.getLocation());
						newFlightEntity.setPrevFCH(flightEntity.getFCH());
						// Animation moves the marker forward from this time, and
						// refreshVisibleFlights drops the flight once TIMEOUT_TO_REMOVE_MARKER has
						// passed since it.
						newFlightEntity.setLastSeen(System.currentTimeMillis());
						// Movement stops until checkAnimationMarkers computes new per-second
						// deltas from the new position and heading.
						newFlightEntity.setDeltaLat(null);
						newFlightEntity.setDeltaLon(null);
					}
				}
				catch (Exception e)
				{
					Logger.debug("RB24","Invalid flight record ");
					e.printStackTrace();
				}
			}
		}
		Logger.debug("RB24", "processNewFlights done.");
		return arraySize;
	}

	/**
	 * Computes each visible flight's latitude and longitude change per second from ground speed
	 * and heading. It does this only while fewer than 100 flights were visible. Ground flights get
	 * null deltas, so they never move between updates.
	 */
	protected void checkAnimationMarkers()
	{
		Logger.debug("RB24", "checkAnimationMarkers begin");
		synchronized (flights)
		{
			for (FlightEntity flightEntity : flights.values())
			{
				if(flightEntity.isGroundFlight())
				{
					flightEntity.setDeltaLat(null);
					flightEntity.setDeltaLon(null);
					continue;
				}
				if(lastProcessedCount < 100 && flightEntity.isVisible() && flightEntity.getFGS() != null && flightEntity.getFHD()!= null)
				{
					// The factors turn a knots value into kilometres per second; for example 450 ×
					// 1.852 / 3600 ≈ 0.2315.
					double dist = (flightEntity.getFGS() * 1.852) / 3600;
					LatLng pred = GeoUtils.destinationPoint(flightEntity.getLocation(), flightEntity.getFHD(), dist);
					if(pred != null)
					{
						double deltaLat = pred.latitude - flightEntity.getLocation().latitude;
						double deltaLon = pred.longitude - flightEntity.getLocation().longitude;
						flightEntity.setDeltaLat(deltaLat);
						flightEntity.setDeltaLon(deltaLon);
					}
				}
			}
		}
		Logger.debug("RB24", "checkAnimationMarkers done ");
	}

	private boolean isSelected(FlightEntity flight)
	{
		return (selectedFlight != null && flight.getUniqueId().equals(selectedFlight.getUniqueId())); 
	}

	/**
	 * More than 50 visible flights switches every marker to the tiny icon.
	 */
	private boolean isTiny()
	{
		return (lastProcessedCount > 50);
	}
	
	private BitmapDescriptor getTinyFlightIcon(FlightEntity flight)
	{
		return ImageManager.getTinyImage(isSelected(flight), flight.isFAA());
	}
	
	private BitmapDescriptor getCachedFlightIcon(FlightEntity flight)
	{
		return ImageManager.getCachedImage(flight.getFAT(), isSelected(flight), flight.isFAA());
	}
	
	/**
	 * Starts from the heading-specific image for the aircraft type and selection state. When
	 * labels are allowed and the visible count is at most MAX_AIRCRAFTS_WITH_LABEL, it adds a
	 * four-line title from the fields named in FLIGHT_LABEL_DETAILS. Fields that are not named
	 * become empty strings. Free builds fill only the first line.
	 */
	private IconData getFlightIcon(FlightEntity flight)
	{
		IconData iconData = ImageManager.getImage(flight.getFAT(), flight.getFHD(), isSelected(flight), flight.isFAA());
		if(lastProcessedCount <= AppConstants.MAX_AIRCRAFTS_WITH_LABEL && AppConstants.ALLOW_FLIGHT_TITLE && AppConstants.FLIGHT_LABEL_DETAILS.size()>0)
		{
			String [] title = new String[4];
			String FN = AppConstants.FLIGHT_LABEL_DETAILS.contains("FN") ? flight.formatFN() : ""; 
			String AR = AppConstants.FLIGHT_LABEL_DETAILS.contains("AR") ? flight.getFAR() : "";
			String AT = AppConstants.FLIGHT_LABEL_DETAILS.contains("AT") ? flight.getFAT() : "";
			String ALT = AppConstants.FLIGHT_LABEL_DETAILS.contains("ALT") ? flight.formatAlt(true) : "";
			String SPD = AppConstants.FLIGHT_LABEL_DETAILS.contains("SPD") ? flight.formatSpd(true) : "";
			String ORGDST = AppConstants.FLIGHT_LABEL_DETAILS.contains("ORGDST") ? flight.formatORGDST() : "";
			// When both FN and AR are shown and hold the same text, the second copy is dropped.
			if(FN.equals(AR))
				AR = ""; //do not duplicate title for airline 
			title[0] = FN;
			if(!AppConstants.isFREE)
			{
				// The AT and AR line is shown only when the flight has an FAR value; the parts are
				// separated by three spaces.
				title[2] = !StringUtils.isEmpty(flight.getFAR()) ? AT+"   "+AR : ""; 
				title[3] = (ALT==null?"":ALT+"   ")+(SPD==null?"":SPD);
				if(!StringUtils.isEmpty(ORGDST))
				{
					// ORGDST is split on "-" into two parts, so "AAA-BBB" becomes "AAA   BBB".
					String [] orgNdst = ORGDST.split("-");
					title[1]=String.format("%s   %s", orgNdst[0],orgNdst[1]);
				}
				else
					title[1]="";
			}
			iconData = ImageManager.getImageWithTitle(iconData.getBitmap(), title);	
		}
		return iconData;
	}

	/**
	 * Redraws one existing marker using the same three tiers as processFlightChanges: tiny above
	 * 50 visible, cached above the label limit, otherwise the labelled image with its own anchor.
	 * Rotation is left unchanged, and a flight without a marker is ignored.
	 */
	private void setFlightIcon(FlightEntity flight)
	{
		if(flight.getMarker() != null)
		{
			if(isTiny())
			{
				flight.getMarker().setIcon(getTinyFlightIcon(flight));
				flight.getMarker().setAnchor(0.5f, 0.5f);
			}
			else if(lastProcessedCount > AppConstants.MAX_AIRCRAFTS_WITH_LABEL)
			{
				flight.getMarker().setIcon(getCachedFlightIcon(flight));
				flight.getMarker().setAnchor(0.5f, 0.5f);
			}
			else
			{
				IconData icondata = getFlightIcon(flight);
				flight.getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(icondata.getBitmap()));
				flight.getMarker().setAnchor(icondata.getAnchorX(), icondata.getAnchorY());
			}
		}
	
	}

	/**
	 * While animating, a flight also counts as in range when its moved marker is in view, even if
	 * its last reported location is outside.
	 */
	private boolean isInRange(FlightEntity flightEntity, LatLngBounds bounds)
	{
		boolean range = bounds.contains(flightEntity.getLocation());
		if(!range && animationEnabled && flightEntity.getMarker() != null)
		{
			range = bounds.contains(flightEntity.getMarker().getPosition());
		}
		
		return range;
	}
	
	private boolean isInRange(AirportEntity airportEntity, LatLngBounds bounds)
	{
		boolean range = bounds.contains(airportEntity.getLocation());
		if(!range && animationEnabled && airportEntity.getMarker() != null)
		{
			range = bounds.contains(airportEntity.getMarker().getPosition());
		}
		
		return range;
	}

	/**
	 * Places each animated marker at its last reported location plus delta × seconds since
	 * lastSeen. For example, a deltaLat of 0.001 three seconds after the update adds 0.003. When
	 * this is the selected flight and a track is drawn, the new position is added to the track
	 * line.
	 */
	public void animateFlightsMove()
	{
		LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
		synchronized (flights)
		{
			for (FlightEntity flightEntity : flights.values())
			{
				boolean inRange = isInRange(flightEntity, bounds); 
				if(inRange && flightEntity.getDeltaLat() != null && flightEntity.getDeltaLon() != null)
				{	
					if (!flightEntity.isGroundFlight())
					{
						if (flightEntity.getMarker() != null)
						{	
							LatLng cur = flightEntity.getLocation();
							Long deltaTime = System.currentTimeMillis() - flightEntity.getLastSeen();
							double dT = deltaTime / 1000.0;
							LatLng newPos = new LatLng(cur.latitude + flightEntity.getDeltaLat()*dT, cur.longitude + flightEntity.getDeltaLon()*dT);
							flightEntity.getMarker().setPosition(newPos);
							if(selectedFlight != null && selectedFlight.getUniqueId().equals(flightEntity.getUniqueId()))
							{
								if(!trackHelper.isEmpty())
								{
									trackHelper.appendPoint(map, newPos, flightEntity.getFAL());
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns true when the visible count crossed the label threshold or the 50 tiny-icon
	 * threshold, in either direction. A null previous count counts as above both, so a small first
	 * count forces a redraw. For example, 60 before and 40 now changes the icon tier.
	 */
	private boolean checkImageAlterNeeded(Integer prevVisibleCount)
	{
		boolean imageAltered = false;
		boolean wasShowTitle = (prevVisibleCount != null && prevVisibleCount <= AppConstants.MAX_AIRCRAFTS_WITH_LABEL);
		boolean alterTitle = ((wasShowTitle && lastProcessedCount > AppConstants.MAX_AIRCRAFTS_WITH_LABEL) || (!wasShowTitle && lastProcessedCount <= AppConstants.MAX_AIRCRAFTS_WITH_LABEL)); 
		boolean wasNormalIcon =  (prevVisibleCount != null && prevVisibleCount <= 50);
		boolean alterIcon =  ((wasNormalIcon && lastProcessedCount > 50) || (!wasNormalIcon && lastProcessedCount <= 50)); 
		if(alterTitle || alterIcon)
		{
			imageAltered = true;
		}
		return imageAltered;
	}

	/**
	 * Skipped while dragging. Airports are visible only when in range and at zoom above 4. Between
	 * zoom 4 and 5, clustering keeps one airport per grid cell, and drawing stops after 801
	 * airports. Airports that end up hidden lose their markers.
	 */
	public void refreshVisibleAirports(float newZoom)
	{
		if(mapIsDragging)
		{
			Logger.debug("RB24", "refreshVisibleFlights - still interacting");
			return;
		}
	
		Logger.debug("RB24", "refreshVisibleFlights begin");
		int cntDrawed=0;

		Projection prj = map.getProjection();
		LatLngBounds bounds = prj.getVisibleRegion().latLngBounds;
		
		// The grid splits the visible area into 20-pixel cells. For example, a 1080 px wide view
		// that shows 40° of longitude gives 1080/20 + 1 = 55 columns and a dLon of about 0.727°.
		if(prevZoom == null || !prevZoom.equals(newZoom) || dLon == null)
		{
			Point p1 = prj.toScreenLocation(bounds.northeast);
			Point p2 = prj.toScreenLocation(bounds.southwest);
			
			int img_size = 20;
			int x = Math.abs(p1.x - p2.x) / img_size + 1;
			int y = Math.abs(p1.y - p2.y) / img_size + 1; 
			dLon = Math.abs(bounds.northeast.longitude - bounds.southwest.longitude)/x;
			dLat = Math.abs(bounds.northeast.latitude - bounds.southwest.latitude)/y;
			prevZoom = newZoom;
		}
			
		HashMap<String, Integer> cluster = new HashMap<String,Integer>();
		boolean useClustering = (newZoom < 5); 
		
		synchronized (airports)
		{
			for (AirportEntity airportEntity : airports.values())
			{
				boolean inRange = isInRange(airportEntity, bounds); 
				airportEntity.setVisible(inRange && map.getCameraPosition().zoom > 4);
			}

			Logger.debug("RB24", "refreshVisibleFlights prepared ranged");
			for ( AirportEntity airportEntity : airports.values())
			{
				if(airportEntity.isVisible())
				{
					// Cell keys come from absolute coordinates divided by the cell size, so a cell
					// stays tied to the same place on the globe while the map pans at a fixed
					// zoom.
					Integer ix = (int)(airportEntity.getLocation().longitude / dLon);
					Integer iy = (int)(airportEntity.getLocation().latitude / dLat);
					String key = ix.toString()+":"+iy.toString();
					if(cntDrawed > 800 || (useClustering &&  cluster.containsKey(key)))
					{
						airportEntity.setVisible(false);
					}
					else
					{
						cluster.put(key, 1);
						processAirportChanges(airportEntity);
						cntDrawed++;
					}
				}
				
				if (!airportEntity.isVisible() && airportEntity.getMarker() != null)
				{
					airportEntity.getMarker().remove();
					
					airportEntity.setMarker(null);
				}
			}
			
		}

		Logger.debug("RB24", "refreshVisibleFlights done - visible: " + cntDrawed);
	}
	
	
	/**
	 * Skipped while dragging. The first pass drops flights not updated within
	 * TIMEOUT_TO_REMOVE_MARKER, applies the ground and FAA filters and counts what is visible. The
	 * second pass sets the draw flags, clusters, draws or removes markers and clears the flags.
	 * After that it updates the balloon or deselects, retries any pending selection, and decides
	 * whether animation may run.
	 */
	public void refreshVisibleFlights(float newZoom)
	{
		if(mapIsDragging)
		{
			Logger.debug("RB24", "refreshVisibleFlights - still interacting");
			return;
		}
	
		Logger.debug("RB24", "refreshVisibleFlights begin");
		Integer prevProcessedCount = lastProcessedCount;
		// Reset before counting, so during the second pass lastProcessedCount already holds the
		// new total that the icon tiers read.
		lastProcessedCount = 0;
		int cntDrawed=0;

		Projection prj = map.getProjection();
		LatLngBounds bounds = prj.getVisibleRegion().latLngBounds;
		
		if(prevZoom == null || !prevZoom.equals(newZoom) || dLon == null)
		{
			Point p1 = prj.toScreenLocation(bounds.northeast);
			Point p2 = prj.toScreenLocation(bounds.southwest);
			
			int img_size = 20;
			int x = Math.abs(p1.x - p2.x) / img_size + 1;
			int y = Math.abs(p1.y - p2.y) / img_size + 1; 
			dLon = Math.abs(bounds.northeast.longitude - bounds.southwest.longitude)/x;
			dLat = Math.abs(bounds.northeast.latitude - bounds.southwest.latitude)/y;
			prevZoom = newZoom;
		}
			
		HashMap<String, Integer> cluster = new HashMap<String,Integer>();
		boolean useClustering = (newZoom < 5); 
		
		synchronized (flights)
		{
			for (Iterator<FlightEntity> it = flights.values().iterator() ; it.hasNext(); )
			{
				FlightEntity flightEntity = it.next();
				Long lastSeenTimeout = System.currentTimeMillis() - flightEntity.getLastSeen();
				if(lastSeenTimeout >= AppConstants.TIMEOUT_TO_REMOVE_MARKER)
				{
					// Deselects first when this entity object is the selected one. If the selected
					// reference is an older object for the same id, the check after the loop
					// deselects instead, because the lookup by id then finds nothing.
					if(flightEntity.equals(selectedFlight))
					{
						deselectCurrentFlight();
					}
					if(flightEntity.getMarker() != null)
					{
						flightEntity.getMarker().remove();
						flightEntity.setMarker(null);
					}
					it.remove();
					continue;
				}

				boolean inRange = isInRange(flightEntity, bounds); 
				boolean hiddenGround = (AppConstants.ALLOW_HIDE_GROUND && flightEntity.isGroundFlight());
				boolean hiddenFAA = (!AppConstants.ALLOW_SHOW_FAA_DATA && flightEntity.isFAA());
				inRange = inRange && !hiddenGround && !hiddenFAA;
				
				flightEntity.setVisible(inRange);
				if(inRange)
				{
					lastProcessedCount++;
				}
			}

			// Decided once per refresh from the old and new counts. Every marker then gets flag 1
			// when a threshold was crossed.
			boolean alterImage = checkImageAlterNeeded(prevProcessedCount);
			
			Logger.debug("RB24", "refreshVisibleFlights prepared ranged");
			for ( FlightEntity flightEntity : flights.values())
			{
				// 4096: marker has to be created, 1: image has to be redrawn
				if(flightEntity.getMarker() == null)
					flightEntity.setFlags(4096);
				else
					if(alterImage)
						flightEntity.addFlag(1);
				
				if(flightEntity.isVisible())
				{
					Integer ix = (int)(flightEntity.getLocation().longitude / dLon);
					Integer iy = (int)(flightEntity.getLocation().latitude / dLat);
					String key = ix.toString()+":"+iy.toString();
					// Past 800 drawn flights, or when a flight falls in a grid cell already taken
					// while clustering below zoom 5, the flight is hidden and its marker removed.
					if(cntDrawed > 800 || (useClustering &&  cluster.containsKey(key)))
					{
						flightEntity.setVisible(false);
					}
					else
					{
						cluster.put(key, 1);
						processFlightChanges(flightEntity);
						cntDrawed++;
					}
				}
				
				if (!flightEntity.isVisible() && flightEntity.getMarker() != null)
				{
					flightEntity.getMarker().remove();
					
					flightEntity.setMarker(null);
				}
				// Flags are cleared after drawing. New entities from the next merge copy them from
				// this entity, so they start empty before new change bits are added.
				flightEntity.setFlags(0);
			}
			
			// The selected flight's balloon gets fresh altitude and speed while it still has a
			// marker. Otherwise the selection is dropped.
			if(selectedFlight != null)
			{
				FlightEntity flight = flights.get(selectedFlight.getUniqueId());
				if(flight != null && flight.getMarker() != null)
				{
					ballonHelper.updateDetails(flight.getUniqueId(), flight.getFAL(), flight.getFGS());
				}
				else
				{
					deselectCurrentFlight();
				}
			}
			else if(postSelectedFlightId != null)
			{
				selectFlightById(postSelectedFlightId);
			}
		}
		// Per-second deltas are computed and the timer's animation is allowed only when not
		// clustering and fewer than 100 flights are visible.
		if (!useClustering && lastProcessedCount < 100)
		{
			checkAnimationMarkers();
			animationEnabled = true;
		}
		else
		{
			animationEnabled = false;
		}

		Logger.debug("RB24", "refreshVisibleFlights done - visible: " + cntDrawed);
	}
	
	/**
	 * A new image is built for a redraw request (1), for a new marker (4096), or for a details
	 * (16) or heading (2) change while labels are drawn. Labelled images come from getFlightIcon
	 * with the heading passed to getImage, so their markers stay at rotation 0. Unlabelled markers
	 * are rotated by FHD instead.
	 */
	private void processFlightChanges(FlightEntity flightEntity)
	{
		BitmapDescriptor bd = null;
		float anchorX = 0.5f, anchorY = 0.5f; //default center
		boolean drawLabel = (lastProcessedCount <= AppConstants.MAX_AIRCRAFTS_WITH_LABEL); 
		boolean imageAltered = false;
		
		if(flightEntity.checkFlag(1) ||
		   (flightEntity.checkFlag(16) && drawLabel) || 
		   (flightEntity.checkFlag(2) && drawLabel) || 
		   flightEntity.checkFlag(4096))
		{
			if(isTiny())
			{
				bd = getTinyFlightIcon(flightEntity);
			}
			else if (!drawLabel)
			{
				bd = getCachedFlightIcon(flightEntity); 
			}
			else
			{
				IconData icondata = getFlightIcon(flightEntity);
				bd = BitmapDescriptorFactory.fromBitmap(icondata.getBitmap());
				anchorX = icondata.getAnchorX();
				anchorY = icondata.getAnchorY();
			}
			imageAltered = true;
		}
		
		if(flightEntity.checkFlag(4096))
		{
			MarkerOptions markerOptions = new MarkerOptions()
			      .position(flightEntity.getLocation())
			      .flat(true)
			      .icon(bd)
			      .anchor(anchorX, anchorY);
			// A labelled marker keeps rotation 0; an unlabelled one is created already rotated to
			// the heading.
			if(drawLabel)
				markerOptions.rotation(0f);
			else
				markerOptions.rotation(flightEntity.getFHD().floatValue());
			flightEntity.setMarker(map.addMarker(markerOptions));
		}
		else
		{
			if(imageAltered)
			{
				flightEntity.getMarker().setIcon(bd);
				flightEntity.getMarker().setAnchor(anchorX, anchorY);
				if(drawLabel)
					flightEntity.getMarker().setRotation(0f);
				else
				{
					flightEntity.getMarker().setRotation(flightEntity.getFHD().floatValue());
					// The rotation was just applied with the new icon, so flag 32 is cleared and
					// the check below does not set it a second time.
					flightEntity.clearFlag(32);
				}
			}
			// Flag 8 moves the marker to the newly reported position, replacing any position the
			// animation had given it.
			if(flightEntity.checkFlag(8))
			{
				flightEntity.getMarker().setPosition(flightEntity.getLocation());
			}
			
			if(!drawLabel && flightEntity.checkFlag(32))
			{
				flightEntity.getMarker().setRotation(flightEntity.getFHD().floatValue());
			}
		}
	}
	
	/**
	 * Creates a marker with the tiny airport image and ImageManager's anchor the first time a
	 * visible airport is drawn. Airports that already have a marker are left as they are.
	 */
	private void processAirportChanges(AirportEntity airportEntity)
	{
		BitmapDescriptor bd = null;
		float anchorX = ImageManager.getAnchorX(), anchorY = ImageManager.getAnchorY();
		boolean drawLabel = (lastProcessedCount <= AppConstants.MAX_AIRCRAFTS_WITH_LABEL); 
		
		bd = ImageManager.getTinyAirport();

		if(airportEntity.isVisible() && airportEntity.getMarker() == null)
		{
			MarkerOptions markerOptions = new MarkerOptions()
					   .position(airportEntity.getLocation())
					   .flat(true)
					   .icon(bd)
					   .anchor(anchorX, anchorY);
			
			airportEntity.setMarker(map.addMarker(markerOptions));
			airportEntity.getMarker().hideInfoWindow();
		}
	}

	/**
	 * Parses the route outside the lock, stores it on the current entity for that id, and redraws.
	 * The redraw does nothing unless the flight is still selected.
	 */
	@Override
	public void onTrackReceived(Integer flightId, JSONObject trackObject)
	{
		Logger.debug("LOG", "got route for " + flightId);
		ArrayList<TrackEntity> tracks = TrackHelper.getListFromJson(trackObject);
		synchronized (flights)
		{
			FlightEntity flight = flights.get(flightId);
			if (flight != null)
			{
				flight.setTracks(tracks);
			}
			updateSelectedTrack(flightId);
		}
	}

	/**
	 * Always removes the drawn track first. It draws again only when the id is the selected flight
	 * and that flight has a marker, using the last 200 points; with 350 points, drawing starts at
	 * index 150. Points whose FCH is above the selected flight's FCH are skipped, and the line
	 * ends at the marker so it meets the icon.
	 */
	private void updateSelectedTrack(Integer flightId)
	{
		Logger.debug("LOG", "update route for " + flightId);
		trackHelper.removeTracks();
		if (selectedFlight != null && selectedFlight.getUniqueId().equals(flightId) && flights.get(flightId) != null && flights.get(flightId).getMarker() != null)
		{
			int index;
			ArrayList<TrackEntity> tracks = flights.get(flightId).getTracks();
			int trackBegin=0;
			if (tracks.size() > 200)
			{
				trackBegin = tracks.size() - 200;
			}
			int max_fch = selectedFlight.getFCH();
			for (index=trackBegin; index < tracks.size(); index ++)
			{
				TrackEntity track = tracks.get(index);
				if(track.getFCH() <= max_fch)
				{
					trackHelper.appendPoint(map, track.getPosition(), track.getAltitude());
				}
			}
			trackHelper.appendPoint(map, flights.get(flightId).getMarker().getPosition(), selectedFlight.getFAL());
			Logger.debug("LOG", "update route for " + flightId + " done. Points: "+tracks.size() + " TB: " + trackBegin);
		}
		else
		{
			Logger.debug("LOG", "Wrong selected flight for track data");
		}
	}

	/**
	 * Linear search over all flights under the lock; it returns null for markers no flight owns,
	 * such as airport markers.
	 */
	@Override
	public FlightEntity findFlightByMarker(Marker marker)
	{
		FlightEntity flightEntity = null;
		synchronized (flights)
		{
			for(FlightEntity flight : flights.values())
			{
				if(flight.getMarker() != null && flight.getMarker().equals(marker))
				{
					flightEntity = flight;
					break;
				}
			}
		}
		return flightEntity;
	}

	/**
	 * Flags every flight for an image rebuild. refreshVisibleFlights keeps flag 1 on entities that
	 * have markers and creates markers for the rest.
	 */
	public void doUpdateAllImages() 
	{
		synchronized (flights)
		{
			for(FlightEntity entity : flights.values())
			{
				entity.addFlag(1);
			}
		}
		// No refresh has run yet: there are no markers, and the first refresh draws them.
		if(prevZoom != null)
		{
			refreshVisibleFlights(prevZoom);
		}
	}
	
	/**
	 * Starts or stops location updates from the current setting and toggles the map's location
	 * layer when the map exists.
	 */
	public void doLocationRequestChange()
	{
		if(AppConstants.ALLOW_LOCATION)
		{
			locationHelper.setupLocationRequest();
		}
		else
		{
			locationHelper.stopLocationRequest();
		}
		if(map != null)
		{
			map.setMyLocationEnabled(AppConstants.ALLOW_LOCATION);
		}
	}
	
	/**
	 * Passes MAP_TYPE_INDEX straight to setMapType. It does nothing before the map exists.
	 */
	public void doMapTypeChange() 
	{
		if(map != null)
		{
			map.setMapType(AppConstants.MAP_TYPE_INDEX);
			Logger.debug("MAP", "MapType="+AppConstants.MAP_TYPE_INDEX);
		}
	}

	/**
	 * Only labelled icons show altitude and speed text, so icons are rebuilt only while labels are
	 * in use.
	 */
	public void doUnitsMeasureChange() 
	{
		boolean showAll = lastProcessedCount != null && lastProcessedCount <= AppConstants.MAX_AIRCRAFTS_WITH_LABEL; 
		if(showAll)
		{
			doUpdateAllImages();
		}
	}

	/**
	 * Re-renders the open balloon with updateDetails(false) and hides the buttons and slider bar,
	 * as when the panel opens. It does nothing without a selected flight that has a marker.
	 */
	public void doTimeZoneChange() 
	{
		synchronized (flights)
		{
			if(selectedFlight != null)
			{
				FlightEntity flight = flights.get(selectedFlight.getUniqueId());
				if(flight != null && flight.getMarker() != null)
				{
					ballonHelper.updateDetails(false);
					customLocationButton.setVisibility(View.INVISIBLE);
					customBrightness.setVisibility(View.INVISIBLE);
					layoutBar.setVisibility(View.INVISIBLE);

				}
			}
		}
	}
	
	/**
	 * If the user connects, the map is reported as loaded and the user as initialized. Closing the
	 * dialog without connecting finishes the host activity.
	 */
	private void doEliteLogonDialog()
	{
		logonDialogFrame = new LogonDialogFrame(getActivity(), new ILogonDialogResponse() 
		{
			@Override
			public void dialogClosed(boolean userConnected) 
			{
				if(userConnected)
				{
					listener.onMapLoaded();
					listener.onUserInitialized(true);
				}
				else
				{
					getActivity().finish();
				}
			}
		});
		logonDialogFrame.showLoginDialog();		
	}
	
	/**
	 * For request code 22136 with an OK result, it passes the NEW_ACCOUNT_NAME extra to the logon
	 * dialog if one exists.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (requestCode == 22136 && resultCode == Activity.RESULT_OK)
		{
			if(logonDialogFrame != null)
			{
				logonDialogFrame.setNewAccountName(data.getStringExtra("NEW_ACCOUNT_NAME"));
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Answers for any flight other than the current selection are ignored. A null answer or one
	 * with an "error" key gives a toast. A good answer fills the balloon, centres the flight with
	 * the panel offset and shows the panel. While a filter is on, it also reloads the logo using
	 * the balloon's "co2" value.
	 */
	@Override
	public void onInfoReceived(Integer flightId, JSONObject infoObject)
	{
		if(this.selectedFlight != null && selectedFlight.getUniqueId().equals(flightId))
		{
			if(infoObject != null && !infoObject.has("error"))
			{
				ballonHelper.setDetails(flightId,infoObject);
				ballonHelper.updateDetails(true);
				navigateMap(flights.get(flightId).getLocation(), null, true);
				ViewHolder.slideView(slideInfo, slideInfo2, true);
				customLocationButton.setVisibility(View.INVISIBLE);
				customBrightness.setVisibility(View.INVISIBLE);
				layoutBar.setVisibility(View.INVISIBLE);

				if(searchRes)
				{
					String aux = ballonHelper.getValue("co2");
					String url = "http://www.gstatic.com/flights/airline_logos/70px/"+aux+".png";
					Bitmap b = ((MainActivity) getActivity()).getImage(url);
						
					if(b == null){
							new DownloadImageLogoTask((MainActivity)getActivity(), searchFilterImage).execute(url);
						}
								
					else
						{
							searchFilterImage.setImageBitmap(b);
					}
				}
			}
			else
			{
				Logger.debug("LOG", "info ignored for received id=" + flightId + " selected=" + (selectedFlight==null ? "null" : selectedFlight.getUniqueId()));
				if(infoObject != null)
				{
					try
					{
						Logger.debug("LOG", "Info request response = " + infoObject.getString("error"));
					}
					catch (JSONException e)
					{
					}
				}
				Toast.makeText(getActivity(), "No flight information found, please try again", Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			Logger.debug("LOG", "Info ignored - wrong flight selected " + selectedFlight);
		}
		
	}

	/**
	 * If the flight is loaded it is selected now. Otherwise the id is kept in
	 * postSelectedFlightId, and refreshVisibleFlights retries it while nothing else is selected.
	 */
	public void selectFlightById(Integer uniqueId)
	{
		synchronized (flights)
		{
			postSelectedFlightId = null;
			FlightEntity flightEntity = flights.get(uniqueId); 
			if(flightEntity != null)
			{
				flightClicked(flightEntity);
			}
			else
			{
				postSelectedFlightId = uniqueId;
			}
		}
	}

	@Override
	public void onUpdateMapAfterUserInteraction()
	{
		Logger.debug("MSG", "stop drag");
		// Only clears the flag; the next camera change asks for the update cycle.
		mapIsDragging = false;
	}

	@Override
	public void onStartMapDrag()
	{
		Logger.debug("MSG", "begin drag");
		// Also cancels the pending data request and any queued redraw, so nothing redraws in the
		// middle of a drag.
		mapIsDragging = true;
		dataRequestHelper.stop();
		postUpdateFlightsHandler.removeCallbacks(updateFlightsData);
	}
	
	public boolean isMapDragging()
	{
		return mapIsDragging;
	}

	/**
	 * Schedules the first data request 2000 ms out and hides the splash. Hiding it enables
	 * requestUpdateCycle and long-press favourites.
	 */
	public void initializationComplete()
	{
		Logger.debug("MAP", "Long press delay: "+ViewConfiguration.getLongPressTimeout() + "ms");
		dataRequestHelper.requestDataDelay(2000);
		listener.closeSplash();
		splashImage.setVisibility(View.GONE);
	}
	
	public void onDataRequestPeriodChange()
	{
		dataRequestHelper.setPeriod(AppConstants.DATA_REQUEST_TIMEOUT);
	}
	
	/**
	 * Debounced. Removing the pending post before adding a new one means a burst of camera changes
	 * gives one redraw 500 ms after the last, with data fetched 2000 ms out.
	 */
	private void requestUpdateCycle()
	{
		Logger.debug("LOG", "requestUpdateCycle - dragging: " + mapIsDragging);
		if(mapLoadedInternal && !mapIsDragging && splashImage.getVisibility() == View.GONE)
		{
			dataRequestHelper.requestDataDelay(2000);
			postUpdateFlightsHandler.removeCallbacks(updateFlightsData);
			postUpdateFlightsHandler.postDelayed(updateFlightsData, 500);
		}
	}
	
	/**
	 * Same as requestUpdateCycle except that the data request is scheduled 100 ms out.
	 */
	private void requestUpdateCycleNow()
	{
		Logger.debug("LOG", "requestUpdateCycle - dragging: " + mapIsDragging);
		if(mapLoadedInternal && !mapIsDragging && splashImage.getVisibility() == View.GONE)
		{
			dataRequestHelper.requestDataDelay(100);
			postUpdateFlightsHandler.removeCallbacks(updateFlightsData);
			postUpdateFlightsHandler.postDelayed(updateFlightsData, 500);
		}
	}

	public void setFlightsList(TreeMap<Integer, FlightEntity> flights)
	{
		synchronized (this.flights)
		{
			// Old markers are removed before the entries are replaced. Otherwise they would stay on
			// the map with no entity pointing at them.
			deselectCurrentFlight();
			Set<Map.Entry<Integer, FlightEntity>> auxFlights = this.flights.entrySet();
			for(Map.Entry<Integer, FlightEntity> entry : auxFlights)
			{
				FlightEntity value = entry.getValue();
				value.setVisible(false);
				if (value.getMarker() != null)
				{
					value.getMarker().remove();
					
					value.setMarker(null);
				}
			}
			this.flights.clear();
			// The entries are copied into this class's own TreeMap, so the map used as the lock
			// stays the same object. The new entities have no markers until the next refresh,
			// which flags them with 4096.
			this.flights.putAll(flights);
			process=false;
		}
	}

	/**
	 * Removes every old airport marker but keeps the old entries, and overwrites those with
	 * matching ids. Each incoming airport is marked visible and gets a marker right away, which
	 * needs the map to exist. Old entries not in the new list stay without markers until a refresh
	 * shows them again.
	 */
	public void setAirportList(TreeMap<String, AirportEntity> airports)
	{
		synchronized (this.airports)
		{
			for(Map.Entry<String, AirportEntity> entry : this.airports.entrySet())
			{
				AirportEntity value = entry.getValue();
				value.setVisible(false);
				if (value.getMarker() != null)
				{
					value.getMarker().remove();
					
					value.setMarker(null);
				}
			}
			this.airports.putAll(airports);
			
			for(Map.Entry<String, AirportEntity> entry : airports.entrySet())
			{
				AirportEntity value = entry.getValue();
				value.setVisible(true);
				processAirportChanges(value);
			}
		}		
	}
	public void moveCamera(LatLngBounds.Builder bounds) 
	{
		// Builds the bounds and animates the camera to fit them with 50 pixels of padding.
		map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50));
	}
	
}
