/*
 * Keeps the menu pane's fragments in a stack. Each ordinary menu action pushes a new fragment,
 * while an action listed in the static rootActions unwinds the stack back to the first fragment
 * pushed.
 */
package com.zalmetix.library.common.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.zalmetix.library.R;
import com.zalmetix.library.common.ui.ViewUtils;
import com.zalmetix.library.common.viewmode.ActionBarFragment;
import com.zalmetix.library.common.viewmode.LoggingFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class StackedMenuActivity extends DualPaneActivity
{

  private HashMap<String, Integer> fragmentIndices = new HashMap<>();
  private ArrayList<ActionBarFragment> fragmentStack = new ArrayList<>();
  /**
   * Static, so the listed root actions apply to every instance.
   */
  public static ArrayList<String> rootActions = new ArrayList<>();
  public static ArrayList<String> menuActions = new ArrayList<>();

  @Override
  public LoggingFragment getMenuPaneFragment()
  {
    return getTopMenuFragment();
  }


  @Override
  public void setMenuFragment(String fragmentName, Bundle extras)
  {
    setMenuFragment(fragmentName, extras, android.R.anim.fade_in, android.R.anim.fade_out);
  }


  public boolean isRootAction(String action)
  {
    return rootActions.contains(action);
  }

  
  @Override
  public void setMenuFragment(String fragmentName, Bundle extras, int enter, int exit)
  {
    // A root action unwinds the stacked menu fragments down to the first one
    if (isRootAction(fragmentName) && fragmentStack.size() != 0)
    {
      // A root action with an empty stack skips this branch and is pushed as the bottom entry.
      // Unwinding ignores fragmentName, extras and the animations: with a stack of [R, A, B], A
      // and B are removed and R is put back, leaving [R].
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      while (fragmentStack.size() > 1)
      {
        // Removes every fragment above the bottom one; the root fragment, which a later replace
        // took out of the pane, is then put back.
        transaction.remove(fragmentStack.remove(fragmentStack.size() - 1));
      }
      transaction.replace(R.id.menuPane, fragmentStack.get(0));
      transaction.commit();
      return;
    }

    // Every non-root call pushes, so the stack shrinks only through unwinding.
    ActionBarFragment fragment = ViewUtils.newComponent(fragmentName);
    fragment.setArguments(extras);
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.setCustomAnimations(enter, exit);
    transaction.replace(R.id.menuPane, fragment);
    fragmentStack.add(fragment);
    transaction.commit();
  }

  
  public ActionBarFragment getTopMenuFragment()
  {
    // Reads whatever fragment is in the pane rather than the stack's last entry.
    return (ActionBarFragment) getSupportFragmentManager().findFragmentById(R.id.menuPane);
  }
  

}
