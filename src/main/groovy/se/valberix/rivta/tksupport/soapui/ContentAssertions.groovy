/*
 * Wraps a SoapUI script step's test context and message exchange in one helper object and exposes
 * assertion methods over the response: record counts, element presence and values, Schematron
 * rules, encoding, DocBook and base64 content, timestamps, string lengths and filtered subsets.
 * Each public assertion asks either the helper or a validator built on that helper for a list of
 * error strings. The private assertNoErrors then turns a non-empty list into a single Groovy
 * assert failure that carries all the errors. The helper is created once in the constructor and
 * shared by every call, so one instance serves the message of one step. Most record checks need a
 * recordPath property to be set in the context beforehand.
 */
package se.valberix.rivta.tksupport.soapui

import com.eviware.soapui.model.iface.MessageExchange
import com.eviware.soapui.model.testsuite.TestRunContext

import se.valberix.rivta.tksupport.soapui.validation.DocBookValidator
import se.valberix.rivta.tksupport.soapui.validation.FilterOracle
import se.valberix.rivta.tksupport.soapui.validation.SchematronValidatorTK
import se.valberix.rivta.tksupport.soapui.validation.TimeFilterValidator

/**
 * This facade combines methods intended for content testing of messages the the test suite. It is intended
 * to be use within a specific script test step.
 */
class ContentAssertions {

    /**
     * Set once by whichever constructor runs and never reassigned; every assertion and every
     * validator built here reads the message through this one object.
     */
    private ContextHelperTK contextHelper

    /**
     * Create a new ContentAssertions instance
     * @param context The test context available from the script test step
     * @param messageExchange The messageExchange available from the script test step
     * @param log The test log available from the script test step (optional)
     */
    ContentAssertions(TestRunContext context, MessageExchange messageExchange, log) {
        // Builds the helper from the raw SoapUI context and the message exchange, the form
        // available inside a script assertion.
        contextHelper = new ContextHelperTK(context, messageExchange, log)
        // Called during construction, so test data is logged once per instance, before any
        // assertion can fail.
        contextHelper.logTestData()
    }

    /**
     * Create a new ContentAssertions instance
     * @param context The test context available from the script test step
     * @param log The test log available from the script test step (optional)
     */
    ContentAssertions(ContextWrapper context, log) {
        // Builds the helper from an already wrapped context; unlike the other constructor, no
        // message exchange is passed.
        contextHelper = new ContextHelperTK(context, log)
        contextHelper.logTestData()
    }

    /**
     * Create a new ContentAssertions instance (no logger)
     * @param context The test context available from the script test step
     * @param messageExchange The messageExchange available from the script test step
     */
    ContentAssertions(TestRunContext context, MessageExchange messageExchange) {
        // Delegates to the three-argument constructor with a null log, so the helper and
        // logTestData still run.
        this(context, messageExchange, null)
    }

    /**
     * Assert that the response set contains at least one record, requires that the recordPath property
     * has been set appropriate in the context
     */
    void assertNonEmptyResponse() {
        // The helper resolves the records. Per the method's docs this depends on recordPath, so a
        // missing property shows up in the helper rather than here.
        def records = contextHelper.getRecordsList()
        def numberOfRecords = records.size()
        // An empty record list gives size 0, which fails with the fixed message and no extra
        // detail.
        assert numberOfRecords > 0, "The response had no records"
    }

    /**
     * Assert that the response set contains exactly <expected> records, requires that the recordPath property
     * has been set appropriate in the context
     * @param expected The expected number of records
     */
    void assertExactNumberOfRecords(int expected) {
        def records = contextHelper.getRecordsList()
        def numberOfRecords = records.size()
        // Strict equality: expected 3 with 4 records fails. The message does not include either
        // count.
        assert numberOfRecords == expected, "Incorrect number of records"
    }

