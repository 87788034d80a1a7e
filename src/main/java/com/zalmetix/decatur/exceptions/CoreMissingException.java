package com.zalmetix.decatur.exceptions;

/**
 * Thrown by the core accessors, and by openSoftKeyboard before the keyboard device exists.
 */
public class CoreMissingException extends Exception
{
}
