/*
 * Holds one fixture's data (clubs, score, the user's tip, odds, kickoff and preview URLs), fills
 * gaps from another copy of the same fixture, and builds the list row that shows it. inflateView
 * stores the activity that onClick later needs, so the preview button only works on rows built
 * through inflateView. The card ids are set by Matchday.linkMatches from the home club id, using
 * the same offsets that inflateView gives the row and tip views. A negative tip or goal count
 * means "none"; it is shown as "-", and a missing tip scores 0 points.
 */
package de.pelnevan.comunio2018.data;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.pelnevan.comunio2018.AnalyticsWrapper;
import de.pelnevan.comunio2018.CachedImage;
import de.pelnevan.comunio2018.FileLogger;
import de.pelnevan.comunio2018.ImageLoader;
import de.pelnevan.comunio2018.Player;
import de.pelnevan.comunio2018.R;
import de.pelnevan.comunio2018.SessionManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Match implements View.OnClickListener {
    public int homeId;
    public int guestId;
    public int homeGoals;
    public int guestGoals;
    public int points;
    public int matchId;
    public int gameday;
    /**
     * A negative value means the user has no tip; the parser sets -1 when the tip key is missing.
     */
    public int homeTip;
    public int guestTip;
    public boolean kickedOff;
    public long updatedAt;
    public String guestName;
    public String homeName;
    public String dateTimeIso;
    /**
     * Odds stay "-" until set; the parser also maps an empty odd to "-".
     */
    public String odd1;
    public String oddX;
    public String odd2;

    public String sportalUrl;
    public String reportUrl;
    public String matchUrl;


    public boolean started;
    public boolean hasGrades;

    /**
     * cardId is homeId+1000 and tipCardId is homeId+2000, the same ids inflateView gives the row
     * and tip views; the next* fields point at the following match's views and stay 0 for the last
     * match.
     */
    public int cardId;
    public int nextCardId;
    public int tipCardId;
    public int nextTipCardId;

    public ArrayList<Player> leaders=null;
    public ArrayList<Player> tippers=null;

    /**
     * Set only by inflateView and read by onClick; while null, clicks are ignored.
     */
    private Activity activity =null;


    public Match() {
        homeId=0;
        guestId=0;
        homeGoals=0;
        guestGoals=0;
        points=0;
        matchId=0;
        gameday=0;
        homeTip=0;
        guestTip=0;
        kickedOff=false;
        updatedAt=0;
        guestName="";
        homeName="";
        dateTimeIso="";
        odd1="-";
        oddX="-";
        odd2="-";
        sportalUrl="";
        reportUrl="";
        matchUrl="";

        started=false;
        hasGrades=false;

        cardId=0;
        nextCardId=0;
        tipCardId=0;
        nextTipCardId=0;
    }

    @SuppressWarnings("unused")
    public ViewGroup inflateView(final Activity activity, boolean showTip) {
        this.activity=activity;
        ViewGroup item = (ViewGroup) View.inflate(activity, R.layout.nextgameitem, null);


        if (!showTip){
            item.findViewById(R.id.TipLayout).setVisibility(View.GONE);
        }

        // Same formula as cardId in Matchday.linkMatches, so nextCardId of the previous match
        // names this view.
        item.setId(homeId +1000);

        TextView textview;
        ImageView imageview;
        // When parseDate gives null, the kickoff day and time views keep the layout's text.
        Date date = Player.parseDate(dateTimeIso);
        //show kickoff time date
        if (date!=null) {
            Calendar gregCal = Calendar.getInstance();
            gregCal.setTime(date);
            textview = (TextView) item.findViewById(R.id.kickoffday);
            // Calendar months are zero-based, hence +1; a kickoff on 5 March at 20:30 gives
            // "05.03." and "20:30." (the time format also ends in a period).
            String data = String.format(Locale.getDefault(), "%02d.%02d.", gregCal.get(Calendar.DAY_OF_MONTH), (gregCal.get(Calendar.MONTH) + 1));
            textview.setText(data);

            //show kickoff time
            textview = (TextView) item.findViewById(R.id.kickofftime);
            data = String.format(Locale.getDefault(), "%02d:%02d.", gregCal.get(Calendar.HOUR_OF_DAY), gregCal.get(Calendar.MINUTE));
            textview.setText(data);
        }

        //show home team name
        textview = (TextView) item.findViewById(R.id.home);
        if (textview!=null) {
            // Names over 12 characters are cut to their first 12 plus "."; a 15-character name
            // shows 12 characters and a dot.
            if (homeName.length()>12){
                textview.setText(homeName.substring(0,12)+".");
            }else{
                textview.setText(homeName);
            }
        }
        //show guest team name
        textview = (TextView) item.findViewById(R.id.guest);
        if (textview!=null) {
            if (guestName.length()>12){
                textview.setText(guestName.substring(0,12)+".");
            }else{
                textview.setText(guestName);
            }
        }
        //show scores
        textview = (TextView) item.findViewById(R.id.homegoals);
        // Negative goals show "-", but the parser defaults missing goals to 0, so they usually
        // show "0".
        String data = homeGoals >= 0 ? String.valueOf(homeGoals) : "-";
        textview.setText(data);
        textview = (TextView) item.findViewById(R.id.guestgoals);
        data = guestGoals >= 0 ? String.valueOf(guestGoals) : "-";
        textview.setText(data);
        imageview = (ImageView) item.findViewById(R.id.homeimage);
        if (homeId !=0) {
            // The logo URL is built from the current user's domain, and one domain uses a separate
            // club logo endpoint instead; an id of 0 leaves the image view untouched.
            String url = "http://" + SessionManager.currentUser.domain + "/clubImg.phtml/" + homeId + ".gif?size=150";
            if (SessionManager.currentUser.domain.equals("www.comunio.de")){
                url = "http://api.comunio.de/clubs/" + homeId + "/logo?size=b";
            }
            CachedImage cachedImage = new CachedImage(imageview, url);
            // The cached file is named after the club id, so the home and guest logos of a club
            // share the same file across rows.
            cachedImage.refreshFromFile(homeId+".dat",0);
            ImageLoader.loadImage(cachedImage);
        }
        imageview = (ImageView) item.findViewById(R.id.guestimage);
        if (guestId !=0) {
            String url = "http://" + SessionManager.currentUser.domain + "/clubImg.phtml/" + guestId + ".gif?size=150";
            if (SessionManager.currentUser.domain.equals("www.comunio.de")){
                url = "http://api.comunio.de/clubs/" + guestId + "/logo?size=b";
            }
            CachedImage cachedImage = new CachedImage(imageview, url);
            cachedImage.refreshFromFile(guestId+".dat",0);
            ImageLoader.loadImage(cachedImage);
        }
        //show sportal preview button, greyed out if not available
        ImageButton imageButton = (ImageButton)item.findViewById(R.id.ButtonSportal);
        // The preview is active only when premiumFlagTwo is set and a URL exists; the URL is
        // stored as the button tag for onClick to read, otherwise the button is made unclickable
        // and shown grey.
        if (SessionManager.premiumFlagTwo && sportalUrl.length() != 0) {
            imageButton.setOnClickListener(this);
            imageButton.setTag(sportalUrl);
        } else {
            imageButton.setClickable(false);
            Drawable drawable = android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.va_icon_grey);
            imageButton.setImageDrawable(drawable);
        }

        //show personal tips only if requested
        if (showTip) {
            textview = (TextView) item.findViewById(R.id.tiphome);
            data = homeTip >= 0 ? String.valueOf(homeTip) : "-";
            textview.setText(data);
            textview = (TextView) item.findViewById(R.id.tipguest);
            data = guestTip >= 0 ? String.valueOf(guestTip) : "-";
            textview.setText(data);
            final ViewGroup tipLayout = (ViewGroup)item.findViewById(R.id.TipLayout);
            // Uses the same formula as tipCardId, so focus navigation can address this row by id.
            tipLayout.setId(homeId +2000);
            //if kicked off -> calculate points, otherwise make the tip row focusable
            if (this.kickedOff) {
                tipLayout.setBackgroundResource(R.drawable.tabledark);
                TextView tipPoints = (TextView) item.findViewById(R.id.tippoints);
                // This local variable shadows the points field; the field is neither read nor
                // changed here.
                int points;
                // Scoring: a missing tip gives 0, an exact score 3, the same goal difference 2 (or
                // 1 for a draw, e.g. result 1:1 tip 2:2), the right winner only 1 (result 2:0 tip
                // 1:0), anything else 0; result 2:0 tip 3:1 gives 2.
                if (homeTip <0 || this.guestTip <0) {
                    points=0;
                }else {
                    if ((homeGoals == homeTip) && (guestGoals == this.guestTip)) {
                        points=3;
                    } else if ((homeGoals - guestGoals) == (homeTip - this.guestTip)) {
                        if (homeGoals != guestGoals) {
                            points=2;
                        }else {
                            points=1;
                        }
                    } else if (((homeGoals > guestGoals) && (homeTip > this.guestTip))
                            || ((homeGoals < guestGoals) && (homeTip < this.guestTip))) {
                        points=1;
                    } else {
                        points=0;
                    }
                }
                tipPoints.setText(String.valueOf(points));
            }else{
                // Before kickoff the tip row is made focusable, including in touch mode, so it can
                // take focus.
                tipLayout.setFocusable(true);
                tipLayout.setFocusableInTouchMode(true);
            }
        }

        return item;
    }

    /**
     * Fills each field of this match from the other one only while it still holds its default (0,
     * false or empty). A real 0, such as zero goals or a 0:0 tip, counts as unset and can be
     * replaced, while a -1 tip counts as set. With betterResults true, the timestamp, kickoff time
     * and the three URLs are always taken from the other match. Names and ids are never
     * overwritten once set, and the odds are not touched.
     */
    public void mergeFrom(Match match, boolean betterResults) {
        if (this.homeId ==0){
            this.homeId =match.homeId;
        }
        if (this.guestId ==0){
            this.guestId =match.guestId;
        }
        if (this.homeGoals ==0){
            this.homeGoals =match.homeGoals;
        }
        if (this.guestGoals ==0){
            this.guestGoals =match.guestGoals;
        }
        if (this.points ==0){
            this.points =match.points;
        }
        if (this.matchId ==0){
            this.matchId =match.matchId;
        }
        if (this.gameday ==0){
            this.gameday =match.gameday;
        }
        if (this.homeTip ==0){
            this.homeTip =match.homeTip;
        }
        if (this.guestTip ==0){
            this.guestTip =match.guestTip;
        }
        // kickedOff can only change from false to true here.
        if (!this.kickedOff){
            this.kickedOff =match.kickedOff;
        }
        if (betterResults || this.updatedAt==0){
            this.updatedAt=match.updatedAt;
        }
        if (this.guestName.length()==0){
            this.guestName =match.guestName;
        }
        if (this.homeName.length()==0){
            this.homeName =match.homeName;
        }
        if (betterResults || this.dateTimeIso.length()==0){
            this.dateTimeIso =match.dateTimeIso;
        }
        if (betterResults || this.sportalUrl.length()==0){
            this.sportalUrl =match.sportalUrl;
        }
        if (betterResults || this.reportUrl.length()==0){
            this.reportUrl =match.reportUrl;
        }
        if (betterResults || this.matchUrl.length()==0){
            this.matchUrl =match.matchUrl;
        }
    }


    @Override
    public void onClick(View v) {
        // activity is null until inflateView ran on this instance.
        if (this.activity ==null){
            return;
        }
        if (v.getId()== R.id.ButtonSportal){
            FileLogger.log("Match","sportal preview clicked");
            String url = (String) v.getTag();
            if (url.length() > 0) {
                // A generic VIEW intent, so the system chooses which app opens the URL.
                Intent change = new Intent("android.intent.action.VIEW");
                // The marker is joined with "&" when a query already exists; "x?a=1" becomes
                // "x?a=1&comunioandroid", and "x" becomes "x?comunioandroid".
                if (url.contains("?")) url += "&comunioandroid"; else url += "?comunioandroid";
                change.setData(Uri.parse(url));
                // getInstance is null-checked before tracking, so a missing analytics instance
                // does not stop the browser from opening.
                if (AnalyticsWrapper.getInstance(this.activity)!=null){
                    AnalyticsWrapper.getInstance(this.activity).trackSportalPreview();
                }
                this.activity.startActivity(change);
            }
        }
    }
}
