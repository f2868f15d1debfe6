/*
 * Shows a contact's reported position under the contact's name: latitude and longitude on one row,
 * and the accuracy after a plus-minus sign on the next.
 */
package unnamed;

/**
 * Shows where a contact is: the name as title, then the latitude and longitude and the accuracy
 * the contact reported. update() lays it out again.
 */
public class GeoLocation extends ItemContainer
{
  private final String name;
  private final String latitude;
  private final String longitude;
  private final String accuracy;

  public GeoLocation(String name, String latitude, String longitude, String accuracy)
  {
    this.name = name;
    this.latitude = latitude;
    this.longitude = longitude;
    this.accuracy = accuracy;
    // Called only after the fields are set, because buildMenu reads them and the base constructor
    // runs before they are assigned.
    prepare();
  }

  public void buildMenu()
  {
    setTitle(name);
    items.removeAllElements();
    items.addElement(latitude + ", " + longitude);
    items.addElement("\u00B1" + accuracy);
    setRightLabel(Contact.getString((short) 14));
  }

  /** Lays the screen out again and repaints it. */
  public void update()
  {
    refresh();
  }

  public void onRightKey()
  {
    controller.showMainScreen();
  }
}
