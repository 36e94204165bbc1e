// Stand-in for the WeChat SDK (not Tencent's code): a web page to share.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {
	public String webpageUrl;
}
