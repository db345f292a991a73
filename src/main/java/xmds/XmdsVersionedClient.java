/*
 * Serves the two oldest protocol levels from one class, chosen by the version field at
 * construction; getVersion reports which level is in use. Each operation switches on that field.
 * It either builds a SOAP envelope by concatenation with the inherited serverKey and the
 * configured hardware key and passes it to callSoap with the response element to extract, or
 * throws an Exception naming the level. The final methods fix the v3/v4 behaviour for status,
 * chunked download and screenshot submission, while the rest stay open for subclasses to override.
 */
package xmds;

import android.util.Base64;

import com.google.common.xml.XmlEscapers;

import uk.org.galrivio.xmds.XmdsConfig;

public class XmdsVersionedClient extends XmdsBase {
    // 0 selects protocol v4, any other value v3.
    public final int version;

    /**
     * The value is stored unchanged, so any nonzero number, negatives included, takes the v3
     * paths; the field is final, so the level cannot change afterwards.
     */
    public XmdsVersionedClient(String xmdsUrl, int xmds_version, String key) {
        super(xmdsUrl, key);
        this.version = xmds_version;
    }

    /**
     * Neither level supports this call. Version 0 throws "Not available in v4" via getVersion(),
     * and any other value, e.g. 2, throws "Not available in v3". A subclass that overrides
     * getVersion() but not this method changes the number in the first message.
     */
    @Override
    public boolean checkFile(String source_url) throws Exception {
        switch (version) {
            case 0:
                throw new Exception("Not available in v" + getVersion());
            default:
                throw new Exception("Not available in v3");
        }
    }

    /**
     * Same two-way refusal as checkFile, so callers at these levels get an Exception, never an id.
     */
    @Override
    public String getDisplayId() throws Exception {
        switch (version) {
            case 0:
                throw new Exception("Not available in v" + getVersion());
            default:
                throw new Exception("Not available in v3");
        }
    }

    /**
     * Only protocol 4 sends NotifyStatus, with the argument XML-escaped as the status text. The
     * result is true only when success reads "true" in any letter case, so "TRUE" counts and "1"
     * does not.
     */
    @Override
    public final boolean isLicensed(String fileName) throws Exception {
        switch (version) {
            case 0:
                String status = callSoap("notifyStatus", ""
                        + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n"
                        + "  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n"
                        + "    <tns:NotifyStatus>\n"
                        + "      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>\n"
                        + "      <hardwareKey xsi:type=\"xsd:string\">" + XmdsConfig.hardwareKey + "</hardwareKey>\n"
                        + "      <status xsi:type=\"xsd:string\">" + XmlEscapers.xmlContentEscaper().escape(fileName) + "</status>\n"
                        + "    </tns:NotifyStatus>\n"
                        + "  </soap:Body>\n"
                        + "</soap:Envelope>",
                        "success", 300L);
                return status.equalsIgnoreCase("true");
            default:
                throw new Exception("Not available in v3");
        }
    }

    /**
     * Both branches return the ActivationMessage element and take the display name from
     * XmdsConfig, escaped, not from the displayName argument. The v4 branch sends getVersion() as
     * its version and puts the first argument into clientVersion, the int into clientCode and
     * macAddress into macAddress, adding getDeviceInfo() as operatingSystem. The displayName,
     * clientType and clientVersion arguments go unused.
     */
    @Override
    public String registerDisplay(String licenceResult, int hardwareKey1, String macAddress, String displayName, String clientType, String clientVersion) throws Exception {
        switch (version) {
            case 0:
                return callSoap("registerDisplay", ""
                                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n"
                                + "  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n"
                                + "    <tns:RegisterDisplay>\n"
                                + "      <version xsi:type=\"xsd:string\">" + getVersion() + "</version>\n"
                                + "      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>\n"
                                + "      <hardwareKey xsi:type=\"xsd:string\">" + XmdsConfig.hardwareKey + "</hardwareKey>\n"
                                + "      <displayName xsi:type=\"xsd:string\">" + escapeXml(XmdsConfig.displayName) + "</displayName>\n"
                                + "      <clientType xsi:type=\"xsd:string\">android</clientType>\n"
                                + "      <clientVersion xsi:type=\"xsd:string\">" + licenceResult + "</clientVersion>\n"
                                + "      <clientCode xsi:type=\"xsd:int\">" + hardwareKey1 + "</clientCode>\n"
                                + "      <operatingSystem xsi:type=\"xsd:string\">" + getDeviceInfo() + "</operatingSystem>\n"
                                + "      <macAddress xsi:type=\"xsd:string\">" + macAddress + "</macAddress>\n"
                                + "    </tns:RegisterDisplay>\n"
                                + "  </soap:Body>\n"
                                + "</soap:Envelope>",
                        "ActivationMessage", 300L);
            // The v3 request hard-codes version 3 and sends only the keys, the display name and
            // the fixed android client type, so none of the six arguments reach the server.
            default:
                return callSoap("registerDisplay", ""
                        + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n"
                        + "  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n"
                        + "    <tns:RegisterDisplay>\n"
                        + "      <version xsi:type=\"xsd:string\">3</version>\n"
                        + "      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>\n"
                        + "      <hardwareKey xsi:type=\"xsd:string\">" + XmdsConfig.hardwareKey + "</hardwareKey>\n"
                        + "      <displayName xsi:type=\"xsd:string\">" + escapeXml(XmdsConfig.displayName) + "</displayName>\n"
                        + "      <clientType xsi:type=\"xsd:string\">android</clientType>\n"
                        + "    </tns:RegisterDisplay>\n"
                        + "  </soap:Body>\n"
                        + "</soap:Envelope>",
                        "ActivationMessage", 300L);

        }
    }

