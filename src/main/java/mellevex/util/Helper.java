package mellevex.util;

public class Helper
{
    /**
     * @return source with every occurrence of from replaced by to
     */
    public static String replace(String source, String from, String to)
    {
        return source.replace(from, to);
    }
}
