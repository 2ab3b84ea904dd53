// Stand-in for the media library's (com.priromex.common) MIME types that a camera or album may take.
package com.priromex.common.enums;

import java.util.EnumSet;
import java.util.Set;

public enum MimeType {
    JPEG("image/jpeg", "jpg", "jpeg"),
    PNG("image/png", "png"),
    GIF("image/gif", "gif"),
    WEBP("image/webp", "webp"),
    MP4("video/mp4", "mp4", "m4v"),
    QUICKTIME("video/quicktime", "mov"),
    THREEGPP("video/3gpp", "3gp", "3gpp"),
    MKV("video/x-matroska", "mkv"),
    WEBM("video/webm", "webm");

    private final String mimeTypeName;
    private final String[] extensions;

    MimeType(String mimeTypeName, String... extensions) {
        this.mimeTypeName = mimeTypeName;
        this.extensions = extensions;
    }

    public static Set<MimeType> ofImage() {
        return EnumSet.of(JPEG, PNG, GIF, WEBP);
    }

    public static Set<MimeType> ofVideo() {
        return EnumSet.of(MP4, QUICKTIME, THREEGPP, MKV, WEBM);
    }

    public static Set<MimeType> ofAll() {
        return EnumSet.allOf(MimeType.class);
    }

    /** The MIME type of a file suffix such as ".mp4"; empty when no type has that suffix. */
    public static String getMimeType(String suffix) {
        String extension = suffix.startsWith(".") ? suffix.substring(1) : suffix;
        for (MimeType type : values()) {
            for (String candidate : type.extensions) {
                if (candidate.equalsIgnoreCase(extension)) {
                    return type.mimeTypeName;
                }
            }
        }
        return "";
    }
}
