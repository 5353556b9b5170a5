/*
 * Keeps one browser view (the host treats it as a tab): a history list of pages with a selected
 * entry, two soft commands, its open menus and one pending connection, and paints the selected
 * page. Keys arrive through handleKey or dispatchKey; dispatchKeyCode hands them to an open menu
 * or popup first, otherwise turns them into host actions, focus moves in moveFocus, scrolling in
 * scrollBy (which also slides the header bar in and out) or activation of the focused element.
 * paint draws the header, the line backgrounds and each visible element through paintItem, and
 * records lastTop, firstVisible, lastVisible and lastFocus, which key handling and moveFocus read
 * later. Views are chained through setChild; dispose cancels the connection, detaches every page,
 * disposes the child and unlinks from the parent, leaving host null so later markDirty calls do
 * nothing.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class Display2 {

   /**
    * The owning canvas, which supplies commands, menus, actions and repaint requests; dispose sets
    * it to null, after which markDirty and requestRedraw do nothing.
    */
   BrowserCanvas host;
   /**
    * Menu that takes keys and soft-command updates while its state is 1; level 0 uses the host's
    * main menu, and setContainer swaps in the container's menu.
    */
   Menu menuPanel;
   /**
    * Parent and child links are set together by setChild and cleared together by dispose, so each
    * side can reach the other.
    */
   private Display2 parent;
   private Display2 child;
   /**
    * Soft commands run by key -6 (left) and -7 (right); setCommands may replace the right one with
    * the history command.
    */
   Command leftCommand;
   Command rightCommand;
   /**
    * Context menu placed by showPopup; dispatchKeyCode drops the reference once key handling
    * leaves its state at 0.
    */
   Menu popup;
   /**
    * Visited pages, oldest first, with selectedIndex naming the shown one; entries are added in
    * addItem, removed through releaseCache action 4, and the list becomes null after dispose.
    */
   Vector items;
   /**
    * Pages held apart from the history list; dispose detaches each of them and empties the table.
    */
   private Hashtable itemCache;
   /**
    * Index of the shown page in items, or -1 when none; setSelectedIndex and findSelectableIndex
    * pass it as a byte.
    */
   private int selectedIndex;
   /**
    * Connection working for this view; a different task replacing it, or a return to state 0,
    * cancels it.
    */
   Connection pendingTask;
   /**
    * State values the code tests: 0 restores the go command and cancels the pending task, 1 is
    * what isWaiting reports, 1 and 3 count as busy for isBusy and canAct, and dispose sets 2.
    */
   private byte state;
   /**
    * Nesting level from the constructor: above 0, selection moves and most key actions are refused
    * and history keeps at most 3 entries.
    */
   byte depth;
   String title;
   /**
    * Paging values, reset to offset 0 and count 1 each time state 1 is entered.
    */
   int pageOffset;
   int pageCount;
   /**
    * When set, keys and soft commands go to it instead of this view's own handling.
    */
   FavoriteManager container;

   /**
    * Defaults to level 0, which gets the main menu and the go command.
    */
   public Display2(BrowserCanvas canvas) {
      this(canvas, (byte)0);
   }

   /**
    * Every field is written out before the level is applied, so the switch below already sees
    * host, depth and an empty items list in place.
    */
   public Display2(BrowserCanvas canvas, byte level) {
      this.host = null;
      this.menuPanel = null;
      this.parent = null;
      this.child = null;
      this.leftCommand = null;
      this.rightCommand = null;
      this.popup = null;
      this.itemCache = new Hashtable();
      this.selectedIndex = -1;
      this.pendingTask = null;
      this.state = 0;
      this.depth = 0;
      this.title = null;
      this.pageOffset = 0;
      this.pageCount = 1;
      this.container = null;
      this.host = canvas;
      this.depth = level;
      this.items = new Vector();
      // The level picks the soft commands: 0 gets the main menu with go, 1 apply settings and close,
      // 9 apply form and close. Any other level starts without commands.
      switch(level) {
      case 0:
         this.menuPanel = canvas.mainMenu;
         this.setCommands(canvas.goCommand, null);
         break;
      case 1:
         this.setCommands(canvas.applySettingsCommand, canvas.closeCommand);
         break;
      case 9:
         this.setCommands(canvas.applyFormCommand, canvas.closeCommand);
      }

   }

   /**
    * The manager must be non-null; its menu becomes menuPanel, so activePopup and key routing see
    * it instead of the main menu.
    */
   public final void setContainer(FavoriteManager manager) {
      this.container = manager;
      this.menuPanel = this.container.menu;
   }

   public final Menu activePopup() {
      // menuPanel wins when both it and popup are open (state 1); null means neither is open.
      return this.menuPanel != null && this.menuPanel.state == 1?this.menuPanel:(this.popup != null && this.popup.state == 1?this.popup:null);
   }

   public final Display2 deepestChild() {
      // Recurses down the child chain: with A linked to B and B to C, A returns C, B returns C and
      // C returns null.
      if(this.child != null) {
         Display2 deeper;
         return (deeper = this.child.deepestChild()) == null?this.child:deeper;
      } else {
         return null;
      }
   }

   public final void setChild(Display2 next) {
      try {
         // A null argument leaves the link unchanged. Linking a view to itself throws; the catch
         // passes the exception on through sneakyThrow, so it leaves the method unwrapped and
         // undeclared.
         if(next != null) {
            if(next == this) {
               throw new Exception();
            }

            // Both directions are set so dispose can walk down through child and clear the
            // parent's link from below.
            this.child = next;
            next.parent = this;
         }
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }

   }

   public final void setState(int newState) {
      // Repeating the current state does nothing, so a second setState(0) neither resets commands
      // nor cancels again.
      if(this.state != newState) {
         this.state = (byte)newState;
         switch(newState) {
         // States 0 and 3 put the go command back, on the open menu when updateCommands finds one,
         // otherwise on the view, and drop the title.
         case 0:
         case 3:
            if(!this.updateCommands(this.host.goCommand, null)) {
               this.setCommands(this.host.goCommand, null);
            }

            this.title = null;
            break;
         case 1:
            // While waiting only the stop command is offered, and paging starts over.
            this.setCommands(null, this.host.stopLoadCommand);
            this.pageOffset = 0;
            this.pageCount = 1;
         }

         // Only state 0 cancels the connection; state 3 keeps it running while still reporting
         // busy.
         if(this.pendingTask != null && newState == 0) {
            this.pendingTask.cancel();
            this.pendingTask = null;
         }
      }

   }

   private final boolean updateCommands(Command left, Command right) {
      // Commands go to the open menu rather than the view, and only when this view is the host's
      // active tab; menuPanel is tried before popup. A false result tells setState to set them on
      // the view instead.
      boolean updated = false;
      if(this.menuPanel != null && this.menuPanel.state == 1 && this == this.host.getActiveTab()) {
         this.menuPanel.leftCommand = left;
         this.menuPanel.rightCommand = right;
         updated = true;
      } else if(this.popup != null && this.popup.state == 1 && this == this.host.getActiveTab()) {
         this.popup.leftCommand = left;
         this.popup.rightCommand = right;
         updated = true;
      }

      return updated;
   }

   public final void refreshCommands() {
      // Reapplies the current pair so setCommands decides again whether the history command
      // belongs on the right, for example after the selection moved.
      this.setCommands(this.leftCommand, this.rightCommand);
   }

   public final void setCommands(Command left, Command right) {
      // The open menu gets the commands exactly as given, before the history rule below can change
      // the right one kept on the view.
      this.updateCommands(left, right);
      this.leftCommand = null;
      this.rightCommand = null;
      this.leftCommand = left;
      this.rightCommand = right;
      // For a top-level view with go on the left and an empty or history right command, the right
      // one becomes history only when findSelectableIndex(-1) finds an earlier page. With three
      // pages and the last selected, index 1 qualifies unless its mask has bit 1; with the first
      // selected there is none and the right command is cleared.
      if((this.rightCommand == null || this.rightCommand == this.host.historyCommand) && this.depth == 0 && left == this.host.goCommand) {
         if(this.findSelectableIndex(-1) != -1) {
            this.rightCommand = this.host.historyCommand;
            return;
         }

         this.rightCommand = null;
      }

   }

   public final void setPendingTask(Connection task) {
      // A different task cancels the old one; passing the same task again keeps it running, and
      // null cancels the old one and leaves none.
      if(this.pendingTask != null && task != this.pendingTask) {
         this.pendingTask.cancel();
      }

      this.pendingTask = null;
      this.pendingTask = task;
   }

   public final void addItem(BrowserConfig item) {
      // Null entries and entries with a negative contentType are ignored.
      if(item != null && item.contentType >= 0) {
         // The limit is historyLimit() plus one at top level and 3 in a nested view.
         int limit = Utils.historyLimit() + 1;
         if(this.isNested()) {
            limit = 3;
         }

         // The forward entries go first, then the oldest ones over the limit. With historyLimit() 5
         // the limit is 6, so a list holding 6 entries with the last one selected loses its oldest
         // entry and holds 6 again after the append.
         int forward = this.items.size() - this.selectedIndex - 1;
         // Entries after the selection are dropped only when the selection is not already last;
         // releaseCache action 4 starts removing right after selectedIndex.
         if(this.selectedIndex != this.items.size() - 1) {
            this.releaseCache((byte)4, forward, 0);
         }

         // Room is left for the entry about to be added. A count of zero or less removes nothing,
         // because releaseCache returns 0 at once for action 4 then.
         int overflow = this.items.size() - (limit - 1);
         this.releaseCache((byte)4, overflow, 0);
         this.items.addElement(item);
         // The new entry becomes the selection, which also clears the host's image cache.
         this.setSelectedIndex((byte)(this.items.size() - 1));
      }
   }

   /**
    * Applies an action to pages: 1 attaches, 2 detaches, 3 detaches once and sets flag 2, 4
    * detaches and removes. Pages after the selection are handled first, then up to count pages
    * from the front of the list, and the number handled is returned.
    */
   public final int releaseCache(byte action, int count, int unused) {
      int processed = 0;

      try {
         if(this.selectedIndex == 0 && this.selectedIndex == -1) {
            return 0;
         }

         int size = this.items.size();
         int last = size - 1;
         // count is capped at the last index, so the front pass never reaches the last page; with
         // 4 pages and count 9 the cap is 3.
         int limit = count > last?last:count;
         // Removing zero or fewer pages is a no-op; the other actions go on, since their forward
         // pass does not depend on count.
         if(limit <= 0 && action == 4) {
            return 0;
         }

         // With at most two pages, an idle view and a count of one or less, attach and detach
         // cover the whole list at once, the selection included.
         if(limit <= 1 && size <= 2 && !this.isBusy() && (action == 1 || action == 2)) {
            return this.applyToItems(action, 0, size, 0);
         }

         // Forward pass: every page after the selection, however large count is; processed starts
         // from its tally.
         processed = this.applyToItems(action, this.selectedIndex + 1, size, 0);
         // What is left of the capped count goes to the oldest pages from index 0 up; a negative
         // rest processes nothing.
         int remaining = limit - processed;
         processed = this.applyToItems(action, 0, remaining, processed);
         // Removed front pages shift the rest down, so selectedIndex drops by the same amount to
         // stay on the same page. Example: six pages, selection 5, count 1: the forward pass finds
         // none, remaining is 1, page 0 goes and the selection becomes 4.
         if(action == 4 && remaining > 0) {
            this.selectedIndex -= remaining;
         }

         Utils.refreshDisplay();
         return processed;
      } catch (Throwable e) {
         return processed;
      }
   }

   private int applyToItems(byte action, int from, int to, int processed) {
      // Handles indices from up to but not including to, skipping slots itemAt cannot read;
      // processed carries on from the caller's tally.
      for(int index = from; index < to; ++index) {
         BrowserConfig item;
         if((item = this.itemAt(index)) != null) {
            if(action == 1) {
               item.attach();
            } else if(action == 2) {
               item.detach();
            } else if(action == 3) {
               // Action 3 acts once per page: the flag 2 it sets stops later calls from detaching
               // again, and moveSelection reopens such pages through the host.
               if(!Utils.hasFlag(item.flags, 2)) {
                  item.setAttached(false);
                  item.flags |= 2;
               }
            } else if(action == 4) {
               item.setAttached(false);
            }

            ++processed;
         }
      }

      // Removal always takes index from, since each removal shifts the next page into that slot;
      // the loop runs to minus from times. Detaching already happened in the loop above, while the
      // indices were still stable.
      for(int index = from; index < to; ++index) {
         if(action == 4) {
            this.items.removeElementAt(from);
         }
      }

      return processed;
   }

   private BrowserConfig itemAt(int index) {
      // Null for a missing or empty list or a negative index; an index past the end throws inside
      // elementAt, which is turned into null too.
      try {
         return this.items != null && !this.items.isEmpty() && index >= 0?(BrowserConfig)this.items.elementAt(index):null;
      } catch (Exception e) {
         return null;
      }
   }

   public final boolean moveSelection(byte direction) {
      // Nested views never change the selection.
      if(this.depth > 0) {
         return false;
      } else {
         byte target;
         // Direction is -1 for an older page and 1 for a newer one; no wrap-around happens at
         // either end.
         if((target = this.findSelectableIndex(direction)) == -1) {
            return false;
         } else {
            // Peeked before setSelectedIndex because peekItem counts from the current selection;
            // called afterwards it would look one step further on.
            BrowserConfig next = this.peekItem(direction);
            this.setSelectedIndex(target);
            this.markDirty(30);
            // Entries with flag 2 set, as releaseCache action 3 leaves them, are reopened through
            // the host. Other entries only get their commands refreshed, which also rechecks the
            // history command.
            if(next != null && Utils.hasFlag(next.flags, 2)) {
               this.host.openPage(next);
            } else {
               this.refreshCommands();
            }

            return true;
         }
      }
   }

   private void setSelectedIndex(byte index) {
      // Every selection change also empties the host's image cache.
      this.selectedIndex = index;
      this.host.clearImageCache();
   }

   private byte findSelectableIndex(int direction) {
      // Returns -1 when nothing is selected or the step would leave either end, so direction -1
      // from 0 and 1 from the last page both fail.
      int size = this.items.size();
      if(this.selectedIndex == -1) {
         return -1;
      } else if(this.selectedIndex == 0 && direction == -1) {
         return -1;
      } else if(this.selectedIndex == size - 1 && direction == 1) {
         return -1;
      } else {
         int target;
         // The wrap to 0 or to the last index applies only to steps the end checks above did not
         // already reject.
         if((target = this.selectedIndex + direction) > size - 1) {
            target = 0;
         }

         if(target < 0) {
            target = size - 1;
         }

         BrowserConfig item;
         // A target whose mask has bit 1 cannot be selected. With four pages, selection 2 and
         // direction 1, index 3 is returned unless its mask has bit 1.
         return (item = this.itemAt(target)) != null && !Utils.hasFlag(item.mask, 1)?(byte)target:-1;
      }
   }

   public final void dispose() {
      // The pending connection is cancelled and the thread yields once so other threads can react
      // before the fields are cleared.
      if(this.pendingTask != null) {
         this.pendingTask.cancel();
         Thread.yield();
      }

      this.pendingTask = null;
      int size = this.items.size();

      // Every page is detached before the list is emptied, and the display refreshed after.
      for(int index = 0; index < size; ++index) {
         BrowserConfig item;
         if((item = this.itemAt(index)) != null) {
            item.setAttached(false);
         }
      }

      this.items.removeAllElements();
      Utils.refreshDisplay();
      if(this.itemCache != null && !this.itemCache.isEmpty()) {
         Enumeration cached = this.itemCache.elements();

         while(cached.hasMoreElements()) {
            ((BrowserConfig)cached.nextElement()).setAttached(false);
         }

         this.itemCache.clear();
      }

      // References are dropped and state 2 is set; from here on markDirty and requestRedraw do
      // nothing because host is null, and items is null.
      this.host = null;
      this.menuPanel = null;
      this.popup = null;
      this.leftCommand = null;
      this.rightCommand = null;
      this.items = null;
      this.itemCache = null;
      this.title = null;
      this.state = 2;
      // The child chain is disposed from the bottom up through recursion before this view leaves
      // its parent.
      if(this.child != null) {
         this.child.dispose();
         this.child = null;
      }

      // The parent's shown page gets flag 2 in stateFlags, which paint treats as a request for a
      // full repaint, and both links are cleared. The parent.child check skips this when the
      // parent has already dropped the link.
      if(this.parent != null && this.parent.child != null) {
         BrowserConfig parentItem;
         if((parentItem = this.parent.currentItem()) != null) {
            parentItem.stateFlags |= 2;
         }

         this.parent.child = null;
         this.parent = null;
      }

      Utils.refreshDisplay();
   }

   /**
    * The page one step away in the given direction, or null when findSelectableIndex gives -1,
    * since itemAt returns null for a negative index.
    */
   private BrowserConfig peekItem(byte direction) {
      BrowserConfig item = null;

      try {
         item = this.itemAt(this.findSelectableIndex(direction));
      } catch (Exception e) {
         ;
      }

      return item;
   }

   /**
    * The shown page, or null when nothing is selected or the list is empty.
    */
   public final BrowserConfig currentItem() {
      BrowserConfig item = null;

      try {
         item = this.itemAt(this.selectedIndex);
      } catch (Exception e) {
         ;
      }

      return item;
   }

   /**
    * States 1 and 3 count as busy; isWaiting below is true only for 1.
    */
   public final boolean isBusy() {
      if(this.state != 1 && this.state != 3) {
         return false;
      } else {
         return true;
      }
   }

   public final boolean isWaiting() {
      return this.state == 1;
   }

   public final void handleKey(int key, int modifier) {
      // A container takes every key, and the modifier is not passed on to it.
      if(this.container != null) {
         this.container.handleKey(key);
      } else {
         this.dispatchKeyCode(key, modifier);
      }

   }

   public final void dispatchKey(int key) {
      // Same as dispatchKeyCode with modifier 0, so key -11 may run the history action and the
      // arrow keys move focus in list order.
      this.dispatchKeyCode(key, 0);
   }

   public final void dispatchKeyCode(int key, int modifier) {
      // The page is read once before routing, so every branch below works on the same one.
      BrowserConfig item = this.currentItem();
      Menu panel;
      // An open menuPanel takes the key first, then an open popup; when the popup closes on this
      // key the reference is dropped so later keys reach the page.
      if((panel = this.menuPanel) != null && panel.state == 1) {
         panel.handleKey(key);
      } else if(this.popup != null && this.popup.state == 1) {
         this.popup.handleKey(key);
         if(this.popup != null && this.popup.state == 0) {
            this.popup = null;
         }
      } else {
         // Without an open menu, keys map to host actions. Most pass through canAct, which refuses
         // them on nested or busy views, without a page, or when the page's mask has bit 4; of the
         // action keys, -1010, -1007, -1004, -8, pound, 1 and 3 skip that check.
         switch(key) {
         case -1012:
            if(this.canAct(false)) {
               this.host.toggleMode();
            }
            break;
         case -1011:
            if(this.canAct(false)) {
               this.host.toggleImages();
            }
            break;
         case -1010:
            // Jumps and repaints even while busy or in a nested view.
            this.jumpToTopOrBottom(item);
            this.host.markDirty();
            return;
         case -1009:
            if(this.canAct(false)) {
               this.host.runAction((byte)30);
            }
            break;
         case -1008:
            if(this.canAct(false)) {
               this.host.runAction((byte)62);
            }
            break;
         case -1007:
            this.host.runAction((byte)24);
            return;
         case -1006:
            if(this.canAct(false)) {
               this.host.runAction((byte)25);
            }
            break;
         case -1005:
            if(this.canAct(false)) {
               this.host.runAction((byte)13);
            }
            break;
         case -1004:
            this.host.runAction((byte)22);
            return;
         case -1003:
            if(this.canAct(false)) {
               this.host.runAction((byte)4);
            }
            break;
         case -1002:
            if(this.canAct(false)) {
               this.host.runAction((byte)28);
            }

            return;
         case -1001:
            if(this.canAct(false)) {
               this.host.runAction((byte)2);
            }

            return;
         case -11:
            // Runs the history action only while the right command is history and the modifier is
            // not 1; otherwise the key is ignored.
            if(this.rightCommand == this.host.historyCommand && modifier != 1) {
               this.host.runAction((byte)12);
               return;
            }
            break;
         case -8:
            this.host.runAction((byte)24);
            return;
         case -7:
            // Soft keys run the stored commands through runCommand, which prefers a container.
            this.runCommand(this.rightCommand);
            return;
         case -6:
            this.runCommand(this.leftCommand);
            return;
         case Canvas.UP:
         case Canvas.DOWN:
         case Canvas.KEY_NUM2:
         case Canvas.KEY_NUM8:
            // UP and 2 move focus back (-1), DOWN and 8 forward (1); the modifier picks list order
            // (0) or the nearest element on the next row (1) in moveFocus.
            this.moveFocus(item, key != Canvas.UP && key != Canvas.KEY_NUM2?1:-1, modifier);
            this.requestRedraw();
            return;
         case Canvas.LEFT:
         case Canvas.RIGHT:
         case Canvas.KEY_NUM4:
         case Canvas.KEY_NUM6:
            if(item == null) {
               return;
            }

            // A page with flag 8 in stateFlags scrolls sideways by an eighth of contentRight: 240
            // gives a step of 30, which RIGHT subtracts from scroll[0] and LEFT adds. scroll is
            // created on first use with both offsets at 0.
            if(Utils.hasFlag(item.stateFlags, 8)) {
               int step = (BrowserCanvas.contentRight >> 3) * (key != Canvas.LEFT && key != Canvas.KEY_NUM4?1:-1);
               if(item.scroll == null) {
                  item.scroll = new short[2];
               }

               item.scroll[0] -= step;
               this.requestRedraw();
               return;
            }

            // Otherwise LEFT and RIGHT page up and down by the visible height less the vertical
            // offset and one text line plus padding and 1, so a line stays on screen across pages.
            // With view height 300, no offset, font height 16 and padding 2, the step is 281.
            int delta = (item.viewHeight() - (item.scroll != null?item.scroll[1]:0) - (Utils.fontHeight(this.host.fontSize) + ContentWriter.padding + 1)) * (key != Canvas.LEFT && key != Canvas.KEY_NUM4?1:-1);
            this.scrollBy(item, delta);
            // lastTop is the scroll position of the last paint; if scrollY still equals it after
            // scrollBy, the focus jumps instead: forward to the last focusable element with a
            // size, backward to the first.
            if(item.lastTop == item.scrollY) {
               if(delta > 0) {
                  for(short index = (short)(item.itemCount - 1); index >= 0; --index) {
                     if(Utils.hasSize(item.widths[index], item.heights[index]) && Utils.isFocusable(item.types[index], item.subtypes[index])) {
                        item.focusIndex = index;
                        item.lastFocus = index;
                        break;
                     }
                  }
               } else if(delta < 0) {
                  for(short index = 0; index < item.itemCount; ++index) {
                     if(Utils.hasSize(item.widths[index], item.heights[index]) && Utils.isFocusable(item.types[index], item.subtypes[index])) {
                        item.focusIndex = index;
                        item.lastFocus = index;
                        break;
                     }
                  }
               }
            }

            this.requestRedraw();
            return;
         case Canvas.FIRE:
         case Canvas.KEY_NUM5:
            // Select runs activateFocused on the shown page, which ignores a null page.
            this.activateFocused(item);
            return;
         case Canvas.KEY_POUND:
            // Runs action 120 without the canAct check; the break leaves the switch just as a
            // return would.
            this.host.runAction((byte)120);
            break;
         case Canvas.KEY_STAR:
            if(this.canAct(false)) {
               this.host.runAction((byte)14);
            }

            return;
         case Canvas.KEY_NUM0:
            if(this.canAct(false)) {
               this.host.runAction((byte)1);
            }

            return;
         case Canvas.KEY_NUM1:
            this.host.runAction((byte)102);
            return;
         case Canvas.KEY_NUM3:
            this.host.runAction((byte)21);
            return;
         case Canvas.KEY_NUM7:
            if(this.canAct(true)) {
               this.host.runAction((byte)12);
            }

            return;
         case Canvas.KEY_NUM9:
            if(this.canAct(true)) {
               this.host.runAction((byte)11);
            }

            return;
         }
      }

   }

   // Handles the select key on the focused element of the page.
   private void activateFocused(BrowserConfig item) {
      // A missing page is ignored.
      if(item == null) {
         return;
      }

      short focus = item.focusIndex;
      // Nothing happens unless the focused element is at least partly inside the view, as
      // isFocusVisible decides.
      if(isFocusVisible(item)) {
         switch(item.types[focus]) {
         case 4: {
            // Links load the target from getLinkTarget, whose second field goes to host.load as a
            // byte; subtype 0 links are marked visited first.
            Object[] fields = getLinkTarget(item);
            String url = (String)fields[0];
            if(item.subtypes[focus] == 0) {
               markLinkVisited(item, item.focusIndex);
            }

            this.host.load(url, null, ((Byte)fields[1]).byteValue());
            return;
         }
         // Type 12 elements are form controls whose state lives in the Frame that frameIndex gives
         // for the focused element.
         case 12:
            switch(item.subtypes[focus]) {
            case -120: {
               short frameIdx = item.frameIndex[item.focusIndex];
               Frame frame = (Frame)item.frames.elementAt(frameIdx);
               try {
                  // Only a payload whose text is exactly ext:uip runs action 2; a failed
                  // conversion is ignored.
                  if(Utils.toText(frame.payload).equals("ext:uip")) {
                     this.host.runAction((byte)2);
                  }
               } catch (Exception e) {
                  ;
               }

               return;
            }
            case 0:
            case 1:
            case 18: {
               short frameIdx = item.frameIndex[item.focusIndex];
               Frame frame = (Frame)item.frames.elementAt(frameIdx);
               String text = "";
               // The box opens with the frame title, or empty when the frame's closed flag is set.
               if(!frame.closed) {
                  text = frame.title;
               }

               int maxSize;
               // The maximum length comes from params bytes 2 and 3, high byte first; bytes 0x01
               // and 0x2C give 300. Zero falls back to 100, and platform 4 always gets 2048.
               if((maxSize = (frame.params[2] & 255) << 8 | frame.params[3] & 255) <= 0) {
                  maxSize = 100;
               }

               if(Utils.platform == 4) {
                  maxSize = 2048;
               }

               // The base constraints are read from params at offset 4.
               int constraints = 0 | Utils.readValue(frame.params, 4) | (frame.readOnly?TextField.UNEDITABLE:0);
               // Subtype 1 hides the typed text.
               if(item.subtypes[item.focusIndex] == 1) {
                  constraints |= TextField.PASSWORD;
               }

               // The box gets an empty title and the host as its listener, so the host receives
               // the edit, clear, new tab, URL and cancel commands and takes over from here.
               TextBox box = new TextBox("", text, maxSize, constraints);
               box.addCommand(this.host.editCommand);
               box.addCommand(this.host.clearCommand);
               box.addCommand(this.host.newTabCommand);
               box.addCommand(this.host.urlCommand);
               box.addCommand(this.host.cancelCommand);
               box.setCommandListener(this.host);
               this.host.display.setCurrent(box);
               return;
            }
            case 2: {
               Frame frame = (Frame)item.frames.elementAt(item.frameIndex[item.focusIndex]);
               // Checkboxes flip their closed flag; a flagged one also calls host.load with this
               // page and its contentType.
               frame.closed = !frame.closed;
               if(frame.flagged) {
                  this.host.load(null, item, item.contentType);
               }

               this.requestRedraw();
               return;
            }
            case 3:
               // Radio buttons go through selectRadio, which also clears the rest of their group.
               this.selectRadio(item);
               return;
            case 4:
            case 5:
            case 8:
            case 9: {
               byte subtype;
               // Subtypes 4, 9 and 8 call host.load with this page; 5 resets the form and
               // repaints; any other subtype does nothing.
               if((subtype = item.subtypes[item.focusIndex]) != 4 && subtype != 28 && subtype != 9 && subtype != 8) {
                  if(subtype == 5) {
                     resetForm(item);
                     this.markDirty(30);
                     return;
                  }
                  break;
               }

               this.host.load(null, item, item.contentType);
               return;
            }
            case 14:
               // Select boxes hand their frame to the host.
               this.host.openSelect((Frame)item.frames.elementAt(item.frameIndex[item.focusIndex]));
               return;
            case 30:
               // Same action and argument the apply form command uses, on this page.
               this.host.runActionWithArg((byte)99, (byte)-128, item);
               return;
            case 31: {
               // Flips the Boolean kept in slot 1 of the frame's first entry; a new Boolean
               // replaces the old one.
               Object[] entry = (Object[])((Frame)item.frames.elementAt(item.frameIndex[item.focusIndex])).items.elementAt(0);
               entry[1] = new Boolean(!((Boolean)entry[1]).booleanValue());
               this.requestRedraw();
               return;
            }
            }
            break;
         }
      }
   }

   private void runCommand(Command command) {
      // Null commands are ignored; a container handles the command instead of onCommand.
      if(command != null) {
         if(this.container != null) {
            this.container.onCommand(command);
         } else {
            this.onCommand(command);
         }

      }
   }

   public final void onCommand(Command command) {
      Menu panel;
      // go opens menuPanel over this view, but only when one is set; otherwise go matches nothing
      // below and only marks the view dirty.
      if((panel = this.menuPanel) != null && command == this.host.goCommand) {
         panel.show(this);
      } else if(command == this.host.closeCommand) {
         // close disposes the host's active tab, which need not be this view; the host is kept in
         // a local first because dispose sets host to null when the active tab is this view.
         BrowserCanvas canvas = this.host;
         this.host.getActiveTab().dispose();
         canvas.markDirty();
      } else if(command == this.host.stopLoadCommand) {
         // stop returns to state 0, which cancels the pending connection.
         this.setState(0);
      } else if(command == this.host.applyFormCommand) {
         // apply form runs action 99 on the shown page with argument -128.
         this.host.runActionWithArg((byte)99, (byte)-128, this.currentItem());
      } else if(command == this.host.applySettingsCommand) {
         // apply settings runs action 100, shows message 55, then closes the active tab the same
         // way close does.
         this.host.runActionWithArg((byte)100, (byte)-128, this.currentItem());
         this.host.showMessageText(WebClient.messages[55]);
         BrowserCanvas canvas = this.host;
         this.host.getActiveTab().dispose();
         canvas.markDirty();
      } else if(command == this.host.historyCommand) {
         this.host.runAction((byte)12);
      }

      // When this view was the one disposed, host is null and this call does nothing.
      this.markDirty(30);
   }

   private final boolean canAct(boolean strict) {
      boolean allowed = true;
      // The argument is not read. Actions are blocked on nested views, while busy, with no page,
      // or when the current page's mask has bit 4.
      BrowserConfig item = this.currentItem();
      if(this.depth > 0 || this.isBusy() || item == null || Utils.hasFlag(item.mask, 4)) {
         allowed = false;
      }

      return allowed;
   }

   public final void showPopup(BrowserConfig item, Menu menu, int x, int y) {
      // Only one popup is open at a time; the previous one is closed first.
      if(this.popup != null) {
         this.popup.close();
      }

      boolean visible = item == null?false:isFocusVisible(item);
      // Position -1, -1 asks for the default spot: centred for a menu of Menu.menuWidth, at five
      // eighths of the screen height. With contentRight 240, menuWidth 160 and screenHeight 320
      // that is x 40, y 200.
      if(x == -1 && y == -1) {
         x = BrowserCanvas.contentRight - Menu.menuWidth >> 1;
         y = (BrowserCanvas.screenHeight >> 1) + (BrowserCanvas.screenHeight >> 3);
      }

      // A visible focused element overrides any position: x is the middle of the element and y its
      // top in screen terms, less scrollY plus the header offset scrollBounds[1]. Stored positions
      // may be negative, so their absolute values are used.
      if(visible) {
         short focus = item.focusIndex;
         short left = item.xPos[focus];
         int top = item.yPos[focus];
         short width = item.widths[focus];
         int absLeft = Math.abs(left);
         int absTop = Math.abs(top);
         x = absLeft + (width > 0?width >> 1:0);
         y = absTop - item.scrollY + item.scrollBounds[1];
      }

      // An explicit menu wins; otherwise images get linkMenu, text links pageMenu, and anything
      // else or no visible focus gets bottomMenu.
      if(menu != null) {
         this.popup = menu;
      } else if(visible) {
         short focus = item.focusIndex;
         byte type = item.types[focus];
         byte subtype = item.subtypes[focus];
         if(Utils.isImage(type, subtype)) {
            this.popup = this.host.linkMenu;
         } else if(Utils.isTextLink(type, subtype)) {
            this.popup = this.host.pageMenu;
         } else {
            this.popup = this.host.bottomMenu;
         }
      } else {
         this.popup = this.host.bottomMenu;
      }

      this.popup.x = x;
      this.popup.y = y;
      this.popup.show(this);
   }

   private static boolean isFocusVisible(BrowserConfig item) {
      short focus;
      // focusIndex must be 0 or more and no more than itemCount.
      if((focus = item.focusIndex) >= 0 && focus <= item.itemCount) {
         int top = Math.abs(item.yPos[focus]);
         // A negative height holds the element's bottom edge as an absolute value; otherwise the
         // bottom is top plus height.
         int bottom = item.heights[focus] < 0?Math.abs(item.heights[focus]):top + item.heights[focus];
         int viewTop = item.scrollY;
         int viewBottom = item.scrollY + item.viewHeight();
         // True when the element spans the whole view, or its top or its bottom lies inside it.
         // With scrollY 100 and view height 200, an element at 250 with height 80 counts through
         // its top.
         return top <= viewTop && bottom >= viewBottom || top >= viewTop && top <= viewBottom || bottom >= viewTop && bottom <= viewBottom;
      } else {
         return false;
      }
   }

   // Restores the initial values of every field in the form of the focused element.
   private static void resetForm(BrowserConfig item) {
      short frameIdx = item.frameIndex[item.focusIndex];
      // The frame's count field groups the controls of one form. The scan starts at the frame
      // whose index equals that number and resets each frame from there on with the same count.
      int group = ((Frame)item.frames.elementAt(frameIdx)).count;
      int size = item.frames.size();

      for(int index = group; index < size; ++index) {
         Frame frame;
         if((frame = (Frame)item.frames.elementAt(index)).count == group) {
            try {
               // buffer is refilled from defaultSelection, closed from ready and title from the
               // data bytes; a failure on one frame is ignored so the rest still reset.
               System.arraycopy(frame.defaultSelection, 0, frame.buffer, 0, frame.buffer.length);
               frame.closed = frame.ready;
               frame.title = Utils.toText(frame.data);
            } catch (Exception e) {
               ;
            }
         }
      }

   }

   final String getItemText(BrowserConfig item, int mode) {
      // A null page means the shown one.
      BrowserConfig target = item == null?this.currentItem():item;
      // Mode 0 reads the focused element alone and keeps only text links; mode 1 reads the element
      // range visibleRange reports and mode 2 every element, both keeping link types. Any other
      // mode reads element 0 alone with the link filter.
      int filter = mode == 0?0:2;
      int index = 0;
      short last = 0;
      if(mode == 0) {
         last = (short)(index = target.focusIndex);
      } else if(mode == 1) {
         short[] slots = this.visibleRange(target);
         index = slots[2];
         last = slots[3];
      } else if(mode == 2) {
         last = target.itemCount;
      }

      StringBuffer buffer = new StringBuffer();
      String result;

      try {
         // The bound is inclusive; getTextOf returns null for -1 or an index at itemCount, so
         // those add nothing.
         for(; index <= last; ++index) {
            String text;
            if((text = this.getTextOf(target, index, filter)) != null) {
               buffer.append(text);
            }
         }

         result = buffer.toString();
      } catch (Exception e) {
         result = buffer.toString();
      } catch (OutOfMemoryError e) {
         result = null;
      }

      return result;
   }

   private String getTextOf(BrowserConfig item, int index, int filter) {
      BrowserConfig target;
      // Null for no page, index -1 or an index past the last element.
      if((target = item == null?this.currentItem():item) != null && index != -1 && index < target.itemCount) {
         byte type = target.types[index];
         byte subtype = target.subtypes[index];
         // Filter 0 keeps text links, 1 text types and 2 link types; a non-matching element gives
         // null.
         if(filter == 0 && !Utils.isTextLink(type, subtype)) {
            return null;
         } else if(filter == 1 && !Utils.isTextType(type)) {
            return null;
         } else if(filter == 2 && !Utils.isLinkType(type, subtype)) {
            return null;
         } else {
            int offset = target.offsets[index];
            String text = null;

            try {
               // The record at offsets[index] holds the string number 12 bytes in, or 16 for text
               // links. For a text link at offset 40 the number is read at 56 and picks an entry
               // of charTable.
               if(Utils.isTextLink(type, subtype)) {
                  offset += 4;
               }

               offset += 12;
               int charIndex = Utils.readValue(target.rawData, offset);
               char[] chars = (char[])item.charTable.elementAt(charIndex);
               text = new String(chars, 0, chars.length);
            } catch (Exception e) {
               ;
            }

            return text;
         }
      } else {
         return null;
      }
   }

   public static String getElementUrl(BrowserConfig item, int index) {
      return (String)lookupString(item, index);
   }

   private static Object lookupString(BrowserConfig item, int index) {
      // Only type 4 with subtype 6, type 6 and type 12 with subtype 8 carry a URL, the same three
      // paintItem draws as images; other elements and index -1 give null.
      if(index == -1) {
         return null;
      } else if((item.types[index] != 4 || item.subtypes[index] != 6) && item.types[index] != 6 && (item.types[index] != 12 || item.subtypes[index] != 8)) {
         return null;
      } else {
         int offset = item.offsets[index];

         try {
            // prepare runs before rawData is read; type 4 records keep the number 4 bytes further
            // in, and it selects an entry of imageUrls. Any failure gives null.
            item.prepare();
            if(item.types[index] == 4) {
               offset += 4;
            }

            int stringIndex = Utils.readValue(item.rawData, offset);
            return (String)item.imageUrls.elementAt(stringIndex);
         } catch (Exception e) {
            return null;
         }
      }
   }

   private static Object[] readItemFields(BrowserConfig item, int index) {
      // Index -1 and elements other than type 4 give null.
      if(index == -1) {
         return null;
      } else if(item.types[index] != 4) {
         return null;
      } else {
         // The int at offsets[index] is a position in textData; 7 bytes past it come a target
         // byte, a two-byte length and that many units of text. The result holds the text as a
         // String and the target as a Byte; after a failure the array comes back with whatever was
         // set.
         Object[] fields = new Object[2];
         int offset = item.offsets[index];

         try {
            item.prepare();
            int position = Utils.readValue(item.rawData, offset);
            position += 7;
            byte target = item.textData[position];
            ++position;
            int length = Utils.readShort(item.textData, position);
            position += 2;
            StringBuffer buffer = new StringBuffer(length);
            Utils.readText(item.textData, position, length, buffer);
            fields[0] = buffer.toString();
            fields[1] = new Byte(target);
            buffer.setLength(0);
         } catch (Exception e) {
            ;
         }

         return fields;
      }
   }

   /**
    * Writes a fixed int 4 bytes into the element's record in rawData, so the change lives in the
    * page's own data and is seen by later reads of that record.
    */
   public static void markLinkVisited(BrowserConfig item, int index) {
      try {
         if(index != -1) {
            byte type = item.types[index];
            byte subtype = item.subtypes[index];
            if(type == 4 || subtype == 0) {
               int offset = item.offsets[index];
               offset += 4;
               if(item.rawData != null) {
                  // Skipped when the page data is not loaded; any exception, such as an index past
                  // the arrays, is ignored.
                  Utils.writeInt(item.rawData, offset, 13639824);
               }
            }
         }

      } catch (Exception e) {
         ;
      }
   }

   /**
    * Fields of the focused element, or null when nothing is focused or it is not type 4.
    */
   public static Object[] getLinkTarget(BrowserConfig item) {
      return readItemFields(item, item.focusIndex);
   }

   private void selectRadio(BrowserConfig item) {
      short frameIdx = item.frameIndex[item.focusIndex];
      Frame frame;
      // Choosing an already chosen radio does nothing.
      if(!(frame = (Frame)item.frames.elementAt(frameIdx)).closed) {
         frame.closed = true;
         int size = item.frames.size();

         for(int index = 0; index < size; ++index) {
            Frame other;
            // Other radios (kind 12, subKind 3) with the same count and identical payload bytes
            // are switched off, so one per group stays on.
            if((other = (Frame)item.frames.elementAt(index)).kind == 12 && other.subKind == 3 && index != frameIdx && other.count == frame.count && Utils.sameBytes(frame.payload, other.payload)) {
               other.closed = false;
            }
         }

         // A flagged radio also calls host.load with this page; the view repaints either way.
         if(frame.flagged) {
            this.host.load(null, item, item.contentType);
         }

         this.requestRedraw();
      }
   }

   /**
    * Moves focus one step or scrolls when no suitable element is on screen. direction is 1 or -1;
    * mode 0 takes the next focusable element in list order, mode 1 the element on the next row
    * whose left edge is closest to the focused one.
    */
   private synchronized void moveFocus(BrowserConfig item, int direction, int mode) {
      // Pages without elements are ignored.
      if(item == null || item.itemCount <= 0) {
         return;
      }

      int index = item.focusIndex;
      int wrapping = 0;
      int wrapped = 0;
      int visited = 0;
      // Visible height less the extra vertical offset in scroll, and the line height of the page
      // font, or of the host's font size when the page font code has no font.
      int viewHeight = item.viewHeight() - (item.scroll == null?0:item.scroll[1]);
      int lineHeight = Utils.fontHeight(Utils.fontFor(item.fontCode) != null?item.fontCode:this.host.fontSize);

      try {
         Utils.pause(5L);
         // With no focus, forward starts at the first element and may pick it, because visited is
         // already 1; backward starts at the last element with visited 0, so it is passed over and
         // the search picks from the one before.
         if(index < 0) {
            if(direction == 1) {
               index = 0;
               visited = 1;
            } else {
               index = item.itemCount - 1;
            }
         }

         // The outer loop repeats only after wrapping past an end of the page.
         do {
            int absTop = Math.abs(item.yPos[index]);
            // If the focused element lies wholly above or below the view, the search restarts
            // among the visible lines, and visited is set so that element may itself be chosen.
            // For a negative yPos the bottom is taken as the absolute height plus one line.
            if(((item.yPos[index] >= 0?item.yPos[index] + item.heights[index]:Math.abs(item.heights[index]) + lineHeight) <= item.scrollY || absTop >= item.scrollY + viewHeight) && wrapping == 0) {
               visited = 1;
               if(direction == 1) {
                  int candidate = item.lineFirstItem[item.firstVisible];
                  while(true) {
                     // Candidates run from the first element of line firstVisible to the first
                     // element of line lastVisible, or the last element when that entry is
                     // negative; paint keeps both lines current. Forward takes the first whose
                     // top, or absolute height for a negative yPos, is at least scrollY.
                     if(candidate > (item.lineFirstItem[item.lastVisible] < 0?item.itemCount - 1:(int)item.lineFirstItem[item.lastVisible])) {
                        break;
                     }

                     if((item.yPos[candidate] >= 0?item.yPos[candidate]:Math.abs(item.heights[candidate])) >= item.scrollY) {
                        index = candidate;
                        break;
                     }

                     ++candidate;
                  }
               } else {
                  for(int candidate = item.lineFirstItem[item.lastVisible] < 0?item.itemCount - 1:(int)item.lineFirstItem[item.lastVisible]; candidate >= item.lineFirstItem[item.firstVisible]; --candidate) {
                     int height;
                     // A negative height counts as one line here; backward takes the last element
                     // whose bottom fits inside the view.
                     if((height = item.heights[candidate]) < 0) {
                        height = lineHeight;
                     }

                     if(Math.abs(item.yPos[candidate]) + height <= item.scrollY + viewHeight) {
                        index = candidate;
                        break;
                     }
                  }
               }
            }

            int referenceEdge = 0;
            int referenceLeft = 0;
            // Mode 1 measures from the focused element: its bottom when moving down, its top when
            // moving up, and its left edge. A non-positive yPos uses absolute values, with the
            // height as the bottom.
            if(mode == 1 && item.focusIndex >= 0) {
               int focusTop;
               if((focusTop = item.yPos[item.focusIndex]) > 0) {
                  if(direction == 1) {
                     referenceEdge = focusTop + item.heights[item.focusIndex];
                  } else {
                     referenceEdge = focusTop;
                  }

                  referenceLeft = item.xPos[item.focusIndex];
               } else {
                  if(direction == 1) {
                     referenceEdge = Math.abs(item.heights[item.focusIndex]);
                  } else {
                     referenceEdge = Math.abs(focusTop);
                  }

                  referenceLeft = Math.abs(item.xPos[item.focusIndex]);
               }
            }

            int best = -1;
            int bestEdge = -1;
            int bestDistance = -1;

            while(true) {
               if(index >= 0 && index <= item.itemCount - 1) {
                  byte type = item.types[index];
                  byte subtype = item.subtypes[index];
                  short left = item.xPos[index];
                  int top = item.yPos[index];
                  short width = item.widths[index];
                  int height = item.heights[index];
                  // The first element examined is skipped unless visited was set above, and only
                  // focusable elements with non-zero width and height count. Mode 0, or a search
                  // after wrapping, takes the first such element.
                  if(visited++ > 0 && Utils.isFocusable(type, subtype) && width != 0 && height != 0) {
                     if(mode == 0 || wrapping != 0) {
                        break;
                     }

                     int absLeft = Math.abs(left);
                     // Moving down, only elements starting below the reference edge count,
                     // compared on the first such row by horizontal distance: under 5 is taken at
                     // once, while a distance no smaller than the best so far or a new row ends
                     // the search with the best. With focus at x 20 and candidates at 100, 40 and
                     // 60 on one row, 40 wins when 60 is reached.
                     if(direction == 1) {
                        int edge;
                        if((edge = Math.abs(top)) > referenceEdge) {
                           if(edge != bestEdge && bestEdge != -1) {
                              index = best;
                              break;
                           }

                           int distance;
                           if((distance = Math.abs(absLeft - referenceLeft)) < 5) {
                              break;
                           }

                           if(distance >= bestDistance && bestDistance != -1) {
                              index = best;
                              break;
                           }

                           bestDistance = distance;
                           bestEdge = edge;
                           best = index;
                        }
                     } else {
                        // Moving up mirrors this, using each element's bottom edge and keeping
                        // those that end above the reference.
                        int edge;
                        if((edge = top > 0?top + height:Math.abs(height)) < referenceEdge) {
                           if(edge != bestEdge && bestEdge != -1) {
                              index = best;
                              break;
                           }

                           int distance;
                           if((distance = Math.abs(absLeft - referenceLeft)) < 5) {
                              break;
                           }

                           if(distance >= bestDistance && bestDistance != -1) {
                              index = best;
                              break;
                           }

                           bestDistance = distance;
                           bestEdge = edge;
                           best = index;
                        }
                     }
                  }

                  index += direction;
                  continue;
               }

               // Running off the end keeps the best row candidate when mode 1 found one.
               if(best != -1 && index != best && mode == 1) {
                  index = best;
               }
               break;
            }

            wrapping = 0;
            // Still outside the element range: without flag 8 in extraFlags the page scrolls a
            // quarter of the view and focus stays; with it the page jumps to its far end and the
            // index wraps, to 0 after the last element and to the last before 0, for one more
            // pass.
            if(index < 0 || index > item.itemCount - 1) {
               if(!Utils.hasFlag(item.extraFlags, 8)) {
                  this.scrollBy(item, (viewHeight >> 2) * direction);
                  return;
               }

               this.jumpToTopOrBottom(item);
               wrapping = 1;
               index = (index + item.itemCount) % item.itemCount;
               wrapped = 1;
            }
         } while(wrapping != 0);

         // After a wrap the found element gets focus without the on-screen checks below.
         if(wrapped != 0) {
            if(Utils.isFocusable(item.types[index], item.subtypes[index])) {
               item.focusIndex = (short)index;
            }

            return;
         }

         // Bottom is yPos plus height, or the absolute height when that sum is negative.
         int top = Math.abs(item.yPos[index]);
         int bottom;
         if((bottom = item.yPos[index] + item.heights[index]) < 0) {
            bottom = Math.abs(item.heights[index]);
         }

         // The element touches the view. If moving up its lower part (bottom less a line, at least
         // its top) is still above the view, or moving down its upper part is below it, the page
         // scrolls a quarter view instead; otherwise it takes focus when focusable.
         if(top >= item.scrollY && top <= item.scrollY + viewHeight || bottom >= item.scrollY && bottom <= item.scrollY + viewHeight || top < item.scrollY && bottom > item.scrollY + viewHeight) {
            if(Math.max(bottom - lineHeight, top) < item.scrollY && direction == -1 || Math.min(bottom, top + lineHeight) > item.scrollY + viewHeight && direction == 1) {
               this.scrollBy(item, (viewHeight >> 2) * direction);
               return;
            }

            if(Utils.isFocusable(item.types[index], item.subtypes[index])) {
               item.focusIndex = (short)index;
            }

            return;
         }

         // An element wholly off screen is not focused; the page scrolls a quarter of the view
         // height instead, 70 pixels for a 280 pixel view.
         this.scrollBy(item, (viewHeight >> 2) * direction);
      } catch (Exception e) {
         ;
      }
   }

   // Jumps to the top or the bottom of the page, whichever is farther.
   private void jumpToTopOrBottom(BrowserConfig item) {
      // Pages that fit in the view never move.
      if(item == null || item.totalHeight <= item.viewHeight()) {
         return;
      }

      // Past half the scroll range the page goes to the top, otherwise to the bottom. With
      // totalHeight 1000 and view 200 the range is 800: scrollY 500 jumps to 0, scrollY 100 to
      // 800.
      if(item.scrollY >= (item.totalHeight - item.viewHeight() >> 1)) {
         this.scrollTo(item, 0);
      } else {
         this.scrollTo(item, item.totalHeight - item.viewHeight());
      }

   }

   /**
    * Turns an absolute position into a delta so the header bar handling in scrollBy applies.
    */
   public final void scrollTo(BrowserConfig item, int position) {
      this.scrollBy(item, position - item.scrollY);
   }

   /**
    * delta is positive downward. scrollBounds[0] is the header bar's top, 0 when fully shown and
    * -barHeight when hidden, and scrollBounds[1] the offset where page content starts.
    */
   public final void scrollBy(BrowserConfig item, int delta) {
      int viewHeight = item.viewHeight() - (item.scroll == null?0:item.scroll[1]);
      boolean barMoved = false;
      // The bar slides only on pages taller than the view and in layout types 4 and 0.
      if((item.totalHeight - viewHeight > 0 || item.totalHeight - viewHeight - item.scrollBounds[0] > 0) && (this.host.layoutType == 4 || this.host.layoutType == 0)) {
         // Scrolling down hides the bar before moving the page. With barHeight 20 and the bar
         // shown, delta 10 only moves the bar to -10, and delta 50 hides it and moves the page 30;
         // from -5, delta 50 hides the last 15 and moves the page 35.
         if(delta > 0 && item.scrollBounds[0] != -BrowserCanvas.barHeight) {
            barMoved = true;
            int rest;
            if((rest = delta - BrowserCanvas.barHeight) <= 0 && item.scrollBounds[0] > rest) {
               item.scrollBounds[0] -= delta;
            } else {
               item.scrollY += rest - item.scrollBounds[0];
               item.scrollBounds[0] = -BrowserCanvas.barHeight;
            }
         } else if(delta < 0 && item.scrollBounds[0] < 0) {
            barMoved = true;
            int newY = item.scrollY + delta;
            if(item.scrollY + delta < 0) {
               item.scrollY = 0;
               if(newY >= -BrowserCanvas.barHeight && newY < 0 && item.scrollBounds[0] - newY < 0) {
                  item.scrollBounds[0] -= newY;
               } else {
                  item.scrollBounds[0] = 0;
               }
            } else {
               item.scrollBounds[0] = -BrowserCanvas.barHeight;
               item.scrollY = newY;
            }
         }
      }

      // With the bar untouched the whole delta goes to the page. Otherwise the content offset
      // follows the bar, 4 pixels lower with several tabs, and the view height is read again after
      // that change.
      if(!barMoved) {
         item.scrollY += delta;
      } else {
         item.scrollBounds[1] = item.scrollBounds[0] + (this.host.multiTab?BrowserCanvas.barHeight + 4:BrowserCanvas.barHeight);
         viewHeight = item.viewHeight() - (item.scroll == null?0:item.scroll[1]);
      }

      // Flag 2 asks the next paint for a full repaint.
      item.stateFlags |= 2;
      int maxScroll;
      // Clamped to 0 through totalHeight less the view height; the lower bound is applied last, so
      // a page shorter than the view rests at 0.
      if(item.scrollY > (maxScroll = item.totalHeight - viewHeight)) {
         item.scrollY = maxScroll;
      }

      if(item.scrollY < 0) {
         item.scrollY = 0;
      }

   }

   /**
    * paint reads the four slots as first line, last line, first element and last element.
    */
   public final short[] visibleRange(BrowserConfig item) {
      return GraphicsHelper.computeSlots(item, item.viewHeight(), this.host);
   }

   /**
    * Draws a focus frame. Every x and y gets translateX and translateY added, the clip is
    * trimmed at contentRight, and the four edges stop one pixel short of the corners.
    */
   static void drawFrame(Graphics graphics, int x, int y, int width, int height, int type, int subtype) {
      GraphicsHelper.pushClip(graphics);
      graphics.setClip(x + BrowserCanvas.translateX, y + BrowserCanvas.translateY, x + BrowserCanvas.translateX + width >= BrowserCanvas.contentRight?BrowserCanvas.contentRight - x - BrowserCanvas.translateX:width, height);
      graphics.setColor(BrowserCanvas.nightMode?996978:3641309);
      graphics.drawLine(x + 1 + BrowserCanvas.translateX, y + BrowserCanvas.translateY, x + width - 2 + BrowserCanvas.translateX, y + BrowserCanvas.translateY);
      graphics.drawLine(x + 1 + BrowserCanvas.translateX, y + height - 1 + BrowserCanvas.translateY, x + width - 2 + BrowserCanvas.translateX, y + height - 1 + BrowserCanvas.translateY);
      graphics.drawLine(x + BrowserCanvas.translateX, y + 1 + BrowserCanvas.translateY, x + BrowserCanvas.translateX, y + height - 2 + BrowserCanvas.translateY);
      graphics.drawLine(x + width - 1 + BrowserCanvas.translateX, y + 1 + BrowserCanvas.translateY, x + width - 1 + BrowserCanvas.translateX, y + height - 2 + BrowserCanvas.translateY);
      graphics.drawRect(x + 1 + BrowserCanvas.translateX, y + 1 + BrowserCanvas.translateY, width - 3, height - 3);
      // Images get a second rectangle one pixel further in.
      if(Utils.isImage(type, subtype)) {
         graphics.setColor(16777215);
         graphics.drawRect(x + 2 + BrowserCanvas.translateX, y + 2 + BrowserCanvas.translateY, width - 5, height - 5);
      }

      GraphicsHelper.popClip(graphics);
   }

   /**
    * Only the host's active tab marks the host dirty and asks it to repaint; other tabs and
    * disposed views ignore the call.
    */
   public final void markDirty(int flags) {
      if(this.host != null && this.host.getActiveTab() == this) {
         this.host.dirtyFlags |= flags;
         this.host.repaintIfDirty();
      }

   }

   /**
    * Marks flag 2 through markDirty, which checks the active tab again.
    */
   public final void requestRedraw() {
      if(this.host != null) {
         if(this.host.getActiveTab() == this) {
            this.markDirty(2);
         }

      }
   }

   /**
    * Paints the header and the shown page and returns whether the page area was repainted in full;
    * with no page it draws nothing and returns true.
    */
   public final boolean paint(Graphics graphics) {
      if(this.currentItem() == null) {
         return true;
      }

      BrowserConfig item = this.currentItem();
      // When headerHeight() equals the tab strip height alone, the bar snaps: shown at the top of
      // the page, hidden anywhere else.
      if(item.headerHeight() == (this.host.multiTab?4:0) && (this.host.layoutType == 4 || this.host.layoutType == 0)) {
         if(item.scrollY == 0) {
            item.scrollBounds[0] = 0;
         } else {
            item.scrollBounds[0] = -BrowserCanvas.barHeight;
         }
      }

      // Layouts 1 and 2 never slide the bar: content starts right below the tab strip, 4 pixels
      // with several tabs. Other layouts start content below the bar wherever it sits.
      if(this.host.layoutType != 2 && this.host.layoutType != 1) {
         item.scrollBounds[1] = item.scrollBounds[0] + BrowserCanvas.barHeight + (this.host.multiTab?4:0);
      } else {
         item.scrollBounds[0] = 0;
         item.scrollBounds[1] = this.host.multiTab?4:0;
      }

      // tabStripBounds is shared by the canvas: 0 to 3 with several tabs, 0 to 0 with one.
      if(this.host.multiTab) {
         BrowserCanvas.tabStripBounds[1] = 3;
         BrowserCanvas.tabStripBounds[0] = 0;
      } else {
         int[] bounds = BrowserCanvas.tabStripBounds;
         BrowserCanvas.tabStripBounds[1] = 0;
         bounds[0] = 0;
      }

      // The header is drawn only when the content offset differs from the bar top and is not 0.
      if(item.scrollBounds[1] != item.scrollBounds[0] && item.scrollBounds[1] != 0) {
         int headerHeight = item.headerHeight();
         GraphicsHelper.pushClip(graphics);
         graphics.setClip(0, item.scrollBounds[0], BrowserCanvas.screenWidth, headerHeight + 1);
         GraphicsHelper.fillGradient(graphics, 0, item.scrollBounds[0], BrowserCanvas.screenWidth, headerHeight, BrowserCanvas.nightMode?new int[]{2631980}:new int[]{815792, 478866});
         GraphicsHelper.popClip(graphics);
         BrowserConfig current;
         if((current = this.currentItem()) != null && current.scrollBounds[1] > (this.host.multiTab?4:0)) {
            // The title appears only when the header is taller than the tab strip; it is indented
            // by one glyph width plus 4 on each side, cut with an ellipsis to the space left, and
            // defaults to WebBrowser.
            int margin = 4 + Utils.stringWidth(this.host.fontSize, "\u987e");
            int height = current.scrollBounds[1] - current.scrollBounds[0];
            int textWidth = BrowserCanvas.screenWidth - margin - margin;
            int clipWidth = BrowserCanvas.screenWidth - margin;
            graphics.setClip(margin, current.scrollBounds[0] - 2, clipWidth, height);
            String footer;
            if(Utils.isEmpty(footer = current.headerText)) {
               footer = "WebBrowser";
            }

            GraphicsHelper.beginPaint(graphics);
            graphics.setColor(BrowserCanvas.nightMode?4869461:16777215);
            graphics.setFont(Utils.fontFor(this.host.fontSize));
            GraphicsHelper.drawTextStyled(Utils.ellipsize(footer, textWidth, this.host.fontSize, "...."), margin, current.scrollBounds[0] + (this.host.multiTab?4:0), textWidth, current.scrollBounds[1] - current.scrollBounds[0] - (this.host.multiTab?4:0), 1, 2, false, graphics);
            GraphicsHelper.endPaint(graphics);
         }
      }

      if(item == null) {
         return true;
      }

      boolean fullRepaint;
      // A full repaint happens when focus has not changed since the last paint, when either focus
      // is -1, or when stateFlags has 8 or 2; flag 2, set by scrollBy and by a child's dispose, is
      // consumed here. Otherwise only the old and new focused elements are redrawn.
      if(fullRepaint = item.focusIndex == item.lastFocus || item.focusIndex == -1 || item.lastFocus == -1 || Utils.hasFlag(item.stateFlags, 8) || Utils.hasFlag(item.stateFlags, 2)) {
         item.stateFlags = (byte)Utils.clearFlag(item.stateFlags, 2);
      }

      int offsetX = 0;
      // Page to screen: content moves up by scrollY and down by the header offset, plus the
      // offsets in scroll. With scrollY 120 and a header offset of 24, drawing shifts by -96.
      int offsetY = -item.scrollY + item.scrollBounds[1];
      if(item.scroll != null) {
         offsetX = 0 + item.scroll[0];
         offsetY += item.scroll[1];
      }

      GraphicsHelper.translate(offsetX, offsetY);

      try {
         int top = item.scrollBounds[1];
         int width = BrowserCanvas.contentRight;
         int height = item.viewHeight();
         GraphicsHelper.pushClip(graphics);
         graphics.setClip(0, top, BrowserCanvas.screenWidth, height);
         // prepare runs before rawData is tested; without data the area is just filled with the
         // background colour.
         item.prepare();
         if(item.rawData != null) {
            // The page's own colour is used unless it is NO_COLOR or night mode is on.
            int background = ContentWriter.NO_COLOR != item.color && !BrowserCanvas.nightMode?item.color:BrowserCanvas.backgroundColor;
            if(fullRepaint) {
               graphics.setColor(background);
               graphics.fillRect(0, top, width, height);
            }

            graphics.setColor(0);
            graphics.setFont(Utils.fontFor(item.fontCode) != null?Utils.fontFor(item.fontCode):Utils.fontFor(this.host.fontSize));
            graphics.setStrokeStyle(Graphics.SOLID);
            short[] slots = GraphicsHelper.computeSlots(item, height, this.host);
            // lastTop, firstVisible and lastVisible are saved here for the LEFT and RIGHT keys and
            // for moveFocus.
            item.lastTop = item.scrollY;
            int line = item.firstVisible = slots[0];
            short lastLine = item.lastVisible = slots[1];
            short firstItem = slots[2];
            short lastItem = slots[3];
            GraphicsHelper.beginPaint(graphics);
            if(fullRepaint) {
               for(; line <= lastLine; ++line) {
                  int color;
                  // Lines with -285212672 get the theme colour. In night mode, painting stops at
                  // the first line with any other colour. Lines equal to ContentWriter.NO_COLOR are not
                  // filled.
                  if((color = item.lineColors[line]) == -285212672) {
                     color = BrowserCanvas.nightMode?1710620:412817;
                  } else if(BrowserCanvas.nightMode) {
                     break;
                  }

                  if(color != ContentWriter.NO_COLOR) {
                     int lineBottom = line == item.lineCount - 1?item.totalHeight:item.lineTops[line + 1];
                     graphics.setColor(color);
                     graphics.fillRect(0 + BrowserCanvas.translateX, item.lineTops[line] + BrowserCanvas.translateY, width, lineBottom - item.lineTops[line]);
                  }
               }
            }

            GraphicsHelper.endPaint(graphics);
            int fontHeight = graphics.getFont().getHeight();
            int rowState;
            // Elements are drawn in order until scanRow returns 1, and rows it reports as -1 or 2
            // are skipped. On a partial repaint only the old and new focused elements pass.
            for(int index = firstItem; index <= lastItem && (rowState = Utils.scanRow(item, index, fontHeight, height)) != 1; ++index) {
               if(rowState != -1 && rowState != 2 && (fullRepaint || item.focusIndex == index || item.lastFocus == index)) {
                  GraphicsHelper.pushClip(graphics);
                  // The old focused element's box is first refilled with its line colour, or the
                  // background, to erase its focus frame; this needs non-negative coordinates and
                  // a positive size.
                  if(!fullRepaint && item.lastFocus == index && item.lastFocus != -1 && item.xPos[index] >= 0 && item.yPos[index] >= 0 && item.widths[index] > 0 && item.heights[index] > 0) {
                     int color;
                     if((color = item.lineColors[item.rowMap[index]]) == -285212672) {
                        color = BrowserCanvas.nightMode?1710620:412817;
                     } else if(color == ContentWriter.NO_COLOR || BrowserCanvas.nightMode) {
                        color = BrowserCanvas.backgroundColor;
                     }

                     graphics.setColor(color);
                     graphics.setClip(item.xPos[index] + BrowserCanvas.translateX, item.yPos[index] + BrowserCanvas.translateY, item.widths[index] + item.xPos[index] + BrowserCanvas.translateX > BrowserCanvas.contentRight?BrowserCanvas.contentRight - item.xPos[index] - BrowserCanvas.translateX:(int)item.widths[index], item.heights[index]);
                     graphics.fillRect(item.xPos[index] + BrowserCanvas.translateX, item.yPos[index] + BrowserCanvas.translateY, item.widths[index], item.heights[index]);
                  }

                  GraphicsHelper.popClip(graphics);
                  this.paintItem(item, index, graphics, this.host, true);
               }
            }
         } else {
            graphics.setColor(BrowserCanvas.backgroundColor);
            graphics.fillRect(0, top, width, height);
         }
      } catch (Throwable e) {
         // A failure mid-paint still reports which kind of repaint was under way.
         return fullRepaint;
      } finally {
         if(item != null) {
            // lastFocus is updated even after a failure so the next paint knows which element to
            // erase, and the worker is always notified.
            item.lastFocus = item.focusIndex;
         }

         this.host.notifyWorker();
      }

      return fullRepaint;
   }

   /**
    * Draws one element by type and subtype; any exception skips that element only, so the rest of
    * the page still paints.
    */
   private final void paintItem(BrowserConfig item, int index, Graphics graphics, BrowserCanvas canvas, boolean full) {
      try {
         byte type = item.types[index];
         byte subtype = item.subtypes[index];
         switch(type) {
         case -120:
            FavoriteManager.drawItem(graphics, item, index);
            return;
         case 0:
            GraphicsHelper.paintPlainText(index, item, graphics);
            return;
         case 4:
            // Type 4 with subtype 0 paints as plain text and subtype 6 as an image; other link
            // subtypes draw nothing here.
            if(subtype == 0) {
               GraphicsHelper.paintPlainText(index, item, graphics);
               return;
            }

            if(subtype == 6) {
               this.paintImageItem(index, item, graphics, true);
               return;
            }

            return;
         case 6:
            this.paintImageItem(index, item, graphics, true);
            return;
         case 12: {
            // Subtype 7 draws nothing.
            if(subtype == 7) {
               break;
            }

            short frameIdx = item.frameIndex[index];
            Frame frame = (Frame)item.frames.elementAt(frameIdx);
            switch(subtype) {
            case -120:
               // Subtype -120 shows the params bytes as text in style 3, with an icon before it.
               this.paintTextItem(index, 3, Utils.toText(frame.params), item, graphics);
               return;
            case 0:
            case 1:
               this.paintTextItem(index, subtype, frame.title, item, graphics);
               return;
            case 2:
               // Checkboxes take closed as their state, and radios pick one of two icons by it.
               GraphicsHelper.drawCheckbox(frame.closed, item.xPos[index], item.yPos[index], item.widths[index], item.heights[index], graphics);
               return;
            case 3:
               graphics.drawImage(frame.closed?Utils.iconImage((byte)2):Utils.iconImage((byte)3), item.xPos[index] + BrowserCanvas.translateX, item.yPos[index] + BrowserCanvas.translateY, 0);
               return;
            case 8:
               this.paintImageItem(index, item, graphics, true);
               return;
            case 14: {
               GraphicsHelper.beginPaint(graphics);
               boolean focused = index == item.focusIndex;
               String label = null;
               // The label is shown only when params[0] is 0 and buffer[0] is a valid index into
               // items.
               if(frame.params[0] == 0 && frame.buffer[0] >= 0 && frame.buffer[0] < frame.items.size()) {
                  label = (String)((Object[])frame.items.elementAt(frame.buffer[0]))[0];
               }

               graphics.setColor(BrowserCanvas.nightMode?526347:(focused?13561599:16777215));
               graphics.fillRect(item.xPos[index] + BrowserCanvas.translateX + 1, item.yPos[index] + BrowserCanvas.translateY + 1, item.widths[index] - 2, item.heights[index] - 1);
               short left = item.xPos[index];
               int top = item.yPos[index];
               int right = item.xPos[index] + item.widths[index] - 1;
               int bottom = item.yPos[index] + item.heights[index] - 1;
               // The drop button is the rightmost 20 pixels with a downward triangle centred in
               // it; the label runs from 5 pixels in on the left to 5 short of the button.
               int buttonLeft = right - 20;
               graphics.setColor(BrowserCanvas.nightMode?2434599:(focused?11326698:13619151));
               graphics.fillRect(buttonLeft + BrowserCanvas.translateX + 1, top + BrowserCanvas.translateY + 1, 19, item.heights[index] - 1);
               graphics.setColor(BrowserCanvas.nightMode?2434599:15592941);
               graphics.drawRect(buttonLeft + BrowserCanvas.translateX + 2, top + BrowserCanvas.translateY + 1, 16, item.heights[index] - 3);
               graphics.setColor(BrowserCanvas.nightMode?2829358:5332586);
               graphics.drawRect(item.xPos[index] + BrowserCanvas.translateX + 1, item.yPos[index] + BrowserCanvas.translateY, item.widths[index] - 3, item.heights[index] - 1);
               graphics.setColor(BrowserCanvas.nightMode?2829358:(focused?2121628:5332586));
               graphics.drawLine(buttonLeft + BrowserCanvas.translateX + 1, top + BrowserCanvas.translateY + 1, buttonLeft + BrowserCanvas.translateX + 1, bottom + BrowserCanvas.translateY - 1);
               int arrowX = buttonLeft + (right - buttonLeft >> 1) + 1;
               int arrowY = top + (bottom - top >> 1);
               graphics.setColor(BrowserCanvas.nightMode?5592405:0);
               graphics.fillTriangle(arrowX + BrowserCanvas.translateX, arrowY + 2 + BrowserCanvas.translateY, arrowX - 4 + BrowserCanvas.translateX, arrowY - 2 + BrowserCanvas.translateY, arrowX + 4 + BrowserCanvas.translateX, arrowY - 2 + BrowserCanvas.translateY);
               if(Utils.hasText(label)) {
                  graphics.setColor(BrowserCanvas.nightMode?5592405:(focused?412817:4079166));
                  GraphicsHelper.drawText(label, left + 5, top, buttonLeft - left - 10, item.heights[index] - 1, 1, 2, graphics);
               }

               GraphicsHelper.endPaint(graphics);
               return;
            }
            case 18: {
               String text = frame.title;
               byte rows = frame.params[0];
               GraphicsHelper.beginPaint(graphics);
               short left = item.xPos[index];
               int top = item.yPos[index];
               int bottom = item.yPos[index] + item.heights[index];
               graphics.setColor(BrowserCanvas.nightMode?723984:16777215);
               graphics.fillRect(left + BrowserCanvas.translateX, top + BrowserCanvas.translateY, item.widths[index], item.heights[index]);
               if(text != null && text.length() > 0) {
                  graphics.setColor(BrowserCanvas.nightMode?4147541:3355443);
                  int y = top;
                  // Each of the params[0] rows gets an equal share of the height. The text is cut
                  // to the width row by row until it all fits or the box ends.
                  int rowHeight = item.heights[index] / rows;
                  String rest = text;

                  for(int row = 0; row < rows && y <= bottom; ++row) {
                     int maxWidth = item.widths[index] - 5;
                     graphics.getFont().getFace();
                     // fitLengthByFont counts how many characters of the rest fit in the width
                     // less 5 in the current font; that many are drawn and cut off the rest.
                     int fit = Utils.fitLengthByFont(rest, maxWidth, Utils.fontCode(graphics.getFont().getStyle(), graphics.getFont().getSize()), true);
                     GraphicsHelper.drawText(rest.substring(0, fit), left + 5, y, item.widths[index] - 5, rowHeight, 1, 2, graphics);
                     if(fit == rest.length()) {
                        break;
                     }

                     y += rowHeight;
                     rest = rest.substring(fit, rest.length());
                  }
               }

               // The border is drawn last, over the text.
               GraphicsHelper.drawBox(left, top, item.widths[index], item.heights[index], new int[]{BrowserCanvas.nightMode?2631981:3355443}, new int[]{BrowserCanvas.nightMode?2631981:7829367}, graphics);
               GraphicsHelper.endPaint(graphics);
               return;
            }
            case 30:
            case 31: {
               GraphicsHelper.beginPaint(graphics);
               Frame option = (Frame)item.frames.elementAt(item.frameIndex[index]);
               boolean focused = index == item.focusIndex;
               // Subtype 31 reserves a 14 by 14 checkbox at the left and subtype 30 none. The
               // focus highlight fills the rest of the width, and the label starts 4 pixels right
               // of the box.
               int boxWidth = option.subKind == 31?14:0;
               int boxHeight = option.subKind == 31?14:0;
               short left = item.xPos[index];
               int top = item.yPos[index];
               short width = item.widths[index];
               int height = item.heights[index];
               int boxTop = top + (height - boxHeight >> 1);
               Object[] entry = (Object[])option.items.elementAt(0);
               String label = (String)entry[0];
               int highlight = BrowserCanvas.nightMode?2508917:4286945;
               if(focused) {
                  graphics.setColor(highlight);
                  graphics.fillRect(left + boxWidth + 2 + BrowserCanvas.translateX, top + BrowserCanvas.translateY, width - boxWidth - 2, height);
               }

               if(option.subKind == 31) {
                  GraphicsHelper.drawCheckbox(((Boolean)entry[1]).booleanValue(), left, boxTop, 14, 14, graphics);
               }

               graphics.setColor(focused?(BrowserCanvas.nightMode?4491491:16777215):(BrowserCanvas.nightMode?2508917:1602765));
               GraphicsHelper.drawTextStyled(label, left + boxWidth + 4, top, width - boxWidth - 6, height, 1, 2, true, graphics);
               GraphicsHelper.endPaint(graphics);
               return;
            }
            default:
               // Other controls are buttons, labelled with the frame name, or the title when the
               // name is empty.
               paintButton(index, Utils.isEmpty(frame.name)?frame.title:frame.name, item, graphics);
               return;
            }
         }
         case 27:
            // Type 27 is a rule line; unknown types draw nothing.
            paintSeparator(index, item, graphics);
            return;
         default:
            return;
         }

      } catch (Exception e) {
         ;
      }
   }

   /**
    * Draws an image element, fetching it when allowed, or a placeholder box when no image is at
    * hand; loadNow false only draws what is already present.
    */
   private final void paintImageItem(int index, BrowserConfig item, Graphics graphics, boolean loadNow) {
      GraphicsHelper.beginPaint(graphics);

      try {
         int offset = item.offsets[index];
         if(item.types[index] == 4) {
            offset += 4;
         }

         // The int after the optional 4-byte prefix picks a slot in imageIndex, which gives the
         // position in images and imageSources; the field after it holds the alternative text.
         int imageSlot = Utils.readValue(item.rawData, offset);
         offset += 4;
         short imageIdx = item.imageIndex[imageSlot];
         short left = item.xPos[index];
         int top = item.yPos[index];
         short width = item.widths[index];
         int height = item.heights[index];
         Image image = null;
         boolean hasSource = false;
         if(imageIdx >= 0 && imageIdx < item.images.size()) {
            try {
               String url = getElementUrl(item, index);
               // loadMode 0 loads on this thread, 1 asks the host to fetch and 2 never loads;
               // loadNow true gives 1 on platforms other than 0 and -1, and 0 on those two.
               int loadMode = loadNow?(Utils.platform != 0 && Utils.platform != -1?1:0):2;
               Image found;
               // The host's cache, looked up by URL, is tried before the page's own list.
               if((found = this.host.getImage(url)) == null) {
                  found = (Image)item.images.elementAt(imageIdx);
               }

               Image result;
               // Loading starts only when nothing was found and a source exists, and canvas mode 2
               // allows only the direct load. A host request leaves the result null for this
               // paint.
               if(loadMode != 2 && (BrowserCanvas.mode != 2 || loadMode == 0) && found == null) {
                  if(item.imageSources.elementAt(imageIdx) == null) {
                     result = null;
                  } else {
                     if(loadMode == 0) {
                        found = item.loadImage(imageIdx);
                     } else {
                        this.host.requestImage(item, url, imageIdx);
                     }

                     result = found;
                  }
               } else {
                  result = found;
               }

               image = result;
               hasSource = item.imageSources.elementAt(imageIdx) != null;
            } catch (Throwable e) {
               ;
            }
         }

         // Images are clipped at contentRight; without an image, a box of the element's size is
         // drawn instead.
         if(image != null && width > 0 && height > 0) {
            GraphicsHelper.pushClip(graphics);
            graphics.setClip(left + BrowserCanvas.translateX, top + BrowserCanvas.translateY, image.getWidth() + left + BrowserCanvas.translateX > BrowserCanvas.contentRight?BrowserCanvas.contentRight - left - BrowserCanvas.translateX:image.getWidth(), height);
            graphics.drawImage(image, left + BrowserCanvas.translateX, top + BrowserCanvas.translateY, Graphics.TOP | Graphics.LEFT);
            GraphicsHelper.popClip(graphics);
         } else if(width > 0 && height > 0) {
            GraphicsHelper.pushClip(graphics);
            graphics.setClip(left + BrowserCanvas.translateX, top + BrowserCanvas.translateY, width + left + BrowserCanvas.translateX > BrowserCanvas.contentRight?BrowserCanvas.contentRight - left - BrowserCanvas.translateX:(int)width, height);
            String alt;
            // The alternative text comes from the entry after the image slot, or message 10 when
            // it is empty.
            String caption = Utils.isEmpty(alt = (String)Utils.readEntry(item.rawData, offset)[0])?WebClient.messages[10]:alt;
            // With a source the box is a flat fill; without one it gets two-tone edges and the
            // text inside, in the alternative font size.
            if(hasSource) {
               graphics.setColor(14474460);
               graphics.fillRect(left + BrowserCanvas.translateX, top + BrowserCanvas.translateY, width, height);
               GraphicsHelper.popClip(graphics);
            } else {
               graphics.setColor(13092807);
               graphics.fillRect(left + BrowserCanvas.translateX, top + BrowserCanvas.translateY, width, height);
               graphics.setColor(6579300);
               graphics.drawLine(left + BrowserCanvas.translateX, top + BrowserCanvas.translateY, left + width - 1 + BrowserCanvas.translateX, top + BrowserCanvas.translateY);
               graphics.drawLine(left + BrowserCanvas.translateX, top + BrowserCanvas.translateY, left + BrowserCanvas.translateX, top + height - 1 + BrowserCanvas.translateY);
               graphics.setColor(15000804);
               graphics.drawLine(left + width - 1 + BrowserCanvas.translateX, top + BrowserCanvas.translateY, left + width - 1 + BrowserCanvas.translateX, top + height - 1 + BrowserCanvas.translateY);
               graphics.drawLine(left + BrowserCanvas.translateX, top + height - 1 + BrowserCanvas.translateY, left + width - 1 + BrowserCanvas.translateX, top + height - 1 + BrowserCanvas.translateY);
               GraphicsHelper.popClip(graphics);
               graphics.setColor(BrowserCanvas.nightMode?4147541:0);
               graphics.setFont(Utils.fontFor(this.host.altFontSize));
               GraphicsHelper.drawText(caption, left + 1, top + 1, width - 2, height - 2, 1, 1, graphics);
            }
         }
      } catch (Exception e) {
         return;
      } finally {
         // endPaint always pairs the beginPaint above, even on failure.
         GraphicsHelper.endPaint(graphics);
      }
   }

   /**
    * Draws a text field: a box starting labelGap below the element top, the text inset 5 pixels on
    * each side, and a focus frame when focused.
    */
   private final void paintTextItem(int index, int style, String text, BrowserConfig item, Graphics graphics) {
      GraphicsHelper.beginPaint(graphics);
      boolean focused = item.focusIndex == index;
      // With padding 6 the gap is 4 pixels.
      int labelGap = ContentWriter.padding / 2 + 1;
      short left = item.xPos[index];
      int top = item.yPos[index];
      graphics.setColor(BrowserCanvas.nightMode?526347:(focused?13561599:16777215));
      graphics.fillRect(left + BrowserCanvas.translateX + 1, top + BrowserCanvas.translateY + labelGap + 1, item.widths[index] - 2, item.heights[index] - labelGap - 2);
      int iconWidth = 0;
      if(text != null && text.length() > 0) {
         graphics.setColor(BrowserCanvas.nightMode?5592405:(focused?412817:4079166));
         // Style 0 cuts text that does not fit in the width less 10 and appends two dots; style 1
         // shows nine asterisks whatever the length; style 3 shows the whole text after an icon,
         // whose drawn width moves and narrows the text.
         int fit = Utils.fitLength(text, item.widths[index] - 10, item.fontCode);
         String shown = null;
         if(style == 0) {
            if(fit != text.length()) {
               shown = Utils.appendSuffix(text.substring(0, fit), "..");
            } else {
               shown = text;
            }
         } else if(style == 1) {
            shown = "*********";
         } else if(style == 3) {
            shown = text;
            iconWidth = 0 + drawIcon(graphics, Utils.iconImage((byte)1), left, top + labelGap, item.widths[index], item.heights[index] - labelGap);
         }

         GraphicsHelper.drawText(shown, left + iconWidth + 5, top + labelGap, item.widths[index] - 10 - iconWidth, item.heights[index] - labelGap, 1, 2, graphics);
      }

      graphics.setColor(BrowserCanvas.nightMode?2829358:5332586);
      graphics.drawRect(left + BrowserCanvas.translateX + 1, top + BrowserCanvas.translateY + labelGap + 1, item.widths[index] - 3, item.heights[index] - labelGap - 2);
      if(focused) {
         drawFrame(graphics, left, top + labelGap, item.widths[index], item.heights[index] - labelGap, 12, style);
      }

      GraphicsHelper.endPaint(graphics);
   }

   /**
    * Draws the image vertically centred, 5 pixels in from x and clipped to the given box, and
    * returns the width used: image width plus 5, or 0 with no image.
    */
   private static int drawIcon(Graphics graphics, Image image, int x, int y, int width, int height) {
      GraphicsHelper.beginPaint(graphics);
      int drawnWidth = 0;

      try {
         if(image != null) {
            GraphicsHelper.pushClip(graphics);
            graphics.setClip(x + BrowserCanvas.translateX, y + BrowserCanvas.translateY, width, height);
            int iconTop = y + (height - image.getHeight() >> 1);
            graphics.drawImage(image, x + 5 + BrowserCanvas.translateX, iconTop + BrowserCanvas.translateY, Graphics.TOP | Graphics.LEFT);
            drawnWidth = 0 + (image.getWidth() + 5);
            image.getWidth();
            GraphicsHelper.popClip(graphics);
         }
      } catch (Exception e) {
         ;
      }

      GraphicsHelper.endPaint(graphics);
      return drawnWidth;
   }

   /**
    * Fills the background, draws an outer border and a second one a pixel inside, then the label
    * over the full element box after endPaint.
    */
   private static void paintButton(int index, String label, BrowserConfig item, Graphics graphics) {
      GraphicsHelper.beginPaint(graphics);
      GraphicsHelper.fillColors(new int[]{BrowserCanvas.nightMode?2961206:14084087}, item.xPos[index], item.yPos[index], item.widths[index], item.heights[index], graphics);
      short left = item.xPos[index];
      int top = item.yPos[index];
      graphics.setColor(BrowserCanvas.nightMode?3487552:6334422);
      graphics.drawRect(left + BrowserCanvas.translateX, top + BrowserCanvas.translateY, item.widths[index] - 1, item.heights[index] - 1);
      graphics.setColor(BrowserCanvas.nightMode?3290430:16777215);
      graphics.drawRect(left + BrowserCanvas.translateX + 1, top + BrowserCanvas.translateY + 1, item.widths[index] - 3, item.heights[index] - 3);
      GraphicsHelper.endPaint(graphics);
      if(label != null) {
         graphics.setColor(BrowserCanvas.nightMode?5921634:1586291);
         GraphicsHelper.drawText(label, item.xPos[index], item.yPos[index], item.widths[index], item.heights[index], 2, 2, graphics);
      }

   }

   /**
    * Thickness and style are two ints in rawData. Thickness 1 with style 0 gives one dotted line;
    * otherwise thickness rows are drawn across the width, solid for style 1 and dotted for the
    * rest.
    */
   private static void paintSeparator(int index, BrowserConfig item, Graphics graphics) {
      GraphicsHelper.beginPaint(graphics);
      int offset = item.offsets[index];
      int thickness = Utils.readValue(item.rawData, offset);
      offset += 4;
      int lineStyle;
      if((lineStyle = Utils.readValue(item.rawData, offset)) == 0 && thickness == 1) {
         graphics.setStrokeStyle(Graphics.DOTTED);
         graphics.setColor(6908265);
         graphics.drawLine(item.xPos[index] + BrowserCanvas.translateX, item.yPos[index] + BrowserCanvas.translateY, item.xPos[index] + item.widths[index] - 1 + BrowserCanvas.translateX, item.yPos[index] + BrowserCanvas.translateY);
      } else {
         graphics.setColor(BrowserCanvas.nightMode?2566702:607616);

         for(int row = 0; row < thickness; ++row) {
            graphics.setStrokeStyle(lineStyle == 1?Graphics.SOLID:Graphics.DOTTED);
            graphics.drawLine(0 + BrowserCanvas.translateX, item.yPos[index] + row + BrowserCanvas.translateY, item.widths[index] + BrowserCanvas.translateX, item.yPos[index] + row + BrowserCanvas.translateY);
         }
      }

      GraphicsHelper.endPaint(graphics);
   }

   /**
    * The depth test that moveSelection, canAct and addItem rely on.
    */
   public final boolean isNested() {
      if(this.depth > 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * The cast to the type parameter is unchecked and erased, so any Throwable, checked ones
    * included, is rethrown as it is. The RuntimeException return type only lets callers write
    * throw in front of the call; no value ever comes back.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

}
