/*
 * Builds the library's version string from fixed parts; the prerelease suffix is appended with no
 * separator, so it reads "4.4.0".
 */
package com.obvovel.adsystem;

public class Version
{
    private static final String VERSION_MAJOR = "4";
    private static final String VERSION_MINOR = "4";
    private static final String VERSION_PATCH = "0";
    private static final String VERSION_PRERELEASE = "";


    public static String GetVersion()
    {
        return VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_PATCH + VERSION_PRERELEASE;
    }
}
