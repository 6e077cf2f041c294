/*
 * Integer file download states, numbered 0 to 4 from NONE through COMPLETE and FAILED.
 */
package com.vellanex.sobrr.base.enums;

public class FileDownloadStatus {
    /**
     * A key string for carrying a status value; it is separate from the integer states themselves.
     */
    public final static String FILE_DOWNLOAD_STATUS = "fileDownloadStatus";
    public final static int NONE = 0;
    public final static int PRE_DOWNLOADING = 1;
    public final static int DOWNLOADING = 2;
    public final static int COMPLETE = 3;
    public final static int FAILED = 4;
}
