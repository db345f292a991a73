/*
 * Stand-in for the vendor's device-management service that AmazonDeviceController binds
 * (component com.amazon.ads.ema.sys/com.amazon.ads.ema.service.DeviceManagementService, interface
 * com.amazon.ads.ema.api.IDeviceManagement; HOSTS.md §11). It answers the transaction codes that
 * ema.ipc.DeviceManagementProxy sends, from a device state that its calls change. Tests register
 * it with Robolectric as the binder of that component.
 */
package devicestub;

import android.os.Binder;
import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.ads.ema.api.model.ApiResponse;
import com.amazon.ads.ema.api.model.DeviceInfo;
import com.amazon.ads.ema.api.model.HdmiData;
import com.amazon.ads.ema.api.model.HdmiStatus;
import com.amazon.ads.ema.api.model.NetworkStatus;
import com.amazon.ads.ema.api.model.ScreenshotResult;

import java.util.ArrayList;
import java.util.List;

public class ManagementService extends Binder {
	public static final String DESCRIPTOR = "com.amazon.ads.ema.api.IDeviceManagement";

	public String dsn = "DSN-0001";
	public String ipAddress = "127.0.0.1";
	public String macAddress = "02:00:00:00:00:01";
	public boolean hdmiConnected = true;
	public boolean muted;
	public boolean displayOn = true;
	public boolean enabled = true;
	public int reboots;
	public byte[] screen = new byte[0];
	public final List<Integer> calls = new ArrayList<>();

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
		data.enforceInterface(DESCRIPTOR);
		this.calls.add(code);
		Parcelable answer;
		switch (code) {
			case 1:
				DeviceInfo info = ok(new DeviceInfo());
				info.data = new DeviceInfo.Data();
				info.data.dsn = this.dsn;
				answer = info;
				break;
			case 3:
				NetworkStatus network = ok(new NetworkStatus());
				network.data = new NetworkStatus.Data();
				network.data.wifi = new NetworkStatus.Wifi();
				network.data.wifi.ipAddress = this.ipAddress;
				network.data.wifi.macAddress = this.macAddress;
				answer = network;
				break;
			case 4:
				HdmiStatus hdmi = ok(new HdmiStatus());
				hdmi.data = new HdmiData();
				hdmi.data.connected = this.hdmiConnected;
				hdmi.data.audio.muted = this.muted;
				hdmi.data.power.displayOn = this.displayOn;
				answer = hdmi;
				break;
			case 5:
			case 12:
				answer = ok(new ApiResponse());
				break;
			case 6:
				if (data.readInt() == 2) {
					this.reboots++;
				}
				answer = ok(new ApiResponse());
				break;
			case 7:
				this.displayOn = data.readInt() != 0;
				answer = ok(new ApiResponse());
				break;
			case 8:
				this.muted = !this.muted;
				answer = ok(new ApiResponse());
				break;
			case 10:
				this.enabled = data.readInt() != 0;
				answer = ok(new ApiResponse());
				break;
			case 14:
				ScreenshotResult shot = new ScreenshotResult();
				shot.code = "JPEG".equals(data.readString()) && data.readInt() > 0 ? 200 : 400;
				shot.data = new ScreenshotResult.Data();
				shot.data.imageData = this.screen;
				answer = shot;
				break;
			default:
				return false;
		}
		reply.writeNoException();
		reply.writeInt(1);
		answer.writeToParcel(reply, 0);
		return true;
	}

	private static <T extends ApiResponse> T ok(T response) {
		response.code = 200;
		return response;
	}
}
