/*
 * Edits the app's settings: it copies the shared Configuration into a working copy and a baseline,
 * and binds each widget so every edit writes straight into the working copy. Whenever the copy
 * differs from the baseline, the action bar title gets an asterisk and the cancel item appears.
 * Subnets live in the configuration as one comma-joined string and are edited here as a list in an
 * adapter; adding and editing happen in another fragment whose result comes back here. Dialogs for
 * the security key, for discarding and for saving report through onActivityResult by request code.
 * A confirmed save writes the configuration, refreshes the baseline, waits for any running search
 * to stop and then relaunches the app.
 */
package com.zalmetix.manager.control.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Configuration;
import com.zalmetix.decatur.object.Search;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.actionbar.ActionBarIconItem;
import com.zalmetix.library.actionbar.ActionBarItem;
import com.zalmetix.library.actionbar.ActionBarSearchItem;
import com.zalmetix.library.common.adapter.MultiSelectAdapter;
import com.zalmetix.library.common.adapter.SubnetsAdapter;
import com.zalmetix.library.common.service.NativeWrappingService;
import com.zalmetix.library.common.ui.LimitedNumberWatcher;
import com.zalmetix.library.common.ui.PortValidator;
import com.zalmetix.library.common.viewmode.OrderedBroadcastFragment;
import com.zalmetix.library.view.LabeledEditText;
import com.zalmetix.library.view.LinearListView;
import com.zalmetix.manager.control.activity.ManagerDualPaneExtentionActivity;
import com.zalmetix.manager.control.activity.SplashActivity;
import com.zalmetix.manager.control.dialog.confirm.ConfirmLoseChangesDialog;
import com.zalmetix.manager.control.dialog.confirm.ConfirmSaveDialog;
import com.zalmetix.manager.control.dialogs.EncryptValueDialog;
import com.zalmetix.manager.control.dialogs.FeedbackDialog;
import com.zalmetix.manager.control.remoteui.ArgumentBundles;
import com.zalmetix.manager.control.remoteui.ViewerLauncher;
import com.zalmetix.manager.control.service.NativeService;
import com.zalmetix.manager.oem.avitice.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Settings screen built on OrderedBroadcastFragment; request codes 0, 1, 2, 4 and 5 tie the
 * dialogs and the subnet fragment it opens to the branches of onActivityResult.
 */
public class ConfigurationFragment extends OrderedBroadcastFragment
{
	/**
	 * Baseline taken at creation and after each save; updateTitle and the save action compare the
	 * working copy against it. Being static, it belongs to the class rather than the instance,
	 * which is why onCreate fills it only when there is no saved state.
	 */
	private static Configuration originalConfig;
	/**
	 * Working copy that every widget listener writes into; cancelling replaces it with a fresh
	 * copy of the baseline.
	 */
	private static Configuration config;
	
	private LabeledEditText deviceNameField;
	private LabeledEditText userNameField;
	private LabeledEditText captionField;
	private CheckBox compressionCheckBox;
	private LabeledEditText pinField;
	private LabeledEditText portField;
	private LabeledEditText ticklePeriodField;
	private LabeledEditText serialNumberField;
	private LabeledEditText securityKeyField;
	private Button setSecurityKeyButton;
	private Spinner colorDepthSpinner;
	private Spinner controlModeSpinner;
	private Spinner keyboardSpinner;
	private TextView noSubnetsText;
	private ImageView addImage;
	private ImageView removeImage;
	private ImageView editImage;
	private ProgressBar progressBar;
	private ActionBarItem cancelAction;
	/**
	 * Views of the action bar items, cached in onCreateActionBarView; updateTitle returns early
	 * while cancelView is still null.
	 */
	public View saveView;
	public View cancelView;
	private ActionBarItem saveAction;
	private ActionBar actionBar;

	/**
	 * Checks the port range both while typing and before the save dialog opens.
	 */
	private PortValidator portRangeChecker;
	
