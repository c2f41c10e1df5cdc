package com.adventnet.sym.adsm.common.server.admin.notification;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The folders that notifications keep their files in. */
public class NotificationProfileHandler {

    /** Makes the folder name under parentPath, with its parents, and gives its path. */
    public static String createNotificationDirectory(String name, String parentPath) throws IOException {
        // A folder that already exists is not an error. A file already at that path throws.
        return Files.createDirectories(Paths.get(parentPath, name)).toString();
    }
}
