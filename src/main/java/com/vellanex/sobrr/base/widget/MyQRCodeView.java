/*
 * Builds a fixed-size card showing the current member's avatar, name, gender icon, city and a QR
 * code image. Every constructor calls inflateView. It first computes the card dimensions from the
 * device width into static fields, then inflates the layout and binds the child views. It then
 * fills them in order: QR image sizing, fonts, profile, and finally the QR code. onMeasure forces
 * the card to those computed dimensions. EncodingHandler writes the QR code to a file, which is
 * decoded back into a bitmap either on the calling thread or in an AsyncTask, and finish recycles
 * that bitmap.
 */
package com.vellanex.sobrr.base.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.qrcode.EncodingHandler;
import com.vellanex.sobrr.base.util.FontUtil;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.UrlUtil;
import com.makeramen.RoundedImageView;

public class MyQRCodeView extends RelativeLayout {

    /**
     * These sizes are static, so each new instance recomputes them in initQrcardDimens and
     * overwrites the values for all instances.
     */
    private static int QrcardHeight;
    private static int QrcardWidth;
    private static int QrcardPicWidth;

    /**
     * Margins are in pixels; MidMargin and BottomMargin come from the QR picture width rather than
     * from resources.
     */
    private static int TopMargin;
    private static int BottomMargin;
    private static int MidMargin;
    private static int SideMargin;

    private Context context;

    private RoundedImageView avatar;

    private ImageView gender;
    private TextView userName;
    private TextView location;

    private ImageView qrCodePic;

    private TextView bottomText;

    /**
     * When true, loadQRCode encodes the image off the UI thread; only the two-argument boolean
     * constructor sets it.
     */
    private boolean asyncCreateQRCode = false;

    /**
     * Kept so finish can recycle the decoded QR bitmap.
     */
    private Bitmap qrCodeBitmap;

