/*
 * Chooses between standard Cache-Control caching and forced use of cached content.
 */
package com.bravalio.platform.android.CacheWebView;

public  enum  CacheType {
		/**
		 * 一般的,遵循Cache-Control标准的缓存控制
		 */
		NORMAL,

		/**
		 * 强制使用Cache缓存策略,具有一定的危险性，请谨慎使用
		 */
		FORCE;
	}
