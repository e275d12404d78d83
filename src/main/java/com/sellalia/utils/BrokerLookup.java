/*
 * Maps a numeric broker id to two fixed values: a display label and a certificate fingerprint
 * string. Both lookups are plain if-else chains over literal ids, so branch order has no effect.
 * An id with no branch yields an empty string rather than null. The two tables are kept by hand
 * and do not cover the same ids, so adding a broker means editing both methods.
 */
package com.sellalia.utils;

/**
 * 券商对应表，根据券商id得到券商相应的名称
 *
 */
public class BrokerLookup {
    /**
     * Returns the label for an id; for example, 11 gives "券商02". Ids 9 and 3002 both map to
     * "券商01".
     */
    public static String getBrokerName(int id) {
        // The null start value is always replaced, because every path through the chain, including
        // the final else, assigns str.
        String str = null;

        // Thirty ids are checked one per branch, so an unlisted id costs thirty comparisons before
        // the else.
        if (id == 11) {
            str = "券商02";
        } else if(id == 13) {
            str = "券商03";
        } else if(id == 34) {
            str = "券商04";
        } else if (id == 49) {
            str = "券商05";
        } else if(id == 45) {
            str = "券商06";
        } else if(id == 50) {
            str = "券商07";
        } else if(id == 75) {
            str = "券商08";
        } else if(id == 52) {
            str = "券商09";
        } else if(id == 59) {
            str = "券商10";
        } else if(id == 61) {
            str = "券商11";
        } else if(id == 64) {
            str = "券商12";
        } else if(id == 99) {
            str = "券商13";
        } else if(id == 9){
            str = "券商01";
        } else if(id == 72){
            str = "券商14";
        } else if(id == 78){
            str = "券商15";
        } else if(id == 85){
            str = "券商16";
        } else if(id == 35) {
            str = "券商17";
        } else if(id == 214) {
            str = "券商18ETF";
        } else if(id == 217) {
            str = "券商19";
        } else if(id == 218) {
            str = "期权模拟";
        } else if(id == 205) {
            str = "券商20";
        } else if(id == 220) {
            str = "券商21";
        } else if(id == 43) {
            str = "券商22";
        } else if(id == 31) {
            str = "券商23";
        } else if(id == 219) {
            str = "券商24";
        } else if(id == 1001) {
            str = "券商25";
        } else if(id == 63) {
            str = "券商26";
        } else if(id == 3001) {
            str = "券商27";
        } else if(id == 3003) {
            str = "券商28";
        } else if(id == 3002) {
            // Same label as id 9, though getCertFingerprint returns a different string for these
            // two ids.
            str = "券商01";
        } else {
            // Unknown ids get an empty label, including 29, which does have a fingerprint in the
            // other table.
            str = "";
        }
        return str;
    }

