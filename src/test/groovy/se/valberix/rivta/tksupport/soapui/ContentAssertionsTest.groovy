/*
 * Exercises ContentAssertions through bindings that the example host builds from files in a
 * temporary project folder. Each test reads a check's outcome through failure, which gives null on
 * a pass and the AssertionError message otherwise. Records are written inside envelope's SOAP
 * body. The SETTINGS project properties point the record path at //r:record and bind the r prefix.
 * Most tests match only the start of a failure message, so a change to the wording of a
 * ContentAssertions message must be matched here.
 */
package se.valberix.rivta.tksupport.soapui

import org.junit.Test

import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertNull
import static org.junit.Assert.assertTrue

class ContentAssertionsTest extends HostTestBase {
    /**
     * The two records differ on purpose. Record 1 is active and has no note; record 2 is closed
     * and has note x. So every all-records and any-record check on r:status or r:note passes for
     * one record and fails for the other.
     */
    static final String RECORDS = '<r:record><r:id>1</r:id><r:status>active</r:status><r:name>Ann</r:name></r:record>' +
            '<r:record><r:id>2</r:id><r:status>closed</r:status><r:name>Bo</r:name><r:note>x</r:note></r:record>'
    /**
     * One Schematron rule that asks for an r:note in each r:record. It fails on record 1 of
     * RECORDS, and it passes on a record whose r:note is empty, because the test only asks that
     * the element exist.
     */
    static final String RULES = '''<schema xmlns="http://purl.oclc.org/dsdl/schematron"><ns prefix="r" uri="urn:example:records"/>
            <pattern><rule context="r:record"><assert test="r:note">A record needs a note</assert></rule></pattern></schema>'''

    @Test
    void setUpLogsTheExchangeOnlyWhenLogTestDataIsTrue() {
        // The Content-Type carries both charset and action parameters; this test only relies on
        // the exchange being logged.
        def binding = assertionBinding(RECORDS, 'application/soap+xml; charset=UTF-8; action="urn:GetRecords"')
        def logFolder = new File(folder.root, 'log')
        binding.context.setProperty('logTestDataPath', logFolder.path)
        binding.context.setProperty('logTestDataFilesAllowed', '5')
        // The log path and file limit are already set, so only this flag being other than true
        // keeps the constructor from creating the log folder.
        binding.context.setProperty('logTestData', 'no')
        new ContentAssertions(binding.context, binding.messageExchange)
        assertTrue(!logFolder.exists())

        // An upper-case TRUE is expected to turn logging on, so the flag's case must not matter.
        binding.context.setProperty('logTestData', 'TRUE')
        new ContentAssertions(binding.context, binding.messageExchange, binding.log).assertExactNumberOfRecords(2)
        // The log is written under the log path, then the project name, then the suite label, then
        // the test case label. The project name is the temporary folder's name, as
        // SoapUIHost.project takes it, and TestSuite and TestCase are the labels
        // SoapUIHost.assertionBinding sets.
        def logged = new File(logFolder, "${folder.root.name}/TestSuite/TestCase").listFiles()
        // Exactly one file: the construction with logging off wrote nothing.
        assertEquals(1, logged.length)
        assertTrue(logged[0].getText('UTF-8').contains('<r:name>Bo</r:name>'))
    }

    @Test
    void setUpFromAContextWrapperWithTestCaseSettingsOverProject() {
        // The project settings point records at //r:none, so the two records are found only if the
        // test case's RecordElementPath, set next, is read before the project's.
        def binding = assertionBinding(RECORDS, 'text/xml', SETTINGS.replace('//r:record', '//r:none'))
        binding.context.getTestCase().setPropertyValue('RecordElementPath', '//r:record')
        def wrapper = new TestContextWrapper(binding.context, binding.messageExchange, binding.log)
        def assertions = new ContentAssertions(wrapper, binding.log)
        assertions.assertExactNumberOfRecords(2)
        file('rules.xml', RULES)
        // The reported location is the first record, the one without r:note, given by its full
        // path from the envelope.
        assertTrue(failure { assertions.assertSchematronConstraints('rules.xml') }
                .startsWith('A record needs a note at /Envelope/Body/r:Records/r:record[1]'))
    }

