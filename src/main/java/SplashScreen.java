/*
 * Loads the splash image once, when the screen is built, and draws it at the top-left corner on
 * every paint. If loading fails, it only prints the error message.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends FullCanvas {

private Image splashImage;

	public SplashScreen() {
		try {

			splashImage = Image.createImage("/image/splash.jpg");
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	public final void paint(Graphics g) {
		g.drawImage(splashImage,0,0,Graphics.TOP|Graphics.LEFT);
	}

}
