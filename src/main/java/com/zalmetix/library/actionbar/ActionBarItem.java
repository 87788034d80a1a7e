/*
 * Base type for action bar entries: a subclass builds and returns the view and assigns the two
 * separator views, and this class turns separators on and remembers that it did. The memory lets
 * setVisibilityState hide an item together with its separators and later show it again with only
 * those separators that had been shown.
 */
package com.zalmetix.library.actionbar;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public abstract class ActionBarItem {

  protected View leftSeparator;
  protected View rightSeparator;
  /**
   * Once set, these flags never go back to false, so every later VISIBLE call shows the separator
   * again.
   */
  private boolean rightSeparatorShown = false;
  private boolean leftSeparatorShown = false;

  public abstract View createView(Activity context, ViewGroup container);

  /**
   * VISIBLE re-shows only separators flagged as shown; INVISIBLE and GONE apply to the view and
   * both separators; other values do nothing. Needs the separators that createView assigns.
   */
  public void setVisibilityState(int visibilityState) {
    switch (visibilityState) {
      case View.VISIBLE:
        getView().setVisibility(View.VISIBLE);
        if (rightSeparatorShown) showRightSeparator();
        if (leftSeparatorShown) showLeftSeparator();
        break;
      case View.INVISIBLE:
      case View.GONE:
        getView().setVisibility(visibilityState);
        rightSeparator.setVisibility(visibilityState);
        leftSeparator.setVisibility(visibilityState);
        break;
    }
  }

  public abstract View getView();

  public void showRightSeparator() {
    rightSeparator.setVisibility(View.VISIBLE);
    rightSeparatorShown = true;
  }

  public void showLeftSeparator() {
    leftSeparator.setVisibility(View.VISIBLE);
    leftSeparatorShown = true;
  }


}
