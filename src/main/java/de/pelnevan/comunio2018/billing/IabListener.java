/*
 * Receives the outcome of setup, inventory queries and purchases as a success flag and message.
 */
package de.pelnevan.comunio2018.billing;

public interface IabListener {
	void onSetupFinished(boolean success, String message);
    void onInventoryQueried(boolean success, String message);
    void onPurchaseFinished(boolean success, String message);
}
