package com.norvomex.base.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Утилита для определения системных отступов (статус-бар, навигационная панель, вырезы экрана).
 *
 * <p>Подписка на изменения отступов:
 * <pre>{@code
 * @Override
 * protected void onCreate(Bundle savedInstanceState) {
 *     super.onCreate(savedInstanceState);
 *     setContentView(R.layout.activity_main);
 *     InsetsHelper.observeInsets(this, (status, nav, gesture, cutout, hasNav, hasCutout) -> {
 *         // ...
 *     });
 * }
 * }</pre>
 *
 * <p>Однократное чтение текущих отступов:
 * <pre>{@code
 * handler.post(() -> {
 *     InsetsHelper.loadInsets(this, (status, nav, gesture, cutout, hasNav, hasCutout) -> {
 *         // ...
 *     });
 * });
 * }</pre>
 *
 * <p>Последние полученные размеры кешируются и доступны через геттеры.
 */

public class InsetsHelper {

    /**
     * Колбэк с результатом определения отступов.
     *
     * @param statusBarHeight      высота статус-бара в px
     * @param navigationBarHeight  высота навигационной панели в px, 0 при жестовой навигации
     * @param gestureBarHeight     высота зоны жестов навигации в px, 0 до API 29
     * @param cutoutHeight         высота выреза экрана (челка/островок) в px, 0 если нет
     * @param gestureNavigation    используется ли режим жестов навигации (swipe)
     * @param cutout               есть ли вырез на экране (с API 28), иначе false
     */
    public interface OnInsetsCallback {
        void onInsets(int statusBarHeight, int navigationBarHeight, int gestureBarHeight,
                      int cutoutHeight, boolean gestureNavigation, boolean cutout);
    }

    // Кеш -1 = не определено
    private static int lastStatusBarHeight     = -1;
    private static int lastNavigationBarHeight = -1;
    private static int lastGestureBarHeight    = -1;
    private static int lastCutoutHeight        = -1;
    private static Boolean lastGestureNavigation = null;
    private static Boolean lastCutout          = null;

    /** Возвращает высоту статус-бара в px (-1 если не определена). */
    public static int getStatusBarHeight() { return lastStatusBarHeight; }

    /** Возвращает высоту навигационной панели в px (-1 если не определена). */
    public static int getNavigationBarHeight() { return lastNavigationBarHeight; }

    /** Возвращает высоту зоны жестов навигации в px (-1 если не определена). */
    public static int getGestureBarHeight() { return lastGestureBarHeight; }

    /** Возвращает высоту выреза экрана в px (-1 если не определена). */
    public static int getCutoutHeight() { return lastCutoutHeight; }

    /** Возвращает true если включён режим жестов навигации (swipe), false если не определено. */
    public static boolean hasGestureNavigation() { return lastGestureNavigation != null && lastGestureNavigation; }

    /** Возвращает true если на экране есть вырез (с API 28), false если не определено. */
    public static boolean hasCutout() { return lastCutout != null && lastCutout; }

    /**
     * Подписывается на изменения системных отступов через WindowInsets API.
     */
    public static void observeInsets(@NonNull Activity activity, @NonNull OnInsetsCallback callback) {
        View decorView = activity.getWindow().getDecorView();
        // Сбрасываем кеш
        lastStatusBarHeight     = -1;
        lastNavigationBarHeight = -1;
        lastGestureBarHeight    = -1;
        lastCutoutHeight        = -1;
        lastGestureNavigation   = null;
        lastCutout              = null;

        // Setting the listener replaces any earlier one on this decor view, so only the latest
        // callback receives updates.
        ViewCompat.setOnApplyWindowInsetsListener(decorView, (view, insets) -> {
            return loadInsetsFromListener(activity, view, callback, decorView, insets);
        });

        // Запрашиваем отступы сразу, если view уже прикреплён к окну
        if (decorView.isAttachedToWindow()) {
            decorView.requestApplyInsets();
        }
    }

    /**
     * Однократно читает текущие отступы корневого view.
     * Вызывать после {@code setContentView()}, желательно обернув в {@code handler.post {}}.
     *
     * <pre>{@code
     * handler.post {
     *     InsetsHelper.loadInsets(activity, callback);
     * }
     * }</pre>
     */
    public static void loadInsets(@NonNull Activity activity, @NonNull OnInsetsCallback callback) {
        // Before the view is attached the root insets can be null; that failure, like any other
        // here, is swallowed and the callback is simply not called.
        try {
            // Сбрасываем кеш
            lastStatusBarHeight     = -1;
            // Same reset as in observeInsets, so this read always reports unless it fails.
            lastNavigationBarHeight = -1;
            lastGestureBarHeight    = -1;
            lastCutoutHeight        = -1;
            lastGestureNavigation   = null;
            lastCutout              = null;

            View decorView = activity.getWindow().getDecorView();
            WindowInsetsCompat winInsets = ViewCompat.getRootWindowInsets(decorView);
            loadInsetsTask(activity, decorView, winInsets, callback);
        } catch (Exception ignored) { }
    }

    private static WindowInsetsCompat loadInsetsFromListener(Activity activity, View root, OnInsetsCallback callback, View decorView, WindowInsetsCompat insets) {
        loadInsetsTask(activity, decorView, insets, callback);
        // The insets are passed on unconsumed.
        return insets;
    }

