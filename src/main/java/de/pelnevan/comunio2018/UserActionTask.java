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
  private Player team       = null;
  private String name       = "";
  private String title      = "";
  private String body       = "";
  private int ownerId = 0;
  private int playerId = 0;
  private int offerId = 0;
  private int marketId  = 0;
  private long   timestamp  = 0;
  private int leagueId = 0;
  private int pageIndex = 0;
  private String keyword = "";
  
  private Object payload    = null;
  private boolean success  = false;
  private final FilterOption result   = new FilterOption();

  private WeakReference<Activity> activityRef = null;
  
  private boolean finishOnDone = true;
  private boolean resumeOnDone = false;

//endregion
  
  // region Ctor
  UserActionTask(Activity activity, int actionType, int marketId)
  {
    this.activityRef = new WeakReference<Activity>(activity);
    this.actionType = actionType;
    this.marketId = marketId;
  }

  UserActionTask(Activity activity, int actionType, int eventId, int ownerUserId, int selectedPlayerId)
  {
    this.activityRef = new WeakReference<Activity>(activity);
    this.actionType = actionType;
    this.offerId = eventId;
    this.ownerId = ownerUserId;
    this.playerId = selectedPlayerId;
  }

  UserActionTask(Activity activity, int actionType, int penaltyLeagueId, int penaltyTypeId, String penaltyReason)
  {
    this.activityRef = new WeakReference<Activity>(activity);
    this.actionType = actionType;
    this.leagueId = penaltyLeagueId;
    this.pageIndex = penaltyTypeId;
    this.keyword = penaltyReason;
  }

  UserActionTask(Activity activity, int actionType, long timestamp, int marketId) {
    this.activityRef = new WeakReference<Activity>(activity);
    this.actionType  = actionType;
    this.marketId = marketId;
    this.timestamp = timestamp;
  }
  
  UserActionTask(Activity activity, int actionType, Player p, String value) {
    this.activityRef = new WeakReference<Activity>(activity);
    this.actionType = actionType;
    this.team       = p;
    this.name       = value;
  }
  
  UserActionTask(Activity activity, int actionType, Object poll) {
    this.activityRef = new WeakReference<Activity>(activity);
    this.actionType = actionType;
    this.payload    = poll;
  }
  
  UserActionTask(Activity activity, int actionType, String sendMode, String text, Object list)
  {
    this.activityRef = new WeakReference<Activity>(activity);
    this.actionType  = actionType;
    this.title       = sendMode;
    this.body        = text;
    this.payload     = list;
  }

  // endregion

//region Private Methods
  private void refreshSection() {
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
    switch (actionType)
    {
      case 0:
        success = ServerApi.newOffer(team.playerId,name,result);
        break;
      case 1:
        success = ServerApi.directOffer(team.playerId,name,result);
        break;
      case 2:
        success = ServerApi.addTransferPlayer(team.playerId,name,result);
        break;
      case 3:
        success = ServerApi.deleteTransferPlayer(team.playerId,result);
        break;
      case 4:
        success = ServerApi.deleteOffer(team.offerTimestamp,result);
        break;
      case 5:
        success = ServerApi.changeOffer(team.offerTimestamp,name,result);
        break;
      case 8:
        success = ServerApi.acceptOffer(team.offerTimestamp,result);
        break;
      case 9:
        success = ServerApi.declineOffer(team.offerTimestamp,result);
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
        success = ServerApi.setPrediction(offerId, ownerId, playerId, result);
        break;
      case 16:
        success = ServerApi.cancelTransfer(marketId);
        break;
      case 17:
        success = ServerApi.setPenalty(leagueId, pageIndex, keyword, result);
        break;
      case 18:
        ArrayList<Player> watchSelection = new ArrayList<Player>();
        watchSelection.add(team);
        success = ServerApi.addToWatchlist(true, watchSelection);
        break;
      case 19:
        ArrayList<Player> watchList = new ArrayList<Player>();
        watchList.add(team);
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
    
    try { if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss(); }
    catch (Exception e) { } // ignore
    progressDialog = null;

    if (actionType == 17) finishOnDone = false;
    
    if (!success)
    {
      // abort with message
      try
      {
        (result.enabled
            ? MessageDialogFragment.createConnectionErrorDialog((FragmentActivity)acti,result.name)
            : MessageDialogFragment.createServerMessageDialog((FragmentActivity)acti,"Server Message",result.name,false)).show();
        FileLogger.log("AsyncUserAction",result.name);
      }
      catch (Exception discard) { FileLogger.log("AsyncUserAction",result.name);  }
      return;
    }

    switch (actionType)
    {
      case 2:
        team.onExchangeMarket = true;
        break;
      case 3:
        team.onExchangeMarket = false;
        break;
      case 4:
      case 5:
        team.offerAmount = 0;
        break;
      case 17:
        TextDialogFragment.showTextDialog((FragmentActivity)acti,acti.getResources().getString(R.string.TransferProcessed));
        break;
    }

    refreshSection();
    
    ((ActivityBase)acti).onSectionSelected(actionType);
    ((ActivityBase)acti).extras.putBoolean("asyncActionSuccess", success);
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
