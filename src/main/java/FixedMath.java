/**
 * Fixed-point math utilities. Values are represented as 19.13 fixed-point numbers
 * (19 integer bits, 13 fractional bits) stored in int, giving a range of about ±262144.0
 * with 1/8192 (≈0.000122) resolution.
 */
public abstract class FixedMath {

    private static final int[] constants = {62, 1360};

    /** Converts an integer to 19.13 fixed-point by left-shifting 13 bits. */
    public static final int toFixed(int i) {
        // Shifts the magnitude and restores the sign; e.g. -3 becomes -24576.
        if (i < 0) return -((-i) << 13);
        return i << 13;
    }

    /** Converts 19.13 fixed-point back to integer by right-shifting 13 bits. */
    public static final int fromFixed(int fp) {
        // Negative values round toward zero: -1.5 (-12288) gives -1, where a plain >> 13 would
        // give -2.
        if (fp < 0) return -((-fp) >> 13);
        return fp >> 13;
    }

    /**
     * Multiplies two 19.13 fixed-point numbers and returns the result in 19.13 format.
     * Handles negative values by tracking sign separately.
     */
    public static final int fixedMul(int a, int b) {
        int negativeB = 0;
        int negativeA = 0;
        if (a == 0 || b == 0) return 0;
        if (a < 0) { negativeA = 1; a = -a; }
        if (b < 0) { negativeB = 1; b = -b; }
        // Splitting each operand into its integer part and its 13-bit fraction avoids the 32-bit
        // overflow of a full a * b (16.0 * 16.0 would need 2^34). E.g. 1.5 * 2.0 = (2 << 13) +
        // 4096 * 2 = 24576, which is 3.0.
        int result = ((a >> 13) * (b >> 13) << 13) + (a & 0x1FFF) * (b >> 13) + (a >> 13) * (b & 0x1FFF) + (((a & 0x1FFF) * (b & 0x1FFF)) >> 13);
        if ((negativeA ^ negativeB) == 1) {
            result = -result;
        }
        return result;
    }

    /**
     * Computes sine in 19.13 fixed-point radians using a polynomial approximation.
     * Input angle is taken modulo 2*PI and reduced to [0, PI/2] with a sign.
     */
    public static final int sin(int angle) {
        int adjustment = 1;
        // 51470 is 2*PI (51470 / 8192 ≈ 6.283), 12867 is PI/2, 25735 is PI and 38602 is 3*PI/2.
        // Java's % keeps the dividend's sign, so negative results are moved up by one period.
        int reduced = angle % 51470;
        if (reduced < 0) reduced = 51470 + reduced;
        if (reduced > 12867 && reduced <= 25735) {
            reduced = 25735 - reduced;
        } else if (reduced > 25735 && reduced <= 38602) {
            reduced -= 25735;
            adjustment = -1;
        } else if (reduced > 38602) {
            reduced = 51470 - reduced;
            adjustment = -1;
        }
        int square = fixedMul(reduced, reduced);
        // Evaluated as x * (1 + x^2 * (c0 * x^2 - c1)), with both constants used as 19.13
        // coefficients.
        int poly = fixedMul(fixedMul(constants[0], square) - constants[1], square) + (1 << 13);
        return adjustment * fixedMul(poly, reduced);
    }

    /** Computes cosine via sin(PI/2 - angle). */
    public static final int cos(int angle) {
        return sin(12867 - angle);
    }

    /** Multiplies a 19.13 value by the fixed-point constant 142 (about 0.0173). */
    public static final int mulByConst(int value) {
        return fixedMul(value, 142);
    }
}
