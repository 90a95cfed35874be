// Stand-in for the cocos2d-android engine (org.cocos2d): loads each image asset once; its size is read from the file.
package org.cocos2d.nodes;

import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.cocos2d.opengl.CCTexture2D;

public class CCTextureCache {
	private static final CCTextureCache sharedTextureCache = new CCTextureCache();

	private final HashMap<String, CCTexture2D> textures = new HashMap<String, CCTexture2D>();

	public static CCTextureCache sharedTextureCache() {
		return sharedTextureCache;
	}

	/** The texture of an asset image, or null when it is missing or unreadable. */
	public CCTexture2D addImage(String path) {
		CCTexture2D tex = textures.get(path);
		if (tex == null && path != null) {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			try (InputStream in = CCDirector.sharedDirector().getContext().getAssets().open(path)) {
				BitmapFactory.decodeStream(in, null, o);
			} catch (IOException e) {
				return null;
			}
			if (o.outWidth <= 0 || o.outHeight <= 0) {
				return null;
			}
			tex = new CCTexture2D(path, o.outWidth, o.outHeight);
			textures.put(path, tex);
		}
		return tex;
	}

	public void removeAllTextures() {
		textures.clear();
	}
}
