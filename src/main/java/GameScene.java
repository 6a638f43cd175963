/*
 * Contract for each screen MainCanvas drives: update runs once per tick and render runs inside
 * paint.
 */
import javax.microedition.lcdui.Graphics;

public interface GameScene {

    void update();

    void render(Graphics g);

}
