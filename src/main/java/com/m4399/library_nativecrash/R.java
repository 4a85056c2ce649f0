package com.m4399.library_nativecrash;

/**
 * 资源文件定义引用
 * 
 */
public final class R
{
	private R()
	{
	}
}
