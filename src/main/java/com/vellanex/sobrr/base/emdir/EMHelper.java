package com.vellanex.sobrr.base.emdir;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.component.ConversationExtFieldData;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.util.FastJsonTool;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrSharedPreferences;
import com.easemob.EMCallBack;
import com.easemob.EMError;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The app's side of the chat SDK. init() starts the SDK at app start; from then on the signed-in
 * member is logged in to the chat with the stored huanxin password (and out again once the app
 * has signed out). Chat events are posted on EventBus as EMNotifierEvent, and a message that
 * arrives while no screen of the app is showing raises a notification. Each flavour supplies the
 * instance (UsEMHelper, CnEMHelper).
 */
public class EMHelper {

	/** How often the sign-in state is compared with the chat log-in. */
	private static final long SIGN_IN_CHECK_MS = 3000;

	/**
	 * Null until init has run.
	 */
	public Notifier notifier;

	private Context appContext;
	private boolean started = false;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private int startedActivities = 0;
	private boolean loggingIn = false;
	/** The password the chat refused, not tried again until the stored one changes. */
	private String refusedPassword;

	protected EMHelper() {
	}

	/**
	 * Runs at app start; it needs no signed-in member.
	 */
	public synchronized void init(Context context) {
		appContext = context.getApplicationContext();
		EMChat.getInstance().init(appContext);
		notifier = new Notifier(appContext);
		List<String> disabledGroups = FastJsonTool.getList(SobrrSharedPreferences.getGroupsOfNotificationDisabled(), String.class);
		EMChatManager.getInstance().getChatOptions().setGroupsOfNotificationDisabled(disabledGroups);
		startedActivities = 0;
		if (appContext instanceof Application) {
			((Application) appContext).registerActivityLifecycleCallbacks(new ForegroundCounter());
		}
		if (!started) {
			started = true;
			EMChatManager.getInstance().registerEventListener(new EMEventListener() {
				@Override
				public void onEvent(EMNotifierEvent event) {
					onChatEvent(event);
				}
			});
			startSignInWatch();
		}
	}

	public Notifier getNotifier() {
		return notifier;
	}

	/**
	 * Logs the chat out; the conversations stay on the device for the next sign-in.
	 */
	public void signOut(EMCallBack callback) {
		synchronized (this) {
			refusedPassword = null;
		}
		EMChatManager.getInstance().logout(callback);
		if (notifier != null) {
			notifier.reset();
		}
	}

	/**
	 * Deletes the files of a message that this app made or downloaded (those in
	 * EMConstant.DOWNLOAD_FILE_PATH); a file picked from elsewhere stays.
	 */
	public void deleteMessageFile(EMMessage message) {
		File dir = new File(EMConstant.DOWNLOAD_FILE_PATH).getAbsoluteFile();
		String localUrl = message.getStringAttribute(EMConstant.CHAT_LOCAL_URL, "");
		if (!TextUtils.isEmpty(localUrl)) {
			deleteIfIn(dir, new File(localUrl));
		}
		deleteIfIn(dir, new File(dir, EMChatUtil.getChatFileName(message)));
	}

	/**
	 * Deletes the files of every stored message of the conversation.
	 */
	public void deleteConversationFile(EMConversation conversation) {
		List<EMMessage> messages = conversation.getAllMessages();
		String firstId = messages.isEmpty() ? null : messages.get(0).getMsgId();
		while (!conversation.loadMoreMsgFromDB(firstId, 100).isEmpty()) {
			firstId = conversation.getAllMessages().get(0).getMsgId();
		}
		for (EMMessage message : conversation.getAllMessages()) {
			deleteMessageFile(message);
		}
	}

	private static void deleteIfIn(File dir, File file) {
		File parent = file.getAbsoluteFile().getParentFile();
		if (dir.equals(parent) && file.isFile()) {
			file.delete();
		}
	}

	// ---------------------------------------------------------------- chat log-in

	private void startSignInWatch() {
		Thread watch = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					checkSignIn();
					try {
						Thread.sleep(SIGN_IN_CHECK_MS);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "EMHelper-sign-in");
		watch.setDaemon(true);
		watch.start();
	}

	/**
	 * A signed-in member (stored huanxin password) is logged in to the chat; once the app has
	 * signed out (the password is cleared, by sign-out or an expired session) the chat logs out.
	 */
	private void checkSignIn() {
		String password = SobrrSharedPreferences.getHuanxinPassword();
		String user;
		synchronized (this) {
			if (TextUtils.isEmpty(password)) {
				refusedPassword = null;
				if (EMChatManager.getInstance().getCurrentUser() != null) {
					EMChatManager.getInstance().logout(null);
				}
				return;
			}
			if (loggingIn || password.equals(refusedPassword)) {
				return;
			}
			user = MemberController.getMyMemberIdStr();
			if (TextUtils.isEmpty(user)
					|| (EMChat.getInstance().isLoggedIn() && user.equals(EMChatManager.getInstance().getCurrentUser()))) {
				return;
			}
			loggingIn = true;
		}
		login(user, password);
	}