    /**
     * Assert that an element (xPath) with any value exists in at least one record, requires that the recordPath property
     * has been set appropriate in the context
     * @param xPath The element to be searched for
     */
    void assertElementExistsInAnyRecord(String xPath) {
        // Same helper call as assertElementExistsInAllRecords; the only difference is the false
        // flag, which this method's name ties to the any-record check.
        def errors = contextHelper.validateRecordsHaveElement(xPath, false)
        assertNoErrors(errors)
    }

    /**
     * Assert that an element (xPath) with any value exists in all records, requires that the recordPath property
     * has been set appropriate in the context
     * @param xPath The element to be searched for
     */
    void assertElementExistsInAllRecords(String xPath) {
        // Passing true selects the all-records variant of the same helper check.
        def errors = contextHelper.validateRecordsHaveElement(xPath, true)
        assertNoErrors(errors)
    }

    /**
     * Assert that an element (xPath) with any value does not exist in at least one record, requires that the recordPath
     * property has been set appropriate in the context
     * @param xPath The element to be searched for
     */
    void assertElementExcludedInAnyRecord(String xPath) {
        // The exclusion check mirrors the existence check, with false for the any-record variant.
        def errors = contextHelper.validateElementExcludedFromRecords(xPath, false)
        assertNoErrors(errors)
    }

    /**
     * Assert that an element (xPath) with any value does not exist in all records, requires that the recordPath
     * property has been set appropriate in the context
     * @param xPath The element to be searched for
     */
    void assertElementExcludedInAllRecords(String xPath) {
        // True asks the helper to apply the exclusion check to all records.
        def errors = contextHelper.validateElementExcludedFromRecords(xPath, true)
        assertNoErrors(errors)
    }

    /**
     * Assert that an element (xPath) with specific value exists in at least one record, requires that the
     * recordPath property has been set appropriate in the context
     * @param xPath The element to be searched for
     * @param expectedValue The specific value searched for
     */
    void assertSpecificValueInAnyRecord(String xPath, String expectedValue) {
        // The single expected value is wrapped in a one-element list, so one helper method serves
        // both a fixed value and a list of valid values.
        def errors = contextHelper.validateRecordsHaveElementValue(xPath, [expectedValue], false)
        assertNoErrors(errors)
    }

    /**
     * Assert that an element (xPath) with specific value exists in all records, requires that the
     * recordPath property has been set appropriate in the context
     * @param xPath The element to be searched for
     * @param expectedValue The specific value searched for
     */
    void assertSpecificValueInAllRecords(String xPath, String expectedValue) {
        // Same list wrapping as the any-record variant, with true for the all-records mode.
        def errors = contextHelper.validateRecordsHaveElementValue(xPath, [expectedValue], true)
        assertNoErrors(errors)
    }

    /**
     * Assert that an element (xPath) with a valid value exists in all records, requires that the
     * recordPath property has been set appropriate in the context
     * @param xPath The element to be searched for
     * @param validValues List of valid values
     */
    void assertValidValuesInAllRecords(String xPath, List validValues) {
        // The caller's list is passed as is. Any listed value is accepted, so ['A','B'] allows
        // records holding either A or B.
        def errors = contextHelper.validateRecordsHaveElementValue(xPath, validValues, true)
        assertNoErrors(errors)
    }

    /**
     * Assert that an element (xPath) with a forbidden value does not exist in any record, requires that the
     * recordPath property has been set appropriate in the context
     * @param xPath The element to be searched for
     * @param forbiddenValue The value not allowed
     */
    void assertNoForbiddenValueInAnyRecord(String xPath, String forbiddenValue) {
        // One forbidden value is wrapped in a list. No all/any flag exists here; the helper call
        // takes only the path and the values.
        def errors = contextHelper.validateValueExcludedFromRecords(xPath, [forbiddenValue])
        assertNoErrors(errors)
    }

