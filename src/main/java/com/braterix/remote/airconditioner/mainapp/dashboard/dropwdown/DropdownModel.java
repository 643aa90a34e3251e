/*
 * Defines the room entry shown in the dropdown and the callback that receives a chosen entry. A
 * Room is either a selectable room with a name and id or a header built from a name and flag,
 * which has no id. Equality and hashing both use name, header flag and id.
 */
package com.braterix.remote.airconditioner.mainapp.dashboard.dropwdown;

public class DropdownModel {
    public interface OnRoomSelectedListener {
        void onRoomSelected(Room room);
    }

    public static class Room {
        boolean header = false;
        String name;
        String roomId;

        public Room(String name, String id) {
            this.name = name;
            this.header = false;
            this.roomId = id;
        }

        /**
         * The id stays null here, so two such entries are equal only when both name and header
         * flag match.
         */
        public Room(String name, boolean header) {
            this.name = name;
            this.header = header;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Room room = (Room) o;

            if (header != room.header) return false;
            if (name != null ? !name.equals(room.name) : room.name != null) return false;
            // Null ids match only null ids, so a header never equals a room that has an id.
            return roomId != null ? roomId.equals(room.roomId) : room.roomId == null;

        }

        /**
         * This covers the same three fields as equals. DropdownAdapter.setItems compares lists by
         * their hash, which is built from these values.
         */
        @Override
        public int hashCode() {
            int result = name != null ? name.hashCode() : 0;
            result = 31 * result + (header ? 1 : 0);
            result = 31 * result + (roomId != null ? roomId.hashCode() : 0);
            return result;
        }

        public String getRoomId() {
            return roomId;
        }
    }

}
