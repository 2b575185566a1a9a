/*
 * Holds the app's session state in static fields, such as the logged-in account, the player lists
 * behind the market, offers and leaderboards, the schedule and the cache path, together with the
 * static helpers that read and change it. Player lists are matched by player ID through
 * indexOfPlayerId. mergeOwnPlayers files incoming offers into myOffers or offersToMe,
 * syncPlayerDetails copies display fields from transferPlayers into both, and mergeNewPlayers
 * pushes transferPlayers' offer data into a target list and adds one owner's market players.
 * resetSession drops the account and its cached lists. setupActionBar and populateDrawer build the
 * action bar and drawer from currentUser and region, and drawer clicks are routed through
 * createNavIntent.
 */
package de.pelnevan.comunio2018;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;

import de.qualatra.ems.mobile.sdk.views.GuJEMSAdView;
import de.pelnevan.comunio2018.activity.ActivityBase;
import de.pelnevan.comunio2018.content.NavDrawerAdapter;
import de.pelnevan.comunio2018.content.NavItem;
import de.pelnevan.comunio2018.content.ScheduleList;
import de.pelnevan.comunio2018.content.SearchFilters;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Central session state container for the Comunio app.
 * Holds the current user account, player lists, cached data, and utility
 * methods for logout/reset and player merging.
 */
public class SessionManager
{
    /**
     * Filled by updateRegion from the default locale's language code; it stays empty until that
     * runs.
     */
    public static String languageCode = "";
    /**
     * Set by updateRegion. A value of 1 enables the playfield ads and the home and logout
     * interstitials, and 0 or 2 take the loaded-interstitial path on logout.
     */
    public static int region = 1;
    /**
     * isFullAccess and hasFallbackAccess set all three together when the current user's status is
     * nonzero; resetSession sets them back to false.
     */
    public static boolean premiumFlagOne = false, premiumFlagTwo = false, premiumFlagThree = false;
    public static int sportType = 0, goalkeeperCount = 0;
    public static long autoLoginId = -1;
    public static long lastSyncTime = 0;
    /**
     * Neither resetSession nor clearAllLists touches this list, so known accounts survive a
     * logout.
     */
    public static ArrayList<AccountInfo> userList = new ArrayList<AccountInfo>();
    /**
     * Null means logged out, and most helpers check for that. mergeOwnPlayers reads userId without
     * a check, so it needs a logged-in user.
     */
    public static AccountInfo currentUser;
    public static File storageDir;
    public static Vector<NewsEntry> newsEntries;
    /**
     * transferPlayers is the reference list that the merge helpers match against by player ID;
     * mergeOwnPlayers appends to myOffers and offersToMe, so they must be non-null before it files
     * a player.
     */
    public static ArrayList<Player> transferPlayers, myOffers, offersToMe;
    public static int defenderCount, strikerCount;
    public static ArrayList<ManagerItem> leaderboard, liveLeaderboard, predictionStandings;
    public static ArrayList<Player> playerPool;
    public static ArrayList<Player> managerPlayers, searchResults, watchlistPlayers, liveEvents;
    /**
     * Starts non-null and is replaced with a new empty ScheduleList by clearAllLists instead of
     * being nulled.
     */
    public static ScheduleList schedule = new ScheduleList();
    public static int midfieldCount;
    public static int lastAnnouncementId;
    /**
     * Holds the nav item ID last clicked in the drawer; -1, which clearAllLists also restores,
     * makes populateDrawer highlight the first item.
     */
    static int currentNavDrawerId = -1;
    /**
     * Set after a drawer navigation starts and read by openSplashScreen as the screen to return
     * to; clearAllLists does not reset it.
     */
    static int preferredNavDrawerId = -1;
    public static SearchFilters searchFilters;
    public static ArrayList<CommunityInfo> communities;
    public static ArrayList<TransferItemView> transferHistory;
    public static String lastToken;
    public static String defaultSeasonId = "2080";
    /**
     * Set by initCachePath; while it is null clearCacheDirectory does nothing.
     */
    public static String cachePath;

    /**
     * Deep-copies an ArrayList of Player objects by cloning each element.
     */
    public static ArrayList<Player> deepCopyPlayers(ArrayList<Player> source)
    {
        // The new list holds a clone of every element in source order, so adding to or removing
        // from the result leaves source unchanged; how deep each copy goes is up to Player.clone.
        try
        {
            ArrayList<Player> result = new ArrayList<Player>();
            for (Player item : source)
            {
                result.add((Player) item.clone());
            }
            return result;
        }
        catch (CloneNotSupportedException e)
        {
            // A CloneNotSupportedException is rethrown as an unchecked AssertionError, so callers
            // need no checked exception handling.
            throw new AssertionError();
        }
    }