    @Test
    void recordCounts() {
        def assertions = contentAssertions(RECORDS)
        assertNull(failure { assertions.assertNonEmptyResponse() })
        assertNull(failure { assertions.assertExactNumberOfRecords(2) })
        assertTrue(failure { assertions.assertExactNumberOfRecords(3) }.startsWith('Incorrect number of records'))
        // An empty records string leaves r:Records with no children, which is expected to fail as
        // a response without records.
        assertTrue(failure { contentAssertions('').assertNonEmptyResponse() }.startsWith('The response had no records'))
        // Empty project properties leave no RecordElementPath at all, so a record check is
        // expected to fail before any counting.
        def unset = assertionBinding(RECORDS, 'text/xml', '')
        def noPath = new ContentAssertions(unset.context, unset.messageExchange)
        assertTrue(failure { noPath.assertNonEmptyResponse() }.startsWith('No record definition'))
    }

    @Test
    void elementPresentOrAbsent() {
        def assertions = contentAssertions(RECORDS)
        assertNull(failure { assertions.assertElementExistsInAllRecords('r:id') })
        assertNull(failure { assertions.assertElementExistsInAnyRecord('r:note') })
        // A per-record failure names the record path and the one-based number of the first record
        // that breaks the rule.
        assertTrue(failure { assertions.assertElementExistsInAllRecords('r:note') }
                .startsWith('In //r:record record number 1: Element with path: r:note was missing'))
        assertTrue(failure { assertions.assertElementExistsInAnyRecord('r:other') }
                .startsWith('No records had an element at path r:other'))
        // An element that is present but empty is expected to fail with its own message, distinct
        // from a missing element.
        assertTrue(failure { contentAssertions('<r:record><r:id/></r:record>').assertElementExistsInAnyRecord('r:id') }
                .startsWith('In //r:record record number 1: Element with path: r:id was empty'))
        // Only record 2 has r:note, so excluded-in-any passes and excluded-in-all fails at record
        // 2. r:id occurs in both records, so excluded-in-any fails for it.
        assertNull(failure { assertions.assertElementExcludedInAnyRecord('r:note') })
        assertTrue(failure { assertions.assertElementExcludedInAllRecords('r:note') }
                .startsWith('In //r:record record number 2: Expected element at path r:note to be excluded but was found'))
        assertTrue(failure { assertions.assertElementExcludedInAnyRecord('r:id') }
                .startsWith('Expected element at path r:id to be excluded from at least one record but was found in all'))
    }

    @Test
    void elementValues() {
        def assertions = contentAssertions(RECORDS)
        assertNull(failure { assertions.assertSpecificValueInAnyRecord('r:status', 'active') })
        assertTrue(failure { assertions.assertSpecificValueInAnyRecord('r:status', 'gone') }
                .startsWith('No records had matching value at path r:status (expected: [gone])'))
        // Record 2 holds closed, so the all-records check fails there and lists the values found
        // next to those expected.
        assertTrue(failure { assertions.assertSpecificValueInAllRecords('r:status', 'active') }
                .startsWith('In //r:record record number 2:  No element had matching value at path r:status (values: [closed], expected: [active])'))
        assertNull(failure { assertions.assertValidValuesInAllRecords('r:status', ['active', 'closed']) })
        assertNull(failure { assertions.assertNoForbiddenValueInAnyRecord('r:status', 'gone') })
        // The record with an empty r:status comes first, so the RECORDS entries become numbers 2
        // and 3. The closed record is therefore number 3, and the empty element is listed as value
        // null.
        def withEmpty = contentAssertions('<r:record><r:status/></r:record>' + RECORDS)
        assertTrue(failure { withEmpty.assertNoForbiddenValueInAnyRecord('r:status', 'closed') }
                .startsWith('In //r:record record number 3: Forbidden value(s) [closed] found in element at path r:status'))
        assertTrue(failure { withEmpty.assertSpecificValueInAllRecords('r:status', 'active') }
                .startsWith('In //r:record record number 1:  No element had matching value at path r:status (values: [null]'))
    }

    @Test
    void schematronRulesRelativeToTheProjectFolder() {
        // rules.xml sits in the project folder and is passed by a relative name, which is expected
        // to resolve against that folder.
        file('rules.xml', RULES)
        def assertions = contentAssertions(RECORDS)
        // The single record has an r:note, even though it is empty, so the rule holds.
        assertNull(failure { contentAssertions('<r:record><r:note/></r:record>').assertSchematronConstraints('rules.xml') })
        assertTrue(failure { assertions.assertSchematronConstraints('rules.xml') }
                .startsWith('A record needs a note at /Envelope/Body/r:Records/r:record[1]'))
    }

