package com.zalmetix.manager.control.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalmetix.decatur.CoreModImpl;
import com.zalmetix.decatur.object.Configuration;
import com.zalmetix.library.view.LabeledEditText;
import com.zalmetix.manager.AppRule;
import com.zalmetix.manager.StartAppTest;
import com.zalmetix.manager.control.activity.ManagerDualPaneExtentionActivity;
import com.zalmetix.manager.control.activity.SplashActivity;
import com.zalmetix.manager.control.service.NativeService;
import com.zalmetix.manager.oem.avitice.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationFragmentTest
{
	/**
	 * Order matters: state() joins these fields in this order, and j53 edits them by index from
	 * its values array.
	 */
	private static final int[] TEXTS = {R.id.deviceName, R.id.displayUsername, R.id.defaultCaption, R.id.pinServer,
			R.id.port, R.id.ticklePeriod, R.id.serialNumber, R.id.securityKey};
	@Rule public AppRule app = new AppRule();
	private ManagerDualPaneExtentionActivity main;
	private View view;

	/** J53: every field shows the core's config; a bad port is refused; edits are saved after the confirm dialog and read back after a restart. */
	@Test
	public void j53SettingsLoadEditSaveAndReadBack() throws Exception
	{
		app.startService();
		CoreModImpl core = NativeService.getCore();
		core.setConfigString("General", "DeviceName", "Desk");
		core.setConfigString("General", "UserName", "Ann");
		core.setConfigString("General", "MessageCaption", "Note");
		core.setConfigBool("General", "UseCompression", false);
		core.setConfigString("Connectivity", "PINServer", "127.0.0.1:9");
		core.setConfigInt("Connectivity", "DefaultPort", 5500);
		core.setConfigInt("Connectivity", "TicklePeriod", 30);
		core.setConfigString("Security", "SerialNumber", "S1");
		core.setConfigString("Security", "SecurityKey", "K1");
		core.setConfigInt("View", "MaxColorDepth", 2);
		core.setConfigInt("View", "DefaultMode", 1);
		core.setConfigString("Keyboard", "RemoteLayout", "de-DE");
		core.setConfigString("Connectivity", "SubnetsForBrowse", "127.0.0.1");
		open();
		// After the eight texts come the check box, the positions of the colour depth, control
		// mode and keyboard spinners, and then the subnets.
		assertEquals("Desk|Ann|Note|127.0.0.1:9|5500|30|S1|K1|false|2|1|2|127.0.0.1", state());

		// Port 0 fails validation. The field shows "Invalid range" and no confirm dialog appears,
		// so nothing is saved.
		edit(R.id.port, "0");
		button(R.drawable.ic_menu_save).performClick();
		app.idle();
		assertEquals("Invalid range", field(R.id.port).getError());
		assertNull(main.getSupportFragmentManager().findFragmentByTag("ConfirmSaveDialogFragment"));

		String[] values = {"Desk2", "Bob", "Hi", "127.0.0.1:8", "5501", "40", "S2", "K2"};
		for (int i = 0; i < TEXTS.length; i++)
			edit(TEXTS[i], values[i]);
		view.findViewById(R.id.useCompression).performClick();
		((Spinner) view.findViewById(R.id.defaultColorDepths)).setSelection(3);
		((Spinner) view.findViewById(R.id.defaultControlMode)).setSelection(2);
		((Spinner) view.findViewById(R.id.clientKeyboard)).setSelection(6);
		app.idle();
		// The trailing asterisk marks unsaved edits.
		assertEquals("Settings*", title());
		// The core is read just before saving, so the later assertNotSame compares against the
		// core that did the save.
		core = NativeService.getCore();
		button(R.drawable.ic_menu_save).performClick();
		// Saving relaunches the app, which ends the process; here the exit becomes an exception.
		SecurityManager previous = System.getSecurityManager();
		// checkPermission is left empty so this manager denies nothing else. Only checkExit
		// throws, turning System.exit into an exception that carries the exit status.
		System.setSecurityManager(new SecurityManager()
		{
			@Override public void checkPermission(Permission permission) { }
			@Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
		});
		try
		{
			answer("ConfirmSaveDialogFragment", DialogInterface.BUTTON_POSITIVE);
			// Reaching this line means the confirm answer returned without exiting.
			fail("the app was not relaunched");
		}
		catch (SecurityException e)
		{
			assertEquals("exit 0", e.getMessage());
		}
		finally
		{
			// Restored in finally so the throwing manager never outlives this test.
			System.setSecurityManager(previous);
		}
		// The relaunch starts SplashActivity before the exit.
		assertEquals(SplashActivity.class.getName(), shadowOf(app.app()).getNextStartedActivity().getComponent().getClassName());

		// The relaunched app (a new process): no cached configuration, and a fresh core on the same store.
		forgetConfiguration();
		open();
		assertNotSame(core, NativeService.getCore());
		// Every edited value reads back, and the subnets, which were not touched, are unchanged.
		assertEquals("Desk2|Bob|Hi|127.0.0.1:8|5501|40|S2|K2|true|3|2|6|127.0.0.1", state());
	}

	/** J54: Cancel asks first, then puts the stored values and the plain title back. */
	@Test
	public void j54DiscardRevertsEdits() throws Exception
	{
		open();
		String stored = state();
		edit(R.id.deviceName, "Other");
		((Spinner) view.findViewById(R.id.clientKeyboard)).setSelection(1);
		app.idle();
		assertEquals("Settings*", title());
		button(R.drawable.ic_menu_close_clear_cancel).performClick();
		// Only the positive answer discards. Afterwards the screen must match the string captured
		// before editing.
		answer("ConfirmLoseChangesDialogFragment", DialogInterface.BUTTON_POSITIVE);
		assertEquals(stored, state());
		assertEquals("Settings", title());
	}

	/** J55: Set security key refuses two different entries; equal ones fill the key field with the core's conversion. */
	@Test
	public void j55SecurityKeyNeedsEqualEntries() throws Exception
	{
		open();
		view.findViewById(R.id.setSecurityKey).performClick();
		app.idle();
		AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("SetSecurityKeyDialogFragment")).getDialog();
		TextInputLayout one = dialog.findViewById(R.id.valueOne);
		TextInputLayout two = dialog.findViewById(R.id.valueTwo);
		one.getEditText().setText("secret");
		// The two entries differ only in letter case, so the comparison must be case-sensitive.
		two.getEditText().setText("secreT");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.idle();
		assertEquals("The keys that you have entered are different", String.valueOf(two.getError()));
		assertTrue(dialog.isShowing());
		two.getEditText().setText("secret");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.idle();
		assertFalse(dialog.isShowing());
		// The key field holds the core's conversion of a JSON object with Mode 0 and the password,
		// not the typed text.
		assertEquals(NativeService.getCore().convertPassword("{\"Mode\":0,\"Password\":\"secret\"}"), field(R.id.securityKey).getText().toString());
		assertEquals("Settings*", title());
	}

	/** J56: subnets are added in the four forms (bad input refused), edited and removed. */
	@Test
	public void j56BrowseSubnetsAddEditRemove() throws Exception
	{
		open();
		assertEquals(View.VISIBLE, view.findViewById(R.id.noSubnets).getVisibility());
		View form = form(R.id.add, 0);
		// An address with three parts is refused. The form stays open, so submit returns false.
		assertFalse(submit(R.drawable.ic_menu_add_list, new int[] {R.id.simpleIpAddress}, "127.0.0"));
		assertTrue(submit(R.drawable.ic_menu_add_list, new int[] {R.id.simpleIpAddress}, "127.0.0.1"));
		form(R.id.add, R.id.addSubnets);
		assertTrue(submit(R.drawable.ic_menu_add_list, new int[] {R.id.targetIpAddress, R.id.subnetMask}, "127.0.0.0", "255.255.255.0"));
		form = form(R.id.add, R.id.addressRange);
		// A start above the end is refused, and the error sits on the end field. The next submit
		// retypes only the end and keeps the start.
		assertFalse(submit(R.drawable.ic_menu_add_list, new int[] {R.id.fromIpAddress, R.id.toIpAddress}, "127.0.0.9", "127.0.0.1"));
		assertEquals("Invalid range", String.valueOf(field(form, R.id.toIpAddress).getError()));
		assertTrue(submit(R.drawable.ic_menu_add_list, new int[] {R.id.toIpAddress}, "127.0.0.20"));
		form = form(R.id.add, R.id.terminalServices);
		// A text containing a character the field does not accept is rejected whole, leaving the
		// field empty.
		field(form, R.id.terminalSubnet).setText("127.0.0.1x");
		assertEquals("", field(form, R.id.terminalSubnet).getText().toString());
		// Port from 5 is refused, while 10 with the same upper bound of 6000 is accepted below.
		assertFalse(submit(R.drawable.ic_menu_add_list, new int[] {R.id.terminalSubnet, R.id.portFrom, R.id.portTo}, "127.0.0.1", "5", "6000"));
		assertTrue(submit(R.drawable.ic_menu_add_list, new int[] {R.id.portFrom}, "10"));
		// Entries are joined with commas in the order they were added, each in its own form's
		// notation.
		assertEquals("127.0.0.1,127.0.0.0(255.255.255.0),127.0.0.9-127.0.0.20,127.0.0.1:10-6000", subnets());
		assertEquals(View.GONE, view.findViewById(R.id.noSubnets).getVisibility());

		((ViewGroup) view.findViewById(R.id.subnetList)).getChildAt(1).performClick();
		// Mode 0 keeps the form the entry opens with, which for the tapped second entry is the
		// address-and-mask form.
		form = form(R.id.edit, 0);
		assertEquals("255.255.255.0", field(form, R.id.subnetMask).getText().toString());
		assertTrue(submit(R.drawable.ic_menu_edit_list, new int[] {R.id.subnetMask}, "255.255.0.0"));
		assertEquals("127.0.0.1,127.0.0.0(255.255.0.0),127.0.0.9-127.0.0.20,127.0.0.1:10-6000", subnets());
		// Remove drops the entry tapped for editing, the second one.
		view.findViewById(R.id.remove).performClick();
		assertEquals("127.0.0.1,127.0.0.9-127.0.0.20,127.0.0.1:10-6000", subnets());
		assertEquals("Settings*", title());
	}

	/**
	 * Cleared before each test so nothing cached by an earlier test class is shown.
	 */
	@Before
	public void start() throws Exception
	{
		forgetConfiguration();
	}

	/**
	 * Cleared again afterwards so the configuration this test wrote is not served from cache to
	 * the next one.
	 */
	@After
	public void reset() throws Exception
	{
		forgetConfiguration();
	}

	private static void forgetConfiguration() throws Exception
	{
		// Reached by reflection through its private name, so renaming the field breaks these
		// tests.
		Field instance = Configuration.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Opens Settings from the main menu. */
	private void open() throws Exception
	{
		main = StartAppTest.start(app).get();
		main.findViewById(R.id.configMenuItem).performClick();
		// Waits up to about 5 s for the fragment swap, which completes asynchronously.
		for (int i = 0; i < 100 && !(main.getContentFragment() instanceof ConfigurationFragment); i++) { Thread.sleep(50); app.idle(); }
		view = main.getContentFragment().getView();
	}

	/** The text fields, the check box, the spinners' positions and the subnets, joined with "|". */
	private String state()
	{
		StringBuilder s = new StringBuilder();
		for (int id : TEXTS)
			s.append(field(id).getText()).append('|');
		s.append(((CheckBox) view.findViewById(R.id.useCompression)).isChecked());
		for (int id : new int[] {R.id.defaultColorDepths, R.id.defaultControlMode, R.id.clientKeyboard})
			s.append('|').append(((Spinner) view.findViewById(id)).getSelectedItemPosition());
		return s.append('|').append(subnets()).toString();
	}

	private String subnets()
	{
		ViewGroup list = view.findViewById(R.id.subnetList);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++)
			s.append(i > 0 ? "," : "").append(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText());
		return s.toString();
	}

	private EditText field(int id)
	{
		return field(view, id);
	}

	private static EditText field(View form, int id)
	{
		return ((LabeledEditText) form.findViewById(id)).getEditText();
	}

	private View button(int icon)
	{
		return StartAppTest.button(main.getWindow().getDecorView(), icon);
	}

	private String title()
	{
		return ((TextView) view.findViewById(R.id.title)).getText().toString();
	}

	/** Opens the subnet form with a Settings button and picks a mode (0 keeps the form's own). */
	private View form(int button, int mode) throws Exception
	{
		view.findViewById(button).performClick();
		// The form replaces Settings as the content fragment, and that swap is also awaited.
		for (int i = 0; i < 100 && !(main.getContentFragment() instanceof AddSubnetsFragment); i++) { Thread.sleep(50); app.idle(); }
		app.idle();
		View form = main.getContentFragment().getView();
		if (mode != 0)
			form.findViewById(mode).performClick();
		app.idle();
		return form;
	}

	/** Fills the form's fields and taps its icon; true when the form closed back to Settings. */
	private boolean submit(int icon, int[] ids, String... texts) throws Exception
	{
		View form = main.getContentFragment().getView();
		for (int i = 0; i < ids.length; i++)
			field(form, ids[i]).setText(texts[i]);
		button(icon).performClick();
		// Only 10 rounds, about 0.5 s: a refused form never closes, so a failing submit costs
		// little time.
		for (int i = 0; i < 10 && !(main.getContentFragment() instanceof ConfigurationFragment); i++) { Thread.sleep(50); app.idle(); }
		view = main.getContentFragment().getView();
		// False means the form is still showing, which is the refused case.
		return main.getContentFragment() instanceof ConfigurationFragment;
	}

	private void edit(int id, String text)
	{
		field(id).setText(text);
	}

	/** Presses a button of the dialog fragment shown under the tag. */
	private void answer(String tag, int which)
	{
		// Idles first so the dialog fragment's commit has run before it is looked up by tag.
		app.idle();
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
		((AlertDialog) dialog.getDialog()).getButton(which).performClick();
		app.idle();
	}
}
