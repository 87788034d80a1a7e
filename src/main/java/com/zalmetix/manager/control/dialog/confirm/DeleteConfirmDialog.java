/*
 * Confirms deleting clients or gateways and reports the answer back to the target fragment through
 * onActivityResult. The message is picked from the request code stored in the fragment arguments.
 * Both outcomes copy the original arguments into the result intent, so the target can tell which
 * items were meant. The target fragment must be set before either button is pressed.
 */
package com.zalmetix.manager.control.dialog.confirm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalmetix.manager.oem.avitice.R;

public class DeleteConfirmDialog extends ConfirmDialog
{

    @Override
    protected String getMessage()
    {
        Bundle bundle = getArguments();
        // Arguments are required, since they hold the request code; without them the dialog cannot
        // be built and throws.
        if (bundle == null)
            throw new IllegalStateException("empty bundle");

        // A missing code becomes -1, which falls through to the default case and throws.
        int requestCode = bundle.getInt("REQUEST_CODE", -1);

        int stringId;
        Object[] formatArgs;

        // 6/7: delete one or several clients, 8/9: remove one or several gateways
        switch (requestCode)
        {
            // For a single client, the name fills the string's placeholder; a missing CLIENT_NAME
            // key yields null here.
            case 6:
                String clientName = bundle.getString("CLIENT_NAME");
                stringId = R.string.areYouSureYouWantToDeleteClientSFromTheClientListAndAllGroups;
                formatArgs = new Object[]{clientName};
                break;

            case 7:
                // A missing count comes through as -1 rather than failing.
                int clientCount = bundle.getInt("CLIENT_COUNT", -1);
                stringId = R.string.areYouSureYouWantToDeleteDSelectedClientsFromTheClientListAndAllGroups;
                formatArgs = new Object[]{clientCount};
                break;

            case 8:
                String gatewayName = bundle.getString("GATEWAY_NAME");
                stringId = R.string.areYouSureYouWantToDeleteTheGatewayS;
                formatArgs = new Object[]{gatewayName};
                break;

            case 9:
                int gatewayCount = bundle.getInt("GATEWAY_COUNT", -1);
                stringId = R.string.areYouSureYouWantToRemoveDSelectedGateways;
                formatArgs = new Object[]{gatewayCount};
                break;
            default:
                throw new IllegalStateException("Invalid requestCode");
        }
        // Formats the chosen resource with its one argument. For example, code 9 with
        // GATEWAY_COUNT 4 puts 4 into the gateway-removal text.
        return getString(stringId, formatArgs);
    }

    @Override
    protected String getPositiveText()
    {
        return getString(R.string.remove);
    }

    @Override
    protected void onPositive()
    {
        Intent intent = new Intent();
        if (getArguments() != null)
            intent.putExtras(getArguments());

        getTargetFragment().onActivityResult(getTargetRequestCode(),
                Activity.RESULT_OK,
                intent);
    }

    @Override
    protected void onNegative()
    {
        Intent intent = new Intent();
        if (getArguments() != null)
            intent.putExtras(getArguments());

        getTargetFragment().onActivityResult(getTargetRequestCode(),
                Activity.RESULT_CANCELED,
                intent);
    }

}
