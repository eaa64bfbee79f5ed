/*
 * Writes one XML log file per SOAP message exchange, taking every value from the shared
 * ContextWrapper. storeTestRequestResponse files it under project/suite/test case, with a comment
 * block of test case properties followed by the raw request and response bytes decoded by their
 * charset. storeMockRequestResponse files it under the project only, with request and response
 * headers rebuilt as text ahead of the request and message strings. Both do nothing when test data
 * logging is off, and both prune old xml files in the target directory before writing a file named
 * by the exchange timestamp.
 */
package se.valberix.rivta.tksupport.soapui

import com.eviware.soapui.support.types.StringToStringsMap

/**
 * Contains utility-methods for storing request-response data from tests.
 */
public class RequestResponseLogger {

    private ContextWrapper cw

    protected RequestResponseLogger(ContextWrapper cw) {
        this.cw = cw
    }

    protected def void storeTestRequestResponse() {
        // Returning here means no directory is created or pruned while logging is disabled.
        if (!cw.logTestData()) {
            return
        }

        def testCaseName = cw.getTestCaseLabel()
        def testSuiteName = cw.getSuitLabel()
        def projectName = cw.getProjectLabel()
        // Each test case gets its own folder, e.g. <logPath>/MyProject/MySuite/MyCase.
        def logFilePath = new File(cw.logTestDataPath(), projectName + "/" + testSuiteName + "/" + testCaseName)

        // Pruning runs before the new file is written, so the count it checks excludes this file.
        prepareDirectory(logFilePath)
        def logFile = new File(logFilePath, getFormattedTimestamp() + " - " + testCaseName + ".xml")
        // The prolog must come first, since an XML declaration is only valid at the very start of
        // the document.
        def logText = getXmlProlog() + getTestCaseText() + getRequestResponseText()
        logFile.write(logText, "UTF-8")
    }

    protected def void storeMockRequestResponse() {
        if (!cw.logTestData()) {
            return
        }

        def logFilePath = new File(cw.logTestDataPath(), cw.getProjectLabel())

        prepareDirectory(logFilePath)
        def logFile = new File(logFilePath, getFormattedTimestamp() + ".xml")
        def logText = getXmlProlog() + getRequestResponseWithRecreatedHeadersText()
        logFile.write(logText, "UTF-8")
    }

    private def String getFormattedTimestamp() {
        return new Date(cw.getExchangeTimestamp()).format("yyyyMMdd-HHmmssSSS")
    }

    private def String getXmlProlog() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
    }

    private def String getTestCaseText() {
        def endpoint = cw.getEndpoint()
        def exchangeTimestamp = getFormattedTimestamp()
        def testCaseName = cw.getTestCaseLabel()
        def testCaseProperties = cw.getTestCaseProperties()
        def timeTaken = cw.getTimeTaken()
        return "<!----------------- TEST CASE PROPERTIES ---------- \n \n" +
                "Endpoint: " + endpoint + "\n" +
                "Date: " + exchangeTimestamp + "\n" +
                "Testcase: " + testCaseName + " \n" +
                "SOAP Message Exchange Time Taken: " + timeTaken + " milliseconds \n" +
                "Testcase properties: " + testCaseProperties +
                "--->\n \n"
    }

    private def String getRequestResponseText() {
        // Safe navigation yields null when there are no request headers or no Content-Type header.
        def requestContentType = cw.getRequestHeaders()?.get("Content-Type")?.get(0)
        return "<!------------------ REQUEST ---------------------->\n"  +
                getRawContentString(requestContentType, cw.getRawRequestData()) +
                "\n \n<!------------------ RESPONSE --------------------->\n" +
                getRawContentString(cw.getContentType(), cw.getRawResponseData())

    }

    // Decodes the raw data with the charset named in the content type, UTF-8 if none is given
    private def static String getRawContentString(String contentType, byte... rawData) {
        // Groovy truth treats both null and an empty array as false, so either gives an empty
        // section.
        if (!rawData) {
            return ""
        }
        // The group stops at the next parameter or quote, e.g. "text/xml; charset="UTF-8"; action=x"
        // gives "UTF-8".
        def contentTypeMatcher = contentType =~ /charset="?([^;\s"]+)/
        def contentTypeEncoding = contentTypeMatcher.size() ? contentTypeMatcher[0][1] : "UTF-8"
        return new String(rawData, contentTypeEncoding)
    }

    private def String getRequestResponseWithRecreatedHeadersText() {
        def String requestText = "<!--------------- REQUEST HEADERS ----------------->\n"
        requestText += formatHeaders(cw.getRequestHeaders())
        requestText += "\n" + "<!------------------ REQUEST ---------------------->\n"
        requestText += cw.getRequest()
        requestText += "\n\n" + "<!-------------- RESPONSE HEADERS ----------------->\n"
        requestText += formatHeaders(cw.getResponseHeaders())
        requestText += "\n" + "<!------------------ RESPONSE --------------------->\n"
        requestText += cw.getMessage()
        return requestText
    }

    private def static String formatHeaders(StringToStringsMap headersMap) {
        def headers = ""
        headersMap.each { header ->
            def value = header.value.size() == 1 ? header.value[0] : header.value.toString()
            headers += "${header.key}: ${value}\n"
        }
        return headers
    }

    // Creates the directory and removes surplus xml log files beyond the allowed number
    private void prepareDirectory(File logFilePath) {
        logFilePath.mkdirs()
        def logFiles = logFilePath.listFiles().findAll {
            // ==~ must match the whole name, so this keeps names ending in "xml".
            it.name ==~ /.*xml/
        }.sort { it.name } // names start with the timestamp, so the oldest comes first
        def numberOfLogFiles = logFiles.size()
        int numberOfLogFilesAllowed = cw.logTestDataFilesAllowed() as Integer
        // With 5 allowed: 6 files deletes one, 7 or more deletes two, and 5 or fewer deletes none.
        if ((numberOfLogFilesAllowed + 1) == numberOfLogFiles) {
            logFiles[0].delete()
        } else if (numberOfLogFiles > numberOfLogFilesAllowed) {
            logFiles[0].delete()
            logFiles[1].delete()
        }
    }

}
