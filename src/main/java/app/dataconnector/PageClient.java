/*
 * Handles page-finished, authentication, error, renderer-loss and navigation callbacks for a
 * WebView, choosing behaviour by an integer kind fixed at construction. For kind 0 the owner is a
 * DataConnector: once the page loads, the page's xiboDC.initialise and then xiboDC.setDisplayTags
 * are run, each with a ScriptResultCallback that logs its result. Any other kind casts the owner
 * to TimedPlayer in onPageFinished. The auth, error, renderer-loss and navigation handlers act
 * only for kind 1 and use the WebViewClient defaults otherwise. The owner must match the kind, or
 * the casts fail when a callback arrives.
 */
package app.dataconnector;

import de.greenrobot.event.EventBus;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Strings;

import org.json.JSONObject;

import events.WebHookTriggerActionEvent;

import player.video.BasePlayer;
import player.video.TimedPlayer;
import app.widget.TimedPlayerCallback;

import uk.org.galrivio.log.Log2;

import uk.org.galrivio.xmds.XmdsConfig;

/**
 * Web view client for data connectors (kind 0) and web page widgets (any other kind).
 */
public final class PageClient extends WebViewClient
{
    public final Object owner;
    public final int kind;

    public PageClient(
            final Object immediateOwner,
            final int    kindOfOwner
    ) {
        owner = immediateOwner;
        kind  = kindOfOwner;
    }

    @Override
    public void onPageFinished(final WebView view, String str)
    {
        switch (kind)
        {
            default:
                Log2.tag("XFA:WebView").verbose("onPageFinished: %s, url: %s", ((TimedPlayer) owner).describe(), str);

                // Display tags are sent only to pages that define xiboIC, because the typeof guard
                // avoids a script error elsewhere. The result goes to a TimedPlayerCallback tagged
                // 2.
                final WebView  webView = ((TimedPlayer) owner).webView;
                if (webView != null) {
                    final String outstr = "if (typeof xiboIC !== 'undefined')"
                            + " {xiboIC.set(" + ((TimedPlayer) owner).getMediaIntId() + ", 'displayTags', " + XmdsConfig.getTagsJson() + ");"
                            + "}";
                    webView.evaluateJavascript(outstr, new TimedPlayerCallback(((TimedPlayer) owner), 2));
                }
                // A player that is already visible is told so again once loading finishes.
                if (((TimedPlayer) owner).visible) ((TimedPlayer) owner).notifyVisible();

                return;

            case 0:
                // initialise receives the dataset id and the parameters as a quoted JavaScript
                // string. For example, id 7 with null params runs window.xiboDC.initialise(7,
                // "null");. The two results are logged through callback kinds 0 and 1.
                Log2.tag("DataConnector").debug("onPageFinished: %s, url: %s", ((DataConnector) owner).describe(), str);

                ((DataConnector) owner).webView.evaluateJavascript(
                       "window.xiboDC.initialise(" + ((DataConnector) owner).dataSetId + ", "
                        + JSONObject.quote(String.valueOf(((DataConnector) owner).dataParams))
                        + ");",
                    new ScriptResultCallback(this, 0));

                ((DataConnector) owner).webView.evaluateJavascript(
                        "window.xiboDC.setDisplayTags(" + XmdsConfig.getTagsJson() + ");",
                        new ScriptResultCallback(this, 1));
                break;
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(
            final WebView      view,
            final HttpAuthHandler handler,
            final String              host,
            final String             realm)
    {
        switch(kind)
        {
            case 1:
                BasePlayer basePlayer = (TimedPlayer) owner;

                try {
                    // If either option is null (isEmpty then throws the caught
                    // NullPointerException) or is empty, the handler is neither told to proceed
                    // nor to cancel.
                    String  username  =  basePlayer.options.get("username");
                    String  password  =  basePlayer.options.get("password");
                    if (!username.isEmpty() && !password.isEmpty()) {
                        handler.proceed(username, password);
                    }
                } catch (NullPointerException e) {
                    // No credentials available.
                }
                return;

            default:
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
                return;
        }
    }

    @Override
    public void onReceivedError(final WebView view, final int controlStampsOfError, final String err_dscr, final String url)
    {
        switch(kind)
        {
            default:
                super.onReceivedError(view, controlStampsOfError, err_dscr, url);
                return;

            case 1:
                Log2.tag("XFA:WebView").error("onReceivedError: %s, Code = %s, Description = %s",
                        url                ,
                        controlStampsOfError ,
                        err_dscr);

                TimedPlayer player = (TimedPlayer) owner;

                // If a page-load error trigger is configured, the view is hidden and the trigger
                // is posted as a webhook event. Otherwise the player's view is taken out of the
                // scene.
                if (!Strings.isNullOrEmpty(player.pageLoadErrorTrigger))
                {
                    Log2.tag("XFA:WebView").verbose("onReceivedError: processing page load trigger %s", player.pageLoadErrorTrigger);
                    view.setVisibility(View.GONE);
                    EventBus.getDefault().post(new WebHookTriggerActionEvent(player.pageLoadErrorTrigger, 0));
                }
                else {
                    Log2.tag("Scene").verbose("onReceivedError: removing view on web view error.");
                    player.removeViewFromScene();
                }
                break;
        }
    }

    @Override
    public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail)
    {
        switch(this.kind)
        {
            default:
                return super.onRenderProcessGone(view, detail);

            case 1:
                // didCrash exists only from API 26, so older releases log an unknown reason. On
                // newer releases, a false result from didCrash is logged as running out of memory.
                if (Build.VERSION.SDK_INT >= 26)
                {
                    if (!detail.didCrash())
                    {
                        Log2.tag("XFA:WebView").error("onRenderProcessGone: web view ran out of memory");
                    }
                    else {
                        Log2.tag("XFA:WebView").error("onRenderProcessGone: web view crashed");
                    }
                }
                else
                {
                    Log2.tag("XFA:WebView").error("onRenderProcessGone: unknown reason");
                }

                TimedPlayer player = (TimedPlayer) owner;
                // Returning true below tells the WebView that the client has dealt with the lost
                // renderer, so the system does not end the app. The dead view is removed first.
                player.removeViewFromScene();

                Activity activity = player.player;
                if (player.visible && activity != null){
                    // The expiry runnable is posted to the UI thread only while the player is
                    // visible and its activity is set.
                    activity.runOnUiThread(player.expiryRunnable);
                }
                return true;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url)
    {
        switch (kind)
        {
            default:
                return super.shouldOverrideUrlLoading(view, url);

            case 1:
                // Returning false lets the WebView itself load every link that is followed in a
                // kind 1 page.
                return false;
        }
    }
}
