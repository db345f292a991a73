/*
 * Sends the version-5 form of the display registration call to the server. registerDisplay builds
 * a RegisterDisplay SOAP envelope from its arguments, the shared config and this client's server
 * key. It hands the envelope to callSoap, which posts it and returns the text of the
 * ActivationMessage element from the reply.
 */
package xmds;

import uk.org.galrivio.xmds.XmdsConfig;

public class Xmds5Client extends XmdsVersionedClient {
    public Xmds5Client(String serviceUrl, int retries, String serverKey) {
        super(serviceUrl, retries, serverKey);
    }
    @Override
    public int getVersion() { return 5; }

    @Override
    public String registerDisplay(String clientVersion, int clientCode, String macAddress, String xmrChannel, String xmrPubKey, String operatingSystem) throws Exception {
        // Only displayName goes through escapeXml; the other values are placed into the XML as
        // they are. The operatingSystem element is filled from getDeviceInfo()'s JSON, and 300 is
        // callSoap's whole-call timeout in seconds.
        return this.callSoap("registerDisplay", "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n"
                + "  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n"
                + "    <tns:RegisterDisplay>\n"
                + "      <version xsi:type=\"xsd:string\">" + this.getVersion() + "</version>\n"
                + "      <serverKey xsi:type=\"xsd:string\">" + this.serverKey + "</serverKey>\n"
                + "      <hardwareKey xsi:type=\"xsd:string\">" + XmdsConfig.hardwareKey + "</hardwareKey>\n"
                + "      <displayName xsi:type=\"xsd:string\">" + escapeXml(XmdsConfig.displayName) + "</displayName>\n"
                + "      <clientType xsi:type=\"xsd:string\">android</clientType>\n"
                + "      <clientVersion xsi:type=\"xsd:string\">" + clientVersion + "</clientVersion>\n"
                + "      <clientCode xsi:type=\"xsd:int\">" + clientCode + "</clientCode>\n"
                + "      <operatingSystem xsi:type=\"xsd:string\">" + getDeviceInfo() + "</operatingSystem>\n"
                + "      <macAddress xsi:type=\"xsd:string\">" + macAddress + "</macAddress>\n"
                + "      <xmrChannel xsi:type=\"xsd:string\">" + xmrChannel + "</xmrChannel>\n"
                + "      <xmrPubKey xsi:type=\"xsd:string\">" + xmrPubKey + "</xmrPubKey>\n"
                + "    </tns:RegisterDisplay>\n"
                + "  </soap:Body>\n"
                + "</soap:Envelope>", "ActivationMessage", 300);
    }

}
