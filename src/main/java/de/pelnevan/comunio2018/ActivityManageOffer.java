/*
 * Shows one player's details together with one of four action layouts: placing an offer, changing
 * or deleting an own offer, listing a player on the transfer market, or taking a player off it.
 * onCreate picks the player from a SessionManager list using the intent's index and source flags,
 * and the player's owner and transfer state choose the layout. When only an id is known,
 * OfferLoader fetches the data in the background and picks the layout afterwards. In the exchange
 * variant, players are added from two spinners that SpinnerLoader fills. updateTotals recomputes
 * earnings and expenses from the player rows and money fields whenever they change. The submit
 * buttons start UserActionTask with numeric action codes, either with a value string or with a
 * JSON offer.
 */
package de.pelnevan.comunio2018;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.pelnevan.comunio2018.activity.ActivityBase;
import de.pelnevan.comunio2018.activity.BaseActivity;
import de.pelnevan.comunio2018.activity.BaseAsyncTask;
import de.pelnevan.comunio2018.content.ThousandsTextWatcher;

/**
 * The activity registers itself as the TextWatcher on both money fields and as the item listener
 * on both exchange spinners, so edits and picks end in updateTotals or onItemSelected here.
 */
public class ActivityManageOffer extends BaseActivity implements
		TextWatcher, OnItemSelectedListener {
	/**
	 * Set only by setupExchangeViews. It stays null when no exchange layout is shown or that
	 * layout has no MoneyRequested field, so each reader checks it first.
	 */
	private EditText requestedMoneyField = null;
	/**
	 * Bound by setupOfferFields to the OfferMoney field of the current layout. updateTotals and
	 * the submit handlers read it, and setupExchangeViews may prefill it, so it must be bound
	 * before that method runs.
	 */
	private EditText offerMoneyField = null;
	private Button	buttonPlaceOffer;
	private Button	buttonAdd;
	private Button	buttonRemove;
	private Button	buttonCancel;
	/**
	 * The two fast-price buttons carry an Integer tag that updateTotals writes and
	 * PriceClickListener reads. They stay null when the layout has no FastSelect block.
	 */
	private View marketValueButton = null;
	private View marketValuePlus10Button = null;
	/**
	 * Non-null only while the exchange UI is in use. updateTotals, onItemSelected and
	 * SpinnerLoader return early when it is null, which keeps them inert for plain offers.
	 */
	private View exchangeLayout = null;
	/**
	 * Controls whether the watchlist buttons appear. It comes from the intent, and OfferLoader
	 * sets it to true.
	 */
	private boolean fromWatchlist = false;
	/**
	 * Set true by PriceClickListener while it writes several fields in code. The text watcher
	 * callbacks then skip updateTotals until the last field is written, and the totals are
	 * computed once afterwards.
	 */
	private boolean suppressUpdates = false;

	/**
	 * The player being managed. The layout methods use it without a null check, so it must be
	 * assigned before any show*Layout call.
	 */
	private Player player = null;

	/**
	 * Used when only a player id is known. It loads the player and offer data off the UI thread,
	 * then chooses the layout on the UI thread.
	 */
	private static class OfferLoader extends BaseAsyncTask<Void, Void, Void> {
		Player player;
		public OfferLoader(ActivityManageOffer offer, Player player) {
			super(offer);
			this.player = player;
		}

		/**
		 * Loads the watchlist and player info. If the user has an own offer, it also loads the
		 * market and copies the offer amount from every entry with the same offerId in three
		 * session lists, checked in order. A later list overwrites an earlier one: an offer found
		 * in both transferPlayers and offersToMe takes its amount from offersToMe.
		 */
		protected Void loadOfferData(Void... params) {
			ServerApi.loadWatchlist();
			ServerApi.loadPlayerInfo(player);
			if (player.hasOwnOffer) {
				ServerApi.loadMarket();
				if (SessionManager.transferPlayers != null)
					for (Player _entry: SessionManager.transferPlayers)
						if (_entry.offerId == player.offerId)
							player.offerAmount = _entry.offerAmount;
				if (SessionManager.myOffers != null)
					for (Player _entry: SessionManager.myOffers)
						if (_entry.offerId == player.offerId) {
							// Only myOffers entries supply the exchange details. Copying them lets
							// showChangeOfferLayout choose the exchange variant.
							player.offerAmount = _entry.offerAmount;
							player.exchange = _entry.exchange;
						}
				if (SessionManager.offersToMe != null)
					for (Player _entry: SessionManager.offersToMe)
						if (_entry.offerId == player.offerId)
							player.offerAmount = _entry.offerAmount;
			}
			return null;
		}

		/**
		 * Runs after loading. It does nothing if the activity is gone. A null currentUser counts
		 * as not owner.
		 */
		@Override
		protected void dismissDialog(Void result) {
			super.dismissDialog(result);
			ActivityManageOffer _activity = (ActivityManageOffer) getActivity();
			if (_activity == null) return;
			_activity.fromWatchlist = true;
			boolean _owner = SessionManager.currentUser != null && player.ownerId == SessionManager.currentUser.userId;
			// An empty last name is replaced by the nickname, so the detail view and spinner rows
			// still show a name.
			if (player.lastName.length() == 0) player.lastName = player.nickname;
			// Owner: the market flag picks remove or add. Otherwise an own offer leads to the
			// change layout and anything else to the place layout.
			if (_owner) {
				if (player.onExchangeMarket) _activity.showRemoveFromMarketLayout();
				else _activity.showAddToMarketLayout();
			}
			else if (player.hasOwnOffer) _activity.showChangeOfferLayout();
			else _activity.showPlaceOfferLayout();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs on the background thread. onPostExecute then hands over to dismissDialog on the
			// UI thread.
			return loadOfferData(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			dismissDialog(result);
		}

	}

	@Override
	public boolean allowsBackNavigation() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // These base-class flags are assigned before super.onCreate, so they are already in place
        // while it runs.
        showAds = false;
        interstitialEnabled = false;
        loadsOnResume = false;
		super.onCreate(savedInstanceState);
		// Index into whichever session list the source flags select. For news it is instead used
		// as the player id. It defaults to -1 when missing.
		int id = getIntent().getIntExtra("arrayid", -1);
		boolean fromNews = getIntent().getBooleanExtra("fromNews", false);
		boolean fromMarket = getIntent().getBooleanExtra("fromMarket", false);
		boolean fromCurrent = getIntent().getBooleanExtra("fromCurrent", false);
		boolean fromSearch = getIntent().getBooleanExtra("fromSearch", false);
		boolean fromLineup = getIntent().getBooleanExtra("fromLineup", false);
		boolean fromOtherTeam = getIntent().getBooleanExtra("fromOtherTeam", false);
		getIntent().getBooleanExtra("fromWatchSearch", false);
		this.fromWatchlist = getIntent().getBooleanExtra("fromWatchlist", false);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		boolean _error = false;
		// From news only an id is known, so a bare Player is filled by OfferLoader and the layout
		// appears only when loading ends.
		if (fromNews) {
			player = new Player();
			player.playerId = id;
			new OfferLoader(this, player).execute(new Void[0]);
		}
		else if (fromWatchlist) {
			if (fromSearch)
				player = SessionManager.searchResults.get(id);
			else {
				// A missing watchlist marks a communication error. player stays null and no layout
				// is shown.
				if (SessionManager.watchlistPlayers == null) {
					_error = true;
					player = null;
				}
				else
					player = SessionManager.watchlistPlayers.get(id);
			}
			if(player != null) {
				FileLogger.log("ActivityManageOffer", "fromWatchlist: player.ownerId = " + player.ownerId + " ,  player.offerStatus = "
						+ player.transferState + " , Player.tra.pending = " + Player.TransferState.pending +
						" ,  State.accountInfo.comid = " + SessionManager.currentUser.userId);
				// Checked in order: a foreign player not pending gets the place layout, any
				// pending player gets the change layout, an own player gets remove or add by its
				// market flag. So an own pending player lands in the change layout.
				if (player.ownerId != SessionManager.currentUser.userId && player.transferState != Player.TransferState.pending) {
					showPlaceOfferLayout();
					FileLogger.log("ActivityManagerOffer", "Calling PlaceOffer()");
				}
				else if (player.transferState == Player.TransferState.pending) {
					showChangeOfferLayout();
					FileLogger.log("ActivityManagerOffer", "Calling ChangeOffer()");
				}
				else if (player.ownerId == SessionManager.currentUser.userId) {
					if (player.onExchangeMarket) {
						showRemoveFromMarketLayout();
						FileLogger.log("ActivityManagerOffer", "Calling RemoveFromMarket()");
					}
					else {
						showAddToMarketLayout();
						FileLogger.log("ActivityManagerOffer", "Calling AddToMarket()");
					}
				}
			}
		} 
		else if (fromMarket || fromCurrent) {
			// fromMarket is tested first, so with both flags set the transfer list wins. If the
			// selected list is missing, this counts as an error.
			if (SessionManager.transferPlayers != null && fromMarket)
				player = SessionManager.transferPlayers.get(id);
			else if (SessionManager.myOffers != null && fromCurrent)
				player = SessionManager.myOffers.get(id);
			else {
				_error = true;
				player = null;
			}
			if(player != null) {
				FileLogger.log("ActivityManageOffer", "fromWatchlist: player.ownerId = " + player.ownerId + " ,  player.offerStatus = "
						+ player.transferState + " , Player.tra.pending = " + Player.TransferState.pending +
						" ,  State.accountInfo.comid = " + SessionManager.currentUser.userId);
				// Pending goes to the change layout. An own player not pending goes straight to
				// the remove layout, without checking the market flag as the watchlist branch
				// does.
				if (player.ownerId == SessionManager.currentUser.userId || player.transferState == Player.TransferState.pending) {
					if (player.transferState == Player.TransferState.pending) {
						showChangeOfferLayout();
					}
					else if (player.ownerId == SessionManager.currentUser.userId) {
						showRemoveFromMarketLayout();
					}
				}
				else {
					showPlaceOfferLayout();
				}
			}
		}
		else if (fromOtherTeam) {
			if(SessionManager.managerPlayers != null) {
				player = SessionManager.managerPlayers.get(id);
				// A foreign team's player: pending leads to the change layout, anything else to
				// the place layout.
				if (player.transferState == Player.TransferState.pending) {
					showChangeOfferLayout();
				} else {
					showPlaceOfferLayout();
				}
			}
			else
				_error = true;
		}
		else if (fromLineup) {
			if (SessionManager.playerPool == null)
				_error = true;
			else {
				player = SessionManager.playerPool.get(id);
				// Lineup players with an accepted offer get the place layout, where
				// showPlaceOfferLayout hides the price inputs and the submit button.
				if (player.hasAcceptedOffer)
					showPlaceOfferLayout();
				else {
					if (player.onExchangeMarket)
						showRemoveFromMarketLayout();
					else
						showAddToMarketLayout();
				}
			}
		}
		else {
			// With no source flag, the index points into managerPlayers and only the add or remove
			// layout is offered.
			if (SessionManager.managerPlayers == null)
				_error = true;
			else {
				player = SessionManager.managerPlayers.get(id);
				if (player.onExchangeMarket)
					showRemoveFromMarketLayout();
				else
					showAddToMarketLayout();
			}
		}
		
		// A single error message covers every branch that found its list missing.
		if (_error) {
			MessageDialogFragment.showServerMessage(this, "there has been communication error, please restart application.");
		}        
		// Paired with pauseTracking in onStop and resumeTracking in onRestart.
		tracker.resumeTracking();
	}

	/**
	 * Binds offerMoneyField inside the given parent with two watchers: thousands grouping, and
	 * this activity for totals. The fast-price buttons are wired only when the layout includes
	 * them.
	 */
	private void setupOfferFields(View parent) {
		// some layouts include the fast auction buttons, some don't
		boolean useFastSelect = parent.findViewById(R.id.FastSelect) != null;
		offerMoneyField = (EditText) parent.findViewById(R.id.OfferMoney);
		offerMoneyField.addTextChangedListener(new ThousandsTextWatcher());
		offerMoneyField.addTextChangedListener(this);
		if (useFastSelect) {
			TextView _offer_input = offerMoneyField;
			marketValueButton = parent.findViewById(R.id.ButtonMarketValue);
			marketValuePlus10Button = parent.findViewById(R.id.ButtonMarketValuePlus10Perc);
			View recommendedPriceButton = parent.findViewById(R.id.ButtonRecommendedPrice);
			// For owner id 1 the base price is the larger of value and marketPrice, and no
			// requested field is passed. Example: value 1,000,000 and marketPrice 1,200,000 give
			// 1200000, or 1320000 with 10%. Other owners use value and pass MoneyRequested.
			if (player.ownerId == 1) {
				marketValueButton.setOnClickListener(new PriceClickListener(_offer_input, null, Math.max(player.value, player.marketPrice), false));
				marketValuePlus10Button.setOnClickListener(new PriceClickListener(_offer_input, null, Math.max(player.value, player.marketPrice), true));
			}
			else {
				marketValueButton.setOnClickListener(new PriceClickListener(_offer_input, (TextView) parent.findViewById(R.id.MoneyRequested), player.value, false));
				marketValuePlus10Button.setOnClickListener(new PriceClickListener(_offer_input, (TextView) parent.findViewById(R.id.MoneyRequested), player.value, true));
			}
			// The recommended-price button is shown only for a marketPrice of 160000 or more. It
			// never gets a tag, so it writes marketPrice.
			if (player.marketPrice >= 160000)
				recommendedPriceButton.setOnClickListener(new PriceClickListener(_offer_input, null, player.marketPrice, false));
			else
				recommendedPriceButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Writes a preset price, or the exchange difference stored in the clicked button's tag, into
	 * the money fields.
	 */
	private class PriceClickListener implements OnClickListener {
		private final TextView moneyField;
		private final TextView requestedField;
		private int price;

		PriceClickListener(TextView moneyField, TextView requestedField, int price, boolean add_10_percent) {
			this.moneyField = moneyField;
			this.requestedField = requestedField;
			this.price = price;
			// Integer division truncates the 10%: 1,234,567 becomes 1,234,567 + 123,456 =
			// 1,358,023.
			if (add_10_percent)
				this.price += price / 10;
		}

		/**
		 * A missing or zero tag writes the fixed price. A negative tag is money we receive, so its
		 * absolute value goes into the requested field and the offer field is emptied. A positive
		 * tag is money we pay, so it goes into the offer field when a requested field exists, and
		 * the requested field is emptied. Example: requested players 3,000,000 and offered players
		 * 5,000,000 give tag -2,000,000, so 2000000 is requested.
		 */
		public void onClick(View v) {
			int _total_diff = 0;
			if (v.getTag() != null)
				_total_diff = ((Integer)v.getTag()).intValue();
			suppressUpdates = true;
			if (_total_diff == 0)
				moneyField.setText("" + price);
			else if (_total_diff < 0) { // we earn money
				if (requestedField != null)
					requestedField.setText("" + (-_total_diff));
				moneyField.setText("");
			}
			else {                      // we pay money
				if (requestedField != null)
					moneyField.setText(""+_total_diff);
				requestedField.setText("");
			}
			suppressUpdates = false;
			updateTotals();
		}

	}


	@Override
	public void onResume() {
		super.onResume();
		// Leaves the screen as soon as it resumes without a login.
		if (!ServerApi.loggedIn) finish();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// back from the background without a new onCreate
		tracker.resumeTracking();
	}

	@Override
	public void onStop() {
		// Tracking pauses before the base class stops.
		tracker.pauseTracking();
		super.onStop();
	}

	/**
	 * Inflates a row for the player and tags both the row and its remove button with the Player.
	 * updateTotals, the submit handlers and duplicate checks all read players back from these
	 * tags. Adding a row recolours the container and recomputes totals.
	 */
	private void addPlayerRow(Player tradedPlayer, ViewGroup containerView) {
		View _child_view = tradedPlayer.inflateWithOptions(ActivityManageOffer.this, true);
		_child_view.setTag(tradedPlayer);
		ImageButton _button_remove_player = (ImageButton) _child_view.findViewById(R.id.ButtonRemovePlayer);
		_button_remove_player.setTag(tradedPlayer);
		_button_remove_player.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Player player = (Player) v.getTag();
				ViewGroup _container;
				// Own players live in the offered container and all others in the requested one.
				// The remove button finds its container from the owner rather than from where the
				// row was added.
				if (player.ownerId == SessionManager.currentUser.userId)
					_container = (ViewGroup)exchangeLayout.findViewById(R.id.ExchangePlayersOffered);
				else
					_container = (ViewGroup)exchangeLayout.findViewById(R.id.ExchangePlayersRequested);
				// Untagged children are skipped. Only the first row with the same playerId is
				// removed.
				for (int i = 0; i < _container.getChildCount(); i++) {
					if (_container.getChildAt(i).getTag() == null)
						continue;
					if (((Player)_container.getChildAt(i).getTag()).playerId == player.playerId) {
						_container.removeViewAt(i);
						break;
					}
				}
				updateTotals();
				alternateRowColors(_container);
			}
		});
		containerView.addView(_child_view);
		alternateRowColors(containerView);
		updateTotals();
	}

	/**
	 * Does nothing without an exchange layout. It starts one SpinnerLoader for the owner's team
	 * (players to request) and one for the current user's team (players to offer), and hooks the
	 * watchers onto the requested-money field.
	 */
	private void setupExchangeViews(){
		if (exchangeLayout == null) return;
		((TextView)exchangeLayout.findViewById(R.id.ExchangeRequestedFrom)).setText(
				getResources().getString(R.string.ExchangeRequestFrom, player.ownerName));
		((TextView)exchangeLayout.findViewById(R.id.ExchangeOfferTo)).setText(
				getResources().getString(R.string.ExchangeOfferTo, player.ownerName));
		new SpinnerLoader(this, R.id.ExchangeAddRequestSpinner, player.ownerId).execute(new Void[0]);
		new SpinnerLoader(this, R.id.ExchangeAddOfferSpinner, SessionManager.currentUser.userId).execute(new Void[0]);
		requestedMoneyField = (EditText) exchangeLayout.findViewById(R.id.MoneyRequested);
		if (requestedMoneyField != null) {
			requestedMoneyField.addTextChangedListener(new ThousandsTextWatcher());
			requestedMoneyField.addTextChangedListener(this);
		}
		if (player.exchange == null) return;

		ViewGroup _container_left = (ViewGroup) exchangeLayout.findViewById(R.id.ExchangePlayersRequested);
		for (Player _entry: player.exchange.demanded) addPlayerRow(_entry, _container_left);
		ViewGroup _container_right = (ViewGroup) exchangeLayout.findViewById(R.id.ExchangePlayersOffered);
		for (Player _entry: player.exchange.offered) addPlayerRow(_entry, _container_right);

		// A stored exchange price is net: negative means money we receive, positive money we pay.
		// So -500000 prefills 500000 as requested, and 500000 prefills the offer field. Writing a
		// field triggers updateTotals through the watchers.
		if (requestedMoneyField != null && player.exchange.price != 0) {
			if (player.exchange.price < 0) requestedMoneyField.setText("" + (-player.exchange.price));
			else offerMoneyField.setText("" + player.exchange.price);
		}
	}

	/**
	 * Loads a team's players in the background if they are missing, then fills a spinner with
	 * them. selectedPosition is fixed at 0, the prompt entry.
	 */
	private static class SpinnerLoader extends BaseAsyncTask<Void, Void, Void> {
		final int selectedPosition = 0;
		final int teamId;
		final int spinnerId;
		
		public SpinnerLoader(ActivityBase activity, int spinnerId, int teamId) {
			super(activity);
			this.teamId = teamId;
			this.spinnerId = spinnerId;
		}

		protected Void loadSpinnerData(Void... params) {
			// The user's own squad is fetched only when playerPool is null. Other teams go through
			// managerPlayers.
			if (teamId == SessionManager.currentUser.userId) {
				if (SessionManager.playerPool == null)
					ServerApi.refreshLineup();
			}
			else {
				// managerPlayers is shared by every team view. If it holds another team's players,
				// judged by the first entry's owner, it is cleared so the load below fetches this
				// team's players.
				if (SessionManager.managerPlayers != null && !SessionManager.managerPlayers.isEmpty() && SessionManager.managerPlayers.get(0).ownerId != teamId)
					SessionManager.managerPlayers = null;
				// Runs after the clearing above, so a list belonging to another team is reloaded
				// for this team.
				if (SessionManager.managerPlayers == null)
					ServerApi.loadManagerLineup(teamId);
			}
			return null;
		}

		/**
		 * Builds rows of lastName, value and points after a leading prompt entry. Spinner position
		 * p therefore maps to list index p-1, which onItemSelected relies on. It returns early if
		 * the activity or its exchange layout is gone.
		 */
		@TargetApi(Build.VERSION_CODES.KITKAT)
		@Override
		protected void dismissDialog(Void result) {
			final ActivityManageOffer _activity = (ActivityManageOffer) getActivity();
			if (_activity == null) return;
			if (_activity.exchangeLayout == null) return;
			ArrayList<String> _spinner_data = new ArrayList<String>();
			_spinner_data.add(_activity.getString(R.string.select));
			if (teamId == SessionManager.currentUser.userId) {
				if (SessionManager.playerPool != null) {
					for (int i = 0; i < SessionManager.playerPool.size(); i++)
						_spinner_data.add(SessionManager.playerPool.get(i).lastName + " - " + SessionManager.playerPool.get(i).value + " - " + SessionManager.playerPool.get(i).points);
				}
			}
			else {
				if (SessionManager.managerPlayers != null) {
					for (int i = 0; i < SessionManager.managerPlayers.size(); i++)
						_spinner_data.add(SessionManager.managerPlayers.get(i).lastName + " - " + SessionManager.managerPlayers.get(i).value + " - " + SessionManager.managerPlayers.get(i).points);
				}
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(_activity, R.layout.admin_spinner_item, _spinner_data);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			Spinner spinner = (Spinner) _activity.exchangeLayout.findViewById(spinnerId);
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(_activity);
			// Selecting position 0 shows the prompt, and onItemSelected ignores that position.
			if (selectedPosition < spinner.getCount())
				spinner.setSelection(selectedPosition);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs on the background thread. onPostExecute passes the result to dismissDialog on
			// the UI thread.
			return loadSpinnerData(params);
		}

		@TargetApi(Build.VERSION_CODES.KITKAT)
		@Override
		protected void onPostExecute(Void result) {
			dismissDialog(result);
		}

		@Override
		protected void onPreExecute() {
			// loads silently without a progress dialog
		}

	}

	/**
	 * Inflates the offer layout inside the player's detail view. The exchange block is used only
	 * when the user has exchange enabled and ownerId is above 1. Otherwise exchangeLayout is set
	 * to null, so the totals and spinner code stay inert.
	 */
	private void showPlaceOfferLayout() {
		LayoutInflater _inflater = this.getLayoutInflater();
		View _view_place_offer = _inflater.inflate(R.layout.offerplace, (ViewGroup) findViewById(R.id.ScrollContentWrapper));
		ScrollView _scrollView = (ScrollView) player.createDetailView(this, _view_place_offer, false);
		((LinearLayout)findViewById(R.id.PlayerWrapper)).addView(_scrollView);
		updateWatchlistButtons(fromWatchlist);

		View _player_view = null;
		if (SessionManager.currentUser.exchangeEnabled && player.ownerId > 1) {
			findViewById(R.id.TextOffer).setVisibility(View.GONE);
			findViewById(R.id.BottomOfferLayout).setVisibility(View.GONE);
			exchangeLayout = findViewById(R.id.OfferPlaceExchangeLayout);
			_player_view = exchangeLayout;
		}
		else {
			findViewById(R.id.OfferPlaceExchangeLayout).setVisibility(View.GONE);
			_player_view = findViewById(R.id.BottomOfferLayout);
			exchangeLayout = null;
		}
		buttonPlaceOffer = (Button) _view_place_offer.findViewById(R.id.ButtonPlaceOffer);
		buttonCancel = (Button) _view_place_offer.findViewById(R.id.ButtonCancel);
		// Offer fields are bound before setupExchangeViews, because prefilling an exchange price
		// writes to offerMoneyField.
		setupOfferFields(_player_view);
		setupExchangeViews();

		// With exchange disabled and the player not on the market, or when an offer is already
		// accepted, every price input is hidden. An accepted offer also hides the submit button.
		if (!(SessionManager.currentUser.exchangeEnabled || player.onExchangeMarket) || player.hasAcceptedOffer) {
			findViewById(R.id.TextOffer).setVisibility(View.GONE);
			findViewById(R.id.BottomOfferLayout).setVisibility(View.GONE);
			findViewById(R.id.OfferPlaceExchangeLayout).setVisibility(View.GONE);
			if (player.hasAcceptedOffer) buttonPlaceOffer.setVisibility(View.GONE);
		}
		// Opened from the watchlist for a player who is not on the market and has no exchange
		// route, only the details remain visible.
		if (fromWatchlist && !player.onExchangeMarket && !(SessionManager.currentUser.exchangeEnabled && player.ownerId > 1)) {
			findViewById(R.id.TextOffer).setVisibility(View.GONE);
			findViewById(R.id.BottomOfferLayout).setVisibility(View.GONE);
			buttonPlaceOffer.setVisibility(View.GONE);
			findViewById(R.id.OfferPlaceExchangeLayout).setVisibility(View.GONE);
		}
		// OnClickListener for Button "PlaceOffer"
		buttonPlaceOffer.setOnClickListener(new OnClickListener() {
			// Collects player ids from the tagged rows of both containers. It treats the bid as an
			// exchange when the requested side has more than the target player's own row, or
			// anything is offered. It rejects an empty requested side, and more than one requested
			// player with nothing offered.
			public void onClick(View view) {
				JSONArray demanded = new JSONArray();
				JSONArray offered = new JSONArray();
				boolean is_exchange = false;
				if (exchangeLayout != null) {
					ViewGroup _items_demanded = (ViewGroup) exchangeLayout.findViewById(R.id.ExchangePlayersRequested);
					if (_items_demanded.getChildCount() > 1) is_exchange = true; // 1 is for our own player
					for (int i = 0; i < _items_demanded.getChildCount(); i++)
						demanded.put(((Player)_items_demanded.getChildAt(i).getTag()).playerId);
					ViewGroup _items_offered = (ViewGroup) exchangeLayout.findViewById(R.id.ExchangePlayersOffered);
					if (_items_offered.getChildCount() > 0) is_exchange = true;
					for (int i = 0; i < _items_offered.getChildCount(); i++)
						offered.put(((Player)_items_offered.getChildAt(i).getTag()).playerId);
					if (demanded.length() == 0) {
						MessageDialogFragment.showServerMessage(ActivityManageOffer.this,
								getResources().getString(R.string.ExchangeAddOnePlayer));
						return;
					}
					if (demanded.length() > 1 && offered.length() == 0) {
						MessageDialogFragment.showServerMessage(ActivityManageOffer.this,
								getResources().getString(R.string.ExchangeErrorNewExchange));
						return;
					}
				}
				int value = 0;
				// Dots are stripped before parsing, so "1.500.000" becomes 1500000. An empty field
				// counts as 0, and non-digits show the OnlyNumbers dialog.
				String _value_string = offerMoneyField.getText().toString().replace(".", "");
				if (_value_string.length() > 0) {
					try {
						value = Integer.parseInt(_value_string);
					}catch(Exception nfe) {
						MessageDialogFragment.showDialogById(ActivityManageOffer.this, R.string.OnlyNumbers);
						return;
					}
				}
				int money_demanded = 0;
				String _requested_string = "";
				// Requested money is read only when players are offered, matching updateTotals,
				// which shows that field only then.
				if (requestedMoneyField != null && offered.length() > 0)
					_requested_string = requestedMoneyField.getText().toString().replace(".", "");
				if (_requested_string.length() > 0) {
					try {
						money_demanded = Integer.parseInt(_requested_string);
					}catch(Exception nfe) {
						MessageDialogFragment.showDialogById(ActivityManageOffer.this, R.string.OnlyNumbers);
						return;
					}
				}
				UserActionTask postBidTask = null;
				// The exchange is sent as one NEW offer whose price is the net amount: offer money
				// minus requested money. Example: 2,000,000 offered and 500,000 requested give
				// 1,500,000; no offer and 800,000 requested give -800,000.
				if (is_exchange) {
					JSONObject _params = new JSONObject();;
					try {
						_params.put("userid", SessionManager.currentUser.userId);
						JSONObject _offer = new JSONObject();
						_offer.put("type", "NEW");
						_offer.put("exchange", 1);
						_offer.put("price", value - money_demanded);
						_offer.put("tradables_demanded", demanded);
						_offer.put("tradables_offered", offered);
						JSONArray _offers_array = new JSONArray();
						_offers_array.put(_offer);
						_params.put("offers", _offers_array);
					} catch (JSONException e) {
						// A JSON build failure drops the click without a message.
						return;
					}
					postBidTask = new UserActionTask(ActivityManageOffer.this, 23, _params);
				}
				else
					if (player.onExchangeMarket) {
						postBidTask = new UserActionTask(ActivityManageOffer.this, 0, player, _value_string);
					}
					else {
						postBidTask = new UserActionTask(ActivityManageOffer.this, 1, player, _value_string);
					}
				postBidTask.execute(new Void[0]);
			}
		});
		buttonCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		// The target player's row goes into the requested container last. This is the single row
		// the exchange check above discounts.
		if (exchangeLayout != null) {
			ViewGroup _container = (ViewGroup) exchangeLayout.findViewById(R.id.ExchangePlayersRequested);
			if (_container != null)
				addPlayerRow(player, _container);
		}
	}

	/**
	 * Reuses the offer layout with its price field relabelled as a recommended price and the
	 * exchange block hidden. The entered price is sent to list the player.
	 */
	private void showAddToMarketLayout() {
		LayoutInflater	_inflater = this.getLayoutInflater();
		View _view_place_offer = _inflater.inflate(R.layout.offerplace, (ViewGroup) findViewById(R.id.ScrollContentWrapper));
		ScrollView _scrollView = (ScrollView) player.createDetailView(this, _view_place_offer, true);
		((LinearLayout)findViewById(R.id.PlayerWrapper)).addView(_scrollView);
		updateWatchlistButtons(fromWatchlist);
		((TextView) findViewById(R.id.TextOffer)).setText(R.string.RecommendedPrice);
		buttonPlaceOffer = (Button) findViewById(R.id.ButtonPlaceOffer);
		buttonPlaceOffer.setText(R.string.AddToMarket);
		buttonCancel = (Button) findViewById(R.id.ButtonCancel);

		_view_place_offer.findViewById(R.id.OfferPlaceExchangeLayout).setVisibility(View.GONE);
		View _player_view = _view_place_offer.findViewById(R.id.BottomOfferLayout);
	
		setupOfferFields(_player_view);
		((EditText) _player_view.findViewById(R.id.OfferMoney)).addTextChangedListener(new ThousandsTextWatcher());
		// OnClickListener for Button "PlaceOffer"
		class AddToMarketListener implements OnClickListener {
			private EditText offerField;
			private Player player;
			AddToMarketListener(EditText offer_field, Player player) {
				this.offerField = offer_field;
				this.player = player;
			}
			/**
			 * Only emptiness is checked before the dot-stripped text is sent with action 2.
			 */
			public void onClick(View view) {
				String _value_string = offerField.getText().toString().replace(".", "");
				if (_value_string.length() == 0) {
					MessageDialogFragment.showServerMessageCode(ActivityManageOffer.this, R.string.OnlyNumbers);
					return;
				}
				UserActionTask _add_player_task = new UserActionTask(ActivityManageOffer.this, 2, player, _value_string);
				_add_player_task.execute(new Void[0]);
			}
		}
		buttonPlaceOffer.setOnClickListener(new AddToMarketListener((EditText) _player_view.findViewById(R.id.OfferMoney), player));
		buttonCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
	}

	/**
	 * Hides every price input. The submit button, relabelled, sends action 3 with an empty value.
	 */
	private void showRemoveFromMarketLayout() {
		LayoutInflater _inflater = this.getLayoutInflater();
		View _view_place_offer = _inflater.inflate(R.layout.offerplace, (ViewGroup) findViewById(R.id.ScrollContentWrapper));
		ScrollView _scrollView = (ScrollView) player.createDetailView(this, _view_place_offer, true);
		((LinearLayout)findViewById(R.id.PlayerWrapper)).addView(_scrollView);
		updateWatchlistButtons(fromWatchlist);

		_view_place_offer.findViewById(R.id.BottomOfferLayout).setVisibility(View.GONE);
        _view_place_offer.findViewById(R.id.OfferPlaceExchangeLayout).setVisibility(View.GONE);
		buttonPlaceOffer = (Button)findViewById(R.id.ButtonPlaceOffer);
		buttonPlaceOffer.setText(R.string.RemoveFromMarket);
		buttonCancel = (Button)findViewById(R.id.ButtonCancel);

		// OnClickListener for Button "PlaceOffer"
		class RemoveFromMarketListener implements OnClickListener {
			private Player player;
			RemoveFromMarketListener(Player player) {
				this.player = player;
			}
			public void onClick(View view) {
				UserActionTask _add_player_task = new UserActionTask(ActivityManageOffer.this, 3, player, "");
				_add_player_task.execute(new Void[0]);
			}
		}
		buttonPlaceOffer.setOnClickListener(new RemoveFromMarketListener(player));
		buttonCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
	}

	/**
	 * Inflates the change layout. The exchange block is used only when exchange is enabled,
	 * ownerId is above 1, and the offer already carries exchange details. Otherwise the current
	 * offer amount is shown with thousands grouping, for example 1500000 as 1,500,000 using the
	 * default locale's separator.
	 */
	private void showChangeOfferLayout() {
		LayoutInflater	_inflater = this.getLayoutInflater();
		View _view_place_offer = _inflater.inflate(R.layout.offerchange, (ViewGroup) findViewById(R.id.ScrollContentWrapper));
		LinearLayout _layout = (LinearLayout)findViewById(R.id.PlayerWrapper);
		ScrollView _scrollView = (ScrollView) player.createDetailView(this,  _view_place_offer, false);
		updateWatchlistButtons(fromWatchlist);

		View _player_view = null;
		if (SessionManager.currentUser.exchangeEnabled && player.ownerId > 1 && player.exchange != null) {
			findViewById(R.id.OfferChangeLayout).setVisibility(View.GONE);
			exchangeLayout = findViewById(R.id.OfferPlaceExchangeLayout);
			_player_view = exchangeLayout;
		}
		else {
			findViewById(R.id.OfferPlaceExchangeLayout).setVisibility(View.GONE);
			_player_view = findViewById(R.id.OfferChangeLayout);
			TextView _text_my_offer = (TextView) findViewById(R.id.TextMyOffer);
			if(_text_my_offer != null) {
				DecimalFormat _decimal_format = new DecimalFormat(",##0");
				_text_my_offer.setText(_decimal_format.format(player.offerAmount));
			}
			exchangeLayout = null;
		}
		_layout.addView(_scrollView);

		setupOfferFields(_player_view);
		setupExchangeViews();

		Button buttonChangeOffer = (Button)findViewById(R.id.ButtonChangeOffer);
		Button buttonDeleteOffer = (Button)findViewById(R.id.ButtonDeleteOffer);
		buttonCancel = (Button)findViewById(R.id.ButtonCancel);

		// OnClickListener for Button "PlaceOffer"
		class ChangeOfferListener implements OnClickListener {
			private EditText offerField;
			private Player player;
			private boolean deleteOffer;
			ChangeOfferListener(EditText offer_field, Player player, boolean deleteOffer) {
				this.offerField = offer_field;
				this.player = player;
				this.deleteOffer = deleteOffer;
			}

			/**
			 * Delete sends action 4. A plain change parses the field, and here an empty field
			 * fails parsing and shows OnlyNumbers instead of counting as 0. For owner id 1, an
			 * amount below the smaller of value and marketPrice is refused: with 1,000,000 and
			 * 900,000, a bid of 850,000 is too low.
			 */
			public void onClick(View view) {
				UserActionTask changeOfferTask = null;
				if (deleteOffer) {
					changeOfferTask = new UserActionTask(ActivityManageOffer.this, 4, player, "");
				}
				else if (player.exchange == null) {
					String _value_string = offerField.getText().toString().replace(".", "");
					int _value;
					try {
						 _value = Integer.parseInt(_value_string);
					}catch(NumberFormatException nfe) {
						MessageDialogFragment.showDialogById(ActivityManageOffer.this, R.string.OnlyNumbers);
						return;
					}
					if (_value < Math.min(player.value,player.marketPrice) && player.ownerId == 1) {
						MessageDialogFragment.showDialogById(ActivityManageOffer.this, R.string.OfferTooLow);
						return;
					}
					changeOfferTask = new UserActionTask(ActivityManageOffer.this, 5, player, _value_string);
				}
				else {
					// An exchange change requires at least one requested and one offered player.
					// It then sends a CHANGE offer carrying the offerId and the same net price as
					// a new exchange.
					JSONArray demanded = new JSONArray();
					JSONArray offered = new JSONArray();
					if (exchangeLayout != null) {
						ViewGroup _items_demanded = (ViewGroup) exchangeLayout.findViewById(R.id.ExchangePlayersRequested);
						for (int i = 0; i < _items_demanded.getChildCount(); i++)
							demanded.put(((Player)_items_demanded.getChildAt(i).getTag()).playerId);
						if (demanded.length() == 0) {
							MessageDialogFragment.showServerMessage(ActivityManageOffer.this,
									getResources().getString(R.string.ExchangeAddOnePlayer));
							return;
						}
						ViewGroup _items_offered = (ViewGroup) exchangeLayout.findViewById(R.id.ExchangePlayersOffered);
						for (int i = 0; i < _items_offered.getChildCount(); i++)
							offered.put(((Player)_items_offered.getChildAt(i).getTag()).playerId);
						if (offered.length() == 0) {
							MessageDialogFragment.showServerMessage(ActivityManageOffer.this,
									getResources().getString(R.string.ExchangeErrorIsExchange));
							return;
						}
					}
					int value = 0;
					String _value_string = offerMoneyField.getText().toString().replace(".", "");
					if (_value_string.length() > 0) {
						try {
							value = Integer.parseInt(_value_string);
						}catch(Exception nfe) {
							MessageDialogFragment.showDialogById(ActivityManageOffer.this, R.string.OnlyNumbers);
							return;
						}
					}
					int money_demanded = 0;
					_value_string = "";
					if (requestedMoneyField != null && offered.length() > 0)
						_value_string = requestedMoneyField.getText().toString().replace(".", "");
					if (_value_string.length() > 0) {
						try {
							money_demanded = Integer.parseInt(_value_string);
						}catch(Exception nfe) {
							MessageDialogFragment.showServerMessageCode(ActivityManageOffer.this, R.string.OnlyNumbers);
							return;
						}
					}
					JSONObject _params = new JSONObject();;
					try {
						_params.put("userid", SessionManager.currentUser.userId);
						JSONObject _offer = new JSONObject();
						_offer.put("type", "CHANGE");
						_offer.put("offerid", player.offerId);
						_offer.put("price", value - money_demanded);
						_offer.put("exchange", 1);
						_offer.put("tradables_demanded", demanded);
						_offer.put("tradables_offered", offered);
						JSONArray _offers_array = new JSONArray();
						_offers_array.put(_offer);
						_params.put("offers", _offers_array);
					} catch (JSONException e) {
						return;
					}
					changeOfferTask = new UserActionTask(ActivityManageOffer.this, 23, _params);
				}
				changeOfferTask.execute(new Void[0]);
			}
		}

		// Both buttons share one listener class. The flag alone decides between changing and
		// deleting.
		buttonChangeOffer.setOnClickListener(new ChangeOfferListener((EditText) findViewById(R.id.OfferMoney), player, false));
		buttonDeleteOffer.setOnClickListener(new ChangeOfferListener((EditText) findViewById(R.id.OfferMoney), player, true));

		buttonCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
	}

	/**
	 * Hidden unless the screen was reached from the watchlist and the user exists with a non-zero
	 * status. The add and remove buttons start actions 18 and 19.
	 */
	private void updateWatchlistButtons(boolean _observers) {
		View _view = findViewById(R.id.WatchlistLayout);
		if (_view == null) return;
		if(!_observers) {
			_view.setVisibility(View.GONE);
			return;
		}
		if (SessionManager.currentUser == null || SessionManager.currentUser.status == 0) {
			_view.setVisibility(View.GONE);
			return;
		}
		boolean _overlap = false;
		// A player counts as watched when it appears in watchlistPlayers. The buttons flip their
		// enabled state right away instead of waiting for the server task to finish.
		for (int j = 0; j < SessionManager.watchlistPlayers.size(); j++)
			if (SessionManager.watchlistPlayers.get(j).playerId == player.playerId) {
				_overlap = true;
			}
		buttonAdd = (Button)_view.findViewById(R.id.ButtonAdd);
		buttonAdd.setEnabled(!_overlap);
		buttonRemove = (Button)_view.findViewById(R.id.ButtonRemove);
		buttonRemove.setEnabled(_overlap);
		
		buttonAdd.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				buttonRemove.setEnabled(true);
				buttonAdd.setEnabled(false);
				new UserActionTask(ActivityManageOffer.this, 18, player, "").execute(new Void[0]);
			}
		});
		
		buttonRemove.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				buttonAdd.setEnabled(true);
				buttonRemove.setEnabled(false);
				new UserActionTask(ActivityManageOffer.this, 19, player, "").execute(new Void[0]);
			}
		});
	}

	/**
	 * German grouping writes dots, for example 1234567 as "1.234.567" and -250000 as "-250.000".
	 * The input parsers strip exactly that separator.
	 */
	private String formatMoney(int _money) {
		try {
			NumberFormat _formatter = NumberFormat.getInstance(Locale.GERMAN);
			((DecimalFormat)_formatter).applyPattern("###,###.###");
			return _formatter.format(_money);
		} catch (NumberFormatException e) {
			return "";
		}
	}

	/**
	 * Only children that contain a ColorSwitch view are coloured. Parity uses the child index, so
	 * with a header at index 0, the first row at index 1 is dark.
	 */
	private void alternateRowColors(ViewGroup container) {
		for (int i = 0; i < container.getChildCount(); i++) {
			if (container.getChildAt(i).findViewById(R.id.ColorSwitch) == null) {
				continue;
			}
			if (i % 2 == 0) {
				container.getChildAt(i).setBackgroundResource(R.drawable.tablelight);
			}
			else {
				container.getChildAt(i).setBackgroundResource(R.drawable.tabledark);
			}
		}
	}

	/**
	 * Runs only with an exchange layout and while updates are not suppressed. Earnings are the
	 * requested players' values plus requested money. Expenses are the offered players' values
	 * plus offer money. Example: 3,000,000 requested against 1,000,000 offered plus 500,000 money
	 * gives a sum of 1.500.000. Unparsable text counts as 0.
	 */
	private void updateTotals() {
		if (exchangeLayout == null) return;
		if (suppressUpdates) return;
		int _sum_requested = 0;
		ViewGroup _items_requested = (ViewGroup) exchangeLayout.findViewById(R.id.ExchangePlayersRequested);
		for (int i = 0; i < _items_requested.getChildCount(); i++) {
			if (_items_requested.getChildAt(i).getTag() != null)
				_sum_requested += ((Player)_items_requested.getChildAt(i).getTag()).value;
		}
		int _sum_offered = 0;
		ViewGroup _items_offered = (ViewGroup) exchangeLayout.findViewById(R.id.ExchangePlayersOffered);
		for (int i = 0; i < _items_offered.getChildCount(); i++) {
			if (_items_offered.getChildAt(i).getTag() != null)
				_sum_offered += ((Player)_items_offered.getChildAt(i).getTag()).value;
		}
		int value = 0;
		String _value_string = offerMoneyField.getText().toString().replace(".", "");
		if (_value_string.length() > 0) {
			try {
				value = Integer.parseInt(_value_string);
			}catch(NumberFormatException nfe) {
			}
		}
		int money_demanded = 0;
		_value_string = "";
		// Requested money is shown and counted only while players are offered. Otherwise its
		// layout is hidden and it adds nothing.
		if (_items_offered.getChildCount() > 0) {
			exchangeLayout.findViewById(R.id.ExchangeRequestMoneyLayout).setVisibility(View.VISIBLE);
			_value_string = requestedMoneyField.getText().toString().replace(".", "");
			if (_value_string.length() > 0) {
				try {
					money_demanded = Integer.parseInt(_value_string);
				}catch(NumberFormatException nfe) {
				}
			}
		}
		else
			exchangeLayout.findViewById(R.id.ExchangeRequestMoneyLayout).setVisibility(View.GONE);
		// Stores the player-value difference for PriceClickListener. A difference of 2,000,000
		// tags the 10% button with 2,200,000; -1,000,000 gives -1,100,000, since the division
		// truncates toward zero.
		if (marketValueButton != null) {
			marketValueButton.setTag(_sum_requested - _sum_offered);
			marketValuePlus10Button.setTag((_sum_requested - _sum_offered) + (_sum_requested - _sum_offered)/10);
		}
		int _total_earnings = _sum_requested + money_demanded;
		int _total_expenses = _sum_offered + value;
		((TextView)exchangeLayout.findViewById(R.id.ExchangeEarningsValue)).setText(formatMoney(_total_earnings));
		((TextView)exchangeLayout.findViewById(R.id.ExchangeExpensesValue)).setText(formatMoney(_total_expenses));
		((TextView)exchangeLayout.findViewById(R.id.ExchangeSumValue)).setText(formatMoney(_total_earnings - _total_expenses));
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Both afterTextChanged and onTextChanged recompute, so each edit runs updateTotals twice.
		updateTotals();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// nothing to do here
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		updateTotals();
	}

	/**
	 * Turns a spinner pick into a player row. Position 0 is the prompt. Other positions map to
	 * index position-1 of the list that SpinnerLoader showed for that spinner.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View _view, int position,
			long arg3) {
		if (exchangeLayout == null) return;
		if (position == 0) return; // dummy string for first spinner entry
		ViewGroup _container = null;
		Player _player_to_add = null;
		if (parent.getId() == R.id.ExchangeAddRequestSpinner) {
			_container = (ViewGroup)exchangeLayout.findViewById(R.id.ExchangePlayersRequested);
			// The requested spinner is filled from managerPlayers, so this index only matches
			// while that list still holds the other team's players that SpinnerLoader loaded.
			_player_to_add = SessionManager.managerPlayers.get(position - 1);
		}
		if (parent.getId() == R.id.ExchangeAddOfferSpinner) {
			_container = (ViewGroup)exchangeLayout.findViewById(R.id.ExchangePlayersOffered);
			_player_to_add = SessionManager.playerPool.get(position -1);
		}
		// Resetting to the prompt lets the same player be picked again later. The callback for the
		// reset hits the position-0 return.
		parent.setSelection(0);
		boolean _is_new = true;
		if (_container == null) return;
		// Untagged children are skipped. A player whose id is already in the container is not
		// added twice.
		for (int i = 0; i < _container.getChildCount(); i++) {
			if (_container.getChildAt(i).getTag() == null)
				continue;
			if (((Player)_container.getChildAt(i).getTag()).playerId == _player_to_add.playerId) {
				_is_new = false;
				break;
			}
		}
		if (_is_new) addPlayerRow(_player_to_add, _container);
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		// nothing to do here
	}

}
