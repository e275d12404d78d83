/*
 * Maps numeric record field ids to a sort code and to a display label. Both are plain switch
 * lookups with no shared state, and an id missing from a switch gives 0 or an empty string.
 */
package com.sellalia.utils;

public class StockFieldUtils {


    /**
     * An id without a case keeps sortType 0. When decend is true and a code was found, bit 0x80 is
     * set. For example, recId 23 gives 1 ascending and 129 descending, while an unknown id stays 0
     * either way. Every code here is at most 59, below 0x80, so the flag never overlaps a code
     * bit.
     */
    public static int toSortType(int recId, boolean decend) {
        int sortType = 0;
        switch (recId) {
            case 1:
                sortType = 15;
                break;
            case 2:
                sortType = 24;
                break;
            case 3:
                sortType = 16;
                break;
            case 4:
                sortType = 17;
                break;
            case 5:
                sortType = 3;
                break;
            case 6:
                sortType = 6;
                break;
            case 7:
                sortType = 7;
                break;
            case 8:
                sortType = 45;
                break;
            case 10:
                sortType = 35;
                break;
            case 14:
                sortType = 19;
                break;
            case 15:
                sortType = 4;
                break;
            case 16:
                sortType = 5;
                break;
            case 17:
                sortType = 2;
                break;
            case 23:
                sortType = 1;
                break;
            case 24:
                sortType = 18;
                break;
            case 160:
                sortType = 38;
                break;
            case 60:
                sortType = 30;
                break;
            case 61:
                sortType = 32;
                break;
            case 62:
                sortType = 33;
                break;
            case 72:
                sortType = 29;
                break;
            case 73:
                sortType = 31;
                break;
            case 171:
                sortType = 52;
                break;
            case 172:
                sortType = 54;
                break;
            case 173:
                sortType = 55;
                break;
            case 174:
                sortType = 56;
                break;
            case 175:
                sortType = 57;
                break;
            case 176:
                sortType = 58;
                break;
            case 177:
                sortType = 49;
                break;
            case 178:
                sortType = 47;
                break;
            case 179:
                sortType = 48;
                break;
            case 180:
                sortType = 50;
                break;
            case 181:
                sortType = 51;
                break;
            case 182:
                sortType = 46;
                break;
            case 183:
                sortType = 53;
                break;
            case 188:
                sortType = 59;
                break;
        }
        if (decend&&sortType != 0) {
            sortType |= 0x80; //降序标志位
        }
        // Logged on every call, including ids that matched no case.
        DebugLog.logInfo(recId + "--->sortType:" + sortType);

        return sortType;
    }

    /**
     * Not every id that has a sort code has a label here: 7, 8, 10, 14, 15, 16, 60, 61, 62 and 188
     * return an empty string, the same as unknown ids.
     */
    public static String getFieldName(int recId){
        switch (recId){
            case 17:
                return "涨跌";
            case 24:
                return "振幅%";
            case 160:
                return "持仓";
            case 72:
                return "买入";
            case 73:
                return "卖出";
            case 23:
                return "涨幅%";
            case 1:
                return "昨收";
            case 2:
                return "开盘";
            case 3:
                return "最高";
            case 4:
                return "最低";
            case 5:
                return "最新";
            case 6:
                return "总量";
            //期权
            case 171:
                return "理论价";
            case 172:
                return "Delta";
            case 173:
                return "Gamma";
            case 174:
                return "Vega";
            case 175:
                return "Theta";
            case 176:
                return "Rho";
            case 177:
                return "溢价率%";
            case 178:
                return "内在价值";
            case 179:
                return "时间价值";
            case 180:
                return "杠杆";
            case 181:
                return "真实杠杆";
            case 182:
                 return "虚实度%";
            case 183:
                return "隐波%";
            default:
                return "";
        }
    }
}
