/*
 * Builds the list row for one chat message. The constructor inflates the subclass layout and looks
 * up the shared child views. Each later call to setUpView binds the row to a message. Binding
 * fills in the parts every row shares: the timestamp, the avatar and its width, and the delivered
 * and acked marks. It then hands over to the subclass's onSetUpView and attaches click handlers
 * that forward to the list's item click listener. Subclasses can register a send or receive status
 * callback on the message; both refresh through updateView, which hops to the UI thread before
 * calling onUpdateView.
 */
package com.vellanex.sobrr.base.widget.chatrow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.adapter.ChatMessageAdapter;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.emdir.EMChatUtil;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.UIUtil;
import com.vellanex.sobrr.base.util.UrlUtil;
import com.vellanex.sobrr.base.widget.ChatMessageList;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.makeramen.RoundedImageView;

import java.util.Date;

/**
 * 具体ChatRow类基类
 */
public abstract class ChatRow extends LinearLayout{
	
	/**
	 * Log tag that subclasses pass to their own log calls.
	 */
	protected static final String TAG = ChatRow.class.getSimpleName();
	
  	/**
  	 * 上下文对象
  	 */
  	protected Context context;
  	
  	/**
  	 * 上下文环境
  	 */
  	protected Activity activity;
  	/**
  	 * 单个消息对象
  	 */
  	protected EMMessage message;
  	/**
  	 * 消息的索引位置
  	 */
  	protected int position;
  	/**
  	 * Holds the row's messages. setUpBaseView reads the previous item from it to decide whether to
  	 * show a timestamp, and subclasses call notifyDataSetChanged on it.
  	 */
  	protected BaseAdapter adapter;
    /**
     * 消息列表对每个的监听事件
     */
  	protected ChatMessageList.MessageListItemClickListener itemClickListener;
  	/**
  	 * Created in the constructor before initView runs, so onInflateView can already use it.
  	 */
  	protected LayoutInflater inflater;
  	/**
  	 * 状态指标图标
  	 */
  	protected ImageView statusView;
  	/**
  	 * 头像头像图标
  	 */
  	protected RoundedImageView userAvatarView;
  	/**
  	 * 聊天界面对话气泡
  	 */
  	public View bubbleLayout;
  	/**
  	 * 显示已发送的提示文本
  	 */
  	protected TextView ackedView; 
  	/**
  	 * 显示消息送达的提示文本
  	 */
  	protected TextView deliveredView;
  	/**
  	 * 时间撮形式消息标题日期
  	 */
  	protected TextView timeStampView;
  	/**
  	 * chatrow的加载和监听接口
  	 */
  	protected EMCallBack messageSendCallback;
  	/**
  	 * Created lazily by setMessageReceiveCallback and kept separate from the send callback.
  	 */
  	protected EMCallBack messageReceiveCallback;
  	/**
  	 * 进度百分比图标
  	 */
  	protected TextView percentageView;
  	/**
  	 * 上传下载正在执行加载进度图标
  	 */
  	protected ImageView progressBar;
  	/**
  	 * 图片气泡
  	 */
  	protected ImageView imageBubble;
	
  	/**
  	 * The context must be an Activity, or the cast throws ClassCastException. Fields are assigned
  	 * before initView because subclasses read message.direct in onInflateView to pick a layout. A
  	 * subclass field filled in onFindViewById must not have its own initializer, because that
  	 * initializer runs after this constructor returns and would overwrite the found view.
  	 */
  	public ChatRow(Context cxt, EMMessage message, int position, BaseAdapter adapter) {
  		super(cxt);
  		this.context = cxt;
  		activity = (Activity) cxt;
  		this.message = message;
  		this.position = position;
  		this.adapter = adapter;
        inflater = LayoutInflater.from(cxt);
  		initView();
  	}
  	
  	/**
  	 * 此次要实现界面加载逻辑
  	 */
  	private void initView(){
  		// The layout has to be attached before any findViewById call can find its children. Any id
  		// the subclass layout lacks comes back as null, which is why setUpBaseView and
  		// setClickListener check those fields for null.
  		onInflateView();
  		timeStampView = (TextView)findViewById(R.id.chat_row_timestamp);
        timeStampView.setTextColor(getResources().getColor(R.color.grey_darker_offset));
  		userAvatarView = (RoundedImageView) findViewById(R.id.chat_row_avatar);
  		bubbleLayout = findViewById(R.id.chat_row_bubble);
  		imageBubble = (ImageView) findViewById(R.id.chat_row_image_bubble);
  		progressBar = (ImageView) findViewById(R.id.chat_row_progressbar);
  		statusView = (ImageView) findViewById(R.id.chat_row_status);
		// Runs last, so the subclass can look up its own views once the shared ones are in place.
		onFindViewById();
  	}
  	
