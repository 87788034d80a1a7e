/*
 * Edits one address entry in one of four forms and hands it back to the target fragment as a
 * string: a single IPv4 address, an address with a mask, an address range, or an address with a
 * port range. createContentView wires the fields, decodes any entry passed in the arguments and
 * selects the matching mode. The radio listeners switch modes through showMode, which enables only
 * that mode's fields. The confirm action calls validateInput, which encodes the entry in the same
 * text formats the decoder reads and delivers it through onActivityResult. IpTextWatcher reverts
 * any edit whose result an address field's pattern rejects.
 */
package com.zalmetix.manager.control.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.zalmetix.decatur.log.Log;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.actionbar.ActionBarIconItem;
import com.zalmetix.library.common.viewmode.OrderedBroadcastFragment;
import com.zalmetix.library.view.LabeledEditText;
import com.zalmetix.manager.control.remoteui.ArgumentBundles;
import com.zalmetix.manager.oem.avitice.R;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

public class AddSubnetsFragment extends OrderedBroadcastFragment
{
	/**
	 * Mode selectors kept mutually exclusive by showMode, which sets all four explicitly;
	 * validateInput reads whichever one is checked.
	 */
	private RadioButton addIpRadio;
	private RadioButton addSubnetsRadio;
	private RadioButton addRangeRadio;
	private RadioButton terminalRadio;
	private LabeledEditText simpleIpField;
	private LabeledEditText targetIpField;
	private LabeledEditText subnetMaskField;
	private LabeledEditText fromIpField;
	private LabeledEditText toIpField;
	private LabeledEditText terminalSubnetField;
	private LabeledEditText portFromField;
	private LabeledEditText portToField;
	/**
	 * One container per mode; showMode shows the active one at alpha 1.0 and dims the rest to 0.2.
	 */
	private View subnetAddressContainer;
	private View subnetMaskContainer;
	private View subnetRangeContainer;
	private View terminalContainer;

	@Override
	protected View createContentView(LayoutInflater inflater, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_add_subnets, null);

		subnetAddressContainer = v.findViewById(R.id.subnetAddressContainer);
		subnetMaskContainer = v.findViewById(R.id.subnetMaskContainer);
		subnetRangeContainer = v.findViewById(R.id.subnetAddressRangeContainer);
		terminalContainer = v.findViewById(R.id.terminalServicesContainer);

		addIpRadio = (RadioButton) v.findViewById(R.id.addIpAddress);
		addSubnetsRadio = (RadioButton) v.findViewById(R.id.addSubnets);
		addRangeRadio = (RadioButton) v.findViewById(R.id.addressRange);
		terminalRadio = (RadioButton) v.findViewById(R.id.terminalServices);

		simpleIpField = (LabeledEditText) v.findViewById(R.id.simpleIpAddress);
		targetIpField = (LabeledEditText) v.findViewById(R.id.targetIpAddress);
		subnetMaskField = (LabeledEditText) v.findViewById(R.id.subnetMask);
		fromIpField = (LabeledEditText) v.findViewById(R.id.fromIpAddress);
		toIpField = (LabeledEditText) v.findViewById(R.id.toIpAddress);
		terminalSubnetField = (LabeledEditText) v.findViewById(R.id.terminalSubnet);
		portFromField = (LabeledEditText) v.findViewById(R.id.portFrom);
		portToField = (LabeledEditText) v.findViewById(R.id.portTo);

		// Only these five address fields get an IpTextWatcher; the single-address field and the
		// two port fields are not filtered while typing.
		targetIpField.addTextWatcher(new IpTextWatcher(targetIpField));
		subnetMaskField.addTextWatcher(new IpTextWatcher(subnetMaskField));
		fromIpField.addTextWatcher(new IpTextWatcher(fromIpField));
		toIpField.addTextWatcher(new IpTextWatcher(toIpField));
		terminalSubnetField.addTextWatcher(new IpTextWatcher(terminalSubnetField));

		// On first creation the single-address mode is shown; this runs before the radio listeners
		// are attached, so its setChecked calls post nothing.
		if(savedInstanceState == null)
			showMode(R.id.addIpAddress);

		addIpRadio.setOnCheckedChangeListener(new RadioCheckedListener());
		addSubnetsRadio.setOnCheckedChangeListener(new RadioCheckedListener());
		addRangeRadio.setOnCheckedChangeListener(new RadioCheckedListener());
		terminalRadio.setOnCheckedChangeListener(new RadioCheckedListener());

