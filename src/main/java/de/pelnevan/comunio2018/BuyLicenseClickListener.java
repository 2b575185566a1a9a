/*
 * Opens the license purchase screen when a view is clicked, passing SessionManager's default
 * season id as the "season" intent extra.
 */
package de.pelnevan.comunio2018;

import android.content.Context;
import android.content.Intent;
import android.view.View;

class BuyLicenseClickListener implements View.OnClickListener {
    private final Context context;

    public BuyLicenseClickListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View arg0) {
        Intent intent = new Intent(context, ActivityBuyLicense.class);
        intent.putExtra("season", SessionManager.defaultSeasonId);
        context.startActivity(intent);
    }
}
