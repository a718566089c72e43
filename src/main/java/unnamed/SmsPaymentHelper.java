/*
 * Turns a purchase request into a PaymentOrder that describes an SMS charge. createOrder checks
 * the IDs and the amount. buildSmsFields then reads the /dcn.bin resource as UTF-8 text, pulls
 * keyed lines out with extractField, unscrambles them with decodeDigits, chooses at random one
 * charge code whose listed amount equals the request, and builds the message text. The fields come
 * back as a six-string array in a fixed order, which createOrder copies into the order; any
 * exception inside buildSmsFields is printed and yields null.
 */
package unnamed;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

public final class SmsPaymentHelper {
    
    /**
     * Shared generator used only to choose among the codes priced at the requested amount.
     */
    private static final Random random = new Random();

    /**
     * 解析/dcn.bin文件, 生成Sms参数
     * @return {计费号码,短信内容,计费金额,计费提示,是否免费,免费号码}, 失败时返回null
     */
    private static String[] buildSmsFields(String cpId, String gameId, String actionCode, String machineCode, int chargeMoney) {
        try {
            StringBuffer contentBuffer = new StringBuffer();

            final String filename = "/dcn.bin";
            InputStream dcnStream = (new Object()).getClass().getResourceAsStream(filename);
            byte[] buffer = new byte[512];
            for (int readSize; (readSize = dcnStream.read(buffer)) > 0;) {
                contentBuffer.append(new String(buffer, 0, readSize, "UTF-8"));
            }
            if (dcnStream != null) {
                dcnStream.close();
            }

            // Carriage returns become spaces so that CRLF text still works, because extractField
            // trims each line and removes the extra space.
            String rawContent = contentBuffer.toString().replace('\r', ' ');
            String chargeCodeList;
            if ((chargeCodeList = extractField(rawContent, "DJSMSCode3")) == null || chargeCodeList.length() == 0) {
                throw new IllegalArgumentException("必须提供至少一个收费代码！");
            }

            // Once decoded, the list is ';'-separated code|amount entries; for example, a decoded
            // "X|2;Y|4" offers code X for amount 2 and code Y for amount 4.
            chargeCodeList = decodeDigits(chargeCodeList);

            String[] chargeCodeArray = split(chargeCodeList, ";");

            Vector chargeCodeVector = null;
            boolean vectorFilled = false;
            chargeCodeVector = new Vector();
            int chargeCodeArrayLength = chargeCodeArray.length;
            for (int x = 0; x < chargeCodeArrayLength; x++) {
                int separatorPos;
                // Entries with no '|', or with '|' first, are skipped, which also drops the empty
                // pieces split returns; a non-numeric amount throws, and the whole call then
                // returns null.
                if ((separatorPos = chargeCodeArray[x].indexOf("|")) > 0) {
                    String chargeCodeStr = chargeCodeArray[x].substring(0, separatorPos);
                    int candidateChargeMoney = Integer.parseInt(chargeCodeArray[x].substring(separatorPos + 1));
                    if (chargeMoney == candidateChargeMoney) {
                        vectorFilled = true;
                        chargeCodeVector.addElement(chargeCodeStr);
                    }
                }
            }

            if (!vectorFilled) {
                throw new IllegalArgumentException("必须提供至少一个收费代码！");
            }

            Vector vector = chargeCodeVector;
            int vectorSize = vector.size();
            int rand;
            // The sign is dropped so that the modulo gives an index from 0 to vectorSize - 1: with
            // three matching codes and rand = 7, index 1 is chosen.
            if ((rand = random.nextInt()) < 0) {
                rand = -rand;
            }

            int randomChargeCodeIdx = rand % vectorSize;
            String chargeCode = (String) vector.elementAt(randomChargeCodeIdx);
            String chargeMoneyStr = String.valueOf(chargeMoney);

            // A missing key makes extractField return null; decodeDigits then throws, and the
            // catch below turns that into a null result.
            String chargeNumber = decodeDigits(extractField(rawContent, "DJSMSDest3"));
            String chargeHint = extractField(rawContent, "DJSMSDesc3");
            StringBuffer strBuffer = new StringBuffer();
            String moneyPlaceholder = "#MONEY#";
            // Only the first #MONEY# in the hint is replaced by the amount; rand is reused here to
            // hold its position.
            if ((rand = chargeHint.indexOf(moneyPlaceholder)) != -1) {
                strBuffer.append(chargeHint.substring(0, rand));
                strBuffer.append(chargeMoneyStr);
                strBuffer.append(chargeHint.substring(rand + moneyPlaceholder.length()));
                chargeHint = strBuffer.toString();
            }

            String chargeContent = null;
            // When DJSMSShortCode3 is "1", the IDs are packed into five base-62 characters after
            // the code; otherwise cpId, gameId, actionCode, machineCode and the channel follow the
            // code as plain text.
            boolean singleSmsMode = "1".equals(extractField(rawContent, "DJSMSShortCode3"));
            String channelId = decodeDigits(extractField(rawContent, "DJSMSChan3"));
            if (singleSmsMode) {
                chargeContent = chargeCode + encodeBase62(cpId, gameId, channelId);
            } else {
                chargeContent = chargeCode + cpId + gameId + actionCode + machineCode + channelId;
            }

            String needFree = decodeDigits(extractField(rawContent, "DJSMSFree3"));

            return new String[] {chargeNumber, chargeContent, chargeMoneyStr, chargeHint, "2", needFree};
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Validates input before touching the resource: cpId and gameId must be three characters that
     * parse as an int; actionCode (default "00") must be two such characters and machineCode
     * (default "000") three when given; chargeMoney must be even and from 2 to 30. Each violation
     * throws IllegalArgumentException.
     */
    public static PaymentOrder createOrder(String cpId, String gameId, String actionCode, String machineCode, int chargeMoney) {
        if (cpId != null && gameId != null && cpId.length() == 3 && gameId.length() == 3 && isNumeric(cpId) && isNumeric(gameId)) {
            if (actionCode != null && (actionCode.length() != 2 || !isNumeric(actionCode))) {
                throw new IllegalArgumentException("无效动作ID！");
            } else if (machineCode != null && (machineCode.length() != 3 || !isNumeric(machineCode))) {
                throw new IllegalArgumentException("无效机型ID！");
            } else if (chargeMoney > 0 && chargeMoney <= 30) {
                if (chargeMoney % 2 != 0) {
                    throw new IllegalArgumentException("无效计费金额！");
                } else {
                    PaymentOrder smsMessage = new PaymentOrder();
                    String[] fields = buildSmsFields(cpId, gameId, actionCode != null ? actionCode : "00", machineCode != null ? machineCode : "000", chargeMoney);
                    smsMessage.chargeNumber = fields[0];
                    smsMessage.chargeContent = fields[1];
                    // fields[2] is chargeMoney written as text, so unitPrice equals chargeMoney;
                    // chargeMoney 4 gives unitPrice 4 and a chargeCount of 1.
                    smsMessage.unitPrice = Integer.parseInt(fields[2]);
                    smsMessage.chargeHint = fields[3];
                    smsMessage.chargeCount = chargeMoney / smsMessage.unitPrice;

                    // buildSmsFields puts the constant "2" at index 4, so a returned array always
                    // sets the free number, reuses the charge text and enables the order.
                    if ("2".equals(fields[4])) {
                        smsMessage.freeNumber = fields[5];
                        smsMessage.freeContent = smsMessage.chargeContent;
                        smsMessage.enabled = true;
                    }

                    return smsMessage;
                }
            } else {
                throw new IllegalArgumentException("无效计费金额！");
            }
        } else {
            throw new IllegalArgumentException("无效厂商、游戏ID！");
        }
    }

    private static boolean isNumeric(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the text after the first ':' on the first trimmed line that starts with key; keys
     * match as prefixes, and a line without ':' comes back whole. A line is examined only if a
     * newline follows it, and null means no line matched.
     */
    private static String extractField(String content, String key) {
        int lineBreak = content.indexOf("\n");
        int cur = 0;
        String line = null;
        for (; lineBreak > 0; lineBreak = content.indexOf("\n", cur)) {
            line = (content.substring(cur, lineBreak)).trim();
            if (line.startsWith(key)) {
                return line.substring(line.indexOf(':') + 1);
            }
            cur = lineBreak + 1;
        }
        return null;
    }

    /**
     * Splits on a literal separator and keeps every empty piece, including a trailing one: "a;;b;"
     * gives ["a", "", "b", ""], and text without the separator gives a one-element array.
     */
    private static String[] split(String original, String separator) {
        Vector nodes = new Vector();
        int pos = 0;
        int separatorLength = separator.length();

        while (original.indexOf(separator, pos) >= pos) {
            int start = pos;
            int separatorPos;
            if ((separatorPos = original.indexOf(separator, pos)) == pos) {
                nodes.addElement("");
            } else {
                nodes.addElement(original.substring(start, separatorPos));
            }

            pos = separatorPos + separatorLength;
        }
        if (pos < original.length()) {
            nodes.addElement(original.substring(pos));
        } else {
            nodes.addElement("");
        }

        String[] result = new String[nodes.size()];
        nodes.copyInto(result);
        return result;
    }

    // Drops the trailing character and shifts digits and upper-case letters back to their stored values
    private static String decodeDigits(String digits) {
        // An empty string makes substring throw. Only ASCII digits and capitals change, rotating
        // back three places: '0' becomes '7', '3' becomes '0', 'A' becomes 'X' and 'D' becomes
        // 'A'.
        digits = digits.substring(0, digits.length() - 1);
        byte[] bytes = digits.getBytes();
        byte[] result = new byte[bytes.length];

        for (int i = 0; i < bytes.length; i++) {
            byte originalByte = bytes[i];
            if (originalByte >= 48 && originalByte <= 57) {
                originalByte += (originalByte > 50 ? -3 : 7);
            } else if (originalByte >= 65 && originalByte <= 90) {
                originalByte += (originalByte > 67 ? -3 : 23);
            }
            result[i] = originalByte;
        }

        return new String(result);
    }

    /**
     * Reads cpId + gameId + channelId as one decimal int and writes it in base 62, using 0-9, then
     * A-Z for 10-35, then a-z for 36-61, padded on the left with '0' to five characters.
     */
    private static String encodeBase62(String cpId, String gameId, String channelId) {
        int i = Integer.parseInt(cpId + gameId + channelId);
        // 916132831 is 62^5 - 1, the largest value that fits in five base-62 digits.
        if (i > 916132831) {
            throw new IllegalArgumentException("cpId:" + cpId + "gameId:" + gameId + "channelId:" + channelId + ", too large! unsupports!@_@");
        }

        byte[] bytes = new byte[200];
        int byteIndex = 0;

        while (true) {
            int mod = i % 62;
            byte charByte;
            if (mod >= 10 && mod < 36) {
                charByte = (byte)(mod - 10 + 65);
            } else if (mod >= 36 && mod < 62) {
                charByte = (byte)(mod - 36 + 97);
            } else {
                charByte = (byte)(mod + 48);
            }

            // Digits are stored least significant first: for i = 62 the loop writes '0' and then
            // '1', compactBytes turns them into "10", and the padding gives "00010".
            bytes[byteIndex++] = charByte;
            if (i >= 62) {
                i = (i - mod) / 62;
            } else {
                String encodedStr = new String(compactBytes(bytes));
                if ((byteIndex = 5 - encodedStr.length()) == 0) {
                    return encodedStr;
                }

                StringBuffer strBuffer = new StringBuffer();
                for (int x = 0; x < byteIndex; ++x) {
                    strBuffer.append('0');
                }
                strBuffer.append(encodedStr);
                return strBuffer.toString();
            }
        }
    }

    // Reverses the buffer and keeps as many trailing bytes as there are positive bytes
    private static byte[] compactBytes(byte[] input) {
        // Depends on the caller's buffer holding positive ASCII bytes followed by zeros, so the
        // count of positive bytes equals the digits written, and those bytes sit at the end of the
        // reversed array.
        int n = 0;
        byte[] reversed = new byte[input.length];
        for (int i = 0; i < input.length; i++) {
            byte b = input[i];
            if (b > 0) {
                n++;
            }
            reversed[input.length - i - 1] = b;
        }
        byte[] res = new byte[n];
        for (int i = 0; i < n; i++) {
            res[i] = reversed[reversed.length - n + i];
        }
        return res;
    }

}
