/*
 * Stand-in for the emulator image's own framework addition android.app.LdUtils, which no registry
 * serves. Only the members this app calls: the image's config files, read from the folder that
 * the system property "ldutils.config.dir" names (default /system/etc/ld), and its content lists,
 * one file per list id ("xpt_<id>") in that folder, one package name per line.
 */
package android.app;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class LdUtils {
    private LdUtils() {
    }

    public static String get_valid_config_path(String name) {
        return new File(System.getProperty("ldutils.config.dir", "/system/etc/ld"), name).getPath();
    }

    public static boolean getXptContentCache(int id, String packageName, Object extra) {
        try {
            for (String line : Files.readAllLines(new File(get_valid_config_path("xpt_" + id)).toPath())) {
                if (line.trim().equals(packageName)) {
                    return true;
                }
            }
        } catch (IOException e) {
            // no list of that id
        }
        return false;
    }
}
