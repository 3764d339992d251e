/*
 * Turns date filter strings into localized display text, SQL conditions and in-memory matches
 * against yyyyMMdd or yyyyMMdd_HHmmss strings. A filter is either a bare range such as "0 days-7
 * days", or three sections "(range)(weekday digits)(from-to time)"; filterSQLClauseAND also
 * accepts "{...}" sections, which are ORed together. parseDate turns relative parts ("N unit")
 * into absolute dates measured from the current clock. A '+' in the range adds the offsets
 * (forward in time); otherwise the range is split on '-' and offsets are subtracted. The class
 * keeps no state, but results that use parseDate depend on when and in which time zone they run.
 */
package mellevex.types.date;

import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterDate;
import mellevex.imsession.IMEnvBase;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;
import mellevex.util.Syslog;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Set;

/**
 * Holds no fields; each method works only on its arguments, the localized messages and the current
 * time.
 */
public class IMTypeDate extends IMType
{
    /**
     * Each call builds a new IMFilterDate for the given type; nothing is cached.
     */
    public IMFilter getFilter(int theType)
    {
        return new IMFilterDate(theType);
    }

    /**
     * "7 days" becomes "7 " followed by the text for MELLEVEX_IMFILTERDATE_DAYS.
     */
    private String localizeUnit(String filter, int position)
    {
        // position is the index of the space between the number and the unit, so valuestr is the
        // number and unitstr the unit word.
        String valuestr = filter.substring(0, position).trim();
        String unitstr = filter.substring(position).trim();
        // The unit is upper-cased to form the message key; an empty unit skips the lookup and the
        // result keeps a trailing space.
        if (!"".equals(unitstr)) {
            unitstr = LocalizedMessage.getSimpleMessage(
                "MELLEVEX_IMFILTERDATE_" + unitstr.toUpperCase());
        }
        return valuestr + " " + unitstr;
    }

    /**
     * Splits on the first '-', or else the first '+'. The part on each side is localized if it has
     * a unit. Without either sign, or when null, the filter is returned unchanged.
     */
    private String displayFilterDate(String filter)
    {
        if (filter == null) {
            return filter;
        }
        int plusminus = 0;
        int position = filter.indexOf('-');
        if (position == -1) {
            plusminus = 1;
            position = filter.indexOf('+');
        }
        if (position != -1) {
            String firstpart = filter.substring(0, position).trim();
            String secondpart = filter.substring(position + 1).trim();
            int position2 = firstpart.indexOf(' ');
            // A half without a space, such as an absolute date or an empty half, goes through
            // displayFilter1; a half with a space is treated as "number unit".
            if (position2 == -1) {
                firstpart = displayFilter1(firstpart);
            } else {
                firstpart = localizeUnit(firstpart, position2);
            }
            position2 = secondpart.indexOf(' ');
            if (position2 == -1) {
                secondpart = displayFilter1(secondpart);
            } else {
                secondpart = localizeUnit(secondpart, position2);
            }
            return firstpart + (plusminus != 0 ? "+" : "-") + secondpart;
        } else {
            return filter;
        }
    }

    /**
     * Digits 0 to 6 in the filter select entries of IMFilterDate.SHORTDAYSOFWEEK. Runs of
     * consecutive digits are merged: a run of one gives "A;", a run of two gives "A;B;", a longer
     * run gives "A-C;". For example "!01235" gives NOT, then labels 0 to 3 as one span, then label
     * 5 alone. Runs do not wrap from 6 to 0.
     */
    private String displayFilterDayOfWeek(String filter)
    {
        String firstDay = "", lastDay = "";
        int numDays = 0;
        String retval = "";
        if (filter.startsWith("!")) {
            retval += LocalizedMessage.getSimpleMessage("termNOT").toUpperCase()
                   + " ";
        }
        // Any other characters, including the leading '!', are ignored because only the digit
        // strings are searched for.
        for (int loop = 0; loop < 7; loop++) {
            if (filter.indexOf("" + loop) > -1) {
                lastDay = LocalizedMessage.getSimpleMessage(
                              IMFilterDate.SHORTDAYSOFWEEK[loop]);
                if (firstDay.equals("")) {
                    firstDay = LocalizedMessage.getSimpleMessage(
                                   IMFilterDate.SHORTDAYSOFWEEK[loop]);
                    numDays = 1;
                } else {
                    numDays++;
                }
            } else {
                // A missing digit closes the open run, and the reset lets the next digit start a
                // new one.
                if (!firstDay.equals("")) {
                    if (firstDay.equals(lastDay)) {
                        retval += firstDay + ";";
                    } else {
                        if (numDays == 2) {
                            retval += firstDay + ";" + lastDay + ";";
                        } else {
                            retval += firstDay + "-" + lastDay + ";";
                        }
                    }
                    firstDay = "";
                    lastDay = "";
                    numDays = 0;
                }
            }
        }
        // Closes a run that reaches digit 6, which the loop never gets to close itself.
        if (!firstDay.equals("")) {
            if (firstDay.equals(lastDay)) {
                retval += firstDay + ";";
            } else {
                if (numDays == 2) {
                    retval += firstDay + ";" + lastDay + ";";
                } else {
                    retval += firstDay + "-" + lastDay + ";";
                }
            }
            firstDay = "";
            lastDay = "";
            numDays = 0;
        }
        // Strips the final ';'. With no digits at all the result is "", even when "!" was given,
        // so the NOT prefix is dropped.
        if (retval.endsWith(";")) {
            return retval.substring(0, retval.length() - 1);
        }
        return "";
    }

