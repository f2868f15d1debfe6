package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The list of the server's gateways to other chat networks (FontFactory.getGatewayIds), one row
 * each. A gateway the application reports as logged in (gatewayLoggedIn) gets a mark at the end
 * of its row.
 */
public class GatewayScreen extends ItemContainer
{
  /** Colour of the logged-in mark. */
  private static final int MARK = 0x2E9E3E;

  /** Ids of the gateways logged in, e.g. "msn". */
  private final Vector loggedIn = new Vector();

  public void buildMenu()
  {
    items.removeAllElements();
    Vector ids = FontFactory.getGatewayIds();
    for (int i = 0; i < ids.size(); i++) {
      items.addElement(ids.elementAt(i));
    }
    setRightLabel(Contact.getString((short) 14));
  }

  /** The gateway serverId (its first label, e.g. "msn") reported a successful login. */
  public void gatewayLoggedIn(String serverId)
  {
    if (!loggedIn.contains(serverId)) {
      loggedIn.addElement(serverId);
    }
    repaint();
  }

  /** The rows, then a mark on the logged-in ones (rows are as high as ItemContainer's). */
  public void paintContent(Graphics g)
  {
    super.paintContent(g);
    int rowHeight = styleSet.getHeight() + 4;
    int size = styleSet.getHeight() / 2;
    int x = getWidth() - getRightInset() - size - 4;
    int y = menuTop;
    g.setColor(MARK);
    for (int i = scrollTop; i < items.size() && y < getHeight() - getFooterHeight(); i++) {
      if (loggedIn.contains(items.elementAt(i))) {
        g.fillArc(x, y + (rowHeight - size) / 2, size, size, 0, 360);
      }
      y += rowHeight;
    }
  }

  public void onRightKey()
  {
    controller.showMainScreen();
  }
}
