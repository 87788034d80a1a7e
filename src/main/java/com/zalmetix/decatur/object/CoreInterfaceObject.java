/*
 * Base for objects that reach the core through a wrapped CoreInterfaceable. getCoreMod and
 * getUserId forward to it, and both throw CoreMissingException when it is null. mToken holds the
 * object's core-side handle, and -1 means no handle. The copy constructor shares the interface but
 * not the token.
 */
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.CoreMod;
import com.zalmetix.decatur.exceptions.CoreMissingException;

public abstract class CoreInterfaceObject implements CoreInterfaceable {

    private CoreInterfaceable mCoreInterface;

    protected int mToken = -1;

    protected CoreInterfaceObject(CoreInterfaceable coreInterface) {
        mCoreInterface = coreInterface;
    }

    protected CoreInterfaceObject(CoreInterfaceObject obj) {
        mCoreInterface = obj.mCoreInterface;
    }

    public abstract void destroy();

    @Override
    public CoreMod getCoreMod() throws CoreMissingException {
        if (mCoreInterface == null)
            throw new CoreMissingException();
        return mCoreInterface.getCoreMod();
    }

    public int getToken() {
        return mToken;
    }

    @Override
    public int getUserId() throws CoreMissingException {
        if (mCoreInterface == null)
            throw new CoreMissingException();
        return mCoreInterface.getUserId();
    }
}
