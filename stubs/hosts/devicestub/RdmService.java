/*
 * Stand-in for the vendor's remote device-management service that QuavalorManager binds
 * (Intent com.quavalor.shadow.ACTION_QUAVALOR_SERVICE in package com.quavalor.shadow, interface
 * com.quavalor.shadow.IQuavalorService; HOSTS.md §11). It answers the transaction codes that
 * app.rdmservice.RdmServiceProxy sends, in the interface's method order, from a device state that
 * its calls change.
 */
package devicestub;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class RdmService extends Binder {
	public static final String DESCRIPTOR = "com.quavalor.shadow.IQuavalorService";

	public String serial = "RDM-0001";
	public int reboots;
	public int lastCommand = -1;
	public String installed;
	public String timeZone;
	public long dateTime;
	public int rotation;
	public String autoStart;

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
		data.enforceInterface(DESCRIPTOR);
		switch (code - IBinder.FIRST_CALL_TRANSACTION) {
			case 0:
				reply.writeNoException();
				reply.writeString(this.serial);
				return true;
			case 1:
				this.reboots++;
				reply.writeNoException();
				return true;
			case 2:
				data.createByteArray();
				this.lastCommand = data.readInt();
				reply.writeNoException();
				return true;
			case 3:
				String apk = data.readString();
				boolean present = new File(apk).isFile();
				this.installed = present ? apk : null;
				reply.writeNoException();
				reply.writeInt(present ? 0 : -1);
				return true;
			case 4:
				this.timeZone = data.readString();
				reply.writeNoException();
				reply.writeInt(java.util.TimeZone.getTimeZone(this.timeZone).getID().equals(this.timeZone) ? 0 : -1);
				return true;
			case 5:
				int written = -1;
				try (FileOutputStream out = new FileOutputStream(data.readString())) {
					out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
					written = 0;
				} catch (IOException e) {
				}
				reply.writeNoException();
				reply.writeInt(written);
				return true;
			case 6:
				this.dateTime = data.readLong();
				reply.writeNoException();
				reply.writeInt(0);
				return true;
			case 7:
				this.rotation = data.readInt();
				reply.writeNoException();
				return true;
			case 8:
				this.autoStart = data.readString();
				reply.writeNoException();
				reply.writeInt(0);
				return true;
			default:
				return false;
		}
	}
}
