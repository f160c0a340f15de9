/*
 * Carries one receivers row as eleven String fields: DBTools fills them by column position through
 * the full constructor and reads them back through the getters when inserting a row. _id, the
 * table key that the activity log and the update and delete calls use, has no setter, while the
 * setters change the other fields one at a time.
 */
package com.garrazo.garagemate.entity;

import java.io.Serializable;

/**
 * One stored garage receiver: a row of the receivers table. Serializable, so the widget can hand it
 * on in an intent extra and the active copy can be kept in the preferences.
 */
public class Receiver implements Serializable {

    /**
     * Fixed so a copy serialized earlier into the preferences still reads back; a changed value
     * makes that stored copy fail to load, and getActiveReceiver then returns null.
     */
    private static final long serialVersionUID = 1L;

    private String _id;
    /**
     * The receiver_id column, distinct from _id; activity log rows refer to _id, not to this.
     */
    private String receiverId;
    private String name;
    private String address;
    private String userId;
    private String garageName;
    private String version;
    /**
     * A String though the column is INTEGER; SQLite turns numeric text into a number on insert, so
     * "3" sorts as 3.
     */
    private String sequence;
    private String privateKey;
    private String password;
    private String dateAdded;

    /**
     * Leaves every field null.
     */
    public Receiver() {

    }

    /**
     * Parameter order follows RECEIVER_COLUMNS; since all are Strings, a swap still compiles and
     * silently moves values between fields.
     */
    public Receiver(String _id, String receiverId, String name, String address, String userId, String garageName,
                    String version, String sequence, String privateKey, String password, String dateAdded) {
        this._id = _id;
        this.receiverId = receiverId;
        this.name = name;
        this.address = address;
        this.userId = userId;
        this.garageName = garageName;
        this.version = version;
        this.sequence = sequence;
        this.privateKey = privateKey;
        this.password = password;
        this.dateAdded = dateAdded;
    }

    public String get_id() {
        return _id;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getGarageName() {
        return garageName;
    }

    public void setGarageName(String garageName) {
        this.garageName = garageName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSequence() {
        return sequence;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
