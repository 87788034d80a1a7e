/*
 * Loads a remote print dialog page in a WebView with JavaScript enabled and passes it a document
 * from the launching intent through a bridge named AndroidPrintDialog. When a page finishes
 * loading, injected scripts pull the type, title and HTML from the bridge and forward window
 * messages back to onClose. onClose finishes the activity when the dialog's close message arrives.
 */
package com.zalmetix.library.common.activity;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zalmetix.library.R;

public class PrintDialogActivity extends ActiveActivity
{
	private static final String DIALOG_URL = "https://www.google.com/cloudprint/dialog.html";
	private Handler uiHandler;
	private ProgressBar progressBar;

	@Override
	@SuppressWarnings({"deprecation", "JavascriptInterface"})
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_web);
		final WebView webView = (WebView) findViewById(R.id.webview);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		uiHandler = new Handler();
		progressBar.setVisibility(View.VISIBLE);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new JsBridge(), "AndroidPrintDialog");
		webView.setWebViewClient(new PrintWebViewClient());
		webView.loadUrl(DIALOG_URL);
	}

	private class PrintWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Pages of other sites are not loaded here, so the bridge and the injected scripts
			// reach the print dialog's own site only.
			Uri dialog = Uri.parse(DIALOG_URL), page = Uri.parse(url);
			// Returns true, which blocks the load, unless both scheme and host match the dialog
			// URL; a URL with no host compares against null and is blocked.
			return !(dialog.getScheme().equals(page.getScheme()) && dialog.getHost().equals(page.getHost()));
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					progressBar.setVisibility(View.GONE);
				}
			});

			// Runs after every finished page, so each page of the dialog's site receives the
			// document and the message listener.
			view.loadUrl("javascript:printDialog.setPrintDocument(printDialog.createPrintDocument(" +
					"window.AndroidPrintDialog.getType()," +
					"window.AndroidPrintDialog.getTitle()," +
					"window.AndroidPrintDialog.getContent()))");

			view.loadUrl("javascript:window.addEventListener('message',function(evt)" +
					"{window.AndroidPrintDialog.onClose(evt.data)}, false)");
		}
	}

	public class JsBridge
	{
		@JavascriptInterface
		public String getType()
		{
			return "text/html";
		}

		@JavascriptInterface
		public String getContent()
		{
			// The launching intent must carry extras holding "html" and "title"; a missing key
			// yields null.
			return getIntent().getExtras().getString("html");
		}

		@JavascriptInterface
		public String getTitle()
		{
			return getIntent().getExtras().getString("title");
		}

		@JavascriptInterface
		public void onClose(String message)
		{
			// Only messages that start with the close prefix end the activity, and any other
			// message is ignored.
			if (message.startsWith("cp-dialog-on-close")) finish();
		}
	}
}
