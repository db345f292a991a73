/*
 * Shared client logic for the XMDS SOAP service, whose version-specific calls are supplied by
 * subclasses. The required-files, schedule, resource, inventory, log and stats methods each build
 * an envelope from serverKey and XmdsConfig.hardwareKey. Each one then goes through callSoap,
 * which posts the envelope to serviceUrl tagged with getVersion() and the method name. callSoap
 * returns the first element with the requested tag, raises server faults and rate limits at once,
 * and retries other failures once. The static helpers fetch the service version into LicenceState
 * and, after a TLS failure, resync the device clock from the server. A 429 reply sets the static
 * retryAfter, which is shared by every instance.
 */
package xmds;

import android.content.Context;
import android.os.Build;

import com.google.common.xml.XmlEscapers;

import java.io.StringReader;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;
import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ratelimit.RetryLaterException;
import app.stat.LogWriter;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.ErrorReporter2;
import uk.org.galrivio.xmds.LicenceState;
import uk.org.galrivio.xmds.XmdsConfig;
import app.quavalor.CommonUtils;

/**
 * Subclasses must implement getVersion consistently, because every shared envelope and every
 * request URL reads it. A value of 3 adds an explicit version element to the shared envelopes.
 */
public abstract class XmdsBase {
    private final static String TAG = "XmdsBase";

    /**
     * callSoap sets this on a 429 reply; because the field is static, it applies to every client
     * instance.
     */
    public static LocalDateTime retryAfter;  // the earliest time to call again after a 429 reply
    /**
     * serviceUrl is the base to which callSoap appends its query string. serverKey is copied into
     * every envelope without escaping.
     */
    public final String serviceUrl, serverKey;

    public abstract boolean isLicensed(String key) throws Exception;
    public abstract boolean verifySignature(byte[] mediaStream) throws Exception;
    public abstract String registerDisplay(String clientVersion, int clientCode, String macAddress, String xmrChannel, String xmrPubKey, String operatingSystem) throws Exception;
    public abstract String getDisplayId() throws Exception;
    public abstract int getVersion();

    public abstract byte[] downloadChunk(String fileType, String id, long offsetOfChunk, long sizeOfChunk) throws Exception;
    public abstract byte[] downloadFile(String fileType, String id, long offset, long size) throws Exception;

    public abstract boolean checkFile(String fileName) throws Exception;
    public abstract String getLayoutXml(int layoutId) throws Exception;

    public XmdsBase(final String serviceUrl, final String serverKey) {
        this.serviceUrl = serviceUrl;
        this.serverKey = serverKey;
    }

