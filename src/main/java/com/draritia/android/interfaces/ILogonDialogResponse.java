/*
 * Tells the owner a logon dialog closed, and whether a user is connected.
 */
package com.draritia.android.interfaces;

public interface ILogonDialogResponse {

	public void dialogClosed(boolean userConnected);
}
