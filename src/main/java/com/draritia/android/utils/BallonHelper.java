/*
 * Fills and animates a flight-detail balloon on MainActivity from one flight's JSON object.
 * setDetails picks that flight's object out of a response keyed by flight id, and
 * updateDetails(boolean) then sets texts, visibility, container heights, colors and placeholder
 * images from it before calling Init. Init starts a Timer whose ticks post myRunnable to the UI
 * thread, which loads the airline logo once and alternates the two aircraft photos.
 * updateDetails(Integer, Double, Double) only refreshes altitude and speed, and stopTimer ends the
 * animation. Tapping the logo starts an airline search whose result comes back through onComplete
 * and is handed to the activity's map and list.
 */
package com.draritia.android.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.draritia.android.DraritiaApplication;
import com.draritia.android.MainActivity;
import com.draritia.android.R;
import com.draritia.android.entity.FlightEntity;
import com.draritia.android.web.DownloadImageTask;
import com.draritia.android.web.IRequestCallbackSimple;
import com.draritia.android.web.RequestTaskGetSearch;
import com.google.android.gms.maps.model.LatLngBounds;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint's SimpleDateFormat warning is suppressed because the "HH:mm" parsers below only compare two
 * times with each other.
 */
@SuppressLint("SimpleDateFormat")
public class BallonHelper implements IRequestCallbackSimple {

	/**
	 * The constructor casts its Activity to MainActivity, so this helper only works inside that
	 * activity; it supplies view lookups, the image cache and the map calls.
	 */
	private MainActivity mActivity;

	/**
	 * Set by setDetails; every getValue reads from it, so setDetails must run before any method
	 * that reads flight values.
	 */
	private JSONObject infoObject;
	/**
	 * The seek bar range is padded by this margin on both ends: the max is 100 + 2 * 3 = 106, and
	 * a progress of p is shown at p + 3, so 0 sits at 3 and 100 at 103.
	 */
	private final static int PROGRESS_MARGIN = 3;

	private ImageView infoImage, infoImage2, infoLogo;
	private TextView infoAircraft, infoAR, infoFrom, infoTo, infoFN, infoFlight;
	private TextView infoAircraft2, infoAR2;
	private SeekBar seekBar;
	private TextView infoTimeOrg, infoTimeDst, infoPhotographer, infoFromCity,
			infoToCity;
	private TextView infoTimeOrg2, infoTimeDst2, infoPhotographer2;
	private View imageContainer2;
	private View fromToContainerFull, fromToContainerShort, imagelabel,
			imagelabel2, infoFlightContainer, timeContainer1, timeContainer2;
	private TextView infoAlt, infoSpeed, infoCourse, infoSquawk, infoStation,
			infoModelModes;
	private TextView idTextSquawk, idTextVS;
	private TextView infoAltSpeed;
	private TextView VSbuffer;
	private LinearLayout layoutStationContainer;

	private Timer timer;
	private TimerTask task;

	/**
	 * init is true while a Timer exists. updateLogo asks the next tick to load the logo.
	 */
	boolean init = false, updateLogo = true;
	/**
	 * Decides which image the next tick fades out; it is also passed to each DownloadImageTask,
	 * and it flips only after the fade has ended.
	 */
	private boolean secondPhoto;
	int selected = 0;
	/**
	 * Filled from "lk1" by updateDetails; until then it is null and image taps do nothing.
	 */
	private String airlinersUrl;
	/**
	 * The most recent downloads, kept so stopTimer can cancel them; updateDetails replaces both
	 * before it calls Init.
	 */
	private DownloadImageTask photoTask, logoTask;
	/**
	 * A Handler built without a Looper binds to the thread that constructs this helper, so
	 * construction must happen on the UI thread for myRunnable to touch views.
	 */
	final Handler myHandler = new Handler();

