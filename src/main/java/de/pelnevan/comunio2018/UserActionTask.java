/*
 * Runs one server action, chosen by an integer code, off the UI thread. Each constructor keeps the
 * activity weakly along with the arguments its codes read. onPreExecute shows a shared progress
 * dialog, and doInBackground calls the matching ServerApi method, storing a success flag while the
 * calls fill result with status text. onPostExecute then dismisses the dialog and either shows an
 * error or updates the local player, tracks analytics and notifies the activity, then finishes or
 * resumes it. The activity is cast to FragmentActivity and ActivityBase there.
 */
package de.pelnevan.comunio2018;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import de.pelnevan.comunio2018.activity.ActivityBase;

class UserActionTask extends AsyncTask<Void,Void,Void> {

//region Variables
  private static ProgressDialog  progressDialog = null;
  
  private int    actionType = 0;
  private Player player     = null;
  private String price      = "";
  private String title      = "";
  private String body       = "";
  private int homeGoals = 0;
  private int guestGoals = 0;
  private int matchId = 0;
  private int marketId  = 0;
  private long   timestamp  = 0;
  private int receiverId = 0;
  private int amount = 0;
  private String reason = "";
  
  private Object payload    = null;
  private boolean success  = false;
  /**
   * Filled by the ServerApi calls that take it: enabled selects a connection-error dialog over a
   * server-message dialog, and name holds the text shown and logged.
   */
  private final FilterOption result   = new FilterOption();

  /**
   * Held weakly so a pending task does not keep a closed activity alive; each UI step returns
   * early when it is gone.
   */
  private WeakReference<Activity> activityRef = null;
  
  /**
   * On success the activity is finished by default; resume applies only when finish is off.
   */
  private boolean finishOnDone = true;
  private boolean resumeOnDone = false;

//endregion
  
  // region Ctor
  UserActionTask(Activity activity, int actionType, int marketId)
  {
    // Sets marketId, which codes 16 and 20 read.
    this.activityRef = new WeakReference<Activity>(activity);
    this.actionType = actionType;
    this.marketId = marketId;
  }

  /**
   * Fills the match id and goal counts read by code 15.
   */
  UserActionTask(Activity activity, int actionType, int matchId, int homeGoals, int guestGoals)
  {
    this.activityRef = new WeakReference<Activity>(activity);
    this.actionType = actionType;
    this.matchId = matchId;
    this.homeGoals = homeGoals;
    this.guestGoals = guestGoals;
  }

  /**
   * Fills the receiver, amount and reason read by code 17.
   */
  UserActionTask(Activity activity, int actionType, int receiverId, int amount, String reason)
  {
    this.activityRef = new WeakReference<Activity>(activity);
    this.actionType = actionType;
    this.receiverId = receiverId;
    this.amount = amount;
    this.reason = reason;
  }

  /**
   * Fills the timestamp and marketId read by code 21.
   */
  UserActionTask(Activity activity, int actionType, long timestamp, int marketId) {
    this.activityRef = new WeakReference<Activity>(activity);
    this.actionType  = actionType;
    this.marketId = marketId;
    this.timestamp = timestamp;
  }
  
  /**
   * Fills the player read by codes 0 to 5, 8, 9, 18 and 19; codes 0, 1, 2 and 5 also send the
   * price.
   */
  UserActionTask(Activity activity, int actionType, Player p, String value) {
    this.activityRef = new WeakReference<Activity>(activity);
    this.actionType = actionType;
    this.player       = p;
    this.price      = value;
  }
  
  /**
   * Fills the payload, which code 23 casts to a JSONObject and code 24 to a JSONArray.
   */
  UserActionTask(Activity activity, int actionType, Object poll) {
    this.activityRef = new WeakReference<Activity>(activity);
    this.actionType = actionType;
    this.payload    = poll;
  }
  
  /**
   * Fills the title, body and payload read by codes 13 and 22.
   */
  UserActionTask(Activity activity, int actionType, String title, String text, Object list)
  {
    this.activityRef = new WeakReference<Activity>(activity);
    this.actionType  = actionType;
    this.title       = title;
    this.body        = text;
    this.payload     = list;
  }

  // endregion

//region Private Methods
  private void refreshSection() {
    // Records analytics only for market codes 0 to 5, 8 and 9 and for news posting with code 13;
    // every other code records nothing.
    Activity acti = activityRef.get();
    if (acti == null) return;
    AnalyticsWrapper tracker = AnalyticsWrapper.getInstance(acti);
    if (tracker == null) return;
    switch (actionType) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 8:
      case 9:
        tracker.trackGameActionItem("aMarket");
        break;
      case 13:
        tracker.trackGameActionItem("aPostNews");
        break;
      case 14:
      case 15:
      case 16:
      case 17:
        break;
    }
  }
//endregion

