/*
 * Sends one RS-232 payload through a USB serial adapter, taking the command from this.command,
 * which must be set before processRs232Command runs. The command string splits on '|' into a
 * prefix, a comma-separated connection string (device name, baud, data bits, parity, stop bits,
 * flow control, optional hex flag) and the payload. Without device permission, it registers
 * permissionReceiver for the grant broadcast, asks UsbManager and returns; a later call with
 * secondRequest true treats a still-missing permission as failure. Otherwise the port is opened,
 * configured and written to, and it is closed in the finally block.
 */
package app.command;

import androidx.core.util.Pools;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;


import app.stat.LogWriter;

import com.google.common.base.Strings;
import com.google.common.io.BaseEncoding;

import holder.TypedHolder;

import java.nio.ByteBuffer;
import java.util.HashMap;

import serial.SerialPort;
import serial.SerialReader;

import android.hardware.usb.UsbRequest;

import uk.org.galrivio.command.Command;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.ErrorReporter2;

public final class Rs232Command extends RunnableCommand
{
   /**
    * Must be set by the caller first; it supplies commandString and the optional validationString.
    */
   public Command command;
   public final Pools.SimplePool pool = new Pools.SimplePool(5);
   /**
    * Built around this instance; it is registered only when device permission has to be requested.
    */
   public final UsbPermissionReceiver permissionReceiver = new UsbPermissionReceiver(this);

   public Rs232Command() {
      super(0);
   }

