/*
 * Shows a confirmation screen that lets another app, signed with the same key, sign in with the
 * account already logged in here. onCreate first checks the request: the target app ID must be in
 * ALLOWED_APP_IDS, the ticket must have at least 43 characters, the SessionManager's token store
 * must hold a session, and the caller must have started this activity for a result. If any check
 * fails, it returns RESULT_CANCELED with link_unavailable. Otherwise it builds the whole layout in
 * code with the create* helpers and dp, and wires the primary button to LinkApproveAction with the
 * app ID and ticket.
 */
package com.cyvevel.autodpi.auth;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;

import java.util.Set;

import unnamed.AccountLinkResultTask;
import unnamed.ActionClickListener;
import unnamed.LinkApproveAction;
import unnamed.ResultReceiver;
import unnamed.SessionManager;
import unnamed.AppUtils;
import unnamed.AuthSession;
import unnamed.StringUtils;

/**
 * 统一账号一键登录确认页。
 *
 * <p>接收调用方的应用 ID 与票据 ({@code ticket})。应用 ID 在允许列表中、调用方以 startActivityForResult
 * 调起且与本应用签名一致、票据长度有效且本地已登录时，
 * 请用户确认是否以当前账号登录；否则以 {@code link_unavailable} 结果返回。
 */
public final class AccountLinkActivity extends Activity {
  /**
   * Created first in onCreate, before any check, so onDestroy can close it even when the request
   * is rejected and the activity finishes at once.
   */
  public SessionManager repository;
  /**
   * Kept in fields rather than locals so the approve button and the status line, which starts as
   * GONE, stay reachable through this activity after onCreate returns.
   */
  public TextView approveButton;
  public TextView statusView;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    repository = new SessionManager(this);
    getWindow().setStatusBarColor(Color.BLACK);
    getWindow().setNavigationBarColor(Color.BLACK);
    // Lays the window out behind the system bars and hides both bars; with the swipe behavior they
    // come back only briefly after an edge swipe. If the controller is null, the bars stay visible
    // in black.
    getWindow().setDecorFitsSystemWindows(false);
    android.view.WindowInsetsController controller = getWindow().getDecorView().getWindowInsetsController();
    if (controller != null) {
      controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
      controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
    // 从请求中读取目标应用 ID 及其展示名称
    String targetAppId = getIntent().getStringExtra("target_app_id");
    // Missing extras become empty strings so the checks below reject them instead of throwing: an
    // empty app ID is not in the allow list and an empty ticket fails the length test.
    if (targetAppId == null) {
      targetAppId = "";
    }
    String requestedName = getIntent().getStringExtra("target_display_name");
    // The caller-supplied name is trimmed and cut to 24 with StringUtils.truncate, and a blank
    // result falls back to a generic label, because the name is inserted into several sentences
    // below.
    String targetDisplayName = StringUtils.truncate(StringUtils.trim(requestedName == null ? "" : requestedName).toString(), 24);
    if (StringUtils.isEmpty(targetDisplayName)) {
      targetDisplayName = "另一个应用";
    }
    String ticket = getIntent().getStringExtra("ticket");
    if (ticket == null) {
      ticket = "";
    }
    // getCallingPackage returns null unless the activity was started with startActivityForResult,
    // so a plain startActivity request is refused.
    String caller = getCallingPackage();
    // Every condition must pass; checkSignatures compares this package with the caller, so only a
    // caller signed with the same key gets through. For example, a 42-character ticket is refused
    // even from an allowed, matching caller.
    if (!ALLOWED_APP_IDS.contains(targetAppId) || ticket.length() < 43 || repository.tokenStore.current() == null
        || caller == null || getPackageManager().checkSignatures(getPackageName(), caller) != PackageManager.SIGNATURE_MATCH) {
      setResult(RESULT_CANCELED, new Intent().putExtra("link_unavailable", true));
      finish();
      return;
    }
    // current() was checked for null above; the display name read here feeds both the avatar
    // initial and the account line.
    AuthSession session = repository.tokenStore.current();
    String userName = session.user.displayName;
    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setGravity(Gravity.CENTER_HORIZONTAL);
    TextView title = new TextView(this);
    title.setText("统一账号一键登录");
    title.setTextSize(19);
    title.setTextColor(COLOR_WHITE);
    title.setGravity(Gravity.CENTER);
    title.setTypeface(title.getTypeface(), Typeface.BOLD);
    content.addView(title, createParams(this, ViewGroup.LayoutParams.WRAP_CONTENT, 4, 2, 2));
    TextView subtitle = createLabel("AUTO_DPI · EXAMPLE");
    subtitle.setGravity(Gravity.CENTER);
    content.addView(subtitle, createParams(this, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 6));
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setGravity(Gravity.CENTER);
    card.setPadding(dp(12), dp(8), dp(12), dp(8));
    card.setBackground(createRoundedBackground(COLOR_CARD_BG, 18));
    content.addView(card, createParams(this, ViewGroup.LayoutParams.MATCH_PARENT, 5, 7, 2));
    String initial = StringUtils.truncate(userName, 1);
    // The avatar takes the first character of the name through truncate(..., 1); an empty name
    // shows S instead.
    if (StringUtils.isEmpty(initial)) initial = "S";
    TextView avatar = new TextView(this);
    avatar.setText(initial);
    avatar.setTextSize(19);
    avatar.setTextColor(COLOR_ACCENT_BLUE);
    avatar.setGravity(Gravity.CENTER);
    avatar.setTypeface(avatar.getTypeface(), Typeface.BOLD);
    card.addView(avatar);
    TextView cardTitle = new TextView(this);
    cardTitle.setText("使用当前账号");
    cardTitle.setTextSize(15);
    cardTitle.setTextColor(COLOR_WHITE);
    cardTitle.setGravity(Gravity.CENTER);
    cardTitle.setTypeface(cardTitle.getTypeface(), Typeface.BOLD);
    cardTitle.setPadding(0, dp(4), 0, dp(2));
    card.addView(cardTitle);
    card.addView(createLabel("账号：" + StringUtils.truncate(userName, 32)));
    card.addView(createLabel("仅授予 " + targetDisplayName + " 自己的登录会话，不会共享密码或长期令牌。"));
    content.addView(createTintedLabel(targetDisplayName + " 请求使用当前账号登录，请确认后继续。", COLOR_ACCENT_BLUE));
    statusView = createTintedLabel("", COLOR_ACCENT_RED);
    statusView.setVisibility(View.GONE);
    content.addView(statusView);
    // Only the primary button receives the target app ID and ticket; the two secondary buttons get
    // AccountLinkResultTask with codes 0 and 1.
    approveButton = createButton("一键登录", true, new LinkApproveAction(this, targetAppId, ticket));
    content.addView(approveButton);
    content.addView(createButton("登录其他账号", false, new AccountLinkResultTask(this, 0)));
    content.addView(createButton("‹  返回", false, new AccountLinkResultTask(this, 1)));
    FrameLayout screen = new FrameLayout(this);
    screen.setBackgroundColor(Color.BLACK);
    // Half the screen height is added to the scroll view's bottom padding, and with clipToPadding
    // off this lengthens the scrollable range by that much, so the content can be scrolled up past
    // the lower half of the screen.
    int bottomGuard = getResources().getDisplayMetrics().heightPixels / 2;
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
    scroll.setVerticalScrollBarEnabled(false);
    scroll.setPadding(dp(12), dp(28), dp(12), dp(24) + bottomGuard);
    scroll.setClipToPadding(false);
    scroll.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    screen.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    TextClock time = new TextClock(this);
    time.setFormat12Hour("HH:mm");
    time.setFormat24Hour("HH:mm");
    time.setGravity(Gravity.CENTER);
    time.setIncludeFontPadding(false);
    time.setTextSize(12);
    time.setTextColor(COLOR_WHITE);
    time.setBackgroundColor(Color.BLACK);
    // Added after the scroll view, so the FrameLayout draws this 25dp clock strip over it; the
    // scroll view's 28dp top padding starts the content just below the strip.
    screen.addView(time, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(25), Gravity.TOP));
    setContentView(screen);
  }

  @Override
  public final void onDestroy() {
    repository.close();
    super.onDestroy();
  }

  // 允许发起账号关联的应用
  public static final Set ALLOWED_APP_IDS = AppUtils.setOf(new String[] {
      "com.example.oww.aichat",
      "com.example.browser",
      "com.example.sync",
      "com.example.autodpi"
  });

  public static final int COLOR_CARD_BG = Color.rgb(28, 28, 30);
  public static final int COLOR_WHITE = Color.rgb(255, 255, 255);
  public static final int COLOR_TEXT_SECONDARY = Color.rgb(184, 184, 190);
  public static final int COLOR_TEXT_DIM = Color.rgb(105, 105, 112);
  public static final int COLOR_ACCENT_BLUE = Color.rgb(77, 181, 255);
  public static final int COLOR_ACCENT_GREEN = Color.rgb(0, 199, 119);
  public static final int COLOR_ACCENT_RED = Color.rgb(255, 132, 148);

  /**
   * Builds a full-width button, 43dp tall with 3dp above and below. Primary buttons are green with
   * black text and the others use the card color with white text. A RippleDrawable wraps the
   * rounded background for touch feedback, and clicks go through ActionClickListener with code 0.
   */
  public final TextView createButton(String text, boolean primary, ResultReceiver onClick) {
    TextView button = new TextView(this);
    button.setText(text);
    button.setTextSize(13);
    button.setGravity(Gravity.CENTER);
    button.setTextColor(primary ? Color.BLACK : COLOR_WHITE);
    button.setTypeface(button.getTypeface(), Typeface.BOLD);
    ColorStateList ripple = ColorStateList.valueOf(primary ? COLOR_ACCENT_GREEN : COLOR_TEXT_DIM);
    GradientDrawable background = createRoundedBackground(primary ? COLOR_ACCENT_GREEN : COLOR_CARD_BG, 22);
    button.setBackground(new RippleDrawable(ripple, background, null));
    // The content description drops any leading run of characters that are not ASCII letters,
    // digits or CJK ideographs, together with the spaces after it, so the back button's label is
    // read out as just 返回.
    button.setContentDescription(text.replaceAll("^[^A-Za-z0-9\\u4e00-\\u9fff]+\\s*", ""));
    button.setOnClickListener(new ActionClickListener(onClick, 0));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        dp(43));
    params.topMargin = dp(3);
    params.bottomMargin = dp(3);
    button.setLayoutParams(params);
    return button;
  }

  public final TextView createLabel(String text) {
    TextView label = new TextView(this);
    label.setText(text);
    label.setTextSize(11.5f);
    label.setTextColor(COLOR_TEXT_SECONDARY);
    label.setGravity(Gravity.START);
    label.setLineSpacing(dp(1), 1.0f);
    label.setPadding(dp(4), dp(3), dp(4), dp(3));
    return label;
  }

  /**
   * Starts from createLabel, then replaces color, padding and layout params; the background uses
   * the same color at alpha 62 of 255, about 24% opacity, with 12dp corners.
   */
  public final TextView createTintedLabel(String text, int color) {
    TextView label = createLabel(text);
    label.setTextColor(color);
    label.setBackground(createRoundedBackground(Color.argb(62, Color.red(color), Color.green(color), Color.blue(color)), 12));
    label.setPadding(dp(10), dp(7), dp(10), dp(7));
    label.setLayoutParams(createParams(this, ViewGroup.LayoutParams.MATCH_PARENT, 6, 6, 2));
    return label;
  }

  public final GradientDrawable createRoundedBackground(int color, float radiusDp) {
    GradientDrawable background = new GradientDrawable();
    background.setColor(color);
    // Converts the dp radius to pixels with the same round-half-up formula as dp.
    background.setCornerRadius((int) (radiusDp * getResources().getDisplayMetrics().density + 0.5f));
    return background;
  }
  /**
   * Multiplies by the display density and adds 0.5 before truncating, which rounds non-negative
   * values to the nearest pixel: at density 2.75, dp(43) is 118.25 + 0.5 = 118.75, truncated to
   * 118.
   */
  public final int dp(int value) {
    return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
  }


  /**
   * Returns params with WRAP_CONTENT height and the given top and bottom margins in dp. Setting
   * bit 4 of emphasis forces the top margin to 0; every call here passes 2, so the margins are
   * kept, e.g. (..., 4, 2, 2) gives 4dp above and 2dp below.
   */
  public static LinearLayout.LayoutParams createParams(
      AccountLinkActivity activity,
      int width,
      int marginDp,
      int bottomMarginDp,
      int emphasis) {
    if ((emphasis & 4) != 0) {
      marginDp = 0;
    }
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        width,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    params.topMargin = activity.dp(marginDp);
    params.bottomMargin = activity.dp(bottomMarginDp);
    return params;
  }

}
