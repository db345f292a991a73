package webassets;

import android.content.pm.PackageInfo;

import java.lang.reflect.InvocationTargetException;

public final class WebViewReflection {
    // Before API 26 the loaded WebView package is only reachable through the hidden WebViewFactory
    public static PackageInfo getLoadedWebViewPackageInfo() throws ClassNotFoundException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        // getLoadedPackageInfo is static, hence the null receiver, and a missing class or method
        // surfaces as the declared exceptions.
        return (PackageInfo) Class.forName("android.webkit.WebViewFactory").getMethod("getLoadedPackageInfo").invoke(null);
    }
}