    /**
     * 此次方法用来进行填充界面资源，即需要将界面填充为哪一个chatrow
     */
  	protected abstract void onInflateView();
    /**
     * 初始化界面每个资源item的逻辑
     */
	 protected abstract void onFindViewById();
	/**
     * 处理每个chatrow的界面内容及交互
     */
  	public void setUpView(EMMessage message, int position, ChatMessageList.MessageListItemClickListener itemClickListener) {
  		// A row can be rebound to another message and position, so every field used by the
  		// listeners is refreshed first. The order matters: shared views, then subclass views, then
  		// listeners. The listeners read message and itemClickListener when a click happens, so
  		// they always act on the latest bound message.
  		this.message = message;
  		this.position = position;
  		this.itemClickListener = itemClickListener;
  		setUpBaseView();
  		onSetUpView();
  		setClickListener();
  	}
  	
    /**
     * 当前消息和基于当前消息的前一条消息内容的时间差小于5分钟
     */
  	private boolean isCloseEnough(long targetTime, long basedTime) {
  		// Compares the absolute difference in milliseconds against 300000 (five minutes). For
  		// example, 10:00:00 against 10:04:59 gives 299000, so the timestamp is hidden. A gap of
  		// exactly five minutes gives 300000, which is not less, so the timestamp is shown.
  		long d = targetTime - basedTime;
    	if (d < 0) {
    		d = -d;
    	}
    	return d < 5 * 60 * 1000;
  	}
	 
