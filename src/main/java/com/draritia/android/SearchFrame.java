/*
 * Drives a search screen: text typed into the SearchView is debounced for two seconds, then one
 * autocomplete request goes out for each of the five categories 0 to 4. Each autocomplete reply
 * (key 1792) is reshaped by populateList into rows and appended to the list shared with
 * SearchAdapter, with a header row added whenever the category changes. Tapping a row either moves
 * the map at once (category 0) or sends a search request whose reply (key 1536) onComplete turns
 * into flights or country bounds for the listener. The fields prev and searchEnt carry state
 * across these callbacks, and the reset in requestSearchData must come before new replies are
 * added.
 */
package com.draritia.android;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import com.draritia.android.adapters.SearchAdapter;
import com.draritia.android.entity.AirportEntity;
import com.draritia.android.entity.FlightEntity;
import com.draritia.android.entity.SearchResultEntity;
import com.draritia.android.interfaces.IServerCallbackListener;
import com.draritia.android.utils.Logger;
import com.draritia.android.utils.StringUtils;
import com.draritia.android.utils.TaskManager;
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

public class SearchFrame extends Fragment implements IRequestCallbackSimple {
    
    /**
     * Receives every map, filter and progress call; it is null after the no-argument constructor
     * until onCreateView fills it in.
     */
    private IServerCallbackListener listener;
    
    private SearchView search;
    private SearchAdapter adapter;
    /**
     * The same list object is handed to SearchAdapter and to each Invalidate call; it is cleared
     * and appended to but never reassigned.
     */
    private ArrayList<SearchResultEntity> data;
    
    private int count = 0;
    private Bitmap bg;
    /**
     * Created in the constructor, so Android binds it to the looper of the thread that builds the
     * fragment; it only debounces requestSearchData.
     */
    private Handler postSearchHandler;
    /**
     * Null when the field is empty; read later by requestSearchData, so it always holds the latest
     * text when the delayed run fires.
     */
    private String currentQuery;
    
    /**
     * The tapped row whose search request is pending; onComplete reads its codes again when
     * building the filter.
     */
    private SearchResultEntity searchEnt;
    
	public SearchFrame() { this(null, null); }
	
	/**
	 * Sets the listener, the handler and the data list. The system restores the fragment through
	 * the constructor above, and onCreateView then takes the activity as the listener.
	 */
	public SearchFrame(IServerCallbackListener l, Bitmap bg) {
		listener = l;
		postSearchHandler = new Handler();
		data = new ArrayList<SearchResultEntity>();
		this.bg = bg;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_search, container, false);
		if (listener == null)
			listener = (IServerCallbackListener) getActivity();
		
		// The activity must be a MainActivity, otherwise this cast throws ClassCastException.
		adapter = new SearchAdapter(data, listener, (MainActivity)getActivity());
		
		ListView list = (ListView) rootView.findViewById(R.id.searchListId);
		list.setAdapter(adapter);
		
