/*
 * Maps a file extension to a MIME type using a fixed table. The table is turned into a HashMap on
 * the first lookup and then reused. The method is synchronized on the class, so that lazy build
 * runs only once even when several threads call at the same time.
 */
package uc.ucdl.Utils;

import java.util.HashMap;

/**
 * 扩展名到MIME类型的对照表, 系统MimeTypeMap不认识时使用
 */
public class MimeType {
    /**
     * Keys are lowercase extensions without the dot; a key listed twice would keep its later
     * value, since put overwrites.
     */
    private static final String[][] MIME_TABLE = {
            { "apk", "application/vnd.android.package-archive" },
            { "mp3", "audio/mpeg" }, { "mp2", "audio/mpeg" }, { "wma", "audio/x-ms-wma" }, { "wav", "audio/x-wav" },
            { "mid", "audio/midi" }, { "midi", "audio/midi" }, { "aac", "audio/aac" }, { "amr", "audio/amr" },
            { "ogg", "audio/ogg" }, { "ram", "audio/x-pn-realaudio" }, { "au", "audio/basic" },
            { "aif", "audio/x-aiff" }, { "aiff", "audio/x-aiff" }, { "m4a", "audio/mp4" },
            { "mp4", "video/mp4" }, { "3gp", "video/3gpp" }, { "wmv", "video/x-ms-wmv" }, { "asf", "video/x-ms-asf" },
            { "rm", "video/vnd.rn-realvideo" }, { "rmvb", "video/vnd.rn-realvideo" }, { "mpg", "video/mpeg" },
            { "mpeg", "video/mpeg" }, { "mpe", "video/mpeg" }, { "avi", "video/x-msvideo" }, { "mov", "video/quicktime" },
            { "qt", "video/quicktime" }, { "flv", "video/x-flv" }, { "mkv", "video/x-matroska" }, { "m4v", "video/mp4" },
            { "jpg", "image/jpeg" }, { "jpeg", "image/jpeg" }, { "png", "image/png" }, { "bmp", "image/bmp" },
            { "gif", "image/gif" }, { "svg", "image/svg+xml" },
            { "txt", "text/plain" }, { "htm", "text/html" }, { "html", "text/html" }, { "xml", "text/xml" },
            { "pdf", "application/pdf" }, { "doc", "application/msword" }, { "dot", "application/msword" },
            { "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" },
            { "xls", "application/vnd.ms-excel" }, { "ppt", "application/vnd.ms-powerpoint" },
            { "zip", "application/zip" }, { "rar", "application/x-rar-compressed" }, { "gz", "application/x-gzip" },
            { "jar", "application/java-archive" }, { "umd", "application/umd" } };

    /**
     * Null until the first non-null lookup builds it.
     */
    private static HashMap<String, String> mMap;

    /** 返回扩展名(不带点)对应的MIME类型, 不认识时返回null */
    public static synchronized String getMIMEType(String ext) {
        // A null extension returns before the map is built.
        if (ext == null) {
            return null;
        }
        if (mMap == null) {
            mMap = new HashMap<String, String>();
            for (String[] pair : MIME_TABLE) {
                mMap.put(pair[0], pair[1]);
            }
        }
        // Lower-casing makes lookups case-insensitive: MP3 finds audio/mpeg, while .mp3 with its
        // dot finds nothing and gives null.
        return mMap.get(ext.toLowerCase());
    }
}
