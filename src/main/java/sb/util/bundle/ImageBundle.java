/*
 * Loads image icons by base name, either from the classpath under resourcePath or from a
 * configured jar file. Several extensions are tried in turn, and only icons that finish loading
 * are cached under their full file name.
 */
package sb.util.bundle;

import java.awt.MediaTracker;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

public class ImageBundle {

	protected static final String COMMON_IMAGES_PATH = "sb/ui/images/";

	private static final String PREFIX_JAR = "jar:";

	protected List<String> names;

	/**
	 * Keyed by name plus extension; failed loads are not cached, so they are retried on each
	 * request.
	 */
	protected Map<String, ImageIcon> cache = new HashMap<String, ImageIcon>();

	protected String resourcePath = COMMON_IMAGES_PATH;

	/**
	 * When set, images are read from this jar file instead of the classpath.
	 */
	private String jarFilePath;

	protected ImageBundle() {
	}

	protected ImageIcon loadImage(String basename, String extension) {
		String imageName = basename + extension;

		ImageIcon icon = cache.get(imageName);
		if (icon != null)
			return icon;

		URL url = null;
		if (getJarFilePath() == null) {
			url = this.getClass().getClassLoader().getResource(
					resourcePath + imageName);
			if (url == null) {
				return null;
			}
		} else {
			try {
				File jarfile = new File(getJarFilePath());
				// Builds a URL of the form jar:file:...!/ and appends the resource path and file
				// name.
				URL urlJar = new URL(PREFIX_JAR + jarfile.toURL() + "!/");
				url = new URL(urlJar + resourcePath + imageName);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}

		icon = new ImageIcon(url);
		// Icons that did not finish loading are rejected and left uncached, so getImage moves on
		// to the next extension.
		if (icon.getImageLoadStatus() != MediaTracker.COMPLETE) {
			return null;
		}
		cache.put(imageName, icon);

		return icon;
	}

	/**
	 * Tries .gif, .jpg, .png, then .icns; for key "open" that starts with open.gif. The first that
	 * loads wins, and null means none did.
	 */
	public ImageIcon getImage(String key) {
		ImageIcon result = loadImage(key, ".gif");

		if (result == null)
			result = loadImage(key, ".jpg");

		if (result == null)
			result = loadImage(key, ".png");

		if (result == null)
			result = loadImage(key, ".icns");

		return result;
	}

	public String getJarFilePath() {
		return jarFilePath;
	}

	public void setJarFilePath(String jarFilePath) {
		this.jarFilePath = jarFilePath;
	}

}
