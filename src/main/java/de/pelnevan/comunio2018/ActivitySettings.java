/*
 * Shows the user's notification settings as checkboxes in three tiers and saves changes to the
 * server. On every resume with a current user, LoadNotificationsTask fetches the settings into the
 * notifications field. For a user with status 0 and no fallback access, it turns off every setting
 * except index 8 and saves that at once; its dismissDialog then builds the checkboxes. Ticking a
 * box changes notifications and shows both save buttons, and either button runs
 * SaveNotificationsTask with the whole object. A progress bar is shown while each task runs.
 */
package de.pelnevan.comunio2018;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import de.pelnevan.comunio2018.activity.BaseActivity;
import de.pelnevan.comunio2018.activity.BaseAsyncTask;
import de.pelnevan.comunio2018.activity.ActivityBase;
import de.pelnevan.comunio2018.content.NotificationSettings;

public class ActivitySettings extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
	/**
	 * Written by LoadNotificationsTask off the UI thread, then read and changed on the UI thread;
	 * null before a load or after a failed one.
	 */
	private NotificationSettings notifications = null;
	
    private static class SaveNotificationsTask extends BaseAsyncTask<Void, Void, Void>
    {
        public SaveNotificationsTask(ActivityBase inActivity)
        {
            super(inActivity);
        }

        /**
         * Sends the complete settings object, not only the boxes that changed; nothing is sent if
         * the activity is gone.
         */
        protected Void loadInBackground(Void... params)
        {
            ActivitySettings host = (ActivitySettings) getActivity();
            if (host != null)
            {
            	ServerApi.setMobileNotification(host.notifications);
            }
            return null;
        }
        
        @Override
        protected void onPreExecute()
        {
        	ActivitySettings host = (ActivitySettings) getActivity();
        	if (host == null)
        	{
        		return;
        	}
        	host.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        }
        
        @Override
        protected void dismissDialog(Void unused)
        {
            ActivitySettings host = (ActivitySettings) getActivity();
            if (host == null)
            {
                return;
            }
            host.findViewById(R.id.progressBar).setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            dismissDialog(result);
        }
    }

    private static class LoadNotificationsTask extends BaseAsyncTask<Void, Void, Void>
    {
        public LoadNotificationsTask(ActivityBase inActivity)
        {
            super(inActivity);
        }

        protected Void loadInBackground(Void... params)
        {
            ActivitySettings host = (ActivitySettings) getActivity();
            if (host == null)
            {
                return null;
            }
            
            host.notifications = ServerApi.loadNotification(host);
            
            // Covers settings 0 to 11 except 8, which keeps its loaded value. The save request
            // goes out only if at least one setEnabled call returned true.
            if(host.notifications != null)
            {
            	if(SessionManager.currentUser.status == 0 && !SessionManager.hasFallbackAccess())
            	{
            		boolean changed = false;
            		for(int i = 0; i < 12; i++)
            		{
            			if(i == 8)
            			{
            				continue;
            			}
            			changed |= host.notifications.setEnabled(i, false);
            		}
            		if(changed)
            		{
            			ServerApi.setMobileNotification(host.notifications);
            		}
            	}
            }
            
            return null;
        }

        @Override
        protected void onPreExecute()
        {
        	ActivityBase activity = getActivity();
        	if (activity == null)
        	{
        		return;
        	}
        	activity.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        	// The header is hidden while loading and shown again in dismissDialog, either with its
        	// heading or as the error label.
        	activity.findViewById(R.id.notificationHeader).setVisibility(View.GONE);
        }
        
        @Override
        protected void dismissDialog(Void result)
        {
        	ActivitySettings host = (ActivitySettings) getActivity();
            if (host == null)
            {
                return;
            }
            host.findViewById(R.id.progressBar).setVisibility(View.GONE);
            host.findViewById(R.id.notificationHeader).setVisibility(View.VISIBLE);
            
            // On a failed load the header text becomes the error message, and the details are
            // hidden until a later successful load restores both.
            if(host.notifications == null)
            {
            	TextView label = (TextView) host.findViewById(R.id.notificationHeader);
            	label.setVisibility(View.VISIBLE);
            	label.setText("notifications currently not available");
            	host.findViewById(R.id.notificationdetails).setVisibility(View.GONE);
            	return;
            }
            // an earlier failed load hid the details and replaced the heading
            ((TextView) host.findViewById(R.id.notificationHeader)).setText(R.string.NotificationsBasic);
            host.findViewById(R.id.notificationdetails).setVisibility(View.VISIBLE);
            // One pass per tier: basic is level 0, plus is level 1, pro is level 2. Each container
            // is emptied first, so a reload on resume does not duplicate boxes.
            for (int i = 0; i < 3; ++i)
            {
            	ViewGroup parent = (ViewGroup) host.findViewById(R.id.notificationBasic);
            	int level = 0;
            	switch(i)
            	{
            	case 0:
            		parent = (ViewGroup) host.findViewById(R.id.notificationBasic);
            		level = 0;
            		break;
            	case 1:
            		parent = (ViewGroup) host.findViewById(R.id.notificationPlus);
            		level = 1;
            		break;
            	case 2:
            		parent = (ViewGroup) host.findViewById(R.id.notificationPro);
            		level = 2;
            		break;
            	}
            	parent.removeAllViews();
            	// Only the plus pass decides the store section: users with status 0 and no
            	// fallback access get the buy button wired; everyone else has the store hidden.
            	if(i == 1)
            	{

            		if(SessionManager.currentUser.status == 0 && !SessionManager.hasFallbackAccess())
                	{
            			Button button = (Button) host.findViewById(R.id.buyButton);
            			button.setOnClickListener(new BuyLicenseClickListener(host));
                	}
                	else
                	{
                		host.findViewById(R.id.notificationStore).setVisibility(View.GONE);
                	}
            	}
            	// offset counts only the boxes in this tier, so the light/dark striping restarts
            	// at light for each tier.
            	int offset = 0;
            	for(int j = 0; j < 12; ++j)
            	{
            		if(NotificationSettings.notificationLevels[j] != level)
            		{
            			continue;
            		}
	                CheckBox child = new CheckBox(host);
	                // The state is set before the listener is attached, so building the list does
	                // not fire onCheckedChanged or show the save buttons.
	                child.setChecked(host.notifications.isEnabled(j));
	                child.setText(NotificationSettings.settingTitleIds[j]);
	                // Id 10000 + j lets onCheckedChanged recover the setting index; for example,
	                // box 10005 stands for setting 5.
	                child.setId(10000 + j);
	                child.setBackgroundResource(offset % 2 == 0 ? R.drawable.tablelight : R.drawable.tabledark);
	                
	                child.setOnCheckedChangeListener(host);
	                // A box above the user's status stays visible with its loaded state but cannot
	                // be toggled. Example: status 1 leaves the pro boxes (level 2) locked.
	                if(SessionManager.currentUser.status < level && !SessionManager.hasFallbackAccess())
	                {
	                	child.setClickable(false);
	                }
	
	                
	                parent.addView(child);
	                offset += 1;
            	}
                // Users who are not pro players lose the pro container and the tv3 label.
                if(!SessionManager.currentUser.proPlayer)
                {
                	host.findViewById(R.id.notificationPro).setVisibility(View.GONE);
                	host.findViewById(R.id.tv3).setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            dismissDialog(result);
        }
    }
	
	/**
	 * The change stays local in notifications until a save button is pressed. Boxes exist only
	 * after a successful load, so notifications is set by then.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		int id = buttonView.getId() - 10000;
		
		findViewById(R.id.saveNotifications1).setVisibility(View.VISIBLE);
		findViewById(R.id.saveNotifications2).setVisibility(View.VISIBLE);
		
		notifications.setEnabled(id, isChecked);
	}

	@Override
	public boolean loadDataInBackground()
	{
		// Nothing is loaded here; the settings come from LoadNotificationsTask, started in
		// onResume.
		return true;
	}

	@Override
	public void onClick(View v)
	{
		// Both buttons are hidden again until the next checkbox change.
		if(v.getId() == R.id.saveNotifications1 || v.getId() == R.id.saveNotifications2)
		{
	        findViewById(R.id.saveNotifications1).setVisibility(View.GONE);
	        findViewById(R.id.saveNotifications2).setVisibility(View.GONE);
			
			SaveNotificationsTask task = new SaveNotificationsTask(this);
			task.execute(new Void[0]);
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// These flags are set before super.onCreate, so they are already in place while it runs.
    	loadsOnResume = false;
    	interstitialEnabled = false;
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = getLayoutInflater();
		final ViewGroup view = (ViewGroup)findViewById(R.id.ScrollContentWrapper);
		inflater.inflate(R.layout.settings, view);
		
        Button saveButton1 = (Button) findViewById(R.id.saveNotifications1);
        saveButton1.setOnClickListener(this);
        // The save buttons start hidden; onCheckedChanged reveals them.
        saveButton1.setVisibility(View.GONE);
        
        Button saveButton2 = (Button) findViewById(R.id.saveNotifications2);
        saveButton2.setOnClickListener(this);
        saveButton2.setVisibility(View.GONE);
        
        tracker.resumeTracking();
    }

    @Override
    public void onResume()
    {
    	super.onResume();
    	
    	// Without a current user, the screen goes back to the splash screen instead of loading.
    	if(SessionManager.currentUser != null)
    	{
	    	LoadNotificationsTask task = new LoadNotificationsTask(this);
	        task.execute(new Void[0]);
    	}
    	else
    	{
    		restartToSplash();
    	}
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
    	tracker.pauseTracking();
		super.onStop();
    }
}
