package lanvavik.tools.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date helpers of the file-transfer code.
 */
public class DateUtil {

    /** The current date and time in pattern, e.g. "yyyyMMdd". */
    public static String getSystemDateTime(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }
}
