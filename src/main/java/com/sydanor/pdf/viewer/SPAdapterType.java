/*
 * Package-private enum listing the display modes that SPAdapter.getAdapterType can return.
 */
package com.sydanor.pdf.viewer;

/** 
 *  
 *  主要功能: 
 *  指示上层应用选择显示模式，目前有单页显示(SINGLE)，连续显示（CONTINUE），和重排显示(REFLOW）
 *  </p> 
 * 
 */
enum SPAdapterType {
	SINGLE,
	CONTINUE,
	REFLOW
}
