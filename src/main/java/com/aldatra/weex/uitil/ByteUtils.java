/*
 * Converts between byte arrays and hex, binary and BCD strings, pads strings up to a byte count,
 * and folds bytes into an 8-byte XOR value. padStart, padEnd and hexStringToBytes are the building
 * blocks that bytesToBinaryString and numberStringToBCD compose.
 */
package com.aldatra.weex.uitil;

import java.math.BigInteger;
import java.util.Arrays;

public class ByteUtils {
    /**
     * Prints samples to standard output; the padStart line prints [  14], with two spaces added to
     * reach four bytes.
     */
    public static void main(String[] args) {

        System.out.println(bytesToHexString("1002    10270003629300000000000007526000000000000001000000008027110338888308172E40671103    102700036293201707131345038B3E1B16   112     9  14    2000   131701B84254C0E6B13DB590A3480A        ".getBytes()));
        System.out.println(String.format("[%s]", padStart("14", 4, ' ')));
    }


    /**
     * 字符左补齐
     *
     * @param src
     * @param length
     * @param pad
     * @return
     */
    public static String padStart(String src, int length, char pad) {
        if (src == null) {
            src = "";
        }
        // Length is counted in bytes of the default charset, not in characters, so multibyte text
        // gets fewer pad characters; a source already at or past length comes back unchanged.
        while (src.getBytes().length < length) {
            src = pad + src;
        }
        return src;
    }

    /**
     * 字符右补齐
     *
     * @param src
     * @param length
     * @param pad
     * @return
     */
    public static String padEnd(String src, int length, char pad) {
        if (src == null) {
            src = "";
        }
        while (src.getBytes().length < length) {
            src = src + pad;
        }
        return src;
    }

    /**
     * byte[] 转二进制string
     *
     * @param bytes
     * @return
     */
    public static String bytesToBinaryString(byte[] bytes) {
        // BigInteger drops leading zero bits, and padding restores eight digits per byte: {0x05}
        // gives "101", padded to "00000101".
        return padStart(new BigInteger(1, bytes).toString(2), bytes.length * 8, '0');
    }

    /**
     * 字节数组继续格式化
     *
     * @param bytes
     * @return
     */
    public static String bytesToFormatHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        String temp;
        for (int i = 0; i < bytes.length; ++i) {
            temp = Integer.toHexString(bytes[i] & 0xFF);

            if (temp.length() == 1) {
                temp = '0' + temp;
            }
            // Bytes are separated by spaces, with a CRLF in place of the space before index 16, 32
            // and so on, giving 16 bytes per line.
            if (i != 0 && i % 16 == 0) {
                sb.append("\r\n");
            } else {
                if (i != 0) {
                    sb.append(" ");
                }
            }
            sb.append(temp.toUpperCase());
        }
        return sb.toString();
    }

    /**
     * 数字符串转BCD码
     *
     * @param number
     * @param length
     * @param align
     * @return
     */
    public static byte[] numberStringToBCD(String number, int length, char align) {
        if (align == 'L') {
            // 'L' zero-pads on the left and any other align on the right, to length*2 digits:
            // "123" with length 2 and 'L' becomes "0123", then {0x01, 0x23}. Longer input is not
            // cut.
            return hexStringToBytes(padStart(number, length * 2, '0'));
        } else {
            return hexStringToBytes(padEnd(number, length * 2, '0'));
        }
    }

    /**
     * 获得字节数组的hex形式数据，如包含单个字节，将补充成"0F"这种格式而不会简写成"F"
     *
     * @param src 源数组
     * @return 字节数组的hex形式数据
     */
    public static String bytesToHexString(byte[] src) {

        StringBuilder stringBuilder = new StringBuilder("");

        if (src != null && src.length > 0) {

            for (int i = 0; i < src.length; i++) {

                // Masking stops sign extension, so byte -1 becomes 255 and prints FF; values under
                // 16 get a leading 0, so 0x0A gives 0A.
                int v = src[i] & 0xFF;

                String hv = Integer.toHexString(v);

                if (hv.length() < 2) {

                    stringBuilder.append(0);

                }

                stringBuilder.append(hv);

            }

            return stringBuilder.toString().toUpperCase();

        }

        // A null or empty array returns null, not an empty string.
        return null;

    }

    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexString.toUpperCase();
        // Upper-casing lets charToByte find lowercase digits; an odd-length string loses its last
        // character because the length is halved and rounded down.
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }

    /***********
     * 方法描述：xor
     * *********
     *
     * @param input xor input
     * @return
     */
    public static byte[] xor(byte[] input) {

        // Zero-pads to the next multiple of 8, then XORs each 8-byte block into result: 10 input
        // bytes become 16, so bytes 8 and 9 fold into result[0] and result[1].
        input = Arrays.copyOf(input, (input.length + 7) / 8 * 8);

        byte[] result = new byte[8];
        for (int i = 0; i < input.length; i += 8) {

            for (int j = 0; j < result.length; j++) {
                result[j] ^= input[i + j];
            }

        }

        return result;
    }

    private static byte charToByte(char c) {
        // Returns 0 to 15 from the digit's position in the string; any other character gives -1.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }
}