		Bundle arguments = getArguments();

		if(arguments != null)
		{
			String subnet = ArgumentBundles.getSubnet(arguments);

			if(subnet != null && !subnet.isEmpty())
			{
				if(subnet.contains("(") && subnet.contains(")"))
				{
					targetIpField.setText(subnet.substring(0, subnet.indexOf("(")));
					subnetMaskField.setText(subnet.substring(subnet.indexOf("(") + 1, subnet.indexOf(")")));
					// performClick checks the radio, whose listener posts showMode; showMode
					// clears errors and focus but keeps the text just set.
					addSubnetsRadio.performClick();
				}
				else if(subnet.contains(":") && subnet.contains("-"))
				{
					terminalSubnetField.setText(subnet.substring(0, subnet.indexOf(":")));
					portFromField.setText(subnet.substring(subnet.indexOf(":") + 1, subnet.indexOf("-")));
					portToField.setText(subnet.substring(subnet.indexOf("-") + 1));
					terminalRadio.performClick();
				}
				else if(subnet.contains("-"))
				{
					fromIpField.setText(subnet.substring(0, subnet.indexOf("-")));
					toIpField.setText(subnet.substring(subnet.indexOf("-") + 1));
					addRangeRadio.performClick();
				}
				else
				{
					simpleIpField.setText(subnet);
					addIpRadio.performClick();
				}
			}
		}

