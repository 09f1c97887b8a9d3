/*
 * Implements 16.16 fixed-point arithmetic on ints, where ONE (65536) stands for 1.0. Multiply and
 * divide widen to long so intermediates don't overflow before being rescaled by 16 bits. sin and
 * cos take fixed-point radians, fold them into [0, HALF_PI] with a sign, then evaluate a
 * polynomial in x squared built from multiply calls.
 */
package game.fixed;

// 16.16 fixed-point arithmetic helpers
public final class FixedMath
{
    public static final int PI = (int)(Math.PI * 65536);
    public static final int HALF_PI = (int)(Math.PI / 2.0f * 65536);
    public static final int E = (int)(65536 * Math.E);
    public static final int ONE = 1 << 16;
    static final int SIN_C1 = 498;
    static final int SIN_C2 = 10882;
    static final int SIN_C3 = 2328;
    static final int COS_C1 = 32551;
    static final int COS_C2 = -1228;
    static final int COS_C3 = 4866;
    static final int COS_C4 = 13901;
    static final int HALF_PI_ADJ = 102939;
    static int[] RECIPROCALS = {26573, 14624, 7719, 3973, 2017, 1016, 510, 256, 128, 64, 32, 16, 8, 4, 2, 1, 0, 0, 0};
    static int[] ANGLE_STEPS = {0, 45426, 90852, 136278, 181704, 227130, 272557, 317983, 363409, 408835, 454261, 499687,
        545113, 590539, 635965, 681391, 726817};
    public static int lastSin = 0;
    public static int lastCos = 0;

    public static int multiply(int x, int y)
    {
        // A product of two 16.16 values carries 32 fraction bits, so shifting right 16 restores
        // the scale: 2.0 (131072) times 1.5 (98304) gives 12884901888, shifted to 196608, which is
        // 3.0.
        return (int)((long)x * (long)y >> 16);
    }
    
    public static int multiply3(int x, int y, int z)
    {
        // Rescales after the first product so the second multiply also takes a 16.16 operand.
        return (int)(((long)x * (long)y >> 16) * (long)z >> 16);
        
    }
    
    public static int divide(int x, int y)
    {
        // Shifting the dividend left 32 leaves 32 fraction bits in the quotient, and the shift
        // right 16 returns it to 16.16; a zero divisor throws ArithmeticException.
        return (int)(((long)x << 32) / (long)y >> 16);
    }
    
    // rounds to the nearest whole fixed-point value, halves away from zero
    public static int roundFixed(int x)
    {
        int result;
        
        if(x > 0)
        {
            // Bit 0x8000 is the 0.5 place, so 2.5 (163840) adds ONE and truncates to 196608 (3.0).
            if((x & 0x8000) != 0)
            {
                result = (x + 65536 >> 16) << 16;
            }
            else
            {
                result = (x >> 16) << 16;
            }
            
            return result;
        }
        else
        {
            // Rounds the magnitude and restores the sign afterwards; zero also lands here and
            // stays 0.
            x = -x;
            if((x & 0x8000) != 0)
            {
                result = (x + 65536 >> 16) << 16;
            }
            else
            {
                result = (x >> 16) << 16;
            }

            return -result;
        }

    }
    
    // polynomial approximation after folding the angle into the first quadrant
    public static int sin(int theta)
    {
        int x2;
        int sin;
        int x = theta;
        int s = 1;
        
        // Only angles within [0, 2*PI] fold into the first quadrant; negative inputs pass through
        // unchanged.
        if(x > HALF_PI  && x <= PI) x = PI - x; 
        else if(x > PI  && x <= HALF_PI + PI)
        {
            x -= PI; 
            s = -1;
        }
        else if(x > HALF_PI + PI)
        {
            x = PI * 2 - x; 
            s = -1;
        }
        
        x2 = multiply(x, x);
        
        // Horner form keeps each step a single rescaled multiply, and the final factor x makes the
        // polynomial odd.
        sin = s * multiply(multiply(multiply((SIN_C1), x2) - (SIN_C2), x2) + ONE, x);

        return sin;
    }
    
    // polynomial approximation after folding the angle into the first quadrant
    public static int cos(int theta)
    {
        int x = theta;
        int x2;
        int cos;
        int s = 1;
        
        if(x > HALF_PI  && x <= PI)
        {
            x = PI - x;
            s = -1;
        }
        else if(x > HALF_PI && x <= HALF_PI + PI)
        {
            x = x - PI;
            s = -1;
        }
        else if(x > HALF_PI + PI)
        {
            x = PI * 2 - x;
        }
        
        x2 = multiply(x, x);
        
        // Only even powers appear since cosine is symmetric, and s flips the result in the second
        // and third quadrants.
        cos = multiply(multiply((SIN_C3), x2) - (COS_C1), x2) + ONE;
        cos *= s;

        return cos;     
    }
}
