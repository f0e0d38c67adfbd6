package com.rennoro.ariwedsriya;

public class ServerConfig {
    public String baseUrl() {
        return "http://server.example";
    }
}
