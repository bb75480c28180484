/*
 * Receives the position of the drawer item the user picked.
 */
package com.draritia.android.interfaces;

public interface IDrawerItemSelect {

	public void onItemSelected(int position);
}
