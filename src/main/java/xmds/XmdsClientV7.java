/*
 * Final protocol 7 client that reports version 7 and overrides display registration, layout data,
 * dependency download and a GetWeather lookup. Each builds a SOAP-encoded envelope by
 * concatenation with the inherited serverKey and the configured hardware key, then passes it to
 * callSoap with the name of the response element to return. checkFile comes unchanged from
 * XmdsClientV6, where it is declared final.
 */
package xmds;

import android.util.Base64;

import uk.org.galrivio.xmds.XmdsConfig;

// Protocol version 7.
public final class XmdsClientV7 extends XmdsClientV6 {
    public XmdsClientV7(String xmdsUrl, int schemaVersion, String key) {
        super(xmdsUrl, schemaVersion, key);
    }

    /**
     * Being final, this 7 is what the checkFile inherited from XmdsClientV6 compares with 3, so
     * fault reports from this class never carry a version element.
     */
    @Override
    public final int getVersion() {
        return 7;
    }

    /**
     * Returns the ActivationMessage element of a RegisterDisplay request with version fixed at 7.
     * Arguments fill elements by position, not by name: the first goes to clientVersion, the int
     * to clientCode, macAddress to macAddress, displayName to xmrChannel, clientType to xmrPubKey
     * and clientVersion to licenceResult. The displayName element itself comes escaped from
     * XmdsConfig, clientType is always android, and operatingSystem is getDeviceInfo().
     */
    @Override
    public final String registerDisplay(String licenceResult, int hardwareKey1, String macAddress, String displayName, String clientType, String clientVersion) throws Exception {
        return callSoap("registerDisplay", ""
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n"
                + "  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n"
                + "    <tns:RegisterDisplay>\n"
                + "      <version xsi:type=\"xsd:string\">7</version>\n"
                + "      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>\n"
                + "      <hardwareKey xsi:type=\"xsd:string\">" + XmdsConfig.hardwareKey + "</hardwareKey>\n"
                + "      <displayName xsi:type=\"xsd:string\">" + escapeXml(XmdsConfig.displayName) + "</displayName>\n"
                + "      <clientType xsi:type=\"xsd:string\">android</clientType>\n"
                + "      <clientVersion xsi:type=\"xsd:string\">" + licenceResult + "</clientVersion>\n"
                + "      <clientCode xsi:type=\"xsd:int\">" + hardwareKey1 + "</clientCode>\n"
                + "      <operatingSystem xsi:type=\"xsd:string\">" + getDeviceInfo() + "</operatingSystem>\n"
                + "      <macAddress xsi:type=\"xsd:string\">" + macAddress + "</macAddress>\n"
                + "      <xmrChannel xsi:type=\"xsd:string\">" + displayName + "</xmrChannel>\n"
                + "      <xmrPubKey xsi:type=\"xsd:string\">" + clientType + "</xmrPubKey>\n"
                + "      <licenceResult xsi:type=\"xsd:string\">" + clientVersion + "</licenceResult>\n"
                + "    </tns:RegisterDisplay>\n"
                + "  </soap:Body>\n"
                + "</soap:Envelope>", "ActivationMessage", 300L);
    }

    /**
     * Sends GetData with the argument as widgetId and returns the data element's text; unlike
     * registration and download, this request carries no version element.
     */
    @Override
    public final String getLayoutXml(int layoutID) throws Exception {
        return callSoap("getData", ""
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n"
                + "  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n"
                + "    <tns:GetData>\n"
                + "      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>\n"
                + "      <hardwareKey xsi:type=\"xsd:string\">" + XmdsConfig.hardwareKey + "</hardwareKey>\n"
                + "      <widgetId xsi:type=\"xsd:int\">" + layoutID + "</widgetId>\n"
                + "    </tns:GetData>\n"
                + "  </soap:Body>\n"
                + "</soap:Envelope>", "data", 300L);
    }

    /**
     * Requests one chunk through GetDependency with version 7 and returns the Base64-decoded file
     * element. The first argument is the file type and the second the id, the reverse of
     * downloadChunk's order in XmdsVersionedClient. The long offset and size are written as
     * decimal text into xsd:int elements, e.g. 1048576 becomes "1048576".
     */
    @Override
    public final byte[] downloadFile(String fileType, String id, long chunkOffset, long chunkSize) throws Exception {
        String decoded = callSoap("getDependency", ""
                        + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n"
                        + "  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n"
                        + "    <tns:GetDependency>\n"
                        + "      <version xsi:type=\"xsd:string\">7</version>\n"
                        + "      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>\n"
                        + "      <hardwareKey xsi:type=\"xsd:string\">" + XmdsConfig.hardwareKey + "</hardwareKey>\n"
                        + "      <fileType xsi:type=\"xsd:string\">" + fileType + "</fileType>\n"
                        + "      <id xsi:type=\"xsd:string\">" + id + "</id>\n"
                        + "      <chunkOffset xsi:type=\"xsd:int\">" + chunkOffset + "</chunkOffset>\n"
                        + "      <chunkSize xsi:type=\"xsd:int\">" + chunkSize + "</chunkSize>\n"
                        + "    </tns:GetDependency>\n"
                        + "  </soap:Body>\n"
                        + "</soap:Envelope>",
                "file", -1L);
        // android.util.Base64 throws IllegalArgumentException when the returned text has incorrect
        // padding, so a bad response surfaces here as an exception.
        return Base64.decode(decoded, Base64.DEFAULT);
    }


    /**
     * Sends a GetWeather request carrying only the two keys and returns whatever the data element
     * holds.
     */
    @Override
    public final String getDisplayId() throws Exception {
        return callSoap("getWeather", ""
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n"
                + "  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n"
                + "    <tns:GetWeather>\n"
                + "      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>\n"
                + "      <hardwareKey xsi:type=\"xsd:string\">" + XmdsConfig.hardwareKey + "</hardwareKey>\n"
                + "    </tns:GetWeather>\n"
                + "  </soap:Body>\n"
                + "</soap:Envelope>", "data", 300L);
    }
}
