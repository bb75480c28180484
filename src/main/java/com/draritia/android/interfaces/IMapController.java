/*
 * Looks up the FlightEntity that belongs to a given map Marker.
 */
package com.draritia.android.interfaces;

import com.draritia.android.entity.FlightEntity;
import com.google.android.gms.maps.model.Marker;

public interface IMapController {

	public FlightEntity findFlightByMarker(Marker marker);
}
