/*
 * Orders collectors for the sort in CollectorManager by reading each collector's declared order
 * and passing both orders to DeviceUtils.compareNullable, whose result is returned as is.
 */
package crashreport;

import java.util.Comparator;

import app.device.DeviceUtils;

import org.acra.collector.Collector;

public final class CollectorOrderComparator implements Comparator {
    public final CollectorManager manager;

    public CollectorOrderComparator(CollectorManager collectorManager) {
        this.manager = collectorManager;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        Collector collector = (Collector) obj;
        Collector.Order order = Collector.Order.NORMAL;
        // If getOrder throws, the collector is ranked as NORMAL, so one faulty collector cannot
        // abort the whole sort.
        try {
            order = collector.getOrder();
        } catch (Exception ignored) {
        }
        Collector collector2 = (Collector) obj2;
        Collector.Order order2 = Collector.Order.NORMAL;
        try {
            order2 = collector2.getOrder();
        } catch (Exception ignored) {
        }
        return DeviceUtils.compareNullable(order, order2);
    }
}
