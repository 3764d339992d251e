package mellevex.filters;

/**
 * Base of the filters; keeps the filter type it was made for.
 */
public class IMFilter
{
    private final int type;

    public IMFilter(int theType)
    {
        type = theType;
    }

    public int getType()
    {
        return type;
    }
}