    /**
     * Shows the time range as stored, prefixed with the localized NOT when it starts with '!'; for
     * example "!08:00-12:00" gives "NOT 08:00-12:00". A lone "!" gives "NOT " and so counts as
     * non-empty.
     */
    private String displayFilterPartOfDay(String filter)
    {
        if (filter.length() == 0) {
            return "";
        }
        boolean isInclusion = true;
        if (filter.startsWith("!")) {
            isInclusion = false;
            filter = filter.substring(1);
        }
        String retval = "";
        if (!isInclusion) {
            retval += LocalizedMessage.getSimpleMessage("termNOT").toUpperCase()
                      + " ";
        }
        retval += filter;
        return retval;
    }

    /**
     * Expects exactly three "(...)" sections in order: range, weekdays and part of day. Each
     * section runs from just after its '(' to the next ')'. A section without ')' makes substring
     * throw.
     */
    public String displaySingleFilter(String theFilter)
    {
        int nonEmptySections = 0;
        int position = theFilter.indexOf(")");
        String temp = theFilter.substring(1, position);
        String datefilter = displayFilterDate(temp);
        if (datefilter.length() > 0) {
            nonEmptySections++;
        }
        theFilter = theFilter.substring(position + 1);
        position = theFilter.indexOf(")");
        temp = theFilter.substring(1, position);
        String dowfilter = displayFilterDayOfWeek(temp);
        if (dowfilter.length() > 0) {
            nonEmptySections++;
        }
        theFilter = theFilter.substring(position + 1);
        position = theFilter.indexOf(")");
        temp = theFilter.substring(1, position);
        String potfilter = displayFilterPartOfDay(temp);
        if (potfilter.length() > 0) {
            nonEmptySections++;
        }
        // The count decides the joining: no section gives "", one section is returned alone
        // without separators.
        if (nonEmptySections == 0) {
            return "";
        } else {
            if (nonEmptySections == 1) {
                return datefilter + dowfilter + potfilter;
            } else {
                // Only two or three sections reach here, so at most one is empty. An empty middle
                // section leaves one double space, which is removed below. An empty first or last
                // section leaves a leading or trailing space, which trim removes.
                String retval = datefilter + " " + dowfilter + " " + potfilter;
                position = retval.indexOf("  ");
                if (position > -1) {
                    retval = retval.substring(0, position) +
                             retval.substring(position + 1);
                }
                return retval.trim();
            }
        }
    }

    /**
     * Without a leading '(' (or when null) the whole string is a bare range. Several sectioned
     * filters joined by ';' become "(A) OR (B) ... (Z)", using the localized OR. A single
     * sectioned filter is returned without the outer parentheses.
     */
    public String displayFilter(String theFilter)
    {
        int position;
        if ((theFilter == null) || !theFilter.startsWith("(")) {
            return displayFilterDate(theFilter);
        } else {
            String retval = "(";
            position = theFilter.indexOf(';');
            if (position < 0) {
                return displaySingleFilter(theFilter);
            } else {
                // Each pass renders the text before the next ';' and keeps the rest; the last
                // filter is added after the loop together with the closing parenthesis.
                while (position > -1) {
                    String temp = theFilter.substring(0, position);
                    theFilter = theFilter.substring(position + 1);
                    retval += displaySingleFilter(temp) + ") "
                              + LocalizedMessage.getSimpleMessage("termOR").toUpperCase() +
                              " (";
                    position = theFilter.indexOf(';');
                }
                retval += displaySingleFilter(theFilter) + ")";
                return retval;
            }
        }
    }

    /**
     * Defaults to subtracting, so relative parts point into the past.
     */
    private static String parseDate(String dateStr)
    {
        return parseDate(dateStr, true);
    }

