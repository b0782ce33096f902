package it.pelnoren.app;

import java.net.URL;

public final class ServerUrlPolicy {
    private ServerUrlPolicy() { }

    public static boolean allows(URL base, URL target, boolean allowLocalHttp) {
        if (!target.getHost().equalsIgnoreCase(base.getHost())
            || target.getPort() != base.getPort()
            || !target.getProtocol().equals(base.getProtocol())
            || target.getUserInfo() != null
            || base.getUserInfo() != null) {
            return false;
        }
        return "https".equals(target.getProtocol())
            || (allowLocalHttp && "http".equals(target.getProtocol())
            && isLocalHost(target.getHost()));
    }

    private static boolean isLocalHost(String host) {
        if ("localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host)) {
            return true;
        }
        String[] parts = host.split("\\.", -1);
        if (parts.length != 4) return false;
        int[] octets = new int[4];
        for (int index = 0; index < parts.length; index++) {
            // Leading zeros such as "010" are rejected. Accepted ranges are 10.x, 192.168.x and
            // 172.16–31.x.
            if (!parts[index].matches("0|[1-9][0-9]{0,2}")) return false;
            octets[index] = Integer.parseInt(parts[index]);
            if (octets[index] > 255) return false;
        }
        return octets[0] == 10
            || (octets[0] == 192 && octets[1] == 168)
            || (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31);
    }
}
