package crashreport;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.acraconfig.CoreConfig;
import app.collections.ArrayHelpers;
import app.collections.ListHelpers;
import app.plugins.PluginLoader;
import app.reflect.ReflectHelper;

import org.acra.collector.Collector;

/**
 * Loads the enabled Collector plugins once, at construction, and keeps them sorted by Order.
 */
public final class CollectorManager {
    public final Application application;
    public final CoreConfig config;
    public final List collectors;

    public CollectorManager(Application application, CoreConfig coreConfig) {
        this.application = application;
        this.config = coreConfig;
        ArrayList list = ((PluginLoader) coreConfig.pluginLoader).loadEnabled(coreConfig, Collector.class);
        CollectorOrderComparator collectorOrderComparator = new CollectorOrderComparator(this);
        List sorted;
        // Zero or one collector needs no sorting.
        if (list.size() <= 1) {
            sorted = ListHelpers.toList(list);
        } else {
            Object[] array = list.toArray(new Object[0]);
            ReflectHelper.checkParameterNotNull("<this>", array);
            if (array.length > 1) {
                // Arrays.sort on objects is stable, so collectors with equal Order keep the order
                // the loader returned.
                Arrays.sort(array, collectorOrderComparator);
            }
            sorted = ArrayHelpers.asList(array);
        }
        this.collectors = sorted;
    }
}
