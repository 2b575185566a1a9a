package de.pelnevan.comunio2018.a;

public interface IabListener {
	void onSetupFinished(boolean success, String message);
    void onInventoryQueried(boolean success, String message);
    void onPurchaseFinished(boolean success, String message);
}
