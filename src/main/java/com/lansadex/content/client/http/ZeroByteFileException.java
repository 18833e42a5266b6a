/*
 * The no-argument constructor takes its message from the UploadEmptyFile string resource.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.StringResource;

import java.io.IOException;

/**
 * Thrown when an uploaded file is empty.
 */
public class ZeroByteFileException extends IOException {

    public ZeroByteFileException() {
        super(StringResource.get("UploadEmptyFile"));
    }

    public ZeroByteFileException(String msg) {
        super(msg);
    }

}
