/*
 * Robolectric tests of the news screen: the entry list with polls, writing public and private news
 * with or without a poll, voting, commenting, link handling in an entry's WebView, and the extra
 * feeds shown for a German locale. The tests fill the write form that the floating button opens,
 * submit it and settle. They then check the visible text of the top activity or the server
 * object's recorded requests. The default locale is captured when the test instance is created and
 * restored after every test, because one test changes it.
 */
package de.pelnevan.comunio2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import de.pelnevan.standin.Device;

import org.junit.After;
import org.junit.Test;

import java.util.List;
import java.util.Locale;

public class NewsTest extends AppTestBase {
	/**
	 * Captured per test instance, before any test body can change the default.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	private static ViewGroup list(Activity news) {
		// Entries, polls and banners are all children of this scroll container.
		return news.findViewById(R.id.ScrollContentWrapper);
	}

	/** The first news entry of the list (banners come before it). */
	private static View firstEntry(Activity news) {
		for (int i = 0; ; i++) {
			// Returns the first child that holds a WebView, which marks a news entry; the banners
			// before it have none.
			if (list(news).getChildAt(i).findViewById(R.id.webView1) != null) return list(news).getChildAt(i);
		}
	}

	/** The write form. */
	private static View form(Activity news) {
		// The form is the parent of the headline field, so the poll fields are looked up inside
		// it.
		return (View) news.findViewById(R.id.NewsHeadline).getParent();
	}

	/** Opens the form with the floating button and types headline and text. */
	private static void write(Activity news, String headline, String text) {
		// Each call opens the form again, which the second write in writeNewsWithPoll relies on to
		// find the poll options emptied.
		news.findViewById(R.id.fab).performClick();
		((TextView) news.findViewById(R.id.NewsHeadline)).setText(headline);
		((TextView) news.findViewById(R.id.NewsText)).setText(text);
	}

	private List<String> shown() {
		return Device.visibleText(device.top());
	}

	@Test
	public void newsListShowsEntriesAndPolls() {
		loggedIn();
		List<String> text = shown();
		assertTrue(text.contains("Welcome to the Test League"));
		assertTrue(text.contains("Transfer window"));
		assertTrue(text.contains("Who wins the title?"));
		assertTrue(text.contains("Rudi Rival"));
	}

	@Test
	public void writeNewsWithPoll() {
		Activity news = loggedIn();
		write(news, "Derby", "Who wins?");
		((EditText) form(news).findViewById(R.id.PollDescription)).setText("Your tip");
		ViewGroup options = form(news).findViewById(R.id.PollOptions);
		((EditText) options.getChildAt(0).findViewById(R.id.PollOption)).setText("Home");
		((EditText) options.getChildAt(1).findViewById(R.id.PollOption)).setText("Away");
		// Two filled options plus one more empty row make three children.
		assertEquals(3, options.getChildCount());
		// Thirty-one presses of plus must stop at 30 days, so the poll's end is capped at 30.
		for (int i = 0; i < 31; i++) form(news).findViewById(R.id.PollEndsPlus).performClick();
		assertEquals(news.getString(R.string.PollEndsDays, 30), ((TextView) form(news).findViewById(R.id.PollEndsDate)).getText().toString());
		news.findViewById(R.id.ButtonSubmitNews).performClick();
		device.settle();
		List<String> text = shown();
		assertTrue(text.contains("Derby"));
		assertTrue(text.contains("Your tip"));
		assertTrue(text.contains("Away"));
		// Pulls the HH:mm of endTime out of the recorded requests, so a value ending T18:30:00
		// gives 18:30, and the shown Poll ends line must end with it.
		String sent = server.requests.toString().replaceAll("(?s).*\"endTime\":\"[-0-9]+T([0-9:]{5}).*", "$1");
		assertTrue(text.stream().anyMatch(t -> t.startsWith("Poll ends:") && t.endsWith(" " + sent)));

		server.requests.clear();
		write(news, "Scout report", "A new striker");
		// After a submit the reopened form has no option rows, and the post goes out as setNews
		// with no poll in it.
		assertEquals(0, options.getChildCount());
		news.findViewById(R.id.ButtonSubmitNews).performClick();
		device.settle();
		assertTrue(server.requests.toString().contains("\"method\":\"setNews\""));
		assertFalse(server.requests.toString().contains("poll"));
	}

	@Test
	public void writePrivateNewsToARecipient() {
		Activity news = loggedIn();
		write(news, "Offer", "Want my striker?");
		Spinner recipients = news.findViewById(R.id.recipientSpinner);
		// Picking recipient 2 turns the post into private news, sent as setPrivateNews.
		recipients.setSelection(2);
		news.findViewById(R.id.ButtonSubmitNews).performClick();
		device.settle();
		assertTrue(server.requests.toString().contains("\"method\":\"setPrivateNews\""));
		assertTrue(shown().contains("Offer"));
	}

