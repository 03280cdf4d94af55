/*
 * Wraps the system Vibrator in a lazily created singleton with several play styles: one shot,
 * explicit waveform, per-step intensity tables, and a shape function sampled over time. Each play
 * method first caches the Vibrator from the given Context, returns silently when none is
 * available, and clamps amplitudes before building a VibrationEffect. Below Android 8.0 the curve
 * and function variants do nothing, while one shot and waveform fall back to the older
 * duration-only calls.
 */
package com.norvomex.base.util;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.util.function.DoubleUnaryOperator;

public class VibrationUtil {

    private Vibrator vibrator;
    private static VibrationUtil _instance;

    private VibrationUtil() {
    }

    /**
     * Creation is double-checked under the class lock, so concurrent first calls end up sharing
     * one instance.
     */
    public static VibrationUtil getInstance() {
        if (_instance == null) {
            synchronized (VibrationUtil.class) {
                if (_instance == null) {
                    _instance = new VibrationUtil();
                }
            }
        }
        return _instance;
    }


    /**
     * Only the first non-null Context supplies the Vibrator; later contexts are ignored. Until one
     * arrives, every play method is a no-op.
     */
    private void initVibrateService(final Context context) {
        if (vibrator == null && context != null) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
    }


    /**
     * 停止震动
     */
    public void cancel() {
        // Does nothing until a play method has cached a Vibrator.
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    /**
     * @param duration  震动持续时间，单位ms
     * @param amplitude 震动强度，限制在 1~255
     */
    public void vibrateOnce(Context context, long duration, int amplitude) {
        initVibrateService(context);

        if (vibrator == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The range here is 1 to 255, not 0 to 255: 0 becomes 1 and 300 becomes 255.
            int subAmplitude = Math.min(amplitude, 255);
            subAmplitude = Math.max(1, subAmplitude);
            VibrationEffect vibrationEffect = VibrationEffect.createOneShot(duration, subAmplitude);
            vibrator.vibrate(vibrationEffect);
        } else {
            vibrator.vibrate(duration);
        }
    }

    /**
     * 通过一组震动时长（ms）和对应震动强度 0~255，实现震动效果
     *
     * @param pattern   各段震动时长，单位ms
     * @param amplitude 各段震动强度，与 pattern 一一对应，会被限制在 0~255
     * @param repeat    开始循环的索引，-1为不重复
     */
    public void vibrateWaveform(Context context, long[] pattern, int[] amplitude, int repeat) {
        initVibrateService(context);

        if (vibrator == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Clamping writes back into the caller's array, so {-5, 400} becomes {0, 255} for the
            // caller as well.
            for (int i = 0; i < amplitude.length; i++) {
                amplitude[i] = Math.min(amplitude[i], 255);
                amplitude[i] = Math.max(0, amplitude[i]);
            }
            VibrationEffect vibrationEffect = VibrationEffect.createWaveform(pattern, amplitude, repeat);
            vibrator.vibrate(vibrationEffect);
        } else {
            // The pre-8.0 call keeps timings and repeat but drops amplitudes.
            vibrator.vibrate(pattern, repeat);
        }
    }

    /**
     * @param totalDuration 未使用
     * @param step          每一段的震动时长，单位ms
     * @param intensityLut  每一段的震动强度，限制在 0~255
     */
    public void vibrateWithCurve(Context context, long totalDuration, long step, int[] intensityLut) {
        initVibrateService(context);

        if (vibrator == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // One timing per table entry, each lasting step ms: step 20 with 5 entries plays for 100
        // ms in total.
        int stepCount = intensityLut.length;
        long[] timings = new long[stepCount];
        int[] amplitudes = new int[stepCount];

        for (int i = 0; i < stepCount; i++) {
            timings[i] = step;
            int amplitude = Math.min(intensityLut[i], 255);
            amplitude = Math.max(0, amplitude);
            amplitudes[i] = amplitude;
        }

        VibrationEffect vibrationEffect = SystemHelper.createWaveformEffect(timings, amplitudes);
        vibrator.vibrate(vibrationEffect);
    }

    /**
     * @param timings      各段震动时长，单位ms
     * @param intensityLut 每一段的震动强度，限制在 0~255
     */
    public void vibrateWithCurve(Context context, long[] timings, int[] intensityLut) {
        initVibrateService(context);

        if (vibrator == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // Arrays are sized by intensityLut, so timings must have at least that many entries; any
        // extra timings are not used.
        int stepCount = intensityLut.length;
        long[] durationAry = new long[stepCount];
        int[] amplitudes = new int[stepCount];

        for (int i = 0; i < stepCount; i++) {
            durationAry[i] = timings[i];
            int amplitude = Math.min(intensityLut[i], 255);
            amplitude = Math.max(0, amplitude);
            amplitudes[i] = amplitude;
        }

        VibrationEffect vibrationEffect = SystemHelper.createWaveformEffect(durationAry, amplitudes);
        vibrator.vibrate(vibrationEffect);
    }

    /**
     * 通过数学函数
     * 传入总时长及分段数，即可生成震动，无需强度 LUT 输入
     *
     * @param totalDuration 总的震动时长，单位ms
     * @param step          分段数
     * @param shapeFunction 输入 x∈[0,1]，返回该点的震动强度（限制在 0~255）
     */
    public void vibrateWithFunction(
            Context context,
            long totalDuration,
            int step,
            DoubleUnaryOperator shapeFunction) {
        initVibrateService(context);

        if (vibrator == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // Integer division drops the remainder, so 1000 ms over 3 steps gives 333 ms each and 999
        // ms in total. A step of 0 throws ArithmeticException here.
        long stepDuration = totalDuration / step;
        long[] timings = new long[step];
        int[] amplitudes = new int[step];

        for (int i = 0; i < step; i++) {
            // Samples x from 0 to 1 inclusive: step 5 gives 0, 0.25, 0.5, 0.75 and 1. With step 1
            // the division is 0/0, giving NaN, which Math.round turns into 0.
            double normalizedX = (double) i / (step - 1);
            double value = shapeFunction.applyAsDouble(normalizedX);
            // Rounds, then clamps to 0 to 255: 127.6 becomes 128, -3 becomes 0, and 300 becomes
            // 255.
            int amp = Math.max(0, Math.min((int) Math.round(value), 255));
            timings[i] = stepDuration;
            amplitudes[i] = amp;
        }

        VibrationEffect vibrationEffect = SystemHelper.createWaveformEffect(timings, amplitudes);
        vibrator.vibrate(vibrationEffect);
    }
}
