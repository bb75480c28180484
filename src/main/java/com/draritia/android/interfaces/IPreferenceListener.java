package com.draritia.android.interfaces;

/**
 * Settings changes, reported by SettingsFrame after the new value is stored and applied.
 */
public interface IPreferenceListener {

	public void onTitleImageChange();

	public void onLocationRequestChange();

	public void onMapTypeChange();

	public void onDataRequestPeriodChange();

	public void onNewsRequestPeriodChange();

	public void onUnitsMeasureChange();

	public void onTimeZoneChange();

	public void onDeviceSleepOptionChange();

	public void onOptionChangedFree();
}
