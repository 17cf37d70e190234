/*
 * Stand-in for the AVRISP mkII USB programmer and the AVR target chip on its cable; it is not a
 * copy of the programmer's firmware. It answers the raw STK500v2 command bodies that the app sends
 * to bulk endpoint OUT 0x02 by queueing a reply for bulk endpoint IN 0x82. Every reply is computed
 * from the command and the target's state: its signature, FLASH and EEPROM are real memory, its
 * supply voltage and connection status can be set. Test class path only.
 */
package avrisp;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class AvrIspMkII {
    static final int VID = 0x03EB, PID = 0x2104;
    static final byte STATUS_CMD_OK = 0x00, STATUS_CMD_FAILED = (byte) 0xC0, STATUS_CMD_UNKNOWN = (byte) 0xC9;

    /** The programmer that is plugged in now; the connection shadow hands transfers to it. */
    static AvrIspMkII pluggedIn;

    public final byte[] signature;
    public final byte[] flash;
    public final byte[] eeprom;
    /** Target supply in tenths of a volt, as PARAM_VTARGET reports it. */
    public int vTarget = 50;
    /** PARAM_STATUS_TGT_CONN bits: 0 is a target that answers. */
    public int targetStatus = 0;

    private final Map<Integer, Byte> parameters = new HashMap<>();
    private final Map<Integer, Byte> pageBuffer = new HashMap<>();
    private final ByteArrayOutputStream command = new ByteArrayOutputStream();
    private final ArrayDeque<Byte> replies = new ArrayDeque<>();
    private long address;
    private boolean progMode;

    /** A target with this signature and memory sizes, both memories erased. */
    public AvrIspMkII(byte[] signature, int flashBytes, int eepromBytes) {
        this.signature = signature.clone();
        flash = new byte[flashBytes];
        eeprom = new byte[eepromBytes];
        Arrays.fill(flash, (byte) 0xFF);
        Arrays.fill(eeprom, (byte) 0xFF);
        parameters.put(0x90, (byte) 1);  // PARAM_HW_VER
        parameters.put(0x91, (byte) 1);  // PARAM_SW_MAJOR
        parameters.put(0x92, (byte) 13); // PARAM_SW_MINOR
    }

    /** An ATmega8-like target: signature 1E 93 07, 8 kB FLASH, 512 bytes EEPROM. */
    public static AvrIspMkII atmega8() {
        return new AvrIspMkII(new byte[] {0x1E, (byte) 0x93, 0x07}, 8192, 512);
    }

    /** Plugs the programmer into the phone: UsbManager lists it, with permission granted. */
    public AvrIspMkII plugIn(Context context) {
        UsbEndpoint in = new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "AVRISP mkII", 0xFF, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "AVRISP mkII", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        Object serialReader = Proxy.newProxyInstance(IUsbSerialReader.class.getClassLoader(),
                new Class<?>[] {IUsbSerialReader.class}, (proxy, method, args) -> null);
        UsbDevice device = ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, "/dev/bus/usb/001/002"),
                ClassParameter.from(int.class, VID), ClassParameter.from(int.class, PID),
                ClassParameter.from(int.class, 0xFF), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "ATMEL"), ClassParameter.from(String.class, "AVRISP mkII"),
                ClassParameter.from(String.class, "2.00"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[] {configuration}),
                ClassParameter.from(IUsbSerialReader.class, serialReader),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false));
        Shadows.shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        pluggedIn = this;
        return this;
    }

    /** Bulk OUT: a transfer shorter than the 64-byte packet ends a command. */
    synchronized int receive(byte[] data, int length) {
        command.write(data, 0, length);
        if (length < 64) {
            for (byte b : execute(command.toByteArray())) replies.add(b);
            command.reset();
        }
        return length;
    }

    /** Bulk IN: at most the requested length of what is queued; nothing queued gives no bytes. */
    synchronized int send(byte[] data, int length) {
        int n = 0;
        while (n < length && !replies.isEmpty()) data[n++] = replies.poll();
        return n;
    }

    private byte[] execute(byte[] cmd) {
        byte id = cmd[0];
        switch (id) {
            case 0x01: { // CMD_SIGN_ON
                byte[] name = "AVRISP_MK2".getBytes();
                byte[] reply = new byte[3 + name.length];
                reply[0] = id;
                reply[2] = (byte) name.length;
                System.arraycopy(name, 0, reply, 3, name.length);
                return reply;
            }
            case 0x02: // CMD_SET_PARAMETER
                parameters.put(cmd[1] & 0xFF, cmd[2]);
                return new byte[] {id, STATUS_CMD_OK};
            case 0x03: { // CMD_GET_PARAMETER
                int param = cmd[1] & 0xFF;
                Byte value = param == 0x94 ? Byte.valueOf((byte) vTarget)
                        : param == 0xA1 ? Byte.valueOf((byte) targetStatus) : parameters.get(param);
                return value == null ? new byte[] {id, STATUS_CMD_FAILED} : new byte[] {id, STATUS_CMD_OK, value};
            }
            case 0x06: // CMD_LOAD_ADDRESS
                address = ((cmd[1] & 0x7FL) << 24) | ((cmd[2] & 0xFFL) << 16) | ((cmd[3] & 0xFFL) << 8) | (cmd[4] & 0xFFL);
                return new byte[] {id, STATUS_CMD_OK};
            case 0x0A: // CMD_RESET_PROTECTION
                return new byte[] {id, STATUS_CMD_OK};
            case 0x10: { // CMD_ENTER_PROGMODE_ISP: the target echoes each instruction byte one byte later
                byte[] spi = {0, cmd[8], cmd[9], cmd[10]};
                int pollIndex = cmd[7];
                progMode = vTarget >= 18 && targetStatus == 0 && pollIndex >= 1 && pollIndex <= 4
                        && spi[pollIndex - 1] == cmd[6];
                return new byte[] {id, progMode ? STATUS_CMD_OK : STATUS_CMD_FAILED};
            }
            case 0x11: // CMD_LEAVE_PROGMODE_ISP
                progMode = false;
                return new byte[] {id, STATUS_CMD_OK};
            case 0x12: // CMD_CHIP_ERASE_ISP
                if (!progMode) return new byte[] {id, STATUS_CMD_FAILED};
                Arrays.fill(flash, (byte) 0xFF);
                Arrays.fill(eeprom, (byte) 0xFF);
                return new byte[] {id, STATUS_CMD_OK};
            case 0x13: // CMD_PROGRAM_FLASH_ISP
            case 0x15: // CMD_PROGRAM_EEPROM_ISP
                return new byte[] {id, program(cmd, id == 0x13 ? flash : eeprom) ? STATUS_CMD_OK : STATUS_CMD_FAILED};
            case 0x14: // CMD_READ_FLASH_ISP
            case 0x16: { // CMD_READ_EEPROM_ISP
                if (!progMode) return new byte[] {id, STATUS_CMD_FAILED};
                boolean isFlash = id == 0x14;
                byte[] memory = isFlash ? flash : eeprom;
                int count = ((cmd[1] & 0xFF) << 8) | (cmd[2] & 0xFF);
                byte[] reply = new byte[count + 3];
                reply[0] = id;
                long start = isFlash ? address * 2 : address;
                for (int i = 0; i < count; i++) reply[2 + i] = memory[(int) ((start + i) % memory.length)];
                address += isFlash ? count / 2 : count;
                return reply;
            }
            case 0x1B: // CMD_READ_SIGNATURE_ISP: the fifth command byte picks the signature byte
                if (!progMode) return new byte[] {id, STATUS_CMD_FAILED};
                return new byte[] {id, STATUS_CMD_OK, signature[(cmd[4] & 0xFF) % 3], STATUS_CMD_OK};
            default:
                return new byte[] {id, STATUS_CMD_UNKNOWN};
        }
    }

    /**
     * Mode bit 0 set: page mode, the bytes go to the page buffer, which is written when mode bit 7
     * comes. Otherwise each byte goes straight to memory. FLASH is addressed in words and its bits
     * only go from 1 to 0; an EEPROM write replaces the byte.
     */
    private boolean program(byte[] cmd, byte[] memory) {
        if (!progMode) return false;
        boolean isFlash = memory == flash;
        int count = ((cmd[1] & 0xFF) << 8) | (cmd[2] & 0xFF);
        int mode = cmd[3] & 0xFF;
        long start = isFlash ? address * 2 : address;
        for (int i = 0; i < count; i++) {
            int at = (int) ((start + i) % memory.length);
            if ((mode & 1) != 0) pageBuffer.put(at, cmd[10 + i]);
            else memory[at] = isFlash ? (byte) (memory[at] & cmd[10 + i]) : cmd[10 + i];
        }
        address += isFlash ? count / 2 : count;
        if ((mode & 1) != 0 && (mode & 0x80) != 0) {
            for (Map.Entry<Integer, Byte> e : pageBuffer.entrySet()) {
                int at = e.getKey();
                memory[at] = isFlash ? (byte) (memory[at] & e.getValue()) : e.getValue();
            }
            pageBuffer.clear();
        }
        return true;
    }
}
