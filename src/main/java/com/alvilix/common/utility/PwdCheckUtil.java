/*
 * Rates password strength by how many character classes appear. checkStrong ORs one category bit
 * per character from charCategory, and countSetBits counts the distinct bits set.
 */
package com.alvilix.common.utility;

public class PwdCheckUtil {

    /**
     * Looks only at the lowest four bits; for example, 11 (binary 1011) gives 3.
     */
    public static int countSetBits(int n) {
        int count = 0;
        for(int i=0; i<4; i++) {
            if(n % 2 == 1) {
                count++;
            }
            n>>>=1;
        }

        return count;
    }

    /**
     * Returns -1 for null or empty text and 0 outside 8 to 32 characters. Otherwise it returns 1
     * to 3; for example, "abc12345" gives 2|1 = 3, which counts as 2.
     */
    public static int checkStrong(String text) {
        if(text == null || text.length()==0)
            return -1;
        if(text.length()<8 || text.length()>32)
            return 0;

        int comp = 0x00;
        for(int i=0; i<text.length(); i++) {
            char c = text.charAt(i);
            comp |= charCategory(c);
        }

        return countSetBits(comp);
    }

    /**
     * Letters of either case share bit 2, digits use 1 and everything else uses 8.
     */
    public static int charCategory(int codePoint) {
        int ret = 8;
        boolean num = codePoint>=0x30 && codePoint<=0x39;
        if(num) {
            return 1;
        }
        boolean uc = codePoint>=0x41 && codePoint<=0x5a;
        if(uc) {
            return 2;
        }
        boolean lc = codePoint>=0x61 && codePoint<=0x7a;
        if(lc) {
            return 2;
        }
        return ret;
    }

}
