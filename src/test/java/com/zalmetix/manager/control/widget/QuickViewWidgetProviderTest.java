package com.zalmetix.manager.control.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalmetix.decatur.log.Log;
import com.zalmetix.library.clientviewer.activity.SurfaceViewActivity;
import com.zalmetix.library.common.activity.DialogActivity;
import com.zalmetix.library.view.LabeledEditText;
import com.zalmetix.manager.AppRule;
import com.zalmetix.manager.Peer;
import com.zalmetix.manager.StartAppTest;
import com.zalmetix.manager.control.activity.IntentCatcher;
import com.zalmetix.manager.oem.avitice.R;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuickViewWidgetProviderTest
{
	@Rule public AppRule app = new AppRule();
	private AppWidgetManager widgets;
	private int widgetId;

	/** J58: the widget's configure activity refuses a blank address, saves the query (values encoded, not logged) and shows the widget with the client's name. */
	@Test
	public void j58ConfigureSavesQueryAndShowsWidget() throws Exception
	{
		CreateWidgetActivity configure = configure();
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		assertEquals(widgetId, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(configure.isFinishing());
		assertEquals("cn=Office%20%26%20Lab&cl=127.0.0.1&gn=&gw=&gsk=&user=&pass=&widget=true&usexg=false&tr=tcp",
				CreateWidgetFragment.getDataUri(app.app(), widgetId));
		assertFalse(new String(Files.readAllBytes(Paths.get(Log.DRUIDHILL_LOG))).contains("pass="));
		assertEquals("Office & Lab", ((TextView) shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.widgetName)).getText().toString());
	}

	/** J59: tapping the widget opens its link, which connects to the peer and opens the viewer (start action 2). */
	@Test
	public void j59TapConnectsAndOpensViewer() throws Exception
	{
		configure();
		Peer peer = new Peer().usedByCore();
		shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.widgetRoot).performClick();
		Intent link = shadowOf(app.app()).getNextStartedActivity();
		assertEquals(IntentCatcher.class.getName(), link.getComponent().getClassName());
		Robolectric.buildActivity(IntentCatcher.class, link).setup();
		Intent dialog = shadowOf(app.app()).getNextStartedActivity();
		assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
		Robolectric.buildActivity(DialogActivity.class, dialog).setup();
		assertTrue(peer.expect("CONNECT ").contains("\"Client\":\"127.0.0.1\""));
		Intent viewer = null;
		for (int i = 0; i < 100 && viewer == null; i++) { Thread.sleep(50); app.idle(); viewer = shadowOf(app.app()).getNextStartedActivity(); }
		assertEquals(SurfaceViewActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(2, viewer.getIntExtra("startAction", -1));
		peer.close();
	}

	/** Adds a widget as a home screen does: a new id, then the provider's configure activity, filled in and created. */
	private CreateWidgetActivity configure() throws Exception
	{
		app.splashDone();
		widgets = AppWidgetManager.getInstance(app.app());
		widgetId = shadowOf(widgets).createWidget(QuickViewWidgetProvider.class, R.layout.widget_quick_view);
		XmlResourceParser info = app.app().getResources().getXml(R.xml.widget_info);
		while (info.getName() == null) info.next();
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(new ComponentName(app.app(),
				info.getAttributeValue("http://schemas.android.com/apk/res/android", "configure")))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		assertNotNull(app.app().getPackageManager().resolveActivity(intent, 0));
		CreateWidgetActivity configure = Robolectric.buildActivity(CreateWidgetActivity.class, intent).setup().get();
		app.idle();
		View form = configure.getContentFragment().getView();
		field(form, R.id.clientName).setText("Office & Lab");
		StartAppTest.button(configure.getWindow().getDecorView(), R.drawable.ic_menu_add_client).performClick();
		assertEquals("This field cannot be blank", String.valueOf(field(form, R.id.clientAddress).getError()));
		field(form, R.id.clientAddress).setText("127.0.0.1");
		StartAppTest.button(configure.getWindow().getDecorView(), R.drawable.ic_menu_add_client).performClick();
		return configure;
	}

	private static EditText field(View form, int id)
	{
		return ((LabeledEditText) form.findViewById(id)).getEditText();
	}
}
