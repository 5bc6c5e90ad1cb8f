/*
 * Opens the body of a response that OkHttp's disk cache stored for a URL, reading the cache
 * directory directly instead of going through OkHttp. It finds the entry's metadata and body files
 * by name, scans the metadata for a gzip Content-Encoding header, and returns a stream over the
 * body, unzipped when needed. If either file is missing, or reading fails, the result is null.
 */
package com.bravalio.platform.android.CacheWebView.utils;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;

import okio.ByteString;
import okio.GzipSource;
import okio.Okio;
import okio.Source;

/**
 * OKHttp 缓存文件管理 <br/><br/><br/>
 * description：okhttp默认没有对缓存数据的访问方法，这里用于访问okhttp缓存的文件
 */
public class OKHttpFile {
    private static final int ENTRY_METADATA = 0;
    private static final int ENTRY_BODY = 1;

    /**
     * 通过url获取已下载好的okhttp保存的文件
     * @param cacheDir
     * @param url
     * @return
     */
    public static InputStream getCacheFile(File cacheDir,String url){
        InputStream inputStream=null;
        if(TextUtils.isEmpty(url)){
            return null;
        }
        // Entry files are named by the MD5 hex of the URL string, with suffix .0 for metadata and
        // .1 for the body, so the URL must match the cached one character for character.
        String key=ByteString.encodeUtf8(url).md5().hex();
        File entryFile=new File(cacheDir.getAbsolutePath(), key + "." + ENTRY_METADATA);
        File fileBody=new File(cacheDir.getAbsolutePath(), key + "." + ENTRY_BODY);
        if(entryFile==null|| !entryFile.exists()){
            return null;
        }
        if(fileBody==null||!fileBody.exists()){
            return null;
        }
        try {
            BufferedReader reader = new BufferedReader(new FileReader(entryFile), 1024);
            boolean isGZip = false;
            String line;
            while (true) {
                line = reader.readLine();
                if (line == null) break;
                // Any header line naming both Content-Encoding (in any case: header names are
                // case-insensitive) and gzip marks the body as gzip, so it is then read through
                // GzipSource.
                if (line.toLowerCase().contains("content-encoding") && line.contains("gzip")) {
                    isGZip = true;
                    break;
                }
            }
            reader.close();
            // The returned stream is left open, so the caller must close it.
            inputStream = new FileInputStream(fileBody);
            if (isGZip) {
                Source resultSource = Okio.source(inputStream);
                Source source = new GzipSource(resultSource);
                inputStream = Okio.buffer(source).inputStream();
            }
            return inputStream;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

}
