/*
 * Compares dotted version strings such as "1.4.2" by their numbers. parseVersion splits each
 * string into a VersionParts holding major, minor and patch, and compareVersions checks those
 * fields in that order. The sign is the reverse of the usual Comparator convention: -1 when the
 * first version is higher, 1 when it is lower, 0 when they match.
 */
package com.obnomex.util;

public final class VersionComparator {
    
    /**
     * Example: ("2.1", "2.3") has equal majors, then minor 1 < 3, so it returns 1, while ("3.0",
     * "2.9") returns -1 at the major check. Missing or non-numeric parts count as 0, so "1.2" and
     * "1.2.0" compare equal.
     */
    public static int compareVersions(String o1, String o2) {
        VersionParts currAppVersion = parseVersion(o1);
        VersionParts currBackendVersion = parseVersion(o2);
        
        if (currAppVersion.major != currBackendVersion.major
                || currAppVersion.minor != currBackendVersion.minor
                || currAppVersion.patch != currBackendVersion.patch) {
            
            if (currAppVersion.major > currBackendVersion.major)
                return -1;
            if (currAppVersion.major < currBackendVersion.major)
                return 1;
            // if major is same
            if (currAppVersion.major == currBackendVersion.major
                    && currAppVersion.minor > currBackendVersion.minor)
                return -1;
            if (currAppVersion.major == currBackendVersion.major
                    && currAppVersion.minor < currBackendVersion.minor)
                return 1;
            // if major and minor are same
            if (currAppVersion.major == currBackendVersion.major
                    && currAppVersion.minor == currBackendVersion.minor
                    && currAppVersion.patch > currBackendVersion.patch)
                return -1;
            if (currAppVersion.major == currBackendVersion.major
                    && currAppVersion.minor == currBackendVersion.minor
                    && currAppVersion.patch < currBackendVersion.patch)
                return 1;
            
            // all versions are same
            return 0;
        } else {
            // all versions are same
            return 0;
        }
    }
    
    private static VersionParts parseVersion(String versionString) {
        
        VersionParts parts = new VersionParts();
        
        // The dot is escaped because split takes a regular expression. A string made only of dots
        // splits to an empty array and takes the else branch. An empty string yields one empty
        // part whose parse fails, so both cases end as 0.0.0.
        String[] versionArr = versionString.split("\\.");
        if (versionArr.length > 0) {
            for (int i = 0; i < versionArr.length; i++) {
                
                if (i == 0) {
                    try {
                        parts.major = Integer.parseInt(versionArr[i]);
                    }
                    catch (NumberFormatException e) {
                        parts.major = 0;
                    }
                }
                else if (i == 1) {
                    try {
                        parts.minor = Integer.parseInt(versionArr[i]);
                    }
                    catch (NumberFormatException e) {
                        parts.minor = 0;
                    }
                }
                else if (i == 2) {
                    try {
                        parts.patch = Integer.parseInt(versionArr[i]);
                    }
                    catch (NumberFormatException e) {
                        parts.patch = 0;
                    }
                }
            }
        }
        else { // if there is no continuous version string delimited by dots
            parts.major = 0;
            parts.minor = 0;
            parts.patch = 0;
        }
        
        return parts;
    }
    
}
