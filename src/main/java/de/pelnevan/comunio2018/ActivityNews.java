/*
 * Hosts the news screen as tabs. German-language sessions get a blog feed tab and a Kickwelt feed
 * tab first, and the News tab is always added. That tab lists SessionManager.newsEntries with
 * their polls and holds a hidden form for posting news. The base class drives loading: onPreLoad
 * clears newsEntries, loadDataInBackground fetches them, and onDataLoaded rebuilds the list
 * through the news fragment. The activity itself handles clicks on poll radio buttons, vote
 * buttons and the announcement close button, keeping each poll's chosen option in pollChoices
 * until a vote is sent. Drafts typed into the form survive pauses through SharedPreferences.
 */
package de.pelnevan.comunio2018;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.melnykov.fab.FloatingActionButton;
import com.melnykov.fab.ObservableScrollView;

import de.daltalix.core.AnalyticsEvent;
import de.pelnevan.comunio2018.activity.ActivityBase;
import de.pelnevan.comunio2018.activity.BaseAsyncTask;
import de.pelnevan.comunio2018.activity.TabActivityBase;
import de.pelnevan.comunio2018.content.BlogFeed;
import de.pelnevan.comunio2018.content.KickweltFeed;
import de.pelnevan.comunio2018.content.Poll;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Also registered as the recipient spinner's item-selected listener, though both of those
 * callbacks are empty; the submit handler reads the spinner position directly.
 */