    /**
     * Assert that the records adheres to schematron constraints
     * @param constraintsFilePath The path to the schematron constraints file (default is 'constraints.xml')
     */
    void assertSchematronConstraints(String constraintsFilePath='constraints.xml') {
        // A new validator is created on each call, so no validation state carries over between
        // assertions.
        def validator = new SchematronValidatorTK()
        def message = contextHelper.getMessage()
        // The helper's file path is the base folder, so a relative constraints path resolves
        // against it. With the default, a base of tests gives tests/constraints.xml.
        def path = contextHelper.getFilePath()
        def failures = validator.validateMessage(message, new File(path, constraintsFilePath))
        // Each failure is flattened to "text at location", so a failure with text Missing id at
        // /a/b yields "Missing id at /a/b". Collecting into a new ArrayList gives the List of
        // strings that assertNoErrors expects.
        def errors = failures.collect(new ArrayList()) { it.text + " at " + it.location}
        assertNoErrors(errors)
    }

    /**
     * Assert that the encoding is correct
     */
    void assertValidEncoding() {
        // The accepted encoding names are fixed here rather than taken from the caller. How they
        // are compared with the message is up to the helper.
        def errors = contextHelper.validateEncoding(['utf-8', 'utf-16' ,''])
        assertNoErrors(errors)
    }

    /**
     * Assert that a DocBook document is found and correctly structured
     * @param xpath The expression used to locate the DocBook
     * @param allowedElements List of elements allowed in the DocBook document (optional)
     */
    void assertDocBookContentInAnyElement(String xPath, List<String> allowedElements = ['article', 'info', 'title', 'para', 'section', 'bibliography']) {
        // If the caller omits allowedElements, the default six-element list is used. The validator
        // reads content through the shared helper.
        def docBookValidator = new DocBookValidator(contextHelper, allowedElements)
        // The false flag matches the any-element wording of the method name.
        def errors = docBookValidator.validateDocBook(xPath, false)
        assertNoErrors(errors)
    }

    /**
     * Assert that a base64 encoded text (or binary) file is found and correctly encoded.
     * @param xpath The expression used to locate the encoded content
     * @param fileName The name of file where the decoded content will be stored, if null the decoded file will not be saved (default is null)
     * @param maxFileSize The maximum allowable file size in bytes, if 0 any file size is ok (default is 0)
     * @param folder Path to the folder in which the file will be saved (default is the test files folder)
     */
    void assertBase64ContentInAnyElement(String xPath, String fileName=null, int maxFileSize=0, File folder=null) {
        // The optional arguments are forwarded unchanged, so the meaning of a null fileName, a
        // zero maxFileSize and a null folder is settled by the helper, not here.
        def errors = contextHelper.validateAndSaveEmbeddedBase64(xPath, fileName, maxFileSize, folder)
        assertNoErrors(errors)
    }

    /**
     * Assert that the element (xPath) contains a timestamp within the range defined by the lower and upper limit.
     * If any of the limits are empty, that limit is ignored.
     * @param xPath The expression used to locate the timestamp
     * @param lowerLimit Lower limit of the valid range (YYYY-MM-DDThh:mm:ss)
     * @param upperLimit Upper limit of the valid range (YYYY-MM-DDThh:mm:ss)
     * @param requireElement If true the existence of the element is required (default is false)
     */
    void assertTimestampInRange(String xPath, String lowerLimit, String upperLimit, boolean requireElement=false) {
        // One validator class serves all timestamp checks. Here both limits come from the caller
        // and either may be empty.
        def validator = new TimeFilterValidator(contextHelper, lowerLimit, upperLimit)
        def errors = validator.validateTimestampInRange(xPath, requireElement)
        assertNoErrors(errors)
    }

