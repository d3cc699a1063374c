/*
 * Stand-in for App Center's crash report attachment (App Center's Android SDK).
 */
package com.microsoft.appcenter.crashes.ingestion.models;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class ErrorAttachmentLog {
    public static final Charset CHARSET = StandardCharsets.UTF_8;

    public final byte[] data;
    public final String fileName;
    public final String contentType;

    private ErrorAttachmentLog(byte[] data, String fileName, String contentType) {
        this.data = data;
        this.fileName = fileName;
        this.contentType = contentType;
    }

    /**
     * The array is kept as given, not copied; the SDK's attachment exposes these values through
     * getters instead.
     */
    public static ErrorAttachmentLog attachmentWithBinary(byte[] data, String fileName, String contentType) {
        return new ErrorAttachmentLog(data, fileName, contentType);
    }
}
