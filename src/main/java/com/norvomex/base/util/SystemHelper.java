/*
 * Gathers small stateless platform helpers: a non-repeating waveform vibration builder, fixed
 * notification channel ids and descriptions, a parent-directory path check, and UTC and date
 * formatter factories. Each method builds or applies a single value and keeps no state between
 * calls.
 */
package com.norvomex.base.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.VibrationEffect;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public final class SystemHelper {

    /**
     * A repeat index of -1 plays the waveform once without looping. VibrationUtil's curve and
     * function methods build their effects here.
     */
    public static VibrationEffect createWaveformEffect(long[] timings, int[] amplitudes) {
        return VibrationEffect.createWaveform(timings, amplitudes, -1);
    }

    public static void setGameAlertChannelDescription(NotificationChannel channel) {
        channel.setDescription("Used to display important in-game system notifications");
    }

    public static void setActivitiesChannelDescription(NotificationChannel channel) {
        channel.setDescription("Activities");
    }

    public static void configureChannel(NotificationChannel channel) {
        channel.setDescription("General notifications");
    }

    public static void doNothing() {}

    /**
     * Returns null when no channel with id push_default exists in the manager, for example before
     * the one from createGeneralChannel is registered.
     */
    public static NotificationChannel getPushDefaultChannel(NotificationManager manager) {
        return manager.getNotificationChannel("push_default");
    }

    /**
     * The returned channel only takes effect once it is registered through a NotificationManager.
     */
    public static NotificationChannel createNoticeChannel() {
        // Channel settings belong to the id, so renaming the id creates a separate channel.
        return new NotificationChannel("notice_channel", "Important Notice", NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * Uses the same push_default id that getPushDefaultChannel looks up.
     */
    public static NotificationChannel createGeneralChannel() {
        return new NotificationChannel("push_default", "General Notifications", NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * Path.startsWith compares whole name elements, so ../x matches while ..x/y does not.
     */
    public static boolean isOutsideDirectory(Path path) {
        return path.startsWith("..");
    }

    public static InvalidPathException createInvalidPathException(String input, String reason) {
        return new InvalidPathException(input, reason);
    }

    public static ZoneId getUtcZone() {
        return ZoneId.of("UTC");
    }

    /**
     * The pattern gives a four-digit year, two-digit month and two-digit day joined by hyphens.
     */
    public static DateTimeFormatter createDateFormatter() {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd");
    }

    /**
     * Formatters are immutable, so this returns a new formatter and leaves the argument unchanged.
     */
    public static DateTimeFormatter withEnglishLocale(DateTimeFormatter formatter) {
        return formatter.withLocale(Locale.ENGLISH);
    }
}
