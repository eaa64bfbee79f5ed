/*
 * Declares what test scripts can read from a SoapUI exchange. This covers the request and message
 * text and their raw bytes and headers, and properties at several scopes. It also covers the
 * endpoint, the exchange timestamp and time taken, the project, suite and test case labels, and
 * the test-data logging settings.
 */
package se.valberix.rivta.tksupport.soapui

import com.eviware.soapui.support.types.StringToStringsMap

public interface ContextWrapper {
    String getProjectPath()

    String getMessage()

    String getProperty(String name)
    String getPropertyRecursive(String name)

    Map<String,String> getTestCaseProperties()

    Map<String,String> getProjectProperties()

    Map<String,String>  getProperties()

    String getContentType()

    String getRequest()

    String getTestCaseLabel()

    String getProjectLabel()

    Long getExchangeTimestamp()

    Long getTimeTaken()

    String getEndpoint()

    public String getSuitLabel()
    public StringToStringsMap getRequestHeaders()
    public StringToStringsMap getResponseHeaders()

    public byte[] getRawResponseData()
    public byte[] getRawRequestData()

    Boolean logTestData()
    String logTestDataPath()
    String logTestDataFilesAllowed()
}
