/*
 * Hosts a feedback form in a resizable overlay and sends the user's text together with a log file
 * and a database file by email. createContent subclasses the private FeedbackForm so it uses the
 * overlay's activity and resources and hides the overlay on dismissal. It also offers a resize
 * button only on large screens. While sending, the form disables its send button and shows a
 * progress bar. The completion callback posts the reset back through the form's handler, and the
 * same reset runs directly when no email app can take the intent.
 */
package com.zalmetix.manager.control.remoteui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.actionbar.ActionBarIconItem;
import com.zalmetix.library.common.ui.ResizableOverlay;
import com.zalmetix.library.common.ui.ToastUtils;
import com.zalmetix.library.common.ui.ViewUtils;
import com.zalmetix.library.common.viewmode.ActionBarFragment;
import com.zalmetix.library.common.viewmode.OrderedBroadcastFragment;
import com.zalmetix.manager.control.service.NativeService;
import com.zalmetix.manager.oem.avitice.R;

public class FeedbackFragment extends ResizableOverlay
{

	/**
	 * Holds the form last built by createContent.
	 */
	private FeedbackForm feedbackForm;

	public FeedbackFragment(android.support.v4.app.FragmentActivity activity, int largeWidth, int largeHeight)
	{
		super(activity, largeWidth, largeHeight);

	}

	@SuppressLint("ValidFragment")
	@Override
	protected ActionBarFragment createContent()
	{
		feedbackForm = new FeedbackForm()
		{
			@Override
			protected void dismissActionBar()
			{
				// Dismissal hides the overlay rather than finishing the host activity.
				FeedbackFragment.this.hide();
			}

			@Override
			public android.support.v4.app.FragmentActivity getHostActivity()
			{
				return FeedbackFragment.this.activity;
			}

			@Override
			public Resources getAppResources()
			{
				return FeedbackFragment.this.activity.getResources();
			}

			@Override
			protected void populateActionBar(ActionBar actionbar)
			{
				super.populateActionBar(actionbar);
				ActionBarIconItem item;

				// Clearing after super removes the form's cancel item, which would finish the host
				// activity, so the overlay's end item takes its place.
				actionbar.clear();
				item = new ActionBarIconItem(R.drawable.ic_menu_close_clear_cancel, R.string.end, new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dismissActionBar();
					}
				});

				actionbar.addLeftItem(item);
				// The resize item is only offered on large screens.
				if (FeedbackFragment.this.isLargeScreen())
				{
					item = new ActionBarIconItem(R.drawable.ic_menu_view_minimise, R.string.resize, new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							FeedbackFragment.this.toggleSize();
						}
					});
					actionbar.addRightItem(item);
				}
				actionbar.setTitle(FeedbackFragment.this.activity.getResources().getString(R.string.sendFeedback));
			}

			@Override
			protected View createContentView(LayoutInflater inflater, Bundle savedInstanceState)
			{

				// The feedback box's focus changes are reported to the overlay's focusListener.
				View contentView = super.createContentView(inflater, savedInstanceState);
				((EditText) contentView.findViewById(R.id.errorReport)).setOnFocusChangeListener(FeedbackFragment.this.focusListener);

				return contentView;
			}

		};
		return feedbackForm;
	}

	/**
	 * Form content on its own: its action bar has a cancel item that finishes the host activity,
	 * and send triggers the email with attached files.
	 */
	private static class FeedbackForm extends OrderedBroadcastFragment
	{
		private Button sendButton;
		private TextView hintView;
		private ProgressBar progressBar;
		private EditText feedbackText;

		/**
		 * Posts through handler, which createContentView assigns, so it relies on the view having
		 * been created before completion is reported.
		 */
		private ViewUtils.CompletionCallback uploadListener = new ViewUtils.CompletionCallback()
		{

			@Override
			public void onComplete()
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// The form may be shown by an overlay without being added, so its views
						// are reset either way.
						progressBar.setVisibility(View.GONE);
						sendButton.setEnabled(true);
					}
				});

			}
		};

		@Override
		protected View createContentView(LayoutInflater inflater, Bundle savedInstanceState)
		{
			ViewGroup view = (ViewGroup) inflater.inflate(R.layout.dialog_overlay_feedback, null);

			hintView = (TextView) view.findViewById(R.id.useThisFormTo);
			sendButton = (Button) view.findViewById(R.id.reportError);
			feedbackText = (EditText) view.findViewById(R.id.errorReport);
			progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

			// The hint resource is a format string filled with the product name.
			String hint = String
					.format(getAppResources()
							.getString(
									R.string.useThisFormToReportAnIssueOrSendUsFeedbackAboutSPleaseIncludeAnyInformationYouThinkWillBeUsefulInResolvingTheIssue),
							getAppResources().getString(R.string.productName));

			hintView.setText(hint);
			// Created while building the view and shared by the send click and the completion
			// callback, so both run their UI changes through the same handler.
			handler = new Handler();
			sendButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							// The progress bar shows and the button is disabled until
							// uploadListener reports completion, which stops repeated sends.
							progressBar.setVisibility(View.VISIBLE);
							sendButton.setEnabled(false);
							try
							{
								// Attaches the trace log and the store database from the service's
								// directories, addressed to the support address. The subject is
								// formatted with the product name, and the body is a fixed prompt,
								// a blank line, then the user's text.
								ViewerLauncher.sendLogsByEmail(
										getHostActivity(),
										uploadListener,
										NativeService.logDirectory + "/nsmtrace.log",
										NativeService.dataDirectory + "/store.db",
										getAppResources().getString(R.string.supportEmail),
										String.format(getAppResources().getString(R.string.sFeedback),
												getAppResources().getString(R.string.productName)),
										getAppResources().getString(R.string.whatFeedbackWouldYouLikeToProvide)
												+ "\n\n"
												+ feedbackText.getText().toString(),
										getAppResources().getString(R.string.fileProvider));
							} catch (ActivityNotFoundException e)
							{
								// With no email app no completion callback follows, so the form
								// is reset here.
								ToastUtils.showToast(getHostActivity(), getAppResources()
										.getString(R.string.pleaseInstallAnEmailClientInOrderToSendUsFeedback),
										Toast.LENGTH_LONG);
								uploadListener.onComplete();
							}
						}
					});
				}
			});
			return view;
		}

		@Override
		protected void populateActionBar(ActionBar actionbar)
		{
			super.populateActionBar(actionbar);
			ActionBarIconItem item;
			// Unlike the overlay's end item, this cancel finishes the whole host activity.
			item = new ActionBarIconItem(R.drawable.ic_menu_close_clear_cancel, R.string.cancel, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					getHostActivity().finish();
				}
			});

			actionbar.addLeftItem(item);
			actionbar.useEmbeddedTitle();
			actionbar.setTitle(getAppResources().getString(R.string.sendFeedback));
		}
	}
}
