package com.common.android.listener;

/**
 * Sends a message to a method of a Unity game object.
 */
public interface InternalUnityMsgListener {
    /**
     * gameObject and method name the Unity target, and message is its single string argument.
     */
    void sendMessage(String gameObject, String method, String message);
}
