package mellevex.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts shown to the user, from the bundle mellevex/util/messages in the default locale.
 */
public class LocalizedMessage
{
    /**
     * @return the text for the key, or the key itself when the bundle has none
     */
    public static String getSimpleMessage(String key)
    {
        try {
            return ResourceBundle.getBundle("mellevex.util.messages").getString(key);
        } catch (MissingResourceException mre) {
            return key;
        }
    }
}
