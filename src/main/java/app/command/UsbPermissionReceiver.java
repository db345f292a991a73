package app.command;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

// Runs the RS-232 command again once the user has granted the USB permission it asked for
public final class UsbPermissionReceiver extends BroadcastReceiver {
   public final Rs232Command owner;

   public UsbPermissionReceiver(Rs232Command owner) {
      this.owner = owner;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      // Unregistered first, so one permission request is handled once.
      context.unregisterReceiver(this);
      if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
         // Run on a new thread because onReceive runs on the main thread. If permission is denied,
         // nothing is retried.
         new Thread(() -> this.owner.processRs232Command(true)).start();
      }
   }
}