		return v;
	}

	private class RadioCheckedListener implements CompoundButton.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(final CompoundButton button, boolean isChecked)
		{
			// Unchecking also fires this, so only the newly checked button causes a mode change.
			// The switch is posted to the handler, so showMode, which calls setChecked on all four
			// radios, runs after this callback rather than inside it.
			if(isChecked)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						showMode(button.getId());
					}
				});
			}
		}
	}

	private static long ipToLong(InetAddress ip)
	{
		long result = 0;
		for(byte octet : ip.getAddress())
		{
			result <<= 8;
			result |= octet & 0xFF;
		}
		return result;
	}

	@Override
	protected void populateActionBar(ActionBar actionBar)
	{
		super.populateActionBar(actionBar);

		final Bundle arguments = getArguments();

		boolean edit = false;
		if(arguments != null)
		{
			int subnetAction = ArgumentBundles.getSubnetAction(arguments);
			// action 5 edits an existing entry
			edit = subnetAction == 5;
		}

		int addResource = edit ? R.drawable.ic_menu_edit_list : R.drawable.ic_menu_add_list;

		// Cancel reports RESULT_CANCELED to the target fragment and carries the incoming arguments
		// back in the result intent.
		actionBar.addLeftItem(new ActionBarIconItem(R.drawable.ic_menu_close_clear_cancel, R.string.cancel, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent data = new Intent();
				ArgumentBundles.putSubnetBundle(data, arguments);
				getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, data);
				dismissActionBar();
			}
		}));

		actionBar.addRightItem(new ActionBarIconItem(addResource, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String result = validateInput();

				// A null result means validateInput has already marked the bad fields, so nothing
				// is sent and the dialog stays open.
				if(result != null)
				{
					Intent data = ArgumentBundles.createStringIntent(result);
					ArgumentBundles.putSubnetBundle(data, arguments);

					getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);

					dismissActionBar();
				}
			}
		}));
	}

	/**
	 * Clears errors and focus, then shows this mode's container at full opacity. It enables
	 * exactly this mode's fields and checks exactly this mode's radio. Any id other than the first
	 * three selects the terminal-services mode.
	 */
	private void showMode(int id)
	{
		resetFields();
		clearAllFocus();

		if(id == R.id.addIpAddress)
		{
			subnetAddressContainer.setAlpha(1.0f);
			subnetMaskContainer.setAlpha(0.2f);
			subnetRangeContainer.setAlpha(0.2f);
			terminalContainer.setAlpha(0.2f);

			simpleIpField.setEnabled(true);
			targetIpField.setEnabled(false);
			subnetMaskField.setEnabled(false);
			fromIpField.setEnabled(false);
			toIpField.setEnabled(false);
			terminalSubnetField.setEnabled(false);
			portFromField.setEnabled(false);
			portToField.setEnabled(false);

			addIpRadio.setChecked(true);
			addSubnetsRadio.setChecked(false);
			addRangeRadio.setChecked(false);
			terminalRadio.setChecked(false);
		}
		else if(id == R.id.addSubnets)
		{
			subnetAddressContainer.setAlpha(0.2f);
			subnetMaskContainer.setAlpha(1.0f);
			subnetRangeContainer.setAlpha(0.2f);
			terminalContainer.setAlpha(0.2f);

			simpleIpField.setEnabled(false);
			targetIpField.setEnabled(true);
			subnetMaskField.setEnabled(true);
			fromIpField.setEnabled(false);
			toIpField.setEnabled(false);
			terminalSubnetField.setEnabled(false);
			portFromField.setEnabled(false);
			portToField.setEnabled(false);

			addIpRadio.setChecked(false);
			addSubnetsRadio.setChecked(true);
			addRangeRadio.setChecked(false);
			terminalRadio.setChecked(false);
		}
		else if(id == R.id.addressRange)
		{
			subnetAddressContainer.setAlpha(0.2f);
			subnetMaskContainer.setAlpha(0.2f);
			subnetRangeContainer.setAlpha(1.0f);
			terminalContainer.setAlpha(0.2f);

			simpleIpField.setEnabled(false);
			targetIpField.setEnabled(false);
			subnetMaskField.setEnabled(false);
			fromIpField.setEnabled(true);
			toIpField.setEnabled(true);
			terminalSubnetField.setEnabled(false);
			portFromField.setEnabled(false);
			portToField.setEnabled(false);

			addIpRadio.setChecked(false);
			addSubnetsRadio.setChecked(false);
			addRangeRadio.setChecked(true);
			terminalRadio.setChecked(false);
		}
		else
		{
			subnetAddressContainer.setAlpha(0.2f);
			subnetMaskContainer.setAlpha(0.2f);
			subnetRangeContainer.setAlpha(0.2f);
			terminalContainer.setAlpha(1.0f);

			simpleIpField.setEnabled(false);
			targetIpField.setEnabled(false);
			subnetMaskField.setEnabled(false);
			fromIpField.setEnabled(false);
			toIpField.setEnabled(false);
			terminalSubnetField.setEnabled(true);
			portFromField.setEnabled(true);
			portToField.setEnabled(true);

			addIpRadio.setChecked(false);
			addSubnetsRadio.setChecked(false);
			addRangeRadio.setChecked(false);
			terminalRadio.setChecked(true);
		}
	}

	private void resetFields()
	{
		simpleIpField.clearError();
		targetIpField.clearError();
		subnetMaskField.clearError();
		fromIpField.clearError();
		toIpField.clearError();
		terminalSubnetField.clearError();
		portFromField.clearError();
		portToField.clearError();
	}

	private void clearAllFocus()
	{
		simpleIpField.clearFocus();
		targetIpField.clearFocus();
		subnetMaskField.clearFocus();
		fromIpField.clearFocus();
		toIpField.clearFocus();
		terminalSubnetField.clearFocus();
		portFromField.clearFocus();
		portToField.clearFocus();
	}

	/**
	 * Returns the entry encoded for the checked mode, or null after setting error messages on the
	 * invalid fields. A branch either returns directly or picks fieldToFocus, which gets
	 * errorResource at the end; errorResource defaults to the invalid-address message.
	 */
	private String validateInput()
	{
		resetFields();

		LabeledEditText fieldToFocus;
		int errorResource = R.string.invalidIPAddress;

		if(addIpRadio.isChecked())
		{
			String address = simpleIpField.getText().toString();

			if(ipv4Pattern.matcher(address).matches())
				return address;

			fieldToFocus = simpleIpField;
		}
		else if(addSubnetsRadio.isChecked())
		{
			String address = targetIpField.getText().toString();
			String mask = subnetMaskField.getText().toString();

			if(ipv4Pattern.matcher(address).matches() &&
					ipv4Pattern.matcher(mask).matches())
			{
				return address + "(" + mask + ")";
			}

			if(!ipv4Pattern.matcher(address).matches())
				targetIpField.setError(getString(R.string.invalidIPAddress));

			// Address and mask errors are reported separately. If only the address is bad, its
			// error is already set and the method returns before the shared error at the end.
			if(ipv4Pattern.matcher(mask).matches())
				return null;

			fieldToFocus = subnetMaskField;
		}
		else if(addRangeRadio.isChecked())
		{
			String from = fromIpField.getText().toString();
			String to = toIpField.getText().toString();

			if(ipv4Pattern.matcher(from).matches() &&
					ipv4Pattern.matcher(to).matches())
			{
				long lowerNumber = 0;
				long highNumber;

				try
				{
					lowerNumber = ipToLong(InetAddress.getByName(from));
					highNumber = ipToLong(InetAddress.getByName(to));
				}
				catch(UnknownHostException e)
				{
					Log.e(e);
					highNumber = 1;
				}

				if(highNumber >= lowerNumber)
					return from + "-" + to;

				fieldToFocus = toIpField;
				errorResource = R.string.invalidRange;
			}
			else
			{
				if(!ipv4Pattern.matcher(from).matches())
					fromIpField.setError(getString(R.string.invalidIPAddress));

				if(ipv4Pattern.matcher(to).matches())
					return null;

				fieldToFocus = toIpField;
			}
		}
		else
		{
			// -1 marks a port that did not parse. It then fails the 10 to 65000 check below, so a
			// non-numeric port gets the same message set a second time.
			int portFrom = -1;
			int portTo = -1;

			try
			{
				portFrom = Integer.parseInt(portFromField.getText().toString());
			}
			catch(NumberFormatException e)
			{
				portFromField.setError(getString(R.string.invalidValuePleaseSpecifyANumberBetweenTenAndSixtyFiveThousand));
			}

			try
			{
				portTo = Integer.parseInt(portToField.getText().toString());
			}
			catch(NumberFormatException e)
			{
				portToField.setError(getString(R.string.invalidValuePleaseSpecifyANumberBetweenTenAndSixtyFiveThousand));
			}

			String subnetString = terminalSubnetField.getText().toString();

			if(ipv4Pattern.matcher(subnetString).matches() &&
					portFrom >= 10 & portFrom <= 65000 &&
					portTo >= 10 & portTo <= 65000)
			{
				return subnetString + ":" + portFrom + "-" + portTo;
			}

			if(portFrom < 10 || portFrom > 65000)
				portFromField.setError(getString(R.string.invalidValuePleaseSpecifyANumberBetweenTenAndSixtyFiveThousand));

			if(portTo < 10 || portTo > 65000)
				portToField.setError(getString(R.string.invalidValuePleaseSpecifyANumberBetweenTenAndSixtyFiveThousand));

			// Port errors are already shown; the subnet field gets the address error only when it
			// is invalid too.
			if(ipv4Pattern.matcher(subnetString).matches())
				return null;

			fieldToFocus = terminalSubnetField;
		}

		fieldToFocus.setError(getString(errorResource));
		return null;
	}

	/**
	 * A complete dotted quad with each octet from 0 to 255; zero-padded three-digit octets such as
	 * 010 also match.
	 */
	private static final Pattern ipv4Pattern = Pattern.compile("^((25[0-5]|2[0-4][0-9]|[0-1][0-9]{2}|[1-9][0-9]|[0-9])\\.){3}((25[0-5]|2[0-4][0-9]|[0-1][0-9]{2}|[1-9][0-9]|[0-9]))$");
	private static final Pattern ipListPattern = Pattern.compile("^((25[0-5]|2[0-4][0-9]|[0-1][0-9]{2}|[1-9][0-9]|[0-9])\\.){0,3}((25[0-5]|2[0-4][0-9]|[0-1][0-9]{2}|[1-9][0-9]|[0-9])){0,1}$");

	/**
	 * Restores a field's last accepted text whenever an edit leaves it unmatchable. A field can
	 * therefore only hold a comma-separated list of complete addresses whose last element may
	 * still be partial.
	 */
	private class IpTextWatcher implements TextWatcher
	{
		private LabeledEditText field;
		/**
		 * Starts empty, which the list pattern accepts, so a rejected first edit clears the field.
		 */
		private String lastValid = "";

		IpTextWatcher(LabeledEditText field)
		{
			this.field = field;
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			boolean validated = true;

			if(s.toString().contains(","))
			{
				String[] elements = s.toString().split(",", -1);

				for(int i = 0; i < elements.length - 1; i++)
				{
					if(!Patterns.IP_ADDRESS.matcher(elements[i]).matches())
						validated = false;
				}

				if(!ipListPattern.matcher(elements[elements.length - 1]).matches())
					validated = false;
			}
			else
				validated = ipListPattern.matcher(s).matches();

			// Replacing the text re-enters afterTextChanged with lastValid, which matches again,
			// so the revert happens only once.
			if(validated)
				lastValid = s.toString();
			else
				s.replace(0, s.length(), lastValid);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}
	}
}