    @Test
    void encodingOfContentTypeAndProlog() {
        assertNull(failure { contentAssertions(RECORDS, 'text/xml; charset=UTF-8').assertValidEncoding() })
        // Without a charset in the Content-Type, the check passes against envelope's UTF-8 prolog.
        assertNull(failure { contentAssertions(RECORDS, 'text/xml').assertValidEncoding() })
        def latin = failure { contentAssertions(RECORDS, 'text/xml; charset=ISO-8859-1').assertValidEncoding() }
        // The expected message shows the header lowercased, and it reports both an invalid
        // Content-Type and a mismatch with the prolog.
        assertTrue(latin.startsWith('Invalid Content-Type: text/xml; charset=iso-8859-1,\n Encoding mismatch between'))
        def binding = assertionBinding(RECORDS, 'text/xml; charset=UTF-8')
        // Only the raw bytes get the utf-16 prolog, while responseContent keeps the one that was
        // read. The failure therefore shows that the prolog is taken from the raw data.
        binding.messageExchange.response.rawResponseData = '<?xml version="1.0" encoding="utf-16"?><a/>'.bytes
        assertTrue(failure { new ContentAssertions(binding.context, binding.messageExchange).assertValidEncoding() }
                .startsWith('Encoding mismatch between Content-Type [text/xml; charset=utf-8] and XML Prolog'))
        def soap12 = assertionBinding(RECORDS, 'application/soap+xml; charset=UTF-8; action="urn:GetRecords"')
        // A standalone attribute in the prolog and an action parameter in the header are both
        // expected not to affect the comparison of charset and encoding.
        soap12.messageExchange.response.rawResponseData = '<?xml version="1.0" encoding="UTF-8" standalone="yes"?><a/>'.bytes
        assertNull(failure { new ContentAssertions(soap12.context, soap12.messageExchange).assertValidEncoding() })
    }

    @Test
    void embeddedDocBook() {
        // The DocBook article is embedded as escaped text, so the element's text value is the
        // article markup itself.
        def article = { String body -> "<r:record><r:doc>&lt;article&gt;${body}&lt;/article&gt;</r:doc></r:record>" }
        assertNull(failure { contentAssertions(article('&lt;title&gt;T&lt;/title&gt;')).assertDocBookContentInAnyElement('r:doc') })
        // A table element is expected to be rejected as not allowed in the embedded DocBook.
        assertTrue(failure { contentAssertions(article('&lt;table/&gt;')).assertDocBookContentInAnyElement('r:doc') }
                .startsWith('Element table is not allowed'))
        // r:name holds plain text, so no DocBook is found in it.
        assertTrue(failure { contentAssertions(RECORDS).assertDocBookContentInAnyElement('r:name') }.startsWith('No DocBook found'))
    }

    @Test
    void embeddedBase64() {
        // The first record's r:file is empty and the second holds Base64 for five bytes, so the
        // any-element check passes on the second record.
        def assertions = contentAssertions('<r:record><r:file/></r:record><r:record><r:file>aGVsbG8=</r:file></r:record>')
        assertNull(failure { assertions.assertBase64ContentInAnyElement('r:file', 'hello.txt') })
        // With no folder argument, the decoded file is written to test-output under the project
        // folder.
        assertEquals('hello', new File(folder.root, 'test-output/hello.txt').text)
        def other = folder.newFolder('other')
        // The five decoded bytes exceed the four-byte limit, yet the file is still written to the
        // given folder, as the next line checks.
        assertTrue(failure { assertions.assertBase64ContentInAnyElement('r:file', 'big.txt', 4, other) }
                .startsWith('File size 5 is larger than limit 4 bytes'))
        assertTrue(new File(other, 'big.txt').exists())
        assertTrue(failure { assertions.assertBase64ContentInAnyElement('r:none') }.startsWith('Embedded Base64 content not found'))
    }

