/*
 * Hosts the app's main screen, a drawer-driven activity that keeps one map fragment alive in its
 * own frame and swaps every other screen into a second frame, showing only one of the two frames
 * at a time. Drawer picks reach selectItem, which checks metered features through FreeHelper,
 * opens dialogs for login, share, feedback and coverage, or replaces the content fragment. Server
 * and preference callbacks are mostly forwarded to the map fragment. Startup finishes in
 * canStartTimers only after both the map-loaded and user-initialized callbacks have set their
 * flags. It also runs Facebook and Google sign-in through their SDK callbacks, shares map
 * screenshots, and parses incoming VIEW intents into static deep-link fields that ShareDialog and
 * initDataLink read.
 */
package com.draritia.android;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.draritia.android.entity.AirportEntity;
import com.draritia.android.entity.FlightEntity;
import com.draritia.android.interfaces.IDrawerItemSelect;
import com.draritia.android.interfaces.IInAppQueryCompleted;
import com.draritia.android.interfaces.IOnDialogClosed;
import com.draritia.android.interfaces.IPreferenceListener;
import com.draritia.android.interfaces.IProcessComplete;
import com.draritia.android.interfaces.IServerCallbackListener;
import com.draritia.android.server.UserInitController;
import com.draritia.android.utils.AppConstants;
import com.draritia.android.utils.AppConstants.AccountTypeEnum;
import com.draritia.android.utils.AppRater;
import com.draritia.android.utils.AppSettings;
import com.draritia.android.utils.CoverageDialog;
import com.draritia.android.utils.DataLinkHelper;
import com.draritia.android.utils.Database;
import com.draritia.android.utils.DrawerHelper;
import com.draritia.android.utils.FeedbackDialog;
import com.draritia.android.utils.FreeHelper;
import com.draritia.android.utils.FreeHelper.FunctionEnum;
import com.draritia.android.utils.HttpManager;
import com.draritia.android.utils.LicenseHelper;
import com.draritia.android.utils.Logger;
import com.facebook.AppEventsLogger;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.plus.Plus;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity 
	implements 	IServerCallbackListener, 
				IDrawerItemSelect,
				IPreferenceListener,
				IInAppQueryCompleted,
				GoogleApiClient.ConnectionCallbacks, 
				GoogleApiClient.OnConnectionFailedListener, 
				View.OnClickListener {
	/**
	 * Request code for the Google sign-in resolution started in onConnectionFailed. Code 0 matches
	 * no case in the onActivityResult switch, so such a result reaches the Facebook helper through
	 * the default branch before the sign-in check runs.
	 */
	private static final int RC_SIGN_IN = 0;
	/**
	 * Created by selectItem(12) and kept while other screens are shown, so the map keeps its state
	 * between visits; most callbacks below null-check it.
	 */
	private BasicMapActivity mapFragment = null;
	private DrawerHelper drawerHelper;
	/**
	 * Last fragment placed in the common frame. Selecting the map removes it from the fragment
	 * manager but keeps the reference.
	 */
	private Fragment currentFragment;
	/**
	 * Titles indexed by drawer position. selectItem sets the title from this array, and the screen
	 * checks compare mTitle with entries 10, 11 and 12, so the array order must match the
	 * positions handled in selectItem.
	 */
	private String[] mActionTitles;
	/**
	 * Together with userConnected, gates canStartTimers. Each flag is set by its own callback, and
	 * the two may arrive in either order.
	 */
	private boolean mapLoaded;
	private boolean userConnected;
	private CharSequence mTitle;
	/**
	 * A result for either request code switches the drawer back to the map.
	 */
	private static final int REQ_SHARE = 256;
	private static final int REQ_AUGMENTED = 512;
	private LicenseHelper licenseHelper;
	/**
	 * In-memory bitmap cache keyed by URL. This class only ever adds entries and never removes
	 * them.
	 */
	private TreeMap<String,Bitmap> images;
	private InAppDialog inAppFrame;
	private UserInitController userInitController;
	/**
	 * Deep-link state written by onNewIntent: FILTERS holds "key=value" or is empty, URL holds
	 * "key/value" for initDataLink, and DEEP_LINK records that a link arrived. Because these are
	 * static, they outlive this activity instance.
	 */
	public static String FILTERS = "";
	public static boolean DEEP_LINK = false;
	public static String URL = "";
	private FrameLayout frameCommon;
	private FrameLayout frameMap;
	/**
	 * Login dialog that Facebook and Google sign-in results are reported to; it is set by
	 * selectItem(0) or setDialog.
	 */
	private LogonSignupDialog dialog;
	/**
	 * Facebook lifecycle helper. It is fed onCreate, onResume, onPause, onDestroy, saved state and
	 * unrouted activity results so the session can follow the activity.
	 */
	private UiLifecycleHelper uiHelper;
	private GoogleApiClient mGoogleApiClient;
	
	/**
	 * Appends site to a fixed base link. It uses the native share dialog when the installed app
	 * supports it. Tracking the pending call lets uiHelper match the share result when it comes
	 * back through onActivityResult.
	 */
	public void shareFacebook(String site){
	    if (FacebookDialog.canPresentShareDialog(getApplicationContext(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
	    	FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this)
	    	         .setLink("http://www.flightshare.example/".concat(site))
	    	         .build();	    	   
	    	uiHelper.trackPendingDialogCall(shareDialog.present());
	    } else {
	        // Fallback: publish the post using the Feed Dialog
	        publishFeedDialog();
	    }
	}
	/**
	 * Builds a web feed dialog on the currently active Facebook session using fixed name and link
	 * parameters.
	 */
	private void publishFeedDialog() {
	    Bundle params = new Bundle();
	    params.putString("name", "RadarBox24Pro Android");

	    params.putString("link", "https://developers.facebook.com/android");
	    WebDialog feedDialog = (
	        new WebDialog.FeedDialogBuilder(this,
	            Session.getActiveSession(),
	            params))
	        .build();
	    feedDialog.show();
	}
	/**
	 * Passed to the session opens in onClickLogin; it only logs.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback() {};

    /**
     * Registered with uiHelper. On each session state change it logs the state, then asks the
     * Graph API for the current user and hands the email to the login dialog.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state,
                Exception exception) {
            onSessionStateChange(session, state, exception);
            Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {

    		@Override
    		public void onCompleted(GraphUser user, Response response) {
    			// Any failure here, such as a null user, a missing email property or an unset
    			// dialog, is caught and only logged, and the dialog is not notified.
    			try {
    				String email = user.getProperty("email").toString();
    				dialog.FacebookLogin(email);
    				Log.d("emailFB", email);
    			} catch (Exception e) {
    				Log.d("emailFB", "asdasd");
    			}
    		}
    	});
    	}
    	};

   

	@Override
    public void onSaveInstanceState(Bundle outState) {
       super.onSaveInstanceState(outState);
       // Lets the Facebook helper save its pending dialog and session data together with the
       // activity state.
       uiHelper.onSaveInstanceState(outState);

    }
	@Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
	   // Each result goes to exactly one consumer. Share and AR results return to the map, 22136
	   // goes to the map fragment, 4660 goes to the in-app frame, and every other code goes to the
	   // Facebook helper.
	   switch (requestCode) {		
		case REQ_SHARE:
		case REQ_AUGMENTED:
			drawerHelper.selectDrawer(12);
			break;

		case 22136:
			if (mapFragment != null)
				mapFragment.onActivityResult(requestCode, resultCode, data);
			break;	
			
		case 4660:
			if (inAppFrame != null)
				inAppFrame.handleInAppActivityResult(requestCode, resultCode, data);
			break;
		default:
			uiHelper.onActivityResult(requestCode, resultCode, data);
			break;
		}
	super.onActivityResult(requestCode, resultCode, data);
	// After a Google resolution, a non-OK result cancels the pending click. Clearing
	// mIntentInProgress lets onConnectionFailed launch another resolution. The client reconnects
	// unless the user cancelled.
	if (requestCode == RC_SIGN_IN) {
		 if (resultCode != RESULT_OK) {
	    	      mSignInClicked = false;
	        }

	          mIntentInProgress = false;

	          if (!mGoogleApiClient.isConnected() && resultCode != RESULT_CANCELED) {
	    	    mGoogleApiClient.reconnect();
	          }
	 }
	}

	private void onSessionStateChange(Session session, SessionState state,
            Exception exception) {
        if (state.isOpened()) {
            Log.i("RB24FB", "Logged in...");
        } else if (state.isClosed()) {
            Log.i("RB24FB", "Logged out...");
        }
    }

	public void addImage(String url, Bitmap bmp) {
		images.put(url, bmp);
	}

	public Bitmap getImage(String url) {
		// Returns null for an unknown URL. A stored null bitmap also comes back as null, so only
		// hasImage can tell the two cases apart.
		return images.containsKey(url) ? images.get(url) : null;
	}

	public boolean hasImage(String url) {
		return images.containsKey(url);
	}
	
	public static final String SOCIAL_PASSWORD = "socialLogin";
	
	/**
	 * Requests public profile and email permissions. A session that is neither opened nor closed
	 * is opened for read in place; otherwise a new active session is opened with the login UI
	 * allowed. When no session is active, nothing happens.
	 */
	public void onClickLogin() {
	    Session session = Session.getActiveSession();
	    List<String> permissions = new ArrayList<String>();
	    permissions.add("public_profile");
	    permissions.add("email");
	    if (session != null){
	    	if (!session.isOpened() && !session.isClosed()) {
	    		session.openForRead(new Session.OpenRequest(this)
	        		.setPermissions(permissions)
	        		.setCallback(statusCallback));
	    	} else {
	    		Session.openActiveSession(this, true, permissions, statusCallback);
	    	}
	    }
	}
	/**
	 * Clearing the default account before disconnecting stops the next connect from silently
	 * reusing the previous Google account.
	 */
	public void callGoogleLogout() {
		if (mGoogleApiClient.isConnected()) {
			Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
			mGoogleApiClient.disconnect();
		}
	}
	
	/**
	 * With no active session, a new one is created, made active and closed. Later getActiveSession
	 * calls then return a closed session with cleared tokens instead of null.
	 */
	public void callFacebookLogout(Context context) {
	    Session session = Session.getActiveSession();
	    if (session != null) {
	        if (!session.isClosed()) {
	            session.closeAndClearTokenInformation();
	        }
	    } else {
	        session = new Session(context);
	        Session.setActiveSession(session);
	        session.closeAndClearTokenInformation();
	    }
	}
	/**
	 * Logging-only status callback, used through the anonymous subclass held in statusCallback.
	 */
	private static class SessionStatusCallback implements Session.StatusCallback {
        
        @Override
        public void call(Session session, SessionState state, Exception exception) {
        	Log.d("emailFB", "asdasd");
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.debug("RB24", "MainActivity onCreate");
		super.onCreate(savedInstanceState);
		// Phones are locked to portrait; devices whose isTablet resource is true may rotate.
		if (!getResources().getBoolean(R.bool.isTablet))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		DraritiaApplication.setAppContext(getApplicationContext());		
		
		// Set theme for Action bar
		setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
		// Window features must be requested before setContentView. This one enables the spinner
		// that setProgressBar toggles.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_main);	

		// Initializes the Maps library before the map fragment is created in selectItem(12).
		MapsInitializer.initialize(getApplicationContext());
		
		// Store device Id
		AppConstants.deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		Logger.debug("RB24", "DeviceId = " + AppConstants.deviceId);
		  
		mTitle = getTitle();
		mActionTitles = getResources().getStringArray(R.array.action_array);
		// Must run before selectItem, which asks FreeHelper.doUse whether a metered feature may
		// open.
		FreeHelper.init(this);
        // Initialize drawer
		drawerHelper = new DrawerHelper(this);

		// Initialize current fragment
		currentFragment = null;		

		// Initialize action bar
		ActionBar actionBar = getActionBar();
		// The action bar stays hidden until closeSplash shows it with the logo.
		actionBar.hide();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);

		// The package-name suffix sets the edition flags. This must happen before the isPRO
		// license check just below and before onResume reads isELITE.
		initApplicationType();		

		// Initialize loaded flags
		userConnected = false;
		mapLoaded = false;
		
		images = new TreeMap<String,Bitmap>();
		// Only the pro edition runs a license check; its helper is closed in onDestroy.
		if (AppConstants.isPRO) {
			licenseHelper = new LicenseHelper(this);
			licenseHelper.doCheck();
		}
		else
			licenseHelper = null;
		
		inAppFrame = null;

		// onStop shuts the HTTP manager down, and onResume initializes it again if it is shut.
		HttpManager.initialize();
	
		db = new Database(this);
		
		frameMap = (FrameLayout)findViewById(R.id.content_frame_map);
	    frameCommon = (FrameLayout)findViewById(R.id.content_frame);
        mapFragment = null;

        // Create a GoogleApiClient instance
        mGoogleApiClient = new GoogleApiClient.Builder(this)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(Plus.API)
            .addScope(Plus.SCOPE_PLUS_LOGIN)
            .build();
        
        userInitController = new UserInitController(this);
        // Opens the map first: this builds the map fragment, makes the map frame visible and takes
        // the title from entry 12.
        selectItem(12);
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);
        // Routes the launching intent through the same parsing as later intents, so a deep link
        // that starts the app sets FILTERS and URL.
        this.onNewIntent(this.getIntent());
	}		
	
  @Override
  protected void onNewIntent(Intent intent) {
    String action = intent.getAction();
    String data = intent.getDataString();
    if (Intent.ACTION_VIEW.equals(action) && data != null) {
    	String linking[] = data.substring(7).split("/");
    	if (linking.length==3)
    	{
    		DEEP_LINK=true;
    		URL = linking[1] +"/"+ linking[2];
    		Log.d("DATA", data);
    		Log.d("DATA2", "MainActivity onCreate");
    		// An airport link clears FILTERS, so the map is not filtered.
    		if (!"airport".equals(linking[1]))
    			FILTERS = linking[1]+"="+linking[2];
    		else
    			FILTERS = "";
    	}
    }
  }

	/**
	 * At most one flag can be true, because a name ends with only one suffix; a package with none
	 * of the three leaves all of them false.
	 */
	private void initApplicationType() {
		AppConstants.isELITE = getApplicationInfo().packageName.endsWith(".elite");
		AppConstants.isPRO = getApplicationInfo().packageName.endsWith(".pro");
		AppConstants.isFREE = getApplicationInfo().packageName.endsWith(".free");
		Logger.debug("INIT", "PKG: " + getApplicationInfo().packageName);
	}

	@Override
	protected void onStop() {
		Logger.debug("RB24", "MainActivity onStop");
		// The Google client is disconnected here and reconnects only through the sign-in button, a
		// failed resolution send or a sign-in result.
		HttpManager.shutdown();
		super.onStop();
		if (mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}

	@Override
	protected void onDestroy() {
		if (licenseHelper != null)
			licenseHelper.doClose();
		if (inAppFrame != null)
			inAppFrame.dispose();
		super.onDestroy();
		 uiHelper.onDestroy();
	}

	@Override
	protected void onPause() {
		Logger.debug("RB24", "MainActivity onPause");
		// Closing the drawer on pause means the activity comes back with the current screen
		// showing rather than an open drawer.
		if (drawerHelper.isDrawerOpen())
			drawerHelper.closeDrawer();	   
	    super.onPause();
	    AppEventsLogger.deactivateApp(this);
	    uiHelper.onPause();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.debug("RB24", "MainActivity onResume");
		if (HttpManager.isShut())
			HttpManager.initialize();
		
		// Initialize connection
		AppSettings appSettings = new AppSettings(this);
		// Only non-elite editions start user initialization here, using the stored login email and
		// password, and they do so on every resume.
		if (!AppConstants.isELITE)
			userInitController.initializeConnection(appSettings.getLoginEmail(), appSettings.getLoginPassword());
		AppEventsLogger.activateApp(this);
		Session session = Session.getActiveSession();
		// Replays the state of an opened or closed session, because changes made while the
		// activity was paused may not have reached the callback.
		if (session != null &&
	               (session.isOpened() || session.isClosed()) ) {
	           onSessionStateChange(session, session.getState(), null);
	    }
		uiHelper.onResume();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.main, menu);		
		return super.onCreateOptionsMenu(menu);
	}	

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.action_search);
		// Hides the search and favorites actions while their own screen is showing, judged by the
		// current title.
		item.setVisible(!isSearchFragment());

		item = menu.findItem(R.id.action_favorites);
		item.setVisible(!isFavoritesFragment());
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Any other action opens or closes the drawer.
		int itemId = item.getItemId();
		if (itemId == R.id.action_search) {
			drawerHelper.selectDrawer(11);
		} else if (itemId == R.id.action_favorites){
			drawerHelper.selectDrawer(10);
		} else if (itemId == R.id.action_share){
			this.ShareDialog();
		} else if (itemId == android.R.id.home && !isMapFragment()){
			drawerHelper.selectDrawer(12);
		} else {
			if (drawerHelper.isDrawerOpen()) {
				drawerHelper.closeDrawer();
			} else {
				drawerHelper.openDrawer();
			}
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void showNoMoreFreeDialog(String featureName) {
		// Shows a borderless, titleless popup; tapping its image opens the store listing of the
		// pro package and dismisses the popup.
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.popup);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setOnShowListener( new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dlg) {
				View v = dialog.findViewById(R.id.popupImageId);                    
				v.setOnClickListener(new View.OnClickListener(){
					@Override
			          public void onClick(View v) {
			            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.draritia.android.pro"));
			            startActivity(intent); 
			            dialog.dismiss();
			          }
			        }
			    );};
		});
		dialog.show();		
	}

	/**
	 * Profile store written by onAppendFavourite and created in onCreate.
	 */
	private Database db;

	@Override
	public void onOptionChangedFree() {
		showNoMoreFreeDialog(null);
	}

	/**
	 * Swaps fragments in the main content view
	 */
	private void selectItem(int position) {
		// Cases that open a dialog or hit a FreeHelper limit return early, so the highlight, frame
		// visibility and title stay as they were; every other case falls through to the swap
		// below.
		switch (position) {
		case 0:
			// Item 0 means logout for linked accounts and login for guests. Logging out clears the
			// stored password, marks the account unlinked and returns to the map.
			if (!AppConstants.USER_ACCOUNT_TYPE.equals(AccountTypeEnum.AT_NOT_LINKED)) {
				new AlertDialog.Builder(MainActivity.this)
				.setIcon(null)
				.setTitle(R.string.app_name)
				.setMessage("Do you really want to logout?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppSettings appSettings = new AppSettings(MainActivity.this);
						appSettings.setLoginPassword(null);
						AppConstants.USER_ACCOUNT_TYPE = AccountTypeEnum.AT_NOT_LINKED;
						drawerHelper.selectDrawer(12);
						invalidateDrawerMenu();
					}
				})
				.setNegativeButton("No", null)
				.show();				
			} else {
				// Kept in the dialog field so that Facebook and Google sign-in results can reach
				// it.
				dialog = new LogonSignupDialog(this, new IOnDialogClosed() {										
					@Override
					public void onDialogClosed() {						
						drawerHelper.selectDrawer(12);
						invalidateDrawerMenu();
					}
				});
				dialog.showLoginDialog();
			}
			return;
		case 1: // Events
			// When doUse returns false, the upgrade popup is shown and the screen stays unchanged.
			if (!FreeHelper.doUse(FunctionEnum.EVENTS)) {
				showNoMoreFreeDialog("Flight Events");
				return;
			}
			break;
		case 2: // Nearby Aircraft
			if (!FreeHelper.doUse(FunctionEnum.NEARBY_AIRCRAFT)) {
				showNoMoreFreeDialog("Nearby Aircraft");
				return;
			}
			currentFragment = new NearbyFrame(this);
			break;
		case 3: // AR
			// The AR screen is created only when the compass check passes.
			if (AugmentedFrame.checkCompass(this)) {
				if (!FreeHelper.doUse(FunctionEnum.SKY_VIEW)) {
					showNoMoreFreeDialog("SkyView");
					return;
				}	 				
				currentFragment = new AugmentedFrame();
			}
			break;
		case 4: // Share
			ShareDialog();
			return;
		case 5: // Feedback
			new FeedbackDialog(this, new IOnDialogClosed() {
				@Override
				public void onDialogClosed() {
					drawerHelper.selectDrawer(12);
				}
			}).showDialog();
			return;
		case 6: // In-App market
			currentFragment = inAppFrame;
			break;
		case 7: // Settings
			currentFragment = new SettingsFrame(this);
			break;
		case 8: // Coverage
            // Guests are sent into the login flow by re-entering selectItem(0). Signed-in users
            // get the coverage dialog, which returns to the map when it closes.
            if (isGuest()) {
                new AlertDialog.Builder(MainActivity.this)
                        .setIcon(null)
                        .setTitle(R.string.app_name)
                        .setMessage("To use this option you have to login first")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectItem(0);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            } else {
                new CoverageDialog(this, new IOnDialogClosed() {
                    @Override
                    public void onDialogClosed() {
                        drawerHelper.selectDrawer(12);
                    }
                }).showDialog();
            }
			return;
		case 9: // About
			currentFragment = new AboutFrame(this);
			break;
		case 10: // Favorites
			currentFragment = new FavouritesFrame(this);
			break;
		case 11: // Search
			if (!FreeHelper.doUse(FunctionEnum.SEARCH)) {
				showNoMoreFreeDialog("Search");			
				return;
			}
			try {
				// If getSnap is interrupted, currentFragment keeps its previous value, and that
				// fragment is placed in the frame below.
				currentFragment = new SearchFrame(this,mapFragment.getSnap());
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			break;
		case 12: // MapView			
			// Built only once; later map selections only switch frame visibility.
			if (mapFragment == null) {
				mapFragment = new BasicMapActivity(this);
				mapFragment.setRetainInstance(false);
				getFragmentManager().beginTransaction().replace(R.id.content_frame_map, mapFragment).commit();
			}
			break;
		case 13: // Shopify
			currentFragment = new ShopifyFragment();
			break;
		}	
		
		// Highlight the selected item, update the title
		drawerHelper.setChecked(position);
		

		// The two frames stack on top of each other. The map frame is shown while the common
		// fragment is removed, so the map fragment is never rebuilt when the user returns.
		if (position == 12) {
			frameMap.setVisibility(View.VISIBLE);
			frameCommon.setVisibility(View.GONE);
			
			if (currentFragment != null) {
				Logger.debug("POI", "Removing " + currentFragment);
				getFragmentManager().beginTransaction().remove(currentFragment).commit();
				
			}
		} else {
			if (currentFragment != null) {
				getFragmentManager().beginTransaction().replace(R.id.content_frame, currentFragment).commit();
			}
			frameCommon.setVisibility(View.VISIBLE);
			frameMap.setVisibility(View.GONE);
		}
		// position indexes mActionTitles, so every drawer position that reaches this point needs a
		// title entry.
		setTitle(mActionTitles[position]);
	}

	/**
	 * Change action bar title
	 */	
	@Override
	public void setTitle(CharSequence title) {
		// mTitle must stay in sync, because isMapFragment and the other screen checks compare
		// against it.
		mTitle = title;
		getActionBar().setTitle(mTitle);
	}
	/**
	 * Example: FILTERS "flightid=42" gives the link "flight/42", and any other "key=value" gives
	 * "key/value". With no filter, the selected flight's IATA number is used, and with neither the
	 * link is empty.
	 */
	public void ShareDialog(){
		String link="";
		if (!FILTERS.isEmpty())
		{
			String filter[] = FILTERS.split("=");
			if (filter[0].equals("flightid"))
			link = "flight/"+filter[1];
			else link = filter[0]+"/"+filter[1];
		}
		else if (mapFragment.getSelectedFlight() != null)
		link = "flight/".concat(mapFragment.getSelectedFlight().getFnumberIATA());
		String sLink = "";
		
		
		sLink = "http://www.flightshare.example/".concat(link);
		Intent intentShare = new Intent();
		intentShare.setAction(Intent.ACTION_SEND);
		intentShare.setType("image/*");
		// The map screenshot is saved to the media store so the chooser can attach it by content
		// URI; the image title includes the link.
		Bitmap ss=BasicMapActivity.takeScreenShot(this);
		 String path = MediaStore.Images.Media.insertImage(getContentResolver(), ss, "RadarBox24-".concat(link), null);
		  Uri screenshotUri = Uri.parse(path);
		intentShare.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intentShare.putExtra(Intent.EXTRA_STREAM, screenshotUri);
		intentShare.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + " Android");
		intentShare.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.app_name) + " " + sLink);
		// Started for a result with REQ_SHARE, so returning from the chooser switches back to the
		// map.
		startActivityForResult(Intent.createChooser(intentShare, getResources().getString(R.string.action_share)), REQ_SHARE);
		
	}
	

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawerHelper.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggle
		drawerHelper.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Called from both readiness callbacks and from queryStatus. Whichever call comes last finds
	 * both flags set and starts the map timers and the rating prompt; a repeated callback starts
	 * them again.
	 */
	private void canStartTimers() {
		if (mapLoaded && userConnected) {
			Logger.debug("RB24", "Initialization complete");
			mapFragment.initializationComplete();
			AppRater.app_launched(this);
		}
	}

	@Override
	public String getMapBoundary() throws Exception {
		return mapFragment.getMapBoundary();
	}

	@Override
	public void onUserInitialized(boolean success) {
		// A failed init stores false, so a later successful init is still needed before startup
		// completes.
		userConnected = success;
		Logger.debug("LOG", "User init = " + success);		
		// Changing menu captions
		invalidateDrawerMenu();
		
		canStartTimers();
	}

	@Override
	public void onNewsReceived(JSONArray newsArray) {
	}

    @Override
    public void queryStatus(boolean statusOK) {
        Logger.debug("LOG", "queryStatus = " + statusOK);
        canStartTimers();
    }

    @Override
	public void onMapLoaded() {
		// Reads readiness from the fragment, so a call that arrives before the map is ready leaves
		// startup waiting.
		mapLoaded = mapFragment != null && mapFragment.isMapReady();
		canStartTimers();
	}

	@Override
	public void onAppendFavourite(String caption, LatLng point, Float zoom) {
		Logger.debug("RB24", "Adding " + caption + " at " + point.toString() + " zoom=" + zoom);
		db.insertProfile(caption, point.latitude, point.longitude, zoom);
	}

	@Override
	public void navigateMap(LatLng point, Float zoom, boolean useOffset) {
		mapFragment.navigateMap(point, zoom, useOffset);
		drawerHelper.selectDrawer(12);	
	}

	@Override
	public void onDataReceived(String flightsArray, IProcessComplete processComplete, boolean isAir) {
		// isAir chooses the parse: false expects a JSON object of flights, true a JSON array of
		// airports. Malformed text is only logged, and processComplete is not passed on.
		if (!isAir) {
			try {
				mapFragment.updateFragmentView(new JSONObject(flightsArray), processComplete);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else {
			try {
				mapFragment.updateAirports(new JSONArray(flightsArray), processComplete);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private boolean isMapFragment() {
		// Screen identity comes from the title, so this depends on selectItem having set the title
		// through setTitle.
		return mTitle.equals(mActionTitles[12]);
	}

	private boolean isSearchFragment() {
		return mTitle.equals(mActionTitles[11]);
	}

	private boolean isFavoritesFragment() {
		return mTitle.equals(mActionTitles[10]);
	}

	@Override
	public void onBackPressed() {
		// Back from any other screen returns to the map; only on the map does it ask whether to
		// quit.
		if (!isMapFragment()) {
			drawerHelper.selectDrawer(12);
		} else {
			new AlertDialog.Builder(MainActivity.this)
	        .setIcon(null)
	        .setTitle(R.string.app_name)
	        .setMessage("Do you really want to quit the app?")
	        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                finish();
	            }
	        })
	        .setNegativeButton("No", null)
	        .show();
		}
	}
	
	@Override
	public void onItemSelected(int position) {
		selectItem(position);
	}

	@Override
	public void onTitleImageChange() {
		// This and the preference callbacks below act only once the map fragment exists, so
		// changes made before the map is built are not forwarded.
		if (mapFragment != null)
			mapFragment.doUpdateAllImages();
	}

	@Override
	public void onLocationRequestChange() {
		if (mapFragment != null)
			mapFragment.doLocationRequestChange();
	}

	@Override
	public void onMapTypeChange() {
		if (mapFragment != null)
			mapFragment.doMapTypeChange();
	}

	@Override
	public void onDataRequestPeriodChange() {
		if (mapFragment != null)
			mapFragment.onDataRequestPeriodChange();
	}

	@Override
	public void onNewsRequestPeriodChange() {
	}

	@Override
	public void onUnitsMeasureChange() {
		if (mapFragment != null)
			mapFragment.doUnitsMeasureChange();
	}

	@Override
	public void onTimeZoneChange() {
		if (mapFragment != null)
			mapFragment.doTimeZoneChange();
	}
	
	@Override
	public void onDeviceSleepOptionChange() {
		if (mapFragment != null)
			mapFragment.setDeviceSleepOption();
	}

	@Override
	public void closeSplash() {
		// Ends the splash state by showing the action bar that onCreate hid, with the large logo
		// and no title.
		getActionBar().setIcon(R.drawable.logo_big);
		getActionBar().setDisplayShowTitleEnabled(false);		
		getActionBar().show();
	}

	@Override
	public void setProgressBar(final boolean value) {
		// runOnUiThread lets this be called from any thread. The spinner exists because of the
		// window feature requested in onCreate.
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				setProgressBarIndeterminateVisibility(value);
			}
		});		
	}

	@Override
	public Location getCurrentLocation() {
		// Returns null until the map fragment exists.
		Location location = null;
		if (mapFragment != null)
			location = mapFragment.getMyLocation();
		return location;
	}

	@Override
	public void selectFlightById(Integer uniqueId) {
		if (mapFragment != null)
			mapFragment.selectFlightById(uniqueId);
	}
	
	private boolean isGuest() {
		return AppConstants.USER_ACCOUNT_TYPE.equals(AccountTypeEnum.AT_NOT_LINKED);
	}
	
	private void invalidateDrawerMenu() {
		// Keeps the caption of drawer item 0 in step with the account state.
		if (!isGuest())
			drawerHelper.setItemText(0, getString(R.string.logout));
		else
			drawerHelper.setItemText(0, getString(R.string.login));
	}

	@Override
	public void returnStatus(boolean error, String message) {}

	@Override
	public void registerEliteAccount(String token, String sku) {}

	@Override
	public void setAirportList(TreeMap<String, AirportEntity> airports) {
		mapFragment.setAirportList(airports);		
	}

	@Override
	public void setFlightsList(TreeMap<Integer, FlightEntity> flights) {
		mapFragment.setFlightsList(flights);
	}
	@Override
	public void navigateMapBoundries(LatLngBounds.Builder bounds) {
		mapFragment.moveCamera(bounds);
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
	      case R.id.sign_in_button:
	          // Skipped while a connection attempt is already running, so repeated taps do not
	          // start a second connect.
	          if (!mGoogleApiClient.isConnecting()) {
	            mSignInClicked = true;
	            
	            mGoogleApiClient.connect();
	          }
	          break;
		 }
	}
	
	private boolean mIntentInProgress;
	private boolean mSignInClicked;
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		 // Launches a resolution only when none is in flight. Its result comes back to
		 // onActivityResult as RC_SIGN_IN, which clears the flag and reconnects.
		 if (!mIntentInProgress && result.hasResolution()) {
		        try {
		        	mIntentInProgress = true;
		            startIntentSenderForResult(result.getResolution().getIntentSender(),
		                RC_SIGN_IN, null, 0, 0, 0);
		        } catch (IntentSender.SendIntentException e) {
		          // The intent was canceled before it was sent.  Return to the default
		          // state and attempt to connect to get an updated ConnectionResult.
		          mIntentInProgress = false;
		          mGoogleApiClient.connect();
		        }
		      }		
	}
	@Override
	public void onConnected(Bundle connectionHint) {
		 mSignInClicked = false;
		 // Hands the Google account name to the login dialog, then refreshes the login caption in
		 // the drawer.
		 dialog.GoogleLogin(Plus.AccountApi.getAccountName(mGoogleApiClient));
		 invalidateDrawerMenu();
	}
	@Override
	public void onConnectionSuspended(int cause) {		
		
	}
	/**
	 * Lets another component register the login dialog that sign-in results are delivered to.
	 */
	public void setDialog(LogonSignupDialog dialog) {
		this.dialog = dialog;
	}
	@Override
	public void setFilter(boolean on, String coiata, String coicao, String flightid) {
		mapFragment.setFilterFlight(on,coiata,coicao,flightid);
	}
	public void initDataLink(){
		// Requests the deep-link target that onNewIntent stored in URL; if no link arrived, URL is
		// still the empty string.
		new DataLinkHelper(this, this).makeRequest(URL);
	}

}