    /**
     * Assert that the element (xPath) contains a timestamp outside the range defined by the lower and upper limit.
     * If any of the limits are empty, that limit is ignored.
     * @param xPath The expression used to locate the timestamp
     * @param lowerLimit Lower limit of the valid range (YYYY-MM-DDThh:mm:ss)
     * @param upperLimit Upper limit of the valid range (YYYY-MM-DDThh:mm:ss)
     * @param requireElement If true the existence of the element is required (default is false)
     */
    void assertTimestampOutsideRange(String xPath, String lowerLimit, String upperLimit, boolean requireElement=false) {
        // Built exactly like the in-range check; only the validation method differs.
        def validator = new TimeFilterValidator(contextHelper, lowerLimit, upperLimit)
        def errors = validator.validateTimestampOutsideRange(xPath, requireElement)
        assertNoErrors(errors)
    }

    /**
     * Assert that the element (xPath) contains a timestamp before the limit.
     * @param xPath The expression used to locate the timestamp
     * @param limit Upper limit (YYYY-MM-DDThh:mm:ss)
     * @param requireElement If true the existence of the element is required (default is false)
     */
    void assertTimestampIsBefore(String xPath, String limit, boolean requireElement=false) {
        // Only one limit is supplied; the other constructor slot is left null.
        def validator = new TimeFilterValidator(contextHelper, limit, null)
        def errors = validator.validateTimestampIsBeforeRange(xPath, requireElement)
        assertNoErrors(errors)
    }

    /**
     * Assert that the element (xPath) contains a timestamp after the limit.
     * @param xPath The expression used to locate the timestamp
     * @param limit Lower limit (YYYY-MM-DDThh:mm:ss)
     * @param requireElement If true the existence of the element is required (default is false)
     */
    void assertTimestampIsAfter(String xPath, String limit, boolean requireElement=false) {
        // As in assertTimestampIsBefore, one limit is supplied and the other slot is null, this
        // time in the opposite position.
        def validator = new TimeFilterValidator(contextHelper, null, limit)
        def errors = validator.validateTimestampIsAfterRange(xPath, requireElement)
        assertNoErrors(errors)
    }

    /**
     * Assert that the time perioden defined by the elements in (xPathStart) and (xPathEnd) is contained
     * within the range defined by the lower and upper limit.
     * If any of the limits are empty, that limit is ignored.
     * @param xPathStart The expression used to locate the timestamp for the start of the time period
     * @param xPathEnd The expression used to locate the timestamp for the end of the time period
     * @param lowerLimit Lower limit of the valid range (YYYY-MM-DDThh:mm:ss)
     * @param upperLimit Upper limit of the valid range (YYYY-MM-DDThh:mm:ss)
     * @param requireStart If true the existence of the start element is required (default is false)
     * @param requireEnd If true the existence of the end element is required (default is false)
     */
    void assertPartOfTimeperiodInRange(String xPathStart, String xPathEnd, String lowerLimit, String upperLimit, boolean requireStart=false, boolean requireEnd=false) {
        // Start and end paths go in together with separate requirement flags, so a period may lack
        // one end unless that end's flag is true.
        def validator = new TimeFilterValidator(contextHelper, lowerLimit, upperLimit)
        def errors = validator.validatePartOfTimeperiodInRange(xPathStart, xPathEnd, requireStart, requireEnd)
        assertNoErrors(errors)
    }

    /**
     * Assert that all records fulfills the record constraint function
     * @param recordConstraint A function that tests for a condition in the record
     * Example of record constraint: {record -> record.getFieldValue("COUNT") < 10}
     * @param errorMessage Error message will be pre-pended by the input parameters
     */
    void assertForAllRecords(Closure recordConstraint, String errorMessage) {
        // The closure is passed through untouched; the helper applies it to the records and builds
        // the error texts from errorMessage.
        def errors = contextHelper.validateForAllRecords(recordConstraint, errorMessage)
        assertNoErrors(errors)
    }
    
