/*
 * Exercises MockHelper and XmlDataReaderMock with mock bindings that SoapUIHost.mockBinding builds
 * from a temporary project folder. The folder holds a schema, a Schematron rule file, a fixed
 * response with id 7, and a request whose body each test chooses. records.xsd, picked up by its
 * .xsd suffix, makes Records hold one int id, and the rule asks for a positive id. So the request
 * ids 1, one and 0 select the passing, schema-failing and rule-failing cases.
 */
package se.valberix.rivta.tksupport.soapui

import example.SoapUIHost
import org.junit.Test
import se.valberix.rivta.tksupport.soapui.datasource.XmlDataReaderMock

import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertFalse
import static org.junit.Assert.assertNull
import static org.junit.Assert.assertTrue

class MockHelperTest extends HostTestBase {

    // The mock script bindings for a request with this content, in a project with a schema and rules
    Binding mockBinding(String content) {
        file('records.xsd', '''<xs:schema xmlns:xs="http://www.w3.org/2001/XMLSchema" targetNamespace="urn:example:records"
            elementFormDefault="qualified"><xs:element name="Records"><xs:complexType><xs:sequence>
            <xs:element name="id" type="xs:int"/></xs:sequence></xs:complexType></xs:element></xs:schema>''')
        file('rules.xml', '''<schema xmlns="http://purl.oclc.org/dsdl/schematron"><ns prefix="r" uri="urn:example:records"/>
            <pattern><rule context="r:Records"><assert test="r:id &gt; 0">The id must be positive</assert></rule></pattern></schema>''')
        file('response.xml', envelope('<r:id>7</r:id>'))
        // Only the request gets a headers file, so the Content-Type written to the stored exchange
        // is the request's.
        file('request.xml.headers', 'Content-Type: text/xml; charset=UTF-8\n')
        return SoapUIHost.mockBinding(folder.root, file('request.xml', envelope(content)), new File(folder.root, 'response.xml'))
    }

    MockHelper helper(String content) {
        def binding = mockBinding(content)
        return new MockHelper(binding.mockRequest, binding.mockOperation)
    }

    @Test
    void emptyElementsInRequest() {
        assertEquals('', helper('<r:id>1</r:id>').getEmptyElementsInRequest())
        // An empty element is reported by its path without prefixes, each entry ending in a full
        // stop, a space and a newline.
        assertEquals('/Envelope/Body/Records/id is empty. \n', helper('<r:id/>').getEmptyElementsInRequest())
    }

    @Test
    void schemaErrorsInRequest() {
        assertNull(helper('<r:id>1</r:id>').getSchemaErrorsInRequest())
        def errors = helper('<r:id>one</r:id>').getSchemaErrorsInRequest()
        // The message carries the schema validator's code for the text one, which is not an
        // xs:int.
        assertTrue(errors, errors.startsWith('Schema validation failed: [ \ncvc-datatype-valid.1.2.1: \'one\''))
    }

    @Test
    void schematronErrorsInRequest() {
        assertNull(helper('<r:id>1</r:id>').getSchematronErrorsInRequest('rules.xml'))
        // The rule file may be named relative to the project folder or passed as a File; both
        // forms are expected to find the same rules.
        assertEquals('Schematron validation failed: [ \nThe id must be positive at /Envelope/Body/r:Records]',
                helper('<r:id>0</r:id>').getSchematronErrorsInRequest(new File(folder.root, 'rules.xml')))
    }

    @Test
    void storeRequestResponseWritesAFileAndPrunesOldOnes() {
        def binding = mockBinding('<r:id>1</r:id>')
        def logFolder = new File(folder.root, "log/${folder.root.name}")
        binding.context.logTestDataPath = new File(folder.root, 'log').path
        binding.context.logTestDataFilesAllowed = '1'
        new MockHelper(binding.context, binding.mockResult).storeRequestResponse()
        // logTestData is unset, so storing writes nothing and does not create the log folder.
        assertFalse(logFolder.exists())

        binding.context.logTestData = 'true'
        logFolder.mkdirs()
        ['old1.xml', 'old2.xml'].each { new File(logFolder, it).text = 'old' }
        // With one file allowed and two old files present, the store is expected to leave exactly
        // two files, one of them new.
        new MockHelper(binding.context, binding.mockResult).storeRequestResponse()
        def files = logFolder.listFiles()
        assertEquals(2, files.length)
        def text = files.find { !it.name.startsWith('old') }.getText('UTF-8')
        // The stored text has the headers, a blank line, then a REQUEST marker, and it contains
        // both the request's id 1 and the response's id 7.
        assertTrue(text.contains('Content-Type: text/xml; charset=UTF-8\n\n<!------------------ REQUEST ---------------------->\n'))
        assertTrue(text.contains('<r:id>1</r:id>') && text.contains('<r:id>7</r:id>'))
    }

    @Test
    void globalDataLoadedIntoTheMockContext() {
        def context = mockBinding('<r:id>1</r:id>').context
        // data.xml is written after the binding is built. load is expected to read it by default
        // from the project folder and to put the globaldata children into the context's
        // properties.
        file('data.xml', '<data><globaldata><patientId>191212121212</patientId></globaldata></data>')
        new XmlDataReaderMock(context).load()
        assertEquals('191212121212', context.patientId)
        file('other.xml', '<data><globaldata><patientId>2</patientId></globaldata></data>')
        new XmlDataReaderMock(context, 'other.xml').load()
        assertEquals('2', context.getProperty('patientId'))
        try {
            // A data file that does not exist is rejected by the constructor, before load is ever
            // called.
            new XmlDataReaderMock(context, new File(folder.root, 'none.xml'))
            assert false
        } catch (IllegalArgumentException e) {
            assertTrue(e.message.startsWith('dataFile does not exist: '))
        }
    }
}
