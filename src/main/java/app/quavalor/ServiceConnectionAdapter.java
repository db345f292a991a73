/*
 * Turns the IBinder delivered by a service binding into the interface object its host stores, for
 * four hosts chosen by kind. Each branch asks the binder for a same-process implementation through
 * queryLocalInterface, and otherwise wraps the binder in a proxy that keeps it as remote. The
 * Amazon and Hisense branches also register the host's death recipient on the remote binder, and
 * the XMR branch registers the display manager's listener as a callback. onServiceDisconnected
 * undoes each host's state, and for XMR it also unbinds.
 */
package app.quavalor;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

import xmr.XmrSubscriberProxy;
import xmr.XmrSubscriberService;
import xmr.XmrSubscriberStub;

import app.stat.LogWriter;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.ErrorReporter2;

import app.scheduling.DisplayManager;

import hisense.HisenseDevice;

import app.amazon.AmazonDeviceController;

import ema.ipc.IDeviceManagement;
import ema.ipc.DeviceManagementProxy;
import ema.ipc.DeviceManagementStub;

import giadaaidl.QuavalorService;
import app.rdmservice.RdmServiceProxy;
import giadaaidl.QuavalorServiceStub;

import hisenseaidl.HisenseAidlProxy;
import hisenseaidl.HisenseAidlStub;
import hisenseaidl.HisenseInterface;

/**
 * ServiceConnection shared by several hosts, selected by {@code kind}:
 * 0 = QuavalorManager, 1 = Amazon2, 2 = HisenseDevice, anything else = DisplayManager's XMR connection.
 */
public final class ServiceConnectionAdapter implements ServiceConnection {

    /**
     * Chooses which branch of both callbacks runs, and so how target is cast; a kind that does not
     * match target's class throws ClassCastException.
     */
    public final int kind;

    /**
     * The host whose fields the callbacks write; each branch casts it to its own type.
     */
    public final Object target;

