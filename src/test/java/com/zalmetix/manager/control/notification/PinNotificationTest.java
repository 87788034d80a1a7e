package com.zalmetix.manager.control.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.zalmetix.manager.AppRule;
import com.zalmetix.manager.control.fragments.ActiveFragment;
import com.zalmetix.manager.control.fragments.AllComputersFragment;
import com.zalmetix.manager.control.fragments.ConnectByPinFragment;
import com.zalmetix.manager.control.fragments.PinRig;
import com.zalmetix.manager.oem.avitice.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinNotificationTest
{
	@Rule public AppRule app = new AppRule();

	/** J25: the PIN notification shows while a generated PIN waits, a tap opens Connect by PIN, and it is gone once the client connects. */
	@Test
	public void shownWhilePinWaitsTapOpensConnectByPinGoneAfter() throws Exception
	{
		PinRig rig = new PinRig(app, true);
		try
		{
			NotificationManager nm = (NotificationManager) rig.activity.getSystemService(Context.NOTIFICATION_SERVICE);
			rig.openConnectByPin();
			rig.activity.findViewById(R.id.generate).performClick();
			rig.until(() -> ConnectByPinFragment.pinResolver != null);
			String pin = ConnectByPinFragment.pinGenerator.getPin();

			rig.activity.showFragment(AllComputersFragment.class.getCanonicalName(), null);
			rig.idle();
			Notification n = shadowOf(nm).getNotification(1338);
			assertEquals(rig.activity.getString(R.string.computersCanUseThePinSToConnectToTheControl, pin), shadowOf(n).getContentText().toString());

			n.contentIntent.send();
			rig.until(() -> rig.activity.getContentFragment() instanceof ConnectByPinFragment);
			assertTrue(rig.status().contains(pin));

			rig.register(pin, "Desk");
			rig.until(() -> rig.activity.getContentFragment() instanceof ActiveFragment);
			assertNull(shadowOf(nm).getNotification(1338));
		} finally {
			rig.close();
		}
	}
}