	/**
	 * Each timer tick swaps the two aircraft photos with 250 ms fades. It also loads the airline
	 * logo once when updateLogo is set.
	 */
	final Runnable myRunnable = new Runnable() {
		public void run() {

			if (updateLogo) {
				updateLogo = false;
				// The airline code from "co1" forms the logo path, and that same string is both
				// the cache key and the download target.
				String url = "http://logos.example/public/img/map/airline_logos/"
						+ getValue("co1") + ".png";
				// A cached bitmap is used when present, and only a miss starts a download. logoTask
				// is created in updateDetails, which must run before a tick with updateLogo set.
				Bitmap b = mActivity.getImage(url);
				if (b == null)
					logoTask.execute(url);
				else
					logoTask.setResult(url, b);

			}

			// When secondPhoto is true, infoImage fades out and "ptn2" loads after the fade ends.
			// When it is false, infoImage2 fades out and "ptn1" loads.
			if (secondPhoto) {

				// Only once infoImage is fully transparent does the listener load the next photo,
				// so the image is never swapped while visible.
				infoImage.animate().alpha(0.0f).setDuration(250)
						.setListener(new AnimatorListenerAdapter() {

							@Override
							public void onAnimationEnd(Animator animation) {

								// secondPhoto is still true here because it is flipped only after
								// the download is started below.
								photoTask = new DownloadImageTask(infoImage,
										infoImage2, mActivity, secondPhoto);
								String aux = getValue("ptn2");

								// A cached bitmap goes straight to setResult, so no network task
								// runs for a photo already held by the activity.
								if (mActivity.hasImage(aux))
									photoTask.setResult(aux, mActivity.getImage(aux));
								else
									photoTask.execute(aux);

								secondPhoto = false;

							}
						});

				// The caption and photographer views fade to 0.5, not 1, so the visible overlay
				// stays half transparent.
				imagelabel.animate().alpha(0.0f).setDuration(250)
						.setListener(null);
				imagelabel2.animate().alpha(0.5f).setDuration(250)
						.setListener(null);

				infoPhotographer.animate().alpha(0.0f).setDuration(250)
						.setListener(null);
				infoPhotographer2.animate().alpha(0.5f).setDuration(250)
						.setListener(null);

				// The other image fades in during the same 250 ms, which produces a cross-fade
				// rather than a blank gap.
				infoImage2.animate().alpha(1.0f).setDuration(250)
						.setListener(null);

			} else {
				// Mirror of the branch above with the two images and their captions swapped.
				infoImage2.animate().alpha(0.0f).setDuration(250)
						.setListener(new AnimatorListenerAdapter() {

							@Override
							public void onAnimationEnd(Animator animation) {

								photoTask = new DownloadImageTask(infoImage,
										infoImage2, mActivity, secondPhoto);
								String aux = getValue("ptn1");

								if (mActivity.hasImage(aux))
									photoTask.setResult(aux, mActivity.getImage(aux));
								else
									photoTask.execute(aux);

								secondPhoto = true;

							}
						});

				infoPhotographer2.animate().alpha(0.0f).setDuration(250)
						.setListener(null);
				infoPhotographer.animate().alpha(0.5f).setDuration(250)
						.setListener(null);

				infoImage.animate().alpha(1.0f).setDuration(250)
						.setListener(null);

				imagelabel2.animate().alpha(0.0f).setDuration(250)
						.setListener(null);
				imagelabel.animate().alpha(0.5f).setDuration(250)
						.setListener(null);

			}
		}
	};

	/**
	 * Opens the "lk1" link in whatever app handles ACTION_VIEW; when the link is null or empty the
	 * tap is ignored.
	 */
	protected void navigateAirliners(Context context) {

		if (!StringUtils.isEmpty(airlinersUrl)) {
			Intent browse = new Intent(Intent.ACTION_VIEW,
					Uri.parse(airlinersUrl));
			context.startActivity(browse);
		}

	}

	/**
	 * Views are looked up once here, so the activity's layout must already be set; both download
	 * tasks stay null until updateDetails creates them.
	 */
	public BallonHelper(Activity context) {

		mActivity = (MainActivity) context;

		secondPhoto = false;
		photoTask = null;
		logoTask = null;

		loadControls();

		airlinersUrl = null;

	}

