/*
 * Performs one step of resolving fetched ads for AdspaceExchangeManager when run on an executor:
 * mode 0 unwraps the next fetched ad, and any other mode calls prefetch.
 */
package uk.org.galrivio.adspace;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.log.LogForest;

public final class UnwrapAdsTask implements Runnable
{
    public final int mode;
    public final AdspaceExchangeManager manager;

    public UnwrapAdsTask(AdspaceExchangeManager manager, int mode)
    {
        this.mode = mode;
        this.manager = manager;
    }

    @Override
    public final void run()
    {
        switch (this.mode)
        {
            case 0:
                AdspaceExchangeManager manager = this.manager;
                Log2.tag("AdspaceExchangeManager").verbose("unwrapAds: unwrapping ads");
                // Under the manager's lock the head ad is resolved through requestFromUrl and its
                // results appended to activeAds before it is removed, so if resolution throws it
                // stays queued; an empty list triggers refresh instead.
                synchronized (manager.lock)
                {
                    if (manager.fetchedAds.isEmpty())
                    {
                        manager.refresh(false);
                        return;
                    }
                    AdCreative ad = (AdCreative) manager.fetchedAds.get(0);
                    LogForest tag = Log2.tag("AdspaceExchangeManager");
                    tag.verbose("unwrapAds: resolving %s", new Object[]{ad.name,
                    });
                    manager.activeAds.addAll(manager.requestFromUrl(ad.source, ad));
                    manager.fetchedAds.remove(0);
                }
                // Read outside the lock: with three pending before removal, two remain and a
                // refresh starts.
                if (manager.fetchedAds.size() <= 2)
                {
                    manager.refresh(false);
                }
                return;
            default:
                this.manager.prefetch();
                return;
        }
    }
}
