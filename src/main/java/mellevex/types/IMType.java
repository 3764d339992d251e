package mellevex.types;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Syslog;

/**
 * Base of the value types of the filtering system.
 */
public class IMType
{
    /**
     * Sends the message to syslog at debug priority, with the class name as ident.
     */
    protected void debug(String message)
    {
        new Syslog(getClass().getSimpleName() + ":", 0,
                   IMEnvBase.getEnv("LOG_FACILITY")).syslog(7, message);
    }

    /**
     * Shows one filter value that has no unit to localize, such as an absolute date, as it is.
     */
    protected String displayFilter1(String filter)
    {
        return filter;
    }
}
