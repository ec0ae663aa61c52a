package codec;

/**
 * Sends an APDU to the powered card and gives back its answer.
 */
public interface Codec {
    /**
     * @return 0, Decoder.ERROR when the reader refuses the command, or the link's error code
     */
    int decode(byte[] apdu, int len, byte[] resp, int[] respLen);
}
