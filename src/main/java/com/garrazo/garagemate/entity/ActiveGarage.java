/*
 * Mutable holder for one receiver as seen by one user: its id, the user's id, a status text, a
 * user count and an auto-click-on-start flag. The constructor sets every field, and each field has
 * a plain getter and setter. Nothing is validated or copied, so null strings and any count are
 * stored as given.
 */
package com.garrazo.garagemate.entity;

public class ActiveGarage {

    private String receiverId;
    private String userId;
    private String receiverStatus;
    private int numberOfUsers;
    /**
     * This class only stores and returns the flag; nothing here acts on it.
     */
    private boolean autoClickWhenAppStarts;

    public ActiveGarage(String receiverId, String userId, String receiverStatus, int numberOfUsers, boolean autoClickWhenAppStarts) {
        this.receiverId = receiverId;
        this.userId = userId;
        this.receiverStatus = receiverStatus;
        this.numberOfUsers = numberOfUsers;
        this.autoClickWhenAppStarts = autoClickWhenAppStarts;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getReceiverStatus() {
        return receiverStatus;
    }

    public void setReceiverStatus(String receiverStatus) {
        this.receiverStatus = receiverStatus;
    }

    public int getNumberOfUsers() {
        return numberOfUsers;
    }

    public void setNumberOfUsers(int numberOfUsers) {
        this.numberOfUsers = numberOfUsers;
    }

    public boolean isAutoClickWhenAppStarts() {
        return autoClickWhenAppStarts;
    }

    public void setAutoClickWhenAppStarts(boolean autoClickWhenAppStarts) {
        this.autoClickWhenAppStarts = autoClickWhenAppStarts;
    }
}
