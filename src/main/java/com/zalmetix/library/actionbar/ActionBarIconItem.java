/*
 * Shows an action bar entry made of an icon and an optional label, wired to a click or touch
 * listener. createView inflates the layout once, caches it, and tags it with this item so the bar
 * can recover the item from its child views. The label is shown only on large or xlarge screens
 * and only when it has text. Subclasses can change the layout through getLayoutResource and the
 * label rule through updateLabelVisibility. The label setter and most view getters throw a
 * RuntimeException until createView has run.
 */
package com.zalmetix.library.actionbar;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalmetix.library.R;
import com.zalmetix.library.common.adapter.OverflowAdapter;

public class ActionBarIconItem extends ActionBarItem {

  protected TextView label;
  protected ImageView icon;
  protected Checkable checkable;
  protected View view = null;
  /**
   * -1 means no resource: no icon hides the image view, and no label resource leaves labelText as
   * is.
   */
  private int iconRes = -1;
  private int labelRes = -1;
  private String labelText = "";
  private View.OnClickListener clickListener = null;
  private View.OnTouchListener touchListener = null;
  /**
   * Separate from the View tag, which createView sets to this item itself.
   */
  private Object tag;
  private Spinner iconSpinner;
  private OverflowAdapter.OverflowItem[] spinnerItems;
  private String spinnerTitle;

  public ActionBarIconItem(int iconRes, int labelRes, View.OnClickListener clickListener) {
    this.iconRes = iconRes;
    this.labelRes = labelRes;
    this.clickListener = clickListener;
  }

  public ActionBarIconItem(int iconRes, View.OnClickListener clickListener) {
    this.iconRes = iconRes;
    this.clickListener = clickListener;
  }

  public ActionBarIconItem(int iconRes, View.OnTouchListener touchListener) {
    this.iconRes = iconRes;
    this.touchListener = touchListener;
  }

  /**
   * Masks the size bits of screenLayout; only LARGE and XLARGE count, so small and normal screens
   * return false.
   */
  private boolean isLargeScreen(Context context) {
    Configuration configuration = context.getResources().getConfiguration();
    return (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE || (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
  }

  protected int getLayoutResource() {
    return R.layout.component_actionbar_icon;
  }

  @Override
  public View createView(Activity context, ViewGroup container) {
    if (view != null)
      return view;

    view = context.getLayoutInflater().inflate(getLayoutResource(), container, false);
    // ActionBar's separator loops cast each child's tag back to ActionBarItem, so this tag must be
    // the item.
    view.setTag(this);

    icon = (ImageView)view.findViewById(R.id.icon);
    label = (TextView)view.findViewById(R.id.label);
    checkable = (Checkable)view.findViewById(R.id.checkable);
    iconSpinner = (Spinner)view.findViewById(R.id.iconSpinner);
    leftSeparator = view.findViewById(R.id.seperatorLeft);
    rightSeparator = view.findViewById(R.id.seperatorRight);

    // The spinner adapter is built from the stored title and items only when items are present.
    if (spinnerItems != null) {
      OverflowAdapter adapter = new OverflowAdapter(spinnerTitle, spinnerItems);
      iconSpinner.setAdapter(adapter);
    }

    if (iconRes != -1) {
      icon.setImageResource(iconRes);
    } else {
      icon.setVisibility(View.GONE);
    }

    // A label resource, when given, replaces labelText with the resolved string.
    if (labelRes != -1) {
      labelText = context.getResources().getString(labelRes);
    }

    // Both steps end in the same rule: label visible only on a large screen with non-empty text.
    updateLabelVisibility(context, labelText);
    setLabel(labelText);

    // Each constructor sets at most one of the two listeners; a null listener is simply not
    // attached.
    if (clickListener != null) {
      view.setOnClickListener(clickListener);
    }

    if (touchListener != null) {
      view.setOnTouchListener(touchListener);
    }

    return view;
  }

  protected void updateLabelVisibility(Activity context, String labelText) {
    label.setVisibility(isLargeScreen(context) && labelText != null && !labelText.equals("") ? View.VISIBLE : View.GONE);
  }

  public void setTag(Object tag) {
    this.tag = tag;
  }

  /**
   * Non-empty text is shown only on large screens; null or "" empties and hides the label. Calling
   * before createView throws, because label is still null.
   */
  public void setLabel(String text) {
    if (label != null) {
      if (text != null && !text.equals("")) {
        label.setText(text);
        label.setVisibility(isLargeScreen(label.getContext()) ? View.VISIBLE : View.GONE);
      } else {
        label.setText("");
        label.setVisibility(View.GONE);
      }
    } else {
      throw new RuntimeException("setText() called before onCreateActionBarView()");
    }
  }

  @Override
  public View getView() {
    if (view != null) {
      return view;
    } else {
      throw new RuntimeException("getView() called before onCreateActionBarView()");
    }
  }

  /**
   * Throws while checkable is null: before createView, or when the layout has no view with that
   * id.
   */
  public Checkable getCheckable() {
    if (checkable != null) {
      return checkable;
    } else {
      throw new RuntimeException("getCheckable() called before onCreateActionBarView()");
    }
  }

  public ImageView getImageView() {
    if (icon != null) {
      return icon;
    } else {
      throw new RuntimeException("getImageView() called before onCreateActionBarView()");
    }
  }

  public Object getTag() {
    return tag;
  }
}
