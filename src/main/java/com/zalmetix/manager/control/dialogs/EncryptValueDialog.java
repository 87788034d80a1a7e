package com.zalmetix.manager.control.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;

import com.zalmetix.library.common.ui.IntentExtras;
import com.zalmetix.manager.oem.avitice.R;

import java.util.Locale;

/**
 * Asks for a value twice and returns it to the target fragment only when both entries are equal.
 * The caller must set a target fragment and request code.
 */
public class EncryptValueDialog extends AppCompatDialogFragment {

    private TextInputLayout valueOneLayout;
    private TextInputLayout valueTwoLayout;

    /**
     * Clears the mismatch errors as soon as the entries match. It never sets them; that only
     * happens on OK.
     */
    private TextWatcher matchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if(keysMatch())
                clearErrors();
        }
    };


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View root = getActivity().getLayoutInflater().inflate(R.layout.dialog_encrypt_value, null);

        valueOneLayout = (TextInputLayout) root.findViewById(R.id.valueOne);
        valueTwoLayout = (TextInputLayout) root.findViewById(R.id.valueTwo);

        valueOneLayout.getEditText().addTextChangedListener(matchWatcher);
        valueTwoLayout.getEditText().addTextChangedListener(matchWatcher);

        String locale = Locale.getDefault().getISO3Language();

        // Arabic UI, checked by its ISO 639-2 code: both fields are aligned to the end.
        if(locale.equals("ara")) {
            valueOneLayout.setGravity(Gravity.END);
            valueTwoLayout.setGravity(Gravity.END);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(root);

        // Left empty because the real handler is installed in onStart, so a mismatch does not
        // dismiss the dialog.
        builder.setPositiveButton(getString(R.string.oK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // Only this button reports RESULT_CANCELED; closing the dialog any other way sends no
        // result.
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendCancel();
            }
        });

        return builder.create();
    }


    @Override
    public void onStart() {
        super.onStart();
        AlertDialog aDialog = (AlertDialog) getDialog();
        if(aDialog != null) {
            // Replacing the button's listener bypasses AlertDialog's automatic dismiss, so dismiss
            // is called here only after a match. Two empty entries also count as a match.
            aDialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(keysMatch()) {
                        sendResult();
                        dismiss();
                    } else {
                        showMismatchError();
                    }
                }
            });
        }
    }

    private void sendResult() {
        Intent keyIntent = new Intent();
        // valueOne is sent; keysMatch guarantees it equals valueTwo.
        keyIntent.putExtras(IntentExtras.createStringIntent(valueOneLayout.getEditText().getText().toString()));
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, keyIntent);
    }

    private void sendCancel() {
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
    }

    private boolean keysMatch() {
        String valueOne = valueOneLayout.getEditText().getText().toString();
        String valueTwo = valueTwoLayout.getEditText().getText().toString();
        return valueOne.equals(valueTwo);
    }

    private void showMismatchError() {
        valueOneLayout.setError(getString(R.string.theKeysThatYouHaveEnteredAreDifferent));
        valueTwoLayout.setError(getString(R.string.theKeysThatYouHaveEnteredAreDifferent));
    }

    private void clearErrors(){
        valueOneLayout.setError(null);
        valueOneLayout.setErrorEnabled(false);
        valueTwoLayout.setError(null);
        valueTwoLayout.setErrorEnabled(false);
    }
}
