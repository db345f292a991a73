/*
 * Calls enterRegisterLoop in the owner's WebView with interval as a number literal, e.g. 30 gives
 * javascript:enterRegisterLoop(30); a null owner throws NullPointerException at getClass().
 */
package app.tasks;

public final class RegisterLoopRunnable implements Runnable {
    public final long interval;
    public final ConfigInterface owner;

    public RegisterLoopRunnable(ConfigInterface owner, long interval) {
        this.owner = owner;
        this.interval = interval;
    }

    @Override
    public final void run() {
        ConfigInterface config = this.owner;
        config.getClass();
        String jsString = "javascript:enterRegisterLoop(" + this.interval + ")";
        config.webView.loadUrl(jsString);
    }
}