	private LinearListView subnetList;
	/**
	 * Holds the subnet strings, the multi-selection and the last touched position; created lazily
	 * by ensureSubnetAdapter.
	 */
	private SubnetsAdapter subnetAdapter;
	
	/**
	 * Looks up every widget and wires listeners that copy each change into config and refresh the
	 * title. It then fills the widgets from config, and only after that restores the subnet
	 * selection from saved state, so restored positions refer to the freshly loaded list.
	 */
	@Override
	protected View createContentView(LayoutInflater inflater, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_configuration, null);
		
		deviceNameField = (LabeledEditText) view.findViewById(R.id.deviceName);
		userNameField = (LabeledEditText) view.findViewById(R.id.displayUsername);
		captionField = (LabeledEditText) view.findViewById(R.id.defaultCaption);
		compressionCheckBox = (CheckBox) view.findViewById(R.id.useCompression);
		pinField = (LabeledEditText) view.findViewById(R.id.pinServer);
		portField = (LabeledEditText) view.findViewById(R.id.port);
		ticklePeriodField = (LabeledEditText) view.findViewById(R.id.ticklePeriod);
		serialNumberField = (LabeledEditText) view.findViewById(R.id.serialNumber);
		securityKeyField = (LabeledEditText) view.findViewById(R.id.securityKey);
		setSecurityKeyButton = (Button) view.findViewById(R.id.setSecurityKey);
		controlModeSpinner = (Spinner) view.findViewById(R.id.defaultControlMode);
		colorDepthSpinner = (Spinner) view.findViewById(R.id.defaultColorDepths);
		keyboardSpinner = (Spinner) view.findViewById(R.id.clientKeyboard);
		addImage = (ImageView) view.findViewById(R.id.add);
		removeImage = (ImageView) view.findViewById(R.id.remove);
		editImage = (ImageView) view.findViewById(R.id.edit);
		subnetList = (LinearListView) view.findViewById(R.id.subnetList);
		noSubnetsText = (TextView) view.findViewById(R.id.noSubnets);
		
		portRangeChecker = new PortValidator(getActivity());

