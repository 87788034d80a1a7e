/*
 * Ignores taps outside the dialog; the back key still goes through onBack, which can finish it.
 */
package com.zalmetix.library.common.activity;

public class DialogActivityNonDismissable extends DialogActivity
{
	@Override
	protected void dismiss()
	{

	}
}
