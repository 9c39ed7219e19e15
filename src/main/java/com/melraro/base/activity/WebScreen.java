/*
 * Shows a web page in the activity's WebView, picked by the "type" intent extra through the static
 * pageMap table, which pairs a title string resource with a URL. The WebViewClient keeps
 * navigation inside the view, sends tel, mailto and geo links to the system, shows a progress
 * dialog for each page load and watches for payment success or failure URLs. For "pay", onCreate
 * first posts the order fields through TimeConsumingTask, and doSuccess then loads the payment
 * page with the returned flow_id. The share button builds a title-and-link message from the intent
 * extras and opens the OnekeyShare panel.
 */
package com.melraro.base.activity;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.utils.ScreenManager;
import com.melraro.base.utils.StringUtil;
import com.melraro.base.widgets.ProgressHUD;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebScreen extends BaseNavigateActivity {
	private String TAG = "WebScreen";
	WebView webView = null;
	/**
	 * Progress dialog for the page that is loading now. onPageStarted replaces it, and finishing
	 * or failing the load dismisses it.
	 */
	ProgressHUD dialog = null;
	/**
	 * String resource id of the screen title, read from the first element of the chosen pageMap
	 * entry.
	 */
	private int title ;
	/**
	 * Maps each accepted "type" extra to {title resource id, URL}. The "news" and "link" entries
	 * have an empty URL because their URL comes from the "url" extra. "link" has title 0 because
	 * its title text also comes from an extra.
	 */
	private static Map<String, Object[]> pageMap = new HashMap<String, Object[]>();
	static{
		
		//注册协议
		pageMap.put("protocol", new Object[]{R.string.regist_protocol,ServiceConstants.BASEURL + ServiceConstants.WAP_PROTOCOL});
		//关于我们
		pageMap.put("about", new Object[]{R.string.label_about,ServiceConstants.BASEURL + ServiceConstants.WAP_ABOUT});	
		//免责声明
		pageMap.put("declare", new Object[]{R.string.label_declare,ServiceConstants.BASEURL + ServiceConstants.WAP_PROTOCOL});
		
		//如何使用
		pageMap.put("help", new Object[]{R.string.label_help,ServiceConstants.BASEURL + ServiceConstants.WAP_HELP});	
		
		//在线支付
		pageMap.put("pay", new Object[]{R.string.label_pay,ServiceConstants.BASEURL + ServiceConstants.WAP_PAY});
		//系统消息
		pageMap.put("news", new Object[]{R.string.msg_system_news,""});	
		//普通链接打开
		pageMap.put("link", new Object[]{0,""});
		
	}
	
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.web);
		
		webView = (WebView) findViewById(R.id.webview); 
		//使用软件渲染
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);//启用DOM存储界面
		// 如果不设置WebViewClient，请求会跳转系统浏览器
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				// The method returns true in every case, so the WebView never follows a link by
				// itself. Each URL passes through here, and ordinary ones are loaded into the same
				// view explicitly in the else branch.
				if(url.startsWith("mailto:") || url.startsWith("geo:") ||
						 url.startsWith("tel:")){// 处理特殊请求
						 try {
								 if(url.startsWith("tel:")){//tel类型直接拨打
									// If starting the call or view activity throws, the catch
									// shows a message only for mailto and geo links; a failing tel
									// link shows nothing.
									Intent intent =new Intent(Intent.ACTION_CALL,Uri.parse(url));
									startActivity(intent);
								 }else{
									 Intent intent =new Intent(Intent.ACTION_VIEW,Uri.parse(url));
									 startActivity(intent);
								 }
						 } catch (Exception e) {
								if(url.startsWith("mailto:"))
								 showToast(getResources().getString(R.string.label_about_mail_null));
								if(url.startsWith("geo:"))
								 showToast(getResources().getString(R.string.label_about_geo_null));
								 
						 }
				}else{
					view.loadUrl(url);
				}
			

				// These payment checks run after the load step for every URL, including the
				// special schemes. For example ".../payment/pay/failed?msg=declined" shows
				// "declined", the piece after the first "msg=", unchanged. A failure URL without
				// msg= shows a fixed failure text.
				if(url.contains("/payment/pay/success")){
					doAlertAction();
				}else if(url.contains("/payment/pay/failed")){
					showAlert(url.contains("msg=") ? url.split("msg=")[1] : "支付失败");
				}

				
				return true;// 表示当前WebView可以处理打开新网页的请求，不用借助系统浏览器
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				// The field is null until the first page starts loading.
				if (dialog != null) {
					dialog.dismiss();
				}

			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (dialog != null) {
					dialog.dismiss();
				}
				// Any earlier dialog is dismissed first, so repeated page starts never stack
				// dialogs. If the user cancels, only the dialog closes and the page keeps loading.
				dialog = ProgressHUD.show(WebScreen.this, "页面加载中，请稍后..", true, true,
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// This dialog is the listener's parameter, which shadows the field
								// of the same name.
								dialog.dismiss();
							}
						});
			}

			@Override
			public void onReceivedError(final WebView view, int errorCode, final String description,
					final String failingUrl) {
				// 页面加载错误
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
		
		// The type must be one of the pageMap keys; any other value makes content null on the next
		// line.
		String type = getIntent().getStringExtra("type");
		Object[] content =  pageMap.get(type);
		// The title id is stored as an Integer inside Object[], so it is read back through
		// toString and parsed. The "link" entry yields 0.
		this.title = Integer.parseInt(content[0].toString());
		String url = content[1].toString();
		
		if("pay".equals(type)){
			// The mapped payment URL is not loaded here. The page appears only when the order
			// request returns a flow id to doSuccess.
			genPayflowId();	
		}else if("news".equals(type)){
			url =  getIntent().getStringExtra("url");
			if(StringUtil.isNotEmpty(url)){
				webView.loadUrl(url);	
				// The share button is shown only for news pages that have a non-empty URL.
				setShareVisibility(true);
			}
			
		}else if("link".equals(type)){
			titleTextView.setText(getIntent().getStringExtra("title"));
			url =  getIntent().getStringExtra("url");
			if(StringUtil.isNotEmpty(url)){
				webView.loadUrl(url);	
			}
			// Returning here keeps the title text taken from the extra. It also skips setting the
			// resource title and registering this activity with ScreenManager.
			return;
		}else{
			webView.loadUrl(url);	
		}
		
		
		// For "pay", and for "news" without a URL, the title is set even though no page has loaded
		// yet.
		titleTextView.setText(title);

		ScreenManager screenManager = ScreenManager.getScreenManager();
		// Registering with ScreenManager lets doAlertAction later pop this screen together with
		// the others.
		screenManager.pushActivity(this);
	}
	/**
	 * Reads the order fields from intent extras and posts them as form parameters. With no network
	 * it returns without a request and the WebView stays empty. The execute arguments are in the
	 * order URL, map, progress message, method, which matches the indexes read in doInBackground.
	 */
	private void genPayflowId() {
		//genFlow
		String money =getIntent().getStringExtra("money");
		String payType =getIntent().getStringExtra("pay_type");
		String payMethod =getIntent().getStringExtra("pay_method");
		String bank =getIntent().getStringExtra("bank");
		String type = getIntent().getStringExtra("ptype");
			
		if(NetworkUtil.isNetworkAvailable(this)){
			Map<String, String> params = new HashMap<String,String> ();

			params.put("money", money);
			params.put("pay_type", payType);
			params.put("pay_method", payMethod);
			params.put("bank", bank);
			params.put("type", type);
			
			TimeConsumingTask t = new TimeConsumingTask(this);
			t.execute(ServiceConstants.BASEURL + ServiceConstants.POST_PAYMENTS_GEN,params,"正在生成订单页...","POST");
		}
	}
	
	@Override
	protected void doSuccess(Object obj){
		// Expects the response as a JSONObject. A missing flow_id throws JSONException, which is
		// only printed, and no page is loaded.
		Log.i(TAG, ((JSONObject) obj).toString());
		try {
			// The flow id is appended right after the WAP_PAY path; for flow id 123 the loaded
			// address is BASEURL + WAP_PAY + "123".
			webView.loadUrl(ServiceConstants.BASEURL  + ServiceConstants.WAP_PAY + ((JSONObject) obj).getString("flow_id") );
		} catch (JSONException e) {
			e.printStackTrace();
		}
	};
	
	
	@Override
	protected void doAlertAction() {
		// With no "return" extra, the account detail screen is started first. Every activity
		// registered with ScreenManager is then popped and this one is finished.
		String ret =  getIntent().getStringExtra("return");
		if(StringUtil.isEmpty(ret)){
			Intent intent =new Intent(this, AccountDetailScreen.class);
			startActivity(intent);
		}
		ScreenManager screenManager = ScreenManager.getScreenManager();
		screenManager.popAllActivity();
		finish();
	}
	@Override
    public void onClick(View view) {
    	int id = view.getId();
    	if (id == R.id.navigate_button_share){//分享新闻
    		String newsId = getIntent().getStringExtra("id");
    		String title =  getIntent().getStringExtra("title");
    		String url =  getIntent().getStringExtra("url");
    		final String content =  getIntent().getStringExtra("content");
    		// The message is title, dash, url, with a missing part left blank. Title "A" and url
    		// "u" give "A-u", url alone gives "-u", and neither gives "-", which the next check
    		// rejects so nothing is shared.
    		final String shareMsg = (StringUtil.isNotEmpty(title) ? title:"")+ "-" + (StringUtil.isNotEmpty(url) ? url:"");
    		if(!"-".equals(shareMsg)){
	    		// ShareSDK is initialised before the share panel is built.
	    		ShareSDK.initSDK(this);
	    		final OnekeyShare oks = new OnekeyShare();
	    		//关闭sso授权
	    		oks.disableSSOWhenAuthorize(); 
	    		// title标题，微信、QQ和QQ空间等平台使用
	    		oks.setTitle(title);
	    		// titleUrl QQ和QQ空间跳转链接
	    		oks.setTitleUrl(url);//分享链接地址
	    		// text是分享文本，所有平台都需要这个字段
	    		oks.setText(shareMsg);
	    		// url在微信、微博，Facebook等平台中使用
	    		oks.setUrl(url);//分享链接地址
	    		// imagePath是图片的本地路径，Linked-In以外的平台都支持此参数
	    		if(StringUtil.isNotEmpty(newsId))oks.setImagePath("/sdcard/seldelor/"+newsId+".png");
	    		//添加复制粘贴
	    		Bitmap logo =  BitmapFactory.decodeResource(getResources(),R.drawable.share_copy);
	    		// Adds a custom copy entry to the share panel, shown with the share_copy icon and
	    		// this label.
	    		String label =  getResources().getString(R.string.msg_share_copy);
	    		View.OnClickListener listener = new View.OnClickListener() {
	    			@Override
	    			@SuppressLint("NewApi")
					public void onClick(View v) {
	    					ClipboardManager cbm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
	    					// Copies the same title-dash-url text that would be shared, then
	    					// closes the share panel.
	    					cbm.setText(shareMsg);
				        // 通知用户复制成功
				        showToast(getText(R.string.msg_share_copy_success));
	    				oks.finish();
	    			}
	    		};
	    		oks.setCustomerLogo(logo, label, listener);
	    		// For the three platform classes checked here, the body text is replaced by the
	    		// "content" extra. All other platforms keep shareMsg.
	    		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
					@Override
					public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
						 if (QQ.NAME.equals(platform.getName())
                             || Wechat.NAME.equals(platform.getName()) || WechatMoments.NAME.equals(platform.getName())) {
                         paramsToShare.setText(content);
                     }
					}
				});
	    		// 启动分享GUI
	    		oks.show(this);
    		}
    		
    	}
	}	
	
}
