import javax.microedition.lcdui.Image;

/**
 * Images by bare name, from "/" + name + ".png" in the jar.
 */
public class ResourceLoader {

	public Image loadImage(String name) {
		try {
			return Image.createImage("/" + name + ".png");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
