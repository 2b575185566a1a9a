/*
 * Shows the items of one of two RSS feeds as rows in a container, below the container's first
 * child. bindView starts a FeedLoader for the selected feed. Inside a fixed date window the header
 * becomes a switch between current news and transfer rumors, and each tap loads the other feed;
 * outside the window the header's switch controls are removed. Each FeedLoader sets a static
 * loading flag and creates the target list on the UI thread. It downloads and parses the feed in
 * the background only if that list is still empty, then clears the flag and rebuilds the rows.
 * Clicking a row opens its item's link through an ACTION_VIEW intent.
 */
package de.pelnevan.comunio2018.content;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.pelnevan.comunio2018.AnalyticsWrapper;
import de.pelnevan.comunio2018.FileLogger;
import de.pelnevan.comunio2018.R;
import de.pelnevan.comunio2018.ServerApi;
import de.pelnevan.comunio2018.activity.ActivityBase;
import de.pelnevan.comunio2018.activity.BaseAsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class KickweltFeed implements View.OnClickListener {
    /**
     * Static, so it is shared by all instances. It is set in onPreExecute and cleared when the
     * load ends, and clicks on the header are ignored while it is set.
     */
    private static boolean loading;

    /**
     * Shared scratch calendar: bindView resets it to the current time for the window check, and
     * fetchFeed reuses it to turn parsed dates into display text.
     */
    private static Calendar now = Calendar.getInstance();
    private static final Calendar rangeStart = Calendar.getInstance(); // beginning of range we show the kickwelt feed
    private static final Calendar rangeEnd = Calendar.getInstance();
    /**
     * The feed's pubDate uses English day and month names with time and zone; items show only the
     * date, with German names.
     */
    private static final SimpleDateFormat rssDateParser = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
    private static final SimpleDateFormat displayDateFormat = new SimpleDateFormat("E, dd MMM yyyy", Locale.GERMAN);

    private final String tag = "FeedKickwelt";
    private final ActivityBase activity;
    /**
     * -1 means no limit; otherwise at most this many rows are shown.
     */
    private int maxItems = -1;
    /**
     * 0 selects current news, 1 transfer rumors.
     */
    private int feedIndex = 0;
    private ViewGroup container;
    private ViewGroup headerView = null;
    /**
     * Each feed keeps its own list for the life of this object, and currentItems points at
     * whichever one was loaded last.
     */
    private ArrayList<FeedItem> currentItems = null;
    private ArrayList<FeedItem> newsItems = null;
    private ArrayList<FeedItem> transferItems = null;

    public KickweltFeed(ActivityBase iactivity, int maximumItems)
    {
        activity = iactivity;
        maxItems = maximumItems;

        // Day 0 is accepted because Calendar is lenient by default and rolls back to the last day
        // of the month before; clear() first zeroes the time fields.
        rangeStart.clear();
        rangeStart.set(2015, Calendar.DECEMBER, 0);
        rangeEnd.clear();
        rangeEnd.set(2016, Calendar.FEBRUARY, 2);
    }

    public void bindView(ViewGroup icontainer) {
        container = icontainer;

        ViewGroup extraDataHeader = (ViewGroup) icontainer.findViewById(R.id.ExtraDataHeader);
        if(extraDataHeader != null) {
            now = Calendar.getInstance();
            // The switch is offered only strictly after rangeStart and strictly before rangeEnd;
            // on either bound it is removed.
            if(!now.after(rangeStart) || !now.before(rangeEnd)) {
                View child = extraDataHeader.findViewById(R.id.textView2);
                extraDataHeader.removeView(child);
                child = extraDataHeader.findViewById(R.id.ButtonNext);
                extraDataHeader.removeView(child);
            }
            else {
                // headerView is set only here, and only the header gets this object as click
                // listener, which onClick relies on.
                extraDataHeader.setOnClickListener(this);
                headerView = extraDataHeader;
            }
        }

        new FeedLoader(this, activity, icontainer, feedIndex).execute(new Void[0]);
    }

    @Override
    public void onClick(View v) {
        if(loading)
            return;

        // Toggles between the two feeds: 0 becomes 1 and 1 becomes 0.
        feedIndex = (feedIndex + 1) % 2;

        TextView title = (TextView) headerView.findViewById(R.id.textView1);
        TextView subtitle = (TextView) headerView.findViewById(R.id.textView2);
        if(feedIndex == 0) {
            title.setText(activity.getResources().getText(R.string.CurrentFootballNews));
            subtitle.setText(activity.getResources().getText(R.string.TapForTransferRumors));
        }
        else {
            title.setText(activity.getResources().getText(R.string.TransferRumors));
            subtitle.setText(activity.getResources().getText(R.string.TapForCurrentFootballNews));
        }

        // The rows of the previous feed in the same container are replaced once this load ends.
        new FeedLoader(this, activity, container, feedIndex).execute(new Void[0]);
    }

    private static class FeedLoader extends BaseAsyncTask<Void, Void, Void> {
        WeakReference<ViewGroup> containerRef;
        KickweltFeed owner;
        /**
         * Fixed at creation, so a later tap does not change which list this task fills.
         */
        final int feedIndex;

        public FeedLoader(KickweltFeed icaller, ActivityBase iactivity, ViewGroup icontainer, int feedIndex) {
            super(iactivity);
            containerRef = new WeakReference<>(icontainer);
            this.owner = icaller;
            this.feedIndex = feedIndex;
        }

        /**
         * Appends the parsed items to receiver and returns whether the response was usable. A
         * malformed URL also returns true. An item without title, link or pubDate makes item(0)
         * null; the items before it are kept and false is returned.
         */
        private boolean fetchFeed(String feedUrl, ArrayList<FeedItem> receiver, boolean isTransfer) {
            // The activity supplies the app version for the User-Agent; without it nothing is
            // fetched.
            final ActivityBase activity = getActivity();
            if(activity == null)
                return false;

            Element el;
            DocumentBuilder db;
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            String errormessage = "sax exception";

            // do not resolve external entities of the downloaded feed
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e1) {
                // parser does not support these features
            }

            try {
                // Without a builder the method ends here with no log entry.
                db = dbf.newDocumentBuilder();
            } catch (ParserConfigurationException e1) {
                return false;
            }

            try {
                URL url = new URL(feedUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                String au = "comdroid (Android) Version " + ServerApi.readAppVersion(activity);
                connection.setRequestProperty("User-Agent", au);
                // Both timeouts are 2000 ms; running over raises an IOException, which is logged
                // as a timeout below.
                connection.setConnectTimeout(2000);
                connection.setReadTimeout(2000);
                connection.setDoInput(true);
                connection.setDoOutput(false);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-Type", "text/xml");
                connection.connect();

                int code = connection.getResponseCode();
                // Any other status is logged with its code and nothing is parsed.
                if (code == HttpURLConnection.HTTP_OK) {
                    Document dom = db.parse(connection.getInputStream());
                    // Merges adjacent text nodes so getTextContent sees each value whole.
                    dom.getDocumentElement().normalize();
                    NodeList items = dom.getElementsByTagName("item");
                    for (int i = 0; i < items.getLength(); i++) {
                        el = (Element) items.item(i);
                        // FeedItem is an inner class, so it is bound to the owner instance and
                        // reaches the owner's activity through it.
                        FeedItem fi = owner.new FeedItem();
                        fi.title = el.getElementsByTagName("title").item(0).getTextContent();
                        fi.link = el.getElementsByTagName("link").item(0).getTextContent();
                        fi.pubDate = el.getElementsByTagName("pubDate").item(0).getTextContent();
                        fi.transferRumor = isTransfer;

                        try {

                            // A date that does not parse keeps its raw text, and the item is still
                            // added.
                            now.setTime(KickweltFeed.rssDateParser.parse(fi.pubDate));
                            fi.pubDate = KickweltFeed.displayDateFormat.format(now.getTime());
                        } catch (ParseException e1) {
                            FileLogger.log(owner.tag, "date can not be set from string: " + fi.pubDate);
                        }

                        receiver.add(fi);
                    }
                    connection.disconnect();
                    return true;
                }
                else {
                    FileLogger.log(owner.tag, "Response code: " + code);
                    return false;
                }

            } catch (DOMException e) {
                errormessage = "kickwelt offline";
            } catch (NullPointerException e) {
                // an item without title, link or pubDate ends the feed after the items before it
                errormessage = "incomplete item";
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
                return true;
            } catch (IOException e2) {
                errormessage = "TIMEOUT getting kickwelt news";
            } catch (SAXException e3) {
            }
            FileLogger.log(owner.tag, "" + errormessage);

            return false;
        }

        protected Void loadFeeds(Void... unused) {
            if(feedIndex == 0) {
                // A list that is already filled is reused without a new download, so switching
                // back shows the earlier items. A list left empty by a failed fetch is tried again
                // on the next load. A list cut short by an incomplete item keeps its partial
                // content.
                if (owner.newsItems.isEmpty())
                    fetchFeed("http://www.kickwelt.de/widget/widget_rss_comunio.php", owner.newsItems, false);

                owner.currentItems = owner.newsItems;
            }
            if(feedIndex == 1) {
                if (owner.transferItems.isEmpty())
                    fetchFeed("http://www.kickwelt.de/widget/widget_rss_comunio_tg.php", owner.transferItems, true);

                owner.currentItems = owner.transferItems;
            }

            return null;
        }

        @Override
        protected void dismissDialog(Void v) {
            // cleared first, so a load whose screen is gone does not block later header taps
            KickweltFeed.loading = false;
            ActivityBase activity = getActivity();
            ViewGroup container = containerRef.get();
            if(activity == null || container == null)
                return;

            LayoutInflater li;
            View row;
            TextView tv;

            // With 12 items, maxItems 5 gives 5 rows and maxItems -1 gives all 12.
            int loadOnlyMax = owner.maxItems == -1 ? owner.currentItems.size() : Math.min(owner.currentItems.size(), owner.maxItems);
            // Keeps the first child, the header, and drops the rows of an earlier load so the new
            // rows replace them.
            if (container.getChildCount() > 1)          // remove all entries after the first child
                container.removeViews(1, container.getChildCount() - 1);
            for (int i = 0; i < loadOnlyMax; i++) {
                li = activity.getLayoutInflater();
                row = li.inflate(R.layout.feedentry, null);

                tv = (TextView) row.findViewById(R.id.textView1);
                tv.setText(owner.currentItems.get(i).pubDate);
                tv.setVisibility(View.GONE);

                tv = (TextView) row.findViewById(R.id.textView2);
                tv.setText(owner.currentItems.get(i).title);

                // Even rows get the light background, odd rows the dark one.
                row.setBackgroundResource(i % 2 == 0 ? R.drawable.tablelight : R.drawable.tabledark);
                row.setOnClickListener(owner.currentItems.get(i));

                // Converts dp to pixels with rounding: at density 1.5, 5 dp gives (int)8.0 = 8 and
                // 15 dp gives (int)23.0 = 23.
                float scale = activity.getResources().getDisplayMetrics().density;
                int pad5dp = (int) (5.0f * scale + 0.5f);
                int pad15dp = (int) (15.0f * scale + 0.5f);
                row.setPadding(pad5dp, pad15dp, pad5dp, pad15dp);
                container.addView(row);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadFeeds(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            dismissDialog(result);
        }

        @Override
        protected void onPreExecute() {
            // The list is created here, on the UI thread before doInBackground, because loadFeeds
            // calls isEmpty on it without a null check.
            KickweltFeed.loading = true;

            if(feedIndex == 0) {
                if (owner.newsItems == null)
                    owner.newsItems = new ArrayList<>();
            }
            else
                if(owner.transferItems == null)
                    owner.transferItems = new ArrayList<>();
        }
    }

	/**
	 * One parsed feed entry; as a row's click listener it records the tap in analytics and opens
	 * its link.
	 */
	class FeedItem implements View.OnClickListener
	{
        public String title = null;
        public String link = null;
        public String pubDate = null;
		boolean transferRumor = false;

        @Override
        public void onClick(View v) {
			// Transfer items are tracked as one event without the link; news items are tracked
			// together with their link.
			if(transferRumor)
				AnalyticsWrapper.trackKickweltTransfers(KickweltFeed.this.activity);
			else
				AnalyticsWrapper.trackWeblink(KickweltFeed.this.activity, this.link);

            Intent myIntent = new Intent(Intent.ACTION_VIEW);
            FileLogger.log("FeedKickwelt", link);
            myIntent.setData(Uri.parse(link));
            KickweltFeed.this.activity.startActivity(myIntent);
        }
	}
}
