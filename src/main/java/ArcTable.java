/**
 * Precomputed arcsine lookup table for fast angle calculations.
 */
public final class ArcTable {
    
    // 1030 entries: asin(index / 1024) in degrees, 0 to 90
    private static final float[] angleTable = new float[1030];
    
    static {
        // Counts down from 1029 to 0, each entry being filled from the sine value index / 1024.
        int lastIndex = angleTable.length;
        
        while (lastIndex-- > 0) {
            // Binary search for angle that gives desired sine value
            float maxAngle = 90.0f;
            float minAngle = 0.0f;
            float midAngle = 0.0f;
            
            // Bisection stops once the interval is no wider than 0.01 degrees, about 14 halvings
            // from 90. Indices above 1024 ask for a sine above 1 and so converge towards 90.
            while (maxAngle - minAngle > 0.01) {
                midAngle = (maxAngle + minAngle) / 2.0f;
                float currentSine = (float)Math.sin(Math.toRadians(midAngle));
                float targetSine = lastIndex / 1024.0f;
                
                if (currentSine > targetSine) {
                    maxAngle = midAngle;
                } else {
                    minAngle = midAngle;
                }
            }
            
            angleTable[lastIndex] = midAngle;
        }
    }
    
    /**
     * Converts a sine value and the sign of the second component to an angle.
     * @param offsetX Sine value, clamped to -1..1
     * @param offsetY Its sign selects the half-plane
     * @return Angle in degrees from -180 to 180
     */
    public static float toAngle(float offsetX, float offsetY) {
        float angle = 0.0f;
        
        if (offsetX < 0.0f) {
            // Negative X direction
            if (offsetX < -1.0f) {
                offsetX = -1.0f;
            }
            
            if (offsetY > 0.0f) {
                angle = -angleTable[(int)(-offsetX * 1024.0f)];
            } else {
                angle = angleTable[(int)(-offsetX * 1024.0f)] - 180.0f;
            }
        } else {
            // Positive X direction
            if (offsetX > 1.0f) {
                offsetX = 1.0f;
            }
            
            if (offsetY > 0.0f) {
                angle = angleTable[(int)(offsetX * 1024.0f)];
            } else {
                angle = 180.0f - angleTable[(int)(offsetX * 1024.0f)];
            }
        }
        
        return angle;
    }
}
