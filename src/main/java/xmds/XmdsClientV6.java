/*
 * Reports protocol level 6 and implements fault reporting on top of Xmds5Client. checkFile builds
 * a ReportFaults SOAP envelope by string concatenation from the inherited serverKey and the
 * configured hardware key, and sends it through the inherited callSoap. It reads the success
 * element back as a boolean.
 */
package xmds;

import com.google.common.xml.XmlEscapers;

import uk.org.galrivio.xmds.XmdsConfig;

// Protocol version 6.
public class XmdsClientV6 extends Xmds5Client {
    public XmdsClientV6(String xmdsUrl, int schemaVersion, String key) {
        super(xmdsUrl, schemaVersion, key);
    }

    @Override
    public int getVersion() {
        return 6;
    }

    /**
     * Only the fault text is XML-escaped. The result is true only when success reads "true" in any
     * letter case. Because getVersion() yields 6 here and 7 in XmdsClientV7, the conditional
     * version element is left out.
     */
    @Override
    public final boolean checkFile(String source_url) throws Exception {
        return callSoap("reportFaults", ""
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n"
                + "  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n"
                + "    <tns:ReportFaults>\n"
                + (getVersion() == 3 ? ("      <version xsi:type=\"xsd:string\">" + getVersion() + "</version>\n") : "")
                + "      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>\n"
                + "      <hardwareKey xsi:type=\"xsd:string\">" + XmdsConfig.hardwareKey + "</hardwareKey>\n"
                + "      <fault xsi:type=\"xsd:string\">" + XmlEscapers.xmlContentEscaper().escape(source_url) + "</fault>\n"
                + "    </tns:ReportFaults>\n"
                + "  </soap:Body>\n"
                + "</soap:Envelope>", "success", 300L).equalsIgnoreCase("true");
    }
}
