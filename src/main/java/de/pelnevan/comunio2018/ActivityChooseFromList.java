/*
 * Shows a single-choice list and returns the tapped entry to the caller. The int extra "choices"
 * selects the list: 0 for two-line formations (the full set for pro users), 1 for four-line
 * formations, 2 for league names, and 3 for the caller's own "custom" string array. A tap returns
 * RESULT_OK with the "choice" string and the "choiceNumber" position, then closes the screen. The
 * static indexOfFormation maps a formation string back to its index.
 */
package de.pelnevan.comunio2018;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class ActivityChooseFromList extends Activity {

    /**
     * Holds the same five entries, in the same order, as the start of ALL_FORMATIONS. This keeps
     * an index from indexOfFormation valid for both lists.
     */
    private static final String[] DEFAULT_FORMATIONS = { "4-4-2",
            "3-4-3", "3-5-2", "4-3-3", "4-5-1" };

    private static final String[] ALL_FORMATIONS = { "4-4-2",
            "3-4-3", "3-5-2", "4-3-3", "4-5-1", "3-6-1", "4-2-4", "5-3-2",
            "5-4-1", "3-3-4", "4-6-0", "5-2-3" };

    /**
     * Every entry here is seven characters long, and indexOfFormation relies on that length to
     * tell these apart from the five-character formations.
     */
    private static final String[] FOUR_LINE_FORMATIONS = { "2-4-4-2",
            "1-5-5-1", "3-3-3-3", "2-5-4-1", "1-4-5-2" };

    /**
     * Picks the table by length and then scans it for an exact match. For example, "3-5-2" (5
     * chars) is found at index 2 of ALL_FORMATIONS, and "2-5-4-1" (7 chars) at index 3 of
     * FOUR_LINE_FORMATIONS. An unknown string returns -1, and null throws NullPointerException.
     */
    public static int indexOfFormation(String formation) {
        String[] formations;
        if (formation.length() > 5) {
            formations = FOUR_LINE_FORMATIONS;
        } else {
            formations = ALL_FORMATIONS;
        }
        for (int i = 0; i < formations.length; ++i) {
            if (formations[i].compareTo(formation) == 0)
                return i;
        }
        return -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView view = new ListView(this);
        this.setContentView(view);
        final Intent intent = this.getIntent();
        // A missing extra yields -1. That falls to the default branch, so no adapter is set and
        // the list stays empty.
        final int choiceType = intent.getIntExtra("choices", -1);
        final String[] customChoices = intent.getStringArrayExtra("custom");

        ArrayAdapter adapter;

        switch (choiceType) {
        case 0:
            // The proPlayer flag is read again on click, and it must give the same answer then so
            // that the tapped position indexes the array that was shown.
            if (SessionManager.currentUser.proPlayer)
                adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, ALL_FORMATIONS);
            else
                adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, DEFAULT_FORMATIONS);
            view.setAdapter(adapter);
            break;
        case 1:
            adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, FOUR_LINE_FORMATIONS);
            view.setAdapter(adapter);
            break;
        case 2:
            // League names are displayed, but a tap returns the hosts entry at the same position.
            // Both arrays must stay index-aligned.
            adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, ServerRegistry.leagueNames);
            view.setAdapter(adapter);
            break;
        case 3:
            adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, customChoices);
            view.setAdapter(adapter);
            break;

        default:
            break;
        }

        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                final Intent newIntent = new Intent();
                switch (choiceType) {
                case 0:
                    if (SessionManager.currentUser.proPlayer)
                        newIntent.putExtra("choice", ALL_FORMATIONS[position]);
                    else
                        newIntent.putExtra("choice", DEFAULT_FORMATIONS[position]);
                    break;
                case 1:
                    newIntent.putExtra("choice", FOUR_LINE_FORMATIONS[position]);
                    break;
                case 2:
                    newIntent.putExtra("choice", ServerRegistry.hosts[position]);
                    break;
                case 3:
                    newIntent.putExtra("choice", customChoices[position]);
                    break;
                default:
                    break;
                }
                // The position in the displayed list is sent even when no choice string was added.
                newIntent.putExtra("choiceNumber", position);
                ActivityChooseFromList.this.setResult(Activity.RESULT_OK, newIntent);
                ActivityChooseFromList.this.finish();
            }
        });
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
