package com.zalmetix.manager.control.dialog.confirm;

import android.app.Activity;

import com.zalmetix.manager.oem.avitice.R;

/**
 * Asks before unsaved changes are dropped; the answer goes to the target fragment under its
 * request code.
 */
public class ConfirmLoseChangesDialog extends ConfirmDialog
{

    @Override
    protected String getMessage()
    {
        return getString(R.string.yourChangesWillBeLostAreYouSure);
    }

    @Override
    protected void onPositive()
    {
        // Answers with a null Intent; the target tells the outcomes apart only by result code.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
    }

    @Override
    protected void onNegative()
    {
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
    }

}
