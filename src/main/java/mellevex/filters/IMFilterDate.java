package mellevex.filters;

/**
 * The filter of date values.
 */
public class IMFilterDate extends IMFilter
{
    /**
     * Message keys of the short weekday names, index 0 = Sunday to 6 = Saturday.
     */
    public static final String[] SHORTDAYSOFWEEK = {
        "MELLEVEX_IMFILTERDATE_SUN",
        "MELLEVEX_IMFILTERDATE_MON",
        "MELLEVEX_IMFILTERDATE_TUE",
        "MELLEVEX_IMFILTERDATE_WED",
        "MELLEVEX_IMFILTERDATE_THU",
        "MELLEVEX_IMFILTERDATE_FRI",
        "MELLEVEX_IMFILTERDATE_SAT"
    };

    public IMFilterDate(int theType)
    {
        super(theType);
    }
}
