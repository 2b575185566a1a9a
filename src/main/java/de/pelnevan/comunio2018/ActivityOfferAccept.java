/*
 * Builds a confirmation screen from one Player in SessionManager.offersToMe, chosen by the "index"
 * extra. The wording is for accepting or declining according to the "accept" extra, and every
 * other pending offer for the same player is listed beneath it. Both buttons lead to onClick,
 * which finishes the screen.
 */
package de.pelnevan.comunio2018;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Asks the user to confirm accepting or declining the offer at "index" in
 * SessionManager.offersToMe and lists other pending offers for the same player. The index, the
 * accept flag, and whether confirm ("exec") was pressed are returned as the result.
 */
public class ActivityOfferAccept extends Activity implements OnClickListener {

    private final String tag = "ActivityOfferAccept";
    /**
     * Stays false if onCreate returns early, in which case no layout is set.
     */
    private boolean accept = false;
    private int index = 0;

    @Override
    public void onClick(View view) {
        Intent result = new Intent();
        result.putExtra("index", index);
        result.putExtra("accept", accept);
        // The result is RESULT_OK for both buttons. Only the accept button sets exec to true, so a
        // cancel reports exec false.
        result.putExtra("exec", view.getId() == R.id.ButtonAcceptOffer);
        setResult(RESULT_OK, result);
        this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExtras is used without a null check, so the launching intent must carry extras.
        index = getIntent().getExtras().getInt("index");
        // A missing list or an index past its end is only logged, and the screen returns without
        // setting content.
        if (SessionManager.offersToMe == null) {
            FileLogger.log(tag, "this shouldnt happen");
            return;
        }
        if (index >= SessionManager.offersToMe.size()) {
            FileLogger.log(tag, "this shouldnt happen 2");
            return;
        }
        Player p = SessionManager.offersToMe.get(index);
        accept = getIntent().getExtras().getBoolean("accept");
        setContentView(p.inflateLayout(this, R.layout.offeracceptdialog));
        findViewById(R.id.ButtonAcceptOffer).setOnClickListener(this);
        findViewById(R.id.ButtonCancel).setOnClickListener(this);
        // This local Button shadows the accept field, which is why the field is read as
        // this.accept below.
        Button accept = (Button) findViewById(R.id.ButtonAcceptOffer);
        TextView text = (TextView) findViewById(R.id.AcceptOfferText);
        if (this.accept) {
            accept.setText(R.string.AcceptOffer);
            text.setText(R.string.AcceptOfferQuestion);
        } else {
            accept.setText(R.string.DeclineOffer);
            text.setText(R.string.DeclineOfferQuestion);
        }
        boolean anotherOffer = false;
        for (int i = 0; i < SessionManager.offersToMe.size(); i++) {
            if (i != index) {
                Player curOffer = SessionManager.offersToMe.get(i);
                // Matches the same player while that offer is still pending, skipping the offer
                // being confirmed. For example, with offers for one player at positions 0 and 2,
                // confirming 0 lists 2.
                if ((curOffer.playerId == p.playerId)
                        && (curOffer.transferState == Player.TransferState.pending)) {
                    anotherOffer = true;
                    ViewGroup offerLayout = (ViewGroup) curOffer
                            .inflateLayout(this,
                                    R.layout.offeracceptdialogother);
                    ((ViewGroup) findViewById(R.id.OfferAcceptLayout))
                            .addView(offerLayout);
                }
            }
        }
        if (!anotherOffer) {
            TextView nOText = new TextView(this);
            nOText.setText(getString(R.string.NoOtherOfferFound));
            ((ViewGroup) findViewById(R.id.OfferAcceptLayout)).addView(nOText);
        }
    }

}
