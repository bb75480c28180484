/*
 * Called by CoverageDialog whenever its dialog is dismissed, by OK or otherwise.
 */
package com.draritia.android.interfaces;

public interface IOnDialogClosed {

	public void onDialogClosed();
}