    /**
     * 根据券商id，返回数签指纹
     */
    public static String getCertFingerprint(int brokerId) {
        // Stays empty for any id not listed; an empty result is the only sign that the id is
        // unknown.
        String fingerprint = "";

        // Each value is twenty upper-case hex byte pairs joined by colons. Anything compared
        // against these strings must use the same text form, case and separators included.
        if (brokerId == 11) {
            fingerprint = "07:36:F0:F1:C6:44:40:4E:7E:09:BA:C2:C1:97:61:24:AF:09:27:BC";
        } else if (brokerId == 13) {
            fingerprint = "73:AD:F8:19:CB:42:9C:9C:C7:FB:2A:FD:99:8D:EE:A8:DF:A0:DE:EB";
        } else if (brokerId == 34) {
            fingerprint = "AE:EC:DE:0E:FB:21:66:08:04:F1:D8:62:2D:10:05:F2:D4:06:EF:D4";
        } else if (brokerId == 49) {
            fingerprint = "17:FD:23:63:81:41:72:B6:FA:55:44:B5:D4:09:76:65:4C:9D:78:5D";
        } else if (brokerId == 45) {
            fingerprint = "DD:43:90:9F:E5:19:9D:C4:A4:B0:DA:B2:FA:63:EB:67:19:A5:2C:4B";
        } else if (brokerId == 50) {
            fingerprint = "D7:A1:D5:DF:14:2F:58:FE:DA:B8:F4:A7:14:61:63:E0:8F:25:4C:CE";
        } else if (brokerId == 75) {
            fingerprint = "FA:B8:1E:AC:6B:A0:30:0D:BD:3C:E1:2C:3F:D2:44:42:A0:CF:1D:37";
        } else if (brokerId == 52) {
            fingerprint = "FB:79:B4:9B:7E:68:48:32:23:F8:98:A3:B4:58:65:0F:ED:66:95:0C";
        } else if (brokerId == 59) {
            fingerprint = "72:C8:81:65:29:82:E0:B4:76:8B:57:07:E1:CC:A0:84:61:99:AB:7B";
        } else if (brokerId == 61) {
            fingerprint = "C4:F9:5B:AB:06:DB:07:8A:26:1D:35:68:20:ED:F2:A5:53:1C:45:79";
        } else if (brokerId == 64) {
            fingerprint = "6D:4A:D7:E8:B5:9A:C4:26:F5:85:5E:7D:06:78:9C:7A:9F:7C:31:4A";
        } else if (brokerId == 99) {
            fingerprint = "2B:0C:53:03:5A:16:3A:F8:01:8B:10:0B:54:45:9B:53:99:AD:92:F5";
        } else if (brokerId == 9) {
            fingerprint = "5A:35:CE:7A:82:6B:18:FC:7A:6E:76:F9:81:18:6F:0E:78:65:EF:5E";
        } else if (brokerId == 72) {
            fingerprint = "0C:C9:C4:94:11:C1:5E:C0:E6:11:BD:79:B3:7B:95:13:17:B8:D4:19";
        } else if (brokerId == 78) {
            fingerprint = "E1:B5:52:CF:B9:68:91:70:64:98:07:8C:6F:E2:3C:71:56:CB:28:0C";
        } else if (brokerId == 85) {
            fingerprint = "C9:27:A4:0E:1C:E8:78:1B:93:FF:FC:80:37:01:B6:6C:65:0A:8F:E4";
        } else if (brokerId == 35) {
            fingerprint = "8C:F3:CC:49:EB:AB:56:F8:F1:1D:73:3A:C4:8C:B8:17:04:55:E8:B9";
        } else if (brokerId == 214) {
            fingerprint = "37:70:D3:2D:6D:B9:BF:E6:1D:5F:0E:E2:72:85:C2:BB:EC:22:9D:7F";
        } else if (brokerId == 217) {
            fingerprint = "4C:7C:50:17:45:BA:16:8B:FE:D0:EA:C0:8A:FB:C2:34:00:D2:11:3B";
        } else if (brokerId == 218) {
            // Same string as id 61, so these two ids cannot be told apart by fingerprint.
            fingerprint = "C4:F9:5B:AB:06:DB:07:8A:26:1D:35:68:20:ED:F2:A5:53:1C:45:79";
        } else if (brokerId == 205) {
            fingerprint = "96:DB:9D:E6:75:82:3C:FC:BF:D8:C9:0C:49:09:A3:8B:A9:A8:C1:7F";
        } else if (brokerId == 220) {
            fingerprint = "07:F4:8B:E9:67:CE:D5:C6:38:50:D6:3B:CA:A5:40:73:DC:E4:9E:70";
        } else if (brokerId == 43) {
            fingerprint = "F1:0F:FC:00:5A:C4:40:17:FD:C0:2C:6A:F8:0C:08:2C:F3:A5:58:64";
        } else if (brokerId == 31) {
            fingerprint = "25:E6:05:BC:46:60:29:2F:2C:57:FC:C3:76:B3:97:FC:AE:4F:64:8C";
        } else if (brokerId == 219) {
            fingerprint = "49:52:E2:86:0C:A2:FE:2B:43:C0:15:E5:4C:48:20:77:78:A6:1D:4A";
        } else if (brokerId == 1001) {
            // Same string as id 52.
            fingerprint = "FB:79:B4:9B:7E:68:48:32:23:F8:98:A3:B4:58:65:0F:ED:66:95:0C";
        } else if (brokerId == 63) {
            fingerprint = "98:E2:2A:B7:5C:36:63:C4:8A:53:72:3A:C8:B4:AD:0E:B3:47:8E:25";
        } else if (brokerId == 3001) {
            fingerprint = "9F:1B:01:42:6D:1A:0A:A0:97:D3:A3:B6:70:6E:40:07:79:14:0A:24";
        } else if (brokerId == 3003) {
            fingerprint = "F5:F5:29:22:19:38:B0:2F:3D:A6:50:23:2B:77:60:46:5F:AE:A8:51";
        } else if (brokerId == 3002) {
            fingerprint = "95:DF:5A:91:E7:53:47:D2:71:39:3A:41:43:EE:7F:07:AE:B9:BC:B0";
        } else if (brokerId == 29) {
            // Id 29 appears only in this table; getBrokerName has no branch for it.
            fingerprint = "FB:BB:8F:01:B0:EA:49:CB:85:D1:FC:9A:59:D8:A7:3F:44:E3:78:2D";
        }

        return fingerprint;
    }
}
