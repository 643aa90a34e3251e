/*
 * Holds one device's identity and display data for an overview list, plus a list position. Items
 * sort by room name, then model, then name, then address through compareDevices, which compareTo
 * delegates to. equals and hashCode instead cover every field, position included, so two items can
 * compare as 0 yet be unequal. setName keeps name and displayName in step. The name-only
 * constructor leaves room name, model and address null, and compareDevices needs all of these to
 * be non-null on both items or it throws NullPointerException.
 */
package com.braterix.remote.airconditioner.mainapp.overview;

public class DeviceItem implements Comparable {

    private String name;
    private String roomName;
    /**
     * Starts at 0, so isAtStart is true until setPosition gives another value.
     */
    private int position = 0;
    public String deviceId;
    public String originalRoomName;
    public String type;
    public String displayName;
    public String model;
    public String address;
    public String uuid;
    public String serial;

    /**
     * The class implements raw Comparable, so the argument arrives as Object and is cast;
     * comparing with anything that is not a DeviceItem throws ClassCastException.
     */
    @Override
    public int compareTo(Object another) {
        return compareDevices((DeviceItem) another);
    }

    /**
     * Only name and position are set here; every other field stays null.
     */
    public DeviceItem(final String name,int pos) {
        this.name = name;
        position = pos;
    }

    public DeviceItem(
            String deviceId,
            String roomName,
            String type,
            String originalRoomName,
            String model,
            String address,
            String uuid,
            String serial
    ){
        this.name = originalRoomName;
        this.roomName = roomName;
        this.position = 0;
        this.deviceId = deviceId;
        this.originalRoomName = roomName;
        this.type = type;
        this.displayName = originalRoomName;
        this.model = model;
        this.address = address;
        this.uuid = uuid;
        this.serial = serial;
    }

    /**
     * Renames the item and its display name together. Both fields feed equals and hashCode, so
     * renaming an item already held in a hash-based collection changes its hash.
     */
    public void setName(String name) {
        this.name = name;
        this.displayName = name;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public String getName() {
        return this.name;
    }

    public String getRoomName() {
        return this.roomName;
    }

    public String getAddress() {
        return this.address;
    }

    public String getUuid() {
        return this.uuid;
    }

    public String getModel() {
        return this.model;
    }

    public void setPosition(int pos) {
        position = pos;
    }

    public int getPosition() {
        return position;
    }

    public boolean isAtStart() {
        return position == 0;
    }

    /**
     * Each level decides the order unless it ties. For example, rooms "Kitchen" and "kitchen" tie
     * because both sides are lowercased, so the models are compared next.
     */
    public int compareDevices(final DeviceItem oth) {
        int roomName = this.roomName.toLowerCase().compareTo(oth.roomName.toLowerCase());
        if (roomName == 0) {
            // Model is compared case-sensitively, unlike room and name, so "Model" sorts before
            // "model" because 'M' (77) is lower than 'm' (109).
            int model = this.model.compareTo(oth.model);
            if (model == 0) {
                int devName = this.name.toLowerCase().compareTo(oth.name.toLowerCase());
                if (devName == 0) {
                    // Address is the last tie-breaker, also case-sensitive; the result is 0 only
                    // when all four fields match.
                    return this.address.compareTo(oth.address);
                } else {
                    return devName;
                }
            } else {
                return model;
            }
        } else {
            return roomName;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DeviceItem that = (DeviceItem) o;

        // Every field must match, position included, so the same device at two list positions is
        // unequal.
        if (position != that.position) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (roomName != null ? !roomName.equals(that.roomName) : that.roomName != null)
            return false;
        if (deviceId != null ? !deviceId.equals(that.deviceId) : that.deviceId != null)
            return false;
        if (originalRoomName != null ? !originalRoomName.equals(that.originalRoomName) : that.originalRoomName != null)
            return false;
        if (type != null ? !type.equals(that.type) : that.type != null) return false;
        if (displayName != null ? !displayName.equals(that.displayName) : that.displayName != null)
            return false;
        if (model != null ? !model.equals(that.model) : that.model != null) return false;
        if (address != null ? !address.equals(that.address) : that.address != null) return false;
        if (uuid != null ? !uuid.equals(that.uuid) : that.uuid != null) return false;
        return serial != null ? serial.equals(that.serial) : that.serial == null;

    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals checks, each null counting as 0, folded with the
        // multiplier 31, so equal items always produce equal hashes.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (roomName != null ? roomName.hashCode() : 0);
        result = 31 * result + position;
        result = 31 * result + (deviceId != null ? deviceId.hashCode() : 0);
        result = 31 * result + (originalRoomName != null ? originalRoomName.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
        result = 31 * result + (model != null ? model.hashCode() : 0);
        result = 31 * result + (address != null ? address.hashCode() : 0);
        result = 31 * result + (uuid != null ? uuid.hashCode() : 0);
        result = 31 * result + (serial != null ? serial.hashCode() : 0);
        return result;
    }
}
