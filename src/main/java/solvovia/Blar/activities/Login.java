/*
 * Collects a username and password, or reuses ones stored under BlarPrefs, and hands them to a
 * LoginTask while a loading view is shown. The task reports back through successfulLogin or
 * goBackToLoginView. successfulLogin either opens the feed list or, when this screen was started
 * for a result, returns RESULT_OK to its caller; goBackToLoginView restores the form. The
 * loggingIn flag ties these together, so onResume does not replace the loading view while a login
 * is running.
 */
package solvovia.Blar.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import solvovia.Blar.BlarApplication;
import solvovia.Blar.Notifier;
import solvovia.Blar.Preferences;
import solvovia.Blar.R;
import solvovia.Blar.tasks.LoginTask;

public class Login extends Activity {

	BlarApplication app;
	EditText username, password;
	CheckBox remember;
	Button login;
	RelativeLayout loginLayout;
	/**
	 * This flag is set by beginLogin and cleared by successfulLogin and goBackToLoginView.
	 */
	boolean loggingIn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		app = (BlarApplication) getApplication();
		
		if (Preferences.darkMode(getApplicationContext()))
        {
        	setTheme(R.style.Theme_HoloEverywhereDark_Sherlock);
        }
        else
        {
        	setTheme(R.style.Theme_HoloEverywhereLight_Sherlock);
        }
        
        if (Preferences.fullscreen(getApplicationContext()))
        {
            getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
        }
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		this.loginLayout = (RelativeLayout) this.findViewById(R.id.loginLayout);
		this.username = (EditText) this.findViewById(R.id.username);
		this.password = (EditText) this.findViewById(R.id.password);
		
		TextView credit = (TextView) this.findViewById(R.id.credit);
		credit.setText(Html.fromHtml("Backend provided by <a href='http://www.newsblur.com'>NewsBlur</a>"));
		credit.setMovementMethod(LinkMovementMethod.getInstance());
		
		SharedPreferences settings = this.getSharedPreferences("BlarPrefs", Context.MODE_PRIVATE);
	    
	    // With both values stored, login starts straight from onCreate, before the button listener
	    // is attached. beginLogin swaps in the loading view, which is why loginLayout is looked up
	    // first and the button and checkbox are found through it.
	    if (settings.contains("username") && settings.contains("password")) {
	    	this.username.setText(settings.getString("username", ""));
	    	
	    	this.password.setText(settings.getString("password", ""));
	    	
	    	beginLogin();
	    }
	    
	    this.login = (Button) this.loginLayout.findViewById(R.id.login);
	    this.remember = (CheckBox) this.loginLayout.findViewById(R.id.remember);

		login.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (Login.this.username.getText().length() == 0) {
					Notifier.toast("Please enter a username", Login.this);
				} else {
					ConnectivityManager connectivityManager = (ConnectivityManager) Login.this.getSystemService(Context.CONNECTIVITY_SERVICE);
					
					// A null ConnectivityManager lets the login go ahead; only a missing or
					// not-connecting active network blocks it.
					if ((connectivityManager != null) && ((connectivityManager.getActiveNetworkInfo() == null) || !connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting()))
					{
						Notifier.toast("No internet connection", Login.this);
					}
					else
					{
						// Credentials are stored only when remember is checked, and this happens
						// before the task runs, so they are kept even if the login then fails.
						if (remember.isChecked())
						{
							SharedPreferences settings = Login.this.getSharedPreferences("BlarPrefs", Context.MODE_PRIVATE);
						    SharedPreferences.Editor editor = settings.edit();
						    
						    editor.putString("username", getUsername());
						    editor.putString("password", getPassword());
						    editor.commit();
						}
						
						beginLogin();
					}
				}
			}
		});
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	
	}
	
	private void beginLogin() {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setContentView(inflater.inflate(R.layout.loading, null));
        loggingIn = true;
        // The name is set on the application before the result arrives, and FeedList shows it as
        // its title.
        app.username = getUsername();
		new LoginTask(app, this).execute(getUsername(), getPassword());  
	}

	private String getPassword() {
		return this.password.getText().toString();
	}

	private String getUsername() {
		return this.username.getText().toString();
	}

	public void successfulLogin() {
		loggingIn = false;
		username.setText("");
		password.setText("");
		
		// With no calling activity, this screen was opened normally, so the feed list is started.
		// When started for a result, as notifyNoLogin does, it returns RESULT_OK and closes.
		if (getCallingActivity() == null)
		{
			Intent myIntent = new Intent(getApplicationContext(), FeedList.class);
			startActivity(myIntent);
		}
		else
		{
			setResult(RESULT_OK);
			finish();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// A login under way keeps its loading view.
		if (!loggingIn) goBackToLoginView();
		// The fields are cleared and then refilled only when both keys are stored, and remember is
		// then checked so a later login keeps saving them.
		username.setText("");
		password.setText("");
		
		SharedPreferences settings = this.getSharedPreferences("BlarPrefs", Context.MODE_PRIVATE);
	    
	    if (settings.contains("username") && settings.contains("password")) {
	    	username.setText(settings.getString("username", ""));
	    	password.setText(settings.getString("password", ""));
	    	
	    	remember.setChecked(true);
	    }
	}

	public void goBackToLoginView() {
		loggingIn = false;
		setContentView(this.loginLayout);	
	}
}
