/*
 * JUnit tests of IMTypeDate, whose filter strings hold three sections (date range, weekday digits,
 * time of day), each in parentheses, with ';' between alternatives. Each public behaviour is
 * checked: display text, SQL clauses, matching of stored values, query clauses and the debug lines
 * sent to syslog. Results that depend on the clock are compared with bounds computed through
 * Calendar just before and after the call. Log output is read by listening on the syslog port
 * while the call runs.
 */
package mellevex.types.date;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.function.Supplier;

import mellevex.filters.IMFilterDate;
import mellevex.imtables.IMBaseFieldManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IMTypeDateTest
{
    private final IMTypeDate type = new IMTypeDate();

    /**
     * The field manager keeps its registrations in a static map, so registering once per class
     * serves every test, including those that pass the study_date,study_time pair.
     */
    @BeforeAll
    static void registerColumns()
    {
        IMBaseFieldManager.registerField(1, "study_date");
        IMBaseFieldManager.registerField(2, "study_time");
    }

    /** Now moved by amount of the Calendar field, in the given pattern. */
    private static String shifted(int field, int amount, String pattern)
    {
        Calendar cal = Calendar.getInstance();
        cal.add(field, amount);
        return new SimpleDateFormat(pattern).format(cal.getTime());
    }

    /** Asserts the call gives now moved by amount, taken before and after the call. */
    private static void assertShifted(int field, int amount, String pattern,
                                      Supplier<String> call)
    {
        // Taking a bound on each side lets the check survive the clock crossing a second or a day
        // during the call.
        String before = shifted(field, amount, pattern);
        String actual = call.get();
        String after = shifted(field, amount, pattern);
        // Plain string comparison orders these values correctly because the patterns are
        // fixed-width digits, largest unit first; when no boundary is crossed, before equals after
        // and the check demands an exact match.
        assertTrue(before.compareTo(actual) <= 0 && actual.compareTo(after) <= 0,
                   actual + " not in " + before + ".." + after);
    }

    /** Runs the call and returns the one syslog datagram it sends to localhost:514. */
    private static String logged(Runnable call) throws Exception
    {
        // The socket is bound before call.run so the datagram sent during the call is queued for
        // receive; the 5000 ms timeout makes receive throw instead of blocking when nothing
        // arrives.
        try (DatagramSocket socket = new DatagramSocket(514)) {
            socket.setSoTimeout(5000);
            call.run();
            DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
            socket.receive(packet);
            return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void getFilterGivesDateFilterOfType()
    {
        assertInstanceOf(IMFilterDate.class, type.getFilter(3));
        assertEquals(3, type.getFilter(3).getType());
    }

    @Test
    void displayFilterLocalizesAlternatives()
    {
        // Each ';' alternative is shown in parentheses and joined with " OR "; a leading '!'
        // becomes "NOT ", and the weekday texts come from the message bundle.
        assertEquals("(1 days-7 days Mon-Fri 08:00-12:00) OR (20260101-20260131 NOT Sun;Sat)",
                     type.displayFilter(
                         "(1 days-7 days)(12345)(08:00-12:00);(20260101-20260131)(!06)()"));
        assertNull(type.displayFilter(null));
    }

    @Test
    void displayDayRuns()
    {
        assertEquals("Mon;Tue", type.displaySingleFilter("()(12)()"));
        // Two adjacent days stay listed one by one, while the run 3456 collapses to Wed-Sat.
        assertEquals("Sun;Wed-Sat", type.displaySingleFilter("()(03456)()"));
        assertEquals("NOT 08:00-12:00", type.displaySingleFilter("()()(!08:00-12:00)"));
    }

    @Test
    void parseDateRelative()
    {
        assertShifted(Calendar.DAY_OF_MONTH, -7, "yyyyMMdd",
                      () -> IMTypeDate.parseDate("7 days", true));
    }

    @Test
    void parseDateUnitsAndDirections()
    {
        // The boolean picks the direction: false moves forward in time, true backward; hour and
        // minute units switch to the yyyyMMdd_HHmmss pattern.
        assertShifted(Calendar.DAY_OF_MONTH, 14, "yyyyMMdd",
                      () -> IMTypeDate.parseDate("2 weeks", false));
        assertShifted(Calendar.HOUR_OF_DAY, -2, "yyyyMMdd_HHmmss",
                      () -> IMTypeDate.parseDate("2 hours", true));
        assertShifted(Calendar.MINUTE, 30, "yyyyMMdd_HHmmss",
                      () -> IMTypeDate.parseDate("30 minutes", false));
        assertEquals("20260101", IMTypeDate.parseDate("20260101", true));
        // A count that is not a number, or an unknown unit, yields an empty string rather than an
        // exception.
        assertEquals("", IMTypeDate.parseDate("x days", true));
        assertEquals("", IMTypeDate.parseDate("7 fortnights", true));
    }

    @Test
    void filterSQLClauseANDOnRegisteredPairIsLogged() throws Exception
    {
        String[] ands = new String[1];
        String line = logged(() -> ands[0] = type.filterSQLClauseAND("study_date,study_time",
                "(1 days-7 days)(12345)(08:00-12:00)"));
        // In "1 days-7 days" the first bound is the later date, so it becomes the <= limit;
        // weekday digits 1 to 5 become DAYOFWEEK values 2 to 6, and the times lose their colons
        // and go to the second column of the pair.
        String expected = " AND study_date <= '" + shifted(Calendar.DAY_OF_MONTH, -1, "yyyyMMdd")
                          + "' AND study_date >= '" + shifted(Calendar.DAY_OF_MONTH, -7, "yyyyMMdd")
                          + "' AND (DAYOFWEEK(STR_TO_DATE(study_date, '%Y%m%d' )) in (2, 3, 4, 5, 6))"
                          + " AND (study_time<=\"1200\" AND study_time>=\"0800\")";
        assertEquals(expected, ands[0]);
        // 15 is facility user (1) times 8 plus debug priority 7, so this holds only while
        // LOG_FACILITY is unset or names no local0 to local7 facility.
        assertEquals("<15>IMTypeDate: ANDS = " + expected, line);
    }

    @Test
    void filterSQLClauseANDColumnKinds()
    {
        // A column formatted with %Y%m%d_%H%i%s is compared through its date-only format, and
        // "!06" becomes not in (1, 7).
        assertEquals(" AND DATE_FORMAT(dt, '%Y%m%d') >= '20260101' AND DATE_FORMAT(dt, '%Y%m%d')"
                     + " <= '20260131' AND (DAYOFWEEK(dt) not in (1, 7))",
                     type.filterSQLClauseAND("DATE_FORMAT(dt, '%Y%m%d_%H%i%s')",
                                             "(20260101-20260131)(!06)()"));
        // A single column is treated as yyyyMMdd_HHmmss text: characters 1 to 8 hold the date and
        // 6 characters from position 10 hold the time.
        assertEquals(" AND SUBSTR( combined, 1, 8 ) >= '20260101' AND SUBSTR( combined, 1, 8 )"
                     + " <= '20260131' AND (DAYOFWEEK(STR_TO_DATE(SUBSTR( combined, 1, 8 ),"
                     + " '%Y%m%d' )) in (1)) AND (SUBSTR( combined, 10, 6 )<=\"1200\""
                     + " AND SUBSTR( combined, 10, 6 )>=\"0800\")",
                     type.filterSQLClauseAND("combined", "(20260101-20260131)(0)(08:00-12:00)"));
    }

    @Test
    void filterSQLClauseANDBracesAreOred()
    {
        // Braces instead of parentheses join the sections with OR inside one parenthesized group.
        assertEquals(" AND (study_date >= '20260101' AND study_date <= '20260131' OR"
                     + " (DAYOFWEEK(STR_TO_DATE(study_date, '%Y%m%d' )) in (1)))",
                     type.filterSQLClauseAND("study_date", "{20260101-20260131}{0}{}"));
    }

    @Test
    void filterSQLClauseANDDateTimes()
    {
        // With a time column, the start time only restricts the first day, hence the strict > on
        // the date in the OR.
        assertEquals("study_date >= '20260101' AND (study_date >  '20260101' OR"
                     + " study_time >= '120000') AND study_date <= '20260131'",
                     type.filterSQLClauseANDDate("study_date,study_time",
                                                 "20260101_120000-20260131"));
        assertEquals("study_date >= '20260101' AND study_date <= '20260131'",
                     type.filterSQLClauseANDDate("study_date", "20260101_120000-20260131"));
        String today = shifted(Calendar.DAY_OF_MONTH, 0, "yyyyMMdd");
        // The start of "+3 days" is now, so only the fixed prefix and the end date are asserted.
        String forward = type.filterSQLClauseANDDate("study_date,study_time", "+3 days");
        assertTrue(forward.startsWith("study_date >= '" + today + "' AND (study_date >  '"
                                      + today + "' OR study_time >= '"), forward);
        assertTrue(forward.endsWith("') AND study_date <= '"
                                    + shifted(Calendar.DAY_OF_MONTH, 3, "yyyyMMdd") + "'"),
                   forward);
    }

    @Test
    void isMatchingAllSections()
    {
        String filter = "(20261201-20261231)(12345)(08:00-12:00)";
        // 20261215 is a Tuesday and 20261213 a Sunday, outside weekdays 1 to 5.
        assertTrue(type.isMatching(filter, "20261215_093000", false));
        assertFalse(type.isMatching(filter, "20261213_093000", false));
    }

    @Test
    void isMatchingDateRanges()
    {
        String threeDaysAgo = shifted(Calendar.DAY_OF_MONTH, -3, "yyyyMMdd");
        assertTrue(type.isMatching("(1 days-7 days)()()", threeDaysAgo, false));
        assertFalse(type.isMatching("(1 days-7 days)()()",
                                    shifted(Calendar.DAY_OF_MONTH, -10, "yyyyMMdd"), false));
        // A date-only upper bound covers its whole day, up to 23:59:59.
        assertTrue(type.isMatching("20260101-20260131", "20260131_235959", false));
        assertFalse(type.isMatching("20260101-20260131", "20260201", false));
        assertTrue(type.isMatching("(+3 days)()()",
                                   shifted(Calendar.DAY_OF_MONTH, 1, "yyyyMMdd_HHmmss"), false));
        assertFalse(type.isMatching("(+3 days)()()", threeDaysAgo, false));
    }

    @Test
    void isMatchingWeekdayAndPartOfDay()
    {
        assertFalse(type.isMatching("()(!06)()", "20261213_100000", false));
        assertTrue(type.isMatching("()(!06)()", "20261215_100000", false));
        assertFalse(type.isMatching("()()(08:00-12:00)", "20261215_130000", true));
        assertTrue(type.isMatching("()()(!08:00-12:00)", "20261215_130000", false));
        // The last argument decides whether a value with no time part passes a time section: true
        // lets it pass, false rejects it.
        assertTrue(type.isMatching("()()(08:00-12:00)", "20261215", true));
        assertFalse(type.isMatching("()()(08:00-12:00)", "20261215", false));
    }

    @Test
    void createQRClauseIsLogged() throws Exception
    {
        String[] clause = new String[1];
        String line = logged(() -> clause[0] = type.createQRClause("StudyDate_StudyTime",
                "(20260101-20260131)()(21:10-24:00)"));
        // The tag pair is split at the underscore into one "(Tag) [range]" line each; the colons
        // are dropped from the times, and the end 24:00 becomes 235959.
        assertEquals("(StudyDate) [20260101-20260131]\n(StudyTime) [2110-235959]\n", clause[0]);
        assertEquals("<15>IMTypeDate: tags: StudyDate_StudyTime, filterString:"
                     + " (20260101-20260131)()(21:10-24:00)", line);
    }

    @Test
    void createQRClauseRelativeRange()
    {
        // Relative bounds are turned into dates with the earlier one first, and an empty time
        // section gives an empty range.
        assertEquals("(StudyDate) [" + shifted(Calendar.DAY_OF_MONTH, -7, "yyyyMMdd") + "-"
                     + shifted(Calendar.DAY_OF_MONTH, -1, "yyyyMMdd") + "]\n(StudyTime) []\n",
                     type.createQRClause("StudyDate_StudyTime", "(1 days-7 days)()()"));
    }
}
