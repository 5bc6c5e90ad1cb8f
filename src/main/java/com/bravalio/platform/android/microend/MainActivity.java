/*
 * Hosts the game in one activity. It stacks the shared WebView, a splash image, a loading label
 * and a start video in a full-screen layout, connects the WebView to the cache interceptor and the
 * androidApp bridge, and forwards its lifecycle and result callbacks to the Xinyd SDK. onCreate
 * needs MicroEndUtils.gameWebView to exist already, which MyApplication ensures. A background task
 * asks Xinyd for the game package info and loads Constant.MircorEndUrl on success. Meanwhile it
 * raises the shared MicroEndUtils.count to 100, and the handler shows that value as a percentage.
 * Links outside the game's scheme and host open in the system browser.
 */
package com.bravalio.platform.android.microend;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbenia.infinitywar.R;
import com.bravalio.platform.android.CacheWebView.WebViewCacheInterceptorInst;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.exception.XinydCallMethodBeforeInitException;
import com.bravalio.platform.android.utility.XinydUtils;

import org.json.JSONObject;

public class MainActivity extends Activity {

	/**
	 * Request code for the image chooser; onActivityResult matches it to hand the picked files to
	 * the pending WebView callback.
	 */
	public static final int FILE_CHOOSER_RESULT_CODE = 144257;
	/**
	 * Amount the content is currently shifted up for the soft keyboard; zero means no shift is in
	 * effect.
	 */
	private int keyboardHeight = 0;
	/**
	 * Pending callback from the page's file input, held from onShowFileChooser until
	 * onActivityResult answers it; null when no chooser is open.
	 */
	private ValueCallback<Uri[]> uploadMessageAboveL = null;

