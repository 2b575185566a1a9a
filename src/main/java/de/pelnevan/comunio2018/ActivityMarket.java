/*
 * Builds a three-tab transfer market screen: the market list, offers made to the user, and the
 * user's own offers, each drawn from a list in SessionManager. loadDataInBackground calls
 * ServerApi.loadMarket, and onDataLoaded then asks each fragment in turn to rebuild its rows; each
 * fragment also rebuilds in its own onResume. Sort and filter choices live in static fields that
 * the activity sets from the menu or the radio group before calling refreshMarket. In the offers
 * tab, accept and decline start ActivityOfferAccept for a result, and onActivityResult turns a
 * confirmed result into a UserActionTask.
 */
package de.pelnevan.comunio2018;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.pelnevan.comunio2018.activity.ActivityBase;
import de.pelnevan.comunio2018.activity.TabActivityBase;
import de.pelnevan.comunio2018.activity.TextViewFactory;
import de.daltalix.core.AnalyticsEvent;

/**
 * The activity is both the radio group listener for the market filter and a click listener, so the
 * market header built in MarketFragment routes filter changes back here.
 */
public class ActivityMarket extends TabActivityBase implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	public static class MarketFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedinstancestate) {
		    View fragmentView = inflater.inflate(R.layout.defaultview, container, false);
            // All three tabs inflate the same defaultview layout. Giving each wrapper its tab's
            // own id lets the refresh method find the right container through
            // activity.findViewById instead of the shared R.id.ScrollContentWrapper.
            fragmentView.findViewById(R.id.ScrollContentWrapper).setId(firstTabContentId);
            return fragmentView;
		}
		/**
		 * Returns false only when neither the tab id nor the layout id finds a container. A
		 * missing activity or view returns true with nothing drawn, so onDataLoaded logs only the
		 * first case.
		 */
		public boolean refreshMarket() {
			ActivityMarket activity = (ActivityMarket) this.getActivity();
			if (activity == null) return true;
			if (this.getView() == null) return true;
			// The activity-wide lookup is tried first; the fragment's own view is the fallback,
			// and it gets renamed so the next call succeeds on the first lookup.
			LinearLayout linearLayout = (LinearLayout) activity.findViewById(firstTabContentId);
			if (linearLayout == null) {
			    linearLayout = (LinearLayout) this.getView().findViewById(R.id.ScrollContentWrapper);
                if (linearLayout == null) return false;
			    linearLayout.setId(firstTabContentId);
			}
			// In the else branch the count is at least 1, so removeViews never gets a negative
			// count, and child 0 survives every refresh after the first.
			if (linearLayout.getChildCount() == 0)
			// Scrollcontent ist leer
                ((ActivityBase) getActivity()).initScrollContent(linearLayout);
            else // alle Inhalte ohne den Header entfernen
                linearLayout.removeViews(1, linearLayout.getChildCount() - 1);
			if (SessionManager.transferPlayers != null) {
				// Sorting a copy leaves the order of SessionManager.transferPlayers unchanged for the
				// other screens.
				ArrayList<Player> players = SessionManager.deepCopyPlayers(SessionManager.transferPlayers);
				Player.sortMode = sortMode;
				Collections.sort(players);
				// past records whether the past heading is still to be added. t counts only rows
				// actually added, so rows dropped by the filter do not break the light/dark
				// alternation.
				boolean past = true;
				int t = 0;
				int n = players.size();
                for (int i = 0; i < n; i++) {
					Player player = players.get(i);
					// The header is built only when the list has at least one player, and before
					// the filter test, so it still appears when the filter hides every row.
					if (i == 0) { //Header
                        LinearLayout header = new LinearLayout(activity);
                        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        header.setLayoutParams(params);
                        header.setOrientation(LinearLayout.VERTICAL);
                        header.setBackgroundResource(R.drawable.listborder);
                        TextView textView = TextViewFactory.createTextView(activity,
                                14.0F,
                                R.string.TransferCurrentMarket, 1);
                        header.addView(textView);
                        RadioGroup radioGroup = (RadioGroup) activity.getLayoutInflater().inflate(
                                R.layout.marketfilter, null);
                        header.addView(radioGroup);
                        // The listener is attached before check, so check calls onCheckedChanged
                        // with the current filterMode. That call matches the stored value and is
                        // ignored, so the refresh does not recurse.
                        radioGroup.setOnCheckedChangeListener(activity);
                        radioGroup.check(filterMode);
                        linearLayout.addView(header);
                    };
                    // ownerId 1 marks computer-owned players: the computer filter keeps only
                    // those, and the player filter drops them.
                    if ((filterMode == R.id.marketfilterComputer && player.ownerId != 1) ||
                            (filterMode == R.id.marketfilterPlayer && player.ownerId == 1)) {
                        continue;
                    }
					View updateView = player.inflateMarketItem(activity);
					View layout = updateView.findViewById(R.id.ColorSwitch);
                    // Pending rows alternate yellow by t, and watchlist rows take the substitute
                    // drawable. For example, a pending row with t = 3 gets tabledarkyellow. Past
                    // rows are recoloured gray further down, so this choice only stays on
                    // exchange-market and pending rows.
                    layout.setBackgroundResource(player.transferState == Player.TransferState.pending ?
                                (t % 2 == 0 ? R.drawable.tablelightyellow : R.drawable.tabledarkyellow) :
                                    (player.onWatchlist ?
                                            R.drawable.tablesubstitute :
                                                (t % 2 == 0 ? R.drawable.tablelight : R.drawable.tabledark)));
					if (player.onExchangeMarket ||
                            player.transferState == Player.TransferState.pending) {
						// The local listener captures the index at construction, so each row keeps
						// its own value even though the loop reuses the variable.
						class ManageOfferClickListener implements View.OnClickListener {
							private int arrayIndex;
							public ManageOfferClickListener(int index) {
								this.arrayIndex = index;
							}
							@Override
							public void onClick(View v) {
								Intent startIntent = new Intent(activity, ActivityManageOffer.class);
				                startIntent.putExtra("arrayid", arrayIndex);
                                startIntent.putExtra("fromMarket", true);
				                startActivity(startIntent);
							}
						};
						// The extra is the player's listIndex, not the row position, so
						// ActivityManageOffer receives that value as "arrayid".
						layout.setOnClickListener(new ManageOfferClickListener(player.listIndex));
					}
					else {
    					// The "past" heading is inserted once, directly before the first row that
    					// is neither on the exchange market nor pending.
    					if (past) {
    						past = false;
    	                    TextView textView = TextViewFactory.createTextView(activity,
    	                                                                   14.0F,
    	                                                                   R.string.TransferPast, 1);
    	                    textView.setBackgroundResource(R.drawable.listborder);
    	                    linearLayout.addView(textView);
    	                }
                        // Gray shading also follows t, the count of rows shown, not i.
                        layout.setBackgroundResource(t % 2 == 0 ? R.drawable.tablelightgray : R.drawable.tabledarkgray);
					}
					linearLayout.addView(updateView);
					t++;
				}
				((ActivityBase) getActivity()).completeScrollContent(linearLayout);
			}
			return true;
		}

		@Override
		public void onResume() {
			super.onResume();
			this.refreshMarket();
		}
	};

    public static class OffersFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedinstancestate) {
            View fragmentView = inflater.inflate(R.layout.defaultview, container, false);
            fragmentView.findViewById(R.id.ScrollContentWrapper).setId(secondTabContentId);
            return fragmentView;
		}
		/**
		 * Unlike refreshMarket, this clears every child, including the header from an earlier
		 * pass. It calls neither initScrollContent nor completeScrollContent.
		 */
		public boolean refreshOffers() {
			ActivityMarket activity = (ActivityMarket) this.getActivity();
			if (activity == null) return true;
			if (this.getView() == null) return true;
			LinearLayout linearLayout = (LinearLayout) activity.findViewById(secondTabContentId);
			if (linearLayout == null) {
                linearLayout = (LinearLayout) this.getView().findViewById(R.id.ScrollContentWrapper);
                if (linearLayout == null) return false;
                linearLayout.setId(secondTabContentId);			}
			linearLayout.removeAllViews();
			if (SessionManager.offersToMe != null) {
				ArrayList<Player> players = SessionManager.offersToMe;
				boolean past = true;
				int t = 0;
				int n = players.size();
				for (int i = 0; i < n; i++) {
					Player player = players.get(i);
                    if (i == 0) { //Header
                        TextView textView = TextViewFactory.createTextView(activity,
                                14.0F,
                                R.string.ViewOffers, 1);
                        textView.setBackgroundResource(R.drawable.listborder);
                        linearLayout.addView(textView);
                    }
                    // t rises only for past rows, so at most 20 past offers are listed. After the
                    // 20th, the loop stops before any later row, including pending ones. With 25
                    // past offers, 20 are shown.
                    if (t >= 20) break;
					// Offers with an exchange part use the exchange layout; plain offers use the
					// offer layout. Both are expected to hold ColorSwitch and the two buttons.
					View updateView = player.exchange != null ? player.inflateExchange(activity) :
                        player.inflateOffer(activity);
					View layout = updateView.findViewById(R.id.ColorSwitch);
					Button acceptButton = (Button) layout.findViewById(R.id.ButtonAcceptOffer);
					Button declineButton = (Button) layout.findViewById(R.id.ButtonDeclineOffer);
                    if (player.onExchangeMarket || player.transferState == Player.TransferState.pending) {
                        if (player.transferState == Player.TransferState.pending) {
                            // Shading in this tab follows i, the position in offersToMe, so hidden
                            // or skipped rows can leave two rows of the same shade side by side.
                            layout.setBackgroundResource(i % 2 == 0 ?
                                    R.drawable.tablelightyellow :
                                    R.drawable.tabledarkyellow);
                            class OfferActionClickListener implements View.OnClickListener {
                                private int index;
                                private boolean accept;
                                public OfferActionClickListener(int index, boolean value) {
                                    this.index = index;
                                    this.accept = value;
                                }
                                @Override
                                public void onClick(View v) {
									Intent startIntent =
										new Intent(OffersFragment.this.getActivity(), ActivityOfferAccept.class);
                                    startIntent.putExtra("index", index);
                                    startIntent.putExtra("accept", accept);
                                    startActivityForResult(startIntent, 0);
                                }
                            };
                            // i is the position in SessionManager.offersToMe. onActivityResult
                            // uses it to fetch the offer again, so the list must not be reordered
                            // between the click and the result.
                            acceptButton.setOnClickListener(new OfferActionClickListener(i,
                                    true));
                            declineButton.setOnClickListener(new OfferActionClickListener(i,
                                    false));
                        }
                        else // counteroffer
                            layout.setBackgroundResource(i % 2 == 0 ?
                                    R.drawable.tablelight :
                                    R.drawable.tabledark);
					} else {
                        if (past) {
                            past = false;
                            TextView textView = TextViewFactory.createTextView(activity,
                                    14.0F,
                                    R.string.TransferPast, 1);
                            textView.setBackgroundResource(R.drawable.listborder);
                            linearLayout.addView(textView);
                        }
                        Player.TransferState state = player.transferState;
						// The colour comes from the offer's outcome through getRowBackground, with
						// parity taken from i.
						layout.setBackgroundResource(getRowBackground(i, state));
						View buttonLayout = layout.findViewById(R.id.AcceptDeclineLayout);
						// Past offers cannot be answered, so the button row is hidden when the
						// layout has one.
						if (buttonLayout != null) buttonLayout.setVisibility(View.GONE);
						t++;
					}
					linearLayout.addView(updateView);
				}
			}
			return true;
		}
		@Override
		public void onResume() {
			super.onResume();
			this.refreshOffers();
		}
	};
    /**
     * Picks a light or dark drawable by index parity and a colour by outcome. Accepted or
     * processed gives plain, declined or nullified gives red, and any other state gives gray,
     * including a null state, since every == test then fails. For example, index 5 with declined
     * gives tabledarkred.
     */
    public static int getRowBackground(int index, Player.TransferState state) {
        if (state == Player.TransferState.accepted ||
                state == Player.TransferState.processed) {
            return (index % 2 == 0 ? R.drawable.tablelight : R.drawable.tabledark);
        } else if (state == Player.TransferState.declined ||
                state == Player.TransferState.nullified) {
            return (index % 2 == 0 ? R.drawable.tablelightred : R.drawable.tabledarkred);
        }
        return (index % 2 == 0 ? R.drawable.tablelightgray : R.drawable.tabledarkgray);
    }
    public static class CurrentOffersFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedinstancestate) {
            View fragmentView = inflater.inflate(R.layout.defaultview, container, false);
            fragmentView.findViewById(R.id.ScrollContentWrapper).setId(thirdTabContentId);
            return fragmentView;
        }
        /**
         * Lists the user's own offers in myOffers order, unsorted. Past rows are capped at 10, and
         * the layout is finished with completeScrollContent.
         */
        public boolean refreshCurrentOffers() {
            ActivityMarket activity = (ActivityMarket) this.getActivity();
            if (activity == null) return true;
            if (this.getView() == null) return true;
            LinearLayout linearLayout = (LinearLayout) activity.findViewById(thirdTabContentId);
            if (linearLayout == null) {
                linearLayout = (LinearLayout) this.getView().findViewById(R.id.ScrollContentWrapper);
                if (linearLayout == null) return false;
                linearLayout.setId(thirdTabContentId);			}
            linearLayout.removeAllViews();
            if (SessionManager.myOffers != null) {
                ArrayList<Player> players = SessionManager.myOffers;
                boolean past = true;
                int t = 0;
                for (int i = 0, n = players.size(); i < n; i++) {
                    Player player = players.get(i);
                    if (i == 0) { //Header
                        TextView textView = TextViewFactory.createTextView(activity,
                                14.0F,
                                R.string.ViewCurrentOffers, 1);
                        textView.setBackgroundResource(R.drawable.listborder);
                        linearLayout.addView(textView);
                    }
                    // As in the offers tab, only past rows raise t, so rows stop after the tenth
                    // past offer.
                    if (t >= 10) break;
                    View updateView;
                    if (player.exchange == null)
                        updateView = player.inflateMarketItem(activity);
                    else {
                        updateView = player.inflateExchange(activity);
                        // For exchange offers the button row is always hidden, since this tab only
                        // shows offers the user made.
                        updateView.findViewById(R.id.AcceptDeclineLayout).setVisibility(View.GONE);
                    }
                    // A row that inflates to null is skipped before it is counted or added.
                    if (updateView == null) continue;
                    View layout = updateView.findViewById(R.id.ColorSwitch);
                    // For past rows this background is replaced by getRowBackground further down.
                    layout.setBackgroundResource(player.transferState == Player.TransferState.pending ?
                            (i % 2 == 0 ? R.drawable.tablelightyellow : R.drawable.tabledarkyellow) :
                                (player.onWatchlist ? R.drawable.tablesubstitute : (i % 2 == 0 ? R.drawable.tablelight : R.drawable.tabledark)));
                    if (player.onExchangeMarket || player.transferState == Player.TransferState.pending) {
                        class ManageOfferClickListener implements View.OnClickListener {
                            private int arrayIndex;
                            public ManageOfferClickListener(int index) {
                                this.arrayIndex = index;
                            }
                            @Override
                            public void onClick(View v) {
                                Intent startIntent = new Intent(activity, ActivityManageOffer.class);
                                startIntent.putExtra("arrayid", arrayIndex);
                                startIntent.putExtra("fromCurrent", true);
                                startActivity(startIntent);
                            }
                        };
                        // Same listIndex extra as the market tab, but flagged "fromCurrent"
                        // instead of "fromMarket".
                        layout.setOnClickListener(new ManageOfferClickListener(player.listIndex));
                    } else {
                        if (past) {
                            past = false;
                            TextView textView = TextViewFactory.createTextView(activity,
                                    14.0F,
                                    R.string.TransferPast, 1);
                            textView.setBackgroundResource(R.drawable.listborder);
                            linearLayout.addView(textView);
                        }
                        Player.TransferState state = player.transferState;
                        // Parity here uses i, the list position, as in the offers tab.
                        layout.setBackgroundResource(getRowBackground(i, state));
                        t++;
                    }
                    linearLayout.addView(updateView);
                }
                ((ActivityBase) getActivity()).completeScrollContent(linearLayout);
            }
            return true;
        }
        @Override
        public void onResume() {
            super.onResume();
            this.refreshCurrentOffers();
        }
    };
	/**
	 * The fragment references are static, so the activity callbacks below reach them. They are
	 * null until prepareTabs runs.
	 */
	private static MarketFragment marketFragment;
	private static OffersFragment offersFragment;
	private static CurrentOffersFragment currentOffersFragment;
	/**
	 * sortMode starts at 0, the date order from the menu. filterMode starts at the "all" radio id,
	 * so the first header shows every owner.
	 */
	private static int sortMode;
	private static int filterMode = R.id.marketfilterAll;
    @Override
	protected void onTabSelected(int position) {
		// Switching tabs rebuilds nothing; content is refreshed only in each fragment's onResume
		// and in onDataLoaded.
		;
	}
	@Override
	public boolean prepareTabs() {
		marketFragment = new MarketFragment();
        addTab(R.string.ViewMarket, marketFragment);
        offersFragment = new OffersFragment();
        addTab(R.string.ViewOffers, offersFragment);
        currentOffersFragment = new CurrentOffersFragment();
        addTab(R.string.ViewCurrentOffers, currentOffersFragment);
		return true;
	}
	@Override
	public boolean loadDataInBackground() {
		ServerApi.loadMarket();
		// The result reports whether the session is still logged in after the load, not whether
		// any list was filled.
		return ServerApi.loggedIn;
	}
	@Override
	public void onPreLoad() {
        // Clearing the lists first makes any refresh during the load draw no rows. It also makes
        // onResume see transferPlayers as null.
        SessionManager.transferPlayers = null;
        SessionManager.myOffers = null;
		SessionManager.offersToMe = null;
	}
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        // A result leads to an action only if it is RESULT_OK, carries an index, has exec set, and
        // the index still fits offersToMe. Otherwise nothing is sent.
        if (resultCode != RESULT_OK) return;
        final int index = returnIntent.getIntExtra("index", -1);
        final boolean accept = returnIntent.getBooleanExtra("accept", false);
        final boolean exec = returnIntent.getBooleanExtra("exec", false);
        if (index == -1) return;
        if (exec == false) return;
        if (SessionManager.offersToMe == null) return;
        if (index >= SessionManager.offersToMe.size()) return;
        Player offer = SessionManager.offersToMe.get(index);
        UserActionTask task;
        if (accept) {
            // Accepting an exchange sends a JSON request with the user id and one offer entry.
            // That entry lists the player ids demanded and offered, plus the price, under action
            // 23.
            if (offer.exchange != null) { // exchange
                JSONObject args = new JSONObject();
				try {
					JSONArray demandArray = new JSONArray();
					JSONArray offeredArray = new JSONArray();
					for (Player d : offer.exchange.demanded) {
                        demandArray.put(d.playerId);
                    }
					for (Player d : offer.exchange.offered) {
                        offeredArray.put(d.playerId);
                    }
					args.put("userid", SessionManager.currentUser.userId);
					JSONObject acceptOffer = new JSONObject();
                    acceptOffer.put("type", "ACCEPT");
                    acceptOffer.put("offerid", offer.offerId);
                    acceptOffer.put("exchange", 1);
                    acceptOffer.put("price", offer.exchange.price);
                    acceptOffer.put("tradables_demanded", demandArray);
                    acceptOffer.put("tradables_offered", offeredArray);
                    JSONArray acceptArray = new JSONArray();
					acceptArray.put(acceptOffer);
					args.put("offers", acceptArray);
                } catch (JSONException e) { return; }
                task = new UserActionTask(this, 23, args);
            } else {
                // Plain accepts use action 8 and declines use action 9, each with the offer object
                // and an empty string.
                task = new UserActionTask(this, 8, offer, "");
            }
        } else {
            task = new UserActionTask(this, 9, offer, "");
        }
        // The activity stays open after the task, and resume-on-done is set.
        task.setFinishOnDone(false);
        task.setResumeOnDone(true);
        task.execute();
    }
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Selecting the same id again does nothing. This also absorbs the call fired by
        // check(filterMode) during refreshMarket.
        if (checkedId != filterMode) {
            filterMode = checkedId;
            marketFragment.refreshMarket();
        }
	}
	@Override
	public void onClick(View v) {
        // Only the close button refreshes the market; other views routed here are ignored.
        if (v.getId() == R.id.buttonClose) marketFragment.refreshMarket();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Tracking is resumed here and in onRestart and paused in onStop, so each return to the
		// foreground reopens the tracked session.
		tracker.resumeTracking();
		tracker.trackEventItem(AnalyticsEvent.ViewAppeared, "Market");
	}
	@Override
    protected Dialog onCreateDialog(int id) {
        // The dialog id is used as the title, so callers must pass a string resource id. Pressing
        // OK closes the activity.
        return new AlertDialog.Builder(this)
            .setTitle(id)
            .setPositiveButton("OK",	new DialogInterface.OnClickListener() {
            		@Override
            		public void onClick(DialogInterface dialog, int whichButton) {
            			finish();
            		}
            	})
        	.create();
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.marketsort, menu);
		return true;
	}
	@Override
	protected void onDestroy() {
		// The progress dialog is dismissed before super.onDestroy so it is not left attached to a
		// window that is going away.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // The five sort items map to modes 0 to 4 and trigger a market refresh. Any other item
        // goes to the superclass.
        boolean selected = false;
        FileLogger.log("select");
        switch (item.getItemId()) {
			case R.id.MarketSortByDate:
				sortMode = 0;
                selected = true;
                break;
			case R.id.MarketSortByPosition:
				sortMode = 1;
                selected = true;
				break;
			case R.id.MarketSortByValue:
				sortMode = 2;
                selected = true;
				break;
			case R.id.MarketSortByPoints:
				sortMode = 3;
                selected = true;
				break;
			case R.id.MarketSortByOwner:
				sortMode = 4;
                selected = true;
				break;
		}
        if (selected) {
            marketFragment.refreshMarket();
            return true;
        } else return super.onOptionsItemSelected(item);
	}
	@Override
	public void onResume() {
		// The lists are null before the first load and after onPreLoad. In that case reloadNeeded
		// is set before super.onResume runs.
		if (SessionManager.transferPlayers  == null) reloadNeeded = true;
		super.onResume();
	}
	@Override
	public void onRestart() {
		super.onRestart();
		// back from the background without a new onCreate
		tracker.resumeTracking();
	}

	@Override
	public void onStop() {
		tracker.pauseTracking();
		super.onStop();
	}
	@Override
	public boolean onDataLoaded() {
		String message;
		// The fragments refresh in order and stop at the first that returns false. For example, if
		// the market fails, only "return market" is logged and the other two tabs are not
		// refreshed in this call. Null fragments are skipped, and the method returns true in every
		// case.
		if (marketFragment != null && !marketFragment.refreshMarket()) {
            message = "return market";
        } else if (offersFragment != null && !offersFragment.refreshOffers()) {
            message = "return offersfragment";
        } else {
            if (currentOffersFragment == null || currentOffersFragment.refreshCurrentOffers()) return true;
            message = "return currentoffersfragment";
        }
        FileLogger.log("market", message);
		return true;
	}
}