    @Test
    void ownRecordRules() {
        def assertions = contentAssertions(RECORDS)
        // The closure receives each ContentRecord in turn, and a record for which it returns false
        // fails with the given text and the record's number.
        assertNull(failure { assertions.assertForAllRecords({ it.firstElementAt('r:id') in ['1', '2'] }, 'Bad id') })
        assertTrue(failure { assertions.assertForAllRecords({ it.firstElementAt('r:status') == 'active' }, 'Not active') }
                .startsWith('In //r:record record number 2: Not active'))
        assertNull(failure { assertions.assertForAnyRecord({ it.allElementsAt('r:note') == ['x'] }, 'No note') })
        assertTrue(failure { assertions.assertForAnyRecord({ it.allElementsAt('r:none') }, 'None') }.startsWith('None'))
        // assertForListOfRecords hands the whole list, in response order, to one closure call. The
        // ids therefore read 1 then 2.
        assertNull(failure { assertions.assertForListOfRecords({ it*.firstElementAt('r:id') == ['1', '2'] }, 'Order') })
        assertTrue(failure { assertions.assertForListOfRecords({ it.size() > 2 }, 'Too few') }.startsWith('Too few'))
    }

    @Test
    void stringLength() {
        def assertions = contentAssertions(RECORDS)
        // Ann has 3 characters and Bo has 2. The range 3..5 holds for Ann, so the bounds are
        // inclusive, while 4..5 holds for neither name.
        assertNull(failure { assertions.assertElementStringLengthInAnyRange('r:name', 3, 5) })
        assertTrue(failure { assertions.assertElementStringLengthInAnyRange('r:name', 4, 5) }
                .startsWith('No records had an element with a textstring within the given range at path r:name'))
        // With a single record, the any-record failure names the record and reports the actual
        // length, here 3 against the range 1..2.
        assertTrue(failure { contentAssertions('<r:record><r:name>Ann</r:name></r:record>').assertElementStringLengthInAnyRange('r:name', 1, 2) }
                .startsWith('In //r:record record number 1: Element with path: r:name is not within the given character count range. String length is 3'))
    }

    @Test
    void filteredResponseAgainstAllRecords() {
        // The full response's records are the reference set. The active filter keeps only record
        // 1, and id renders each record as its r:id text.
        def allRecords = contentAssertions(RECORDS).getContentRecords()
        def active = { it.firstElementAt('r:status') == 'active' }
        def id = { it.firstElementAt('r:id') }
        def filtered = contentAssertions('<r:record><r:id>1</r:id></r:record>')
        // A response holding only id 1 matches what the active filter keeps, so nothing is missing
        // and nothing extra.
        assertNull(failure { filtered.assertFilteredResponse(allRecords, active, id) })
        // Under the filter that keeps everything, id 2 is expected but absent, and the optional
        // fourth argument prefixes the message.
        assertTrue(failure { filtered.assertFilteredResponse(allRecords, { true }, id, 'All: ') }
                .startsWith('All: Expected record missing from the response: 2'))
        // The full response under the active filter contains id 2, which the filter excludes.
        assertTrue(failure { contentAssertions(RECORDS).assertFilteredResponse(allRecords, active, id) }
                .startsWith('Record not expected in the response: 2'))
    }

    @Test
    void recordPathAndNamespacesStoredAsProjectProperties() {
        // The settings are empty, so the record path and namespace come only from the static
        // setters. These store them as project properties, the namespace as xmlns:s.
        def binding = assertionBinding('<s:item xmlns:s="urn:s"/>', 'text/xml', '')
        def project = binding.context.getTestCase().getProject()
        ContextHelperTK.setRecordElementPath('//s:item', project)
        ContextHelperTK.setXmlNamespaces([s: 'urn:s'], project)
        assertEquals('urn:s', project.getPropertyValue('xmlns:s'))
        // ContentAssertions is built after the setters, so it reads the new project properties and
        // counts the one s:item.
        new ContentAssertions(binding.context, binding.messageExchange).assertExactNumberOfRecords(1)
    }

    @Test
    void failMarksTheRunningTestFailed() {
        def binding = assertionBinding(RECORDS)
        // fail is expected to record its message on the test runner, where SoapUIHost.main also
        // reads failures.
        new ContextHelperTK(binding.context, binding.messageExchange, binding.log).fail('Wrong answer')
        assertEquals('Wrong answer', binding.context.getTestRunner().failure)
    }
}
