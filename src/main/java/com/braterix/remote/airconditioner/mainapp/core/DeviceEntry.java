package com.braterix.remote.airconditioner.mainapp.core;

/**
 * One row of the supported-models list: a company header (type 0, profile id -1) or one of its
 * models (type 1) with the IR profile id that drives it.
 */
public class DeviceEntry {
    private final String company;
    private final String model;
    private final int type;
    private final int profileId;

    public DeviceEntry(String company, String model, int type, int profileId) {
        this.company = company;
        this.model = model;
        this.type = type;
        this.profileId = profileId;
    }

    public String getCompany() {
        return company;
    }

    public String getModel() {
        return model;
    }

    public int getType() {
        return type;
    }

    public int getProfileId() {
        return profileId;
    }
}