		// The adapter must exist before the list is bound; onActivityResult calls the same helper,
		// so whichever path runs first creates it.
		ensureSubnetAdapter();
		subnetList.setAdapter(subnetAdapter);
		subnetList.setOnItemClickListener(subnetAdapter);
		subnetList.setOnItemLongClickListener(subnetAdapter);
		
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);
		
		// Starting a selection enables the remove and edit icons; ending it dims them again.
		subnetAdapter.setSelectionCallback(new MultiSelectAdapter.SelectionCallback()
		{
			@Override
			public void onSelectionStarted()
			{
				showSubnetButtons();
			}
			
			@Override
			public void onSelectionEnded()
			{
				hideSubnetButtons();
			}
		});
		
		subnetAdapter.setDataChangeListener(new SubnetsAdapter.SubnetsChangeListener()
		{
			@Override
			public void onSubnetsChanged()
			{
				// An empty list shows the placeholder text instead of rows.
				if(subnetAdapter.getCount() == 0)
				{
					noSubnetsText.setVisibility(View.VISIBLE);
				}
				else
				{
					noSubnetsText.setVisibility(View.GONE);
				}
				
				ConfigurationFragment.this.updateTitle();
			}
		});
		
		addImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Bundle args = new Bundle();
				
				// 4 is both the subnet action and the request code, so the answer comes back to
				// the add branch of onActivityResult.
				ArgumentBundles.putSubnetAction(args, 4);

				// The selection state travels with the arguments and returns in the result bundle,
				// where restoreStateFromBundle puts it back.
				saveStateToBundle(args);
				
				((ManagerDualPaneExtentionActivity)ConfigurationFragment.this.getActivity()).showFragment(
						AddSubnetsFragment.class.getCanonicalName(), args, ConfigurationFragment.this, 4);
			}
		});
		
		removeImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Strings are collected first and removed afterwards by value, because removing by
				// position inside the loop would shift the positions still to be read. In a plain
				// list, removing index 0 of [a,b,c] first leaves [b,c], where index 2 no longer
				// exists.
				ArrayList<String> subnetsToDelete = new ArrayList<String>();
				
				for(int i: subnetAdapter.copySelectedKeys()) 
				{
					subnetsToDelete.add((String)subnetAdapter.getItem(i));
				}
				
				for(String subnet: subnetsToDelete)
				{
					subnetAdapter.removeSubnet(subnet);
				}
				
				subnetAdapter.clearSelection();
				
				// The remaining entries are joined back into the configuration's subnet string so
				// the dirty check sees the removal.
				config.setSubnetsForBrowse(subnetAdapter.joinSubnets());
				
				subnetAdapter.notifyDataSetChanged();
				
				updateTitle();
			}
		});

		editImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Bundle args = new Bundle();
				
				// 5 marks an edit; the position and current text of the last touched subnet go
				// along, and the index comes back in the result bundle to say which entry to
				// replace.
				ArgumentBundles.putSubnetAction(args, 5);
				ArgumentBundles.putSubnetIndex(args, subnetAdapter.getLastPosition());
				ArgumentBundles.putSubnet(args, (String)subnetAdapter.getItem(subnetAdapter.getLastPosition()));
				
				saveStateToBundle(args);
				
				((ManagerDualPaneExtentionActivity)ConfigurationFragment.this.getActivity()).showFragment(
						AddSubnetsFragment.class.getCanonicalName(), args, ConfigurationFragment.this, 5);
			}
		});
		
		// Spinner positions map to configuration values in applyKeyboard, applyControlMode and
		// applyColorDepth. The order of the labels given to each adapter below has to match those
		// mappings and the reverse ones in loadFieldsFromConfiguration.
		keyboardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3)
			{
				applyKeyboard(position);
				updateTitle();
			}
			
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		controlModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3)
			{
				applyControlMode(position);
				updateTitle();
			}
			
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		colorDepthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3)
			{
				applyColorDepth(position);
				updateTitle();
			}
			
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		// Labels in position order 0 to 3, matching the values stored by applyColorDepth.
		colorDepthSpinner.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_dropdown_item, new String[] {
					getResources().getString(R.string.unlimited),
					getResources().getString(R.string.twoColours),
					getResources().getString(R.string.sixteenColours),
					getResources().getString(R.string.twoHundredAndFiftySixColours)
		}));
		
		// Position 0 is share, 1 watch and 2 control, as stored by applyControlMode.
		controlModeSpinner.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_dropdown_item, new String[] {
					getResources().getString(R.string.share),
					getResources().getString(R.string.watch),
					getResources().getString(R.string.control)
		}));

		// Seven labels, positions 0 to 6, in the same order as the codes in applyKeyboard; "other"
		// is position 6 and stores "generic".
		keyboardSpinner.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_dropdown_item, new String[] {
					getResources().getString(R.string.englishGB),
					getResources().getString(R.string.englishUS),
					getResources().getString(R.string.german),
					getResources().getString(R.string.spanishTraditional),
					getResources().getString(R.string.frenchFrance),
					getResources().getString(R.string.italian),
					getResources().getString(R.string.other)
		}));
		
		// Text watchers store the text after each change, so config holds what is on screen and
		// the title updates on every keystroke.
		deviceNameField.addTextWatcher(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			public void afterTextChanged(Editable s)
			{
				config.setControlName(s.toString());
				updateTitle();
			}
		});
		
		userNameField.addTextWatcher(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			public void afterTextChanged(Editable s)
			{
				config.setUserName(s.toString());
				updateTitle();
			}
		});
		
		captionField.addTextWatcher(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			public void afterTextChanged(Editable s)
			{
				config.setMessageCaption(s.toString());
				updateTitle();
			}
		});
		
		pinField.addTextWatcher(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			public void afterTextChanged(Editable s)
			{
				config.setPinServer(s.toString());
				updateTitle();
			}
		});
		
		// Caps the typed number at the maxPort integer resource.
		portField.addTextWatcher(new LimitedNumberWatcher(portField.getEditText(), getResources().getInteger(R.integer.maxPort)));
		
		portField.addTextWatcher(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void afterTextChanged(Editable s)
            {
                // An empty field returns before touching config, so config keeps its previous port
                // until a digit is typed; confirmSave rejects the empty field before any save.
                String portString = portField.getText().toString();

                if (portString.isEmpty())
                	return;
                
                // Only clears the error; setting it is left to confirmSave, so an out-of-range
                // value is still stored in config while typing.
                if (portRangeChecker.isValidPort(Integer.parseInt(portString)))
                {
                    portField.clearError();
                }

                config.setDefaultPort(s.toString());
                updateTitle();
            }
		});

		ticklePeriodField.addTextWatcher(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			public void afterTextChanged(Editable s)
			{
				config.setTicklePeriod(s.toString());
				updateTitle();
			}
		});
		
		// Same kind of cap as the port field, with a fixed limit of 65535.
		ticklePeriodField.addTextWatcher(new LimitedNumberWatcher(ticklePeriodField.getEditText(), 65535));
		
		serialNumberField.addTextWatcher(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			public void afterTextChanged(Editable s)
			{
				config.setSerialNumber(s.toString());
				updateTitle();
			}
		});
		
		compressionCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				config.setUseCompression(isChecked);
				updateTitle();
			}
		});

		// The dialog targets this fragment with request code 0; on OK, onActivityResult turns the
		// entered password into the key.
		setSecurityKeyButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				EncryptValueDialog dialogFragment = new EncryptValueDialog();
				dialogFragment.setTargetFragment(ConfigurationFragment.this, 0);
				dialogFragment.show(ConfigurationFragment.this.getActivity().getSupportFragmentManager(), "SetSecurityKeyDialogFragment");				
			}
		});
		
		view.findViewById(R.id.sendFeedback).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FeedbackDialog feedbackDialog = new FeedbackDialog();
				feedbackDialog.show(ConfigurationFragment.this.getActivity().getSupportFragmentManager(), "FeedbackDialogFragment");
			}
		});
		
		// The welcome entry stays visible only when the short product name resource is exactly
		// "NSM"; clicking it sets the registered flag back to false through SplashActivity.
		View showWelcome = view.findViewById(R.id.showWelcome);
		
		showWelcome.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SplashActivity.setRegistered(getActivity(), false);
			}
		});

		if(!getResources().getString(R.string.shortProductName).equals("NSM"))
			showWelcome.setVisibility(View.GONE);

		// Setting the widgets runs the listeners above, which store the same values back into
		// config.
		loadFieldsFromConfiguration();
		
		restoreStateFromBundle(savedInstanceState);

		// Remove and edit start enabled only if a last position was restored.
		updateSubnetButtons();

		requestInitialFocus(savedInstanceState);

		return view;
	}
	
	/**
	 * Focuses the PIN field only on a fresh start whose arguments flag multi-select as active.
	 */
	private void requestInitialFocus(Bundle savedInstanceState)
	{
		if(savedInstanceState == null && getArguments() != null)
			if(ArgumentBundles.getMultiSelectActive(getArguments()))
				pinField.requestFocus();
	}
	
	/**
	 * Posting on the inherited handler defers the refresh until after the current pass, so the
	 * list redraws once the layout is in place. The null check covers an adapter that was never
	 * created.
	 */
	@Override
	protected void onLayoutFinished(Bundle savedInstanceState)
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				if(subnetAdapter != null)
				{
					subnetAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	/**
	 * Keeps the action bar for updateTitle, and adds cancel on the left and save on the right
	 * after the viewer toggle item.
	 */
	@Override
	protected void populateActionBar(ActionBar actionBar)
	{
		super.populateActionBar(actionBar);
		
		this.actionBar = actionBar;
		actionBar.setTitle(getActivity().getResources().getString(R.string.settings));
		
		cancelAction = new ActionBarIconItem(R.drawable.ic_menu_close_clear_cancel, R.string.cancel, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Request code 1: on OK, onActivityResult discards the edits.
				ConfirmLoseChangesDialog dialog = new ConfirmLoseChangesDialog();
				dialog.setTargetFragment(ConfigurationFragment.this, 1);
				dialog.show(((FragmentActivity) ConfigurationFragment.this.getContext()).getSupportFragmentManager(), "ConfirmLoseChangesDialogFragment");
			}
		});
		
		saveAction = new ActionBarIconItem(R.drawable.ic_menu_save, R.string.save, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With no change against the baseline the save click does nothing; otherwise
				// confirmSave validates the port before asking.
				if(!config.equals(originalConfig))
					confirmSave();
			}
		});
		
		ViewerLauncher.addToggleMenuItem(getActivity(), actionBar);
		actionBar.addLeftItem(cancelAction);
		actionBar.addRightItem(saveAction);
	}
	
	/**
	 * Caches the item views once the bar is built; updateTitle shows or hides cancelView.
	 */
	@Override
	protected void onCreateActionBarView(ActionBar bar)
	{
		super.onCreateActionBarView(bar);

		cancelView = cancelAction.getView();
		saveView = saveAction.getView();
	}
	
	/**
	 * Dispatches on request code: 0 sets the security key, 1 discards edits, 2 saves and exits, 4
	 * adds a subnet and 5 replaces one. Branches 1 and 2, and unknown codes, return before the
	 * final updateTitle. A CoreMissingException thrown in any branch is logged and the activity is
	 * finished.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		super.onActivityResult(requestCode, resultCode, data);
		
		try
		{
			if(requestCode == 0)
			{
				if(resultCode != Activity.RESULT_OK)
					return;
				
				// The dialog returns a password, from which the configuration derives the stored
				// key. The key field has no watcher, so saveFieldsToConfiguration reads the key
				// back from it on save.
				String password = ArgumentBundles.getStringValue(data);
				config.setSecurityKey(config.getKeyFromPassword(password));
				securityKeyField.setText(config.getSecurityKey());
			}
			else if(requestCode == 1)
			{
				if(resultCode == Activity.RESULT_OK)
				{
					// Posted to run later on the handler. The working copy becomes a new copy of
					// the baseline, and reloading the widgets makes them show it.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							actionBar.setTitle(getActivity().getResources().getString(R.string.settings));
							config = new Configuration(originalConfig);
							loadFieldsFromConfiguration();
						}
					});
				}
				
				return;
			}
			else if(requestCode == 2)
			{
				if(resultCode == Activity.RESULT_OK)
				{
					progressBar.setVisibility(View.VISIBLE);
					
					// Every widget is copied into config once more right before saving, so what is
					// written matches the screen.
					saveFieldsToConfiguration();
					config.save();
					
					// The baseline is reloaded from the core's configuration after the save, so it
					// matches what was written.
					originalConfig = new Configuration(Configuration.getInstance(NativeService.getCore()));
					
					boolean isListening = false;
					
					// A running search is cancelled first, and exitSettings waits for its finished
					// callback; with no search, or one not running, settings exit at once.
					if(ActionBarSearchItem.activeSearch != null)
					{
						if(ActionBarSearchItem.activeSearch.isRunning())
						{
							ActionBarSearchItem.activeSearch.addSearchStateListener(new Search.SearchStateListenable()
							{
								public void onSearchStart() {}
								
								public void onSearchFinished()
								{
									exitSettings();
								}
							});
							
							ActionBarSearchItem.activeSearch.cancel();
							
							isListening = true;
						}
					}
					
					if(!isListening)
						exitSettings();
				}
				
				return;
			}
			else if(requestCode == 4)
			{
				// The subnet list is rebuilt from config and the selection sent with the request
				// is restored, even when the add was cancelled. That is why the result code is
				// checked only afterwards.
				ensureSubnetAdapter();
				loadSubnetsIntoAdapter();
				
				Bundle subnetState = ArgumentBundles.getSubnetBundle(data);

				restoreStateFromBundle(subnetState);

				if(resultCode != Activity.RESULT_OK)
					return;

				// The new subnet is appended, then the joined string is written back so the dirty
				// check sees it.
				subnetAdapter.subnets.add(ArgumentBundles.getStringValue(data));
				
				config.setSubnetsForBrowse(subnetAdapter.joinSubnets());
				
				subnetAdapter.notifyDataSetChanged();
			}
			else if(requestCode == 5)
			{
				ensureSubnetAdapter();
				loadSubnetsIntoAdapter();
				
				Bundle subnetState = ArgumentBundles.getSubnetBundle(data);
				restoreStateFromBundle(subnetState);
				
				if(resultCode != Activity.RESULT_OK)
					return;
				
				// The index comes from the bundle that went out with the request; a negative index
				// means no subnet was chosen, and nothing is replaced.
				int subnetIndex = ArgumentBundles.getSubnetIndex(subnetState);
				
				if(subnetIndex < 0)
					return;
				
				// Replaces the entry in place, keeping its position in the joined string.
				subnetAdapter.subnets.set(subnetIndex, ArgumentBundles.getStringValue(data));

				config.setSubnetsForBrowse(subnetAdapter.joinSubnets());
				
				subnetAdapter.notifyDataSetChanged();
			}
			else
			{
				return;
			}
			
			updateTitle();
		}
		catch(CoreMissingException e)
		{
			Log.e(e);
			getActivity().finish();
		}
    }

	/**
	 * On a fresh start both copies are taken from the core's configuration; after recreation the
	 * static copies are kept, so unsaved edits survive. If the core is missing the error is only
	 * logged, and both fields keep whatever they held.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if(savedInstanceState == null)
		{
			try
			{
				config = new Configuration(Configuration.getInstance(NativeService.getCore()));
				originalConfig = new Configuration(Configuration.getInstance(NativeService.getCore()));
			}
			catch(CoreMissingException e)
			{
				Log.e(e);
			}
		}
	}
	
	/**
	 * Saves the subnet selection alongside the fragment's own state; createContentView reads it
	 * back through restoreStateFromBundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		saveStateToBundle(savedInstanceState);
	}

	/**
	 * Equal copies give the plain settings title and hide cancel; different copies append "*" and
	 * show cancel. The isAdded guard keeps getActivity usable, so listeners fired while detached
	 * change nothing.
	 */
	private void updateTitle()
	{
		if(isAdded())
		{	
			if(config.equals(originalConfig))
			{
				if(actionBar != null)
					actionBar.setTitle(getActivity().getResources().getString(R.string.settings));
				
				if(cancelView == null)
					return;
				
				cancelView.setVisibility(View.GONE);
			}
			else
			{
				if(actionBar != null)
					actionBar.setTitle(getActivity().getResources().getString(R.string.settings) + "*");

				if(cancelView == null)
					return;

				cancelView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Reads every widget into config, including the spinner positions through the same mappings
	 * their listeners use.
	 */
	private void saveFieldsToConfiguration()
	{
		config.setControlName(deviceNameField.getText().toString());
		config.setDefaultPort(portField.getText().toString());
		config.setPinServer(pinField.getText().toString());
		config.setMessageCaption(captionField.getText().toString());
		config.setSubnetsForBrowse(subnetAdapter.joinSubnets());
		config.setTicklePeriod(ticklePeriodField.getText().toString());
		config.setUseCompression(compressionCheckBox.isChecked());
		config.setUserName(userNameField.getText().toString());
		config.setSecurityKey(securityKeyField.getText().toString());
		config.setSerialNumber(serialNumberField.getText().toString());
		
		applyColorDepth(colorDepthSpinner.getSelectedItemPosition());
		applyControlMode(controlModeSpinner.getSelectedItemPosition());
		applyKeyboard(keyboardSpinner.getSelectedItemPosition());
	}
	
	/**
	 * Inverse of saveFieldsToConfiguration. A colour depth outside 0 to 3, a control mode outside
	 * 0 to 2 or a keyboard code not in the list leaves that spinner's selection unchanged. For
	 * example, keyboard "fr-FR" selects position 4.
	 */
	private void loadFieldsFromConfiguration()
	{
		deviceNameField.setText(config.getControlName());
		pinField.setText(config.getPinServer());
		portField.setText(String.valueOf(config.getDefaultPort()));
		captionField.setText(config.getMessageCaption());
		
		loadSubnetsIntoAdapter();
		
		ticklePeriodField.setText(String.valueOf(config.getTicklePeriod()));
		compressionCheckBox.setChecked(config.isUseCompression());
		userNameField.setText(config.getUserName());
		securityKeyField.setText(config.getSecurityKey());
		serialNumberField.setText(config.getSerialNumber());
		
		// Depth values map to the same positions: depth 2 selects position 2, the sixteen-colours
		// label.
		if(config.getColorDepth() == 0)
			colorDepthSpinner.setSelection(0);
		else if(config.getColorDepth() == 1)
			colorDepthSpinner.setSelection(1);
		else if(config.getColorDepth() == 2)
			colorDepthSpinner.setSelection(2);
		else if(config.getColorDepth() == 3)
			colorDepthSpinner.setSelection(3);
		
		if(config.getControlMode() == 0)
			controlModeSpinner.setSelection(0);
		else if(config.getControlMode() == 1)
			controlModeSpinner.setSelection(1);
		else if(config.getControlMode() == 2)
			controlModeSpinner.setSelection(2);
		
		if(config.getKeyboard().equals("en-GB"))
			keyboardSpinner.setSelection(0);
		else if(config.getKeyboard().equals("en-US"))
			keyboardSpinner.setSelection(1);
		else if(config.getKeyboard().equals("de-DE"))
			keyboardSpinner.setSelection(2);
		else if(config.getKeyboard().equals("es-ES"))
			keyboardSpinner.setSelection(3);
		else if(config.getKeyboard().equals("fr-FR"))
			keyboardSpinner.setSelection(4);
		else if(config.getKeyboard().equals("it-IT"))
			keyboardSpinner.setSelection(5);
		else if(config.getKeyboard().equals("generic"))
			keyboardSpinner.setSelection(6);
	}
	
	/**
	 * A last position of 0 or more means a subnet is current, so remove and edit are enabled; a
	 * negative one dims them.
	 */
	private void updateSubnetButtons()
	{
		if(subnetAdapter != null)
		{	
			if(subnetAdapter.getLastPosition() >= 0)
				showSubnetButtons();
			else
				hideSubnetButtons();	
		}
	}
	
	private void showSubnetButtons()
	{
		enableView(removeImage);
		enableView(editImage);
	}
	
	private void hideSubnetButtons()
	{
		disableView(removeImage);
		disableView(editImage);
	}
	
	/**
	 * Dims the view to half opacity as well as disabling it, so the disabled state shows on an
	 * image.
	 */
	private void disableView(View v)
	{
		v.setEnabled(false);
		v.setAlpha(0.5f);
	}
	
	private void enableView(View v)
	{
		v.setEnabled(true);
		v.setAlpha(1.0f);
	}
	
	/**
	 * Creates the adapter once, with a Handler bound to the calling thread's looper.
	 */
	private void ensureSubnetAdapter()
	{
		if(subnetAdapter == null)
			subnetAdapter = new SubnetsAdapter(new Handler());
	}
	
	/**
	 * Splits the configuration string on commas. An empty string is skipped because splitting it
	 * would yield one empty entry; for example, "x,y" gives the two subnets x and y.
	 */
	private void loadSubnetsIntoAdapter()
	{
		subnetAdapter.subnets.clear();
		
		if(!config.getSubnetsForBrowse().equalsIgnoreCase(""))
			subnetAdapter.subnets.addAll(Arrays.asList(config.getSubnetsForBrowse().split(",")));
		
		subnetAdapter.notifyDataSetChanged();
	}
	
	/**
	 * A position outside 0 to 6 leaves the keyboard unchanged.
	 */
	private void applyKeyboard(int position)
	{
		if(position == 0)
			config.setKeyboard("en-GB");
		else if(position == 1)
			config.setKeyboard("en-US");
		else if(position == 2)
			config.setKeyboard("de-DE");
		else if(position == 3)
			config.setKeyboard("es-ES");
		else if(position == 4)
			config.setKeyboard("fr-FR");
		else if(position == 5)
			config.setKeyboard("it-IT");
		else if(position == 6)
			config.setKeyboard("generic");
	}
	
	/**
	 * Positions 0 to 3 store the same numbers; any other position leaves the depth unchanged.
	 */
	private void applyColorDepth(int position)
	{
		if(position == 0)
			config.setColorDepth(0);
		else if(position == 1)
			config.setColorDepth(1);
		else if(position == 2)
			config.setColorDepth(2);
		else if(position == 3)
			config.setColorDepth(3);
	}
	
	/**
	 * Positions 0 to 2 store modes 0 to 2; any other position changes nothing.
	 */
	private void applyControlMode(int position)
	{
		if(position == 0)
			config.setControlMode(0);
		else if(position == 1)
			config.setControlMode(1);
		else if(position == 2)
			config.setControlMode(2);
	}

	/**
	 * Stores the subnet list's selection state in the given bundle.
	 */
	private void saveStateToBundle(Bundle args)
	{
		// Does nothing when either the adapter or the bundle is null; otherwise writes the
		// selected keys, the last position and the multi-select flag, the three values
		// restoreStateFromBundle reads.
		if(subnetAdapter != null && args != null)
		{
			ArgumentBundles.putIntArrayValue(args, subnetAdapter.getSelectedKeys());
			ArgumentBundles.putSubnetIndex(args, subnetAdapter.getLastPosition());
			ArgumentBundles.putMultiSelectActive(args, subnetAdapter);
		}
	}

	/**
	 * Mirror of saveStateToBundle. An empty key array selects nothing and a negative index leaves
	 * the last position alone, while the multi-select flag is applied whenever the bundle is
	 * present.
	 */
	private void restoreStateFromBundle(Bundle args)
	{
		if(subnetAdapter != null && args != null)
		{
			int[] selectedKeys = ArgumentBundles.getIntArrayValue(args);
			
			if(selectedKeys != null && selectedKeys.length > 0)
				subnetAdapter.select(selectedKeys);
			
			int itemPosition = ArgumentBundles.getSubnetIndex(args);
			
			if(itemPosition >= 0)
				subnetAdapter.setLastPosition(itemPosition);
			
			subnetAdapter.setMultiSelectEnabled(ArgumentBundles.getMultiSelectActive(args));
		}
	}

	/**
	 * Asks for confirmation when the port is valid; otherwise marks the port field with an error.
	 */
	private void confirmSave()
	{
		ConfirmSaveDialog dialog;

		// An empty field, or a port outside the validator's range, sets the error and opens no
		// dialog; request code 2 routes the answer to the save branch.
		String portString = portField.getText().toString();

		if(portString.isEmpty() || !portRangeChecker.isValidPort(Integer.parseInt(portString)))
		{
			portField.setError(getString(R.string.invalidRange));
		}
		else
		{
			portField.clearError();
			dialog = new ConfirmSaveDialog();
			dialog.setTargetFragment(ConfigurationFragment.this, 2);
			dialog.show(((FragmentActivity) ConfigurationFragment.this.getContext()).getSupportFragmentManager(),
					"ConfirmSaveDialogFragment");
		}
	}

	/**
	 * Runs only after a confirmed save, either directly or from the search-finished callback: it
	 * closes the viewers, clears the main menu history and relaunches the app.
	 */
	private void exitSettings()
	{
		ViewerLauncher.closeViewers(getActivity());
		
		MainMenuFragment.clearHistory();
		NativeWrappingService.relaunchApp(getActivity());
	}
	
}
