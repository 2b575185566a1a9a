package de.pelnevan.comunio2018;

import de.daltalix.core.AnalyticsEvent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import de.pelnevan.comunio2018.activity.HttpFetcher;
import de.pelnevan.comunio2018.activity.TabActivityBase;

import java.util.Locale;

public class ActivityAbout extends TabActivityBase implements View.OnClickListener,CompoundButton.OnCheckedChangeListener {
    /**
     * Both arrays are indexed by view type 0 to 3. prepareTabs adds tabs only for types 0 and 3,
     * so slots 1 and 2 are fetched but not shown by any tab here.
     */
    private final String[] pageContents=new String[4];
    private final String[] pageUrls=new String[4];

    /**
     * The view type travels under the key "viewtype". The fragment reads the same key and falls
     * back to 0 when it gets no arguments.
     */
    private void addPage(int title,int viewType)
    {
        Bundle args=new Bundle();
        args.putInt("viewtype",viewType);
        addTab(title,new AboutFragment(),args);
    }
    @Override
    protected void onTabSelected(int tabPos)
    {

    }
    @Override
    public boolean prepareTabs()
    {
        addPage(R.string.DSE,0);
        addPage(R.string.About,3);
        return true;
    }
	@Override
    public boolean loadDataInBackground()
    {
        String domain="www.comunio.de";
        if(SessionManager.currentUser!=null)
            domain=SessionManager.currentUser.displayDomain();
        String loc=Locale.getDefault().toString();
        // Only the first URL uses "dewm" for German locales. The other three send the raw default
        // locale.
        if(loc.startsWith("de"))
            loc="dewm";
        pageUrls[0]="http://server.example/xabout.php?language="+loc+"&p=dse";
        pageUrls[1]="http://"+domain+"/demo.phtml?language="+Locale.getDefault().toString();
        pageUrls[2]="http://"+domain+"/rules.phtml?printview=true&language="+Locale.getDefault().toString();
        pageUrls[3]="http://server.example/xabout.php?language="+Locale.getDefault().toString()+"&p=about";
        // The four pages are fetched one after another. A status other than 200 stores a fixed
        // notice instead, so every slot from 0 to 3 holds a string afterwards. This matters
        // because the fragment calls indexOf on the slot for its view type.
        for(int i=0;i<4;++i)
        {
            HttpFetcher task=new HttpFetcher(pageUrls[i],"UTF8");
            if(task.execute()==200)
                pageContents[i]=task.getResponse();
            else
                pageContents[i]="could not download information, please check your internet connection.";
        }
		
		return true;
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        final AccountDatabase accounts=new AccountDatabase(this);
        boolean onOrOff=buttonView.isChecked();

        if(buttonView.getId()==R.id.enableDaltaLix)
        {
            String action="DALTALIX ON";
            if(onOrOff)
                tracker.activate(this);
            else
            {
                tracker.deactivate(this);
                action="DALTALIX OFF";
            }
            FileLogger.log(action);
        }
        accounts.close();
    }
    @Override
    public void onClick(View v)
    {
        Intent i=null;
        if(SessionManager.currentUser!=null)
            SessionManager.currentUser.displayDomain();

        switch(v.getId())
        {
            case R.id.ButtonImpressum:
                i=new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.comunio.de/infos/contact"));
                break;
            case R.id.ButtonPrivacy:
                i=new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.comunio.de/infos/privacyPolicy"));
                break;
            case R.id.ButtonSettings:
                i=new Intent(this,ActivitySettings.class);
                break;
        }
        if(i!=null)
            startActivity(i);
    }

    // ***** Activity methods
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        interstitialEnabled=false;
        hasNavDrawer= SessionManager.currentUser!=null;
        loadsOnResume=false;
        showAds=false;

        super.onCreate(savedInstanceState);