    /**
     * Parses a date string, possibly returning one with an underscore (a time).
     *
     * @param dateStr         the string
     * @param isDecreasingDates whether to subtract the time from the start
     *                        time
     * @return parsed date string
     */
    public static String parseDate(String dateStr, boolean isDecreasingDates)
    {
        int position = 0;
        String amountStr = "";
        // without a unit the string is already a date
        if (-1 == (position = dateStr.indexOf(' '))) {
            return dateStr;
        } else {
            // The first space separates the amount from the unit. Only the exact lower-case
            // plurals below are known, so "1 day" gives "".
            amountStr = dateStr.substring(0, position).trim();
            String unitOfTime = dateStr.substring(position + 1).trim();
            int amount = 0;
            // Any failure to parse the amount, such as "x days", returns "", which callers treat
            // as no bound.
            try {
                amount = Integer.parseInt(amountStr);
            } catch (Throwable t) {
                return "";
            }
            // Offsets are applied to the current moment in the default time zone, so the same
            // input yields different dates over time.
            Calendar cal = Calendar.getInstance();
            boolean timed = false; // 20011122_152222
            // Days, weeks, months and years produce yyyyMMdd only. Minutes and hours also set
            // timed, which appends _HHmmss. For example, at 15:22:22, "2 hours" gives the current
            // date followed by _132222.
            if (unitOfTime.equals("days")) {
                cal.add(Calendar.DAY_OF_MONTH, (isDecreasingDates ? -amount : amount));
            } else if (unitOfTime.equals("weeks")) {
                cal.add(Calendar.DAY_OF_MONTH,
                        7 * (isDecreasingDates ? -amount : amount));
            } else if (unitOfTime.equals("months")) {
                cal.add(Calendar.MONTH, (isDecreasingDates ? -amount : amount));
            } else if (unitOfTime.equals("years")) {
                cal.add(Calendar.YEAR, (isDecreasingDates ? -amount : amount));
            } else if (unitOfTime.equals("minutes")) {
                cal.add(Calendar.MINUTE, (isDecreasingDates ? -amount : amount));
                timed = true;
            } else if (unitOfTime.equals("hours")) {
                cal.add(Calendar.HOUR_OF_DAY, (isDecreasingDates ? -amount : amount));
                timed = true;
            } else {
                return "";
            }
            // Prefixing zeros and keeping the last four characters pads the year to four digits,
            // and keeps only four digits of a longer year.
            String retval = "0000" + cal.get(Calendar.YEAR);
            StringBuffer retvalBuf = new StringBuffer(retval.substring(retval.length() - 4));
            // Calendar months start at JANUARY, which is 0, so this yields 1 to 12, then pads to
            // two digits.
            retval = "00" + (1 + cal.get(Calendar.MONTH) - Calendar.JANUARY);
            retvalBuf.append(retval.substring(retval.length() - 2));
            retval = "00" + cal.get(Calendar.DAY_OF_MONTH);
            retvalBuf.append(retval.substring(retval.length() - 2));
            if (!timed) {
                return retvalBuf.toString();
            } else {
                retval = "00" + cal.get(Calendar.HOUR_OF_DAY);
                retvalBuf.append('_').append(retval.substring(retval.length() -
                                             2));
                retval = "00" + cal.get(Calendar.MINUTE);
                retvalBuf.append(retval.substring(retval.length() - 2));
                retval = "00" + cal.get(Calendar.SECOND);
                retvalBuf.append(retval.substring(retval.length() - 2));
                return retvalBuf.toString();
            }
        }
    }

    /**
     * Takes a parsed bound and returns " AND dateField <cmp> 'date'", or "" for an empty bound.
     * When the bound has a time and a time column exists, it adds "(date strictly beyond OR time
     * <cmp>)", which compares date and time as one pair. For example, 'yyyyMMdd_132222' with " >=
     * " gives " AND d >= 'yyyyMMdd' AND (d > 'yyyyMMdd' OR t >= '132222')".
     */
    private String filterSQLClauseANDPart(String theDate, String comparison,
                                          String dateField,
                                          String timeField)
    {
        if (theDate.equals("")) {
            return "";
        }
        // Removing '=' gives the strict form of the comparison: " >= " becomes " > " and " <= "
        // becomes " < ".
        String oppositecomparison = Helper.replace(comparison, "=", "");
        String theTime = null;
        int position = theDate.indexOf('_');
        if (position != -1) {
            theTime = theDate.substring(position + 1);
            theDate = theDate.substring(0, position);
        }
        String retval = " AND " + dateField + comparison +
                        quoteSQLString(theDate, '\'');
        // we found a time and a separate column for time
        if (theTime != null && timeField != null && timeField.length() > 0) {
            // The leading " AND " of every part is removed later by filterSQLClauseANDDate, so the
            // parts can simply be concatenated.
            retval += " AND (" + dateField + oppositecomparison + " " +
                      quoteSQLString(theDate, '\'')
                      + " OR " + timeField + comparison +
                      quoteSQLString(theTime, '\'') + ")";
        }
        return retval;
    }

