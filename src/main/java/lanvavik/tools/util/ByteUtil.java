package lanvavik.tools.util;

/**
 * Byte array helpers of the file-transfer datagrams.
 */
public class ByteUtil {

    /** a followed by b. */
    public static byte[] connectBytes(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** The len bytes of src from start. */
    public static byte[] subByte(byte[] src, int start, int len) {
        byte[] out = new byte[len];
        System.arraycopy(src, start, out, 0, len);
        return out;
    }
}