    public MyQRCodeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateView(context);
    }

    public MyQRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateView(context);
    }

    public MyQRCodeView(Context context) {
        super(context);
        inflateView(context);
    }

    /**
     * The flag must be assigned before inflateView, because inflateView goes on to call
     * loadQRCode.
     */
    public MyQRCodeView(Context context, boolean asyncCreateQRCode) {
        super(context);
        this.asyncCreateQRCode = asyncCreateQRCode;
        inflateView(context);
    }

    /**
     * Discards the parent's specs and measures with EXACTLY specs of the precomputed size, so the
     * card is always QrcardWidth by QrcardHeight.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.d("Qrcode", "widthMeasureSpec:" + widthMeasureSpec + ",heightMeasureSpec:" + heightMeasureSpec);
        int widthMeasureSpecNew =
                View.MeasureSpec.makeMeasureSpec(QrcardWidth, View.MeasureSpec.EXACTLY);
        int heightMeasureSpecNew =
                View.MeasureSpec.makeMeasureSpec(QrcardHeight, View.MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpecNew, heightMeasureSpecNew);
    }

    /**
     * Order matters: context is stored first because initQrcardDimens reads resources through it,
     * dimensions are computed before initComponents uses QrcardPicWidth and MidMargin, and views
     * are found before initComponents touches them.
     */
    private void inflateView(Context context) {
        this.context = context;
        initQrcardDimens();
        inflate(context, R.layout.my_qrcode_card_layout, this);
        setBackgroundDrawable(context.getResources().getDrawable(R.drawable
                .my_qrcode_background));
        findAllViews();
        initComponents();
    }

    private void findAllViews() {
        avatar = (RoundedImageView) findViewById(R.id.qrcode_avatar);

        gender = (ImageView) findViewById(R.id.qrcode_gender_image);
        userName = (TextView) findViewById(R.id.qrcode_name);
        location = (TextView) findViewById(R.id.qrcode_location);

        qrCodePic = (ImageView) findViewById(R.id.qrcode_pic);

        bottomText = (TextView) findViewById(R.id.qrcode_bottom_text);
    }

    /**
     * Example: a 1080 px device with side margin 40 gives width 1000, picture width 500, MidMargin
     * 125 and BottomMargin 250; with top margin 60 and avatar 200 the height is 60+200+125+500+250
     * = 1135. Integer division truncates, so a width of 1001 also gives picture width 500.
     */
    private void initQrcardDimens() {
        SideMargin = (int) context.getResources().getDimension(R.dimen.qrcode_side_margin);
        TopMargin = (int) context.getResources().getDimension(R.dimen.qrcode_top_margin);
        int AvatarDimen = (int) context.getResources().getDimension(R.dimen.qrcode_avatar_dimen);
        QrcardWidth = SobrrConstants.getDeviceWidth() - 2 * SideMargin;
        QrcardPicWidth = QrcardWidth / 2;
        MidMargin = QrcardPicWidth / 4;
        BottomMargin = 2 * MidMargin;
        QrcardHeight = TopMargin + AvatarDimen + MidMargin + QrcardPicWidth + BottomMargin;
    }

    private void initComponents() {
        initBackgroundAndQRCodePicLayout();
        setupTypeFace();
        loadProfile();
        loadQRCode();
    }

    private void setupTypeFace() {
        userName.setTypeface(FontUtil.getRegularTypeFace());
        location.setTypeface(FontUtil.getLightTypeFace());
        bottomText.setTypeface(FontUtil.getRegularTypeFace());
    }

    /**
     * Edits the existing layout params in place without calling setLayoutParams, which takes
     * effect because this runs during construction, before the first layout pass; the QR image
     * becomes a square half the card width.
     */
    private void initBackgroundAndQRCodePicLayout() {
        RelativeLayout.LayoutParams qrCodeParams = (RelativeLayout.LayoutParams) qrCodePic
                .getLayoutParams();
        qrCodeParams.width = qrCodeParams.height = QrcardPicWidth;
        qrCodeParams.topMargin = MidMargin;
    }

    /**
     * With no member only the location is shown and name, gender and QR code are left as inflated.
     * Otherwise the avatar comes from the first source available in this order: a cached full-size
     * bitmap, a full-size load over a cached small bitmap, a full-size load over a gender
     * placeholder, or the gender default avatar URL when there is no avatar URL.
     */
    private void loadProfile() {
        DBFreeMember meProfile = MemberController.getMe();
        if (meProfile == null) {
            updateLocation();
            return;
        }
        if (!TextUtils.isEmpty(meProfile.getAvatar_url())) {
            Bitmap bitmap = SobrrActionUtil.getLruCacheInstance().getValueByUri(meProfile
                    .getAvatar_url());
            // The full-size bitmap is already cached, so it is shown directly with no load.
            if (bitmap != null && avatar != null) {
                avatar.setImageBitmap(bitmap);
            } else {
                bitmap = SobrrActionUtil.getLruCacheInstance().getValueByUri(
                        UrlUtil.transformToSmallPicUrl(meProfile.getAvatar_url()));
                // The cached small version is the placeholder while Picasso loads the full-size
                // image.
                if (bitmap != null) {
                    SobrrActionUtil.getPicassoInstance()
                            .load(meProfile.getAvatar_url())
                            .placeholder(new BitmapDrawable(bitmap))
                            .into(avatar);
                } else {
                    SobrrActionUtil.getPicassoInstance()
                            .load(meProfile.getAvatar_url())
                            .placeholder(SobrrConstants.getAvatarPlaceholder(meProfile.getGender().shortValue()))
                            .into(avatar);
                    // fetch loads the small version without a target, only to fill Picasso's
                    // cache.
                    SobrrActionUtil.getPicassoInstance()
                            .load(UrlUtil.transformToSmallPicUrl(meProfile.getAvatar_url()))
                            .fetch();
                }
            }

        } else {
            SobrrActionUtil.getPicassoInstance()
                    .load(SobrrConstants.getDefaultAvatarUrl(meProfile.getGender().shortValue()))
                    .into(avatar);
        }

        updateUsernameAndGender();
        updateLocation();
    }

    /**
     * A gender value of 0 selects the male icon; any other value selects the female icon.
     */
    private void updateUsernameAndGender() {
        // Update name
        if (MemberController.getMe() != null && MemberController.getMe().getUsername() != null && userName != null) {
            userName.setText(MemberController.getMe().getUsername());
        }
        // Update gender
        if (MemberController.getMe().getGender().shortValue() == 0) { // user is male
            gender.setImageDrawable(SobrrConstants.getSobrrDrawerable(R.drawable.feed_gender_male));
        } else { // user is female
            gender.setImageDrawable(SobrrConstants.getSobrrDrawerable(R.drawable
                    .feed_gender_female));
        }
    }

    /**
     * With no known city the line is hidden with GONE; nothing here makes it visible again if a
     * city appears later.
     */
    private void updateLocation() {
        String cityName = SobrrActionUtil.getLocationManager().getCurrentCity();
        if (TextUtils.isEmpty(cityName)) {
            location.setVisibility(GONE);
        } else {
            location.setText(cityName);
        }
    }

    // Generate QRCode with special logo, in the background if asyncCreateQRCode is set
    private void loadQRCode() {
        // No QR code is generated when there is no current member.
        if (MemberController.getMe() != null) {
            final String urlToEncode = SobrrConstants.getUrlToEncode();
            // The size is half the device width, slightly larger than QrcardPicWidth, which also
            // subtracts the side margins: on 1080 px with margins of 40 the bitmap is 540 while
            // the view is 500.
            final int size = SobrrConstants.getDeviceWidth() / 2;
            if (asyncCreateQRCode) {
                // The encoder writes the image to QR_CODE_FILE_PATH and returns whether it
                // succeeded; onPostExecute then decodes that file on the UI thread.
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        return EncodingHandler.
                                createQRImage(urlToEncode, size, size,
                                        BitmapFactory.decodeResource(getResources(), R.drawable.qrcode_logo),
                                        SobrrConstants.QR_CODE_FILE_PATH);
                    }

                    @Override
                    protected void onPostExecute(Boolean aBoolean) {
                        if (aBoolean) {
                            qrCodeBitmap = BitmapFactory.decodeFile(SobrrConstants.QR_CODE_FILE_PATH);
                            qrCodePic.setImageBitmap(qrCodeBitmap);
                        }
                    }
                }.execute();
            } else {
                // Synchronous path: encoding and file I/O run on the thread constructing the view.
                boolean success = EncodingHandler.
                        createQRImage(urlToEncode, size, size,
                                BitmapFactory.decodeResource(getResources(), R.drawable.qrcode_logo),
                                SobrrConstants.QR_CODE_FILE_PATH);
                if (success) {
                    qrCodeBitmap = BitmapFactory.decodeFile(SobrrConstants.QR_CODE_FILE_PATH);
                    qrCodePic.setImageBitmap(qrCodeBitmap);
                }
            }
        }
    }

    /**
     * Call only once the card will no longer be drawn, since qrCodePic still displays this bitmap.
     */
    public void finish() {
        if (qrCodeBitmap != null)
            qrCodeBitmap.recycle();
    }
}
