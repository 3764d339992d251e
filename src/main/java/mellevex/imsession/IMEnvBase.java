package mellevex.imsession;

public class IMEnvBase
{
    /**
     * @return the setting from the process environment, or null when unset
     */
    public static String getEnv(String name)
    {
        return System.getenv(name);
    }
}
