package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.exceptions.CoreMissingException;

/**
 * A core list of nodes by list type: 1 active, 2 all computers, 3 browse, 4 recent, 5 gateways,
 * 7 the clients reached through the gateway named in the options.
 */
public class ManagerList extends CoreList {

    /**
     * listType goes to the core unchecked, and options is sent as given.
     */
    public ManagerList(CoreInterfaceable coreInterface, int listType, String options) throws CoreMissingException {
        super(coreInterface, listType, options);
    }

    public static ManagerList getActiveList(CoreInterfaceable coreInterface) throws CoreMissingException {
        return getCoreListFromType(coreInterface, 1);
    }

    public static ManagerList getBrowseList(CoreInterfaceable coreInterface) throws CoreMissingException {
        return getCoreListFromType(coreInterface, 3);
    }

    /**
     * options is always empty here, so type 7, which needs a gateway name, has to use the
     * constructor.
     */
    public static ManagerList getCoreListFromType(CoreInterfaceable coreInterface, int listType) throws CoreMissingException {
        return new ManagerList(coreInterface, listType, "");
    }

    public static ManagerList getGatewayList(CoreInterfaceable coreInterface) throws CoreMissingException {
        return getCoreListFromType(coreInterface, 5);
    }

    public static ManagerList getRecentList(CoreInterfaceable coreInterface) throws CoreMissingException {
        return getCoreListFromType(coreInterface, 4);
    }

    public static ManagerList getStoredList(CoreInterfaceable coreInterface) throws CoreMissingException {
        return getCoreListFromType(coreInterface, 2);
    }
}
