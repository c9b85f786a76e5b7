package com.lody.virtual.helper.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The settings shipped with the app in security_config.properties (UTF-8): the app's config
 * (JSON), the package of the app it runs in the virtual space, and the server its reports go to.
 */
public class SecurityConfig {
    private static Properties settings;

    private static synchronized String get(String key) {
        if (settings == null) {
            settings = new Properties();
            try (InputStream in = SecurityConfig.class.getResourceAsStream("/security_config.properties")) {
                settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return settings.getProperty(key);
    }

    public static String getConfig() {
        return get("config");
    }

    public static String getBundle() {
        return get("bundle");
    }

    public static String getRequestUrl() {
        return get("request_url");
    }
}
