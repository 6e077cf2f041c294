/*
 * Renders an image chat row on top of the file row, with an optional description, a shield icon
 * and a blurred thumbnail taken from a local file or a remote URL. Which source is used depends on
 * SobrrConstants.nowIsWithin24HrsAfterDate applied to the message time. Inside that window a local
 * file or a blurred remote thumbnail is used; outside it, the URL from
 * convertChatThumbUrlForExpire. Received images are downloaded when tapped, and the callback field
 * stores progress in the integer "fileDownloadStatus" attribute and refreshes the adapter. Tapping
 * a ready image opens ChatShowActivity with the message.
 */
package com.vellanex.sobrr.base.widget.chatrow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.activity.ChatActivity;
import com.vellanex.sobrr.base.activity.ChatShowActivity;
import com.vellanex.sobrr.base.callback.ChatFileDownloadCallback;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.emdir.EMChatUtil;
import com.vellanex.sobrr.base.emdir.EMConstant;
import com.vellanex.sobrr.base.emdir.EMImageUtil;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.util.BitmapUtil;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;
import com.vellanex.sobrr.base.util.UrlUtil;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.EMLog;

import java.io.File;

public class ChatRowImage extends ChatRowFile
{

	private ImageView imageView;
	private TextView descText;
	private ImageView shieldImage;

	public ChatRowImage(Context context, EMMessage message, int position, BaseAdapter adapter)
	{
		super(context, message, position, adapter);
	}

