/*
 * Global settings: fixed switches for debug, logging and saving video, the video frame rate and
 * key-frame interval, and screen and video sizes that MyApplication overwrites at startup.
 */
package com.quamemex.screencap;

public class Config {
	public final static boolean bDebug = false;//是否是debug模式
	public final static boolean bSaveLog = false;//是否保存log到sdcard下的文件中
	public final static boolean bOutLog = false;//是否输出log到控制台
	public final static boolean bSaveVideo = false;//传输屏幕视频是否保存到本地
	
	public static int iScreenWidth = 0;// 实际屏幕宽
	public static int iScreenHeight = 0;// 实际屏幕高
	public static int iScreenDensity = 240;// 实际屏幕密度系数	
	public static int iVideoWidth = 1280;// 视频宽
	public static int iVideoHeight = 720;// 视频高
	
	public final static int I_FRAME_INTERVAL = 5;//每多少帧生成一个关键帧
	public final static int FRAME_RATE = 30;//视频帧率
}