	/**
	 * Caches every balloon view and wires the click and seek-bar listeners; each id must exist in
	 * the activity's current layout.
	 */
	private void loadControls() {

		infoImage = (ImageView) mActivity.findViewById(R.id.idBallonAircraftImage);
		infoImage2 = (ImageView) mActivity.findViewById(R.id.idBallonAircraftImage2);

		infoLogo = (ImageView) mActivity.findViewById(R.id.idBallonLogo);
		infoFrom = (TextView) mActivity.findViewById(R.id.idBallonFrom);
		infoFromCity = (TextView) mActivity.findViewById(R.id.idBallonFromFull);
		infoTo = (TextView) mActivity.findViewById(R.id.idBallonTo);
		infoToCity = (TextView) mActivity.findViewById(R.id.idBallonToFull);
		infoFN = (TextView) mActivity.findViewById(R.id.idBallonFLight);

		infoFlight = (TextView) mActivity.findViewById(R.id.idBallonFN);

		seekBar = (SeekBar) mActivity.findViewById(R.id.idBallonProgress);
		infoTimeOrg = (TextView) mActivity.findViewById(R.id.idBallonTimeOrg);
		infoTimeDst = (TextView) mActivity.findViewById(R.id.idBallonTimeDst);
		infoTimeOrg2 = (TextView) mActivity.findViewById(R.id.idBallonTimeOrg2);
		infoTimeDst2 = (TextView) mActivity.findViewById(R.id.idBallonTimeDst2);

		infoPhotographer = (TextView) mActivity
				.findViewById(R.id.idBallonPhotographer);
		infoPhotographer2 = (TextView) mActivity
				.findViewById(R.id.idBallonPhotographer2);

		fromToContainerFull = mActivity
				.findViewById(R.id.idBallonContainerFromToFull);
		fromToContainerShort = mActivity
				.findViewById(R.id.idBallonContainerFromToShort);

		imageContainer2 = mActivity
				.findViewById(R.id.idBallonImageContrainer2);

		infoAircraft = (TextView) mActivity.findViewById(R.id.idBallonAircraft);
		infoAR = (TextView) mActivity.findViewById(R.id.idBallonAR);
		infoAircraft2 = (TextView) mActivity
				.findViewById(R.id.idBallonAircraft2);
		infoAR2 = (TextView) mActivity.findViewById(R.id.idBallonAR2);

		infoFlightContainer = mActivity
				.findViewById(R.id.idBallonInfoFlight);
		timeContainer1 = mActivity
				.findViewById(R.id.idBallonLayoutTime1);
		timeContainer2 = mActivity
				.findViewById(R.id.idBallonLayoutTime2);

		VSbuffer = (TextView) mActivity.findViewById(R.id.VSbuffer);

		layoutStationContainer = (LinearLayout) mActivity
				.findViewById(R.id.layoutStationContainer);

		imagelabel = mActivity.findViewById(R.id.imagelabel);
		imagelabel2 = mActivity.findViewById(R.id.imagelabel2);

		infoAlt = (TextView) mActivity.findViewById(R.id.idBallonAlt);
		infoSpeed = (TextView) mActivity.findViewById(R.id.idBallonSpeed);
		infoCourse = (TextView) mActivity.findViewById(R.id.idBallonCourse);
		infoSquawk = (TextView) mActivity.findViewById(R.id.idBallonSquawk);
		infoStation = (TextView) mActivity.findViewById(R.id.idBallonStation);
		infoModelModes = (TextView) mActivity.findViewById(R.id.idBallonModeS);
		infoAltSpeed = (TextView) mActivity.findViewById(R.id.idBallonVS);

		idTextSquawk = (TextView) mActivity.findViewById(R.id.idTextSquawk);
		idTextVS = (TextView) mActivity.findViewById(R.id.idTextVS);

		// Example: with a margin of 3 the max is 106, leaving room on both sides of the 0 to 100
		// range.
		seekBar.setMax(100 + 2 * PROGRESS_MARGIN);

		infoImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				navigateAirliners(mActivity);
			}
		});

		infoImage2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				navigateAirliners(mActivity);
			}
		});

		infoLogo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only a non-empty airline code sets the global FILTERS string and starts a
				// search; the response is delivered to onComplete on this helper.
				if (getValue("co1") != null && !getValue("co1").isEmpty()) {

					MainActivity.FILTERS = "airline=" + getValue("co1");

					TaskManager.execute(new RequestTaskGetSearch(
							BallonHelper.this, getValue("co1"), 1));

				}
			}
		});
		// The seek bar only displays progress; user drags are reverted
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			// Holds the progress at the start of a drag so that later user moves can be undone.
			int originalProgress;

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				originalProgress = seekBar.getProgress();
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int arg1,
					boolean fromUser) {
				// Calls from updateDetails arrive with fromUser false and are kept; only touch
				// changes are reset.
				if (fromUser)
					seekBar.setProgress(originalProgress);
			}
		});

		infoImage.setTag("aircraft");
	}

	/**
	 * Returns "" when the key is missing, holds JSON null, or getString throws, so callers test
	 * for emptiness rather than for null.
	 */
	public String getValue(String key) {
		String res = "";
		if (!infoObject.isNull(key))
			try {
				res = infoObject.getString(key);
			} catch (JSONException e) {
			}
		return res;

	}

	/**
	 * Inserts a single space before the first non-digit character and copies every character
	 * unchanged: "35000ft" becomes "35000 ft", "N/A" becomes " N/A" because its first character is
	 * already a non-digit, and "" stays "".
	 */
	private String splitNumber(String aux) {

		String ret = "";

		boolean space = true;
		for (int i = 0; i < aux.length(); i++) {
			char c = aux.charAt(i);

			if (c >= '0' && c <= '9') {

			} else {
				if (space) {
					space = false;
					ret += " ";
				}

			}

			ret += c;
		}

		return ret;
	}

	/**
	 * A cancelled Timer cannot be rescheduled, so a new one is made each time. The first tick
	 * comes after 1 s, then one every 5 s. Resetting secondPhoto makes the first tick load "ptn1".
	 */
	public void Init() {

		// Cancelling stops further ticks; a tick that has already posted myRunnable can still run
		// once.
		if (init) {
			timer.cancel();
			// A restart requests the logo again.
			updateLogo = true;
		}

		secondPhoto = false;

		// The task only posts to myHandler, so all view work happens on the handler's thread and
		// not on the Timer thread.
		task = new TimerRun();
		timer = new Timer();
		timer.schedule(task, 1000, 5000);

		init = true;

	}

	/**
	 * Cancels the timer and any pending downloads, then resets the flags so the next Init starts
	 * from "ptn1" and asks for the logo again.
	 */
	public void stopTimer() {
		if (init) {
			timer.cancel();

			if (logoTask != null)
				logoTask.cancel(true);

			if (photoTask != null)
				photoTask.cancel(true);
		}
		updateLogo = true;
		secondPhoto = false;
		init = false;
	}

	/**
	 * Example: flightId 123 reads the child object under key "123". On a missing key the exception
	 * is printed and infoObject keeps its previous value, while flightId already holds the new id.
	 */
	public void setDetails(Integer flightId, JSONObject info) {

		this.flightId = flightId;

		try {
			infoObject = info.getJSONObject(String.valueOf(flightId));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			// Logs the whole response indented by two spaces, not only the chosen flight.
			Logger.debug("LOG", "Ballon helper: " + info.toString(2));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private Integer flightId;

	/**
	 * Updates arriving for any flight other than the one last passed to setDetails are dropped; a
	 * null altitude or speed is shown as an empty field.
	 */
	public void updateDetails(Integer flightId, Double FAL, Double FGS) {

		String sFAL = "";
		String sFGS = "";

		if (this.flightId == null || !this.flightId.equals(flightId))
			return;

		if (FAL != null)
			sFAL = NumericUtils.formatAlt(FAL);

		if (FGS != null)
			sFGS = NumericUtils.formatSpd(FGS, true);

		infoAlt.setText(splitNumber(sFAL));
		infoSpeed.setText(splitNumber(sFGS));
		// The vertical-speed text is re-read from the stored object, not from this call's
		// arguments.
		infoAltSpeed.setText(getValue("fvr"));

		if (!DraritiaApplication.isTablet()) {
			VSbuffer.setText(getValue("fvr"));
		}

		Logger.debug("LOG", "Ballon alt/speed: " + sFAL + ", " + sFGS);

	}

	/**
	 * Rebuilds the whole balloon for the current infoObject. On phones the container height is
	 * first reset, then reduced once for each hidden section, and finally clamped to a minimum;
	 * Init at the end restarts the photo cycle.
	 */
	public void updateDetails(boolean updateImages) {

		infoFlight.setText(getValue("fn1"));

		infoSquawk.setText(getValue("fsq"));
		infoAltSpeed.setText(getValue("fvr"));
		infoCourse.setText(getValue("fhd"));
		infoModelModes.setText(getValue("fms"));
		infoStation.setText(getValue("usr"));
		if (!DraritiaApplication.isTablet()) {
			VSbuffer.setText(getValue("fvr"));
		}

		else
			infoFN.setText(getValue("fn2"));

		// New tasks are created on every call; Init runs later in this method, so logoTask exists
		// before the first tick needs it.
		photoTask = new DownloadImageTask(infoImage, infoImage2, mActivity, secondPhoto);
		logoTask = new DownloadImageTask(infoLogo, null, mActivity, false);

		// Vertical speed is hidden when it is empty or exactly "0"; tablets use GONE to collapse
		// the space, while phones use INVISIBLE and keep the row height.
		if (StringUtils.isEmpty(infoAltSpeed.getText().toString())
				|| infoAltSpeed.getText().toString().equals("0")) {
			if (DraritiaApplication.isTablet()) {

				idTextVS.setVisibility(View.GONE);
				infoAltSpeed.setVisibility(View.GONE);
			} else {
				idTextVS.setVisibility(View.INVISIBLE);
				infoAltSpeed.setVisibility(View.INVISIBLE);
			}

		} else {
			idTextVS.setVisibility(View.VISIBLE);
			infoAltSpeed.setVisibility(View.VISIBLE);
		}

		if (StringUtils.isEmpty(infoSquawk.getText().toString())) {
			if (DraritiaApplication.isTablet()) {
				idTextSquawk.setVisibility(View.GONE);
				infoSquawk.setVisibility(View.GONE);
			} else {
				idTextSquawk.setVisibility(View.INVISIBLE);
				infoSquawk.setVisibility(View.INVISIBLE);
			}

		} else {
			idTextSquawk.setVisibility(View.VISIBLE);
			infoSquawk.setVisibility(View.VISIBLE);
		}

		infoAircraft.setText(getValue("fat"));
		infoAR.setText(getValue("far"));

		infoAircraft2.setText(getValue("fat"));
		infoAR2.setText(getValue("far"));

		// Resets the phone container to its base height; the sections below subtract from this
		// value, so the reset must come first.
		if (!DraritiaApplication.isTablet()) {
			infoFlightContainer.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			infoFlightContainer.getLayoutParams().height = (int) mActivity
					.getResources().getDimension(
							R.dimen.image_parent_height_new);
		}

		String dPtn1 = getValue("pt1");

		if (StringUtils.isEmpty(dPtn1)) {
			infoPhotographer.setVisibility(View.INVISIBLE);
			infoPhotographer2.setVisibility(View.INVISIBLE);
		} else {
			infoPhotographer.setText("© " + dPtn1);
			infoPhotographer.setVisibility(View.VISIBLE);

			infoPhotographer2.setText("© " + dPtn1);
			infoPhotographer2.setVisibility(View.VISIBLE);
		}

		String org2 = getValue("org2");
		String dst2 = getValue("dst2");

		// The short code row hides only when both codes are empty, and on phones that removes one
		// seekbar_height from the container.
		if (StringUtils.isEmpty(org2) && StringUtils.isEmpty(dst2)) {
			fromToContainerShort.setVisibility(View.GONE);

			if (!DraritiaApplication.isTablet()) {
				ViewGroup.LayoutParams params = infoFlightContainer
						.getLayoutParams();
				params.height = (int) (params.height - mActivity
						.getResources().getDimension(R.dimen.seekbar_height));
			}

		} else {
			fromToContainerShort.setVisibility(View.VISIBLE);
			infoFrom.setVisibility(View.VISIBLE);
			infoFromCity.setVisibility(View.VISIBLE);

			infoFrom.setText(org2);
			infoTo.setText(dst2);
		}

		String dst = getValue("dst3");
		String org = getValue("org3");

		// Example: a phone with no city names and no time rows loses layout_height three times,
		// once here and once for each time row, before the minimum-height clamp.
		if (StringUtils.isEmpty(dst) && StringUtils.isEmpty(org)) {

			if (!DraritiaApplication.isTablet()) {
				ViewGroup.LayoutParams params = infoFlightContainer
						.getLayoutParams();
				params.height = (int) (params.height - mActivity
						.getResources().getDimension(R.dimen.layout_height));
			}

			fromToContainerFull.setVisibility(View.GONE);

		} else {
			infoToCity.setVisibility(View.VISIBLE);

			fromToContainerFull.setVisibility(View.VISIBLE);

			infoToCity.setText(dst);
			infoFromCity.setText(org);
		}

		// Empty and "N/A" pass through unformatted; any other value must parse as a double.
		String FAL = getValue("fal");
		if (!StringUtils.isEmpty(FAL) && !FAL.equals("N/A"))
			FAL = NumericUtils.formatAlt(Double.parseDouble(FAL));

		String FGS = getValue("fgs");
		if (!StringUtils.isEmpty(FGS) && !FGS.equals("N/A"))
			FGS = NumericUtils.formatSpd(Double.parseDouble(FGS), true);

		infoAlt.setText(splitNumber(FAL));
		infoSpeed.setText(splitNumber(FGS));

		// Progress seekbar
		Long FPGR = -1L;

		// Example: "42" is drawn at progress 45 of 106; an empty or "N/A" value keeps -1 and hides
		// the bar.
		String value = getValue("fpg");
		if (!StringUtils.isEmpty(value) && !value.equals("N/A"))
			FPGR = Long.parseLong(value);

		if (FPGR >= 0) {
			Float progress = FPGR.floatValue() + PROGRESS_MARGIN;
			seekBar.setProgress(progress.intValue());
			seekBar.setVisibility(View.VISIBLE);

		} else {
			seekBar.setVisibility(View.INVISIBLE);
		}

		airlinersUrl = getValue("lk1");

		infoTimeOrg2.setText("");
		infoTimeDst2.setText("");

		// The first time row shows the "org5" and "dst5" values, and the second row shows "org4"
		// and "dst4", each formatted with its "org6" or "dst6" zone.
		String orgTimeA = getValue("org5");
		String orgTimeS = getValue("org4");

		String dstTimeE = getValue("dst5");
		String dstTimeS = getValue("dst4");

		String orgTimeZone = getValue("org6");
		String dstTimeZone = getValue("dst6");

		String timeOrg = NumericUtils.getFormattedTime(orgTimeA, orgTimeZone);
		String timeOrg2 = NumericUtils.getFormattedTime(orgTimeS, orgTimeZone);
		String timeDst = NumericUtils.getFormattedTime(dstTimeE, dstTimeZone);
		String timeDst2 = NumericUtils.getFormattedTime(dstTimeS, dstTimeZone);

		String log = "";

		// Compares the raw "dst5" and "dst4" strings as HH:mm: "10:05" minus "10:00" is 5 minutes,
		// shown green; "10:20" minus "10:00" is 20, shown red. Any difference below 15, including
		// a negative one, is green. An unparseable value leaves the color unchanged and logs
		// "error".
		try {
			@SuppressLint("SimpleDateFormat")
			SimpleDateFormat parser = new SimpleDateFormat("HH:mm");

			int color = Color.parseColor("#3d9400");

			// getTime returns milliseconds, so dividing by 60000 turns the difference into
			// minutes.
			float delay = parser.parse(dstTimeE).getTime()
					- parser.parse(dstTimeS).getTime();

			delay /= 60000;

			if (delay < 15) {
				infoTimeDst.setTextColor(color);
				log += "green";
			} else {
				infoTimeDst.setTextColor(mActivity.getResources().getColor(
						android.R.color.holo_red_light));
				log += "red";
			}

		} catch (ParseException e) {
			e.printStackTrace();
			log += "error";
		}

		log += "-";

		// Same rule as above, applied to the "org5" and "org4" values and to the origin time text.
		try {
			SimpleDateFormat parser = new SimpleDateFormat("HH:mm");

			int color = Color.parseColor("#3d9400");

			float delay = parser.parse(orgTimeA).getTime()
					- parser.parse(orgTimeS).getTime();

			delay /= 60000;

			if (delay < 15) {
				infoTimeOrg.setTextColor(color);
				log += "green";
			} else {
				infoTimeOrg.setTextColor(mActivity.getResources().getColor(
						android.R.color.holo_red_light));
				log += "red";
			}

		} catch (ParseException e) {
			e.printStackTrace();
			log += "error";
		}

		// The first row hides when either formatted time is empty, while the second row below
		// hides only when both are empty.
		if (StringUtils.isEmpty(timeDst) || StringUtils.isEmpty(timeOrg)) {

			if (!DraritiaApplication.isTablet()) {
				ViewGroup.LayoutParams params = infoFlightContainer
						.getLayoutParams();
				params.height = (int) (params.height - mActivity
						.getResources().getDimension(R.dimen.layout_height));
			}

			timeContainer1.setVisibility(View.GONE);

		} else {
			timeContainer1.setVisibility(View.VISIBLE);

			infoTimeOrg.setText(timeOrg);
			infoTimeDst.setText(timeDst);

		}

		if (StringUtils.isEmpty(timeDst2) && StringUtils.isEmpty(timeOrg2)) {

			if (!DraritiaApplication.isTablet()) {
				ViewGroup.LayoutParams params = infoFlightContainer
						.getLayoutParams();
				params.height = (int) (params.height - mActivity
						.getResources().getDimension(R.dimen.layout_height));
			}

			timeContainer2.setVisibility(View.GONE);

		} else {
			timeContainer2.setVisibility(View.VISIBLE);

			infoTimeOrg2.setText(timeOrg2);
			infoTimeDst2.setText(timeDst2);
		}

		// Example output "green-red": the destination result comes first, then the origin result.
		Log.d("colors", log);

		infoImage.getLayoutParams().width = (int) mActivity.getResources()
				.getDimension(R.dimen.image_width_new);
		infoImage.getLayoutParams().height = (int) mActivity.getResources()
				.getDimension(R.dimen.image_height_new);

		infoImage2.getLayoutParams().width = (int) mActivity.getResources()
				.getDimension(R.dimen.image_width_new);
		infoImage2.getLayoutParams().height = (int) mActivity.getResources()
				.getDimension(R.dimen.image_height_new);

		// Placeholders stay on screen until the first tick, about one second after Init, loads
		// real images.
		Bitmap bm = ImageManager.getNoImageBitmap();
		infoImage.setImageBitmap(bm);
		infoImage2.setImageBitmap(bm);

		bm = ImageManager.getNoAircraftImage();
		infoLogo.setImageBitmap(bm);

		Init();

		if (!DraritiaApplication.isTablet()) {
			// Keeps the phone container at least logo_container_height tall after all the
			// subtractions above.
			if (infoFlightContainer.getLayoutParams().height <= mActivity
					.getResources().getDimension(
							R.dimen.logo_container_height)) {
				infoFlightContainer.getLayoutParams().height = (int) mActivity
						.getResources().getDimension(
								R.dimen.logo_container_height);
			}

		}
	}

	public Integer getFlightId() {
		return flightId;
	}

	/**
	 * Runs on the Timer's background thread, which is why it only posts myRunnable to myHandler.
	 */
	public class TimerRun extends TimerTask {

		@Override
		public void run() {

			myHandler.post(myRunnable);

		}
	}

	@Override
	public void onStart(int key) {
	}

	/**
	 * Only key 1536 is handled. The first character of the result is dropped before parsing, and
	 * every value that is itself a JSON object becomes a FlightEntity; other values are skipped.
	 */
	@Override
	public void onComplete(int key, String result) {
		switch (key) {
		case 1536:
			try {
				String json = result.substring(1);
				FlightEntity fl = null;
				// Keyed by getUniqueId, so flights sharing an id keep only the last one put.
				TreeMap<Integer, FlightEntity> flights = new TreeMap<Integer, FlightEntity>();
				LatLngBounds.Builder bounds = new LatLngBounds.Builder();

				JSONObject jso = new JSONObject(json);
				for (Iterator<String> it = jso.keys(); it.hasNext();) {
					String key1 = it.next();
					try {

						Object obj = jso.get(key1);

						if (!(obj instanceof JSONObject)) {
							continue;
						}
						JSONObject root = (JSONObject) obj;
						try {
							fl = new FlightEntity(root);
							bounds.include(fl.getLocation());
						} catch (Exception e) {
							e.printStackTrace();
						}

						// If the constructor threw, fl still holds the previous entity, which is
						// put again under its own id and changes nothing.
						if (fl != null)
							flights.put(fl.getUniqueId(), fl);

					} catch (JSONException e) {

						continue;
					}

				}

				// The map centers on fl, which is the last entity built in the loop. A failed
				// entry keeps the previous one, and with none built the map stays where it is.
				if (fl != null)
					mActivity.navigateMap(fl.getLocation(), 5f, false);
				// Both string arguments take the "co2" value of the flight currently shown in the
				// balloon.
				mActivity.setFilter(true, getValue("co2"), getValue("co2"),
						null);
				// With two or more flights the map is also fitted to the bounds of every location
				// that was built.
				if (flights.size() > 1)
					mActivity.navigateMapBoundries(bounds);
				mActivity.setFlightsList(flights);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;

		default:
			break;

		}
	}

	/**
	 * Search failures are ignored, and the balloon stays as it is.
	 */
	@Override
	public void onError(int key, String errorMessage) {
	}
	

}
