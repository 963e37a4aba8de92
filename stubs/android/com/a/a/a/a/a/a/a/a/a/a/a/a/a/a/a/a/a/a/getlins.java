package com.a.a.a.a.a.a.a.a.a.a.a.a.a.a.a.a.a.a;

import app.settings.AppConfig;

/**
 * Stand-in for the concealed base-address provider InstructionsActivity asks for the device
 * registration service. The real provider hides its address; nothing of it is decoded
 * here and no address of the maker stands in its place: this one hands back the setting
 * {@link AppConfig#defaultPanelUrl}, which the start and the tests point at the local stand-in.
 */
public class getlins {

    public static String getlin() {
        return AppConfig.defaultPanelUrl;
    }
}
