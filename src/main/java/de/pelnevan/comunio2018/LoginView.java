/*
 * Builds the login form for ActivityAccount and writes the entered credentials into
 * SessionManager.currentUser. Constructing it logs out any current user and replaces it with a
 * fresh AccountInfo on a default domain. The privacy checkbox enables the login button, and a
 * login click fills username, password and domain before handing control back to the activity.
 * onDomainChosen receives the result of the domain chooser, which is started with request code 0.
 */
package de.pelnevan.comunio2018;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

class LoginView implements android.view.View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	
	private LinearLayout layout = null;
	private ActivityAccount activity = null;
	private Button domainButton = null;
	/**
	 * Set to false by either button click, marking the form as finished.
	 */
	public boolean active = true;
	
	public LoginView(ActivityAccount activity) {
		this.activity = activity;
		layout = (LinearLayout) LinearLayout.inflate(this.activity, R.layout.accountslogin, null);
		Button loginButton = (Button) layout.findViewById(R.id.ButtonLogin);
		Button cancelButton = (Button) layout.findViewById(R.id.ButtonCancel);
		domainButton = (Button)layout.findViewById(R.id.ButtonChooseDomain);
		
		layout.findViewById(R.id.TextView02).setVisibility(View.GONE);

		if (SessionManager.currentUser != null) {
			ServerApi.logout(activity, false);
		}

		SessionManager.currentUser = new AccountInfo();	
		SessionManager.currentUser.domain = "classic.comunio.com";
		domainButton.setText(SessionManager.currentUser.domain);
		// The domain button is hidden, so the domain stays at this default unless onDomainChosen
		// changes it.
		domainButton.setVisibility(View.GONE);
		
		loginButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		domainButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View view) {
				// Request code 0 matches the case handled in onDomainChosen.
				Intent intent = new Intent(activity, ActivityChooseFromList.class);
				intent.putExtra("choices", 2);
				activity.startActivityForResult(intent, 0);
			}
			
		});
		CheckBox privacyCheck = (CheckBox)layout.findViewById(R.id.PrivacyCheckbox);
		privacyCheck.setOnCheckedChangeListener(this);
	}
	
	public LinearLayout getView() {
		return layout;
	}
	
	public void onDomainChosen(int requestCode, int resultCode, Intent data) {
		// A cancelled chooser or another request code leaves the domain unchanged; a successful
		// result must carry a "choice" extra.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 0:
				if (SessionManager.currentUser != null) {
					SessionManager.currentUser.domain = data.getStringExtra("choice");
					domainButton.setText(SessionManager.currentUser.domain);
				}
			}
		}
	}
	
	public void onCheckedChanged(CompoundButton invoker, boolean isChecked) {
		// The button is looked up through the activity, so this works only once the layout is
		// attached to the activity's window.
		Button button = (Button)activity.findViewById(R.id.ButtonLogin);

		if (isChecked) {
			button.setEnabled(true);
		} else {
			button.setEnabled(false);
		}
	}

	
	public void onClick(View invoker) {
		if (invoker.getId() == R.id.ButtonCancel) {
			active = false;
			// Calls the activity's onResume directly to redraw it without the form.
			activity.onResume();
		}
		if (invoker.getId() == R.id.ButtonLogin) {
			active = false;
			if (SessionManager.currentUser == null) {
				SessionManager.currentUser = new AccountInfo();
			}
			SessionManager.currentUser.username = ((TextView)layout.findViewById(R.id.EditTextUsername)).getText().toString().trim();
			SessionManager.currentUser.password = ((TextView)layout.findViewById(R.id.EditTextPassword)).getText().toString().trim();
			// Passwords longer than eight characters keep only their first eight, e.g.
			// "abcdefghij" is stored as "abcdefgh".
			if (SessionManager.currentUser.password.length() > 8) {
				SessionManager.currentUser.password = SessionManager.currentUser.password.substring(0, 8);
			}
			// Read back from the button text, which holds the default or the last chosen domain.
			SessionManager.currentUser.domain = domainButton.getText().toString();
			if (SessionManager.currentUser.domain.endsWith(".de")) {
				FileLogger.log("comaccountloginview", "i need to check your license");
			}
			// Clears the first-run flag in local preferences before returning to the activity.
			activity.getSharedPreferences("localPreferences", Context.MODE_PRIVATE).edit().putBoolean("isFirstRun2", false).apply();
			activity.finishWithSelected(true);
		}
	}
}
