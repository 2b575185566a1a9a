/*
 * Shows a two-tab screen: a player search form with filters and results, and the user's watchlist.
 * The base class calls loadDataInBackground to fetch the watchlist and then onDataLoaded to fill
 * both tabs. Form state lives in the shared SessionManager.searchFilters: onClick copies every
 * field into it, and SearchTask turns spinner positions into server values, runs the search and
 * rebuilds the form. The form then lists SessionManager.searchResults. Background tasks fill the
 * team and owner spinners, and the downloaded teams are kept in the activity so that a later
 * search can turn a team spinner position back into a team id.
 */
package de.pelnevan.comunio2018;

import de.daltalix.core.AnalyticsEvent;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.pelnevan.comunio2018.activity.BaseAsyncTask;
import de.pelnevan.comunio2018.activity.HttpFetcher;
import de.pelnevan.comunio2018.activity.TabActivityBase;
import de.pelnevan.comunio2018.content.SearchFilters;
import de.pelnevan.comunio2018.content.ThousandsTextWatcher;

/**
 * The activity is the click and item-selected listener for every button and spinner in the search
 * form. The fragments hand it over as the listener, so all form input ends up in onClick here.
 */
public class ActivityWatchlist extends TabActivityBase implements
    View.OnClickListener, AdapterView.OnItemSelectedListener{

    /**
     * Both fragment references are set in prepareTabs. onDataLoaded and SearchTask use them to
     * rebuild the tabs, and they stay null until the tabs exist.
     */
    private SearchFragment searchFragment = null;
    private WatchlistFragment watchlistFragment = null;

    /**
     * One entry from the team download. The name is shown in the team spinner and the id is what
     * SearchTask sends to the server.
     */
    class Team {
        int id;
        String name;
        String url;
    }

    /**
     * Written only on the UI thread by TeamSpinnerTask.dismissDialog and read by the SearchTask
     * constructor. Team spinner position p (p >= 1) stands for teams.get(p-1), because position 0
     * is the "any" entry.
     */
    private final ArrayList<Team> teams = new ArrayList<>();

    /**
     * Nothing happens on a tab switch; each fragment rebuilds its content in onResume and in
     * onDataLoaded.
     */
    @Override
    protected void onTabSelected(int position) {
    }

    /**
     * The search fragment tags its container with firstTabContentId and the watchlist fragment
     * with secondTabContentId, in the same order as the tabs added here. Returning true accepts
     * the tabs.
     */
    @Override
    public boolean prepareTabs() {
        searchFragment = new SearchFragment();
        addTab(R.string.SearchPlayer, searchFragment);

        watchlistFragment = new WatchlistFragment();
        addTab(R.string.Watchlist, watchlistFragment);

        return true;
    }

    /**
     * A static nested fragment holds no hidden reference to the activity, so it reaches the
     * activity through getActivity and casts it.
     */
    public static class SearchFragment extends Fragment {

        public SearchFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Every tab inflates the same defaultview layout, so the inner wrapper gets a
            // tab-specific id; otherwise the activity's findViewById could not tell the two
            // containers apart.
            View view = inflater.inflate(R.layout.defaultview, container, false);
            // reassign id so the activity can find this container later
            LinearLayout inner = view.findViewById(R.id.ScrollContentWrapper);
            inner.setId(firstTabContentId);
            return view;
        }

        /**
         * The form is rebuilt on every resume, so it always shows the current SessionManager
         * filters and results.
         */
        @Override
        public void onResume() {
            super.onResume();

            populateSearchForm();
        }

        /**
         * The spinner starts at the stored filter index. The activity's onItemSelected does
         * nothing, so the choice is only read later, in onClick.
         */
        private void setupSpinner(ActivityWatchlist parent, Spinner spinner, ArrayList<CharSequence> list, int selection) {
            ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<>(parent, R.layout.admin_spinner_item, list);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(spinnerAdapter);
            spinner.setOnItemSelectedListener(parent);
            spinner.setSelection(selection);
        }

        /**
         * Returns false when the fragment is detached or no container can be found, and true once
         * the form and the result rows are built. It clears and rebuilds everything on each call,
         * so it can be called repeatedly.
         */
        public boolean populateSearchForm() {
            final ActivityWatchlist parent = (ActivityWatchlist) getActivity();
            if (parent == null)
                return false;

            // The container is looked up by its reassigned id first. If that fails, the fragment's
            // own wrapper is used and tagged with the id again for later lookups.
            LinearLayout searchContainer = parent.findViewById(firstTabContentId);
            if (searchContainer == null) {
                searchContainer = getView().findViewById(R.id.ScrollContentWrapper);
                if (searchContainer == null)
                    return false;
                searchContainer.setId(firstTabContentId);
            }

            // Clearing first keeps repeated calls from stacking copies of the form and the result
            // rows.
            searchContainer.removeAllViews();
            // Inflating into a root that is attached returns that root, so viewMarketSearch is
            // this FrameLayout holding the searchplayer layout, and findViewById below searches
            // inside it.
            FrameLayout group = new FrameLayout(parent);
            View viewMarketSearch = parent.getLayoutInflater().inflate(R.layout.searchplayer, group);
            searchContainer.addView(viewMarketSearch);

            viewMarketSearch.findViewById(R.id.buttonSearch).setOnClickListener(parent);

            EditText editSearchTerm = viewMarketSearch.findViewById(R.id.editSearchTerm);

            // The filters are created on first use, so a first visit shows the defaults.
            if (SessionManager.searchFilters == null) {
                SessionManager.searchFilters = new SearchFilters();
            }
            editSearchTerm.setText(SessionManager.searchFilters.query);

            final EditText filterPointsMinEdit = viewMarketSearch.findViewById(R.id.filterPointsMinEdit);
            filterPointsMinEdit.addTextChangedListener(new ThousandsTextWatcher());
            // Only positive values are written, so 0 leaves the field empty. onClick turns an
            // empty field back into 0, because the parse fails and the preset 0 stays.
            if (SessionManager.searchFilters.pointsMin > 0) {
                filterPointsMinEdit.setText(SessionManager.searchFilters.pointsMin+"");
            }

            final EditText filterPointsMaxEdit = viewMarketSearch.findViewById(R.id.filterPointsMaxEdit);
            filterPointsMaxEdit.addTextChangedListener(new ThousandsTextWatcher());
            if (SessionManager.searchFilters.pointsMax > 0) {
                filterPointsMaxEdit.setText(SessionManager.searchFilters.pointsMax+"");
            }

            final EditText filterValueMinEdit = viewMarketSearch.findViewById(R.id.filterValueMinEdit);
            filterValueMinEdit.addTextChangedListener(new ThousandsTextWatcher());
            if (SessionManager.searchFilters.valueMin > 0) {
                filterValueMinEdit.setText(SessionManager.searchFilters.valueMin+"");
            }

            final EditText filterValueMaxEdit = viewMarketSearch.findViewById(R.id.filterValueMaxEdit);
            filterValueMaxEdit.addTextChangedListener(new ThousandsTextWatcher());
            if (SessionManager.searchFilters.valueMax > 0) {
                filterValueMaxEdit.setText(SessionManager.searchFilters.valueMax+"");
            }

            // Each of these buttons goes to the activity's onClick, which first saves the form and
            // then acts on the view id.
            for (Integer btn_id : Arrays.asList(
                R.id.buttonSearchFilters,
                R.id.filterPointsReset,
                R.id.filterPosReset,
                R.id.filterTeamReset,
                R.id.filterOwnerReset,
                R.id.filterValueReset,
                R.id.filterSortReset,
                R.id.filterStatusReset,
                R.id.filterSortKeyReset
                                  )) {
                viewMarketSearch.findViewById(btn_id).setOnClickListener(parent);
            }

            // The filter panel starts hidden on every rebuild; buttonSearchFilters toggles it.
            viewMarketSearch.findViewById(R.id.FilterLayout).setVisibility(View.GONE);


            // The order here must match the SearchTask switch: index 0 is any (sent as ""), and 1
            // to 4 map to keeper, defender, midfielder and striker.
            ArrayList<CharSequence> list = new ArrayList<>();
            list.add(getString(R.string.any));
            list.add(getContext().getString(R.string.Goalie));
            list.add(getContext().getString(R.string.Defender));
            list.add(getContext().getString(R.string.Midfielder));
            list.add(getContext().getString(R.string.Striker));

            setupSpinner(parent, viewMarketSearch.findViewById(R.id.filterPositionEdit), list, SessionManager.searchFilters.position);

            // Index 0 becomes "ASC" in SearchTask and any other index becomes "DESC".
            list = new ArrayList<>();
            list.add(getString(R.string.SortDirASC));
            list.add(getString(R.string.SortDirDESC));

            setupSpinner(parent, viewMarketSearch.findViewById(R.id.filterSortEdit), list, SessionManager.searchFilters.sortOrder);

            // Indexes 0 to 3 become the sort keys name, type, quote and points in SearchTask, so
            // this order must stay aligned with that switch.
            list = new ArrayList<>();
            list.add(getString(R.string.Name));
            list.add(getString(R.string.Position));
            list.add(getString(R.string.MarketValue));
            list.add(getString(R.string.Points));

            setupSpinner(parent, viewMarketSearch.findViewById(R.id.filterSortKeyEdit), list, SessionManager.searchFilters.sortKey);

            // These eleven entries, indexes 0 to 10, line up case by case with the status switch
            // in SearchTask, where index 0 sends an empty status.
            list = new ArrayList<>();
            list.add(getString(R.string.any));
            list.add(getContext().getString(R.string.Ok));
            list.add(getContext().getString(R.string.StatusInjured));
            list.add(getContext().getString(R.string.StatusRehabilitation));
            list.add(getContext().getString(R.string.StatusWeakened));
            list.add(getContext().getString(R.string.StatusYellowBanned));
            list.add(getContext().getString(R.string.StatusYellowRedBanned));
            list.add(getContext().getString(R.string.StatusRedBanned));
            list.add(getContext().getString(R.string.StatusSuspended));
            list.add(getContext().getString(R.string.StatusRetired));
            list.add(getContext().getString(R.string.StatusAway));

            setupSpinner(parent, viewMarketSearch.findViewById(R.id.filterStatusEdit), list, SessionManager.searchFilters.status);

            // populate teams and owner spinner
            TeamSpinnerTask tlTask = new TeamSpinnerTask(parent, viewMarketSearch.findViewById(R.id.filterTeamEdit), SessionManager.searchFilters.teamId);
            // The team and owner spinners are filled asynchronously. Each task applies the stored
            // selection only after its list arrives, and only if that index exists.
            tlTask.execute();

            OwnerSpinnerTask olTask = new OwnerSpinnerTask(parent, viewMarketSearch.findViewById(R.id.filterOwnerEdit), SessionManager.searchFilters.ownerId);
            olTask.execute();

            // Rows are built from a deep copy of the results, and each row's listIndex is set to
            // its position i. The click handler sends that position as "arrayid".
            if (SessionManager.searchResults != null) {
                ArrayList<Player> players = SessionManager.deepCopyPlayers(SessionManager.searchResults);

                for (int i = 0; i < players.size(); i++) {
                    players.get(i).listIndex = i;
                }

                int size = SessionManager.searchResults.size();
                FileLogger.log("Watchlist", "the size " + size);
                for (int i = 0; i < size; i++) {
                    final Player curPlayer = players.get(i);
                    View v = curPlayer.inflateMarketItem(parent);
                    // A row with no view is skipped, but i still advances, so the stripe colour
                    // and the index stay tied to the list position.
                    if (v == null) continue;
                    View viewContainer = v.findViewById(R.id.ColorSwitch);

                    // Rows with a pending transfer are drawn yellow. The others alternate by
                    // position: i = 0 is light, i = 1 is dark, i = 2 is light again.
                    if (curPlayer.transferState == Player.TransferState.pending)
                        viewContainer.setBackgroundResource(R.drawable.tableyellow);
                    else
                        viewContainer.setBackgroundResource(i % 2 == 0 ? R.drawable.tablelight : R.drawable.tabledark);

                    // A local class, so onClick can use the effectively final parent. Each row
                    // gets its own instance holding that row's index.
                    class OfferClickListener implements View.OnClickListener {
                        private int arrayId;
                        public OfferClickListener(int id) { super(); arrayId = id; }
                        public void onClick(View view) {
                            Intent newIntent = new Intent(parent, ActivityManageOffer.class);
                            // arrayId belongs to our SessionManager datastore (list of market players here)
                            newIntent.putExtra("arrayid", arrayId);
                            // The search tab sets both "fromSearch" and "fromWatchlist", while the
                            // watchlist tab sets only "fromWatchlist"; the "fromSearch" extra is
                            // what tells the two sources apart.
                            newIntent.putExtra("fromSearch", true);
                            newIntent.putExtra("fromWatchlist", true);
                            startActivity(newIntent);
                        }
                    }
                    viewContainer.setOnClickListener(new OfferClickListener(curPlayer.listIndex));

                    searchContainer.addView(v);
                }
            }

            return true;
        }
    }

    /**
     * Lists the watchlist players from SessionManager in the second tab, row by row, in the same
     * style as the search results.
     */
    public static class WatchlistFragment extends Fragment {

        public WatchlistFragment() {
            super();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.defaultview, container, false);

            // reassign id so the activity can find this container later
            LinearLayout inner = view.findViewById(R.id.ScrollContentWrapper);
            // secondTabContentId lets populateList find this tab's container through the activity.
            inner.setId(secondTabContentId);
            return view;
        }

        @Override
        public void onResume() {
            super.onResume();

            populateList();
        }

        /**
         * Unlike the search tab, this renders SessionManager.watchlistPlayers directly, so
         * listIndex is written into the shared player objects. It returns false only when the
         * fragment is detached or has no container.
         */
        public boolean populateList() {

            final ActivityWatchlist parent = (ActivityWatchlist) getActivity();
            if (parent == null)
                return false;

            LinearLayout searchContainer = parent.findViewById(secondTabContentId);
            if (searchContainer == null) {
                searchContainer = getView().findViewById(R.id.ScrollContentWrapper);
                if (searchContainer == null)
                    return false;
                searchContainer.setId(secondTabContentId);
            }

            // The container is cleared before the null check, so a missing watchlist leaves an
            // empty tab instead of old rows.
            searchContainer.removeAllViews();

            if (SessionManager.watchlistPlayers == null)
                return true;
            ArrayList<Player> players = SessionManager.watchlistPlayers;
            if (players == null)
                return true;

            // The index written here is what the click handler sends as "arrayid", so it always
            // matches the player's position in watchlistPlayers.
            for (int i = 0; i < players.size(); i++) {
                players.get(i).listIndex = i;
            }

            int size = players.size();
            FileLogger.log("Watchlist", "the size " + size);
            for (int i = 0; i < size; i++) {
                final Player curPlayer = players.get(i);
                View v = curPlayer.inflateMarketItem(parent);
                if (v == null) continue;
                View viewContainer = v.findViewById(R.id.ColorSwitch);

                // The same colouring as the search rows: pending transfers are yellow, and the
                // rest alternate light and dark by position.
                if (curPlayer.transferState == Player.TransferState.pending)
                    viewContainer.setBackgroundResource(R.drawable.tableyellow);
                else
                    viewContainer.setBackgroundResource(i % 2 == 0 ? R.drawable.tablelight : R.drawable.tabledark);

                class OfferClickListener implements View.OnClickListener {
                    private int arrayId;
                    public OfferClickListener(int id) { super(); arrayId = id; }
                    public void onClick(View view) {
                        Intent newIntent = new Intent(parent, ActivityManageOffer.class);
                        // arrayId belongs to our SessionManager datastore (list of watchlist players here)
                        newIntent.putExtra("arrayid", arrayId);
                        // Only "fromWatchlist" is set, so the offer screen is opened on the
                        // watchlist entry at arrayId.
                        newIntent.putExtra("fromWatchlist", true);
                        startActivity(newIntent);
                    }
                }
                viewContainer.setOnClickListener(new OfferClickListener(curPlayer.listIndex));

                searchContainer.addView(v);
            }
            return true;
        }
    }

    /**
     * doInBackground downloads the teams into loaded, and onPostExecute then runs dismissDialog on
     * the UI thread to fill the spinner. The spinner is held weakly, so a destroyed view can be
     * collected before the download ends.
     */
    private static class TeamSpinnerTask extends BaseAsyncTask<Void, Void, Void> {
        WeakReference<Spinner> spinnerRef;
        /**
         * The team spinner position saved in the filters. It is applied once the new list is in
         * the spinner.
         */
        final int selection;
        // filled in the background and handed to the screen's list on the UI thread
        ArrayList<Team> loaded = null;

        public TeamSpinnerTask(ActivityWatchlist parent, Spinner spinner, int oldSelection) {
            super(parent);
            spinnerRef = new WeakReference<>(spinner);
            selection = oldSelection;
        }

        /**
         * Left empty, so nothing is done before the background step starts.
         */
        @Override
        protected void onPreExecute() {
        }

        /**
         * Runs off the UI thread and downloads only when a user is logged in. loaded stays null
         * when there is no user, no response or an unparseable array. Entries with a "status" key
         * are skipped: for [{id,name,url}, {status}] loaded holds one team.
         */
        protected Void loadTeams(Void... p) {
            ActivityWatchlist parent = (ActivityWatchlist) getActivity();
            if (parent == null)
                return null;

            if (SessionManager.currentUser != null) {
                ServerRegistry registry = new ServerRegistry();
                String prefix = registry.getUrlPrefix(SessionManager.currentUser.domain);
                HttpFetcher http = new HttpFetcher("http://dataserver.example/xgetteams.php?domain=" + prefix, "UTF8");
                http.execute();

                String json = http.getResponse();
                if (json == null)
                    return null;
                try {
                    JSONArray jArray = new JSONArray(json);

                    loaded = new ArrayList<>();
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject jTeam = jArray.getJSONObject(i);
                        if (jTeam.has("status"))
                            continue;
                        // Team is an inner class of the activity, so each instance is created
                        // through the parent.
                        Team team = parent.new Team();
                        team.id = jTeam.getInt("id");
                        team.name = jTeam.getString("name");
                        team.url = jTeam.getString("url");
                        loaded.add(team);
                    }
                } catch (JSONException e) {
                    // When a later entry fails to parse, loaded keeps the teams read before it.
                    e.printStackTrace();
                }

            }

            return null;
        }

        /**
         * Called from onPostExecute on the UI thread. The shared team list is replaced only when
         * the download produced a list, so a failed load keeps the earlier teams. Position 0 is
         * "any", and position p shows teams.get(p-1).
         */
        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        protected void dismissDialog(Void p)
        {
            ActivityWatchlist parent = (ActivityWatchlist) getActivity();
            Spinner spinner = spinnerRef.get();
            if (parent == null || spinner == null)
                return;
            if (loaded != null) {
                parent.teams.clear();
                parent.teams.addAll(loaded);
            }

            ArrayList<CharSequence> list = new ArrayList<>();
            list.add(parent.getString(R.string.any));
            for (int i = 0; i < parent.teams.size(); i++) {
                list.add(parent.teams.get(i).name);
            }
            ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<>(parent, R.layout.admin_spinner_item, list);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(spinnerAdapter);
            spinner.setOnItemSelectedListener(parent);
            // The saved position may come from a longer, older list. For example, selection 5 with
            // three teams gives a count of 4, so the spinner keeps its default position 0.
            if (selection < spinner.getCount())
                spinner.setSelection(selection);
        }

        /**
         * This is the background step. It only delegates, so the loading logic stays in loadTeams.
         */
        @Override
        protected Void doInBackground(Void... p) {
            return loadTeams(p);
        }

        /**
         * Runs on the UI thread after loadTeams has finished, so it can touch the spinner and the
         * shared team list.
         */
        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        protected void onPostExecute(Void p) {
            dismissDialog(p);
        }

    }

    /**
     * Fills the owner spinner from SessionManager.leaderboard, loading it in the background only
     * when it is missing, and then builds the spinner on the UI thread the same way the team task
     * does.
     */
    private static class OwnerSpinnerTask extends BaseAsyncTask<Void, Void, Void> {
        WeakReference<Spinner> spinnerRef;
        final int selection;

        public OwnerSpinnerTask(ActivityWatchlist parent, Spinner spinner, int oldSelection) {
            super(parent);
            spinnerRef = new WeakReference<>(spinner);
            selection = oldSelection;
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * An existing leaderboard is reused, so the server is only asked the first time.
         */
        protected Void loadOwners(Void... p) {
            // load the owners only if they are not present yet
            if (SessionManager.leaderboard == null) {
                ServerApi.loadLeaderboards();
            }
            return null;
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        protected void dismissDialog(Void p)
        {
            ActivityWatchlist parent = (ActivityWatchlist) getActivity();
            Spinner spinner = spinnerRef.get();
            if (parent == null || spinner == null)
                return;

            // The layout is any, then Computer, then one entry per leaderboard row. SearchTask
            // relies on it: positions 0 and 1 are sent as they are, and position p >= 2 stands for
            // leaderboard.get(p-2).
            ArrayList<CharSequence> list = new ArrayList<>();
            // first item: any owner
            list.add(parent.getString(R.string.any));
            // second item: (magic value) 1 = system-owned players
            list.add(parent.getString(R.string.Computer));
            // Without a leaderboard the spinner holds only the two fixed entries.
            if (SessionManager.leaderboard != null) {
                for (int i = 0; i < SessionManager.leaderboard.size(); i++) {
                    list.add(SessionManager.leaderboard.get(i).name);
                }
            }
            ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<>(parent, R.layout.admin_spinner_item, list);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(spinnerAdapter);
            spinner.setOnItemSelectedListener(parent);
            // A saved owner position beyond the current list is not applied, so the spinner stays
            // at its default first entry.
            if (selection < spinner.getCount())
                spinner.setSelection(selection);
        }

        @Override
        protected Void doInBackground(Void... p) {
            return loadOwners(p);
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        protected void onPostExecute(Void p) {
            dismissDialog(p);
        }

    }

    /**
     * The constructor runs on the UI thread and captures the filters as server values, so later
     * form edits do not change a running search. The background step sends the query, and
     * dismissDialog then rebuilds the search tab.
     */
    private static class SearchTask extends BaseAsyncTask<Void, Void, Void> {
        private final String query;
        private int teamId;
        private final int valueMin;
        private final int valueMax;
        private final int pointsMin;
        private final int pointsMax;
        private String position;
        private final String sortOrder;
        private String sortKey;
        private String status;
        private int ownerId;

        SearchTask(ActivityWatchlist parent, SearchFilters filters) {
            super(parent);
            query = filters.query;
            pointsMin = filters.pointsMin;
            pointsMax = filters.pointsMax;
            valueMin = filters.valueMin;
            valueMax = filters.valueMax;
            // Spinner position to position name; an index outside 0 to 4 leaves position null.
            switch (filters.position) {
                case 0: position = ""; break;
                case 1: position = "keeper"; break;
                case 2: position = "defender"; break;
                case 3: position = "midfielder"; break;
                case 4: position = "striker"; break;
            }
            teamId = 0;
            // Team position 0 means any and sends 0. Position p sends teams.get(p-1).id, so
            // position 3 sends the id of teams.get(2). A position beyond the loaded teams also
            // sends 0.
            if (filters.teamId != 0 && filters.teamId-1 >= 0 && filters.teamId-1 < parent.teams.size()) {
                teamId = parent.teams.get(filters.teamId-1).id;
            }
            ownerId = 0;
            // Owner positions 0 and 1 are passed on unchanged. Position p >= 2 is turned into
            // leaderboard.get(p-2).userId, so position 4 uses leaderboard.get(2). With no
            // leaderboard or an index past its end, 0 is sent.
            if (filters.ownerId != 0 && filters.ownerId != 1) {
                if (filters.ownerId-2 >= 0 && SessionManager.leaderboard != null && filters.ownerId-2 < SessionManager.leaderboard.size()) {
                    ownerId = SessionManager.leaderboard.get(filters.ownerId-2).userId;
                }
            } else
                ownerId = filters.ownerId;
            // Status positions 0 to 10 follow the order of the status spinner list; 0 sends an
            // empty status, and any other index leaves status null.
            switch (filters.status) {
                case 0: status = ""; break;
                case 1: status = "ACTIVE"; break;
                case 2: status = "INJURED"; break;
                case 3: status = "REHABILITATION"; break;
                case 4: status = "WEAKENED"; break;
                case 5: status = "YELLOW_BANNED"; break;
                case 6: status = "YELLOW_RED_BANNED"; break;
                case 7: status = "RED_BANNED"; break;
                case 8: status = "SUSPENDED"; break;
                case 9: status = "RETIRED"; break;
                case 10: status = "AWAY"; break;
            }
            // Only position 0 means ascending; every other position sends "DESC".
            sortOrder = filters.sortOrder == 0 ? "ASC" : "DESC";
            // The sort spinner shows Name, Position, MarketValue and Points, which are sent as
            // name, type, quote and points.
            switch (filters.sortKey) {
                case 0: sortKey = "name"; break;
                case 1: sortKey = "type"; break;
                case 2: sortKey = "quote"; break;
                case 3: sortKey = "points"; break;
            }
        }

        /**
         * Runs off the UI thread and does not read the result itself. The form rebuilt afterwards
         * shows whatever SessionManager.searchResults then holds.
         */
        protected Void search(Void... urls) {
            ServerApi.searchPlayers(query, teamId, valueMin, valueMax, pointsMin, pointsMax,
                                    position, ownerId, status, sortOrder, sortKey, 40);

            return null;
        }

        @Override
        protected void dismissDialog(Void p)
        {
            // The base class handles its part of finishing first, and then the search tab is
            // rebuilt.
            super.dismissDialog(p);

            ActivityWatchlist parent = (ActivityWatchlist) getActivity();
            if (parent == null)
                return;
            // searchFragment is null until prepareTabs has run, and then there is no tab to
            // refill.
            if (parent.searchFragment == null)
                return;

            FileLogger.log("Watchlist", "fill with search");
            // populate form
            parent.searchFragment.populateSearchForm();
        }

        @Override
        protected Void doInBackground(Void... urls) {
            return search(urls);
        }

        @Override
        protected void onPostExecute(Void p) {
            dismissDialog(p);
        }

    }

    /**
     * Runs in the background. The returned login flag tells the base class whether loading
     * succeeded before onDataLoaded is used.
     */
    @Override
    public boolean loadDataInBackground() {
        // load all data in background
        ServerApi.loadWatchlist();

        return ServerApi.loggedIn;
    }

    /**
     * Always returns true. If the search tab cannot be filled, the method logs and returns early,
     * so the watchlist tab is then not refilled either.
     */
    @Override
    public boolean onDataLoaded() {
        // populate both tabs

        if (searchFragment != null) {
            if (!searchFragment.populateSearchForm()) {
                FileLogger.log("Watchlist", "return market");
                return true;
            }
        }
        if (watchlistFragment != null) {
            if (!watchlistFragment.populateList()) {
                FileLogger.log("Watchlist", "return watchlistfragment");
                return true;
            }
        }

        return true;
    }

    /**
     * Every button first copies the whole form into the shared filters, so a reset button or the
     * panel toggle also saves the current input. The dots are removed before parsing, so "12.000"
     * becomes 12000. An empty or non-numeric field keeps the 0 set just before its parse.
     */
    @Override
    public void onClick(View view) {
        if (SessionManager.searchFilters == null)
            SessionManager.searchFilters = new SearchFilters();

        EditText editSearchTerm = ((EditText) findViewById(R.id.editSearchTerm));
        if (editSearchTerm != null) {
            SessionManager.searchFilters.query = editSearchTerm.getText().toString();
        }

        SessionManager.searchFilters.pointsMin = 0;
        SessionManager.searchFilters.pointsMax = 0;
        try {
            SessionManager.searchFilters.pointsMin = Integer.parseInt(((EditText) findViewById(R.id.filterPointsMinEdit)).getText().toString().replace(".", ""));
        } catch(Exception e) { }
        try {
            SessionManager.searchFilters.pointsMax = Integer.parseInt(((EditText) findViewById(R.id.filterPointsMaxEdit)).getText().toString().replace(".", ""));
        } catch(Exception e) { }
        SessionManager.searchFilters.valueMin = 0;
        SessionManager.searchFilters.valueMax = 0;
        try {
            SessionManager.searchFilters.valueMin = Integer.parseInt(((EditText) findViewById(R.id.filterValueMinEdit)).getText().toString().replace(".", ""));
        } catch(Exception e) { }
        try {
            SessionManager.searchFilters.valueMax = Integer.parseInt(((EditText) findViewById(R.id.filterValueMaxEdit)).getText().toString().replace(".", ""));
        } catch(Exception e) { }
        // Raw spinner positions are stored. SearchTask turns them into server values, and
        // populateSearchForm uses them to restore the selections.
        SessionManager.searchFilters.position = ((Spinner) findViewById(R.id.filterPositionEdit)).getSelectedItemPosition();
        SessionManager.searchFilters.teamId = ((Spinner) findViewById(R.id.filterTeamEdit)).getSelectedItemPosition();
        SessionManager.searchFilters.ownerId = ((Spinner) findViewById(R.id.filterOwnerEdit)).getSelectedItemPosition();
        SessionManager.searchFilters.status = ((Spinner) findViewById(R.id.filterStatusEdit)).getSelectedItemPosition();
        SessionManager.searchFilters.sortOrder = ((Spinner) findViewById(R.id.filterSortEdit)).getSelectedItemPosition();
        SessionManager.searchFilters.sortKey = ((Spinner) findViewById(R.id.filterSortKeyEdit)).getSelectedItemPosition();

        // By now the filters are saved, so the search task reads the values just entered.
        switch (view.getId()) {
            case R.id.buttonSearch:
                SearchTask task = new SearchTask(this, SessionManager.searchFilters);
                task.execute();
                break;
            case R.id.buttonSearchFilters:
                // Shows or hides the filter panel; every rebuild of the form hides it again.
                if (findViewById(R.id.FilterLayout).getVisibility() == View.GONE) {
                    findViewById(R.id.FilterLayout).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.FilterLayout).setVisibility(View.GONE);
                }
                break;
            // A reset changes only the fields. The filters were saved above, before the reset, so
            // for example a stored minimum of 500 stays until the next click reads the "0".
            case R.id.filterPointsReset:
                ((EditText) findViewById(R.id.filterPointsMinEdit)).setText("0");
                ((EditText) findViewById(R.id.filterPointsMaxEdit)).setText("0");
                break;
            case R.id.filterValueReset:
                ((EditText) findViewById(R.id.filterValueMinEdit)).setText("0");
                ((EditText) findViewById(R.id.filterValueMaxEdit)).setText("0");
                break;
            case R.id.filterPosReset:
                ((Spinner) findViewById(R.id.filterPositionEdit)).setSelection(0);
                break;
            case R.id.filterOwnerReset:
                ((Spinner) findViewById(R.id.filterOwnerEdit)).setSelection(0);
                break;
            case R.id.filterTeamReset:
                ((Spinner) findViewById(R.id.filterTeamEdit)).setSelection(0);
                break;
            case R.id.filterStatusReset:
                ((Spinner) findViewById(R.id.filterStatusEdit)).setSelection(0);
                break;
            case R.id.filterSortReset:
                ((Spinner) findViewById(R.id.filterSortEdit)).setSelection(0);
                break;
            case R.id.filterSortKeyReset:
                ((Spinner) findViewById(R.id.filterSortKeyEdit)).setSelection(0);
                break;
        }
    }

    /**
     * interstitialEnabled is set before super.onCreate, so the flag is in place while the base
     * class creates the screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // disallows interstitial
        interstitialEnabled = false;

        super.onCreate(savedInstanceState);

        // Tracking starts on create and resumes in onRestart; it is paused in onStop.
        tracker.resumeTracking();
        tracker.trackEventItem(AnalyticsEvent.ViewAppeared, "Watchlist");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The dialog id is used as its title resource. Pressing OK closes the whole activity.
        return new AlertDialog.Builder(this).setTitle(id).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // user clicked OK
                ActivityWatchlist.this.finish();
            }
        }).create();
    }

    /**
     * Spinner choices are not handled when they happen; onClick reads them.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // nothing
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // nothing
    }

    /**
     * reloadNeeded is set before super.onResume, so the base class sees it while resuming and
     * loads the data again.
     */
    @Override
    public void onResume() {
        // first time none is active (has no datastore)
        if (SessionManager.watchlistPlayers == null)
            reloadNeeded = true;
        super.onResume();
    }

    /**
     * onCreate does not run again when the activity comes back from the background, so tracking is
     * resumed here.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        // back from the background without a new onCreate
        tracker.resumeTracking();
    }

    /**
     * Tracking pauses whenever the activity stops and resumes again in onRestart.
     */
    @Override
    public void onStop() {
        tracker.pauseTracking();
        super.onStop();
    }


}
