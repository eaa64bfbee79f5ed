/*
 * Checks timestamps in the records against a lower and an upper limit. The source is either a
 * ContextHelperTK, giving one value per record, or a single ContentRecord. Limits are written
 * YYYY-MM-DDThh:mm:ss, and an empty or null limit is ignored; values may also be written as
 * RIV-TA's YYYYMMDDhhmmss. Each check returns a list of failure messages, empty when all hold.
 */
package se.valberix.rivta.tksupport.soapui.validation

import se.valberix.rivta.tksupport.soapui.ContentRecord

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

class TimeFilterValidator {

    private static final DateTimeFormatter RIVTA_TIMESTAMP = DateTimeFormatter.ofPattern('yyyyMMddHHmmss')

    private def source
    private String lowerLimit
    private String upperLimit
    private LocalDateTime lower
    private LocalDateTime upper

    TimeFilterValidator(def source, String lowerLimit, String upperLimit) {
        this.source = source
        this.lowerLimit = lowerLimit
        this.upperLimit = upperLimit
        lower = lowerLimit ? toTime(lowerLimit) : null
        upper = upperLimit ? toTime(upperLimit) : null
    }

    protected List<String> validateTimestampInRange(String xPath, boolean requireElement) {
        validateEach(xPath, requireElement, "within [${lowerLimit}, ${upperLimit}]") { inRange(it) }
    }

    protected List<String> validateTimestampOutsideRange(String xPath, boolean requireElement) {
        validateEach(xPath, requireElement, "outside [${lowerLimit}, ${upperLimit}]") { !inRange(it) }
    }

    protected List<String> validateTimestampIsBeforeRange(String xPath, boolean requireElement) {
        validateEach(xPath, requireElement, "before ${lowerLimit}") { !lower || it < lower }
    }

    protected List<String> validateTimestampIsAfterRange(String xPath, boolean requireElement) {
        validateEach(xPath, requireElement, "after ${upperLimit}") { !upper || it > upper }
    }

    /**
     * A record passes when some part of its period lies in the range; a missing start or end
     * leaves the period open on that side.
     */
    protected List<String> validatePartOfTimeperiodInRange(String xPathStart, String xPathEnd,
                                                           boolean requireStart, boolean requireEnd) {
        def fails = new ArrayList<String>()
        def ends = valuesAt(xPathEnd)
        valuesAt(xPathStart).eachWithIndex { startValue, index ->
            def start = timeAt(startValue, xPathStart, index, requireStart, fails)
            def end = timeAt(ends[index], xPathEnd, index, requireEnd, fails)
            if ((upper && start && start > upper) || (lower && end && end < lower))
                fails.add("In record number ${index + 1}: The time period ${startValue} - ${ends[index]} at paths " +
                        "${xPathStart} - ${xPathEnd} is not partly within [${lowerLimit}, ${upperLimit}]")
        }
        return fails
    }

    private boolean inRange(LocalDateTime time) {
        return (!lower || time >= lower) && (!upper || time <= upper)
    }

    private List<String> validateEach(String xPath, boolean requireElement, String expectation, Closure holds) {
        def fails = new ArrayList<String>()
        valuesAt(xPath).eachWithIndex { value, index ->
            def time = timeAt(value, xPath, index, requireElement, fails)
            if (time != null && !holds(time))
                fails.add("In record number ${index + 1}: Timestamp ${value} at path ${xPath} is not ${expectation}")
        }
        return fails
    }

    // One value per record, null where the record lacks it
    private List<String> valuesAt(String xPath) {
        return source instanceof ContentRecord ? [source.firstElementAt(xPath)] : source.getElementValues(xPath, true)
    }

    // The value as a time, or null after adding the failure, if any, when it is missing or no timestamp
    private static LocalDateTime timeAt(String value, String xPath, int index, boolean required, List<String> fails) {
        if (!value) {
            if (required) fails.add("In record number ${index + 1}: Element with path: ${xPath} was missing")
            return null
        }
        try {
            return toTime(value)
        } catch (DateTimeParseException ignored) {
            fails.add("In record number ${index + 1}: Value ${value} at path ${xPath} is not a timestamp")
            return null
        }
    }

    private static LocalDateTime toTime(String value) {
        return value.contains('-') ? LocalDateTime.parse(value) : LocalDateTime.parse(value, RIVTA_TIMESTAMP)
    }
}