    /**
     * Collects the Android build fields into a JSON object and returns its text, with sdk as a
     * number. Any exception during construction yields an empty string instead of partial JSON.
     */
    public static String getDeviceInfo() {
        try {
            final JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("manufacturer", Build.MANUFACTURER);
            deviceInfo.put("brand", Build.BRAND);
            deviceInfo.put("model", Build.MODEL);
            deviceInfo.put("version", Build.VERSION.RELEASE);
            deviceInfo.put("sdk", Build.VERSION.SDK_INT);
            return deviceInfo.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static void syncClock(final Context context) throws Exception {
        URL url = new URL(XmdsConfig.serverAddress.replace("https://","http://")+"/clock");
        // Derived from the shared client so its other settings carry over, with only the connect
        // timeout set to ten seconds.
        OkHttpClient httpClient = LicenceState.httpClient.newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .build();
        Response response = httpClient.newCall(request).execute();
        // A non-2xx status or a missing body throws, so LicenceState is never handed an empty
        // time.
        if (!response.isSuccessful()) {
            throw new Exception("Unable to connect to CMS. " + response);
        }
        if (response.body()==null) {
            throw new Exception("Null clock body");
        }
        String serverTime = response.body().string();
        response.body().close();
        // The expected reply is a date, a literal T, a time to the second, and a numeric zone
        // offset; LicenceState parses it with this formatter.
        DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
        LicenceState.syncClockWithServer(context, serverTime, format);
    }

    /**
     * Returns the integer the URL replies with, after caching it through
     * LicenceState.setXmdsVersion. A non-numeric body caches and returns 3. On an SSL failure it
     * may sync the clock once and try again. Every other failure is logged and returns 0.
     */
    public static int fetchIntValue(Context context, String urlString, boolean syncClockDone) {
        try {
            URL url = new URL(urlString);
            OkHttpClient httpClient = LicenceState.httpClient.newBuilder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                throw new Exception("Unable to connect to XMDS. " + response);
            }
            // A body of "5" gives 5. A body with a trailing newline, such as "5\n", makes parseInt
            // throw and leads to the fallback of 3. A null body throws a NullPointerException,
            // which the generic handler turns into 0.
            int version = Integer.parseInt(response.body().string()); // service url returns as string "5" etc.
            response.body().close();
            LicenceState.setXmdsVersion(context, version);
            return version;
        } catch (NumberFormatException e) {
            // cache anyway here in case it is parse exception
            LicenceState.setXmdsVersion(context, 3);
            return 3;
        } catch (SSLException e) {
            ErrorReporter2.dispatchLog(
                    new LogWriter(context, 1, TAG, "E = " + e.getClass() + "/" + e.getMessage()),
                    true
            );
            // sync the device clock once and try again
            if (!syncClockDone && XmdsConfig.timeSyncFromCms) {
                // This branch runs only on the first attempt and only when the config allows time
                // sync from the CMS; otherwise control falls through to return 0.
                try {
                    XmdsBase.syncClock(context);
                    // Passing true means a second SSL failure cannot recurse again, so there are
                    // at most two requests.
                    return fetchIntValue(context, urlString, true);
                } catch (Exception e2) {
                    ErrorReporter2.dispatchLog(
                            new LogWriter(context, 2, TAG, "Unable to set date, E = " + e.getClass() + "/" + e.getMessage()),
                            true
                    );
                    return 0;
                }
            }
        } catch (Exception e) {
            ErrorReporter2.dispatchLog(
                    new LogWriter(context, 2, TAG, "E = " + e.getClass() + "/" + e.getMessage()),
                    true
            );
        }
        // Reached after logging a generic failure, or after an SSL failure when no clock sync was
        // attempted; 0 means no version was obtained.
        return 0;
    }

    /**
     * Posts a SOAP request and returns the text of the first element named pTag.
     * Faults and rate limits are thrown at once; other failures are retried once.
     */
    public final String callSoap(String method, String soapRequest, String pTag, long httpTimeout) throws Exception {
        Log2.tag(TAG).debug("call: method = %s", method);

        // Unbounded on its face, but the catch below rethrows once retryAttempt reaches 1, so
        // there are at most two attempts.
        for (int retryAttempt = 0; ; retryAttempt++) {
            try {
                OkHttpClient.Builder builder = LicenceState.httpClient.newBuilder()
                    .connectTimeout(10, TimeUnit.SECONDS);
                // The call timeout bounds the whole exchange, so 300 allows five minutes. A value
                // of 0 or less leaves whatever call timeout the shared client already has.
                if (httpTimeout > 0) builder.callTimeout(httpTimeout, TimeUnit.SECONDS);
                OkHttpClient httpClient = builder.build();
                // For a version-5 client and method "schedule", the URL becomes
                // serviceUrl?v=5&method=schedule. This assumes serviceUrl has no query string of
                // its own.
                Request request = new Request.Builder()
                    .url(
                        serviceUrl
                            // the endpoint carries the protocol version and the method
                            + "?v=" + getVersion()
                            + "&method=" + method
                    )
                    .post(RequestBody.create(soapRequest, MediaType.parse("application/xml")))
                    .build();
                // Execute the request and get the response
                try (Response response = httpClient.newCall(request).execute()) {
                    int code = response.code();
                    // the response may have no body
                    String body = (response.body() != null) ? response.body().string() : "";
                    // The body is read before the status check so that error replies can include
                    // it in their message.
                    if (!response.isSuccessful()) {
                        // The fault text is the first faultstring element. If the fault body
                        // itself is malformed, the parser throws an ordinary exception, and that
                        // takes the retry path instead of becoming an XmdsFaultException.
                        if (code == 500 && body.contains("SOAP-ENV:Fault")) {
                            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                                .parse(new InputSource(new StringReader(body))).getElementsByTagName("faultstring");
                            if (nodes.getLength() > 0) {
                                throw new XmdsFaultException(nodes.item(0).getTextContent());
                            }
                            throw new XmdsFaultException("Unknown Fault");
                        }
                        if (code == 429) {
                            // The header defaults to 300 seconds when absent. A value that is not
                            // a whole number of seconds makes parseInt throw, which goes down the
                            // generic retry path instead of RetryLaterException.
                            String retryAfterInTrigger = response.header("Retry-After", "300");
                            if (retryAfterInTrigger == null) {
                                retryAfterInTrigger = "300";
                            }
                            // A Retry-After of 120 sets retryAfter to the local time now plus 120
                            // seconds.
                            retryAfter = new LocalDateTime().plusSeconds(Integer.parseInt(retryAfterInTrigger));
                            throw new RetryLaterException();
                        }
                        // Any other non-2xx status is an ordinary exception, so it is retried once
                        // before it reaches the caller.
                        throw new Exception("Unable to connect to XMDS. Status Code: " + code + ", Body: " + body);
                    }
                    // The catch below swallows both parse errors and the Invalid Response fault
                    // thrown inside it. Any reply that is not well-formed or lacks pTag therefore
                    // ends at the throw that carries the raw body.
                    try {
                        NodeList nodeList = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                            .parse(new InputSource(new StringReader(body))).getElementsByTagName(pTag);
                        if (nodeList.getLength() > 0) {
                            // Only the first matching element counts, and getTextContent joins the
                            // text of all its descendants.
                            return nodeList.item(0).getTextContent();
                        }
                        throw new XmdsFaultException("Invalid Response");
                    } catch (Exception ignored) {}
                    // an unreadable or unexpected reply is reported with its raw body
                    throw new XmdsFaultException(body);
                }
            } catch (XmdsFaultException | RetryLaterException e) {
                // Faults and rate limits are final and skip the retry and the sleep.
                throw e; // re-throw
            } catch (Exception e) {
                // The first generic failure waits half a second and loops; the second one goes on
                // to be rethrown.
                if (retryAttempt < 1) {
                    Thread.sleep(500);
                    continue;
                }
                String installationId = LicenceState.installationId;
                // The shared counter is incremented under the class lock only after the final
                // attempt has failed.
                synchronized (LicenceState.class) {
                    LicenceState.xmrCounter++;
                }
                throw e;
            }
        }
    }

    /**
     * Sends inventory to the server.
     *
     * @param xml The inventory xml
     */
    public final void sendMediaInventory(final String xml) throws Exception {
        // The version element appears only when getVersion() is 3. The inventory is escaped with
        // Guava's XML content escaper so that its markup travels as text inside mediaInventory.
        String soapRequest = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n"
                + "  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n"
                + "    <tns:MediaInventory>\n"
                + (getVersion() == 3 ? "      <version xsi:type=\"xsd:string\">" + getVersion() + "</version>\n" : "")
                + "      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>\n"
                + "      <hardwareKey xsi:type=\"xsd:string\">" + XmdsConfig.hardwareKey + "</hardwareKey>\n"
                + "      <mediaInventory xsi:type=\"xsd:string\">" + XmlEscapers.xmlContentEscaper().escape(xml) + "</mediaInventory>\n"
                + "    </tns:MediaInventory>\n"
                + "  </soap:Body>\n"
                + "</soap:Envelope>";
        // Returns once the reply has a success element; a missing element or a failed call
        // surfaces as an exception from callSoap.
        String done = this.callSoap("mediaInventory", soapRequest, "success", 300);
        done.equalsIgnoreCase("true");
    }
    /**
     * The envelope prefix up to the hardwareKey opening tag, then XmdsConfig.hardwareKey, then the
     * closing remainder are passed to CommonUtils.appendTwoStrings. The text of the
     * RequiredFilesXml element is returned.
     */
    public final String getRequiredFiles() throws Exception {
        String soapRequest = CommonUtils.appendTwoStrings(
            new StringBuilder("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n"
                + "  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n"
                + "    <tns:RequiredFiles>\n"
                + (getVersion() == 3 ? "      <version xsi:type=\"xsd:string\">" + getVersion() + "</version>\n" : "")
                + "      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>\n"
                + "      <hardwareKey xsi:type=\"xsd:string\">"),
            XmdsConfig.hardwareKey,
            "</hardwareKey>\n"
                + "    </tns:RequiredFiles>\n"
                + "  </soap:Body>\n"
                + "</soap:Envelope>");
        return this.callSoap("requiredFiles", soapRequest, "RequiredFilesXml", 300);
    }
    /**
     * The layout id is sent as an int, while region and mediaId are inserted without escaping. The
     * text of the resource element is returned.
     */
    public final String getResource(String region, int layout, String mediaId) throws Exception {
        String soapRequest = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n"
                + "  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n"
                + "    <tns:GetResource>\n"
                + (getVersion() == 3 ? "      <version xsi:type=\"xsd:string\">" + getVersion() + "</version>\n" : "")
                + "      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>\n"
                + "      <hardwareKey xsi:type=\"xsd:string\">" + XmdsConfig.hardwareKey + "</hardwareKey>\n"
                + "      <layoutId xsi:type=\"xsd:int\">" + layout + "</layoutId>\n"
                + "      <regionId xsi:type=\"xsd:string\">" + region + "</regionId>\n"
                + "      <mediaId xsi:type=\"xsd:string\">" + mediaId + "</mediaId>\n"
                + "    </tns:GetResource>\n"
                + "  </soap:Body>\n"
                + "</soap:Envelope>";
        return this.callSoap("getResource", soapRequest, "resource", 300);

    }
    /**
     * Built in the same three-part way as getRequiredFiles; returns the text of the ScheduleXml
     * element.
     */
    public final String getSchedule() throws Exception {
        String soapRequest = CommonUtils.appendTwoStrings(
            new StringBuilder("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n"
                + "  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n"
                + "    <tns:Schedule>\n"
                + (getVersion() == 3 ? "      <version xsi:type=\"xsd:string\">" + getVersion() + "</version>\n" : "")
                + "      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>\n"
                + "      <hardwareKey xsi:type=\"xsd:string\">"),
            XmdsConfig.hardwareKey,
            "</hardwareKey>\n"
                + "    </tns:Schedule>\n"
                + "  </soap:Body>\n"
                + "</soap:Envelope>");
        return this.callSoap("schedule", soapRequest, "ScheduleXml", 300);
    }
    /**
     * The log XML is escaped into logXml. The timeout of 900 seconds is three times that of the
     * other calls.
     */
    public final void submitLog(final String xml) throws Exception {
        String soapRequest = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n"
                + "  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n"
                + "    <tns:SubmitLog>\n"
                + (getVersion() == 3 ? "      <version xsi:type=\"xsd:string\">" + getVersion() + "</version>\n" : "")
                + "      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>\n"
                + "      <hardwareKey xsi:type=\"xsd:string\">" + XmdsConfig.hardwareKey + "</hardwareKey>\n"
                + "      <logXml xsi:type=\"xsd:string\">" + XmlEscapers.xmlContentEscaper().escape(xml) + "</logXml>\n"
                + "    </tns:SubmitLog>\n"
                + "  </soap:Body>\n"
                + "</soap:Envelope>";
        String done = this.callSoap("submitLog", soapRequest, "success", 900);
        done.equalsIgnoreCase("true");
    }
    /**
     * Mirrors submitLog, with the stats XML escaped into statXml and the same 900-second timeout.
     */
    public final void submitStats(final String xml) throws Exception {
        String soapRequest = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n"
                + "  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n"
                + "    <tns:SubmitStats>\n"
                + (getVersion() == 3 ? "      <version xsi:type=\"xsd:string\">" + getVersion() + "</version>\n" : "")
                + "      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>\n"
                + "      <hardwareKey xsi:type=\"xsd:string\">" + XmdsConfig.hardwareKey + "</hardwareKey>\n"
                + "      <statXml xsi:type=\"xsd:string\">" + XmlEscapers.xmlContentEscaper().escape(xml) + "</statXml>\n"
                + "    </tns:SubmitStats>\n"
                + "  </soap:Body>\n"
                + "</soap:Envelope>";
        String done = this.callSoap("submitStats", soapRequest, "success", 900);
        done.equalsIgnoreCase("true");
    }
    /**
     * Replaces the five XML special characters with entities and copies every other character
     * unchanged; null gives an empty string. For example, a<b & 'c' becomes a&lt;b &amp;
     * &apos;c&apos;.
     */
    public static String escapeXml(String unescaped) {
        if (null == unescaped) {
            return "";
        }
        final StringBuilder sb = new StringBuilder(unescaped.length());
        for (int i = 0; i < unescaped.length(); i++) {
            char unescapedChar = unescaped.charAt(i);
            switch (unescapedChar) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                default:
                    sb.append(unescapedChar);
            }
        }
        return sb.toString();
    }
}
