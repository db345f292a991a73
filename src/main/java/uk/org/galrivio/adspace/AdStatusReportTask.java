/*
 * Lets a status report for one creative run on an executor; run uses only the creative's
 * callbackUrls and the static reportError, not the stored manager.
 */
package uk.org.galrivio.adspace;

// Reports a fixed status code, chosen by mode, to the creative's callback URLs.
public final class AdStatusReportTask implements Runnable
{
    public final int mode;
    public final AdspaceExchangeManager manager;
    public final AdCreative ad;

    public AdStatusReportTask(AdspaceExchangeManager manager, AdCreative ad, int mode)
    {
        this.mode = mode;
        this.manager = manager;
        this.ad = ad;
    }

    @Override
    public final void run()
    {
        // Mode 0 sends 408, 1 sends 200, 2 sends 203, 3 sends 401, and any other value, including
        // negative ones, sends 405.
        switch (this.mode)
        {
            case 0:
                AdspaceExchangeManager.reportError(408, this.ad.callbackUrls);
                return;
            case 1:
                AdspaceExchangeManager.reportError(200, this.ad.callbackUrls);
                return;
            case 2:
                AdspaceExchangeManager.reportError(203, this.ad.callbackUrls);
                return;
            case 3:
                AdspaceExchangeManager.reportError(401, this.ad.callbackUrls);
                return;
            default:
                AdspaceExchangeManager.reportError(405, this.ad.callbackUrls);
                return;
        }
    }
}
