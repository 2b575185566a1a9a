/*
 * Models one news post with optional replies and an optional poll, and turns it into a list row.
 * createView inflates the row layout, fills in the headline and the date and poster, and renders
 * the text and replies as one HTML page in a WebView built by buildHtml. A shared link client
 * sends player links to in-app screens and other http links to the browser. On the German site the
 * row's comment section can be toggled, and submitting it posts the comment through UserActionTask
 * with action 24. setNewsId and setPoll keep the poll's news id in step whichever runs first, and
 * cleanText strips a sponsor block and an iframe from the escaped text before storing it.
 */
package de.pelnevan.comunio2018;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Vector;

import org.json.JSONArray;

import de.pelnevan.comunio2018.content.Poll;

class NewsEntry {

  private long    newsId      = 0;
  private long    ownerId     = 0;
  private String  date        = "";
  private String  poster      = "";
  private String  headline    = "";
  private String  text        = "";
  private Poll    poll = null;
  private Vector<NewsEntry> replies = null;

  /**
   * Cached in a static field and shared by every entry, so it is built on the first call and keeps
   * the activity passed that time; later calls ignore their activity argument.
   */
  private static WebViewClient webViewClient = null;
  private static WebViewClient createLinkClient(final Activity activity)
  {
    if (webViewClient == null)
    webViewClient = new WebViewClient() {
    /**
     * called when user clicks a link
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      if (url.contains("?"))
        url += "&comunioandroid";
      else
        url += "?comunioandroid";

      FileLogger.log("comnewsentry",url+" clicked");

      if (url.startsWith("http://"))
      {
        boolean openExternal = true;

        // check for player detail page or player page
        if (url.startsWith("http://classic.comunio.de/bundesligaspieler/") ||
            url.startsWith("http://www.comunio.es/primera_division/") || 
            url.startsWith("http://www.comunio.com.tr/super_lig/") || 
            url.startsWith("http://comduo.comunio.de/bundesligaspieler/") ||
            url.startsWith("http://www.comuniodesegunda.es/segunda_division/") || 
            url.startsWith("http://www.comunio.co.uk/premier_league/") ||
            url.startsWith("http://www.comunio.co.uk/premier_league/") ||
            url.startsWith("http://classic.comunio.com/world_cup/"))
        {
          try
          {
            int playerId = Integer.parseInt(url.substring(0, url.indexOf('-')).replaceAll("\\D+", ""));
            try
            {
              Intent intent = new Intent(activity,ActivityManageOffer.class);
              intent.putExtra("arrayid",playerId);
              intent.putExtra("fromNews",true);
              view.getContext().startActivity(intent);
            }
            catch (NumberFormatException x) { }
            // Reached only when the id parsed and the offer screen was started, so the browser is
            // skipped.
            openExternal = false;
            
          }
          // an address without a dash has no id before it and opens in the browser
          catch (NumberFormatException | StringIndexOutOfBoundsException x) { } // don't handle
        }

        // check for opposite players
        if (url.contains("playerInfo.phtml"))
        {
          // Every digit anywhere in the URL is joined into the id, so
          // ".../playerInfo.phtml?pid=42&comunioandroid" gives 42.
          int playerId = Integer.parseInt(url.replaceAll("\\D+", ""));
          Intent intent = new Intent(activity,ActivityShowOtherLineup.class);
          intent.putExtra("arrayid",playerId);
          view.getContext().startActivity(intent);
          openExternal = false;
        }

        // Both checks run in turn, and only a link that matched neither, or whose player id could
        // not be parsed, is tracked and handed to an outside viewer.
        if (openExternal)
        {
          AnalyticsWrapper.trackWeblink(activity,url);
          view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        return true;
      }
      return false;
    }
  };
    return webViewClient;
  }

  
  /**
   * generate html page from the news text and its replies
   */
  private String buildHtml(int row)
  {
    // The post's own block is light for row 0 and dark for any other row, and reply colours follow
    // (it+row+1) parity; in row 0 the first reply is dark and the second light, while in row 1 the
    // first reply is light.
    String color = (row == 0) ? "#e2f1e0" : "#c7ddbe";
    StringBuilder builder = new StringBuilder();
    // The COLOR and CONTENT placeholders are replaced in a fixed block template, and the text is
    // unescaped first so HTML sent escaped by the server renders as markup.
    builder.append(ServerApi.toUtf8("  <div style=\"background-color:COLOR; padding:4px; margin:0px; margin-bottom:4px;\" >  CONTENT </div>".replace("COLOR",color).replace("CONTENT",ServerApi.unescapeHtml(this.text))));
    
    if (this.replies != null)
    {
      for (int it = 0; it < this.replies.size(); it++)
      {
        color = ((it+row+1)%2 == 0) ? "#e2f1e0" : "#c7ddbe";
        // Each reply becomes one block reading "date poster: text".
        builder.append(ServerApi.toUtf8("  <div style=\"background-color:COLOR; padding:4px; margin:0px; margin-bottom:4px;\" >  CONTENT </div>".replace("COLOR",color).replace("CONTENT",ServerApi.unescapeHtml(replies.get(it).date+" "+replies.get(it).poster+": "+replies.get(it).text))));
      }
    }
    
    // Wraps the blocks in a page whose UTF-8 meta tag matches the encoding passed to
    // loadDataWithBaseURL.
    return "<html>  <head>  <meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">  <style type=\"text/css\">  body { background-color:#46893c; padding:0px; margin:0px; color:#333333; font-family:Arial; font-size:90%; }  a:link {color:#333333;}  </style>  </head>  <body>"
        + builder.toString() + "  </body></html>";
  }

  
  /**
   * build instance of news in news list
   */
  public ViewGroup createView(final ActivityNews activity, int row)
  {
    // Inflated with no parent; the caller attaches the returned view to the list.
    ViewGroup container = (ViewGroup)View.inflate(activity,R.layout.newsitem, null);
    ((TextView)container.findViewById(R.id.NewsItemHeadline)).setText(headline);
    ((TextView)container.findViewById(R.id.NewsItemDate)).setText(date+": "+poster);
    WebView viewer = (WebView)container.findViewById(R.id.webView1);
    viewer.setWebViewClient(createLinkClient(activity));

    String htmlText = buildHtml(row);
    // When a user is logged in, relative links in the news resolve against that user's display
    // domain over http; otherwise the base URL is null.
    if (SessionManager.currentUser == null)
      viewer.loadDataWithBaseURL(null, htmlText, "text/html", "UTF-8", null);
    else viewer.loadDataWithBaseURL("http://"+SessionManager.currentUser.displayDomain(),
        htmlText, "text/html", "UTF-8", null);

    // comment section
    if (SessionManager.isGermanSite())
    {
      // The toggle button carries the comment layout as its tag, so its listener shows or hides
      // that layout without holding the container; outside the German site the whole comment
      // section is hidden instead.
      View button = container.findViewById(R.id.NewsAddCommentButton);
      button.setTag(container.findViewById(R.id.NewsAddCommentLayout));
      button.setOnClickListener(new View.OnClickListener() {
        public void onClick(View button) {
          View layout = (View)button.getTag();
          if (layout.getVisibility() == View.GONE) layout.setVisibility(View.VISIBLE);
          else layout.setVisibility(View.GONE);
        }
      });

      button = container.findViewById(R.id.NewsSubmitCommentButton);
      // The news id and the edit field are stored as keyed tags and read when the click happens.
      button.setTag(R.id.comment_news_id,Long.valueOf(newsId));
      button.setTag(R.id.comment_news_text,container.findViewById(R.id.NewsCommentText));
      button.setOnClickListener(new View.OnClickListener() {
        public void onClick(View parent) {
          long id = (Long)parent.getTag(R.id.comment_news_id);
          Editable text = ((EditText)parent.getTag(R.id.comment_news_text)).getText();
          JSONArray payload = new JSONArray();
          // The payload order is the comment text first, then the news id.
          payload.put(text.toString()); payload.put(id);

          // Reload is requested before the task starts; with finish off and resume on, a
          // successful post calls the activity's onResume instead of closing it.
          activity.requestReload();
          UserActionTask action = new UserActionTask(activity,24,payload);
          action.setFinishOnDone(false);
          action.setResumeOnDone(true);
          action.execute();
        }
      });
    }
    else ((View)container.findViewById(R.id.NewsCommentLayout)).setVisibility(View.GONE);
    return container;
  }

  public Poll getPoll() { return poll; }
  public void setPoll(Poll poll)
  {
    this.poll = poll;
    // Together with setNewsId this gives the poll the news id whichever setter is called first; an
    // id of 0 counts as not yet set.
    if (newsId != 0) this.poll.setNewsId(newsId);
  }

  public void setNewsId(long id) {
    this.newsId = id;
    if (poll != null) poll.setNewsId(id);
  }

  public void setDate(String timeStr) {
    // Only the reformatted day-month-time string is kept; the raw timestamp is dropped.
    date = Player.formatDate(timeStr,Player.dayMonthTimeFormat);
  }

  public void setReplies(Vector<NewsEntry> replies) {
    this.replies = replies;
  }

  public void setOwnerId(long ownerId) {
    this.ownerId = ownerId;
  }

  public void setPoster(String sender) {
    poster = sender;
  }

  /**
   * Works on HTML-escaped text and removes only the first sponsor block and the first iframe; with
   * neither present the text is stored unchanged.
   */
  public void cleanText(String text)
  {
    int startIndex = text.indexOf("&lt;div style=&quot;padding-top: 60px;&quot;&gt;\n" +
    "&lt;div id=&quot;bestLineupSponsorTag&quot;&gt;");
    if (startIndex != -1)
    {
      FileLogger.log("comnewsentry","found sponsor tag");
      this.text = text.substring(0,startIndex);
      text = text.substring(startIndex);
      int endIndex = text.indexOf("&lt;/div&gt;");
      // "&lt;/div&gt;" is 12 characters long, so adding 12 twice skips the inner closing tag and
      // the following 12 characters, which close the outer div opened by the marker.
      this.text += text.substring(endIndex+12+12);
      // The iframe search then runs on the already cleaned text.
      text = this.text;
    }
    else this.text = text;

    startIndex = text.indexOf("&lt;iframe");
    if (startIndex != -1)
    {
      this.text = text.substring(0,startIndex);
      text = text.substring(startIndex);
      int endIndex = text.indexOf("&lt;/iframe");
      // Adding 15 covers the 11 characters of "&lt;/iframe" plus the 4 of "&gt;", removing
      // everything through the end of the closing tag.
      this.text += text.substring(endIndex+15);
    }
  }

  public void setHeadline(String name) {
    headline = name;
  }

  public String toString()
  {
    return "date="+date+"\n"+
    "headline="+headline+"\n"+
    "poster="+poster+"\n"+
    "text="+text+"\n";
  }

}
