/*
 * Runs one shared full-screen card for startup, connecting, language download and password-by-SMS
 * steps. getInstance keeps a single instance and redoes its layout on each call, and setScreen
 * then picks the title, message, soft-key labels and timeout for a screen id, starting a web
 * request for ids 11 and 13. paint, performSoftKeyAction and confirmAction do anything only while
 * the static introState is 2. The right soft key leads to performSoftKeyAction and the left one to
 * confirmAction, by key or by touch. Request callbacks stop the spinner and the shared timer
 * before moving on, and an expired timer quits the application.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IntroCanvas extends Screen
  implements ConnectionListener2, Callback
{
  /**
   * Starts true; paint creates and starts a SplashAnimator only while this is true and none is
   * running, and setAnimating(false) halts it.
   */
  private boolean animating = true;

  /**
   * Static, so every reference to the card sees the state that the last initLayout call set.
   */
  private static short introState;
  private SplashAnimator animator;
  /**
   * Set on pointer press: -1 means no key, -3 the left key and -2 the right key. A release acts
   * only over the same key the press began on.
   */
  private short pointerTarget = -1;

  private String title = null; private String message = null;

  private String[] messageLines = null;

  /**
   * Holds the six throbber frames that initLayout loads for introState 2. paint draws the frame at
   * animationIndex.
   */
  private Image[] animationFrames = new Image[6];
  private int animationIndex = 0;
  /**
   * softKeyBarHeight is 1.5 font heights, so a 16-pixel font gives a 24-pixel bar.
   */
  private String rightLabel = null; private int softKeyBarHeight = 0;
  private int rightLabelY = 0; private int spinnerHeight = 0; private int spinnerY = 0; private int titleY = 0;

  private Font font = null;
  private int fontSize = 0;
  private int screenId = 0;

  /**
   * Used only as touch zones and positions for the two soft keys; they are never painted as views.
   */
  private ChatView rightSoftKey = null; private ChatView leftSoftKey = null;

  private String leftLabel = null;

  /**
   * Static and shared. startTimeout cancels and replaces it, so at most one scheduled timeout
   * belongs to this code at a time.
   */
  private static Timer timeout = null;
  /**
   * Loaded once and kept across getInstance calls until clearSplashImage drops it, after which the
   * next initLayout with state 2 loads it again.
   */
  private static Image BACKGROUND_IMAGE = null;

  private static IntroCanvas instance;

  /**
   * Private so that getInstance is the only way to get the card.
   */
  private IntroCanvas(Contact controller, short introState)
  {
    super(controller);

    initLayout(introState);
  }

  public void stopAnimating() {
    setAnimating(false);
  }
  public void onDismissed(int result) { } 
  public void onCancelled(int result) { } 
  public void onImageLoaded(Image img) { } 
  /**
   * SMS-password answers arrive as text and go to the parser, which ignores them unless card 15
   * shows.
   */
  public void onTextReceived(String text) { onPasswordSmsAnswer(text); }
  public int getScreenId() {
    return this.screenId;
  }
  public void clearSplashImage() {
    BACKGROUND_IMAGE = null;
  }

  /**
   * The first call lays out twice, once in the constructor and once here. Each call takes the new
   * controller and clears the message, but title, labels and screenId stay from the earlier screen
   * until setScreen replaces them.
   */
  public static IntroCanvas getInstance(Contact controller, short introState) {
    if (instance == null) {
      instance = new IntroCanvas(controller, introState);
    }
    instance.controller = controller;
    instance.initLayout(introState);
    instance.message = null;

    return instance;
  }

  private void initLayout(short introState)
  {
    IntroCanvas.introState = introState;
    font = FontFactory.getFont(FontFactory.getFontSize());
    fontSize = FontFactory.getFontSize();
    this.font = FontFactory.getFont(this.fontSize);
    this.softKeyBarHeight = this.font.getHeight() * 3 / 2;
    this.rightLabelY = FontFactory.getLineSpacing(this.font);
    if ((0 > 0) && (this.softKeyBarHeight == 0 + 4))
    {
      this.rightLabelY += (this.softKeyBarHeight - this.font.getHeight()) / 2;
    }

    // Images are loaded only for state 2, the only state paint draws.
    switch (IntroCanvas.introState) {
    case 2:
      // A failed frame load is swallowed, leaving spinnerY and titleY at their earlier values.
      try {
        if (animationFrames != null) {
          animationFrames[0] = Contact.loadImage("throbber-1");
          animationFrames[1] = Contact.loadImage("throbber-2");
          animationFrames[2] = Contact.loadImage("throbber-3");
          animationFrames[3] = Contact.loadImage("throbber-4");
          animationFrames[4] = Contact.loadImage("throbber-5");
          animationFrames[5] = Contact.loadImage("throbber-6");
        }

        // center the spinner and the title against each other
        if ((animationFrames != null) && (animationFrames[0] != null)) {
          this.spinnerHeight = animationFrames[0].getHeight();

          // The taller of spinner and title starts at y 2, and the shorter is pushed down by half
          // the difference. Font 12, spinner 20 gives spinnerY 2 and titleY 2 + 4 = 6.
          this.titleY = 2;
          this.spinnerY = 2;

          if (this.font.getHeight() > this.spinnerHeight)
            this.spinnerY += (this.font.getHeight() - this.spinnerHeight) / 2;
          else {
            this.titleY += (this.spinnerHeight - this.font.getHeight()) / 2;
          }
        }
      }
      catch (Exception e) {
      }
      // A failure leaves BACKGROUND_IMAGE null, and paint then draws only the fill.
      try {
        if (BACKGROUND_IMAGE == null)
          BACKGROUND_IMAGE = FontFactory.loadImage("splash");
      }
      catch (Exception e)
      {
      }
    }

    // The width of this hint image is kept free between the two soft keys.
    Image img = FontFactory.loadImage("midhint");

    // Example: a 240-wide screen with a 16-wide hint gives (240 - 4 - 36) / 2 = 100 pixels for
    // each key.
    int softKeyWidth = (Screen.width - 4 - (img.getWidth() + 20)) / 2;

    this.leftSoftKey = new ChatView(false, false);
    this.leftSoftKey.setZoneX(0);
    this.leftSoftKey.setHitY(Screen.height - this.softKeyBarHeight);
    this.leftSoftKey.setZoneWidth(softKeyWidth);
    this.leftSoftKey.setHitHeight(this.softKeyBarHeight);

    this.rightSoftKey = new ChatView(false, false);
    // The right key starts past the left key's right edge, the hint image and 23 pixels of gaps.
    this.rightSoftKey.setZoneX(this.leftSoftKey.getTouchRight() + img.getWidth() + 2 + 20 + 1);

    this.rightSoftKey.setHitY(Screen.height - this.softKeyBarHeight);
    this.rightSoftKey.setZoneWidth(softKeyWidth);
    this.rightSoftKey.setHitHeight(this.softKeyBarHeight);
  }

  /**
   * Wraps the message to the screen width less 12 pixels, so a 240-wide screen gives 228-pixel
   * lines. It re-reads the font first, so the wrap matches what paint draws.
   */
  private void layoutText() {
    if (message != null) {
      int msgWidth = getScreenWidth() - 5 - 1;
      this.fontSize = FontFactory.getFontSize();
      this.font = FontFactory.getFont(this.fontSize);
      this.messageLines = RosterPanel.wrapLines(message, this.font, msgWidth - 6, msgWidth - 6, true);
    }
  }

  public void paint(Graphics g)
  {
    switch (introState) {
    case 2:
      this.fontSize = FontFactory.getFontSize();
      this.font = FontFactory.getFont(this.fontSize);

      // firstPaint is cleared on the first paint while shown, so the trace line prints once.
      if ((Screen.firstPaint) && (isShown()))
      {
        Screen.firstPaint = false;
        System.out.println("introCanvas");
      }

      if ((animating) && (animator == null))
      {
        animator = new SplashAnimator(this);
        animator.start();
      }

      g.setColor(16737792);
      g.fillRect(0, 0, getScreenWidth(), getScreenHeight());

      if (BACKGROUND_IMAGE != null) {
        g.drawImage(BACKGROUND_IMAGE, controller.getScreenWidth() / 2, controller.getScreenHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
      }

      // While a spinner frame shows, the title is cut to leave room for the frame plus 6 pixels.
      // The frame and the text are then centered together, the text moved right by spacing + 1.
      // Example: width 240, title 100 wide, spacing 20 gives the frame at 59 and the text at 80.
      if (title != null) {
        String truncatedTitle = RosterPanel.truncateText(font, controller.getScreenWidth(), title);
        int titleWidth = font.stringWidth(truncatedTitle);
        int titleX;
        if ((animationFrames[animationIndex] != null) && 
          (animating))
        {
          truncatedTitle = RosterPanel.truncateText(font, controller.getScreenWidth() - animationFrames[animationIndex].getWidth() - 6, title);

          titleWidth = font.stringWidth(truncatedTitle);
          titleX = (controller.getScreenWidth() - (titleWidth + FontFactory.spacing + 1)) / 2;
          g.drawImage(animationFrames[animationIndex], titleX, spinnerY, Graphics.TOP | Graphics.LEFT);

          titleX += FontFactory.spacing + 1;
        }
        else {
          titleX = (controller.getScreenWidth() - titleWidth) / 2;
        }

        g.setColor(16777215);
        g.setFont(font);
        g.drawString(truncatedTitle, titleX, titleY, Graphics.TOP | Graphics.LEFT);
      }
      // Lines exist only after layoutText has run, and they are wrapped again here with the
      // current font.
      if ((message != null) && (messageLines != null)) {
        layoutText();

        int barTop = controller.getScreenHeight() - this.softKeyBarHeight;
        int centerX = controller.getScreenWidth() / 2;

        int lineHeight = this.font.getHeight();
        // The first line sits one line height above two thirds of the height: 320 high with
        // 16-pixel lines gives 212 - 16 = 196.
        int lineY = controller.getScreenHeight() / 3 * 2 - lineHeight;
        for (int lineIndex = 0; lineIndex < messageLines.length; lineIndex++) {
          String line = messageLines[lineIndex];
          // the last line that fits above the soft key bar gets an ellipsis
          if (lineY + 2 * lineHeight >= barTop) {
            if (lineIndex < messageLines.length - 1)
              line = RosterPanel.truncateText(this.font, controller.getScreenWidth() - 4, messageLines[lineIndex] + "...");

            // Pushing lineIndex past the end stops the loop after this line. Example: bar top 296
            // and 16-pixel lines stop at the line drawn at y 264, since 264 + 32 >= 296.
            lineIndex = messageLines.length;
          }
          g.drawString(line, centerX, lineY, Graphics.TOP | Graphics.HCENTER);
          lineY += lineHeight;
        }
      }

      FontFactory.drawBar(g, 0, Screen.height - this.softKeyBarHeight, Screen.width, this.softKeyBarHeight);

      // Two lines of different colour mark the right key's left edge. The label is anchored at its
      // right end, half the zone's spare width in from the screen edge, so it is centered in a
      // zone that reaches the right edge.
      if (this.rightLabel != null) {
        g.setColor(13448192);
        g.drawLine(rightSoftKey.getZoneX() - 1, Screen.height - (this.softKeyBarHeight - 1), rightSoftKey.getZoneX() - 1, Screen.height);

        g.setColor(16750848);
        g.drawLine(rightSoftKey.getZoneX(), Screen.height - (this.softKeyBarHeight - 1), rightSoftKey.getZoneX(), Screen.height);

        int textX = Screen.width - (rightSoftKey.getHitWidth() - this.font.stringWidth(this.rightLabel)) / 2;

        // The baseline is bottom-anchored: a 24-pixel bar with a 16-pixel font puts the text
        // bottom 4 pixels above the screen bottom.
        int textY = Screen.height - (this.softKeyBarHeight - this.font.getHeight()) / 2;

        g.setColor(16777215);

        g.drawString(this.rightLabel, textX, textY, Graphics.BOTTOM | Graphics.RIGHT);
      }

      // The separator goes at the left key's right edge, and the label is left-anchored half the
      // spare width in, which centers it in a zone starting at x 0.
      if (this.leftLabel != null) {
        g.setColor(13448192);
        g.drawLine(leftSoftKey.getTouchRight() - 1, Screen.height - (this.softKeyBarHeight - 1), leftSoftKey.getTouchRight() - 1, Screen.height);

        g.setColor(16750848);
        g.drawLine(leftSoftKey.getTouchRight(), Screen.height - (this.softKeyBarHeight - 1), leftSoftKey.getTouchRight(), Screen.height);

        int textX = (leftSoftKey.getHitWidth() - this.font.stringWidth(this.leftLabel)) / 2;

        int textY = Screen.height - (this.softKeyBarHeight - this.font.getHeight()) / 2;

        g.setColor(16777215);
        g.drawString(this.leftLabel, textX, textY, Graphics.BOTTOM | Graphics.LEFT);
      }
      break;
    default:
    }
  }

  /** The message the card shows (e.g. the stored custom content), or null. */
  public String getMessage() {
    return message;
  }

  /**
   * A screen id with no case changes only screenId before the re-wrap. Cases that don't set the
   * message keep the current one, which getInstance cleared.
   */
  public void setScreen(int screenId) {
    this.screenId = screenId;
    Vector messages;
    switch (screenId) {
    case 1:
      this.title = Contact.getString((short) 763);

      this.message = null;
      // The first stored custom-content entry becomes the message; with none, the message stays
      // null.
      messages = Contact.loadCustomContent();
      if ((messages != null) && (messages.size() > 0)) {
        CacheEntry lastMsg = (CacheEntry)messages.firstElement();
        this.message = lastMsg.text;
      }

      this.leftLabel = null;
      this.rightLabel = Contact.getString((short) 14);

      startTimeout();

      break;
    case 2:
      this.title = Contact.getString((short) 403);

      this.message = null;
      messages = Contact.loadCustomContent();
      if ((messages != null) && (messages.size() > 0)) {
        CacheEntry lastMsg = (CacheEntry)messages.firstElement();
        this.message = lastMsg.text;
      }

      this.leftLabel = null;
      this.rightLabel = Contact.getString((short) 14);

      startTimeout();

      break;
    case 5:
      this.title = Contact.getString((short) 762);

      messages = Contact.loadCustomContent();
      if ((messages != null) && (messages.size() > 0)) {
        CacheEntry lastMsg = (CacheEntry)messages.firstElement();
        this.message = lastMsg.text;
      } else {
        this.message = Contact.getString((short) 518);
      }

      this.leftLabel = null;
      this.rightLabel = Contact.getString((short) 14);

      cancelTimer();

      break;
    case 6:
      this.title = Contact.getString((short) 372);
      this.leftLabel = null;
      this.rightLabel = Contact.getString((short) 14);

      startTimeout();

      break;
    case 7:
      this.title = Contact.getString((short) 416);
      this.leftLabel = null;
      this.rightLabel = null;

      startTimeout();

      break;
    case 8:
      this.title = Contact.getString((short) 135);

      this.message = Contact.getString((short) 126);

      // This error card stops the spinner, and its timer is cancelled rather than restarted.
      setAnimating(false);

      this.rightLabel = Contact.getString((short) 6);

      cancelTimer();

      break;
    case 9:
    case 10:
      this.title = Contact.getString((short) 135);

      this.message = Contact.getString((short) 409);

      this.rightLabel = Contact.getString((short) 6);

      break;
    case 11:
      // Without a string table, fixed English texts are used for this card's title and label.
      if (Contact.hasStringTable()) {
        this.rightLabel = Contact.getString((short) 14);
        this.title = Contact.getString((short) 395);

        messages = Contact.loadCustomContent();
        if ((messages != null) && (messages.size() > 0)) {
          CacheEntry lastMsg = (CacheEntry)messages.firstElement();
          this.message = lastMsg.text;
        }

      }
      else
      {
        this.rightLabel = "Cancel";
        this.title = "Retrieving available languages...";
      }

      this.leftLabel = null;

      // The timer runs before the request, whose answer may come at once and cancel it.
      startTimeout();
      Contact.requestVersionInfo(this);

      break;
    case 12:
      if (Contact.hasStringTable()) {
        this.title = Contact.getString((short) 135);
        this.message = Contact.getString((short) 409);
        this.leftLabel = Contact.getString((short) 69);
        this.rightLabel = Contact.getString((short) 6);
        break;
      }
      this.title = "Connection failed!";
      this.message = "Connection attempt to the Orbitalk server timed out. Please try again.";
      this.leftLabel = "Retry";
      this.rightLabel = "Exit";
      break;
    case 13:
      if (Contact.hasStringTable()) {
        this.title = Contact.getString((short) 865);
        this.rightLabel = Contact.getString((short) 14);
      }
      else
      {
        this.title = "Downloading Language...";
        this.rightLabel = "Cancel";
      }

      this.leftLabel = null;

      startTimeout();
      // This card is the callback, so onDataReceived or onRequestFailed decides the next card.
      Contact.requestUpdateCheck(FontFactory.getLanguage(), this);

      break;
    case 14:
      if (Contact.hasStringTable()) {
        this.title = Contact.getString((short) 135);

        this.message = Contact.getString((short) 409);

        this.rightLabel = Contact.getString((short) 6);

      }
      else
      {
        this.title = "Connection failed!";
        this.message = "Connection attempt to the Orbitalk server timed out. Please try again.";

        this.rightLabel = "Back";
      }

      this.leftLabel = null;
      break;
    case 15:
      this.title = Contact.getString((short) 763);

      this.message = Contact.getString((short) 254);

      this.leftLabel = null;
      this.rightLabel = Contact.getString((short) 14);

      startTimeout();

      break;
    case 16:
      this.title = Contact.getString((short) 135);

      this.message = Contact.getString((short) 409);

      this.rightLabel = Contact.getString((short) 6);

      break;
    // No title or message is set. Display2 moves on to the main screen after two seconds, well
    // before the 60-second timeout.
    case 17:
      this.leftLabel = null;
      this.rightLabel = null;

      startTimeout();

      Thread startTimerThread = new Thread(new Display2(this));
      startTimerThread.start();
      break;
    case 9999:
      this.title = Contact.getString((short) 135);

      this.message = Contact.getString((short) 136);

      setAnimating(false);

      // The left label gives the retry path in confirmAction, and the right one quits.
      this.leftLabel = Contact.getString((short) 69);

      this.rightLabel = Contact.getString((short) 38);

      cancelTimer();

      break;
    default:
    }

    // Re-wraps the newly set message so the next paint has matching lines.
    layoutText();
  }

  /**
   * The duration depends on screenId, so setScreen must store the id before calling this. Card 5,
   * for example, waits 300000 ms, five minutes. Ids 8, 9, 10 and 9999 get -1 and unlisted ids get
   * 0, and both leave no timer scheduled.
   */
  public void startTimeout()
  {
    cancelTimer();
    timeout = null;

    long timeoutDuration = 0L;
    switch (this.screenId) {
    case 1:
      timeoutDuration = 120000L;
      break;
    case 2:
      timeoutDuration = 60000L;
      break;
    case 5:
      timeoutDuration = 300000L;
      break;
    case 6:
      timeoutDuration = 60000L;
      break;
    case 7:
      timeoutDuration = 60000L;
      break;
    case 8:
    case 9:
    case 10:
    case 9999:
      timeoutDuration = -1L;
      break;
    case 11:
      timeoutDuration = 60000L;
      break;
    case 13:
      timeoutDuration = 120000L;
      break;
    case 15:
      timeoutDuration = 60000L;
      break;
    case 17:
      timeoutDuration = 60000L;
      break;
    default:
    }

    if (timeoutDuration > 0L) {
      timeout = new Timer();
      // When it fires, TimeoutTask quits the application.
      timeout.schedule(new TimeoutTask(this), timeoutDuration);
    }
  }

  /**
   * The static reference is kept after cancelling; startTimeout clears and replaces it.
   */
  public void cancelTimer()
  {
    if (timeout != null)
      timeout.cancel();
  }

  /**
   * Passing true only allows animation; paint starts the animator on its next call.
   */
  public void setAnimating(boolean animating)
  {
    this.animating = animating;
    if ((!animating) && (animator != null)) {
      animator.halt();
      animator = null;
    }
  }

  /**
   * Right soft key. Most branches stop the spinner and the timer first, so neither can act after
   * the card is left.
   */
  private void performSoftKeyAction()
  {
    switch (introState) {
    case 2:
      switch (this.screenId) {
      case 1:
      case 5:
        setAnimating(false);
        cancelTimer();
        controller.getSessionControllerInstance().resetAuth();
        controller.showConnectScreen(ConnectScreen.LOGIN_FORM);

        break;
      case 2:
      case 9999:
        Nimbuzz.quit();

        break;
      case 6:
        setAnimating(false);
        cancelTimer();
        // Drops the pending language-list request and its callback before going to the login form.
        Contact.cancelWebRequest();
        Contact.setCallback(null);
        controller.showConnectScreen(ConnectScreen.LOGIN_FORM);

        break;
      case 8:
      case 9:
        setAnimating(false);
        cancelTimer();
        // The running animator was halted just above; this re-arms the spinner from frame 0 for
        // the card's next showing.
        this.animating = true;
        this.animationIndex = 0;
        controller.showConnectScreen(ConnectScreen.LOGIN_FORM);

        break;
      case 10:
        setAnimating(false);
        cancelTimer();
        this.animating = true;
        this.animationIndex = 0;
        controller.showConnectScreen(ConnectScreen.REGISTRATION_FORM);

        break;
      case 11:
      case 12:
        setAnimating(false);
        cancelTimer();
        Contact.cancelWebRequest();
        Contact.setCallback(null);
        // Without a string table there is no start screen to return to, so the application quits.
        if (Contact.hasStringTable())
          controller.showConnectScreen(ConnectScreen.START);
        else
          Nimbuzz.quit();
        break;
      case 13:
      case 14:
        setAnimating(false);
        cancelTimer();
        Contact.cancelWebRequest();
        Contact.setCallback(null);
        if (Contact.hasStringTable())
          controller.showPanel(2);
        else
          controller.showPanel(1);
        break;
      case 15:
      case 16:
        setAnimating(false);
        cancelTimer();
        Contact.cancelWebRequest();
        Contact.setCallback(null);
        controller.showConnectScreen(ConnectScreen.LOGIN_FORM);
      default:
      }

      break;
    default:
    }
  }

  /**
   * Left soft key; only cards 12 and 9999 react. Card 12 reopens card 11, which asks for the
   * language list again. Card 9999 reopens card 2 and retries the connection.
   */
  private void confirmAction()
  {
    switch (introState) {
    case 2:
      switch (this.screenId) {
      case 12:
        controller.openCardScreen(11, true, (short) 2);
       
        break;
      case 9999:
        setAnimating(false);
        this.animating = true;
        this.animationIndex = 0;
        controller.openCardScreen(2, true, (short) 2);
        controller.retryConnection();

        break;
      default:
      }

      break;
    default:
    }
  }

  public void keyPressed(int keyCode)
  {
    int gameAction;
    try {
      // getGameAction throws IllegalArgumentException for a code with no game action, so 0 is used
      // instead.
      gameAction = getGameAction(keyCode);
    } catch (IllegalArgumentException e) {
      gameAction = 0;
      e.printStackTrace();
    }

    // Arrow keys are excluded from the soft-key match, and the left-key test runs first.
    if ((keyCode == ItemContainer.extraLeftKey) || ((!controller.isArrowKey(keyCode)) && (ItemContainer.matchesKey(keyCode, gameAction, true))))
    {
      confirmAction();

    }
    else if ((keyCode == ItemContainer.extraRightKey) || ((!controller.isArrowKey(keyCode)) && (ItemContainer.matchesKey(keyCode, gameAction, false))))
    {
      performSoftKeyAction(); return;
    }
  }

  public void pointerPressed(int x, int y)
  {
    this.pointerTarget = -1;

    if (leftSoftKey.isInActionArea(x, y))
      this.pointerTarget = -3;
    else if (rightSoftKey.isInActionArea(x, y))
      this.pointerTarget = -2;
  }

  public void pointerReleased(int x, int y)
  {
    if ((leftSoftKey.isInActionArea(x, y)) && (this.pointerTarget == -3))
      confirmAction();
    else if ((rightSoftKey.isInActionArea(x, y)) && (this.pointerTarget == -2))
      performSoftKeyAction();
  }

  /**
   * Whether this is a first launch is read before saveLanguageFile and loadStrings change what the
   * string table holds. On a first launch the account connects; otherwise the UI is refreshed and
   * the card returns to the previous screen.
   */
  public void onDataReceived(byte[] data) {
    boolean firstLaunch = Contact.hasStringTable() ? false : true;

    Contact.saveLanguageFile(data);
    ContactGroup group = null;

    FontFactory.clearAll();
    if (!firstLaunch) {
      // The group must be looked up under its old-language name before loadStrings replaces the
      // strings.
      group = Contact.findGroup(Contact.getString((short) 328));

    }

    Contact.loadStrings(data);
    setAnimating(false);
    cancelTimer();
    if (!firstLaunch) {
      controller.clearCustomContent();
      controller.refreshAll();

      // relabel the group with the newly loaded language
      group.name = Contact.getString((short) 328);

      controller.showPrevious();
      controller.getMainScreen().setVisible(true);
    }
    else {
      controller.connectAccount();
    }
  }
  /**
   * Only card 15 acts: command 3 opens the login form and command 40 the SMS login form.
   */
  public void onFireKey(int command) {
    switch (screenId)
    {
    case 15:
      switch (command)
      {
      case 3:
        controller.showConnectScreen(ConnectScreen.LOGIN_FORM);
        return;
      case 40:
        controller.showConnectScreen(ConnectScreen.SMS_LOGIN_FORM);
        return;
      default:
        return;
      }
    default:
      break;
    }
  }

  /**
   * The password service's answer while card 15 shows ("key=value" lines; "result=ok" when the
   * SMS goes out): the dialog of a sent password (showPasswordSentDialog 3: text 125, FIRE leads to the
   * login form 5) or of a refusal (showPasswordRefusedDialog 5: text 123, FIRE leads to the login form 3).
   */
  private void onPasswordSmsAnswer(String text) {
    if (screenId != 15) {
      return;
    }
    boolean sent = false;
    int start = 0;
    // Scans the text line by line, and any line that trims to "result=ok" marks it sent. Example:
    // "status=1\nresult=ok" checks "status=1", then "result=ok", so the password counts as sent.
    while (start < text.length()) {
      int end = text.indexOf('\n', start);
      if (end < 0) {
        end = text.length();
      }
      if (text.substring(start, end).trim().equals("result=ok")) {
        sent = true;
      }
      start = end + 1;
    }
    if (sent) {
      showPasswordSentDialog(3);
    } else {
      showPasswordRefusedDialog(5);
    }
  }

  /**
   * A request of a card failed: the language list shows card 12 (Retry asks again), the
   * language file card 14 (Back returns to the list), and the password by SMS the dialog of a
   * refusal.
   */
  public void onRequestFailed(int kind) {
    switch (screenId) {
    case 11:
      setAnimating(false);
      cancelTimer();
      controller.openCardScreen(12, false, (short) 2);
      break;
    case 13:
      setAnimating(false);
      cancelTimer();
      controller.openCardScreen(14, false, (short) 2);
      break;
    case 15:
      showPasswordRefusedDialog(5);
      break;
    default:
    }
  }

  /**
   * A null list keeps the earlier languageList.
   */
  public void onListLoaded(Vector list) {
    setAnimating(false);
    cancelTimer();
    if (list != null) {
      FontFactory.languageList = list;
    }
    // Panel 2 is shown when strings are loaded and panel 1 when they are not, as on the
    // language-download branches.
    if (Contact.hasStringTable()) {
      controller.showPanel(2);
    } else
      controller.showPanel(1);
  }
  /**
   * Only command 3 acts; it opens dialog 40 with string 125 and this card as listener.
   */
  public void showPasswordSentDialog(int command) {
    switch (command)
    {
    case 3:
      setAnimating(false);
      cancelTimer();
      controller.openDialog(40, null, Contact.getString((short) 125), this);
      break;
    default:
    }
  }
  /**
   * Only command 5 acts; it opens dialog 3 with string 123 and this card as listener.
   */
  public void showPasswordRefusedDialog(int command) {
    switch (command)
    {
    case 5:
      setAnimating(false);
      cancelTimer();
      controller.openDialog(3, null, Contact.getString((short) 123), this);
      break;
    default:
    }
  }

  /**
   * Runs on its own thread for card 17. After a two-second sleep it shows the main screen, marks
   * the first screen shown and hides the main screen; an interrupt does the same steps at once.
   */
  private class Display2
    implements Runnable
  {
    private final IntroCanvas canvas;

    public Display2(IntroCanvas introcanvas)
    {
      canvas = introcanvas;
    }

    public void run()
    {
      try
      {
        Thread.sleep(2000L);
        canvas.controller.showMainScreen();
        canvas.controller.setFirstScreenShown(true);
        canvas.controller.getMainScreen().setVisible(false);
        
        return;
      }
      catch (InterruptedException e)
      {
    	  
    	  canvas.controller.showMainScreen();
          canvas.controller.setFirstScreenShown(true);
         canvas.controller.getMainScreen().setVisible(false);
        e.printStackTrace();
        return;
      }
      finally
      {
      }
    }
  }

  /**
   * Runs on the Timer's thread when a card's timeout expires and quits the application whether or
   * not the spinner is running.
   */
  private class TimeoutTask extends TimerTask
  {
    private final IntroCanvas canvas;

    private TimeoutTask(IntroCanvas introcanvas)
    {
      canvas = introcanvas;
    }

    public void run()
    {
      if (canvas.animating)
      {
        Nimbuzz.quit();
      }
      else
        Nimbuzz.quit();
    }
  }
}
