/*
 * Checks the timestamp assertions on records read from XML content, which the tests get through
 * contentAssertions from HostTestBase. The failure helper is used so that it gives null when the
 * closure passes and the failure message when it fails. Each message names the first record that
 * fails, counted from 1. The last test calls the same checks on a single record, where they give
 * true or false.
 */
package se.valberix.rivta.tksupport.soapui

import org.junit.Test

import static org.junit.Assert.assertFalse
import static org.junit.Assert.assertNull
import static org.junit.Assert.assertTrue

class TimestampAssertionsTest extends HostTestBase {
    /**
     * The first record holds its time in compact digits and has an end; the second has an ISO time
     * and no r:end, which the tests on missing elements need.
     */
    static final String RECORDS = '<r:record><r:time>20240105120000</r:time><r:end>2024-01-20T00:00:00</r:end></r:record>' +
            '<r:record><r:time>2024-02-01T08:00:00</r:time></r:record>'

    @Test
    void timestampsAgainstLimits() {
        def assertions = contentAssertions(RECORDS)
        // Both times lie exactly on the bounds, so the range is inclusive and the compact value is
        // read as 2024-01-05T12:00:00.
        assertNull(failure { assertions.assertTimestampInRange('r:time', '2024-01-05T12:00:00', '2024-02-01T08:00:00') })
        // An empty upper bound leaves the range open above, so only record 1, being before the
        // lower bound, fails.
        assertTrue(failure { assertions.assertTimestampInRange('r:time', '2024-01-10T00:00:00', '') }
                .startsWith('In record number 1: Timestamp 20240105120000 at path r:time is not within [2024-01-10T00:00:00, ]'))
        // Record 1 (5 January) lies before the range and record 2 (1 February) after it.
        assertNull(failure { assertions.assertTimestampOutsideRange('r:time', '2024-01-10T00:00:00', '2024-01-31T00:00:00') })
        // A null lower bound leaves the range open below, so 5 January falls inside it.
        assertTrue(failure { assertions.assertTimestampOutsideRange('r:time', null, '2024-01-31T00:00:00') }
                .startsWith('In record number 1: Timestamp 20240105120000 at path r:time is not outside [null, 2024-01-31T00:00:00]'))
        assertNull(failure { assertions.assertTimestampIsBefore('r:time', '2024-02-01T08:00:01') })
        // Before is strict: record 2 equals the limit.
        assertTrue(failure { assertions.assertTimestampIsBefore('r:time', '2024-02-01T08:00:00') }
                .startsWith('In record number 2: Timestamp 2024-02-01T08:00:00 at path r:time is not before 2024-02-01T08:00:00'))
        assertNull(failure { assertions.assertTimestampIsAfter('r:time', '2024-01-01T00:00:00') })
        // After is strict too, so record 1, equal to the limit, fails.
        assertTrue(failure { assertions.assertTimestampIsAfter('r:time', '2024-01-05T12:00:00') }
                .startsWith('In record number 1: Timestamp 20240105120000 at path r:time is not after 2024-01-05T12:00:00'))
    }

    @Test
    void missingAndMalformedTimestamps() {
        def assertions = contentAssertions(RECORDS)
        // By default, a record without r:end passes the check.
        assertNull(failure { assertions.assertTimestampInRange('r:end', '2024-01-01T00:00:00', '2024-12-31T00:00:00') })
        // The trailing true requires the element, so record 2 fails.
        assertTrue(failure { assertions.assertTimestampInRange('r:end', '2024-01-01T00:00:00', '2024-12-31T00:00:00', true) }
                .startsWith('In record number 2: Element with path: r:end was missing'))
        assertTrue(failure { contentAssertions('<r:record><r:time>soon</r:time></r:record>').assertTimestampIsAfter('r:time', '') }
                .startsWith('In record number 1: Value soon at path r:time is not a timestamp'))
    }

    @Test
    void periodPartlyInRangeIsOpenWhereAnEndIsMissing() {
        def assertions = contentAssertions(RECORDS)
        // Record 1 runs from 5 to 20 January and overlaps a range from 19 January. Record 2 has no
        // end, so its period stays open.
        assertNull(failure { assertions.assertPartOfTimeperiodInRange('r:time', 'r:end', '2024-01-19T00:00:00', '') })
        // The range starts after record 1 ends on 20 January.
        assertTrue(failure { assertions.assertPartOfTimeperiodInRange('r:time', 'r:end', '2024-01-21T00:00:00', '2024-01-25T00:00:00') }
                .startsWith('In record number 1: The time period 20240105120000 - 2024-01-20T00:00:00 at paths r:time - r:end is not partly within'))
        // The sixth argument, true, makes the missing end of record 2 a failure.
        assertTrue(failure { assertions.assertPartOfTimeperiodInRange('r:time', 'r:end', '', '2024-01-25T00:00:00', false, true) }
                .startsWith('In record number 2: Element with path: r:end was missing'))
    }

    @Test
    void recordTimestamps() {
        def record = contentAssertions(RECORDS).getContentRecords()[0]
        assertTrue(record.timestampInRange('r:time', '2024-01-01T00:00:00', '2024-01-31T00:00:00'))
        // A path that is absent from the record gives false rather than an error.
        assertFalse(record.timestampInRange('r:none', '2024-01-01T00:00:00', '2024-01-31T00:00:00'))
        assertTrue(record.timestampIsBefore('r:time', '2024-01-05T12:00:01'))
        assertFalse(record.timestampIsBefore('r:time', '2024-01-05T12:00:00'))
        assertTrue(record.timestampIsAfter('r:time', '2024-01-05T11:59:59'))
        // The end equals the limit, so it is not after it.
        assertFalse(record.timestampIsAfter('r:end', '2024-01-20T00:00:00'))
    }
}
