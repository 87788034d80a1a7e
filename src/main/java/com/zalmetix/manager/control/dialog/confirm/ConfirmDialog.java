/*
 * Builds a two-button alert dialog whose message, button labels and button reactions come from
 * overridable hooks, so subclasses supply only what differs. onCreateDialog reads getMessage,
 * getPositiveText and getNegativeText once while it builds the dialog. Each button's click
 * listener then forwards to onPositive or onNegative. By default both labels come from string
 * resources and both reactions just dismiss.
 */
package com.zalmetix.manager.control.dialog.confirm;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import com.zalmetix.manager.oem.avitice.R;

public abstract class ConfirmDialog extends AppCompatDialogFragment
{

    /**
     * Subclasses must supply the message. It is read once, when the dialog is built, so a later
     * change shows only after the dialog is recreated.
     */
    protected abstract String getMessage();

    protected String getPositiveText()
    {
        return getString(R.string.oK);
    }

    /**
     * The default reaction only dismisses. Overrides that skip this call still close, because a
     * standard AlertDialog closes itself after a button click.
     */
    protected void onPositive()
    {
        dismiss();
    }

    protected void onNegative()
    {
        dismiss();
    }

    protected String getNegativeText()
    {
        return getString(R.string.cancel);
    }

    /**
     * The fragment framework calls this, and every hook runs here, so a subclass that reads
     * getArguments needs them set before the dialog is shown.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getMessage());
        builder.setPositiveButton(
                getPositiveText(),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which)
                    {
                        onPositive();
                    }
                }
        );
        builder.setNegativeButton(
                getNegativeText(),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which)
                    {
                        onNegative();
                    }
                }
        );

        return builder.create();
    }

}