    /**
     * Wraps the value in the quote character and doubles each backslash and each quote inside it;
     * for example O'Brien with '\'' becomes 'O''Brien', and a\b becomes 'a\\b'.
     */
    private static String quoteSQLString(String value, char quote)
    {
        StringBuilder buf = new StringBuilder(value.length() + 2);
        buf.append(quote);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == quote) {
                buf.append(c);
            }
            buf.append(c);
        }
        buf.append(quote);
        return buf.toString();
    }

    /**
     * extracts the date and time part columns from the corresponding column
     *
     * @param timeField the date sql column
     * @return a String[]; it[0] is the date part and it[1] is the time part.
     */
    private static String[] getSeparateDateAndTimeParts(String timeField)
    {
        String dateField;
        String timePart;
        // timeField is either "dateColumn,timeColumn" or a single name or expression, and only the
        // name before the comma is looked up. A NullPointerException during the lookup leaves
        // colids null and leads to the expression branch.
        Set<Integer> colids = null;
        try {
            int comm = timeField.indexOf(',');
            if (comm == -1) {
                colids = IMBaseFieldManager.getColidsForDBName(timeField);
            } else {
                colids = IMBaseFieldManager.getColidsForDBName(timeField.
                        substring(0, comm));
            }
        } catch (NullPointerException npe) {
        }
        // For a known column, the part before the comma is the date column and the part after it
        // the time column. A single column gets an empty time part, so filterSQLClauseANDPart adds
        // no time clause.
        if (colids != null && !colids.isEmpty()) {
            dateField = timeField;
            timePart = "";
            int position = 0;
            if ((position = timeField.indexOf(",")) != -1) {
                dateField = timeField.substring(0, position);
                timePart = timeField.substring(position + 1);
            }
        } else {

            // A DATE_FORMAT(x, '%Y%m%d_%H%i%s') expression is split into DATE_FORMAT(x, '%Y%m%d')
            // and DATE_FORMAT(x, '%H%i%s'). Both reuse the text up to the last format literal.
            if (timeField.startsWith("DATE_FORMAT(") &&
                    timeField.endsWith(", '%Y%m%d_%H%i%s')")) {
                dateField = timeField.substring(0,
                                                timeField.lastIndexOf(
                                                        "'%Y%m%d_%H%i%s')"));
                return new String[] {
                           dateField + "'%Y%m%d')",
                           dateField + "'%H%i%s')"
                       };
            }
            // Otherwise the column is taken to hold yyyyMMdd_HHmmss text: characters 1 to 8 are
            // the date and characters 10 to 15 the time, skipping the underscore.
            dateField = "SUBSTR( " + timeField + ", 1, 8 )";
            timePart = "SUBSTR( " + timeField + ", 10, 6 )";
        }
        return new String[] {
                   dateField,
                   timePart
               };
    }

    /**
     * Builds the SQL condition for the date range part of a filter.
     */
    public String filterSQLClauseANDDate(String tagname, String date)
    {
        // A '+' anywhere selects forward ranges split on '+'; otherwise the range is split on '-'.
        // A string with neither returns "".
        boolean isDecreasingDates = date.indexOf('+') == -1;
        String[] fieldNames = getSeparateDateAndTimeParts(tagname);
        StringBuffer retvalBuf = new StringBuffer();
        int position = -1;
        String date1 = "", date2 = "";
        if (-1 == (position = date.indexOf(isDecreasingDates ? "-" : "+"))) {
            return "";
        }
        date1 = date.substring(0, position).trim();
        date2 = date.substring(position + 1).trim();
        // In forward mode an empty left side means now, including the time, so "+7 days" covers
        // the span from this moment to the date seven days ahead.
        if (!isDecreasingDates && date1.length() == 0) {
            date1 = "0 minutes";
        }
        String parsedDate1 = parseDate(date1, isDecreasingDates);
        String parsedDate2 = parseDate(date2, isDecreasingDates);
        // An absolute left part is a lower bound and an absolute right part an upper bound. In
        // past mode a relative part swaps roles: on the left it becomes an upper bound, on the
        // right a lower bound. For example "0 days-7 days" gives field <= today AND field >= the
        // date seven days ago.
        String comparison1 = " >= ";
        if (isDecreasingDates && (-1 != date1.indexOf(' '))) {
            comparison1 = " <= ";
        }
        String comparison2 = " <= ";
        if (isDecreasingDates && (-1 != date2.indexOf(' '))) {
            comparison2 = " >= ";
        }
        retvalBuf.append(filterSQLClauseANDPart(parsedDate1, comparison1,
                                                fieldNames[0],
                                                fieldNames[1]));
        retvalBuf.append(filterSQLClauseANDPart(parsedDate2, comparison2,
                                                fieldNames[0],
                                                fieldNames[1]));
        String retval = "";
        if (retvalBuf.length() > 0) {
            // Every non-empty part begins with " AND ", so dropping five characters removes the
            // leading one.
            retval = retvalBuf.substring(5);
        }
        return retval;
    }

    /**
     * DAYOFWEEK needs a date value, so the yyyyMMdd text is wrapped in STR_TO_DATE. A
     * DATE_FORMAT(x, '%Y%m%d') expression is unwrapped to x instead; 12 is the length of
     * "DATE_FORMAT(". Subclasses can override this method for other column layouts.
     */
    protected String getSQLFieldForDayOfWeekClause(String fieldName)
    {
        String columnName = getSeparateDateAndTimeParts(fieldName)[0];
        if (!columnName.startsWith("DATE_FORMAT(") || !columnName.endsWith
            (", '%Y%m%d')")) {
            columnName =  "STR_TO_DATE(" + columnName + ", '%Y%m%d' )";
        } else {
            columnName = columnName.substring(12, columnName.lastIndexOf(
                                                  ", '%Y%m%d')"));
        }
        return columnName;
    }

    private String filterSQLClauseANDDayOfWeek(String fieldName, String dows)
    {
        boolean isInclusion = true;
        // [ any of 0..6 ] : 1 = sunday, 2 = monday, ... , 7 = saturday
        if (dows.startsWith("!")) {
            isInclusion = false;
            dows = dows.substring(1);
        }
        String dayofweek = "";
        for (int loop = 0; loop < 7; loop++) {
            // Digit d becomes d + 1, the DAYOFWEEK numbering; isMatchingDayOfWeek uses the same
            // digits, counting Sunday as 0.
            if (dows.indexOf("" + loop) > -1) {
                dayofweek += ", " + (loop + 1);
            }
        }
        if (dayofweek.length() == 0) {
            return "";
        }
        // substring(2) drops the first ", ". For example "!06" gives "(DAYOFWEEK(...) not in (1,
        // 7))", and a string without digits gives "".
        dayofweek = "(" + dayofweek.substring(2) + ")";
        StringBuilder retvalBuf = new StringBuilder(256);
        retvalBuf.append("(DAYOFWEEK(").append(getSQLFieldForDayOfWeekClause(
                fieldName))
                .append(")");
        if (!isInclusion) {
            retvalBuf.append(" not");
        }
        retvalBuf.append(" in ").append(dayofweek).append(")");
        return retvalBuf.toString();
    }

    /**
     * Protected hook that returns the time part chosen by getSeparateDateAndTimeParts; subclasses
     * can substitute another expression.
     */
    protected String getSQLFieldForPartOfDayClause(String fieldName)
    {
        return getSeparateDateAndTimeParts(fieldName)[1];
    }

    private String filterSQLClauseANDPartOfDay(String tagname,
            String partsOfDay)
    {
        if (partsOfDay.length() == 0) {
            return "";
        }
        tagname = getSQLFieldForPartOfDayClause(tagname);
        boolean isInclusion = true;
        // [ from - to ]
        if (partsOfDay.startsWith("!")) {
            isInclusion = false;
            partsOfDay = partsOfDay.substring(1);
        }
        // The range must contain '-', and each side must contain ':', or substring throws. One
        // colon per side is removed: "08:00-12:30" becomes from "0800" and to "1230", each
        // compared as double-quoted text against the time column.
        int position = partsOfDay.indexOf("-");
        String from = partsOfDay.substring(0, position);
        String to = partsOfDay.substring(position + 1);
        position = from.indexOf(":");
        from = from.substring(0, position) + from.substring(position + 1);
        position = to.indexOf(":");
        to = to.substring(0, position) + to.substring(position + 1);
        // tagname <= to and tagname >= from
        String retval = "(" + (isInclusion ? "" : "NOT(") + tagname + "<=" +
                        quoteSQLString(to, '"')
                        +
                        " AND " + tagname + ">=" + quoteSQLString(from, '"') +
                        (isInclusion ? "" : ")") + ")";
        return retval;
    }

    /**
     * Returns "" or a string that starts with " AND ". A value not starting with '(' or '{' is a
     * bare range. Otherwise there are three sections; "(...)" sections are ANDed directly, while
     * all "{...}" sections are ORed together and then added as one ANDed group.
     */
    public String filterSQLClauseAND(String field, String value)
    {
        char ch = value.charAt(0);
        String ands = "";
        String ors = "";
        if (ch == '(') {
            String date = value.substring(1, value.indexOf(")"));
            if (date.length() > 0) {
                String dand = filterSQLClauseANDDate(field, date);
                if (dand.length() > 0) {
                    ands += " AND " + dand;
                }
            }
            value = value.substring(value.indexOf(")") + 1);
        } else if (ch == '{') {
            String date = value.substring(1, value.indexOf("}"));
            if (date.length() > 0) {
                String dand = filterSQLClauseANDDate(field, date);
                if (dand.length() > 0) {
                    ors += " OR " + dand;
                }
            }
            value = value.substring(value.indexOf("}") + 1);
        } else {
            // The bare range check uses trim, so a result of only spaces also counts as empty.
            String dand = filterSQLClauseANDDate(field, value);
            if (dand.trim().length() > 0) {
                return " AND " + dand;
            }
            return "";
        }
        // For the second and third sections, any first character other than '(' is handled as if
        // it were '{', and the section is read up to the next '}'.
        ch = value.charAt(0);
        if (ch == '(') {
            String dayofweek = value.substring(1, value.indexOf(")"));
            if (dayofweek.length() > 0) {
                String downd = filterSQLClauseANDDayOfWeek(field, dayofweek);
                if (downd.length() > 0) {
                    ands += " AND " + downd;
                }
            }
            value = value.substring(value.indexOf(")") + 1);
        } else {
            String dayofweek = value.substring(1, value.indexOf("}"));
            if (dayofweek.length() > 0) {
                String downd = filterSQLClauseANDDayOfWeek(field, dayofweek);
                if (downd.length() > 0) {
                    ors += " OR " + downd;
                }
            }
            value = value.substring(value.indexOf("}") + 1);
        }
        ch = value.charAt(0);
        if (ch == '(') {
            String potod = value.substring(1, value.indexOf(")"));
            if (potod.length() > 0) {
                String pand = filterSQLClauseANDPartOfDay(field, potod);
                if (pand.length() > 0) {
                    ands += " AND " + pand;
                }
            }
        } else {
            String potod = value.substring(1, value.indexOf("}"));
            if (potod.length() > 0) {
                value = value.substring(value.indexOf("}") + 1);
                String pand = filterSQLClauseANDPartOfDay(field, potod);
                if (pand.length() > 0) {
                    ors += " OR " + pand;
                }
            }
        }
        // ors starts with " OR ", so substring(4) removes it. For example "{r}{15}()" gives " AND
        // (<range clause> OR (DAYOFWEEK(...) in (2, 6)))".
        if (ors.length() > 0) { // add the OR-s in parenthesis
            ands += " AND (" + ors.substring(4) + ")";
        }
        // Logs the assembled condition through a new Syslog instance, using the LOG_FACILITY
        // environment value.
        new Syslog("IMTypeDate:", 0, IMEnvBase.getEnv("LOG_FACILITY")).syslog(7,
                "ANDS = " + ands);
        return ands;
    }

    /*
    this method determines whether a study conforms to the weekday criterium.
     */
    private boolean isMatchingDayOfWeek(String filterDateDays, String studyDate)
    {
        // An empty weekday section matches every date.
        if ((filterDateDays == null) || filterDateDays.length() == 0) {
            return true;
        }
        GregorianCalendar gcal = new GregorianCalendar();
        // parseDate lets the study date be relative too; an absolute date passes through
        // unchanged. The first eight characters must then be digits in yyyyMMdd form, or parseInt
        // throws.
        studyDate = parseDate(studyDate);
        int position = studyDate.indexOf("_");
        if (position != -1) {
            studyDate = studyDate.substring(0, position);
        }
        gcal.set(Integer.parseInt(studyDate.substring(0, 4)),
                 Integer.parseInt(studyDate.substring(4, 6)) - 1,
                 Integer.parseInt(studyDate.substring(6, 8)));
        // Calendar numbers Sunday as 1, so subtracting one gives the 0 to 6 digits used in the
        // filter. For example, a Monday gives 2, which becomes 1.
        int weekday = gcal.get(Calendar.DAY_OF_WEEK); // 1 = sunday
        weekday--; // zero based, now!
        // Only the digit is searched for, and a leading '!' inverts the result.
        boolean matches = filterDateDays.indexOf("" + weekday) > -1;
        if (filterDateDays.startsWith("!")) {
            return !matches;
        }
        return matches;
    }

    /**
     * An empty section matches. A study date without a time returns ifNoTime. The from and to
     * times have every ':' replaced by the empty string and are compared as text against HHmmss.
     * For example, "08:00-12:50" becomes "0800" and "1250", and a study time of 091500 lies
     * between them. With '!' the result is inverted.
     */
    private boolean isMatchingPartOfDay(String filterpotod, String studyDate,
                                        boolean ifNoTime)
    {
        if ((filterpotod == null) || filterpotod.length() == 0) {
            return true;
        }
        boolean inclusive = true;
        if (filterpotod.startsWith("!")) {
            inclusive = false;
            filterpotod = filterpotod.substring(1);
        }
        String studyTime = null;
        studyDate = parseDate(studyDate);
        int position = studyDate.indexOf("_");
        if (position == -1) { // no time in this data!
            return ifNoTime;
        }
        studyTime = studyDate.substring(position + 1);
        // "0800-1250"
        String fromTime = Helper.replace(
                                  filterpotod.substring(0,
                                                        filterpotod.indexOf('-')), ":", "");
        String toTime = Helper.replace(filterpotod.substring(filterpotod.indexOf(
                                               '-') + 1), ":", "");
        boolean t1 = (fromTime.compareTo(studyTime) <= 0);
        boolean t2 = (toTime.compareTo(studyTime) >= 0);
        if (inclusive) {
            return t1 && t2;
        } else {
            return !(t1 && t2);
        }
    }

    /**
     * date1 is the lower bound and date2 the upper bound in past mode; forward mode reverses both
     * comparisons. A bound that carries a time compares the full studyDate, otherwise only its
     * yyyyMMdd day. All comparisons are textual, so both sides need the fixed-width format.
     */
    private boolean isMatchingDate(String date, String studyDate)
    {
        String studyDay;
        int position = studyDate.indexOf("_");
        if (position == -1) {
            studyDay = studyDate;
        } else {
            studyDay = studyDate.substring(0, position);
        }
        boolean from = false;
        boolean to = false;
        String date1 = "";
        String date2 = "";
        boolean isDecreasingDates = false;
        // When the filter has neither '+' nor '-', the whole string is one part in past mode. An
        // empty filter keeps forward mode with no bounds and matches every date.
        if (!"".equals(date)) {
            position = date.indexOf("+");
            if (position == -1) {
                isDecreasingDates = true;
                position = date.indexOf("-");
            }
            String part1;
            String part2 = "";
            if (position == -1) {
                part1 = date;
            } else {
                part1 = date.substring(0, position).trim();
                part2 = date.substring(position + 1).trim();
            }
            if (!isDecreasingDates && part1.length() == 0) {
                part1 = "0 minutes";
            }
            // As in filterSQLClauseANDDate, a relative left part becomes the upper bound and an
            // absolute one the lower bound.
            if (!part1.equals("")) {
                if (part1.indexOf(" ") != -1) {
                    date2 = parseDate(part1, isDecreasingDates);
                } else {
                    date1 = parseDate(part1, isDecreasingDates);
                }
            }
            // The right part is treated the other way round: a relative one becomes the lower
            // bound and an absolute one the upper bound.
            if (!part2.equals("")) {
                if (part2.indexOf(" ") != -1) {
                    date1 = parseDate(part2, isDecreasingDates);
                } else {
                    date2 = parseDate(part2, isDecreasingDates);
                }
            }
        }
        // A missing bound, or one that parseDate rejected as "", counts as satisfied.
        from = "".equals(date1);
        to = "".equals(date2);
        if (isDecreasingDates) {
            if (!from) {
                from = (date1.indexOf('_') == -1 ? studyDay.compareTo(date1) >= 0 :
                        studyDate.compareTo(date1) >= 0);
            }
            if (!to) {
                to = (date2.indexOf('_') == -1 ? studyDay.compareTo(date2) <= 0 :
                      studyDate.compareTo(date2) <= 0);
            }
        } else {
            if (!from) {
                from = (date1.indexOf('_') == -1 ? studyDay.compareTo(date1) <= 0 :
                        studyDate.compareTo(date1) <= 0);
            }
            if (!to) {
                to = (date2.indexOf('_') == -1 ? studyDay.compareTo(date2) >= 0 :
                      studyDate.compareTo(date2) >= 0);
            }
        }
        return from && to;
    }

    /**
     * A null filter matches. An empty study date, or one that is only "_", returns ifnotime
     * instead of being parsed.
     */
    public boolean isMatching(String filter, String studyDate,
                              boolean ifnotime)
    {
        if (filter == null) {
            return true;
        }
        if (studyDate == null || "".equals(studyDate) ||
            "_".equals(studyDate)) {
            return ifnotime;
        }
        boolean isMatching = true;
        // In the three-section form every section is checked, because &= does not stop early. A
        // bare filter is checked as a range only.
        if (filter.charAt(0) == '(') {
            String date = filter.substring(1, filter.indexOf(")"));
            String dow = filter.substring(filter.indexOf(")") + 1);
            isMatching &= isMatchingDate(date, studyDate);
            date = dow.substring(1, dow.indexOf(")"));
            String pot = dow.substring(dow.indexOf(")") + 1);
            isMatching &= isMatchingDayOfWeek(date, studyDate);
            date = pot.substring(1, pot.indexOf(")"));
            isMatching &= isMatchingPartOfDay(date, studyDate, ifnotime);
        } else {
            return isMatchingDate(filter, studyDate);
        }
        return isMatching;
    }

    /**
     * Creates a readable description of the query clause for a filter.
     *
     * @param theTag      the date and time tag names, separated by '_'
     * @param theFilter   the filter string
     * @return the text to display.
     */
    public String createQRClause(String theTag, String theFilter)
    {
        // theTag holds the date and time tag names joined by '_'. The result has one line per tag,
        // "(tag) [value]", and the time line is left out for a bare filter.
        debug("tags: " + theTag + ", filterString: " + theFilter);
        String retval = "";
        // filter = "(" + date + ") (" + days in week + ") (" + hours + ")"
        int pos = 0;
        String date = "";
        boolean dateOnly = false;
        // After removing the range section, theFilter still holds "(weekdays)(part of day)".
        if (theFilter.startsWith("(")) { // is there a filter here?
            date = theFilter.substring(1, theFilter.indexOf(")"));
            theFilter = theFilter.substring(theFilter.indexOf(")") + 1);
        } else {
            dateOnly = true;
            date = theFilter;
        }
        // Without '_' a bracketed marker text is returned instead of the clause.
        pos = theTag.indexOf("_");
        if (pos == -1) {
            return "[ no _ in tags ]";
        }
        String tag1 = theTag.substring(0, pos);
        String tag2 = null;
        try {
            tag2 = theTag.substring(pos + 1);
        } catch (Throwable t) {
        }
        String date1 = "";
        String date2 = "";
        // ( 20010707-20010807 ) () ()
        if (!"".equals(date)) {
            // Only '-' is accepted here, so a forward "+" range returns "[ no '-' ]". Relative
            // parts use the past-mode parseDate, and their time is cut to the first eight
            // characters.
            pos = date.indexOf("-");
            if (pos == -1) {
                return "[ no '-' ]";
            }
            String part1 = date.substring(0, pos).trim();
            String part2 = date.substring(pos + 1).trim();
            if (!part1.equals("")) {
                if (part1.indexOf(" ") != -1) {
                    date2 = parseDate(part1);
                    if (date2.indexOf('_') != -1) {
                        date2 = date2.substring(0, 8); // remove the time part from this date
                    }
                } else {
                    date1 = parseDate(part1);
                }
            }
            if (!part2.equals("")) {
                if (part2.indexOf(" ") != -1) {
                    date1 = parseDate(part2);
                    if (date1.indexOf('_') != -1) {
                        date1 = date1.substring(0, 8); // remove the time part from this date
                    }
                } else {
                    date2 = parseDate(part2);
                }
            }
        }
        // Skips the weekday section, so date now holds the "(from-to)" part-of-day section. In the
        // bare form it is computed but not shown.
        date = theFilter.substring(theFilter.indexOf(")") + 1);
        // An excluded range, starting with "(!", is shown as it stands, with its parentheses.
        if (!dateOnly && !date.startsWith("(!")) {
            date = date.substring(1, date.indexOf(")")); // (211000-120000)
            if (date.trim().length() > 0) {
                // One colon is removed per pass, one for each side, so each side needs a colon. A
                // "2400" at either end becomes "235959"; for example "08:00-24:00" becomes
                // "0800-235959".
                for (int loop = 0; loop < 2; loop++) {
                    pos = date.indexOf(":");
                    date = date.substring(0, pos) + date.substring(pos + 1);
                    if (date.endsWith("2400")) {
                        date = date.substring(0,
                                              date.length() - 4) + "235959";
                    }
                    if (date.startsWith("2400")) {
                        date = "235959" + date.substring(4);
                    }
                }
            }
        }
        // Equal bounds are shown as one value; when both are empty the range shows as "[]".
        if (date1.equals(date2)) {
            retval = "(" + tag1 + ") [" + date1 + "]\n" +
                     (dateOnly ? "" : ("(" + tag2 + ") [" + date + "]\n"))
                     ;
        } else {
            retval = "(" + tag1 + ") [" + date1 + "-" + date2 + "]\n" +
                     (dateOnly ? "" : ("(" + tag2 + ") [" + date + "]\n"))
                     ;
        }
        return retval;
    }
}