    /**
     *  Asserts that for some record that fulfills the record constraint function
     * @param recordConstraint A function that tests for a condition in the record
     * Example of record constraint: {record -> record.getFieldValue("COUNT") < 10}
     * @param errorMessage Error message will be pre-pended by the input parameters
     */
    void assertForAnyRecord(Closure recordConstraint, String errorMessage) {
        // Same inputs as assertForAllRecords; the helper decides that one matching record is
        // enough.
        def errors = contextHelper.validateForAnyRecord(recordConstraint, errorMessage)
        assertNoErrors(errors)
    }

    /**
     *  Assert that a record in the validRecords list fulfills the record constraint function
     * @param recordConstraint A function that tests for a condition in the record
     * Example of record constraint: {record -> record.getFieldValue("COUNT") < 10}
     * @param errorMessage Error message will be pre-pended by the input parameters
     */
    void assertForListOfRecords(Closure recordConstraint, String errorMessage) {
        // The helper chooses the records that the closure is applied to.
        def errors = contextHelper.validateForListOfRecords(recordConstraint, errorMessage)
        assertNoErrors(errors)
    }

    /**
     * Assert that there is an element matching the xPath that is within the range
     * @param xPath Expression to match
     * @param lowerLimit Lower limit of string length (if null, limit is ignored)
     * @param upperLimit Upper limit of string length (if null, limit is ignored)
     */
    void assertElementStringLengthInAnyRange(String xPath, Integer lowerLimit, Integer upperLimit) {
        // The limits are Integer, not int, so null can reach the helper; per the docs a null limit
        // is ignored.
        def errors = contextHelper.validateStringLength(xPath, lowerLimit, upperLimit)
        assertNoErrors(errors)
    }

    /**
     * Assert that a filtered response contains the correct subset of records
     * Example: to assert that invocationTime is between 00:00:00 and 23:59:59 earlier today add:
     * {record -> def filterTime = new Date() - 1
     *             def dateStr = filterTime.format("YYYY-MM-dd'T'HH:mm:ss")
     *             record.getFieldValue('invocationTime') < dateStr}
     *    for allRecords and
     *    {record -> def filterTime = new Date() - 1
     *             def dateStr = filterTime.format("YYYY-MM-dd'T'HH:mm:ss")
     *             record.getFieldValue('invocationTime') >= dateStr}
     *    for validRecords
     * @param allRecords List of all records
     * @param filterCondition Function where true result means that record is valid, see example
     * @param recordDescription Function that renders a string describing the record, see example
     * @param filterDescription Error message will be pre-pended by the input parameters
     */
    void assertFilteredResponse(List<ContentRecord> allRecords, Closure filterCondition, Closure recordDescription, String filterDescription='') {
        // The oracle keeps the full record list and both closures. The shared helper is supplied
        // only when validation runs.
        def oracle = new FilterOracle(allRecords, filterCondition, recordDescription)
        // The helper provides the response being judged against the subset that the oracle derives
        // from allRecords and filterCondition.
        def errors = oracle.validateFilteredResponse(contextHelper)
        // Only this method passes a prefix, so filterDescription appears directly before the
        // joined errors.
        assertNoErrors(errors, filterDescription)
    }

    /**
     * Returns the full record list
     */
    List<ContentRecord> getContentRecords() {
        // Returns the helper's records, which have the List of ContentRecord type that
        // assertFilteredResponse takes as allRecords.
        return contextHelper.getContentRecords()
    }

    /**
     * Forward failed assertion to testRunner
     * @param errors list of errors found during validation
     * @param messagePrefix Error message will be pre-pended by the list of input parameters
     */
    private void assertNoErrors(List<String> errors, String messagePrefix='') {
        // An empty list gives 0, and !0 is true in Groovy, so the assert passes with no errors.
        def numberOfErrors = errors.size()
        // The separator puts each error on its own line after the first: ['a','b'] becomes "a,\n
        // b".
        def message = errors.join(',\n ')
        // The prefix is joined with no separator, so a prefix F: with errors ['x'] gives the
        // failure message "F:x".
        assert (!numberOfErrors), messagePrefix + message
    }

}
