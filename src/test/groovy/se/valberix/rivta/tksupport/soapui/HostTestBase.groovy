/*
 * Builds the stand-in SoapUI objects through the example host from files in a temporary project
 * folder, as a script gets them.
 */
package se.valberix.rivta.tksupport.soapui

import example.SoapUIHost
import org.junit.Rule
import org.junit.rules.TemporaryFolder

abstract class HostTestBase {
    static final String SETTINGS = 'RecordElementPath=//r:record\nxmlns:r=urn:example:records\n'

    @Rule
    public TemporaryFolder folder = new TemporaryFolder()

    File file(String name, String text) {
        def file = new File(folder.root, name)
        file.setText(text, 'UTF-8')
        return file
    }

    static String envelope(String content) {
        '<?xml version="1.0" encoding="UTF-8"?><soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/">' +
                "<soap:Body><r:Records xmlns:r=\"urn:example:records\">${content}</r:Records></soap:Body></soap:Envelope>"
    }

    // The script assertion bindings for a response holding these records
    Binding assertionBinding(String records, String contentType = 'text/xml; charset=UTF-8', String settings = SETTINGS) {
        file('project.properties', settings)
        def response = file('response.xml', envelope(records))
        file('response.xml.headers', "Content-Type: ${contentType}\n")
        return SoapUIHost.assertionBinding(folder.root, response, null)
    }

    ContentAssertions contentAssertions(String records, String contentType = 'text/xml; charset=UTF-8') {
        def binding = assertionBinding(records, contentType)
        return new ContentAssertions(binding.context, binding.messageExchange, binding.log)
    }

    // The message of the assertion's failure, null when it passes
    static String failure(Closure assertion) {
        try {
            assertion()
        } catch (AssertionError e) {
            return e.message
        }
        return null
    }
}
