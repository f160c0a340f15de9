package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;

import com.garrazo.garagemate.commonclass.Common;
import com.garrazo.garagemate.commonclass.Constant;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for the garage receiver, a Bluetooth LE device: not the device itself but a plain
 * replacement, written from the app's own callers, that lets the app's Bluetooth code run under
 * Robolectric. It plugs into Robolectric's Bluetooth shadows: it advertises to the scan callbacks
 * the app registers (advertise()), and each connectGatt to it reaches it through the shadow's
 * connection interceptor. It answers every read and write on services 1815 (2A57, 2A58) and FF80
 * (FF81, FF82, FF83, FF8A, FFC0), checks each answer the app computes, and keeps its state
 * (door, vacation mode, activity log, users, guests) in public fields.
 */
public class ReceiverStandIn implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    /** Answers as firmware 1.3. */
    public static final int VERSION = 3;

    /** The status of a read whose pairing failed. */
    private static final int AUTHENTICATION_FAILED = 137;
    private static final SecureRandom RANDOM = new SecureRandom();

    public final BluetoothDevice device;
    private final BluetoothAdapter adapter;
    private final int digits;

    public boolean inRange = true;
    public boolean readyToPair;
    public boolean vacationMode;
    public boolean defaultPasscode;
    /** False for a 1.1 receiver, which has no 2A58 challenge. */
    public boolean hasChallenge = true;
    public boolean doorOpen;
    public boolean activityLogEnabled = true;
    /** User index to in-app key (8 bytes); null for a user paired natively. */
    public final TreeMap<Integer, byte[]> users = new TreeMap<Integer, byte[]>();
    public final Set<Integer> guests = new TreeSet<Integer>();
    /** The user index of this phone once paired natively, else -1. */
    public int phoneUser = -1;
    /** Activity log, oldest first, 9 bytes each: record id (2, low first), event, user, 0, time (4, low first). */
    public final List<byte[]> records = new ArrayList<byte[]>();

    public ReceiverStandIn(String name, String address) {
        digits = Integer.parseInt(name.substring(2, 6));
        adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(BluetoothClass.Device.Major.MISC);
        parcel.setDataPosition(0);
        shadowDevice.setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));
        parcel.recycle();
        shadowDevice.setBondState(BluetoothDevice.BOND_NONE);
        shadowDevice.setGattConnectionInterceptor(this);
    }

    /** The receiver's clock in seconds, running with the host's clock. */
    public int clock() {
        return (int) (SystemClock.elapsedRealtime() / 1000) + 100000;
    }

    /**
     * The advertisement, in the format Common.receiverStatus reads: flags, then manufacturer data
     * (company 0xFFFF) whose status byte holds the number of users in the high nibble and 0x04
     * ready to pair, 0x08 vacation, 0x01 default PIN in the low one.
     */
    public byte[] scanRecord() {
        int status = (Math.min(users.size(), 15) << 4) | (readyToPair ? 0x04 : 0) | (vacationMode ? 0x08 : 0) | (defaultPasscode ? 0x01 : 0);
        return new byte[]{2, 0x01, 0x06, 4, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) status, 0};
    }

    /** Sends the advertisement to every scan the app is running, when in range. */
    public void advertise() {
        if (inRange) {
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(shadowOf(adapter).getLeScanCallbacks())) {
                callback.onLeScan(device, -60, scanRecord());
            }
        }
    }

    /**
     * Pairing in Android's Bluetooth settings: bonds when the receiver is ready to pair and the
     * PIN is its own.
     */
    public boolean pairNatively(String pin) {
        if (!inRange || !readyToPair || !pin.equals(Common.computePairingPin(digits, defaultPasscode))) {
            return false;
        }
        bond();
        return true;
    }

    private void bond() {
        phoneUser = newUser(null);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
    }

    private int newUser(byte[] key) {
        int index = 1;
        while (users.containsKey(index)) {
            index++;
        }
        users.put(index, key);
        log(1, key == null ? index : 0xA0 | index);
        return index;
    }

    private void log(int event, int user) {
        if (activityLogEnabled) {
            int id = records.size() + 1;
            int time = clock();
            records.add(new byte[]{(byte) id, (byte) (id >> 8), (byte) event, (byte) user, 0,
                    (byte) time, (byte) (time >> 8), (byte) (time >> 16), (byte) (time >> 24)});
        }
    }

    private boolean isNativeUser() {
        return device.getBondState() == BluetoothDevice.BOND_BONDED && users.containsKey(phoneUser);
    }

    private void tap(boolean guest, int user, int loggedUser) {
        doorOpen = !doorOpen;
        if (guest) {
            guests.add(user);
        }
        log(guest ? 4 : 6, loggedUser);
    }

    private int deleteGuests(int loggedUser) {
        int count = guests.size();
        for (int guest : guests) {
            users.remove(guest);
        }
        guests.clear();
        log(0x10, loggedUser);
        return count;
    }

    /** Seven bits each from the key material of the name's digits, repeated over eight bytes. */
    private byte[] mask() {
        int receiverKey = Common.deriveReceiverKey(digits);
        byte[] mask = new byte[8];
        for (int i = 0; i < 8; i++) {
            mask[i] = (byte) ((receiverKey >> (8 * (i % 3))) & 0x7F);
        }
        return mask;
    }

    private static byte[] aes(byte[] key, byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"));
            return cipher.doFinal(Arrays.copyOf(block, 16));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onNewGattConnection(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        final BluetoothGattCallback app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Connection(app));
        shadowGatt.addDiscoverableService(service(Constant.GM_OPEN_GARAGE_SERVICE_1815,
                hasChallenge ? new UUID[]{Constant.GM_OPEN_GARAGE_CHAR_2A57, Constant.GM_OPEN_GARAGE_CHAR_2A58} : new UUID[]{Constant.GM_OPEN_GARAGE_CHAR_2A57}));
        shadowGatt.addDiscoverableService(service(Constant.GM_PAIR_SERVICE_FF80, new UUID[]{Constant.GM_PAIR_CHAR_FF81,
                Constant.GM_COMMAND_CHAR_FF82, Constant.GM_COMMAND_CHAR_FF83, Constant.GM_TIME_CHAR_FF8A, Constant.GM_LOG_CHAR_FFC0}));
        // the app keeps the returned BluetoothGatt first; the link comes up afterwards
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (inRange) {
                    shadowGatt.notifyConnection(device.getAddress());
                } else {
                    app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
                }
            }
        });
    }

    private static BluetoothGattService service(UUID uuid, UUID[] characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID characteristicUuid : characteristics) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicUuid,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.setValue(new byte[0]);
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /** One connection: answers the app's requests, then hands each result to the app's callback. */
    private class Connection extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private byte[] challenge;
        private byte[] ff83Result;
        /** Whether the FFC0 restart write came; then the next record a read gives, -1 past the oldest. */
        private boolean logRestarted;
        private int logCursor;

        Connection(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            byte[] answer = read(characteristic.getUuid());
            if (answer != null) {
                characteristic.setValue(answer);
            }
            int refused = characteristic.getUuid().equals(Constant.GM_PAIR_CHAR_FF81) ? AUTHENTICATION_FAILED
                    : device.getBondState() == BluetoothDevice.BOND_BONDED ? BluetoothGatt.GATT_FAILURE : BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION;
            app.onCharacteristicRead(gatt, characteristic, answer != null ? BluetoothGatt.GATT_SUCCESS : refused);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(gatt, characteristic,
                    write(characteristic.getUuid(), characteristic.getValue()) ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE);
        }

        /** The answer to a read, or null when the read is refused. */
        private byte[] read(UUID uuid) {
            if (uuid.equals(Constant.GM_OPEN_GARAGE_CHAR_2A57)) {
                if (!isNativeUser()) {
                    return null;
                }
                if (vacationMode) {
                    return new byte[]{(byte) 0xFF};
                }
                tap(false, phoneUser, phoneUser);
                return new byte[]{(byte) (doorOpen ? 1 : 0)};
            }
            if (uuid.equals(Constant.GM_OPEN_GARAGE_CHAR_2A58)) {
                if (!isNativeUser()) {
                    return null;
                }
                if (vacationMode) {
                    challenge = null;
                    return new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) (VERSION << 4)};
                }
                challenge = new byte[3];
                RANDOM.nextBytes(challenge);
                challenge[0] &= 0x7F;
                return new byte[]{challenge[0], challenge[1], challenge[2], (byte) (VERSION << 4)};
            }
            if (uuid.equals(Constant.GM_PAIR_CHAR_FF81)) {
                // an encrypted characteristic: Android pairs first, the user entering the PIN shown
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    if (!readyToPair) {
                        return null;
                    }
                    bond();
                }
                return new byte[]{0x01};
            }
            if (uuid.equals(Constant.GM_COMMAND_CHAR_FF82)) {
                return isNativeUser() ? new byte[]{(byte) deleteGuests(phoneUser)} : null;
            }
            if (uuid.equals(Constant.GM_COMMAND_CHAR_FF83)) {
                byte[] answer = ff83Result;
                ff83Result = null;
                if (answer == null) {
                    challenge = new byte[8];
                    RANDOM.nextBytes(challenge);
                    answer = Arrays.copyOf(challenge, 10);
                }
                return answer;
            }
            if (uuid.equals(Constant.GM_TIME_CHAR_FF8A)) {
                int time = clock();
                return new byte[]{(byte) time, (byte) (time >> 8), (byte) (time >> 16), (byte) (time >> 24)};
            }
            if (uuid.equals(Constant.GM_LOG_CHAR_FFC0)) {
                int index = logRestarted ? logCursor-- : records.size() - 1;
                return index >= 0 ? records.get(index) : new byte[9];
            }
            return null;
        }

        /** Whether the write is accepted. */
        private boolean write(UUID uuid, byte[] value) {
            if (uuid.equals(Constant.GM_OPEN_GARAGE_CHAR_2A57)) {
                if (!isNativeUser() || value.length != 1 || value[0] != 0x01) {
                    return false;
                }
                if (!vacationMode) {
                    tap(true, phoneUser, phoneUser);
                }
                return true;
            }
            if (uuid.equals(Constant.GM_OPEN_GARAGE_CHAR_2A58)) {
                byte[] expected = challenge == null ? null : aes(Arrays.copyOf(mask(), 3), challenge);
                challenge = null;
                if (!isNativeUser() || expected == null || value.length != 4
                        || !Arrays.equals(Arrays.copyOf(expected, 3), Arrays.copyOf(value, 3))
                        || (value[3] != 0x01 && value[3] != 0x71)) {
                    log(15, phoneUser);
                    return false;
                }
                tap(value[3] == 0x71, phoneUser, phoneUser);
                return true;
            }
            if (uuid.equals(Constant.GM_COMMAND_CHAR_FF82)) {
                return isNativeUser() && value.length == 1 && nativeCommand(value[0] & 0xFF);
            }
            if (uuid.equals(Constant.GM_COMMAND_CHAR_FF83)) {
                if (value.length != 10) {
                    return false;
                }
                ff83Result = new byte[10];
                if (value[9] == Common.hex2Byte(Constant.GM_PAIR_COMMAND)[0]) {
                    if (readyToPair) {
                        byte[] key = {value[4], value[3], value[5], value[2], value[6], value[1], value[7], value[0]};
                        int index = newUser(key);
                        ff83Result[8] = 0x01;
                        ff83Result[9] = (byte) ((VERSION << 4) | index);
                    }
                    return true;
                }
                command(value);
                return true;
            }
            if (uuid.equals(Constant.GM_LOG_CHAR_FFC0)) {
                byte[] restart = new byte[9];
                Arrays.fill(restart, (byte) 0xFF);
                if (!Arrays.equals(restart, value)) {
                    return false;
                }
                logRestarted = true;
                logCursor = records.size() - 1;
                return true;
            }
            return false;
        }

        /** FF82: FD vacation, FE disable the log, Fn / En delete native / in-app user n. */
        private boolean nativeCommand(int command) {
            if (command == 0xFD) {
                vacationMode = true;
                log(0xFD, phoneUser);
            } else if (command == 0xFE) {
                log(0x0D, phoneUser);
                activityLogEnabled = false;
            } else if ((command & 0xE0) == 0xE0 && (command & 0x0F) <= 9) {
                boolean nativeUser = (command & 0xF0) == 0xF0;
                int index = command & 0x0F;
                if (users.containsKey(index) && (users.get(index) == null) == nativeUser) {
                    users.remove(index);
                    guests.remove(index);
                }
                log(command, phoneUser);
            } else {
                return false;
            }
            return true;
        }

        /** FF83 command: the challenge answered with the user's key, masked, then the user index and the command. */
        private void command(byte[] value) {
            int user = value[8];
            byte[] key = users.get(user);
            byte[] expected = challenge == null || key == null ? null : aes(key, challenge);
            challenge = null;
            if (expected != null) {
                byte[] mask = mask();
                for (int i = 0; i < 8; i++) {
                    expected[i] ^= mask[i];
                }
            }
            if (expected == null || !Arrays.equals(Arrays.copyOf(expected, 8), Arrays.copyOf(value, 8))) {
                log(15, 0xA0 | user);
                return;
            }
            int command = value[9];
            if ((command == 0x0C || command == 0x0D) && vacationMode) {
                ff83Result[9] = (byte) 0xFC;
                return;
            }
            ff83Result[8] = 0x01;
            if (command == 0x0C || command == 0x0D) {
                tap(command == 0x0D, user, 0xA0 | user);
            } else if (command == 0x0E) {
                ff83Result[9] = (byte) (deleteGuests(0xA0 | user) << 4);
            } else if (command == 0x05) {
                vacationMode = true;
                log(0xFD, 0xA0 | user);
            } else if (command == 0x06) {
                log(0x0D, 0xA0 | user);
                activityLogEnabled = false;
            } else {
                ff83Result[8] = 0x00;
                ff83Result[9] = (byte) 0xF0;
            }
        }
    }
}
