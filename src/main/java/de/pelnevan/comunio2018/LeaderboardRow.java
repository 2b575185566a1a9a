/*
 * Makes one leaderboard team row expandable. A click runs an async task that inserts a content
 * layout directly below the row, loads that manager's lineup in the background, and then fills the
 * layout with the players grouped under position headers. The fragment's expandedUserId and
 * expandedPosition record which team is open, so a second click on the same team collapses it.
 * Each player row opens the offer screen with that player's index in
 * SessionManager.managerPlayers. The task holds the row weakly and checks the row and fragment for
 * null before each phase uses them.
 */
package de.pelnevan.comunio2018;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.pelnevan.comunio2018.activity.ActivityBase;
import de.pelnevan.comunio2018.activity.BaseAsyncTask;
import de.pelnevan.comunio2018.activity.TextViewFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

class LeaderboardRow implements View.OnClickListener {
    private final ActivityBase activity;
    private final LinearLayout parentLayout;
    private final ManagerItem team;
    private final ActivityLeaderboard.LeaderboardFragment fragment;
    private final int position;
    private LinearLayout contentLayout = null;
    private boolean isOwnTeam = false;
    private boolean highlight = false;

    LeaderboardRow(ActivityLeaderboard.LeaderboardFragment fragment, LinearLayout parentLayout, ManagerItem team, int position, boolean highlight) {
        this.activity = (ActivityBase) fragment.getActivity();
        this.team = team;
        if (SessionManager.currentUser != null) {
            // Stays false when there is no current user, so every team is then treated as another
            // manager's.
            this.isOwnTeam = SessionManager.currentUser.userId == team.userId;
        }
        // Stored one-based so it is the child index right below this row: position 0 puts the
        // content layout at index 1.
        this.position = position + 1;
        this.fragment = fragment;
        this.parentLayout = parentLayout;
        this.highlight = highlight;
    }

    @Override
    public void onClick(final View arg0) {
        AnalyticsWrapper.trackViewRefreshed(this.activity, "Leaderboard");
        // onPreExecute runs on the UI thread, then doInBackground and onPostExecute, which here
        // delegate to loadLeaderboard and dismissDialog.
        new LeaderboardLoadTask(this.activity, this.fragment, this).execute(new Void[0]);
    }

    private static class LeaderboardLoadTask extends BaseAsyncTask<Void, Void, Void> {
        /**
         * Held weakly, so the task alone does not keep the row reachable.
         */
        WeakReference<LeaderboardRow> ownerRef = null;

        LeaderboardLoadTask(ActivityBase activity, ActivityLeaderboard.LeaderboardFragment fragment, LeaderboardRow owner) {
            super(activity, fragment);
            this.ownerRef = new WeakReference<LeaderboardRow>(owner);
        }

        protected Void loadLeaderboard(final Void... params) {
            LeaderboardRow owner = this.ownerRef.get();
            ActivityLeaderboard.LeaderboardFragment fragment = (ActivityLeaderboard.LeaderboardFragment) this.getFragment();
            if (owner == null) return null;
            if (fragment == null) return null;
            // expandedUserId is -1 when onPreExecute has just collapsed this team, so no lineup is
            // loaded.
            if (fragment.expandedUserId == -1) {
                fragment.expandedPosition = -1;
                return null;
            }
            // Runs on the background thread; dismissDialog afterwards reads
            // SessionManager.managerPlayers.
            ServerApi.loadManagerLineup(owner.team.userId);
            return null;
        }

