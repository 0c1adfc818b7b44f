package com.pelvador.framework.utils;

import android.content.Context;

import java.security.SecureRandom;

public class InternalUtils {
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    public static boolean isMainProcess(Context context) {
        return true;
    }

    /**
     * 返回 [min, max] 范围内的随机整数（含上下限）。
     *
     * @param min 下限（含）
     * @param max 上限（含）
     * @return 范围内的随机数
     */
    public static int randomInt(int min, int max) {
        // Needs max >= min and a range that fits in an int. Example: min 1, max 6 gives nextInt(6)
        // in 0..5, plus 1, so 1..6.
        return SECURE_RANDOM.nextInt((max - min) + 1) + min;
    }
}