//region AsyncTask Methods
  /**
   * Asynchronously perform the server interaction
   */
  @Override
  protected Void doInBackground(Void ... args)
  {
    // A code not listed here leaves success false, so onPostExecute shows a dialog with result's
    // text.
    switch (actionType)
    {
      case 0:
        success = ServerApi.newOffer(player.playerId,price,result);
        break;
      case 1:
        success = ServerApi.directOffer(player.playerId,price,result);
        break;
      case 2:
        success = ServerApi.addTransferPlayer(player.playerId,price,result);
        break;
      case 3:
        success = ServerApi.deleteTransferPlayer(player.playerId,result);
        break;
      case 4:
        success = ServerApi.deleteOffer(player.offerId,result);
        break;
      case 5:
        success = ServerApi.changeOffer(player.offerId,price,result);
        break;
      case 8:
        success = ServerApi.acceptOffer(player.offerId,result);
        break;
      case 9:
        success = ServerApi.declineOffer(player.offerId,result);
        break;
      case 13:
        success = ServerApi.publishNews(title, body, payload);
        break;
      case 21:
        success = ServerApi.vote(timestamp,marketId);
        break;
      case 22:
        success = ServerApi.sendPrivateNews(title,body,payload);
        break;
      case 23:
        success = ServerApi.calculateOffers((JSONObject)payload,result);
        break;
      case 24:
        success = ServerApi.createComment((JSONArray)payload);
        break;
      case 14:
        success = ServerApi.loadPredictionGame(0,1);
        break;
      case 15:
        success = ServerApi.setPrediction(matchId, homeGoals, guestGoals, result);
        break;
      case 16:
        success = ServerApi.cancelTransfer(marketId);
        break;
      case 17:
        success = ServerApi.setPenalty(receiverId, amount, reason, result);
        break;
      case 18:
        // Codes 18 and 19 wrap the single player in a list and differ only in the flag passed to
        // addToWatchlist.
        ArrayList<Player> watchSelection = new ArrayList<Player>();
        watchSelection.add(player);
        success = ServerApi.addToWatchlist(true, watchSelection);
        break;
      case 19:
        ArrayList<Player> watchList = new ArrayList<Player>();
        watchList.add(player);
        success = ServerApi.addToWatchlist(false, watchList);
        break;
      case 20:
        success = ServerApi.setCommunitySettings(marketId,result);
        break;
    }
    return null;
  }

  /**
   * update the ui when done
   */
  @Override
  protected void onPostExecute(Void args)
  {
    
    Activity acti = this.activityRef.get();
    if (acti == null) return;
    
    // Dismissal is guarded and its errors ignored, and the static reference is cleared either way.
    try { if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss(); }
    catch (Exception e) { } // ignore
    progressDialog = null;

    // Code 17 never finishes the activity, whatever setFinishOnDone set.
    if (actionType == 17) finishOnDone = false;
    
    // On failure the error dialog is shown and the method returns before any player update,
    // analytics, section callback, finish or resume.
    if (!success)
    {
      // abort with message
      try
      {
        (result.enabled
            ? MessageDialogFragment.createConnectionErrorDialog((FragmentActivity)acti,result.name)
            : MessageDialogFragment.createServerMessageDialog((FragmentActivity)acti,"Server Message",result.name,false)).show();
        // Logged on both paths, so the message is recorded even if the dialog cannot be shown.
        FileLogger.log("AsyncUserAction",result.name);
      }
      catch (Exception discard) { FileLogger.log("AsyncUserAction",result.name);  }
      return;
    }

    switch (actionType)
    {
      // Mirrors the server change on the local player: code 2 puts it on the exchange market, code
      // 3 takes it off, and codes 4 and 5 reset its offer amount to 0.
      case 2:
        player.onExchangeMarket = true;
        break;
      case 3:
        player.onExchangeMarket = false;
        break;
      case 4:
      case 5:
        player.offerAmount = 0;
        break;
      case 17:
        TextDialogFragment.showTextDialog((FragmentActivity)acti,acti.getResources().getString(R.string.TransferProcessed));
        break;
    }

    // Runs after the local update and before the activity is told which action finished and given
    // the success flag in its extras.
    refreshSection();
    
    ((ActivityBase)acti).onSectionSelected(actionType);
    ((ActivityBase)acti).extras.putBoolean("asyncActionSuccess", success);
    // Finishing takes precedence, so resumeOnDone matters only after setFinishOnDone(false).
    if (finishOnDone) acti.finish();
    else if (resumeOnDone) ((ActivityBase)acti).onResume();
    
  }

  /**
   * shows the loading dialog before the server interaction
   */
  @Override
  protected void onPreExecute()
  {
    Activity acti = this.activityRef.get();
    if (acti == null) return;
    // Shown indeterminate and not cancelable, and stored in the static field that onPostExecute
    // dismisses.
    progressDialog = ProgressDialog.show(acti, "", acti.getResources().getString(R.string.LoadingDialog), true, false);
  }
//endregion
  
  void setFinishOnDone(boolean finish) {
    this.finishOnDone = finish;
  }
  
  void setResumeOnDone(boolean resume) {
    this.resumeOnDone = resume;
  }

}
