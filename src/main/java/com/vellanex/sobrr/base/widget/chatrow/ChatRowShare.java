/*
 * Renders a chat row for a shared item (a member profile, a feed or a hashtag), choosing layout
 * and content from the message's integer "subType" attribute. onInflateView picks a receive or
 * send layout for the subtype, onFindViewById binds the widgets, and onSetUpView parses the JSON
 * "attachment" attribute into currentMember, currentFeed or currentTag, which the click handlers
 * later read. Received messages are marked read during setup, and each click path repeats the same
 * unacked check before acting. Sent messages show their progress or failure state. An unknown
 * subtype, or an attachment that fails to parse, hides the row.
 */
package com.vellanex.sobrr.base.widget.chatrow;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.activity.ProfileCardActivity;
import com.vellanex.sobrr.base.component.chat.ChatShareFeed;
import com.vellanex.sobrr.base.component.chat.ChatShareMember;
import com.vellanex.sobrr.base.component.chat.ChatShareTag;
import com.vellanex.sobrr.base.component.db_free.DBFreeFeed;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.emdir.EMConstant;
import com.vellanex.sobrr.base.enums.SobrrErrorType;
import com.vellanex.sobrr.base.enums.VibingCardShowingType;
import com.vellanex.sobrr.base.event.ProfileCardEvent;
import com.vellanex.sobrr.base.event.VibeListEvent;
import com.vellanex.sobrr.base.exceptions.AppManager;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.FastJsonTool;
import com.vellanex.sobrr.base.util.FileCacheUtil;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;
import com.vellanex.sobrr.base.util.UrlUtil;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.exceptions.EaseMobException;
import com.makeramen.RoundedImageView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRowShare extends ChatRowFile
{

	
	private TextView titleText;
	
	private TextView subTitleText;
	
	private RoundedImageView imageView;
	
	private RoundedImageView imageView1;
	
	private RoundedImageView imageView2;
	
	/**
	 * Rebuilt on every hashtag setup so that index i pairs the i-th tag URL with the i-th image
	 * view.
	 */
	private ArrayList<RoundedImageView> imageViewList;
	
	private ImageView playImage;
	
	private TextView descText;
	
	private ImageView genderImage;
	
	/**
	 * Parsed during setup and read by userClick. It stays null when parsing fails, and the click
	 * then does nothing.
	 */
	private ChatShareMember currentMember;
	
	/**
	 * Parsed during setup and read by vibeClick and by the Picasso callback that toggles the play
	 * icon.
	 */
	private ChatShareFeed currentFeed;
	
	/**
	 * Parsed during setup and read by hashTagClick for the tag name used in the request and in the
	 * posted event.
	 */
	private ChatShareTag currentTag;
	
	public ChatRowShare(Context context, EMMessage message, int position, BaseAdapter adapter)
	{
		super(context, message, position, adapter);
	}

	@Override
	protected void onInflateView()
	{
		// A missing attribute yields -1, which falls to the default branch, so no layout is
		// inflated and the row is hidden.
		switch (message.getIntAttribute("subType", -1))
		{
			case EMConstant.CHAT_TYPE_SHARE_TYPE_USER:
				inflater.inflate(message.direct == EMMessage.Direct.RECEIVE ? R.layout.chat_row_receive_share_user : R.layout.chat_row_send_share_user, this);
				break;
			case EMConstant.CHAT_TYPE_SHARE_TYPE_VIBE:
				inflater.inflate(message.direct == EMMessage.Direct.RECEIVE ? R.layout.chat_row_receive_share_vibe : R.layout.chat_row_send_share_vibe, this);
				break;
			case EMConstant.CHAT_TYPE_SHARE_TYPE_HASHTAG:
				inflater.inflate(message.direct == EMMessage.Direct.RECEIVE ? R.layout.chat_row_receive_share_hashtag : R.layout.chat_row_send_share_hashtag, this);
				break;
			default:
				setVisibility(View.GONE);
				break;
		}
		
		// The subtype is stored as the view's tag, or -1 when the attribute is absent.
		setTag(message.getIntAttribute("subType", -1));
	}

	@Override
	protected void onFindViewById()
	{
		titleText = (TextView) findViewById(R.id.chat_row_share_title);
		subTitleText = (TextView) findViewById(R.id.chat_row_share_subtitle);
		imageView = (RoundedImageView) findViewById(R.id.chat_row_share_image);
		imageView1 = (RoundedImageView) findViewById(R.id.chat_row_share_image1);
		imageView2 = (RoundedImageView) findViewById(R.id.chat_row_share_image2);
		genderImage = (ImageView) findViewById(R.id.chat_row_share_image_gender);
		playImage = (ImageView) findViewById(R.id.chat_row_share_image_play);
		descText = (TextView) findViewById(R.id.chat_row_share_desc);
	}

	@Override
	protected void onSetUpView()
	{
		switch (message.getIntAttribute("subType", -1))
		{
			case EMConstant.CHAT_TYPE_SHARE_TYPE_USER:
				setUpView_User();
				break;
			case EMConstant.CHAT_TYPE_SHARE_TYPE_VIBE:
				setUpView_Vibe();
				break;
			case EMConstant.CHAT_TYPE_SHARE_TYPE_HASHTAG:
				setUpView_HashTag();
				break;
			default:
				setVisibility(View.GONE);
				break;
		}

		// For a received message that is not yet acked, a one-to-one chat sends a read ack and
		// sets isAcked only if that call does not throw. Any other chat type is marked acked
		// locally and persisted through updateMessageBody.
		if (message.direct == EMMessage.Direct.RECEIVE)
		{
			if (!message.isAcked())
			{
				if (message.getChatType() == EMMessage.ChatType.Chat)
				{
					try
					{
						EMChatManager.getInstance().ackMessageRead(message.getFrom(), message.getMsgId());
						message.isAcked = true;
					} catch (EaseMobException e)
					{
						e.printStackTrace();
					}
				} else
				{
					message.isAcked = true;
					EMChatManager.getInstance().updateMessageBody(message);
				}
			}
		} else if (message.direct == EMMessage.Direct.SEND)
		{
			handleSendMessage();
		}
	}

	private void setUpView_User()
	{
		titleText.setText(SobrrConstants.getSobrrString(R.string.chat_share_profile));
		String attachment = message.getStringAttribute("attachment", "");
		currentMember = FastJsonTool.getSingle(attachment, ChatShareMember.class);

		if (currentMember != null)
		{

			descText.setText(currentMember.getName());
			// The placeholder avatar is chosen by the member's gender while the small-size picture
			// loads.
			SobrrActionUtil.getPicassoInstance().load(UrlUtil.transformToSmallPicUrl(currentMember.getAvatarUrl())).placeholder(SobrrConstants.getAvatarPlaceholder(currentMember.getGender())).into(imageView);

			// Gender 0 shows the male icon. Every other value, including unexpected ones, shows
			// the female icon.
			if (currentMember.getGender() == 0)
				genderImage.setImageDrawable(SobrrConstants.getSobrrDrawerable(R.drawable.feed_gender_male));
			else
				genderImage.setImageDrawable(SobrrConstants.getSobrrDrawerable(R.drawable.feed_gender_female));
		} else
			setVisibility(View.GONE);
	}

	private void setUpView_Vibe()
	{
		String attachment = message.getStringAttribute("attachment", "");
		currentFeed = FastJsonTool.getSingle(attachment, ChatShareFeed.class);

		if (currentFeed != null)
		{
			titleText.setText(currentFeed.getSenderName());
			subTitleText.setVisibility(View.VISIBLE);
			subTitleText.setText(SobrrConstants.getSobrrString(R.string.chat_share_vibe));
			// If title and subtitle together measure wider than the 174 dp budget, the title is
			// narrowed so the pair fits. For example, with a 348 px budget and a 60 px subtitle,
			// the title is capped at 288 px.
			if (titleText.getPaint().measureText(titleText.getText().toString()) + subTitleText.getPaint().measureText(subTitleText.getText().toString()) > SobrrConstants.dpToPixels(174))
			{
				titleText.setWidth((int) (SobrrConstants.dpToPixels(174) - subTitleText.getPaint().measureText(subTitleText.getText().toString())));
			}
			descText.setText(currentFeed.getBody());
	
			SobrrActionUtil.getPicassoInstance().load(UrlUtil.transformToSmallPicUrl(currentFeed.getUrl())).into(imageView, new com.squareup.picasso.Callback()
			{
	
				@Override
				public void onSuccess()
				{
	
					// The play icon is set only after the thumbnail loads. On a load error it
					// keeps whatever visibility the layout gave it.
					if (currentFeed.isVideoFeed())
						playImage.setVisibility(View.VISIBLE);
					else
						playImage.setVisibility(View.INVISIBLE);
				}
	
				@Override
				public void onError()
				{
				}
			});
		}else{
			setVisibility(View.GONE);
		}
		

	}

	private void setUpView_HashTag()
	{

		// Setup can run more than once for the same row, so the list is cleared rather than
		// appended to.
		if (imageViewList == null)
			imageViewList = new ArrayList<RoundedImageView>();
		else
			imageViewList.clear();
		if (imageView != null)
			imageViewList.add(imageView);
		if (imageView1 != null)
			imageViewList.add(imageView1);
		if (imageView2 != null)
			imageViewList.add(imageView2);
		String attachment = message.getStringAttribute("attachment", "");
		currentTag = FastJsonTool.getSingle(attachment, ChatShareTag.class);

		if (currentTag != null)
		{

			titleText.setText(currentTag.getName());
			subTitleText.setText("" + currentTag.getCount());

			// At most three thumbnails are shown, one per collected image view. URLs that UrlUtil
			// reports as S3 URLs are skipped, and their views are left as they were.
			for (int i = 0; i < Math.min(currentTag.getUrls().size(), 3); i++)
				if (!UrlUtil.isS3Url(currentTag.getUrls().get(i)))
				{
					SobrrActionUtil.getPicassoInstance().load(UrlUtil.transformToSmallPicUrl(currentTag.getUrls().get(i))).into(imageViewList.get(i));
				}
		}

		else
			setVisibility(View.GONE);
	}

	@Override
	protected void onUpdateView()
	{
		super.onUpdateView();
	}

	@Override
	protected void onBubbleClick()
	{
		// Dispatches on the same subtype as setup, so each handler reads the object that its setup
		// parsed.
		switch (message.getIntAttribute("subType", -1))
		{
			case EMConstant.CHAT_TYPE_SHARE_TYPE_USER:
				userClick();
				break;
			case EMConstant.CHAT_TYPE_SHARE_TYPE_VIBE:
				vibeClick();
				break;
			case EMConstant.CHAT_TYPE_SHARE_TYPE_HASHTAG:
				hashTagClick();
				break;
			default:
				setVisibility(View.GONE);
				break;
		}

	}

	private void userClick()
	{
		if (currentMember != null)
		{
			if (message.direct == EMMessage.Direct.RECEIVE)
			{
				if (!message.isAcked())
				{
					if (message.getChatType() == EMMessage.ChatType.Chat)
					{
						try
						{
							EMChatManager.getInstance().ackMessageRead(message.getFrom(), message.getMsgId());
							message.isAcked = true;
						} catch (EaseMobException e)
						{
							e.printStackTrace();
						}
					} else
					{
						message.isAcked = true;
						EMChatManager.getInstance().updateMessageBody(message);
					}
				}
			}
			// The profile card activity is started first, and the event is posted sticky so the
			// activity still receives the member when it subscribes after being created.
			DBFreeMember chatterProfile = MemberController.getInstance().createMember(currentMember.getId());
			Intent profileCardIntent = new Intent(context, ProfileCardActivity.class);
			context.startActivity(profileCardIntent);
			EventBus.getDefault().postSticky(new ProfileCardEvent(chatterProfile));
		}

	}

	private void vibeClick()
	{
		if (currentFeed != null)
		{
			// The shared snapshot is not opened directly. The full feed is fetched by id, and only
			// after a successful fetch is the message acked, the feed posted and every activity
			// except the main one finished.
			NetworkUtil.getFeed(currentFeed.getId(), new SobrrResponseHandler()
			{
				@Override
				public void handle(int statusCode, JSONArray errors, JSONObject response)
				{
					if (SobrrErrorUtil.isErrorFree(statusCode, errors, response))
					{
						try
						{
							DBFreeFeed feed = new DBFreeFeed(response.getJSONObject(NetworkConstants.BACKEND_FEED));
							if (feed != null)
							{
								if (message.direct == EMMessage.Direct.RECEIVE)
								{
									if (!message.isAcked())
									{
										if (message.getChatType() == EMMessage.ChatType.Chat)
										{
											try
											{
												EMChatManager.getInstance().ackMessageRead(message.getFrom(), message.getMsgId());
												message.isAcked = true;
											} catch (EaseMobException e)
											{
												e.printStackTrace();
											}
										} else
										{
											message.isAcked = true;
											EMChatManager.getInstance().updateMessageBody(message);
										}
									}
								}

								EventBus.getDefault().post(feed);
								AppManager.getAppManager().finishAllActivityExceptMain();
							}
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
					} else
					{
						short errorCode = SobrrErrorUtil.getErrorCode(statusCode, errors, response);
						// A non-null response carrying an expired or not-found code gets the
						// invalid-feed banner. Every other failure gets the generic network or
						// backend error.
						if (response != null && SobrrErrorUtil.isResourceExpiredOrNotExistsError(errorCode))
						{
							SobrrErrorUtil.showInvalidFeedErrorBanner(errorCode);
						} else
						{
							SobrrErrorUtil.showNetworkOrBackendError(statusCode, errors, response);
						}
					}
				}
			});
		}
	}

	private void hashTagClick()
	{
		if (currentTag != null)
		{
			// Trims the name and drops its first character, so " #food " becomes "food" for the
			// request, while the event below still carries the full name.
			String clickedHashTag = currentTag.getName().trim().substring(1);
			// Unlike vibeClick, the message is acked here before the request is sent, whether or
			// not the request later succeeds.
			if (message.direct == EMMessage.Direct.RECEIVE)
			{
				if (!message.isAcked())
				{
					if (message.getChatType() == EMMessage.ChatType.Chat)
					{
						try
						{
							EMChatManager.getInstance().ackMessageRead(message.getFrom(), message.getMsgId());
							message.isAcked = true;
						} catch (EaseMobException e)
						{
							e.printStackTrace();
						}
					} else
					{
						message.isAcked = true;
						EMChatManager.getInstance().updateMessageBody(message);
					}
				}
			}
			NetworkUtil.getRelatedFeedWithHashTag(clickedHashTag, null, null, new SobrrResponseHandler()
			{

				@Override
				public void handle(int statusCode, JSONArray errors, JSONObject response)
				{
					try
					{
						if (SobrrErrorUtil.isErrorFree(statusCode, errors, response))
						{
							JSONArray feedDictArr = response.getJSONArray(NetworkConstants.BACKEND_FEEDS);
							// An empty feeds array shows the no-more-results banner and opens
							// nothing.
							if (feedDictArr.length() <= 0)
								SobrrMessageBanner.showErrorBanner(SobrrErrorType.No_More_Vibing_With_This_Hashtag_Error);
							else
							{
								String cursor = response.getString(NetworkConstants.BACKEND_CURSOR);
								ArrayList<DBFreeFeed> feeds = new ArrayList<DBFreeFeed>();
								for (int i = 0; i < feedDictArr.length(); i++)
								{
									DBFreeFeed f = new DBFreeFeed(feedDictArr.getJSONObject(i));
									// Each feed's thumbnail is prefetched unless its picture is an
									// S3 URL, and its video is cached when FileCacheUtil says it
									// needs caching, before the list is handed over.
									if (!UrlUtil.isS3Url(f.getPicture()))
										SobrrActionUtil.getPicassoInstance().load(f.getThumbnail()).fetch();
									if (FileCacheUtil.isFeedVideoNeedCache(f))
										FileCacheUtil.fetchFeedVideo(f);
									feeds.add(f);
								}
								// The activity is started before the event is posted, which works
								// because the post is sticky.
								SobrrActionUtil.getSobrrAppInstance().startVibeListActivity();
								List<String> parameter = new ArrayList<String>();
								parameter.add(currentTag.getName());
								EventBus.getDefault().postSticky(new VibeListEvent(feeds, parameter, VibingCardShowingType.HASHTAG_VIBING, cursor));
							}
						} else
							SobrrErrorUtil.showNetworkOrBackendError(statusCode, errors, response);

					} catch (JSONException e)
					{
						// A malformed response, such as a missing feeds or cursor key, is reported
						// like a backend error.
						SobrrErrorUtil.showNetworkOrBackendError(statusCode, errors, response);
					}
				}
			});
		}
	}

	@Override
	protected void handleSendMessage()
	{

		// Registers the send callback before the status is read, so later status changes still
		// reach this row.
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
			// Any status other than the three handled above is shown like an in-progress send.
			default:
				progressBar.setVisibility(View.VISIBLE);
				statusView.setVisibility(View.INVISIBLE);
				break;
		}

	}
}
