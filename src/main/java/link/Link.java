package link;

/**
 * The line to a CCID card reader: whole messages out and in.
 */
public interface Link {
    /** Error code of a failed transfer (612). */
    int IO_ERROR = 0x264;

    /**
     * Reads one reader message (10-byte header and its data).
     * @return 0, or IO_ERROR
     */
    int read(byte[] out, int[] outLen);

    /**
     * @return 0, or IO_ERROR
     */
    int write(byte[] buf, int len);

    void close();
}
