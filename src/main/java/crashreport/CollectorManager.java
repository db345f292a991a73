/*
 * Loads the collectors that the core configuration enables through its plugin loader and sorts
 * them by each collector's declared order. The sort runs once, in the constructor, and the result
 * is stored in `collectors`. A later change to the configuration is not reflected in that list.
 */
package crashreport;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import org.acra.config.CoreConfiguration;
import app.reflect.ReflectHelper;

import org.acra.collector.Collector;

public final class CollectorManager {
    public final Application application;
    public final CoreConfiguration config;
    public final List collectors;

    public CollectorManager(Application application, CoreConfiguration coreConfig) {
        this.application = application;
        this.config = coreConfig;
        ArrayList list = new ArrayList(coreConfig.getPluginLoader().loadEnabled(coreConfig, Collector.class));
        CollectorOrderComparator collectorOrderComparator = new CollectorOrderComparator(this);
        List sorted;
        // With zero or one collector there is nothing to sort, so the list is only copied.
        // Arrays.sort on objects is stable, so collectors with equal order keep the sequence the
        // loader returned.
        if (list.size() <= 1) {
            sorted = CollectionsKt.toList(list);
        } else {
            Object[] array = list.toArray(new Object[0]);
            ReflectHelper.checkParameterNotNull("<this>", array);
            if (array.length > 1) {
                Arrays.sort(array, collectorOrderComparator);
            }
            sorted = ArraysKt.asList(array);
        }
        this.collectors = sorted;
    }
}
