/*
 * Loads a blog RSS feed in the background and fills a given view group with one clickable row per
 * item. load starts a FeedLoadTask; its onPreExecute creates the feed's item list, fetchItems
 * downloads and parses the XML into FeedItem objects, and dismissDialog turns those items into
 * rows under the header. The feed object, the shared item list and the static date formatters are
 * what the task and the rows work on. Every failure is logged and just leaves the list with
 * whatever it already held.
 */
package de.pelnevan.comunio2018.content;

import android.content.Intent;
import android.net.Uri;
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

public class BlogFeed {
    
    private final  String                 tag               = "FeedComunioBlog";
    /**
     * -1 means no limit on shown rows; any other value caps the count in dismissDialog.
     */
    private        int                    maxItems          = -1;
    private        ArrayList<FeedItem>    items             = null;
    private final  ActivityBase           source;
    private static final  Calendar                 calendar = Calendar.getInstance();
    /**
     * Parses the feed's RFC 822 style pubDate so it can be reformatted as a German weekday and
     * date without the time.
     */
    private static final  SimpleDateFormat         rfcDateFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
    private static final  SimpleDateFormat         germanDateFormat = new SimpleDateFormat("E, dd MMM yyyy", Locale.GERMAN);
    
    /**
     * An inner class, created with feed.new, so onClick can reach the feed's activity and tag. A
     * click is tracked and then opens the item link through an ACTION_VIEW intent.
     */
    class FeedItem implements View.OnClickListener {
	public String	title	    = null;
	public String	link	    = null;
	public String	pubDate	    = null;
	public String	creator	    = null;
	public String	description = null;
	
	@Override
	public void onClick(View v) {
	    AnalyticsWrapper.trackWeblink(source, link);
	    Intent i = new Intent(Intent.ACTION_VIEW);
	    
	    FileLogger.log(tag, link);
	    i.setData(Uri.parse(link));
	    source.startActivity(i);
	}
    }
    
    public BlogFeed(ActivityBase activity) {
	source = activity;
	maxItems = -1;
    }
    
    public void load(ViewGroup rootview) {
	FeedLoadTask    ft;
	
	ft = new FeedLoadTask(this, source, rootview);
	ft.execute();
    }
    
    /**
     * A static nested class that holds the view through a WeakReference. It gets the activity from
     * BaseAsyncTask and checks both for null before use.
     */
    private static class FeedLoadTask extends BaseAsyncTask<Void, Void, Void> {
	WeakReference<ViewGroup>            viewRef;
	BlogFeed		            feed;
	
