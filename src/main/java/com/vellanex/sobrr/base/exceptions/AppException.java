/*
 * Serves both as a checked exception carrying a message and cause, and as a thread's
 * uncaught-exception handler obtained through getAppExceptionHandler. When installed,
 * uncaughtException hands the throwable to handleException, which logs and prints it. It then
 * either shows a blocking crash dialog, for one hard-coded member id or the Development
 * environment, or exits the app through AppManager. The default handler captured when the instance
 * is built runs only when handleException returns false, which happens just for a null throwable.
 */
package com.vellanex.sobrr.base.exceptions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Log;

import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.enums.SobrrEnvironment;
import com.vellanex.sobrr.base.network.NetworkConstants;

public class AppException extends Exception implements Thread.UncaughtExceptionHandler
{
	private static final String TAG = "AppException";
	/** 系统默认的UncaughtException处理类 */
	private Thread.UncaughtExceptionHandler mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();

	public AppException()
	{
		super();
	}

	public AppException(String detailMessage, Exception excp)
	{
		super(detailMessage, excp);
	}

	/**
	 * Each call builds a new instance, so each one captures whatever default handler is current at
	 * that moment.
	 */
	public static AppException getAppExceptionHandler()
	{
		return new AppException();
	}

	/**
	 * 捕获异常
	 * 
	 * @param thread
	 * @param ex
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		if (!handleException(ex) && mDefaultHandler != null)
		{
			// 如果用户没有处理则让系统默认的异常处理器来处理
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * 自定义错误处理.
	 * 
	 * @param ex
	 * @return true:如果处理了该异常信息;否则返回false.
	 */
	private boolean handleException(Throwable ex)
	{
		Log.e(TAG, "===================handleException========================");
		if (ex == null)
		{
			return false;
		}

		Log.e(TAG, "=================================================");
		System.out.println();
		ex.printStackTrace();
		Log.e(TAG, "=================================================");
		if (MemberController.getMyMemberIdStr().equals("506361") ||
				NetworkConstants.SOBRR_ENV == SobrrEnvironment.Development)
		{
			showCrashDialog(ex);
		}
		else
		{
			AppManager.getAppManager().exitApp();
		}

		return true;
	}

	private void showCrashDialog(final Throwable ex)
	{
		final Activity activity = AppManager.getAppManager().getCurrentActivity();
		// With no current activity nothing is shown, yet handleException still returns true, so
		// the default handler is skipped.
		if (activity == null)
			Log.e(TAG, "activity == null");
		else
		{
			// A new thread prepares its own Looper, so the dialog does not need the crashing
			// thread's looper; Looper.loop keeps that thread alive until the button exits the app.
			new Thread()
			{

				@Override
				public void run()
				{
					// 弹出对话框提示程序即将退出
					Looper.prepare();
					new AlertDialog.Builder(activity).setTitle("亲，程序即将崩溃").setCancelable(false).setMessage(ex.toString())
							.setNeutralButton("了解", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{

							AppManager.getAppManager().exitApp();
						}
					}).create().show();
					Looper.loop();
				}
			}.start();
		}
	}
}
