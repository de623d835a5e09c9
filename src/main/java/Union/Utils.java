/*
 * Encodes bytes as uppercase hex and decides whether a millisecond timestamp string lies within an
 * allowed distance of the current time. The one-argument checkTime delegates with the default
 * five-minute window.
 */
package Union;

/**
 * 工具类
 */
public class Utils {

    private static long timeDifference = 300000L;  //默认时间差为五分钟

    private static final char Digit[] = {'0', '1', '2', '3', '4', '5', '6', '7',
    '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    //字节数组转十六进制字符串
    public static String byteHEX(byte[] ib){
        StringBuilder sb = new StringBuilder();
        for (byte b: ib) {
            // Bytes widen to int with sign extension, so the mask is needed: for -1, b >>> 4 is
            // 0x0FFFFFFF and masking leaves 15, giving 'F'.
            sb.append(Digit[(b >>> 4) & 0X0F]);
            sb.append(Digit[b & 0X0F]);
        }
        return sb.toString();

    }

    /**
     * @param oldTimeStampStr String 要验证的时间戳
     * boolean true ：时间戳验证通过
     * 		false ：时间戳验证失败
     */

    public static boolean checkTime(String oldTimeStampStr){
        return checkTime(oldTimeStampStr,timeDifference);
    }
    /**
     * @param oldTimeStampStr 时间戳
     * @param timeDiffer	允许的时间差，单位是毫秒
     * @return boolean 验证通过才返回true
     */
    public static boolean checkTime(String oldTimeStampStr,long timeDiffer){
        //获取当前时间的时间戳
        long nowTimeStamp = System.currentTimeMillis();
        System.out.println(nowTimeStamp);
        long oldTimeStamp = 0L;
        try {
            //为字符串变量赋值
            oldTimeStamp = Long.parseLong(oldTimeStampStr);
        } catch (NumberFormatException e) {
            System.out.print("无效的时间戳字符串!");
            // A null or non-numeric string also lands here and fails the check.
            return false;
        }
        //计算时间差
        long tmpTime = nowTimeStamp - oldTimeStamp;
        System.out.println(tmpTime);
        boolean result;

        //判断时间差是否在允许的范围内
        if(Math.abs(tmpTime) <= timeDiffer){
            result = true;
        }else{
            result = false;
        }
        return result;
    }

}