	/**
	 * Receives results from NetworkUtil.downloadChatFile, which onBubbleClick starts on its own
	 * thread. Every view change is posted through runOnUiThread.
	 */
	private ChatFileDownloadCallback callback = new ChatFileDownloadCallback()
	{

		@Override
		public void success()
		{
			// The expected file is the download directory plus EMChatUtil's name for this message.
			// If it exists, status 3 and localUrl are saved through updateMessageBody. If it does
			// not, status 4 is set on the message in memory only.
			File file = new File(EMConstant.DOWNLOAD_FILE_PATH, EMChatUtil.getChatFileName(message));
			if (file != null)
			{
				if (file.exists() && file.isFile())
				{
					message.setAttribute("fileDownloadStatus", 3);
					message.setAttribute("localUrl", file.getAbsolutePath());
					EMChatManager.getInstance().updateMessageBody(message);
				}
				else
				{
					message.setAttribute("fileDownloadStatus", 4);
				}
			}
			((Activity) getContext()).runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (percentageView != null)
						percentageView.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
				}
			});

			// The viewer opens only when ChatActivity's last-clicked message id equals this
			// message's id, so a download that finishes after the user has tapped another message
			// does not open a screen. This casts activity to ChatActivity.
			if (activity != null)
			{
				if (((ChatActivity) activity).lastClickMsgId.equals(message.getMsgId()))
				{
					Intent intent = new Intent(context, ChatShowActivity.class);
					intent.putExtra("showMsg", message);
					context.startActivity(intent);
				}

			}
		}

		@Override
		public void failed()
		{
			// Status 4 makes the next tap start the download again, because onBubbleClick treats 4
			// like 0.
			message.setAttribute("fileDownloadStatus", 4);
			((Activity) getContext()).runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (percentageView != null)
						percentageView.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onProgress(final int degree)
		{
			((Activity) getContext()).runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (percentageView != null)
					{
						percentageView.setVisibility(View.VISIBLE);
						// The progress value is shown as text; for example, 42 is displayed as
						// "42%".
						percentageView.setText(degree + "%");
					}
				}
			});
		}
	};

	@Override
	protected void onInflateView()
	{
		inflater.inflate(message.direct == EMMessage.Direct.RECEIVE ? R.layout.chat_row_receive_image : R.layout.chat_row_send_image, this);
	}

	@Override
	protected void onFindViewById()
	{
		imageView = (ImageView) findViewById(R.id.chat_row_image);
		descText = (TextView) findViewById(R.id.chat_row_image_desc);
		shieldImage = (ImageView) findViewById(R.id.chat_row_shield);
	}

	@Override
	protected void onSetUpView()
	{
		// An absent or empty "desc" hides the description view.
		String desc = message.getStringAttribute("desc", "");
		if (TextUtils.isEmpty(desc))
		{
			descText.setVisibility(View.GONE);
		}
		else
		{
			descText.setVisibility(View.VISIBLE);
			descText.setText(desc);
		}

		if (message.direct == EMMessage.Direct.RECEIVE)
		{
			// For received images the shield reflects isAcked as it stood before the automatic ack
			// below, so a message acked in this pass shows the shield on the next setup.
			if (message.isAcked)
			{
				//闪图图标
				shieldImage.setVisibility(View.VISIBLE);
			}
			else
			{
				shieldImage.setVisibility(View.GONE);
			}

			// Unacked received messages outside the 24-hour window are acked automatically. Inside
			// the window no ack is sent here.
			if (!message.isAcked && !SobrrConstants.nowIsWithin24HrsAfterDate(message.getMsgTime() / 1000))
			{
				if (message.getChatType() == EMMessage.ChatType.Chat)
				{
					try
					{
						EMChatManager.getInstance().ackMessageRead(message.getFrom(), message.getMsgId());
						message.isAcked = true;
					}
					catch (EaseMobException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					message.isAcked = true;
					EMChatManager.getInstance().updateMessageBody(message);
				}
			}

			// While the message is in progress only the spinner is shown, and the image view is
			// left as it is.
			if (message.status == EMMessage.Status.INPROGRESS)
			{
				setMessageReceiveCallback();
				progressBar.setVisibility(View.VISIBLE);
			}
			else
			{
				progressBar.setVisibility(View.GONE);
				// With status 3, a local file that still exists and a message inside the window,
				// the file is decoded with bounds of 160 by 160, blurred, and the method returns
				// early. A null bitmap or a missing file falls through to the remote load.
				if (message.getIntAttribute("fileDownloadStatus", 0) == 3)
				{
					File file = new File(message.getStringAttribute("localUrl", ""));
					if (file.exists() && file.isFile() && SobrrConstants.nowIsWithin24HrsAfterDate(message.getMsgTime() / 1000))
					{
						Bitmap bitmap = EMImageUtil.decodeScaleImage(file.getAbsolutePath(), 160, 160);
						if (bitmap != null)
						{
							//blur
							imageView.setImageBitmap(BitmapUtil.fastBlur(getContext(), bitmap, 10));
							return;
						}
					}
				}

				// Inside the window the remote URL is turned into a blurred-thumbnail URL; outside
				// it the expire thumbnail URL is used. Both loads show chat_image_holder until
				// they finish.
				if (SobrrConstants.nowIsWithin24HrsAfterDate(message.getMsgTime() / 1000))
				{
					String thumbnailBlurUrl = UrlUtil.transformToQiniuImageThumbBlurUrl(message.getStringAttribute("remoteUrl", ""));
					SobrrActionUtil.getPicassoInstance().load(thumbnailBlurUrl).placeholder(R.drawable.chat_image_holder).into(imageView);
				}
				else
				{
					SobrrActionUtil.getPicassoInstance().load(UrlUtil.convertChatThumbUrlForExpire(message.getStringAttribute("remoteUrl", ""))).placeholder(R.drawable.chat_image_holder).into(imageView);
				}

			}
		}
		else if (message.direct == EMMessage.Direct.SEND)
		{
			// The shield is checked for null here, and it turns visible once "chat_read" is true,
			// which the sender's own tap in onBubbleClick sets.
			if (shieldImage != null)
			{
				if (!message.getBooleanAttribute("chat_read", false))
				{
					shieldImage.setVisibility(View.GONE);
				}
				else
				{
					shieldImage.setVisibility(View.VISIBLE);
				}
			}
			// Sent images prefer the local file while inside the window and fall back to the
			// expire thumbnail URL otherwise.
			File file = new File(message.getStringAttribute("localUrl", ""));
			if (file.exists() && file.isFile() && SobrrConstants.nowIsWithin24HrsAfterDate(message.getMsgTime() / 1000))
			{
				Bitmap bitmap = EMImageUtil.decodeScaleImage(file.getAbsolutePath(), 160, 160);
				imageView.setImageBitmap(BitmapUtil.fastBlur(getContext(), bitmap, 10));
			}
			else
			{
				SobrrActionUtil.getPicassoInstance().load(UrlUtil.convertChatThumbUrlForExpire(message.getStringAttribute("remoteUrl", ""))).placeholder(R.drawable.chat_image_holder).into(imageView);
			}
			// Runs this class's override, which keeps indicator space by using INVISIBLE.
			handleSendMessage();
		}
	}

	@Override
	protected void onUpdateView()
	{
		super.onUpdateView();
	}

	@Override
	protected void onBubbleClick()
	{
		// A tap on a received image acts on fileDownloadStatus; the values used here are 0, 1, 2,
		// 3 and 4.
		if (message.direct == EMMessage.Direct.RECEIVE)
		{
			String str = getResources().getString(R.string.file_downloading);
			int fileDownStatus = message.getIntAttribute("fileDownloadStatus", 0);
			// With status 3 the viewer opens when the local file is valid inside the window, and
			// also whenever the window has passed. A missing file inside the window is only
			// logged.
			if (fileDownStatus == 3)
			{
				File file = new File(message.getStringAttribute("localUrl", ""));
				if (file.exists() && file.isFile() && SobrrConstants.nowIsWithin24HrsAfterDate(message.getMsgTime() / 1000))
				{
					Intent intent = new Intent(context, ChatShowActivity.class);
					intent.putExtra("showMsg", message);
					context.startActivity(intent);
				}
				else
				{
					if (!SobrrConstants.nowIsWithin24HrsAfterDate(message.getMsgTime() / 1000))
					{
						Intent intent = new Intent(context, ChatShowActivity.class);
						intent.putExtra("showMsg", message);
						context.startActivity(intent);
					}
					else
					{
						EMLog.e(TAG, "file not exist");
					}

				}
			}
			else if (fileDownStatus == 2)
			{
				// Status 2 means a download is running, so a tap only shows the "file downloading"
				// banner.
				SobrrMessageBanner.showMessageBanner(str);
			}
			else if (fileDownStatus == 1)
			{
				// Status 1 moves to 2 without starting a download.
				message.setAttribute("fileDownloadStatus", 2);
			}
			else if (fileDownStatus == 4 || fileDownStatus == 0)
			{
				// Status 2 is set before the thread starts. For example, with status 0 the first
				// tap sets 2 and starts the download, and a second tap before it finishes only
				// shows the banner.
				message.setAttribute("fileDownloadStatus", 2);
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						NetworkUtil.downloadChatFile(EMChatUtil.getChatFileName(message), message.getStringAttribute("remoteUrl", ""), 1, callback);
					}
				}).start();
			}
		}
		else
		{
			// The sender's tap saves "chat_read" as true, which makes the shield visible on the
			// next setup of this row.
			message.setAttribute("chat_read", true);
			EMChatManager.getInstance().updateMessageBody(message);
			File file = new File(message.getStringAttribute("localUrl", ""));
			if (file.exists() && file.isFile())
			{
				Intent intent = new Intent(context, ChatShowActivity.class);
				intent.putExtra("showMsg", message);
				context.startActivity(intent);
			}
			else
			{
				EMLog.e(TAG, "file not exist");
			}
		}
	}

	/**
	 * Unlike the GIF row, this uses INVISIBLE so the indicators keep their layout space. The
	 * default branch, which covers CREATE, shows the spinner.
	 */
	@Override
	protected void handleSendMessage()
	{
		setMessageSendCallback();
		switch (message.status)
		{
			case SUCCESS:
				progressBar.setVisibility(View.INVISIBLE);
				statusView.setVisibility(View.INVISIBLE);
				break;
			case FAIL:
				progressBar.setVisibility(View.INVISIBLE);
				statusView.setVisibility(View.VISIBLE);
				break;
			case INPROGRESS:
				progressBar.setVisibility(View.VISIBLE);
				statusView.setVisibility(View.INVISIBLE);
				break;
			default:
				progressBar.setVisibility(View.VISIBLE);
				statusView.setVisibility(View.INVISIBLE);
				break;
		}
	}

}
