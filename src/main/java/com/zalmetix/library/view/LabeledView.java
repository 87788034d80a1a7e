package com.zalmetix.library.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalmetix.library.R;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base for a label paired with a value view that subclasses supply through createValueView. That
 * method runs during this constructor, before any subclass field initializers have run.
 */
public abstract class LabeledView extends FrameLayout {
    protected   View                   value;
    protected   TextView               label;
    protected   boolean                switchOrientation = false;
    private     boolean                weightedLabel = false;
    protected   LinearLayout           container;

    public LabeledView(Context context, AttributeSet attrs) {
        super(context, attrs);
        container     = new LinearLayout(context);
        addView(container);
        // Must run before layoutChildren, because it creates label and value and sets
        // weightedLabel.
        readAttributes(attrs);
        layoutChildren();
    }

    public LabeledView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        container     = new LinearLayout(context,attrs,defStyle);
        addView(container);
        readAttributes(attrs);
        layoutChildren();
    }

    /**
     * @return  TRUE when the value is added to the container before the label. This is the
     * case when switchOrientation is set, and reversed for an Arabic locale.
     */

    public boolean isLabelFirst() {
        // An Arabic locale inverts switchOrientation so the order follows right-to-left reading.
        if (isArabicLocale()) {
            return !switchOrientation;
        }

        return switchOrientation;
    }

    private View createSpacerView(Context context) {
        View v = new View(context);
        // Zero size with weight 1 makes the spacer absorb all leftover width.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0);
        lp.weight = 1.0f;
        v.setLayoutParams(lp);
        return v;
    }

    /**
     *
     * @param   width MATCH_PARENT, WRAP_CONTENT, -3 for a weighted width, or explicit dimension (pixels)
     * @param   weight layout weight
     * @return  Layout params for the new view
     */

    private LinearLayout.LayoutParams createLayoutParams(int width, int weight) {
        LinearLayout.LayoutParams result;

        if (width == LinearLayout.LayoutParams.MATCH_PARENT) {
            result = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

        } else if (width == LinearLayout.LayoutParams.WRAP_CONTENT) {
            result = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

        } else if (width == -3) {
            // Side effect: a weighted width for either the label or the value suppresses the
            // spacer in layoutChildren.
            weightedLabel = true;
            result = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            result.weight = weight;

        } else {
            result = new LinearLayout.LayoutParams(width,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        result.gravity = Gravity.CENTER_VERTICAL;
        return result;
    }


    public abstract View createValueView(AttributeSet attrs, int style);

    /**
     * Add the label and value to the container, value before label when isLabelFirst()
     * is true. A spacer view taking the remaining space is added unless a weighted
     * width is used.
     */

    private void layoutChildren() {
        if (isLabelFirst()) {
            if(!weightedLabel) {
                container.addView(createSpacerView(getContext()));
            }
            container.addView(value);
            container.addView(label);

        } else {
            container.addView(label);
            container.addView(value);

            if (!weightedLabel) {
                container.addView(createSpacerView(getContext()));
            }
        }
    }

    /**
     * Read the attributes supplied to the view and set up the label and value views.
     *
     * @param   attrs - attribute set
     */

    private void readAttributes(AttributeSet attrs) {
        TypedArray a;
        a = getContext().obtainStyledAttributes(attrs, R.styleable.LabeledView,0,0);
        int valueStyle       = a.getResourceId(R.styleable.LabeledView_valueStyle, -1);
        int labelStyle       = a.getResourceId(R.styleable.LabeledView_labelStyle, -1);
        // The default of -3 selects a weighted width. getDimension returns pixels, truncated
        // here to int.
        int labelWidth       = (int) a.getDimension(R.styleable.LabeledView_labelWidth, -3);
        int valueWidth       = (int) a.getDimension(R.styleable.LabeledView_valueWidth, -3);
        int labelWeight      = a.getInt(R.styleable.LabeledView_labelWeight, 1);
        int valueWeight      = a.getInt(R.styleable.LabeledView_valueWeight, 1);
        // -1 means no extra spacing is applied.
        int labelValueSpace  = (int) a.getDimension(R.styleable.LabeledView_labelValueSpace, -1);
        boolean singleLine   = a.getBoolean(R.styleable.LabeledView_labelSingleLine, true);
        int labelGravity     = a.getInt(R.styleable.LabeledView_labelGravity, -1);
        int labelId          = a.getResourceId(R.styleable.LabeledView_labelId, -1);
        int valueId          = a.getResourceId(R.styleable.LabeledView_valueId, -1);
        switchOrientation =          a.getBoolean(R.styleable.LabeledView_switchOrientation, false);

        // Gives the value view an id even when the layout supplies none.
        if (valueId == -1) {
            valueId = generateViewId();
        }

        label = new TextView(getContext(),null);
        label.setSingleLine(singleLine);
        value = createValueView(attrs,valueStyle);
        value.setId(valueId);
        if (labelId != -1) {
            label.setId(labelId);
        }

        if (labelStyle != -1) {
            label.setTextAppearance(getContext(), labelStyle);
        }

        // Apply the label/value spacing as padding on the side of the value facing the label.

        if (labelValueSpace != -1) {
            // When the value comes first, the label is on its right, so the space goes on its
            // right padding.
            if (isLabelFirst()) {
                value.setPadding(
                        value.getPaddingLeft(),
                        value.getPaddingTop(),
                        value.getPaddingRight() + labelValueSpace,
                        value.getPaddingBottom());
            } else {
                value.setPadding(
                        value.getPaddingLeft() + labelValueSpace,
                        value.getPaddingTop(),
                        value.getPaddingRight(),
                        value.getPaddingBottom());
            }
        }

        // Create layout params for the label

        LinearLayout.LayoutParams labelLp = createLayoutParams(labelWidth, labelWeight);

        // Any other value keeps CENTER_VERTICAL from createLayoutParams.
        if (labelGravity == 0){
            labelLp.gravity = Gravity.TOP;
        }else if (labelGravity==1) {
            labelLp.gravity =Gravity.LEFT;
        }else if (labelGravity==2) {
            labelLp.gravity = Gravity.BOTTOM;
        }else if (labelGravity==3){
            labelLp.gravity = Gravity.RIGHT;
        }else if (labelGravity==4){
            labelLp.gravity = Gravity.LEFT | Gravity.TOP;
        }

        // The same gravity also positions the text inside the label.
        label.setGravity(labelLp.gravity);
        label.setLayoutParams(labelLp);

        value.setLayoutParams(createLayoutParams(valueWidth,valueWeight));

        // Set value of the label
        int labelText = a.getResourceId(R.styleable.LabeledView_label, -1);
        if (labelText != -1 ) {
            label.setText(getResources().getString(labelText));
        }

        a.recycle();
    }

    /**
     * Check for an Arabic locale.
     */

    public static boolean isArabicLocale() {
        // Compares the three-letter ISO 639 code, which also matches regional Arabic locales.
        return Locale.getDefault().getISO3Language().equalsIgnoreCase("ara");
    }

    public TextView getLabel() {
        return label;
    }

    @Override
    public void setEnabled(boolean enabled){
        // Only the value view changes enabled state. The frame and the label are left as they are.
        value.setEnabled(enabled);
    }

    private static final AtomicInteger idCounter = new AtomicInteger(1);

    /**
     * Generate a value suitable for use in {@link #setId(int)}.
     * This value will not collide with ID values generated at build time by aapt for R.id.
     *
     * @return a generated ID value
     */

    public static int generateViewId() {
        // Retries until the compare-and-set succeeds, so concurrent callers never get the same id.
        // It returns the value before the increment and wraps from 0x00FFFFFF back to 1, so 0 is
        // never returned.
        for (;;) {
            final int result = idCounter.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF){
                newValue = 1;
            }

            if (idCounter.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
}
