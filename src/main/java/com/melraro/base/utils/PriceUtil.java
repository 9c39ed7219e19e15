/*
 * Derives display price strings from a monthly price given as text, rounding each figure to a
 * whole number with DecimalFormat "##0". formatPriceString picks a period label by comparing a
 * price with a total. Non-numeric input makes Double.parseDouble throw NumberFormatException.
 */
package com.melraro.base.utils;

import java.text.DecimalFormat;

public class PriceUtil {

    private static double parseDoubel(String priceStr) {
        return Double.parseDouble(priceStr);
    }

    /**
     * 计算周期价格
     *
     * @param monthPrice
     * @return
     */
    public static String calculateWeek(String monthPrice) {
        double month = parseDoubel(monthPrice);
        // For a month price of 300: 7 + (300 / 30) * 7 = 77, shown as "77 元/周".
        double result = 7.0 + (month / 30.0) * 7.0;
        DecimalFormat df = new DecimalFormat("##0");
        return df.format(result) + " 元/周";
    }

    /**
     * 季度
     *
     * @param monthPrice
     * @return
     */
    public static String calculateQuarter(String monthPrice) {
        double month = parseDoubel(monthPrice);
        // For a month price of 300: 300 * 3 - 30 = 870, shown as "870 元/季度".
        double result = month * 3 - 30;
        DecimalFormat df = new DecimalFormat("##0");
        return df.format(result) + " 元/季度";
    }

    /**
     * 一个月
     *
     * @param monthPrice
     * @return
     */
    public static String calculateMonth(String monthPrice) {
        double month = Double.parseDouble(monthPrice);
        DecimalFormat df = new DecimalFormat("##0");
        return df.format(month) + " 元/月";
    }

    /**
     * 将价格格式化为整数显示
     * @param priceStr
     * @return
     */
    public static String formatIntString(String priceStr) {
        DecimalFormat df = new DecimalFormat("##0");
        return df.format(Double.parseDouble(priceStr));
    }


    /**
     * 形如n*m格式的信息
     * @param price
     * @param total
     * @return
     */
    public static String formatPriceString(String price, String total) {
        // Both values are rounded to integers and then compared by integer division. Price 90
        // against total 100 gives 0, so "1*周"; 150 against 100 gives 1, so "1*月"; 200 against 100
        // gives 2, so "1*季度". A total that rounds to 0 throws ArithmeticException.
        int tPrice = Integer.parseInt(formatIntString(total));
        int pPrice = Integer.parseInt(formatIntString(price));
        if (pPrice / tPrice == 1) { // 如果该次服务的价钱与一整个周期的价钱总和相等
            return "1*月";
        } else if (pPrice / tPrice < 1) { // 如果该次服务的价钱小于一个周期的价钱
            return "1*周";
        } else if (pPrice / tPrice > 1) { // 如果该次服务的价钱大于一个周期的价钱
            return "1*季度";
        }
        return "";
    }
}
