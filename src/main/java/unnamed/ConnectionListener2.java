/*
 * Callback contract for a dialog's three keys; each callback gets the dialog's mode back, so one
 * listener can serve several dialogs.
 */
package unnamed;

/**
 * Listener of a dialog (ComposeScreen): the dialog hands its mode back as the command. FIRE gives
 * onFireKey, the left soft key onDismissed and the right soft key onCancelled. Implemented by
 * Contact, IntroCanvas, ChatMenuScreen, ChatWindow and MessageHandler.
 */
public interface ConnectionListener2
{
  void onFireKey(int dialogMode);

  void onDismissed(int dialogMode);

  void onCancelled(int dialogMode);
}
