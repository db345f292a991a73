package uk.org.galrivio.xmds;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import com.google.common.base.Strings;

import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import app.stat.LogWriter;
import app.device.DeviceBase;
import app.device.DeviceUtils;
import errors.LicenceKilledException;
import app.reporting.BaseConverter;
import uk.org.galrivio.log.Log2;
import app.quavalor.CommonUtils;

/**
 * Licence checks against the licence service; every response is comma separated with the signature
 * as the last field, and only signed content is trusted.
 */
public abstract class LicenceVerifier {

    /**
     * Check the local licence
     * @param context Context
     * @return Boolean result of the Local Licence Check
     * @throws Exception Error while checking the licence
     */
    public static boolean checkLocalLicence(Context context) throws Exception {
        // Shares the base client's settings but caps the connect wait at ten seconds so a silent
        // local service cannot hang the check.
        OkHttpClient httpClient = LicenceState.httpClient.newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();

        URL url = new URL(CommonUtils.appendTwoStrings(new StringBuilder(), XmdsConfig.serverAddress, "/android_licence.php"));

        // The installation name is cached in memory, then in preferences; the device lookup below
        // runs only when both are empty.
        if (Strings.isNullOrEmpty(LicenceState.installationName)) {
            SharedPreferences settings = context.getSharedPreferences("XIBO", 0);
            LicenceState.installationName = settings.getString("MAC_ADDRESS", "");
        }

        if (Strings.isNullOrEmpty(LicenceState.installationName)) {
            DeviceBase device = DeviceUtils.getController(context);
            LicenceState.installationName = device.getMacAddress();

            // Persisting the looked-up value keeps the id stable across restarts, which the id
            // comparison below depends on.
            SharedPreferences.Editor editor = context.getSharedPreferences("XIBO", 0).edit();
            editor.putString("MAC_ADDRESS", LicenceState.installationName);
            editor.apply();
        }

        FormBody.Builder formBuilder = new FormBody.Builder()
                .add("id", LicenceState.installationName)
                .add("email", XmdsConfig.emailAddress)
                .add("displayname", XmdsConfig.displayName)
                .add("version", LicenceState.getVersionName(context))
                .add("version_code", "" + LicenceState.getVersionCode(context))
                .add("manufacturer", Build.MANUFACTURER)
                .add("model", Build.MODEL);

        Request request = new Request.Builder()
                .url(url)
                .post(formBuilder.build())
                .build();

        Response response = httpClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            throw new Exception("Cannot get to local licence service");
        }

        // The body is read fully before closing, so the stream is never reused afterwards.
        String body = response.body().string();
        response.body().close();

        if (body.equals("")) {
            throw new Exception("Empty Response");
        }

        // A body with no comma yields one part, so parts[1] throws; the signature is always the
        // last field.
        String[] parts = body.split(",");
        String signature = parts[parts.length - 1];

        String id = parts[0];
        String version = parts[1];

        // The service must echo back the id and version sent above, otherwise the licence belongs
        // to another device or build.
        if (!id.equals(LicenceState.installationName)) {
            LogWriter ll = new LogWriter(context,2, "XFA:License", "Local Licence rejected, ID mismatch");
            ErrorReporter2.dispatchLog(ll, true);
            return false;
        }

        if (!version.equals(LicenceState.getVersionName(context))) {
            LogWriter ll = new LogWriter(context,2, "XFA:License", "Local Licence rejected, version mismatch");
            ErrorReporter2.dispatchLog(ll, true);
            return false;
        }

