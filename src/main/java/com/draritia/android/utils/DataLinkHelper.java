/*
 * Runs a two-step search. makeRequest debounces queries and sends an autocomplete request after
 * two quiet seconds. The autocomplete reply (key 1792) is reshaped into SearchResultEntity rows,
 * which are appended to a list shared with SearchAdapter. The list's first entry then either
 * places an airport on the map directly or starts a search request. That reply (key 1536) moves
 * the map and sets filters and flight lists through the listener. The entry is kept in searchEnt
 * between the two replies, and failures show a toast and reset the activity's deep-link and filter
 * flags.
 */
package com.draritia.android.utils;

import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.draritia.android.MainActivity;
import com.draritia.android.R;
import com.draritia.android.adapters.SearchAdapter;
import com.draritia.android.entity.AirportEntity;
import com.draritia.android.entity.FlightEntity;
import com.draritia.android.entity.SearchResultEntity;
import com.draritia.android.interfaces.IServerCallbackListener;
import com.draritia.android.web.IRequestCallbackSimple;
import com.draritia.android.web.RequestTaskGetAutoComplete;
import com.draritia.android.web.RequestTaskGetSearch;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataLinkHelper implements IRequestCallbackSimple {
	private IServerCallbackListener listener;
	private Handler postSearchHandler;
	
	private MainActivity mActivity;
	private SearchAdapter adapter;
	private ArrayList<SearchResultEntity> data;
	private String query, queryType;
	private SearchResultEntity searchEnt;
	
	public DataLinkHelper(IServerCallbackListener ls, MainActivity mactivity) {
			listener = ls;
		// Handler() binds to the looper of the constructing thread, so construction must happen on
		// a thread that has one; the delayed runnable runs on that thread.
		postSearchHandler = new Handler();
		data = new ArrayList<SearchResultEntity>();
		
		mActivity = mactivity;
		// The adapter is built over this same list object, so rows added by populateList reach it.
		adapter = new SearchAdapter(data, ls, mActivity);
	}
	
	public void makeRequest(String query) {
		// The query must look like "kind/text". For example, "airport/abc" gives queryType
		// "airport" and query "abc". Without a '/', aux[1] throws, and any text after a second
		// '/' is dropped.
		final String[] aux = query.split("/");
		this.query = aux[1];
		queryType = aux[0];
		
		// Removing the pending runnable before reposting means only the last query in a two-second
		// gap is sent. Typing at 0 s and 1.5 s sends once, at 3.5 s, with the second query.
		postSearchHandler.removeCallbacks(requestSearchData);
		postSearchHandler.postDelayed(requestSearchData, 2 * 1000);
	}
	private Runnable requestSearchData = new Runnable() {
		@Override
		public void run() {
			// Reads the fields when it runs, so it uses whatever makeRequest stored last. A kind
			// that maps to -1 sends nothing.
			if (!StringUtils.isEmpty(query)) {
				int x = indexOfQuery(queryType);
				if (x != -1) {
					Logger.debug("LOG", "Search request started: " + query);
					TaskManager.execute(new RequestTaskGetAutoComplete(DataLinkHelper.this, query, x));
				}
			}
		}
	};
	
	private int indexOfQuery(String query) {
		// Maps the kind to the code sent with the autocomplete request: airport 0, airline 1,
		// flight 4, anything else -1.
		return (query.equals("airport") ? 0 : (query.equals("airline") ? 1 : (query.equals("flight") ? 4 : -1)));
	}
	
	@Override
	public void onStart(int key) {
	}

	@Override
	public void onComplete(int key, String result) {
		// Hidden for every reply, whatever the key.
		listener.setProgressBar(false);
		Log.d("KEY", String.valueOf(key));
		
		switch (key) {
			// search results
			case 1536: {
				try {
					// first character is the result type digit
					int x = result.charAt(0) - '0';
					String s = result.substring(1);
					FlightEntity fl = null;
					LatLngBounds.Builder bounds = new LatLngBounds.Builder();
					
					JSONObject obj = new JSONObject(s);
					switch (x) {
						case 1:
						case 2:
						case 4: {
							fl = null;
							TreeMap<Integer, FlightEntity> flights = new TreeMap<Integer, FlightEntity>();
							
							// Each member that is an object is parsed as a flight and stored under
							// its unique id, and members that fail to parse are skipped. fl ends
							// as the last flight built, so it stays null only when none was built.
							Iterator<String> iter = obj.keys();
							while (iter.hasNext()) {
								String keys = iter.next();
								try {
									Object value = obj.get(keys);
									if (value instanceof JSONObject) {
										try {
											fl = new FlightEntity((JSONObject) value);
											bounds.include(fl.getLocation());
										} catch (Exception e) {
											e.printStackTrace();
										}
										if(fl != null) {
											flights.put(fl.getUniqueId(), fl);
										}
									}
								} catch (JSONException e) {

								}
							}

							if (fl == null) {
								showUnableToLocate();
							} else if (x == 4 || x == 2) {
								listener.navigateMap(fl.getLocation(), 7f, false);
								listener.setFilter(true, searchEnt.getCoiata(), searchEnt.getCoicao(), String.valueOf(fl.getUniqueId()));
								listener.setFlightsList(flights);
								listener.selectFlightById(fl.getUniqueId());
							} else if (x == 1) {
								listener.navigateMap(fl.getLocation(), 5f ,false);
								if (searchEnt != null) {
									listener.setFilter(true, searchEnt.getCoiata(), searchEnt.getCoicao(), null);
								} else {
									listener.setFilter(true, "", "", null);
								}
								if(flights.size() > 1) {
									listener.navigateMapBoundries(bounds);
								}
								listener.setFlightsList(flights);
							}
						} 
						break;
						case 3: {
							// Country results carry a center and northeast/southwest corners. The
							// map moves to the center at zoom 7 and then fits the corners; a
							// missing key throws JSONException before the deep-link reset.
							JSONObject o = obj.getJSONObject("center");
							LatLng pos = new LatLng(o.getDouble("lat"), o.getDouble("lng"));
							
							obj = obj.getJSONObject("bounds");
									
							o = obj.getJSONObject("northeast");
							LatLng position = new LatLng(o.getDouble("lat"), o.getDouble("lng"));
							bounds.include(position);
							
							o = obj.getJSONObject("southwest");
							LatLng position1 = new LatLng(o.getDouble("lat"), o.getDouble("lng"));
							bounds.include(position1);
									
							listener.navigateMap(pos, 7f, false);
							listener.navigateMapBoundries(bounds);
						}
						break;
					}
					MainActivity.DEEP_LINK = false;
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Cleared after success or a JSON failure, so the kept entity serves only this one
				// search reply.
				searchEnt = null;
			}
			break;
			// autocomplete
			case 1792: {
				populateList(result);
			}
			break;
		}
	}
	
	private void showUnableToLocate() {
		Toast.makeText(mActivity, R.string.unable_to_locate, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Search failures only show the locate message, while autocomplete failures also reset the
	 * deep-link flag and filters.
	 */
	@Override
	public void onError(int key, String errorMessage) {
		switch (key) {
			case 1536: {
				showUnableToLocate();
			}
			break;
			case 1792: {
				MainActivity.DEEP_LINK = false;
				MainActivity.FILTERS = "";
				Toast.makeText(mActivity, R.string.not_available, Toast.LENGTH_SHORT).show();
			}
			break;
		}
		Logger.debug("LOG", "Search/Autocomplete error " + errorMessage);
	}

	
	private void populateList(String result) {
		if (!StringUtils.isEmpty(result)) {
			try {
				// The reply is "code@@json", where json is an object whose member objects each
				// become one row. Without "@@", or with a code that does not parse, the outer
				// handler shows the not-available toast.
				String[] results = result.split("@@");
						
				int x = Integer.parseInt(results[0]);
				if (x == 3) {
					JSONObject newobj = new JSONObject(results[1]);
					Iterator<String> iter = newobj.keys();
					
					// results[1] is reused to build JSON array text with one array per country,
					// such as [["A"],["B"]].
					results[1] = "";
					while (iter.hasNext()) {
						String key = iter.next();
						try {
							String row = String.format("[%s]", JSONObject.quote(newobj.getJSONObject(key).getString("country")));
							if (results[1].isEmpty()) {
								results[1] += "[";
							} else {
								results[1] += ",";
							}
							results[1] += row;
						} catch (JSONException e) {

						}
					}
					// With no rows the text is just "]" in every branch, which JSONArray rejects,
					// so an empty result ends in the not-available toast.
					results[1] += "]";
				}else if (x == 0) {
					JSONObject newobj = new JSONObject(results[1]);
					Iterator<String> iter = newobj.keys();
					
					results[1] = "";
					while (iter.hasNext()) {
						String key = iter.next();
						try {
							Object value = newobj.get(key);
							if (value instanceof JSONObject) {
								// Airport rows are [icao, iata, airport, lat, lng]; a member
								// missing any field is skipped by the empty catch.
								String row = String.format("[%s,%s,%s,%s,%s]",
										JSONObject.quote(((JSONObject) value).getString("icao")),
										JSONObject.quote(((JSONObject) value).getString("iata")),
										JSONObject.quote(((JSONObject) value).getString("airport")),
										((JSONObject) value).getDouble("lat"),
										((JSONObject) value).getDouble("lng"));
								if (results[1].isEmpty()) {
									results[1] += "[";
								} else {
									results[1] += ",";
								}
								results[1] += row;
							}
						} catch (JSONException e) {
							
						}
					}
					results[1] += "]";
				} else if (x == 1) {
					JSONObject newobj = new JSONObject(results[1]);
					Iterator<String> iter = newobj.keys();
					
					results[1] = "";
					while (iter.hasNext()) {
						String key = iter.next();
						try {
							Object value = newobj.get(key);
							if (value instanceof JSONObject) {
								// Airline rows are [coicao, coiata, airline, flt_by, url].
								String row = String.format("[%s,%s,%s,%s,%s]", 
										JSONObject.quote(((JSONObject) value).getString("coicao")), 
										JSONObject.quote(((JSONObject) value).getString("coiata")),
										JSONObject.quote(((JSONObject) value).getString("airline")),
										((JSONObject) value).getInt("flt_by") ,
										JSONObject.quote(((JSONObject) value).getString("url")));
								if (results[1].isEmpty()) {
									results[1] += "[";
								} else {
									results[1] += ",";
								}
								results[1] += row;
							}
						} catch (JSONException e) {
							
						}
					}
					results[1] += "]";
				} else if (x == 4) {
					JSONObject newobj = new JSONObject(results[1]);
					Iterator<String> iter = newobj.keys();
					
					results[1] = "";
					while (iter.hasNext()) {
						String key = iter.next();
						try {
							Object value = newobj.get(key);
							if (value instanceof JSONObject) {
								// Flight rows are [uid, fn, fni, org, orgi, dst, dsti].
								String row = String.format("[%s,%s,%s,%s,%s,%s,%s]", 
										((JSONObject) value).getInt("uid"),
										JSONObject.quote(((JSONObject) value).getString("fn")),
										JSONObject.quote(((JSONObject) value).getString("fni")),
										JSONObject.quote(((JSONObject) value).getString("org")),
										JSONObject.quote(((JSONObject) value).getString("orgi")),
										JSONObject.quote(((JSONObject) value).getString("dst")),
										JSONObject.quote(((JSONObject) value).getString("dsti")));
								if (results[1].isEmpty()) {
									results[1] += "[";
								} else {
									results[1] += ",";
								}
								results[1] += row;
							}
						} catch (JSONException e) {
							
						}
					}
					results[1] += "]";
				} else if (x == 2) {
					JSONObject newobj = new JSONObject(results[1]);
					Iterator<String> iter = newobj.keys();
					
					results[1] = "";
					while (iter.hasNext()) {
						String key = iter.next();
						try {
							Object value = newobj.get(key);
							if (value instanceof JSONObject) {
								// Aircraft rows are [uid, fat, far].
								String row = String.format("[%s,%s,%s]", 
										((JSONObject) value).getInt("uid") ,
										JSONObject.quote(((JSONObject) value).getString("fat")),
										JSONObject.quote(((JSONObject) value).getString("far")));
								if (results[1].isEmpty()) {
									results[1] += "[";
								} else {
									results[1] += ",";
								}
								results[1] += row;
							}
						} catch (JSONException e) {
						}
					}
					results[1] += "]";
				} else {
					// Any other code returns without a toast and leaves the list unchanged.
					return;
				}
				
				JSONArray words = new JSONArray(results[1]);
				SearchResultEntity resultEntity = null;
				int itemsCount;
				// Only the first 100 rows are read, so 250 rows yield 100 entities.
				if (words.length() > 100) {
					itemsCount = 100;
				} else {
					itemsCount = words.length();
				}
				for (int i = 0; i < itemsCount; i++) { 
					JSONArray obj = words.getJSONArray(i);
					switch (x) {
						case 3:
							resultEntity = SearchResultEntity.initCountryJSON(obj);
						break;
						case 0:
							resultEntity = SearchResultEntity.initAirportJSON(obj);
						break;
						case 1:
							resultEntity = SearchResultEntity.initAirlineJSON(obj);
						break;
						case 4: 
							resultEntity = SearchResultEntity.initFlightsJSON(obj);
						break;
						case 2: 
							resultEntity = SearchResultEntity.initAircraftJSON(obj);
						break;
					}
					
					// Entities are appended to the shared list; a null from an init method adds
					// nothing.
					if(resultEntity != null) {
						data.add(resultEntity);
					}
				}
				Log.d("DATASIZE", String.valueOf(data.size()));
				if (data.size() > 0) {
					// The list's first entry drives the follow-up and is kept for the search
					// reply; its own type code is passed to the search request.
					searchEnt = data.get(0);
					int index = searchEnt.getEntityType();
					// Countries are searched by name, airlines by coicao, and flights and aircraft
					// by numeric id.
					switch (x) {
						case 3:
							TaskManager.execute(new RequestTaskGetSearch(this, searchEnt.getCountry(), index));
						break;
						// Airports need no second request: one visible AirportEntity is placed at
						// the result's position, filters are cleared, and the map zooms to 8.
						case 0: {
							LatLng position = new LatLng(searchEnt.getLatitude(), searchEnt.getLongitude());
							AirportEntity ae = new AirportEntity();
							ae.setVisible(true);
							ae.setLocation(position);
							
							TreeMap<String, AirportEntity> t = new TreeMap<String, AirportEntity>();
							t.put("airport", ae);
									
							listener.setFilter(false, "", "", "");
							listener.setAirportList(t);
									
							listener.navigateMap(position, 8f, false);
						}
						break;
						case 1:
							TaskManager.execute(new RequestTaskGetSearch(this, searchEnt.getCoicao(), index));
						break;
						case 4:
						case 2:
							TaskManager.execute(new RequestTaskGetSearch(this, String.valueOf(searchEnt.getId()), index));
						break;
					}
				} else {
					// With no rows, clear the deep-link flag and filters and tell the user nothing
					// is available.
					MainActivity.DEEP_LINK = false;
					MainActivity.FILTERS = "";
					Toast.makeText(mActivity, R.string.not_available, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception ex) {
				MainActivity.DEEP_LINK = false;
				MainActivity.FILTERS = "";
				Toast.makeText(mActivity, R.string.not_available, Toast.LENGTH_SHORT).show();
				Logger.debug("SEARCH", "Error parsing search results: " + ex.getMessage());
			}
			Logger.debug("RB24", "Autocomplete received count " + data.size());
		} else {
			MainActivity.DEEP_LINK = false;
			MainActivity.FILTERS = "";
			Toast.makeText(mActivity, R.string.not_available, Toast.LENGTH_SHORT).show();
		}
	}
}
