public final class Scaler {

    /**
     * Sine of an angle in degrees, in fixed point: 1024 stands for 1. 90 gives 1024, 270 gives
     * -1024.
     */
    public static int sine(int degrees) {
        return (int) (Math.sin(Math.toRadians(degrees)) * 1024);
    }
}
