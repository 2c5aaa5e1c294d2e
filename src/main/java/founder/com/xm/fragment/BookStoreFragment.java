/*
 * Hosts a store web page in a WebView and turns JSON messages sent from its JavaScript into native
 * actions. A message can open a shopping-cart activity, push a book detail fragment into a child
 * container, or toggle the main activity's navigation drawer through a main-thread Handler. When
 * the fragment is both prepared and visible, it registers itself as MainActivity's back handler,
 * and a back press then pops the child fragments one at a time. The host must be MainActivity,
 * because onAttach casts the context to it.
 */
package founder.com.xm.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import founder.com.xm.R;
import founder.com.xm.activity.KindsFragmentActivity;
import founder.com.xm.activity.MainActivity;
import founder.com.xm.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class BookStoreFragment extends LazyLoadFragmentBase implements MainActivity.FragmentBackClick , Handler.Callback{
	private View rootView;
	private WebView webview;
	private MainActivity ma;
	/**
	 * Set once the view is built; lazyLoad acts only when this and the base class's isVisible are
	 * both true.
	 */
	private boolean isPrepared;
	private BookDetailFragment bdf;//书籍详情

	public static BookStoreFragment newInstance() {
		return new BookStoreFragment();
	}

	public BookStoreFragment() {
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		ma= (MainActivity) context;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_book_store, container, false);
		initUI();
		isPrepared = true;
		lazyLoad();
		return rootView;
	}

	@Override
	protected void lazyLoad() {
		// lazyLoad can be called before onCreateView has run, so both flags are checked.
		if(!isPrepared|| !isVisible) return;
		ma.setFBackListener(this);
	}
	
	private Handler mHandler;
	private int MSG_HAS=101;
	private void initUI() {
		// The handler is created on the main thread. WebView calls JavaScript interface methods on
		// a background thread, so drawer work is posted here instead of being done there.
		mHandler=new Handler(this);
		webview=(WebView) rootView.findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient(){
            @Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});
		// Exposed to page scripts as androidJsInterface.sendToAndroid(jsonString).
		webview.addJavascriptInterface(new Object(){  
		     @JavascriptInterface
		     public void sendToAndroid(String msg){  
				 try {
					 JSONObject jobAll=new JSONObject(msg);
					 // The keys are tested in order and only the first match acts, so a message
					 // with both bookid and back opens the detail only.
					 if (jobAll.has("shoppingcart")) {//购物车
						 Intent messintent=new Intent(getActivity(),KindsFragmentActivity.class);
 						 messintent.putExtra("fragment","ShoppingCartFragment");
						 startActivity(messintent);
					} else if (jobAll.has("cid")) {
						jobAll.getString("cid");
					 }else if (jobAll.has("bookid")) {//书籍ID
						String bookid = jobAll.getString("bookid");
						if (bdf == null) {
							bdf = new BookDetailFragment();
							Bundle bundle = new Bundle();
							bundle.putString("bookid", bookid);
							bdf.setArguments(bundle);
							// Added to the back stack so that onBackClick can pop it.
							goFragment(bdf);
							bdf = null;
						}
					}else if (jobAll.has("back")){
						 String key = jobAll.getString("back");
						 if (!TextUtils.isEmpty(key)) {
							 // Only the value "1" toggles the drawer; other values are ignored.
							 if("1".equals(key)){
								 Message message=mHandler.obtainMessage(MSG_HAS,1);
								 mHandler.sendMessage(message);
							 }
						 }
					 }
				 } catch (JSONException e) {
					 // Malformed JSON is logged and the message is dropped.
					 e.printStackTrace();
				 }

			 }
		         
		}, "androidJsInterface");
		webview.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				// Returning true consumes long presses, so the WebView's own long-press handling
				// does not run.
				return true;
			}
		});
		if(!Util.isNetworkAvailable(getActivity())){
            // Offline, cached pages are used even if stale, so a previously visited page can still
            // show.
            webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			Util.showToast(getActivity(), "网络不可用");
		}else{
            webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		}
		// The page may use localStorage, which needs DOM storage turned on.
		webview.getSettings().setDomStorageEnabled(true);
		webview.loadUrl("http://203.0.113.10/app_html5/choiceness.php?app=1");
	}
	
	public void goFragment(Fragment newFragment) {
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.add(R.id.storeframe, newFragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	public boolean onBackClick() {
		// Returns true when a child fragment was popped and false when the child back stack is
		// empty, so the caller knows whether the press was used.
		boolean isHas = false;
		if(getChildFragmentManager().getBackStackEntryCount()>0){
			getChildFragmentManager().popBackStack();
			isHas = true;
		}
		
		return isHas;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public boolean handleMessage(Message msg) {
		if(msg.what==MSG_HAS){
			// Toggle the main activity's navigation drawer
			DrawerLayout drawer = (DrawerLayout) ma.findViewById(R.id.drawer_layout);
			if (drawer.isDrawerOpen(GravityCompat.START)) {
				drawer.closeDrawer(GravityCompat.START);
			} else {
				drawer.openDrawer(GravityCompat.START);
			}
		}
		// Returning false lets the Handler run its own handleMessage too, which does nothing here
		// because the Handler is not subclassed.
		return false;
	}
}
