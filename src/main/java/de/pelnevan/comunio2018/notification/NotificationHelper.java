package de.pelnevan.comunio2018.notification;

import android.content.Context;

import de.pelnevan.comunio2018.FileLogger;
import de.pelnevan.comunio2018.ServerApi;

/**
 * Registers this device's push token for the stored accounts with the game server.
 */
public class NotificationHelper {
	/**
	 * Logs the outcome either way and returns the result of the server call unchanged.
	 */
	public static boolean registerDevice(Context context, String token, String accountsJson) {
		boolean registered = ServerApi.registerPushDevice(token, accountsJson);
		FileLogger.log("GCMRegister", "device registration " + (registered ? "done" : "failed"));
		return registered;
	}
}
