/*
 * Runs the in-app purchase screen. onCreate inflates the layout, wires the four product rows and
 * the restore button to onClick, creates an IabHelper that reports back through the IabListener
 * methods, and paints the rows from SessionManager's purchase flags. onSetupFinished then enables
 * or disables the controls and starts an inventory query. Inventory and purchase results repaint
 * the rows through updateProductViews, and failures go to showError. Purchase results pass through
 * onActivityResult to the helper. Analytics resume calls in onCreate and onRestart pair with the
 * pause in onStop.
 */
package de.pelnevan.comunio2018;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.pelnevan.comunio2018.billing.IabHelper;
import de.pelnevan.comunio2018.billing.IabListener;

import java.util.Locale;

/**
 * Shows four product rows and a restore button; each row index 0..3 maps to
 * IabHelper.skus[index] when clicked, and the views reflect SessionManager's purchase flags.
 */
public class ActivityBuyLicense extends Activity implements View.OnClickListener,
		IabListener  {

    /**
     * Filled by initViews with ProductLayout1..4. The array position is the product index that
     * onClick uses for IabHelper.skus and that updateProductViews disables when owned; index 3 is
     * the row tied to full access.
     */
    private ViewGroup[] productLayouts;
	private Button restoreButton;
	private ProgressBar progressBar;

	/**
	 * Assigned in onCreate before the first updateProductViews call. onDestroy and
	 * onActivityResult dereference it without a null check.
	 */
	private IabHelper billingHelper;

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onRestart() {
        super.onRestart();
        // back from the background without a new onCreate
        AnalyticsWrapper.onResume(this);
	}

	@Override
	protected void onStop() {
        // The analytics pause runs in onStop; the matching resume runs in onCreate and, after a
        // stop, in onRestart.
        AnalyticsWrapper.onPause(this);
		super.onStop();
	}

	/**
	 * Builds a dialog the user cannot dismiss by back press. OK only closes it, and "learn more"
	 * opens the help page in an ACTION_VIEW intent. The URL is localized once, when the dialog is
	 * built.
	 */
	private Dialog buildErrorDialog(int titleId, int messageId) {
		final Uri helpURI = Uri.parse(localizeUrl(getString(R.string.help_url)));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleId)
				.setIcon(android.R.drawable.stat_sys_warning)
				.setMessage(messageId)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(R.string.learn_more,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface,
									int i) {
								Intent helpIntent = new Intent(
										Intent.ACTION_VIEW, helpURI);
								startActivity(helpIntent);
							}
						});

		return builder.create();
	}

	/**
	 * Every occurrence of each placeholder is replaced with the lowercased default-locale code.
	 * For example, with a German-Germany locale, "help/%lang%-%region%" becomes "help/de-de". An
	 * empty country code leaves an empty segment. URLs without placeholders are returned
	 * unchanged.
	 */
	private String localizeUrl(String url) {
		if (url.contains("%lang%") || url.contains("%region%")) {
			Locale locale = Locale.getDefault();
			String language = locale.getLanguage().toLowerCase(locale);
			String country = locale.getCountry().toLowerCase(locale);
			return url.replace("%lang%", language).replace("%region%", country);
		} else {
			return url;
		}
	}

	/**
	 * Only moves rows toward the bought state, by swapping the image, hiding price and VAT, and
	 * making the row unclickable. Nothing here shows a hidden price again or re-enables a row, so
	 * a flag that goes back to false has no visible effect until the activity is recreated.
	 */
	private void updateProductViews() {
		if (SessionManager.isFullAccess()) {
			((ImageView) findViewById(R.id.imageButton4))
					.setImageResource(R.drawable.buy_all_bought);
			findViewById(R.id.ProductPrice4).setVisibility(View.GONE);
            findViewById(R.id.ProductVAT4).setVisibility(View.GONE);
            productLayouts[3].setClickable(false);
		}
		if (SessionManager.premiumFlagOne) {
			((ImageView) findViewById(R.id.imageButton1))
					.setImageResource(R.drawable.buy_playerstatus_bought);
			findViewById(R.id.ProductPrice1).setVisibility(View.GONE);
            findViewById(R.id.ProductVAT1).setVisibility(View.GONE);
			productLayouts[0].setClickable(false);

		}
		if (SessionManager.premiumFlagTwo) {
			((ImageView) findViewById(R.id.imageButton2))
					.setImageResource(R.drawable.buy_playerstats_bought);
			findViewById(R.id.ProductPrice2).setVisibility(View.GONE);
            findViewById(R.id.ProductVAT2).setVisibility(View.GONE);
			productLayouts[1].setClickable(false);
		}
		if (SessionManager.premiumFlagThree) {
			((ImageView) findViewById(R.id.imageButton3))
					.setImageResource(R.drawable.buy_lastpoints_bought);
			findViewById(R.id.ProductPrice3).setVisibility(View.GONE);
            findViewById(R.id.ProductVAT3).setVisibility(View.GONE);
			productLayouts[2].setClickable(false);
		}
		// The price checks rely on the visibility that was just set above, so owned products keep
		// their price hidden. The product IDs here are literal strings, separate from the
		// IabHelper.skus lookup used on click. A null price leaves the layout's text in place.
		if (billingHelper != null) {
            TextView price = (TextView)findViewById(R.id.ProductPrice1);
            if (price.getVisibility() != View.GONE) {
                String p = billingHelper.getPrice("comunio2018_playerstatus");
                if (p != null)
                    price.setText(p);
            }
            price = (TextView)findViewById(R.id.ProductPrice2);
            if (price.getVisibility() != View.GONE) {
                String p = billingHelper.getPrice("comunio2018_player_stats");
                if (p != null)
                    price.setText(p);
            }
            price = (TextView)findViewById(R.id.ProductPrice3);
            if (price.getVisibility() != View.GONE) {
                String p = billingHelper.getPrice("comunio2018_player_lastpoints");
                if (p != null)
                    price.setText(p);
            }
            price = (TextView)findViewById(R.id.ProductPrice4);
            if (price.getVisibility() != View.GONE) {
                String p = billingHelper.getPrice("comunio2018_bundle");
                if (p != null)
                    price.setText(p);
            }
		}
	}

    // Billing setup finished; enable or disable the product buttons.
	@Override
	public void onSetupFinished(boolean success, String message) {
		if (success) {
            // All rows are made clickable first so that the updateProductViews call below can
            // switch owned rows off again. Reversing these steps would leave bought products
            // purchasable.
            for (ViewGroup p: this.productLayouts) {
                p.setClickable(true);
            }
			restoreButton.setClickable(true);
			billingHelper.queryInventory();
			updateProductViews();
		} else {
			showError("Problem setting up in-app billing: " + message);
            // The rows are repainted from the stored flags before everything is disabled, so owned
            // items still show as bought without billing.
            updateProductViews();
            for (ViewGroup p: this.productLayouts) {
                p.setClickable(false);
            }
            restoreButton.setClickable(false);
		}
	}

	@Override
	public void onInventoryQueried(boolean success, String message) {
		// The progress bar is hidden on both success and failure, because the restore button shows
		// it before querying.
		progressBar.setVisibility(View.GONE);
		if (!success) {
			showError("Failed to query inventory: " + message);
			return;
		}
		updateProductViews();
		FileLogger.log("ActivityCheckLicense", "Initial inventory query finished; enabling main UI.");
	}

	@Override
	public void onPurchaseFinished(boolean success, String message) {
		if (!success) {
			showError("Error purchasing: " + message);
			return;
		}
		updateProductViews();
	}

	// We're being destroyed; dispose of the helper here.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The helper is released after the superclass teardown. Any billing callback arriving
		// later must not rely on this activity's views.
		billingHelper.dispose();
	}

	/**
	 * Must run after setContentView, because every lookup here reads the inflated billingmain
	 * layout. Rows and restore are enabled here, but onSetupFinished later decides whether they
	 * stay clickable.
	 */
	private void initViews() {
        this.productLayouts = new ViewGroup[4];

        productLayouts[0] = (ViewGroup) findViewById(R.id.ProductLayout1);
        productLayouts[1] = (ViewGroup) findViewById(R.id.ProductLayout2);
        productLayouts[2] = (ViewGroup) findViewById(R.id.ProductLayout3);
        productLayouts[3] = (ViewGroup) findViewById(R.id.ProductLayout4);

		for (ViewGroup p : this.productLayouts) {
            p.setEnabled(true);
            p.setOnClickListener(this);
        }

        restoreButton = (Button) findViewById(R.id.restore_button);
        restoreButton.setEnabled(true);
        restoreButton.setOnClickListener(this);

        progressBar = (ProgressBar) findViewById(R.id.progressBar1);

        // If the layout contains the debug buy button, the container holding the debug buttons is
        // hidden.
        View v = findViewById(R.id.buy_button_debug);
        if (v != null) {
            findViewById(R.id.debugButtons).setVisibility(View.GONE);
        }
    }


	/**
	 * Logs the message and then shows it with an "Error: " prefix. For example, a failed query
	 * shows "Error: Failed to query inventory: x".
	 */
	private void showError(String message) {
		FileLogger.log("ActivityCheckLicense", "**** comdroid Error: "
				+ message);

		showAlert("Error: " + message);
	}

	private void showAlert(String msg) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(msg);
		alert.setNeutralButton("OK", null);
		FileLogger.log("ActivityCheckLicense", "Showing alert dialog: " + msg);
		alert.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		FileLogger.log("ActivityCheckLicense", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// The helper gets the first chance to consume the result. Only results it does not
		// recognize reach the default handling.
		if (billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            FileLogger.log("ActivityCheckLicense", "onActivityResult handled by IABUtil.");
		} else {
			super.onActivityResult(requestCode, resultCode, data);
        }
	}

    // Called when the activity is first created.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.billingmain);

		initViews();

		// The activity is both the context and the listener, so setup, inventory and purchase
		// outcomes arrive in the IabListener methods above.
		billingHelper = new IabHelper(this, this);

		// Paints the views from the locally stored flags before billing has answered. Prices
		// change only where getPrice already returns a value.
		updateProductViews();

		// The progress bar stays hidden until the restore button starts a query.
		progressBar.setVisibility(View.GONE);

        AnalyticsWrapper.onResume(this);
	}

    @SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 1:
			return buildErrorDialog(R.string.cannot_connect_title,
					R.string.cannot_connect_message);
		case 2:
			return buildErrorDialog(R.string.billing_not_supported_title,
					R.string.billing_not_supported_message);
		default:
			return null;
		}
	}

    @Override
	public void onClick(View arg0) {
		int productId = -1;
        for (int i = 0; i < this.productLayouts.length; ++i)
            if (arg0 == this.productLayouts[i])
                productId = i;

		if (productId >= 0) {
            billingHelper.launchPurchaseFlow(this, IabHelper.skus[productId].sku);
		} else if (arg0 == restoreButton) {
            progressBar.setVisibility(View.VISIBLE);
            billingHelper.queryInventory();
        } else if (arg0.getId() == R.id.buy_button_debug) {
            billingHelper.launchPurchaseFlow(this, IabHelper.skus[4].sku);
        } else if (arg0.getId() == R.id.buy_button_debug2) {
              billingHelper.launchPurchaseFlow(this, IabHelper.skus[6].sku);
		} else {
            // Any other view routed to this listener closes the screen.
            finish();
        }
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

}
