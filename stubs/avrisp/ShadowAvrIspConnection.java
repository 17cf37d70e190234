/*
 * Stand-in for the USB link to the AVRISP mkII: a shadow of UsbDeviceConnection, registered in
 * robolectric.properties, whose bulk transfers reach the plugged-in AvrIspMkII stand-in. Test class
 * path only.
 */
package avrisp;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowAvrIspConnection extends ShadowUsbDeviceConnection {

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        AvrIspMkII programmer = AvrIspMkII.pluggedIn;
        if (programmer == null) return -1;
        return endpoint.getDirection() == UsbConstants.USB_DIR_IN
                ? programmer.send(buffer, length) : programmer.receive(buffer, length);
    }
}