	private void login(String user, final String password) {
		EMChatManager.getInstance().login(user, password, new EMCallBack() {
			@Override
			public void onSuccess() {
				synchronized (EMHelper.this) {
					loggingIn = false;
				}
				// The stored conversations are there now, and the relay may have held messages:
				// the chat screens refresh as for offline messages.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						EMNotifierEvent event = new EMNotifierEvent();
						event.setEvent(EMNotifierEvent.Event.EventOfflineMessage);
						EventBus.getDefault().post(event);
					}
				});
			}

			@Override
			public void onError(int code, String message) {
				synchronized (EMHelper.this) {
					loggingIn = false;
					if (code == EMError.INVALID_PASSWORD_USERNAME) {
						refusedPassword = password;
					}
				}
			}

			@Override
			public void onProgress(int progress, String status) {
			}
		});
	}

	// ---------------------------------------------------------------- chat events

	/**
	 * On the main looper. A group message that names the signed-in member marks its
	 * conversation as tagged.
	 */
	private void onChatEvent(EMNotifierEvent event) {
		if (event.getEvent() == EMNotifierEvent.Event.EventNewMessage) {
			EMMessage message = (EMMessage) event.getData();
			if (message.getChatType() == EMMessage.ChatType.GroupChat) {
				List<String> taggedIds = Arrays.asList(message.getStringAttribute(EMConstant.CHAT_GROUP_MEMBER_IDS, "").split(","));
				if (taggedIds.contains(MemberController.getMyMemberIdStr())) {
					EMConversation conversation = EMChatManager.getInstance().getConversation(message.getTo());
					ConversationExtFieldData data = FastJsonTool.getSingle(conversation.getExtField(), ConversationExtFieldData.class);
					if (data == null) {
						data = new ConversationExtFieldData();
					}
					data.setTagged(true);
					conversation.setExtField(FastJsonTool.createJsonString(data));
				}
			}
			if (startedActivities == 0) {
				notifier.onNewMsg(message);
			}
		}
		EventBus.getDefault().post(event);
	}

	private class ForegroundCounter implements Application.ActivityLifecycleCallbacks {
		@Override
		public void onActivityStarted(Activity activity) {
			startedActivities++;
		}

		@Override
		public void onActivityStopped(Activity activity) {
			startedActivities--;
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	}

	/**
	 * The chat's notification: one at a time, which opens the chat tab of the main screen.
	 */
	public static class Notifier {

		private static final int NOTIFICATION_ID = 341;
		private static final String CHANNEL_ID = "chat";

		private final Context context;

		Notifier(Context context) {
			this.context = context;
		}

		public void reset() {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.cancel(NOTIFICATION_ID);
		}

		/**
		 * Messages marked em_ignore_notification and those of muted groups raise none.
		 */
		public void onNewMsg(EMMessage message) {
			if (message.getBooleanAttribute("em_ignore_notification", false)) {
				return;
			}
			if (message.getChatType() == EMMessage.ChatType.GroupChat) {
				List<String> muted = EMChatManager.getInstance().getChatOptions().getGroupsOfNotificationDisabled();
				if (muted != null && muted.contains(message.getTo())) {
					return;
				}
			}
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
						context.getString(R.string.chats), NotificationManager.IMPORTANCE_DEFAULT));
			}
			Intent intent = new Intent(context, SobrrActionUtil.getSobrrAppInstance().getMainActivity());
			intent.setAction("notificationClicked");
			intent.putExtra("pushNotificationType", 2);
			intent.putExtra("notificationFeedId", 0L);
			intent.putExtra("shouldOpenNotificationPage", false);
			intent.putExtra("notificationContactsId", 0L);
			PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			String text = getNotifyText(message);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
					.setSmallIcon(R.drawable.logo)
					.setContentTitle(context.getString(R.string.app_name))
					.setContentText(text)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
					.setAutoCancel(true)
					.setContentIntent(contentIntent);
			manager.notify(NOTIFICATION_ID, builder.build());
		}

		/**
		 * "Sender: what the message holds", e.g. "Ann: Photo".
		 */
		public String getNotifyText(EMMessage message) {
			String sender;
			if (message.direct == EMMessage.Direct.SEND) {
				DBFreeMember me = MemberController.getMe();
				sender = me == null ? message.getFrom() : me.getUsername();
			} else {
				sender = message.getStringAttribute(EMConstant.CHAT_GROUP_SENDER_NAME, "");
				if (TextUtils.isEmpty(sender)) {
					try {
						sender = MemberController.getInstance().createMember(Long.parseLong(message.getFrom())).getShowingName();
					} catch (NumberFormatException e) {
						sender = null;
					}
				}
				if (TextUtils.isEmpty(sender)) {
					sender = SobrrConstants.getSobrrString(R.string.chat_stranger);
				}
			}
			return sender + ": " + EMChatUtil.getMessageDigest(message);
		}
	}
}
