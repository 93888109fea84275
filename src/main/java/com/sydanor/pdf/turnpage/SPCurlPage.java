/*
 * Stores a texture and a fill color for each of a page's two faces. The side argument is a bit
 * mask: bit 0 selects front slot 0, and bit 1 selects back slot 1.
 */
package com.sydanor.pdf.turnpage;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * 
 * 主要功能:
 * 翻页视图中的一页：正反两面各有纹理和颜色。side: 1正面，2背面，3两面
 * </p>
 *
 */
public class SPCurlPage {
	public static final int SIDE_FRONT = 1;
	public static final int SIDE_BACK = 2;
	private final Bitmap[] mTextures = new Bitmap[2];
	private final int[] mColors = { Color.WHITE, Color.WHITE };

	public void setTexture(Bitmap texture, int side) {
		for (int i = 0; i < 2; i++) {
			if ((side & (1 << i)) != 0) {
				mTextures[i] = texture;
			}
		}
	}

	public void setColor(int color, int side) {
		for (int i = 0; i < 2; i++) {
			if ((side & (1 << i)) != 0) {
				mColors[i] = color;
			}
		}
	}

	public Bitmap getTexture(int side) {
		// Any side other than SIDE_BACK, including 3, reads the front slot.
		return mTextures[side == SIDE_BACK ? 1 : 0];
	}

	public int getColor(int side) {
		return mColors[side == SIDE_BACK ? 1 : 0];
	}
}
