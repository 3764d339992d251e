package mellevex.util;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Sends messages to the syslog daemon of this machine, each as one UDP datagram to localhost
 * port 514 in the BSD form "&lt;PRI&gt;ident message".
 */
public class Syslog
{
    private static final int PORT = 514;
    private static final int USER = 1;
    private static final int LOCAL0 = 16;

    private final String ident;
    private final int facility;

    /**
     * @param ident    put before every message
     * @param option   openlog(3) flags; only 0 is used
     * @param facility "user" or "local0" to "local7", in any case; null or any other name is user
     */
    public Syslog(String ident, int option, String facility)
    {
        this.ident = ident;
        this.facility = facilityCode(facility);
    }

    private static int facilityCode(String name)
    {
        if (name != null && name.toLowerCase().matches("local[0-7]")) {
            return LOCAL0 + (name.charAt(5) - '0');
        }
        return USER;
    }

    /**
     * Sends the message; like syslog(3) it never throws, and a send that fails is dropped.
     */
    public void syslog(int priority, String message)
    {
        byte[] data = ("<" + (facility * 8 + priority) + ">" + ident + " " + message)
                      .getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length,
                                           InetAddress.getByName("localhost"), PORT));
        } catch (Exception e) {
            // dropped, as syslog(3) does when no daemon listens
        }
    }
}
