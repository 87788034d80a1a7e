/*
 * Shows a client's inventory report as HTML in a WebView and offers share, print and refresh
 * actions. createContentView resolves the client from the arguments and closes at once if it is
 * not connected; otherwise it asks the client's Inventory for HTML. inventoryListener keeps the
 * parsed result in html and, on handler, shows it and reveals the share and print items. The
 * loading flag stops a refresh from being requested twice, and sessionListener closes the screen
 * on any disconnect. The inventory listener is registered from onStart to onStop, and the session
 * listener from createContentView to onDestroyView.
 */
package com.zalmetix.manager.control.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Client;
import com.zalmetix.decatur.object.Inventory;
import com.zalmetix.decatur.object.Session;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.actionbar.ActionBarIconItem;
import com.zalmetix.library.common.activity.PrintDialogActivity;
import com.zalmetix.library.common.viewmode.OrderedBroadcastFragment;
import com.zalmetix.manager.control.remoteui.ArgumentBundles;
import com.zalmetix.manager.control.service.NativeService;
import com.zalmetix.manager.oem.avitice.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class InventoryFragment extends OrderedBroadcastFragment
{
    /** The client we're viewing the inventory of */
    protected Client client;
    private Inventory inventory;
    private WebView webView;
    private ProgressBar progressBar;

    private ActionBarIconItem shareItem;
    private ActionBarIconItem printItem;

    /**
     * Last parsed report, read by the WebView update, the share export and the print intent.
     */
    private String html;

    /**
     * Set by requestRefresh and cleared when HTML arrives or the fragment pauses.
     */
    private boolean loading = false;

    /**
     * Closes the screen on any disconnect, whatever the reason.
     */
    private Session.ConnectStatusListenable sessionListener = new Session.ConnectStatusListenable()
    {

        @Override
        public void onDisconnected(final Session s,final int reason)
        {
            dismissActionBar();
        }
    };

    private Inventory.OnRefreshInventory inventoryListener = new Inventory.OnRefreshInventory()
    {

        @Override
        public Context getContext()
        {
            // The activity is the context, which is null while the fragment is detached.
            return getActivity();
        }

        @Override
        public void onReceivedParsedHtml(String parsedHtml)
        {
            // Cleared on the callback's thread before the UI update is posted, so a new refresh
            // can be requested right away.
            loading = false;

            html = parsedHtml;

            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        progressBar.setVisibility(View.GONE);

                        // Share stays hidden for a null or empty report because there is nothing
                        // to export, while print is shown in every case.
                        if (html == null || html.equals(""))
                        {
                            shareItem.setVisibilityState(View.GONE);
                        }
                        else
                        {
                            shareItem.setVisibilityState(View.VISIBLE);
                        }

                        printItem.setVisibilityState(View.VISIBLE);

                        // Loaded with a null base URL and an empty history URL, so relative links
                        // in the report have no base.
                        webView.loadDataWithBaseURL(null, html, "text/html",
                                "UTF-8", "");
                    }
                    catch (Exception e)
                    {
                        Log.e("InventoryFragment", "Exception when processing parsed inventory");
                    }
                }
            });
        }
    };

    /**
     * Refresh the inventory on the remote computer.
     */
    private void requestRefresh()
    {
        // Repeated presses while a refresh is in flight are ignored, though the refresh button has
        // already shown the progress bar.
        if (loading)
        {
            return;
        }

        try
        {
            // Set before the call, so a callback that arrives synchronously and clears it is not
            // overwritten afterwards.
            loading = true;
            inventory.refreshInventory(inventoryListener);
        }
        catch (CoreMissingException e)
        {
            Log.e(e);
            getActivity().finish();
        }
    }

    private Uri exportHtmlUri()
    {
        // One fixed file name in the service's data directory is used, so each share overwrites
        // the previous export.
        File file = new File(NativeService.dataDirectory
                + File.separator + "inventory.html");

        OutputStreamWriter writer = null;
        try
        {
            // Without an explicit charset the writer uses the platform default encoding.
            writer = new OutputStreamWriter(
                    new FileOutputStream(file));
            writer.write(html);

            String authority = getResources().getString(R.string.fileProvider);
            // The authority string must name a FileProvider whose configured paths cover the data
            // directory, or getUriForFile throws.
            return FileProvider.getUriForFile(getActivity(), authority, file);

        }
        catch (IOException e)
        {
            // A null URI makes the share click return without starting any activity.
            return null;
        }
        finally
        {
            try
            {
                // Closing flushes the written HTML before the receiving app reads it; errors on
                // close are ignored.
                writer.close();
            }
            catch (Exception e)
            {

            }
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater,
                                     Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.layout_web, null);

        webView = (WebView) view.findViewById(R.id.webview);
        // One-shot listener that removes itself after the first layout. It waits 500 ms on a
        // background thread, then posts an invalidate of the activity content to the UI handler to
        // force a redraw.
        webView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        webView.getViewTreeObserver().removeGlobalOnLayoutListener(
                                this);

                        new Thread()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    // wait a little while after layout has
                                    // finished to force a redraw
                                    Thread.sleep(500);
                                }
                                catch (Exception e)
                                {

                                }

                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        try
                                        {
                                            // Any exception here, such as the fragment no longer
                                            // having an activity, is logged rather than thrown.
                                            getActivity().findViewById(
                                                    android.R.id.content).invalidate();
                                        }
                                        catch (Exception e)
                                        {
                                            Log.e(e);
                                        }
                                    }
                                });
                            }
                        }.start();
                    }
                });

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        try
        {
            // A missing core finishes the activity and returns the bare view, leaving client and
            // inventory null.
            client = ArgumentBundles.clientFromBundle(
                    NativeService.getCore(), getArguments());
            inventory = client.getInventory();
        }
        catch (CoreMissingException e)
        {
            Log.e(e);
            getActivity().finish();
            return view;
        }

        // A client that is not connected closes the screen after the first layout pass; no
        // listener is added and nothing is loaded.
        if (!client.isSessionConnected())
        {
            view.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener()
                    {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void onGlobalLayout()
                        {
                            view.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                            dismissActionBar();
                        }
                    });
            return view;
        }

        // Added only on the connected path; onDestroyView removes it.
        client.addListener(sessionListener);
        progressBar.setVisibility(View.VISIBLE);

        try
        {
            // The first load uses getHTML and does not set loading, so pressing refresh during it
            // still starts a refresh.
            inventory.getHTML(inventoryListener);
        }
        catch (CoreMissingException e)
        {
            // The error is only printed, and the progress bar stays visible.
            e.printStackTrace();
        }

        return view;
    }

    @Override
    protected void populateActionBar(ActionBar bar)
    {
        super.populateActionBar(bar);

        shareItem = new ActionBarIconItem(R.drawable.ic_menu_share, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String title;
                try
                {
                    // The share title is built from the client's name, whereas the print title
                    // uses its hostname.
                    title = String.format(getResources().getString(R.string.inventoryForS), client.getName());
                }
                catch (Resources.NotFoundException e)
                {
                    return;
                }
                catch (CoreMissingException e)
                {
                    return;
                }

                Uri uri = exportHtmlUri();
                if (uri == null)
                {
                    return;
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/html");
                intent.putExtra(Intent.EXTRA_TITLE, title);
                intent.putExtra(Intent.EXTRA_SUBJECT, title);
                intent.putExtra(Intent.EXTRA_TEXT, title);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // The send intent goes through a chooser, so the user picks the receiving app each
                // time.
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.shareWith)));
            }
        });

        printItem = new ActionBarIconItem(R.drawable.ic_menu_print, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String title;
                try
                {
                    title = String.format(getResources().getString(R.string.inventoryForS), client.getHostname());
                }
                catch (Resources.NotFoundException e)
                {
                    return;
                }
                catch (CoreMissingException e)
                {
                    return;
                }

                Intent print = new Intent(getActivity(), PrintDialogActivity.class);
                // The report is passed by value as an extra, together with the title.
                print.putExtra("html", html);
                print.putExtra("title", title);
                startActivity(print);
            }
        });

        bar.addRightItem(shareItem);
        bar.addRightItem(printItem);

        bar.addRightItem(new ActionBarIconItem(R.drawable.ic_menu_refresh, R.string.refreshInventory, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                progressBar.setVisibility(View.VISIBLE);
                requestRefresh();
            }
        }));

        bar.useEmbeddedTitle();

        bar.setTitle(getResources().getString(R.string.inventory));
    }

    @Override
    protected void onCreateActionBarView(ActionBar bar)
    {
        super.onCreateActionBarView(bar);

        // Both items start hidden and are revealed only once the first report arrives.
        shareItem.setVisibilityState(View.GONE);
        printItem.setVisibilityState(View.GONE);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (inventory != null)
        {
            // Clearing the flag on pause lets refresh be requested again after the fragment
            // resumes.
            loading = false;
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Stops the listening that onCreateView began, once the view is gone.
        if (client != null)
        {
            client.removeListener(sessionListener);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if (inventory != null)
        {
            inventory.addListener(inventoryListener);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if (inventory != null)
        {
            // This removeListener takes no argument and is paired with the addListener in onStart.
            inventory.removeListener();
        }
    }
}
