/*
 * Gives the server base URL from the server.url system property, or a fixed default.
 */
package com.rennoro.ariwedsriya;

public class ServerConfig {
    public String baseUrl() {
        return System.getProperty("server.url", "http://server.example");
    }
}
