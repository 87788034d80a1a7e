package com.zalmetix.manager.control.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmetix.library.common.ui.ToastUtils;
import com.zalmetix.library.common.ui.ViewUtils;
import com.zalmetix.manager.control.service.NativeService;
import com.zalmetix.manager.oem.avitice.R;

/**
 * Collects feedback text and passes it, with the trace log and store database attached, to an
 * email app.
 */
public class FeedbackDialog extends AppCompatDialogFragment {

    private EditText feedbackText;
    private TextView issueLabel;
    private ProgressBar progressBar;
    private Handler handler;

    /**
     * The progress bar is shown before the send is posted. The Send button stays disabled until
     * sendCompleteListener runs.
     */
    private void sendFeedback() {
        progressBar.setVisibility(View.VISIBLE);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ViewUtils.sendLogsByEmail(getActivity(), sendCompleteListener,
                            NativeService.logDirectory + "/nsmtrace.log",
                            NativeService.dataDirectory + "/store.db",
                            getString(R.string.supportEmail), String.format(getString(R.string.sFeedback), getString(R.string.productName)),
                            getString(R.string.whatFeedbackWouldYouLikeToProvide) + "\n\n" + feedbackText.getText().toString(),
                            getString(R.string.fileProvider));
                } catch (ActivityNotFoundException e) {

                    ToastUtils.showToast(getActivity(),
                            getString(R.string.pleaseInstallAnEmailClientInOrderToSendUsFeedback), Toast.LENGTH_LONG);
                    // With no email app, completion is still signalled so the progress bar hides
                    // and Send is enabled again.
                    sendCompleteListener.onComplete();

                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate on the main thread, so everything posted to it runs there.
        handler = new Handler();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View root = getActivity().getLayoutInflater().inflate(R.layout.dialog_feedback, null);
        issueLabel = (TextView) root.findViewById(R.id.useThisFormTo);
        feedbackText = (EditText) root.findViewById(R.id.errorReport);
        progressBar = (ProgressBar) root.findViewById(R.id.progressBar);

        String issueMessage = String.format(getString(R.string.useThisFormToReportAnIssueOrSendUsFeedbackAboutSPleaseIncludeAnyInformationYouThinkWillBeUsefulInResolvingTheIssue), getString(R.string.productName));

        issueLabel.setText(issueMessage);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(root);
        builder.setTitle(getString(R.string.sendFeedback));
        builder.setIcon(R.drawable.ic_icon);
        // Left empty because onStart replaces the click handling, so Send does not close the
        // dialog.
        builder.setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ViewUtils.hideKeyboardFrom(getActivity(), feedbackText);
                dismiss();
            }
        });
        return builder.create();
    }

    private ViewUtils.CompletionCallback sendCompleteListener = new ViewUtils.CompletionCallback() {
        @Override
        public void onComplete() {
            // Posted through handler so the views are updated on the main thread, whichever thread
            // reports completion. getDialog is null once the dialog is dismissed.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    AlertDialog aDialog = (AlertDialog) getDialog();
                    if (aDialog != null)
                        aDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
                }
            });
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        AlertDialog aDialog = (AlertDialog) getDialog();
        if(aDialog != null){
            final Button sendButton = aDialog.getButton(Dialog.BUTTON_POSITIVE);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewUtils.hideKeyboardFrom(getActivity(), feedbackText);
                    // Disabled before sending so repeated taps cannot start a second send.
                    sendButton.setEnabled(false);
                    sendFeedback();
                }
            });
        }
    }
}
