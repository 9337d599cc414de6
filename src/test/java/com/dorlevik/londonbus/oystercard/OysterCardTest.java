/*
 * Drives the bus map's Oyster card dialog through Robolectric. Before each test the map starts at
 * Oxford Circus, then each test opens the dialog from the options menu and works its views by id.
 * A sign-in comes either from the typed form or from credentials already stored in
 * OysterPreference. Each answer is awaited by polling until the loading view is gone, and only
 * then are the welcome, card number, balance and logout or retry texts checked. The cases are a
 * good sign-in, a sign-in from saved credentials followed by logout, a refused password with
 * retry, a card the account lacks, and a form left partly empty.
 */
package com.dorlevik.londonbus.oystercard;

import static com.dorlevik.londonbus.Host.OXFORD_CIRCUS_LAT;
import static com.dorlevik.londonbus.Host.OXFORD_CIRCUS_LON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorlevik.londonbus.Host;
import com.dorlevik.londonbus.R;
import com.dorlevik.londonbus.busmap.BusMapActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OysterCardTest {
	/**
	 * The activity under test, started afresh by startMap before every test, so no dialog or field
	 * state carries over between tests.
	 */
	BusMapActivity mMap;

	@Before
	public void startMap() throws Exception {
		mMap = Host.startMap(OXFORD_CIRCUS_LAT, OXFORD_CIRCUS_LON);
	}

	/**
	 * Clicks the Oyster menu item through the activity's shadow and returns the latest dialog
	 * shown, so it must be called right after the click and before any other dialog opens.
	 */
	Dialog open() {
		shadowOf(mMap).clickMenuItem(R.id.actionOyster);
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Reads the text of the view with that id inside the dialog; an EditText is a TextView, so
	 * this also reads the form fields the retry test checks.
	 */
	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * Fills all three form fields and clicks Login, which starts the request whose end
	 * waitForAnswer then awaits.
	 */
	static void typeAndLogin(Dialog dialog, String username, String password, String cardId) {
		((EditText) dialog.findViewById(R.id.oysterUsername)).setText(username);
		((EditText) dialog.findViewById(R.id.oysterPassword)).setText(password);
		((EditText) dialog.findViewById(R.id.oysterCardID)).setText(cardId);
		dialog.findViewById(R.id.oysterLogin).performClick();
	}

	/**
	 * Polls through Host.waitFor until the loading view becomes GONE; asserting before that could
	 * read the texts while the answer is still pending.
	 */
	static void waitForAnswer(final Dialog dialog) throws Exception {
		Host.waitFor(() -> dialog.findViewById(R.id.oysterLoading).getVisibility() == View.GONE);
	}

	@Test
	public void loginShowsTheCardsBalanceAndKeepsTheCredentials() throws Exception {
		Dialog dialog = open();
		typeAndLogin(dialog, "commuter", "oyster123", "012345678901");
		waitForAnswer(dialog);

		assertEquals("Welcome, Alex Commuter", text(dialog, R.id.oysterWelcome));
		assertEquals("012345678901", text(dialog, R.id.oysterCardNo));
		assertEquals("\u00a312.50", text(dialog, R.id.oysterBalance));
		// After a good sign-in this button reads as logout; after a refusal the same view reads as
		// retry, as the later tests check.
		assertEquals(mMap.getString(R.string.oyster_balance_logout), text(dialog, R.id.oysterLogout));
		// A fresh OysterPreference still finds the username, so the credentials were stored on
		// success.
		assertEquals("commuter", new OysterPreference(mMap).getUsername());
		// The preferences that hold them are left out of backups.
		assertEquals(0, mMap.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP);
	}

	@Test
	public void savedCredentialsSignInOnOpenAndLogoutClearsThem() throws Exception {
		OysterPreference preference = new OysterPreference(mMap);
		// With credentials stored before the dialog opens, the dialog signs in by itself and no
		// form is typed.
		preference.setCredentials("commuter", "oyster123", "098765432109");
		Dialog dialog = open();
		waitForAnswer(dialog);
		assertEquals("\u00a33.20", text(dialog, R.id.oysterBalance));

		// Logout must clear the stored username and bring the login form back.
		dialog.findViewById(R.id.oysterLogout).performClick();
		assertNull(preference.getUsername());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.oysterLoginContainer).getVisibility());
	}

	@Test
	public void aRefusedLoginOffersRetryWhichRefillsTheFormWithWhatWasTried() throws Exception {
		Dialog dialog = open();
		// The password is wrong on purpose, with a card id that the saved-credentials test shows
		// with a balance.
		typeAndLogin(dialog, "commuter", "guess", "098765432109");
		waitForAnswer(dialog);
		assertEquals(mMap.getString(R.string.oyster_login_fail), text(dialog, R.id.oysterWelcome));
		// A refused sign-in leaves the balance empty.
		assertEquals("", text(dialog, R.id.oysterBalance));

		assertEquals(mMap.getString(R.string.oyster_login_retry), text(dialog, R.id.oysterLogout));
		// The button that logs out after a good sign-in retries here, and the form must come back
		// holding exactly what was typed.
		dialog.findViewById(R.id.oysterLogout).performClick();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.oysterLoginContainer).getVisibility());
		assertEquals("commuter", text(dialog, R.id.oysterUsername));
		assertEquals("guess", text(dialog, R.id.oysterPassword));
		assertEquals("098765432109", text(dialog, R.id.oysterCardID));
	}

	@Test
	public void aCardTheAccountLacksIsRefused() throws Exception {
		// Good username and password with a card id the account lacks, so the refusal shown must
		// be the card one, not the login one.
		new OysterPreference(mMap).setCredentials("commuter", "oyster123", "111111111111");
		Dialog dialog = open();
		waitForAnswer(dialog);

		assertEquals(mMap.getString(R.string.oyster_card_unavailable), text(dialog, R.id.oysterWelcome));
		assertEquals(mMap.getString(R.string.oyster_login_retry), text(dialog, R.id.oysterLogout));
	}

	@Test
	public void anEmptyFieldIsToastedAndNothingIsAsked() {
		Dialog dialog = open();
		((EditText) dialog.findViewById(R.id.oysterUsername)).setText("commuter");
		dialog.findViewById(R.id.oysterLogin).performClick();

		assertEquals("Username, Password and Card ID should not be empty", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.oysterLoginContainer).getVisibility());
		// The balance container stays hidden, so no sign-in result was shown.
		assertEquals(View.GONE, dialog.findViewById(R.id.oysterBalanceContainer).getVisibility());
	}
}
