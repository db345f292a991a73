/*
 * Stand-in for the vendor's system service that HisenseDevice binds (component
 * com.xbh.sdk.demo/com.android.server.hisense.HisenseService, interface
 * com.android.server.hisense.IHisenseAidlInterface; HOSTS.md §11). It answers the transaction codes
 * that HisenseDevice and hisenseaidl.HisenseAidlProxy send, from a panel state that its calls change.
 */
package devicestub;

import android.os.Binder;
import android.os.Parcel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PanelService extends Binder {
	public static final String DESCRIPTOR = "com.android.server.hisense.IHisenseAidlInterface";

	public String ipAddress = "127.0.0.1";
	public String macAddress = "02:00:00:00:00:02";
	public String serial = "PANEL-0001";
	public int input = 2562;
	public int backlight = 80;
	public boolean screenOff;
	public boolean muted;
	public int[] date = new int[3];
	public int[] time = new int[3];
	public int reboots;
	public String installed;

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
		data.enforceInterface(DESCRIPTOR);
		switch (code) {
			case 133:
				reply.writeNoException();
				reply.writeString(this.ipAddress);
				return true;
			case 134:
				reply.writeNoException();
				reply.writeString(this.macAddress);
				return true;
			case 143:
				reply.writeNoException();
				reply.writeString(this.serial);
				return true;
			case 144:
				try (FileOutputStream out = new FileOutputStream(data.readString())) {
					android.graphics.Bitmap.createBitmap(64, 32, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, out);
					reply.writeNoException();
				} catch (IOException e) {
					reply.writeException(new IllegalStateException(e.getMessage()));
				}
				return true;
			case 150:
				String packageName = data.readString();
				boolean present = new File(data.readString()).isFile();
				if (present) {
					this.installed = packageName;
				}
				reply.writeNoException();
				reply.writeInt(present ? 1 : 0);
				return true;
			case 160:
				this.reboots++;
				reply.writeNoException();
				return true;
			case 161:
				this.screenOff = data.readInt() != 0;
				reply.writeNoException();
				return true;
			case 171:
				reply.writeNoException();
				reply.writeInt(this.input);
				return true;
			case 172:
				this.muted = data.readInt() != 0;
				reply.writeNoException();
				return true;
			case 179:
				reply.writeNoException();
				reply.writeInt(this.backlight);
				return true;
			case 186:
			case 187:
				int[] into = code == 186 ? this.date : this.time;
				for (int i = 0; i < 3; i++) {
					into[i] = data.readInt();
				}
				reply.writeNoException();
				return true;
			default:
				return false;
		}
	}
}