        // The signature covers every field before it, joined again by commas.
        return verifySignature(signature, parts);
    }

    /**
     * Determine if a licence response is valid or not
     * @param context The Context
     * @param response Comma separated response of the licence service
     * @param installationId Installation ID the response must carry
     * @return true when the licence response matches and is properly signed
     * @throws Exception Empty response, kill request with a bad signature, or an out of date signed response
     */
    public static boolean validateLicence(Context context, String response, String installationId) throws Exception {
        // A null response throws here rather than returning false.
        if (response.isEmpty()) {
            throw new Exception("Empty Response");
        }

        // "D" switches licence mode to 2 and reports the licence as not valid, without checking
        // any signature.
        if (response.equals("D")) {
            LicenceState.setLicenceMode(context, 2);
            return false;
        }

        if (response.equals("INVALID")) {
            // Licence service has declared that this is an invalid licence
            Log2.tag("XFA:License").debug("validLicence: INVALID returned from licence service");
            return false;
        }

        // Mode 1 is set before the signature is checked, so a later failure leaves mode 1 in
        // place.
        LicenceState.setLicenceMode(context, 1);

        String[] parts = response.split(",");
        String signature = parts[parts.length - 1];

        String id = parts[0];

        // Is this a request to Kill?
        if (id.equals("K")) {
            // Before we kill, make sure the message is properly signed
            if (!verifySignature(signature, parts)) {
                // An unsigned kill request is treated as an error, never as a kill.
                throw new Exception("Licence server requested kill mode, but signing failed");
            }

            LicenceState.setLicenceMode(context, 3);
            return false;
        }

        // Try parsing out the full licence response
        String version = parts[1];
        // Field three is epoch seconds; multiplying by 1000L in long avoids int overflow, e.g.
        // 1700000000 becomes 1700000000000 ms.
        Date dt = new Date(Integer.parseInt(parts[2]) * 1000L);

        if (!id.equals(installationId)) {
            LogWriter ll = new LogWriter(context, 2, "XFA:License", "Licence rejected, id mismatch");
            ErrorReporter2.dispatchLog(ll, true);
            return false;
        }

        if (!version.equals(LicenceState.getVersionName(context))) {
            LogWriter ll = new LogWriter(context,2, "XFA:License", "Licence rejected, version mismatch");
            ErrorReporter2.dispatchLog(ll, true);
            return false;
        }

        //if it all matches up we need to make sure we are within +- 16 hours
        Date now = new Date();  // get current date

        // use Calendar to get plus and minus 16 hours
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        // The window is 16 hours each side of the device clock, 32 hours wide in all.
        cal.add(Calendar.HOUR, 16);	// + 16 hours
        Date febTime = cal.getTime();	// Date object now has a date + 16 hours

        cal.setTime(now);  // reset
        cal.add(Calendar.HOUR, -16); // - 16 hours
        Date nowTime = cal.getTime();  // Date - 16 hours

        // Inside the window, validity rests on the signature alone.
        if (!(dt.before(nowTime) || dt.after(febTime))) {
            return verifySignature(signature, parts);
        } else {
            LogWriter ll = new LogWriter(context,"XFA:License", "The licence response is out of date. Please check the time on your device.");
            ErrorReporter2.dispatchLog(ll, true);

            // A correctly signed but stale response means the device clock is off, so it raises a
            // kill rather than a plain failure.
            if (verifySignature(signature, parts)) {
                throw new LicenceKilledException();
            } else {
                return false;
            }
        }
    }

    /**
     * Verifies SHA1withRSA over parts[0..n-2] joined by commas against a fixed embedded X.509 RSA
     * public key; any field containing a comma would change the signed text.
     */
    public static boolean verifySignature(String signature, String[] parts) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
        byte[] prefix = Base64.decode("MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEA3o6Zl2OWuVmRIq4ME+Ff\nTSQppSJsZiTlzSJrpPSYOQwXWSJOI6SpcEmP/HAXH3E32RlJt8m/59IYMd1U8Fcm\nlRGrGbpUcBqTCtW0b4DWcBez+GY5IZo4MBbd5qJmPhS0ClSHCA7jsVNKhNKDm3zS\nPgGdjqROqcv+Q/ONk1kE7KP6UIzriJfUPjLq9MNYFmdOUoZNdogg60StFJ7okuq+\n1/F2oedAGveHfBpeA5zHnfOgOO3W7uVJh/CTIEIVpvuxT5fWCTNE8khXVTu6Stwv\nyLXY4vs/+nijs9Sf8976IZ8R6HBV7IJTmsaGUzVNhkRmO9uvGA8BjiBfVi/Vwcfa\nT/DdO8wmeTlQLlaJryBGlJYiCe3+0RIg+0zfhfNH3b5KDkoaIv82lxl/A5e3bCBb\nbepMhWAVhS1wtrGD4ExkeKJBjl4KiyrbHk20ruRzc/02Vnv5Do5tcUCCRINcjhmp\nVA9FnKCnCHr7k4U6VgsyBsdwGQ9vHObJ77bcyruUaO/KXTqa7iOlU9Sk1yFqW077\nQd/hArWcfljXgyFNECE9NjmYiD7Js4V6cbFEgChLEZvl3dg8+t5f0/yCiKm8L63M\nHQ5ZqMklETBw5HNA31Xb6f2UlRCEInisuOpjNcj2xF0jAVgrtat23hZMP+Yetk9o\ntCRqlboJV1UL4BN7IWs1Y6UCAwEAAQ==", 0);

        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(prefix);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey mPublicKey = keyFactory.generatePublic(publicKeySpec);

        // The signed content is every part except the trailing signature, joined by commas
        StringBuilder csvBuilder = new StringBuilder();
        for (int i = 0; i < parts.length - 1; i++) {
            csvBuilder.append(parts[i]);
            // No comma after the last signed field, matching how the content was split.
            if (i != parts.length - 2)
                csvBuilder.append(",");
        }

        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initVerify(mPublicKey);
        // getBytes uses the platform default charset, so signed text outside ASCII depends on it.
        signer.update(csvBuilder.toString().getBytes());

        byte[] licenceBytes = Base64.decode(signature, 0);

        return signer.verify(licenceBytes);
    }

    /**
     * Ensure we know our installation ID
     * @param context The Context
     * @return always true
     */
    public static boolean ensureInstallationId(Context context) {
        // Stored preferences take priority; a fresh id is only derived when none was stored, and
        // it is not written back here.
        if (LicenceState.installationId == null) {
            SharedPreferences settings = context.getSharedPreferences("XIBO", 0);
            LicenceState.installationId = settings.getString("INSTALLATION", null);

            if (LicenceState.installationId == null) {
                LicenceState.installationId = BaseConverter.getInstallationId(context);
            }
        }

        return true;
    }
}
