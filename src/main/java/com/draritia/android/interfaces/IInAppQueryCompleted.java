/*
 * Reports a query's status, a returned status with message, and a token-and-sku registration.
 */
package com.draritia.android.interfaces;

public interface IInAppQueryCompleted {

	public void queryStatus(boolean statusOK);

	public void returnStatus(boolean error, String message);

	public void registerEliteAccount(String token, String sku);
}
