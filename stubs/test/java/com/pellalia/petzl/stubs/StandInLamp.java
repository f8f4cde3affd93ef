package com.pellalia.petzl.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.pellalia.petzl.appliances.info.SoftwareInfo;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the headlamp the app drives over Bluetooth LE (a device, which is not rebuilt
 * here), on Robolectric's Bluetooth shadows. The phone sees it as it sees a real lamp: a named
 * BluetoothDevice, bonded or not, whose advert the LE scan finds (31 bytes; bytes 27-28 = 96 02,
 * 29-30 = its firmware id, low byte first), and which connectGatt reaches: it takes the
 * connection and shows three services (security, light, battery), each with a write
 * characteristic and a notify characteristic with its client configuration descriptor.
 *
 * Each complete write gets one notification starting with the request's code, computed from the
 * lamp's state: reads answer from it, writes change it. The app's key gets A5 while the lamp is
 * not paired with the phone and AA once it is. One class for both models: a firmware id that
 * SoftwareInfo.isNao accepts makes a lamp of the second model (the app's NaoPlusVirtualDevice),
 * any other one of the first (TikkaRVirtualDevice). The model sets the byte order of the
 * multi-byte fields (profile slots and firmware id: the first little-endian, the second
 * big-endian; battery counters and battery firmware id the other way round) and the general info
 * (the second model adds its red mode byte).
 *
 * Every callback reaches the app through the main looper, later than the call that caused it, as
 * a real stack's do: a test moves the conversation on by running the main looper.
 */
public class StandInLamp {

    static final UUID SECURITY_SERVICE = UUID.fromString("13172bf6-8ab6-11e4-b116-123b93f75cba");
    static final UUID SECURITY_WRITE = UUID.fromString("131731d2-8ab6-11e4-b116-123b93f75cba");
    static final UUID SECURITY_NOTIFY = UUID.fromString("1317304c-8ab6-11e4-b116-123b93f75cba");
    static final UUID LIGHT_SERVICE = UUID.fromString("09b6b382-7b08-11e4-b116-123b93f75cba");
    static final UUID LIGHT_WRITE = UUID.fromString("09b6b5da-7b08-11e4-b116-123b93f75cba");
    static final UUID LIGHT_NOTIFY = UUID.fromString("09b6b72e-7b08-11e4-b116-123b93f75cba");
    static final UUID BATTERY_SERVICE = UUID.fromString("68866e2a-7b08-11e4-b116-123b93f75cba");
    static final UUID BATTERY_WRITE = UUID.fromString("68867230-7b08-11e4-b116-123b93f75cba");
    static final UUID BATTERY_NOTIFY = UUID.fromString("6886738e-7b08-11e4-b116-123b93f75cba");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The app's key: 12 ASCII bytes.
     */
    private static final byte[] KEY = {0x50, 0x65, 0x74, 0x7A, 0x6C, 0x5F, 0x33, 0x38, 0x39, 0x32, 0x30, 0x5F};
    private static final byte KEY_NEEDS_PAIRING = (byte) 0xA5;
    private static final byte KEY_ACCEPTED = (byte) 0xAA;
    private static final int LINK_TIMEOUT = 0x08;
    private static final int PEER_ENDED_LINK = 0x13;

    public final BluetoothDevice device;
    /**
     * Every complete request the lamp received, in order.
     */
    public final List<byte[]> requests = new ArrayList<>();
    /**
     * Its flash memories and the bootloader that programs them.
     */
    public final LampBootloader bootloader;

    /**
     * The model SoftwareInfo.isNao accepts.
     */
    protected final boolean secondModel;
    protected final int fid;
    protected final int batteryFid;
    protected int bootloaderVersion = 1;
    protected int bootloaderRevision = 0;
    protected int firmwareVersion = 2;
    protected int firmwareRevision = 3;
    protected int batteryBootloaderVersion = 1;
    protected int batteryBootloaderRevision = 0;
    protected int batteryFirmwareVersion = 1;
    protected int batteryFirmwareRevision = 4;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String factoryName;
    private String name;
    /**
     * Profile name parts (0x20-0x22), dynamic slots (0x23-0x25) and static slots (0x26-0x28), as
     * the app writes them.
     */
    private final Map<Integer, byte[]> profile = new HashMap<>();
    /**
     * General info: 0n = reactive level n, 1n = constant level n, 00 = off.
     */
    private int mode;
    private int redMode;
    private int batteryLevel = 75;
    private boolean liveMode;
    private byte[] emergencyMessage;
    private boolean paired;
    private boolean inRange;
    private boolean radioOn = true;
    private boolean answering = true;
    private ScanResult advert;
    private Link link;

    /**
     * @param fid the firmware id as the app writes it, e.g. "154A" or "1A2D"
     * @param paired whether the lamp is already paired with the phone (and so bonded)
     */
    public StandInLamp(String address, String name, String fid, boolean paired) {
        this.fid = Integer.parseInt(fid, 16);
        secondModel = SoftwareInfo.isNao(fid);
        batteryFid = secondModel ? 0x1A2D : 0x1541;
        bootloader = new LampBootloader(this);
        factoryName = name;
        device = PhoneBluetooth.device(address, name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
        factorySettings();
        if (paired) {
            pairWithPhone();
        }
    }

    public void comeInRange() {
        inRange = true;
        updateAdvert();
    }

    /**
     * Out of reach: the advert is gone and an open link drops.
     */
    public void goOutOfRange() {
        inRange = false;
        updateAdvert();
        if (link != null) {
            closeLink(link, LINK_TIMEOUT);
        }
    }

    /**
     * The user pairs the lamp with the phone (on the lamp and in the phone's prompt): the phone
     * lists it as bonded and the lamp accepts the app's key from then on.
     */
    public void pairWithPhone() {
        paired = true;
        PhoneBluetooth.bond(device);
    }

    /**
     * The user changes the light on the lamp itself (general info, 00 = off); a connected app is
     * told at once. A lamp switched off turns its radio off once it has no link.
     */
    public void switchTo(int mode) {
        this.mode = mode;
        radioOn = mode != 0 || link != null;
        updateAdvert();
        if (link != null) {
            notifyApp(link, LIGHT_SERVICE, frame(new byte[] {0x73, 0x03}, generalInfo()));
        }
    }

    /**
     * The lamp holds another profile name (e.g. written by another phone).
     */
    public void setProfileName(String profileName, boolean custom) {
        byte[] text = Arrays.copyOf(profileName.getBytes(StandardCharsets.UTF_16LE), 52);
        profile.put(0x20, Arrays.copyOfRange(text, 0, 18));
        profile.put(0x21, Arrays.copyOfRange(text, 18, 36));
        byte[] last = Arrays.copyOfRange(text, 36, 54);
        last[17] = (byte) (custom ? 1 : 0);
        profile.put(0x22, last);
    }

    /**
     * The lamp's constant level n (1-3) has no guaranteed autonomy (e.g. written by another phone).
     */
    public void clearConstantLevel(int n) {
        profile.put(0x25 + n, staticSlot(0, 0, 0, 0));
    }

    /**
     * With false, requests still arrive but no answer gets back to the phone.
     */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    public String getName() {
        return name;
    }

    public boolean isConnected() {
        return link != null;
    }

    public boolean isPaired() {
        return paired;
    }

    /**
     * Battery-service requests other than the battery info, its software info and the red mode:
     * the firmware update (bootloader) commands, which its bootloader answers.
     */
    protected byte[] answerBatteryService(byte[] request) {
        return bootloader.answer(request);
    }

    /**
     * The request's code (its first two bytes) followed by data.
     */
    protected static byte[] frame(byte[] request, byte[]... data) {
        ByteBuffer frame = ByteBuffer.allocate(64);
        frame.put(request, 0, Math.min(2, request.length));
        for (byte[] part : data) {
            frame.put(part);
        }
        return Arrays.copyOf(frame.array(), frame.position());
    }

    private void factorySettings() {
        name = factoryName;
        shadowOf(device).setName(name);
        setProfileName("Trekking", false);
        profile.put(0x23, dynamicSlot(4, 2, 85, 283, 0, 20, 1200));
        profile.put(0x24, dynamicSlot(4, 2, 141, 473, 0, 20, 720));
        profile.put(0x25, dynamicSlot(4, 2, 283, 946, 0, 20, 360));
        profile.put(0x26, staticSlot(33, 109, 1200, 4));
        profile.put(0x27, staticSlot(66, 219, 600, 4));
        profile.put(0x28, staticSlot(165, 549, 240, 4));
        mode = 0x02;
        redMode = 0;
    }

    private ByteOrder slotOrder() {
        return secondModel ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
    }

    private ByteOrder batteryOrder() {
        return secondModel ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
    }

    private byte[] staticSlot(int narrow, int wide, int autonomy, int behavior) {
        return ByteBuffer.allocate(18).order(slotOrder()).putShort((short) narrow).putShort((short) wide)
                .putShort((short) autonomy).put((byte) behavior).array();
    }

    private byte[] dynamicSlot(int behavior, int narrowStart, int narrowMax, int wideMax, int wideMaxWhenNarrowMax,
                               int readingThreshold, int autonomy) {
        return ByteBuffer.allocate(18).order(slotOrder()).put((byte) behavior).put((byte) narrowStart)
                .putShort((short) narrowMax).putShort((short) wideMax).putShort((short) wideMaxWhenNarrowMax)
                .put((byte) readingThreshold).put((byte) 0).putShort((short) autonomy).array();
    }

    private byte[] generalInfo() {
        return secondModel ? new byte[] {(byte) mode, (byte) redMode} : new byte[] {(byte) mode};
    }

    private byte[] softwareInfo() {
        return ByteBuffer.allocate(7).order(slotOrder()).putShort((short) fid).put((byte) bootloaderVersion)
                .put((byte) bootloaderRevision).put((byte) firmwareVersion).put((byte) firmwareRevision)
                .put((byte) batteryFirmwareVersion).array();
    }

    /**
     * The first model: charge cycles, remaining and full charge counters, ageing, charge state;
     * the second: remaining and full charge counters, charge cycles, charge state, ageing.
     */
    private byte[] batteryInfo() {
        ByteBuffer info = ByteBuffer.allocate(14).order(batteryOrder());
        return secondModel ? info.putInt(batteryLevel).putInt(100).putInt(12).put((byte) 0).put((byte) 100).array()
                : info.putInt(12).putInt(batteryLevel).putInt(100).put((byte) 100).put((byte) 0).array();
    }

    private byte[] batterySoftwareInfo() {
        return ByteBuffer.allocate(6).order(batteryOrder()).putShort((short) batteryFid)
                .put((byte) batteryBootloaderVersion).put((byte) batteryBootloaderRevision)
                .put((byte) batteryFirmwareVersion).put((byte) batteryFirmwareRevision).array();
    }

    /**
     * Serial number, product type, manufacturing date, calibrations.
     */
    private byte[] deviceInfo() {
        return ByteBuffer.allocate(17).putInt(fid * 1000 + 1).put((byte) 0x3B).put(new byte[] {18, 6, 1}).array();
    }

    /**
     * Flags, the light service's UUID, then manufacturer data (company id FFFF, kept for tests)
     * ending with 96 02 and the firmware id at bytes 27-30.
     */
    private byte[] advertRecord() {
        return ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[] {2, 0x01, 0x06, 17, 0x07})
                .putLong(LIGHT_SERVICE.getLeastSignificantBits()).putLong(LIGHT_SERVICE.getMostSignificantBits())
                .put(new byte[] {9, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0, (byte) 0x96, 0x02})
                .putShort((short) fid).array();
    }

    /**
     * A lamp advertises while it is in range, its radio is on and nothing is connected to it.
     */
    private void updateAdvert() {
        boolean advertising = inRange && radioOn && link == null;
        if (advertising && advert == null) {
            advert = PhoneBluetooth.advertise(device, advertRecord());
        } else if (!advertising && advert != null) {
            PhoneBluetooth.stopAdvertising(advert);
            advert = null;
        }
    }

    /**
     * Called inside connectGatt, on the app's thread: the lamp stands between the gatt and the
     * app's callback from now on.
     */
    private void onConnectGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        final Link newLink = new Link(gatt, shadow.getGattCallback());
        shadow.setGattCallback(newLink);
        main.post(() -> open(newLink));
    }

    /**
     * A lamp out of reach never answers the attempt.
     */
    private void open(Link newLink) {
        // The app gets no callback at all, where Android ends a direct (not autoConnect) attempt
        // with an error after a timeout.
        if (!inRange || !radioOn) {
            return;
        }
        link = newLink;
        newLink.addService(SECURITY_SERVICE, SECURITY_WRITE, SECURITY_NOTIFY);
        newLink.addService(LIGHT_SERVICE, LIGHT_WRITE, LIGHT_NOTIFY);
        newLink.addService(BATTERY_SERVICE, BATTERY_WRITE, BATTERY_NOTIFY);
        updateAdvert();
        shadowOf(newLink.gatt).notifyConnection(device.getAddress());
    }

    private void closeLink(Link closing, int status) {
        if (link != closing) {
            return;
        }
        link = null;
        liveMode = false;
        radioOn = radioOn && mode != 0;
        updateAdvert();
        main.post(() -> closing.app.onConnectionStateChange(closing.gatt, status, BluetoothProfile.STATE_DISCONNECTED));
    }

    private void notifyApp(Link to, UUID service, byte[] value) {
        main.post(() -> {
            BluetoothGattCharacteristic characteristic = to.notifyCharacteristics.get(service);
            if (link == to && to.notifying.contains(characteristic)) {
                characteristic.setValue(value);
                to.app.onCharacteristicChanged(to.gatt, characteristic, value);
            }
        });
    }

    /**
     * A write of at most 20 bytes; only an emergency message is longer and comes in parts (its
     * second byte counts its 2-bit Morse units, four to a byte).
     */
    private void received(Link from, UUID service, byte[] part) {
        byte[] request = Arrays.copyOf(from.pending, from.pending.length + part.length);
        System.arraycopy(part, 0, request, from.pending.length, part.length);
        if (request[0] == 0x75 && request.length > 1 && request.length < 2 + ((request[1] & 0xFF) + 3) / 4) {
            from.pending = request;
            return;
        }
        from.pending = new byte[0];
        requests.add(request);
        if (!answering) {
            return;
        }
        byte[] reply = answer(service, request);
        if (reply != null) {
            notifyApp(from, service, reply);
        }
        if (!radioOn) {
            main.post(() -> closeLink(from, PEER_ENDED_LINK));
        }
    }

    private byte[] answer(UUID service, byte[] request) {
        if (SECURITY_SERVICE.equals(service)) {
            // The connection parameters need no answer.
            if (!Arrays.equals(request, KEY)) {
                return null;
            }
            return new byte[] {paired ? KEY_ACCEPTED : KEY_NEEDS_PAIRING};
        }
        int code = request[0] & 0xFF;
        int sub = request.length > 1 ? request[1] & 0xFF : -1;
        byte[] payload = Arrays.copyOfRange(request, Math.min(2, request.length), request.length);
        if (BATTERY_SERVICE.equals(service)) {
            if (code == 0x20 && sub == 0x03) {
                return frame(request, batteryInfo());
            } else if (code == 0x20 && sub == 0x08) {
                return frame(request, batterySoftwareInfo());
            } else if (code == 0x74 && sub == 0x03) {
                // Current level, then the red mode: 00 off, 01 continuous, 03 strobe.
                redMode = payload[1];
                return frame(request);
            }
            return answerBatteryService(request);
        }
        switch (code) {
            case 0x73:
                return frame(request, read(sub));
            case 0x74:
                if (sub == 0x00) {
                    int end = 0;
                    while (end < payload.length && payload[end] != 0) {
                        end++;
                    }
                    name = new String(payload, 0, end, StandardCharsets.UTF_8);
                    shadowOf(device).setName(name);
                } else if (sub >= 0x20 && sub <= 0x28) {
                    profile.put(sub, payload);
                }
                break;
            case 0x71:
                liveMode = sub == 0x01;
                break;
            case 0x75:
                emergencyMessage = Arrays.copyOfRange(request, 1, request.length);
                break;
            case 0x76:
                emergencyMessage = null;
                break;
            case 0x63:
                radioOn = false;
                break;
            case 0x61:
                if (sub == 0x55) {
                    factorySettings();
                    paired = false;
                }
                break;
            default:
                // 65 01 (apply) and anything else: acknowledged.
        }
        return frame(request);
    }

    private byte[] read(int key) {
        switch (key) {
            case 0x00:
                return name.getBytes(StandardCharsets.UTF_8);
            case 0x03:
                return generalInfo();
            case 0x08:
                return softwareInfo();
            case 0x10:
                return deviceInfo();
            default:
                return profile.containsKey(key) ? profile.get(key) : new byte[0];
        }
    }

    /**
     * One connection: it stands in the gatt shadow as the callback, sees what the app does and
     * passes the stack's callbacks on to the app's callback through the main looper.
     */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final Map<UUID, BluetoothGattCharacteristic> notifyCharacteristics = new HashMap<>();
        final List<BluetoothGattCharacteristic> notifying = new ArrayList<>();
        byte[] pending = new byte[0];

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        void addService(UUID uuid, UUID write, UUID notify) {
            BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(write,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
            BluetoothGattCharacteristic notifier = new BluetoothGattCharacteristic(notify,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            notifier.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notifier);
            notifyCharacteristics.put(uuid, notifier);
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(notifier);
        }

        /**
         * The app's disconnect() (the shadow calls back at once) ends the link.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                main.post(() -> closeLink(this, status));
            } else {
                main.post(() -> app.onConnectionStateChange(g, status, newState));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            final boolean enable = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            main.post(() -> {
                if (link == this) {
                    notifying.remove(descriptor.getCharacteristic());
                    if (enable) {
                        notifying.add(descriptor.getCharacteristic());
                    }
                    app.onDescriptorWrite(g, descriptor, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            final byte[] value = characteristic.getValue().clone();
            main.post(() -> {
                if (link == this) {
                    app.onCharacteristicWrite(g, characteristic, status);
                    received(this, characteristic.getService().getUuid(), value);
                }
            });
        }
    }
}