		// Without a bitmap the layout's own background is kept.
		if (bg != null) {
			Drawable ob = new BitmapDrawable(getResources(), bg);
			rootView.setBackgroundDrawable(ob);
		}
		
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				// A non-null searchEnt marks a lookup in progress, so further taps are ignored
				// until onComplete or onError clears it after a search reply.
				if (searchEnt == null) {
					searchEnt = adapter.getItem(index);
					// The entity type picks the action: 0 is handled locally, 1 sends the
					// getCoicao value, 2 and 4 send the id, 3 sends the country, and the type goes
					// along with each request.
					int x = searchEnt.getEntityType();
					
					switch (x) {
						case 0:
	                        // An airport needs no server round trip; the filter is cleared, the
	                        // airport list is replaced by this one entry and the map zooms to 8.
	                        LatLng position = new LatLng(searchEnt.getLatitude(), searchEnt.getLongitude());
	                        AirportEntity ae = new AirportEntity();
	                        
	                        ae.setVisible(true);
	                        ae.setLocation(position);
	                        
	                        TreeMap<String, AirportEntity> t = new TreeMap<String, AirportEntity>();
	                        t.put("airport", ae);
	                        
	                        listener.setFilter(false,"","","");
	                        listener.setAirportList(t);
	                        
	                        listener.navigateMap(position, 8.0F, false);
	                        // Cleared at once, because no reply will arrive to clear it, so the
	                        // next tap is accepted and the progress bar stays off.
	                        searchEnt = null;
							break;
						case 1:
							TaskManager.execute(new RequestTaskGetSearch(SearchFrame.this, searchEnt.getCoicao(), x));
							break;
						case 2:
						case 4:
							TaskManager.execute(new RequestTaskGetSearch(SearchFrame.this, String.valueOf(searchEnt.getId()), x));
							break;
						case 3:
							TaskManager.execute(new RequestTaskGetSearch(SearchFrame.this, searchEnt.getCountry(), x));
							break;
					}
					
					// Only a running request shows the progress bar.
					listener.setProgressBar(searchEnt != null);
				}
			}
		});
        
        search = (SearchView) rootView.findViewById(R.id.searchSearchId);
        
        search.setOnQueryTextListener(queryListener);
        
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forces the keyboard open and focuses the field, so typing can start as soon as the
		// screen appears.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 
		   InputMethodManager.HIDE_IMPLICIT_ONLY);
		search.requestFocus();
		
		return rootView;
	}
	
	//handle autocomplete search text
    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextChange(String newText) {
			if (TextUtils.isEmpty(newText)) {
				currentQuery = null;
            } else {
            	currentQuery = newText;
            }
            
			// The bar shows only for three or more characters, while requestSearchData sends
			// requests from two, so a two-character query runs without the bar.
			if (StringUtils.isEmpty(currentQuery) || currentQuery.length() < 3) {
				listener.setProgressBar(false);
			} else {
				listener.setProgressBar(true);
			}
			
            // Removing the pending run before reposting restarts the two-second wait; typing "abc"
            // quickly triggers a single run 2000 ms after the "c".
            postSearchHandler.removeCallbacks(requestSearchData);
            postSearchHandler.postDelayed(requestSearchData, 2000L);
			
			return false;
		}

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Submitting adds nothing, because results already follow from text changes.
            return false;
        }
    };
    
    private Runnable requestSearchData = new Runnable() {
		@Override
		public void run() {
			// Emptying the list and resetting prev before new replies arrive makes the first group
			// of the new query get its header.
			data.clear();
			prev = -1;
			adapter.Invalidate(data);

			// A query under two characters only leaves the emptied list on screen, since
			// populateList(null) just refreshes the adapter.
			if (StringUtils.isEmpty(currentQuery) || currentQuery.length() < 2) {
				populateList(null);
			} else {
				Logger.debug("LOG", "Search request started: " + currentQuery);
				
				//do autocomplete request for airport(0), airlines(1), aircraft(2), countries(3), flights(4)
				for (int i = 0; i < 5; i++) {
					// Each reply appends its own group to data, so groups appear in the order the
					// replies come back.
					TaskManager.execute(new RequestTaskGetAutoComplete(SearchFrame.this, currentQuery, i));
				}
			}
		}
    };
    
    @Override
	public void onStart(int key) {
    	//none for now
	}

    @SuppressWarnings("deprecation")
	@Override
	public void onComplete(int key, String result) {
    	// Hidden on every completion, autocomplete replies included.
    	listener.setProgressBar(false);
    	
		switch (key) {
			// search result
			case 1536:
				try {
					// The first character is a type digit, so "4{...}" gives x = 4 and leaves
					// "{...}" to parse.
					int x = result.charAt(0) - '0';
					result = result.substring(1);
					
			           // Collects flight or country corner positions, so the map can fit them all.
			           LatLngBounds.Builder builder = new LatLngBounds.Builder();
					JSONObject obj = new JSONObject(result);

					// airport(0), airlines(1), aircraft(2), countries(3), flights(4)
					switch (x) {
						case 1:
						case 2:
						case 4:
							// Keeps the last flight that was built; if a later entry throws, the
							// earlier flight is put again under its own id, which only overwrites
							// it.
							FlightEntity fl = null;
							// Keyed by unique id, so two entries with the same id keep only the
							// later one.
							TreeMap<Integer, FlightEntity> flights = new  TreeMap<Integer, FlightEntity>();
							Iterator<String> iter = obj.keys();
	
							while(iter.hasNext()) {
								String keys = iter.next();
								try {
									Object value = obj.get(keys);
									if (value instanceof JSONObject) {
										try {
											fl = new FlightEntity((JSONObject) value);
											
											builder.include(fl.getLocation());
										} catch (Exception e) {
											e.printStackTrace();
										}
										
										//collect the flight by its id
										if (fl != null)	{
											flights.put(fl.getUniqueId(), fl);
										}
									}
								} catch (JSONException e) {
								}
							}
							
							// A null fl means no entry produced a flight.
							if (fl == null) {
								showUnableToLocate();
							} else if (x == 4 || x == 2) {
							    // For types 2 and 4 the map zooms to 7 on the last parsed flight
							    // and selects it, with that flight's id in the filter.
							    listener.navigateMap(fl.getLocation(), 7.0F, false);
							    listener.setFilter(true, searchEnt.getCoiata(), searchEnt.getCoicao(), String.valueOf(fl.getUniqueId()));
							    listener.setFlightsList(flights);
							    listener.selectFlightById(fl.getUniqueId());
							} else if (x == 1) {
			                    // An airline result zooms out to 5 and, when more than one flight
			                    // was found, fits the map to all of their positions.
			                    listener.navigateMap(fl.getLocation(), 5.0F, false);
			                    
			                    if (searchEnt != null) {
			                    	listener.setFilter(true, searchEnt.getCoiata(), searchEnt.getCoicao(), null);
			                    } else {
			                    	listener.setFilter(true,"","",null);
			                    }
			                    
			                    if (flights.size() > 1) {
				                    listener.navigateMapBoundries(builder);
			                    }
			                    
							    listener.setFlightsList(flights);
							}
							
							break;
						case 3:
				            // A country reply holds a "center" point and "bounds" with "northeast"
				            // and "southwest" corners; the map centers at zoom 7 and then fits
				            // those corners.
				            JSONObject objc = obj.getJSONObject("center");
	                        LatLng pos = new LatLng(objc.getDouble("lat"), objc.getDouble("lng"));

				            obj = obj.getJSONObject("bounds");

				            objc = obj.getJSONObject("northeast");
				            LatLng position = new LatLng(objc.getDouble("lat"), objc.getDouble("lng"));

				            builder.include(position);
				            
				            objc = obj.getJSONObject("southwest");
				            position = new LatLng(objc.getDouble("lat"), objc.getDouble("lng"));

				            builder.include(position);
				            
		                    listener.navigateMap(pos, 7.0F, false);
		                    listener.navigateMapBoundries(builder);
		                    
							break;
					}
				} catch (JSONException e) {
					// A parse error leaves the map unchanged, but searchEnt is still cleared below
					// so new taps work.
					e.printStackTrace();
				}
				
				//reset last search
				searchEnt = null;
				break;
			// autocomplete search result
			case 1792:
				// Autocomplete reply for one category.
				populateList(result);
				break;
		}
	}
    
    private void showDialogNoFAA() {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle("FAA Data Disabled");
        alertDialog.setMessage("To see this flight, you must turn on FAA data in the settings.");
        alertDialog.setIcon(null);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
        });
        alertDialog.show();
    }
    
    /**
     * Shown when a search reply fails or contains no usable flight.
     */
    private void showUnableToLocate() {
        Toast.makeText(getActivity(), R.string.unable_to_locate, Toast.LENGTH_SHORT).show();
    }

    @Override
	public void onError(int key, String errorMessage) {
    	listener.setProgressBar(false);
    	
		switch (key) {
			// Only a failed search clears searchEnt; a failed autocomplete is just logged.
			case 1536:
				showUnableToLocate();
				searchEnt = null;
				break;
		}
		
		Logger.debug("LOG", "Search/Autocomplete error " + errorMessage);
	}
    
    /**
     * Type of the last group that got a header; it persists across populateList calls, so rows of
     * the same type never get a second header until requestSearchData resets it.
     */
    private int prev = -1;

    /**
     * Expects "<type>@@<json object>". For types 0 to 4 the object's values are rewritten into a
     * JSON array of arrays, and any other type goes through formatResult. Up to 100 rows then
     * become entities, and any exception is logged while the rows added so far stay in the list.
     */
    private void populateList(String result) {
    	if (!StringUtils.isEmpty(result)) {
	        try {
	        	// Without "@@", reading results[1] throws ArrayIndexOutOfBoundsException, and the
	        	// outer catch logs it.
	        	String[] results = result.split("@@");
	        	
	        	int x = Integer.parseInt(results[0]);
	        	
	        	if (x == 3) {
		        	JSONObject newobj = new JSONObject(results[1]);
		        	Iterator<String> iter = newobj.keys();
		        	// results[1] now doubles as the output buffer; an empty buffer means no row
		        	// has been written yet.
		        	results[1] = "";
		        	
					while (iter.hasNext()) {
						String s = iter.next();

						try {
							
							// JSONObject.quote escapes the value, so {"k":{"country":"X"}} becomes
							// [["X"]].
							String row = String.format("[%s]", JSONObject.quote(newobj.getJSONObject(s).getString("country")));
							// The first row opens the array with "[", and later rows are separated
							// by ",".
							if (results[1].isEmpty()) {
								results[1] += "[";
							} else {
								results[1] += ",";								
							}
							
							results[1] += row;
							
						} catch (JSONException e) {
							// Entries without a "country" object or string are skipped.
							continue;
						}
					}
					
					// If no row was written the buffer is just "]", which JSONArray rejects, so
					// nothing is added for this reply.
					results[1] += "]";
	        	} else if (x == 1) {
		        	JSONObject newobj = new JSONObject(results[1]);
		        	Iterator<String> iter = newobj.keys();
		        	results[1] = "";
		        	
					while (iter.hasNext()) {
						String key = iter.next();
						try {
							Object value = newobj.get(key);
							if (value instanceof JSONObject)
							{
								// Airline row of five values; flt_by is written unquoted as an
								// int.
								String row = String.format("[%s,%s,%s,%s,%s]", 
										JSONObject.quote(((JSONObject)value).getString("coicao")),
										JSONObject.quote(((JSONObject)value).getString("coiata")),
										JSONObject.quote(((JSONObject)value).getString("airline")), ((JSONObject)value).getInt("flt_by"),
										JSONObject.quote(((JSONObject)value).getString("url")));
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
	        	} else if (x == 0) {
		        	JSONObject newobj = new JSONObject(results[1]);
		        	Iterator<String> iter = newobj.keys();
		        	results[1] = "";
		        	
					while (iter.hasNext()) {
						String key = iter.next();
						try {
							Object value = newobj.get(key);
							if (value instanceof JSONObject)
							{
								// Airport row; lat and lng are written unquoted as doubles.
								String row = String.format("[%s,%s,%s,%s,%s]", 
										JSONObject.quote(((JSONObject)value).getString("icao")),
										JSONObject.quote(((JSONObject)value).getString("iata")),
										JSONObject.quote(((JSONObject)value).getString("airport")), ((JSONObject)value).getDouble("lat"), 
										((JSONObject)value).getDouble("lng"));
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
	        	} else
	        	if (x == 2) {
		        	JSONObject newobj = new JSONObject(results[1]);
		        	Iterator<String> iter = newobj.keys();
		        	results[1] = "";
		        	
					while (iter.hasNext()) {
						String key = iter.next();
						try {
							Object value = newobj.get(key);
							if (value instanceof JSONObject)
							{
								// Aircraft row of uid, fat and far.
								String row = String.format("[%s,%s,%s]", 
										((JSONObject)value).getInt("uid"), JSONObject.quote(((JSONObject)value).getString("fat")),
										JSONObject.quote(((JSONObject)value).getString("far")));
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
	        	} else
	        	if (x == 4) {
		        	JSONObject newobj = new JSONObject(results[1]);
		        	Iterator<String> iter = newobj.keys();
		        	results[1] = "";
		        	
					while (iter.hasNext()) {
						String key = iter.next();
						try {
							Object value = newobj.get(key);
							if (value instanceof JSONObject)
							{
                                // Flight row of seven values, with uid unquoted.
                                String row = String.format("[%s,%s,%s,%s,%s,%s,%s]",
								    ((JSONObject)value).getInt("uid"), JSONObject.quote(((JSONObject)value).getString("fn")),
								    JSONObject.quote(((JSONObject)value).getString("fni")),
								    JSONObject.quote(((JSONObject)value).getString("org")),
								    JSONObject.quote(((JSONObject)value).getString("orgi")),
								    JSONObject.quote(((JSONObject)value).getString("dst")),
								    JSONObject.quote(((JSONObject)value).getString("dsti")));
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
	        	} else
        		results[1] = formatResult(results[1]);
	        	
	        	// For a type outside 0 to 4 no switch case matches below, so sEnt stays null and
	        	// no row is added.
	        	JSONArray words = new JSONArray(results[1]);
	        	SearchResultEntity sEnt = null;
	        	
	        	JSONArray obj;
	        	
	        	int itemsCount;
	        	
	        	// Each reply contributes at most 100 rows; the rest are dropped.
	        	if (words.length() > 100) {
	        		itemsCount = 100;
	        	} else {
	        		itemsCount = words.length();
	        	}
	        	
				for (int i = 0; i < itemsCount; i++) {
					// Every element must itself be an array, or getJSONArray throws and ends the
					// loop.
					obj = words.getJSONArray(i);
					switch (x) {
					case 0:
						sEnt = SearchResultEntity.initAirportJSON(obj);
						break;
					case 1:
						sEnt = SearchResultEntity.initAirlineJSON(obj);
						break;
					case 2:
						sEnt = SearchResultEntity.initAircraftJSON(obj);
						break;
					case 3:
						sEnt = SearchResultEntity.initCountryJSON(obj);
						break;
					case 4:
						sEnt = SearchResultEntity.initFlightsJSON(obj);
						break;
					}
					
					if (sEnt != null) {
						// With prev at -1 and an airport reply of three rows followed by an
						// airline reply of two, data becomes Airports header, three airports,
						// Airlines header, two airlines.
						if (prev != sEnt.getEntityType()) {
							prev = sEnt.getEntityType();

							SearchResultEntity sr = new SearchResultEntity();
							sr.setName(getType(prev));
							data.add(sr);
						}
						
				    	data.add(sEnt);			    	
					}
				}
			} catch (Exception ex) {
				Logger.debug("SEARCH", "Error parsing search results: " + ex.getMessage());
			}
	        
	        Logger.debug("RB24", "Autocomplete received count " + data.size());
    	}
    	
    	// Runs even for null input, which is how an emptied list gets shown.
    	adapter.Invalidate(data);
    }
    
    public String getType(int x) {
    	// Header titles for types 0 to 4; any other type gives an empty name.
    	return (x == 0 ? "Airports" : x == 1 ? "Airlines" : x == 2 ? "Aircrafts" : x == 3 ? "Countries" : x == 4 ? "Flights" : "");
    }
    
    public String formatResult(String results) {
    	// The replacement works character by character, so it also applies inside quoted values.
    	results = results.replace("{", "[").replace("}", "]").replace(":", ",");
    	
    	int x = 0, aux = -1;
    	
    	// After the first "[", each later "[" cuts out the text from aux up to it, which drops
    	// keys; {"a":{"b":1},"c":{"d":2}} becomes [["b",1],["d",2]].
    	for (int i = 0; i < results.length(); i ++) {
    		if (results.charAt(i) == '[') {
    			x++;
    			
    			if (x > 1) {
    				results = results.substring(0, aux) + results.substring(i);
    				x--;
    			} else {
    				aux = i+1;
    			}
    		} else if (results.charAt(i) == ']') {
    			aux = i+2;
    		}
    	}
    	
    	return results;
    }
    
    /**
     * Returns the text from the first match of search up to and including the next "}", so "a" in
     * {"a":{"x":1}} gives "a":{"x":1}; if there is no match, or no "}" follows any match, it gives
     * "".
     */
    public String getGroupFromJson(String results, String search) {
    	for (int i = 0; i < results.length(); i ++) {
    		if (results.startsWith(search, i)) {
    			for (int x = i + 1; x < results.length(); x++) {
    				if (results.charAt(x) == '}'  ) {    					
    					return results.substring(i, x+1);
    				}
    			}
    		}
    	}
    	
    	return "";
    }
    
    /**
     * Takes the text from the match to the next "," or "}" and returns what follows the first ":",
     * so "id" in {"id":5,"n":2} gives 5; a segment without ":" makes r[1] throw
     * ArrayIndexOutOfBoundsException.
     */
    public String getValFromJson(String results, String search) {
    	for (int i = 0; i < results.length(); i ++) {
    		if (results.startsWith(search, i)) {
    			for (int x = i + 1; x < results.length(); x++) {
    				if (results.charAt(x) == ','  || results.charAt(x) == '}') {
    					
    					String[] r = results.substring(i, x).split(":");
    					return r[1];
    				}
    			}
    		}
    	}
    	
    	return "";
    }
}
