/*
 * Gathers device facts: info packs brand, model, OS release and an id into a JSON array string,
 * and isEmulator guesses an emulator from the CPU text that readCpuInfo gets by running cat on two
 * proc files.
 */
package com.qualelio.util;

import android.os.Build;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class MobileInfoUtil {
    /** 手机相关信息. <br>
     * @return 1:厂家, 2:型号, 3:系统版本, 4:UUID, 5:0
     * */
    public static String info() {

        String[] info = new String[5];
        info[0] = Build.BRAND; // 厂家
        info[1] = Build.MODEL; // 型号
        info[2] = "Android " + Build.VERSION.RELEASE; // 系统版本
        info[3] = UuidUtil.getRandomUuid();
        info[4] =  "0" ;

        // fastjson writes a five-element JSON array of strings in the index order above, with the
        // fixed "0" last and the value from UuidUtil.getRandomUuid fourth.
        return JSON.toJSONString(info);
    }

    /** 检测是否在模拟器下运行 */
    public static boolean isEmulator() {
        String content = readCpuInfo();
        // readCpuInfo returns an empty string on any failure, so a failed read gives false.
        return content != null && (content.contains("intel") || content.contains("amd"));
    }

    public static String readCpuInfo() {
        try {
            ProcessBuilder processBuilder = new ProcessBuilder("/system/bin/cat", "/proc/cpuinfo", "/proc/stat");
            Process process = processBuilder.start();

            StringBuilder sbr = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
             String  line;
            try {
                while ((line = br.readLine()) != null) {
                    sbr.append(line);
                }
            } finally {
                // Closed and ended also when a read fails.
                br.close();
                process.destroy();
            }
            // Lines are joined with no separator and lowercased, which lets the check in
            // isEmulator match any letter case.
            return sbr.toString().toLowerCase();
        } catch (Exception ignored) {
        }
        return "";
    }
}