    public ServiceConnectionAdapter(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        Object host;
        switch (kind) {
            case 1:
                host = target;
                Log2.tag("Amazon").verbose("onServiceConnected");
                int amazonStubCode = DeviceManagementStub.baseCode;
                Object localOrProxy = null;

                // A null binder leaves localOrProxy null, so the controller's rdmService is
                // cleared and no death link is made.
                if (binder != null) {
                    // The descriptor must match the one the service's stub registered; otherwise
                    // queryLocalInterface returns null and even a same-process service gets
                    // wrapped in a proxy.
                    IInterface iface = binder.queryLocalInterface("com.amazon.ads.ema.api.IDeviceManagement");
                    if (iface != null && iface instanceof IDeviceManagement) {
                        localOrProxy = (IDeviceManagement) iface;
                    } else {
                        DeviceManagementProxy proxy = new DeviceManagementProxy();
                        localOrProxy = proxy;
                        proxy.remote = binder;
                    }
                }

                AmazonDeviceController amazon2 = (AmazonDeviceController) host;
                amazon2.rdmService = (IDeviceManagement) localOrProxy;

                // Link to death
                Object stub = localOrProxy;
                if (stub != null) {
                    try {
                        DeviceManagementProxy proxy = (DeviceManagementProxy) stub;
                        // Links the controller's deathRecipient so it learns when the remote
                        // process dies. linkToDeath throws RemoteException if the binder is
                        // already dead, and that is only logged.
                        proxy.remote.linkToDeath(amazon2.deathRecipient, 0);
                    } catch (RemoteException e) {
                        Object[] args = new Object[]{e.getMessage()};
                        Log2.tag("Amazon").error("onServiceConnected: %s", args);
                    }
                }
                break;
            case 0:
                host = target;
                Log.d("QuavalorManager", "onServiceConnected: AIDL 服务绑定成功");

            // ---------- 0) 将 IBinder 转为 AIDL 接口对象（IXXX.Stub→Proxy） ----------
                int quavalorStubCode = QuavalorServiceStub.transactionCode;
                Object attachList = null;

                if (binder != null) {
                    // A same-process service is used directly; any other binder is wrapped in an
                    // RdmServiceProxy.
                    IInterface iface = binder.queryLocalInterface("com.quavalor.shadow.IQuavalorService");
                    if (iface != null && iface instanceof QuavalorService) {
                        attachList = (QuavalorService) iface;
                    } else {
                        attachList = new RdmServiceProxy(binder);
                    }
                }

                // The proxy is stored in owner, and bound is set only after it.
                // isQuavalorServiceAvailable needs both.
                QuavalorManager mgr = (QuavalorManager) host;
                mgr.owner = attachList;
                mgr.bound = true;
                break;
            case 2:
                host = target;
                Log2.tag("Hisense").verbose("onServiceConnected");

                int hisenseStubCode = HisenseAidlStub.transactionCode;
                Object linkTarget = null;
                Object service = null;
                if (binder != null) {
                    IInterface iface = binder.queryLocalInterface("com.android.server.hisense.IHisenseAidlInterface");
                    if (iface != null && iface instanceof HisenseInterface) {
                        service = (HisenseInterface) iface;
                    } else {
                        service = new HisenseAidlProxy();
                        ((HisenseAidlProxy) service).remote = binder;
                    }
                    linkTarget = service;
                }
                ((HisenseDevice) host).service = (HisenseInterface) service;

                Object service2 = linkTarget;
                if (service2 != null) {
                    // Links the device's deviceListener as death recipient. linkTarget is non-null
                    // only when a binder arrived, and a RemoteException is logged while the stored
                    // service is kept.
                    try {
                        ((HisenseAidlProxy) service2).remote.linkToDeath(((HisenseDevice) host).deviceListener, 0);
                    } catch (RemoteException e) {
                        Object[] args = new Object[]{e.getMessage()};
                        Log2.tag("Hisense").error("onServiceConnected: %s", args);
                    }
                }
                break;
            default:
                DisplayManager dm = (DisplayManager) this.target;
                // Marked bound before registration; either failure below sets it back to false.
                dm.xmrBound = true;
                int xmrStubCode = XmrSubscriberStub.transactionCode;
                Object subscriberRef = null;
                Object xmrSubscriber;
                if (binder != null) {
                    IInterface iface = binder.queryLocalInterface("uk.org.galrivio.xmr.IXmrSubscriberService");
                    if (iface != null && iface instanceof XmrSubscriberService) {
                        xmrSubscriber = (XmrSubscriberService) iface;
                        subscriberRef = xmrSubscriber;
                    } else {
                        xmrSubscriber = new XmrSubscriberProxy();
                        subscriberRef = xmrSubscriber;
                        ((XmrSubscriberProxy) xmrSubscriber).remote = binder;
                    }
                }
                xmrSubscriber = subscriberRef;

                // With a null binder, xmrSubscriber is null and this call throws
                // NullPointerException. That is caught like a RemoteException: both are reported
                // through ErrorReporter2 and leave xmrBound false.
                try {
                    ((XmrSubscriberService) xmrSubscriber).registerCallback(dm.listener);
                } catch (RemoteException e) {
                    LogWriter logEntry = new LogWriter(dm.player.getApplicationContext(), 1, "XFA:DisplayManager", "mXmrConnection: Remote exception registering XmrActivity Interface");
                    ErrorReporter2.report(logEntry, true);
                    dm.xmrBound = false;
                } catch (NullPointerException e2) {
                    LogWriter logEntry = new LogWriter(dm.player.getApplicationContext(), 1, "XFA:DisplayManager", "mXmrConnection: NPE registering XmrActivity Interface");
                    ErrorReporter2.report(logEntry, true);
                    dm.xmrBound = false;
                }
                break;
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        Object host;
        switch (kind) {
            case 1:
                host = this.target;
                ((AmazonDeviceController) host).rdmService = null;
                Log2.tag("Amazon").verbose("onServiceDisconnected");

                break;
            case 0:
                host = this.target;
                Log.w("QuavalorManager", "onServiceDisconnected: AIDL 服务连接断开");

                ((QuavalorManager) host).owner = null;
                ((QuavalorManager) host).bound = false;
                break;
            case 2:
                host = this.target;
                ((HisenseDevice) host).service = null;
                Log2.tag("Hisense").verbose("onServiceDisconnected");

                break;
            default:
                host = this.target;
                LogWriter logEntry = new LogWriter(((DisplayManager) host).player.getApplicationContext(), 1, "XFA:DisplayManager", "mXmrConnection: ServiceConnection has disconnected");
                ErrorReporter2.report(logEntry, true);

                ((DisplayManager) host).xmrBound = false;
                ((DisplayManager) host).player.getApplicationContext().unbindService(((DisplayManager) host).xmrServiceConnection);
                break;
        }
    }
}
