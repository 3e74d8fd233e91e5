/*
 * Moves image bytes between the device and the file server through exchange. For download, execute
 * writes the answer to a ".part" file beside the target and then renames it onto the target. For
 * upload, it reads the whole file and posts it to the file-server host and name space as
 * octet-stream, keeping the returned url for getResultUrl. Any IOException is rethrown as
 * HztNetworkException.
 */
package com.torlaren.hzt.yuan.protocol;

import com.torlaren.hzt.yuan.HztApp;
import com.torlaren.hzt.yuan.exception.HztException;
import com.torlaren.hzt.yuan.exception.HztNetworkException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Uploads a local image to the file server, or downloads one by its url.
 */
public class ImageProtocol extends AbstractProtocol {

    /**
     * How far an image is scaled down for showing: the longest side in pixels at most.
     */
    public enum Shrink {
        /**
         * ImageLoader doubles the sample size while the longest side halved again still reaches
         * maxSide. A 1600-pixel image with MEDIUM gets size 2, since 1600/2=800 reaches 800 but
         * 1600/4=400 doesn't, and is decoded at 800 pixels.
         */
        THUMBNAIL(200), MEDIUM(800);

        public final int maxSide;

        Shrink(int maxSide) {
            this.maxSide = maxSide;
        }
    }

    private final File file;
    /**
     * A non-null url selects download mode in execute.
     */
    private final String url;
    /**
     * This stays null until an upload succeeds.
     */
    private String resultUrl;

    private ImageProtocol(File file, String url) {
        this.file = file;
        this.url = url;
    }

    public static ImageProtocol upload(String filePath) {
        return new ImageProtocol(new File(filePath), null);
    }

    public static ImageProtocol download(String url, File to) {
        return new ImageProtocol(to, url);
    }

    /**
     * The uploaded image's url.
     */
    public String getResultUrl() {
        return resultUrl;
    }

    @Override
    public void execute() throws HztException, JSONException {
        try {
            if (url != null) {
                File part = new File(file.getPath() + ".part");
                Files.write(part.toPath(), exchange("GET", url, null, null));
                part.renameTo(file);
            } else {
                byte[] answer = exchange("POST", HztApp.getFileServerHost() + HztApp.getFileServerNameSpace(),
                        Files.readAllBytes(file.toPath()), "application/octet-stream");
                // The answer is read as UTF-8 JSON, and a missing "url" throws JSONException.
                resultUrl = new JSONObject(new String(answer, "UTF-8")).getString("url");
            }
        } catch (IOException e) {
            throw new HztNetworkException(e);
        }
    }
}
