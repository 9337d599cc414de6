/*
 * Shows a card dialog that either collects a login (username, password, card number) or shows the
 * card's welcome text, number and balance, by switching between two panels of one inflated layout.
 * The constructor inflates the layout and opens the stored preferences. getOysterDialog builds the
 * dialog, binds the views and listeners, and starts a LoginTask right away when a username and
 * password are stored. setBalanceView later fills the balance panel, and it must run after
 * getOysterDialog because the views it uses are bound there.
 */
package com.dorlevik.londonbus.oystercard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlevik.londonbus.R;

public class OysterCardDialog
{
	private Activity mActivity							=	null;
	private Dialog mOysterLoginDlg						=	null;
	private OysterPreference mOysterPreference			=	null;
	/**
	 * Holds this instance so the anonymous login listener, where this refers to the listener, can
	 * pass the dialog to LoginTask; it is set in getOysterDialog, and stays null until then.
	 */
	private OysterCardDialog mOysterCardDialog			=	null;
	private View mOysterLoginDlgContainer				=	null;
	private View mLoginContainer						=	null;
	private EditText mUserName							=	null;
	private EditText mPassword							=	null;
	private EditText mCardId							=	null;
	private Button mLoginButton							=	null;
	private Button mCancelButton						=	null;
	private ProgressBar mLoading						=	null;
	private TextView mWelcomeText						=	null;
	private TextView mCardIdText						=	null;
	private TextView mBalanceText						=	null;
	private Button mLogout								=	null;
	private Button mClose								=	null;
	private View mBalanceContainer						=	null;

	/**
	 * CONSTRUCTOR
	 */
	public OysterCardDialog(Activity activity)
	{
		mActivity = activity;
		mOysterPreference = new OysterPreference(mActivity);
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated once with no parent; the views it contains are looked up only after
		// getOysterDialog sets it as the dialog content.
		mOysterLoginDlgContainer = inflater.inflate(R.layout.page_oystercard, null, false);
	}

