/*
 * Subclasses ShareSDK's WechatHandlerActivity unchanged, inheriting all of its WeChat callback
 * handling.
 */
package com.ixdaza.atp.wxapi;

import cn.sharesdk.wechat.utils.WechatHandlerActivity;

public class WXEntryActivity extends WechatHandlerActivity {
}
