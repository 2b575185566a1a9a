package de.pelnevan.comunio2018;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import de.pelnevan.comunio2018.activity.ActivityBase;
import de.pelnevan.comunio2018.notification.GCMRegistration;

import java.io.File;

public class ActivityAccount extends android.support.v7.app.AppCompatActivity {

    //use layout for contents
    private View accountsView=null;
    private LoginView loginForm=null;
    private boolean contentSet=false;

    /**
     * The result reuses the launching intent, so its original extras are returned along with the
     * account fields.
     */
    private void finishWithAccount(AccountInfo acc,boolean injectGcmId)
    {
        Intent i=getIntent();
        i.putExtra("comAccount",acc.accountId);
        i.putExtra("comUser",acc.username);
        i.putExtra("comPass", acc.password);
        i.putExtra("comDomain", acc.domain);
        i.putExtra("updateGCM",injectGcmId);
        setResult(RESULT_OK,i);
        finish();
    }
    private void populateAccounts(boolean hideButtons)
    {
        LinearLayout aw=(LinearLayout) findViewById(R.id.AccountWrapper);
        if(SessionManager.userList==null)
        {
            aw.removeAllViews();
            return;
        }

        aw.removeAllViews();
        for(int i=0;i<SessionManager.userList.size();++i)
        {
            final AccountInfo info=SessionManager.userList.get(i);
            ViewGroup v=info.createAccountView(this);
            Button b=(Button) v.findViewById(R.id.ButtonAccountLogin);
            b.setEnabled(!hideButtons);
            Button del=(Button) v.findViewById(R.id.ButtonAccountEdit);

            // Each row gets two listeners that hold that row's index into userList. Both set
            // currentUser first, so the delete dialog and the login act on the chosen account. The
            // indexes are fixed when the rows are built, so rows must be rebuilt whenever userList
            // changes; reloadAccounts does this through refreshView.
            class AccountActionListener implements View.OnClickListener
            {
                private int accPos;
                private boolean confirmDel;
                public AccountActionListener(int pos,boolean confirmDelete)
                {
                    accPos=pos;
                    confirmDel=confirmDelete;
                }
                @Override
                public void onClick(View v)
                {
                    SessionManager.currentUser=SessionManager.userList.get(accPos);
                    if(confirmDel)
                    {
                        MessageDialogFragment.showDialogById(ActivityAccount.this,R.attr.dialogDeleteAccount);
                    }
                    else
                        finishWithAccount(SessionManager.currentUser,false);
                }
            }
            b.setOnClickListener(new AccountActionListener(i,false));
            del.setOnClickListener(new AccountActionListener(i,true));
            
            aw.addView(v);
        }
    }

