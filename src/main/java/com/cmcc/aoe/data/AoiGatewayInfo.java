/*
 * Holds one gateway endpoint: a host, a plain port, an SSL port and an IMSI, all public and
 * mutable. The no-argument constructor leaves ip null, both ports 0 and imsi empty.
 */
package com.cmcc.aoe.data;

/**
 * AOI 网关信息
 */
public final class AoiGatewayInfo {

    public String ip;

    public int port = 0;

    public int sslPort = 0;

    public String imsi = "";

    public AoiGatewayInfo() {

    }

    public AoiGatewayInfo(String ip, int port, int sslPort, String imsi) {

        this.ip = ip;
        this.port = port;
        this.sslPort = sslPort;
        this.imsi = imsi;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        // The output gives every field, with sslPort last after imsi.
        builder.append("AOIGwInfo [ip=").append(ip).append(", port=").append(port).append(", imsi=").append(imsi).append(", sslport=").append(sslPort)
                .append("]");
        return builder.toString();
    }
}
