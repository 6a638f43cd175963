/**
 * Returns the slope from (x0,y0) to (x1,y1) times 100, truncated: percent(0,0,4,2) is 50.
 */
public final class Percent {
    
    public static int percent(int x0, int y0, int x1, int y1){
        return (y1-y0)*100/(x1-x0);
    }
}
