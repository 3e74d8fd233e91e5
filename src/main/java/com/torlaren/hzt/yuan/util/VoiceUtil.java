package com.torlaren.hzt.yuan.util;

/**
 * Holder for the app's voice playback; HztApp keeps the one instance.
 */
public class VoiceUtil {
}
