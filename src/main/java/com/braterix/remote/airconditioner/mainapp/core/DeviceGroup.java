package com.braterix.remote.airconditioner.mainapp.core;

/**
 * A company's range in the supported-models list: from its header's index up to, not including,
 * the next header's.
 */
public class DeviceGroup {
    private final String name;
    private final int startIndex;
    private final int endIndex;

    public DeviceGroup(String name, int startIndex, int endIndex) {
        this.name = name;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public String getName() {
        return name;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }
}
