// Stand-in for the QQ SDK (not Tencent's code): the callback of a sign-in or a share.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
