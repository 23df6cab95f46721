package net.dravivan.sdk;

final public class Const {

	static final String PLATFORM = "android";
	public static final String SDK_VERSION = "2.0.2";

	/**
	 * Not final, but the URLs below are computed once at class initialization, so changing _API
	 * later leaves them unchanged. The system properties appc.api and appc.web, read then, point
	 * the client at another back-end.
	 */
	static String _API = System.getProperty("appc.api", "https://api-gw.sdk-service.example/sdk");
	static String _WEB = System.getProperty("appc.web", "https://contents.sdk-service.example");

	static final String API_INIT = _API + "/init/launch";
	static final String API_ITEMS_INIT = _API + "/items";
	static final String API_ITEMS_SYNC = _API + "/items/sync";
	static final String API_ITEMS_LOG = _API + "/items/log";
	static final String API_PUSH_DEVICE = _API + "/push/device";
	/**
	 * Same URL as API_DATAS_PUTS; only the HTTP method (GET or PUT) tells them apart.
	 */
	static final String API_DATAS_GETS = _API + "/datas";
	static final String API_DATAS_PUTS = _API + "/datas";
	static final String WEB_ITEM_STORE = "https://webview.store-web.example/webview/ip/builderv21/";
	static final String WEB_RECOVER_GENERATE = _WEB + "/page/sdk/recover/generate/index.html";
	static final String WEB_RECOVER_RESTORE = _WEB + "/page/sdk/recover/restore/index.html";
	static final String API_RECOVER_IS_RESTORED = _API + "/recover/isRestored";

	/**
	 * Compared against the stored GCM status in AppC.PUSH.isRegist().
	 */
	static final String GCM_STATUS_REGIST = "1";
	static final String GCM_STATUS_NOT_REGIST = "0";

}
