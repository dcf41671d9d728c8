/*
 * Plays the parts of the host that the tests and the start example need: it starts MainActivity
 * with the documents provider stand-in installed, sends plugin calls through the Capacitor bridge
 * as the web page's JavaScript does, reads each reply where the bridge hands it to the web view,
 * and answers the system folder picker.
 */
package com.solrebex.scarletchainsfallenathena;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.webkit.WebView;

import com.android.externalstorage.FolderDocumentsProvider;
import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

class WebPage {
	final MainActivity activity;
	private final ShadowWebView web;
	private int callbacks;

	WebPage() {
		FolderDocumentsProvider.install();
		// The system WebView that the bridge checks for before it loads the page
		PackageInfo webViewPackage = new PackageInfo();
		webViewPackage.packageName = "com.android.webview";
		webViewPackage.versionName = "130.0";
		ShadowWebView.setCurrentWebViewPackage(webViewPackage);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		web = shadowOf((WebView) activity.findViewById(com.getcapacitor.android.R.id.webview));
	}

	/* sends one call such as ("write", "{name:'a',data:'b'}") and returns the bridge's reply;
	   pickFolder returns once the picker is open, and pick gives its reply */
	String call(String method, String options) throws InterruptedException {
		String id = String.valueOf(++callbacks);
		((MessageHandler) web.getJavascriptInterface("androidBridge")).postMessage(
			"{type:'message',callbackId:'" + id + "',pluginId:'SaveMirror',methodName:'" + method
				+ "',options:" + options + "}");
		return "pickFolder".equals(method) ? null : reply();
	}

	private String reply() throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			String js = web.getLastEvaluatedJavascript();
			if (js != null && js.contains("\"callbackId\":\"" + callbacks + "\"")) return js;
			if (shadowOf(activity).peekNextStartedActivityForResult() != null) return null;
			Thread.sleep(10);
		}
		throw new AssertionError("no reply to call " + callbacks);
	}

	/* answers the picker that pickFolder opened: the folder as a tree, or cancelled when null */
	String pick(File folder) throws InterruptedException {
		while (reply() == null && shadowOf(activity).peekNextStartedActivityForResult() == null) Thread.sleep(10);
		Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
		if (!Intent.ACTION_OPEN_DOCUMENT_TREE.equals(asked.getAction())) throw new AssertionError(asked);
		Intent data = folder == null ? null : new Intent().setData(DocumentsContract.buildTreeDocumentUri(
			FolderDocumentsProvider.AUTHORITY, folder.getAbsolutePath()));
		shadowOf(activity).receiveResult(asked, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
		return reply();
	}
}
