/*
 * Holds the static flag that makes ActiveActivity skip its debug-mode relaunch.
 */
package com.zalmetix.library.common.activity;

public abstract class FlaggedActivity extends LoggingActivity
{
  protected static boolean initSkipped = false;
}