    private void refreshView()
    {
        FileLogger.log("comaccount"," on resume local");
        // While the login form is active, refreshView returns before touching the layout.
        // Otherwise onResume would replace the form with the account list.
        if(loginForm!=null && loginForm.active)
        {
            //keep old view
            return;
        }

        // The layout is inflated and set only once. Later refreshes reuse accountsView and only
        // rebuild its contents.
        if(!contentSet)
        {
            accountsView=View.inflate(this,R.layout.accounts,null);
            setContentView(accountsView);
        }

        SessionManager.setupActionBar(this,false,false);
        ViewGroup root=(ViewGroup) accountsView.findViewById(R.id.AdBar);
        // While the cookie warning shows, no banner is inserted, and each account's login button
        // is disabled.
        boolean showCookieMsg=ActivityBase.showCookieWarning(this,root);
        if(!showCookieMsg)
            ActivityBase.insertBannerAd(this, root, 1);
        contentSet=true;

        populateAccounts(showCookieMsg);
        updateExtraData();
        Button b=(Button) findViewById(R.id.ButtonLoginExisting);
        Button b2=(Button) findViewById(R.id.ButtonLoginCreate);
        ImageButton b3=(ImageButton) findViewById(R.id.ButtonAbout);
        class LoginClickListener implements View.OnClickListener
        {
            private ActivityAccount activity;
            LoginClickListener(ActivityAccount activity)
            {
                this.activity=activity;
            }
            @Override
            public void onClick(View arg0)
            {
                LinearLayout aw=(LinearLayout) findViewById(R.id.AccountWrapper);
                aw.removeAllViews();
                loginForm=new LoginView(activity);
                aw.addView(loginForm.getView());
            }
        }
        b.setOnClickListener(new LoginClickListener(this));
        b2.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                Intent intent=new Intent(ActivityAccount.this,ActivityCreateAccount.class);
                ActivityAccount.this.startActivityForResult(intent,2);
            }
            
        });

        class AboutClickListener implements View.OnClickListener
        {
            private Intent intent;
            public AboutClickListener(Context ctx)
            {
                intent=new Intent(ctx,ActivityAbout.class);
                intent.putExtra("activity",R.string.About);
            }
            @Override
            public void onClick(View v)
            {
                ActivityAccount.this.startActivity(intent);
            }
        }
        
        b3.setOnClickListener(new AboutClickListener(this));
        b3=(ImageButton) findViewById(R.id.ButtonAbout2);
        if(b3!=null)
            b3.setOnClickListener(new AboutClickListener(this));

        AnalyticsWrapper.trackViewAppeared(this, "Start");
    }
    
    private void updateExtraData()
    {
        LinearLayout extra=(LinearLayout) findViewById(R.id.ExtraDataWrapper);
        if(extra==null) return;
        // This flag is true only for language codes starting with "de". The wrapper stays visible
        // only in that case and only when it holds more than one child; otherwise it is hidden.
        boolean isEnglish=SessionManager.languageCode.startsWith("de");
        if(isEnglish)
        {
            if(extra.getChildCount()>1)
            {

            }
            else
            {
                extra.setVisibility(ViewGroup.GONE);
            }
        }
        else
        {
            extra.setVisibility(ViewGroup.GONE);
        }
    }
    /**
     * This does nothing when no account is selected, so the activity stays open.
     */
    void finishWithSelected(boolean hasB)
    {
        if(SessionManager.currentUser!=null)
            finishWithAccount(SessionManager.currentUser,hasB);
    }
    /**
     * The current account is deleted before the list is reloaded and currentUser is cleared. The
     * delete needs the account still set.
     */
    public void reloadAccounts()
    {
        final AccountDatabase dbHelper=new AccountDatabase(this);
        dbHelper.deleteAccount(SessionManager.currentUser);
        SessionManager.userList=dbHelper.getAllAccounts();
        dbHelper.closeConnection();
        
        GCMRegistration.startAccountSync(this);

        SessionManager.currentUser=null;
        refreshView();
    }
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        // Only RESULT_OK results are handled. Code 1 finishes only when "buyresult" is above 0.
        // Code 2 finishes with updateGCM set to true. Any other code goes to the login form, if
        // one exists.
        if(resultCode!=RESULT_OK)
            return;
        if(requestCode==1)
        {
            int buyId=data.getIntExtra("buyresult",-1);
            if(buyId>0)
                finishWithSelected(false);
        }
        else if(requestCode==2)
            finishWithSelected(true);
        else if(loginForm!=null)
            loginForm.onDomainChosen(requestCode,resultCode,data);
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SessionManager.initCachePath(this);
        // The storage folder lives under the cache path and is created on first use.
        SessionManager.storageDir=new File(SessionManager.cachePath+"www.comunio.de");
        if(!SessionManager.storageDir.exists())
            SessionManager.storageDir.mkdirs();

        AnalyticsWrapper.onResume(this);
        if(getIntent().hasExtra("dialog"))
        {
            int dialogContent=getIntent().getIntExtra("dialog",0);
            MessageDialogFragment.showDialogById(this,dialogContent);
        }
        if(getIntent().hasExtra("servermsg"))
        {
            String servermessage=getIntent().getStringExtra("servermsg");
            MessageDialogFragment.showServerMessage(this, servermessage);
        }
        // The default result is canceled, so leaving without picking an account reports nothing.
        // finishWithAccount replaces this with RESULT_OK.
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        refreshView();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onRestart()
    {
        super.onRestart();
        // back from the background without a new onCreate
        AnalyticsWrapper.onResume(this);
    }

    @Override
    public void onStop()
    {
        AnalyticsWrapper.onPause(this);
        super.onStop();
    }
    
}
