/*
 * Converts between whole numbers and 12-bit fixed point and does the arithmetic the physics runs
 * on.
 */
package Worms2007;

/**
 * Fixed point arithmetic with 12 fraction bits: fromInt(1) is 4096 and toInt drops the fraction.
 * Angles for sin and cos are fixed point radians.
 */
public final class FixedMath {
    public static int fromInt(int value) {
        return value << 12;
    }

    public static int toInt(int value) {
        return value >> 12;
    }

    public static int add(int a, int b) {
        return a + b;
    }

    public static int sub(int a, int b) {
        return a - b;
    }

    public static int mul(int a, int b) {
        // The product is taken in long so that it does not overflow before the shift;
        // mul(fromInt(2), fromInt(3)) gives fromInt(6).
        return (int) (((long) a * b) >> 12);
    }

    public static int div(int a, int b) {
        // Shifting the dividend before dividing keeps the fraction; a zero b throws
        // ArithmeticException.
        return (int) (((long) a << 12) / b);
    }

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    public static int sin(int radians) {
        // Converts to double radians for Math.sin and scales the result back to fixed point.
        return (int) (Math.sin(radians / 4096.0) * 4096.0);
    }

    public static int cos(int radians) {
        return (int) (Math.cos(radians / 4096.0) * 4096.0);
    }
}