public class ActivityNews extends TabActivityBase implements OnClickListener,
        OnItemSelectedListener {

	/**
	 * Fills the recipient spinner with "Community" at position 0 followed by one entry per item in
	 * SessionManager.leaderboard, so spinner position n maps to leaderboard index n-1.
	 */
	public static class RecipientSpinnerTask extends BaseAsyncTask<Void, Void, Void> {

		/**
		 * Weak, so a pending task does not keep the spinner alive; dismissDialog checks for null
		 * before using it.
		 */
		WeakReference<Spinner> spinnerRef;

		/**
		 * Always 0 here, so the spinner starts on Community.
		 */
		final int selectedIndex;

		public RecipientSpinnerTask(ActivityNews activity,
				Spinner recipientSpinner) {
			super(activity);
			this.spinnerRef = new WeakReference<Spinner>(recipientSpinner);
			selectedIndex = 0;
		}

		/**
		 * Runs on the worker thread through doInBackground. It returns null because the data
		 * travels through SessionManager.leaderboard, which dismissDialog reads later on the UI
		 * thread.
		 */
		protected Void loadRecipients(Void... params) {
			// Leaderboards are fetched only when leaderboard has not been loaded yet; otherwise the
			// cached list is reused.
			if (SessionManager.leaderboard == null) {
				ServerApi.loadLeaderboards();
			}
			return null;
		}

		/**
		 * Runs on the UI thread from onPostExecute. If the activity or the spinner has gone in the
		 * meantime, there is nothing to fill, so it returns.
		 */
		@TargetApi(19)
		@Override
		protected void dismissDialog(Void result) {
			ActivityNews act = (ActivityNews) getActivity();
			Spinner spin = spinnerRef.get();
			if ((act == null) || (spin == null)) {
				return;
			}
			ArrayList<String> spinnerList = new ArrayList<String>();
			// Community goes in first, so every leaderboard entry sits one position later; the
			// submit handler undoes this shift.
			spinnerList.add(act.getString(R.string.Community));
			// If leaderboard is still null here, the spinner holds only Community.
			if (SessionManager.leaderboard != null) {
				for (int i = 0; i < SessionManager.leaderboard.size(); i++) {
					spinnerList.add(SessionManager.leaderboard.get(i).name);
				}
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(act,
					R.layout.admin_spinner_item, spinnerList);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spin.setAdapter(adapter);
			spin.setOnItemSelectedListener(act);
			if (selectedIndex < spin.getCount()) {
				spin.setSelection(selectedIndex);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			return loadRecipients(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			dismissDialog(result);
		}

		/**
		 * Nothing is shown before loading starts.
		 */
		@Override
		protected void onPreExecute() {
		}
	}

	/**
	 * Blog tab. Its content is added on the first resume into ExtraDataWrapper, which is looked up
	 * through the activity.
	 */
	public static class BlogFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle state) {
			return inflater.inflate(R.layout.comunioblogroll, container, false);
		}

		@Override
		public void onResume() {
			super.onResume();
			ViewGroup blogLayout = (ViewGroup) getActivity()
					.findViewById(R.id.ExtraDataWrapper);
			// The announcement shows only when its id is newer than the last one the user closed,
			// which onResume loads into lastAnnouncementId.
			if ((SessionManager.currentUser != null)
					&& (SessionManager.currentUser.announcementText.length() > 0)
					&& (SessionManager.currentUser.announcementId > SessionManager.lastAnnouncementId)) {
				((TextView) getActivity().findViewById(R.id.AnnouncementText))
						.setText(SessionManager.currentUser.announcementText);
				// The click goes to ActivityNews.onClick, which stores the shown id so later
				// resumes hide this announcement.
				getActivity().findViewById(R.id.buttonCloseAnnouncement)
						.setOnClickListener((ActivityNews) getActivity());
			} else {
				getActivity().findViewById(R.id.Announcement).setVisibility(View.GONE);
			}
			// More than two children means the banner and feed were added on an earlier resume,
			// and returning keeps them from being added again. The announcement check above still
			// runs on every resume.
			if (blogLayout.getChildCount() > 2) {
				return;
			}
			((ActivityBase) getActivity()).addBannerAds(blogLayout);
			new BlogFeed((ActivityBase) getActivity()).load(blogLayout);
		}

	}

	/**
	 * Kickwelt tab. Its feed is bound into KickweltDataWrapper on the first resume.
	 */
	public static class KickweltFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle state) {
			View result = inflater.inflate(R.layout.kickweltroll, container,
					false);
			return result;
		}

		@Override
		public void onResume() {
			super.onResume();
			ViewGroup rec = (ViewGroup) getActivity().findViewById(
					R.id.KickweltDataWrapper);
			// More than one child means the feed was already bound on an earlier resume.
			if (rec.getChildCount() > 1) {
				return;
			}
			KickweltFeed kwFeed = new KickweltFeed((ActivityBase) getActivity(), -1);
			kwFeed.bindView(rec);
		}
	}

	/**
	 * Keeps the poll option rows in step with the poll question. A non-empty question with no rows
	 * gets a first row at position 0. Clearing the question drops every row, together with any
	 * options typed into them.
	 */
	protected static class PollDescriptionWatcher implements TextWatcher {

		final AddNewsFragment addNews;

		public PollDescriptionWatcher(AddNewsFragment addNews) {
			this.addNews = addNews;
		}

		@Override
		public void afterTextChanged(Editable s) {
			if ((s.length() > 0)
					&& (addNews.pollOptionsLayout.getChildCount() == 0)) {
				ViewGroup pollLayout = (ViewGroup) View.inflate(addNews.getActivity(),
						R.layout.pollitemadd, null);
				// The tag holds the row's position. PollOptionWatcher and PollRemoveListener
				// compare it with the row count to find the last row.
				pollLayout.setTag(R.id.poll_news_option, 0);
				addNews.pollOptionsLayout.addView(pollLayout);
				((EditText) pollLayout.findViewById(R.id.PollOption))
						.addTextChangedListener(new PollOptionWatcher(addNews,
								pollLayout));
				pollLayout.findViewById(R.id.PollRemoveOption)
						.setOnClickListener(
								new PollRemoveListener(addNews, pollLayout));
			}
			if (s.length() == 0) {
				addNews.pollOptionsLayout.removeAllViews();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

	}

	/**
	 * News tab: a list of news entries and their polls, plus a posting form that stays hidden
	 * until the floating button is pressed.
	 */
	public static class AddNewsFragment extends Fragment {
		private View addNewsView = null;
		/**
		 * Number of days the poll stays open, kept within 0 to 30 by PollDaysListener and passed
		 * to Poll.setEndsInDays on submit.
		 */
		private int pollDays = 0;
		private EditText pollDescription = null;
		/**
		 * Package-visible because the poll watchers and PollRemoveListener add, remove and
		 * renumber its rows.
		 */
		ViewGroup pollOptionsLayout = null;
		/**
		 * Set by prepareTabs before the fragment is shown; it is true only for non-German
		 * sessions.
		 */
		private boolean showAds = false;

		/**
		 * Called on each resume and after data loads. It returns false when the activity or the
		 * list container is not available yet. Otherwise it hides the form, refills the list from
		 * SessionManager.newsEntries and shows the floating button again.
		 */
		private boolean rebuildLayout() {
			ActivityNews news = (ActivityNews) getActivity();
			if (news == null) {
				return false;
			}
			LinearLayout wrapper = (LinearLayout) news
					.findViewById(R.id.ScrollContentWrapper);
			if (wrapper == null) {
				return false;
			}
			if (addNewsView != null) {
				// The form is hidden and its fields are reloaded from the stored draft, so a
				// rebuild closes the form without losing typed text.
				addNewsView.setVisibility(View.GONE);
				SharedPreferences storage = news.getSharedPreferences(
						"AddNews", Context.MODE_PRIVATE);
				// After a successful submit or a cancel, the stored draft and the poll are cleared so
				// the form reopens empty instead of restoring old text.
				if (news.extras.getBoolean("asyncActionSuccess", false)) {
					storage.edit().putString("headline", "").apply();
					storage.edit().putString("newstext", "").apply();
					pollDescription.setText("");
					pollDays = 0;
					((TextView) addNewsView.findViewById(R.id.PollEndsDate)).setText("");
					news.extras.remove("asyncActionSuccess");
				}
				((TextView) addNewsView.findViewById(R.id.NewsHeadline))
						.setText(storage.getString("headline", ""));
				((TextView) addNewsView.findViewById(R.id.NewsText))
						.setText(storage.getString("newstext", ""));
			}
			// The list is cleared before refilling so that repeated rebuilds do not duplicate
			// entries.
			wrapper.removeAllViews();
			FloatingActionButton fab = (FloatingActionButton) news
					.findViewById(R.id.fab);
			if (fab != null) {
				fab.show();
			}
			if (showAds) {
				ActivityBase.insertBannerAd(news, wrapper, 1);
			}
			if (SessionManager.newsEntries != null) {
				for (int i = 0; i < SessionManager.newsEntries.size(); i++) {
					wrapper.addView(SessionManager.newsEntries.get(i)
							.createView(news, i));
					Poll p = SessionManager.newsEntries.elementAt(i).getPoll();
					if (p != null) {
						// Each rebuild records option 1 for every poll, replacing any earlier
						// pick. A vote sent without touching a radio button therefore sends option
						// 1.
						news.pollChoices.put(p.getNewsId(), 1);
						wrapper.addView(p.createView(news));
					}
				}
			}
			return true;
		}

		/**
		 * Builds the tab once. The floating button is attached to the scroll view so it hides and
		 * shows while scrolling, and pressing it opens the form. The form is added last and starts
		 * hidden.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle state) {
			ViewGroup wrapper = (ViewGroup) inflater.inflate(
					R.layout.defaultviewwithfab, container, false);
			final ObservableScrollView scrollView = (ObservableScrollView) wrapper
					.findViewById(R.id.DefaultScrollView);
			final FloatingActionButton fab = (FloatingActionButton) wrapper
					.findViewById(R.id.fab);
			fab.attachToScrollView(scrollView);
			addNewsView = inflater.inflate(R.layout.addnews, wrapper, false);
			pollDescription = (EditText) addNewsView
					.findViewById(R.id.PollDescription);
			pollDescription.addTextChangedListener(new PollDescriptionWatcher(
					this));
			pollOptionsLayout = (LinearLayout) addNewsView
					.findViewById(R.id.PollOptions);
			// Users with a non-zero status get a recipient spinner filled in the background. For
			// all other users the spinner never gets an adapter, so its position is -1 and posts
			// go to the community.
			if ((SessionManager.currentUser != null)
					&& SessionManager.currentUser.status != 0) {
				final RecipientSpinnerTask rst = new RecipientSpinnerTask(
						(ActivityNews) getActivity(), (Spinner) addNewsView
								.findViewById(R.id.recipientSpinner));
				rst.execute();
			} else {
				addNewsView.findViewById(R.id.RecipientLayout).setVisibility(
						View.GONE);
			}
			Button submitButton = (Button) addNewsView
					.findViewById(R.id.ButtonSubmitNews);
			Button cancelButton = (Button) addNewsView
					.findViewById(R.id.ButtonCancel);
			fab.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					fab.hide();
					addNewsView.setVisibility(View.VISIBLE);
				}
			});
			// Serves both buttons. With submit true it sends the post; with submit false it
			// cancels by flagging asyncActionSuccess, so that rebuildLayout wipes the draft.
			class SubmitClickListener implements OnClickListener {

				private TextView body;
				private TextView headline;
				private boolean submit;
				private UserActionTask submitTask;

				SubmitClickListener(TextView headline, TextView body,
						boolean submit) {
					this.headline = headline;
					this.body = body;
					this.submit = submit;
				}

				@Override
				public void onClick(View view) {
					ActivityNews news = (ActivityNews) getActivity();
					String headline = this.headline.getText().toString();
					String newsBody = body.getText().toString();
					// Both headline and body are required; the cancel path skips this check.
					if (submit
							&& ((headline.length() == 0) || (newsBody.length() == 0))) {
						TextDialogFragment
								.showTextDialog(
										getActivity(),
										getActivity().getString(
												R.string.NewsFieldMissing));
						return;
					}
					if (submit) {
						Poll p = null;
						// Options are numbered consecutively from 1 and blank rows are skipped.
						// For example, rows "Yes", "" and "No" become options 1 and 2.
						int pollOptionNr = 1;
						// A poll is built only when the question is filled and at least one row
						// exists. If every row is blank, the poll has no options.
						if ((pollOptionsLayout.getChildCount() > 0)
								&& (pollDescription.getText().length() > 0)) {
							p = new Poll();
							p.setQuestion(pollDescription.getText().toString());
							p.setEndsInDays(pollDays);
							for (int i = 0; i < pollOptionsLayout
									.getChildCount(); i++) {
								EditText text = (EditText) ((ViewGroup) pollOptionsLayout
										.getChildAt(i))
										.findViewById(R.id.PollOption);
								if (text.getText().length() > 0) {
									p.addOption(pollOptionNr, 0,
											text.getText().toString());
									pollOptionNr++;
								}
							}
						}
						Spinner spin = (Spinner) addNewsView
								.findViewById(R.id.recipientSpinner);
						int selectedRecipientId = spin
								.getSelectedItemPosition();
						submitTask = null;
						// Position 0 ("Community"), or -1 when nothing is selected, posts to
						// everyone with action 13. Any other position n targets leaderboard[n-1]
						// with action 22.
						if (selectedRecipientId <= 0) {
							submitTask = new UserActionTask(news,
									13, headline,
									newsBody, p);
						} else {
							selectedRecipientId--;
							// If leaderboard changed since the spinner was filled, the index may be
							// out of range; then no task is created and nothing is sent.
							if ((SessionManager.leaderboard != null)
									&& (selectedRecipientId < SessionManager.leaderboard
											.size())) {
								String recipientId = ""
										+ SessionManager.leaderboard
												.get(selectedRecipientId).userId;
								submitTask = new UserActionTask(news,
										22,
										headline, newsBody, recipientId);
							}
						}
						// Set even when no task was created.
						news.reloadNeeded = true;
						if (submitTask != null) {
							submitTask.setFinishOnDone(false);
							submitTask.setResumeOnDone(true);
							submitTask.execute();
						}
					} else {
						news.extras.putBoolean("asyncActionSuccess", true);
						rebuildLayout();
					}
				}
			}
			submitButton.setOnClickListener(new SubmitClickListener(
					(TextView) addNewsView.findViewById(R.id.NewsHeadline),
					(TextView) addNewsView.findViewById(R.id.NewsText), true));
			cancelButton.setOnClickListener(new SubmitClickListener(
					(TextView) addNewsView.findViewById(R.id.NewsHeadline),
					(TextView) addNewsView.findViewById(R.id.NewsText), false));
			// The minus and plus buttons share this class. Each press moves pollDays by one within
			// its bounds and redraws the end text. For example, from 29, plus gives 30, and a
			// further plus leaves it at 30.
			class PollDaysListener implements View.OnClickListener {

				boolean increment = false;

				PollDaysListener(boolean increment) {
					this.increment = increment;
				}

				@Override
				public void onClick(View v) {
					if (increment) {
						// The upper bound is 30 days. A value of 0 means the poll never ends.
						if (pollDays < 30) {
							pollDays++;
						}
					} else {
						if (pollDays > 0) {
							pollDays--;
						}
					}

					if (pollDays > 0) {
						((TextView) addNewsView
								.findViewById(R.id.PollEndsDate))
								.setText(String.format(getActivity().getResources()
										.getString(R.string.PollEndsDays),
										pollDays));
					} else {
						((TextView) addNewsView
								.findViewById(R.id.PollEndsDate))
								.setText(getActivity().getResources().getString(
										R.string.PollEndsNever));
					}
				}

			}
			addNewsView.findViewById(R.id.PollEndsMinus).setOnClickListener(
					new PollDaysListener(false));
			addNewsView.findViewById(R.id.PollEndsPlus).setOnClickListener(
					new PollDaysListener(true));

			wrapper.addView(addNewsView);
			// The floating button makes the form visible and rebuildLayout hides it again.
			addNewsView.setVisibility(View.GONE);
			return wrapper;
		}

		public void setShowAds(boolean showAds) {
			this.showAds = showAds;
		}

		@Override
		public void onResume() {
			super.onResume();
			// Runs rebuildLayout, which restores the saved draft and redraws the list.
			rebuildLayout();

		}

		@Override
		public void onPause() {
			super.onPause();
			ActivityNews news = (ActivityNews) getActivity();
			// getActivity is null once the fragment is detached, and then nothing is saved.
			if (news != null) {
				SharedPreferences storage = news.getSharedPreferences(
						"AddNews", Context.MODE_PRIVATE);
				storage.edit()
						.putString(
								"headline",
								((TextView) addNewsView
										.findViewById(R.id.NewsHeadline))
										.getText().toString()).apply();
				storage.edit()
						.putString(
								"newstext",
								((TextView) addNewsView
										.findViewById(R.id.NewsText)).getText()
										.toString()).apply();
			}
		}
	}

	/**
	 * Kept so that onDataLoaded can rebuild the news list after the background load.
	 */
	private AddNewsFragment newsFragment = null;

	/**
	 * Maps a news id to the option chosen for its poll. rebuildLayout fills it with 1 and radio
	 * clicks update it.
	 */
	private final LongSparseArray<Integer> pollChoices = new LongSparseArray<Integer>();

	/**
	 * Id of the announcement currently shown. onResume copies it from the current user, and
	 * closing the announcement stores it as lastAnnouncement.
	 */
	private int announcementId = 0;

	/**
	 * German sessions get the blog and Kickwelt tabs before News, with no banner in the news list.
	 * Other sessions get only the News tab, with a banner.
	 */
	@Override
	public boolean prepareTabs() {
		boolean addAds = true;
		if (SessionManager.languageCode.startsWith("de")) {
			addTab(R.string.comunioblog, new BlogFragment());
			addTab(R.string.kickwelt, new KickweltFragment());
			addAds = false;
		}
		newsFragment = new AddNewsFragment();
		newsFragment.setShowAds(addAds);
		addTab(R.string.News, newsFragment);
		return true;
	}

	/**
	 * Runs in the background. The result is the login state, not whether any news arrived.
	 */
	@Override
	public boolean loadDataInBackground() {
		ServerApi.loadNews();
		return ServerApi.loggedIn;
	}

	/**
	 * Old entries are dropped before each load, so rebuildLayout shows no entries until they are
	 * set again.
	 */
	@Override
	public void onPreLoad() {
		SessionManager.newsEntries = null;
	}

	/**
	 * Order matters here. Radio buttons carry both a poll option tag and a news id tag, so the
	 * option tag is tested first; a view with only the news id tag is a vote button.
	 */
	@Override
	public void onClick(View view) {
		if (view.getTag(R.id.poll_news_option) != null) {
			// Only a radio button that ends up checked counts. Its option is stored, and the
			// matching Poll is updated so its other options are unchecked.
			if (((RadioButton) view).isChecked()) {
				long newsId = (Long) view.getTag(R.id.poll_news_id);
				int optionId = (Integer) view.getTag(R.id.poll_news_option);
				pollChoices.put(newsId, optionId);
				FileLogger.log("comactivitynews", "change to option " + optionId
						+ " on news " + newsId);
				for (int i = 0; i < SessionManager.newsEntries.size(); i++) {
					Poll p = SessionManager.newsEntries.elementAt(i).getPoll();
					if ((p != null) && (p.getNewsId() == newsId)) {
						p.setSelectedOption(optionId);
						p.uncheckOthers(optionId);
					}
				}
			}
		} else if (view.getTag(R.id.poll_news_id) != null) {
			long newsId = (Long) view.getTag(R.id.poll_news_id);
			// The stored choice, which is 1 unless a radio was picked since the last rebuild, is
			// sent with action 21.
			int optionId = pollChoices.get(newsId);
			FileLogger.log("comactivitynews", "vote for option " + optionId
					+ " on news " + newsId);
			UserActionTask vote = new UserActionTask(this,
					21, newsId, optionId);
			vote.setFinishOnDone(false);
			vote.setResumeOnDone(true);
			reloadNeeded = true;
			vote.execute();
		} else if (view.getId() == R.id.buttonCloseAnnouncement) {
			SharedPreferences prefs = getSharedPreferences("localPreferences",
					Activity.MODE_PRIVATE);
			// Storing the closed id makes BlogFragment hide this announcement until one with a
			// higher id arrives.
			prefs.edit().putInt("lastAnnouncement", announcementId).apply();
			View announcement = findViewById(R.id.Announcement);
			if (announcement != null) {
				announcement.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * adPosition is set before super.onCreate runs; tracking then starts with a view event for the
	 * news screen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.adPosition = 1;
		super.onCreate(savedInstanceState);
		tracker.init(this);
		tracker.trackEventItem(AnalyticsEvent.ViewAppeared, "News");
	}

	/**
	 * Nothing happens on selection; the submit handler reads the spinner position when posting.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Loads the id of the last closed announcement, defaulting to 0, and takes announcementId from
	 * the current user so that closing stores the right id.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (SessionManager.currentUser != null) {
			SharedPreferences prefs = getSharedPreferences("localPreferences",
					Activity.MODE_PRIVATE);
			SessionManager.lastAnnouncementId = prefs.getInt("lastAnnouncement", 0);
			announcementId = SessionManager.currentUser.announcementId;
		}
	}

	/**
	 * Tracking resumes on start, and onStop pauses and flushes it.
	 */
	@Override
	public void onStart() {
		tracker.resumeTracking();
		super.onStart();
	}

	@Override
	public void onStop() {
		// Stop the analytics tracking
		tracker.pauseTracking();
		tracker.flush();
		super.onStop();
	}

	@Override
	protected void onTabSelected(int idx) {
	}

	/**
	 * Calls the fragment's onResume directly, which reruns rebuildLayout to show the freshly
	 * loaded entries.
	 */
	@Override
	public boolean onDataLoaded() {
		if (newsFragment != null) {
			newsFragment.onResume();
		}
		return true;
	}

}
