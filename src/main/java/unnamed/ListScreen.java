/*
 * Mirrors the language vector into rows on build and maps a chosen row back to its code by the
 * same index, so the rows and that vector must stay in step between build and choice.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import java.util.Vector;

/**
 * The language list: the languages the server offered (FontFactory.languageList), one row each.
 * Choosing one saves it and shows the card that downloads its texts (intro screen 13). Screen id
 * 1 is the first start, when no texts are loaded yet: it has no soft-key labels and its right
 * soft key quits. Screen id 2 has texts; its right soft key returns to the start screen.
 */
public class ListScreen extends ItemContainer
{
  /** Intro screen that downloads the chosen language. */
  private static final int DOWNLOAD_CARD = 13;

  /** Start screen shown when the list is left with texts loaded. */
  private static final int START_SCREEN = 27;

  private final int screenId;

  /** The offered languages: String[] {code, name} or a code. */
  private Vector languages = null;

  public ListScreen(int screenId)
  {
    this.screenId = screenId;
  }

  /** Fills the rows from the offered languages. */
  public void build()
  {
    reset();
    // Kept in a field so onItemSelected indexes the very vector the rows were built from.
    languages = FontFactory.languageList;
    if (languages != null) {
      for (int i = 0; i < languages.size(); i++) {
        Object language = languages.elementAt(i);
        if (language instanceof String[]) {
          String[] pair = (String[]) language;
          // Shows the last element, the name of a {code, name} pair; element 0 is taken as the
          // code on choice.
          items.addElement(pair[pair.length - 1]);
        } else {
          items.addElement(language);
        }
      }
    }
    if (screenId != 1) {
      setLeftLabel(Contact.getString((short) 10));
      setRightLabel(Contact.getString((short) 14));
    }
    refresh();
  }

  public void onLeftKey()
  {
    // A negative selection means no row is chosen, and the key then does nothing.
    if (selected >= 0) {
      onItemSelected(selected);
    }
  }

  /** Saves the chosen language code and starts downloading its texts. */
  public void onItemSelected(int index)
  {
    Object language = languages.elementAt(index);
    // A plain entry serves as its own code through toString.
    String code = language instanceof String[] ? ((String[]) language)[0] : language.toString();
    Contact.saveLanguage(code);
    controller.openCardScreen(DOWNLOAD_CARD, true, (short) 2);
  }

  public void onRightKey()
  {
    if (screenId == 1) {
      Nimbuzz.quit();
    } else {
      controller.showConnectScreen(START_SCREEN);
    }
  }
}