	public FeedLoadTask(BlogFeed f, ActivityBase source, ViewGroup v) {
	    super(source);
	    viewRef = new WeakReference<ViewGroup>(v);
	    feed = f;
	}
	@Override
	protected Void fetchItems(Void... params) {
	    ActivityBase            a = getActivity();
	    DocumentBuilder         db = null;
	    
	    if (a == null) { return null; }
	    try {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		
		try {
		    // Refuse DOCTYPE declarations so the feed cannot pull in external entities
		    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}
		catch (ParserConfigurationException e) {
		    // Parser does not support the feature and keeps its defaults
		}
		db = dbf.newDocumentBuilder();
	    }
	    catch (ParserConfigurationException e) {
		return null;
	    }
	    try {
		HttpURLConnection  connection = null;
		Document           doc;
		
		connection = (HttpURLConnection) (new URL("https://blog.comunio.de/feed/")).openConnection();
		connection.setRequestProperty("User-Agent", "comdroid (" + "Android" + ") " + "Version " + ServerApi.readAppVersion(a));
		// A 2-second timeout on connect or read surfaces as an IOException and is logged as a
		// timeout.
		connection.setConnectTimeout(2000);
		connection.setReadTimeout(2000);
		connection.setDoInput(true); // We want the response
		connection.setDoOutput(false); // No POST data
		connection.setRequestMethod("GET");
		connection.setRequestProperty("Content-Type", "text/xml");
		connection.connect();
		NodeList nList;
		int errorCode = connection.getResponseCode();
		
		// Only status 200 is parsed; any other status is logged and the item list is left
		// unchanged.
		if (errorCode == HttpURLConnection.HTTP_OK) {
		    doc = db.parse(connection.getInputStream());
		    doc.getDocumentElement().normalize();
		}
		else {
		    FileLogger.log(feed.tag, "Response code: "+errorCode);
		    return null;
		}
		
		nList = doc.getElementsByTagName("item");
		for (int i = 0; i < nList.getLength(); i++) {
		    FeedItem    item;
		    Element     e = (Element) nList.item(i);
		    
		    item = feed.new FeedItem();
		    // Each tag must be present: a missing one makes item(0) null and throws
		    // NullPointerException, which ends the feed after the items before it.
		    item.title = e.getElementsByTagName("title").item(0).getTextContent();
		    StringBuilder b = new StringBuilder();
		    b.append(e.getElementsByTagName("link").item(0).getTextContent());
		    // Tag the link with the app's query parameter
		    b.append(b.toString().contains("?") ? "&comunioandroid" : "?comunioandroid");
		    item.link = b.toString();
		    item.pubDate = e.getElementsByTagName("pubDate").item(0).getTextContent();
		    // The tag is matched by its prefixed name as written, because the default factory is
		    // not namespace aware.
		    item.creator = e.getElementsByTagName("dc:creator").item(0).getTextContent();
		    item.description = e.getElementsByTagName("description").item(0).getTextContent();
		    try {
			// If parsing fails, pubDate keeps the raw feed string and the item is still added.
			calendar.setTime(rfcDateFormat.parse(item.pubDate));
			item.pubDate = germanDateFormat.format(calendar.getTime());
		    } catch (ParseException e1) {
			FileLogger.log(feed.tag, "date can not be set from string: "+item.pubDate);
		    }
		    feed.items.add(item);
		}
		connection.disconnect();
		return null;
	    } catch (DOMException de) {
		FileLogger.log(feed.tag, "comunioblog offline");
		return null;
	    } catch (NullPointerException ne) {
		FileLogger.log(feed.tag, "incomplete item");
		return null;
	    } catch (MalformedURLException me) {
		me.printStackTrace();
		return null;
	    } catch (IOException e1) {
		FileLogger.log(feed.tag, "TIMEOUT getting comunioblog");
		return null;
	    } catch (SAXException e1) {
	    }
	    // Only the SAXException path reaches this point, because every other path returns earlier.
	    FileLogger.log(feed.tag, "sax exception");
	    return null;
	}
	
	@Override
	protected void dismissDialog(Void result) {
	    ActivityBase a = getActivity();
	    ViewGroup    v = viewRef.get();
	    
	    if (a == null || v == null) { return; }
	    ViewGroup header = (ViewGroup) v.findViewById(R.id.ExtraDataHeader);
	    // The header gets an item with only its link set, so a click on it opens the fixed blog
	    // start page.
	    FeedItem    defItem = feed.new FeedItem();
	    
	    defItem.link = "http://comunioblog.de/";
	    header.setOnClickListener(defItem);
	    // For example, 12 parsed items with maxItems -1 show 12 rows, with maxItems 5 show 5, and
	    // 3 items with maxItems 5 show 3.
	    int numItems = feed.maxItems == -1 ? feed.items.size() : Math.min(feed.items.size(), feed.maxItems);
	    for (int i = 0; i < numItems; ++i) {
		ViewGroup    row;
		
		row = (ViewGroup) a.getLayoutInflater().inflate(R.layout.feedentry, null);
		((TextView) row.findViewById(R.id.textView1)).setText(feed.items.get(i).pubDate);
		((TextView) row.findViewById(R.id.textView2)).setText(feed.items.get(i).title);
		// Even indexes get the light background, so rows alternate starting with light at the top.
		row.setBackgroundResource((i % 2) == 0 ? R.drawable.tablelight : R.drawable.tabledark);
		row.setOnClickListener(feed.items.get(i));
		v.addView(row);
	    }
	    // The banner is added after the rows, so it sits below the last entry.
	    a.addBottomBanner(v);
	}
	@Override
	protected void onPreExecute() {
	    // The list is created only when missing, so fetchItems and dismissDialog can use
	    // feed.items without null checks.
	    if (feed.items == null) {
		feed.items = new ArrayList<FeedItem>();
	    }
	}
    }
}
