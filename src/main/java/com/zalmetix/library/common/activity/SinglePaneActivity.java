/*
 * Adds nothing to LoggingSinglePaneActivity and only gives that behaviour a second class name.
 */
package com.zalmetix.library.common.activity;

public class SinglePaneActivity extends LoggingSinglePaneActivity
{
}