   /**
    * 设置消息的各项初始内容
    */
  	private void setUpBaseView() {
        // 消息的时间撮，第一条消息需要haul显示时间，后面若是当前两条消息之间的时间差大于5分钟就需要显示时间文本
  		if (timeStampView != null) {
  			// The first row always shows its time. Any other row shows it only when the previous
  			// adapter item is null or more than five minutes away.
  			if (position == 0) {
  				timeStampView.setText(EMChatUtil.getTimestampString(new Date(message.getMsgTime())));
                timeStampView.setVisibility(View.VISIBLE);
  			} else {
  				EMMessage prevMessage = (EMMessage) adapter.getItem(position -1);
  				if (prevMessage != null && isCloseEnough(message.getMsgTime(), prevMessage.getMsgTime())) {
  					timeStampView.setVisibility(View.GONE);
  				} else {
  					timeStampView.setText(EMChatUtil.getTimestampString(new Date(message.getMsgTime())));
  	                timeStampView.setVisibility(View.VISIBLE);
  				}
  			}
  		}
        // 设置对应的头像UI
  		if (userAvatarView != null) {
  			if (message.direct == EMMessage.Direct.SEND) {
  				// For your own messages, the current member's small avatar is tried from the
  				// in-memory cache first. On a cache miss it falls back to UIUtil.
  				Bitmap avatarThumbnail = SobrrActionUtil.getLruCacheInstance().getValueByUri(UrlUtil.transformToSmallPicUrl(MemberController.getMe().getAvatar_url()));
  				if (avatarThumbnail != null) {
  					userAvatarView.setImageBitmap(avatarThumbnail);
  				} else {
  				    UIUtil.setMemberAvatarImageView(userAvatarView, MemberController.getMe());
  				}
  			} else {
                if (message.getChatType() == EMMessage.ChatType.Chat) {
                    // getFrom must be a decimal number here, or Long.valueOf throws
                    // NumberFormatException.
                    UIUtil.setMemberAvatarImageView(userAvatarView, MemberController.getInstance().createMember(Long.valueOf(message.getFrom())));
                } else if (message.getChatType() == EMMessage.ChatType.GroupChat) {
                    // In group chats the sender's avatar URL travels on the message as an
                    // attribute. When it is absent or empty, the avatar is built from the sender
                    // id instead.
                    String avatarUrl = message.getStringAttribute("senderAvatarUrl",  "");
                    if (!TextUtils.isEmpty(avatarUrl)) {
                        SobrrActionUtil.getPicassoInstance().load(UrlUtil.transformToSmallPicUrl(avatarUrl)).into(userAvatarView);
                    } else {
                        UIUtil.setMemberAvatarImageView(userAvatarView, MemberController.getInstance().createMember(Long.valueOf(message.getFrom())));
                    }
                } else {
                    UIUtil.setMemberAvatarImageView(userAvatarView, MemberController.getInstance().createMember(Long.valueOf(message.getFrom())));
                }
            }
  		}
  		
        // 设置消息状态
  		if (deliveredView != null) {
  			// INVISIBLE rather than GONE keeps the mark's space, so the bubble does not shift when
  			// the state changes.
  			if (message.isDelivered) {
  				deliveredView.setVisibility(View.VISIBLE);
  			} else {
  				deliveredView.setVisibility(View.INVISIBLE);
  			}
  		}
  		
  		// Acked takes priority: an acked message hides the delivered mark even if it was
  		// delivered.
  		if(ackedView != null){
  			if (message.isAcked) {
  				if (deliveredView != null) {
  					deliveredView.setVisibility(View.INVISIBLE);
  				}
  				ackedView.setVisibility(View.VISIBLE);
  			} else {
  				ackedView.setVisibility(View.INVISIBLE);
  			}
  		}
        // 单聊及发送的消息隐藏头像，群聊中接收的消息显示头像
  		if (adapter instanceof ChatMessageAdapter && userAvatarView != null) {
  			// The avatar's parent must be a RelativeLayout, or this cast fails. The width is set
  			// to 0 to hide the avatar for single chats and for your own messages. A received group
  			// message gets a square avatar by copying the height into the width.
  			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) userAvatarView.getLayoutParams();
  		    if (message.getChatType() == EMMessage.ChatType.Chat) {
  		        params.width = 0;
            } else if(message.direct == EMMessage.Direct.RECEIVE) {
  				params.width = params.height;
  			} else {
  				params.width = 0;
  			}
  			userAvatarView.setLayoutParams(params);
  		}
  		
  	}

    /**
     * 设置需要发送的消息
     */
  	protected void setMessageSendCallback(){
  		// The callback is built once per row and reused, but it is re-registered on whichever
  		// message is currently bound. Progress text is posted to the UI thread. Success and error
  		// go through updateView, which posts as well.
  		if (messageSendCallback == null) {
            messageSendCallback = new EMCallBack(){
                @Override
                public void onSuccess() {
                    updateView();
                }
                @Override
                public void onProgress(final int progress, String status) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(percentageView != null){
                                // A progress of 42 shows as "42%".
                                percentageView.setText(progress+"%");
                            }
                        }
                    });
                }
                @Override
                public void onError(int code, String error) {
                    updateView();
                }
            };
        }
		message.setMessageStatusCallback(messageSendCallback);
	}
	
    /**
     * 设置需要接收的消息
     */
	protected void setMessageReceiveCallback(){
		// Same shape as the send callback, stored separately so a row can hold both.
		if (messageReceiveCallback == null) {
            messageReceiveCallback = new EMCallBack(){
                @Override
                public void onSuccess() {
                    updateView();
                }
                @Override
                public void onProgress(final int progress, String status) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(percentageView != null){
                                percentageView.setText(progress+"%");
                            }
                        }
                    });
                }
                @Override
                public void onError(int code, String error) {
                	updateView();
                }
            };
        }
		message.setMessageStatusCallback(messageReceiveCallback);
	}
	
    /**
     * ChatRow的监听事件
     */
  	private void setClickListener(){
 		if(bubbleLayout != null){
            bubbleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The list listener gets first say. The row's own onBubbleClick runs only when
                    // a listener exists and returns false, so with no listener a tap does nothing.
                    if (itemClickListener != null && !itemClickListener.onBubbleClick(message)) {
                    	onBubbleClick();
                    }
                }
            });
            bubbleLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onBubbleLongClick(message);
                    }
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }
            });
        }

		if (imageBubble != null) {
			imageBubble.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (itemClickListener != null && !itemClickListener.onBubbleClick(message)) {
						onBubbleClick();
					}
				}
			});
			imageBubble.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					if (itemClickListener != null) {
						itemClickListener.onBubbleLongClick(message);
					}
					return true;
				}
			});
		}
		
		if(statusView != null){
		    statusView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (itemClickListener != null) {
						// Tapping the status icon asks the listener to resend the message.
						itemClickListener.onResendClick(message);
					}
				}
			});
		}

		if (userAvatarView != null) {
			userAvatarView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (itemClickListener != null) {
					    // For your own messages the id passed on is the chat manager's current
					    // user; for others it is the sender id.
					    if (message.direct == EMMessage.Direct.SEND) {
					        itemClickListener.onUserAvatarClick(EMChatManager.getInstance().getCurrentUser());
                        } else {
                            itemClickListener.onUserAvatarClick(message.getFrom());
                        }
					}
				}
			});
		}

  	}
  	
    /**
     * 界面UI如何展示
     */
	protected abstract void onSetUpView();
	/**
     * 将界面更新为最新的UI,UI的更新操作动作应放在runOnUiThread中
     */
	protected abstract void onUpdateView();
	/**
     *	气泡被点击 除长按事件不作响应 其它如点击图片放大浏览等
     */
	protected abstract void onBubbleClick();
    
    /**
     * 手动更新界面
     */
    protected void updateView() {
        // Status callbacks can fire off the UI thread, so the refresh is posted, and onUpdateView
        // always runs on the UI thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (message.status == EMMessage.Status.FAIL) {
                	if (message.getError() == -2001)  {
                        // 根据自己业务进行拓展
                    } else if (message.getError() == -2000) {

                    }
                }
                onUpdateView();
            }
        });
    }
}
