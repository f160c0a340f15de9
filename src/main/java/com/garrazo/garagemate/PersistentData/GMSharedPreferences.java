package com.garrazo.garagemate.PersistentData;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.garrazo.garagemate.commonclass.Common;
import com.garrazo.garagemate.entity.Receiver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The app's settings, kept in the default SharedPreferences (the widget reads them there too),
 * and a copy of the active receiver.
 */
public class GMSharedPreferences {

    public static final String SP_IS_GUEST_PERMISSION = "SP_IS_GUEST_PERMISSION";
    private static final String SP_ACTIVE_RECEIVER = "SP_ACTIVE_RECEIVER";

    private SharedPreferences preferences;

    public GMSharedPreferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    /**
     * The stored copy of the active receiver with all its fields, or null when none is active.
     */
    public Receiver getActiveReceiver() {
        String stored = preferences.getString(SP_ACTIVE_RECEIVER, null);
        if (stored == null) {
            return null;
        }
        try {
            return (Receiver) new ObjectInputStream(new ByteArrayInputStream(Base64.decode(stored, Base64.DEFAULT))).readObject();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null receiver leaves no receiver active.
     */
    public void setActiveReceiver(Receiver receiver) {
        if (receiver == null) {
            preferences.edit().remove(SP_ACTIVE_RECEIVER).commit();
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(receiver);
            out.close();
            preferences.edit().putString(SP_ACTIVE_RECEIVER, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).commit();
        } catch (Exception e) {
            preferences.edit().remove(SP_ACTIVE_RECEIVER).commit();
        }
    }

    public void clearAll(Context context) {
        preferences.edit().clear().commit();
    }

    /**
     * Re-arms the auto-open check, so the main screen runs it on its next resume.
     */
    public void checkGarageAutoOpen() {
        Common.shouldTriggerAutoclickIfEnabled = true;
    }
}
