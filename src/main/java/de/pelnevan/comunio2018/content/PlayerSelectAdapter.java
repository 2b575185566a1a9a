/*
 * Supplies list rows for players, each showing the last name and, for players with `inSlot` set, a
 * "Clear" text. Row ids and view ids are both the player id plus 1000.
 */
package de.pelnevan.comunio2018.content;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.pelnevan.comunio2018.R;
import de.pelnevan.comunio2018.Player;

import java.util.List;

public class PlayerSelectAdapter extends BaseAdapter {
	private List<Player> players = null;
	private Activity activity = null;
	
	public PlayerSelectAdapter(Activity activity, List<Player> players) {
		super();
		this.activity = activity;
		this.players = players;
	}

	public int getCount() { return players.size(); }
	public Object getItem(int position) { return players.get(position); }
	/**
	 * Same offset as the view id set in `getView`, so the two always match for a row.
	 */
	public long getItemId(int position) { return players.get(position).playerId + 1000; }
	public View getView(int position, View v, ViewGroup parent) {
		Player p = players.get(position);
		
		// A recycled row is reused, and a new one is inflated only when none is passed in.
		if(v == null) {
			v = p.inflateLayout(activity, R.layout.playerselectitem);			
		}
		
		((TextView)v.findViewById(R.id.PlayerName)).setText(p.lastName);
		// A non-slotted row clears the text, because a recycled view may still show the text from
		// an earlier player.
		if (p.inSlot) {
			((TextView)v.findViewById(R.id.PlayerClear)).setText(activity.getString(R.string.Clear));
		} else {
			((TextView)v.findViewById(R.id.PlayerClear)).setText("");
		}
		v.setId(players.get(position).playerId + 1000);
		return v;
	}
}
