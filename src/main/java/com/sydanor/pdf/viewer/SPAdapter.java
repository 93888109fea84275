package com.sydanor.pdf.viewer;

/** 
 *  
 *  主要功能: 
 *  由上层应用实现的该接口，系统调用该接口来获取上层应用需要在Sdk中对应实现的一些项
 *  </p> 
 * 
 */
public interface SPAdapter {
	/**
	 * 
	 * 功能:返回上层应用选择一种显示模式
	 */
	SPAdapterType getAdapterType();
}