   /**
    * Returns true when the payload was written, and also when permission had to be requested.
    * Returns false for every error, which is logged rather than thrown.
    */
   public final boolean processRs232Command(boolean secondRequest) {
      SerialPort port = null;

      try {
         String[] parts = this.command.commandString.split("\\|");
         if (parts.length < 3) {
            throw new Exception("Malformed RS232 command, expected 3 fields, got " + parts.length);
         }

         UsbManager usbManager = (UsbManager)((Context)this.context).getSystemService("usb");
         // getDeviceList is keyed by device name, so settings[0] must be that exact name.
         HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
         if (deviceList.isEmpty()) {
            throw new Exception("No devices connected");
         }

         String[] settings = parts[1].split(",");
         // Example of seven settings with a hex payload:
         // "/dev/bus/usb/001/002,9600,8,none,one,none,1".
         if (settings.length < 6) {
            throw new Exception("Malformed RS232 connection string, expected 6+ fields, got " + settings.length);
         }

         UsbDevice device = deviceList.get(settings[0]);
         if (device == null) {
            throw new Exception("Device " + settings[0] + " not found");
         }

         // A null connection is taken as missing permission.
         UsbDeviceConnection connection = usbManager.openDevice(device);
         if (connection == null) {
            if (secondRequest) {
               throw new Exception("Still no permission on second request to run command");
            }

            // The PendingIntent and the filter registered next use the same action, so
            // permissionReceiver gets the platform's answer to requestPermission.
            PendingIntent permissionIntent = PendingIntent.getBroadcast((Context)this.context, 0, new Intent("uk.org.galrivio.alarms.GRANTED_USB_PERMISSION"), 0);
            IntentFilter filter = new IntentFilter("uk.org.galrivio.alarms.GRANTED_USB_PERMISSION");
            ((Context)this.context).registerReceiver(this.permissionReceiver, filter);
            usbManager.requestPermission(device, permissionIntent);
            ErrorReporter2.report(new LogWriter(((Context)this.context).getApplicationContext(), 2, "RunnableCommand - processRs232Command", "Requesting permission to use requested USB device"), true);
            // Returns without writing; port is still null, so the finally block has nothing to
            // close.
            return true;
         }

         port = SerialPort.create(device, connection);
         if (port == null) {
            throw new Exception("No driver for given device, even generic CDC driver could not be loaded");
         }

         if (!port.open()) {
            throw new Exception("Serial port could not be opened, I/O or CDC driver error");
         }

         // Non-numeric baud or data bits throw NumberFormatException, which the outer catch turns
         // into false.
         port.setBaudRate(Integer.parseInt(settings[1]));
         port.setDataBits(Integer.parseInt(settings[2]));

         String parity = settings[3];
         // A numeric parity is passed straight through. Otherwise names map ignoring case to none
         // 0, even 2, mark 3 and space 4, and an unrecognised name fails the command.
         try {
            port.setParity(Integer.parseInt(parity));
         } catch (NumberFormatException notNumeric) {
            if (parity.equalsIgnoreCase("none")) {
               port.setParity(0);
            } else if (parity.equalsIgnoreCase("")) {
               port.setParity(1);
            } else if (parity.equalsIgnoreCase("even")) {
               port.setParity(2);
            } else if (parity.equalsIgnoreCase("mark")) {
               port.setParity(3);
            } else {
               if (!parity.equalsIgnoreCase("space")) {
                  throw new Exception("Invalid Parity: " + parity);
               }

               port.setParity(4);
            }
         }

         String stopBits = settings[4];
         try {
            // Same scheme for stop bits: a number passes through, and names map to none 0, one 1,
            // two 2 and onepointfive 3.
            port.setStopBits(Integer.parseInt(stopBits));
         } catch (NumberFormatException notNumeric) {
            if (stopBits.equalsIgnoreCase("none")) {
               port.setStopBits(0);
            } else if (stopBits.equalsIgnoreCase("one")) {
               port.setStopBits(1);
            } else if (stopBits.equalsIgnoreCase("two")) {
               port.setStopBits(2);
            } else {
               if (!stopBits.equalsIgnoreCase("onepointfive")) {
                  throw new Exception("Invalid Stop Bits: " + stopBits);
               }

               port.setStopBits(3);
            }
         }

         String flowControl = settings[5];
         try {
            // Same scheme for flow control: a number passes through, and names map to none 0,
            // requesttosend 1 and requesttosendxonxoff 2.
            port.setFlowControl(Integer.parseInt(flowControl));
         } catch (NumberFormatException notNumeric) {
            if (flowControl.equalsIgnoreCase("none")) {
               port.setFlowControl(0);
            } else if (flowControl.equalsIgnoreCase("")) {
               port.setFlowControl(3);
            } else if (flowControl.equalsIgnoreCase("requesttosend")) {
               port.setFlowControl(1);
            } else {
               if (!flowControl.equalsIgnoreCase("requesttosendxonxoff")) {
                  throw new Exception("Invalid Flow Control: " + flowControl);
               }

               port.setFlowControl(2);
            }
         }

         // A seventh setting of "1" means the payload is hex encoded
         if (settings.length >= 7 && settings[6].equals("1")) {
            // Spaces are stripped first, so "0A 1B" sends bytes 0x0A and 0x1B. Guava's base16
            // accepts only upper-case digits in an even count; anything else throws and the
            // command returns false.
            port.write(BaseEncoding.base16().decode(parts[2].replace(" ", "")));
         } else {
            // Without the flag, the text is sent as bytes in the platform default charset.
            port.write(parts[2].getBytes());
         }

         // With a validation string set, a read of up to 16384 bytes is queued on the reader's
         // UsbRequest into the port's primary buffer. That buffer reference is fetched while
         // holding the buffer's lock.
         if (!Strings.isNullOrEmpty(this.command.validationString)) {
            SerialReader reader = port.reader;
            if (reader != null) {
               UsbRequest request = reader.request;
               TypedHolder buffer = port.buffer;
               ByteBuffer data;
               synchronized(buffer) {
                  data = (ByteBuffer)buffer.primary;
               }
               request.queue(data, 16384);
            }
         }

         return true;
      } catch (Exception error) {
         Log2.tag("Rs232Command").error("", error.getMessage());
         return false;
      } finally {
         // Runs on every path once a port exists. Close errors are ignored so they cannot change
         // the returned value.
         if (port != null) {
            try {
               port.close();
            } catch (Exception ignored) {
               ;
            }
         }

      }
   }
}
