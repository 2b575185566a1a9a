/*
 * Turns incoming Firebase data messages into a single system notification. onMessageReceived hands
 * the data map to showNotification, which parses the JSON in its "msg" entry, builds a launch
 * intent for SplashScreen carrying the numeric nId, and asks buildNotificationText for the body
 * text. buildNotificationText maps nId to a localized format string from NotificationSettings and
 * fills it with fields of the same JSON object plus the message's collapse_key. FileLogger is
 * opened for one message only when nothing else already has it open.
 */
package de.pelnevan.comunio2018.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.pelnevan.comunio2018.FileLogger;
import de.pelnevan.comunio2018.R;
import de.pelnevan.comunio2018.SplashScreen;
import de.pelnevan.comunio2018.content.NotificationSettings;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMListenerService extends FirebaseMessagingService {

  /**
   * Valid nId values are 1 to 12 and are shifted to a 0-based index, so nId "6" gives index 5,
   * whose label is filled with key, budget and forecastedSalaries. An index outside 0..11 yields
   * the plain "comunio" title. If a field is missing after the label has been loaded, the
   * JSONException is caught and the unformatted label text is returned, because base has already
   * been replaced by then.
   */
  private String buildNotificationText(JSONObject data, String key) {
    String base = "comunio";
    try {
      int raw_id = Integer.parseInt(data.getString("nId")) - 1;
      // The bound check keeps the index within the twelve cases handled below before it is used to
      // look up notificationLabelIds.
      if (raw_id < 0 || raw_id >= 12) {
        return base;
      }

      int id = NotificationSettings.notificationLabelIds[raw_id];
      base = getResources().getString(id);
      switch (raw_id) {
        case 0:
          return String.format(base, key, data.getString("fromName"), data.getString("headline"));
        case 1:
          return String.format(base, key, data.getString("fromName"));
        case 2:
          return String.format(base, key, data.getString("tradableName"));
        case 3:
          return String.format(base, key, data.getString("tradableName"));
        case 4:
          return String.format(base, key);
        case 5:
          return String.format(base, key, data.getString("budget"), data.getString("forecastedSalaries"));
        case 6:
          return String.format(base, key, data.getString("tradableName"), data.getString("fromName"), data.getString("price"));
        case 7:
          return String.format(base, key, data.getString("kickoff"), data.getString("notActiveTradables"));
        case 8: {
            return String.format(base, key, data.getString("daysInactive"));
        }
        case 9:
          return String.format(base, key, data.getString("newTradables"));
        // Indexes 10 and 11 do not pass the collapse key; their labels are filled only with
        // tradableName and statusInfo.
        case 10: {
          return String.format(base, data.getString("tradableName"), data.getString("statusInfo"));
        }
        case 11: {
          return String.format(base, data.getString("tradableName"), data.getString("statusInfo"));
        }
        case 76:
          return "demo notification";
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return base;
  }

  private void showNotification(Map<String, String> data) {
    NotificationManager nm =
    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    // local_open records whether this call opened the logger, so only a logger opened here is
    // closed at the end and one opened elsewhere stays open.
    boolean local_open = false;
    if (!FileLogger.isOpen()){
      FileLogger.init(1, this);
      local_open = true;
    }

    try {
      if (data == null) {
        FileLogger.log("GCMIntentService", "got NULL notification??");
      } else if (data.get("msg") == null) {
        FileLogger.log("GCMIntentService", "notification has no msg " + data.toString());
      } else {
        JSONObject js = new JSONObject(data.get("msg"));
        int notification_id = Integer.parseInt(js.getString("nId"));
        FileLogger.log("GCMIntentService", "NID: " + notification_id);
        // if notification click, start home view
        Intent int_notification = new Intent(this, SplashScreen.class);
        int_notification.putExtra("notificationId", notification_id);
        // Every notification shares request code 0, so the shared PendingIntent takes the
        // notificationId extra of the latest message.
        PendingIntent launch_action =
        PendingIntent.getActivity(this, 0, int_notification, PendingIntent.FLAG_UPDATE_CURRENT);

        // collapse_key comes from the raw data map, not from the msg JSON, and is the first format
        // argument for most labels.
        String plain_msg = buildNotificationText(js, data.get("collapse_key"));

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_stat_gcm);
        NotificationCompat.Builder notification;
        // Auto-cancel removes the notification when it is tapped, and the LED blinks opaque green,
        // 2000 ms on and 2000 ms off.
        notification =
        new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.ic_stat_gcm_small) // set primary icon
        .setLargeIcon(largeIcon) // set secondary icon
        .setContentTitle("comunio")
        .setStyle(new NotificationCompat.BigTextStyle().bigText(plain_msg))
        .setContentText(plain_msg)
        .setAutoCancel(true)
        .setLights(Color.argb(255, 0, 170, 0), 2000, 2000);

        notification.setContentIntent(launch_action);

        // The fixed id 1 makes each new message replace the previous notification instead of
        // adding another one.
        nm.notify(1, notification.build());
      }
    } catch (JSONException e) {
      e.printStackTrace();
      FileLogger.log("GCMIntentService", "notification json exception " + e.getMessage());
    } catch(NullPointerException e) {
      FileLogger.log("GCMIntentService", "notification null pointer exception " + e.getMessage());
      FileLogger.log("GCMIntentService", "notification is invalid");
      e.printStackTrace();
    }
    // Reached after either catch as well, so the logger is closed even when the message was
    // rejected.
    if (local_open) {
      FileLogger.close();
    }
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    showNotification(message.getData());
  }
}
