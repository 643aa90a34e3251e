/*
 * Holds a user's token, email, username and role, with the role starting as ADMIN. equals compares
 * email, username and role but not the token. hashCode uses only email and username, which keeps
 * equal users hashing alike. toString shows the username followed by admin or user.
 */
package com.braterix.remote.airconditioner.mainapp.core;

public class User {
    String token;
    String email;
    String username;
    Role role;

    public User() {
        role = Role.ADMIN;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        User user = (User) o;

        if (email != null ? !email.equals(user.email) : user.email != null) return false;
        if (username != null ? !username.equals(user.username) : user.username != null)
            return false;
        return role == user.role;

    }

    @Override
    public int hashCode() {
        int result = (email != null ? email.hashCode() : 0);
        result = 31 * result + (username != null ? username.hashCode() : 0);
        return result;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public enum Role {
        ADMIN,
        USER
    }

    @Override
    public String toString() {
        // Any role other than ADMIN, including null, prints as user, and a null username prints as
        // "null".
        return getUsername() + " (" + (role == Role.ADMIN ? "admin" : "user") + ")";
    }
}
