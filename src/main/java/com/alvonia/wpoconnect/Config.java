/*
 * Base addresses for the backend API, the second under its v2 path.
 */
package com.alvonia.wpoconnect;

public class Config {
    public static final String url = "https://backend.example/api/public";
    public static final String url_v2 ="https://backend.example/api/public/v2";
}
