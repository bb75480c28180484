package com.draritia.android.customap;

/**
 * Drag start and end, reported by CustomMapFragment from touches on the map view.
 */
public interface UpdateMapAfterUserInteraction {

	public void onStartMapDrag();

	public void onUpdateMapAfterUserInteraction();
}