        @Override
        protected void dismissDialog(Void result) {
            LeaderboardRow owner = this.ownerRef.get();
            ActivityBase activity = this.getActivity();
            ActivityLeaderboard.LeaderboardFragment fragment = (ActivityLeaderboard.LeaderboardFragment) this.getFragment();
            if (owner == null) return;
            if (activity == null) return;
            if (fragment == null) return;

            // Clears the progress bar added in onPreExecute before the player rows go in.
            owner.contentLayout.removeAllViews();
            owner.contentLayout.setOrientation(LinearLayout.VERTICAL);

            final ArrayList<Player> players = SessionManager.managerPlayers;
            // keepOrder is set only for the sort below, so with no watched players it stays off.
            Player.sortMode = 1;
            if (players == null) return;
            Player.keepOrder = true;

            // Sorts the shared list in place, so index i below is a position in
            // SessionManager.managerPlayers as now ordered.
            Collections.sort(players);
            Player.keepOrder = false;
            Player.PlayerPosition lastPosition = Player.PlayerPosition.inv;
            for (int i = 0; i < players.size(); i++) {
                Player player = players.get(i);
                // Fills in a missing owner name with this team's name for players the team owns.
                if (player.ownerName.length() == 0 && player.ownerId == owner.team.userId) {
                    player.ownerName = owner.team.name;
                }
                ViewGroup view = (ViewGroup) player.inflateListItem(activity, false, owner.highlight);
                // A header is added each time the position differs from the previous player's, so
                // consecutive players of one position share a header; the first player gets one
                // unless its position is inv.
                if (lastPosition != player.position) {
                    lastPosition = player.position;
                    TextView positionView = TextViewFactory.createTextView(activity, 14.0f, 0, 1);
                    player.setPositionText(positionView);
                    positionView.setBackgroundResource(R.drawable.listborder);
                    owner.contentLayout.addView(positionView);
                }
                // Pending transfers get the yellow background; other players alternate light and
                // dark by player index, which does not count header rows.
                if (player.transferState == Player.TransferState.pending) {
                    view.findViewById(R.id.ColorSwitch).setBackgroundResource(R.drawable.tablelightyellow);
                } else if (i % 2 == 0) {
                    view.findViewById(R.id.ColorSwitch).setBackgroundResource(R.drawable.tablelight);
                } else {
                    view.findViewById(R.id.ColorSwitch).setBackgroundResource(R.drawable.tabledark);
                }
                owner.contentLayout.addView(view);

                // Each listener carries its player's index i for the offer screen.
                view.findViewById(R.id.ColorSwitch).setOnClickListener(owner.new OfferClickListener(i));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadLeaderboard(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            dismissDialog(result);
        }

        @Override
        protected void onPreExecute() {
            LeaderboardRow owner = this.ownerRef.get();
            ActivityBase activity = this.getActivity();
            ActivityLeaderboard.LeaderboardFragment fragment = (ActivityLeaderboard.LeaderboardFragment) this.getFragment();
            if (owner == null) return;
            if (activity == null) return;
            if (fragment == null) return;
            if (owner.parentLayout == null) return;

            ProgressBar progressBar = new ProgressBar(activity);
            owner.contentLayout = new LinearLayout(activity);
            // remove any previously expanded content rows (tagged with 1)
            if (owner.parentLayout.getChildCount() > 0) {
                // Walks backwards so that removing a child does not shift the children not yet
                // checked.
                for (int i = owner.parentLayout.getChildCount() - 1; i >= 0; i--) {
                    if (owner.parentLayout.getChildAt(i).getTag() != null
                            && ((Integer) owner.parentLayout.getChildAt(i).getTag()).intValue() == 1) {
                        owner.parentLayout.removeViewAt(i);
                    }
                }
            }
            int expandedPosition;
            // expandedUserId holds the userId of the expanded team; a second click on the same
            // team collapses it.
            if (fragment.expandedUserId == owner.team.userId) {
                // this team was already expanded: collapse it
                expandedPosition = -1;
                fragment.expandedUserId = -1;
            } else {
                owner.contentLayout.addView(progressBar);
                // Tag 1 lets the next expansion find and remove this layout.
                owner.contentLayout.setTag(Integer.valueOf(1));
                // Appends when the one-based position lies past the current children; otherwise
                // inserts right below this row.
                if (owner.position > owner.parentLayout.getChildCount()) {
                    owner.parentLayout.addView(owner.contentLayout);
                } else {
                    owner.parentLayout.addView(owner.contentLayout, owner.position);
                }
                fragment.expandedUserId = owner.team.userId;
                expandedPosition = owner.position;
            }
            // -1 after a collapse, the one-based row position after an expansion.
            fragment.expandedPosition = expandedPosition;
        }
    }

    private class OfferClickListener implements View.OnClickListener {
        private final int position;

        public OfferClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View arg0) {
            // fromOtherTeam is true unless the expanded team belongs to the current user.
            Intent intent = new Intent(activity, ActivityManageOffer.class);
            intent.putExtra("arrayid", position);
            intent.putExtra("fromOtherTeam", !isOwnTeam);
            activity.startActivity(intent);
        }
    }
}