    private static void loadInsetsTask(@NonNull Activity activity, @NonNull View decorView, @NonNull WindowInsetsCompat winInsets, @NonNull OnInsetsCallback callback) {
        Insets statusBars    = winInsets.getInsets(WindowInsetsCompat.Type.statusBars());
        Insets navigationBars= winInsets.getInsets(WindowInsetsCompat.Type.navigationBars());

        int statusBarHeight     = statusBars.top;
        // Only the bottom edge is read, so a navigation bar docked on a side edge gives 0 here.
        int navigationBarHeight = navigationBars.bottom;

        // systemGestures = зона жестов (с API 29)
        int gestureBarHeight = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            gestureBarHeight = winInsets.getInsets(WindowInsetsCompat.Type.systemGestures()).bottom;
        }

        // Если инсеты еще не заполнились, и мы уже что-то получили ранее, не перезаписываем нулями!
        if (statusBarHeight == 0 && navigationBarHeight == 0 && lastStatusBarHeight > 0) {
            return;
        }

        int cutoutHeight = 0;
        boolean hasCutout = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets wi = winInsets.toWindowInsets();
            if (wi != null) {
                DisplayCutout cutout = wi.getDisplayCutout();
                if (cutout != null) {
                    // Never less than the status bar: a safe inset of 80 px with a 96 px status
                    // bar gives 96.
                    cutoutHeight = Math.max(cutout.getSafeInsetTop(), statusBarHeight);
                    hasCutout = true;
                }
            }
        }

        // Определяем режим жестов по настройкам системы и размерам панелей
        boolean gestureNavigation = checkGestureNavigationAbsolute(activity, navigationBarHeight, gestureBarHeight);

        // При жестовой навигации высоту панели обнуляем
        int reportedNav = gestureNavigation ? 0 : navigationBarHeight;

        // Only status, reported nav, cutout height and gesture mode are compared. A change in
        // gesture-zone height or cutout presence alone does not update the cache or call back.
        if (statusBarHeight == lastStatusBarHeight
                && reportedNav == lastNavigationBarHeight
                && cutoutHeight == lastCutoutHeight
                && lastGestureNavigation != null && gestureNavigation == lastGestureNavigation) {
            return;
        }

        lastStatusBarHeight     = statusBarHeight;
        lastNavigationBarHeight = reportedNav;
        lastCutoutHeight        = cutoutHeight;
        lastGestureNavigation   = gestureNavigation;
        lastGestureBarHeight    = gestureBarHeight;
        lastCutout              = hasCutout;

        callback.onInsets(statusBarHeight, reportedNav, gestureBarHeight, cutoutHeight, gestureNavigation, hasCutout);
    }

    /**
     * Проверяет режим жестов разными способами.
     * navBar — высота навигационной панели, gesture — высота зоны жестов.
     */
    private static boolean checkGestureNavigationAbsolute(@NonNull Context context, int navBar, int gesture) {
        try {
            android.content.ContentResolver cr = context.getContentResolver();
            // Any of these flags being non-zero means gesture mode. A missing setting reads as the
            // default 0, and a failed lookup falls through to the size checks.
            if (android.provider.Settings.Global.getInt(cr, "force_fsg_nav", 0) != 0) return true;
            if (android.provider.Settings.Global.getInt(cr, "navigationbar_is_min", 0) != 0) return true;
            if (android.provider.Settings.Secure.getInt(cr, "navigation_gesture_on", 0) != 0) return true;
            if (android.provider.Settings.Secure.getInt(cr, "hide_navigationbar_enable", 0) != 0) return true;
        } catch (Exception ignored) {}

        // Samsung на API 28: панель ниже 30dp считаем жестовым режимом
        if (android.os.Build.BRAND.toLowerCase().contains("samsung") && android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            float density = context.getResources().getDisplayMetrics().density;
            // Without this, dividing by 0 gives Infinity and the check could never match. Example:
            // 96 px at density 3.5 is 27.4 dp, below 30, so gesture mode.
            if (density == 0) density = 1;
            if (navBar > 0 && (navBar / density) < 30f) {
                return true;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Системный жест есть (>0), а панели кнопок нет (0)
            if (navBar == 0 && gesture > 0) return true;
            // Панель и зона жестов почти совпадают по высоте
            if (navBar > 0 && gesture > 0 && Math.abs(navBar - gesture) <= 5) return true;
        }

        // Вытянутый экран (соотношение больше 1.85) и панель ниже 5% длинной стороны -> жесты
        try {
            android.util.DisplayMetrics dm = context.getResources().getDisplayMetrics();
            float aspectRatio = (float) Math.max(dm.widthPixels, dm.heightPixels) / (float) Math.min(dm.widthPixels, dm.heightPixels);
            if (aspectRatio > 1.85f) {
                // Example: 1080×2400 has a ratio of 2.22; a nav bar under 120 px then counts as
                // gesture mode.
                if (navBar < Math.max(dm.widthPixels, dm.heightPixels) * 0.05f) {
                    return true;
                }
            }
        } catch (Exception ignored) {}

        // Если меню вообще не видно и Insets = 0
        if (navBar == 0) {
            return true;
        }

        return false;
    }

}
