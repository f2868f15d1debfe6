/*
 * Shows one avatar and keeps it current by sending requests through the controller. The image
 * itself is never stored here but looked up in the avatar store on every paint, so a reply that
 * stores a new image appears on the next repaint. open builds the screen, installs it as the
 * current and active container, sends discovery and then the first check; the left key repeats the
 * check.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The picture (avatar) of a contact, or the user's own: shown in a box of 48 by 48 pixels under
 * the name, the "no_avatar" image while there is none. Opening it discovers the avatar service
 * (Contact.discoverAvatarService, NAvatDisc, whose answer asks for the own avatar) and asks for the
 * contact's avatar (Contact.requestAvatar, NAvatReq), or, once its md5 is known, whether it changed
 * (Contact.requestAvatarCheck, NAvatChckU). The code's avatar receiver (Contact.handleAvatarIq)
 * keeps the image and repaints the screen. The left soft key checks again; the right soft key
 * goes back to the main screen.
 */
public class AvatarScreen extends ItemContainer
{
  /** Size of the picture box, the height and width the client asks the avatars for. */
  static final int SIZE = 48;

  /** Text of the left soft key; no code that reads the string table fixes the id. */
  private static final short CHECK_TEXT = 903;

  /** Bare address of the contact; the own when the screen is about the user. */
  private final String jid;
  private final String name;

  private AvatarScreen(String jid, String name)
  {
    this.jid = jid;
    this.name = name;
  }

  /** Shows the picture of the contact, or the own picture when contact is null. */
  static void open(RosterItem contact)
  {
    Contact controller = Contact.getApp();
    // A null contact means the user's own bare address, which also becomes the title.
    String jid = contact != null ? contact.jid : controller.getBareJid();
    AvatarScreen screen = new AvatarScreen(jid, contact != null ? contact.getDisplayName() : jid);
    screen.prepare();
    controller.setCurrentScreen(screen);
    controller.setActiveContainer(screen);
    controller.discoverAvatarService();
    screen.check();
  }

  /** Asks for the avatar, or whether it changed when one is known. */
  void check()
  {
    Contact avatars = Contact.getAvatarStore();
    // Without an avatar store there is no hash, so the full avatar is requested.
    String md5 = avatars != null ? avatars.getAvatarHash(jid) : null;
    // With a known md5 only a change check is sent instead of the whole picture.
    if (md5 != null) {
      controller.requestAvatarCheck(jid, md5);
    } else {
      controller.requestAvatar(jid);
    }
  }

  /** The contact's avatar the client keeps (the avatar table of Contact.avatarStore), or null. */
  public Image getAvatar()
  {
    Contact avatars = Contact.getAvatarStore();
    return avatars != null ? avatars.getAvatar(jid) : null;
  }

  /** The image shown: the avatar, or the "no_avatar" image. */
  public Image shownImage()
  {
    Image avatar = getAvatar();
    return avatar != null ? avatar : FontFactory.getImage("no_avatar");
  }

  public void buildMenu()
  {
    setTitle(name);
    items.removeAllElements();
    items.addElement(jid);
    setLeftLabel(Contact.getString(CHECK_TEXT));
    setRightLabel(Contact.getString((short) 14));
  }

  public void onLeftKey()
  {
    check();
  }

  public void onRightKey()
  {
    controller.showMainScreen();
  }

  /** The row, then the picture in its box. */
  public void paintContent(Graphics g)
  {
    super.paintContent(g);
    int x = getLeftInset() + 3;
    // The box starts 4 pixels below the single row that shows the address.
    int y = menuTop + getRowHeight() + 4;
    g.setColor(0x999999);
    // The frame lies one pixel outside the box, so it spans SIZE + 2 pixels each way.
    g.drawRect(x - 1, y - 1, SIZE + 1, SIZE + 1);
    Image image = shownImage();
    if (image != null) {
      // The clip is saved and restored, so a larger image is cut to the box without also cutting
      // whatever is drawn later.
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      g.clipRect(x, y, SIZE, SIZE);
      g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
  }
}
