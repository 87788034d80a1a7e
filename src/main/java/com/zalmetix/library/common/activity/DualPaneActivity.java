/*
 * Hosts a menu pane and a content pane, optionally inside a drawer, and fills both on first
 * creation from an intent action of the form "menu|content". Each pane changes by replacing its
 * fragment, built by name, in one committed transaction that is not added to the back stack. Back
 * handling first honours a stored back action, then lets the content fragment consume the event,
 * and otherwise falls to the onBackExhausted hook.
 */
package com.zalmetix.library.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.zalmetix.decatur.log.Log;
import com.zalmetix.library.R;
import com.zalmetix.library.common.ui.ViewUtils;
import com.zalmetix.library.common.viewmode.LoggingFragment;

public class DualPaneActivity extends BaseActionActivity
{
  protected DrawerLayout drawerLayout;
  

  @Override
  public LoggingFragment getContentFragment()
  {
    return (LoggingFragment) getSupportFragmentManager().findFragmentById(R.id.dualPane);
  }


  @Override
  public void showFragment(String action, Bundle extras)
  {
    setContentFragmentAnimated(action, extras, android.R.anim.fade_in, android.R.anim.fade_out);
  }


  public void setMenuFragment(String fragmentName, Bundle extras, int enter, int exit)
  {
    if(Log.isLoggingEnabled()) Log.d("DualPaneActivity", "setMenuFragment(" + fragmentName + ", " + extras + ")");
    LoggingFragment fragment = ViewUtils.newLoggingFragment(fragmentName);
    fragment.setArguments(extras);
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.setCustomAnimations(enter, exit);
    transaction.replace(R.id.menuPane, fragment);
    transaction.commit();
  }


  @Override
  public void onBack()
  {
    if(Log.isLoggingEnabled()) Log.d("DualPaneActivity", "onBack()");

    // A pending back action wins: the normal back handling runs, a back-stack entry is popped, an
    // activity is started for that action with this intent's extras, and the static action is
    // cleared.
    if (!backAction.equals(""))
    {
      super.onBackPressed();
      getSupportFragmentManager().popBackStack();
      Intent intent = new Intent(backAction);
      intent.putExtras(getIntent());
      startActivity(intent);
      backAction = "";
    }
    else
    {
      // When content is present the back stack is not consulted, and if the fragment declines the
      // event onBackExhausted is called.
      if (getSupportFragmentManager().findFragmentById(R.id.dualPane) != null)
      {
        LoggingFragment fragment = (LoggingFragment) getSupportFragmentManager().findFragmentById(R.id.dualPane);
        if (fragment.onBack()) return;
      }
      else
      {
        // More than one entry is required, so the last remaining entry is not popped here.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1)
        {
          runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              getSupportFragmentManager().popBackStack();
            }
          });
          return;
        }
      }
      onBackExhausted();
    }
  }


  /**
   * Empty hook for subclasses, called when neither the content fragment nor the back stack used
   * the back event.
   */
  public void onBackExhausted()
  {
  }


  public void setMenuFragment(String fragmentName, Bundle extras)
  {
    setMenuFragment(fragmentName, extras, android.R.anim.fade_in, android.R.anim.fade_out);
  }


  public void setContentFragmentAnimated(String fragmentName, Bundle extras, int enter, int exit)
  {
    if(Log.isLoggingEnabled()) Log.d(getLogTag(), "setContentFragment(" + fragmentName + ", " + extras + ")");
    LoggingFragment fragment = ViewUtils.newLoggingFragment(fragmentName);
    fragment.setArguments(extras);
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.setCustomAnimations(enter, exit);
    transaction.replace(R.id.dualPane, fragment);
    transaction.commit();
  }


  public LoggingFragment getMenuPaneFragment()
  {
    return (LoggingFragment) getSupportFragmentManager().findFragmentById(R.id.menuPane);
  }


  public boolean isMenuOpen()
  {
    // Assumes the drawer view is the layout's second child; with no drawer the menu counts as
    // closed.
    if(drawerLayout != null) return drawerLayout.isDrawerOpen(drawerLayout.getChildAt(1));
    return false;
  }


  public void toggleMenu()
  {
    if(drawerLayout != null)
    {
      if(isMenuOpen()) closeMenu();
      else openMenu();
    }
  }


  public void openMenu()
  {
    if(drawerLayout != null) drawerLayout.openDrawer(Gravity.LEFT);
  }


  public void closeMenu()
  {
    if(drawerLayout != null && isMenuOpen()) drawerLayout.closeDrawer(Gravity.LEFT);
  }


  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.container_dualpane);
    drawerLayout = (DrawerLayout) findViewById(R.id.mainmenuPanel);
    if(drawerLayout != null){
      drawerLayout.setScrimColor(getResources().getColor(R.color.scrimColour));
    }

    // Runs only on first creation; after a recreation the fragment manager restores both panes.
    if (savedInstanceState == null)
    {
      // The action carries "navigation|content"
      if (getIntent().getAction().contains("|"))
      {
        if(Log.isLoggingEnabled()) Log.d(getLogTag(), "Setting content fragmnets: " + getIntent().getAction());
        // For example "MenuFragment|HomeFragment" puts parts[0] in menuPane and parts[1] in
        // dualPane, and both receive the intent's extras. An action without the bar throws below.
        String[] parts = getIntent().getAction().split("\\|");
        setMenuFragment(parts[0], getIntent().getExtras());
        showFragment(parts[1], getIntent().getExtras());
      }
      else throw new RuntimeException("No navigation | content combo received!");
    }
  }
}
