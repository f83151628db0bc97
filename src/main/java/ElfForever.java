/*
 * Starts the game: the constructor keeps this MIDlet in a static field, and startApp shows the
 * GameCanvas singleton.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏的 MIDlet 入口
 */
public class ElfForever extends MIDlet {

	public static ElfForever instance;

	public ElfForever() {
		instance = this;
	}

	protected void startApp() {
		Display.getDisplay(this).setCurrent(GameCanvas.getInstance());
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
