package com.zalmetix.decatur.exceptions;

/**
 * Caught around making the input devices; the viewer then finishes.
 */
public class CoreViewMissingException extends Exception
{
}
