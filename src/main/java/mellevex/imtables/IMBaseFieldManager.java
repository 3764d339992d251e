package mellevex.imtables;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Knows which column ids stand for each database column name.
 */
public class IMBaseFieldManager
{
    private static final Map<String, Set<Integer>> COLIDS = new HashMap<>();

    /**
     * Registers a column, as a caller does at start-up.
     */
    public static synchronized void registerField(int colid, String dbName)
    {
        COLIDS.computeIfAbsent(dbName, k -> new HashSet<>()).add(colid);
    }

    /**
     * @return the column ids registered for the database column name, or null when none is
     */
    public static synchronized Set<Integer> getColidsForDBName(String dbName)
    {
        return COLIDS.get(dbName);
    }
}
