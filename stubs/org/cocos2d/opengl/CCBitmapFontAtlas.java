// Stand-in for the cocos2d-android engine (org.cocos2d): text in a bitmap font. Nothing is drawn; its
// content size comes from the .fnt asset's metrics (lineHeight, each char's xadvance).
package org.cocos2d.opengl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.protocols.CCRGBAProtocol;
import org.cocos2d.types.ccColor3B;

/**
 * Unlike cocos2d, which makes each character a child sprite tagged with its index, this adds no
 * children, so getChildByTag finds no letter.
 */
public class CCBitmapFontAtlas extends CCNode implements CCRGBAProtocol {
	private static final HashMap<String, Font> fonts = new HashMap<String, Font>();
	private static final Pattern KEY_VALUE = Pattern.compile("(\\w+)=(-?\\d+)");

	/** Metrics of one .fnt file: line height and advance per character code. */
	private static class Font {
		int lineHeight;
		final HashMap<Integer, Integer> advance = new HashMap<Integer, Integer>();
	}

	protected Font font_;
	protected CharSequence string_;
	protected int opacity_ = 255;
	protected ccColor3B color_ = new ccColor3B(255, 255, 255);

	public static CCBitmapFontAtlas bitmapFontAtlas(CharSequence text, String fntFile) {
		CCBitmapFontAtlas label = new CCBitmapFontAtlas();
		label.font_ = font(fntFile);
		label.setString(text);
		return label;
	}

	private static Font font(String fntFile) {
		Font f = fonts.get(fntFile);
		if (f == null) {
			f = new Font();
			try (BufferedReader r = new BufferedReader(new InputStreamReader(CCDirector.sharedDirector().getContext().getAssets().open(fntFile), "UTF-8"))) {
				for (String line; (line = r.readLine()) != null; ) {
					HashMap<String, Integer> v = new HashMap<String, Integer>();
					for (Matcher m = KEY_VALUE.matcher(line); m.find(); ) {
						v.put(m.group(1), Integer.valueOf(m.group(2)));
					}
					// Kerning lines are skipped, while cocos2d adds each pair's kerning amount to
					// the advance, so widths here can differ from it.
					if (line.startsWith("common ") && v.containsKey("lineHeight")) {
						f.lineHeight = v.get("lineHeight");
					} else if (line.startsWith("char ") && v.containsKey("id") && v.containsKey("xadvance")) {
						f.advance.put(v.get("id"), v.get("xadvance"));
					}
				}
			} catch (IOException e) {
				// No such font: size 0.
			}
			fonts.put(fntFile, f);
		}
		return f;
	}

	/** Content size follows the text; the position stays. */
	public void setString(CharSequence text) {
		string_ = text;
		float width = 0, line = 0;
		int lines = 1;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				lines++;
				line = 0;
				continue;
			}
			Integer a = font_.advance.get((int)c);
			line += a != null ? a : 0;
			width = Math.max(width, line);
		}
		setContentSize(width, font_.lineHeight * lines);
	}

	public CharSequence getString() {
		return string_;
	}

	public void setOpacity(int opacity) {
		opacity_ = opacity;
	}

	public int getOpacity() {
		return opacity_;
	}

	public void setColor(ccColor3B color) {
		color_ = color;
	}
}
