/*
 * Registers named view properties with a view-inspection PropertyMapper and returns the integer id
 * the mapper assigns to each. A companion maps its properties first and reads values under these
 * ids afterwards. Each mapper call pairs a property name with the attribute id passed in, except
 * the baseline helper, which uses a fixed framework attribute. The same class also turns off
 * status-bar contrast enforcement on a window and creates the exception a companion throws when
 * properties are read before they are mapped.
 */
package androidx.activity;

import android.view.Window;
import android.view.inspector.InspectionCompanion;
import android.view.inspector.PropertyMapper;

import java.util.function.IntFunction;

public final class e {
    public static int A(PropertyMapper propertyMapper, int i) {
        return propertyMapper.mapInt("autoSizeStepGranularity", i);
    }

    public static int B(PropertyMapper propertyMapper, int i) {
        return propertyMapper.mapObject("buttonTint", i);
    }

    public static int C(PropertyMapper propertyMapper, int i) {
        return propertyMapper.mapObject("buttonTintMode", i);
    }

    public static int D(PropertyMapper propertyMapper, int i) {
        return propertyMapper.mapObject("checkMarkTint", i);
    }

    /**
     * Takes no attribute argument: the framework's own baselineAligned attribute id is always
     * used.
     */
    public static int b(PropertyMapper propertyMapper) {
        return propertyMapper.mapBoolean("baselineAligned", android.R.attr.baselineAligned);
    }

    public static int c(PropertyMapper propertyMapper, int i) {
        return propertyMapper.mapObject("backgroundTint", i);
    }

    /**
     * The IntFunction turns each stored int value into the name the inspector shows, so an unknown
     * value depends on how that function handles it.
     */
    public static int d(PropertyMapper propertyMapper, int i, IntFunction intFunction) {
        return propertyMapper.mapIntEnum("autoSizeTextType", i, intFunction);
    }

    /**
     * Passing false stops the system from adding a contrast scrim behind the status bar, so the
     * app's own colours must keep the icons readable.
     */
    public static void g(Window window) {
        window.setStatusBarContrastEnforced(false);
    }

    /**
     * Returns a new exception without throwing it; the caller decides whether to throw it.
     */
    public static InspectionCompanion.UninitializedPropertyMapException f() {
        return new InspectionCompanion.UninitializedPropertyMapException();
    }

    public static int o(PropertyMapper propertyMapper, int i) {
        return propertyMapper.mapObject("backgroundTintMode", i);
    }

    public static int q(PropertyMapper propertyMapper, int i) {
        return propertyMapper.mapObject("checkMarkTintMode", i);
    }

    public static int r(PropertyMapper propertyMapper, int i) {
        return propertyMapper.mapObject("tint", i);
    }

    public static int s(PropertyMapper propertyMapper, int i) {
        return propertyMapper.mapObject("tintMode", i);
    }

    public static int u(PropertyMapper propertyMapper, int i) {
        return propertyMapper.mapObject("drawableTint", i);
    }

    public static int x(PropertyMapper propertyMapper, int i) {
        return propertyMapper.mapObject("drawableTintMode", i);
    }

    public static int y(PropertyMapper propertyMapper, int i) {
        return propertyMapper.mapInt("autoSizeMaxTextSize", i);
    }

    public static int z(PropertyMapper propertyMapper, int i) {
        return propertyMapper.mapInt("autoSizeMinTextSize", i);
    }
}
