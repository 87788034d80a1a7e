/*
 * Asks the user to confirm exiting, warning that open sessions will close. On confirmation it
 * notifies the hosting activity when that activity implements ExitListener.
 */
package com.zalmetix.manager.control.dialog.confirm;

import android.support.v4.app.FragmentActivity;

import com.zalmetix.manager.oem.avitice.R;

public class ExitConfirmDialog extends ConfirmDialog
{

    /**
     * The hosting activity implements this to receive the confirmation; an activity that does not
     * implement it gets nothing.
     */
    public interface ExitListener
    {
        void onExitConfirmed();
    }

    @Override
    protected String getMessage()
    {
        return getString(R.string.ifYouExitAllOfYourCurrentlyOpenSessionsWillBeClosedAreYouSure);
    }

    @Override
    protected String getPositiveText()
    {
        return getString(R.string.exit);
    }

    @Override
    protected void onPositive()
    {
        FragmentActivity activity = getActivity();
        // A null activity (after detach) or one without the interface is skipped, because
        // instanceof is false for both.
        if (activity instanceof ExitListener)
            ((ExitListener) activity).onExitConfirmed();

    }

}
