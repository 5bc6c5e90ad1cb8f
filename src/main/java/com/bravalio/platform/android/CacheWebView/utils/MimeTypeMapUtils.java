/*
 * Derives a lowercase file extension from the last path segment of a URL, then looks up its MIME
 * type in Android's MimeTypeMap.
 */
package com.bravalio.platform.android.CacheWebView.utils;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

/**
 * @Description: Mime映射帮助类
 */
public class MimeTypeMapUtils {

    public static String getFileExtensionFromUrl(String url) {
        String extension="";
        String urlLowerCase=url.toLowerCase();
        if (!TextUtils.isEmpty(urlLowerCase)) {
            int fragment = urlLowerCase.lastIndexOf('#');
            // A '#' or '?' at index 0 is not cut, since only positive indexes are checked.
            if (fragment > 0) {
                urlLowerCase = urlLowerCase.substring(0, fragment);
            }
            int query = urlLowerCase.lastIndexOf('?');
            if (query > 0) {
                urlLowerCase = urlLowerCase.substring(0, query);
            }
            int filenamePos = urlLowerCase.lastIndexOf('/');
            String filename = 0 <= filenamePos ? urlLowerCase.substring(filenamePos + 1) : urlLowerCase;
            if (!filename.isEmpty()){
                int dotPos = filename.lastIndexOf('.');
                if (0 <= dotPos) {
                    extension = filename.substring(dotPos + 1);
                }
            }
        }
        return extension;
    }

    public static String getMimeTypeFromUrl(String url) {
        String fileExtension= getFileExtensionFromUrl(url);
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        return mime.getMimeTypeFromExtension(fileExtension);
    }
    public static String getMimeTypeFromExtension(String extension ) {
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        return mime.getMimeTypeFromExtension(extension);
    }
}
