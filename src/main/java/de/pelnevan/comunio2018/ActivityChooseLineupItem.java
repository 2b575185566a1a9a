/*
 * Lets the user pick a player for one lineup slot. The intent supplies the slot index, the current
 * player's id, and the lineup and bid ids. The candidate list is built from
 * SessionManager.playerPool: the current player first, when found, then every free player whose
 * position fits the slot and sport type. A tap returns the chosen id and name along with the old,
 * bid and lineup ids, then finishes. With no pool loaded, the screen closes without setting a
 * result.
 */
package de.pelnevan.comunio2018;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.pelnevan.comunio2018.content.PlayerSelectAdapter;

import java.util.ArrayList;

public class ActivityChooseLineupItem extends Activity {

    /**
     * These three ids are read from the intent and copied unchanged into the result, so the caller
     * can tell which lineup, slot player and bid the choice belongs to.
     */
    private int lineupId = 0;
    private int curId = 0;
    private int bidId = 0;

    /**
     * Its order is the adapter's order, so the position from a tap indexes this list directly.
     */
    private final ArrayList<Player> lineupPlayers = new ArrayList<Player>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView view = new ListView(this);
        this.setContentView(view);
        final Intent intent = this.getIntent();
        final int pos = intent.getIntExtra("pos", 0);
        this.curId = intent.getIntExtra("curid", 0);
        this.lineupId = intent.getIntExtra("lid", 0);
        this.bidId = intent.getIntExtra("bid", 0);

        // The slot index "pos" 0..3 maps to a position type that depends on the sport mode in
        // sportType (1 motorsport, 2 winter sports, else football). An out-of-range pos keeps the
        // striker default but sets no title.
        Player.PlayerPosition posPlayer = Player.PlayerPosition.str;
        if (SessionManager.sportType == 1) {
            switch (pos) {
            case 0:
                posPlayer = Player.PlayerPosition.dri;
                this.setTitle(R.string.Driver);
                break;
            case 1:
                posPlayer = Player.PlayerPosition.eng;
                this.setTitle(R.string.Engine);
                break;
            case 2:
                posPlayer = Player.PlayerPosition.team;
                this.setTitle(R.string.Team);
                break;
            case 3:
                posPlayer = Player.PlayerPosition.lead;
                this.setTitle(R.string.TeamLeader);
                break;
            default:
                break;
            }
        } else if (SessionManager.sportType == 2) {
            switch (pos) {
            case 0:
                posPlayer = Player.PlayerPosition.nor;
                this.setTitle(R.string.NordicCombined);
                break;
            case 1:
                posPlayer = Player.PlayerPosition.bia;
                this.setTitle(R.string.Biathlon);
                break;
            case 2:
                posPlayer = Player.PlayerPosition.alp;
                this.setTitle(R.string.AlpineSkiing);
                break;
            case 3:
                posPlayer = Player.PlayerPosition.ski;
                this.setTitle(R.string.SkiJumping);
                break;
            default:
                break;
            }
        } else {
            switch (pos) {
            case 0:
                posPlayer = Player.PlayerPosition.str;
                this.setTitle(R.string.Striker);
                break;
            case 1:
                posPlayer = Player.PlayerPosition.mid;
                this.setTitle(R.string.Midfielder);
                break;
            case 2:
                posPlayer = Player.PlayerPosition.def;
                this.setTitle(R.string.Defender);
                break;
            case 3:
                posPlayer = Player.PlayerPosition.goal;
                this.setTitle(R.string.Goalie);
                break;
            default:
                break;
            }
        }
        // The title has already been set at this point. Finishing without setResult gives the
        // caller the default cancelled result.
        if (SessionManager.playerPool == null) {
            this.finish();
            return;
        }

        // The player currently in the slot goes first with inSlot true, even if it would fail
        // the filter below; a curId of 0 means an empty slot.
        if (curId != 0) {
            // A current id that is not found in the pool (index -1) is skipped, and only the
            // filtered players are listed.
            int index = SessionManager.indexOfPlayerId(curId, SessionManager.playerPool);
            if (index != -1) {
                Player p = SessionManager.playerPool.get(index);
                p.inSlot = true;
                this.lineupPlayers.add(p);
                FileLogger.log("comactivitychooselineup", "cur: " + p.lastName);
            }
        }

        for (int i = 0; i < SessionManager.playerPool.size(); ++i) {
            Player p = SessionManager.playerPool.get(i);
            // Players in the lineup or on the bench are excluded. A current player who still
            // passes the filter is listed twice and then loses its inSlot mark.
            if (posPlayer == p.position && !p.inLineup && !p.isSubstitute) {
                // inSlot is written onto the shared pool objects, so the marks stay in place
                // after this screen closes.
                p.inSlot = false;
                this.lineupPlayers.add(p);
                FileLogger.log("comactivitychooselineup", "add: " + p.lastName);
            } else {
                FileLogger.log("comactivitychooselineup", "not: " + p.lastName);
            }
        }

        // The adapter reads the same list that the click handler indexes, so the two must never
        // diverge.
        view.setAdapter(new PlayerSelectAdapter(this, this.lineupPlayers));
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                Intent newIntent = new Intent();
                // Index 0 is the current player when one was found. Choosing it returns an id
                // equal to "oldid".
                newIntent.putExtra("id", ActivityChooseLineupItem.this.lineupPlayers.get(position).playerId);
                newIntent.putExtra("oldid", ActivityChooseLineupItem.this.curId);
                newIntent.putExtra("bid", ActivityChooseLineupItem.this.bidId);
                newIntent.putExtra("lid", ActivityChooseLineupItem.this.lineupId);
                newIntent.putExtra("name", ActivityChooseLineupItem.this.lineupPlayers.get(position).lastName);

                ActivityChooseLineupItem.this.setResult(Activity.RESULT_OK, newIntent);
                ActivityChooseLineupItem.this.finish();
            }

        });

        // Pairs with the pause in onStop; onRestart covers returns from the background.
        AnalyticsWrapper.onResume(this);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // back from the background without a new onCreate
        AnalyticsWrapper.onResume(this);
    }

    @Override
    public void onStop() {
        AnalyticsWrapper.onPause(this);
        super.onStop();
    }

}