	/**
	 * Runs on the main thread, where the label may be changed; the background task posts what == 1
	 * after each progress step.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (MicroEndUtils.loading != null) {
					MicroEndUtils.loading.setText("loading... " + Integer.toString(MicroEndUtils.count) + "%");
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);

		final FrameLayout content = findViewById(R.id.content);

		MicroEndUtils.startImageView =  new ImageView(this);
		MicroEndUtils.startImageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		// The splash drawable is looked up by name at run time, so app_welcome_logo must exist
		// among the drawables or the lookup yields 0 and getDrawable fails.
		MicroEndUtils.startImageView.setBackgroundDrawable(getResources().getDrawable(getResources().getIdentifier("app_welcome_logo", "drawable", getPackageName())));

		MicroEndUtils.startVideo = new CustomVideoView(this);
		MicroEndUtils.startVideo.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		MicroEndUtils.startVideo.setVisibility(View.GONE);

		MicroEndUtils.loading = new TextView(this);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		// The label sits centered at the bottom, 50 pixels above the edge.
		lp.setMargins(0, 0, 0, 50);
		MicroEndUtils.loading.setLayoutParams(lp);
		MicroEndUtils.loading.setTextSize(20);
		MicroEndUtils.loading.setTextColor(Color.WHITE);
		MicroEndUtils.loading.setText("loading... " + Integer.toString(MicroEndUtils.count) + "%");

		//监听打开软键盘事件
		getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int screenHeight = getWindow().getDecorView().getHeight();
				Rect rect = new Rect();
				// 　获取view的可视区域
				getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
				// h is the part of the window that the visible frame leaves out. Example: a screen
				// height of 1920 and a visible frame from 0 to 1000 give h = 920. That is above
				// 1920 / 3 = 640, so the content moves up by 920. Once h falls to 640 or less, it
				// moves back by the same 920 and the stored height is cleared.
				int h = screenHeight - rect.bottom + rect.top;
				// The keyboardHeight check keeps each shift from being applied twice, since this
				// listener runs on every layout pass.
				if(h > screenHeight / 3 && keyboardHeight == 0) {
					//软键盘弹出的逻辑
					keyboardHeight = h;
					XinydUtils.logE("软键盘弹出");
					content.offsetTopAndBottom(-keyboardHeight);
				}else if (h <= screenHeight / 3 && keyboardHeight > 0) {
					XinydUtils.logE("软键盘隐藏");
					content.offsetTopAndBottom(keyboardHeight);
					keyboardHeight = 0;
				}
			}
		});

		// gameWebView must already exist here; MyApplication creates it before any activity
		// starts.
		WebSettings mWebSettings = MicroEndUtils.gameWebView.getSettings();
		mWebSettings.setSupportZoom(false);//禁止缩放
		mWebSettings.setLoadWithOverviewMode(true);//支持全屏填充
		mWebSettings.setUseWideViewPort(true);//支持宽新页面
		mWebSettings.setDefaultTextEncodingName("utf-8");
		mWebSettings.setLoadsImagesAutomatically(true);
		mWebSettings.setJavaScriptEnabled(true);
		mWebSettings.setSupportMultipleWindows(false);
		mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		mWebSettings.setDomStorageEnabled(true);
		mWebSettings.setAllowFileAccess(true);
		mWebSettings.setMediaPlaybackRequiresUserGesture(false);
		mWebSettings.setTextZoom(100);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mWebSettings.setAllowFileAccessFromFileURLs(false);
			mWebSettings.setAllowUniversalAccessFromFileURLs(false);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Remote debugging of the page is enabled only in debuggable builds.
			WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		}

		//设置WebView的监听器
		MicroEndUtils.gameWebView.setWebViewClient(new WebViewClient(){
			/**
			 * Keeps the game's own pages from starting the system browser; other sites open there
			 * (see loadGameUrl).
			 */
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				loadGameUrl(view, url);
				// Returning true stops the WebView's own navigation, so every page load goes
				// through loadGameUrl.
				return true;
			}

			@Override
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				loadGameUrl(view, request.getUrl().toString());
				return true;
			}

			@Override
			@Deprecated
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				// Both intercept overloads hand the request to the cache interceptor; a null
				// return lets the WebView fetch the resource itself.
				return WebViewCacheInterceptorInst.getInstance().interceptRequest(url);
			}

			//5.0以上会调用
			@Override
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request){
				return WebViewCacheInterceptorInst.getInstance().interceptRequest(request);
			}
		});
		//重写WebView的WebChromeClient
		MicroEndUtils.gameWebView.setWebChromeClient(new WebChromeClient(){
			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				// The callback is kept until onActivityResult answers it; returning true tells the
				// WebView the chooser is handled here.
				uploadMessageAboveL = filePathCallback;
				openImageChooserActivity();
				return true;
			}
		});
		// The bridge is added before the first page load, which GetGamePackageInfoTask triggers
		// later, so the page sees androidApp from its first load.
		MicroEndUtils.gameWebView.addJavascriptInterface(new JavaScriptCallNavite(), "androidApp");

		// Add order sets the stacking: the WebView is at the bottom, then the splash image and the
		// loading label, with the start video on top.
		content.addView(MicroEndUtils.gameWebView);
		content.addView(MicroEndUtils.startImageView);
		content.addView(MicroEndUtils.loading);
		content.addView(MicroEndUtils.startVideo);

		// Xinyd must be initialised before the xinydOn calls in the lifecycle methods; each of
		// those catches XinydCallMethodBeforeInitException in case it was not.
		Xinyd.init(this,
				120,
				"en_EN",
				60,
				"YOUR_APP_ID",
				"YOUR_APP_KEY",
				true,
				"anonymous_only",
				"com.lanbenia.infinitywar",
				"com.lanbenia.infinitywar");

		try {
			GetGamePackageInfoTask task = new GetGamePackageInfoTask();
			task.execute();

			Xinyd.xinydOnCreate(savedInstanceState);
		} catch (XinydCallMethodBeforeInitException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the game's own site, the scheme and host of Constant.MircorEndUrl, loads in the WebView
	 * that exposes the androidApp bridge; any other site opens in the system browser.
	 */
	private void loadGameUrl(WebView view, String url) {
		// Scheme and encoded authority must both match. Example: if the game URL uses https, a
		// link to the same host over http fails the scheme check and opens in the browser, while
		// another path on the same https host stays in the WebView.
		Uri game = Uri.parse(Constant.MircorEndUrl);
		Uri target = Uri.parse(url);
		if (TextUtils.equals(game.getScheme(), target.getScheme()) && TextUtils.equals(game.getEncodedAuthority(), target.getEncodedAuthority())) {
			WebViewCacheInterceptorInst.getInstance().loadUrl(view, url);
		} else {
			XinydUtils.openBrowser(url);
		}
	}

	private void openImageChooserActivity() {
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("image/*");
		startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
	}

	@Override
	protected void onStart() {
		super.onStart();

		try {
			Xinyd.xinydOnStart();
		} catch (XinydCallMethodBeforeInitException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			Xinyd.xinydOnResume();
			// This catch takes any exception, so a failure in either call is only logged and the
			// activity still resumes; onPause does the same.
			MicroEndUtils.MicroEndOnRestart();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		try {
			Xinyd.xinydOnPause();
			MicroEndUtils.MicroEndOnPause();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		try {
			Xinyd.xinydOnStop();
		} catch (XinydCallMethodBeforeInitException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			Xinyd.xinydOnDestroy();
		} catch (XinydCallMethodBeforeInitException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		try {
			Xinyd.xinydOnRestart();
		} catch (XinydCallMethodBeforeInitException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// frontend_params is the extra PushBroadcastReceiver puts on the notification intent. When
		// present, it is wrapped with errorCode 0 and an empty errorMsg and passed to the page as
		// sdkNotifactionReceived.
		String frontendParams = intent.getStringExtra("frontend_params");
		if(!TextUtils.isEmpty(frontendParams)) {
			try {
				JSONObject result = new JSONObject();
				result.put("errorCode", 0);
				result.put("errorMsg", "");
				result.put("data", frontendParams);
				MicroEndUtils.nativeCallJS("sdkNotifactionReceived", result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			Xinyd.xinydOnNewIntent(intent);
		} catch (XinydCallMethodBeforeInitException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		try {
			// Every result is offered to Xinyd first, whatever its request code.
			Xinyd.xinydOnActivityResult(requestCode, resultCode, data);
		} catch (XinydCallMethodBeforeInitException e) {
			e.printStackTrace();
		}

		if (requestCode == MainActivity.FILE_CHOOSER_RESULT_CODE) {
			// A chooser result with no pending callback is dropped.
			if (null == uploadMessageAboveL) return;
			Uri[] result = null;
			if (resultCode == RESULT_OK) {
				if (data != null) {
					String dataString = data.getDataString();
					ClipData clipData = data.getClipData();
					if (clipData != null) {
						result = new Uri[clipData.getItemCount()];
						for (int i = 0; i < clipData.getItemCount(); i++) {
							ClipData.Item item = clipData.getItemAt(i);
							result[i] = item.getUri();
						}
					}
					// A single data URI replaces any list built from the ClipData, so when both
					// are set only the data URI is returned.
					if (dataString != null)
						result = new Uri[]{Uri.parse(dataString)};
				}
			}
			// The callback is answered even on cancel or empty data, with null in that case, and
			// is then cleared so the next chooser starts fresh.
			uploadMessageAboveL.onReceiveValue(result);
			uploadMessageAboveL = null;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		Xinyd.xinydOnRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed, so it never closes the activity.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	class GetGamePackageInfoTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// On success the first page load runs on the UI thread through Constant.activity,
				// and only when MircorEndUrl is not empty; failure does nothing.
				Xinyd.getGamePackageInfo(new XinydUtils.OnGetGamePackageInfoListener() {
					@Override
					public void onSuccess() {
						Constant.activity.runOnUiThread(new Runnable() {
							public void run() {
								if(!TextUtils.isEmpty(Constant.MircorEndUrl)) {
									WebViewCacheInterceptorInst.getInstance().loadUrl(MicroEndUtils.gameWebView, Constant.MircorEndUrl);
								}
							}
						});
					}

					@Override
					public void onFailed() {
					}
				});

				// Progress is timed, not measured: count rises by one every 100 ms until it
				// reaches 100, so from 0 it takes about ten seconds whatever the package info
				// request does. Because count is static, a later run that starts at 100 skips the
				// loop.
				while(MicroEndUtils.count < 100) {
					try {
						Thread.sleep(100);
						MicroEndUtils.count ++ ;

						Message msg = new Message();

						msg.what = 1;
						mHandler.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (XinydCallMethodBeforeInitException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}
}
