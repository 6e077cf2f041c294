/*
 * Renders a chat row for a GIF message by parsing the JSON "attachment" attribute into a
 * ChatGifBean. If GifCacheUtil already holds a file for the GIF URL, the row plays that file and
 * updates read and progress state. Otherwise it shows a preview image fetched through Picasso and
 * downloads the GIF on a background thread. When the download succeeds, onSetUpView runs again on
 * the UI thread, but only if the gif view still carries the same URL tag, so a reused row is not
 * redrawn with another message's GIF. The row is hidden when the attachment does not parse.
 */
package com.vellanex.sobrr.base.widget.chatrow;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.component.chat.ChatGifBean;
import com.vellanex.sobrr.base.emdir.GifCacheUtil;
import com.vellanex.sobrr.base.util.FastJsonTool;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.widget.CustomGifView;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.exceptions.EaseMobException;
import com.squareup.picasso.Callback;

import java.io.File;

public class ChatRowGif extends ChatRow
{

	private ImageView previewImage;
	private CustomGifView gifView;

	public ChatRowGif(Context context, EMMessage message, int position, BaseAdapter adapter)
	{
		super(context, message, position, adapter);
	}

	@Override
	protected void onInflateView()
	{
		// The layout depends on the message direction, and onFindViewById looks up the same two
		// ids in whichever layout is inflated here.
		inflater.inflate(message.direct == EMMessage.Direct.RECEIVE ? R.layout.chat_row_receive_gif : R.layout.chat_row_send_gif, this);
	}

	@Override
	protected void onFindViewById()
	{
		previewImage = (ImageView) findViewById(R.id.chat_row_gif_image);
		gifView = (CustomGifView) findViewById(R.id.chat_row_gif_gif);
	}

	@Override
	public void onSetUpView()
	{
		// A missing attribute gives an empty string to the parser; a null bean falls through to
		// hiding the whole row at the end.
		final String attachment = message.getStringAttribute("attachment", "");
		final ChatGifBean gifBean = FastJsonTool.getSingle(attachment, ChatGifBean.class);

		if (gifBean != null)
		{
			// The URL tag records which GIF this view is meant to show, and the download callback
			// compares against it before refreshing.
			gifView.setTag(gifBean.getUrl());

			final File file = GifCacheUtil.getInstance().get(gifBean.getUrl());
			if (file != null)
			{
				// Read state is only touched once the GIF is cached. In single chats isAcked is
				// set only if the ack call does not throw; other chat types are marked locally and
				// the body is saved.
				if (message.direct == EMMessage.Direct.RECEIVE)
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

					// Statuses other than INPROGRESS and SUCCESS leave the progress bar as it was.
					if (message.status == EMMessage.Status.INPROGRESS)
					{
						progressBar.setVisibility(View.VISIBLE);
						setMessageReceiveCallback();
					}
					else if (message.status == EMMessage.Status.SUCCESS)
					{
						progressBar.setVisibility(View.GONE);
					}
				}
				else
					//send
				{
					handleMessage();
				}

				gifView.setMovieFile(file.getAbsolutePath());
				gifView.setVisibility(View.VISIBLE);
				previewImage.setVisibility(View.GONE);
			}
			else
			{
				gifView.setVisibility(View.GONE);
				previewImage.setVisibility(View.VISIBLE);
				// Tagging with the preview URL lets the fetch callback detect that the row has
				// been reused for a different message.
				previewImage.setTag(gifBean.getPreview());
				// fetch() loads the image without a target, and onSuccess then reads the bitmap
				// from SobrrActionUtil's LRU cache under the same URI. An error leaves the preview
				// view as it is.
				SobrrActionUtil.getPicassoInstance().load(gifBean.getPreview()).fetch(new Callback()
				{
					@Override
					public void onSuccess()
					{
						if (previewImage.getTag() != null && previewImage.getTag().equals(gifBean.getPreview()))
						{
							previewImage.setImageBitmap(SobrrActionUtil.getLruCacheInstance().getValueByUri(gifBean.getPreview()));
						}
					}

					@Override
					public void onError()
					{

					}
				});

				// The download runs off the UI thread, so the success path posts back through
				// activity.runOnUiThread before touching views.
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						GifCacheUtil.getInstance().downloadGif(gifBean.getUrl(), new GifCacheUtil.GifDownloadCallback()
						{
							@Override
							public void onSuccess()
							{
								activity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										//检测写入去的是否正确
										if (gifView.getTag() != null && gifView.getTag().equals(gifBean.getUrl()))
										{
											//重新set一次
											onSetUpView();
										}
									}
								});
							}

							@Override
							public void onFailed()
							{
								// On failure clearKeyUri is called for this URL and the preview
								// stays on screen.
								GifCacheUtil.getInstance().clearKeyUri(gifBean.getUrl());
							}

							@Override
							public void onProgress(int degree)
							{

							}
						});
					}
				}).start();
			}
		}
		else
		{
			setVisibility(View.GONE);
		}
	}

	/**
	 * Only for sent messages: registers the send callback and maps the status to indicators.
	 * CREATE and INPROGRESS show the spinner, SUCCESS shows neither indicator, and FAIL shows the
	 * status view.
	 */
	private void handleMessage()
	{
		if (message.direct == EMMessage.Direct.SEND)
		{
			setMessageSendCallback();
			switch (message.status)
			{
				case CREATE:
					progressBar.setVisibility(View.VISIBLE);
					statusView.setVisibility(View.GONE);
					break;
				case SUCCESS:
					progressBar.setVisibility(View.GONE);
					statusView.setVisibility(View.GONE);
					break;
				case FAIL:
					progressBar.setVisibility(View.GONE);
					statusView.setVisibility(View.VISIBLE);
					break;
				case INPROGRESS:
					progressBar.setVisibility(View.VISIBLE);
					statusView.setVisibility(View.GONE);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The receive counterpart of handleMessage, with the same mapping minus CREATE.
	 */
	private void handleReceiveMessage()
	{
		if (message.direct == EMMessage.Direct.RECEIVE)
		{
			setMessageReceiveCallback();
			switch (message.status)
			{
				case SUCCESS:
					progressBar.setVisibility(View.GONE);
					statusView.setVisibility(View.GONE);
					break;
				case FAIL:
					progressBar.setVisibility(View.GONE);
					statusView.setVisibility(View.VISIBLE);
					break;
				case INPROGRESS:
					progressBar.setVisibility(View.VISIBLE);
					statusView.setVisibility(View.GONE);
					break;
				default:
					break;
			}
		}
	}

	@Override
	protected void onUpdateView()
	{
		// Refreshes the whole adapter rather than this row alone.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onBubbleClick()
	{

	}
}
