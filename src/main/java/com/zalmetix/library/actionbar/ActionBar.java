/*
 * Builds one action bar view from four caller-filled lists of items, placing each item's view in
 * the left, right or center container of an inflated layout. Callers add items and set the title
 * before calling createView. createView inflates once and caches the root, so later calls skip all
 * building. After placement, every item but the last in each container gets its right separator
 * turned on, and the title text goes into either the normal or the embedded title view.
 */
package com.zalmetix.library.actionbar;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalmetix.library.R;
import com.zalmetix.library.common.activity.StackedMenuActivity;
import com.zalmetix.library.common.ui.ViewUtils;

import java.util.ArrayList;

public class ActionBar {

  public ArrayList<ActionBarItem> rightItems = new ArrayList();
  public ArrayList<ActionBarItem> leftItems = new ArrayList();
  public ArrayList<ActionBarItem> centerItems = new ArrayList();
  public ArrayList<ActionBarItem> overflowItems = new ArrayList();
  private String title;
  private boolean useEmbeddedTitle = false;
  private TextView titleView;
  private ActionBarIconItem overflowItem;
  private boolean separatorsEnabled = true;
  private View rootView;
  private LinearLayout leftContainer;
  private LinearLayout rightContainer;
  private LinearLayout centerContainer;
  /**
   * Static, so this flag is shared by every ActionBar; while it is false createView adds no
   * overflow button.
   */
  private static boolean showOverflow = false;

  private void addViewTo(LinearLayout holder, View view) {
    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    holder.addView(view, lp);
  }

  /**
   * Returns the cached root on repeat calls, so items added after the first call are not placed.
   * The context is cast to Activity for every item, so it must be one.
   */
  public View createView(final Context context, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    if (rootView != null)
      return rootView;

    rootView = inflater.inflate(R.layout.component_actionbar, container, false);

    leftContainer = (LinearLayout)rootView.findViewById(R.id.iconContainerLeft);
    rightContainer = (LinearLayout)rootView.findViewById(R.id.iconContainerRight);
    centerContainer = (LinearLayout)rootView.findViewById(R.id.iconContainerCenter);

    // The overflow button appears only in a StackedMenuActivity, in portrait, with showOverflow
    // set. It goes in at index 0, so it is the leftmost left item, and a click toggles that
    // activity's menu.
    if (context instanceof StackedMenuActivity && !ViewUtils.isLandscape(context) && showOverflow) {
      overflowItem = new ActionBarIconItem(R.drawable.ic_menu_moreoverflow, new View.OnClickListener() {
        @Override public void onClick(View v) {
          ((StackedMenuActivity)context).toggleMenu();
        }
      });
      leftItems.add(0, overflowItem);
    }

    // add the items to their containers

    for (ActionBarItem item : leftItems) {
      addViewTo(leftContainer, item.createView((Activity)context, leftContainer));
    }

    for (ActionBarItem item : rightItems) {
      addViewTo(rightContainer, item.createView((Activity)context, leftContainer));
    }

    // Overflow items are placed in the right container after the plain right items.
    for (ActionBarItem item : overflowItems) {
      addViewTo(rightContainer, item.createView((Activity)context, leftContainer));
    }

    for (ActionBarItem item : centerItems) {
      addViewTo(centerContainer, item.createView((Activity)context, leftContainer));
    }

    // add the separators between the items
    if (separatorsEnabled) {
      // With 3 children, i runs 0 to 1, so the first two get a right separator and the last gets
      // none; with 0 or 1 child the loop body never runs. Each child's tag must be its
      // ActionBarItem, which the item classes set in their createView.
      for (int i = 0; i <= leftContainer.getChildCount() - 2; i++) { // don't show a separator on the last child
        ((ActionBarItem)leftContainer.getChildAt(i).getTag()).showRightSeparator();
      }

      for (int i = 0; i <= centerContainer.getChildCount() - 2; i++) {
        ((ActionBarItem)centerContainer.getChildAt(i).getTag()).showRightSeparator();
      }

      // Same bound as the two loops above, written as i < count - 1.
      for (int i = 0; i < rightContainer.getChildCount() - 1; i++) {
        ((ActionBarItem)rightContainer.getChildAt(i).getTag()).showRightSeparator();
      }
    }

    // useEmbeddedTitle() takes effect only if it is called before the first createView.
    titleView = (TextView)(useEmbeddedTitle ? rootView.findViewById(R.id.embeddedTitle) : rootView.findViewById(R.id.title));

    // A null or empty title leaves the layout's own title text unchanged.
    if (title != null && !title.equals("")) {
      titleView.setText(title);
    }

    return rootView;
  }

  /**
   * Changes only the stored lists and title; views already built by createView stay as they are.
   */
  public void clear() {
    centerItems.clear();
    leftItems.clear();
    rightItems.clear();
    title = "";
  }

  public void addLeftItem(ActionBarItem ai) {
    leftItems.add(ai);
  }

  /**
   * Before createView this only stores the title, and createView applies it later; afterwards it
   * also updates the shown view.
   */
  public void setTitle(String title) {
    this.title = title;

    if (titleView != null) {
      titleView.setText(this.title);
    }
  }

  public void setSeparatorsEnabled(boolean enabled) {
    separatorsEnabled = enabled;
  }

  /**
   * True puts the item in overflowItems, which are placed after the right items; false puts it
   * with the right items.
   */
  public void addItem(boolean isOverflow, ActionBarItem ai) {
    ArrayList<ActionBarItem> list;

    if (isOverflow) {
      list = overflowItems;
    } else {
      list = rightItems;
    }

    list.add(ai);
  }

  public void useEmbeddedTitle() {
    useEmbeddedTitle = true;
  }

  public void addCenterItem(ActionBarItem ai) {
    centerItems.add(ai);
  }

  public TextView getTitleView() {
    return titleView;
  }

  public void addRightItem(ActionBarItem ai) {
    addItem(false, ai);
  }

  public View getRootView() {
    return rootView;
  }

  public ActionBarIconItem getOverflowItem() {
    return overflowItem;
  }
}
