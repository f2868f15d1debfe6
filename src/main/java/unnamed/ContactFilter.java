/*
 * Holds an on/off state for the contact-list filter and asks the owner to repaint each time it
 * changes.
 */
package unnamed;

/**
 * Contact-list filter of the app object, switched on by start() and off by stop().
 */
public class ContactFilter {

  private final Contact owner;
  private boolean active;

  public ContactFilter(Contact owner) {
    this.owner = owner;
  }

  public void start() {
    active = true;
    owner.repaintScreen();
  }

  public void stop() {
    active = false;
    owner.repaintScreen();
  }
}