    /**
     * Determines the content region from the device language. Without a
     * logged-in account: German(1), Spanish(2), all others(3); otherwise the
     * account's per-language setting is used.
     */
    public static void updateRegion()
    {
        // getLanguage gives the language part of the locale only, so "de_AT" and "de_DE" both
        // yield "de" and take the German branch.
        languageCode = Locale.getDefault().getLanguage();

        // With no account the region comes from the language alone, e.g. "es" gives 2 and "fr"
        // gives 3.
        if (currentUser == null)
        {
            if (languageCode.startsWith("de"))
            {
                region = 1;
            }
            else if (languageCode.startsWith("es"))
            {
                region = 2;
            }
            else
            {
                region = 3;
            }
            return;
        }

        // With an account, the region is copied from the account's per-language field, so it takes
        // whatever value that field holds, including 0.
        if (languageCode.startsWith("de"))
        {
            region = currentUser.adServiceDe;
        }
        else if (languageCode.startsWith("es"))
        {
            region = currentUser.adServiceEs;
        }
        else
        {
            region = currentUser.adService;
        }
    }

    // Index of the player with the given ID in the list, or -1
    public static int indexOfPlayerId(int playerId, ArrayList<Player> list)
    {
        // Linear scan that returns the first match, so with duplicate IDs later entries are never
        // found; each merge helper calls it once per element, giving a cost proportional to the
        // product of both list sizes.
        for (int i = 0, n = list.size(); i < n; i++)
        {
            if (playerId == list.get(i).playerId)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * For each entry of players, looks up the same ID in marketPlayers; a match copies five fields
     * and sets hasOffer, a miss clears hasOffer. If either list is null nothing changes.
     */
    public static void copyMarketFlags(ArrayList<Player> players, ArrayList<Player> marketPlayers)
    {
        if (players == null || marketPlayers == null)
        {
            return;
        }
        for (int i = 0; i < players.size(); i++)
        {
            Player player = players.get(i);
            int idx = indexOfPlayerId(player.playerId, marketPlayers);
            if (idx != -1)
            {
                Player market = marketPlayers.get(idx);
                // The fields are copied across different names, e.g. transferCount goes into
                // maxPoints and positionRank into pointsAway.
                player.lastPointsHome = market.lastPoints;
                player.lastPointsStateHome = market.pointsState;
                player.pointsHome = market.pointsTotal;
                player.maxPoints = market.transferCount;
                player.pointsAway = market.positionRank;
                player.hasOffer = true;
            }
            else
            {
                player.hasOffer = false;
            }
            players.set(i, player);
        }
    }

    /**
     * Sets onExchangeMarket on every entry, which is the flag the first branch of mergeNewPlayers
     * requires before adding a player.
     */
    public static void markOnExchangeMarket(ArrayList<Player> players)
    {
        if (players == null)
        {
            return;
        }
        for (int i = 0; i < players.size(); i++)
        {
            players.get(i).onExchangeMarket = true;
        }
    }

    /**
     * Walks source and updates the target entries with the same ID in place; source players absent
     * from target are dropped, so target never grows. Either list null means no change.
     */
    public static void mergeUpdates(ArrayList<Player> target, ArrayList<Player> source)
    {
        if (target == null || source == null)
        {
            return;
        }
        for (int i = 0; i < source.size(); i++)
        {
            Player src = source.get(i);
            int idx = indexOfPlayerId(src.playerId, target);
            if (idx != -1)
            {
                Player dst = target.get(idx);
                dst.inLineup = src.inLineup;
                dst.isSubstitute = src.isSubstitute;
                dst.lastPoints = src.lastPoints;
                // A target status other than ok is kept, so once a player leaves ok this merge
                // never changes the status again.
                if (dst.status == Player.PlayerStatus.ok)
                {
                    dst.status = src.status;
                }
                // An empty hotnews in source leaves the old text in place; source hotnews must be
                // non-null because length() is called on it.
                if (src.hotnews.length() > 0)
                {
                    dst.hotnews = src.hotnews;
                }
                // A source pointsState of none keeps the target's earlier state, so only real
                // states overwrite.
                if (src.pointsState != Player.PointsState.none)
                {
                    dst.pointsState = src.pointsState;
                }
                dst.nextSeasonCandidate = src.nextSeasonCandidate;
                dst.hasAcceptedOffer = src.hasAcceptedOffer;
                target.set(idx, dst);
            }
        }
    }

    /**
     * Runs copyPlayerState on myOffers and then on offersToMe; a null list is skipped by
     * copyPlayerState's own check.
     */
    public static void syncPlayerDetails()
    {
        // Both offer lists take their display fields from transferPlayers, so transferPlayers must
        // be loaded before this call or nothing is copied.
        copyPlayerState(myOffers);
        copyPlayerState(offersToMe);
    }

    /**
     * Returns true only when all three flags are set. A logged-in user with nonzero status sets
     * them as a side effect, and they stay set until resetSession, even if currentUser later
     * changes.
     */
    public static boolean isFullAccess()
    {
        if (currentUser != null)
        {
            if (currentUser.status != 0)
            {
                premiumFlagOne = true;
                premiumFlagTwo = true;
                premiumFlagThree = true;
            }
        }
        return premiumFlagOne && premiumFlagTwo && premiumFlagThree;
    }

    /**
     * Same side effect as isFullAccess, but any single flag is enough to return true.
     */
    public static boolean hasFallbackAccess()
    {
        if (currentUser != null && currentUser.status != 0)
        {
            premiumFlagOne = true;
            premiumFlagTwo = true;
            premiumFlagThree = true;
        }
        return premiumFlagOne || premiumFlagTwo || premiumFlagThree;
    }

    /**
     * Returns 0 when nobody is logged in.
     */
    public static int currentUserId()
    {
        if (currentUser != null)
        {
            return currentUser.userId;
        }
        return 0;
    }

    /** Copies display-related fields from transferPlayers into the matching entries of newPlayers. */
    private static void copyPlayerState(ArrayList<Player> newPlayers)
    {
        // If either list is null nothing is copied; entries of newPlayers with no match in
        // transferPlayers keep their own fields.
        if (transferPlayers == null || newPlayers == null)
        {
            return;
        }
        for (int i = 0; i < newPlayers.size(); i++)
        {
            Player player = newPlayers.get(i);
            int idx = indexOfPlayerId(player.playerId, transferPlayers);
            if (idx != -1)
            {
                Player existing = transferPlayers.get(idx);
                player.position = existing.position;
                player.points = existing.points;
                player.teamName = existing.teamName;
                player.value = existing.value;
                player.marketPrice = existing.marketPrice;
                player.ownerName = existing.ownerName;
                // A null exchange in transferPlayers never clears an exchange value that newPlayers
                // already holds.
                if (existing.exchange != null)
                {
                    player.exchange = existing.exchange;
                }
                newPlayers.set(i, player);
            }
        }
    }

    /**
     * Does nothing when transferPlayers or newPlayers is null; otherwise it needs currentUser, and
     * myOffers and offersToMe must be non-null for any player that gets filed.
     */
    public static void mergeOwnPlayers(ArrayList<Player> newPlayers)
    {
        if (transferPlayers == null || newPlayers == null)
        {
            return;
        }

        for (int i = 0; i < newPlayers.size(); i++)
        {
            Player src = newPlayers.get(i);
            int idx = indexOfPlayerId(src.playerId, transferPlayers);
            if (idx != -1)
            {
                Player existing = transferPlayers.get(idx);

                // A player already in transferPlayers is filed into an offer list only when
                // offerTeamId is positive; 0 or a negative ID leaves it out of both lists.
                if (src.offerTeamId > 0)
                {
                    // Offers whose team ID equals the current user's ID go to myOffers, all other
                    // positive IDs go to offersToMe.
                    ArrayList<Player> teamList = (src.offerTeamId == currentUser.userId) ?
                                                  myOffers : offersToMe;
                    teamList.add(src);
                }

                // Offer fields are copied into transferPlayers only for the current user's own offers.
                // A newer offer on the existing entry is kept, and offers from other teams never
                // overwrite it.
                if (src.isNewerOffer(existing) || src.offerTeamId != currentUser.userId)
                {
                    continue;
                }

                existing.offerDate = src.offerDate;
                existing.transferDate = src.transferDate;
                existing.offerAmount = src.offerAmount;
                existing.offerBy = src.offerBy;
                existing.offerTeamId = src.offerTeamId;
                existing.offerId = src.offerId;
                existing.transferState = src.transferState;
                existing.actionText = src.actionText;
                // A null exchange in the incoming player keeps the exchange already stored on the
                // transferPlayers entry.
                if (src.exchange != null)
                {
                    existing.exchange = src.exchange;
                }
                transferPlayers.set(idx, existing);
            }
            else
            {
                // A player not found in transferPlayers is marked hasQuotes and goes only into a team
                // list. mergeNewPlayers skips hasQuotes entries in its first branch, so such
                // players are not added back from transferPlayers as market players.
                src.hasQuotes = true;
                // Here there is no positive-ID check, so a player with offerTeamId 0 lands in
                // offersToMe unless the current user's ID is also 0.
                ArrayList<Player> teamList = (src.offerTeamId == currentUser.userId) ?
                                              myOffers : offersToMe;
                teamList.add(src);
            }
        }
    }

    /**
     * source is an owner ID compared with each player's ownerId. Every transferPlayers entry
     * already in target gets its offer fields refreshed there; entries not yet in target may be
     * added by the rules below.
     */
    public static void mergeNewPlayers(ArrayList<Player> target, int source, boolean checkOffers)
    {
        if (target == null || transferPlayers == null)
        {
            return;
        }

        for (int i = 0; i < transferPlayers.size(); i++)
        {
            Player src = transferPlayers.get(i);
            int idx = indexOfPlayerId(src.playerId, target);
            if (idx != -1)
            {
                Player dst = target.get(idx);
                // Only the eight offer and transfer fields are copied; the rest of the target
                // player, such as points or status, keeps its values.
                dst.offerDate = src.offerDate;
                dst.transferDate = src.transferDate;
                dst.transferState = src.transferState;
                dst.actionText = src.actionText;
                dst.offerId = src.offerId;
                dst.offerBy = src.offerBy;
                dst.offerTeamId = src.offerTeamId;
                dst.offerAmount = src.offerAmount;
                target.set(idx, dst);
                continue;
            }

            // Players not yet in target are added only when they belong to the given owner.
            // The first branch takes players already marked as on the market that have no quotes.
            // The second branch, when checkOffers is set, takes any unprocessed transfer and marks
            // it as on the market. Everything else is skipped.
            if (src.ownerId == source && src.onExchangeMarket && !src.hasQuotes)
            {
                // include this player
            }
            else if (checkOffers && src.ownerId == source &&
                     src.transferState != Player.TransferState.processed)
            {
                // src is the same object held in transferPlayers, so setting the flag here also
                // marks the transferPlayers entry.
                src.onExchangeMarket = true;
            }
            else
            {
                continue;
            }
            // The added object is shared with transferPlayers, so later edits through either list
            // show up in both.
            target.add(src);
        }
        // Sorts by Player's natural ordering even when nothing was added; list positions change,
        // so renumberPlayerIndexes must run afterwards if listIndex is used.
        Collections.sort(target);
    }

    /**
     * Deletes children depth-first and stops at the first child that fails, returning false and
     * leaving the remaining entries and the directory in place; a plain file is just deleted.
     */
    public static boolean deleteRecursive(File file)
    {
        if (file != null && file.isDirectory())
        {
            String[] children = file.list();
            for (String child : children)
            {
                if (!deleteRecursive(new File(file, child)))
                {
                    return false;
                }
            }
        }
        try
        {
            // File.delete reports failure by returning false rather than throwing; a null file
            // reaches the NullPointerException handler below.
            return file.delete();
        }
        catch (NullPointerException nex)
        {
            // a null file counts as not deleted
        }
        return false;
    }

    /** Returns the activity Intent for the given navigation drawer item ID. */
    public static Intent createNavIntent(Activity activity, int activityId)
    {
        // IDs outside the switch, such as Logout and Forums, yield null, and the drawer click
        // handler builds those intents itself.
        Intent intent = null;
        switch (activityId)
        {
            case R.string.About:
                intent = new Intent(activity, ActivityAbout.class);
                break;
            case R.string.Lineup:
                intent = new Intent(activity, ActivityLineup.class);
                break;
            case R.string.Market:
                intent = new Intent(activity, ActivityMarket.class);
                break;
            case R.string.Search:
                intent = new Intent(activity, ActivityWatchlist.class);
                break;
            case R.string.Admin:
                intent = new Intent(activity, ActivityAdmin.class);
                break;
            case R.string.News:
                intent = new Intent(activity, ActivityNews.class);
                break;
            case R.string.Settings:
                intent = new Intent(activity, ActivitySettings.class);
                break;
            case R.string.Leaderboard:
                intent = new Intent(activity, ActivityLeaderboard.class);
                break;
            case R.string.PredictionGame:
                intent = new Intent(activity, ActivityPredictionGame.class);
                break;
        }

        if (intent != null)
        {
            // The extra holds the string resource ID of the target screen.
            intent.putExtra("activity", activityId);
        }
        return intent;
    }

    /**
     * Returns the shared instance from playerPool, not a copy; null when the pool is missing or no
     * ID matches.
     */
    public static Player findPlayerById(int playerId)
    {
        if (playerPool == null)
        {
            return null;
        }
        for (int i = 0; i < playerPool.size(); i++)
        {
            if (playerPool.get(i).playerId == playerId)
            {
                return playerPool.get(i);
            }
        }
        return null;
    }

    /**
     * Besides the account and access flags, drops the cached lists via clearAllLists; userList,
     * languageCode, region, cachePath and preferredNavDrawerId are kept.
     */
    public static void resetSession()
    {
        currentUser = null;
        premiumFlagOne = false;
        premiumFlagTwo = false;
        premiumFlagThree = false;
        clearAllLists();
    }

    /** Sets the cache path (internal storage from API 23, external storage before) and creates it. */
    public static void initCachePath(Context context)
    {
        // On API 23 and later this gives "<filesDir>/cache" without a trailing slash; earlier
        // versions use "<external storage>/Android/data/<package>/cache/" with one.
        cachePath = Build.VERSION.SDK_INT >= 23 ? context.getFilesDir().getAbsolutePath() + "/cache"
                : Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"
                + context.getApplicationInfo().packageName + "/cache/";
        File dir = new File(cachePath);
        // mkdirs is only called when the directory is missing, so repeated calls keep existing
        // cache contents.
        if (!dir.exists())
        {
            dir.mkdirs();
        }
    }

    /**
     * Deletes the whole cache tree and then recreates an empty directory at the same path.
     */
    public static void clearCacheDirectory()
    {
        try
        {
            if (cachePath == null)
            {
                return;
            }
            boolean succ = false;
            File dir = new File(cachePath);
            if (dir.isDirectory())
            {
                succ = deleteRecursive(dir);
            }
            File cacheDir = new File(cachePath);
            // If the directory is gone, succ reflects whether it could be recreated; if it still
            // exists, for instance after a partial delete, succ keeps the deletion result.
            succ = !cacheDir.exists() ? (cacheDir.mkdirs() || cacheDir.isDirectory()) : succ;
            System.out.print(succ);
        }
        catch (Exception tw)
        {
            // if we cannot delete the cache for any reason we have to continue anyways
        }
    }

    /**
     * Without an action bar nothing happens. setLogo picks the custom bar with account name and
     * budget over the plain title bar, and setup independently turns on the up arrow.
     */
    public static void setupActionBar(android.support.v7.app.AppCompatActivity activity, boolean setLogo, boolean setup)
    {
        android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null)
        {
            return;
        }

        if (setLogo)
        {
            actionBar.setCustomView(R.layout.actionbar);
            TextView txtName = ((TextView) actionBar.getCustomView()
                                                    .findViewById(R.id.textName));

            // An account that has no username triggers a full resetSession, so the bar below
            // renders the logged-out state.
            if (currentUser != null && currentUser.username == null)
            {
                resetSession();
            }

            if (currentUser == null)
            {
                txtName.setText("Not logged in");
                ((TextView) actionBar.getCustomView().findViewById(R.id.textBudget))
                        .setText("");
                actionBar.getCustomView().findViewById(R.id.ReloadButton)
                         .setVisibility(View.GONE);
            }
            else
            {
                txtName.setText(currentUser.username);
                ((TextView) actionBar.getCustomView().findViewById(R.id.textBudget))
                        .setText(currentUser.formattedBalance());
                ((ImageView) actionBar.getCustomView().findViewById(R.id.imageLogo))
                        .setImageResource(ServerApi.serverHelper.getIconResource(currentUser.domain));

                // The reload button is shown only for ActivityBase screens whose interstitial is
                // enabled; every other case hides it.
                if (activity instanceof ActivityBase)
                {
                    ActivityBase baseActivity = (ActivityBase) activity;
                    if (baseActivity.isInterstitialEnabled())
                    {
                        View vBtn = actionBar.getCustomView().findViewById(R.id.ReloadButton);
                        vBtn.setVisibility(View.VISIBLE);
                        vBtn.setOnClickListener(ActivityBase.createReloadListener(baseActivity));
                    }
                    else
                    {
                        actionBar.getCustomView().findViewById(R.id.ReloadButton)
                                .setVisibility(View.GONE);
                    }
                }
                else
                {
                    actionBar.getCustomView().findViewById(R.id.ReloadButton)
                            .setVisibility(View.GONE);
                }
            }

            // show custom view and home
            actionBar.setDisplayOptions(18);
        }
        else
        {
            // show title and home
            actionBar.setDisplayOptions(10);
            actionBar.setIcon(R.drawable.icon);
        }

        if (setup)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public static void addPlayfieldAds(Activity activity, View parent)
    {
        // Playfield ads are added only for region 1; other regions leave the containers untouched.
        if (region != 1)
        {
            return;
        }

        ViewGroup adContainer = (ViewGroup) parent.findViewById(R.id.AdContainerPlayfieldLeft);
        // Checking for the ad view's ID keeps repeated calls from stacking ads: a second call
        // finds the view and skips the container. removeAllViews clears whatever the container
        // held before.
        if (adContainer != null && adContainer.findViewById(R.id.AdInstancePlayfieldLeft) == null)
        {
            GuJEMSAdView adView = new GuJEMSAdView(activity, null, null, null,
                    R.layout.adbargujplayfieldleft);
            adContainer.removeAllViews();
            adView.setId(R.id.AdInstancePlayfieldLeft);
            adContainer.addView(adView);
        }

        adContainer = (ViewGroup) parent.findViewById(R.id.AdContainerPlayfieldRight);
        if (adContainer != null && adContainer.findViewById(R.id.AdInstancePlayfieldRight) == null)
        {
            GuJEMSAdView adView = new GuJEMSAdView(activity, null, null, null,
                    R.layout.adbargujplayfieldright);
            adContainer.removeAllViews();
            adView.setId(R.id.AdInstancePlayfieldRight);
            adContainer.addView(adView);
        }
    }

    public static void populateDrawer(final ActivityBase activity)
    {
        // With no account the drawer is left as it is, including its click handling.
        if (currentUser == null)
        {
            return;
        }

        // Removing the isHome extra after showing the interstitial means the same intent does not
        // show it again when the drawer is rebuilt.
        if (region == 1 && activity.getIntent().getBooleanExtra("isHome", false))
        {
            activity.showInterstitial(ActivityAccount.class, R.id.interstitial_home);
            activity.getIntent().removeExtra("isHome");
        }

        TextView textSessionId = (TextView) activity.findViewById(R.id.TextPlayerName);
        textSessionId.setText(currentUser.fullName);

        TextView textEmail = (TextView) activity.findViewById(R.id.TextCommunityName);
        textEmail.setText(currentUser.communityName);

        TextView text = (TextView) activity.findViewById(R.id.TextPlayerID);
        if (text != null)
        {
            text.setText("ID: " + ServerApi.serverHelper.formatLeagueId(currentUser.domain, currentUser.userId));
        }

        View pushForward = (View) activity.findViewById(R.id.LinearLayoutPlusStore);
        pushForward.setOnClickListener(new BuyLicenseClickListener(activity));
        // isFullAccess may also set the access flags here for a user with nonzero status, which
        // hides the store entry.
        if (isFullAccess())
        {
            pushForward.setVisibility(View.GONE);
        }

        ListView drawerList = (ListView) activity.findViewById(R.id.left_drawer_list);
        // Item order is News, Leaderboard, PredictionGame, Lineup, Market, Search when status is
        // nonzero, Settings, About, Admin for leaders, Forums, Logout; the optional items shift
        // later positions, e.g. Settings is at index 6 with Search and 5 without.
        List<NavItem> navItems = new ArrayList<NavItem>();
        navItems.add(new NavItem(activity.getResources()
                .getString(R.string.News), R.string.News, R.drawable.buttonnews));
        navItems.add(new NavItem(activity.getResources()
                .getString(R.string.Leaderboard), R.string.Leaderboard, R.drawable.buttonscore));
        navItems.add(new NavItem(activity.getResources()
                .getString(R.string.PredictionGame), R.string.PredictionGame, R.drawable.buttonpredictiongame));
        navItems.add(new NavItem(activity.getResources()
                .getString(R.string.Lineup), R.string.Lineup, R.drawable.buttonlineup));
        navItems.add(new NavItem(activity.getResources()
                .getString(R.string.Market), R.string.Market, R.drawable.buttonmarket));
        if (currentUser.status != 0)
        {
            navItems.add(new NavItem(activity.getResources()
                    .getString(R.string.Search), R.string.Search, R.drawable.buttonwatchlist));
        }
        navItems.add(new NavItem(activity.getResources()
                .getString(R.string.Settings), R.string.Settings, R.drawable.buttonsettings));
        navItems.add(new NavItem(activity.getResources()
                .getString(R.string.About), R.string.About, R.drawable.buttonabout));

        if (currentUser.isLeader)
        {
            navItems.add(new NavItem(activity.getResources()
                    .getString(R.string.Admin), R.string.Admin, R.drawable.buttonadmin));
        }
        navItems.add(new NavItem(activity.getResources()
                .getString(R.string.Forums), R.string.Forums, R.drawable.buttonadmin));
        navItems.add(new NavItem(activity.getResources()
                .getString(R.string.Logout), R.string.Logout, R.drawable.buttonlogout));

        // A reset selection highlights the first item, News; otherwise the item whose ID equals
        // currentNavDrawerId is highlighted.
        if (currentNavDrawerId == -1)
        {
            navItems.get(0).setSelected(true);
        }
        else
        {
            for (NavItem navItem : navItems)
            {
                navItem.setSelected(currentNavDrawerId == navItem.id);
            }
        }

        NavDrawerAdapter adapter = new NavDrawerAdapter(activity, navItems);
        drawerList.setAdapter(adapter);
        drawerList.setOnItemClickListener(new ListView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3)
            {
                // The clicked item's ID is stored before any check, so it is recorded even when
                // the activity is not ready and nothing else happens.
                int selectedId = (int) arg0.getAdapter().getItemId(arg2);
                currentNavDrawerId = selectedId;
                FileLogger.log("NavDrawer", "Setting currentNavDrawerId to " + selectedId);
                // Compares the intent's activity extra with the clicked list position; when they
                // are equal the drawer just closes and no new screen starts.
                if (activity.getIntent().getIntExtra("activity", -1) == arg2)
                {
                    DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
                    if (drawer != null)
                    {
                        drawer.closeDrawers();
                    }
                    return;
                }

                if (activity.isReady())
                {
                    boolean showInterstitial = false;
                    boolean finishOnClose = false;

                    Intent intent = createNavIntent(activity, selectedId);
                    // Logout replaces any intent from createNavIntent with the splash screen in
                    // account view and finishes the current activity. Region 1 shows the logout
                    // interstitial through the activity, regions 0 and 2 use the splash screen's
                    // ad when it is loaded.
                    if (selectedId == R.string.Logout)
                    {
                        ServerApi.logout(activity, true);
                        if (region == 1)
                        {
                            activity.showInterstitial(ActivityAccount.class, R.id.interstitial_cat);
                        }
                        else if (region == 0 || region == 2)
                        {
                            // Only an already loaded ad is shown; otherwise navigation happens at
                            // once.
                            if (SplashScreen.interstitialAd != null && SplashScreen.interstitialAd.isLoaded())
                            {
                                showInterstitial = true;
                            }
                        }
                        finishOnClose = true;
                        intent = new Intent(activity, SplashScreen.class);
                        intent.putExtra("forceAccountView", true);
                    }
                    else if (selectedId == R.string.Forums)
                    {
                        // Without an account, Forums logs out and returns to the splash screen
                        // instead of opening the browser.
                        if (currentUser == null)
                        {
                            openSplashScreen(activity);
                            return;
                        }
                        intent = new Intent(Intent.ACTION_VIEW);
                        // Opens the forum path on the account's display domain over plain http in
                        // an external viewer.
                        intent.setData(Uri.parse("http://" +
                                                 currentUser.displayDomain() +
                                                 "/external/phpBB2"));
                    }
                    else if (intent == null)
                    {
                        // Any ID that createNavIntent does not handle falls back to the news
                        // screen.
                        intent = new Intent(activity, ActivityNews.class);
                    }

                    DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
                    if (drawer != null)
                    {
                        drawer.closeDrawers();
                    }

                    // When the ad is shown, starting the next screen is deferred to onAdClosed;
                    // the intent and finish flag are copied into final locals because the
                    // anonymous listener can only capture final values. This path does not add the
                    // position extra.
                    if (showInterstitial)
                    {
                        final Intent closeIntent = intent;
                        final boolean closeFinish = finishOnClose;
                        SplashScreen.interstitialAd.setAdListener(new AdListener()
                        {
                            public Intent startIntent = closeIntent;
                            public boolean finishAfterClose = closeFinish;

                            @Override
                            public void onAdClosed()
                            {
                                activity.startActivity(startIntent);
                                if (finishAfterClose)
                                {
                                    activity.finish();
                                }
                            }
                        });
                        SplashScreen.interstitialAd.show();
                    }
                    else
                    {
                        // Overwrites the activity extra set by createNavIntent with the clicked
                        // list position.
                        intent.putExtra("activity", (int) arg2);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                    // Recorded for every navigation that reaches this point, so openSplashScreen
                    // can return to this screen later.
                    preferredNavDrawerId = selectedId;
                }
            }
        });
    }

    /**
     * Logs out with false and opens the splash screen without forcing the account view, asking it
     * to come back to the last drawer screen or to News if none was chosen.
     */
    public static void openSplashScreen(final Activity activity)
    {
        ServerApi.logout(activity, false);
        Intent intent = new Intent(activity, SplashScreen.class);
        intent.putExtra("forceAccountView", false);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        if (drawer != null)
        {
            drawer.closeDrawers();
        }
        intent.putExtra("activity", (preferredNavDrawerId != -1) ?
                        preferredNavDrawerId : R.string.News);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Same sequence as openSplashScreen, but forces the account view and always targets News.
     */
    public static void openSplashForAccount(final Activity activity)
    {
        ServerApi.logout(activity, false);
        Intent intent = new Intent(activity, SplashScreen.class);
        intent.putExtra("forceAccountView", true);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        if (drawer != null)
        {
            drawer.closeDrawers();
        }
        intent.putExtra("activity", R.string.News);
        activity.startActivity(intent);
        activity.finish();
    }

    public static void clearAllLists()
    {
        newsEntries = null;
        transferPlayers = null;
        myOffers = null;
        offersToMe = null;

        leaderboard = null;
        liveLeaderboard = null;
        predictionStandings = null;

        playerPool = null;
        managerPlayers = null;
        watchlistPlayers = null;

        // schedule is replaced rather than set to null, so callers can use it without a null
        // check. userList, currentUser and liveEvents are not touched here.
        schedule = new ScheduleList();
        transferHistory = null;

        // Resetting the selection makes the next populateDrawer call highlight the first item.
        currentNavDrawerId = -1;
        searchResults = null;
        searchFilters = null;
        communities = null;
    }

    public static void renumberPlayerIndexes()
    {
        if (transferPlayers != null)
        {
            for (int i = 0; i < transferPlayers.size(); i++)
            {
                // listIndex becomes the current list position, so this must run again after any
                // sort or insert.
                transferPlayers.get(i).listIndex = i;
            }
        }
        if (myOffers != null)
        {
            for (int i = 0; i < myOffers.size(); i++)
            {
                myOffers.get(i).listIndex = i;
            }
        }
        if (offersToMe != null)
        {
            for (int i = 0; i < offersToMe.size(); i++)
            {
                offersToMe.get(i).listIndex = i;
            }
        }
    }

    /**
     * Returns null when communities is null and an empty array when it is empty; each name comes
     * from the entry's toString.
     */
    public static String[] getCommunityNames()
    {
        String[] items = null;
        if (communities != null)
        {
            items = new String[communities.size()];
            for (int i = 0; i < communities.size(); i++)
            {
                items[i] = communities.get(i).toString();
            }
        }
        return items;
    }

    public static boolean isGermanSite()
    {
        // Exact host comparison: compareTo returning 0 means the strings are equal, so a missing
        // user, a null domain or any other host gives false.
        return currentUser != null && currentUser.domain != null &&
               currentUser.domain.compareTo("www.comunio.de") == 0;
    }

    public static boolean isSpanishSite()
    {
        // Same exact-match test as isGermanSite, against the other site's host.
        return currentUser != null && currentUser.domain != null &&
               currentUser.domain.compareTo("www.comunio.es") == 0;
    }

}
