/*
 * A menu screen lists the stored templates by their text, which is held in each Contact's jid2.
 * buildMenu reloads them from storage whenever they change. The options key pushes a menu panel of
 * freshly made Contact entries, and onEntryChosen tells them apart by reference. New and Edit open
 * the composer and keep the target in editing until onTextEntered stores the typed text. Choosing
 * a row or pressing the right key makes the chats container current again.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

import javax.microedition.lcdui.TextField;

/**
 * The stored templates (NTmplts, Contact.loadTemplates), a row each, opened from the chat menu:
 * FIRE starts a message to the chat's contact with the selected text; the left soft key offers
 * New (type a text, stored as a new template), Edit (change the selected one, stored under its
 * record; both Contact.saveTemplate) and Delete (the selected one, Contact.deleteTemplate); the
 * right soft key goes back to the chat.
 */
final class TemplateList extends ItemContainer implements ItemListener, Recipient
{
  /**
   * Texts of the title and the options. No code that reads the string table fixes these ids;
   * 21 is the chat menu's entry, 26 the logs' delete.
   */
  private static final short TEMPLATES_TEXT = 21;
  private static final short OPTIONS_TEXT = 15;
  static final short NEW_TEXT = 985;
  static final short EDIT_TEXT = 986;
  private static final short DELETE_TEXT = 26;
  private static final short OK_TEXT = 10;
  private static final short CANCEL_TEXT = 14;

  /** Most characters of a template typed in the editor, as of a message. */
  private static final int MAX_TEMPLATE = 1000;

  private final RoomEventSender chats;
  private final RosterItem contact;
  /**
   * Row i shows templates[i].jid2, so list indices address this array directly. It starts empty,
   * never null, so the key handlers are safe to call before the first buildMenu.
   */
  private Contact[] templates = new Contact[0];

  /** The entries of the options menu, told apart by identity when one is chosen. */
  private Contact newEntry;
  private Contact editEntry;
  private Contact deleteEntry;

  /** The template the editor is open for: a new one (record id -1) or a stored one. */
  private Contact editing;

  TemplateList(RoomEventSender chats, RosterItem contact)
  {
    this.chats = chats;
    this.contact = contact;
  }

  /** The templates in the order of the rows. */
  Contact[] getTemplates()
  {
    return templates;
  }

  public void buildMenu()
  {
    setTitle(Contact.getString(TEMPLATES_TEXT));
    Vector stored = Contact.loadTemplates();
    // A null result from loadTemplates counts as no templates.
    templates = new Contact[stored == null ? 0 : stored.size()];
    if (stored != null) {
      stored.copyInto(templates);
    }
    items.removeAllElements();
    for (int i = 0; i < templates.length; i++) {
      items.addElement(templates[i].jid2);
    }
    // After a delete the list can shrink. The selection is clamped to the last row, or to -1 when
    // none remain, and onLeftKey then offers New alone.
    if (selected >= items.size()) {
      selected = items.size() - 1;
    }
    setLeftLabel(Contact.getString(OPTIONS_TEXT));
    setRightLabel(Contact.getString(CANCEL_TEXT));
  }

  /** Reads the templates again, after a change. */
  private void reload()
  {
    buildMenu();
    setDirty(true);
    repaint();
  }

  /** Back to the chat, with the editor open on the template's text. */
  public void onItemSelected(int index)
  {
    // The index is checked against templates, the array the text is read from.
    if (index >= 0 && index < templates.length) {
      onRightKey();
      chats.write(contact, templates[index].jid2);
    }
  }

  /** Opens the options: New, and Edit and Delete while a template is selected. */
  public void onLeftKey()
  {
    // New objects on every opening, so an entry left from an earlier menu never matches by
    // identity in onEntryChosen.
    newEntry = new Contact(0, Contact.getString(NEW_TEXT), false, false);
    editEntry = new Contact(0, Contact.getString(EDIT_TEXT), false, false);
    deleteEntry = new Contact(0, Contact.getString(DELETE_TEXT), false, false);
    Contact[] entries = selected >= 0 && selected < templates.length
        ? new Contact[] { newEntry, editEntry, deleteEntry } : new Contact[] { newEntry };
    getStack().removeAllElements();
    getStack().push(Contact.createMenuPanel(entries, this, this, null));
    repaint();
  }

  public void onEntryChosen(Contact entry)
  {
    getStack().removeAllElements();
    if (entry == newEntry) {
      // A blank Contact with empty text opens the composer empty.
      edit(new Contact("", "", false));
    } else if (entry == editEntry && selected >= 0 && selected < templates.length) {
      edit(templates[selected]);
    } else if (entry == deleteEntry && selected >= 0 && selected < templates.length) {
      Contact.deleteTemplate(templates[selected]);
      reload();
    }
  }

  private void edit(Contact template)
  {
    editing = template;
    // The list's title becomes the composer's; input is unrestricted in kind and limited to
    // MAX_TEMPLATE characters.
    controller.openComposer(this, null, title, template.jid2, MAX_TEMPLATE, TextField.ANY, false,
        Contact.getString(OK_TEXT), Contact.getString(CANCEL_TEXT), false);
  }

  /** The editor's text is stored in the template; empty text stores nothing. */
  public void onTextEntered(String text)
  {
    Contact template = editing;
    // Cleared before the checks, so a cancelled or empty entry leaves no target behind for the
    // next text.
    editing = null;
    if (template != null && text != null && text.length() > 0) {
      // The text replaces jid2 on the same object, so an edited template keeps the record it was
      // loaded with.
      template.jid2 = text;
      Contact.saveTemplate(template);
      reload();
    }
  }

  public void onItemChanged(int reason)
  {
  }

  public void onPanelClosed(int screenState)
  {
  }

  public void onRightKey()
  {
    controller.setCurrentScreen(chats);
    controller.setActiveContainer(chats);
  }
}
