package de.pelnevan.comunio2018;

import de.daltalix.core.AnalyticsEvent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import de.pelnevan.comunio2018.activity.ActivityBase;
import de.pelnevan.comunio2018.activity.BaseActivity;
import de.pelnevan.comunio2018.activity.BaseAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class ActivityAdmin extends BaseActivity implements AdapterView.OnItemSelectedListener{

    /**
     * Stays 0 until the team list loads or a manager is picked.
     */
    private int selectedManagerId=0;
    private int selectedSeason=0;

    @Override
    public void onSectionSelected(int type)
    {
        // Clearing the cached history forces the loader to fetch again, because it skips the fetch
        // while a list is cached.
        if(type==16)
        {
            SessionManager.transferHistory=null;//reload list
            new TransferListLoader(this).execute(new Void[0]);
        }
    }
    public void cancelTransfer(int transferId)
    {
        FileLogger.log("comadmin", "cancel transfer: "+transferId);
        UserActionTask task=new UserActionTask(this,16,transferId);
        // The task is told not to finish the activity when done, so the screen stays open for
        // further actions; the same holds for the bonus and season tasks.
        task.setFinishOnDone(false);
        task.execute(new Void[0]);
    }

    @Override
    public boolean loadDataInBackground()
    {
        return true;
    }

    //activity
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        loadsOnResume=false;
        interstitialEnabled=false;
        super.onCreate(savedInstanceState);

        // The admin layout goes into the scroll wrapper. The bonus and transfer sections start
        // hidden until their toggles are switched on.
        getLayoutInflater().inflate(R.layout.admin,(ViewGroup)findViewById(R.id.ScrollContentWrapper));

        ((ViewGroup)findViewById(R.id.BonusLayout)).setVisibility(View.GONE);
        ((ViewGroup)findViewById(R.id.TransferlistWrapper)).setVisibility(View.GONE);
        class ToggleListener implements CompoundButton.OnCheckedChangeListener
        {
            final ActivityBase activity;
            public ToggleListener(ActivityBase caller)
            {
                activity=caller;
            }
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
            {
                if(buttonView.getId()==R.id.toggleButton1)
                {
                    ViewGroup container=(ViewGroup)findViewById(R.id.BonusLayout);
                    if(isChecked)
                    {
                        // Each time the toggle is switched on, a load starts. The team loader
                        // reuses a cached leaderboard, and the transfer loader reuses a cached
                        // history.
                        new TeamLoader(activity).execute(new Void[0]);

                        container.setVisibility(View.VISIBLE);
                    }
                    else
                        container.setVisibility(View.GONE);                    
                }
                else if(buttonView.getId()==R.id.toggleButton1b)
                {
                    ViewGroup container=(ViewGroup)findViewById(R.id.TransferlistWrapper);
                    if(isChecked)
                    {
                        new TransferListLoader(activity).execute(new Void[0]);
                        container.setVisibility(View.VISIBLE);
                    }
                    else
                        container.setVisibility(View.GONE);
                }                
            }
        }

        ToggleButton tb=(ToggleButton) findViewById(R.id.toggleButton1);
        tb.setOnCheckedChangeListener(new ToggleListener(this));
        tb=(ToggleButton) findViewById(R.id.toggleButton1b);
        tb.setOnCheckedChangeListener(new ToggleListener(this));

        class SendBonusListener implements View.OnClickListener
        {
            @Override
            public void onClick(View v)
            {
                EditText e1=(EditText)findViewById(R.id.editText1);
                String s1=e1.getText().toString();
                // Empty or unparsable input leaves the amount at 0 and is rejected like an
                // explicit zero. Negative amounts pass this check.
                int amount=0;
                try
                {
                    amount=Integer.parseInt(s1);
                }
                catch(NumberFormatException ignore)
                {

                }
                if(amount==0)
                {
                    TextDialogFragment.showTextDialog(ActivityAdmin.this, getResources().getString(R.string.AmountNotZero));
                    return;
                }
                EditText edit2=(EditText)findViewById(R.id.editText2);
                String text=edit2.getText().toString();
                // Only an empty reason is rejected; a reason of only spaces passes.
                if(text.length()==0)
                {
                    TextDialogFragment.showTextDialog(ActivityAdmin.this,getResources().getString(R.string.NeedReason));
                    return;
                }
                UserActionTask action=new UserActionTask(ActivityAdmin.this,17, selectedManagerId, amount,text);
                action.setFinishOnDone(false);
                action.execute(new Void[0]);
            }
            
        }

        Button b=(Button) findViewById(R.id.button1);
        b.setOnClickListener(new SendBonusListener());

        Spinner dropdown=(Spinner) findViewById(R.id.SpinnerSeason);
        List<String> items=new ArrayList<String>();

        // Spinner position i shows rule label i, so the chosen position is the rule index. There
        // are 5 entries normally and 9 for a pro account.
        int workingTypes=5;
        boolean runningPro= SessionManager.currentUser != null && SessionManager.currentUser.proPlayer;
        if(runningPro)
            workingTypes=9;

        // The two-season label set is used when the domain contains either "comduo" or "segunda".
        boolean dualSeason= SessionManager.currentUser != null && SessionManager.currentUser.domain.contains("comduo");
        if(SessionManager.currentUser != null && SessionManager.currentUser.domain.contains("segunda"))
            dualSeason=true;

        for(int i=0;i<workingTypes;++i)
        {
            items.add(AccountInfo.ruleLabel(this,i,dualSeason));
        }
        ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,R.layout.admin_spinner_item,items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dropdown.setAdapter(adapter);
        dropdown.setOnItemSelectedListener(this);

        //season button
        class SeasonButtonListener implements View.OnClickListener
        {

            @Override
            public void onClick(View v)
            {
                UserActionTask newSeason=new UserActionTask(ActivityAdmin.this,20, selectedSeason);
                newSeason.setFinishOnDone(false);
                newSeason.execute(new Void[0]);
            }
            
        }
        b=(Button) findViewById(R.id.ButtonSeason);
        b.setOnClickListener(new SeasonButtonListener());

        new SeasonLoader(this).execute(new Void[0]);

        tracker.resumeTracking();
        tracker.trackEventItem(AnalyticsEvent.ViewAppeared,"Admin");
    }

    /* SHOW MENU */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.activity_admin, menu);
        return true;
    }
    //dropdown handler
    @Override
    public void onItemSelected(AdapterView<?> parent, View view,int pos, long id) {
        // spinner1 lists managers in leaderboard order, so pos indexes the leaderboard directly.
        // Any other spinner here is the season list.
        if(parent.getId()==R.id.spinner1)
        {
            selectedManagerId=SessionManager.leaderboard.get(pos).userId;
            FileLogger.log("admin", "selected: "+SessionManager.leaderboard.get(pos).name);
        }
        else
        {
            selectedSeason=pos;
            FileLogger.log("admin", "selected season: "+selectedSeason);
        }
    }
    @Override
    public void onNothingSelected(AdapterView<?> arg0){}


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
        // Pausing here pairs with the resume calls in onCreate and onRestart.
        tracker.pauseTracking();
        super.onStop();
    }

    /**
     * History is fetched only when it is not cached and the community id is nonzero. At most 25
     * entries are shown: with 40 entries, only the first 25 appear. If the history is still null
     * after loading, a message is shown instead of rows.
     */
    private static class TransferListLoader extends BaseAsyncTask<Void, Void, Void>
    {
        public TransferListLoader(ActivityBase caller)
        {
			super(caller);
		}
		protected Void loadTransfers(Void... arg0){
            if(SessionManager.transferHistory==null && SessionManager.currentUser!=null && SessionManager.currentUser.communityId!=0){
                ServerApi.loadTransferHistory(SessionManager.currentUser.communityId);    
            }   
            return null;
        }
        
        @Override
        protected void dismissDialog(Void v)
        {
        	super.dismissDialog(v);
        	// This runs after the background work, when the activity may already be gone, hence
        	// the null check.
        	ActivityBase activity=getActivity();
            if(activity==null) return;

            ViewGroup container=(ViewGroup)activity.findViewById(R.id.TransferlistWrapper);
            container.removeAllViews();
            if(SessionManager.transferHistory==null)
            {
                TextDialogFragment.showTextDialog(activity,activity.getResources().getString(R.string.NoTransfersFound));
                return;
            }
            int max=SessionManager.transferHistory.size();
            if(max>25)max=25;
            for(int i=0;i<max;++i)
            {
                View v2=SessionManager.transferHistory.get(i).createView(activity);
                if(v2!=null)container.addView(v2);
            }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            return loadTransfers(params);
        }

        @Override
        protected void onPostExecute(Void trans)
        {
            dismissDialog(trans);
        }
    }
    private static class SeasonLoader extends BaseAsyncTask<Void, Void, Void>
    {
        public SeasonLoader(ActivityBase caller)
        {
			super(caller);
		}
        protected Void loadSeason(Void... a)
        {
            if(SessionManager.currentUser!=null)
            {
                ServerApi.loadCommunitySettings();
            }
            return null;
        }
        
        @Override
        protected void dismissDialog(Void b)
        {
        	super.dismissDialog(b);
        	ActivityAdmin activity=(ActivityAdmin)getActivity();
            if(activity==null) return;
            // If the account is gone by the time loading finishes, the screen closes.
            if(SessionManager.currentUser==null)
                activity.finish();
            else
            {
                Spinner spin=(Spinner) activity.findViewById(R.id.SpinnerSeason);
                // nextSeasonRule is used directly as a spinner position, so it has to be below the
                // entry count (5 or 9). It is also copied to selectedSeason, so the season button
                // sends it even if no selection event follows.
                spin.setSelection(SessionManager.currentUser.nextSeasonRule);
                activity.selectedSeason=SessionManager.currentUser.nextSeasonRule;
            }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            return loadSeason(params);
        }

        @Override
        protected void onPostExecute(Void b)
        {
            dismissDialog(b);
        }
    }
    
    private static class TeamLoader extends BaseAsyncTask<Void, Void, Void>
    {
        public TeamLoader(ActivityBase caller)
        {
			super(caller);
		}
		protected Void loadTeams(Void... a)
        {
            // The leaderboard is fetched only when not cached. If it is still null afterwards, the
            // spinner is left unchanged.
            if(SessionManager.leaderboard==null)
                ServerApi.loadLeaderboards();
            return null;
        }

        @Override
        protected void dismissDialog(Void a)
        {
        	super.dismissDialog(a);
            if(SessionManager.leaderboard==null) return;
        	ActivityAdmin activity=(ActivityAdmin) getActivity();
            if(activity==null) return;
            
            Spinner dropdown=(Spinner) activity.findViewById(R.id.spinner1);
            List<String> items=new ArrayList<String>();
            for(int i=0;i<SessionManager.leaderboard.size();++i)
            {
                items.add(SessionManager.leaderboard.get(i).name);
            }
            // The first manager is preselected because the spinner shows it first. With an empty
            // list, the previous id is kept.
            if(SessionManager.leaderboard.size()>0)
                activity.selectedManagerId=SessionManager.leaderboard.get(0).userId;
            ArrayAdapter<String> adapter=new ArrayAdapter<String>(activity,R.layout.admin_spinner_item,items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            dropdown.setAdapter(adapter);
            dropdown.setOnItemSelectedListener(activity);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            return loadTeams(params);
        }

        @Override
        protected void onPostExecute(Void a)
        {
            dismissDialog(a);
        }
    }
}
