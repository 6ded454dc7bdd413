/*
 * Stateless numeric helper.
 */
package com.jalnedex.edgehvac.hvac.common.utils;

public class CommonUtils {

    /**
     * 露点（Magnus 公式），温度单位℃，湿度单位%RH
     */
    public static Double getDewpoint(double temperature, double humidity) {
        // Example: 25 ℃ at 50 %RH gives gamma ≈ 0.950 and a dew point near 13.85 ℃.
        double gamma = Math.log(humidity / 100) + 17.62 * temperature / (243.12 + temperature);
        return 243.12 * gamma / (17.62 - gamma);
    }
}
