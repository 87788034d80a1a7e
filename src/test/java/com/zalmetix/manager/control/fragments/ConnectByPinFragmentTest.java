package com.zalmetix.manager.control.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zalmetix.manager.AppRule;
import com.zalmetix.manager.StartAppTest;
import com.zalmetix.manager.control.activity.PinEntryDialogActivity;
import com.zalmetix.manager.oem.avitice.R;

import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectByPinFragmentTest
{
	@Rule public AppRule app = new AppRule();
	private PinRig rig;

	@After
	public void tearDown() throws Exception
	{
		// Runs after a failing test too, so the rig's resources are released either way.
		rig.close();
	}

	/** J23: Generate shows a fresh PIN; once the end user's computer registers it, it connects and Active opens. */
	@Test
	public void generateShowsAFreshPinAndConnectsOnceAClientRegistersIt() throws Exception
	{
		rig = new PinRig(app, true);
		rig.openConnectByPin();
		rig.activity.findViewById(R.id.generate).performClick();
		// Waits both for a PIN and for the status text that shows it.
		rig.until(() -> ConnectByPinFragment.pinGenerator.getPin() != null && rig.status().contains(ConnectByPinFragment.pinGenerator.getPin()));
		String pin = ConnectByPinFragment.pinGenerator.getPin();
		// The PIN is exactly five digits.
		assertTrue(pin.matches("\\d{5}"));
		assertEquals(rig.activity.getString(R.string.pleaseAskTheEndUserToEnterSToInitiateTheConnection, pin), rig.status());
		assertEquals(pin, ConnectByPinFragment.pinResolver.getPin());

		rig.register(pin, "Desk");
		rig.until(() -> rig.activity.getContentFragment() instanceof ActiveFragment);
		String connect = rig.remote.expect("CONNECT ");
		assertTrue(connect, connect != null && connect.contains("Desk"));
		// Once the connection is made, both static helpers are cleared.
		assertNull(ConnectByPinFragment.pinGenerator);
		assertNull(ConnectByPinFragment.pinResolver);
	}

	/** J24: Enter PIN resolves the PIN the end user's computer registered, and connects. */
	@Test
	public void enteredPinResolvesAndConnects() throws Exception
	{
		rig = new PinRig(app, true);
		// The PIN is the server's reply to /generate with every non-digit removed. It is
		// registered before the screen opens.
		String pin = rig.http("/generate").replaceAll("\\D", "");
		rig.register(pin, "Laptop");
		rig.openConnectByPin();
		enterPin(pin);
		rig.until(() -> rig.activity.getContentFragment() instanceof ActiveFragment);
		String connect = rig.remote.expect("CONNECT ");
		assertTrue(connect, connect != null && connect.contains("Laptop"));
		assertNull(ConnectByPinFragment.pinResolver);
	}

	/** J24: a PIN nobody registered says "not found". */
	@Test
	public void unknownPinSaysNotFound() throws Exception
	{
		rig = new PinRig(app, true);
		rig.openConnectByPin();
		enterPin("12345");
		String notFound = rig.activity.getString(R.string.remoteComputerWithPinCodeSNotFound, "12345");
		rig.until(() -> rig.status().equals(notFound));
		assertNull(ConnectByPinFragment.pinResolver);
		assertEquals(View.GONE, rig.activity.findViewById(R.id.progressBar).getVisibility());
	}

	/** J24/J23: with no PIN server set, a snackbar offers Settings, which opens the settings screen. */
	@Test
	public void noPinServerShowsSnackbarWithSettings() throws Exception
	{
		// False leaves no PIN server configured.
		rig = new PinRig(app, false);
		rig.openConnectByPin();
		rig.activity.findViewById(R.id.enter).performClick();
		rig.idle();
		// Without a server, no PIN entry activity is started.
		assertNull(shadowOf(rig.activity).getNextStartedActivity());
		String says = rig.activity.getString(R.string.pleaseSpecifyAPinServerInTheSettings);
		List<View> text = StartAppTest.shown(rig.activity.findViewById(android.R.id.content), v -> v instanceof TextView && says.equals(((TextView) v).getText().toString()));
		assertEquals(1, text.size());
		// The text's parent is the snackbar layout that also holds the action button.
		View snackbar = (View) text.get(0).getParent();
		snackbar.findViewById(R.id.snackbar_action).performClick();
		rig.idle();
		assertTrue(rig.activity.getContentFragment() instanceof ConfigurationFragment);
	}

	private void enterPin(String pin)
	{
		rig.activity.findViewById(R.id.enter).performClick();
		// The PIN dialog is started for a result. The test builds that activity itself and hands
		// its result back by hand.
		Intent request = shadowOf(rig.activity).getNextStartedActivityForResult().intent;
		PinEntryDialogActivity dialog = Robolectric.buildActivity(PinEntryDialogActivity.class, request).setup().get();
		int[] keys = {R.id.keypadZero, R.id.keypadOne, R.id.keypadTwo, R.id.keypadThree, R.id.keypadFour,
				R.id.keypadFive, R.id.keypadSix, R.id.keypadSeven, R.id.keypadEight, R.id.keypadNine};
		// Each digit picks its key through c - '0'. The keys array runs from zero to nine, so the
		// index equals the digit.
		for (char c : pin.toCharArray())
			dialog.findViewById(keys[c - '0']).performClick();
		dialog.findViewById(R.id.connect).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		// Delivers the dialog's result to the activity as if the dialog had returned it.
		shadowOf(rig.activity).receiveResult(request, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
		rig.idle();
	}
}
