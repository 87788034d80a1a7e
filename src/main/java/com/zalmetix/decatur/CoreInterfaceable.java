package com.zalmetix.decatur;

import com.zalmetix.decatur.exceptions.CoreMissingException;

/**
 * Gives core objects the core calls and the user id that the create calls take.
 */
public interface CoreInterfaceable
{
	CoreMod getCoreMod() throws CoreMissingException;
	int getUserId() throws CoreMissingException;
}
