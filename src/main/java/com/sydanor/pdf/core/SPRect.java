/*
 * Mutable holder of the lower-left and upper-right corner coordinates.
 */
package com.sydanor.pdf.core;

/**
 * 
 * 主要功能:
 * PDF用户空间中的矩形（单位：点，原点在页面左下角）
 * </p>
 *
 */
public class SPRect {
	public float llx;
	public float lly;
	public float urx;
	public float ury;
}