	@Test
	public void voteInPoll() {
		Activity news = loggedIn();
		View poll = null;
		for (int i = 0; i < list(news).getChildCount(); i++) {
			// Keeps the last entry that holds a poll layout.
			if (list(news).getChildAt(i).findViewById(R.id.PollLayout) != null) poll = list(news).getChildAt(i);
		}
		ViewGroup options = poll.findViewById(R.id.PollLayout);
		RadioButton first = options.getChildAt(0).findViewById(R.id.PollRadioButton);
		RadioButton second = options.getChildAt(1).findViewById(R.id.PollRadioButton);
		first.performClick();
		second.performClick();
		// The options act as one group: clicking the second one unchecks the first.
		assertFalse(first.isChecked());
		assertTrue(second.isChecked());
		poll.findViewById(R.id.PollSubmit).performClick();
		device.settle();
		assertTrue(shown().contains("* Rudi Rival"));
	}

	@Test
	public void commentOnEntryOfGermanSite() {
		loggedIn();
		// The German domain is set before the relaunch so that the news screen builds its requests
		// for that site, and the comment text must reach one of them.
		SessionManager.currentUser.domain = "www.comunio.de";
		Activity news = device.launch(ActivityNews.class, new Intent());
		View entry = firstEntry(news);
		entry.findViewById(R.id.NewsAddCommentButton).performClick();
		assertTrue(entry.findViewById(R.id.NewsAddCommentLayout).isShown());
		((EditText) entry.findViewById(R.id.NewsCommentText)).setText("Good luck!");
		entry.findViewById(R.id.NewsSubmitCommentButton).performClick();
		device.settle();
		assertTrue(server.requests.toString().contains("Good luck!"));
		assertTrue(server.requests.toString().contains("de_anews3.php") || server.requests.toString().contains("anews3.php"));
	}

	@Test
	public void linksOpenLineupPlayerOrBrowser() {
		Activity news = loggedIn();
		WebView web = firstEntry(news).findViewById(R.id.webView1);
		// Calls the entry's WebViewClient directly to test URL routing: a playerInfo link with pid
		// opens another lineup, a player page with an id before a dash opens the offer screen, and
		// other links open the browser with a query marker appended.
		android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
		client.shouldOverrideUrlLoading(web, "http://classic.comunio.com/playerInfo.phtml?pid=1002");
		assertEquals(ActivityShowOtherLineup.class.getName(), shadowOf(news).getNextStartedActivity().getComponent().getClassName());
		client.shouldOverrideUrlLoading(web, "http://classic.comunio.de/bundesligaspieler/31-mueller.html");
		assertEquals(ActivityManageOffer.class.getName(), shadowOf(news).getNextStartedActivity().getComponent().getClassName());
		client.shouldOverrideUrlLoading(web, "http://www.kicker.de/news");
		Intent web1 = shadowOf(news).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web1.getAction());
		assertEquals("http://www.kicker.de/news?comunioandroid", web1.getDataString());
		// a player page without a dash has no id to read and opens in the browser
		client.shouldOverrideUrlLoading(web, "http://classic.comunio.de/bundesligaspieler/31");
		assertEquals(Intent.ACTION_VIEW, shadowOf(news).getNextStartedActivity().getAction());

		// an own player not on the market can be put on it
		client.shouldOverrideUrlLoading(web, "http://classic.comunio.de/bundesligaspieler/22-lang.html");
		// Player 22 is one of the user's own players and is not on the market, so the offer screen
		// shows AddToMarket.
		Activity own = device.follow();
		assertEquals(own.getString(R.string.AddToMarket), ((TextView) own.findViewById(R.id.ButtonPlaceOffer)).getText().toString());
	}

	@Test
	public void germanLanguageLoadsBlogAndKickwelt() {
		// With Locale.GERMANY set before login, the news screen also loads the blog and the second
		// feed.
		Locale.setDefault(Locale.GERMANY);
		Activity news = loggedIn();
		ViewGroup blog = news.findViewById(R.id.ExtraDataWrapper);
		// each feed ends with an item that lacks a tag: the items before it are shown
		assertTrue(Device.visibleText(news).contains("Matchday preview"));
		assertTrue(Device.visibleText(news).contains("Transfer tips"));
		// The counts are lower bounds: more than two children in the blog wrapper and more than
		// one in the other feed.
		assertTrue(blog.getChildCount() > 2);
		ViewGroup kickwelt = news.findViewById(R.id.KickweltDataWrapper);
		assertTrue(kickwelt.getChildCount() > 1);
	}

	@Test
	public void postingNeedsHeadlineAndText() {
		Activity news = loggedIn();
		write(news, "Only a headline", "");
		news.findViewById(R.id.ButtonSubmitNews).performClick();
		device.settle();
		Fragment dialog = ((ActivityNews) news).getSupportFragmentManager().findFragmentByTag("dialog");
		// The missing-field message is passed as the text argument of the dialog fragment, and no
		// setNews request is sent.
		assertEquals(news.getString(R.string.NewsFieldMissing), dialog.getArguments().getString("text"));
		assertFalse(server.requests.toString().contains("setNews"));

		write(news, "No poll", "A poll needs a description");
		((EditText) form(news).findViewById(R.id.PollDescription)).setText("Question");
		((EditText) form(news).findViewById(R.id.PollDescription)).setText("");
		assertEquals(0, ((ViewGroup) form(news).findViewById(R.id.PollOptions)).getChildCount());
		news.findViewById(R.id.ButtonSubmitNews).performClick();
		device.settle();
		assertFalse(server.requests.toString().contains("\"poll\""));
		assertNotNull(dialog);
	}
}
