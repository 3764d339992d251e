import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.date.IMTypeDate;

/**
 * Shows one date filter as text, as SQL on a column, as a match of a stored value and as a query
 * clause. Run: java -cp target/classes example/DateFilterExample.java FILTER COLUMN VALUE
 */
public class DateFilterExample
{
    public static void main(String[] args)
    {
        String filter = args[0];
        String column = args[1];
        String value = args[2];
        // registered at start-up, as the rest of the program does for its columns
        IMBaseFieldManager.registerField(1, "study_date");
        IMBaseFieldManager.registerField(2, "study_time");
        IMTypeDate type = new IMTypeDate();
        System.out.println("display:  " + type.displayFilter(filter));
        System.out.println("SQL:     " + type.filterSQLClauseAND(column, filter));
        System.out.println("matches:  " + type.isMatching(filter, value, false));
        System.out.print("clause:\n" + type.createQRClause("StudyDate_StudyTime", filter));
    }
}
