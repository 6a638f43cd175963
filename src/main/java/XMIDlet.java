/*
 * Starts the game. It reads a terminal name from the MIDlet description, loads the config and
 * shows a new MainCanvas. A thread then ticks the canvas at a fixed frame interval until finished
 * is set, and after that destroys the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class XMIDlet extends MIDlet implements Runnable {
	public static int frameInterval = 100;
	public static boolean finished = false;
	public static MainCanvas gameScreen;
	public static XMIDlet instance;
	public static Display display;
	public static String terminal;
	
	public XMIDlet() {
		instance = this;
		try {
			String appProperty = instance.getAppProperty("MIDlet-Description");
			// Keeps the text after the first colon; with no colon, indexOf gives -1 and the whole
			// description is kept.
			terminal = appProperty.substring(appProperty.indexOf(":") + 1,
					appProperty.length());

			if (terminal.equals("Tide Of Music N6230i"))
				terminal = "N6230i";
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		System.out.println("term=" + XMIDlet.terminal);
		AppConfig.loadConfig();
		display = Display.getDisplay(this);
		gameScreen = new MainCanvas();
		Display.getDisplay(this).setCurrent(gameScreen);
		new Thread(this).start();
	}

	public final void startApp() {
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		System.out.println("App End Free Memory = "
				+ Runtime.getRuntime().freeMemory() / 1024 + "(K byte)");

		notifyDestroyed();
	}

	public final void run() {
		while (!finished) {
			long tickStart = System.currentTimeMillis();

			if (gameScreen != null) {
				gameScreen.tick();
			}

			try {
				Thread.sleep(1);
			} catch (InterruptedException ex) {
			}

			try {
				long tickEnd = 0;

				// Pads each pass to frameInterval ms from its start: at 33 ms with a 10 ms tick
				// plus the 1 ms sleep, it sleeps about 22 ms more. A slower tick gets no extra
				// sleep.
				if ((tickEnd = System.currentTimeMillis() - tickStart) < frameInterval) {
					Thread.sleep(frameInterval - tickEnd);
				}
			} catch (InterruptedException ex) {
			}
		}

		gameScreen = null;
		destroyApp(true);
	}

	public final void openUrl(String url) {
		try {
			// In MIDP, true means the MIDlet must exit before the request can be handled.
			boolean isPlatformRequest = platformRequest(url);
			System.out.println(isPlatformRequest);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
