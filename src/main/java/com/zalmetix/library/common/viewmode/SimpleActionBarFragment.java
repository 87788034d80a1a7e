/*
 * Abstract ActionBarFragment subclass that adds no members and keeps every base hook.
 */
package com.zalmetix.library.common.viewmode;

public abstract class SimpleActionBarFragment extends ActionBarFragment {
}