	public Dialog getOysterDialog()
	{
		mOysterCardDialog = this;
		// Each call creates a new Dialog and rebinds every view field and listener, so the fields
		// always refer to the most recently built dialog.
		mOysterLoginDlg = new Dialog(mActivity);
		mOysterLoginDlg.setTitle(R.string.oyster_login_title);
		mOysterLoginDlg.setContentView(mOysterLoginDlgContainer);
		mBalanceContainer = mOysterLoginDlgContainer.findViewById(R.id.oysterBalanceContainer);
		mLoginContainer = mOysterLoginDlgContainer.findViewById(R.id.oysterLoginContainer);
		mLoading = (ProgressBar)mOysterLoginDlgContainer.findViewById(R.id.oysterLoading);
		mWelcomeText = (TextView)mOysterLoginDlgContainer.findViewById(R.id.oysterWelcome);
		mCardIdText = (TextView)mOysterLoginDlgContainer.findViewById(R.id.oysterCardNo);
		mBalanceText = (TextView)mOysterLoginDlgContainer.findViewById(R.id.oysterBalance);
		mLogout = (Button)mOysterLoginDlgContainer.findViewById(R.id.oysterLogout);
		mClose = (Button)mOysterLoginDlgContainer.findViewById(R.id.oysterClose);
		
		mClose.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mOysterLoginDlg.dismiss();
			}
		});
		
		mUserName = (EditText)mOysterLoginDlgContainer.findViewById(R.id.oysterUsername);
		mPassword = (EditText)mOysterLoginDlgContainer.findViewById(R.id.oysterPassword);
		mCardId = (EditText)mOysterLoginDlgContainer.findViewById(R.id.oysterCardID);
		// These two are looked up through the dialog rather than the container, which works only
		// because setContentView above has already attached the container.
		mLoginButton = (Button)mOysterLoginDlg.findViewById(R.id.oysterLogin);
		mCancelButton = (Button)mOysterLoginDlg.findViewById(R.id.oysterCancel);
		
		// The hint is wrapped in two small tags so that Html.fromHtml renders it at a reduced
		// size; the password and card hints below use the same wrapping.
		mUserName.setHint(Html.fromHtml("<small><small>"+mActivity.getString(R.string.oyster_login_name)+"</small></small>"));
		mUserName.setInputType(InputType.TYPE_CLASS_TEXT);
		mUserName.setOnFocusChangeListener(mEdittextFocusListener);
		mPassword.setHint(Html.fromHtml("<small><small>"+mActivity.getString(R.string.oyster_login_password)+"</small></small>"));
		mPassword.setTransformationMethod(new PasswordTransformationMethod());
		mPassword.setOnFocusChangeListener(mEdittextFocusListener);
		mCardId.setHint(Html.fromHtml("<small><small>"+mActivity.getString(R.string.oyster_login_card)+"</small></small>"));
		// The card field accepts only numeric input, while the username field uses plain text
		// input.
		mCardId.setInputType(InputType.TYPE_CLASS_NUMBER);
		mCardId.setOnFocusChangeListener(mEdittextFocusListener);	
		mLoginButton.setOnClickListener(mLoginButtonClickListener);
		mCancelButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mOysterLoginDlg.dismiss();
			}
		});
		
		// hasCredentials checks the username and password only, so a stored login with no card
		// number still skips the form and passes a null card id to LoginTask.
		if (mOysterPreference.hasCredentials())
		{
			mLoginContainer.setVisibility(View.GONE);
			mBalanceContainer.setVisibility(View.VISIBLE);
			new LoginTask(mOysterPreference.getUsername(), mOysterPreference.getPassword(), mOysterPreference.getCardId(), this).execute();
		}
		else
		{
			// show the soft keyboard right away
			mOysterLoginDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		
		return mOysterLoginDlg;
	}
	
	/**
	 * Switches to the balance panel and hides the spinner, then picks the button action from the
	 * balance text: an empty balance offers a retry, and anything else offers a logout.
	 */
	public void setBalanceView(String welcome, String id, String balance)
	{
		mOysterLoginDlg.setTitle(R.string.oyster_balance_title);
		mLoginContainer.setVisibility(View.GONE);
		mBalanceContainer.setVisibility(View.VISIBLE);
		setViewVisibility(true);
		// A null welcome is shown as the connection error message.
		mWelcomeText.setText(welcome == null ? mActivity.getString(R.string.oyster_connection_error) : welcome );
		mCardIdText.setText(id);
		mBalanceText.setText(balance);
		// For example, a balance of "" turns the button into retry, which reopens the form filled
		// with the stored values; a balance such as "£5.00" gives a logout button instead.
		if (mBalanceText.length() == 0)
		{
			mLogout.setText(R.string.oyster_login_retry);
			mLogout.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mBalanceContainer.setVisibility(View.GONE);
					mLoginContainer.setVisibility(View.VISIBLE);
					mOysterLoginDlg.setTitle(R.string.oyster_login_title);
					mUserName.setText(mOysterPreference.getUsername());
					mPassword.setText(mOysterPreference.getPassword());
					mCardId.setText(mOysterPreference.getCardId());
				}
			});
		}
		else
		{
			mLogout.setText(R.string.oyster_balance_logout);
			mLogout.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Once the credentials are cleared, hasCredentials is false, so the next
					// getOysterDialog call shows the login form and does not auto-login.
					mOysterPreference.clearCredentials();
					mBalanceContainer.setVisibility(View.GONE);
					mLoginContainer.setVisibility(View.VISIBLE);
					mOysterLoginDlg.setTitle(R.string.oyster_login_title);
				}
			});
		}
	}
	
	/**
	 * Passing false shows only the spinner while a login runs; passing true hides the spinner and
	 * shows the welcome, card, balance and button views.
	 */
	private void setViewVisibility(boolean isShowingBalance)
	{
		mLoading.setVisibility(isShowingBalance ? View.GONE : View.VISIBLE);
		mWelcomeText.setVisibility(isShowingBalance ? View.VISIBLE : View.GONE);
		mCardIdText.setVisibility(isShowingBalance ? View.VISIBLE : View.GONE);
		mBalanceText.setVisibility(isShowingBalance ? View.VISIBLE : View.GONE);
		mLogout.setVisibility(isShowingBalance ? View.VISIBLE : View.GONE);
	}
	
	public OysterPreference getOysterPreference()
	{
		return mOysterPreference;
	}
	
	public Activity getParentActivity()
	{
		return mActivity;
	}
	
	private void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The request is made with the window token of each of the three fields in turn.
		imm.hideSoftInputFromWindow(mUserName.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(mPassword.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(mCardId.getWindowToken(), 0);		
	}
	
	/**
	 * Callback for the login button
	 */
	private View.OnClickListener mLoginButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			hideKeyboard();
			// If any field is empty, a toast is shown and the form stays open; otherwise the
			// spinner panel is shown and a LoginTask runs with the typed values.
			if (mUserName.getText().length() == 0 || mPassword.getText().length() == 0 || mCardId.getText().length() == 0)
			{
				Toast.makeText(mActivity, "Username, Password and Card ID should not be empty", Toast.LENGTH_LONG).show();
			}
			else
			{			
				setViewVisibility(false);
				mLoginContainer.setVisibility(View.GONE);
				mBalanceContainer.setVisibility(View.VISIBLE);
				new LoginTask(mUserName.getText().toString(), 
						mPassword.getText().toString(), 
						mCardId.getText().toString(),
						mOysterCardDialog).execute();
			}
		}
	};
		
	// An edittext callback to highlight the words in the selected edittext
	private View.OnFocusChangeListener mEdittextFocusListener = new OnFocusChangeListener()
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			// Selecting all text on focus lets the user overwrite a prefilled value, such as one
			// restored by retry, in a single step.
			if (hasFocus && v instanceof EditText)
			{
				((EditText)v).selectAll();
			}
		}
	};
}