    /**
     * Layout data is refused at both levels with the same two messages as checkFile.
     */
    @Override
    public String getLayoutXml(int layoutID) throws Exception {
        switch (version) {
            case 0:
                throw new Exception("Not available in v" + getVersion());
            default:
                throw new Exception("Not available in v3");
        }
    }

    /**
     * Fetches one chunk with GetFile and Base64-decodes the file element into raw bytes. The
     * levels differ in how the first argument travels: v4 puts it in an xsd:int fileId element, so
     * it must be numeric text such as "42", while v3 sends it as a filePath string.
     */
    @Override
    public final byte[] downloadChunk(String fileId, String fileType, long chunkOffset, long chunkSize) throws Exception {
        switch (version) {
            case 0:
                // The third callSoap argument is -1L here rather than the 300L used by the other
                // calls. Element names, chuckSize included, are sent exactly as written in both
                // branches.
                String decoded = callSoap("getFile", ""
                                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n"
                                + "  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n"
                                + "    <tns:GetFile>\n"
                                + "      <version xsi:type=\"xsd:string\">" + getVersion() + "</version>\n"
                                + "      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>\n"
                                + "      <hardwareKey xsi:type=\"xsd:string\">" + XmdsConfig.hardwareKey + "</hardwareKey>\n"
                                + "      <fileId xsi:type=\"xsd:int\">" + fileId + "</fileId>\n"
                                + "      <fileType xsi:type=\"xsd:string\">" + fileType + "</fileType>\n"
                                + "      <chunkOffset xsi:type=\"xsd:int\">" + chunkOffset + "</chunkOffset>\n"
                                + "      <chuckSize xsi:type=\"xsd:int\">" + chunkSize + "</chuckSize>\n"
                                + "    </tns:GetFile>\n"
                                + "  </soap:Body>\n"
                                + "</soap:Envelope>",
                        "file", -1L);
                // Base64.decode throws IllegalArgumentException on incorrect padding, so a damaged
                // response fails here instead of returning bytes.
                return Base64.decode(decoded, Base64.DEFAULT);
            default:
                String decoded3 = callSoap("getFile", ""
                                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n"
                                + "  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n"
                                + "    <tns:GetFile>\n"
                                + "      <version xsi:type=\"xsd:string\">3</version>\n"
                                + "      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>\n"
                                + "      <hardwareKey xsi:type=\"xsd:string\">" + XmdsConfig.hardwareKey + "</hardwareKey>\n"
                                + "      <filePath xsi:type=\"xsd:string\">" + fileId + "</filePath>\n"
                                + "      <fileType xsi:type=\"xsd:string\">" + fileType + "</fileType>\n"
                                + "      <chunkOffset xsi:type=\"xsd:int\">" + chunkOffset + "</chunkOffset>\n"
                                + "      <chuckSize xsi:type=\"xsd:int\">" + chunkSize + "</chuckSize>\n"
                                + "    </tns:GetFile>\n"
                                + "  </soap:Body>\n"
                                + "</soap:Envelope>",
                        "file", -1L);
                return Base64.decode(decoded3, Base64.DEFAULT);
        }
    }

    /**
     * Whole-file download through this method is refused at both levels; in this class, file bytes
     * come only through downloadChunk.
     */
    @Override
    public byte[] downloadFile(String fileId, String fileType, long chunkOffset, long chunkSize) throws Exception {
        switch (version) {
            case 0:
                throw new Exception("Not available in v" + getVersion());
            default:
                throw new Exception("Not available in v3");
        }
    }


    /**
     * Maps the field to a protocol number: 0 yields 4, and every other value, such as 1 or -1,
     * yields 3. Only the version-0 branches call it, for their version elements and error
     * messages.
     */
    @Override
    public int getVersion() {
        switch (version) {
            case 0:
                return 4;
            default:
                return 3;
        }
    }

    /**
     * Under protocol 4, sends the bytes as a SubmitScreenShot payload encoded with Base64.DEFAULT,
     * which wraps its output into lines. It reports whether success equals "true" ignoring case;
     * protocol 3 throws instead.
     */
    @Override
    public final boolean verifySignature(byte[] signature) throws Exception {

        switch (version) {
            case 0:
                String status = callSoap("submitScreenshot", ""
                                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n"
                                + "  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n"
                                + "    <tns:SubmitScreenShot>\n"
                                + "      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>\n"
                                + "      <hardwareKey xsi:type=\"xsd:string\">" + XmdsConfig.hardwareKey + "</hardwareKey>\n"
                                + "      <screenShot xsi:type=\"xsd:base64Binary\">" + Base64.encodeToString(signature, Base64.DEFAULT) + "</screenShot>\n"
                                + "    </tns:SubmitScreenShot>\n"
                                + "  </soap:Body>\n"
                                + "</soap:Envelope>",
                        "success", 300L);
                return status.equalsIgnoreCase("true");
            default:
                throw new Exception("Not available in v3");
        }
    }
}
