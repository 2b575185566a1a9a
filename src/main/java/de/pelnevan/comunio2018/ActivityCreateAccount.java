/*
 * Drives a two-step sign-up: a user form that registers an account on a chosen domain, then a
 * community step that creates, searches and joins, or randomly assigns a community. Button clicks
 * in onClick start one of four background tasks, and each task reads and writes this activity's
 * fields through getActivity along with the shared SessionManager and ServerApi state, then
 * updates the screen in dismissProgress. onResume shows one of the two layouts based on
 * isCommunityStep; it finishes with RESULT_OK once finishAfterAssign is set, or starts the
 * assignment again while assignPending is set. Domain and community lists go through
 * ActivityChooseFromList and come back to onActivityResult as request codes 0 and 1.
 */
package de.pelnevan.comunio2018;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

public class ActivityCreateAccount extends FragmentActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Selects what the community search button does; with None, AssignCommunityTask returns
	 * without assigning, and nothing in this class sets None.
	 */
	enum CommunityMode {
		None, New, Existing, Random
	}

	private boolean isCommunityStep = false; // user registered, community step shown
	/**
	 * Set by CreateCommunityTask before it starts the assignment and cleared in
	 * AssignCommunityTask.dismissProgress; while it is set, every onResume starts another
	 * AssignCommunityTask.
	 */
	private boolean assignPending = false;
	/**
	 * Set by AssignCommunityTask only on success, so that the next onResume returns RESULT_OK and
	 * finishes.
	 */
	private boolean finishAfterAssign = false;
	/**
	 * Defaults to Existing, matching the button that onCreate highlights.
	 */
	private CommunityMode mode = CommunityMode.Existing;
	/**
	 * Last server reply, written by the background tasks and shown in a dialog when a step fails.
	 */
	private String statusMessage = "";
	private String domain = "classic.comunio.com";
	/**
	 * Community last picked from the search list or just created; its name decides between
	 * searching again and assigning, and its description field carries the community password.
	 */
	private CommunityInfo community = new CommunityInfo();
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Register is enabled exactly while the privacy checkbox is checked.
		Button btn = (Button)findViewById(R.id.ButtonRegister);
		btn.setEnabled(isChecked);
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.accountscreate_new);
		
		// All step flags start false, so a new creation always begins on the user form.
		isCommunityStep = false;
		assignPending = false;
		finishAfterAssign = false;
		
		Button btnCNew = (Button) findViewById(R.id.ButtonCommunityNew);
		btnCNew.setOnClickListener(this);
		
		Button btnCRandom = (Button) findViewById(R.id.ButtonCommunityRandom);
		btnCRandom.setOnClickListener(this);

		Button btnCExisting = (Button) findViewById(R.id.ButtonCommunityExisting);
		btnCExisting.setOnClickListener(this);

		Button btnAssign = (Button) findViewById(R.id.ButtonChooseCommunity);
		btnAssign.setOnClickListener(this);

		Button btnCancel1 = (Button) findViewById(R.id.ButtonCancel1);
		btnCancel1.setOnClickListener(this);

		Button btnRegister = (Button) findViewById(R.id.ButtonRegister);
		btnRegister.setOnClickListener(this);

		Button btnCancel2 = (Button) findViewById(R.id.ButtonCancel2);
		btnCancel2.setOnClickListener(this);

		Button btnDomain = (Button) findViewById(R.id.ButtonChooseDomain);
		btnDomain.setOnClickListener(this);
		btnDomain.setText(domain);
		
		// Paired with AnalyticsWrapper.onPause in onStop; onRestart repeats this call for returns
		// that skip onCreate.
		AnalyticsWrapper.onResume(this);

		// Only the finishing path in onResume replaces this with RESULT_OK, so cancelling or
		// backing out reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		
		highlightButton(R.id.ButtonCommunityExisting);
		
		findViewById(R.id.TableRow00).setVisibility(View.GONE);
		
		// Privacy checkbox enables the register button
		CheckBox privacy_cb = (CheckBox) findViewById(R.id.PrivacyCheckbox);
		privacy_cb.setOnCheckedChangeListener(ActivityCreateAccount.this);
	}
	
	/**
	 * Resets the three mode buttons with a white multiply filter, which leaves their colors
	 * unchanged, then tints only the button with the given id yellow; an id with no view leaves
	 * all three plain.
	 */
	private void highlightButton(int id) {
		Button btnCNew = (Button) findViewById(R.id.ButtonCommunityNew);
		btnCNew.getBackground().setColorFilter(Color.WHITE,
				Mode.MULTIPLY);
		
		Button btnCRandom = (Button) findViewById(R.id.ButtonCommunityRandom);
		btnCRandom.getBackground().setColorFilter(Color.WHITE,
				Mode.MULTIPLY);
		
		Button btnCExisting = (Button) findViewById(R.id.ButtonCommunityExisting);
		btnCExisting.getBackground().setColorFilter(Color.WHITE,
				Mode.MULTIPLY);
		
		Button btnChoose = (Button) findViewById(id);
		if (btnChoose != null)
			btnChoose.getBackground().setColorFilter(Color.YELLOW, Mode.MULTIPLY);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker leaves domain and community unchanged.
		if (resultCode != RESULT_OK)
			return;
		
		
		switch (requestCode) {
		case 0: // domain
			domain = data.getStringExtra("choice");
			
			Button btnDomain = (Button) findViewById(R.id.ButtonChooseDomain);
			btnDomain.setText(domain);
			
			break;
		case 1: // community choice
			// The picker's index into SessionManager.communities, or -1 when none was sent.
			int num = data.getIntExtra("choiceNumber", -1);
			if (num >= 0) {
				if (SessionManager.communities != null) {
					community = SessionManager.communities.get(num).copy();
					
					// Open communities need no password, so the password row is hidden for them;
					// both branches clear description, which later holds the password for
					// assignment.
					if (SessionManager.communities.get(num).open == true) {
						findViewById(R.id.PasswordRow).setVisibility(View.GONE);
						community.description = "";
					}
					else {
						findViewById(R.id.PasswordRow).setVisibility(View.VISIBLE);
						community.description = "";
					}
				}
			}
			mode = CommunityMode.Existing;
			
			EditText edtComName = (EditText) findViewById(R.id.EditTextComName);
			// Putting the picked name in the field makes a following search click find it equal to
			// community.name, so the click assigns instead of searching again.
			edtComName.setText(SessionManager.communities.get(num).name);
			
			break;
		}		
	}

	@Override
	public void onResume() {
		super.onResume();
		
		String buf = "";
		
		// The logged value 1 or 2 records which of the two layouts is shown.
		if (isCommunityStep == false) {
			findViewById(R.id.UserLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.CommunityLayout).setVisibility(View.GONE);
			buf = "1";
		}
		else {
			findViewById(R.id.UserLayout).setVisibility(View.GONE);
			findViewById(R.id.CommunityLayout).setVisibility(View.VISIBLE);
			buf = "2";
		}
		
		FileLogger.log("CreateAcc", buf);
		
		// Checked before assignPending so that a finished assignment is never started again.
		if (finishAfterAssign == true) {
			setResult(RESULT_OK);
			finish();
			return;
		}
		
		if (assignPending == true) {
			FileLogger.log("CreateAcc", "assign on resume");
			
			new AssignCommunityTask(this, community.id, community.description).execute(new Void[0]);
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// back from the background without a new onCreate
		AnalyticsWrapper.onResume(this);
	}

	@Override
	public void onStop() {
		AnalyticsWrapper.onPause(this);
	
		super.onStop();
	}

	private static class RegisterUserTask extends LoadingTask<Void, Void, Void> {
		final String username;
		final String firstName;
		final String surname;
		final String email;
		final String password;

		public RegisterUserTask(ActivityCreateAccount activityCreateAccount,
				String username, String firstName, String surname,
				String email, String password) {
			super(activityCreateAccount);
			this.username = username;
			this.firstName = firstName;
			this.surname = surname;
			this.email = email;
			this.password = password;
		}

		@SuppressWarnings("static-access")
		@Override
		protected Void assignInBackground(Void... params) {
			// Also runs dismissProgress before the server call, so the task's own progress
			// handling happens before registration begins.
			super.dismissProgress(null);
			
			ActivityCreateAccount act = (ActivityCreateAccount) getActivity();
			if (act == null)
				return null;
			
			// The reply text is kept only for the failure dialog; success is judged afterwards
			// from SessionManager.currentUser and ServerApi.loggedIn.
			act.statusMessage = ServerApi.register(act.getApplicationContext(),
											act.domain, 
											username, password, firstName,
											surname, email);
			
			AnalyticsWrapper.trackGameAction(act, "aRegisterUser");
			
			if ((SessionManager.currentUser == null))
				FileLogger.log("Register", "Register not successful "
						+ act.statusMessage);
			
			return null;
		}

		@Override
		public void dismissProgress(Void result) {
			super.dismissProgress(null);
			
			ActivityCreateAccount act = (ActivityCreateAccount) getActivity();
			if (act == null)
				return;

			// A missing user or a failed login shows the message and leaves the user form visible.
			if (SessionManager.currentUser == null) {
				TextDialogFragment.showTextDialog(act, act.statusMessage);
				return;
			} else {
				if (ServerApi.loggedIn == false) {
					TextDialogFragment.showTextDialog(act, act.statusMessage);
					return;
				}
			}

			act.findViewById(R.id.UserLayout).setVisibility(View.GONE);
			act.findViewById(R.id.CommunityLayout).setVisibility(View.VISIBLE);
			// Recorded so that onResume keeps the community step when the activity comes back to
			// the foreground.
			act.isCommunityStep = true;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return assignInBackground(params);
		}

		@Override
		public void onPostExecute(Void result) {
			dismissProgress(result);
		}
	}

	/**
	 * Assigns the current user to a community based on the activity's mode, then runs init,
	 * resetServer and login again, and saves the account state only if that login succeeds.
	 */
	private static class AssignCommunityTask extends LoadingTask<Void, Void, Void> {
		final int communityId;
		final String password;
		
		/**
		 * Stays false unless the server's assign call succeeds; dismissProgress reads it to decide
		 * whether to finish.
		 */
		boolean success;

		public AssignCommunityTask(ActivityCreateAccount activityCreateAccount, int communityId, String password) {
			super(activityCreateAccount);
			this.communityId = communityId;
			this.password = password;

			success = false;
			
			// The wait dialog appears when the task is constructed, before execute is called.
			TextDialogFragment.showTextDialog(activityCreateAccount, "please wait");
		}

		@SuppressWarnings("static-access")
		@Override
		protected Void assignInBackground(Void... params) {
			ActivityCreateAccount act = (ActivityCreateAccount) getActivity();
			if (act == null)
				return null;

			// None assigns nothing and leaves success false, so dismissProgress shows the message
			// and does not finish.
			if (act.mode == CommunityMode.None)
				return null;
			else if (act.mode == CommunityMode.Random) {
				// Random ignores communityId and password, so the -1 and empty password passed
				// from onClick never reach the server.
				success = ServerApi.assignToRandomCommunity();
				if (success == false) {
					act.statusMessage = ServerApi.lastMessage;
					return null;
				}
				ServerApi.init(act);
				ServerApi.resetServer();
				ServerApi.login(act);
				if (ServerApi.loggedIn == false) {
					return null;
				}
			}
			else {
				// Existing and New both take this branch: the id and password are stored on the
				// current user before assignToCommunity runs.
				SessionManager.currentUser.communityId = communityId;
				SessionManager.currentUser.communityPassword = password;
				
				success = ServerApi.assignToCommunity();				
				if (success == false) {
					act.statusMessage = ServerApi.lastMessage;
					FileLogger.log("Assign", "assign not successful " + act.statusMessage);
					return null;
				}
				
				ServerApi.init(act);
				ServerApi.resetServer();
				ServerApi.login(act);
				if (ServerApi.loggedIn == false) {
					return null;
				}
			}
			
			// Reached only after a successful assignment followed by a successful login.
			ServerApi.saveAccountState(act);
			return null;
		}

		@Override
		public void dismissProgress(Void result) {
			ActivityCreateAccount act = (ActivityCreateAccount) getActivity();
			if (act == null)
				return;			
			
			super.dismissProgress(null);

			// Finishes only when a user still exists and the assignment succeeded. Otherwise it
			// shows the message and, through onResume, stays on the community step so another
			// try can follow; only without a registered user does it return to the user step.
			boolean finishing = true;
			if (SessionManager.currentUser == null) {
				TextDialogFragment.showTextDialog(act, act.statusMessage);
				finishing = false;
			}
			
			if (success == false) {
				TextDialogFragment.showTextDialog(act, act.statusMessage);
				finishing = false;
			}
			
			act.finishAfterAssign = finishing;
			// Cleared in every outcome so that onResume does not start the same assignment again.
			act.assignPending = false;
			if (finishing == true) {
				// onResume sets RESULT_OK and finishes
				act.onResume();
			}
			else {
				act.isCommunityStep = SessionManager.currentUser != null;
				act.onResume();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			return assignInBackground(params);
		}

		@Override
		public void onPostExecute(Void result) {
			dismissProgress(result);
		}

	}

	private static class FetchCommunitiesTask extends LoadingTask<Void, Void, Void> {
		String communityName = "";
		
		FetchCommunitiesTask(ActivityCreateAccount activity, String communityName) {
			super(activity);
			this.communityName = communityName;
		}

		@Override
		protected Void assignInBackground(Void... params) {			
			ActivityCreateAccount act = (ActivityCreateAccount) getActivity();
			if (act == null)
				return null;
			
			// The reply is kept for the dialog shown when SessionManager.communities ends up null.
			act.statusMessage = ServerApi.searchCommunities(act.domain, communityName, 20);
			return null;
		}

		@Override
		public void dismissProgress(Void result) {
			super.dismissProgress(result);

			ActivityCreateAccount act = (ActivityCreateAccount) getActivity();
			if (act == null)
				return;

			if (SessionManager.communities != null) {
				// More than one hit opens a picker whose choice returns as request 1. Otherwise
				// index 0 is applied as if it had been picked, and the search button is clicked;
				// the field now holds that entry's name, which equals community.name, so
				// AssignCommunityTask starts with the typed password.
				if (SessionManager.communities.size() > 1) {
					Intent itChooseC = new Intent(act,
							ActivityChooseFromList.class);
					itChooseC.putExtra("choices", 3);
					itChooseC.putExtra("custom", SessionManager.getCommunityNames());
					
					act.startActivityForResult(itChooseC, 1);
				}
				else { // No choice needed: take the first result directly.
					Intent firstChoice = new Intent();
					firstChoice.putExtra("choiceNumber", 0);
					act.onActivityResult(1, Activity.RESULT_OK, firstChoice);
					act.onClick(act.findViewById(R.id.ButtonChooseCommunity));
				}
			} else {
				// The registered user stays on the community step to try another name.
				TextDialogFragment.showTextDialog(act, act.statusMessage);
				
				act.isCommunityStep = SessionManager.currentUser != null;
				act.onResume();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			return assignInBackground(params);
		}

		@Override
		public void onPostExecute(Void result) {
			dismissProgress(result);
		}

	}

	private static class CreateCommunityTask extends LoadingTask<Void, Void, Void> {
		String communityName = "";
		String password = "";

		CreateCommunityTask(ActivityCreateAccount activity, String communityName, String password) {
			super(activity);
			this.communityName = communityName;
			this.password = password;
		}

		@Override
		protected Void assignInBackground(Void... params) {
			ActivityCreateAccount act = (ActivityCreateAccount) getActivity();
			if (act == null)
				return null;
			
			// Success is judged afterwards from the current user's communityId, not from this
			// reply.
			act.statusMessage = ServerApi.createCommunity(communityName, password);
			return null;
		}

		@Override
		public void dismissProgress(Void result) {
			super.dismissProgress(result);

			ActivityCreateAccount act = (ActivityCreateAccount) getActivity();
			if (act == null)
				return;

			// A zero id means no community was created; an empty reply is replaced with a
			// name-taken text before it is shown.
			if (SessionManager.currentUser.communityId == 0) {
				if (act.statusMessage.length() == 0)
					act.statusMessage = "name already used";
				TextDialogFragment.showTextDialog(act, act.statusMessage);
				return;
			} else {

				// An onResume before AssignCommunityTask.dismissProgress clears this flag starts
				// another assignment with the same stored id and password.
				act.assignPending = true;
				
				act.community.name = communityName;
				act.community.id = SessionManager.currentUser.communityId;
				// The password travels in description, which is how onResume passes it on to
				// AssignCommunityTask.
				act.community.description = password;
				
				new AssignCommunityTask(act, act.community.id, act.community.description).execute(new Void[0]);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			return assignInBackground(params);
		}

		@Override
		public void onPostExecute(Void result) {
			dismissProgress(result);
		}

	}

	@Override
	public void onClick(View view) {
		int id = view.getId();

		if ((id == R.id.ButtonCancel1) || (id == R.id.ButtonCancel2)) {
			// Either cancel button drops the login flag and the session, then finishes with the
			// RESULT_CANCELED set in onCreate.
			ServerApi.loggedIn = false;
			
			SessionManager.resetSession();
			finish();
		} 
		else if (id == R.id.ButtonChooseDomain) {
			Intent itChooseDomain = new Intent(this, ActivityChooseFromList.class);
			itChooseDomain.putExtra("choices", 2);
			
			// The chosen domain comes back to onActivityResult as request 0.
			startActivityForResult(itChooseDomain, 0);
		}
		else if (id == R.id.ButtonCommunityNew) {
			mode = CommunityMode.New;
			highlightButton(id);
			((TableRow) findViewById(R.id.PasswordRow)).setVisibility(View.VISIBLE);
			
			@SuppressWarnings({ "unused", "deprecation" })
			TextView title = (TextView)findViewById(R.id.TextNameOrId);
			title.setText("Name");
		
			EditText edtComName = (EditText) findViewById(R.id.EditTextComName);
			// Each mode button clears both fields, so text typed for one mode is not reused in
			// another.
			edtComName.setText("");			
			EditText edtComPw = (EditText) findViewById(R.id.EditTextComPassword);
			edtComPw.setText("");			
		}
		else if (id == R.id.ButtonCommunityExisting) {
			mode = CommunityMode.Existing;
			
			highlightButton(id);
			findViewById(R.id.PasswordRow).setVisibility(View.VISIBLE);

			@SuppressWarnings({ "unused", "deprecation" })
			TextView title = (TextView)findViewById(R.id.TextNameOrId);
			title.setText("Name");

			EditText edtComName = (EditText) findViewById(R.id.EditTextComName);
			edtComName.setText("");			
			
			EditText edtComPw = (EditText) findViewById(R.id.EditTextComPassword);
			edtComPw.setText("");			
		}
		else if (id == R.id.ButtonCommunityRandom) {
			mode = CommunityMode.Random;
			
			highlightButton(id);
			findViewById(R.id.PasswordRow).setVisibility(View.GONE);

			@SuppressWarnings({ "unused", "deprecation" })
			TextView title = (TextView)findViewById(R.id.TextNameOrId);
			title.setText("Name");

			EditText edtComName = (EditText) findViewById(R.id.EditTextComName);
			// The placeholder passes the empty-name check below; Random mode never sends the name.
			edtComName.setText("random community");			
			
			EditText edtComPw = (EditText) findViewById(R.id.EditTextComPassword);
			edtComPw.setText("");			
		}
		else if (id == R.id.ButtonChooseCommunity) { // search community button
			
			String comNameOrId = ((EditText) findViewById(R.id.EditTextComName))
					.getText().toString();
			String comPassword = ((EditText) findViewById(R.id.EditTextComPassword))
					.getText().toString();
			
			// This check applies to every mode, including Random.
			if (comNameOrId.length() == 0) {
				TextDialogFragment.showTextDialog(this, "Choose a Community Name");
				return;
			}
			
			// These three checks exclude one another, since mode holds a single value.
			if (mode == CommunityMode.New)
				new CreateCommunityTask(this, comNameOrId, comPassword).execute(new Void[0]);
			if (mode == CommunityMode.Existing) {
				// A name that differs from the stored community starts a new search; an equal
				// name, as after a pick in onActivityResult, assigns with the password just typed.
				if (comNameOrId.compareTo(community.name) != 0)
					new FetchCommunitiesTask(this, comNameOrId).execute(new Void[0]);
				else
					new AssignCommunityTask(this, community.id, comPassword).execute(new Void[0]);
			}
			if (mode == CommunityMode.Random)
				new AssignCommunityTask(this, -1, "").execute(new Void[0]);
		} 
		else if (id == R.id.ButtonRegister) { // button register/submit

			String username = ((TextView) findViewById(R.id.EditTextUsername))
					.getText().toString();
			String firstName = ((TextView) findViewById(R.id.EditTextName))
					.getText().toString();
			String surname = ((TextView) findViewById(R.id.EditTextSurname))
					.getText().toString();
			String email = ((TextView) findViewById(R.id.EditTextEmail))
					.getText().toString();
			String password = ((TextView) findViewById(R.id.EditTextPassword))
					.getText().toString();
			
			// The first-run flag is cleared before the registration result is known.
			getSharedPreferences("localPreferences", 0).edit().putBoolean("isFirstRun2", false).apply();			

			// The outcome is handled in RegisterUserTask.dismissProgress, which switches to the
			// community step only after a successful login.
			new RegisterUserTask(this, username, firstName, surname, email, password).execute(new Void[0]);
		}
	}

}
