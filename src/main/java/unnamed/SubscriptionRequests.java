/*
 * Keeps a lasting copy of incoming subscription requests in list 5 of the phone's store. Each
 * entry carries the bare JID of the account it arrived for, so entries of several accounts can sit
 * in one list. stored and answered change the list under the class lock and count each change.
 * find reads and scans the whole list on every call. restore loads the list and adds the logged-in
 * account's entries that are not already in the in-memory waiting vector.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

/**
 * The subscription requests waiting for an answer (Contact.getSubscriptionRequests), kept on the phone too
 * (NSubscReq, list 5 of Contact.openStore, in the format of the other lists: the address as
 * statusMessage, the name as displayName): a request is stored when it arrives, dropped when it
 * is answered or withdrawn, and the stored ones wait again after the next login (restore).
 */
final class SubscriptionRequests
{
  /** The list (Contact.openStore kind) of the stored requests. */
  static final int LIST = 5;

  /** Counts the changes of the stored requests, so a list of them can tell it is out of date. */
  private static int changes;

  private SubscriptionRequests()
  {
  }

  /**
   * Callers compare it with a value read earlier; it grows by one for each entry stored or
   * removed.
   */
  static synchronized int changes()
  {
    return changes;
  }

  /** A request arrived and waits: it is stored unless it is already. */
  static synchronized void stored(RosterItem request)
  {
    if (request == null || find(request.jid) != null) {
      return;
    }
    // find compares the stored statusMessage with a request's jid, so the address must keep
    // landing in that field through this constructor.
    Contact entry = new Contact(0, request.jid, request.getName(), null, false);
    // the account the request is for: the store is the phone's, not the account's
    entry.jid = Contact.getApp().getBareJid();
    Contact.addEntry(LIST, entry, "");
    changes++;
  }

  /** The request was answered or withdrawn: it is no longer stored. */
  static synchronized void answered(RosterItem request)
  {
    Contact entry = request == null ? null : find(request.jid);
    if (entry != null) {
      // The entry's actionCode is what identifies its record for removal.
      Contact.removeRecord(LIST, entry.actionCode);
      changes++;
    }
  }

  /** The stored entry of the address for the own account, or null. */
  private static Contact find(String jid)
  {
    Vector stored = Contact.loadEntries(LIST, false);
    for (int i = 0; stored != null && i < stored.size(); i++) {
      Contact entry = (Contact) stored.elementAt(i);
      // Address and account compare case-insensitively. The same sender stored for another account
      // does not match, so each account keeps its own entry.
      if (entry.statusMessage.equalsIgnoreCase(jid) && isOwn(entry)) {
        return entry;
      }
    }
    return null;
  }

  /** Whether the stored entry is a request for the account logged in. */
  private static boolean isOwn(Contact entry)
  {
    return entry.jid != null && entry.jid.equalsIgnoreCase(Contact.getApp().getBareJid());
  }

  /**
   * After the login: the own account's stored requests not waiting in memory wait again. The
   * class lock is not held while the waiting list is (the reader thread takes them the other
   * way round).
   */
  static void restore()
  {
    Vector stored;
    // Only the load holds the class lock. It is released before the waiting vector is locked, so
    // the two locks are never held together here.
    synchronized (SubscriptionRequests.class) {
      stored = Contact.loadEntries(LIST, false);
    }
    Vector waiting = Contact.getSubscriptionRequests();
    // With nothing stored, the method returns before the waiting vector is created.
    if (stored == null || stored.size() == 0) {
      return;
    }
    if (waiting == null) {
      waiting = Contact.getOrCreateSubscriptionRequests();
    }
    synchronized (waiting) {
      for (int i = stored.size() - 1; i >= 0; i--) {
        Contact entry = (Contact) stored.elementAt(i);
        // Entries of other accounts start as found and are never added. A match in the waiting
        // vector sets the flag; further matches only set it again.
        boolean found = !isOwn(entry);
        for (int j = 0; j < waiting.size(); j++) {
          if (((RosterItem) waiting.elementAt(j)).jid.equalsIgnoreCase(entry.statusMessage)) {
            found = true;
          }
        }
        if (!found) {
          // An empty stored name gives the restored item a null name.
          waiting.addElement(new RosterItem(entry.statusMessage, entry.displayName.length() > 0 ? entry.displayName : null,
              null, null, 8, null));
        }
      }
    }
  }
}
