// Stand-in for Cobblemon's QuaternionUtils.kt: quaternion helpers (Kotlin extension functions, static in Java).
package com.cobblemon.mod.common.util.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class QuaternionUtilsKt {
    private QuaternionUtilsKt() {}

    /** Sets the quaternion to the rotation by the given X, Y and Z angles in degrees (in that order). */
    public static Quaternionf fromEulerXYZDegrees(Quaternionf quaternion, Vector3f degrees) {
        return quaternion.rotationXYZ((float) Math.toRadians(degrees.x), (float) Math.toRadians(degrees.y),
                (float) Math.toRadians(degrees.z));
    }
}
