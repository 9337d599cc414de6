/*
 * Runs the Oyster sign-in off the main thread as a form POST of the user name and password, then a
 * GET of the card page. Jsoup parses each answer, and the code searches it by CSS class. The
 * results go into three fields, which onPostExecute hands to the dialog on the main thread along
 * with the credentials. Each failure path fills only mWelcome with a message, so an empty balance
 * marks a refusal.
 */
package com.dorlevik.londonbus.oystercard;

import android.os.AsyncTask;

import com.dorlevik.londonbus.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Signs in to the Oyster online account, then reads the welcome text and the given card's number
 * and balance. The session cookie of the sign-in stays in the client for the card page.
 */
public class LoginTask extends AsyncTask<Void, Void, Void>
{
	public static final String OYSTER_LINK = "http://oyster.tfl.gov.uk/oyster/";
	public static final String LOGIN_PAGE = "login", CARD_PAGE = "card?id=";
	public static final String PARAM_USERNAME = "username", PARAM_PASSWORD = "password";
	public static final String CLASS_WELCOME = "welcome", CLASS_CARD_NO = "cardNumber", CLASS_BALANCE = "balance";
	/**
	 * Both timeouts are in milliseconds, so a stalled connect or read gives up after 10 seconds
	 * and ends in the IOException branch.
	 */
	public static final int HTTP_CONNECTION_TIMEOUT = 10000, HTTP_SOCKET_TIMEOUT = 10000;

	private String mUsername = null;
	private String mPassword = null;
	private String mCardId = null;
	private OysterCardDialog mOysterCardDialog = null;
	// A null welcome means no answer; an empty balance means the sign-in or the card was refused.
	private String mWelcome = null;
	private String mCardNo = "";
	private String mBalance = "";

	public LoginTask(String username, String password, String cardId, OysterCardDialog oysterCardDialog)
	{
		mUsername = username;
		mPassword = password;
		mCardId = cardId;
		mOysterCardDialog = oysterCardDialog;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		try
		{
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, HTTP_CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters, HTTP_SOCKET_TIMEOUT);
			// One client serves both requests, so the cookies set by the sign-in answer are sent
			// with the card request.
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

			List<NameValuePair> form = new ArrayList<NameValuePair>();
			form.add(new BasicNameValuePair(PARAM_USERNAME, mUsername));
			form.add(new BasicNameValuePair(PARAM_PASSWORD, mPassword));
			HttpPost httpPost = new HttpPost(OYSTER_LINK + LOGIN_PAGE);
			// UrlEncodedFormEntity can throw UnsupportedEncodingException, which is an
			// IOException, so it falls into the same catch.
			httpPost.setEntity(new UrlEncodedFormEntity(form));
			Document document = Jsoup.parse(EntityUtils.toString(httpClient.execute(httpPost).getEntity()));

			Elements welcome = document.getElementsByClass(CLASS_WELCOME);
			// No welcome element means the answer shows no signed-in account. The failure message
			// is read from the activity's resources on this background thread.
			if (welcome.size() == 0)
			{
				mWelcome = mOysterCardDialog.getParentActivity().getString(R.string.oyster_login_fail);
				return null;
			}

			// The card id is appended as given; for example, id 123 makes the path "card?id=123".
			HttpGet httpGet = new HttpGet(OYSTER_LINK + CARD_PAGE + mCardId);
			document = Jsoup.parse(EntityUtils.toString(httpClient.execute(httpGet).getEntity()));
			Elements cardNo = document.getElementsByClass(CLASS_CARD_NO);
			Elements balance = document.getElementsByClass(CLASS_BALANCE);
			// Both elements are required, so a page with a card number but no balance is treated
			// as unavailable.
			if (cardNo.size() == 0 || balance.size() == 0)
			{
				mWelcome = mOysterCardDialog.getParentActivity().getString(R.string.oyster_card_unavailable);
				return null;
			}

			// Only the first match of each class is used.
			mWelcome = welcome.get(0).text();
			mCardNo = cardNo.get(0).text();
			mBalance = balance.get(0).text();
		}
		catch (IOException e)
		{
			// After a failed request every result field keeps its initial value: a null welcome
			// and an empty number and balance.
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		super.onPostExecute(result);

		// Kept whatever the answer, so that Retry shows what was tried.
		mOysterCardDialog.getOysterPreference().setCredentials(mUsername, mPassword, mCardId);
		mOysterCardDialog.setBalanceView(mWelcome, mCardNo, mBalance);
	}
}