        tracker.resumeTracking();
        tracker.trackEventItem(AnalyticsEvent.ViewAppeared, "About");
    }
    @Override
    public boolean onDataLoaded()
    {
        return true;
    }
    @Override
    public void onResume()
    {
        super.onResume();
    }
    @Override
    public void onRestart()
    {
        super.onRestart();
        // back from the background without a new onCreate
        tracker.resumeTracking();
    }

    @Override
    public void onStop()
    {
        // Tracking is paused on every stop and resumed in both onCreate and onRestart, so each
        // visible period is tracked.
        tracker.pauseTracking();
        super.onStop();
    }
    public static class AboutFragment extends android.support.v4.app.Fragment {
        private ActivityAbout activity;
        private int viewType=0;
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            final Bundle args=getArguments();
            if(args!=null)
                viewType=args.getInt("viewtype");

            activity=(ActivityAbout) getActivity();

            View Answer=inflater.inflate(R.layout.about,container,false);
            FileLogger.log("comabout","container: "+container.getId());
            WebView w=(WebView) Answer.findViewById(R.id.TextContent);

            // getActivity gives null when the fragment is not attached. In that case a static
            // notice is shown, and the listeners and checkbox setup are skipped.
            if(activity==null)
            {
                w.loadData("<html>" +
                        "  <head>" +
                        "  <meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">" +
                        "  <style type=\"text/css\">" +
                        "  body { background-color:#e2f1e0; color:#333333; font-family:Arial; font-size:90%; }" +
                        "  a:link {color:#333333;}" +
                        "  </style>" +
                        "  </head>" +
                        "  <body>" +
                        "not logged in, please return to main menu" +
                        "  </body></html>","text/html","UTF-8");
                return Answer;
            }

            w.setScrollContainer(false);
            w.setVerticalScrollBarEnabled(false);
            // The markup is cut to start at the content div and end before the footer div. The
            // result is stored back into the array. The content marker then sits at index 0 and
            // the footer is gone, so building the view again leaves the text unchanged. If a
            // marker is missing, that cut is skipped and the rest of the page is kept.
            int pos=activity.pageContents[viewType].indexOf("<div id=\"content\">");
            if(pos!=-1)
                activity.pageContents[viewType]=activity.pageContents[viewType].substring(pos);
            pos=activity.pageContents[viewType].indexOf("<div id=\"footer\">");
            if(pos!=-1)
                activity.pageContents[viewType]=activity.pageContents[viewType].substring(0,pos);
            // The base URL makes relative links in the fetched markup resolve to absolute http
            // addresses, which the client below then hands out.
            w.loadDataWithBaseURL("http://classic.comunio.de","<html>" +
                    "  <head>" +
                    "  <meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">" +
                    "  <style type=\"text/css\">" +
                    "  body { background-color:#e2f1e0; color:#333333; font-family:Arial; font-size:90%; }" +
                    "  a:link {color:#333333;}" +
                    "  </style>" +
                    "  </head>" +
                    "  <body>" + activity.pageContents[viewType] + "" +
                    "  </body></html>", "text/html", "UTF-8", null);
            w.setWebViewClient(new WebViewClient()
            {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    FileLogger.log("comabout", url+" clicked");
                    if(url.startsWith("http://"))
                    {
                        AnalyticsWrapper.trackWeblink(activity, url);

                        Intent jumpToLink=new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        view.getContext().startActivity(jumpToLink);
                        return true;
                    }
                    return false;
                }
            });

            Button b=(Button) Answer.findViewById(R.id.ButtonImpressum);
            b.setOnClickListener(activity);
            b=(Button) Answer.findViewById(R.id.ButtonPrivacy);
            b.setOnClickListener(activity);

            //restore InfoOnline
            final AccountDatabase dbHelper=new AccountDatabase(activity);
            final CheckBox cb=(CheckBox) Answer.findViewById(R.id.enableDaltaLix);
            boolean hasInfoOnline=dbHelper.getInfoOnline()>0;
            cb.setChecked(hasInfoOnline);

            SessionManager.updateRegion();
            // The checkbox stays visible only for view type 0, but it gets the listener on every
            // page.
            if(viewType!=0)
                cb.setVisibility(View.GONE);//show on DSE-page only
            cb.setOnCheckedChangeListener(activity);
                

            dbHelper.closeConnection();
            
            return Answer;
        }
    }
}
