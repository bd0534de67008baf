package com.common.android.analyticscenter.listener;

import com.common.android.listener.InternalUnityMsgListener;

/**
 * The app's path for messages into Unity; the same thing as InternalUnityMsgListener.
 */
public interface UnityMessageListener extends InternalUnityMsgListener {
}
